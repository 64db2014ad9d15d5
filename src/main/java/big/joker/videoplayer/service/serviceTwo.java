/*
 * Runs a floating video window over other apps that plays entries of GalleryAdapter.videoList,
 * with its controls, subtitles and a background-audio mode. onCreate measures the screen, builds
 * the overlay layout params, inflates and attaches the popup, and registers the home-key monitor
 * and call-state listener. onStartCommand then picks the file to play: a restore after minimizing
 * (launchMode 400), a gallery pick ("popup" mode), or a hand-off from MainActivity. It also
 * installs the prepared listener that sizes the window from the video's aspect ratio. Static
 * fields carry the path, position, index, repeat mode and subtitle flags from one service instance
 * to the next. A handler-posted task refreshes the time labels and seek bar, while touch, pinch
 * and tap gestures move, resize and show or hide the controls.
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
import android.view.View.OnTouchListener;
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

import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.Gallary.config.LibrarySettings;
import big.joker.videoplayer.R;
import big.joker.videoplayer.adapter.GalleryAdapter;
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

/**
 * The service is also the MediaPlayer info listener, which builds the subtitle track list, and the
 * seek bar listener, which applies seeks when the thumb is released.
 */
public class serviceTwo extends Service
        implements OnInfoListener, OnSeekBarChangeListener {
    /**
     * Path of the item now playing. It is static so it outlives the service, and it is set to null
     * when the popup closes or the error listener runs out of items. The notification builders
     * read it with new File(...), so it must be non-null when they run.
     */
    public static String playingVideoPath;
    /**
     * Subtitle flags saved by the minimize button and read back in createPopupView when launchMode
     * is 400.
     */
    static boolean savedSubtitlesOn;
    static boolean savedTimedTextEnabled;
    /**
     * Playback position in milliseconds captured at minimize. The background audio player seeks to
     * it, and so does the video view when the popup is restored.
     */
    public static int savedPosition = 0;
    /**
     * Set to this in onCreate and cleared to null on each path where the service stops itself. The
     * fullscreen button passes it to BackgroundLauncher.launchIfBackground.
     */
    public static Context instance;
    public static AppSettings settings;
    /**
     * 300 marks the minimized state, set by the minimize button and tested by the call listener
     * and the home-key handler. 400 selects the restore branches in createPopupView and
     * onStartCommand, and onStartCommand then moves it to 3.
     */
    public static int launchMode;
    static int savedVideoIndex;
    /**
     * Cycles 0, 1, 2. 0 stops at the end of an item, 1 replays it and 2 moves through the list. It
     * is static so it survives restarts, and a non-popup start copies it from the "repeatCounter"
     * extra.
     */
    static int repeatMode;
    /**
     * Index into GalleryAdapter.videoList of the item loaded in the video view or the background
     * audio player.
     */
    private int currentIndex = 0;
    /**
     * Measured in the prepared listener. Height greater than width selects the portrait popup
     * width, and the error listener tests the height for 1080.
     */
    int videoHeight, videoWidth;
    private HomeKeyMonitor popupController;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Absolute index in the MediaPlayer track list, not a dialog position; 0 means no track was
     * picked.
     */
    int selectedSubtitleTrack = 0;
    boolean timedTextEnabled = false;
    boolean subtitlesOn = false;
    private GestureDetector gestureDetector;
    /**
     * Separate player used only after minimizing in audio mode. It is created in
     * startBackgroundAudio and released on restore and in onDestroy.
     */
    MediaPlayer audioPlayer;
    /**
     * Set by the volume button so the next prepare flips the mute state instead of reapplying it.
     */
    boolean volumeToggleRequested = false;
    public boolean muted;
    /**
     * The player whose tracks onInfo last listed. A later choice in the subtitle dialog is applied
     * to it.
     */
    MediaPlayer trackPlayer;
    Runnable hideControlsTask;
    private Handler hideHandler = new Handler();
    String mode = "";
    RelativeLayout up_layout;
    SubtitleView subsView;
    LinearLayout bottom_layout;
    private Intent galleryIntent;
    /**
     * Width over height from the last prepare, for example 1920 / 1080 = 1.777. The popup and
     * fullscreen sizes divide or multiply by it.
     */
    float aspectRatio;
    SeekBar sb;
    Notification notification;
    ImageView minimizeButton, backwardButton, forwardButton, fullscreenButton, volumeButton, closeButton, appButton;
    ImageView suffle_btn;
    ImageView subsButton;
    private WindowManager windowManager;
    boolean audioMode = false;
    OverlayController controller;
    TextView currentTimeText, subsbox, maxTimeText;
    ImageView playButton;
    private String selectedVideoPath = "";
    boolean isFullscreen = false;
    private ScaleGestureDetector scaleGestureDetector;
    private View vv;
    /**
     * Count of audio and video tracks seen so far while listing tracks. It maps absolute track
     * indices to dialog positions and back, with position = track - (offset - 1).
     */
    int subtitleTrackOffset = 0;
    /**
     * Entries of the subtitle dialog. Position 0 is always "Disable", and timed-text tracks follow
     * it.
     */
    ArrayList<String> subtitleTrackNames = new ArrayList<>();

    MediaTimeUtils timeFormat;
    private Runnable progressTask = new ProgressUpdateTask();
    /**
     * Notification id 2, used by buildNotification both as the PendingIntent request code and as
     * the notify id.
     */
    protected int id = 2;
    private Handler timeHandler = new Handler();
    VodView videoView;
    PhoneCallListener phoneCallListener;
    /**
     * Set only when a call pauses playback, so that going idle resumes what the call stopped and
     * nothing else.
     */
    boolean resumeAfterCall = false;

    /**
     * True after background audio failed to start. It is a Boolean object, which is why the call
     * listener tests it for null.
     */
    static Boolean audioOnly = false;
    /**
     * 1 in normal playback and 2 after onError. playPlayer resets it, and the previous button
     * reads it.
     */
    int errorState = 1;
    RelativeLayout videoFrame;

    LibrarySettings galleryConfig;

    /**
     * Switches background audio to list item position, reusing audioPlayer through reset. This
     * runs only from PopupCompletionListener, after startBackgroundAudio has created the player.
     */
    private void playAudio(int position) {
        selectedVideoPath = GalleryAdapter.videoList.get(position).text;
        currentIndex = position;
        playingVideoPath = selectedVideoPath;
        try {
            audioPlayer.reset();
            audioPlayer.setDataSource(playingVideoPath);
            audioPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {

            e.printStackTrace();
        } catch (IllegalStateException e) {

            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Start runs even if prepare threw above. The isPlaying check that follows decides between
        // success and the failure path.
        audioPlayer.start();
        if (audioPlayer.isPlaying()) {
            try {
                // The mute chosen in the popup carries over to the audio item.
                if (muted) {
                    audioPlayer.setVolume(0, 0);
                }
            } catch (Exception e) {

            }
            // Id 22 is the foreground id used on both background-audio paths.
            startForegroundNotification(22);
        } else {
            // On failure the notification lets the user reopen the popup, and the service stops.
            audioOnly = true;

            buildNotification(1);
            Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
            instance = null;
            this.stopSelf();

        }
    }

    /**
     * Loads list item position into the video view and restarts the progress refresh. The prepared
     * listener that is currently installed then sizes the window or applies the mute state.
     */
    private void playPlayer(int position) {
        selectedVideoPath = GalleryAdapter.videoList.get(position).text;
        currentIndex = position;
        Uri uri = Uri.parse(selectedVideoPath);
        playingVideoPath = selectedVideoPath;
        // Clears the error marker so the previous button steps back normally from this item.
        errorState = 1;
        videoView.setVideoURI(uri);
        sb.setProgress(0);
        // The seek bar works in percent, so its range is 0 to 100 for every item.
        sb.setMax(100);
        videoView.start();
        scheduleProgressUpdate();

        playButton.setBackgroundResource(R.drawable.pause_1);
    }

    /**
     * Maps repeatMode to its icon. A value outside 0 to 2 leaves the icon as it was.
     */
    private void updateRepeatIcon() {
        if (repeatMode == 0) {
            suffle_btn.setBackgroundResource(R.drawable.popup_pause_one);

        } else if (repeatMode == 1) {
            suffle_btn.setBackgroundResource(R.drawable.popup_reapeat_one);

        } else if (repeatMode == 2) {

            suffle_btn.setBackgroundResource(R.drawable.popup_reapeat_list);

        }
    }

    /**
     * Builds a non-cancelable alert, so one of its two buttons must be pressed. The positive
     * button labelled Cancel only closes the dialog, and the negative one calls openSettings.
     */
    public void showPermissionDialog(Context context, final String title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.MyAlertDialogStyle));


        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }

        });
        builder.setNegativeButton("Open Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                openSettings();

            }
        });
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        // A service has no activity window token, so the dialog gets a system alert window type.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    public void openSettings() {


    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.625, 150 dp gives
     * 393.75 + 0.5 = 394.25, which becomes 394.
     */
    public int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Swaps the extension for .srt, so "/a/clip.mp4" becomes "/a/clip.srt". The path needs a dot,
     * and the last dot in the whole path marks the cut.
     */
    protected String subtitlePathFor(String videoPath) {
        return videoPath.substring(0, videoPath.lastIndexOf(".")) + ".srt";
    }

    /**
     * This inflates the popup, wires its buttons and adds it as an overlay window. onCreate must
     * set timeFormat, settings, layoutParams and windowManager first.
     */
    public void createPopupView() {


        // Inflated with no parent because this view becomes the root of its own overlay window.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        vv = inflater.inflate(R.layout.pop_xml, null);

        // The touch listener feeds this detector, so pinching works anywhere on the popup.
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureListener());

        videoView = (VodView) vv.findViewById(R.id.videoView);
        sb = (SeekBar) vv.findViewById(R.id.mplayer_seekbar);
        currentTimeText = (TextView) vv.findViewById(R.id.mplayer_curpos);
        maxTimeText = (TextView) vv.findViewById(R.id.mplayer_maxpos);
        suffle_btn = (ImageView) vv.findViewById(R.id.suffle_btn);
        volumeButton = (ImageView) vv.findViewById(R.id.popup_btn);
        playButton = (ImageView) vv.findViewById(R.id.play_btn);
        bottom_layout = (LinearLayout) vv.findViewById(R.id.bottom_layout);
        up_layout = (RelativeLayout) vv.findViewById(R.id.up_layout);
        forwardButton = (ImageView) vv.findViewById(R.id.forword_btn);
        backwardButton = (ImageView) vv.findViewById(R.id.backword_btn);
        videoFrame = (RelativeLayout) vv.findViewById(R.id.video_frame);
        subsView = (SubtitleView) vv.findViewById(R.id.subs_box);
        subsbox = (TextView) vv.findViewById(R.id.SubtitleTextView);
        subsButton = (ImageView) vv.findViewById(R.id.subtitle_btn);
        fullscreenButton = (ImageView) vv.findViewById(R.id.fullscreenplayer);
        sb.setOnSeekBarChangeListener(this);
        sb.setProgress(0);
        sb.setMax(100);
        appButton = (ImageView) vv.findViewById(R.id.app);
        long duration = videoView.getDuration();

        // Fills the time labels once before any refresh. ProgressUpdateTask keeps them current
        // after playback starts.
        currentTimeText.setText("" + timeFormat.formatDuration((videoView
                .getCurrentPosition())));
        maxTimeText.setText("" + timeFormat.formatDuration((duration)));

        windowManager.getDefaultDisplay().getWidth();
        windowManager.getDefaultDisplay().getHeight();


        // Must exist before onStartCommand and the tap listener post it.
        hideControlsTask = new HideControlsTask();

        // launchMode 400 restores the index and subtitle flags from the static saved fields.
        // Otherwise they come from settings and the gallery pick, GalleryAdapter.selectedPosition.
        if (launchMode == 400) {
            currentIndex = savedVideoIndex;
            subtitlesOn = savedSubtitlesOn;
            timedTextEnabled = savedTimedTextEnabled;
        } else {
            audioMode = settings.isBackgroundPlayingPopup();
            subtitlesOn = settings.isSubtitle();
            currentIndex = GalleryAdapter.selectedPosition;
            timedTextEnabled = settings.isInternalSubtitle();
        }

        // Only shows the view. When subtitles are off, the view keeps its layout visibility until
        // a prepare changes it.
        if (subtitlesOn) {
            subsView.setVisibility(View.VISIBLE);
        }

        fullscreenButton.setOnClickListener(new FullscreenButtonListener());
        appButton.setOnClickListener(new GalleryButtonListener());
        videoView.setOnErrorListener(new PlaybackErrorListener());
        forwardButton.setOnClickListener(new NextButtonListener());
        backwardButton.setOnClickListener(new PreviousButtonListener());
        suffle_btn.setOnClickListener(new RepeatButtonListener());
        subsButton.setOnClickListener(new SubtitleButtonListener());
        videoView.setOnCompletionListener(new VideoCompletionListener());
        volumeButton.setOnClickListener(new VolumeButtonListener());
        playButton.setOnClickListener(new PlayPauseButtonListener());

        minimizeButton = (ImageView) vv.findViewById(R.id.minimize);
        closeButton = (ImageView) vv.findViewById(R.id.cross);
        minimizeButton.setOnClickListener(new MinimizeButtonListener());


        // Close button. It cancels the auto-hide, detaches the subtitle view from the player,
        // updates the gallery's static popup flags, removes the window and stops the service. The
        // window removal comes first inside the same try, so if it throws, the remaining steps are
        // skipped.
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideHandler.removeCallbacks(hideControlsTask);
                try {
                    if (isFullscreen) {
                        controller.hide();
                    }

                    if (subsView != null) {
                        subsView.setPlayer(null);
                    }

                    GalleryActivityNew.popupClosed = true;
                    playingVideoPath = null;
                    GalleryActivityNew.popupState = 4;
                    GalleryActivityNew.popupCount--;

                    windowManager.removeView(vv);
                    instance = null;
                    serviceTwo.this.stopSelf();
                } catch (Exception e) {
                }

            }
        });
        // Tells GalleryActivityNew that a popup is now open and no request is pending.
        GalleryActivityNew.popupRequested = false;
        GalleryActivityNew.popupClosed = false;
        GalleryActivityNew.popupOpened = true;

        // Drag handler. At down it stores the window offset and the raw pointer position. At move
        // it adds the raw pointer delta to the stored offset: a window at x 0, pressed at rawX 300
        // and moved to 380, ends at x 80.
        vv.setOnTouchListener(new OnTouchListener() {

            // This is the same object as layoutParams, so drags, pinches and fullscreen changes
            // all edit one set of window fields.
            WindowManager.LayoutParams params = layoutParams;
            double x, y;
            double pressedX, pressedY;


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both detectors see every event before the drag logic, so taps and pinches work
                // while dragging is handled.
                scaleGestureDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x = params.x;
                        y = params.y;
                        pressedX = event.getRawX();
                        pressedY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        params.x = (int) (x + (event.getRawX() - pressedX));
                        params.y = (int) (y + (event.getRawY() - pressedY));


                        // With CENTER gravity, x and y are offsets from the screen centre, so half
                        // a dimension keeps the popup's centre on screen. Outside fullscreen the
                        // axes are bounded by the swapped halves: y by screenWidth / 2 and x by
                        // screenHeight / 2.
                        if (isFullscreen) {
                            if (params.y > screenHeight / 2) {
                                params.y = screenHeight / 2;
                            }
                            if (params.y < -screenHeight / 2) {
                                params.y = -screenHeight / 2;
                            }

                            if (params.x > screenWidth / 2) {
                                params.x = screenWidth / 2;
                            }
                            if (params.x < -screenWidth / 2) {
                                params.x = -screenWidth / 2;

                            }
                        } else {
                            if (params.y > screenWidth / 2) {
                                params.y = screenWidth / 2;
                            }
                            if (params.y < -screenWidth / 2) {
                                params.y = -screenWidth / 2;
                            }
                            if (params.x > screenHeight / 2) {
                                params.x = screenHeight / 2;
                            }
                            if (params.x < -screenHeight / 2) {
                                params.x = -screenHeight / 2;

                            }


                        }
                        windowManager.updateViewLayout(vv, params);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed by this listener, so the view's own
                // touch handling still runs.
                return false;
            }
        });

        // Adding the window is the last step, after every view and listener is wired. An exception
        // here is ignored and leaves the popup unattached.
        try {
            windowManager.addView(vv, layoutParams);
        } catch (Exception e) {
        }


    }

    /**
     * Resizes the popup by pinching. The running width and height start from the video view's size
     * and are multiplied by each scale factor, so 600 px at factor 1.1 becomes 660.
     */
    private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        private int width;
        private int height;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The running size is updated even when a limit below rejects it. The applied size
            // therefore changes again only once a later step brings the running value back inside
            // the range.
            width = (int) (width * detector.getScaleFactor());
            height = (int) (height * detector.getScaleFactor());
            bottom_layout.setVisibility(View.GONE);
            up_layout.setVisibility(View.GONE);

            // Don't let the object get too small or too large.
            if (videoHeight > videoWidth) {

                // The lower bound is the popup's starting width for the orientation. The upper
                // bound is a height below screenWidth, which holds the display's long side after
                // onCreate's swap.
                if (width <= dpToPx(BackgroundLauncher.narrowWidthDp)) {
                    return true;
                } else if (height >= screenWidth) {
                    return true;
                }
                layoutParams.width = width;
                layoutParams.height = height;

                videoView.setFixedSize(layoutParams.width, layoutParams.height);
                videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));

            } else {

                if (width <= dpToPx(BackgroundLauncher.wideWidthDp)) {
                    return true;
                } else if (height >= screenWidth) {
                    return true;
                }
                layoutParams.width = width;
                layoutParams.height = height;

                videoView.setFixedSize(layoutParams.width, layoutParams.height);
                videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));

            }


            videoFrame.requestLayout();
            videoFrame.invalidate();

            // Pushes the new size to the overlay window; the frame and video view were resized
            // just above.
            windowManager.updateViewLayout(vv, layoutParams);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Hides both control bars at the start of a pinch so they do not cover the resize.
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            bottom_layout.setVisibility(View.GONE);
            up_layout.setVisibility(View.GONE);

            width = videoView.getWidth();
            height = videoView.getHeight();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    @SuppressLint("NewApi")
    protected void attachTimedText(MediaPlayer mp) {
        // Sends the player's timed-text cues to TimedTextCallback, which writes them into subsbox.
        mp.setOnTimedTextListener(new TimedTextCallback());
    }

    /**
     * Posts a non-foreground notification under id 2, whose tap opens StartService2.
     * FLAG_UPDATE_CURRENT refreshes an existing pending intent that has the same request code.
     */
    protected Notification buildNotification(int i) {
        Intent intent = new Intent(this, StartService2.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Video Popup Player");
        builder.setContentText(new File(playingVideoPath).getName());
        builder.setTicker("Notification!");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        notification = builder.build();
        // These flags are added after build, so auto-cancel is on after all: a tap dismisses the
        // notification, and the ongoing flag keeps it from being swiped away.
        notification.flags |= (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);

        return notification;
    }

    public void scheduleProgressUpdate() {
        // Queues progressTask 100 ms out, and the task reposts itself from then on.
        timeHandler.postDelayed(progressTask, 100);
    }

    class PlaybackErrorListener implements OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // This records that an error happened. PreviousButtonListener then steps back one
            // extra index, offsetting the skip below; playPlayer clears it once another item plays.
            errorState = 2;

            // A video 1080 pixels high, as measured at the last prepare, is retried once at the
            // same index instead of being skipped; the cleared height lets a second error skip it.
            if (videoHeight == 1080) {
                // Clearing the height here means that, if this same item fails again, the check
                // above fails and the item is skipped.
                videoHeight = 0;
                try {
                    selectedVideoPath = GalleryAdapter.videoList.get(currentIndex).text;
                    Uri uri = Uri.parse(selectedVideoPath);
                    playingVideoPath = selectedVideoPath;
                    videoView.setVideoURI(uri);
                    sb.setProgress(0);
                    sb.setMax(100);
                    videoView.start();
                } catch (Exception e) {
                    return true;
                }

                try {
                    scheduleProgressUpdate();

                } catch (Exception e) {

                }

                return true;
            } else if (currentIndex < GalleryAdapter.videoList.size() - 1) {


                try {

                    selectedVideoPath = GalleryAdapter.videoList.get(currentIndex + 1).text;
                    currentIndex = currentIndex + 1;
                    Uri uri = Uri.parse(selectedVideoPath);
                    playingVideoPath = selectedVideoPath;
                    videoView.setVideoURI(uri);
                    sb.setProgress(0);
                    sb.setMax(100);

                    videoView.start();
                } catch (Exception e) {
                    return true;
                }
                try {

                    scheduleProgressUpdate();
                } catch (Exception e) {

                }

                return true;
            } else {
                // With no items left, the popup closes for good and the static path is cleared.
                playingVideoPath = null;
                serviceTwo.this.stopSelf();
                instance = null;
                windowManager.removeView(vv);
                return true;
            }
        }
    }

    /**
     * Moves the service to the foreground under the given id (22 from the audio paths). Tapping
     * the notification opens StartService2 through request code 5.
     */
    protected Notification startForegroundNotification(int id) {
        Intent notificationIntent = new Intent(this, StartService2.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Video Popup Player");
        builder.setContentText(new File(playingVideoPath).getName());
        builder.setTicker("Notification!");
        builder.setWhen(System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 5, notificationIntent, 0);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        notification = builder.build();
        startForeground(id, notification);
        return notification;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;

    }

    /**
     * Order matters here. The formatter, settings, window manager and layout params must exist
     * before createPopupView uses them, and the gesture detector must exist before the first touch
     * reaches the popup.
     */
    @Override
    public void onCreate() {
        super.onCreate();


        timeFormat = new MediaTimeUtils();
        instance = this;
        settings = AppSettings.getInstance(this);
        galleryConfig = LibrarySettings.getInstance(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // In landscape the display sizes are copied as they are, and in portrait they are swapped.
        // Either way, screenWidth receives the long side and screenHeight the short side.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = wm.getDefaultDisplay().getWidth();
            screenHeight = wm.getDefaultDisplay().getHeight();


        } else {
            screenHeight = wm.getDefaultDisplay().getWidth();
            screenWidth = wm.getDefaultDisplay().getHeight();

        }
        controller = new OverlayController(this);

        // TYPE_PHONE draws over other apps, NOT_FOCUSABLE leaves key input with the window
        // underneath, and LAYOUT_NO_LIMITS lets the popup extend past the screen edges.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Centre gravity makes x and y offsets from the screen centre; the drag clamps and the
        // fullscreen reset to 0, 0 both rely on this.
        layoutParams.gravity = Gravity.CENTER;


        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        createPopupView();
        createPopupController();

        gestureDetector = new GestureDetector(this, new TapGestureListener());

        // On Android 8.0 and later the service enters the foreground at once, under id 500 with a
        // minimal notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(R.drawable.notification);
            builder.setContentTitle("Video Popup player");
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(500, notification);
        }
        // Pauses and resumes playback around phone calls. onDestroy removes this listener again.
        phoneCallListener = new PhoneCallListener();
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        }


    }

    @Override
    public void onDestroy() {

        if (popupController != null) {
            popupController.unregister();
        }
        // The call-state listener from onCreate, the self-reposting progress refresh and the
        // background audio player go with the service.
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
        }
        timeHandler.removeCallbacks(progressTask);
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        super.onDestroy();
    }


    /**
     * Shows each timed-text cue in subsbox. A null cue is ignored, and a cue with no text clears
     * the box.
     */
    class TimedTextCallback implements OnTimedTextListener {

        @Override
        public void onTimedText(MediaPlayer mp, TimedText text) {
            if (text == null) {
                return;
            }
            subsbox.setText(text.getText() != null ? text.getText() : "");
        }

    }

    /**
     * A confirmed single tap, meaning one not followed by a second tap, restarts the 20 second
     * auto-hide and flips the control bars.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return super.onDoubleTapEvent(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            hideHandler.removeCallbacks(hideControlsTask);
            hideHandler.postDelayed(hideControlsTask, popupControlsTimeout);
            toggleControls();
            return true;
        }
    }


    /**
     * Hides the bars only when both are showing, so a late run never reveals them.
     */
    final class HideControlsTask implements Runnable {
        @Override
        public void run() {
            if (up_layout.isShown() && bottom_layout.isShown()) {
                toggleControls();
            }
        }
    }

    // Refreshes the time labels and the seek bar every 100 ms.
    class ProgressUpdateTask implements Runnable {
        @Override
        public void run() {
            long totalDuration = videoView.getDuration();
            long currentDuration = videoView.getCurrentPosition();
            maxTimeText.setText("" + timeFormat.formatDuration(totalDuration));
            currentTimeText.setText("" + timeFormat.formatDuration(currentDuration));
            // progressPercent yields a value on the seek bar's 0 to 100 scale.
            sb.setProgress(timeFormat.progressPercent(currentDuration, totalDuration));
            // The repost keeps this running until removeCallbacks is called, which happens during
            // seek-bar dragging and in onDestroy.
            timeHandler.postDelayed(this, 100L);
        }
    }

    /**
     * Lists subtitleTrackNames with the current track checked. The checked position is the
     * absolute track minus (subtitleTrackOffset - 1): with tracks video, audio, timed text, track
     * 2 maps to position 1, and a selection of 0 gives -1, which leaves no row checked.
     */
    @SuppressLint("InlinedApi")
    protected void showSubtitleTrackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                R.style.AlertDialogCustom));
        builder.setTitle("Subtitle track");
        String[] trackNames = new String[subtitleTrackNames.size()];
        subtitleTrackNames.toArray(trackNames);

        builder.setSingleChoiceItems(trackNames, selectedSubtitleTrack - (subtitleTrackOffset - 1), new SubtitleTrackListener());

        Dialog dialog = builder.create();

        // As in showPermissionDialog, a service has no window token, so the dialog uses the system
        // alert type.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shows both bars unless both are already showing, so a state where only one is visible
     * resolves to both visible.
     */
    @SuppressLint("WrongConstant")
    public void toggleControls() {
        if (up_layout.isShown() && bottom_layout.isShown()) {
            up_layout.setVisibility(View.GONE);
            bottom_layout.setVisibility(View.GONE);
        } else {
            up_layout.setVisibility(View.VISIBLE);
            bottom_layout.setVisibility(View.VISIBLE);
            up_layout.invalidate();
            bottom_layout.invalidate();
        }

    }

    /**
     * Turns a dialog position back into an absolute track: which 1 with offset 2 gives (2 - 1) + 1
     * = 2. Position 0 only hides the text box and leaves the player's selected track as it was.
     */
    class SubtitleTrackListener implements DialogInterface.OnClickListener {
        @Override
        @SuppressLint("NewApi")
        public void onClick(DialogInterface dialog, int which) {
            selectedSubtitleTrack = (subtitleTrackOffset - 1) + which;

            if (which == 0) {
                subsbox.setVisibility(View.GONE);
            } else {
                subsbox.setVisibility(View.VISIBLE);

                trackPlayer.selectTrack((subtitleTrackOffset - 1) + which);
            }

            dialog.dismiss();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        // This runs for the first info event of each player: the track list is rebuilt from
        // scratch and the first timed-text track is selected. Later events keep the user's choice.
        if (timedTextEnabled && trackPlayer != mp) {
            trackPlayer = mp;
            TrackInfo[] trackInfoList = mp.getTrackInfo();
            if (!subtitleTrackNames.isEmpty()) {
                subtitleTrackNames.clear();
            }

            selectedSubtitleTrack = 0;
            // "Disable" takes position 0, so timed-text tracks start at position 1 in the dialog.
            subtitleTrackNames.add(0, "Disable");
            subtitleTrackOffset = 0;
            boolean subSelected = true;

            // Audio and video tracks raise the offset, and a timed-text track's position is its
            // index minus (offset - 1). For video, audio, timed text: index 0 raises the offset to
            // 1, index 1 to 2, and index 2 is listed at 2 - 1 = 1 as "Track 1".
            for (int i = 0; i < trackInfoList.length; i++) {
                if (trackInfoList[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    subtitleTrackOffset = subtitleTrackOffset + 1;
                }

                if (trackInfoList[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    subtitleTrackNames.add((i - (subtitleTrackOffset - 1)),
                            "Track " + (i - (subtitleTrackOffset - 1)) + " - [" + trackInfoList[i].getLanguage() + "]");

                    if (subSelected) {

                        // Only the first timed-text track is selected automatically; the
                        // subSelected flag blocks the rest.
                        mp.selectTrack(i);

                        selectedSubtitleTrack = i;
                        subSelected = false;
                    }
                }
                if (trackInfoList[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    subtitleTrackOffset = subtitleTrackOffset + 1;
                }
            }

            // The subtitle button and box appear only when a timed-text track was found and
            // selected.
            if (selectedSubtitleTrack != 0) {
                subsbox.setVisibility(View.VISIBLE);
                subsButton.setVisibility(View.VISIBLE);
            } else {
                subsbox.setVisibility(View.GONE);
                subsButton.setVisibility(View.GONE);
            }
        }
        return true;
    }

    /**
     * Mute toggles by reloading the same URI at the same position, so the change is applied in the
     * prepared listener below. That listener replaces the one from onStartCommand, so later
     * prepares (next, previous, errors) keep the mute state and leave the window size unchanged.
     */
    class VolumeButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            volumeToggleRequested = true;
            try {
                int currentPosition = videoView.getCurrentPosition();
                Uri uri = Uri.parse(playingVideoPath);

                if (subsView != null) {
                    subsView.setPlayer(null);
                }

                videoView.setVideoURI(uri);
                videoView.seekTo(currentPosition);
                playButton.setBackgroundResource(R.drawable.pause_1);
                videoView.start();
            } catch (Exception e) {
            }

            videoView.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    // Same .srt lookup as in onStartCommand. A video with no matching file clears
                    // and hides the subtitle view but keeps it attached to the player.
                    if (subtitlesOn && playingVideoPath != null) {
                        if (BackgroundLauncher.fileExists(subtitlePathFor(playingVideoPath))) {
                            subsView.setVisibility(View.VISIBLE);
                            subsView.setPlayer(mp);
                            subsView.setSubtitleSource(subtitlePathFor(playingVideoPath), "/x-subrip");
                        } else {
                            subsView.setText("");
                            subsView.setVisibility(View.GONE);
                            subsView.setPlayer(mp);
                            subsView.setSubtitleSource(null, "/x-subrip");
                        }
                    }

                    // The flag is consumed here, so prepares that follow only reapply the stored
                    // mute state.
                    if (volumeToggleRequested) {
                        volumeToggleRequested = false;
                        if (muted) {
                            volumeButton.setBackgroundResource(R.drawable.volume_icon);
                            mp.setVolume(100, 100);
                            muted = false;
                        } else {
                            mp.setVolume(0, 0);
                            volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
                            muted = true;
                        }
                    } else {
                        if (muted) {
                            mp.setVolume(0, 0);
                            volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
                        } else {
                            volumeButton.setBackgroundResource(R.drawable.volume_icon);
                            mp.setVolume(100, 100);
                        }
                    }
                }
            });
        }
    }

    /**
     * Pauses on ringing or off-hook and resumes on idle. When minimized (launchMode 300) it acts
     * on the background audio player instead of the video, and only if that audio actually started
     * (audioOnly false).
     */
    class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (launchMode != 300) {
                    if (videoView != null) {
                        if (videoView.isPlaying()) {
                            resumeAfterCall = true;
                            videoView.pause();
                            playButton.setBackgroundResource(R.drawable.play);
                        }
                    }
                } else {
                    if (audioOnly != null) {
                        if (!audioOnly) {
                            if (audioPlayer != null) {
                                if (audioPlayer.isPlaying()) {
                                    resumeAfterCall = true;
                                    audioPlayer.pause();
                                }
                            }
                        }
                    }

                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE && resumeAfterCall) {
                // Idle resumes only what the call paused; the flag is used once.
                resumeAfterCall = false;
                if (launchMode != 300) {
                    videoView.start();
                    playButton.setBackgroundResource(R.drawable.pause_1);
                } else {
                    if (audioOnly != null) {
                        if (!audioOnly) {
                            if (audioPlayer != null) {
                                audioPlayer.start();
                            }
                        }
                    }

                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (launchMode != 300) {
                    if (videoView != null) {
                        if (videoView.isPlaying()) {
                            resumeAfterCall = true;
                            playButton.setBackgroundResource(R.drawable.play);
                            videoView.pause();
                        }
                    }
                } else {
                    if (audioOnly != null) {
                        if (!audioOnly) {
                            if (audioPlayer != null) {
                                if (audioPlayer.isPlaying()) {
                                    resumeAfterCall = true;
                                    audioPlayer.pause();
                                }
                            }
                        }
                    }
                }
            }
            // The base call comes after the pause or resume has been handled.
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Steps 0 to 1 to 2 and back to 0. A value outside that range stays as it is.
     */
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
     * Registers the home-key monitor. onDestroy unregisters it when it exists.
     */
    private void createPopupController() {
        popupController = new HomeKeyMonitor(this);
        popupController.setListener(new PopupEventHandler());
        popupController.register();
    }

    /**
     * Leaving fullscreen recenters the popup and sizes it to its starting width for the
     * orientation, with height = width / aspectRatio. The other branch runs while a fullscreen
     * request is still waiting: it restores the dimmed controls and stops the wait thread.
     */
    @SuppressLint("NewApi")
    public void toggleFullscreen() {
        if (isFullscreen == true) {
            isFullscreen = false;
            controller.hide();
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);


            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);

            if (videoHeight > videoWidth) {

                layoutParams.x = 0;
                layoutParams.y = 0;


                layoutParams.gravity = Gravity.CENTER;
                layoutParams.width = dpToPx(BackgroundLauncher.narrowWidthDp);
                layoutParams.height = (int) (layoutParams.width / aspectRatio);
                videoView.setFixedSize(layoutParams.width, layoutParams.height);

                // updateViewLayout throws IllegalArgumentException when the view is not attached,
                // for example after minimizing; that case is ignored.
                try {
                    windowManager.updateViewLayout(vv, layoutParams);
                } catch (IllegalArgumentException iae) {
                }

            } else {

                layoutParams.x = 0;
                layoutParams.y = 0;


                layoutParams.gravity = Gravity.CENTER;
                layoutParams.width = dpToPx(BackgroundLauncher.wideWidthDp);
                layoutParams.height = (int) (layoutParams.width / aspectRatio);
                videoView.setFixedSize(layoutParams.width, layoutParams.height);
                try {
                    windowManager.updateViewLayout(vv, layoutParams);


                } catch (IllegalArgumentException iae) {

                }
            }


        } else {


            fullscreenButton.setClickable(true);
            appButton.setClickable(true);
            minimizeButton.setClickable(true);
            backwardButton.setClickable(true);
            forwardButton.setClickable(true);
            playButton.setClickable(true);

            suffle_btn.setClickable(true);
            volumeButton.setClickable(true);
            closeButton.setClickable(true);


            fullscreenButton.setAlpha(1.0f);
            appButton.setAlpha(1.0f);
            minimizeButton.setAlpha(1.0f);
            backwardButton.setAlpha(1.0f);
            forwardButton.setAlpha(1.0f);
            playButton.setAlpha(1.0f);

            suffle_btn.setAlpha(1.0f);
            volumeButton.setAlpha(1.0f);
            closeButton.setAlpha(1.0f);


            // Clearing the flag ends FullscreenWaitTask's loop before it can apply fullscreen.
            if (waitThread != null && waitThread.isAlive()) {

                threadRunning = false;
            }
        }
    }

    /**
     * The fullscreen wait thread. threadRunning is volatile because the main thread writes it
     * while that thread polls it.
     */
    Thread waitThread;
    volatile Boolean threadRunning = true;


    /**
     * Seeking is applied only when the thumb is released, so intermediate progress is ignored.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the refresh so it does not move the thumb while the user drags it.
        timeHandler.removeCallbacks(progressTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removing the task first keeps a single refresh chain before it is rescheduled below.
        timeHandler.removeCallbacks(progressTask);
        int totalDuration = videoView.getDuration();
        // applyPercent turns the 0 to 100 thumb value into a position within totalDuration.
        int currentPosition = timeFormat.applyPercent(
                seekBar.getProgress(), totalDuration);
        videoView.seekTo(currentPosition);
        scheduleProgressUpdate();
    }

    int screenWidth, screenHeight;
    /**
     * Controls hide on their own 20,000 ms (20 s) after being shown by a tap or by a start
     * command.
     */
    private final static int popupControlsTimeout = 20000;

    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Clears subtitles from the previous item before a new one loads.
        if (subsView != null) {
            subsView.setText("");
            subsView.setVisibility(View.GONE);
            subsView.setPlayer(null);
        }
        // A missing "mode" extra leaves mode null. The equals calls below then throw into their
        // catch blocks, skipping the start of playback.
        mode = intent.getStringExtra("mode");

        try {
            hideHandler.postDelayed(hideControlsTask, popupControlsTimeout);
        } catch (Exception e) {

        }

        try {
            if (launchMode == 400) {
                // Returning from background audio: the window is re-added, the position is taken
                // from the audio player, that player is released, and the mute and fullscreen
                // states are reset before the video resumes.
                if (audioMode) {
                    try {
                        windowManager.addView(vv, layoutParams);
                    } catch (WindowManager.BadTokenException e) {

                    }

                    savedPosition = audioPlayer.getCurrentPosition();
                    audioPlayer.stop();
                    audioPlayer.release();
                    if (muted) {
                        volumeButton.setBackgroundResource(R.drawable.volume_icon);
                        muted = false;
                    }

                    if (isFullscreen) {
                        toggleFullscreen();
                    }
                }

                videoView.setVideoURI(Uri.parse(playingVideoPath));
                videoView.seekTo(savedPosition);

                playButton.setBackgroundResource(R.drawable.pause_1);

                videoView.start();
                scheduleProgressUpdate();

            } else {
                // A gallery start plays GalleryActivityNew.selectedVideoPath. Any other mode takes
                // over MainActivity's current file and repeat setting.
                if (mode.equals("popup")) {

                    playingVideoPath = GalleryActivityNew.selectedVideoPath;
                    videoView.setVideoURI(Uri.parse(playingVideoPath));

                } else {
                    playingVideoPath = MainActivity.currentPath;
                    repeatMode = intent.getIntExtra("repeatCounter", 0);
                    videoView.setVideoURI(Uri.parse(playingVideoPath));


                }
            }
        } catch (Exception e) {

        }


        try {
            if (launchMode == 400) {
                // Leaves restore mode so later starts take the normal path. If background audio
                // had failed, audio mode is re-read from settings and the failure flag is cleared.
                if (audioOnly != null && audioOnly == true) {
                    audioMode = settings.isBackgroundPlayingPopup();
                    audioOnly = false;
                }
                launchMode = 3;
            } else {
                if (mode.equals("popup")) {
                    videoView.start();
                    sb.setProgress(0);
                    sb.setMax(100);
                } else {
                    // Continues from the position MainActivity's player had reached.
                    videoView.seekTo(MainActivity.videoView.getCurrentPosition());
                    videoView.start();
                    sb.setProgress(0);
                    sb.setMax(100);
                }
                scheduleProgressUpdate();


            }

        } catch (Exception e) {

        }

        // The info listener, which lists subtitle tracks, is attached only on API 17 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(this);
        }


        // Runs on each prepare until the volume button installs its own listener. It attaches
        // subtitles, records the video size and aspect ratio, and sizes the window.
        videoView.setOnPreparedListener(new OnPreparedListener() {


            @Override
            public void onPrepared(MediaPlayer mp) {
                if (timedTextEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    attachTimedText(mp);
                }

                if (subtitlesOn && playingVideoPath != null) {
                    if (BackgroundLauncher.fileExists(subtitlePathFor(playingVideoPath))) {
                        subsView.setVisibility(View.VISIBLE);
                        subsView.setPlayer(mp);
                        subsView.setSubtitleSource(subtitlePathFor(playingVideoPath), "/x-subrip");
                    } else {
                        subsView.setText("");
                        subsView.setVisibility(View.GONE);
                        subsView.setPlayer(mp);
                        subsView.setSubtitleSource(null, "/x-subrip");
                    }
                }
                videoHeight = mp.getVideoHeight();
                videoWidth = mp.getVideoWidth();

                aspectRatio = (float) videoWidth / videoHeight;
                if (isFullscreen) {
                    layoutParams.x = 0;
                    layoutParams.y = 0;
                    layoutParams.gravity = Gravity.CENTER;
                    // Fullscreen fits the height first and then clamps the width. With
                    // screenHeight 1080 and screenWidth 2220, a 1.777 video gets 1919 x 1080,
                    // while a 2.4 video would reach 2592 wide and so becomes 2220 x 925.
                    layoutParams.height = screenHeight;
                    layoutParams.width = (int) (layoutParams.height * aspectRatio);

                    if (layoutParams.width > screenWidth) {
                        layoutParams.width = screenWidth;
                        layoutParams.height = (int) (layoutParams.width / aspectRatio);
                    }
                    videoView.setFixedSize(layoutParams.width, layoutParams.height);


                    fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);

                } else {

                    // Portrait videos start at narrowWidthDp and landscape ones at wideWidthDp.
                    // The height follows from the aspect ratio: a 0.5625 video at 394 px wide gets
                    // 700 px high.
                    if (videoHeight > videoWidth) {

                        layoutParams.width = dpToPx(BackgroundLauncher.narrowWidthDp);
                    } else {
                        layoutParams.width = dpToPx(BackgroundLauncher.wideWidthDp);
                    }

                    layoutParams.height = (int) (layoutParams.width / aspectRatio);
                    videoView.setFixedSize(layoutParams.width, layoutParams.height);

                }

                windowManager.updateViewLayout(vv, layoutParams);


                // Every prepare through this listener sets the player to full volume, shows the
                // volume icon and clears muted to match.
                volumeButton.setBackgroundResource(R.drawable.volume_icon);
                mp.setVolume(100, 100);
                muted = false;
                bottom_layout.setVisibility(View.VISIBLE);
                up_layout.setVisibility(View.VISIBLE);
            }
        });
        // Refreshes the repeat icon, since a non-popup start may have just changed repeatMode.
        updateRepeatIcon();
        // START_NOT_STICKY: the system does not restart the service after killing it, so the
        // intent read above is never a null redelivery.
        return START_NOT_STICKY;
    }

    class SubtitleButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showSubtitleTrackDialog();
        }

    }

    /**
     * Mode 2 plays the next item whose getEnabled() is false. An enabled next item is passed over
     * by jumping two ahead without checking that one, and near the end the list wraps to 0. With 5
     * items at index 3, item 4 enabled leads to index 0.
     */
    class VideoCompletionListener implements OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (repeatMode == 2) {
                if (currentIndex < GalleryAdapter.videoList.size() - 1) {
                    Log.e("GridViewAds", "flag==" + GalleryAdapter.videoList.get(currentIndex + 1).getEnabled() + "and position==" + currentIndex + "1");
                    if (!GalleryAdapter.videoList.get(currentIndex + 1).getEnabled()) {
                        playPlayer(currentIndex + 1);
                    } else if (currentIndex < GalleryAdapter.videoList.size() - 2) {

                        playPlayer(currentIndex + 2);
                    } else {
                        playPlayer(0);
                    }

                } else {

                    playPlayer(0);
                }
            } else if (repeatMode == 1) {

                // Mode 1 reloads the same index, which also resets the seek bar and error state.
                playPlayer(currentIndex);
            } else {
                // Mode 0 stops at the end and shows the play icon.
                playButton.setBackgroundResource(R.drawable.play);
            }
        }

    }

    class RepeatButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            cycleRepeatMode();
            updateRepeatIcon();
        }
    }

    /**
     * Goes back one item, passing over an enabled one by stepping two. At the start of the list it
     * wraps to the last item, or to the one before it when the last is enabled. After an error
     * skip from 4 to 5, the extra step makes index 4 current, so index 3 plays next.
     */
    class PreviousButtonListener implements View.OnClickListener {
        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View v) {
            bottom_layout.setVisibility(View.GONE);
            up_layout.setVisibility(View.GONE);
            if (subsView != null) {
                subsView.setText("");
                subsView.setVisibility(View.GONE);
                subsView.setPlayer(null);
            }
            if (errorState == 2) {
                currentIndex = currentIndex - 1;
            }
            if (currentIndex <= 0) {

                Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_SHORT).show();
                if (!GalleryAdapter.videoList.get(GalleryAdapter.videoList.size() - 1).getEnabled()) {
                    playPlayer(GalleryAdapter.videoList.size() - 1);
                } else {
                    playPlayer(GalleryAdapter.videoList.size() - 2);
                }

            } else {
                if (!GalleryAdapter.videoList.get(currentIndex - 1).getEnabled()) {
                    playPlayer(currentIndex - 1);
                } else if (currentIndex <= 1) {

                    Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_SHORT).show();

                    playPlayer(GalleryAdapter.videoList.size() - 1);
                } else {
                    playPlayer(currentIndex - 2);
                }
            }
        }
    }

    /**
     * Goes forward one item, passing over an enabled one by stepping two. Past the end it wraps to
     * index 0 with a toast.
     */
    class NextButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            bottom_layout.setVisibility(View.GONE);
            up_layout.setVisibility(View.GONE);
            if (subsView != null) {
                subsView.setText("");
                subsView.setVisibility(View.GONE);
                subsView.setPlayer(null);
            }

            if (currentIndex < GalleryAdapter.videoList.size() - 1) {

                Log.e("GridViewAds", "flag==" + GalleryAdapter.videoList.get(currentIndex + 1).getEnabled() + "and position==" + currentIndex + "1");
                if (!GalleryAdapter.videoList.get(currentIndex + 1).getEnabled()) {
                    playPlayer(currentIndex + 1);
                } else if (currentIndex < GalleryAdapter.videoList.size() - 2) {

                    playPlayer(currentIndex + 2);
                } else {
                    Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_SHORT).show();
                    playPlayer(0);
                }

            } else {

                Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_SHORT).show();
                playPlayer(0);
            }

        }
    }

    /**
     * Opens the gallery from the popup. Below Android 6 overlay permission needs no check.
     * Otherwise, without it, the permission dialog appears and nothing opens.
     */
    class GalleryButtonListener implements View.OnClickListener {
        @Override
        @SuppressLint("WrongConstant")
        public void onClick(View v) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                galleryIntent = new Intent(getApplicationContext(), GalleryActivityNew.class);
            } else {

                if (Settings.canDrawOverlays(getApplicationContext())) {

                    galleryIntent = new Intent(getApplicationContext(), GalleryActivityNew.class);
                } else {

                    showPermissionDialog(serviceTwo.this, "Permission needed", getString(R.string.System_permission_dialog_message));
                    return;
                }
            }
            // NEW_TASK is needed because the activity is started from a service context.
            galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            galleryIntent.putExtra("flag", galleryConfig.getSingleValue());
            galleryIntent.putExtra("inputType", galleryConfig.getVideoValue());
            galleryIntent.putExtra("fullscreenmode", "popumode");
            startActivity(galleryIntent);
        }
    }

    /**
     * Toggles between play and pause, with the icon showing the action the next tap will take.
     */
    class PlayPauseButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (videoView.isPlaying()) {
                playButton.setBackgroundResource(R.drawable.play);
                videoView.pause();
            } else {
                playButton.setBackgroundResource(R.drawable.pause_1);
                videoView.start();
            }
        }
    }

    /**
     * Saves position, index and subtitle flags into the statics and sets launchMode 300. In audio
     * mode the window goes away and sound continues; otherwise a notification to reopen is posted
     * and the service stops.
     */
    class MinimizeButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hideHandler.removeCallbacks(hideControlsTask);
            try {
                if (isFullscreen) {
                    controller.hide();

                }

                savedPosition = videoView.getCurrentPosition();
                launchMode = 300;
                savedVideoIndex = currentIndex;
                savedSubtitlesOn = subtitlesOn;
                savedTimedTextEnabled = timedTextEnabled;


                if (subsView != null) {
                    subsView.setPlayer(null);
                }

                if (audioMode) {
                    windowManager.removeView(vv);
                    startBackgroundAudio();

                } else {
                    Toast.makeText(getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG).show();
                    buildNotification(1);

                    windowManager.removeView(vv);
                    serviceTwo.instance = null;
                    serviceTwo.this.stopSelf();
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * Plays the current file's audio from savedPosition in a new player. If the video was paused,
     * the audio starts and then pauses, so the paused state carries over. The completion listener
     * is attached only when playback started.
     */
    protected void startBackgroundAudio() {
        audioPlayer = new MediaPlayer();
        try {

            audioPlayer.setDataSource(playingVideoPath);
            audioPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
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
                if (!videoView.isPlaying()) {
                    audioPlayer.pause();
                }
            } catch (Exception e) {

            }

            startForegroundNotification(22);

            Toast.makeText(getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG).show();
            audioPlayer.setOnCompletionListener(new PopupCompletionListener());
        } else {
            audioOnly = true;

            buildNotification(1);
            Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
            instance = null;
            serviceTwo.this.stopSelf();


        }
    }

    /**
     * Same list walk as VideoCompletionListener but through playAudio. Mode 0 does nothing, so the
     * audio stays stopped.
     */
    class PopupCompletionListener implements OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (repeatMode == 2) {
                if (currentIndex < GalleryAdapter.videoList.size() - 1) {
                    Log.e("GridViewAds", "flag==" + GalleryAdapter.videoList.get(currentIndex + 1).getEnabled() + "and position==" + currentIndex + "1");
                    if (!GalleryAdapter.videoList.get(currentIndex + 1).getEnabled()) {
                        playAudio(currentIndex + 1);
                    } else if (currentIndex < GalleryAdapter.videoList.size() - 2) {

                        playAudio(currentIndex + 2);
                    } else {
                        playAudio(0);
                    }

                } else {

                    playAudio(0);
                }
            } else if (repeatMode == 1) {

                playAudio(currentIndex);
            }
        }

    }

    /**
     * Leaving fullscreen happens at once. Entering it first asks BackgroundLauncher to bring the
     * app forward, dims and disables the controls, then starts a thread that waits for the app to
     * leave the background.
     */
    class FullscreenButtonListener implements View.OnClickListener {
        @Override
        @SuppressLint("NewApi")
        public void onClick(View v) {

            if (isFullscreen) {
                toggleFullscreen();

            } else {
                BackgroundLauncher.launchIfBackground(instance);
                Toast.makeText(getApplicationContext(), getString(R.string.LandScapeToPortrait), Toast.LENGTH_LONG).show();
                fullscreenButton.setClickable(false);
                appButton.setClickable(false);
                minimizeButton.setClickable(false);
                backwardButton.setClickable(false);
                forwardButton.setClickable(false);
                playButton.setClickable(false);
                suffle_btn.setClickable(false);
                volumeButton.setClickable(false);
                closeButton.setClickable(false);

                fullscreenButton.setAlpha(0.5f);
                appButton.setAlpha(0.5f);
                minimizeButton.setAlpha(0.5f);
                backwardButton.setAlpha(0.5f);
                forwardButton.setAlpha(0.5f);
                playButton.setAlpha(0.5f);
                suffle_btn.setAlpha(0.5f);
                volumeButton.setAlpha(0.5f);
                closeButton.setAlpha(0.5f);

                threadRunning = true;
                waitThread = new Thread(new FullscreenWaitTask());
                waitThread.start();
            }
        }


        // Polls until the app leaves the background, then applies the fullscreen layout on the main thread.
        class FullscreenWaitTask implements Runnable {

            @Override
            public void run() {
                // Checks every 100 ms. toggleFullscreen can stop the wait by clearing
                // threadRunning.
                while (threadRunning) {


                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!BackgroundLauncher.isAppInBackground(getApplicationContext())) {
                        // The window and view changes must run on the main thread, so they are
                        // posted to its looper.
                        new Handler(Looper.getMainLooper()).post(new FullscreenApplyTask());
                        threadRunning = false;
                        break;
                    }

                }

            }


            /**
             * Applies the same fit-height-then-clamp-width sizing as the prepared listener, then
             * restores the controls dimmed by the fullscreen button.
             */
            class FullscreenApplyTask implements Runnable {

                @Override
                public void run() {
                    isFullscreen = true;
                    controller.show();
                    videoFrame.setBackgroundResource(R.color.popup_background_transparent);

                    layoutParams.x = 0;
                    layoutParams.y = 0;


                    layoutParams.gravity = Gravity.CENTER;
                    layoutParams.height = screenHeight;
                    layoutParams.width = (int) (layoutParams.height * aspectRatio);

                    if (layoutParams.width > screenWidth) {
                        layoutParams.width = screenWidth;
                        layoutParams.height = (int) (layoutParams.width / aspectRatio);
                    }
                    fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);


                    windowManager.updateViewLayout(vv, layoutParams);
                    videoView.setFixedSize(layoutParams.width, layoutParams.height);

                    fullscreenButton.setClickable(true);
                    appButton.setClickable(true);
                    minimizeButton.setClickable(true);
                    backwardButton.setClickable(true);
                    forwardButton.setClickable(true);
                    playButton.setClickable(true);

                    suffle_btn.setClickable(true);
                    volumeButton.setClickable(true);
                    closeButton.setClickable(true);


                    fullscreenButton.setAlpha(1.0f);
                    appButton.setAlpha(1.0f);
                    minimizeButton.setAlpha(1.0f);
                    backwardButton.setAlpha(1.0f);
                    forwardButton.setAlpha(1.0f);
                    playButton.setAlpha(1.0f);

                    suffle_btn.setAlpha(1.0f);
                    volumeButton.setAlpha(1.0f);
                    closeButton.setAlpha(1.0f);


                }
            }
        }
    }

    /**
     * The home key leaves fullscreen or cancels a pending fullscreen request, except when
     * minimized. The recent-apps key is ignored.
     */
    class PopupEventHandler implements HomeKeyCallback {
        @Override
        public void onHomeKey() {
            if (serviceTwo.launchMode != 300) {
                serviceTwo.this.toggleFullscreen();
            }
        }

        @Override
        public void onRecentApps() {
        }
    }

}
