package com.lantetro.player.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.RemoteControlClient;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lantetro.player.FolderPlayerActivity;
import com.lantetro.player.R;
import com.lantetro.player.TabPlayerActivity;
import com.lantetro.player.logic.GetTrackName;
import com.lantetro.player.logic.ImageLoader;
import com.lantetro.player.widget.MusicWidget;
import com.lantetro.player.widget.MusicWidgetLarge;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Service that handles media playback. This is the Service through witch we interact with the media player using Intents.
 */
public class MusicService extends Service implements OnCompletionListener, OnPreparedListener, OnErrorListener, MusicFocusable {
  static final String TAG = "LanteTroMusicPlayer";
  MediaPlayer mPlayer = null;
  AudioFocusHelper mAudioFocusHelper = null;
  RemoteViews remoteViews;
  
  private ImageLoader cover;

  public enum State {
    Stopped, // media player is stopped 
    Preparing, // media player is preparing 
    Playing, // playback active (media player ready!). (but the media player may actually be paused in this state if we don't have audio focus. But we stay in this state so that we know we have to resume playback once we get focus back)
    Paused // playback paused (media player ready!)
  };

  public State mState = State.Stopped;

  boolean mStartPlayingAfterRetrieve = false;

  Uri mWhatToPlayAfterRetrieve = null;

  enum PauseReason {
    UserRequest, // paused by user request
    FocusLoss, // paused because of audio focus loss

  };

  PauseReason mPauseReason = PauseReason.UserRequest;

  enum AudioFocus {
    NoFocusNoDuck, // we don't have audio focus, and can't duck
    NoFocusCanDuck, // we don't have focus, but can play at a low volume ("ducking")
    Focused // we have full audio focus
  }
  AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

  public final float DUCK_VOLUME = 0.1f;

  final int NOTIFICATION_ID = 1;
  Notification mNotification = null;

  AudioManager mAudioManager;
  NotificationManager mNotificationManager;
  private SharedPreferences getPreferences;

  public PlayList playList = PlayList.instance;

  private ExampleServiceClient listener;
  public AlbumServiceClient listenerAlbum;
  public ProgressClient listenerProgress;

  /**
   * Passing null clears only the weak reference. The strong listener keeps the previous client.
   */
  public void setServiceClient(ExampleServiceClient client) {
    if (client == null) {
      mClient = null;
    } else {
      listener = client;
      mClient = new WeakReference<ExampleServiceClient>(client);
    }
  }

  public void setServiceClientAlbum(AlbumServiceClient client) {
    if (client == null) {
      listenerAlbum = null;
    } else {
      listenerAlbum = client;
    }
  }

  public void setServiceClientProgress(ProgressClient client) {
    if (client == null) {
      listenerProgress = null;
    } else {
      listenerProgress = client;
    }
  }

  /**
   * Requires a progress client to be set through setServiceClientProgress first.
   */
  public void onProgress() {
    listenerProgress.turnOnProgress();
  }

  public void offProgress() {
    listenerProgress.turnOffProgress();
  }

  /**
   * Makes sure the media player exists and has been reset. This will create the media player if needed, or reset the
   * existing media player if one already exists.
   */
  void createMediaPlayerIfNeeded() {

    // Cleared before every reset or creation, so getDuration, getAudioId and the equalizer calls
    // treat the player as unusable until onPrepared sets it again.
    preparingDone = false;

    if (mPlayer == null) {
      mPlayer = new MediaPlayer();

      setUpAsForeground(false);

      // The wakelock preference is read only when a new player is created. Changing it takes
      // effect after the next player release.
      boolean wakelock = getPreferences.getBoolean("wakelock", false);
      if (wakelock) {
        // Make sure the media player will acquire a wake-lock while playing. If we don't do
        // that, the CPU might go to sleep while the song is playing, causing playback to stop.
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
      }
      // We want the media player to notify us when it's ready preparing, and when it's done
      // playing:
      mPlayer.setOnPreparedListener(this);
      mPlayer.setOnCompletionListener(this);
      mPlayer.setOnErrorListener(this);
    } else {
      mPlayer.reset();
    }
  }

  public static final String ACTION_PLAY = "com.lantetro.player.action.PLAY";
  public static final String ACTION_STOP = "com.lantetro.player.action.STOP";

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  boolean shuffleState;
  SharedPreferences shuffleSettings;

  @Override
  public void onCreate() {
    Log.i(TAG, "debug: Creating service");

    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_NEXT);
    filter.addAction(ACTION_PLAY);
    filter.addAction(ACTION_PREVIOUS);
    filter.addAction(ACTION_STOP);
    registerReceiver(receiverFolder, filter);

    // The shared play list holds a back reference to this service.
    playList.service = this;

    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    getPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

    mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

    // create the Audio Focus Helper, if the Audio Focus feature is available (SDK 8 or above)
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
    } else {
      // Without the focus API, focus is treated as permanently held, so configAndStartMediaPlayer
      // always plays.
      mAudioFocus = AudioFocus.Focused; // no focus feature, so we always "have" audio focus
    }

    mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);

    shuffleSettings = getSharedPreferences("shuffle", MODE_PRIVATE);

    shuffleState = shuffleSettings.getBoolean("shuffle", false);
    
    SharedPreferences positionSongsSettings = getSharedPreferences("songsduration", MODE_PRIVATE);

    // The last saved playback position is restored once, when the first prepared track is the
    // saved one.
    position = positionSongsSettings.getInt("songsduration", 0);
    positionFile = getSharedPreferences("playfile", MODE_PRIVATE).getString("file", null);

    //Cover.
    cover = new ImageLoader(this);
  }

  /**
   * Called when we receive an Intent sent to us via startService(). Here we react appropriately depending on the
   * Intent's action, which specifies what is being requested of us. The service is not restarted by the system if it
   * gets killed.
   */
  @Override
  public int onStartCommand(Intent action, int flags, int startId) {

    // The shuffle flag is re-read on every command because the setting can change while the
    // service is alive.
    shuffleState = shuffleSettings.getBoolean("shuffle", false);
    // The service is starting, due to a call to startService()
    if (action != null) {
      if (!(action.getAction() == null)) {
        String actions = action.getAction();

        Log.d("playeraaa", "Got action");

        if (actions.equals(ACTION_PLAY_PAUSE)) {
          
        	// The media actions run only while the tab activity is active, because they call back
        	// into listenerAlbum and listener, which that UI provides. Otherwise the action just
        	// brings up the folder activity.
        	if (!TabPlayerActivity.active) {
        		Intent activityIntent = new Intent(this, FolderPlayerActivity.class);
        		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(activityIntent);

        	} else {
        		Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_PAUSE");
        		processTogglePlaybackRequest();
        		//Update Widgets
        		updateAllWidgets();
        		updateAllWidgetsMedium();
        		listenerAlbum.getAlbum();
        	}
        } else if (actions.equals(ACTION_PLAY_PAUSE_WIDGET)) {
        	if (!TabPlayerActivity.active) {
        		Intent activityIntent = new Intent(this, FolderPlayerActivity.class);
        		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(activityIntent);

        	} else {
        		Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_PAUSE");
        		processPlayPauseRequest();
        		//Update Widgets
        		updateAllWidgets();
        		updateAllWidgetsMedium();
        		listenerAlbum.getAlbum();
        	}
        } else if (actions.equals(ACTION_PLAY)) {
        	if (!TabPlayerActivity.active) {
        		Intent activityIntent = new Intent(this, FolderPlayerActivity.class);
        		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(activityIntent);

        	} else {
        		Log.d("playeraaa", "KEYCODE_MEDIA_PLAY");
        		processPlayRequest();
        		//Update Widgets
        		updateAllWidgets();
        		updateAllWidgetsMedium();
        		listenerAlbum.getAlbum();
        	}
        } else if (actions.equals(ACTION_PAUSE)) {
        	if (!TabPlayerActivity.active) {
        		Intent activityIntent = new Intent(this, FolderPlayerActivity.class);
        		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(activityIntent);

        	} else {
        		Log.d("playeraaa", "KEYCODE_MEDIA_PAUSE");
        		processPauseRequest();
        		//Update Widgets
        		updateAllWidgets();
        		updateAllWidgetsMedium();
        		listenerAlbum.getAlbum();
        	}
        } else if (actions.equals(ACTION_NEXT)) {
        	if (!TabPlayerActivity.active) {
        		Intent activityIntent = new Intent(this, FolderPlayerActivity.class);
        		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(activityIntent);
        	} else {
        		Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_next");
        		if (shuffleState) {
        			processPlayShuffleRequest();
        		} else {
        			processPlayNextRequest();
        		}
        		//Update Widgets
        		updateAllWidgets();
        		updateAllWidgetsMedium();
        		listenerAlbum.getAlbum();
        	}
        } else if (actions.equals(ACTION_PREVIOUS)) {
        	if (!TabPlayerActivity.active) {
        		Intent activityIntent = new Intent(this, FolderPlayerActivity.class);
        		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(activityIntent);

        	} else {
        		Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_Previuos");
        		if (shuffleState) {
        			processPlayShuffleBackRequest();
        		} else {
        			processPlayPreviousRequest();
        		}
        		//Update Widgets
        		updateAllWidgets();
        		updateAllWidgetsMedium();
        		listenerAlbum.getAlbum();
        	}
        }
      }
    }
    // The system will not recreate this service with a null intent after killing it. Playback
    // state is lost with the process.
    return Service.START_NOT_STICKY;
  }

  void processTogglePlaybackRequest() {
    if (mState == State.Paused || mState == State.Stopped) {
      processPlayRequest();
    } else {
      processPauseRequest();
    }
  }

  public void processPlayRequest() {
    tryToGetAudioFocus();

    // Preparing falls through both branches. The remote control is still told Playing.
    if (mState == State.Stopped) {
      // If we're stopped, just go ahead and start playing
      playSong();

    } else if (mState == State.Paused) {
      // If we're paused, just continue playback and restore the 'foreground service' state.
      mState = State.Playing;
      // Rebuilds the notification so its button shows pause for the resumed state.
      setUpAsForeground(false);
      configAndStartMediaPlayer();
    }

    // Tell any remote controls that our playback state is 'playing'.
    if (mRemoteControlClientCompat != null) {
      mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    }
  }

  boolean eqType;

  @SuppressWarnings("deprecation")
  public void loadPlayFile(Context context) {

    loadEqType();

    // When the external DSP app is chosen and installed, it owns the effects. The built-in
    // equalizer is then skipped, and startDSPManager releases it along with bass boost.
    if (eqType && isDSPInstalled()) {
      startDSPManager();

    } else {
      SharedPreferences equalizerSettings = context.getSharedPreferences("equalizer", MODE_PRIVATE);
      bolCheck = equalizerSettings.getBoolean("eqUser", false);

      if (bolCheck) {

        setEqualizer();
        // This is the index of the last band, not the band count. A device with six bands gives 5,
        // which enables the extra sixth-band writes below. A five-band device gives 4.
        short band5Found = (short) (mEqualizer.getNumberOfBands() - 1);
        short upperEQ = mEqualizer.getBandLevelRange()[1];

        String eq = equalizerSettings.getString("preset", null);
        //Setting custom equalizer profile 
        if (eq.equals("Flat") || eq.equals("Neutral") || eq.equals("Ploch\u00e9")) { //NEUTRAL
            if (mPlayer != null) {
            	mEqualizer.setBandLevel((short) 0, (short) 0);
            	mEqualizer.setBandLevel((short) 1, (short) 0);
            	mEqualizer.setBandLevel((short) 2, (short) 0);
            	mEqualizer.setBandLevel((short) 3, (short) 0);
            	mEqualizer.setBandLevel((short) 4, (short) 0);
            	if (band5Found == 5) {
                mEqualizer.setBandLevel((short) 5, (short) 0);
              }
            }
        } else if (eq.equals("Dance")) { //DANCE
          if (mPlayer != null) {
            if (band5Found == 5) {
            	mEqualizer.setBandLevel((short) 0, (short) 600);
            	mEqualizer.setBandLevel((short) 1, (short) 600);
            	mEqualizer.setBandLevel((short) 2, (short) 0);
            	mEqualizer.setBandLevel((short) 3, (short) 200);
            	mEqualizer.setBandLevel((short) 4, (short) 400);
            	mEqualizer.setBandLevel((short) 5, (short) 100);
            } else {
            	mEqualizer.setBandLevel((short) 0, (short) 600);
            	mEqualizer.setBandLevel((short) 1, (short) 0);
            	mEqualizer.setBandLevel((short) 2, (short) 200);
            	mEqualizer.setBandLevel((short) 3, (short) 400);
            	mEqualizer.setBandLevel((short) 4, (short) 100);
            }
          }

        } else if (eq.equals("Hip-Hop")) { //HIP HOP
          if (mPlayer != null) {
            if (band5Found == 5) {
            	mEqualizer.setBandLevel((short) 0, (short) 700);
            	mEqualizer.setBandLevel((short) 1, (short) 600);
            	mEqualizer.setBandLevel((short) 2, (short) 400);
            	mEqualizer.setBandLevel((short) 3, (short) 0);
            	mEqualizer.setBandLevel((short) 4, (short) 300);
            	mEqualizer.setBandLevel((short) 5, (short) 500);
            } else {
            	mEqualizer.setBandLevel((short) 0, (short) 700);
            	mEqualizer.setBandLevel((short) 1, (short) 600);
            	mEqualizer.setBandLevel((short) 2, (short) 0);
            	mEqualizer.setBandLevel((short) 3, (short) 300);
            	mEqualizer.setBandLevel((short) 4, (short) 500);
            }
          }
        } else if (eq.equals("Pop")) { //POP
          if (mPlayer != null) {
            if (band5Found == 5) {
            	mEqualizer.setBandLevel((short) 0, (short) -200);
            	mEqualizer.setBandLevel((short) 1, (short) -100);
            	mEqualizer.setBandLevel((short) 2, (short) 200);
            	mEqualizer.setBandLevel((short) 3, (short) 500);
            	mEqualizer.setBandLevel((short) 4, (short) 100);
            	mEqualizer.setBandLevel((short) 5, (short) -300);
            } else {
            	mEqualizer.setBandLevel((short) 0, (short) -200);
            	mEqualizer.setBandLevel((short) 1, (short) 200);
            	mEqualizer.setBandLevel((short) 2, (short) 500);
            	mEqualizer.setBandLevel((short) 3, (short) 100);
            	mEqualizer.setBandLevel((short) 4, (short) -300);
            }
          }

        } else if (eq.equals("Rock")) { //ROCK
          if (mPlayer != null) {
            if (band5Found == 5) {
            	mEqualizer.setBandLevel((short) 0, (short) 500);
            	mEqualizer.setBandLevel((short) 1, (short) 400);
            	mEqualizer.setBandLevel((short) 2, (short) 300);
            	mEqualizer.setBandLevel((short) 3, (short) -200);
            	mEqualizer.setBandLevel((short) 4, (short) 300);
            	mEqualizer.setBandLevel((short) 5, (short) 500);
            } else {
            	mEqualizer.setBandLevel((short) 0, (short) 500);
            	mEqualizer.setBandLevel((short) 1, (short) 300);
            	mEqualizer.setBandLevel((short) 2, (short) -200);
            	mEqualizer.setBandLevel((short) 3, (short) 300);
            	mEqualizer.setBandLevel((short) 4, (short) 500);
            }
          }
        } else if (eq.equals("Bass")) { //BASS
          if (mPlayer != null) {
            if (band5Found == 5) {
              mEqualizer.setBandLevel((short)0, (short)800);
              mEqualizer.setBandLevel((short)1, (short)750);
              mEqualizer.setBandLevel((short)2, (short)600);
              mEqualizer.setBandLevel((short)3, (short)0);
              mEqualizer.setBandLevel((short)4, (short)0);
              mEqualizer.setBandLevel((short)5, (short)0);
            } else {
            	mEqualizer.setBandLevel((short) 0, (short) 900);
            	mEqualizer.setBandLevel((short) 1, (short) 700);
            	mEqualizer.setBandLevel((short) 2, (short) 0);
            	mEqualizer.setBandLevel((short) 3, (short) 0);
            	mEqualizer.setBandLevel((short) 4, (short) 0);
            }
          }

        } else if (eq.equals("Custom 1") || eq.equals("Benutzerdefiniert 1")) { //USER 1
          final int custom1seekBar1 = equalizerSettings.getInt("custom1seekBar1", upperEQ);
          final int custom1seekBar2 = equalizerSettings.getInt("custom1seekBar2", upperEQ);
          final int custom1seekBar3 = equalizerSettings.getInt("custom1seekBar3", upperEQ);
          final int custom1seekBar4 = equalizerSettings.getInt("custom1seekBar4", upperEQ);
          final int custom1seekBar5 = equalizerSettings.getInt("custom1seekBar5", upperEQ);
          int custom1seekBar6 = 0;
          if (band5Found == 5) {
            custom1seekBar6 = equalizerSettings.getInt("custom1seekBar6", upperEQ);
          }
          if (mPlayer != null) {
            // A stored first slider of 0 is taken to mean the profile was never saved, so every
            // band is set flat instead.
            if (custom1seekBar1 != 0) {
            	// Stored slider values are shifted down by the upper band limit to get millibels.
            	// For example, with an upper limit of 1500, a stored 2000 becomes 500 and a stored
            	// 1500 becomes 0.
            	mEqualizer.setBandLevel((short) 0, (short) ((0 + custom1seekBar1) - upperEQ));
            	mEqualizer.setBandLevel((short) 1, (short) ((0 + custom1seekBar2) - upperEQ));
            	mEqualizer.setBandLevel((short) 2, (short) ((0 + custom1seekBar3) - upperEQ));
            	mEqualizer.setBandLevel((short) 3, (short) ((0 + custom1seekBar4) - upperEQ));
            	mEqualizer.setBandLevel((short) 4, (short) ((0 + custom1seekBar5) - upperEQ));
              if (band5Found == 5) {
              	mEqualizer.setBandLevel((short) 5, (short) (custom1seekBar6 + 0 - upperEQ));
              }
            } else {
            	mEqualizer.setBandLevel((short) 0, (short) 0);
            	mEqualizer.setBandLevel((short) 1, (short) 0);
            	mEqualizer.setBandLevel((short) 2, (short) 0);
            	mEqualizer.setBandLevel((short) 3, (short) 0);
            	mEqualizer.setBandLevel((short) 4, (short) 0);
              if (band5Found == 5) {
              	mEqualizer.setBandLevel((short) 5, (short) 0);
              }
            }
          }

        } else if (eq.equals("Custom 2") || eq.equals("Benutzerdefiniert 2")) { //USER 2
          final int custom2seekBar1 = equalizerSettings.getInt("custom2seekBar1", upperEQ);
          final int custom2seekBar2 = equalizerSettings.getInt("custom2seekBar2", upperEQ);
          final int custom2seekBar3 = equalizerSettings.getInt("custom2seekBar3", upperEQ);
          final int custom2seekBar4 = equalizerSettings.getInt("custom2seekBar4", upperEQ);
          final int custom2seekBar5 = equalizerSettings.getInt("custom2seekBar5", upperEQ);
          int custom2seekBar6 = 0;
          if (band5Found == 5) {
            custom2seekBar6 = equalizerSettings.getInt("custom2seekBar6", upperEQ);
          }
          if (mPlayer != null) {
            if (custom2seekBar1 != 0) {
            	mEqualizer.setBandLevel((short) 0, (short) (custom2seekBar1 - upperEQ));
            	mEqualizer.setBandLevel((short) 1, (short) (custom2seekBar2 - upperEQ));
            	mEqualizer.setBandLevel((short) 2, (short) (custom2seekBar3 - upperEQ));
            	mEqualizer.setBandLevel((short) 3, (short) (custom2seekBar4 - upperEQ));
            	mEqualizer.setBandLevel((short) 4, (short) (custom2seekBar5 - upperEQ));
              if (band5Found == 5) {
              	mEqualizer.setBandLevel((short) 5, (short) (custom2seekBar6 - upperEQ));
              }
            } else {
            	mEqualizer.setBandLevel((short) 0, (short) 0);
            	mEqualizer.setBandLevel((short) 1, (short) 0);
            	mEqualizer.setBandLevel((short) 2, (short) 0);
            	mEqualizer.setBandLevel((short) 3, (short) 0);
            	mEqualizer.setBandLevel((short) 4, (short) 0);
              if (band5Found == 5) {
              	mEqualizer.setBandLevel((short) 5, (short) 0);
              }
            }
          }

        } else if (eq.equals("Custom 3") || eq.equals("Benutzerdefiniert 3")) { //USER 3
          final int custom3seekBar1 = equalizerSettings.getInt("custom3seekBar1", upperEQ);
          final int custom3seekBar2 = equalizerSettings.getInt("custom3seekBar2", upperEQ);
          final int custom3seekBar3 = equalizerSettings.getInt("custom3seekBar3", upperEQ);
          final int custom3seekBar4 = equalizerSettings.getInt("custom3seekBar4", upperEQ);
          final int custom3seekBar5 = equalizerSettings.getInt("custom3seekBar5", upperEQ);
          int custom3seekBar6 = 0;
          if (band5Found == 5) {
            custom3seekBar6 = equalizerSettings.getInt("custom3seekBar6", upperEQ);
          }
          if (mPlayer != null) {
            if (custom3seekBar1 != 0) {
            	mEqualizer.setBandLevel((short) 0, (short) (custom3seekBar1 + 0 - upperEQ));
            	mEqualizer.setBandLevel((short) 1, (short) (custom3seekBar2 + 0 - upperEQ));
            	mEqualizer.setBandLevel((short) 2, (short) (custom3seekBar3 + 0 - upperEQ));
            	mEqualizer.setBandLevel((short) 3, (short) (custom3seekBar4 + 0 - upperEQ));
            	mEqualizer.setBandLevel((short) 4, (short) (custom3seekBar5 + 0 - upperEQ));
              if (band5Found == 5) {
              	mEqualizer.setBandLevel((short) 5, (short) (custom3seekBar6 + 0 - upperEQ));
              }
            } else {
            	mEqualizer.setBandLevel((short) 0, (short) 0);
            	mEqualizer.setBandLevel((short) 1, (short) 0);
            	mEqualizer.setBandLevel((short) 2, (short) 0);
            	mEqualizer.setBandLevel((short) 3, (short) 0);
            	mEqualizer.setBandLevel((short) 4, (short) 0);
              if (band5Found == 5) {
              	mEqualizer.setBandLevel((short) 5, (short) 0);
              }
            }
          }
        }
      }
    }
    // Runs on both branches. useBassBoost itself refuses to create a boost while DSP is running or
    // eqType is set.
    loadBass();
  }

  public void processPauseRequest() {
    // Only a Playing player is paused. Preparing and Stopped states are left as they are, and
    // audio focus is kept.
    if (mState == State.Playing) {
      // Pause media player.
      mState = State.Paused;
      mPlayer.pause();
      // do not give up audio focus
    }

    // Tell any remote controls that our playback state is 'paused'.
    if (mRemoteControlClientCompat != null) {
      mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
    }
  }

  /**
   * Processes a play request from the widget or notification.
   */
  public void processPlayPauseRequest() {
    switch (mState) {
      case Stopped:
        // If we're stopped, just go ahead and start playing
    	tryToGetAudioFocus();
        playSong();
        break;
      case Playing:
        mState = State.Paused;
        setUpAsForeground(false);
        relaxResources(false); // release everything except MediaPlayer
        Log.d("playeraaa", "Playing");

        if (mRemoteControlClientCompat != null) {
          mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }
        // falls through to pause the player

      case Preparing:
        mState = State.Paused;
        // A player still preparing cannot pause; onPrepared leaves it paused.
        if (mPlayer.isPlaying()) {
          mPlayer.pause();
        }
        relaxResources(false); // release everything except MediaPlayer
        giveUpAudioFocus(); // we can also release audio focus for now

        break;

      case Paused:
        // Resuming from Paused re-requests focus, which was given up when pausing through this
        // path.
        tryToGetAudioFocus();
        mState = State.Playing;
        setUpAsForeground(false);

        // A player still preparing starts in onPrepared.
        if (preparingDone) {
          configAndStartMediaPlayer();
        }
        // Re-registers the lock-screen controls, because the pause path relaxed resources.
        setLockscreenButtons();
        break;
    }
  }

  /**
   * Requests audio focus and plays the current song of the play list.
   */
  public void processPlayNowRequest() {
    tryToGetAudioFocus();
    playSong();
  }

  public void processPlayNextRequest() {
    tryToGetAudioFocus();
    playNextSong();
  }

  public void processPlayPreviousRequest() {
    tryToGetAudioFocus();
    playPreviousSong();
  }

  public void processPlayShuffleRequest() {
    tryToGetAudioFocus();
    playShuffleSongs();
  }

  public void processPlayShuffleBackRequest() {
    tryToGetAudioFocus();
    playShuffleBackSongs();
  }
  
  public void processRepeatSongRequest() {
    tryToGetAudioFocus();
    playRepeatSong();
  }

  public void setPosition(int pos) {
    if (mPlayer != null) {
      mPlayer.seekTo(pos);
    }
  }

  void processRewindRequest() {
    if (mState == State.Playing || mState == State.Paused) {
      mPlayer.seekTo(0);
    }
  }

  /**
   * Stop comes before reset here, and the player object is kept for reuse.
   */
  public void stopMusic() {
    stopForeground(true);
    if (mPlayer != null) {
      mPlayer.stop();
      mPlayer.reset();
    }
  }

  /**
   * Releases resources used by the service for playback. This includes the "foreground service" status and
   * notification, and optionally the media player.
   *
   * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
   */
  void relaxResources(boolean releaseMediaPlayer) {

    // stop being a foreground service
    stopForeground(true);

    // stop and release the Media Player, if it's available
    if (releaseMediaPlayer && mPlayer != null) {
      mPlayer.reset();
      mPlayer.release();
      mPlayer = null;
      
    	Log.d("resources", "relaxed");

    }
  }

  void giveUpAudioFocus() {
    // The local focus state changes only if abandoning focus succeeded, so a failed abandon keeps
    // Focused.
    if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
      mAudioFocus = AudioFocus.NoFocusNoDuck;
    }
  }

  /**
   * Reconfigures MediaPlayer according to audio focus settings and starts/restarts it. This method
   * starts/restarts the media player respecting the current audio focus state. So if we have focus, it will
   * play normally; if we don't have focus, it will either leave the media player paused or set it to a low
   * volume, depending on what is allowed by the current focus settings. This method assumes mPlayer !=
   * null, so if you are calling it, you have to do so from a context where you are sure this is the case.
   */
  void configAndStartMediaPlayer() {
    // This check uses the focus state, not mState, so a Playing state with no focus still leaves
    // the player paused.
    if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
      // If we don't have audio focus and can't duck, we have to pause, even if mState
      // is State.Playing. But we stay in the Playing state so that we know we have to resume
      // playback once we get the focus back.
      if (mPlayer.isPlaying()) {
        mPlayer.pause();
      }
      return;
    } else if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
      mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME); // we'll be relatively quiet
    } else {
      mPlayer.setVolume(1.0f, 1.0f); // we can be loud
    }
    if (!mPlayer.isPlaying()) {
      mPlayer.start();
    }
  }

  void tryToGetAudioFocus() {
    // Focus is marked as held only when the helper grants it. Below SDK 8 there is no helper, and
    // onCreate already set Focused.
    if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus()) {
      mAudioFocus = AudioFocus.Focused;
    }
  }

  RemoteControlClientCompat mRemoteControlClientCompat;
  ComponentName mMediaButtonReceiverComponent;

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void setLockscreenButtons() {

    // Use the media button APIs (if available) to register ourselves for media button events

    MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);

    // Use the remote control APIs (if available) to set the playback state

    if (mRemoteControlClientCompat != null) {
      // The previous client is unregistered first so that only one remote control client stays
      // registered with the audio manager.
      RemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
    }

    Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
    // A new client is built on every call, so title and artwork reflect the current track.
    mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(this /*context*/, 0 /*requestCode, ignored*/, mediaButtonIntent /*intent*/, 0 /*flags*/));
    RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

    Bitmap mDummyAlbumArt = cover.getCoverArt();

    String currentTitle = "";

    if (playList.getDropbox() && !playList.getCurrentCacheFile()) {
    	if (playList.getDropboxPlayFile() != null) {
    		currentTitle = GetTrackName.getTitleDropbox(playList.getDropboxPlayFile());
    	}
    } else if (playList.getDrive() && !playList.getCurrentCacheFile()) {
    	if (playList.getDrivePlayFile() != null) {
    		currentTitle = GetTrackName.getTitleDrive(playList.getDrivePlayFile());
    	}
    } else {
    	currentTitle = GetTrackName.getTitle(file);
    }


    mRemoteControlClientCompat.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentTitle).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mDummyAlbumArt).apply();
  }

  File file;

  /**
   * Starts playing the current song of the play list.
   */
  public void playSong() {

    // Reset to Stopped first. If the play list has no local file, the early return leaves the
    // service Stopped rather than in a stale Playing or Paused state.
    mState = State.Stopped;

    // remote songs that are not cached need no local file
    if ((playList.getDropbox() || playList.getDrive() || playList.getLan()) && !playList.getCurrentCacheFile()) {

    } else {
    	file = playList.playFile();
        if (file == null) {
          return;
        }
    }

    try {
      // set the source of the media player
      createMediaPlayerIfNeeded();
      mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      
      if (playList.getDropbox() && !playList.getCurrentCacheFile()) {
    	  mPlayer.setDataSource(playList.getLink().url);
      } else if (playList.getDrive() && !playList.getCurrentCacheFile()) {
          mPlayer.setDataSource(playList.getDriveUrl());
      } else if (playList.getLan() && !playList.getCurrentCacheFile()) {
          mPlayer.setDataSource(playList.getLanUrl());
      } else {
        	mPlayer.setDataSource(file.getAbsolutePath());
      }
      mState = State.Preparing;
      setUpAsForeground(false);

      // Lock-screen metadata is published before prepare so the title shows while buffering.
      setLockscreenButtons();

      // starts preparing the media player in the background. When it's done, it will call
      // our OnPreparedListener (that is, the onPrepared() method on this class, since we set
      // the listener to 'this').
      // preparing implies reading the music data from the file, so it could take a while. To
      // avoid blocking the UI thread, we start and do it all in the background:
      mPlayer.prepareAsync(); // prepare async to not block main thread
    } catch (IOException ex) {
      Log.e("MusicService", "IOException playing next song: " + ex.getMessage());
      ex.printStackTrace();
    }

  }

  public void pausePlayer() {
    processPauseRequest();
  }

  public void playNextSong() {
    pausePlayer();
    // The service does not pick the next track. The client registered through setServiceClient
    // does, so listener must be set before any next, previous, shuffle or repeat call.
    listener.playNextSong();
  }

  public void playPreviousSong() {
    pausePlayer();
    listener.playPreviousSong();
  }

  void playShuffleSongs() {
    pausePlayer();
    listener.shuffleSongs();

  }

  void playShuffleBackSongs() {
    pausePlayer();
    listener.backShuffleSongs();

  }

  void playRepeatSong() {
    pausePlayer();
    listener.repeatSong();

  }

  /**
   * Called when media player is done playing current song.
   */
  @Override
  public void onCompletion(MediaPlayer player) {
    // The media player finished playing the current song, so we go ahead and start the next.
    // referencing repeat
    final String REPEAT = "repeat";

    // Order of precedence on completion: stop-after-one-song, then repeat, then shuffle, then
    // plain next.
    SharedPreferences settings = getSharedPreferences(REPEAT, MODE_PRIVATE);
    boolean checkState = settings.getBoolean(REPEAT, false);

    boolean shuffleState = shuffleSettings.getBoolean("shuffle", false);
    
    stopAfterOneSong = getPreferences.getBoolean("stopAfterOneSong", false);
    
    //If checkState true, repeat is ON
    if (stopAfterOneSong) {
      // Stop-after-one-song only pauses. The finished track stays loaded, and the notification and
      // widgets show the paused state.
      pausePlayer();
      setUpAsForeground(false);
      this.listenerAlbum.updateAllWidgets();
      updateAllWidgetsMedium();
    } else if (checkState) {
      playRepeatSong();
      this.listenerAlbum.getAlbum();
      this.listenerAlbum.updateAllWidgets();
    } else if (shuffleState) {
      playShuffleSongs();
      this.listenerAlbum.getAlbum();
      this.listenerAlbum.updateAllWidgets();
    } else {
      playNextSong();
      this.listenerAlbum.getAlbum();
      this.listenerAlbum.updateAllWidgets();
    }
  }

  /** Called when media player is done preparing. */
  @Override
  public void onPrepared(MediaPlayer player) {
    // The media player is done preparing. That means we can start playing if we have audio focus,
    // unless a pause came while it prepared.
    if (mState != State.Paused) {
      mState = State.Playing;
    }
    if (TabPlayerActivity.active) {
    this.listenerAlbum.getAlbum();
    }

    if (mState == State.Playing) {
      configAndStartMediaPlayer();
    }

    // Jump to the position in the song where we ended
    if (position != 0 && playList.playFile() != null && playList.playFile().getAbsolutePath().equals(positionFile)) {
      if (playerStarted) {
        setPosition(position);
      }
    }

    playerStarted = false;
    preparingDone = true;
    // The saved equalizer preset and bass boost reach every song that starts.
    loadPlayFile(this);

  }

  /**
   * When blank is true, title and artist are blanked. This is used when stopping or destroying
   * the service.
   */
  void setUpAsForeground(boolean blank) {

    // Title and artist/album shown in the notification
    String currentTitle = "";
    String currentAlbum = "";
    if (blank) {
      currentTitle = null;
      currentAlbum = null;
    } else {
      if (playList.getDropbox()) {
        if (playList.getDropboxPlayFile() != null && playList.getDropboxList() != null) {
        	currentTitle = GetTrackName.getTitleDropbox(playList.getDropboxPlayFile());
          currentAlbum = GetTrackName.getArtistAndAlbumDropbox(this, playList.getDropboxList(), playList.getDropboxPlayFile());
        }
      } else if (playList.getDrive()){
          if (playList.getDrivePlayFile() != null && playList.getDriveList() != null) {
              currentTitle = GetTrackName.getTitleDrive(playList.getDrivePlayFile());
              currentAlbum = GetTrackName.getArtistAndAlbumDrive(this, playList.getDriveList(), playList.getDrivePlayFile());
            }
      } else {
    	  currentTitle = GetTrackName.getTitle(file);
          currentAlbum = GetTrackName.getArtistAndAlbum(this, playList.getList(), file);
      }
    }

    // Create the notification
    if (remoteViews == null) {
      remoteViews = new RemoteViews(getApplicationContext().getPackageName(), com.lantetro.player.R.layout.notification);
    }
    
    // The PendingIntent to launch our activity if the user selects
    // this notification
    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), FolderPlayerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

    Intent next = new Intent(ACTION_NEXT);
    next.setAction(ACTION_NEXT);
    // Every button uses request code 0. The distinct actions still keep the four PendingIntents
    // separate, because intent equality includes the action.
    PendingIntent nextB = PendingIntent.getBroadcast(getApplicationContext(), 0, next, 0);
    remoteViews.setOnClickPendingIntent(R.id.bnextSongNot, nextB);

    Intent previous = new Intent(ACTION_PREVIOUS);
    previous.setAction(ACTION_PREVIOUS);
    PendingIntent previousB = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, 0);
    remoteViews.setOnClickPendingIntent(R.id.bPreviousSongNot, previousB);

    Intent play = new Intent(ACTION_PLAY);
    play.setAction(ACTION_PLAY);
    PendingIntent playB = PendingIntent.getBroadcast(getApplicationContext(), 0, play, 0);
    remoteViews.setOnClickPendingIntent(R.id.bPlayFileNot, playB);

    Intent stop = new Intent(ACTION_STOP);
    stop.setAction(ACTION_STOP);
    PendingIntent stopB = PendingIntent.getBroadcast(getApplicationContext(), 0, stop, 0);
    remoteViews.setOnClickPendingIntent(R.id.bstopSongNot, stopB);

    remoteViews.setTextViewText(R.id.titleNot, currentTitle);
    remoteViews.setTextViewText(R.id.titleArtistNot, currentAlbum);
    if (remoteViews != null) {
      switch (mState) {
        case Stopped:
        case Paused:
          remoteViews.setImageViewResource(R.id.bPlayFileNot, R.drawable.playnot);
          break;
        case Preparing:
        case Playing:
          remoteViews.setImageViewResource(R.id.bPlayFileNot, R.drawable.pausenotification);
          break;
      }
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    mNotification = builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_launcher).setContentTitle(currentTitle).setContentText(currentAlbum).setContent(remoteViews).build();
    // Ongoing keeps the notification from being swiped away while the service is in the
    // foreground.
    mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
    startForeground(NOTIFICATION_ID, mNotification);
  }

  //Update Small Widget
  public void updateAllWidgets() {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
    int[] mWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, MusicWidget.class));
    // Widget classes are updated only when at least one instance is placed on the home screen.
    if (mWidgetIds.length > 0) {
      new MusicWidget().onUpdate(this, appWidgetManager, mWidgetIds);
    }
  }

  //Update Big Widget
  public void updateAllWidgetsMedium() {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
    int[] mWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, MusicWidgetLarge.class));
    if (mWidgetIds.length > 0) {
      new MusicWidgetLarge().onUpdate(this, appWidgetManager, mWidgetIds);
    }
  }

  boolean oneTime = true;

  private final BroadcastReceiver receiverFolder = new BroadcastReceiver() {
    // Receives the notification buttons. Unlike onStartCommand, these actions run without checking
    // whether the tab activity is active, apart from stop.
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      shuffleState = shuffleSettings.getBoolean("shuffle", false);

      if (action.equals(ACTION_NEXT)) {
        if (shuffleState) {
          processPlayShuffleRequest();
        } else {
          processPlayNextRequest();
        }
        //Update Widgets
        updateAllWidgets();
        updateAllWidgetsMedium();
        listenerAlbum.getAlbum();
      } else if (intent.getAction().equals(ACTION_PREVIOUS)) {
        if (shuffleState) {
          processPlayShuffleBackRequest();
        } else {
          processPlayPreviousRequest();
        }
        //Update Widgets
        updateAllWidgets();
        updateAllWidgetsMedium();
        listenerAlbum.getAlbum();
      } else if (intent.getAction().equals(ACTION_PLAY)) {
        processTogglePlaybackRequest();
        // Toggling does not redraw the notification itself, so it is rebuilt here to flip the play
        // and pause icon.
        setUpAsForeground(false);

        //Update Widgets
        updateAllWidgets();
        updateAllWidgetsMedium();
        listenerAlbum.getAlbum();
      } else if (action.equals(ACTION_STOP)) {
    	// Stop only acts while the tab activity is active, because listenerAlbum comes from that UI.
    	if (TabPlayerActivity.active) {
        pausePlayer(); 
        updateAllWidgets();
        updateAllWidgetsMedium();
        listenerAlbum.getAlbum();
        setUpAsForeground(true);
        
        // Foreground status and the notification go away, but the paused player is kept so play
        // can resume.
        relaxResources(false); // release everything except MediaPlayer
    	}
      }
    }
  };

  boolean errorFile = true;
  File errorRetried;

  /** Called when there's an error playing media. */
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.e(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));
    // The error toast is shown once per service lifetime. Later errors are only logged.
    if (errorFile) {
      Toast.makeText(this, com.lantetro.player.R.string.errorfile, Toast.LENGTH_SHORT).show();
    }
    errorFile = false;

    mState = State.Stopped;

    // Releasing the player sets mPlayer to null, so the replay below goes through
    // createMediaPlayerIfNeeded and builds a fresh MediaPlayer.
    relaxResources(true);
    giveUpAudioFocus();

    updateAllWidgets();
    updateAllWidgetsMedium();
    
    // The same current track is requested again once after an error; when it fails again, it
    // stays stopped.
    if (playList.playFile() != null && !playList.playFile().equals(errorRetried)) {
      errorRetried = playList.playFile();
      processPlayNowRequest();
    }
    // Returning true stops MediaPlayer from also calling onCompletion for this error.
    return true; // true indicates we handled the error
  }

  boolean stopAfterOneSong ;

  @Override
  public void onGainedAudioFocus() {
    final String AUDIOFOCUS = "audioFocus";

    // Focus gain is honoured only when the audioFocus preference is on. Otherwise the state drops
    // to Paused, without touching the player, when the player is not playing.
    boolean focusGained = getPreferences.getBoolean(AUDIOFOCUS, false);
    if (focusGained) {
      mAudioFocus = AudioFocus.Focused;

      // restart media player with new focus settings
      if (mState == State.Playing){
        configAndStartMediaPlayer();
      }
    updateAllWidgets();
    updateAllWidgetsMedium();  
    } else if (mPlayer == null || !mPlayer.isPlaying()) {
      mState = State.Paused;
    }
  }

  @Override
  public void onLostAudioFocus(boolean canDuck) {
    final String AUDIOFOCUSLOST = "audioFocusLost";

    // Focus loss is ignored unless the audioFocusLost preference is on, so by default playback
    // continues at full volume.
    boolean focusLost = getPreferences.getBoolean(AUDIOFOCUSLOST, false);
    if (focusLost) {
      mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

      // start/restart/pause media player with new focus settings
      if (mPlayer != null && mPlayer.isPlaying()) {
        configAndStartMediaPlayer();
      }

      updateAllWidgets();
      updateAllWidgetsMedium();
    }
  }

  /**
   * Called when service is destroyed
   */
  @Override
  public void onDestroy() {
    Log.d("event", "onDestroy was Called!");
    super.onDestroy();
    // Service is being killed, so make sure we release our resources
    mState = State.Stopped; //Set state to stop to not save currently playing file
    // The state is already Stopped, so the rebuilt notification shows the play icon before
    // foreground is dropped in relaxResources.
    setUpAsForeground(true);
    relaxResources(true);
    giveUpAudioFocus();

    //Update Widgets
    updateAllWidgets();
    updateAllWidgetsMedium();

    unregisterReceiver(receiverFolder);
    
    releaseBassBoost();
    releaseEqualizer();

    // The DSP session is closed only when this process opened it. The flag is static, so it is
    // shared across service instances.
    if (dspRunning) {
      stopDSPManager();
    }
  }

  private final IBinder mBinder = new LocalBinder();

  /**
   * Class used for the client Binder. Because we know this service always runs in the same process as its clients, we
   * don't need to deal with IPC.
   */
  public class LocalBinder extends Binder {
    public MusicService getService() {
      return MusicService.this;
    }
  }

  boolean preparingDone = false;
  int position = 0;

  public int getPosition() {
    if (mPlayer != null) {
      return mPlayer.getCurrentPosition();
    } else {
      return 0;
    }
  }

  public int getDuration() {
    // Duration is only meaningful after prepare. Before that, 0 is returned.
    if (mPlayer != null && preparingDone) {
      return mPlayer.getDuration();
    } else {
      return 0;
    }
  }

  private Equalizer mEqualizer;

  public int getAudioId() {
    // Returns 0 until the player is prepared. Callers that attach effects depend on this guard.
    if (mPlayer != null && preparingDone) {
      return mPlayer.getAudioSessionId();
    } else {
      return 0;
    }
  }

  public void setEqualizer() {
    if (mPlayer != null && preparingDone && mEqualizer == null) {
      if (mEqualizer != null) {
        mEqualizer.release();
        mEqualizer = null;
      }
      // The equalizer binds to the player's audio session id. The preparingDone guard above
      // ensures getAudioId returns the real session and not 0.
      mEqualizer = new Equalizer(0, getAudioId());
      mEqualizer.setEnabled(true);
    }
  }

  public boolean checkEqualizer() {
    return mEqualizer != null;
  }

  public Equalizer getEqualizer() {
    // When the player is not prepared, this falls back to setEqualizer, which may leave mEqualizer
    // null.
    if (mEqualizer != null && preparingDone) {
      return mEqualizer;
    } else {
      setEqualizer();
      return mEqualizer;
    }
  }
  
  /**
   * Reports only whether a player object exists, not whether it is prepared or playing.
   */
  public boolean getPlayer() {
	    return mPlayer != null;
	  }

  private static final short TEST_STRENGTH = 1000;

  boolean playerStarted = true;
  String positionFile;

  boolean bolCheck;

  public static boolean dspRunning = false;

  // DSP Manager
  int dspSession;

  public void startDSPManager() {
    // The static flag is set before releasing the built-in effects, so useBassBoost will not
    // recreate them while DSP is active.
    dspRunning = true;
    releaseEqualizer();
    releaseBassBoost();

    Intent i = new Intent("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
    // The session is kept so that stopDSPManager closes it after the player is gone.
    dspSession = getAudioId();
    i.putExtra("android.media.extra.AUDIO_SESSION", dspSession);
    i.putExtra("android.media.extra.PACKAGE_NAME", getPackageName());
    sendBroadcast(i);
  }

  public void stopDSPManager() {
    dspRunning = false;
    Intent audioEffectsIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
    audioEffectsIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, dspSession);
    audioEffectsIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
    sendBroadcast(audioEffectsIntent);
  }

  public boolean isDSPInstalled() {
    boolean installed = false;
    try {
      // DSP is considered installed only if this package name resolves. Any lookup failure counts
      // as not installed.
      getPackageManager().getApplicationInfo("com.bel.android.dspmanager", 0);
      installed = true;
    } catch (PackageManager.NameNotFoundException e) {
    }

    return installed;
  }

  public void loadEqType() {
    SharedPreferences eqTypeSettings = getSharedPreferences("eqType", MODE_PRIVATE);
    eqType = eqTypeSettings.getBoolean("eqType", false);
  }

  private BassBoost mBassBoost;

  public void setBass(int bass) {
    if (mBassBoost != null) {
      // A bass value of 0 or below disables the boost. Positive values are cast to short and used
      // as the strength.
      mBassBoost.setEnabled(bass > 0);

      if (bass > 0) {
        if (mBassBoost.getStrengthSupported()) {
          mBassBoost.setStrength((short) bass);
        } else {
          // The unsupported-bass toast is shown once per service lifetime.
          if (oneTime) {
            Toast.makeText(MusicService.this, "Bass Boost not supported", Toast.LENGTH_SHORT).show();
          }
          oneTime = false;
        }
      }
    }
  }

  public void useBassBoost(int bass) {
    loadEqType();
    // A boost is created only when no DSP app and no eqType are in use and none exists yet. Later
    // calls with a new value do not change an existing boost.
    if (!dspRunning && !eqType && mBassBoost == null) {
      if (mBassBoost != null) {
        mBassBoost.release();
        mBassBoost = null;
      }

      try {
        mBassBoost = new BassBoost(/*priority*/0, getAudioId());
        setBass(bass);

      } catch (Exception e) {
        // Creation failures, such as effects missing on the device, are logged and leave
        // mBassBoost unset.
        Log.d(TAG, "getBassBoost() BassBoost not found exception: ");
      }
    }
  }

  public void releaseBassBoost() {
    if (mBassBoost != null) {
      mBassBoost.setEnabled(false);
      mBassBoost.release();
      mBassBoost = null;
    }
  }
  
  public void releaseEqualizer() {
    if (mEqualizer != null) {
      mEqualizer.setEnabled(false);
      // The effect is disabled before release, and the field is nulled so setEqualizer can create
      // a fresh one.
      mEqualizer.release();
      mEqualizer = null;
    }
  }

  public void loadBass() {
    int bass = getSharedPreferences("bass", MODE_PRIVATE).getInt("bass", 0);
    useBassBoost(bass);
  }

  public interface ExampleServiceClient {
    public void playNextSong();

    public void playPreviousSong();

    public void shuffleSongs();

    public void backShuffleSongs();

    public void repeatSong();
  }

  public interface AlbumServiceClient {
    public void getAlbum();

    public void updateAllWidgets();

  }

  public interface ProgressClient {
    public void turnOnProgress();

    public void turnOffProgress();
  }

  public WeakReference<ExampleServiceClient> mClient;

  public static final String ACTION_NEXT = "com.lantetro.player.action.SKIP";
  public static final String ACTION_PREVIOUS = "com.lantetro.player.action.REWIND";
  public static final String ACTION_PLAY_PAUSE = "com.lantetro.player.action.PLAY_PAUSE";
  public static final String ACTION_PAUSE = "com.lantetro.player.action.PAUSE";
  public static final String ACTION_PLAY_PAUSE_WIDGET = "com.lantetro.player.action.PLAY_PAUSE_WIDGET";
}
