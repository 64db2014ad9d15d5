/*
 * Plays one video chosen in the gallery in a VodView and drives its controls: play and pause, seek
 * buttons, the seek bar, repeat mode, screen lock, stretch, mute, subtitle tracks, and edge swipes
 * for volume and brightness. onCreate looks up the views, wires the listeners and loads
 * GalleryActivityNew.selectedVideoPath. onStart then either takes over playback from
 * PlayAudioService or reloads the gallery selection. Once started, a ProgressUpdater on
 * progressHandler refreshes the seek bar and time labels every 100 ms. On completion, repeatMode
 * decides what plays next from GalleryAdapter.videoList. Back press with background playing
 * enabled hands the current index to PlayAudioService and finishes. The static fields outlive this
 * instance and can be read from other classes.
 */
package big.joker.videoplayer.playerModule;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import big.joker.videoplayer.AdConfig;
import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.R;
import big.joker.videoplayer.TouchHandler;
import big.joker.videoplayer.adapter.GalleryAdapter;
import big.joker.videoplayer.popupVideoModule.SubtitleView;
import big.joker.videoplayer.service.DefaultService;
import big.joker.videoplayer.service.MediaTimeUtils;
import big.joker.videoplayer.setting.AppSettings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is its own listener for player info, seek bar changes and TouchHandler seek steps.
 * Its own onCompletion is empty, because completion is handled by a listener set on the video view
 * in onCreate.
 */
@SuppressLint("WrongConstant")
@TargetApi(11)
public class MainActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
        SeekBar.OnSeekBarChangeListener, TouchHandler.PlayerCallback
{
    /**
     * Cleared in onBackPressed when playback is handed to PlayAudioService.
     */
    public static boolean playerActive;
    /**
     * Repeat mode: 0 stops at the end, 1 replays the current video, 2 moves through the gallery
     * list. cycleRepeatMode changes it, and the popup passes it to DefaultService as
     * "repeatCounter". Because it is static, it keeps its value across new instances of this
     * activity.
     */
    static int repeatMode;
    /**
     * Set together with videoHeight from the prepared player in PreparedListener.
     */
    public static int videoHeight;
    public static int videoWidth;
    public static VodView videoView;
    public static AppSettings settings;
    /**
     * Path or URI string of the video now loaded. subtitlePathFor turns it into the .srt path for
     * the SubtitleView.
     */
    public static String currentPath;
    public static String currentUri;

    int screenHeight;
    int screenWidth;
    TouchHandler touchHelper;
    private ImageView mRatio;
    private ImageView mLockScreenButton;
    ImageView subtitleButton;
    private SeekBar songProgressBar;
    TextView subtitleLabel;
    private ImageView quit;
    SubtitleView subView;
    private RelativeLayout rlalert;
    TextView subtitleText;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Target position in ms computed by onSeekStep before seeking.
     */
    int seekTarget;
    private UnifiedNativeAd nativeAd;
    ImageView mFullscreenBtn;
    LinearLayout actionBar;
    ImageView muteButton;
    int seekDirection;
    ImageView mREWBtn;
    TextView mTxtCurrentPosition;
    int touchState;
    ImageView mFFBtn;
    RelativeLayout mRootView;
    Runnable hideControlsTask;
    TextView mTxtMaxPosition;
    MediaPlayer mediaPlayer;
    ImageView mPlayButton;
    LinearLayout playerContainer;
    private AudioManager audioManager;
    private GestureDetector mTapGestureDetector;
    private int maxVolume;
    private ImageView operation_bg;
    private ImageView operation_percent;
    private ViewGroup.LayoutParams mVideoLayoutParams;
    private ScaleGestureDetector mScaleGestureDetector;
    private long touchDownTime;
    private FrameLayout fl_adplaceholder;
    private View operation_volume_brightness;
    private GestureDetector mGestureDetector;
    private ImageView mBackButton;
    private SeekBar mProgressSeekBar;
    /**
     * Position captured in onPause while a call has paused playback (wasPlayingBeforeCall == 1),
     * and sought to in onResume.
     */
    int savedPosition;
    private MediaTimeUtils mediaTimeUtils;
    ImageView btnShuffle;
    private TextView title;
    /**
     * Last value written to songProgressBar by a brightness swipe. 0 means nothing has been
     * written yet, so the first swipe seeds it with its own value.
     */
    int mCurrentBrightnessField = 0;
    /**
     * Same as mCurrentBrightnessField, for volume swipes.
     */
    int mCurrentVolumeField = 0;
    /**
     * 0 when sound is on, 1 while muted through the mute button.
     */
    int muted = 0;
    /**
     * Request code for the overlay permission screen, checked again in onActivityResult.
     */
    private int requestCode = 101;
    /**
     * Index of the playing entry in GalleryAdapter.videoList. Completion, errors and the
     * background hand-off all work from this index.
     */
    private int currentIndex = 0;
    /**
     * Absolute index, in the player's track list, of the selected timed-text track. It is 0 when
     * no track has been chosen.
     */
    int selectedTrack = 0;
    boolean subtitlesEnabled = false;
    int seekStepMs = 10000;
    /**
     * Reposts itself every 100 ms once startProgressUpdater has posted it the first time.
     */
    Runnable mRunnable = new ProgressUpdater(this);
    /**
     * Number of audio and video tracks counted in onInfo. A dialog position maps to a player track
     * as subtitleTrackOffset - 1 + position. For tracks [video, audio, text] the offset is 2, so
     * position 1 maps to track 2.
     */
    int subtitleTrackOffset = 0;
    /**
     * Entries shown in the subtitle dialog. Position 0 is always "Disable" and the timed-text
     * tracks follow it.
     */
    ArrayList<String> trackNames = new ArrayList<String>();
    /**
     * True while the fullscreen button has fixed the screen to landscape.
     */
    boolean landscapeLocked = false;
    /**
     * 0 means no call pause, 1 means playback was paused by an incoming or active call, 2 means
     * onResume has already resumed it once.
     */
    int wasPlayingBeforeCall = 0;
    boolean fullscreenFlag = false;
    private boolean retryOnError = false;
    /**
     * Brightness at the start of the current swipe. A negative value means no swipe is in
     * progress, so the next swipe reads the window brightness again.
     */
    private float initialBrightness = -1.0f;
    private Handler progressHandler = new Handler();
    private Handler mHandler = new Handler();
    /**
     * Stream volume at the start of the current swipe. -1 means no swipe is in progress.
     */
    private int initialVolume = -1;
    /**
     * Position read from the "Position" key of the restored instance state.
     */
    private int restoredPosition = 0;
    /**
     * 0 while the video view wraps its content, 1 while it is stretched to the display size.
     */
    int ratioFlag = 0;
    /**
     * Rewind and forward steps of the buttons, in ms.
     */
    private int seekBackMs = 5000;
    private int seekForwardMs = 5000;
    /**
     * Set from settings.isSubtitle(). It enables the external .srt SubtitleView, which is separate
     * from the player's own timed-text tracks.
     */
    public boolean subtitlesAvailable = false;
    /**
     * 0 when unlocked, 1 when locked. While locked, toggleControls does nothing, so taps cannot
     * bring the controls back.
     */
    int lockState = 0;
    CallStateListener calllistener;
    /**
     * Stream volume saved when muting, restored when unmuting.
     */
    int volumeBeforeMute;

    public MainActivity() {
        new Handler();
    }

    @Override
    @SuppressLint({"NewApi", "WrongViewCast"})
    @TargetApi(11)
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);
        touchHelper = new TouchHandler(this,this);
        fl_adplaceholder = findViewById(R.id.fl_adplaceholder);
        // In the "sharedPrefs" file, "checkit" becomes 1 once the user taps the first-run hint
        // away. Later launches then hide the hint at once.
        prefs = this.getApplicationContext().getSharedPreferences("sharedPrefs", 
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        quit = findViewById(R.id.adclose);
        songProgressBar = findViewById(R.id.seekvol);
        int checkit = prefs.getInt("checkit", 0);
        Log.println(Log.ASSERT, "prafe", "" + checkit);
        rlalert = findViewById(R.id.firsttime);
        if (checkit == 1) {
            rlalert.setVisibility(View.GONE);
        }
        rlalert.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rlalert.setVisibility(View.GONE);
                // Both apply and commit are called; either one alone would persist the flag.
                prefsEditor.putInt("checkit", 1);
                prefsEditor.apply();
                prefsEditor.commit();
            }
        });
        // The ad loads asynchronously into fl_adplaceholder. PlayPauseListener shows that
        // placeholder while the video is paused and hides it while it plays.
        loadNativeAd();
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow();
        }
        title = (TextView)findViewById(R.id.txt1);
        new OverlayController(this);
        settings = AppSettings.getInstance(this);
        final View rootView = findViewById(R.id.root_view);
        // These root-view layout params are kept so that ScaleListener can resize the root view by
        // editing them in place.
        mVideoLayoutParams = rootView.getLayoutParams();
        playerContainer = ((LinearLayout) findViewById(R.id.player));
        mRootView = ((RelativeLayout) findViewById(R.id.root_view));
        videoView = ((VodView) findViewById(R.id.vodView1));
        muteButton = ((ImageView) findViewById(R.id.mute));
        actionBar = ((LinearLayout) findViewById(R.id.actiobar));
        mPlayButton = ((ImageView) findViewById(R.id.play_btn));
        mBackButton = ((ImageView) findViewById(R.id.btn));
        mBackButton.setOnClickListener(new FinishListener(this));
        this.mProgressSeekBar = ((SeekBar) findViewById(R.id.mplayer_seekbar));
        this.mFullscreenBtn = ((ImageView) findViewById(R.id.fullscreenbtn));
        this.mFFBtn = ((ImageView) findViewById(R.id.forword_btn));
        this.mREWBtn = ((ImageView) findViewById(R.id.backword_btn));
        this.mTxtCurrentPosition = ((TextView) findViewById(R.id.mplayer_curpos));
        this.mTxtMaxPosition = ((TextView) findViewById(R.id.mplayer_maxpos ));
        this.mediaTimeUtils = new MediaTimeUtils();
        this.mProgressSeekBar.setOnSeekBarChangeListener(this);
        playerContainer = ((LinearLayout) findViewById(R.id.player));
        ImageView settingButton = ((ImageView) findViewById(R.id.setting));
        // Opens this video in the popup; onActivityResult answers the permission request.
        findViewById(R.id.popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On API 23 and above, without overlay permission, the system settings page for
                // this package is opened instead of the popup. The user must then tap the popup
                // button again after granting it, because onActivityResult does not start the
                // service.
                if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(MainActivity.this)) {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())), requestCode);
                } else {
                    startService(new Intent(MainActivity.this, DefaultService.class).putExtra("repeatCounter", repeatMode));
                }
            }
        });
        operation_volume_brightness = findViewById(R.id.operation_volume_brightness );
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Upper bound of the music stream. adjustVolume scales swipe fractions by it and clamps to
        // it.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        operation_bg  =(ImageView)findViewById(R.id.operation_bg );
        operation_percent = (ImageView)findViewById(R.id.operation_percent );
        // Detects vertical drags. ScrollListener turns drags at the screen edges into volume or
        // brightness changes.
        mGestureDetector = new GestureDetector(this, new ScrollListener());
        btnShuffle = (ImageView) findViewById(R.id.suffle_btn);
        subView = (SubtitleView) findViewById(R.id.subs_box);
        subtitleButton = (ImageView) findViewById(R.id.subtitle_btn);
        subtitleLabel = (TextView) findViewById(R.id.SubtitleTextView);
        subtitleText = (TextView) findViewById(R.id.subtitle_text);
        setFFwrdButtonListener(mFFBtn);
        setREWButtonListener(mREWBtn);
        setFullScreenButtonListener(mFullscreenBtn);
        buttonEffectRepeat(btnShuffle);
        // Initial labels only; once started, ProgressUpdater rewrites both labels every 100 ms.
        long mCurrentPos = videoView.getCurrentPosition();
        mTxtMaxPosition.setText(""
                + mediaTimeUtils.formatDuration(videoView.getDuration()));
        mTxtCurrentPosition.setText(""
                + mediaTimeUtils.formatDuration(mCurrentPos));
        hideControlsTask = new HideControlsTask(this);
        // Screen size in pixels, the bounds that ScaleListener checks a pinch size against.
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();        // deprecated
        screenHeight = display.getHeight();
        videoView.getWidth();
        videoView.getHeight();
        subtitlesAvailable = settings.isSubtitle();
        subtitlesEnabled = settings.isInternalSubtitle();
        if (subtitlesAvailable){
            subView.setVisibility(View.VISIBLE);
        }
        
        try {
        // Registers for call-state changes so a call pauses playback. Any exception during
        // registration is swallowed, so the player still opens without call handling.
        calllistener = new CallStateListener(this);
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
             telephonyManager.listen(calllistener, PhoneStateListener.LISTEN_CALL_STATE);
        
        }
        } catch (Exception e) {
        }
        subtitleButton.setOnClickListener(new SubtitleClickListener(this));
        this.mFFBtn.setOnClickListener(new ForwardListener(this));
        this.mREWBtn.setOnClickListener(new RewindListener(this));
        this.mPlayButton.setOnClickListener(new PlayPauseListener(this));
        mLockScreenButton = (ImageView) findViewById(R.id.lock);
        // Locking fixes the orientation to the current one, goes fullscreen and hides the
        // controls. Unlocking frees the orientation and brings the controls back. The icon swaps
        // between lock and unlock to match lockState.
        mLockScreenButton.setOnClickListener(new View.OnClickListener() {
           
           @Override
           public void onClick(View v) {
              if(lockState==0)
              {
                 setFullscreenOrientation(true);
                 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                 lockState=1;
                 mLockScreenButton.setImageResource(R.drawable.unlock);
                 actionBar.setVisibility(View.GONE);
                 playerContainer.setVisibility(View.GONE);
              }
              else
              {
                 setFullscreenOrientation(false);
                 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                 lockState=0;
                 mLockScreenButton.setImageResource(R.drawable.lock);
                 actionBar.setVisibility(View.VISIBLE); 
                 playerContainer.setVisibility(View.VISIBLE); 
              }
              }
        });
        
        
        mRatio = ((ImageView) findViewById(R.id.ratio));
        // First tap sizes the video view to the display's pixel width and height. The next tap
        // returns it to wrap content; ratioFlag and the icon alternate with each tap.
        mRatio.setOnClickListener(new View.OnClickListener()
        {
           @Override
           public void onClick(View v)
           {
              if (ratioFlag == 0)
              {
                 DisplayMetrics displ = new DisplayMetrics();
                 getWindowManager().getDefaultDisplay().getMetrics(displ);
                 RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
                 
                    WindowManager wm = getWindow().getWindowManager();
                    Display display1 = wm.getDefaultDisplay();
                    DisplayMetrics metricsB = new DisplayMetrics();
                    display1.getMetrics(metricsB);   
                 
                 layoutParams.width = metricsB.widthPixels;
                 layoutParams.height = metricsB.heightPixels;
                 videoView.setLayoutParams(layoutParams);
                 ratioFlag = 1;
                 mRatio.setImageResource(R.drawable.normal);
              }
              else
              {
                 DisplayMetrics display = new DisplayMetrics();
                 getWindowManager().getDefaultDisplay().getMetrics(display);
                 RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
                 layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                 layoutParams.height =RelativeLayout.LayoutParams.WRAP_CONTENT;
                 videoView.setLayoutParams(layoutParams);
                 ratioFlag = 0;
                 mRatio.setImageResource(R.drawable.scretch);               
              }
              
           }
        });
        mFullscreenBtn.setOnClickListener(new FullscreenClickListener(this));
        try
        {
            // Reads the selection made in the gallery. A null path throws at contains() below and
            // is swallowed by the catch.
            currentPath = GalleryActivityNew.selectedVideoPath;
            currentIndex = GalleryAdapter.selectedPosition;
              settings.isLogFlag();
              // finish() does not return, so the rest of this block still runs. A null selectedVideoPath
              // throws inside the try, is swallowed, and leaves no video set.
              if (currentPath.contains(".mpeg")) {
                Toast.makeText(
                        getApplicationContext(),
                        "Unsupported Video Format. Pl. Select another Video",
                        Toast.LENGTH_LONG).show();
                finish();
            }
            // Both branches load the URI the same way. setMax here reads the duration straight
            // after setting the URI, and ProgressUpdater sets the max again on every tick.
            if (settings.isLogFlag()) {
                Uri videoUri = Uri.parse(currentPath);
                new File(currentPath);
               videoView.setVideoURI(videoUri);
               mProgressSeekBar.setProgress(0); 
               mProgressSeekBar.setMax(videoView.getDuration());
            }
           else {
                  Uri videoUri = Uri.parse(currentPath);
                  new File(currentPath);
                  videoView.setVideoURI(videoUri);
                  mProgressSeekBar.setProgress(0); 
                  mProgressSeekBar.setMax(videoView.getDuration());
               } 
        }
        catch (Exception e)
        {
        }
        // The onInfo callback, which builds the subtitle track list, is registered only on API 17
        // and above.
        if (Build.VERSION.SDK_INT >= 17) {
            videoView.setOnInfoListener(this);
        }
        videoView.setOnPreparedListener(new PreparedListener());   
        btnShuffle.setOnClickListener(new ShuffleListener());
        
        // Every error shows a toast. With retryOnError set, the next list entry is loaded and
        // started; an index past the end throws inside the try and is ignored. Without it, the
        // activity finishes. Returning true marks the error handled, so VideoView does not fall
        // back to its own error handling.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

               @Override
               public boolean onError(MediaPlayer mp, int what, int extra) {
                  Toast.makeText(
                          getApplicationContext(),
                          "Unsupported Video Format. Pl. Select another Video",
                          Toast.LENGTH_LONG).show();
                  if(retryOnError){
                  try { 
                     currentIndex = currentIndex + 1; 
                     currentUri = GalleryAdapter.videoList.get(currentIndex).text;
                 currentPath = currentUri;
                 Uri videoUri = Uri.parse(currentUri);
                 if(settings.isLogFlag()){
                        videoView.setVideoURI(videoUri);
                        mProgressSeekBar.setProgress(0); 
                        mProgressSeekBar.setMax(videoView.getDuration());
                     }
                     else {
                      videoView.setVideoURI(videoUri);
                      mProgressSeekBar.setProgress(0); 
                      mProgressSeekBar.setMax(videoView.getDuration());
                   } 
                   if(settings.isLogFlag()) 
                      videoView.start();
                     else 
                        videoView.start();
                        startProgressUpdater();
               } catch (Exception e) {
               }
                  }
                  else
                     finish();
                  return true;
               }
        });
        
        // In list mode, the entry after the current one is skipped when getEnabled() is true.
        // Example: list size 5, currentIndex 3, entry 4 flagged: 3 < 3 fails, so playback wraps to
        // 0. The last entry also wraps to 0. Mode 1 replays the same index. Mode 0 only resets the
        // play icon.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

          @Override
          public void onCompletion(MediaPlayer mp) {
                  if (repeatMode == 2) {
                     if (currentIndex < GalleryAdapter.videoList.size() - 1) {
                        Log.e("GridViewAds", "flag=="
                                 + GalleryAdapter.videoList
                                 .get(currentIndex + 1)
                                 .getEnabled()
                                 + "and position=="
                                 + currentIndex + "1");
                        // Entries flagged this way are skipped in list repeat mode.
                        if (!GalleryAdapter.videoList
                                 .get(currentIndex + 1)
                                 .getEnabled()) 
                        playVideoAt(currentIndex + 1);
                        else{
                           if(currentIndex < GalleryAdapter.videoList.size() - 2)
                           playVideoAt(currentIndex + 2);
                           else
                              playVideoAt(0);
                        }
                     }
                     else
                        playVideoAt(0); 
                  }
                  else if (repeatMode == 1) {
                      playVideoAt(currentIndex);
                   }
                  else {
                     mPlayButton.setImageResource(R.drawable.play);    
                   }
                 }
        });
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
                mTapGestureDetector = new GestureDetector(this, new TapGestureListener());
                // Every event goes to the tap, scale and scroll detectors in turn. Returning true
                // keeps the rest of each gesture coming to this view. ACTION_UP ends a swipe: it
                // hides the overlay and clears the volume and brightness baselines.
                mRootView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mTapGestureDetector.onTouchEvent(event);
                mScaleGestureDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);
                if (event.getAction() ==  MotionEvent.ACTION_DOWN ){
                    touchDownTime = System.currentTimeMillis();
                }
                else if (event.getAction() ==  MotionEvent.ACTION_UP) {
                    if (System.currentTimeMillis() - touchDownTime < (1000/2)){
                    }
                    hideVolumeOverlay(); 
                }               
                return true;
            }
        });
        // A subclass of PreparedListener, so the subtitles set up there still load.
        videoView.setOnPreparedListener(new PreparedListener() {

           @Override
           public void onPrepared(MediaPlayer mp) {
              super.onPrepared(mp);
              mProgressSeekBar.setProgress(mp.getCurrentPosition());
           }
        });
        // Each click installs a prepared listener that keeps the prepared MediaPlayer, which
        // TrackDialogListener later uses to select tracks. Muting saves the current stream volume
        // and sets it to 0. Unmuting restores the saved value, not the maximum.
        muteButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
             videoView.setOnPreparedListener(new PreparedListener() {

                @Override
                public void onPrepared(MediaPlayer preparedPlayer) {
                   super.onPrepared(preparedPlayer);
                   mediaPlayer = preparedPlayer;
                }
             });
             if (muted == 0) {
                muted = 1;
                volumeBeforeMute = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                muteButton.setImageResource(R.drawable.volumeoff);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
             } else {
                muted = 0;
                muteButton.setImageResource(R.drawable.volomeon);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeMute, 0);
             }
          }
       });
    }

    /**
     * Releases the native ad, stops the ProgressUpdater loop and unregisters the call listener
     * before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        progressHandler.removeCallbacks(mRunnable);
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            telephonyManager.listen(calllistener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * Posts mRunnable after 100 ms. From then on, ProgressUpdater keeps reposting itself until
     * onDestroy removes it.
     */
    public void startProgressUpdater() {
      progressHandler.postDelayed(mRunnable, 100L);
   }

   /**
    * Pausing shows the play icon plus the ad placeholder and its close button. Playing hides them
    * and shows the pause icon. The progress loop is posted on every click, before the state check.
    */
   class PlayPauseListener implements View.OnClickListener {
        PlayPauseListener(MainActivity activity)
        {
        }
        
        @Override
        public void onClick(View v) {
          startProgressUpdater();
          if ( videoView.isPlaying()) {
             mPlayButton.setImageResource(R.drawable.tab_play);
             videoView.pause();
             fl_adplaceholder.setVisibility(View.VISIBLE);
             quit.setVisibility(View.VISIBLE);
          } else {
             try {
               fl_adplaceholder.setVisibility(View.GONE);
               quit.setVisibility(View.GONE);
                  mPlayButton.setImageResource(R.drawable.tab_pos);
                  videoView.start();
          } catch (Exception e) {
          }
          }
       }
    }
   
    /**
     * Gives visual feedback on press and release. Returning false lets the click listener still
     * receive the tap.
     */
    private void setREWButtonListener(final View v){
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.tab_bck_blue);
                        touchState = 5;
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.tab_bckd);
                        break;
                    default:
                        return false;
                }
                v.invalidate();
                return false;
            }
        });
    }
    
    /**
     * Only records touchState on press. Returning false leaves the click to
     * FullscreenClickListener.
     */
    private void setFullScreenButtonListener(final View v){
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:  
                        touchState = 5;
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        return false;
                }
                v.invalidate();
                return false;
            }
        });
    }
    
    class FinishListener implements View.OnClickListener {
      final MainActivity activity;

      FinishListener(MainActivity activity) {
         this.activity = activity;
      }

      @Override
      public void onClick(View view) {
         activity.finish();
      }
   }

    /**
     * Only drags that start in the outer fifths of the screen act. The fraction is the upward
     * distance divided by the screen height. Example: height 2000, start y 1500, current y 700
     * gives (1500 - 700) / 2000 = 0.4, and a downward drag gives a negative fraction.
     */
    private class ScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float startX = e1.getX(), startY = e1.getY();
            int currentY = (int) e2.getRawY();
            Display disp = getWindowManager().getDefaultDisplay();
            int windowWidth = disp.getWidth();
            int windowHeight = disp.getHeight();
            // Right fifth of the screen changes the volume, left fifth the brightness.
            if (startX > windowWidth * 4.0 / 5)
                adjustVolume((startY - currentY) / windowHeight);
            else if (startX < windowWidth / 5.0)
                adjustBrightness((startY - currentY) / windowHeight);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * A single confirmed tap shows or hides the controls and restarts the 5 s auto-hide timer.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            mHandler.removeCallbacks(hideControlsTask);
            mHandler.postDelayed(hideControlsTask, 5000L);
            toggleControls();
            return true;
        }
    }

    /**
     * mWidth and mHeight hold the running size of the current pinch. onScaleBegin resets them, so
     * pinches do not add up.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        private int mHeight;
        private int mWidth;

        /**
         * Each pinch starts from the video's size. A scaled size is stored and applied to the root
         * view only when it is wider than the screen and shorter than it.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: a 1080 px wide video and a factor of 1.2 give 1296 px.
            mWidth = (int) (mWidth * detector.getScaleFactor());
            Log.println(Log.ASSERT, "mW", "" + mWidth);
            mHeight = (int) (mHeight * detector.getScaleFactor());
            Log.println(Log.ASSERT, "mH", "" + mHeight);
            if (mWidth > screenWidth && mHeight < screenHeight) {
                mVideoLayoutParams.width = mWidth;
                mVideoLayoutParams.height = mHeight;
                mRootView.setLayoutParams(mVideoLayoutParams);
            } else if (fullscreenFlag && mWidth > screenWidth && mHeight < screenHeight) {
                mVideoLayoutParams.width = mWidth;
                mVideoLayoutParams.height = mHeight;
            }
            return true;
        }

        /**
         * Starts each pinch from the video view's current on-screen size.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mWidth = videoView.getWidth();
            mHeight = videoView.getHeight();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

   /**
    * Jumps forward by seekForwardMs, stopping at the end. Example: position 58000, duration 60000:
    * 63000 > 60000, so it seeks to 60000.
    */
   class ForwardListener implements View.OnClickListener {
        final MainActivity activity;

        ForwardListener(MainActivity activity) {
      this.activity = activity;
   }

        @Override
        public void onClick(View view) {
            int currentPosition = videoView.getCurrentPosition();
            if(currentPosition + this.activity.seekForwardMs <= videoView.getDuration()){
                this.activity.touchState = 2;
                videoView.seekTo(currentPosition + this.activity.seekForwardMs);
            }else{
                videoView.seekTo(videoView.getDuration());
            }
        }
    }
   
   /**
    * Steps the repeat mode on each click and redraws the button to match.
    */
   class ShuffleListener implements View.OnClickListener {
        
      @Override
      public void onClick(View view) {
         cycleRepeatMode();
         updateRepeatIcon();
      }
   }
    
    public void buttonEffectRepeat(View button){
       button.setOnTouchListener(new RepeatTouchListener());
     }
    
    /**
     * Picks the icon for modes 0, 1 and 2. Any other value leaves the icon as it is.
     */
    private void updateRepeatIcon() {
      if (repeatMode == 0)
         btnShuffle.setBackgroundResource(R.drawable.pause_one_white);
      else if (repeatMode == 1)
         btnShuffle.setBackgroundResource(R.drawable.reapeat_one_white);
      else if (repeatMode == 2)
         btnShuffle.setBackgroundResource(R.drawable.reapeat_list_white);
      else
         return;

   }
    
   /**
    * Same press feedback as the rewind button, with forward artwork. Returning false lets the
    * click through.
    */
   private void setFFwrdButtonListener(final View v){
       v.setOnTouchListener(new View.OnTouchListener() {
           @Override
           public boolean onTouch(View view, MotionEvent event) {
               switch(event.getAction()){
                   case MotionEvent.ACTION_DOWN:
                       v.setBackgroundResource(R.drawable.tab_frwd_blue);
                       touchState = 5;
                       break;
                   case MotionEvent.ACTION_UP:
                       v.setBackgroundResource(R.drawable.tab_frd);
                       break;
                   default:
                       return false;
               }
               v.invalidate();
               return false;
           }
       });
   }
   
    /**
     * Jumps back by seekBackMs, stopping at 0. Example: position 3000 gives 3000 - 5000 < 0, so it
     * seeks to 0.
     */
    class RewindListener implements View.OnClickListener {

      RewindListener(MainActivity activity) {
      }

        @Override
        public void onClick(View view) {
            int currentPosition = videoView.getCurrentPosition();
            if(currentPosition - seekBackMs >= 0){
                videoView.seekTo(currentPosition - seekBackMs);
                seekDirection = 3;    
            }else{
                videoView.seekTo(0);
            }
        }
    }

    /**
     * Posted 5 s after onStart and after each single tap. It only hides: it acts when the controls
     * are shown, so a late run never brings them back.
     */
    class HideControlsTask implements Runnable {
        final MainActivity activity;

        HideControlsTask(MainActivity activity){
            this.activity = activity;
        }

        @Override
        public void run(){
            if (activity.playerContainer.isShown())
                activity.toggleControls();
        }
    }

    /**
     * A ringing or off-hook call pauses a playing video and sets wasPlayingBeforeCall to 1; only
     * ringing also switches the icon. A return to idle restarts playback when the flag is 1. The
     * flag is not reset here.
     */
    class CallStateListener extends PhoneStateListener {
        final MainActivity activity;

        CallStateListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCallStateChanged(int callState, String incomingNumber) {
            if (callState == TelephonyManager.CALL_STATE_RINGING) {
                if (videoView != null && videoView.isPlaying()) {
                    activity.wasPlayingBeforeCall = 1;
                    videoView.pause();
                    activity.mPlayButton.setImageResource(R.drawable.tab_play);
                }
            } else if (callState != TelephonyManager.CALL_STATE_IDLE) {
                if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (videoView != null && videoView.isPlaying()) {
                        activity.wasPlayingBeforeCall = 1;
                        videoView.pause();
                    }
                }
            } else if (activity.wasPlayingBeforeCall == 1) {
                videoView.start();
                activity.mPlayButton.setImageResource(R.drawable.tab_pos_blue);
            }
            super.onCallStateChanged(callState, incomingNumber);
        }
    }

    /**
     * Cycles 0 → 1 → 2 → 0. Any other value is left unchanged.
     */
    private void cycleRepeatMode() {
      if (repeatMode == 0)
         repeatMode = 1;
      else if (repeatMode == 1)
         repeatMode = 2;
      else if (repeatMode == 2)
         repeatMode = 0;
      Log.e("DefaultServ", "repeatCounter==" + repeatMode);
   }
    
      /**
       * Each run copies duration and position into the seek bar and labels, then reposts itself
       * after 100 ms. Because these updates are not from the user, onProgressChanged ignores them.
       */
      class ProgressUpdater implements Runnable {
        final MainActivity activity;
        ProgressUpdater (MainActivity activity){
           this.activity = activity;
        }

        @Override
        public void run() {
            activity.mProgressSeekBar.setMax(videoView.getDuration());
            activity.mProgressSeekBar.setProgress(videoView.getCurrentPosition());
            long mCurrentPos = videoView.getCurrentPosition();
            activity.mTxtMaxPosition.setText(""
                    + activity.mediaTimeUtils.formatDuration(videoView
                            .getDuration()));
            activity.mTxtCurrentPosition.setText(""
                    + activity.mediaTimeUtils.formatDuration(mCurrentPos));
           activity.progressHandler.postDelayed(this, 100L);
        }
     }
   
    /**
     * Runs only after a call pause. It seeks to the position saved in onPause and plays, then sets
     * the flag to 2 so a later resume does not repeat it.
     */
    @Override
    protected void onResume() {
       if(wasPlayingBeforeCall == 1){
          wasPlayingBeforeCall =2;
          videoView.seekTo(savedPosition);
          videoView.start();
          mPlayButton.setImageResource(R.drawable.tab_pos_blue);
       }
       super.onResume();
    }
   
    /**
     * Stores the playback position under "Position". When PlayAudioService.state is 40, it also
     * starts the video and sets the state to 50.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
       
       super.onSaveInstanceState(savedInstanceState);
       savedInstanceState.putInt("Position", videoView.getCurrentPosition());
       
       if(PlayAudioService.state == 40)
       {
          videoView.start();
          PlayAudioService.state =50;   
       }
    }
   
   /**
    * Seeks to the saved position and plays. Any failure, such as a view with nothing loaded, is
    * ignored.
    */
   @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
       super.onRestoreInstanceState(savedInstanceState);
       try {
          restoredPosition = savedInstanceState.getInt("Position");
          videoView.seekTo(restoredPosition);
          videoView.start(); 
       } catch (Exception e) {
       }

    }
   
    /**
     * Schedules auto-hide in 5 s. With service state 40, it takes the service's path, index and
     * position, plays them here, then stops and releases the service's player and the service.
     * With any other state, it first tears down the service when state is 100, then reloads the
     * gallery selection and shows the file name after the last "/" as the title. Example:
     * "/storage/Movies/clip.mp4" gives "clip.mp4". The repeat icon is refreshed in every case.
     */
    @Override
    protected void onStart() {
       super.onStart();    
      
       try {
          mHandler.postDelayed(hideControlsTask, 5000L);
       } catch (Exception e) {
       }
       Log.e("on appopen", "on appopen PlayAudioService.flag_open_video="+PlayAudioService.state);
      if(PlayAudioService.state == 40)
       {
       try {
          PlayAudioService.state=50;         
          currentIndex = PlayAudioService.currentIndex;
          
          // Position is read before the service's player is released below, so the hand-off
          // resumes at the same point.
          int servicePosition = PlayAudioService.mediaPlayer.getCurrentPosition();
          currentPath = PlayAudioService.currentPath;
          videoView.setVideoPath((Uri.parse(currentPath)).toString() );
          videoView.seekTo(servicePosition);
          videoView.start();
          mPlayButton.setImageResource(R.drawable.tab_pos_blue);
          startProgressUpdater();
          
          PlayAudioService.mediaPlayer.pause();
          PlayAudioService.mediaPlayer.stop();
          PlayAudioService.mediaPlayer.release();  
          this.stopService(new Intent(this, PlayAudioService.class));
       } catch (Exception e) {
       }
       }
      else {
         Log.e("MainActivity", " mVodView.start() else else");
      try {
      if(PlayAudioService.state == 100)
      {
         if(PlayAudioService.mediaPlayer!=null)
         {
            if (PlayAudioService.mediaPlayer.isPlaying())
             {
                PlayAudioService.mediaPlayer.pause();
             }
             PlayAudioService.mediaPlayer.stop();
             PlayAudioService.mediaPlayer.release();
            if(PlayAudioService.instance!=null && PlayAudioService.instance.notificationManager!=null)
            {
               PlayAudioService.instance.cancelNotification();
            }    
         }
         this.stopService(new Intent(this, PlayAudioService.class));
      }
      
      PlayAudioService.state = 50;
       currentIndex = GalleryAdapter.selectedPosition;
       currentPath = GalleryActivityNew.selectedVideoPath;
       videoView.setVideoURI(Uri.parse(currentPath));
       title.setText(currentPath.substring(currentPath.lastIndexOf("/")+1));
       videoView.start();
       mPlayButton.setImageResource(R.drawable.tab_pos_blue); 
       startProgressUpdater();
      } catch (Exception e) {
      }
      
      }
      updateRepeatIcon();
    }
   
    /**
     * Redraws the icon for the current mode on press and release, so the touch does not leave
     * other artwork on the button. Modes other than 0 and 2 get the repeat-one icon. Returning
     * false lets ShuffleListener then cycle the mode.
     */
    class RepeatTouchListener implements View.OnTouchListener {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
           switch (event.getAction()) {
           case MotionEvent.ACTION_DOWN:
           case MotionEvent.ACTION_UP:
                 if (repeatMode == 0) {
                     btnShuffle.setBackgroundResource(R.drawable.pause_one_white);
                 } else if (repeatMode == 2) {
                     btnShuffle.setBackgroundResource(R.drawable.reapeat_list_white);
                 } else {
                     btnShuffle.setBackgroundResource(R.drawable.reapeat_one_white);
                 }
                 break;
              }
           return false;
        }
     }
    
    /**
     * Lists trackNames and checks the entry for selectedTrack using the same offset mapping.
     * Example: selectedTrack 2 and offset 2 give position 2 - 1 = 1. The list is the one built by
     * the last onInfo call.
     */
    @SuppressLint("InlinedApi")
    protected void showSubtitleDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));
        builder.setTitle("Subtitle track");
        String[] trackNameArray = new String[trackNames.size()];
        trackNames.toArray(trackNameArray);
        builder.setSingleChoiceItems(trackNameArray, selectedTrack - (subtitleTrackOffset - 1),
        new TrackDialogListener());
        
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();

    }
    
    /**
     * Detaches the SubtitleView from the player and saves the position if a call paused playback.
     * It finishes the activity when any of the gallery counters holds one of the listed values. A
     * playing video is paused and shows the play icon.
     */
    @Override
    protected void onPause() {
        if (subtitlesAvailable&&subView != null){
            subView.setPlayer(null);
        }
       super.onPause();
       
       if(wasPlayingBeforeCall == 1){
          savedPosition = videoView.getCurrentPosition();
       }
       if(GalleryActivityNew.spareCounterZ == 100 || GalleryActivityNew.spareCounterA0 == 250 || GalleryActivityNew.spareCounterB0 == 300 || GalleryActivityNew.spareCounterB0 == 400){
          finish();
       }
       else{
          settings.isLockscreenActivity();
          settings.isLogFlag();
       }
       
       if(videoView.isPlaying()){
             videoView.pause();
          mPlayButton.setImageResource(R.drawable.tab_play);
       }
    }
    
    /**
     * Only reports a refusal: a toast appears if the overlay permission is still missing after the
     * settings screen for requestCode.
     */
    @Override
    protected void onActivityResult(int requestValue, int resultCode, Intent data)
    {
       if (requestValue == requestCode && Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this))
       {
          Toast.makeText(this, "Popup mode cannot be used without this Permission", Toast.LENGTH_LONG).show();
       }
    }

   /**
    * On either orientation, the action bar is redrawn. Other orientation values fall through the
    * switch with no effect.
    */
   @Override
   @TargetApi(11)
   public void onConfigurationChanged(final Configuration conf){
       super.onConfigurationChanged(conf);
       switch (conf.orientation){
           case Configuration.ORIENTATION_LANDSCAPE:
           case Configuration.ORIENTATION_PORTRAIT:
               try {
                  actionBar.invalidate();
            } catch (Exception e) {
            }
       }
   }
   
    /**
     * Cancels the pending auto-hide first. Without background playing, it detaches the subtitles
     * and does a normal back with a slide animation. With background playing, it starts
     * PlayAudioService in the foreground with the current index, then finishes; the existing
     * comment covers the audio. Any exception ends the method quietly.
     */
    @Override
    public void onBackPressed()
    {  
       try {
          mHandler.removeCallbacks(hideControlsTask);   
       } catch (Exception e) {
       }
       try {
         if(!settings.isBackgroundPlaying()){
             if (subView != null){
                 subView.setPlayer(null);
             }
             super.onBackPressed();
            
             overridePendingTransition(R.anim.slide_in_right,
                  R.anim.slide_out_left);
         }
        
         else{
             try {
                if (subView != null){
                      subView.setPlayer(null);
             }
             playerActive = false;
             // The audio goes on in PlayAudioService, from the video's position.
             startService(new Intent(this, PlayAudioService.class)
                     .setAction("com.com.appzcloud.customnotification.action.startforeground")
                     .putExtra("currentSongIndex", currentIndex));
            
            finish();
            
            overridePendingTransition(R.anim.slide_in_right,
                  R.anim.slide_out_left);
             } catch (Exception e) {
            }
          
         }
      } catch (Exception e) {
         return;
      }
    }

    /**
     * Has no effect while the screen is locked. Otherwise, it hides or shows the lock button, the
     * bottom controls and the action bar together, switching the window's fullscreen flag to
     * match.
     */
    public void toggleControls(){
       if (lockState == 0)
       {
        if (playerContainer.isShown()){
            mLockScreenButton.setVisibility(View.GONE);
            playerContainer.setVisibility(View.GONE);
            actionBar.setVisibility(View.GONE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            mLockScreenButton.setVisibility(View.VISIBLE);   
            playerContainer.setVisibility(View.VISIBLE);
            actionBar.setVisibility(View.VISIBLE);
            playerContainer.invalidate();
            actionBar.invalidate();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
       }
    }    
    
    /**
     * The index must be valid for GalleryAdapter.videoList. It updates currentUri, currentPath and
     * currentIndex before loading, so later completions and errors count from the new entry. The
     * title text is not changed here.
     */
    private void playVideoAt(int index) {
        currentUri = GalleryAdapter.videoList.get(index).text;
        currentPath = currentUri;
        currentIndex = index;
        videoView.setVideoURI(Uri.parse(currentPath));
        mProgressSeekBar.setProgress(0);
        mProgressSeekBar.setMax(videoView.getDuration());
        videoView.start();
        startProgressUpdater();
        mPlayButton.setImageResource(R.drawable.tab_pos_blue);
    }
    
    @Override
   public void onCompletion(MediaPlayer mp)
    {
       // Completion is handled by the listener set on the video view.
    }
    
    /**
     * Sets up subtitles when the player is ready. With internal subtitles on API 16 and above,
     * timed text goes to subtitleLabel. With external subtitles, the .srt next to the video goes
     * to the SubtitleView. It also records the video's pixel size. Subclasses call super so these
     * steps still run.
     */
    public class PreparedListener
            implements MediaPlayer.OnPreparedListener
    {  
      @Override
      public void onPrepared(MediaPlayer player)
        {
            if (subtitlesEnabled && Build.VERSION.SDK_INT >= 16){
                player.setOnTimedTextListener(new TimedTextListener());
            }
           
                if (subtitlesAvailable){
                    if (currentPath != null){
                        subView.setPlayer(player);
                        subView.setSubtitleSource(subtitlePathFor(currentPath), "/x-subrip");
                    }
                }

            videoWidth = player.getVideoWidth();
            settings.isLogFlag();
            videoHeight = player.getVideoHeight();
            settings.isLogFlag();
     }

        /**
         * Shows each timed-text cue in subtitleLabel, and clears the label when a cue has no text.
         * A null cue is ignored, which leaves the previous text on screen.
         */
        class TimedTextListener implements MediaPlayer.OnTimedTextListener{

            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                if (text == null) return;
                if (text.getText() != null){
                    subtitleLabel.setText(text.getText());
                }else{
                    subtitleLabel.setText("");
                }
            }
        }
    }
   
		/**
		 * Opens the subtitle track dialog when the subtitle button is tapped.
		 */
		class SubtitleClickListener implements View.OnClickListener {
			final MainActivity activity;

			SubtitleClickListener(MainActivity activity) {
				this.activity = activity;
			}

			@Override
			public void onClick(View view) {
				activity.showSubtitleDialog();
			}
		}

    /**
     * Every touch reaches TouchHandler first, even touches a child view will consume, and then
     * goes through normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        touchHelper.handleEvent(event);
        return super.dispatchTouchEvent(event);
    }
   
    /**
     * Position 0, "Disable", hides subtitleLabel. Any other position maps to track
     * subtitleTrackOffset - 1 + which and selects it on mediaPlayer, which onInfo or the mute
     * click's prepared listener must have set. selectedTrack stores that absolute index, so the
     * dialog can check the entry again next time.
     */
    class TrackDialogListener implements DialogInterface.OnClickListener {
        final MainActivity activity;

        TrackDialogListener() {
           this.activity = MainActivity.this;
        }

        @Override
        @SuppressLint({"NewApi", "WrongConstant"})
        public void onClick(DialogInterface dialog,
                int which){
            this.activity.selectedTrack = 
                    this.activity.subtitleTrackOffset - 1 + which;
            if (which == 0){
                this.activity.subtitleLabel.setVisibility(View.GONE);
            }else{
                this.activity.subtitleLabel.setVisibility(View.VISIBLE);
                this.activity.mediaPlayer.selectTrack(this.activity.subtitleTrackOffset - 1
                                + which);
            }
            dialog.dismiss();
        }
    }    

    /**
     * Replaces everything after the last dot with ".srt". Example: "/videos/clip.mp4" gives
     * "/videos/clip.srt". A path without a dot makes lastIndexOf return -1, and substring then
     * throws StringIndexOutOfBoundsException.
     */
    protected String subtitlePathFor(String videoFile){
        String subtitlePath =
                videoFile.substring(0,videoFile.lastIndexOf(".")) + ".srt";
        return subtitlePath;
    }
    
        /**
         * TouchHandler callback. Direction 3 seeks 10 s forward and 4 seeks 10 s back, and both
         * resume playback; other values do nothing. The target is not clamped here, so it can fall
         * below 0 or beyond the duration.
         */
        @Override
        public void onSeekStep(int direction){
            switch (direction){
                // Forward
                case 3:
                    seekTarget = videoView.getCurrentPosition();
                    seekTarget = videoView.getCurrentPosition()+10000;
                    videoView.seekTo(seekTarget);
                    videoView.start();
                    break;
                // Backward
                case 4:
                    seekTarget = videoView.getCurrentPosition();
                    seekTarget = videoView.getCurrentPosition()-10000;
                    videoView.seekTo(seekTarget);
                    videoView.start();
                    break;
            }
        }

       @Override
       public void onStopTrackingTouch(SeekBar seekBar) {
       }

       /**
        * Only user drags seek. Programmatic updates from ProgressUpdater arrive with fromUser
        * false, so they cause no seek.
        */
       @Override
       public void onProgressChanged(SeekBar seekBar, int progress,
             boolean fromUser) {
          if (fromUser)
          {
           seekBar.setMax(videoView.getDuration());
           videoView.seekTo(seekBar.getProgress());
          }
       }

       @Override
       public void onStartTrackingTouch(SeekBar seekBar) {
          settings.isLogFlag();
          seekStepMs += 10000;
       }

   	/**
   	 * When locked, the current orientation is kept; the sensor variant still allows the 180° flip.
   	 * When unlocked, the not-touchable flag is cleared and orientation returns to the user's
   	 * setting (FULL_USER on API 18 and above, FULL_SENSOR before that).
   	 */
   	public void setFullscreenOrientation(boolean locked) {

		int newOrientation;
		if (locked) {
			newOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			newOrientation = Build.VERSION.SDK_INT >= 18 ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
					: ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
		}

		setRequestedOrientation(newOrientation);
	}

    /**
     * Alternates between fixed landscape and fixed portrait. Neither state lets the sensor rotate
     * the screen.
     */
    class FullscreenClickListener implements View.OnClickListener {

        FullscreenClickListener(MainActivity activity){
        }

      @Override
      public void onClick(View view) {
         if (landscapeLocked)
         {
            landscapeLocked = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
         }
         landscapeLocked = true;
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
   }

    /**
     * Called on every ACTION_UP. Resetting both baselines makes the next swipe read the current
     * volume and brightness again.
     */
    private void hideVolumeOverlay() {
        initialVolume = -1;
        initialBrightness = -1.0f;
        operation_volume_brightness.setVisibility(View.GONE);
    }

    /**
     * The overlay is placed at the left centre. The bar width is the full width scaled by value /
     * maxVolume. Example: full width 200, value 11, maximum 15 gives 200 * 11 / 15 = 146 px.
     */
    @SuppressLint("WrongViewCast")
    private void adjustVolume(float fraction) {
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)operation_volume_brightness.getLayoutParams();
      layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
      if (initialVolume == -1) {
          initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
          if (initialVolume < 0)
              initialVolume = 0;
          operation_bg.setImageResource(R.drawable.video_volumn_bg);
          operation_volume_brightness.setVisibility(View.VISIBLE);
           }
      // For maxVolume 15, start volume 5 and fraction 0.4, this gives 6 + 5 = 11. The clamp below
      // applies to the stream volume and the bar width, not to songProgressBar.
      int value = (int)(maxVolume * fraction)+initialVolume;
      if (mCurrentVolumeField == 0)
      {
      mCurrentVolumeField = value;
      }
      songProgressBar.setProgress(mCurrentVolumeField);
         songProgressBar.setProgress(value);
      mCurrentVolumeField = value;
      Log.println(Log.ASSERT, "bri", "" + value);
       if (value > maxVolume)
           value = maxVolume;
       else if (value < 0)
           value = 0;
       audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
       ViewGroup.LayoutParams lp = operation_percent.getLayoutParams();
       lp.width = findViewById(R.id.operation_full).getLayoutParams().width * value / maxVolume;
       operation_percent.setLayoutParams(lp);
    }
   
    /**
     * The overlay is placed at the right centre. The baseline comes from the window's brightness;
     * a value of 0 or below, including -1 for "use the system setting", starts at 0.5. The result
     * is kept between 0.01 and 1. Example: baseline 0.5, part 0.3 gives 0.8, a 160 px bar on a 200
     * px track, and a songProgressBar value of (int)(3.0) + 10 = 13.
     */
    @SuppressLint("WrongViewCast")
    private void adjustBrightness(float part) {
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)operation_volume_brightness.getLayoutParams();
      layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
      if (initialBrightness < 0) {
          initialBrightness = getWindow().getAttributes().screenBrightness;
          if (initialBrightness <= 0.00f){
              initialBrightness= 0.50f;
          }
          // Only a positive baseline under 0.01 reaches this check, since 0 and below were already
          // raised to 0.5.
          if (initialBrightness < 0.01f){
              initialBrightness= 0.01f;
          }
          operation_bg.setImageResource(R.drawable.video_brightness_bg);
          operation_volume_brightness.setVisibility(View.VISIBLE);
      }
      WindowManager.LayoutParams lpa = getWindow().getAttributes();
       lpa.screenBrightness = initialBrightness + part;
       if (lpa.screenBrightness > 1.0f)
           lpa.screenBrightness = 1.0f;
       else if (lpa.screenBrightness < 0.01f)
           lpa.screenBrightness = 0.01f;
   		int value = (int)(part*10)+10;

   		  if (mCurrentBrightnessField == 0)
   		  {
   		  mCurrentBrightnessField = value;
   		  }

   		  songProgressBar.setProgress(mCurrentBrightnessField);

             songProgressBar.setProgress(value);
   		  mCurrentBrightnessField = value;
   		  Log.println(Log.ASSERT, "vol", "" + value);
   		
       getWindow().setAttributes(lpa);
       ViewGroup.LayoutParams lp = operation_percent.getLayoutParams();
       lp.width = (int) (lpa.screenBrightness * findViewById(R.id.operation_full).getLayoutParams().width);
       operation_percent.setLayoutParams(lp);
       
    }

    /**
     * Runs on every info event while internal subtitles are on. It rebuilds the track list from
     * scratch, selects the first timed-text track and shows or hides the subtitle controls.
     * Example: tracks [video, audio, audio, text, text] give offset 3 at index 3, so its position
     * is 1 and it is selected; index 4 gets position 2. Returning true marks every info event
     * handled.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onInfo(MediaPlayer player, int whatInfo, int extra)
    {     
        if( subtitlesEnabled )
        {  
            mediaPlayer = player;
            final MediaPlayer.TrackInfo[] trackInfo = player.getTrackInfo();
            if (!trackNames.isEmpty()) trackNames.clear();
            
            selectedTrack = 0;
            trackNames.add(0, "Disable");
            
            subtitleTrackOffset = 0;
            //Adds subtitle tracks to an arrayList
            boolean firstPlay = true;
            for (int i = 0; i < trackInfo.length; i++) {
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO){
                    ++subtitleTrackOffset;
                }
                
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT){
                    // Inserts at the computed position rather than appending, so the position in
                    // the dialog matches the mapping in TrackDialogListener.
                    trackNames.add(i - (subtitleTrackOffset -1), 
                            "Track " 
                                + (i - (subtitleTrackOffset -1)) 
                                + " - [" + trackInfo[i].getLanguage() + "]");
                    if (firstPlay){
                        player.selectTrack(i);
                        selectedTrack = i;
                        firstPlay = false;
                    }
                }
                
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO){
                    ++subtitleTrackOffset;
                }
            }
            // firstPlay stays true when no timed-text track was found.
            if (!firstPlay){
                subtitleLabel.setVisibility(View.VISIBLE);
                subtitleButton.setVisibility(View.VISIBLE);
                subtitleText.setVisibility(View.VISIBLE);
            }else{
                subtitleLabel.setVisibility(View.GONE);
                subtitleButton.setVisibility(View.GONE);
                subtitleText.setVisibility(View.GONE);
            }
        }
        return true;
    }

    /**
     * Requests one native ad for AdConfig.adUnitId. When it loads, it replaces whatever
     * fl_adplaceholder held, and the close button hides the placeholder. A failed load shows a
     * toast with the error code and leaves the placeholder as it was.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, AdConfig.adUnitId);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
           @Override
           public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
              // Release the previously shown ad before replacing it.
              if (nativeAd != null) {
                 nativeAd.destroy();
              }
              nativeAd = unifiedNativeAd;
              UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.admob_native, null);
              populateUnifiedNativeAdView(unifiedNativeAd, adView);
              fl_adplaceholder.removeAllViews();
              fl_adplaceholder.addView(adView);
              
              quit.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                      fl_adplaceholder.setVisibility(View.GONE);
                      quit.setVisibility(View.GONE);
                  }
              });
           }

        });
        // Default video options, passed so video ads use the SDK's defaults.
        VideoOptions videoOptions = new VideoOptions.Builder()
           .build();
        NativeAdOptions.Builder adOptionsBuilder = new NativeAdOptions.Builder();
        adOptionsBuilder.setVideoOptions(videoOptions);
        builder.withNativeAdOptions(adOptionsBuilder.build());
        AdLoader adLoader = builder.withAdListener(new AdListener() {
           @Override
           public void onAdFailedToLoad(int errorCode) {
              Toast.makeText(MainActivity.this,  "Failed to load native ad: "
                      + errorCode, Toast.LENGTH_SHORT).show();
           }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }
    
    /**
     * Populates a {@link UnifiedNativeAdView} object with data from a given
     * {@link UnifiedNativeAd}.
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView          the view to be populated
     */
    private void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
       adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
       
       // Set other ad assets.
       adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
       adView.setBodyView(adView.findViewById(R.id.ad_body));
       adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
       // All asset views are registered before setNativeAd below, which ties the ad to these
       // views.
       adView.setIconView(adView.findViewById(R.id.ad_app_icon));
       
       ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
       
       // Optional assets are hidden when the ad does not provide them.
       if (nativeAd.getBody() == null) {
          // A missing body or call to action turns INVISIBLE and keeps its space in the layout. A
          // missing icon is GONE and collapses.
          adView.getBodyView().setVisibility(View.INVISIBLE);
       } else {
          adView.getBodyView().setVisibility(View.VISIBLE);
          ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
       }
       
       if (nativeAd.getCallToAction() == null) {
          adView.getCallToActionView().setVisibility(View.INVISIBLE);
       } else {
          adView.getCallToActionView().setVisibility(View.VISIBLE);
          ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
       }
       
       if (nativeAd.getIcon() == null) {
          adView.getIconView().setVisibility(View.GONE);
       } else {
          ((ImageView) adView.getIconView()).setImageDrawable(
                  nativeAd.getIcon().getDrawable());
          adView.getIconView().setVisibility(View.VISIBLE);
       }
       
       // This method call assigns the native ad to the view.
       adView.setNativeAd(nativeAd);
   
       // Lifecycle callbacks are registered only when the ad has video content. onVideoEnd adds
       // nothing beyond the default behaviour.
       VideoController vc = nativeAd.getVideoController();
   
       if (vc.hasVideoContent()) {
           vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
              @Override
              public void onVideoEnd() {
                  super.onVideoEnd();
              }
           });
       }
    }
}
