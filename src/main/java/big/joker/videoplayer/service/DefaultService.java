/*
 * Plays videos from GalleryAdapter.videoList in a floating window that other apps can sit under.
 * The window is an inflated layout added to the WindowManager, with a VodView for playback and
 * controls for seeking, play and pause, next and previous, repeat, mute, subtitles, fullscreen,
 * minimize and close. Minimizing can hand playback to a separate MediaPlayer that plays audio
 * only, under a foreground notification. Static fields (playbackMode, savedPosition, savedIndex,
 * currentPath, instance) carry state between the popup, the background player and other classes.
 * onCreate builds the window and its listeners before onStartCommand sets the source and starts
 * playback. A call-state listener pauses whichever player is active and resumes it afterwards.
 */
package big.joker.videoplayer.service;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnTimedTextListener;
import android.media.MediaPlayer.TrackInfo;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import big.joker.videoplayer.R;
import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.adapter.GalleryAdapter;
import big.joker.videoplayer.playerModule.MainActivity;
import big.joker.videoplayer.playerModule.OverlayController;
import big.joker.videoplayer.playerModule.VodView;
import big.joker.videoplayer.popupVideoModule.FirstScreenActivity;
import big.joker.videoplayer.popupVideoModule.HomeKeyCallback;
import big.joker.videoplayer.popupVideoModule.HomeKeyMonitor;
import big.joker.videoplayer.popupVideoModule.SubtitleView;
import big.joker.videoplayer.setting.AppSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The service is also the seek bar's change listener and the VodView's info listener, which is
 * registered in onStartCommand.
 */
public class DefaultService extends Service implements OnSeekBarChangeListener, OnInfoListener {
  /**
   * Player for background audio only, created in startBackgroundPlayback; onStartCommand stops and
   * releases it when the popup comes back, and onDestroy releases it.
   */
  public MediaPlayer mediaPlayer;

  /**
   * Decides whether minimizing keeps audio playing (true) or closes the popup and stops the
   * service (false); read from settings in initViews unless a saved state is being restored.
   */
  public boolean backgroundActive = false;
  private GestureDetector gestureDetector;
  private WindowManager.LayoutParams windowParams;
  /**
   * Set from the prepared player in onPrepared; comparing height with width picks the narrow or
   * wide popup width, and the error listener clears the height.
   */
  int videoWidth;
  int videoHeight;
  private WindowManager windowManager;
  /**
   * Width divided by height from onPrepared; 1920 x 1080 gives about 1.78, so sizes computed from
   * it keep the video's shape.
   */
  float aspectRatio;
  /**
   * The player whose track list onInfo last read; the subtitle dialog selects tracks on it, and
   * comparing against it stops onInfo from rebuilding the list for the same player.
   */
  MediaPlayer trackPlayer = null;
  ImageView backwardButton;
  ImageView forwardButton;
  ImageView volumeButton;
  RelativeLayout videoFrame;
  /**
   * Screen sides in pixels, measured once in onCreate from the orientation at that moment; they
   * clamp dragging and bound the fullscreen size.
   */
  int longerSide;
  ImageView subtitleButton;
  int shorterSide;
  private ScaleGestureDetector scaleDetector;
  private View popupView;
  ImageView fullscreenButton;
  /**
   * Set to true when the background MediaPlayer is not playing right after start; a restore then
   * reloads backgroundActive from settings and sets it back to false.
   */
  static Boolean audioUnsupported = false;
  /**
   * Set in onCreate and set to null on every path where the service stops itself;
   * FullscreenClickListener passes it to BackgroundLauncher.
   */
  public static DefaultService instance;
  public boolean muted = false;
  LinearLayout bottomLayout;
  RelativeLayout topLayout;
  SubtitleView subtitleView;
  TextView subtitleText;
  ImageView minimizeButton;
  VodView videoView;
  ImageView playButton;
  Notification notification;
  MediaTimeUtils timeFormatter;
  ImageView appIcon;
  /**
   * The path chosen in onStartCommand, taken from the gallery or from MainActivity depending on
   * the start mode, and copied into currentPath.
   */
  String pendingUri;
  /**
   * Created in initViews; onStartCommand and single taps post it with a 20 second delay, and the
   * close and minimize buttons remove it.
   */
  Runnable hideControlsTask;
  /**
   * Playback position in milliseconds, passed between the popup's VodView and the background
   * MediaPlayer in both directions.
   */
  public static int savedPosition;
  /**
   * Polling thread started by the fullscreen button; watchingOverlay ends it.
   */
  Thread overlayThread;
  SeekBar seekBar;
  ImageView shuffleButton;
  TextView currentTimeView;
  TextView totalTimeView;
  ImageView closeButton;
  HomeKeyMonitor homeKeyMonitor;
  /**
   * Index saved on minimize, read back by initViews when playbackMode is 2000.
   */
  static int savedIndex;
  /**
   * Path of the entry now playing; used for the notification text and for finding an .srt beside
   * it. It becomes null when the popup closes or the error listener runs out of entries.
   */
  public static String currentPath;
  /**
   * Both handlers use the looper of the thread that creates the service, the main thread, so their
   * runnables may touch views.
   */
  private Handler progressHandler = new Handler();
  private Handler hideHandler = new Handler();
  /**
   * One post starts a loop, because ProgressUpdater posts itself again every 100 ms until
   * removeCallbacks is called.
   */
  private Runnable progressUpdater = new ProgressUpdater(this);
  /**
   * Shown when fullscreen is entered and hidden when it is left or the popup closes or minimizes.
   */
  OverlayController inlinePlayer;

  /**
   * Position in GalleryAdapter.videoList of the entry now playing; next, previous, completion and
   * error handling all step from it.
   */
  private int currentIndex = 0;

  /**
   * Index in the player's full track list, counting audio and video tracks, not in the dialog's
   * list.
   */
  int selectedTrackIndex = 0;
  /**
   * Subtitle flags saved on minimize and restored by initViews in mode 2000, instead of being read
   * from settings again.
   */
  static boolean savedSubtitleTracks;
  static boolean savedExternalSubtitle;
  /**
   * 1 after playVideoAt, 2 after a playback error; the previous button reads 2 to undo the error
   * listener's forward step.
   */
  int playbackState = 1;
  public static AppSettings settings;
  boolean subtitleTracksEnabled = false;
  public boolean externalSubtitleEnabled = false;

  /**
   * Set when a call pauses playback; the call's end, or a later onStartCommand, starts the video
   * again.
   */
  boolean resumeAfterCall = false;
  PhoneCallListener phoneListener;
  // 1000: minimized to background audio, 2000: restore the popup from the saved state, 3: popup showing
  public static int playbackMode;
  /**
   * "popup" when started from the gallery; any other value makes onStartCommand load
   * MainActivity's path, position and repeat mode.
   */
  String playMode = "";


  /**
   * Used both as the PendingIntent request code and as the notification id in showNotification.
   */
  protected int notificationRequestCode = 4;
  /**
   * Entries for the subtitle dialog: "Disable" at position 0, then one entry per timed-text track.
   */
  ArrayList<String> subtitleTrackNames = new ArrayList<>();
  /**
   * Read by the polling thread and written from the main thread; volatile makes each write visible
   * to the other thread.
   */
  volatile Boolean watchingOverlay = true;
  /**
   * Set by the volume button so that the next prepare flips the mute state rather than re-applying
   * it.
   */
  boolean pendingMuteToggle = false;
  /**
   * True only between EnterFullscreenTask and the next toggleFullscreen call; it switches the drag
   * clamps and the sizing in onPrepared.
   */
  boolean fullscreen = false;
  /**
   * Count of audio and video tracks seen in onInfo; subtracting one less than it converts between
   * track indexes and dialog positions.
   */
  int nonSubtitleTrackCount = 0;
  // 0: no repeat, 1: repeat one, 2: repeat list
  static int repeatMode;
  /**
   * Path of the entry selected by index, copied into currentPath.
   */
  private String selectedPath = "";

  /**
   * Background counterpart of playVideoAt: the shared MediaPlayer is reset, prepared synchronously
   * on the new entry and started, and isPlaying then shows whether the format plays in the
   * background. Success keeps the mute state and updates the foreground notification; failure
   * posts a notification and stops the service.
   */
  private void playAudioAt(int index) {
    selectedPath = GalleryAdapter.videoList.get(index).text;
    currentIndex = index;
    currentPath = selectedPath;
    try {
      mediaPlayer.reset();
      mediaPlayer.setDataSource(currentPath);
      mediaPlayer.prepare();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    mediaPlayer.start();
    if (mediaPlayer.isPlaying()) {
      try {
        if (muted) {
          mediaPlayer.setVolume(0, 0);
        }
      } catch (Exception e) {
      }
      // Calling startForeground again with the same id 44 as startBackgroundPlayback updates the
      // notification to the new file name.
      startForegroundNotification(44);
    } else {
      audioUnsupported = true;
      showNotification(1);
      Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.",
          Toast.LENGTH_LONG).show();
      DefaultService.instance = null;
      this.stopSelf();
    }
  }

  /**
   * Switches the popup to another entry: playbackState returns to 1, the seek bar resets to 0 of
   * 100, and a progress loop is scheduled. The prepared listener then resizes the window for the
   * new video.
   */
  private void playVideoAt(int index) {
    selectedPath = GalleryAdapter.videoList.get(index).text;
    currentIndex = index;
    currentPath = selectedPath;
    playbackState = 1;
    videoView.setVideoURI(Uri.parse(currentPath));
    seekBar.setProgress(0);
    seekBar.setMax(100);
    videoView.start();
    scheduleProgressUpdate();
    playButton.setBackgroundResource(R.drawable.pause_1);
  }

  /**
   * Cycles 0, 1, 2, 0 (off, repeat one, repeat list); any other value is left unchanged.
   */
  private void cycleRepeatMode() {
    if (DefaultService.repeatMode == 0) DefaultService.repeatMode = 1;
    else if (DefaultService.repeatMode == 1) DefaultService.repeatMode = 2;
    else if (DefaultService.repeatMode == 2) DefaultService.repeatMode = 0;
    Log.e("DefaultServ", "repeatCounter==" + DefaultService.repeatMode);
  }

  /**
   * The monitor reports home and recent-apps presses to PopupCallbackListener; onDestroy
   * unregisters it.
   */
  private void initHomeKeyMonitor() {
    homeKeyMonitor = new HomeKeyMonitor(this);
    homeKeyMonitor.setListener(new PopupCallbackListener());
    homeKeyMonitor.register();
  }

  /**
   * Shows one icon for each repeat mode; any other value keeps the current icon.
   */
  private void updateRepeatIcon() {
    if (DefaultService.repeatMode == 0) {
      shuffleButton.setBackgroundResource(R.drawable.popup_pause_one);
    } else if (DefaultService.repeatMode == 1) {
      shuffleButton.setBackgroundResource(R.drawable.popup_reapeat_one);
    } else if (DefaultService.repeatMode == 2) {
      shuffleButton.setBackgroundResource(R.drawable.popup_reapeat_list);
    }
  }

  /**
   * Adds 0.5 before truncating, so the result is rounded: 101 dp at density 1.5 gives 151.5 + 0.5
   * = 152 px.
   */
  public int dpToPx(int dp) {
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    return (int) (dp * displayMetrics.density + 0.5f);
  }

  /**
   * Swaps the extension for .srt: "/Movies/clip.mp4" becomes "/Movies/clip.srt". The path must
   * contain a dot, or substring throws StringIndexOutOfBoundsException.
   */
  protected String getSubtitlePath(String path) {
    return path.substring(0, path.lastIndexOf(".")) + ".srt";
  }

  /**
   * Builds the popup once for each service instance. It needs timeFormatter, windowParams and
   * windowManager set first, as onCreate does, because it formats times, captures windowParams in
   * the touch listener and adds the view to the window.
   */
  public void initViews() {
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    this.popupView = inflater.inflate(R.layout.pop_xml, null);
    this.scaleDetector = new ScaleGestureDetector(this, new ScaleListener(this));
    this.videoView = (VodView) this.popupView.findViewById(R.id.videoView);
    this.seekBar = (SeekBar) this.popupView.findViewById(R.id.mplayer_seekbar);
    this.currentTimeView = (TextView) this.popupView.findViewById(R.id.mplayer_curpos);
    this.totalTimeView = (TextView) this.popupView.findViewById(R.id.mplayer_maxpos);
    this.shuffleButton = (ImageView) this.popupView.findViewById(R.id.suffle_btn);
    this.volumeButton = (ImageView) this.popupView.findViewById(R.id.popup_btn);
    this.playButton = (ImageView) this.popupView.findViewById(R.id.play_btn);
    this.bottomLayout = (LinearLayout) this.popupView.findViewById(R.id.bottom_layout);
    this.topLayout = (RelativeLayout) this.popupView.findViewById(R.id.up_layout);
    this.forwardButton = (ImageView) this.popupView.findViewById(R.id.forword_btn);
    this.backwardButton = (ImageView) this.popupView.findViewById(R.id.backword_btn);
    this.videoFrame = (RelativeLayout) this.popupView.findViewById(R.id.video_frame);
    this.subtitleView = (SubtitleView) this.popupView.findViewById(R.id.subs_box);
    this.subtitleText = (TextView) this.popupView.findViewById(R.id.SubtitleTextView);
    this.subtitleButton = (ImageView) this.popupView.findViewById(R.id.subtitle_btn);
    this.fullscreenButton = (ImageView) this.popupView.findViewById(R.id.fullscreenplayer);
    this.seekBar.setOnSeekBarChangeListener(this);
    this.seekBar.setProgress(0);
    this.seekBar.setMax(100);
    minimizeButton = (ImageView) this.popupView.findViewById(R.id.minimize);
    this.closeButton = (ImageView) this.popupView.findViewById(R.id.cross);
    appIcon = (ImageView) this.popupView.findViewById(R.id.app);
    // The labels get initial values here; ProgressUpdater keeps them current once playback runs.
    long totalDuration = videoView.getDuration();
    this.currentTimeView.setText(timeFormatter.formatDuration(videoView.getCurrentPosition()));
    this.totalTimeView.setText(timeFormatter.formatDuration(totalDuration));

    fullscreenButton.setOnClickListener(new FullscreenClickListener(this));
    this.hideControlsTask = new HideControlsTask(this);
    // Mode 2000 restores the index and subtitle flags saved on minimize, and backgroundActive
    // keeps its value; any other mode takes them from the gallery selection and settings.
    if (DefaultService.playbackMode == 2000) {
      this.currentIndex = DefaultService.savedIndex;
      this.externalSubtitleEnabled = DefaultService.savedExternalSubtitle;
      this.subtitleTracksEnabled = DefaultService.savedSubtitleTracks;
    } else {
      currentIndex = GalleryAdapter.selectedPosition;
      backgroundActive = settings.isBackgroundPlayingPopup();
      this.externalSubtitleEnabled = settings.isSubtitle();
      subtitleTracksEnabled = settings.isInternalSubtitle();
    }
    if (this.externalSubtitleEnabled) {
      this.subtitleView.setVisibility(View.VISIBLE);
    }
    videoView.setOnErrorListener(new PlaybackErrorListener(this));
    forwardButton.setOnClickListener(new NextClickListener(this));
    backwardButton.setOnClickListener(new PreviousClickListener(this));
    shuffleButton.setOnClickListener(new ShuffleButtonListener(this));
    subtitleButton.setOnClickListener(new SubtitleButtonListener(this));
    videoView.setOnCompletionListener(new PlaylistCompletionListener());
    appIcon.setOnClickListener(new OpenAppListener());
    volumeButton.setOnClickListener(new VolumeButtonListener());
    playButton.setOnClickListener(new PlayPauseListener());
    minimizeButton.setOnClickListener(new StopButtonListener());
    // Closes the popup and stops the service. Any exception, for example from removing a view that
    // is no longer attached, is swallowed and skips the steps after it.
    closeButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View view) {
        hideHandler.removeCallbacks(hideControlsTask);
        try {
          if (fullscreen) {
            inlinePlayer.hide();
          }
          if (subtitleView != null) {
            subtitleView.setPlayer(null);
          }
          currentPath = null;
          // Updates the gallery's counters so that it can tell the popup has gone.
          GalleryActivityNew.spareCounterZ = 1;
          GalleryActivityNew.popupCount--;
          windowManager.removeView(popupView);
          DefaultService.instance = null;
          stopSelf();
        } catch (Exception e) {
        }
      }
    });

    // Each event goes to the pinch and tap detectors first, and then drives the drag.
    popupView.setOnTouchListener(new View.OnTouchListener() {
      double offsetStartX;
      double offsetStartY;
      // The same object as windowParams, so a drag starts from the size and offset that zooming
      // and fullscreen leave behind.
      WindowManager.LayoutParams params = windowParams;
      double touchStartX;
      double touchStartY;

      public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
          // ACTION_DOWN records the window offset and the finger position, so each
          // move is applied relative to the start of the drag.
          case MotionEvent.ACTION_DOWN:
            this.offsetStartX = (double) this.params.x;
            this.offsetStartY = (double) this.params.y;
            this.touchStartX = (double) event.getRawX();
            this.touchStartY = (double) event.getRawY();
            break;
          // ACTION_MOVE: with gravity CENTER, x and y are offsets from the screen
          // centre, so each is clamped to half the matching screen side. On a 1080 x 1920 screen
          // the windowed popup keeps x within -540..540 and y within -960..960; fullscreen swaps
          // the bounds for the wider layout.
          case MotionEvent.ACTION_MOVE:
            this.params.x = (int) (this.offsetStartX + ((double) event.getRawX() - this.touchStartX));
            this.params.y = (int) (this.offsetStartY + ((double) event.getRawY() - this.touchStartY));
            if (fullscreen) {
              if (this.params.y > shorterSide / 2) {
                this.params.y = shorterSide / 2;
              }
              if (this.params.y < (-shorterSide) / 2) {
                this.params.y = (-shorterSide) / 2;
              }
              if (this.params.x > longerSide / 2) {
                this.params.x = longerSide / 2;
              }
              if (this.params.x < (-longerSide) / 2) {
                this.params.x = (-longerSide) / 2;
              }
            } else {
              if (this.params.y > longerSide / 2) {
                this.params.y = longerSide / 2;
              }
              if (this.params.y < (-longerSide) / 2) {
                this.params.y = (-longerSide) / 2;
              }
              if (this.params.x > shorterSide / 2) {
                this.params.x = shorterSide / 2;
              }
              if (this.params.x < (-shorterSide) / 2) {
                this.params.x = (-shorterSide) / 2;
              }
            }
            // Applies the clamped offset to the window at every move event.
            windowManager.updateViewLayout(popupView, this.params);
            break;
        }
        return false;
      }
    });
    // If the window cannot be added, a BadTokenException is swallowed and the service carries on
    // with no visible popup.
    try {
      windowManager.addView(popupView, windowParams);
    } catch (WindowManager.BadTokenException e) {
    }
  }

  /**
   * setOnTimedTextListener needs API 16, so the lint warning is suppressed; the only caller checks
   * for JELLY_BEAN before calling it.
   */
  @SuppressLint("NewApi")
  protected void attachTimedTextListener(MediaPlayer player) {
    player.setOnTimedTextListener(new TimedTextListener());
  }

  /**
   * Posts an ongoing notification under notificationRequestCode whose tap intent targets
   * StartDefaultService. The minimize and unsupported-audio paths use it just before the service
   * stops, so the popup can be reopened from the notification.
   */
  protected Notification showNotification(int id) {
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
    mBuilder.setContentTitle("Video Popup Player");
    mBuilder.setContentText(new File(currentPath).getName());
    mBuilder.setTicker("Notification!");
    mBuilder.setWhen(System.currentTimeMillis());
    mBuilder.setContentIntent(PendingIntent
        .getActivity(this, this.notificationRequestCode, new Intent(this, StartDefaultService.class),
            PendingIntent.FLAG_UPDATE_CURRENT));
    mBuilder.setOngoing(true);
    mBuilder.setAutoCancel(false);
    mBuilder.setSmallIcon(R.drawable.notification);
    this.notification = mBuilder.build();
    this.notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(this.notificationRequestCode, this.notification);
    return this.notification;
  }

  /**
   * Starts audio-only playback of currentPath from savedPosition after the popup is removed. If
   * the popup was paused, the new player is paused straight after starting, so it keeps that
   * state. If the player is not playing after start, the format is treated as unsupported and the
   * service stops.
   */
  protected void startBackgroundPlayback() {
    mediaPlayer = new MediaPlayer();
    try {
      mediaPlayer.setDataSource(currentPath);
      mediaPlayer.prepare();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    mediaPlayer.seekTo(savedPosition);

    mediaPlayer.start();

    if (mediaPlayer.isPlaying()) {
      try {
        if (muted) {
          mediaPlayer.setVolume(0, 0);
        }
        if (!videoView.isPlaying()) {
          mediaPlayer.pause();
        }
      } catch (Exception e) {
      }

      // Puts the service in the foreground under id 44, and the completion listener applies repeat
      // modes while in the background.
      startForegroundNotification(44);
      Toast.makeText(getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG)
          .show();
      mediaPlayer.setOnCompletionListener(new BackgroundCompletionListener());
    } else {
      audioUnsupported = true;
      showNotification(1);
      Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.",
          Toast.LENGTH_LONG).show();
      DefaultService.instance = null;
      this.stopSelf();
    }
  }

  /**
   * Builds the foreground notification for background audio. Its tap intent targets
   * StartDefaultService with FLAG_ACTIVITY_NEW_TASK, and the id passed in goes to startForeground.
   */
  protected Notification startForegroundNotification(int id) {
    Intent notificationIntent = new Intent(this, StartDefaultService.class);
    int requestCode = 5;
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
    mBuilder.setContentTitle("Video Popup Player");
    mBuilder.setContentText(new File(currentPath).getName());
    mBuilder.setTicker("Notification!");
    mBuilder.setWhen(System.currentTimeMillis());
    mBuilder.setContentIntent(PendingIntent.getActivity(this, requestCode, notificationIntent, 0));
    mBuilder.setOngoing(true);
    mBuilder.setAutoCancel(false);
    mBuilder.setSmallIcon(R.drawable.notification);
    this.notification = mBuilder.build();
    startForeground(id, this.notification);
    return this.notification;
  }

  /**
   * Dialog list positions are track indexes shifted down by nonSubtitleTrackCount - 1. With tracks
   * video, audio, text and text, the count is 2 and track 2 is "Track 1"; a selected index of 0
   * gives -1, which checks no item.
   */
  protected void showSubtitleDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
    builder.setTitle("Subtitle track");
    String[] subtitleTracks = new String[subtitleTrackNames.size()];
    subtitleTrackNames.toArray(subtitleTracks);
    builder.setSingleChoiceItems(subtitleTracks, this.selectedTrackIndex - (this.nonSubtitleTrackCount - 1), new SubtitleTrackDialogListener());
    Dialog dialog = builder.create();
    // A dialog shown from a service has no activity window, so it is given a system-alert window
    // type to appear over other apps.
    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /**
   * Leaves fullscreen by re-centring the window at the narrow or wide popup width; height is width
   * divided by aspectRatio, so 600 px for a 0.5625 video gives 1066. When not fullscreen it does
   * not enter fullscreen; it only cancels a pending switch and re-enables the controls.
   */
  @SuppressLint("NewApi")
  public void toggleFullscreen() {
    if (fullscreen) {
      fullscreen = false;
      inlinePlayer.hide();
      videoFrame.setBackgroundResource(R.color.popup_background_transparent);
      fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
      if (videoHeight > videoWidth) {
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.gravity = Gravity.CENTER;
        windowParams.width = dpToPx(BackgroundLauncher.narrowWidthDp);
        windowParams.height = (int) (windowParams.width / aspectRatio);
        this.videoView.setFixedSize(windowParams.width, windowParams.height);
        try {
          windowManager.updateViewLayout(popupView, windowParams);
        } catch (IllegalArgumentException e) {
        }
      } else {
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.gravity = Gravity.CENTER;
        windowParams.width = dpToPx(BackgroundLauncher.wideWidthDp);
        windowParams.height = (int) (windowParams.width / aspectRatio);
        videoView.setFixedSize(windowParams.width, windowParams.height);
        try {
          windowManager.updateViewLayout(popupView, windowParams);
        } catch (IllegalArgumentException e) {
        }
      }
    } else {

      // Undoes FullscreenClickListener's dimming for the case where the home key cancels the wait
      // for the foreground.
      fullscreenButton.setClickable(true);
      appIcon.setClickable(true);
      minimizeButton.setClickable(true);
      backwardButton.setClickable(true);
      forwardButton.setClickable(true);
      playButton.setClickable(true);
      shuffleButton.setClickable(true);
      volumeButton.setClickable(true);
      closeButton.setClickable(true);

      fullscreenButton.setAlpha(1.0f);
      appIcon.setAlpha(1.0f);
      minimizeButton.setAlpha(1.0f);
      backwardButton.setAlpha(1.0f);
      forwardButton.setAlpha(1.0f);
      playButton.setAlpha(1.0f);
      shuffleButton.setAlpha(1.0f);
      volumeButton.setAlpha(1.0f);
      closeButton.setAlpha(1.0f);

      // Clearing the flag makes ForegroundWaiter leave its loop within one 100 ms sleep, so no
      // fullscreen switch is posted afterwards.
      if (overlayThread != null && overlayThread.isAlive()) {
        watchingOverlay = false;
      }
    }
  }

  /**
   * isShown is true only if the view and every ancestor are visible and attached, so a partly
   * hidden state counts as hidden and both bars are shown.
   */
  public void toggleControls() {
    if (topLayout.isShown() && bottomLayout.isShown()) {
      topLayout.setVisibility(View.GONE);
      bottomLayout.setVisibility(View.GONE);
    } else {
      topLayout.setVisibility(View.VISIBLE);
      bottomLayout.setVisibility(View.VISIBLE);
      topLayout.invalidate();
      bottomLayout.invalidate();
    }
  }

  /**
   * Starts the 100 ms progress loop; onStartTrackingTouch, onStopTrackingTouch and onDestroy
   * remove it with removeCallbacks.
   */
  public void scheduleProgressUpdate() {
    progressHandler.postDelayed(progressUpdater, 100);
  }

  /**
   * Only started, never bound, so there is no binder.
   */
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Measures the screen, creates the window parameters and builds the popup. The gesture detector
   * is created after initViews, which works because the touch listener reads it only when touched.
   * The call-state listener is registered last and unregistered in onDestroy.
   */
  public void onCreate() {
    super.onCreate();
    timeFormatter = new MediaTimeUtils();
    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    settings = AppSettings.getInstance(this);
    // In landscape the display width is the longer side; in portrait it is the height.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      this.longerSide = windowManager.getDefaultDisplay().getWidth();
      this.shorterSide = windowManager.getDefaultDisplay().getHeight();
    } else {
      this.shorterSide = windowManager.getDefaultDisplay().getWidth();
      this.longerSide = windowManager.getDefaultDisplay().getHeight();
    }
    DefaultService.instance = this;

    // The window wraps its content until onPrepared sets a size. FLAG_NOT_FOCUSABLE passes key
    // input to the window behind, and FLAG_LAYOUT_NO_LIMITS allows it to extend past the screen
    // edges.
    this.windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT);
    windowParams.gravity = Gravity.CENTER;
    this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    initViews();
    initHomeKeyMonitor();
    inlinePlayer = new OverlayController(this);

    this.gestureDetector = new GestureDetector(this, new GestureListener(this));


    // On API 26 and later, the service enters the foreground straight away with a minimal
    // notification under id 300.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext());
      builder.setSmallIcon(R.drawable.notification);
      builder.setContentTitle("Video Popup Player");
      Notification notification = builder.build();
      notification.flags |= Notification.FLAG_ONGOING_EVENT;
      startForeground(300, notification);
    }

    phoneListener = new PhoneCallListener(this);
    TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephony != null) {
      telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
  }

  /**
   * The call-state listener from onCreate, the self-reposting progress updates and the background
   * audio player go with the service.
   */
  public void onDestroy() {
    // Only what onCreate registered is undone here; the popup view is removed by the close,
    // minimize and error paths.
    if (homeKeyMonitor != null) {
      homeKeyMonitor.unregister();
    }
    TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephony != null) {
      telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }
    progressHandler.removeCallbacks(progressUpdater);
    if (mediaPlayer != null) {
      mediaPlayer.release();
    }
    super.onDestroy();
  }

  /**
   * Reads the track list of a newly seen player, makes the first timed-text track active and shows
   * or hides the subtitle views. It returns true whether or not the list was rebuilt.
   */
  @SuppressLint("NewApi")
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    // The track list is built at the first info event of each player; later events keep the
    // user's choice.
    if (subtitleTracksEnabled && this.trackPlayer != mp) {
      this.trackPlayer = mp;
      TrackInfo[] trackInfos = mp.getTrackInfo();
      if (!subtitleTrackNames.isEmpty()) {
        subtitleTrackNames.clear();
      }
      this.selectedTrackIndex = 0;
      int listPosition = 0;

      // Position 0 of the dialog always turns subtitles off.
      subtitleTrackNames.add(0, "Disable");
      // audio and video tracks are counted so that subtitle tracks are numbered from 1
      this.nonSubtitleTrackCount = 0;

      boolean isFirstSubtitle = true;
      for (int i = 0; i < trackInfos.length; i++) {
        if (trackInfos[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
          nonSubtitleTrackCount++;
        }

        if (trackInfos[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
          // The shift gives each timed-text track its dialog position: with video at 0, audio at 1
          // and text at 2, the count is 2 and the text track becomes entry 1.
          listPosition = i - (this.nonSubtitleTrackCount - 1);

          // List.add at listPosition needs that position to be at most the list's
          // current size, which holds while subtitle tracks come after all audio and video tracks.
          subtitleTrackNames.add(listPosition, "Track " + listPosition + " - [" + trackInfos[i].getLanguage() + "]");
          // The first timed-text track is selected automatically, so subtitles appear without
          // opening the dialog.
          if (isFirstSubtitle) {
            mp.selectTrack(i);
            this.selectedTrackIndex = i;
            isFirstSubtitle = false;
          }
        }
        if (trackInfos[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
          nonSubtitleTrackCount++;
        }
      }
      // selectedTrackIndex stays 0 only when no timed-text track was found, and then the subtitle
      // line and button are hidden.
      if (this.selectedTrackIndex != 0) {
        this.subtitleText.setVisibility(View.VISIBLE);
        subtitleButton.setVisibility(View.VISIBLE);
      } else {
        this.subtitleText.setVisibility(View.GONE);
        subtitleButton.setVisibility(View.GONE);
      }
      return true;
    }
    return true;
  }

  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Dragging does not seek; only releasing the thumb does, in onStopTrackingTouch.
   */
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  }

  /**
   * Handles every start request: it brings the popup back from background audio or from a saved
   * state, or loads a new source from the gallery or MainActivity. It then starts playback and
   * registers the prepared and info listeners that size the window and set up subtitles. Returns
   * START_NOT_STICKY, so the system does not restart the service after killing it.
   */
  @SuppressLint("NewApi")
  public int onStartCommand(Intent intent, int flags, int startId) {
    playMode = intent.getStringExtra("mode");

    // Clears the previous file's subtitles before a new source is loaded.
    if (subtitleView != null) {
      this.subtitleView.setText("");
      this.subtitleView.setVisibility(View.GONE);
      subtitleView.setPlayer(null);
    }

    try {
      // Controls hide themselves 20 seconds after each start request.
      hideHandler.postDelayed(hideControlsTask, 20000);
    } catch (Exception e) {
    }

    // Restarts a video that a call paused, in case the call ended without an idle state being
    // handled.
    if (resumeAfterCall) {
      this.videoView.start();
      playButton.setBackgroundResource(R.drawable.pause_1);
    }
    if (DefaultService.playbackMode == 2000) {
      // Background audio was active: the popup comes back, the position is taken from the
      // background player, and that player is stopped and released. The mute state is reset and
      // fullscreen is left.
      if (backgroundActive) {
        try {
          windowManager.addView(popupView, windowParams);
        } catch (WindowManager.BadTokenException e) {
        }

        savedPosition = mediaPlayer.getCurrentPosition();

        mediaPlayer.stop();

        mediaPlayer.release();

        if (muted) {
          volumeButton.setBackgroundResource(R.drawable.volume_icon);
          muted = false;
        }
        if (fullscreen) {
          toggleFullscreen();
        }
      }
      // Restores the same file at savedPosition; any exception is swallowed, which leaves the
      // popup without playback.
      try {
        videoView.setVideoURI(Uri.parse(currentPath));

        videoView.seekTo(savedPosition);

        playButton.setBackgroundResource(R.drawable.pause_1);

        videoView.start();
        scheduleProgressUpdate();
      } catch (Exception e) {
      }
    } else {
      // A new start follows the gallery selection again.
      currentIndex = GalleryAdapter.selectedPosition;
      // When background audio is still playing (mode 1000, format supported), the popup is shown
      // again and the audio player ends, as in the restore path.
      if (DefaultService.audioUnsupported != null && !DefaultService.audioUnsupported && backgroundActive && DefaultService.playbackMode == 1000) {
        windowManager.addView(popupView, windowParams);
        savedPosition = mediaPlayer.getCurrentPosition();
        mediaPlayer.stop();
        mediaPlayer.release();
      }
      if ("popup".equals(playMode)) {
        this.pendingUri = GalleryActivityNew.selectedVideoPath;
        currentPath = this.pendingUri;
        videoView.setVideoURI(Uri.parse(currentPath));
      } else {
        this.pendingUri = MainActivity.currentPath;
        currentPath = this.pendingUri;
        // Outside popup mode, the repeat mode comes from the "repeatCounter" extra and defaults to
        // 0.
        repeatMode = intent.getIntExtra("repeatCounter", 0);
        videoView.setVideoURI(Uri.parse(currentPath));
      }
    }
    // Mode 3 marks the popup as showing, so the next start request takes the else branches.
    if (DefaultService.playbackMode == 2000) {
      if (DefaultService.audioUnsupported != null && DefaultService.audioUnsupported) {
        backgroundActive = settings.isBackgroundPlayingPopup();
        DefaultService.audioUnsupported = false;
      }
      DefaultService.playbackMode = 3;
    } else {
      if (backgroundActive && DefaultService.playbackMode == 1000) {
        DefaultService.playbackMode = 3;
      }
      if (!"popup".equals(playMode)) {
        // Continues from the main player's position so playback moves into the popup without
        // jumping.
        videoView.seekTo(MainActivity.videoView.getCurrentPosition());
      }

      videoView.start();
      seekBar.setProgress(0);
      seekBar.setMax(100);
      scheduleProgressUpdate();
    }
    // setOnInfoListener on this VodView is only called from API 17.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      videoView.setOnInfoListener(this);
    }

    // Runs on every prepare until VolumeButtonListener replaces it; after that,
    // PreparedVolumeListener handles later prepares until the next onStartCommand sets this one
    // again.
    videoView.setOnPreparedListener(new OnPreparedListener() {
      public void onPrepared(MediaPlayer mp) {
        if (subtitleTracksEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

          attachTimedTextListener(mp);
        }
        // An .srt next to the video is attached if present; otherwise the view is cleared and
        // hidden but still gets the player, with a null source.
        if (externalSubtitleEnabled && currentPath != null) {
          if (BackgroundLauncher.fileExists(getSubtitlePath(currentPath))) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setPlayer(mp);
            subtitleView.setSubtitleSource(getSubtitlePath(currentPath), "/x-subrip");

          } else {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
            subtitleView.setPlayer(mp);
            subtitleView.setSubtitleSource(null, "/x-subrip");
          }
        }
        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();
        aspectRatio = ((float) videoWidth) / ((float) videoHeight);
        // Fullscreen fills the short side and widens by the aspect ratio, then falls back to the
        // long side. On a 1080 x 1920 screen, a ratio of 1.5 gives 1620 x 1080, and 2.4 gives
        // 2592, which is capped to 1920 x 800.
        if (fullscreen) {
          windowParams.x = 0;
          windowParams.y = 0;
          windowParams.gravity = Gravity.CENTER;
          windowParams.height = shorterSide;
          windowParams.width = (int) (aspectRatio * ((float) windowParams.height));
          if (windowParams.width > longerSide) {
            windowParams.width = longerSide;
            windowParams.height = (int) (windowParams.width / aspectRatio);
          }
          videoView.setFixedSize(windowParams.width, windowParams.height);
          fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
        } else if (videoHeight > videoWidth) {
          windowParams.width = dpToPx(BackgroundLauncher.narrowWidthDp);
          windowParams.height = (int) (windowParams.width / aspectRatio);
          videoView.setFixedSize(windowParams.width, windowParams.height);
        } else {
          windowParams.width = dpToPx(BackgroundLauncher.wideWidthDp);
          windowParams.height = (int) (windowParams.width / aspectRatio);
          videoView.setFixedSize(windowParams.width, windowParams.height);
        }
        windowManager.updateViewLayout(popupView, windowParams);
        // Each new prepare starts unmuted, and the controls are shown.
        volumeButton.setBackgroundResource(R.drawable.volume_icon);
        mp.setVolume(100.0f, 100.0f);
        muted = false;
        bottomLayout.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
      }
    });
    // The repeat icon is refreshed, because a non-popup start may have changed repeatMode.
    updateRepeatIcon();
    return START_NOT_STICKY;
  }

  /**
   * The progress loop stops while dragging, so it does not move the thumb under the user's finger.
   */
  public void onStartTrackingTouch(SeekBar seekBar) {
    progressHandler.removeCallbacks(progressUpdater);
  }

  /**
   * The seek bar runs from 0 to 100; applyPercent turns the released progress and the duration
   * into a position to seek to, and then the loop starts again.
   */
  public void onStopTrackingTouch(SeekBar seekBar) {
    progressHandler.removeCallbacks(progressUpdater);
    videoView.seekTo(timeFormatter
        .applyPercent(seekBar.getProgress(), videoView.getDuration()));
    scheduleProgressUpdate();
  }

  /**
   * Only the default handling runs when the app's task is removed.
   */
  @SuppressLint("NewApi")
  public void onTaskRemoved(final Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Opens the subtitle track dialog.
   */
  class SubtitleButtonListener implements OnClickListener {
    final DefaultService service;

    SubtitleButtonListener(DefaultService service) {
      this.service = service;
    }

    public void onClick(View v) {
      this.service.showSubtitleDialog();
    }
  }


  /**
   * Cycles the repeat mode and shows its icon; it does not shuffle.
   */
  class ShuffleButtonListener implements OnClickListener {
    final DefaultService service;

    ShuffleButtonListener(DefaultService service) {
      this.service = service;
    }

    public void onClick(View v) {
      cycleRepeatMode();
      updateRepeatIcon();
    }
  }


  /**
   * Single taps toggle the controls; double taps keep the default handling.
   */
  private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    final DefaultService service;

    private GestureListener(DefaultService service) {
      this.service = service;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
      return super.onDoubleTapEvent(e);
    }

    /**
     * Each confirmed tap restarts the 20 second hide timer, so controls stay for 20 seconds after
     * the last tap.
     */
    public boolean onSingleTapConfirmed(MotionEvent e) {
      hideHandler.removeCallbacks(hideControlsTask);
      hideHandler.postDelayed(hideControlsTask, 20000);
      toggleControls();
      return true;
    }
  }

  /**
   * Hides the controls only if both bars are showing, so when the timer fires it never makes
   * hidden controls appear.
   */
  class HideControlsTask implements Runnable {
    final DefaultService service;

    HideControlsTask(DefaultService service) {
      this.service = service;
    }

    public void run() {
      if (this.service.topLayout.isShown() && this.service.bottomLayout.isShown()) {
        this.service.toggleControls();
      }
    }
  }

  class FullscreenClickListener implements OnClickListener {
    final DefaultService service;

    FullscreenClickListener(DefaultService service) {
      this.service = service;
    }

    /**
     * A press while fullscreen leaves fullscreen. Otherwise BackgroundLauncher is asked to bring
     * the app forward, the controls are dimmed and disabled, and a thread waits for the app to
     * reach the foreground before the popup is enlarged.
     */
    @SuppressLint("NewApi")
    public void onClick(View view) {
      if (this.service.fullscreen) {
        this.service.toggleFullscreen();
        return;
      }
      BackgroundLauncher.launchIfBackground(DefaultService.instance);
      Toast.makeText(this.service, this.service.getString(R.string.LandScapeToPortrait), Toast.LENGTH_LONG).show();
      this.service.fullscreenButton.setClickable(false);
      this.service.appIcon.setClickable(false);
      this.service.minimizeButton.setClickable(false);
      this.service.backwardButton.setClickable(false);
      this.service.forwardButton.setClickable(false);
      this.service.playButton.setClickable(false);
      this.service.shuffleButton.setClickable(false);
      this.service.volumeButton.setClickable(false);
      this.service.closeButton.setClickable(false);
      this.service.fullscreenButton.setAlpha(0.5f);
      this.service.appIcon.setAlpha(0.5f);
      this.service.minimizeButton.setAlpha(0.5f);
      this.service.backwardButton.setAlpha(0.5f);
      this.service.forwardButton.setAlpha(0.5f);
      this.service.playButton.setAlpha(0.5f);
      this.service.shuffleButton.setAlpha(0.5f);
      this.service.volumeButton.setAlpha(0.5f);
      this.service.closeButton.setAlpha(0.5f);
      this.service.watchingOverlay = true;
      this.service.overlayThread = new Thread(new ForegroundWaiter(this));
      this.service.overlayThread.start();
    }

    // Polls until the app is back in the foreground, then switches the popup to fullscreen
    class ForegroundWaiter implements Runnable {
      final FullscreenClickListener listener;

      ForegroundWaiter(FullscreenClickListener listener) {
        this.listener = listener;
      }

      public void run() {
        while (this.listener.service.watchingOverlay) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          if (!BackgroundLauncher.isAppInBackground(this.listener.service.getApplicationContext())) {
            // Window and view changes must run on the main thread, so the switch is posted to the
            // main looper.
            new Handler(Looper.getMainLooper()).post(new EnterFullscreenTask(this));
            this.listener.service.watchingOverlay = false;
            break;
          }
        }
      }

      /**
       * Runs on the main thread, enters fullscreen with the same sizing rule as onPrepared, and
       * restores the controls that FullscreenClickListener disabled.
       */
      class EnterFullscreenTask implements Runnable {
        final ForegroundWaiter waiter;

        EnterFullscreenTask(ForegroundWaiter waiter) {
          this.waiter = waiter;
        }

        public void run() {
          DefaultService service = this.waiter.listener.service;
          service.fullscreen = true;
          service.inlinePlayer.show();
          service.videoFrame.setBackgroundResource(R.color.popup_background_transparent);
          service.windowParams.x = 0;
          service.windowParams.y = 0;
          service.windowParams.gravity = Gravity.CENTER;
          // Fills the short screen side, then caps at the long side: ratio 2.4 on 1080 x 1920
          // gives 1920 x 800.
          service.windowParams.height = service.shorterSide;
          service.windowParams.width = (int) (((float) service.windowParams.height) * service.aspectRatio);
          if (service.windowParams.width > service.longerSide) {
            service.windowParams.width = service.longerSide;
            service.windowParams.height = (int) (service.windowParams.width / service.aspectRatio);
          }
          service.fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
          service.windowManager.updateViewLayout(service.popupView, service.windowParams);
          service.videoView.setFixedSize(service.windowParams.width, service.windowParams.height);
          service.fullscreenButton.setClickable(true);
          service.appIcon.setClickable(true);
          service.minimizeButton.setClickable(true);
          service.backwardButton.setClickable(true);
          service.forwardButton.setClickable(true);
          service.playButton.setClickable(true);
          service.shuffleButton.setClickable(true);
          service.volumeButton.setClickable(true);
          service.closeButton.setClickable(true);
          service.fullscreenButton.setAlpha(1.0f);
          service.appIcon.setAlpha(1.0f);
          service.minimizeButton.setAlpha(1.0f);
          service.backwardButton.setAlpha(1.0f);
          service.forwardButton.setAlpha(1.0f);
          service.playButton.setAlpha(1.0f);
          service.shuffleButton.setAlpha(1.0f);
          service.volumeButton.setAlpha(1.0f);
          service.closeButton.setAlpha(1.0f);
        }
      }
    }
  }

  /**
   * Pinch zoom. The size starts from the VodView's current size and is multiplied by each scale
   * factor. A step is applied only while the width stays above the minimum popup width for the
   * video's orientation and the height below the long screen side.
   */
  private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    final DefaultService service;
    private int scaledHeight;
    private int scaledWidth;

    private ScaleListener(DefaultService service) {
      this.service = service;
    }

    /**
     * With 600 x 338 and a factor of 1.1, the new size is 660 x 371. A rejected step leaves the
     * window as it was, but the scaled values keep the multiplied numbers.
     */
    public boolean onScale(ScaleGestureDetector detector) {
      this.scaledWidth = (int) (((float) this.scaledWidth) * detector.getScaleFactor());
      this.scaledHeight = (int) (((float) this.scaledHeight) * detector.getScaleFactor());
      this.service.bottomLayout.setVisibility(View.GONE);
      this.service.topLayout.setVisibility(View.GONE);
      if (this.service.videoHeight > this.service.videoWidth) {
        if (this.scaledWidth <= this.service.dpToPx(BackgroundLauncher.narrowWidthDp) || this.scaledHeight >= this.service.longerSide) {
          return true;
        }
        this.service.windowParams.width = this.scaledWidth;
        this.service.windowParams.height = this.scaledHeight;
        this.service.videoView.setFixedSize(this.service.windowParams.width, this.service.windowParams.height);
        this.service.videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(this.service.windowParams.width, this.service.windowParams.height));
      } else if (this.scaledWidth > this.service.dpToPx(BackgroundLauncher.wideWidthDp) && this.scaledHeight < this.service.longerSide) {
        this.service.windowParams.width = this.scaledWidth;
        this.service.windowParams.height = this.scaledHeight;
        this.service.videoView.setFixedSize(this.service.windowParams.width, this.service.windowParams.height);
        this.service.videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(this.service.windowParams.width, this.service.windowParams.height));
      } else {
        return true;
      }
      this.service.videoFrame.requestLayout();
      this.service.videoFrame.invalidate();
      this.service.windowManager.updateViewLayout(this.service.popupView, this.service.windowParams);
      return true;
    }

    /**
     * Records the starting size and hides the controls while zooming.
     */
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      this.service.videoFrame.setBackgroundResource(R.color.popup_background_transparent);
      this.service.bottomLayout.setVisibility(View.GONE);
      this.service.topLayout.setVisibility(View.GONE);
      this.scaledWidth = this.service.videoView.getWidth();
      this.scaledHeight = this.service.videoView.getHeight();
      return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }
  }

  /**
   * Steps back one entry, passing over any entry whose getEnabled() returns true, and wraps to the
   * end of the list.
   */
  class PreviousClickListener implements OnClickListener {
    final DefaultService service;

    PreviousClickListener(DefaultService service) {
      this.service = service;
    }

    public void onClick(View view) {
      service.bottomLayout.setVisibility(View.GONE);
      service.topLayout.setVisibility(View.GONE);

      if (service.subtitleView != null) {
        service.subtitleView.setText("");
        service.subtitleView.setVisibility(View.GONE);
        service.subtitleView.setPlayer(null);
      }
      // PlaybackErrorListener sets playbackState 2, and it may have moved currentIndex one step
      // forward; stepping back here first compensates for that. playVideoAt clears it once another
      // entry plays.
      if (service.playbackState == 2) {
        service.currentIndex--;
      }
      // Wrapping: from index 0 the last entry plays, or the one before it if the last is enabled.
      if(service.currentIndex<=0){
        Toast.makeText(service, "Last Video of Folder", Toast.LENGTH_SHORT).show();
        if(!GalleryAdapter.videoList.get(GalleryAdapter.videoList.size()-1).getEnabled()) {

          service.playVideoAt((GalleryAdapter.videoList.size()-1));
        }else{
          service.playVideoAt((GalleryAdapter.videoList.size()-2));
        }
      }else{
        // From index 5, entry 4 plays if it is not enabled; otherwise entry 3 plays, or the last
        // entry when the step would go below 1.
        if(!GalleryAdapter.videoList.get(service.currentIndex-1).getEnabled()){

          service.playVideoAt((service.currentIndex-1));
        }else {
          if((service.currentIndex)<=1) {
            Toast.makeText(service, "Last Video of Folder", Toast.LENGTH_SHORT).show();
            service.playVideoAt((GalleryAdapter.videoList.size()-1));
          }else {
            service.playVideoAt((service.currentIndex - 2));
          }
        }
      }

    }
  }

  /**
   * Steps forward one entry, passing over any entry whose getEnabled() returns true, and wraps to
   * entry 0.
   */
  class NextClickListener implements OnClickListener {
    final DefaultService service;

    NextClickListener(DefaultService service) {
      this.service = service;
    }

    public void onClick(View view) {
      service.bottomLayout.setVisibility(View.GONE);
      service.topLayout.setVisibility(View.GONE);
      if (service.subtitleView != null) {
        service.subtitleView.setText("");
        service.subtitleView.setVisibility(View.GONE);
        service.subtitleView.setPlayer(null);
      }

      // With 10 entries and index 7: entry 8 plays if not enabled, otherwise entry 9; from index 8
      // with entry 9 enabled, or from index 9, entry 0 plays.
      if(service.currentIndex < (GalleryAdapter.videoList.size()-1)) {

        Log.e("GridViewAds","flag=="+ GalleryAdapter.videoList.get(service.currentIndex+1).getEnabled()+
            "and position=="+service.currentIndex+"1");

        if(!GalleryAdapter.videoList.get(service.currentIndex+1).getEnabled()){
          service.playVideoAt((service.currentIndex+1));

        }else if(service.currentIndex < (GalleryAdapter.videoList.size()-2)) {
          service.playVideoAt( ((service.currentIndex)+2));
        }else{
          Toast.makeText(service, "First Video of Folder", Toast.LENGTH_SHORT).show();
          service.playVideoAt(0);
        }

      }else{
        Toast.makeText(service, "First Video of Folder", Toast.LENGTH_SHORT).show();
        service.playVideoAt(0);
      }

    }
  }

  /**
   * Recovers from VodView playback errors by reloading or advancing.
   */
  class PlaybackErrorListener implements OnErrorListener {
    final DefaultService service;

    PlaybackErrorListener(DefaultService service) {
      this.service = service;
    }

    /**
     * Returning true marks the error as handled, so the player does not go on to call the
     * completion listener. A 1080-high video reloads the same entry once; the cleared height lets
     * a second error skip it. Otherwise the next entry plays, and after the last one the popup
     * closes and the service stops.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
      // Previous reads this state to undo the forward step taken below.
      this.service.playbackState = 2;
      if (this.service.videoHeight == 1080) {
        this.service.videoHeight = 0;
        try {
          selectedPath = GalleryAdapter.videoList.get(currentIndex).text;
          Uri videoUrl = Uri.parse(selectedPath);
          currentPath = selectedPath;
          videoView.setVideoURI(videoUrl);
          seekBar.setProgress(0);
          seekBar.setMax(100);
          videoView.start();
        } catch (Exception e) {
          return true;
        }
      } else if (currentIndex < (GalleryAdapter.videoList.size() - 1)) {
        try {
          selectedPath = GalleryAdapter.videoList.get(currentIndex + 1).text;
          currentIndex += 1;
          Uri videoUrl = Uri.parse(selectedPath);
          currentPath = selectedPath;
          videoView.setVideoURI(videoUrl);
          seekBar.setProgress(0);
          seekBar.setMax(100);
          videoView.start();
        } catch (Exception e) {
          return true;
        }
      } else {
        // No entry is left, so the popup closes and the service stops.
        currentPath = null;
        stopSelf();
        DefaultService.instance = null;
        windowManager.removeView(popupView);
        return true;
      }
      try {
        scheduleProgressUpdate();
      } catch (Exception e) {
      }

      return true;
    }
  }

  /**
   * Home presses while the popup shows (any mode but 1000) leave fullscreen or cancel a pending
   * switch to it; recent-apps presses do nothing.
   */
  class PopupCallbackListener implements HomeKeyCallback {
    final DefaultService service;

    PopupCallbackListener() {
      this.service = DefaultService.this;
    }

    @Override
    public void onHomeKey() {
      if (DefaultService.playbackMode != 1000) {
        service.toggleFullscreen();
      }
    }

    @Override
    public void onRecentApps() {
    }
  }

  /**
   * Toggles the VodView, and the icon shows the action the next press will take.
   */
  class PlayPauseListener implements OnClickListener {
    final DefaultService service;

    PlayPauseListener() {
      this.service = DefaultService.this;
    }

    public void onClick(View view) {
      if (service.videoView.isPlaying()) {
        service.playButton.setBackgroundResource(R.drawable.play);
        service.videoView.pause();
      } else {
        service.playButton.setBackgroundResource(R.drawable.pause_1);
        service.videoView.start();
      }
    }
  }

  /**
   * Pauses the active player when a call rings or is answered, and resumes it when the line goes
   * idle: the VodView outside mode 1000, or the background MediaPlayer in mode 1000 when its
   * format is supported.
   */
  class PhoneCallListener extends PhoneStateListener {
    final DefaultService service;

    PhoneCallListener(DefaultService service) {
      this.service = service;
    }

    public void onCallStateChanged(int state, String incomingNumber) {
      if (state == TelephonyManager.CALL_STATE_RINGING) {

        if (DefaultService.playbackMode != 1000) {
          if (service.videoView != null && service.videoView.isPlaying()) {
            // resumeAfterCall makes the end of the call, or an onStartCommand before it, restart
            // the video.
            service.resumeAfterCall = true;
            service.videoView.pause();
            service.playButton.setBackgroundResource(R.drawable.play);
          }
        } else {
          if (DefaultService.audioUnsupported != null && !DefaultService.audioUnsupported) {
            if (service.mediaPlayer != null && service.mediaPlayer.isPlaying()) {
              service.resumeAfterCall = true;
              service.mediaPlayer.pause();
            }
          }
        }
      } else if (state == TelephonyManager.CALL_STATE_IDLE && service.resumeAfterCall) {
        // Only what the call paused is resumed; the flag is used once.
        service.resumeAfterCall = false;
        if (DefaultService.playbackMode != 1000) {

          service.videoView.start();
          service.playButton.setBackgroundResource(R.drawable.pause_1);
        } else {
          if (DefaultService.audioUnsupported != null && !DefaultService.audioUnsupported) {
            if (service.mediaPlayer != null) {
              service.mediaPlayer.start();
            }
          }
        }
      } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {

        // Answering also pauses playback, for calls that skip the ringing state.
        if (DefaultService.playbackMode != 1000) {
          if (service.videoView != null && service.videoView.isPlaying()) {
            service.resumeAfterCall = true;
            service.playButton.setBackgroundResource(R.drawable.play);
            service.videoView.pause();
          }
        } else {
          if (DefaultService.audioUnsupported != null && !DefaultService.audioUnsupported) {
            if (service.mediaPlayer != null && service.mediaPlayer.isPlaying()) {
              service.resumeAfterCall = true;
              service.mediaPlayer.pause();
            }
          }
        }
      }
      super.onCallStateChanged(state, incomingNumber);
    }
  }

  /**
   * Applies the repeat mode to background audio: list mode advances with the same skipping as the
   * next button, repeat-one replays the entry, and mode 0 leaves the player stopped at the end.
   */
  class BackgroundCompletionListener implements OnCompletionListener {
    final DefaultService service;

    BackgroundCompletionListener() {
      this.service = DefaultService.this;
    }

    public void onCompletion(MediaPlayer mp) {
      if (DefaultService.repeatMode == 2) {
        if(service.currentIndex < (GalleryAdapter.videoList.size()-1)) {

          Log.e("GridViewAds","flag=="+ GalleryAdapter.videoList.get(service.currentIndex+1).getEnabled()+
              "and position=="+service.currentIndex+"1");

          if(!GalleryAdapter.videoList.get(service.currentIndex+1).getEnabled()){
            service.playAudioAt((service.currentIndex+1));

          }else if(service.currentIndex < (GalleryAdapter.videoList.size()-2)) {
            service.playAudioAt( ((service.currentIndex)+2));
          }else{
            service.playAudioAt(0);
          }

        }else{
          service.playAudioAt(0);
        }
      } else if (DefaultService.repeatMode == 1) {
        service.playAudioAt(service.currentIndex);
      }

    }

  }

  /**
   * Opens the app's launch screen only while the app is in the background. FLAG_ACTIVITY_NEW_TASK
   * is needed because the activity is started from a service context.
   */
  class OpenAppListener implements View.OnClickListener {
    final DefaultService service;

    OpenAppListener() {
      this.service = DefaultService.this;
    }

    public void onClick(View view) {

      if (BackgroundLauncher.isAppInBackground(service.getApplicationContext())) {
        try {
          Intent openApp = new Intent(service, FirstScreenActivity.class);
          openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          openApp.setAction(Intent.ACTION_MAIN);
          openApp.addCategory(Intent.CATEGORY_LAUNCHER);
          service.startActivity(openApp);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Applies the repeat mode when a popup video ends, using the same stepping as the next button;
   * with repeat off it only shows the play icon.
   */
  class PlaylistCompletionListener implements OnCompletionListener {
    public void onCompletion(MediaPlayer mp) {


      if (repeatMode == 2) {
        if(currentIndex < (GalleryAdapter.videoList.size()-1)) {

          Log.e("GridViewAds","flag=="+ GalleryAdapter.videoList.get(currentIndex+1).getEnabled()+
              "and position=="+currentIndex+"1");

          if(!GalleryAdapter.videoList.get(currentIndex+1).getEnabled()){
            playVideoAt((currentIndex+1));

          }else if(currentIndex < (GalleryAdapter.videoList.size()-2)) {
            playVideoAt( ((currentIndex)+2));
          }else{
            playVideoAt(0);
          }

        }else{
          playVideoAt(0);
        }
      } else if (repeatMode == 1) {
        playVideoAt(currentIndex);
      } else {
        playButton.setBackgroundResource(R.drawable.play);
      }

    }
  }


  /**
   * Volume is set on the MediaPlayer handed to onPrepared, so the toggle reloads the current file
   * at its current position and flips the mute state once the file is prepared. Any exception is
   * swallowed and playback carries on unchanged.
   */
  class VolumeButtonListener implements OnClickListener {
    public DefaultService service = DefaultService.this;

    public void onClick(View view) {
      this.service.pendingMuteToggle = true;
      try {
        int currentPosition = this.service.videoView.getCurrentPosition();
        Uri videoUri = Uri.parse(DefaultService.currentPath);
        if (service.subtitleView != null) {
          service.subtitleView.setPlayer(null);
        }
        this.service.videoView.setVideoURI(videoUri);
        this.service.videoView.seekTo(currentPosition);
        playButton.setBackgroundResource(R.drawable.pause_1);
        this.service.videoView.start();
      } catch (Exception e) {
      }

      // This listener replaces the one from onStartCommand, so later prepares keep the mute state
      // but no longer resize the window.
      service.videoView.setOnPreparedListener(new PreparedVolumeListener(this));
    }

    class PreparedVolumeListener implements OnPreparedListener {
      PreparedVolumeListener(View.OnClickListener onClickListener) {
      }

      /**
       * Attaches subtitles again the same way as onStartCommand's listener. It then flips the mute
       * state once if a toggle is pending, and otherwise applies the current state to the new
       * player.
       */
      public void onPrepared(MediaPlayer player) {
        if (service.externalSubtitleEnabled && DefaultService.currentPath != null) {
          if (BackgroundLauncher.fileExists(service.getSubtitlePath(DefaultService.currentPath))) {
            service.subtitleView.setVisibility(View.VISIBLE);
            service.subtitleView.setPlayer(player);
            service.subtitleView.setSubtitleSource(service.getSubtitlePath(DefaultService.currentPath),
                "/x-subrip");
          } else {
            service.subtitleView.setText("");
            service.subtitleView.setVisibility(View.GONE);
            service.subtitleView.setPlayer(player);
            service.subtitleView.setSubtitleSource(null,
                "/x-subrip");
          }
        }
        if (service.pendingMuteToggle) {
          service.pendingMuteToggle = false;
          if (service.muted) {
            service.volumeButton.setBackgroundResource(R.drawable.volume_icon);
            player.setVolume(100.0f, 100.0f);
            service.muted = false;
          } else {

            player.setVolume(0.0f, 0.0f);
            service.volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
            service.muted = true;
          }
        } else if (service.muted) {
          player.setVolume(0.0f, 0.0f);
          service.volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
        } else {
          service.volumeButton.setBackgroundResource(R.drawable.volume_icon);
          player.setVolume(100.0f, 100.0f);
        }
      }
    }
  }

  /**
   * Each run reads the VodView's duration and position, updates both labels and the seek bar, and
   * posts itself again 100 ms later.
   */
  class ProgressUpdater implements Runnable {
    final DefaultService service;

    ProgressUpdater(DefaultService service) {
      this.service = service;
    }

    public void run() {
      long totalDuration = this.service.videoView.getDuration();
      long currentDuration = this.service.videoView.getCurrentPosition();
      this.service.totalTimeView.setText(this.service.timeFormatter.formatDuration(totalDuration));
      this.service.currentTimeView.setText(this.service.timeFormatter.formatDuration(currentDuration));
      this.service.seekBar.setProgress(this.service.timeFormatter.progressPercent(currentDuration, totalDuration));
      this.service.progressHandler.postDelayed(this, 100 );
    }
  }

  /**
   * Minimizes. It saves the position, index and subtitle flags and sets mode 1000. With background
   * playback on, it hands off to audio; otherwise it leaves a notification for reopening and stops
   * the service. Any exception is swallowed and skips the steps after it.
   */
  class StopButtonListener implements OnClickListener {
    final DefaultService service;

    StopButtonListener() {
      this.service = DefaultService.this;
    }

    public void onClick(View view) {
      this.service.hideHandler.removeCallbacks(this.service.hideControlsTask);
      try {
        if (this.service.fullscreen) {
          this.service.inlinePlayer.hide();
        }
        DefaultService.savedPosition = this.service.videoView.getCurrentPosition();
        DefaultService.playbackMode = 1000;
        DefaultService.savedIndex = this.service.currentIndex;
        DefaultService.savedExternalSubtitle =  this.service.externalSubtitleEnabled;
        DefaultService.savedSubtitleTracks =  this.service.subtitleTracksEnabled;
        if (this.service.subtitleView != null) {
          this.service.subtitleView.setPlayer(null);
        }
        // The popup must be removed before startBackgroundPlayback, which reads the VodView's
        // playing state to pause the audio if needed.
        if (this.service.backgroundActive) {
          windowManager.removeView(this.service.popupView);
          startBackgroundPlayback();
        } else {
          Toast.makeText(getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG).show();
          showNotification(1);
          windowManager.removeView(popupView);
          DefaultService.instance = null;
          stopSelf();
        }
      } catch (Exception e) {
      }
    }
  }

  class SubtitleTrackDialogListener implements DialogInterface.OnClickListener {
    final DefaultService service;

    SubtitleTrackDialogListener() {
      this.service = DefaultService.this;
    }

    /**
     * Turns a dialog position back into a track index. With nonSubtitleTrackCount 2, position 2
     * selects track 3. Position 0 only hides the subtitle line and leaves the current track
     * selected.
     */
    @SuppressLint("NewApi")
    public void onClick(DialogInterface dialog, int which) {
      service.selectedTrackIndex = (service.nonSubtitleTrackCount - 1) + which;
      if (which == 0) {
        service.subtitleText.setVisibility(View.GONE);
      } else {
        service.subtitleText.setVisibility(View.VISIBLE);
        service.trackPlayer.selectTrack((service.nonSubtitleTrackCount - 1) + which);
      }
      dialog.dismiss();
    }
  }

  /**
   * Shows each timed-text event on the subtitle line. A null event leaves the line as it is; an
   * event with no text clears it.
   */
  class TimedTextListener implements OnTimedTextListener {
    final DefaultService service;

    TimedTextListener() {
      this.service = DefaultService.this;
    }

    public void onTimedText(MediaPlayer mp, TimedText text) {

      if (text != null) {
        if (text.getText() != null) {
          service.subtitleText.setText(text.getText());
        } else {
          service.subtitleText.setText("");
        }
      }
    }
  }
}
