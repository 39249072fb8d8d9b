/*
 * Runs the player screen as a Fragment. It binds to MusicService, registers itself as the
 * service's album client, and drives playback from its buttons, seek bar, cover-art gestures,
 * headset plugs and ringing calls. Two handler loops run on the screen: Updater reposts every 100
 * ms to copy position, duration and play state from the service into the views, and
 * m_statusChecker ticks once a second as the sleep timer, which pauses, refreshes widgets and
 * finishes the activity at zero. getAlbum is the common refresh: it reads the current file from
 * the PlayList singleton, updates both widget kinds, the name line and the cover art. Settings and
 * the last track pass between runs and screens through small SharedPreferences files, and
 * onCreateView must run initialize before onStart loads the saved file into the name view.
 */
package com.lantetro.player;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lantetro.player.logic.FileType;
import com.lantetro.player.logic.GetMp3Info;
import com.lantetro.player.logic.GetTrackName;
import com.lantetro.player.logic.ImageLoader;
import com.lantetro.player.service.MusicService;
import com.lantetro.player.service.PlayList;
import com.lantetro.player.widget.MusicWidget;
import com.lantetro.player.widget.MusicWidgetLarge;
import com.musixmatch.lyrics.musiXmatchLyricsConnector;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class is the main user interface of the application, it's communicating with whole system.
 * The class fetch information from the mediaplayer and providing it to user. Also with shared 
 * preferences all activities are communicating with each other.
 */

public class TabPlayerActivity extends Fragment implements View.OnClickListener, MusicService.AlbumServiceClient {

  /**
   * Theme preference read in onCreateView; "2" to "5" restyle the controls, and any other value,
   * including the default "1", keeps the layout's own look.
   */
  private String theme;
  private String TAG = "playerLantetro";

  /**
   * Shared playlist; playFile() gives the current local file, and loadPlayFile writes its current
   * field directly.
   */
  private PlayList playList = PlayList.instance;
  /**
   * Null until onServiceConnected and again after onServiceDisconnected, which is why each use
   * below checks it first.
   */
  private MusicService mService = null;
  /**
   * Cached current local file, refreshed from playList in getAlbum, startLyrics, the info button,
   * updateAllWidgets and savePlayFile, and set directly by loadPlayFile; setName and onDestroy
   * read it.
   */
  private File playFileType = null;

  private ToggleButton play, stop, shuffle;
  private Button next, previous, info, equalizer, stopTimer;
  private TextView name, bitRate, totalTime, playTime;
  private SeekBar bar;

  private View view;
  private Animation myFadeInAnimation;

  private ImageLoader cover;
  private ImageView art;
  private Bitmap defaultArt;

  /**
   * Runs the sleep-timer ticks of m_statusChecker.
   */
  private Handler m_handler;
  /**
   * Seconds left on the sleep timer; time() lowers it by one per tick and the stop button resets
   * it to 0.
   */
  private int m_interval;

  /**
   * Set by startRepeatingTask so time() can look up its strings on each tick.
   */
  Context context;

  /**
   * The first two and lockscreen and trackCounter are reloaded from preferences in onResume;
   * headset holds the last plug state seen by the receiver; firstStart stays true from initialize
   * until loadPlayFile has run once.
   */
  boolean headsetConnect, headsetDisconnect, lockscreen, resumePlayback,
      headset, trackCounter, firstStart;

  PowerManager manager;
  /**
   * Partial wake lock held only while the sleep timer counts down; released on stop, before a new
   * one is taken, and in onDestroy.
   */
  PowerManager.WakeLock wl;

  private SharedPreferences getPreferences;
  private MusicIntentReceiver myReceiver;

  /**
   * Lyrics connector created in initialize; bound on demand in startLyrics and unbound in
   * onDestroy if still bound.
   */
  private musiXmatchLyricsConnector lyricsPlugin = null;

  // time for fling detector
  private static final int SWIPE_MIN_DISTANCE = 120;
  /**
   * Both limits apply to the vertical axis only: the Y travel in pixels must exceed
   * SWIPE_MIN_DISTANCE and the vertical speed in pixels per second must exceed this value.
   */
  private static final int SWIPE_THRESHOLD_VELOCITY = 200;

  /**
   * Kept so unBindService can stop the same service that onStart bound.
   */
  private Intent intentMusic;

  private TelephonyManager mgr;

  /**
   * Set before a track change so the next getAlbum fades the new art in; getAlbum clears it after
   * each run, so plain refreshes swap the art without animation.
   */
  private boolean anim = false;
  
  /**
   * True from onStart until onDestroy; static, so it is shared by every instance of this fragment.
   */
  public static boolean active = false;

  /**
   * Filled from playList.getList() in setName and searched by findFileInTheList.
   */
  private List<File> songy = new ArrayList<File>();

  /**
   * progress is true while the activity's indeterminate progress shows for a track change;
   * fragmentVisible turns true once the service connects; checkSleepThread is true once the
   * countdown has ticked; dontSaveFile true lets updateAllWidgets store the current file, and
   * time() sets it false before its last refresh.
   */
  boolean progress = false, fragmentVisible = false, checkSleepThread = false,
      portrait, landscape, dontSaveFile = true;

  /**
   * Reads artist, title, album, year, genre, bit rate and length from local files for the info
   * dialog, lyrics search and counter line.
   */
  private GetMp3Info getInfo;

  FileType type;
  
  /**
   *
   * MusicIntentReceiver is a receiver for Android headset resume / pause intent.
   * 
   */
  
  private class MusicIntentReceiver extends BroadcastReceiver {
    /**
     * The plug broadcast carries state 0 for unplugged and 1 for plugged; a missing extra gives -1
     * and falls to the default branch. Each action is also gated by the user's headset
     * preferences.
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
      if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
        // -1 is the fallback when the intent has no state extra.
        int state = intent.getIntExtra("state", -1);
        switch (state) {
          case 0:
            Log.d(TAG, "Headset is unplugged");

            // The last plug state, re-delivered when the receiver registers, only records it.
            if (mService != null && !isInitialStickyBroadcast())
              if (headset)
                switch (mService.mState) {
                  // Pauses only while Playing, only with the pause-on-unplug preference on, and
                  // only if the previous event had recorded a plugged headset; both widget kinds
                  // are refreshed so their icons match.
                  case Playing:
                    if (headsetDisconnect) {
                      mService.processPlayPauseRequest();
                      updateAllWidgets();
                      updateAllWidgetsMedium(); 
                    }
                }            
            // Written after the check above, so that check sees the state from the event before
            // this one.
            headset = false;
            break;

          case 1:
            Log.d(TAG, "Headset is plugged");
            // Recorded even for the re-delivered sticky event, so a later unplug knows a headset
            // was in.
            headset = true;
            if (mService != null && !isInitialStickyBroadcast())
              if (headset)
                switch (mService.mState) {
                  // Resumes only from Paused or Stopped with the resume-on-plug preference on; a
                  // track that is preparing or already playing is left alone.
                  case Paused:
                  case Stopped:
                    if (headsetConnect) {
                      mService.processPlayPauseRequest();
                      updateAllWidgets();
                      updateAllWidgetsMedium();
                    }
                  break;
                }
            break;
          default:
            Log.d(TAG, "I have no idea what the headset state is");
        }
      }
    }
  }

  
  /** 
   * 
   * Phone State Listener pauses the playback when the phone starts ringing.
   * 
   * */
  
  PhoneStateListener phoneStateListener = new PhoneStateListener() {
    // Only the ringing state acts, and only when the service is Playing; idle and off-hook changes
    // do nothing, and playback is not resumed after the call.
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

      if (state == TelephonyManager.CALL_STATE_RINGING)
        if (mService != null)
          switch (mService.mState) {
            case Playing:
              mService.processPlayPauseRequest();
          }
      
      super.onCallStateChanged(state, incomingNumber);
    }
  };

  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * 
   * Receives the bound MusicService, registers this fragment as its client and
   * resumes the playback if it's enabled in the preferences.
   * 
   * */
  
  private ServiceConnection mConnection = new ServiceConnection() {
    // The binder is cast to the service's LocalBinder to reach the service object directly. With
    // resumePlayback on and a current file, a paused or stopped service is started at once.
    // getAlbum then runs with anim set, so the first art appears with a fade, and fragmentVisible
    // enables later refreshes from setUserVisibleHint.
    public void onServiceConnected(ComponentName className, IBinder service) {
      MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
      mService = binder.getService();
      mService.setServiceClientAlbum(TabPlayerActivity.this);
      if (resumePlayback) {
        if (mService != null && playList.playFile() != null) {
          switch (mService.mState) {
            case Paused:
            case Stopped:
              mService.processPlayPauseRequest();
          }
          // Caches the file that was just resumed for setName and the info dialog.
          playFileType = playList.playFile();
        }
      }
      anim = true;
      getAlbum();
      fragmentVisible = true;
    }

    // Clearing the reference makes every guarded call in this class skip the service.
    public void onServiceDisconnected(ComponentName className) {
      mService = null;
    }
  };

  // runs without a timer by reposting this handler at the end of the runnable
  Runnable m_statusChecker = new Runnable() {
    // time() runs before the repost, so the first tick happens immediately when startRepeatingTask
    // calls run() directly. For example, starting with 60 shows 0:59 at once, and the count
    // reaches 0 after 59 further seconds.
    public void run() {
      time();
      m_handler.postDelayed(m_statusChecker, 1000);
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // The default preferences hold the theme and the headset, lockscreen, counter and resume
    // settings.
    getPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity()
        .getBaseContext());
    theme = getPreferences.getString("theme", "1");

    view = inflater.inflate(R.layout.tab_player, container, false);

    initialize();

    // Themes 2, 3 and 4 set the same controls to light, blue or green backgrounds with near-white
    // text; theme 5 also swaps icons to white variants and uses a light grey bar with black text.
    // This runs after initialize because that method assigns every view field used here.
    if (theme.contentEquals("2")) {
      previous.setBackgroundResource(R.layout.custom_button_player_light);
      next.setBackgroundResource(R.layout.custom_button_player_light);
      play.setBackgroundResource(R.layout.custom_button_player_light);
      bar.setBackgroundResource(R.layout.custom_button_light_middle);
      totalTime.setBackgroundResource(R.layout.custom_button_light_middle);
      totalTime.setTextColor(Color.parseColor("#FCFCFC"));
      playTime.setBackgroundResource(R.layout.custom_button_light_middle);
      playTime.setTextColor(Color.parseColor("#FCFCFC"));
      stop.setBackgroundResource(R.layout.custom_button_light);
      shuffle.setBackgroundResource(R.layout.custom_button_light);
      name.setBackgroundResource(R.layout.custom_button_light);
      name.setTextColor(Color.parseColor("#FCFCFC"));
      equalizer.setBackgroundResource(R.layout.custom_button_player_light);
      info.setBackgroundResource(R.layout.custom_button_player_light);
      bitRate.setBackgroundResource(R.layout.custom_button_player_light);
      bitRate.setTextColor(Color.parseColor("#FCFCFC"));
      stopTimer.setBackgroundResource(R.layout.custom_button_player_light);
      stopTimer.setTextColor(Color.parseColor("#FCFCFC"));

    } else if (theme.contentEquals("3")) {
      previous.setBackgroundResource(R.layout.custom_button_player_blue);
      next.setBackgroundResource(R.layout.custom_button_player_blue);
      play.setBackgroundResource(R.layout.custom_button_player_blue);
      bar.setBackgroundResource(R.layout.custom_button_blue_middle);
      totalTime.setBackgroundResource(R.layout.custom_button_blue_middle);
      totalTime.setTextColor(Color.parseColor("#FCFCFC"));
      playTime.setBackgroundResource(R.layout.custom_button_blue_middle);
      playTime.setTextColor(Color.parseColor("#FCFCFC"));
      stop.setBackgroundResource(R.layout.custom_button_blue);
      shuffle.setBackgroundResource(R.layout.custom_button_blue);
      name.setBackgroundResource(R.layout.custom_button_blue);
      name.setTextColor(Color.parseColor("#FCFCFC"));
      equalizer.setBackgroundResource(R.layout.custom_button_player_blue);
      info.setBackgroundResource(R.layout.custom_button_player_blue);
      bitRate.setBackgroundResource(R.layout.custom_button_player_blue);
      bitRate.setTextColor(Color.parseColor("#FCFCFC"));
      stopTimer.setBackgroundResource(R.layout.custom_button_player_blue);
      stopTimer.setTextColor(Color.parseColor("#FCFCFC"));

    } else if (theme.contentEquals("4")) {
      previous.setBackgroundResource(R.layout.custom_button_player_green);
      next.setBackgroundResource(R.layout.custom_button_player_green);
      play.setBackgroundResource(R.layout.custom_button_player_green);
      bar.setBackgroundResource(R.layout.custom_button_green_middle);
      totalTime.setBackgroundResource(R.layout.custom_button_green_middle);
      totalTime.setTextColor(Color.parseColor("#FCFCFC"));
      playTime.setBackgroundResource(R.layout.custom_button_green_middle);
      playTime.setTextColor(Color.parseColor("#FCFCFC"));
      stop.setBackgroundResource(R.layout.custom_button_green);
      shuffle.setBackgroundResource(R.layout.custom_button_green);
      name.setBackgroundResource(R.layout.custom_button_green);
      name.setTextColor(Color.parseColor("#FCFCFC"));
      equalizer.setBackgroundResource(R.layout.custom_button_player_green);
      info.setBackgroundResource(R.layout.custom_button_player_green);
      bitRate.setBackgroundResource(R.layout.custom_button_player_green);
      bitRate.setTextColor(Color.parseColor("#FCFCFC"));
      stopTimer.setBackgroundResource(R.layout.custom_button_player_green);
      stopTimer.setTextColor(Color.parseColor("#FCFCFC"));

    } else if (theme.contentEquals("5")) {
      // Theme 5 replaces the top drawable of each button as well as its background, unlike the
      // coloured themes.
      stopTimer.setCompoundDrawablesWithIntrinsicBounds(0,
          R.drawable.stop_sleep_white, 0, 0);
      stopTimer.setBackgroundResource(R.layout.custom_button_player_white);
      previous.setCompoundDrawablesWithIntrinsicBounds(0,
          R.drawable.previous_white, 0, 0);
      previous.setBackgroundResource(R.layout.custom_button_player_white);
      next.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.next_white, 0,
          0);
      next.setBackgroundResource(R.layout.custom_button_player_white);
      play.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_play_pause,
          0, 0);
      play.setBackgroundResource(R.layout.custom_button_player_white);
      // The bar and time views take a plain colour here, while the other themes give them a
      // drawable resource.
      bar.setBackgroundColor(getResources().getColor(R.color.background_light_grey));
      totalTime.setBackgroundColor(getResources().getColor(R.color.background_light_grey));
      totalTime.setTextColor(Color.parseColor("#000000"));
      playTime.setBackgroundColor(getResources().getColor(R.color.background_light_grey));
      playTime.setTextColor(Color.parseColor("#000000"));
      stop.setBackgroundResource(R.layout.custom_button_player_white);
      stop.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_repeat, 0,
          0);
      shuffle.setBackgroundResource(R.layout.custom_button_player_white);
      shuffle.setCompoundDrawablesWithIntrinsicBounds(0,
          R.drawable.bg_shuffle, 0, 0);
      name.setBackgroundResource(R.layout.custom_button_player_white);
      name.setTextColor(Color.parseColor("#000000"));
      equalizer.setBackgroundResource(R.layout.custom_button_player_white);
      equalizer.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_white,
          0, 0);
      info.setBackgroundResource(R.layout.custom_button_player_white);
      info.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.about_white,
          0, 0);
      bitRate.setBackgroundResource(R.layout.custom_button_player_white);
      bitRate.setTextColor(Color.parseColor("#000000"));
      stopTimer.setBackgroundResource(R.layout.custom_button_player_white);
      stopTimer.setTextColor(Color.parseColor("#000000"));
    }

    return view;
  }

  /**
   * 
   * Initialize UI components.
   * 
   * */
  
  public void initialize() {
    // Must run after the view is inflated: it looks up the views, wires this fragment as their
    // click listener, creates helpers, starts the call-state listener, restores the repeat and
    // shuffle toggles and records the orientation.
    playTime = (TextView) view.findViewById(R.id.musicCurrentTime);
    art = (ImageView) view.findViewById(R.id.ivAlbum);

    info = (Button) view.findViewById(R.id.bOpenPlayer);
    info.setOnClickListener(this);

    previous = (Button) view.findViewById(R.id.bPreviousSong);
    previous.setOnClickListener(this);

    next = (Button) view.findViewById(R.id.bnextSong);
    next.setOnClickListener(this);

    play = (ToggleButton) view.findViewById(R.id.bPlayFile);
    play.setOnClickListener(this);

    stop = (ToggleButton) view.findViewById(R.id.bStopPlaying);
    stop.setOnClickListener(this);

    shuffle = (ToggleButton) view.findViewById(R.id.bShuffle);
    shuffle.setOnClickListener(this);

    equalizer = (Button) view.findViewById(R.id.bOpenEqualizer);
    equalizer.setOnClickListener(this);

    stopTimer = (Button) view.findViewById(R.id.bStopSleep);
    stopTimer.setOnClickListener(this);

    bar = (SeekBar) view.findViewById(R.id.musicSeekBar);

    totalTime = (TextView) view.findViewById(R.id.musicTotalTime);

    // Created here but registered only in onResume and unregistered in onDestroy.
    myReceiver = new MusicIntentReceiver();

    name = (TextView) view.findViewById(R.id.musicName);

    // This view shows the track counter, bit rate and type, and also the sleep-timer countdown.
    bitRate = (TextView) view.findViewById(R.id.filler);


    type = new FileType();
    getInfo = new GetMp3Info(getActivity());


    cover = new ImageLoader(getActivity());

    // Only drags by the user seek; the updates Updater makes every 100 ms come with fromUser false
    // and are ignored. Progress uses the same unit as getPosition, because Updater sets the bar's
    // max and progress from the service values.
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser) {
        if (fromUser) {
          if (mService != null) {
            mService.setPosition(progress);
          }
        }
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    };

    bar.setOnSeekBarChangeListener(seekListener);

    // The telephony manager may be null, so the listener is registered only when it exists;
    // onDestroy stops it with LISTEN_NONE.
    mgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

    if (mgr != null) {
      mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    
    // Lets onStart load the saved file only once for each created view.
    firstStart = true;
    
    // Read once here and used when the service connects.
    resumePlayback = getPreferences.getBoolean("resumePlayback", false);

    m_handler = new Handler();

    // Starts true so refreshes store the current file until the sleep timer ends.
    dontSaveFile = true;

    lyricsPlugin = new musiXmatchLyricsConnector(getActivity());

    // Same file and key names that saveRepeatState and saveShuffleState write, so the toggles come
    // back as the user left them.
    SharedPreferences settings = getActivity().getSharedPreferences("repeat",
        Context.MODE_PRIVATE);
    SharedPreferences shuffleSettings = getActivity().getSharedPreferences(
        "shuffle", Context.MODE_PRIVATE);

    boolean checkState = settings.getBoolean("repeat", false);
    boolean shuffleState = shuffleSettings.getBoolean("shuffle", false);

    if (checkState) {
      stop.setChecked(true);
    }

    if (shuffleState) {
      shuffle.setChecked(true);
    }

    myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
        R.anim.fadein);

    // The touch listener returns true for every event, so the detector receives the whole gesture
    // stream and can see flings and double taps on the art.
    final GestureDetector gdt = new GestureDetector(
        new GestureListener());
    art.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        gdt.onTouchEvent(event);
        return true;
      }
    });

    // An orientation that is neither landscape nor portrait leaves both flags false, and getAlbum
    // then always centres the art.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      landscape = true;
      portrait = false;
    } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      portrait = true;
      landscape = false;
    }
  }

  /**
   *
   * Gesture Listener, flings on the cover art skip tracks and a double tap
   * toggles the playback.
   * 
   */
  private class GestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * An upward fling goes to the previous track and a downward fling to the next, through the
     * same delayed requests as the buttons. Returning false leaves the fling unconsumed.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
        float velocityY) {
      // Example: a touch that starts at y 500 and ends at y 350 travels 150 upward, more than 120,
      // so it counts as upward if its vertical speed is above 200.
      if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
          && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
        progress = true;
        anim = true;
        getActivity().setProgressBarIndeterminateVisibility(true);
        // The request runs 400 ms later while the progress indicator shows; getAlbum hides it
        // again on its next run.
        new Handler().postDelayed(new Runnable() {

          @Override
          public void run() {
            // With shuffle on, "previous" means stepping back through the shuffle order instead of
            // the list order.
            if (shuffle.isChecked()) {
              if (mService != null && playList.playFile() != null) {
                mService.processPlayShuffleBackRequest();
              } else
                Toast.makeText(getActivity(), R.string.nofileloaded,
                    Toast.LENGTH_SHORT).show();
            } else if (mService != null && playList.playFile() != null) {
              mService.processPlayPreviousRequest();
            } else
              Toast.makeText(getActivity(), R.string.nofileloaded,
                  Toast.LENGTH_SHORT).show();
          }
        }, 400);
      } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
          && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
        progress = true;
        anim = true;
        getActivity().setProgressBarIndeterminateVisibility(true);
        new Handler().postDelayed(new Runnable() {

          @Override
          public void run() {
            if (shuffle.isChecked()) {
              if (mService != null && playList.playFile() != null) {
                mService.processPlayShuffleRequest();
              } else
                Toast.makeText(getActivity(), R.string.nofileloaded,
                    Toast.LENGTH_SHORT).show();
            } else if (mService != null && playList.playFile() != null) {
              mService.processPlayNextRequest();
            } else
              Toast.makeText(getActivity(), R.string.nofileloaded,
                  Toast.LENGTH_SHORT).show();
          }
        }, 400);
      }
      return false;
    }

    /**
     * Toggles play and pause like the play button, but immediately and without the 200 ms delay;
     * the tap position is only logged.
     */
    public boolean onDoubleTap(MotionEvent e) {
      float x = e.getX();
      float y = e.getY();

      if (mService != null && playList.playFile() != null) {
        mService.processPlayPauseRequest();
      } else
        Toast.makeText(getActivity(), R.string.nofileloaded,
            Toast.LENGTH_SHORT).show();
      Log.d("Double Tap", "Tapped at: (" + x + "," + y + ")");

      return true;
    }
  }

  /**
   * 
   * Checking MusiXMatch plugin installation.
   * 
   * */
  public boolean isMusiXmatchInstalled() {
    // getApplicationInfo throws NameNotFoundException when the package is absent, and the catch
    // turns that into false.
    boolean appInstalled = false;
    try { // check if musixmatch is installed on this device

      getActivity().getPackageManager().getApplicationInfo(
          "com.musixmatch.android.lyrify", 0);
      appInstalled = true;
    } catch (PackageManager.NameNotFoundException e) {
      appInstalled = false;
    }

    return appInstalled;
  }

  /**
   * 
   * Bind to the Lyrics service and if it's possible searching for the lyrics.
   * 
   * */
  public void startLyrics(Context context) {
    // The current file is re-read only while the service is bound; otherwise the last cached file
    // is used.
    if (mService != null)
      playFileType = playList.playFile();

    if (playFileType != null) {
      // A bind is attempted when needed, then the bound state is checked again; if it is still not
      // bound, the else branch below shows either a start hint or the install dialog.
      if (!lyricsPlugin.getIsBound())
        lyricsPlugin.doBindService();

      if (lyricsPlugin.getIsBound()) {
        String artist = getInfo.getArtist(playFileType);
        String songTitle = getInfo.getTitle(playFileType);

        try {

          // If both tags are empty, or the title is empty or "Unknown Title", the search uses the
          // title shown in the name view; otherwise it uses the file's title tag. The artist is
          // passed unchanged in every case.
          if (artist.length() <= 0 && songTitle.length() <= 0) {

            Toast.makeText(context, R.string.searching, Toast.LENGTH_SHORT)
                .show();
            lyricsPlugin.startLyricsActivity(artist, name.getText().toString());
          } else if (songTitle.length() == 0
              || songTitle.equals("Unknown Title")) {

            Toast.makeText(context, R.string.searching, Toast.LENGTH_SHORT)
                .show();
            lyricsPlugin.startLyricsActivity(artist, name.getText().toString());
          } else {
            Toast.makeText(context, R.string.searching, Toast.LENGTH_SHORT)
                .show();
            lyricsPlugin.startLyricsActivity(artist, songTitle);
          }

        } catch (RemoteException e) {
          // the lyrics service call failed
          if (isMusiXmatchInstalled() == true) {
            // A failed call with the app present shows a hint toast; without the app a dialog
            // offers the store page.
            Toast.makeText(context, R.string.startlirics, Toast.LENGTH_SHORT)
                .show();
          } else {
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.missing)
                .setMessage(getString(R.string.installmusix))
                .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                      }
                    })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // Opens the store listing for the lyrics app through a market URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=com.musixmatch.android.lyrify"));
                    startActivity(intent);
                  }
                }).show();
          }
        }
      } else {
        if (isMusiXmatchInstalled() == true) {
          Toast.makeText(context, R.string.startlirics, Toast.LENGTH_SHORT)
              .show();
        } else {
          new AlertDialog.Builder(getActivity())
              .setTitle(R.string.missing)
              .setMessage(getString(R.string.installmusix))
              .setNegativeButton(R.string.cancel,
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                  })
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                      .parse("market://details?id=com.musixmatch.android.lyrify"));
                  startActivity(intent);
                }
              }).show();
        }
      }
    } else
      Toast.makeText(context, R.string.nofileloaded, Toast.LENGTH_SHORT).show();
  }

  
  /**
   *
   * All buttons are listened in this event.
   * 
   */
  
  public void onClick(View v) {
    // Dispatches on the clicked view's id; ids not listed do nothing.
    switch (v.getId()) {

    // The toggle has already flipped when onClick runs, so isChecked is the new state, which is
    // saved and announced.
    case R.id.bShuffle:
      if (shuffle.isChecked()) {
        boolean shuffleState = true;
        saveShuffleState(getActivity(), shuffleState);
        Toast.makeText(getActivity(), R.string.shuffleon, Toast.LENGTH_SHORT).show();
      } else {
          boolean shuffleState = false;
          saveShuffleState(getActivity(), shuffleState);
          Toast.makeText(getActivity(), R.string.shuffleoff, Toast.LENGTH_SHORT)
          .show();
      }
      break;

    // This toggle is the repeat switch; its state goes to the "repeat" preference file read in
    // initialize.
    case R.id.bStopPlaying:
      if (stop.isChecked()) {
          boolean state = true;
          saveRepeatState(getActivity(), state);
          Toast.makeText(getActivity(), R.string.repeaton, Toast.LENGTH_SHORT)
          .show();
      } else {
          boolean state = false;
          saveRepeatState(getActivity(), state);
          Toast.makeText(getActivity(), R.string.repeatoff, Toast.LENGTH_SHORT)
          .show();
      }
      break;

    // Same as an upward fling: progress shows, art is set to fade in, and the request runs after
    // 400 ms.
    case R.id.bPreviousSong:
      progress = true;
      anim = true;
      getActivity().setProgressBarIndeterminateVisibility(true);
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          if (shuffle.isChecked()) {
            if (mService != null && playList.playFile() != null) {
              mService.processPlayShuffleBackRequest();
            } else
              Toast.makeText(getActivity(), R.string.nofileloaded,
                  Toast.LENGTH_SHORT).show();
          } else if (mService != null && playList.playFile() != null) {
            mService.processPlayPreviousRequest();
          } else
            Toast.makeText(getActivity(), R.string.nofileloaded,
                Toast.LENGTH_SHORT).show();
        }
      }, 400);

      break;

    // Play and pause wait 200 ms and set neither progress nor anim, since the track does not
    // change.
    case R.id.bPlayFile:
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          if (mService != null && playList.playFile() != null) {
            mService.processPlayPauseRequest();
          } else
            Toast.makeText(getActivity(), R.string.nofileloaded,
                Toast.LENGTH_SHORT).show();

        }
      }, 200);

      break;

    // Same as a downward fling on the art.
    case R.id.bnextSong:
      progress = true;
      anim = true;
      getActivity().setProgressBarIndeterminateVisibility(true);
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          if (shuffle.isChecked()) {
            if (mService != null && playList.playFile() != null) {
              mService.processPlayShuffleRequest();
            } else
              Toast.makeText(getActivity(), R.string.nofileloaded,
                  Toast.LENGTH_SHORT).show();
          } else if (mService != null && playList.playFile() != null) {
            mService.processPlayNextRequest();
          } else
            Toast.makeText(getActivity(), R.string.nofileloaded,
                Toast.LENGTH_SHORT).show();

        }
      }, 400);

      break;

    // Shows a details dialog: full tags for a local file, or name, size, type and source when a
    // cloud or LAN flag is set.
    case R.id.bOpenPlayer:
      if (mService != null)
        playFileType = playList.playFile();
      
      // The local branch is taken only when none of the three remote flags is set.
      if (!playList.getDropbox() && !playList.getDrive() && !playList.getLan()) {
        if (playFileType != null) {

          String fileName, mp3type, mp3Title, artist, year, album, genre, length, bit, bits;
          double size;
          String fileSize;

          fileName = playFileType.getName().toString();

          // Example: "song.mp3" has its last dot at index 4, giving the title "song" and the type
          // "mp3".
          int indexType = fileName.lastIndexOf(".");

          // A name with no dot is all title and has no type.
          mp3Title = indexType == -1 ? fileName : fileName.substring(0, indexType);
          mp3type = indexType == -1 ? "" : fileName.substring(indexType + 1, fileName.length());

          // File.length gives the size in bytes, which getFileSize turns into a readable unit.
          size = playFileType.length();

          fileSize = getFileSize(size);

          artist = getInfo.getArtist(playFileType);
          year = getInfo.getYear(playFileType);
          album = getInfo.getAlbum(playFileType);
          genre = getInfo.getGenre(playFileType);
          bits = getInfo.getBitRate(playFileType);
          // The bit rate string is read as bits per second and divided by 1000 with integer
          // division, so "320000" shows as 320 kbps.
          bit = Integer.toString(Integer.parseInt(bits) / 1000);

          length = getInfo.getLength(playFileType);

          new AlertDialog.Builder(getActivity())
              .setIcon(R.drawable.music)
              .setTitle(getString(R.string.details))
              .setMessage(
                  getString(R.string.titlee) + " " + mp3Title
                      + "\n\n"
                      + getString(R.string.size) + " "
                      + fileSize + "\n\n"
                      + getString(R.string.type) + " " + mp3type
                      + "\n\n"
                      + getString(R.string.artist) + " "
                      + artist + "\n\n"
                      + getString(R.string.year) + " " + year
                      + "\n\n"
                      + getString(R.string.album) + " " + album
                      + "\n\n"
                      + getString(R.string.genre) + " " + genre
                      + "\n\n"
                      + getString(R.string.bitrate) + " " + bit
                      + " kbps"
                      + "\n\n"
                      + getString(R.string.length) + " "
                      + length).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
              }).show();
        } else
          Toast.makeText(getActivity(), R.string.nofileloaded,
              Toast.LENGTH_SHORT).show();
      } else {
        // Fields start empty, so when the remote flag is set but no matching cloud file exists,
        // the dialog lists empty values.
        String fileName = "", d = "", type = "", size = "", cloud = "";

        if (playList.getDropboxPlayFile() != null
            && playList.getDropbox()) {

          fileName = playList.getDropboxPlayFile().fileName();

          int indexType = fileName.lastIndexOf(".");

          d = indexType == -1 ? fileName : fileName.substring(0, indexType);
          type = indexType == -1 ? "" : fileName.substring(indexType + 1, fileName
              .length());

          size = playList.getDropboxPlayFile().size;

          cloud = "Dropbox";
        } else if (playList.getDrivePlayFile() != null
            && playList.getDrive()) {
          fileName = playList.getDrivePlayFile().getTitle();

          int indexType = fileName.lastIndexOf(".");

          d = indexType == -1 ? fileName : fileName.substring(0, indexType);
          type = indexType == -1 ? "" : fileName.substring(indexType + 1, fileName
              .length());

          // The Drive size is formatted by getFileSize, while the Dropbox size above is shown as
          // the string it already has.
          size = getFileSize(playList.getDrivePlayFile().getFileSize());

          cloud = "Drive";
        }

        new AlertDialog.Builder(getActivity())
        .setIcon(R.drawable.music)
        .setTitle(getString(R.string.details))
        .setMessage(
            getString(R.string.titlee) + " " + d + "\n\n"
                + getString(R.string.size) + " "
                + size + "\n\n"
                + getString(R.string.type) + " " + type
                + "\n\n"
                + "Cloud:" + " " + cloud)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                  }
                }).show();
      }
      break;

    case R.id.bOpenEqualizer:     
     // Opens the equalizer screen as a separate activity.
     Intent in = new Intent(getActivity(), EqualizerActivity.class);
     startActivity(in);     
      break;

    // Cancels the countdown and releases its wake lock, hides the button, clears the countdown
    // text and zeroes m_interval; getAlbum then lets setName write the counter line again.
    case R.id.bStopSleep:
      stopRepeatingTask();
      stopTimer.setVisibility(View.GONE);
      bitRate.setText("");
      m_interval = 0;
      getAlbum();
      break;

    default:
      break;
    }
  }

  /**
   * 
   * Checks the state of shuffle and saves it for next usage in
   * the next application run.
   * 
   */
  
  public void saveShuffleState(Context context, boolean checkState) {
    // commit writes synchronously, so the value is on disk before the toast appears.
    SharedPreferences settings = context.getSharedPreferences("shuffle",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    editor.putBoolean("shuffle", checkState);
    editor.commit();
  }


  /**
   * 
   * Updating all launcher widget.
   * 
   */  
  @Override
  public void updateAllWidgets() {
       
    // Uses the service's own playlist reference when bound; otherwise the last cached file stays.
    if (mService != null)
      this.playFileType = mService.playList.playFile();

    // The file is saved only when dontSaveFile is true and a file exists, so a missing file never
    // overwrites the stored path.
    if (dontSaveFile) {
     
      if (playFileType != null) 
        savePlayFile(getActivity());
    }   

    // Written before the widgets update, so they can read the new play state.
    savePlayState(getActivity());

    // The widget's onUpdate is called directly with this app's widget ids, which pushes the new
    // state without waiting for a system update.
    AppWidgetManager appWidgetManager = AppWidgetManager
        .getInstance(getActivity());
    int[] appWidgetIds = appWidgetManager
        .getAppWidgetIds(new ComponentName(getActivity(), MusicWidget.class));


    // With no small widgets placed, nothing is updated.
    if (appWidgetIds.length > 0) {
      new MusicWidget().onUpdate(getActivity(), appWidgetManager,
          appWidgetIds);
    }
  }
  

  /**
   * 
   * Updating large widget.
   * 
   */ 
  
  public void updateAllWidgetsMedium() {
    // Same direct update as updateAllWidgets for the large widget, but without saving the file or
    // the play state.
    AppWidgetManager appWidgetManager = AppWidgetManager
        .getInstance(getActivity());
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
        getActivity(), MusicWidgetLarge.class));

    if (appWidgetIds.length > 0) {
      new MusicWidgetLarge().onUpdate(getActivity(), appWidgetManager,
          appWidgetIds);
    }
  }

  /**
   * 
   * Saves the state of the player, determine if it's playing or not.
   * 
   */ 
  
  public void savePlayState(Context context) {
    // Preparing counts as playing for the widget icon. When the service is unbound, or its state
    // is not one listed here, nothing is written and the stored value stays.
    boolean playCheck;

    SharedPreferences stateSettings = context.getSharedPreferences("musicStateIcon",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = stateSettings.edit();

    if (mService != null)
      switch (mService.mState) {
      case Playing:
      case Preparing:
        playCheck = true;
        editor.putBoolean("musicStateIcon", playCheck);
        editor.commit();
        break;

      case Paused:
      case Stopped:
        playCheck = false;
        editor.putBoolean("musicStateIcon", playCheck);
        editor.commit();
        break;
      }
  }

  /**
   * 
   * Saves the repeat state for future usage in the app
   * 
   */ 
  
  public void saveRepeatState(Context context, boolean checkState) {
    SharedPreferences settings = context.getSharedPreferences("repeat",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    editor.putBoolean("repeat", checkState);
    editor.commit();
  }

  /**
   * 
   * Getting the size of the file in B/KB/MB.
   * 
   */ 
  
  public String getFileSize(double fileSize) {
    // Picks the largest unit the size reaches and keeps at most two decimals without trailing
    // zeros: 500 gives "500 B", 1536 gives "1.5 KB", and 1600000 gives "1.53 MB".
    double fileS = 0;
    String punit = "";

    if (fileSize < 1024) {
      fileS = fileSize;
      punit = "B";
    } else if (fileSize < 1024 * 1024) {
      fileS = fileSize / 1024;
      punit = "KB";
    } else if (fileSize < 1024 * 1024 * 1024) {
      fileS = fileSize / 1024 / 1024;
      punit = "MB";
    } else {
      fileS = fileSize / 1024 / 1024 / 1024;
      punit = "GB";
    }

    // DecimalFormat follows the default locale, so the decimal separator may be a comma.
    DecimalFormat df = new DecimalFormat("#.##");
    String fi = df.format(fileS);
    String size = fi.toString() + " " + punit;

    return size;
  }

  
  /**
   * 
   * onResume method to bring all functionality back to the active state
   * 
   * */
  public void onResume() {
    // Re-reads the headset, lockscreen and counter preferences on every resume, so changes made on
    // the settings screen take effect on return, then refreshes the screen through getAlbum.
    super.onResume();

    // The plug broadcast is sticky, so registering delivers the last state at once; the receiver
    // only records that state and does not act on it.
    IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

    getActivity().registerReceiver(myReceiver, filter);

    headsetConnect = getPreferences.getBoolean("resumeHeadset", false);
    headsetDisconnect = getPreferences.getBoolean("pauseHeadset", false);

    lockscreen = getPreferences.getBoolean("lockCheck", false);

    trackCounter = getPreferences.getBoolean("trackCounter", true);

    if (lockscreen) {
      // With the lockscreen option on, the player shows above the lock screen and turns the screen
      // on; with it off the flags are cleared.
      getActivity().getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      getActivity().getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    } else {
      getActivity().getWindow().clearFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    getAlbum();
  }

  /**
   * 
   * Refreshes the player when the fragment becomes visible to the user.
   * 
   * */
  
  public void setUserVisibleHint(boolean isVisibleToUser) {
    // Refreshes only after the service has connected, and waits 400 ms before calling getAlbum.
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser && fragmentVisible) {
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          getAlbum();
        }
      }, 400);
    }
  }

  
  /**
   * 
   * Binds the music service, starts the UI updater and loads the last played file.
   * 
   * */
  
  @Override
  public void onStart() {
    // BIND_AUTO_CREATE creates the service if needed; the connection arrives later through
    // mConnection, so mService is still null for the rest of this method.
    super.onStart();
    intentMusic = new Intent(getActivity(), MusicService.class);
    getActivity().bindService(intentMusic, mConnection,
        Context.BIND_AUTO_CREATE);

    // Starts a 100 ms refresh of time, seek bar and play button. It reposts itself; an earlier
    // chain is removed first, and onDestroy removes the last.
    updateHandler.removeCallbacksAndMessages(null);
    updateHandler.postDelayed(new Updater(), 100);
    
    // Only the first start after initialize shows the saved track; later starts keep the current
    // one.
    if (firstStart)
      loadPlayFile(getActivity());
    
    active = true;
  }

  /**
   * 
   * Updater refreshes the playback time, seek bar and play button state.
   * 
   * */
  private class Updater implements Runnable {
    /**
     * Looks the views up again on each tick and shadows the fields of the same names. Preparing is
     * shown as playing, and the name scrolls only while playing. Example: a position of 65000
     * shows "1:05" and fills the bar 65000 out of the duration.
     */
    public void run() {
      TextView playTime;
      TextView totalTime;
      SeekBar bar;
      ToggleButton play;

      playTime = (TextView) view.findViewById(R.id.musicCurrentTime);
      totalTime = (TextView) view.findViewById(R.id.musicTotalTime);
      bar = (SeekBar) view.findViewById(R.id.musicSeekBar);
      play = (ToggleButton) view.findViewById(R.id.bPlayFile);

      if (mService != null) {
        int position = mService.getPosition();
        int duration = mService.getDuration();

        playTime.setText(getAsTime(position));
        totalTime.setText(getAsTime(duration));

        bar.setMax(duration);
        bar.setProgress(position);

        switch (mService.mState) {
        case Paused:
        case Stopped:
          play.setChecked(false);
          name.setFocusable(false);
          name.setSelected(false);
          break;
        case Preparing:
        case Playing:
          play.setChecked(true);
          name.setFocusable(true);
          name.setSelected(true);
          break;
        }
      } else {
        // Without a service the bar and play toggle are reset, while the total time keeps its last
        // text.
        playTime.setText("");
        bar.setMax(0);
        bar.setProgress(0);
        play.setChecked(false);
      }
      // Reposts itself every 100 ms; onStart clears an older chain first and onDestroy removes the
      // last.
      updateHandler.postDelayed(this, 100);
    }
  }

  /**
   * A Handler built with no argument runs its callbacks on the looper of the thread that
   * constructs the fragment.
   */
  private Handler updateHandler = new Handler();
  
  /**
   *
   * Saves the currently playing file so it can be loaded again on the next start.
   * 
   */
  
  public void savePlayFile(Context context) {
    // Stores the current file's absolute path under "file"; when there is no current file nothing
    // is written and the old path stays.
    SharedPreferences settings = context.getSharedPreferences("playfile",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    playFileType = playList.playFile();


    if (playFileType != null) {
      editor.putString("file", playFileType.getAbsolutePath());

      editor.commit();

      Log.d(TAG, "File saved");
    }
  }

  /**
   * Restores the saved path as the playlist's current file and shows its title. Nothing here
   * checks that the file still exists, and firstStart is cleared even when no path was saved.
   */
  public void loadPlayFile(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("playfile",
        Context.MODE_PRIVATE);
    String defValue = null;

    String track = sharedPreferences.getString("file", defValue);

    if (track != null) {
      File savedFile = new File(track);

      // Writing current directly makes later playFile() calls return this file before any track
      // has played.
      playList.current = savedFile;

      playFileType = savedFile;

      Log.d(TAG, "File is " + playFileType.getAbsolutePath());
      Log.d(TAG, "File loaded");
      
      String fn = GetTrackName.getTitle(playFileType);
      name.setText(fn);
      name.setFocusable(true);
      name.setSelected(true);
    }
    firstStart = false;
  }
  

  /**
   * Stores the given int under "songsduration"; onDestroy passes the playback position.
   */
  public void saveSongsCurrentDuration(Context context, int duration) {
    SharedPreferences settings = context.getSharedPreferences("songsduration",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    editor.putInt("songsduration", duration);

    editor.commit();
  }

  
  /**
   *
   * Destroy the application, current file is saved as well as the current position 
   * of the song. After it, the information has been send to all widgets. 
   * 
   */
  
  public void onDestroy() {
    // While the service is still bound, this pauses a playing track and refreshes the widgets,
    // which also saves the file and the paused state, then stores the position. After that it
    // releases the wake lock, unbinds and stops the service, and removes the receiver, updater,
    // call listener and lyrics binding.
    super.onDestroy();
    
    // The pause and widget refresh happen only when a file was known, so the widgets are not
    // refreshed for an empty player.
    if (playFileType != null) {
      dontSaveFile = true;
      if (mService != null)
        switch (mService.mState) {
        case Playing:
          mService.processPlayPauseRequest();
        }
      active = false;
      
      updateAllWidgets();
      updateAllWidgetsMedium();
    }
    
      // mService is still set here, since it is cleared only in onServiceDisconnected.
      if (mService != null) {
        int position = mService.getPosition();
        saveSongsCurrentDuration(getActivity(), position);
      }

      if (wl != null) {
        if (wl.isHeld()) {
          wl.release();
        }
      }

      // Unbinding comes after every call that needs the service above.
      unBindService();

      getActivity().unregisterReceiver(myReceiver);
      // Removes every pending Updater run so it does not keep firing after the fragment is
      // destroyed.
      updateHandler.removeCallbacksAndMessages(null);
      if (mgr != null) {
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
      }

      if (lyricsPlugin.getIsBound())
        lyricsPlugin.doUnbindService();
      
      active = false;
    }
  

  /**
   * 
   * Unbinding the background music service and stopping it.
   * We don't want to have that service running if player is not needed. 
   * 
   * */
  
  public void unBindService() {
    // After unbinding, the service is also stopped so it does not keep running once the player
    // closes.
    getActivity().unbindService(mConnection);
    getActivity().stopService(intentMusic);
  }


  /**
   * 
   * Starts the sleep timer countdown and holds a partial wake lock while it runs.
   * 
   * */
  
  public void startRepeatingTask(int time) {
    // The argument is in seconds, because each one-second tick lowers m_interval by one and time()
    // multiplies by 1000 for display. Any earlier lock is released first, so only one is held at a
    // time.
    manager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
    if (wl != null && wl.isHeld())
      wl.release();
    wl = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Your Tag");
    wl.acquire();
    // Kept so time() can read strings on later ticks.
    context = getActivity();
    
    // Removes an earlier countdown, so two chains of m_statusChecker never tick at once.
    if (checkSleepThread)
      m_handler.removeCallbacks(m_statusChecker);
    
    // A new start replaces any remaining time instead of adding to it.
    m_interval = time;
    if (stopTimer != null)
      stopTimer.setVisibility(View.VISIBLE);
    // Runs the first tick at once, so the countdown text appears immediately.
    m_statusChecker.run();
  }

  /**
   * 
   * Stopping the sleep timer.
   * 
   * */
  
  public void stopRepeatingTask() {
    // Removes the pending tick and clears checkSleepThread, which lets setName clear the line
    // again.
    m_handler.removeCallbacks(m_statusChecker);
    checkSleepThread = false;
    if (wl != null && wl.isHeld())
      wl.release();
  }
  
  /**
   *
   * Timer has been implemented in order to set up your own time to let the music playback in the background 
   * and then to stop it automatically.
   * 
   * 
   * */

  public void time() {
    // Example: with m_interval at 90, this tick lowers it to 89 and shows 89000 ms as "1:29". At
    // zero it stops the timer, pauses a playing track, refreshes the widgets without saving the
    // file, and finishes the activity.
    checkSleepThread = true;
    m_interval--;
    int mili = m_interval * 1000;

    bitRate.setText(context.getString(R.string.sleeptimer) + " "
        + getAsTime(mili) + " " + context.getString(R.string.minutesleft));

    if (m_interval == 0) {
      stopRepeatingTask();
      if (mService != null)
        switch (mService.mState) {
        case Playing:
          mService.processPlayPauseRequest();
        }
      // With this false, updateAllWidgets skips savePlayFile but still stores the play state.
      dontSaveFile = false;
      updateAllWidgets();
      updateAllWidgetsMedium();
      getActivity().finish();
    }
  }

  
  /**
   *  Shows the track name and, if it's enabled in the preferences, the
   *  position of the track in the list.
   * 
   * */
  
  public void setName() {
    // The title comes from the cloud file when the Dropbox or Drive flag is set and that file
    // exists; otherwise it comes from the cached local file.
    String fn;
    if (playList.getDropbox()) {
      if (playList.getDropboxPlayFile() != null) {
        fn = GetTrackName.getTitleDropbox(playList.getDropboxPlayFile());
      } else {
        fn = GetTrackName.getTitle(playFileType);
      }
    } else if (playList.getDrive()) {
      if (playList.getDrivePlayFile() != null) {
        fn = GetTrackName.getTitleDrive(playList.getDrivePlayFile());
      } else {
        fn = GetTrackName.getTitle(playFileType);
      }
    } else {
      fn = GetTrackName.getTitle(playFileType);
    }
    name.setText(fn);
    name.setFocusable(true);
    name.setSelected(true);
    // With the counter on, this view shows the position, count and type, for example "Dropbox 3/10
    // mp3" for cloud files or "3/10 192 kbps mp3" for local ones.
    if (trackCounter) {

      if (playList.getDropbox()) {
        if (playList.getDropboxList() != null
            && playList.getDropboxPlayFile() != null) {
          int size = playList.getDropboxList().size();
          int currentIndex = GetTrackName.findFileInTheListDropbox(
              playList.getDropboxList(), playList.getDropboxPlayFile());

          String fileName = playList.getDropboxPlayFile().fileName();
          int indexType = fileName.lastIndexOf(".");
          // A name with no dot gives indexType -1 and substring(0), so the whole name is shown as
          // the type.
          String f = fileName.substring(indexType + 1, fileName.length());

          bitRate.setText("Dropbox" + " " + (currentIndex + 1) + "/" + size
              + " " + f);
        }
      } else if (playList.getDrive()) {
        if (playList.getDrivePlayFile() != null
            && playList.getDriveList() != null) {
          int size = playList.getDriveList().size();
          int currentIndex = GetTrackName.findFileInTheListDrive(
              playList.getDriveList(), playList.getDrivePlayFile());

          String fileName = playList.getDrivePlayFile().getTitle();
          int indexType = fileName.lastIndexOf(".");
          String f = fileName.substring(indexType + 1, fileName.length());

          bitRate.setText("Drive" + " " + (currentIndex + 1) + "/" + size + " "
              + f);
        }
      } else {

        // The playlist's list is taken as is on every call, so the count reflects its current
        // size.
        songy = playList.getList();

        int size = songy.size();
        // 0 is also returned when the file is not found, so such a file shows as 1/size.
        int currentIndex = findFileInTheList();

        String bits = getInfo.getBitRate(playFileType);
        // A bit rate string of "192000" gives "192" by integer division.
        String bit = Integer.toString(Integer.parseInt(bits) / 1000);
        String fileName = playFileType.getName().toString();
        int indexType = fileName.lastIndexOf(".");
        String f = fileName.substring(indexType + 1, fileName.length());

        bitRate.setText((currentIndex + 1) + "/" + size + " " + bit + " kbps "
            + f);
      }
    } else {
      // While the sleep timer ticks, the countdown text is kept instead of cleared.
      if (!checkSleepThread)
        bitRate.setText("");
    }
  }
  


  /**
   * Returns the index of the current file in the list, or 0 if it's not found. 
   * 
   * */
  public int findFileInTheList() {
    // Returns the first match. A match at index 0 and no match both give 0.
    int k = 0;
    if (playFileType != null) {
      for (int i = 0; i < songy.size(); i++) {
        // File.toString gives the path as it was built, so list entries match only if they were
        // built from absolute paths.
        if (songy.get(i).toString().equals(playFileType.getAbsolutePath())) {
          k = i;
          break;
        }
      }
    }
    return k;
  }

  /**
   * 
   * Refreshes the cover art layout when the orientation changes.
   * 
   * */
  public void onConfigurationChanged(Configuration configuration) {
    // Orientations other than landscape and portrait change no flags and skip the refresh.
    super.onConfigurationChanged(configuration);

    // Sets the orientation flags before getAlbum, because getAlbum reads portrait to choose how the
    // art is scaled.
    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      landscape = true;
      portrait = false;
      getAlbum();
    } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      portrait = true;
      landscape = false;
      getAlbum();
    }
  }  

  /**
   * 
   * Called by the service to refresh the widgets, the track name and the cover art.
   * 
   * */
  
  
  public void getAlbum() {
    // The current file is re-read, saved and sent to both widget kinds only while the service is
    // bound.
    if (mService != null) {
      playFileType = playList.playFile();

      dontSaveFile = true;
      updateAllWidgets();
      updateAllWidgetsMedium();
    }

    // The name and art are refreshed only when both the service and a current file exist.
    if (mService != null && playFileType != null) {
      setName();

      // A new bitmap is taken from the loader on every refresh.
      defaultArt = cover.getCoverArt();

      // Both the live configuration and the saved portrait flag must say portrait; otherwise the art
      // is always fitted to the center.
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && portrait) {
        // In portrait, art wider than tall by more than 200 px keeps its shape, while other art is
        // stretched to fill the view. For example, 600x300 gives 300, more than 200, so
        // FIT_CENTER; 500x500 gives 0, so FIT_XY.
        if (defaultArt.getWidth() - defaultArt.getHeight() > 200) {
          art.setScaleType(ImageView.ScaleType.FIT_CENTER);
          if (anim) {
            art.startAnimation(myFadeInAnimation);
          }
          art.setImageBitmap(defaultArt);
        } else {
          art.setScaleType(ImageView.ScaleType.FIT_XY);
          if (anim) {
            art.startAnimation(myFadeInAnimation);
          }
          art.setImageBitmap(defaultArt);
        }
      } else {
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (anim) {
          art.startAnimation(myFadeInAnimation);
        }
        art.setImageBitmap(defaultArt);
      }
    }

    // Cleared on every call, so only the first refresh after a track change fades in.
    anim = false;

    // Hides the indicator shown by a track change; progress is cleared whether or not a refresh
    // happened.
    if (progress)
      getActivity().setProgressBarIndeterminateVisibility(false);
    progress = false;
  }
  

  /**
   * 
   * Time set up, cleaning the format and setting it to show minutes minutes:seconds 
   * 
   * */
  
  public String getAsTime(int time) {
    // Formats as minutes:seconds with two-digit seconds, so 65000 ms gives "1:05" and 600000 ms
    // gives "10:00".
    return String.format("%d:%02d", TimeUnit.MILLISECONDS.toSeconds(time) / 60,
        TimeUnit.MILLISECONDS.toSeconds(time) % 60);
  }
}
