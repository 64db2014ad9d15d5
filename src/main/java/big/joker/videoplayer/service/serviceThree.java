/*
 * Runs a floating video player as an overlay window owned by a service, with dragging, pinch
 * resizing, tap-to-toggle controls, playlist stepping over GalleryAdapter.videoList, repeat modes,
 * external and embedded subtitles, mute, fullscreen and minimizing to background audio. onCreate
 * builds the shared window layout params and inflates the view before onStartCommand sets a source
 * and the prepared listener that sizes the window. Static fields carry state across service
 * instances: minimizing sets mode 500 and saves position, index and subtitle flags, and a later
 * start with mode 600 restores them. A self-reposting progress task, a hide-controls timer and a
 * call-state listener run alongside playback until the service is destroyed.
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
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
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
import big.joker.videoplayer.model.FlaggedText;
import big.joker.videoplayer.playerModule.MainActivity;
import big.joker.videoplayer.playerModule.OverlayController;
import big.joker.videoplayer.playerModule.VodView;
import big.joker.videoplayer.popupVideoModule.HomeKeyCallback;
import big.joker.videoplayer.popupVideoModule.HomeKeyMonitor;
import big.joker.videoplayer.popupVideoModule.SubtitleView;
import big.joker.videoplayer.setting.AppSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class serviceThree extends Service implements MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Written on minimize and read back by initPopupView when mode is 600; static so the value
     * outlives the service instance that saved it.
     */
    static boolean savedSubtitleEnabled;
    /**
     * Shown when fullscreen is applied and hidden when leaving fullscreen, minimizing or closing
     * while fullscreen.
     */
    OverlayController playerController;
    /**
     * Playlist index saved on minimize; becomes currentIndex when the next start runs with mode
     * 600.
     */
    static int savedIndex;
    static boolean savedSubtitleVisible;

    /**
     * The trackInfo index of the chosen timed-text track; the dialog turns it back into a list
     * position by subtracting trackOffset - 1.
     */
    int selectedTrack = 0;
    /**
     * Gates embedded timed-text handling: the track listing in onInfo and the timed-text listener
     * attached on prepare.
     */
    boolean subtitlesEnabled = false;
    /**
     * Gates the external .srt file looked up next to the video when a source is prepared.
     */
    boolean subtitleActive = false;

    /**
     * Path of the entry now playing, shared statically; close and end-of-list errors set it to
     * null, and both notifications show its file name.
     */
    public static String currentPath;

    /**
     * Set by a volume click and consumed by the next VolumePreparedListener call, so mute flips
     * once per click and not on later preparations.
     */
    boolean pendingMuteToggle = false;
    /**
     * Video width divided by height, taken on prepare; every window size derives the missing side
     * from it.
     */
    float aspectRatio;

        /**
         * After onInfo, the count of audio and video tracks; list position p maps to track index
         * trackOffset - 1 + p.
         */
        int trackOffset = 0;

    /**
     * The "mode" intent extra; "popup" plays the gallery selection, anything else continues the
     * main player's video.
     */
    String launchMode = "";
    String launchPath;
    public static AppSettings settings;
    LibrarySettings config;
    /**
     * Names shown in the subtitle dialog; position 0 is always the "Disable" entry.
     */
    ArrayList<String> subtitleTracks = new ArrayList<String>();

    /**
     * One object shared by the drag listener, pinch handler, fullscreen switch and prepared
     * listener; every size or position change is pushed with updateViewLayout.
     */
    private WindowManager.LayoutParams popupLayoutParams;
    private View popupView;
    VodView videoView;
    ImageView volumeButton;
    ImageView forwardButton;
    ImageView rewindButton;
    ImageView appIcon;
    ImageView fullscreenButton;
    ImageView minimizeButton;
    ImageView playButton;
    ImageView subtitleButton;
    ImageView closeButton;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    LinearLayout bottomLayout;
    RelativeLayout topLayout;
    SeekBar seekBar;
    TextView currentTimeText;
    TextView totalTimeText;

    ImageView shuffleButton;
    private WindowManager windowManager;
    /**
     * 500 while minimized, 600 at a start that should restore the saved state, then set to 3 once
     * that start is handled.
     */
    public static int mode;
    int videoHeight;
    int videoWidth;
    /**
     * True while the current player's volume is 0; the volume icon is kept in step with it.
     */
    public boolean muted;
    SubtitleView subtitleView;
    /**
     * Position in GalleryAdapter.videoList of the entry being played; navigation, completion and
     * error handling all step from it.
     */
    private int currentIndex = 0;
    private Intent galleryIntent;

    /**
     * Set to this in onCreate and cleared before each stopSelf; it is handed to
     * BackgroundLauncher.launchIfBackground when fullscreen is requested.
     */
    public static Context instance;
   /**
    * Polls for the app reaching the foreground after a fullscreen request; it ends once
    * monitorRunning is false.
    */
   Thread monitorThread;
    Runnable hideControlsTask;
   /**
    * Created on minimize when background audio is on; it plays the current entry without the
    * popup, and onDestroy releases it.
    */
   MediaPlayer audioPlayer;
    /**
     * Position in ms carried between the video view and the background audio player across
     * minimize and restore.
     */
    public static int savedPosition = 0;
    /**
     * Screen sides measured once in onCreate from the orientation at that moment; they bound
     * dragging, pinching and fullscreen size.
     */
    int screenLongSide;
    int screenShortSide;
    /**
     * 1 in normal playback, 2 after a playback error; the previous button steps back one extra
     * entry while it is 2.
     */
    int errorState = 1;
    /**
     * Id used for the reopen notification and its pending intent.
     */
    protected int notificationId = 3;
    /**
     * Set when background audio fails to play; call handling then leaves audioPlayer alone, and
     * the next restore resets it.
     */
    static Boolean audioOnlyMode = false;
    /**
     * Runs the progress task on the thread that built the service, so view updates happen there.
     */
    private Handler uiHandler = new Handler();
    CallStateListener callStateListener;
    boolean resumeAfterCall = false;
    /**
     * Runs the 20-second auto-hide of the controls; a single tap reschedules it, minimize and
     * close cancel it.
     */
    private Handler hideHandler = new Handler();
    private Runnable progressTask = new ProgressRunnable(this);
    private String pendingPath = "";
    MediaTimeUtils timeFormatter;
    Notification notification;
    /**
     * 0 stops after the entry, 1 repeats it, 2 moves through the list; static so it survives
     * minimize and restore.
     */
    static int repeatMode;
    /**
     * Delivers home-key presses to PopupCallback; registered in onCreate and unregistered in
     * onDestroy.
     */
    HomeKeyMonitor popupController;
    RelativeLayout videoFrame;
    /**
     * The player whose tracks were last listed; onInfo rebuilds the list only when a different
     * player reports, and track selection goes to this player.
     */
    MediaPlayer subtitlePlayer;
    /**
     * Volatile because the main thread clears it to stop the monitor thread, which reads it in its
     * loop.
     */
    volatile Boolean monitorRunning = true;
    /**
     * When true, minimizing keeps sound going through audioPlayer; when false, minimizing closes
     * the popup and leaves a reopen notification.
     */
    boolean audioMode = false;
    TextView subtitleText;

    boolean isFullscreen = false;

    /**
     * Used by background completion to move to another entry. Preparation errors are only printed,
     * and start() still runs; isPlaying() then decides between a foreground notification and
     * giving up. On failure, audioOnlyMode is set, the reopen notification is shown and the
     * service stops.
     */
    private void playAudioAt(int index) {
        pendingPath = GalleryAdapter.videoList.get(index).text;
        currentIndex = index;
        currentPath = pendingPath;

        try {
            audioPlayer.reset();
            audioPlayer.setDataSource(currentPath);
            audioPlayer.prepare();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        audioPlayer.start();
        if (audioPlayer.isPlaying()) {
            try {
                // The mute state of the popup carries over to each new audio entry.
                if (muted) audioPlayer.setVolume(0, 0);
            } catch (Exception e) {
            }
            startForegroundNotification(33);
        } else {
            audioOnlyMode = true;
            showNotification(1);
            Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
            instance = null;
            stopSelf();
        }
    }

    /**
     * Loads an entry into the popup and starts it. errorState goes back to 1 so the previous
     * button no longer steps back the extra entry left by an error; the seek bar restarts on its 0
     * to 100 percent scale.
     */
    private void playVideoAt(int index) {
        pendingPath = GalleryAdapter.videoList.get(index).text;
        currentIndex = index;
        currentPath = pendingPath;
        errorState = 1;
        videoView.setVideoURI(Uri.parse(currentPath));
        seekBar.setProgress(0);
        seekBar.setMax(100);
        videoView.start();
        scheduleProgressUpdate(); // Force update timer
        playButton.setBackgroundResource(R.drawable.pause_1);
    }

    // repeat mode cycles 0 -> 1 (repeat one) -> 2 (repeat list) -> 0
    private void cycleRepeatMode() {
        if (repeatMode == 0) {
            repeatMode = 1;
        } else if (repeatMode == 1) {
            repeatMode = 2;
        } else if (repeatMode == 2) {
            repeatMode = 0;
        }
        Log.e("DefaultServ", "repeatCounter==" + repeatMode);
    }

    /**
     * The callback toggles fullscreen on home key, except while minimized.
     */
    private void setupPopupController() {
        popupController = new HomeKeyMonitor(this);
        popupController.setListener(new PopupCallback());
        popupController.register();
    }

    /**
     * Picks the icon for the current repeatMode; any value other than 0, 1 or 2 leaves the icon
     * unchanged.
     */
    private void updateRepeatIcon() {
        if (repeatMode == 0) {
            shuffleButton.setBackgroundResource(R.drawable.popup_pause_one);
        } else if (repeatMode == 1) {
            shuffleButton.setBackgroundResource(R.drawable.popup_reapeat_one);
        } else if (repeatMode == 2) {
            shuffleButton.setBackgroundResource(R.drawable.popup_reapeat_list);
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation, e.g. 300 dp at density 2.0
     * gives 600.5, hence 600 px.
     */
    public int dpToPx(int dps) {
        return (int) (dps * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Swaps the text after the last dot for "srt", e.g. "/v/clip.mp4" gives "/v/clip.srt". The
     * path must contain a dot, or substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    protected String subtitlePathFor(String videoPath) {
        return videoPath.substring(0, videoPath.lastIndexOf(".")) + ".srt";
    }

    /**
     * Inflates the popup, binds controls and their listeners, restores or reads the index and
     * subtitle flags, then adds the view to the window with popupLayoutParams. It needs
     * timeFormatter and popupLayoutParams set first, which onCreate does; gestureDetector is
     * assigned afterwards but is used only when touches arrive.
     */
    public void initPopupView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.pop_xml, null);

        scaleDetector = new ScaleGestureDetector(this, new ScaleHandler(this));
        videoView = (VodView) popupView.findViewById(R.id.videoView);

        seekBar = (SeekBar) popupView.findViewById(R.id.mplayer_seekbar);
        currentTimeText = (TextView) popupView.findViewById(R.id.mplayer_curpos);
        totalTimeText = (TextView) popupView.findViewById(R.id.mplayer_maxpos);
        shuffleButton = (ImageView) popupView.findViewById(R.id.suffle_btn);
        volumeButton = (ImageView) popupView.findViewById(R.id.popup_btn);
        playButton = (ImageView) popupView.findViewById(R.id.play_btn);
        bottomLayout = (LinearLayout) popupView.findViewById(R.id.bottom_layout);
        topLayout = (RelativeLayout) popupView.findViewById(R.id.up_layout);
        forwardButton = (ImageView) popupView.findViewById(R.id.forword_btn);
        rewindButton = (ImageView) popupView.findViewById(R.id.backword_btn);
        videoFrame = (RelativeLayout) popupView.findViewById(R.id.video_frame);
        fullscreenButton = (ImageView) popupView.findViewById(R.id.fullscreenplayer);
        subtitleView = (SubtitleView) popupView.findViewById(R.id.subs_box);
        subtitleText = (TextView) popupView.findViewById(R.id.SubtitleTextView);
        subtitleButton = (ImageView) popupView.findViewById(R.id.subtitle_btn);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(0);
        seekBar.setMax(100);

        appIcon = (ImageView) popupView.findViewById(R.id.app);
        // No source is set yet here, so the time labels start from whatever the empty view
        // reports; the progress task corrects them once it runs.
        long duration = videoView.getDuration();
        currentTimeText.setText("" + timeFormatter.formatDuration(videoView.getCurrentPosition()));
        totalTimeText.setText("" + timeFormatter.formatDuration(duration));

        // Created before the listeners so that onStartCommand and the tap handler can schedule it.
        hideControlsTask = new HideControlsRunnable(this);

        // With mode 600, the index and subtitle flags come from the static fields saved at
        // minimize; otherwise they come from settings and the gallery pick.
        if (mode == 600) {
            currentIndex = savedIndex;
            subtitleActive = savedSubtitleVisible;
            subtitlesEnabled = savedSubtitleEnabled;
        } else {
            audioMode = settings.isBackgroundPlayingPopup();
            subtitleActive = settings.isSubtitle();
            currentIndex = GalleryAdapter.selectedPosition;
            subtitlesEnabled = settings.isInternalSubtitle();
        }

        // Only shows the box; the subtitle source itself is attached when a video is prepared.
        if (subtitleActive) subtitleView.setVisibility(View.VISIBLE);

        fullscreenButton.setOnClickListener(new FullscreenClickListener(this));
        forwardButton.setOnClickListener(new NextClickListener(this));
        rewindButton.setOnClickListener(new PreviousClickListener(this));
        shuffleButton.setOnClickListener(new RepeatClickListener(this));

        videoView.setOnErrorListener(new ErrorListener(this));
        subtitleButton.setOnClickListener(new SubtitleClickListener(this));
        // Decides by repeatMode what follows the end of the video.
        videoView.setOnCompletionListener(new CompletionListener());

        appIcon.setOnClickListener(new GalleryClickListener());
        volumeButton.setOnClickListener(new VolumeClickListener());
        playButton.setOnClickListener(new PlayPauseClickListener());
        minimizeButton = (ImageView) popupView.findViewById(R.id.minimize);
        closeButton = (ImageView) popupView.findViewById(R.id.cross);
        minimizeButton.setOnClickListener(new MinimizeClickListener());

        // Close order: stop the hide timer, hide fullscreen controls, detach subtitles, update the
        // gallery's static popup flags, remove the window, clear instance, then stop. Any
        // exception aborts the rest of the steps silently.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideHandler.removeCallbacks(hideControlsTask);
                try {
                    if (isFullscreen) playerController.hide();
                    if (subtitleView != null) subtitleView.setPlayer(null);

                    GalleryActivityNew.popupClosed = true;
                    currentPath = null;
                    GalleryActivityNew.popupPosition = 0;
                    // Keeps the gallery's count of open popups in step with this close.
                    GalleryActivityNew.popupCount--;
                    windowManager.removeView(popupView);
                    instance = null;
                    stopSelf();
                } catch (Exception e) {
                }
            }
        });

        // Clears the gallery's opening and switching flags now that the popup exists.
        GalleryActivityNew.popupOpening = false;
        GalleryActivityNew.popupSwitching = false;
        GalleryActivityNew.popupClosed = false;

        // Drags move the window; every event is also fed to the pinch and tap detectors first, so
        // a pinch and a drag can act on the same events.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            WindowManager.LayoutParams layoutParams;
            double startX;
            double startY;
            double downRawX;
            double downRawY;

            {
                // Keeps a reference to the shared params object, so a drag starts from sizes and
                // positions set elsewhere.
                layoutParams = popupLayoutParams;
            }

            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The down event records both the window position and the finger position;
                        // moves then add the finger's travel to the starting position.
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // E.g. start x 0, down at raw x 500, move to raw x 620: x becomes 120.
                        layoutParams.x = (int) (startX + (event.getRawX() - downRawX));
                        layoutParams.y = (int) (startY + (event.getRawY() - downRawY));
                        // With CENTER gravity, x and y are offsets from the screen centre, so the
                        // popup is kept within half a screen side in each direction. In fullscreen
                        // the long side is horizontal; otherwise the screen is treated as portrait
                        // and the axes swap.
                        if (isFullscreen) {
                            if (layoutParams.y > screenShortSide / 2) layoutParams.y = (screenShortSide / 2);
                            if (layoutParams.y < -screenShortSide / 2) layoutParams.y = -(screenShortSide / 2);
                            if (layoutParams.x > screenLongSide / 2) layoutParams.x = (screenLongSide / 2);
                            if (layoutParams.x < -screenLongSide / 2) layoutParams.x = -(screenLongSide / 2);
                        } else {
                            if (layoutParams.y > screenLongSide / 2) layoutParams.y = (screenLongSide / 2);
                            if (layoutParams.y < -screenLongSide / 2) layoutParams.y = -(screenLongSide / 2);
                            if (layoutParams.x > screenShortSide / 2) layoutParams.x = (screenShortSide / 2);
                            if (layoutParams.x < -screenShortSide / 2) layoutParams.x = -(screenShortSide / 2);
                        }
                        windowManager.updateViewLayout(popupView, layoutParams);
                        break;
                }
                return false;
            }
        });
        // An add failure is swallowed, leaving the service running with no window shown.
        try {
            windowManager.addView(popupView, popupLayoutParams);
        } catch (Exception e) {
        }
    }

    /**
     * Shows an alert from the service: the window type is set to system alert because a service
     * has no activity window to attach to. The positive button only cancels; the negative button
     * calls openSettings.
     */
    public void showPermissionDialog(Context context, String title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle));
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Open Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openSettings();
            }
        });
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    @SuppressLint({"NewApi"})
    protected void attachTimedTextListener(MediaPlayer player) {
        // Subtitle text from the player's selected timed-text track then reaches subtitleText
        // through TimedTextListener.
        player.setOnTimedTextListener(new TimedTextListener());
    }

    /**
     * Posts the reopen notification under notificationId, independent of the argument; the flags
     * added after build mark it ongoing and auto-cancel. Tapping it fires an activity intent for
     * StartService3.
     */
    protected Notification showNotification(int id) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Video Popup Player");
        mBuilder.setContentText(new File(currentPath).getName());
        mBuilder.setTicker("Notification!");
        mBuilder.setWhen(System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, StartService3.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);
        mBuilder.setSmallIcon(R.drawable.notification);
        notification = mBuilder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, notification);
        return notification;
    }

    /**
     * Moves playback from the popup to a new audio player at savedPosition, which minimize has
     * just set. If prepare failed, start() still runs and isPlaying() decides the outcome. Success
     * shows a foreground notification and plays through the list via PopupCompletionListener;
     * failure falls through to the same give-up path as playAudioAt.
     */
    protected void startAudioPlayback() {
        audioPlayer = new MediaPlayer();
        try {
            audioPlayer.setDataSource(currentPath);
            audioPlayer.prepare();

        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        audioPlayer.seekTo(savedPosition);
        audioPlayer.start();
        if (audioPlayer.isPlaying()) {
            try {
                if (muted) {
                    audioPlayer.setVolume(0, 0);
                }
                // The audio follows the popup's state: a paused video leaves the audio prepared at
                // that position but paused.
                if (!videoView.isPlaying()) {
                    audioPlayer.pause();
                }
            } catch (Exception e) {
            }
            startForegroundNotification(33);
            Toast.makeText(getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG).show();
            audioPlayer.setOnCompletionListener(new PopupCompletionListener());
            return;
        }
        audioOnlyMode = true;
        showNotification(1);
        Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
        instance = null;
        stopSelf();
    }

    /**
     * Puts the service in the foreground with a notification whose tap fires StartService3;
     * callers pass id 33.
     */
    protected Notification startForegroundNotification(int id) {
        Intent notificationIntent = new Intent(this, StartService3.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Video Popup Player");
        builder.setContentText(new File(currentPath).getName());
        builder.setTicker("Notification!");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(PendingIntent.getActivity(this, 5, notificationIntent, 0));
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        notification = builder.build();
        startForeground(id, notification);
        return notification;
    }

    @SuppressLint({"InlinedApi"})
    protected void showSubtitleTrackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle("Subtitle track");
        String[] trackNames = new String[subtitleTracks.size()];
        subtitleTracks.toArray(trackNames);
        builder.setSingleChoiceItems(trackNames, selectedTrack - (trackOffset - 1), new TrackSelectListener());
        Dialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @SuppressLint({"NewApi"})
    public void toggleFullscreen() {
        if (isFullscreen) {
            isFullscreen = false;
            playerController.hide();
            videoFrame
                    .setBackgroundResource(R.color.popup_background_transparent);
            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
            if (videoHeight > videoWidth) {

                popupLayoutParams.x = 0;
                popupLayoutParams.y = 0;
                popupLayoutParams.gravity = Gravity.CENTER;
                popupLayoutParams.width = dpToPx(BackgroundLauncher.narrowWidthDp);
                // Height follows from the width, e.g. 600 px wide at aspect 0.5625 gives 1066 px
                // tall.
                popupLayoutParams.height = (int) (popupLayoutParams.width / aspectRatio);
                videoView.setFixedSize(popupLayoutParams.width, popupLayoutParams.height);
                try {
                    windowManager.updateViewLayout(popupView, popupLayoutParams);
                } catch (IllegalArgumentException e) {
                }
            } else {

                popupLayoutParams.x = 0;
                popupLayoutParams.y = 0;
                popupLayoutParams.gravity = Gravity.CENTER;
                popupLayoutParams.width = dpToPx(BackgroundLauncher.wideWidthDp);
                popupLayoutParams.height = (int) (popupLayoutParams.width / aspectRatio);
                videoView.setFixedSize(popupLayoutParams.width, popupLayoutParams.height);
                try {
                    windowManager.updateViewLayout(popupView, popupLayoutParams);
                } catch (IllegalArgumentException e) {
                }
            }
        } else {
            // This branch undoes what the fullscreen click does while it waits for the app to come
            // forward.
            fullscreenButton.setClickable(true);
            appIcon.setClickable(true);
            minimizeButton.setClickable(true);
            rewindButton.setClickable(true);
            forwardButton.setClickable(true);
            playButton.setClickable(true);
            shuffleButton.setClickable(true);
            volumeButton.setClickable(true);
            closeButton.setClickable(true);

            fullscreenButton.setAlpha(1.0f);
            appIcon.setAlpha(1.0f);
            minimizeButton.setAlpha(1.0f);
            rewindButton.setAlpha(1.0f);
            forwardButton.setAlpha(1.0f);
            playButton.setAlpha(1.0f);
            shuffleButton.setAlpha(1.0f);
            volumeButton.setAlpha(1.0f);
            closeButton.setAlpha(1.0f);
            // Clearing the flag makes the monitor loop exit at its next check without switching to
            // fullscreen.
            if (monitorThread != null && monitorThread.isAlive()) {
                monitorRunning = false;
            }
        }
    }

    public void openSettings() {
    }

    /**
     * Hides both bars only when both are shown; any other mix ends with both visible.
     */
    public void toggleControls() {
        if (topLayout.isShown() && bottomLayout.isShown()) {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            return;
        }
        topLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        topLayout.invalidate();
        bottomLayout.invalidate();
    }

    /**
     * One run 100 ms later; the task then reposts itself every 100 ms.
     */
    public void scheduleProgressUpdate() {
        uiHandler.postDelayed(progressTask, 100);
    }

    /**
     * Started, not bound: no binder is given out.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets shared singletons and instance, measures the screen, builds centred, non-focusable
     * window params and the popup, then hooks the home key, tap detection and call state. On API
     * 26 and up it enters the foreground at once under id 600.
     */
    public void onCreate() {
        super.onCreate();
        timeFormatter = new MediaTimeUtils();
        instance = this;
        settings = AppSettings.getInstance(this);
        config = LibrarySettings.getInstance(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The long and short sides are fixed here by the orientation at creation; later rotations
        // do not update them.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenLongSide = wm.getDefaultDisplay().getWidth();
            screenShortSide = wm.getDefaultDisplay().getHeight();
        } else {
            screenShortSide = wm.getDefaultDisplay().getWidth();
            screenLongSide = wm.getDefaultDisplay().getHeight();
        }
        playerController = new OverlayController(this);
        popupLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        popupLayoutParams.gravity = Gravity.CENTER;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        initPopupView();
        setupPopupController();
        gestureDetector = new GestureDetector(serviceThree.this, new GestureHandler(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(R.drawable.notification);
            builder.setContentTitle("Video Popup player");
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(600, notification);
        }
        callStateListener = new CallStateListener(this);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Undoes what onCreate and playback set up before the service goes away.
     */
    public void onDestroy() {
        if (popupController != null) popupController.unregister();
        // The call-state listener from onCreate, the self-reposting progress task and the
        // background audio player go with the service.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        uiHandler.removeCallbacks(progressTask);
        if (audioPlayer != null) audioPlayer.release();
        super.onDestroy();
    }

    @SuppressLint({"NewApi"})
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // The list is rebuilt from scratch on the first info event of each player, so it mirrors
        // the current player's tracks; later events keep the user's choice. selectedTrack holds the
        // raw index into trackInfo, not a list position, and stays 0 when there is no timed-text
        // track.
        if (subtitlesEnabled && subtitlePlayer != mp) {
            subtitlePlayer = mp;
            MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();
            if (!subtitleTracks.isEmpty()) subtitleTracks.clear();
            selectedTrack = 0;
            subtitleTracks.add(0, "Disable");
            trackOffset = 0;
            boolean isFirstTrack = true;
            for (int i = 0; i < trackInfo.length; i++) {
                // audio and video tracks shift the position of subtitle entries in the list
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    trackOffset++;
                }
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    subtitleTracks.add(i - (trackOffset - 1), "Track " + (i - (trackOffset - 1)) + " - [" + trackInfo[i].getLanguage() + "]");
                    if (isFirstTrack) {
                        mp.selectTrack(i);
                        selectedTrack = i;
                        isFirstTrack = false;
                    }
                }
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    trackOffset++;
                }
            }
            // The subtitle button and text are shown only if a timed-text track was found and
            // selected.
            if (selectedTrack != 0) {
                subtitleText.setVisibility(View.VISIBLE);
                subtitleButton.setVisibility(View.VISIBLE);
            } else {
                subtitleText.setVisibility(View.GONE);
                subtitleButton.setVisibility(View.GONE);
            }
        }
        return true;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @SuppressLint({"NewApi"})
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (subtitleView != null) {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
            subtitleView.setPlayer(null);
        }
        launchMode = intent.getStringExtra("mode");

        try {
            hideHandler.postDelayed(hideControlsTask, 20000);
        } catch (Exception e) {
        }
        try {
            if (mode == 600) {
                if (audioMode) {
                    try {

                        windowManager.addView(popupView, popupLayoutParams);
                    } catch (WindowManager.BadTokenException ignored) {
                    }
                    // When minimized with background audio, playback resumes where the audio
                    // player reached, and that player is then released.
                    savedPosition = audioPlayer.getCurrentPosition();
                    audioPlayer.stop();
                    audioPlayer.release();
                    // Only a muted state needs reverting, because the video reloads at full
                    // volume.
                    if (muted) {
                        volumeButton.setBackgroundResource(R.drawable.volume_icon);
                        muted = false;
                    }
                    if (isFullscreen) toggleFullscreen();
                }
                videoView.setVideoURI(Uri.parse(currentPath));
                videoView.seekTo(savedPosition);
                playButton.setBackgroundResource(R.drawable.pause_1);
                videoView.start();
                scheduleProgressUpdate();
            } else if (launchMode.equals("popup")) {
                launchPath = GalleryActivityNew.selectedVideoPath;
                currentPath = launchPath;
                videoView.setVideoURI(Uri.parse(launchPath));
            } else {
                launchPath = MainActivity.currentPath;
                currentPath = launchPath;
                repeatMode = intent.getIntExtra("repeatCounter", 0);
                videoView.setVideoURI(Uri.parse(launchPath));
            }
        } catch (Exception e) {
        }
        try {
            if (mode == 600) {
                // After a failed background-audio attempt, audioMode is read back from settings
                // and the failure flag cleared so the next minimize tries again.
                if (audioOnlyMode != null && audioOnlyMode) {
                    audioMode = settings.isBackgroundPlayingPopup();
                    audioOnlyMode = false;
                }
                // Stops later starts from being treated as restores.
                mode = 3;
            } else {
                if (launchMode.equals("popup")) {
                    videoView.start();
                    seekBar.setProgress(0);
                    seekBar.setMax(100);
                } else {
                    // Continues from the position the main player's video view has reached.
                    videoView.seekTo(MainActivity.videoView.getCurrentPosition());
                    videoView.start();
                    seekBar.setProgress(0);
                    seekBar.setMax(100);
                }
                scheduleProgressUpdate();
            }
        } catch (Exception e) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(this);
        }
        // Each preparation through this listener sets subtitles and sizes the window from the
        // video's shape. A volume click replaces it with VolumePreparedListener, which handles
        // later preparations without resizing.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(final MediaPlayer player) {
                if (subtitlesEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    attachTimedTextListener(player);
                }
                if (subtitleActive && currentPath != null) {
                    // An .srt file next to the video is shown; without one the view is cleared and
                    // hidden but still bound to the player.
                    if (BackgroundLauncher.fileExists(subtitlePathFor(currentPath))) {
                        subtitleView.setVisibility(View.VISIBLE);
                        subtitleView.setPlayer(player);
                        subtitleView.setSubtitleSource(subtitlePathFor(currentPath), "/x-subrip");
                    } else {
                        subtitleView.setText("");
                        subtitleView.setVisibility(View.GONE);
                        subtitleView.setPlayer(player);
                        subtitleView.setSubtitleSource(null, "/x-subrip");
                    }
                }
                videoHeight = player.getVideoHeight();
                videoWidth = player.getVideoWidth();
                aspectRatio = ((float) videoWidth) / ((float) videoHeight);
                if (isFullscreen) {
                    popupLayoutParams.x = 0;
                    popupLayoutParams.y = 0;
                    popupLayoutParams.gravity = Gravity.CENTER;
                    // Fills the short side first, then fits the long side: on 1920x1080, aspect
                    // 16:9 gives 1920x1080, while aspect 2.0 gives width 2160, capped to 1920 with
                    // height 960.
                    popupLayoutParams.height = screenShortSide;
                    popupLayoutParams.width = (int) (popupLayoutParams.height * aspectRatio);
                    if (popupLayoutParams.width > screenLongSide) {
                        popupLayoutParams.width = screenLongSide;
                        popupLayoutParams.height = (int) (popupLayoutParams.width / aspectRatio);
                    }
                    videoView.setFixedSize(popupLayoutParams.width, popupLayoutParams.height);
                    fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                } else {
                    // Portrait videos take the narrowWidthDp width and others wideWidthDp. Height
                    // always follows as width / aspectRatio, e.g. width 600 px at 16:9 gives
                    // height 337.
                    if (videoHeight > videoWidth) {
                        popupLayoutParams.width = dpToPx(BackgroundLauncher.narrowWidthDp);
                    } else {
                        popupLayoutParams.width = dpToPx(BackgroundLauncher.wideWidthDp);
                    }
                    popupLayoutParams.height = (int) (popupLayoutParams.width / aspectRatio);
                    videoView.setFixedSize(popupLayoutParams.width, popupLayoutParams.height);
                }
                windowManager.updateViewLayout(popupView, popupLayoutParams);
                volumeButton.setBackgroundResource(R.drawable.volume_icon);
                // Every preparation through this listener resets the mute icon and flag and plays
                // at full volume, so mute does not carry over to a new source prepared here.
                player.setVolume(100, 100);
                muted = false;

                bottomLayout.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);
            }
        });
        updateRepeatIcon();
        return Service.START_NOT_STICKY;
    }

    /**
     * Stops progress updates so the bar does not jump while it is being dragged.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        uiHandler.removeCallbacks(progressTask);
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        uiHandler.removeCallbacks(progressTask);
        // The bar's 0 to 100 progress and the duration are passed to timeFormatter.applyPercent to
        // get the seek target, and updates then resume.
        videoView.seekTo(timeFormatter.applyPercent(seekBar.getProgress(), videoView.getDuration()));
        scheduleProgressUpdate();
    }

    /**
     * Resizes the window with a pinch. The size starts from the video view's size when the pinch
     * begins and is multiplied by each scale factor; sizes below the default width or as tall as
     * the long screen side are not applied, though the running values keep changing.
     */
    private class ScaleHandler implements ScaleGestureDetector.OnScaleGestureListener {
        private int scaledHeight;
        private int scaledWidth;

        private ScaleHandler(serviceThree service) {}

        public boolean onScale(ScaleGestureDetector detector) {
            // E.g. 600x337 with factor 1.1 gives 660x370.
            scaledWidth = (int) (scaledWidth * detector.getScaleFactor());
            scaledHeight = (int) (scaledHeight * detector.getScaleFactor());
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            if (videoHeight > videoWidth) {
                if (scaledWidth <= dpToPx(BackgroundLauncher.narrowWidthDp)) {
                    return true;
                }
                if (scaledHeight >= screenLongSide) {
                    return true;
                }
                popupLayoutParams.width = scaledWidth;
                popupLayoutParams.height = scaledHeight;
                videoView.setFixedSize(popupLayoutParams.width,
                        popupLayoutParams.height);
                videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(
                        popupLayoutParams.width, popupLayoutParams.height));
            } else {
                if (scaledWidth <= dpToPx(BackgroundLauncher.wideWidthDp)) {
                    return true;
                }
                if (scaledHeight >= screenLongSide) {
                    return true;
                }
                popupLayoutParams.width = scaledWidth;
                popupLayoutParams.height = scaledHeight;
                videoView.setFixedSize(popupLayoutParams.width,
                        popupLayoutParams.height);
                videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(
                        popupLayoutParams.width, popupLayoutParams.height));
            }
            videoFrame.requestLayout();
            videoFrame.invalidate();
            windowManager.updateViewLayout(popupView, popupLayoutParams);
            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            videoFrame
                    .setBackgroundResource(R.color.popup_background_transparent);
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            // Seeds the running size from the view as it is now, so each pinch starts from the
            // current size.
            scaledWidth = videoView.getWidth();
            scaledHeight = videoView.getHeight();
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Opens the track choice for the embedded subtitles listed by onInfo.
     */
    class SubtitleClickListener implements View.OnClickListener {
        SubtitleClickListener(serviceThree service) {
        }

        public void onClick(View view) {
            showSubtitleTrackDialog();
        }
    }

    /**
     * Recovers from a playback error by retrying or moving on, never surfacing the error.
     */
    class ErrorListener implements MediaPlayer.OnErrorListener {
        ErrorListener(serviceThree service) {
        }

        /**
         * Returning true marks the error as handled, so MediaPlayer does not go on to call the
         * completion listener. errorState 2 tells the previous-button handler to step back one
         * extra; playVideoAt clears it once another entry plays.
         */
        public boolean onError(MediaPlayer player, int what, int extra) {
            errorState = 2;
            // A video height of 1080 retries the same entry once; the cleared height lets a second
            // error skip it. Any other height skips to the next entry, and after the last entry the
            // popup is closed.
            if (videoHeight == 1080) {
                videoHeight = 0;
                try {
                    pendingPath = GalleryAdapter.videoList.get(currentIndex).text;
                    Uri uri = Uri.parse(pendingPath);
                    currentPath = pendingPath;
                    videoView.setVideoURI(uri);
                    seekBar.setProgress(0);
                    seekBar.setMax(100);
                    videoView.start();
                } catch (Exception e) {
                    return true;
                }
            } else {
                // On the last entry there is nothing to move to, so the popup is removed and the
                // service stops.
                if (currentIndex >= GalleryAdapter.videoList.size() - 1) {
                    currentPath = null;
                    stopSelf();
                    instance = null;
                    windowManager.removeView(popupView);
                    return true;
                }
                try {
                    // The index is advanced only after the read succeeds, so a failed read leaves
                    // currentIndex as it was.
                    pendingPath = GalleryAdapter.videoList.get(currentIndex + 1).text;
                    currentIndex = currentIndex + 1;
                    Uri uri = Uri.parse(pendingPath);
                    currentPath = pendingPath;
                    videoView.setVideoURI(uri);
                    seekBar.setProgress(0);
                    seekBar.setMax(100);
                    videoView.start();
                } catch (Exception e) {
                    return true;
                }
            }
            try {
                scheduleProgressUpdate();
            } catch (Exception e) {
            }
            return true;
        }
    }

    /**
     * Advances repeatMode and shows its icon.
     */
    class RepeatClickListener implements View.OnClickListener {
        RepeatClickListener(serviceThree service) {
        }

        public void onClick(View view) {
            cycleRepeatMode();
            updateRepeatIcon();
        }
    }

    /**
     * Steps back one entry, or two when the entry just before has getEnabled() true. An earlier
     * error adds one more step back. Reaching the front wraps to the end of the list with a toast.
     */
    class PreviousClickListener implements View.OnClickListener {
        PreviousClickListener(serviceThree service) {
        }

        public void onClick(View view) {
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            if (subtitleView != null) {
                subtitleView.setText("");
                subtitleView.setVisibility(View.GONE);
                subtitleView.setPlayer(null);
            }
            // After an error the index already points past the failed entry, so one extra step
            // back is taken.
            if (errorState == 2) {
                currentIndex = currentIndex - 1;
            }
            int index;
            if (currentIndex <= 0) {
                Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_LONG).show();
                List<FlaggedText> videos = GalleryAdapter.videoList;
                // From the front, the last entry is chosen unless its getEnabled() is true, in
                // which case the second last is used.
                if (!videos.get(videos.size() - 1).getEnabled()) {
                    index = GalleryAdapter.videoList.size() - 1;
                } else {
                    index = GalleryAdapter.videoList.size() - 2;
                }
            } else if (!GalleryAdapter.videoList.get(currentIndex - 1).getEnabled()) {
                index = currentIndex - 1;
            } else if (currentIndex <= 1) {
                Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_LONG).show();
                index = GalleryAdapter.videoList.size() - 1;
            } else {
                // E.g. at index 5 with entry 4 getEnabled() true, index 3 is played.
                index = currentIndex - 2;
            }
            playVideoAt(index);
        }
    }

    /**
     * Steps forward one entry, or two when the next one has getEnabled() true; reaching the end
     * wraps to entry 0 with a toast.
     */
    class NextClickListener implements View.OnClickListener {
        NextClickListener(serviceThree service) {
        }

        public void onClick(View view) {
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            if (subtitleView != null) {
                subtitleView.setText("");
                subtitleView.setVisibility(View.GONE);
                subtitleView.setPlayer(null);
            }
            if (currentIndex < GalleryAdapter.videoList.size() - 1) {
                Log.e("GridViewAds", "flag==" + GalleryAdapter.videoList.get(currentIndex + 1).getEnabled() + "and position==" + currentIndex + "1");
                if (!GalleryAdapter.videoList.get(currentIndex + 1).getEnabled()) {
                    playVideoAt(currentIndex + 1);
                    return;
                }
                // Skipping two needs at least two entries after the current one; otherwise
                // playback wraps to 0.
                if (currentIndex < GalleryAdapter.videoList.size() - 2) {
                    playVideoAt(currentIndex + 2);
                    return;
                }
                Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_LONG).show();
                playVideoAt(0);
                return;
            }
            Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_LONG).show();
            playVideoAt(0);
        }
    }

    /**
     * Leaves fullscreen at once. Entering waits for the app to be in the foreground, so controls
     * are dimmed and disabled while a thread polls for it.
     */
    class FullscreenClickListener implements View.OnClickListener {
        FullscreenClickListener(serviceThree service) {
        }

        @SuppressLint({"NewApi"})
        public void onClick(View view) {
            if (isFullscreen) {
                toggleFullscreen();
            } else {
                // Controls stay dimmed and disabled until the app comes to the foreground; the
                // poll below then switches to fullscreen.
                BackgroundLauncher.launchIfBackground(instance);
                Toast.makeText(getApplicationContext(),
                        getString(R.string.LandScapeToPortrait), Toast.LENGTH_LONG).show();
                fullscreenButton.setClickable(false);
                appIcon.setClickable(false);
                minimizeButton.setClickable(false);
                rewindButton.setClickable(false);
                forwardButton.setClickable(false);
                playButton.setClickable(false);
                shuffleButton.setClickable(false);
                volumeButton.setClickable(false);
                closeButton.setClickable(false);

                fullscreenButton.setAlpha(0.5f);
                appIcon.setAlpha(0.5f);
                minimizeButton.setAlpha(0.5f);
                rewindButton.setAlpha(0.5f);
                forwardButton.setAlpha(0.5f);
                playButton.setAlpha(0.5f);
                shuffleButton.setAlpha(0.5f);
                volumeButton.setAlpha(0.5f);
                closeButton.setAlpha(0.5f);

                monitorRunning = true;
                monitorThread = new Thread(new MonitorRunnable(this));
                monitorThread.start();
            }
        }

        /**
         * The loop exits either when the app is in the foreground, after posting the switch, or
         * when toggleFullscreen clears monitorRunning.
         */
        class MonitorRunnable implements Runnable {
            MonitorRunnable(FullscreenClickListener listener) {
            }

            public void run() {
                // This polls every 100 ms off the main thread. View changes are posted to the main
                // looper because views may only be changed on the UI thread. toggleFullscreen
                // clearing monitorRunning ends the loop at its next check.
                while (monitorRunning) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the wait short; the loop goes on while the flag
                        // is set.
                        e.printStackTrace();
                    }
                    if (!BackgroundLauncher.isAppInBackground(getApplicationContext())) {
                        new Handler(Looper.getMainLooper()).post(new FullscreenApplyTask(this));
                        monitorRunning = false;
                        return;
                    }
                }
            }

            /**
             * Runs on the main thread: marks fullscreen, shows the controller, sizes the window as
             * in the prepared listener's fullscreen branch, then re-enables the controls.
             */
            class FullscreenApplyTask implements Runnable {
                FullscreenApplyTask(MonitorRunnable runnable) {
                }

                public void run() {
                    isFullscreen = true;
                    playerController.show();
                    videoFrame
                            .setBackgroundResource(R.color.popup_background_transparent);
                    popupLayoutParams.x = 0;
                    popupLayoutParams.y = 0;
                    popupLayoutParams.gravity = Gravity.CENTER;
                    popupLayoutParams.height = screenShortSide;
                    // Fills the short side, then caps the width at the long side and derives the
                    // height again.
                    popupLayoutParams.width = (int) (popupLayoutParams.height * aspectRatio);
                    if (popupLayoutParams.width > screenLongSide) {
                        popupLayoutParams.width = screenLongSide;
                        popupLayoutParams.height = (int) (popupLayoutParams.width / aspectRatio);
                    }
                    fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                    windowManager.updateViewLayout(popupView, popupLayoutParams);
                    videoView.setFixedSize(popupLayoutParams.width, popupLayoutParams.height);

                    fullscreenButton.setClickable(true);
                    appIcon.setClickable(true);
                    minimizeButton.setClickable(true);
                    rewindButton.setClickable(true);
                    forwardButton.setClickable(true);
                    playButton.setClickable(true);
                    shuffleButton.setClickable(true);
                    volumeButton.setClickable(true);
                    closeButton.setClickable(true);

                    fullscreenButton.setAlpha(1.0f);
                    appIcon.setAlpha(1.0f);
                    minimizeButton.setAlpha(1.0f);
                    rewindButton.setAlpha(1.0f);
                    forwardButton.setAlpha(1.0f);
                    playButton.setAlpha(1.0f);
                    shuffleButton.setAlpha(1.0f);
                    volumeButton.setAlpha(1.0f);
                    closeButton.setAlpha(1.0f);
                }
            }
        }
    }

    /**
     * Hides the bars only when both are visible, so a firing after they were hidden never brings
     * them back.
     */
    class HideControlsRunnable implements Runnable {
        HideControlsRunnable(serviceThree service) {
        }

        public void run() {
            if (topLayout.isShown() && bottomLayout.isShown()) {
                toggleControls();
            }
        }
    }

    /**
     * Pauses for calls and resumes afterwards, acting on whichever player is sounding at the time.
     */
    class CallStateListener extends PhoneStateListener {
        CallStateListener(serviceThree service) {
        }

        public void onCallStateChanged(int state, String incomingNumber) {
            // Mode 500 is the minimized state, where sound comes from audioPlayer; otherwise the
            // popup's video view is paused and resumed. Ringing and off-hook pause playback, and
            // idle resumes only what they paused; the flag is used once.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // Only a playing source is paused, so resumeAfterCall is never set for something
                // the user had paused.
                if (mode != 500) {
                    if (videoView != null && videoView.isPlaying()) {
                        resumeAfterCall = true;
                        videoView.pause();
                        playButton.setBackgroundResource(R.drawable.play);
                    }
                } else if (audioOnlyMode != null && !audioOnlyMode && audioPlayer != null && audioPlayer.isPlaying()) {
                    resumeAfterCall = true;
                    audioPlayer.pause();
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE && resumeAfterCall) {
                resumeAfterCall = false;
                if (mode == 500) {
                    // A failed background-audio attempt leaves audioOnlyMode true, and then
                    // nothing is resumed.
                    if (audioOnlyMode != null && !audioOnlyMode && audioPlayer != null) {
                        audioPlayer.start();
                    }
                } else {
                    // Here the video view is started and the pause icon restored without checking
                    // it still exists.
                    videoView.start();
                    playButton.setBackgroundResource(R.drawable.pause_1);
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (mode != 500) {
                    if (videoView != null && videoView.isPlaying()) {
                        resumeAfterCall = true;
                        playButton.setBackgroundResource(R.drawable.play);
                        videoView.pause();
                    }
                } else if (audioOnlyMode != null && !audioOnlyMode && audioPlayer != null && audioPlayer.isPlaying()) {
                    resumeAfterCall = true;
                    audioPlayer.pause();
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Refreshes both time labels and the percent bar, then reposts itself every 100 ms; only seek
     * tracking and onDestroy remove it.
     */
    class ProgressRunnable implements Runnable {
        ProgressRunnable(serviceThree service) {
        }

        public void run() {
            long totalDuration = videoView.getDuration();
            long currentPosition = videoView.getCurrentPosition();
            totalTimeText.setText("" + timeFormatter.formatDuration(totalDuration));
            currentTimeText.setText("" + timeFormatter.formatDuration(currentPosition));
            seekBar.setProgress(timeFormatter.progressPercent(currentPosition, totalDuration));
            uiHandler.postDelayed(this, 100);
        }
    }

    /**
     * Saves the position, index and subtitle flags into the static fields, then either hands
     * playback to background audio or closes with a notification. An exception at any step aborts
     * the rest silently.
     */
    class MinimizeClickListener implements View.OnClickListener {
        MinimizeClickListener() {
        }

        public void onClick(View view) {
            hideHandler.removeCallbacks(hideControlsTask);
            try {
                if (isFullscreen) {
                    playerController.hide();
                }
                // Taken before the view is removed so the audio player or a later restore starts
                // from here.
                savedPosition = videoView.getCurrentPosition();
                // Mode 500 routes call handling to audioPlayer and stops the home key from
                // toggling fullscreen. The saved fields are read back when mode is 600.
                mode = 500;
                savedIndex = currentIndex;
                savedSubtitleVisible = subtitleActive;
                savedSubtitleEnabled = subtitlesEnabled;

                // Subtitles are detached so the view stops following a player that is about to go
                // away.
                if (subtitleView != null) subtitleView.setPlayer(null);

                // audioMode decides between continuing as background audio and closing
                // with a reopen notification.
                if (audioMode) {
                    windowManager.removeView(popupView);
                    startAudioPlayback();
                } else {
                    Toast.makeText(getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG).show();
                    showNotification(1);
                    windowManager.removeView(popupView);
                    instance = null;
                    stopSelf();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Flips between play and pause and keeps the icon showing the action the next tap will take.
     */
    class PlayPauseClickListener implements View.OnClickListener {
        PlayPauseClickListener() {
        }

        public void onClick(View view) {
            if (videoView.isPlaying()) {
                playButton.setBackgroundResource(R.drawable.play);
                videoView.pause();
                return;
            }
            playButton.setBackgroundResource(R.drawable.pause_1);
            videoView.start();
        }
    }

    /**
     * Mute is applied to the MediaPlayer handed to the prepared callback, so the source is
     * reloaded at the current position and a new prepared listener flips the volume once the
     * player is ready.
     */
    class VolumeClickListener implements View.OnClickListener {
        VolumeClickListener() {
        }

        public void onClick(View view) {
            pendingMuteToggle = true;
            try {
                int currentPosition = videoView.getCurrentPosition();
                Uri uri = Uri.parse(currentPath);
                if (subtitleView != null) subtitleView.setPlayer(null);
                videoView.setVideoURI(uri);
                videoView.seekTo(currentPosition);
                playButton.setBackgroundResource(R.drawable.pause_1);
                videoView.start();
            } catch (Exception e) {
            }
            videoView.setOnPreparedListener(new VolumePreparedListener(this));
        }

        /**
         * Rebinds subtitles as the main listener does, then either flips mute for a pending click
         * or re-applies the current mute state on other preparations.
         */
        class VolumePreparedListener implements MediaPlayer.OnPreparedListener {
            VolumePreparedListener(View.OnClickListener listener) {
            }

            public void onPrepared(MediaPlayer mp) {
                if(subtitleActive && currentPath != null) {
                    if (BackgroundLauncher.fileExists(subtitlePathFor(currentPath))) {
                        subtitleView.setVisibility(View.VISIBLE);
                        subtitleView.setPlayer(mp);
                        subtitleView.setSubtitleSource(subtitlePathFor(currentPath), "/x-subrip");
                    } else {
                        subtitleView.setText("");
                        subtitleView.setVisibility(View.GONE);
                        subtitleView.setPlayer(mp);
                        subtitleView.setSubtitleSource(null, "/x-subrip");
                    }
                }
                if (pendingMuteToggle) {
                    pendingMuteToggle = false;
                    // Unmuting sets the icon, volume and flag, and returns before the mute branch.
                    if (muted) {
                        volumeButton.setBackgroundResource(R.drawable.volume_icon);
                        mp.setVolume(100, 100);
                        muted = false;
                        return;
                    }
                    mp.setVolume(0, 0);
                    volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
                    muted = true;
                } else if (muted) {
                    mp.setVolume(0, 0);
                    volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
                } else {
                    volumeButton.setBackgroundResource(R.drawable.volume_icon);
                    mp.setVolume(100, 100);
                }
            }
        }
    }

    class GalleryClickListener implements View.OnClickListener {
        GalleryClickListener() {
        }

        /**
         * Opens the gallery. From API 23 on, the overlay permission must be granted first,
         * otherwise the permission dialog is shown and nothing is started. The extras pass library
         * settings and mark the request as coming from the popup.
         */
        public void onClick(View view) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                galleryIntent = new Intent(getApplicationContext(), GalleryActivityNew.class);
            } else if (Settings.canDrawOverlays(getApplicationContext())) {
                galleryIntent = new Intent(getApplicationContext(), GalleryActivityNew.class);
            } else {
                showPermissionDialog(serviceThree.this, "Permission needed", getString(R.string.System_permission_dialog_message));
                return;
            }
            // Starting an activity from a service needs a new task.
            galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            galleryIntent.putExtra("flag", config.getSingleValue());
            galleryIntent.putExtra("inputType", config.getVideoValue());
            galleryIntent.putExtra("fullscreenmode", "popumode");
            startActivity(galleryIntent);
        }
    }

    /**
     * Chooses what plays after the video ends from repeatMode; playVideoAt also resets errorState.
     */
    class CompletionListener implements MediaPlayer.OnCompletionListener {
        CompletionListener() {
        }

        public void onCompletion(MediaPlayer mp) {
            if (repeatMode == 2) {
                // E.g. with 5 entries at index 3 and entry 4 getEnabled() true, playback wraps to
                // 0.
                if (currentIndex < GalleryAdapter.videoList.size() - 1) {
                    Log.e("GridViewAds", "flag==" + GalleryAdapter.videoList.get(currentIndex + 1).getEnabled() + "and position==" + currentIndex + "1");
                    if (!GalleryAdapter.videoList.get(currentIndex + 1).getEnabled()) {
                        playVideoAt(currentIndex + 1);
                        return;
                    } else if (currentIndex < GalleryAdapter.videoList.size() - 2) {
                        playVideoAt(currentIndex + 2);
                        return;
                    } else {
                        playVideoAt(0);
                        return;
                    }
                }
                playVideoAt(0);
            } else if (repeatMode == 1) {
                playVideoAt(currentIndex);
            } else {
                // With repeat off, playback stops at the end and the icon shows play.
                playButton.setBackgroundResource(R.drawable.play);
            }
        }
    }

    /**
     * Single taps show or hide the controls; double taps fall through to the default handling.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private GestureHandler(serviceThree service) {}

        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Each tap restarts the 20-second auto-hide from now.
            hideHandler.removeCallbacks(hideControlsTask);
            hideHandler.postDelayed(hideControlsTask, 20000);
            toggleControls();
            return true;
        }
    }


    /**
     * Converts a list position back to a trackInfo index, e.g. position 1 with trackOffset 2 gives
     * track 2. Position 0, "Disable", only hides the text.
     */
    class TrackSelectListener implements android.content.DialogInterface.OnClickListener {
        TrackSelectListener() {
        }

        @SuppressLint({"NewApi"})
        public void onClick(DialogInterface dialog, int which) {
            selectedTrack = trackOffset - 1 + which;
            if (which == 0) {
                subtitleText.setVisibility(View.GONE);
            } else {
                subtitleText.setVisibility(View.VISIBLE);
                subtitlePlayer.selectTrack(trackOffset - 1 + which);
            }
            dialog.dismiss();
        }
    }

    /**
     * Shows each subtitle cue; a cue with no text clears the line, and a null cue is ignored.
     */
    class TimedTextListener implements MediaPlayer.OnTimedTextListener {
        TimedTextListener() {
        }

        public void onTimedText(MediaPlayer mp, TimedText text) {
            if (text == null) return;
            if (text.getText() != null) {
                subtitleText.setText(text.getText());
            } else {
                subtitleText.setText("");
            }
        }
    }

    /**
     * Background counterpart of CompletionListener, stepping through the list with playAudioAt.
     * With repeat off, nothing follows the end of the audio.
     */
    class PopupCompletionListener implements MediaPlayer.OnCompletionListener {

        public void onCompletion(MediaPlayer mp) {
            if (repeatMode == 2) {
                if (currentIndex < GalleryAdapter.videoList.size() - 1) {
                    Log.e("GridViewAds", "flag==" + GalleryAdapter.videoList.get(currentIndex + 1).getEnabled() + "and position==" + currentIndex + "1");
                    if (!GalleryAdapter.videoList.get(currentIndex + 1).getEnabled()) {
                        playAudioAt(currentIndex + 1);
                    } else if (currentIndex < GalleryAdapter.videoList.size() - 2) {
                        playAudioAt(currentIndex + 2);
                    } else {
                        playAudioAt(0);
                    }
                } else {
                    playAudioAt(0);
                }
            } else if (repeatMode == 1) {
                playAudioAt(currentIndex);
            }
        }
    }

    /**
     * The home key toggles fullscreen except while minimized; the recent-apps key is ignored.
     */
    class PopupCallback implements HomeKeyCallback {
        public void onHomeKey() {
            if (mode != 500) {
                toggleFullscreen();
            }
        }

        public void onRecentApps() {
        }
    }


}
