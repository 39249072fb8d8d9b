/*
 * Runs the large home-screen music widget. Each button press comes back to this provider as a
 * broadcast. onReceive works out the current file, either from the PlayList singleton or from the
 * path saved in preferences, and sets one of the play, next or previous flags. updateWidget then
 * either sends the matching action to MusicService or opens FolderPlayerActivity, and refreshes
 * the title, the art and the play/pause icon. onUpdate builds the whole layout and attaches the
 * click broadcasts. The context field has to be set before getAlbum, setText or updateWidget run,
 * because they read it instead of taking it as a parameter.
 */
package com.lantetro.player.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lantetro.player.FolderPlayerActivity;
import com.lantetro.player.R;
import com.lantetro.player.TabPlayerActivity;
import com.lantetro.player.logic.GetTrackName;
import com.lantetro.player.logic.ImageLoader;
import com.lantetro.player.service.MusicService;
import com.lantetro.player.service.PlayList;

import java.io.File;

public class MusicWidgetLarge extends AppWidgetProvider{
	
	/**
	 * Action strings carried by the click broadcasts. onReceive compares the incoming action
	 * against these exact values.
	 */
	public static String
	ACTION_WIDGET_PLAY = "play",
	ACTION_WIDGET_NEXT="next",
	ACTION_WIDGET_PREVIOUS = "previous",
	ACTION_WIDGET_ACTIVITY = "open";
	
	PlayList playList=PlayList.instance;
	
	/**
	 * Only one of these is set to true at a time, by onReceive, and updateWidget picks its branch
	 * from them in the order play, next, previous.
	 */
	boolean play,next,previous;
	
	/**
	 * The current local file. It is refreshed from playList.playFile() on each broadcast and after
	 * each service command.
	 */
	private File playFileType;
	Context context;
	
	boolean checkState;
	
	Intent intentMusic;
	
	private ImageLoader cover;

	String defaultAlbum;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored first because loadPlayFile, setText, getAlbum and updateWidget all read the field
		// later in this call.
		this.context=context;
		playFileType=playList.playFile();
		
		if(playFileType==null){
			loadPlayFile(context);
		}
				
		// With no current file and no saved path, every broadcast, update broadcasts included,
		// only shows the startplayer toast. super.onReceive still runs below.
		if(playFileType!=null){
						
		// Update broadcasts carry none of these four actions, so they fall through to updateWidget
		// with the flags as they stand, and super.onReceive then dispatches them to onUpdate.
		if(intent.getAction().equals(ACTION_WIDGET_PLAY)){
			play=true;
			next=false;
			previous=false;
			Log.i("onReceive", ACTION_WIDGET_PLAY);
			
				 }else if(intent.getAction().equals(ACTION_WIDGET_NEXT)){
	
			next=true;
			 previous=false;
				 play=false;
					Log.i("onReceive", ACTION_WIDGET_NEXT);

				 }else if(intent.getAction().equals(ACTION_WIDGET_PREVIOUS)){
					 
					 previous=true;
					 next=false;
						 play=false;
							Log.i("onReceive", ACTION_WIDGET_PREVIOUS);

						 }else if(intent.getAction().equals(ACTION_WIDGET_ACTIVITY)){
							 // The open branch leaves the three flags untouched, so the
							 // updateWidget call below only acts if one of them is still true in
							 // this instance.
							 Log.i("onReceive", ACTION_WIDGET_ACTIVITY);
							 Intent i = new Intent(context, FolderPlayerActivity.class);
							 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							 context.startActivity(i);
						 }
					updateWidget();
				
				 }else{
					 Toast.makeText(context, R.string.startplayer, Toast.LENGTH_SHORT).show();
				 }
				super.onReceive(context, intent);
	}
	
	
	

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		this.context=context;
	
		 // A single RemoteViews is filled in and applied to every id in appWidgetIds.
		 RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetlarge);
	        
		 playFileType=playList.playFile();
		 
		 if(playFileType==null){
				loadPlayFile(context);
			}
			
		 // Without a current file, the icon and the text stay as the layout defines them, but the
		 // click intents below are still attached.
		 if(playFileType!=null){
		
		loadState(context);

		        // The icon shows the next action rather than the current state: a saved true means
		        // playing, so the pause icon appears.
		        if(checkState){
		        	remoteViews.setImageViewResource(R.id.bPlayFileWidgetMedium, R.drawable.pause);
		        }else{
		        	remoteViews.setImageViewResource(R.id.bPlayFileWidgetMedium, R.drawable.play);
		        }
				
		        setText(remoteViews);
		 }
		        
	        // Register an onClickListener
		         Intent openIntent = new Intent(context, MusicWidgetLarge.class);
		         openIntent.setAction(ACTION_WIDGET_ACTIVITY);
		         
		         // All of these use request code 0. The system still keeps them apart because each
		         // intent differs in action or target class.
		         PendingIntent openPendingIntent =
		                 PendingIntent.getBroadcast(context, 0,
		                openIntent,0);
		         remoteViews.setOnClickPendingIntent(R.id.titleWidgetMedium, openPendingIntent);
		         
		         // Targets MusicWidget rather than this class, so a tap on the artist line is
		         // delivered to that provider's onReceive.
		         Intent artistIntent = new Intent(context, MusicWidget.class);
		         artistIntent.setAction(ACTION_WIDGET_ACTIVITY);
		         PendingIntent artistPendingIntent =
		                 PendingIntent.getBroadcast(context, 0,
		                artistIntent,0);
		         remoteViews.setOnClickPendingIntent(R.id.titleWidgetArtistMedium, artistPendingIntent);
		         
		         Intent playIntent = new Intent(context, MusicWidgetLarge.class);
		         playIntent.setAction(ACTION_WIDGET_PLAY);
		         PendingIntent playPendingIntent =
		                 PendingIntent.getBroadcast(context, 0,
		                 playIntent,0);
		         // Get the layout for the App Widget and attach an on-click listener
		         // to the button
		         remoteViews.setOnClickPendingIntent(R.id.bPlayFileWidgetMedium, playPendingIntent);
		         
		         Intent nextIntent = new Intent(context, MusicWidgetLarge.class);
		         nextIntent.setAction(ACTION_WIDGET_NEXT);
		         PendingIntent nextPendingIntent =
		                 PendingIntent.getBroadcast(context, 0,
		                 nextIntent, 0);
		         // Get the layout for the App Widget and attach an on-click listener
		         // to the button
		         remoteViews.setOnClickPendingIntent(R.id.bnextSongWidgetMedium, nextPendingIntent);
		         
		         Intent previousIntent = new Intent(context, MusicWidgetLarge.class);
		         previousIntent.setAction(ACTION_WIDGET_PREVIOUS);
		         PendingIntent previousPendingIntent =
		                 PendingIntent.getBroadcast(context, 0,
		                 previousIntent, 0);
		         // Get the layout for the App Widget and attach an on-click listener
		         // to the button
		         remoteViews.setOnClickPendingIntent(R.id.bPreviousSongWidgetMedium, previousPendingIntent);
		         
		         // Built from openIntent, so the album art sends the same broadcast as the title.
		         PendingIntent artPendingIntent =
		                 PendingIntent.getBroadcast(context, 0,
		                 openIntent, 0);
		         // Attach an on-click listener to the album art
		         remoteViews.setOnClickPendingIntent(R.id.ivAlbumWidgetMedium, artPendingIntent);
		         
		         
		         // Set last, after every click handler, on the same views object that
		         // updateAppWidget sends below.
		         Bitmap defaultArt=getAlbum();
					remoteViews.setImageViewBitmap(R.id.ivAlbumWidgetMedium, defaultArt);
				
		        // Tell the AppWidgetManager to perform an update on the current app widget
				appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
		         
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	
	
	public void loadPlayFile(Context context){
		// Reads the path written under "file" in the "playfile" preferences. A missing key leaves
		// playFileType null, and the caller then shows the toast.
		SharedPreferences pref=context.getSharedPreferences("playfile", Context.MODE_PRIVATE);
		String path=pref.getString("file", null);
		if(path!=null){
			playFileType=new File(path);
			// Also stored on the shared PlayList so that other readers of playList.current see the
			// restored file.
			playList.current=playFileType;
		}
	}
	
	/**
	 * checkState is the saved flag, false when it was never saved.
	 */
	public void loadState(Context context){
		SharedPreferences pref=context.getSharedPreferences("musicStateIcon", Context.MODE_PRIVATE);
		checkState=pref.getBoolean("musicStateIcon", false);
	}

	
	public void updateWidget(){
		
		 RemoteViews remoteViews;
		 ComponentName watchWidget;
		 AppWidgetManager appWidgetManager;        
		 
		 // A new RemoteViews holds only the views set below; a partial update changes just those
		 // and keeps the click intents and the art.
		 remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetlarge);
		 
		 // In each branch, if TabPlayerActivity is not active no service command is sent and the
		 // player activity is opened instead. The widget views are then not touched.
		 if (play) {            
		     
            if(TabPlayerActivity.active){
            	Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_PAUSE");
	            Intent intent = new Intent( context, MusicService.class );
	            intent.setAction("com.lantetro.player.action.PLAY_PAUSE_WIDGET");
	            // The service action strings must match the ones MusicService handles, or the
	            // press does nothing.
	            context.startService( intent );
	            playFileType=playList.playFile();
	                
	            Log.i("onReceive", "not null");
	                
            	// Read straight after startService. The icon therefore follows whatever
            	// "musicStateIcon" value is stored at that moment: false gives the play icon and
            	// true gives the pause icon.
            	loadState(context);
	                
            	if(!checkState){
		                	Log.i("onReceive", "paused");

		                	  remoteViews.setImageViewResource(R.id.bPlayFileWidgetMedium, R.drawable.play);
		                	  // Refreshes the small MusicWidget instances as well, so both sizes
		                	  // show the same track.
		                	  updateAllWidgets(context);
		                	  
		                   }else{
		                	   Log.i("onReceive", "playing");

		                	   remoteViews.setImageViewResource(R.id.bPlayFileWidgetMedium, R.drawable.pause);
		                	  
		                	   Bitmap defaultArt=getAlbum();
							    remoteViews.setImageViewBitmap(R.id.ivAlbumWidgetMedium, defaultArt);
		                	   updateAllWidgets(context);
		                   }
		                
		                setText(remoteViews);
		               
	                
		                 watchWidget = new ComponentName(context, MusicWidgetLarge.class);
		                 appWidgetManager = AppWidgetManager.getInstance(context);
		                // A partial update to every placed instance of this provider, found by
		                // component name rather than by the ids passed to onUpdate.
		                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(watchWidget), remoteViews);
            }else{
            	Intent i = new Intent(context, FolderPlayerActivity.class);
				 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 context.startActivity(i);
            }
		                 

		             }else if(next){
		            	
		            	 if(TabPlayerActivity.active){
		            	Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_SKIP");
		            	 Intent intent = new Intent( context, MusicService.class );
		            	 intent.setAction("com.lantetro.player.action.SKIP");
		            	 context.startService( intent );
		            	 playFileType=playList.playFile();
               
		                // If the playlist reports no file after the skip, nothing on the widget
		                // changes.
		                if(playFileType!=null)
		                {
		                setText(remoteViews);
		                
		                Bitmap defaultArt=getAlbum();
					    remoteViews.setImageViewBitmap(R.id.ivAlbumWidgetMedium, defaultArt);
		                
		                // After a skip the pause icon is always shown, whatever the saved state
		                // is.
		                remoteViews.setImageViewResource(R.id.bPlayFileWidgetMedium, R.drawable.pause);
		                updateAllWidgets(context);
		                
		                 watchWidget = new ComponentName(context, MusicWidgetLarge.class);
		                                  appWidgetManager = AppWidgetManager.getInstance(context);
		                                  appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(watchWidget), remoteViews);
		                                       
		                                   
		                }
		                
		            	 }else{
		            		 Intent i = new Intent(context, FolderPlayerActivity.class);
		    				 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    				 context.startActivity(i); 
		            	 }
		             }else if(previous){
		            	 
            if(TabPlayerActivity.active){
		            	Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_Previous");
		            	 Intent intent = new Intent( context, MusicService.class );
		            	 intent.setAction("com.lantetro.player.action.REWIND");
		            	 context.startService( intent );
		            	 playFileType=playList.playFile();
		                
		            	 if(playFileType!=null)
		                {
		                setText(remoteViews);
		                
		                Bitmap defaultArt=getAlbum();
					    remoteViews.setImageViewBitmap(R.id.ivAlbumWidgetMedium, defaultArt);
		                
		                // As with skip, rewinding always shows the pause icon and does not read
		                // the saved state.
		                remoteViews.setImageViewResource(R.id.bPlayFileWidgetMedium, R.drawable.pause);
		                updateAllWidgets(context);
		                
		                 watchWidget = new ComponentName(context, MusicWidgetLarge.class);
		                                  appWidgetManager = AppWidgetManager.getInstance(context);
		                                  appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(watchWidget), remoteViews);
		                                       
		                                   
		                }
		            	 
		             }else{
		            		 Intent i = new Intent(context, FolderPlayerActivity.class);
		    				 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    				 context.startActivity(i); 
		            	 }
		             }
	}
	
	public Bitmap getAlbum(){
		// A new ImageLoader is built on every call from the stored context, so context must
		// already be set.
		cover=new ImageLoader(context);
		return cover.getCoverArt();
	}
	
	public void updateAllWidgets(Context context){
		AppWidgetManager appWidgetManager;
		appWidgetManager=AppWidgetManager.getInstance(context);
		// Looks up MusicWidget instances, not this class, and calls that provider's onUpdate
		// directly. When none are placed on the home screen, nothing happens.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,MusicWidget.class));
		if(appWidgetIds.length >0)
            {
				MusicWidget replaceWidget = new MusicWidget();
				replaceWidget.onUpdate(context, appWidgetManager, appWidgetIds); 
            }
	}

	public void setText(RemoteViews remoteViews) {
		// Both strings start empty. If the Dropbox or Drive source is selected but its file or
		// list is null, the title and the artist line are cleared rather than left as they were.
		String title="",album="";
		// Dropbox is checked before Drive, so if both flags are true the Dropbox track is shown.
		// The local playFileType is used only when neither is set.
		if(playList.getDropbox()){

            if(playList.getDropboxPlayFile()!=null&&playList.getDropboxList()!=null){
			title=GetTrackName.getTitleDropbox(playList.getDropboxPlayFile());
			album=GetTrackName.getArtistAndAlbumDropbox(context, playList.getDropboxList(), playList.getDropboxPlayFile());
            }
		}else if(playList.getDrive()){

            if(playList.getDrivePlayFile()!=null&&playList.getDriveList()!=null){
			title=GetTrackName.getTitleDrive(playList.getDrivePlayFile());
			album=GetTrackName.getArtistAndAlbumDrive(context, playList.getDriveList(), playList.getDrivePlayFile());
            }
		}else{
		title=GetTrackName.getTitle(playFileType);
		album=GetTrackName.getArtistAndAlbum(context, playList.getList(), playFileType);
		}
		
		// The title goes on titleWidgetMedium and the artist/album text on
		// titleWidgetArtistMedium, the same views that onUpdate makes clickable.
		remoteViews.setTextViewText(R.id.titleWidgetMedium, title);
		remoteViews.setTextViewText(R.id.titleWidgetArtistMedium, album);
	}
}
