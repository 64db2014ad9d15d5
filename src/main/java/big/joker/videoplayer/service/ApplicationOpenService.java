/*
 * Runs a floating video player as a started service: onCreate inflates a popup layout, adds it to
 * the WindowManager as an overlay, wires gesture, seek bar, button and media-player listeners, and
 * registers a call-state listener. Each onStartCommand either loads the path picked in the gallery
 * or, when launchMode is 10000, reloads the stored static path and position. Static fields carry
 * the path, position, video size, launch mode and subtitle flags from minimize to the next start;
 * minimize then hands the sound to a looping MediaPlayer or posts a notification and stops the
 * service. A Handler reposts a progress runnable every 100 ms to keep the seek bar and time labels
 * current. For fullscreen, a worker thread polls the app's background state before the new layout
 * is applied on the main thread.
 */
package big.joker.videoplayer.service;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.Gallary.config.LibrarySettings;
import big.joker.videoplayer.R;
import big.joker.videoplayer.adapter.GalleryAdapter;
import big.joker.videoplayer.playerModule.OverlayController;
import big.joker.videoplayer.playerModule.VodView;
import big.joker.videoplayer.popupVideoModule.HomeKeyCallback;
import big.joker.videoplayer.popupVideoModule.HomeKeyMonitor;
import big.joker.videoplayer.popupVideoModule.SubtitleView;
import big.joker.videoplayer.setting.AppSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own info listener, to discover subtitle tracks, and as the seek bar listener; every
 * other callback is an inner class that keeps a reference back to the service and writes its
 * fields directly.
 */
public class ApplicationOpenService extends Service implements MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Written by MinimizeClickListener and read back in createPopupView when launchMode is 10000;
     * being static, it outlives the service instance that saved it, as do the other saved subtitle
     * flags.
     */
    static int savedSelectedTrack;
    /**
     * Set in onCreate and cleared to null on close, on a playback error, and when minimize or a
     * failed background start stops the service; the fullscreen click passes it to
     * BackgroundLauncher.launchIfBackground.
     */
    public static Context instance;
    static boolean savedSubtitleEnabled;
    static boolean savedSubtitleVisible;
    /**
     * Playback position in milliseconds, saved on minimize; the restore path seeks to it and then
     * resets it to 0, and startAudioPlayback starts the background player from it.
     */
    public static int savedPosition;
    /**
     * Path of the current video, read by both notifications, the .srt lookup, the volume-button
     * reload and the background player; set to null on close and on a playback error.
     */
    public static String videoPath;
    /**
     * Set in PreparedListener from the prepared player; toggleFullscreen and the pinch listener
     * compare height with width to pick the narrow or the wide base width.
     */
    public static int videoHeight;
    public static int videoWidth;
    public static big.joker.videoplayer.setting.AppSettings settings;
    /**
     * Set true when the background player fails to start; the next restore resets it and rereads
     * the background setting, and the call listener drives the audio player only while it is
     * false.
     */
    static Boolean audioOnly = false;
    /**
     * Compared with 10000 to choose the restore path in createPopupView and onStartCommand, and
     * with 9000, which minimize sets; the restore branch of onStartCommand ends by setting it to
     * 3, so later start commands take the fresh-start branch.
     */
    public static int launchMode;
    private int selectedTrack;
    /**
     * Raw index, in the player's track list, of the selected subtitle track; onInfo and the
     * subtitle dialog turn it into a dialog row by subtracting subtitleOffset - 1.
     */
    int subtitleIndex;
    boolean subtitleEnabled;
    boolean subtitleVisible;
    /**
     * Number of audio and video tracks counted by onInfo; the subtitle dialog uses subtitleOffset
     * - 1 to move between dialog rows and raw track indexes.
     */
    int subtitleOffset;
    /**
     * Dialog rows for the subtitle picker; row 0 is always "Disable" after onInfo rebuilds the
     * list, and later rows name timed-text tracks.
     */
    ArrayList<String> subtitleTrackNames;
    /**
     * Written on the main thread and read by the fullscreen polling thread, hence volatile;
     * setting it false ends the poll loop at its next pass.
     */
    volatile Boolean threadRunning;
    /**
     * Copy of the background-playing setting; MinimizeClickListener uses it to choose between
     * playing the sound in the background and stopping the service.
     */
    boolean wasInBackground;
    boolean fullscreenMode;
    /**
     * Set only when a call pauses media that was playing, so the idle state resumes exactly what
     * the call interrupted.
     */
    boolean pausedByCall;
    private Intent galleryIntent;
    /**
     * Used as both the request code of the content intent and the notification id in
     * showNotification.
     */
    protected int notificationId;
    Notification notification;
    /**
     * Current mute state; PreparedListener clears it and ReloadPreparedListener flips or reapplies
     * it.
     */
    public boolean muted;
    String pendingVideoUrl;
    HomeKeyMonitor homeKeyMonitor;
    LibrarySettings galleryConfig;
    private View popupView;
    VodView videoView;
    ImageView minimizeButton;
    ImageView crossButton;
    RelativeLayout videoFrame;
    RelativeLayout upLayout;
    LinearLayout bottomLayout;
    ImageView playButton;
    ImageView forwardButton;
    ImageView backwardButton;
    /**
     * Shared by every resize, fit and drag path; DragTouchListener holds this same object, so any
     * change here takes effect on the next updateViewLayout call.
     */
    private WindowManager.LayoutParams layoutParams;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private WindowManager windowManager;
    ImageView shuffleButton;
    TextView currentTimeText;
    SeekBar seekBar;
    TextView maxTimeText;
    ImageView fullscreenButton;
    ImageView volumeButton;
    ImageView subtitleButton;
    ImageView appButton;
    TextView subtitleText;
    SubtitleView subtitleView;
    /**
     * Video width divided by height, set in onPrepared; every derived size uses width /
     * aspectRatio for the height or height * aspectRatio for the width.
     */
    float aspectRatio;
    /**
     * Measured once in onCreate in landscape terms; fullscreen fitting, pinch limits and drag
     * clamps all read these two values.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Set by the volume button before it reloads the source, and consumed once by
     * ReloadPreparedListener to flip the mute state.
     */
    boolean muteToggleRequested;
    /**
     * Looping player created on minimize when background play is on; the restore path stops and
     * releases it, and onDestroy releases it.
     */
    MediaPlayer audioPlayer;
    /**
     * The player whose track list is in subtitleTrackNames; onInfo rebuilds the list only when a
     * different player reports, and SubtitleTrackListener selects tracks on it.
     */
    MediaPlayer trackPlayer;
    Handler handler;
    /**
     * Worker started by FullscreenClickListener; toggleFullscreen checks whether it is alive
     * before clearing threadRunning.
     */
    Thread permissionThread;
    /**
     * Posted on handler with a 20 s delay to hide the controls; onStartCommand posts it and single
     * taps repost it, so the delay restarts after each tap.
     */
    Runnable hideControlsRunnable;
    OverlayController playerController;
    /**
     * Created in onCreate before createPopupView, which already formats the time labels with it.
     */
    MediaTimeUtils timeFormatter;
    /**
     * Built in the constructor, so it posts to the looper of the thread that creates the service;
     * it carries only progressRunnable.
     */
    private Handler controlsHandler;
    private Runnable progressRunnable;
    /**
     * Registered for call-state events in onCreate and unregistered with LISTEN_NONE in onDestroy;
     * both calls must pass this same instance.
     */
    private PhoneStateListener phoneStateListener;

    /**
     * Its callback calls toggleFullscreen unless the popup is minimized, which either leaves
     * fullscreen or cancels a pending fullscreen request; onDestroy must unregister it.
     */
    private void initHomeKeyMonitor()
    {
        this.homeKeyMonitor = new HomeKeyMonitor(this);
        this.homeKeyMonitor.setListener(new PopupCallbackListener());
        this.homeKeyMonitor.register();
    }

    /**
     * Sets plain defaults only; views and system services wait for onCreate, because a service's
     * context is attached after the constructor runs.
     */
    public ApplicationOpenService() {
        this.controlsHandler = new Handler();
        this.progressRunnable = new ProgressUpdater(this);
        this.selectedTrack = 0;
        this.subtitleIndex = 0;
        this.subtitleEnabled = false;
        this.subtitleVisible = false;
        this.subtitleOffset = 0;
        this.subtitleTrackNames = new ArrayList<String>();
        this.threadRunning = true;
        this.wasInBackground = false;
        this.fullscreenMode = false;
        this.pausedByCall = false;
        this.notificationId = 5;
        this.handler = new Handler();
        this.muted = false;
    }

    /**
     * Adds 0.5 before truncating so the result is rounded: at density 2.0, 160 dp gives 320 px,
     * and at density 1.5, 107 dp gives 160.5 + 0.5 = 161 px.
     */
    public int dpToPx(final int dp) {
        final float scale = this.getResources().getDisplayMetrics().density;
        return (int)(dp * scale + 0.5f);
    }

    /**
     * Replaces everything from the last dot with .srt, so /a/clip.mp4 gives /a/clip.srt; with no
     * dot at all, lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
     */
    protected String subtitlePathFor(final String videoFilePath) {
        final String subtitlePath = videoFilePath.substring(0, videoFilePath.lastIndexOf(".")) + ".srt";
        return subtitlePath;
    }

    /**
     * Called from onCreate, which must first set settings, timeFormatter, layoutParams and
     * windowManager, since this method reads all four while it inflates the popup, binds every
     * control and adds the view to the window.
     */
    @SuppressLint("WrongConstant")
    public void createPopupView() {
        final LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.popupView = inflater.inflate(R.layout.pop_xml, (ViewGroup)null);
        this.scaleDetector = new ScaleGestureDetector((Context)this, (ScaleGestureDetector.OnScaleGestureListener)new PinchZoomListener(this));
        this.videoView = (VodView)this.popupView.findViewById(R.id.videoView);
        this.seekBar = (SeekBar)this.popupView.findViewById(R.id.mplayer_seekbar);
        this.currentTimeText = (TextView)this.popupView.findViewById(R.id.mplayer_curpos);
        this.maxTimeText = (TextView)this.popupView.findViewById(R.id.mplayer_maxpos);
        this.shuffleButton = (ImageView)this.popupView.findViewById(R.id.suffle_btn);
        this.volumeButton = (ImageView)this.popupView.findViewById(R.id.popup_btn);
        this.playButton = (ImageView)this.popupView.findViewById(R.id.play_btn);
        this.bottomLayout = (LinearLayout)this.popupView.findViewById(R.id.bottom_layout);
        this.upLayout = (RelativeLayout)this.popupView.findViewById(R.id.up_layout);
        this.forwardButton = (ImageView)this.popupView.findViewById(R.id.forword_btn);
        this.backwardButton = (ImageView)this.popupView.findViewById(R.id.backword_btn);
        this.videoFrame = (RelativeLayout)this.popupView.findViewById(R.id.video_frame);
        this.subtitleView = (SubtitleView)this.popupView.findViewById(R.id.subs_box);
        this.subtitleText = (TextView)this.popupView.findViewById(R.id.SubtitleTextView);
        this.subtitleButton = (ImageView)this.popupView.findViewById(R.id.subtitle_btn);
        this.forwardButton.setVisibility(View.GONE);
        this.backwardButton.setVisibility(View.GONE);
        // The seek bar holds a 0 to 100 percentage, not a time; onStopTrackingTouch converts it
        // back to milliseconds.
        this.seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)this);
        this.seekBar.setProgress(0);
        this.seekBar.setMax(100);
        this.fullscreenButton = (ImageView)this.popupView.findViewById(R.id.fullscreenplayer);
        this.appButton = (ImageView)this.popupView.findViewById(R.id.app);
        // The labels are filled once here; after startProgressUpdates, ProgressUpdater keeps them
        // current.
        final long duration = this.videoView.getDuration();
        this.currentTimeText.setText("" + this.timeFormatter.formatDuration(this.videoView.getCurrentPosition()));
        this.maxTimeText.setText("" + this.timeFormatter.formatDuration(duration));

        // Must exist before onStartCommand posts it and before any single tap reposts it.
        hideControlsRunnable = new HideControlsRunnable(this);

        // A restore after minimize reuses the saved track and subtitle flags. A fresh start takes
        // them from the settings and from the gallery pick.
        if (ApplicationOpenService.launchMode == 10000) {
            selectedTrack = ApplicationOpenService.savedSelectedTrack;
            subtitleVisible = ApplicationOpenService.savedSubtitleVisible;
            subtitleEnabled = ApplicationOpenService.savedSubtitleEnabled;
        } else {
            // In the restore branch wasInBackground keeps its default of false; onStartCommand
            // rereads the setting only when audioOnly is true.
            wasInBackground = settings.isBackgroundPlayingPopup();
            subtitleVisible = settings.isSubtitle();
            selectedTrack = GalleryAdapter.selectedPosition;
            subtitleEnabled = settings.isInternalSubtitle();
        }
        // Only a true flag changes the subtitle view here; when it is false, the view keeps its
        // layout visibility.
        if (subtitleVisible == true) {
            subtitleView.setVisibility(View.VISIBLE);
        }

        this.fullscreenButton.setOnClickListener((View.OnClickListener)new FullscreenClickListener(this));
        this.videoView.setOnErrorListener((MediaPlayer.OnErrorListener)new ErrorListener(this));
        subtitleButton.setOnClickListener(new SubtitleClickListener(this));
        this.videoView.setOnCompletionListener((MediaPlayer.OnCompletionListener)new CompletionListener(this));
        this.appButton.setOnClickListener((View.OnClickListener)new OpenGalleryClickListener(this));
        this.volumeButton.setOnClickListener((View.OnClickListener)new ReloadClickListener(this));

        this.playButton.setOnClickListener((View.OnClickListener)new PlayPauseClickListener());
        this.minimizeButton = (ImageView)this.popupView.findViewById(R.id.minimize);
        this.crossButton = (ImageView)this.popupView.findViewById(R.id.cross);

        this.minimizeButton.setOnClickListener((View.OnClickListener)new MinimizeClickListener());

        this.crossButton.setOnClickListener((View.OnClickListener)new CloseClickListener());

        // Every touch on the popup goes through DragTouchListener, which first feeds both gesture
        // detectors and then moves the window.
        this.popupView.setOnTouchListener((View.OnTouchListener)new DragTouchListener());
        // Any exception from adding the overlay is swallowed, so the service goes on running even
        // when the popup was not added.
        try {
            this.windowManager.addView(this.popupView, (ViewGroup.LayoutParams)this.layoutParams);
        }
        catch (Exception ex) {}
    }

    /**
     * Builds a dialog that back and outside taps cannot close: its positive button, labelled
     * Cancel, cancels it, and its negative button calls onOpenSettings; a null title is left off.
     */
    public void showMessageDialog(final Context context, final String title, final CharSequence message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle));
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton("Cancel", new CancelClickListener());
        builder.setNegativeButton("Open Settings", new DialogInterface.OnClickListener() {
            final ApplicationOpenService service = ApplicationOpenService.this;

            @Override
            public void onClick(DialogInterface dialog, int which) {
                service.onOpenSettings();
            }
        });
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        // A service has no activity window token, so the dialog gets a system alert window type.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    public void onOpenSettings() {

    }

    /**
     * Routes the player's in-band timed text to subtitleText through TimedTextListener;
     * PreparedListener calls this only when internal subtitles are enabled.
     */
    @SuppressLint("NewApi")
    protected void attachTimedTextListener(final MediaPlayer player) {
        player.setOnTimedTextListener((MediaPlayer.OnTimedTextListener)new TimedTextListener());
    }

    @SuppressLint("WrongConstant")
    protected Notification showNotification(final int id) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Video Popup Player");
        // videoPath must be non-null here, since new File(null) throws NullPointerException.
        final File file = new File(ApplicationOpenService.videoPath);
        builder.setContentText(file.getName());
        builder.setTicker("Notification!");
        builder.setWhen(System.currentTimeMillis());
        final Intent intent = new Intent((Context)this, (Class)StartServiceAppopenservice.class);
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same
        // request code keeps its identity and takes the new extras.
        builder.setContentIntent(PendingIntent.getActivity(this, this.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        this.notification = builder.build();
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification
        // away.
        this.notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
        final NotificationManager mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(this.notificationId, this.notification);
        return this.notification;
    }

    /**
     * The service is only started, never bound, so binding returns null.
     */
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @SuppressLint("WrongConstant")
    public void onCreate() {
        super.onCreate();
        this.timeFormatter = new MediaTimeUtils();
        ApplicationOpenService.instance = this;
        settings = AppSettings.getInstance(this);
        galleryConfig = LibrarySettings.getInstance(this);
        final WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        final int orientation = this.getResources().getConfiguration().orientation;
        // In portrait the two sides are swapped, so a
        // 1080 x 1920 portrait display gives screenWidth 1920 and screenHeight 1080.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.screenWidth = wm.getDefaultDisplay().getWidth();
            this.screenHeight = wm.getDefaultDisplay().getHeight();
        }
        else {
            this.screenHeight = wm.getDefaultDisplay().getWidth();
            this.screenWidth = wm.getDefaultDisplay().getHeight();
        }
        this.playerController = new OverlayController((Context)this);
        // A wrap-content overlay that never takes key focus, so the app behind keeps keyboard
        // input, and that may extend past the screen edges; gravity 17 is Gravity.CENTER, so x and
        // y act as offsets from the screen centre.
        this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT);
        this.layoutParams.gravity = 17;
        this.windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        this.createPopupView();
        this.initHomeKeyMonitor();
        // Created after createPopupView; DragTouchListener reads this field only when a touch
        // arrives, so the late assignment still works.
        this.gestureDetector = new GestureDetector((Context)this, (GestureDetector.OnGestureListener)new PopupGestureListener(this));

        // From API 26 on, the service puts itself in the foreground with a minimal ongoing
        // notification (id 300, FLAG_ONGOING_EVENT), so background execution limits do not
        // stop it.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(R.drawable.notification);
            builder.setContentTitle("Video Popup player");
            final Notification notification = builder.build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            this.startForeground(300, notification);
        }



        // Ringing and off-hook calls pause playback through this listener, and the idle state
        // resumes it.
        phoneStateListener = new CallStateListener(this);

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        // getSystemService may return null here, and in that case call handling is skipped.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        }
    }

    /**
     * The call-state listener from onCreate, the self-reposting progress updates and the background
     * audio player go with the service.
     */
    @Override
    public void onDestroy() {
        // homeKeyMonitor is null if onCreate never reached initHomeKeyMonitor.
        if (homeKeyMonitor != null) {
            homeKeyMonitor.unregister();
        }
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // Stops the self-reposting progress loop, so that it no longer touches views after the
        // service is gone.
        this.controlsHandler.removeCallbacks(this.progressRunnable);
        if (this.audioPlayer != null) {
            this.audioPlayer.release();
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    public boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
        // The track list is built at the first info event of each player; later events keep the
        // user's choice.
        if (this.subtitleEnabled && trackPlayer != mediaPlayer) {
            trackPlayer = mediaPlayer;
            final MediaPlayer.TrackInfo[] trackInfos = mediaPlayer.getTrackInfo();
            if (!this.subtitleTrackNames.isEmpty()) {
                this.subtitleTrackNames.clear();
            }
            this.subtitleIndex = 0;
            this.subtitleTrackNames.add(0, "Disable");
            this.subtitleOffset = 0;
            boolean first = true;
            // Type 1 is video, 2 audio and 3 timed text in MediaPlayer.TrackInfo. For tracks
            // [video, audio, text, text], subtitleOffset is 2 when index 2 is reached, so the row
            // is 2 - 1 = 1, "Track 1", and track 2 is selected; index 3 becomes row 2, "Track 2".
            for (int index = 0; index < trackInfos.length; ++index) {
                if (trackInfos[index].getTrackType() == 2) {
                    ++this.subtitleOffset;
                }
                if (trackInfos[index].getTrackType() == 2) {}
                if (trackInfos[index].getTrackType() == 2) {}
                if (trackInfos[index].getTrackType() == 3) {
                    this.subtitleTrackNames.add(index - (this.subtitleOffset - 1), "Track " + (index - (this.subtitleOffset - 1)) + " - [" + trackInfos[index].getLanguage() + "]");
                    // Only the first timed-text track is selected automatically; the others just
                    // get rows for the dialog.
                    if (first) {
                        mediaPlayer.selectTrack(index);
                        this.subtitleIndex = index;
                        first = false;
                    }
                }
                if (trackInfos[index].getTrackType() == 2) {}
                if (trackInfos[index].getTrackType() == 1) {
                    ++this.subtitleOffset;
                }
            }
            // A subtitleIndex of 0 hides the subtitle text and its button; 0 is the value left
            // when the loop found no timed-text track.
            if (this.subtitleIndex != 0) {
                this.subtitleText.setVisibility(View.VISIBLE);
                this.subtitleButton.setVisibility(View.VISIBLE);
            }
            else {
                this.subtitleText.setVisibility(View.GONE);
                this.subtitleButton.setVisibility(View.GONE);
            }
        }
        // Every info event is reported as handled.
        return true;
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
    }

    @SuppressLint("NewApi")
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        try {
            // Hides the controls after 20 s; an exception, for example from a null runnable, is
            // swallowed.
            handler.postDelayed(hideControlsRunnable, 20 * 1000);
        }
        catch (Exception ex) {}
        if (Build.VERSION.SDK_INT >= 17) {
            // The info listener drives subtitle discovery in onInfo; below API 17 no track list is
            // built.
            this.videoView.setOnInfoListener((MediaPlayer.OnInfoListener)this);
        }
        try {
            // Overwrites the value chosen in createPopupView with the gallery's current position,
            // on a restore as well.
            this.selectedTrack = GalleryAdapter.selectedPosition;
        }
        catch (Exception ex2) {}
        // A start command that comes while a call pause is pending resumes the video at once.
        if (this.pausedByCall) {
            this.videoView.start();
            this.playButton.setBackgroundResource(R.drawable.pause_1);
        }
        try {
            if (ApplicationOpenService.launchMode == 10000) {
                // Here minimize kept the service alive with the popup removed and the sound
                // playing, so the popup is added back and the audio player's position becomes the
                // resume point before that player is released.
                if (this.wasInBackground) {
                    try {
                        this.windowManager.addView(this.popupView, (ViewGroup.LayoutParams)this.layoutParams);
                    }
                    catch (WindowManager.BadTokenException e3) {}
                    ApplicationOpenService.savedPosition = this.audioPlayer.getCurrentPosition();
                    this.audioPlayer.stop();
                    this.audioPlayer.release();
                    // Clears the mute state; PreparedListener sets full volume again once the
                    // reloaded source is ready.
                    if (this.muted) {
                        this.volumeButton.setBackgroundResource(R.drawable.volume_icon);
                        this.muted = false;
                    }
                    // A popup still in fullscreen is returned to its normal size.
                    if (this.fullscreenMode) {
                        this.toggleFullscreen();
                    }
                }
                this.videoView.setVideoURI(Uri.parse(ApplicationOpenService.videoPath));
                this.videoView.seekTo(ApplicationOpenService.savedPosition);
                this.playButton.setBackgroundResource(R.drawable.pause_1);
                this.videoView.start();
                // Reset after seeking so that a later start cannot reuse a stale position.
                ApplicationOpenService.savedPosition = 0;
                this.startProgressUpdates();
            }
            else {
                // On a fresh start the gallery's selection becomes the shared videoPath that
                // notifications, the subtitle lookup and reloads all read.
                this.pendingVideoUrl = GalleryActivityNew.selectedVideoPath;
                ApplicationOpenService.videoPath = this.pendingVideoUrl;
                this.videoView.setVideoURI(Uri.parse(this.pendingVideoUrl));
            }
        }
        catch (Exception ex3) {}
        try {
            if (ApplicationOpenService.launchMode == 10000) {
                // After a failed background start, the background setting is read again and the
                // flag is cleared.
                if (ApplicationOpenService.audioOnly != null) {
                    if (ApplicationOpenService.audioOnly) {
                        this.wasInBackground = settings.isBackgroundPlayingPopup();
                        ApplicationOpenService.audioOnly = false;
                    }
                }
                ApplicationOpenService.launchMode = 3;
            }
            else {
                // A fresh start begins playback and the progress loop at once, with the seek bar
                // reset to 0 of 100.
                this.videoView.start();
                this.seekBar.setProgress(0);
                this.seekBar.setMax(100);
                this.startProgressUpdates();
            }
        }
        catch (Exception e5) {}
        // Installed after every start command, and it replaces any ReloadPreparedListener that the
        // volume button set.
        this.videoView.setOnPreparedListener((MediaPlayer.OnPreparedListener)new PreparedListener());
        return START_NOT_STICKY;
    }

    /**
     * Stops the progress loop while the user drags, so the loop does not move the thumb under the
     * finger.
     */
    public void onStartTrackingTouch(final SeekBar seekBar) {
        this.controlsHandler.removeCallbacks(this.progressRunnable);
    }

    /**
     * Removes any pending update before seeking, then restarts the loop, so a single chain of
     * ProgressUpdater runs; applyPercent turns the 0 to 100 progress into a millisecond position.
     */
    public void onStopTrackingTouch(final SeekBar seekBar) {
        this.controlsHandler.removeCallbacks(this.progressRunnable);
        final int percent = seekBar.getProgress();
        final int duration = this.videoView.getDuration();
        final int newPosition = this.timeFormatter.applyPercent(percent, duration);
        this.videoView.seekTo(newPosition);
        this.startProgressUpdates();
    }

    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @SuppressLint("NewApi")
    public void toggleFullscreen() {
        if (this.fullscreenMode) {
            this.fullscreenMode = false;
            this.playerController.hide();
            this.videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            this.fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
            // Videos taller than wide get narrowWidthDp, the others wideWidthDp, and the height
            // follows the aspect ratio. For example, 320 px wide at 16:9 gives 320 / 1.78 = 180
            // px.
            if (videoHeight > videoWidth) {
                this.layoutParams.x = 0;
                this.layoutParams.y = 0;
                this.layoutParams.gravity = 17;
                this.layoutParams.width = this.dpToPx(BackgroundLauncher.narrowWidthDp);
                this.layoutParams.height = (int)(this.layoutParams.width / this.aspectRatio);
                this.videoView.setFixedSize(this.layoutParams.width, this.layoutParams.height);
                try {
                    this.windowManager.updateViewLayout(this.popupView, (ViewGroup.LayoutParams)this.layoutParams);
                }
                catch (IllegalArgumentException e) {}
            }
            else {
                this.layoutParams.x = 0;
                this.layoutParams.y = 0;
                this.layoutParams.gravity = 17;
                this.layoutParams.width = this.dpToPx(BackgroundLauncher.wideWidthDp);
                this.layoutParams.height = (int)(this.layoutParams.width / this.aspectRatio);
                this.videoView.setFixedSize(this.layoutParams.width, this.layoutParams.height);
                try {
                    this.windowManager.updateViewLayout(this.popupView, (ViewGroup.LayoutParams)this.layoutParams);
                }
                catch (IllegalArgumentException e2) {}
            }
            return;
        }
        // These are the same nine controls that FullscreenClickListener disabled and dimmed to
        // half opacity.
        this.fullscreenButton.setClickable(true);
        this.appButton.setClickable(true);
        this.minimizeButton.setClickable(true);
        this.backwardButton.setClickable(true);
        this.forwardButton.setClickable(true);
        this.playButton.setClickable(true);
        this.shuffleButton.setClickable(true);
        this.volumeButton.setClickable(true);
        this.crossButton.setClickable(true);
        this.fullscreenButton.setAlpha(1.0f);
        this.appButton.setAlpha(1.0f);
        this.minimizeButton.setAlpha(1.0f);
        this.backwardButton.setAlpha(1.0f);
        this.forwardButton.setAlpha(1.0f);
        this.playButton.setAlpha(1.0f);
        this.shuffleButton.setAlpha(1.0f);
        this.volumeButton.setAlpha(1.0f);
        this.crossButton.setAlpha(1.0f);
        // Only clears the flag; the worker reads it at the top of each loop pass.
        if (this.permissionThread != null && this.permissionThread.isAlive()) {
            this.threadRunning = false;
        }
    }

    /**
     * Treats the controls as visible only when both the top and bottom bars show; any other mix is
     * made fully visible.
     */
    public void toggleControls() {
        if (this.upLayout.isShown() && this.bottomLayout.isShown()) {
            this.upLayout.setVisibility(View.GONE);
            this.playButton.setVisibility(View.GONE);
            this.bottomLayout.setVisibility(View.GONE);
        }
        else {
            this.upLayout.setVisibility(View.VISIBLE);
            this.playButton.setVisibility(View.VISIBLE);
            this.bottomLayout.setVisibility(View.VISIBLE);
            this.playButton.invalidate();
            this.upLayout.invalidate();
            this.bottomLayout.invalidate();
        }
    }

    /**
     * Posts ProgressUpdater after 100 ms; each call adds its own chain, so the seek bar handler
     * removes the pending one before calling this.
     */
    public void startProgressUpdates() {
        this.controlsHandler.postDelayed(this.progressRunnable, 100L);
    }


    /**
     * Hides the controls only when both bars show, because toggleControls would otherwise make
     * hidden controls visible when the timeout fires.
     */
    class HideControlsRunnable implements Runnable {
        final ApplicationOpenService service;

        HideControlsRunnable(ApplicationOpenService outer) {
            this.service = outer;
        }

        @Override
        public void run() {
            if (service.upLayout.isShown() && service.bottomLayout.isShown()) {
                service.toggleControls();
            }
        }
    }


    /**
     * A single tap toggles the controls and restarts the 20 s hide timer.
     */
    private class PopupGestureListener extends GestureDetector.SimpleOnGestureListener {
        final ApplicationOpenService service;

        private PopupGestureListener(ApplicationOpenService outer) {
            this.service = outer;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return super.onDoubleTapEvent(event);
        }

        /**
         * Fires only once a tap cannot be the start of a double tap, so a double tap does not
         * toggle the controls twice.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            service.handler.removeCallbacks(service.hideControlsRunnable);
            service.handler.postDelayed(service.hideControlsRunnable, 20 * 1000);
            service.toggleControls();
            return true;
        }
    }


    /**
     * Scales from the popup's size at gesture start, multiplying a running width and height by
     * each step factor. A step is skipped when the width is at or below the base width for the
     * video's shape or when the height reaches screenWidth, so the popup stays between its normal
     * size and the screen.
     */
    private class PinchZoomListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        private int height;
        private int width;
        final ApplicationOpenService service;

        private PinchZoomListener(final ApplicationOpenService service) {
            this.service = service;
        }

        @SuppressLint("WrongConstant")
        public boolean onScale(final ScaleGestureDetector scaleGestureDetector) {
            // The running size changes even when a step is skipped, so after shrinking below the
            // floor the user must pinch back out past it before the popup grows again. For
            // example, 640 x 360 at factor 1.1 becomes 704 x 396.
            this.width = (int)(this.width * scaleGestureDetector.getScaleFactor());
            this.height = (int)(this.height * scaleGestureDetector.getScaleFactor());
            this.service.bottomLayout.setVisibility(View.GONE);
            this.service.upLayout.setVisibility(View.GONE);
            if (videoHeight > videoWidth) {
                if (this.width <= service.dpToPx(BackgroundLauncher.narrowWidthDp)) {
                    return true;
                }
                if (this.height >= this.service.screenWidth) {
                    return true;
                }
                this.service.layoutParams.width = this.width;
                this.service.layoutParams.height = this.height;
                this.service.videoView.setFixedSize(this.service.layoutParams.width, this.service.layoutParams.height);
                this.service.videoFrame.setLayoutParams((ViewGroup.LayoutParams) new RelativeLayout.LayoutParams(this.service.layoutParams.width, this.service.layoutParams.height));
            }
            else {
                if (this.width <= service.dpToPx(BackgroundLauncher.wideWidthDp)) {
                    return true;
                }
                if (this.height >= this.service.screenWidth) {
                    return true;
                }
                this.service.layoutParams.width = this.width;
                this.service.layoutParams.height = this.height;
                this.service.videoView.setFixedSize(this.service.layoutParams.width, this.service.layoutParams.height);
                this.service.videoFrame.setLayoutParams((ViewGroup.LayoutParams)new RelativeLayout.LayoutParams(this.service.layoutParams.width, this.service.layoutParams.height));
            }
            this.service.videoFrame.requestLayout();
            this.service.videoFrame.invalidate();
            // The frame, the video surface and the window all take the new size before the window
            // is laid out again.
            this.service.windowManager.updateViewLayout(this.service.popupView, (ViewGroup.LayoutParams)this.service.layoutParams);
            return true;
        }

        /**
         * Seeds the running size from the popup's measured size and hides both bars for the whole
         * gesture.
         */
        public boolean onScaleBegin(final ScaleGestureDetector scaleGestureDetector) {
            this.service.videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            this.service.bottomLayout.setVisibility(View.GONE);
            this.service.upLayout.setVisibility(View.GONE);
            this.width = this.service.popupView.getWidth();
            this.height = this.service.popupView.getHeight();
            return true;
        }

        public void onScaleEnd(final ScaleGestureDetector detector) {
        }
    }

    class TimedTextListener implements MediaPlayer.OnTimedTextListener {
        final ApplicationOpenService service;

        TimedTextListener() {
            this.service = ApplicationOpenService.this;
        }

        /**
         * A null event returns at once and leaves the current line shown; an event with no text
         * clears the line.
         */
        public void onTimedText(final MediaPlayer mp, final TimedText text) {
            if (text == null) {
                return;
            }
            String line;
            if (text.getText() != null) {
                line = text.getText();
            }
            else {
                line = "";
            }
            this.service.subtitleText.setText(line);
        }
    }

    /**
     * Closes the dialog through cancel, the same path as a back press.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {
        final ApplicationOpenService service;

        CancelClickListener() {
            this.service = ApplicationOpenService.this;
        }

        public void onClick(final DialogInterface dialog, final int which) {
            dialog.cancel();
        }
    }

    /**
     * Keyed on the static launchMode, so it reads the minimized state even from another service
     * instance.
     */
    class CallStateListener extends PhoneStateListener {
        final ApplicationOpenService service;

        CallStateListener(ApplicationOpenService outer) {
            this.service = outer;
        }

        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook pause playback, and idle starts again
            // what they paused, as pausedByCall records. While minimized (launchMode 9000),
            // the background audio player is driven instead of the video.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // Only playing media is paused, so idle does not start a video that the user had
                // paused before the call.
                if (launchMode != 9000) {
                    if (service.videoView != null && service.videoView.isPlaying()) {
                        service.pausedByCall = true;
                        service.videoView.pause();
                        service.playButton.setBackgroundResource(R.drawable.play);
                    }
                } else if (audioOnly != null && !audioOnly && service.audioPlayer != null && service.audioPlayer.isPlaying()) {
                    service.pausedByCall = true;
                    service.audioPlayer.pause();
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE && service.pausedByCall) {
                service.pausedByCall = false;
                if (launchMode != 9000) {
                    service.videoView.start();
                    service.playButton.setBackgroundResource(R.drawable.pause_1);
                } else if (audioOnly != null && !audioOnly && service.audioPlayer != null) {
                    service.audioPlayer.start();
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (launchMode != 9000) {
                    if (service.videoView != null && service.videoView.isPlaying()) {
                        service.pausedByCall = true;
                        service.playButton.setBackgroundResource(R.drawable.play);
                        service.videoView.pause();
                    }
                } else if (audioOnly != null && !audioOnly && service.audioPlayer != null && service.audioPlayer.isPlaying()) {
                    service.pausedByCall = true;
                    service.audioPlayer.pause();
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }


    /**
     * Runs on controlsHandler every 100 ms: it reads the duration and position, updates both
     * labels and sets the seek bar percent through progressPercent. It reposts itself each time,
     * so only removeCallbacks in the seek bar handlers and onDestroy stops it.
     */
    class ProgressUpdater implements Runnable {
        final ApplicationOpenService service;

        ProgressUpdater(ApplicationOpenService service) {
            this.service = service;
        }

        @Override
        public void run() {
            long duration = service.videoView.getDuration();
            long position = service.videoView.getCurrentPosition();
            service.maxTimeText.setText("" + service.timeFormatter.formatDuration(duration));
            service.currentTimeText.setText("" + service.timeFormatter.formatDuration(position));
            service.seekBar.setProgress(service.timeFormatter.progressPercent(position, duration));
            service.controlsHandler.postDelayed(this, 100L);
        }
    }


    /**
     * Saves the position, the subtitle state and launchMode 9000 in the static fields for the next
     * start, then either keeps the service alive playing the sound or posts a notification and
     * stops; any exception is swallowed.
     */
    class MinimizeClickListener implements View.OnClickListener {
        final ApplicationOpenService service;

        MinimizeClickListener() {
            this.service = ApplicationOpenService.this;
        }

        @Override
        public void onClick(View view) {
            // Cancels the hide timer so it does not fire against a popup that is about to be
            // removed.
            service.handler.removeCallbacks(service.hideControlsRunnable);
            try {
                if (service.fullscreenMode) {
                    service.playerController.hide();
                }
                ApplicationOpenService.savedPosition = service.videoView.getCurrentPosition();
                ApplicationOpenService.launchMode = 9000;
                ApplicationOpenService.savedSelectedTrack = service.selectedTrack;
                ApplicationOpenService.savedSubtitleVisible = service.subtitleVisible;
                ApplicationOpenService.savedSubtitleEnabled = service.subtitleEnabled;

                // The subtitle view lets go of the player before the popup leaves the window.
                if (service.subtitleView != null) {
                    service.subtitleView.setPlayer(null);
                }

                // With background play on, the service keeps running: the popup is removed and
                // startAudioPlayback continues from savedPosition.
                if (service.wasInBackground) {
                    service.windowManager.removeView(service.popupView);
                    service.startAudioPlayback();
                } else {
                    Toast.makeText(service.getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG).show();
                    // The tap action of this notification is the way back to the popup once the
                    // service has stopped.
                    service.showNotification(1);
                    service.windowManager.removeView(service.popupView);
                    ApplicationOpenService.instance = null;
                    service.stopSelf();
                }
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Runs each time a new source is prepared, unless the volume button has replaced it: it loads
     * subtitles, sizes the popup, resets the sound to unmuted and shows the controls.
     */
    class PreparedListener implements MediaPlayer.OnPreparedListener {
        final ApplicationOpenService service;

        PreparedListener() {
            this.service = ApplicationOpenService.this;
        }

        @Override
        @SuppressLint("WrongConstant")
        public void onPrepared(MediaPlayer mediaPlayer) {
            // In-band timed text needs API 16; it goes to subtitleText through TimedTextListener.
            if (service.subtitleEnabled && Build.VERSION.SDK_INT >= 16) {
                service.attachTimedTextListener(mediaPlayer);
            }
            // An external subtitle is a .srt file beside the video; when it is missing, the
            // subtitle view is hidden and given a null source.
            if (service.subtitleVisible && videoPath != null) {
                if (BackgroundLauncher.fileExists(service.subtitlePathFor(videoPath))) {
                    service.subtitleView.setVisibility(View.VISIBLE);
                    service.subtitleView.setPlayer(mediaPlayer);
                    service.subtitleView.setSubtitleSource(service.subtitlePathFor(videoPath), "/x-subrip");
                } else {
                    service.subtitleView.setText("");
                    service.subtitleView.setVisibility(View.GONE);
                    service.subtitleView.setPlayer(mediaPlayer);
                    service.subtitleView.setSubtitleSource(null, "/x-subrip");
                }
            }
            videoHeight = mediaPlayer.getVideoHeight();
            videoWidth = mediaPlayer.getVideoWidth();
            // For example, a 1920 x 1080 video gives 1920 / 1080 = 1.78.
            service.aspectRatio = (float) videoWidth / (float) videoHeight;
            // Fits by height first, then clamps the width: with screenHeight 1080, screenWidth
            // 1920 and a ratio of 2.4, the width 1080 x 2.4 = 2592 is too wide, so it becomes 1920
            // with a height of 1920 / 2.4 = 800.
            if (service.fullscreenMode) {
                service.layoutParams.x = 0;
                service.layoutParams.y = 0;
                service.layoutParams.gravity = 17;
                service.layoutParams.height = service.screenHeight;
                service.layoutParams.width = (int) ((float) service.layoutParams.height * service.aspectRatio);
                if (service.layoutParams.width > service.screenWidth) {
                    service.layoutParams.width = service.screenWidth;
                    service.layoutParams.height = (int) ((float) service.layoutParams.width / service.aspectRatio);
                }
                service.videoView.setFixedSize(service.layoutParams.width, service.layoutParams.height);
                service.fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
            } else {
                // The normal size uses the narrow base width for portrait videos and the wide one
                // for the others, and the height follows from the ratio.
                if (videoHeight > videoWidth) {
                    service.layoutParams.width = service.dpToPx(BackgroundLauncher.narrowWidthDp);
                } else {
                    service.layoutParams.width = service.dpToPx(BackgroundLauncher.wideWidthDp);
                }
                service.layoutParams.height = (int) ((float) service.layoutParams.width / service.aspectRatio);
                service.videoView.setFixedSize(service.layoutParams.width, service.layoutParams.height);
            }

            service.windowManager.updateViewLayout(service.popupView, (ViewGroup.LayoutParams) service.layoutParams);
            // Every prepare here resets the mute state; the volume button's reload uses its own
            // listener to keep or flip it.
            service.volumeButton.setBackgroundResource(R.drawable.volume_icon);
            mediaPlayer.setVolume(100.0f, 100.0f);
            service.muted = false;
            service.bottomLayout.setVisibility(View.VISIBLE);
            service.upLayout.setVisibility(View.VISIBLE);
        }
    }


    class CompletionListener implements MediaPlayer.OnCompletionListener {
        final ApplicationOpenService service;

        CompletionListener(ApplicationOpenService service) {
            this.service = service;
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            service.playButton.setBackgroundResource(R.drawable.play);
        }
    }


    class PlayPauseClickListener implements View.OnClickListener {
        final ApplicationOpenService service;

        PlayPauseClickListener() {
            this.service = ApplicationOpenService.this;
        }

        /**
         * The current isPlaying state decides the direction, and the icon is changed before the
         * call.
         */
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
     * Outside fullscreen it passes instance to BackgroundLauncher.launchIfBackground, disables and
     * dims all nine controls, and starts a worker that applies the fullscreen layout on the main
     * thread; in fullscreen it exits through toggleFullscreen.
     */
    class FullscreenClickListener implements View.OnClickListener {
        final ApplicationOpenService service;

        FullscreenClickListener(ApplicationOpenService service) {
            this.service = service;
        }

        @SuppressLint("NewApi")
        public void onClick(View view) {
            if (service.fullscreenMode) {
                service.toggleFullscreen();
                return;
            }
            BackgroundLauncher.launchIfBackground(instance);

            // The fullscreen button is disabled too, so it cannot start a second worker while one
            // is waiting.
            service.fullscreenButton.setClickable(false);
            service.appButton.setClickable(false);
            service.minimizeButton.setClickable(false);
            service.backwardButton.setClickable(false);
            service.forwardButton.setClickable(false);
            service.playButton.setClickable(false);
            service.shuffleButton.setClickable(false);
            service.volumeButton.setClickable(false);
            service.crossButton.setClickable(false);
            service.fullscreenButton.setAlpha(0.5f);
            service.appButton.setAlpha(0.5f);
            service.minimizeButton.setAlpha(0.5f);
            service.backwardButton.setAlpha(0.5f);
            service.forwardButton.setAlpha(0.5f);
            service.playButton.setAlpha(0.5f);
            service.shuffleButton.setAlpha(0.5f);
            service.volumeButton.setAlpha(0.5f);
            service.crossButton.setAlpha(0.5f);
            // Set before the thread starts so that its loop is entered.
            service.threadRunning = true;
            service.permissionThread = new Thread(new PermissionWaitRunnable(this));
            service.permissionThread.start();
        }

        class PermissionWaitRunnable implements Runnable {
            final FullscreenClickListener owner;

            PermissionWaitRunnable(FullscreenClickListener owner) {
                this.owner = owner;
            }

            // Polls until the app is no longer in the background, then applies the fullscreen layout.
            @Override
            public void run() {
                while (owner.service.threadRunning) {
                    try {
                        // Sleeps first, so the fullscreen layout is applied no sooner than about
                        // 100 ms after the click; an interrupt is only logged and the loop goes
                        // on.
                        Thread.sleep(100L);
                    }

                    catch(InterruptedException e){
                        e.printStackTrace();
                    }

                    if (BackgroundLauncher.isAppInBackground(owner.service.getApplicationContext())) {
                        continue;
                    }
                    // View changes must run on the main thread, so the apply step is posted to the
                    // main looper; clearing the flag and breaking end the worker after a single
                    // post.
                    new Handler(Looper.getMainLooper()).post(new FullscreenApplyRunnable(this));
                    owner.service.threadRunning = false;
                    break;
                }
            }

            /**
             * Applies the same height-first fit as PreparedListener's fullscreen branch, then
             * re-enables and undims the controls.
             */
            class FullscreenApplyRunnable implements Runnable {
                final PermissionWaitRunnable owner;

                FullscreenApplyRunnable(PermissionWaitRunnable owner) {
                    this.owner = owner;
                }

                @Override
                @SuppressLint("NewApi")
                public void run() {
                    // The flag is set first, so a click during this apply takes the exit path in
                    // FullscreenClickListener.
                    owner.owner.service.fullscreenMode = true;
                    owner.owner.service.playerController.show();
                    owner.owner.service.videoFrame.setBackgroundResource(R.color.popup_background_transparent);
                    owner.owner.service.layoutParams.x = 0;
                    owner.owner.service.layoutParams.y = 0;
                    owner.owner.service.layoutParams.gravity = 17;
                    owner.owner.service.layoutParams.height = owner.owner.service.screenHeight;
                    owner.owner.service.layoutParams.width = (int) ((float) owner.owner.service.layoutParams.height * owner.owner.service.aspectRatio);
                    if (owner.owner.service.layoutParams.width > owner.owner.service.screenWidth) {
                        owner.owner.service.layoutParams.width = owner.owner.service.screenWidth;
                        owner.owner.service.layoutParams.height = (int) ((float) owner.owner.service.layoutParams.width / owner.owner.service.aspectRatio);
                    }
                    owner.owner.service.fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                    owner.owner.service.windowManager.updateViewLayout(owner.owner.service.popupView, (ViewGroup.LayoutParams) owner.owner.service.layoutParams);
                    owner.owner.service.videoView.setFixedSize(owner.owner.service.layoutParams.width, owner.owner.service.layoutParams.height);
                    owner.owner.service.fullscreenButton.setClickable(true);
                    owner.owner.service.appButton.setClickable(true);
                    owner.owner.service.minimizeButton.setClickable(true);
                    owner.owner.service.backwardButton.setClickable(true);
                    owner.owner.service.forwardButton.setClickable(true);
                    owner.owner.service.playButton.setClickable(true);
                    owner.owner.service.shuffleButton.setClickable(true);
                    owner.owner.service.volumeButton.setClickable(true);
                    owner.owner.service.crossButton.setClickable(true);
                    owner.owner.service.fullscreenButton.setAlpha(1.0f);
                    owner.owner.service.appButton.setAlpha(1.0f);
                    owner.owner.service.minimizeButton.setAlpha(1.0f);
                    owner.owner.service.backwardButton.setAlpha(1.0f);
                    owner.owner.service.forwardButton.setAlpha(1.0f);
                    owner.owner.service.playButton.setAlpha(1.0f);
                    owner.owner.service.shuffleButton.setAlpha(1.0f);
                    owner.owner.service.volumeButton.setAlpha(1.0f);
                    owner.owner.service.crossButton.setAlpha(1.0f);
                }
            }
        }
    }


    class SubtitleClickListener implements View.OnClickListener {
        final ApplicationOpenService service;

        SubtitleClickListener(ApplicationOpenService service) {
            this.service = service;
        }

        /**
         * Opens the track picker, whose rows onInfo built.
         */
        public void onClick(View view) {
            service.showSubtitleDialog();
        }
    }

    /**
     * The checked row is subtitleIndex - (subtitleOffset - 1): with index 2 and offset 2, row 1 is
     * checked; with index 0 and offset 2 it is -1, which checks no row. The dialog uses the same
     * system alert window type as showMessageDialog.
     */
    protected void showSubtitleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle("Subtitle track");
        String[] tracksArray = new String[subtitleTrackNames.size()];
        subtitleTrackNames.toArray(tracksArray);
        builder.setSingleChoiceItems(tracksArray, subtitleIndex - (subtitleOffset - 1), new SubtitleTrackListener());
        Dialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    /**
     * The inverse of the dialog mapping: with offset 2, row 2 selects raw track 3. Row 0 hides the
     * text but leaves the last track selected on trackPlayer.
     */
    class SubtitleTrackListener implements DialogInterface.OnClickListener {
        final ApplicationOpenService service;

        SubtitleTrackListener() {
            this.service = ApplicationOpenService.this;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            service.subtitleIndex = (service.subtitleOffset - 1) + which;
            if (which == 0) {
                service.subtitleText.setVisibility(View.GONE);
            } else {
                service.subtitleText.setVisibility(View.VISIBLE);
                service.trackPlayer.selectTrack((service.subtitleOffset - 1) + which);
            }
            dialog.dismiss();
        }
    }



    class ErrorListener implements MediaPlayer.OnErrorListener {
        final ApplicationOpenService service;

        ErrorListener(ApplicationOpenService service) {
            this.service = service;
        }

        /**
         * Clears the shared path and instance, stops the service and removes the popup. Returning
         * true marks the error as handled, so the player does not also call the completion
         * listener.
         */
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Toast.makeText(service.getApplicationContext(), "Video Format Not Supported. Playing Next Video", Toast.LENGTH_LONG).show();
            ApplicationOpenService.videoPath = null;
            ApplicationOpenService.instance = null;
            service.stopSelf();
            service.windowManager.removeView(service.popupView);
            return true;
        }
    }



    class CloseClickListener implements View.OnClickListener {
        final ApplicationOpenService service;

        CloseClickListener() {
            this.service = ApplicationOpenService.this;
        }

        /**
         * A full shutdown: videoPath is cleared so nothing can restore it, the overlay is removed
         * and the service stops. Any exception, such as removeView on a view that is not attached,
         * is swallowed.
         */
        public void onClick(View view) {
            service.handler.removeCallbacks(service.hideControlsRunnable);
            try {
                if (service.fullscreenMode) {
                    service.playerController.hide();
                }
                ApplicationOpenService.videoPath = null;
                service.windowManager.removeView(service.popupView);
                ApplicationOpenService.instance = null;
                service.stopSelf();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Moves the popup by the finger's raw screen delta since touch-down, added to the window
     * offset recorded at touch-down. params is the service's own layoutParams object, which
     * onCreate set before createPopupView built this listener.
     */
    class DragTouchListener implements View.OnTouchListener {
        ApplicationOpenService service;
        double startRawX;
        double startRawY;
        double startX;
        double startY;
        WindowManager.LayoutParams params;

        DragTouchListener()
        {
            this.service = ApplicationOpenService.this;
            this.params = service.layoutParams;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {

            // Both detectors see every event, moves included, so a pinch or a tap can happen in
            // the middle of a drag.
            this.service.scaleDetector.onTouchEvent(motionEvent);
            this.service.gestureDetector.onTouchEvent(motionEvent);

            switch (motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN /*0*/:
                    this.startX = (double) this.params.x;
                    this.startY = (double) this.params.y;
                    this.startRawX = (double) motionEvent.getRawX();
                    this.startRawY = (double) motionEvent.getRawY();
                    break;
                case MotionEvent.ACTION_UP /*1*/:
                    break;
                case MotionEvent.ACTION_MOVE /*2*/:
                    // For example, a touch-down at raw (500, 800) with the offset at (0, 0),
                    // followed by a move to (560, 750), gives x = 60 and y = -50.
                    this.params.x = (int) (this.startX + ((double) motionEvent.getRawX() - this.startRawX));
                    this.params.y = (int) (this.startY + ((double) motionEvent.getRawY() - this.startRawY));
                    // Offsets are measured from the centre, so each clamp is half a screen
                    // dimension: with screenWidth 1920, y outside fullscreen stays within -960 to
                    // 960.
                    if (this.service.fullscreenMode) {
                        if (this.params.y > this.service.screenHeight / 2) {
                            this.params.y = this.service.screenHeight / 2;
                        }
                        if (this.params.y < (-this.service.screenHeight) / 2) {
                            this.params.y = (-this.service.screenHeight) / 2;
                        }
                        if (this.params.x > this.service.screenWidth / 2) {
                            this.params.x = this.service.screenWidth / 2;
                        }
                        if (this.params.x < (-this.service.screenWidth) / 2) {
                            this.params.x = (-this.service.screenWidth) / 2;
                        }
                    } else {
                        if (this.params.y > this.service.screenWidth / 2) {
                            this.params.y = this.service.screenWidth / 2;
                        }
                        if (this.params.y < (-this.service.screenWidth) / 2) {
                            this.params.y = (-this.service.screenWidth) / 2;
                        }
                        if (this.params.x > this.service.screenHeight / 2) {
                            this.params.x = this.service.screenHeight / 2;
                        }
                        if (this.params.x < (-this.service.screenHeight) / 2) {
                            this.params.x = (-this.service.screenHeight) / 2;
                        }
                    }
                    this.service.windowManager.updateViewLayout(this.service.popupView, (ViewGroup.LayoutParams) this.params);
                    break;
            }
            // Returning false lets the view's own onTouchEvent see the event as well.
            return false;
        }
    }


    class OpenGalleryClickListener implements View.OnClickListener {
        final ApplicationOpenService service;

        OpenGalleryClickListener(ApplicationOpenService service) {
            this.service = service;
        }

        /**
         * Below API 23, overlay permission is granted at install, so no check is made; from 23 on,
         * without Settings.canDrawOverlays the dialog is shown and nothing starts.
         */
        @SuppressLint("WrongConstant")
        public void onClick(View view) {
            if (Build.VERSION.SDK_INT < 23) {
                service.galleryIntent = new Intent(service, GalleryActivityNew.class);
            }

            else {
                if (!Settings.canDrawOverlays(service)) {
                    service.showMessageDialog(service, "Permission needed", service.getString(R.string.System_permission_dialog_message));
                    return;
                }
                service.galleryIntent = new Intent(service, GalleryActivityNew.class);
            }

            // A service has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            service.galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.galleryIntent.putExtra("flag", service.galleryConfig.getSingleValue());
            service.galleryIntent.putExtra("inputType", service.galleryConfig.getVideoValue());
            service.galleryIntent.putExtra("fullscreenmode", "popumode");
            service.startActivity(service.galleryIntent);
        }
    }


    @SuppressLint({"NewApi", "WrongConstant"})
    class PopupCallbackListener implements HomeKeyCallback {
        final ApplicationOpenService service;

        PopupCallbackListener() {
            this.service = ApplicationOpenService.this;
        }

        @Override
        public void onHomeKey() {
            if (ApplicationOpenService.launchMode != 9000) {
                service.toggleFullscreen();
            }
        }

        @Override
        public void onRecentApps() {
        }
    }

    /**
     * Wired to the volume button: it sets muteToggleRequested, reloads the same source at the
     * current position and installs a listener that flips the mute state once the source is
     * prepared.
     */
    class ReloadClickListener implements View.OnClickListener {
        final ApplicationOpenService service;

        ReloadClickListener(ApplicationOpenService service) {
            this.service = service;
        }

        public void onClick(View view) {
            service.muteToggleRequested = true;
            try {
                // Read before setVideoURI, since loading the source resets the position.
                int resumePosition = service.videoView.getCurrentPosition();
                Uri videoUri = Uri.parse(ApplicationOpenService.videoPath);
                if (service.subtitleView != null) {
                    service.subtitleView.setPlayer(null);
                }
                service.videoView.setVideoURI(videoUri);
                service.videoView.seekTo(resumePosition);
                service.playButton.setBackgroundResource(R.drawable.pause_1);
                service.videoView.start();
            } catch (Exception e) {
            }
            // Outside the try, so it is installed even when the reload throws; it replaces
            // PreparedListener until the next start command installs that again.
            service.videoView.setOnPreparedListener(new ReloadPreparedListener(this));
        }

        class ReloadPreparedListener implements MediaPlayer.OnPreparedListener {
            final ReloadClickListener owner;

            ReloadPreparedListener(ReloadClickListener owner) {
                this.owner = owner;
            }

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (owner.service.subtitleVisible && videoPath != null) {
                    if (BackgroundLauncher.fileExists(owner.service.subtitlePathFor(videoPath))) {
                        owner.service.subtitleView.setVisibility(View.VISIBLE);
                        owner.service.subtitleView.setPlayer(mediaPlayer);
                        owner.service.subtitleView.setSubtitleSource(owner.service.subtitlePathFor(videoPath), "/x-subrip");
                    } else {
                        owner.service.subtitleView.setText("");
                        owner.service.subtitleView.setVisibility(View.GONE);
                        owner.service.subtitleView.setPlayer(mediaPlayer);
                        owner.service.subtitleView.setSubtitleSource(null, "/x-subrip");
                    }
                }
                if (owner.service.muteToggleRequested) {
                    owner.service.muteToggleRequested = false;
                    if (owner.service.muted) {
                        owner.service.volumeButton.setBackgroundResource(R.drawable.volume_icon);
                        mediaPlayer.setVolume(100.0f, 100.0f);
                        owner.service.muted = false;
                        return;
                    }
                    mediaPlayer.setVolume(0.0f, 0.0f);
                    owner.service.volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
                    owner.service.muted = true;
                } else if (owner.service.muted) {
                    mediaPlayer.setVolume(0.0f, 0.0f);
                    owner.service.volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
                } else {
                    owner.service.volumeButton.setBackgroundResource(R.drawable.volume_icon);
                    mediaPlayer.setVolume(100.0f, 100.0f);
                }
            }
        }
    }




    /**
     * Like showNotification, but it also promotes the service to the foreground under the given
     * id, 55 from startAudioPlayback, so that it keeps running while only sound plays; videoPath
     * must be non-null.
     */
    protected Notification startForegroundNotification(final int id) {
        final Intent infoIntent = new Intent((Context)this, (Class)StartServiceAppopenservice.class);
        infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Video Popup Player");
        final File file = new File(ApplicationOpenService.videoPath);
        builder.setContentText(file.getName());
        builder.setTicker("Notification!");
        builder.setWhen(System.currentTimeMillis());
        final PendingIntent contentIntent = PendingIntent.getActivity((Context)this, 5, infoIntent, 0);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        this.notification = builder.build();
        this.startForeground(id, this.notification);
        return this.notification;
    }

    /**
     * Plays the video's sound through a separate looping MediaPlayer from savedPosition. prepare()
     * is synchronous and blocks the calling thread until the source is ready; prepare failures are
     * only logged, and the isPlaying check after start decides the outcome.
     */
    protected void startAudioPlayback() {
        this.audioPlayer = new MediaPlayer();
        try {
            this.audioPlayer.setDataSource(videoPath);
            this.audioPlayer.prepare();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Looping makes the sound start again from the beginning when it ends.
        this.audioPlayer.setLooping(true);
        this.audioPlayer.seekTo(ApplicationOpenService.savedPosition);
        this.audioPlayer.start();
        // On success, a muted popup stays silent and the sound is paused when videoView does not
        // report playing, so the background state matches what the popup showed.
        if (this.audioPlayer.isPlaying()) {
            try {
                if (this.muted) {
                    this.audioPlayer.setVolume(0.0f, 0.0f);
                }
                if (!this.videoView.isPlaying()) {
                    this.audioPlayer.pause();
                }
            }
            catch (Exception ex) {}
            this.startForegroundNotification(55);
        }
        else {
            // On failure, audioOnly makes the next restore reread the background setting, and the
            // notification offers a way back before the service stops.
            ApplicationOpenService.audioOnly = true;
            this.showNotification(1);
            Toast.makeText(this.getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
            ApplicationOpenService.instance = null;
            this.stopSelf();
        }
        // This message is shown on both the success and the failure path.
        Toast.makeText(this.getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG).show();
    }


}
