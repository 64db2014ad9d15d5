/*
 * Tests the three popup video services the gallery opens after DefaultService, driving each one
 * under Robolectric as a user would. Every test loops over POPUPS, starts a service with open or
 * start, and then works on the last window the shadow WindowManager holds. The helpers click, tap,
 * pinch and touch send input to that view, and prepare hands the VideoView a Player with a chosen
 * video size. Static fields on the services and on GalleryAdapter carry state between the test and
 * the service, so setUp resets them first. Sizes and positions are checked against a 320 x 470
 * screen.
 */
package big.joker.videoplayer.service;

import static big.joker.videoplayer.AppStart.makeVideo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.R;
import big.joker.videoplayer.adapter.GalleryAdapter;
import big.joker.videoplayer.model.FlaggedText;
import big.joker.videoplayer.popupVideoModule.FirstScreenActivity;
import big.joker.videoplayer.setting.AppSettings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * serviceTwo, serviceThree and ApplicationOpenService, the popups the gallery opens after
 * DefaultService. Each job is run once over the table below. ApplicationOpenService plays a single
 * file: its next/previous buttons are hidden and its repeat button does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupServicesTest {

    /**
     * One row of the table: the service class, the activity a notification tap opens, a reader for
     * the service's static instance field, and whether next, previous and repeat act on the whole
     * list.
     */
    record Popup(Class<? extends Service> service, Class<? extends Activity> start, Supplier<Object> instance,
                 boolean playsFolder) {
    }

    /**
     * The order matters to the first test. Its picks of c, a and b are expected to go to
     * serviceTwo, serviceThree and ApplicationOpenService in turn, while DefaultService already
     * holds the first popup.
     */
    static final Popup[] POPUPS = {
            new Popup(serviceTwo.class, StartService2.class, () -> serviceTwo.instance, true),
            new Popup(serviceThree.class, StartService3.class, () -> serviceThree.instance, true),
            new Popup(ApplicationOpenService.class, StartServiceAppopenservice.class,
                    () -> ApplicationOpenService.instance, false)};

    /** A player whose video size and tracks the test chooses. */
    static class Player extends MediaPlayer {
        /**
         * Returned by getVideoWidth and getVideoHeight, so the popup sizes itself from these
         * numbers. 1280 x 720 gives the 260 x 146 window the tests expect.
         */
        final int width, height;
        /**
         * Empty by default, so a prepared player reports no tracks until a test assigns some
         * before calling onInfo.
         */
        TrackInfo[] tracks = {};
        /**
         * Every index passed to selectTrack, in call order, so a test can check which track was
         * chosen and how many times.
         */
        final List<Integer> selected = new ArrayList<>();

        Player(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override public int getVideoWidth() { return width; }
        @Override public int getVideoHeight() { return height; }
        @Override public TrackInfo[] getTrackInfo() { return tracks; }
        @Override public void selectTrack(int index) { selected.add(index); }
    }

    /**
     * The Robolectric application, used for intents, system services and the app settings.
     */
    final Application app = RuntimeEnvironment.getApplication();
    // a, a flagged entry, b, c: the list the gallery hands to the popups
    final List<FlaggedText> videos = new ArrayList<>();
    /**
     * Controller of the service started last; tests use it to reach the service, send another
     * start with a new intent, or destroy it.
     */
    ServiceController<? extends Service> controller;
    /**
     * Root view of the popup window under test, taken as the newest window when the service
     * starts.
     */
    View popup;

    @Before
    public void setUp() throws Exception {
        // Overlay permission is granted by default so the services can add their windows. The
        // gallery-button check revokes it only for one click.
        ShadowSettings.setCanDrawOverlays(true);
        // A null name stands for the flagged entry, so the list becomes a, ad, b, c. The tests use
        // index 2 (b) as the starting pick and check that next and previous skip the flagged
        // entry.
        for (String name : new String[]{"a.mp4", null, "b.mp4", "c.mp4"}) {
            if (name == null) {
                videos.add(new FlaggedText("ad", true));
                continue;
            }
            String path = makeVideo("Movies", name).getPath();
            // Registers a 60 000 ms duration with no preparation delay for each path, so the
            // shadow player can load and play these files.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
            videos.add(new FlaggedText(path, false));
        }
        // statics outlive a test
        DefaultService.instance = null;
        serviceTwo.instance = serviceThree.instance = ApplicationOpenService.instance = null;
        // A zero repeat mode is the state in which the repeat button shows popup_pause_one and
        // playback stops at the end of a video. Tests that count repeat clicks rely on this
        // starting point.
        serviceTwo.launchMode = serviceThree.mode = ApplicationOpenService.launchMode = 0;
        serviceTwo.repeatMode = serviceThree.repeatMode = 0;
        // Minimize is expected to switch to background audio unless a test turns this off.
        // Internal subtitles stay off unless controlsDriveThePopup turns them on.
        AppSettings.getInstance(app).setBackgroundPlayingPopup(true);
        AppSettings.getInstance(app).setInternalSubtitle(false);
    }

    /**
     * Every view currently added through the app's WindowManager, in the order added. Tests count
     * it to see a popup open and check membership to see it close.
     */
    static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(WindowManager.class))).getViews();
    }

    /**
     * Advances the main looper's clock by ms and runs all work that falls due. With 0 it only runs
     * what is already posted.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The pick GalleryAdapter.openPlayer makes in popup mode: list, index and path, then the start. */
    View open(Popup p, int index) {
        // The service reads its list and position from these static fields, so they must be set
        // before the start. Index 2 puts b in the popup.
        GalleryAdapter.videoList = videos;
        GalleryAdapter.selectedPosition = index;
        GalleryActivityNew.selectedVideoPath = videos.get(index).text;
        // The "mode" extra set to "popup" is the same one aNewStartPlaysAloudAndMuteStillWorks
        // sends to a running service.
        return start(p, new Intent(app, p.service()).putExtra("mode", "popup"));
    }

    View start(Popup p, Intent intent) {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1. Later starts on the
        // same controller pass start id 2.
        controller = Robolectric.buildService(p.service(), intent).create().startCommand(0, 1);
        // The popup is taken to be the last window added, so the service must have added its view
        // by the end of startCommand.
        popup = windows().get(windows().size() - 1);
        // Completes preparation with a 1280 x 720 player, so each popup starts at 260 x 146 and
        // playing.
        prepare(new Player(1280, 720));
        return popup;
    }

    VideoView video() {
        // The popup's own VideoView. Its shadow holds the listeners the service set, which the
        // tests call directly.
        return popup.findViewById(R.id.videoView);
    }

    WindowManager.LayoutParams params() {
        // Width, height, x, y and window type of the popup as given to the WindowManager, read
        // again after each gesture.
        return (WindowManager.LayoutParams) popup.getLayoutParams();
    }

    void prepare(MediaPlayer player) {
        // Calls the service's prepared listener with a test player instead of letting the shadow
        // VideoView prepare. idle(0) then runs what the listener posted, such as resizing the
        // window.
        shadowOf(video()).getOnPreparedListener().onPrepared(player);
        idle(0);
    }

    /** Clicks a control as a user does, tapping the popup first when the controls are hidden. */
    void click(int id) {
        // The assertion after the tap fails the test if a tap does not bring the control into
        // view. The tests therefore exercise the show-on-tap path as well as the button.
        if (!popup.findViewById(id).isShown()) {
            tap();
        }
        assertTrue(popup.findViewById(id).isShown());
        popup.findViewById(id).performClick();
    }

    void tap() {
        // A down and up at the same point (150, 250), with no move between, counts as a tap rather
        // than a drag. The 500 ms idle lets the controls finish showing before the next step.
        touch(MotionEvent.ACTION_DOWN, 150, 250);
        touch(MotionEvent.ACTION_UP, 150, 250);
        idle(500);
    }

    int icon(int id) {
        // The resource id the button's background drawable was created from, which is how the
        // tests read play, pause, mute and repeat states.
        return shadowOf(popup.findViewById(id).getBackground()).getCreatedFromResId();
    }

    String playing() {
        // The URI string the VideoView was last given. For these files it equals the plain path
        // stored in videos.
        return shadowOf(video()).getVideoURIString();
    }

    boolean controlsShown() {
        // Both the top and bottom control bars must be visible. Either one alone counts as hidden.
        return popup.findViewById(R.id.up_layout).isShown() && popup.findViewById(R.id.bottom_layout).isShown();
    }

    void touch(int action, float x, float y) {
        // A single-pointer event with down time 0 and no meta state. touch and tap share the same
        // start point, so a drag's offsets are measured from (150, 250).
        popup.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Two fingers on a line through (160, 235), moving from one half-distance to the others. */
    void pinch(float... halves) {
        // Pointer 0 keeps the default id of 0 and pointer 1 gets id 1, so the two fingers can be
        // told apart across events.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        int[] actions = new int[halves.length + 2];
        // The second finger's down and up carry pointer index 1 in the action's index bits. Only
        // indexes 0 and halves.length of this array are read.
        actions[0] = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        actions[halves.length] = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The first finger goes down alone at its first position before the second one joins.
        touch(MotionEvent.ACTION_DOWN, 160 - halves[0], 235);
        // Sends halves.length + 1 two-finger events. With 150, 170, 255 the sequence is
        // pointer-down at 150, moves at 170 and 255, then pointer-up at 255, since the index is
        // clamped to the last half.
        for (int i = 0; i <= halves.length; i++) {
            float half = halves[Math.min(i, halves.length - 1)];
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 160 - half;
            at[1].x = 160 + half;
            at[0].y = at[1].y = 235;
            popup.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                    i == 0 || i == halves.length ? actions[i] : MotionEvent.ACTION_MOVE, 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The first finger lifts at its last position, which ends the gesture.
        touch(MotionEvent.ACTION_UP, 160 - halves[halves.length - 1], 235);
    }

    /** Puts the app behind other apps; raising the returned process's importance brings it to the front. */
    ActivityManager.RunningAppProcessInfo sendAppBack() {
        // A single process entry with pid 1 whose one package is the app's own.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        // IMPORTANCE_CACHED marks the app as not in front.
        // fullscreenBringsTheAppForwardThenFillsTheScreen later sets IMPORTANCE_FOREGROUND on this
        // same object, with no second setProcesses call.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        return process;
    }

    @Test
    public void pickInPopupModeOpensTheNextFreePopupOverOtherApps() throws Exception {
        // Picked in this order, so POPUPS[i] is expected to receive names[i].
        String[] names = {"c.mp4", "a.mp4", "b.mp4"};
        for (String name : names) {
            DefaultServiceTest.video("Movies", name);
        }
        // Multiple view lets a second pick open a new popup instead of reusing DefaultService's
        // window.
        AppSettings.getInstance(app).setMultipleView(true);
        // DefaultService already plays the first pick
        Robolectric.buildService(DefaultService.class, DefaultServiceTest.pickInPopupMode("Movies", "b.mp4"))
                .create().startCommand(0, 1);
        for (int i = 0; i < POPUPS.length; i++) {
            Popup p = POPUPS[i];
            Intent pick = DefaultServiceTest.pickAgain(names[i]);
            // pickAgain is expected to name the next free popup service, checked before that
            // service is started with the same intent.
            assertEquals(p.service().getName(), pick.getComponent().getClassName());
            int before = windows().size();
            start(p, pick);
            assertEquals(before + 1, windows().size());
            assertSame(controller.get(), p.instance().get());
            // TYPE_PHONE puts the popup window above other apps.
            assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params().type);
            assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies/" + names[i]).getPath(), playing());
            assertTrue(video().isPlaying());
            // a landscape video opens 260 dp wide, its height from the aspect ratio
            assertEquals(260, params().width);
            // 260 dp wide at 1280:720 gives 260 * 720 / 1280 = 146.25, kept as 146.
            assertEquals(146, params().height);
        }
    }

    @Test
    public void controlsDriveThePopup() throws Exception {
        // Turned on here so the subtitle section below gets a visible SubtitleTextView and a track
        // selection from onInfo.
        AppSettings.getInstance(app).setInternalSubtitle(true);
        for (Popup p : POPUPS) {
            open(p, 2);
            String a = videos.get(0).text, b = videos.get(2).text, c = videos.get(3).text;

            // tap shows and hides the controls; they hide themselves 20 s after the start or a tap
            assertTrue(controlsShown());
            // The controls are visible at the start and hidden after 20 000 ms. After a tap they
            // are still shown at 19 000 ms and hidden at 20 000 ms, so each tap restarts the
            // timer.
            idle(20000);
            assertFalse(controlsShown());
            tap();
            assertTrue(controlsShown());
            idle(19000);
            assertTrue(controlsShown());
            idle(1000);
            assertFalse(controlsShown());

            click(R.id.play_btn);
            assertFalse(video().isPlaying());
            assertEquals(R.drawable.play, icon(R.id.play_btn));
            click(R.id.play_btn);
            assertTrue(video().isPlaying());
            assertEquals(R.drawable.pause_1, icon(R.id.play_btn));

            if (p.playsFolder()) {
                // next and previous step over the flagged entry and wrap with a toast
                click(R.id.forword_btn);
                assertEquals(c, playing());
                click(R.id.forword_btn);
                assertEquals(a, playing());
                assertEquals("First Video of Folder", ShadowToast.getTextOfLatestToast());
                click(R.id.forword_btn);
                assertEquals(b, playing());
                click(R.id.backword_btn);
                assertEquals(a, playing());
                click(R.id.backword_btn);
                assertEquals(c, playing());
                assertEquals("Last Video of Folder", ShadowToast.getTextOfLatestToast());

                // repeat cycles off, one, list; at the end of a video: stop, replay, next in folder
                MediaPlayer.OnCompletionListener end = shadowOf(video()).getOnCompletionListener();
                assertEquals(R.drawable.popup_pause_one, icon(R.id.suffle_btn));
                // A null player is enough, since the completion handling under test only changes
                // the icons and the file. In the first mode playback stops and the play icon
                // returns.
                end.onCompletion(null);
                assertEquals(R.drawable.play, icon(R.id.play_btn));
                click(R.id.suffle_btn);
                assertEquals(R.drawable.popup_reapeat_one, icon(R.id.suffle_btn));
                // Repeat one replays the current file, c, and shows the pause icon again.
                end.onCompletion(null);
                assertEquals(c, playing());
                assertEquals(R.drawable.pause_1, icon(R.id.play_btn));
                click(R.id.suffle_btn);
                assertEquals(R.drawable.popup_reapeat_list, icon(R.id.suffle_btn));
                // Repeat list goes from c, the last file, to a and then to b, stepping over the
                // flagged entry each time.
                end.onCompletion(null);
                assertEquals(a, playing());
                end.onCompletion(null);
                assertEquals(b, playing());
                click(R.id.suffle_btn);
                assertEquals(R.drawable.popup_pause_one, icon(R.id.suffle_btn));
            }

            // mute reloads the file at the same position and silences the next prepared player
            video().seekTo(12000);
            // Mute is expected to reload b at the 12 000 ms position it was seeking to. The volume
            // is applied only when the next player is prepared, so a fresh Player is prepared to
            // read it.
            click(R.id.popup_btn);
            assertEquals(b, playing());
            assertEquals(12000, video().getCurrentPosition());
            Player player = new Player(1280, 720);
            prepare(player);
            assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
            assertEquals(R.drawable.mute_blue_60, icon(R.id.popup_btn));
            click(R.id.popup_btn);
            // Preparing the same Player again after unmuting must bring its left volume from 0
            // back to 100.
            prepare(player);
            assertEquals(100f, shadowOf(player).getLeftVolume(), 0);
            assertEquals(R.drawable.volume_icon, icon(R.id.popup_btn));

            // subtitle tracks: the first is selected, the dialog switches or hides them
            player.tracks = new MediaPlayer.TrackInfo[]{track(1, null), track(2, null), track(3, "eng")};
            ((MediaPlayer.OnInfoListener) controller.get()).onInfo(player, 0, 0);
            assertEquals(Collections.singletonList(2), player.selected);
            View subtitles = popup.findViewById(R.id.SubtitleTextView);
            assertEquals(View.VISIBLE, subtitles.getVisibility());
            click(R.id.subtitle_btn);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Two rows: row 0 hides the subtitles, and row 1 names the single text track with its
            // language.
            assertEquals(2, dialog.getListView().getCount());
            assertEquals("Track 1 - [eng]", dialog.getListView().getItemAtPosition(1));
            dialog.getListView().performItemClick(null, 0, 0);
            assertEquals(View.GONE, subtitles.getVisibility());
            click(R.id.subtitle_btn);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            assertEquals(View.VISIBLE, subtitles.getVisibility());
            // Choosing the track again calls selectTrack(2) a second time. Hiding the subtitles
            // added no call.
            assertEquals(List.of(2, 2), player.selected);

            // dragging keeps the popup's centre within the screen (320 x 470)
            touch(MotionEvent.ACTION_DOWN, 150, 250);
            // A drag of (+1000, -1000) from the down point is clamped so the centre stays on
            // screen: x stops at 320 / 2 = 160 and y at -470 / 2 = -235.
            touch(MotionEvent.ACTION_MOVE, 1150, -750);
            assertEquals(160, params().x);
            assertEquals(-235, params().y);
            // The move is measured from the down point, not from the clamped position: (100 - 150,
            // 300 - 250) gives x -50 and y 50.
            touch(MotionEvent.ACTION_MOVE, 100, 300);
            assertEquals(-50, params().x);
            assertEquals(50, params().y);
            touch(MotionEvent.ACTION_UP, 100, 300);

            // pinching out enlarges the popup by the pinch's factor; it never shrinks below 260 dp
            pinch(150, 170, 255);
            assertEquals(390, params().width);
            assertEquals(219, params().height);
            // A shrinking pinch, from 115 to 50, leaves the width at 390.
            pinch(100, 115, 50);
            assertEquals(390, params().width);

            // the gallery button opens the gallery in popup mode, or asks for the permission
            click(R.id.app);
            Intent gallery = shadowOf(app).getNextStartedActivity();
            assertEquals(GalleryActivityNew.class.getName(), gallery.getComponent().getClassName());
            // The extra value is checked exactly as written, "popumode".
            assertEquals("popumode", gallery.getStringExtra("fullscreenmode"));
            ShadowSettings.setCanDrawOverlays(false);
            // Without overlay permission the same click starts no activity and shows a dialog of
            // type TYPE_SYSTEM_ALERT instead. The permission is restored at once so later steps
            // can still add windows.
            click(R.id.app);
            ShadowSettings.setCanDrawOverlays(true);
            assertNull(shadowOf(app).getNextStartedActivity());
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ask.getWindow().getAttributes().type);
            assertEquals(app.getString(R.string.System_permission_dialog_message),
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());

            // The cross removes the window, stops the service and clears its static instance. Only
            // the folder popups are expected to lower GalleryActivityNew.popupCount by one.
            int count = GalleryActivityNew.popupCount;
            click(R.id.cross);
            assertFalse(windows().contains(popup));
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            assertNull(p.instance().get());
            if (p.playsFolder()) {
                assertEquals(count - 1, GalleryActivityNew.popupCount);
            }
        }
    }

    @Test
    public void fullscreenBringsTheAppForwardThenFillsTheScreen() throws Exception {
        for (Popup p : POPUPS) {
            open(p, 2);
            // With the app in the background, the fullscreen button must first start the launcher
            // activity. Play stays unclickable until the resize has happened.
            ActivityManager.RunningAppProcessInfo process = sendAppBack();
            click(R.id.fullscreenplayer);
            Intent launcher = shadowOf(app).getNextStartedActivity();
            assertEquals(FirstScreenActivity.class.getName(), launcher.getComponent().getClassName());
            assertTrue(launcher.hasCategory(Intent.CATEGORY_LAUNCHER));
            assertFalse(popup.findViewById(R.id.play_btn).isClickable());

            // once the app is in front, the resize is posted to the main thread
            idle(0);
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            // The resize happens only once the app is seen in front. The loop waits up to 5 s of
            // real time for work to be posted to the main looper, and the width is still 260 until
            // that work runs.
            for (long end = System.currentTimeMillis() + 5000;
                 shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            assertEquals(260, params().width);
            idle(0);
            // 16:9 on 320 x 470: the height takes the short side, the width is clamped to the long one
            assertEquals(470, params().width);
            assertEquals(264, params().height);
            assertEquals(R.drawable.screen_zoomout2, icon(R.id.fullscreenplayer));
            assertTrue(popup.findViewById(R.id.play_btn).isClickable());
            // A portrait 720 x 1280 video in fullscreen takes the screen's short side as its
            // height, 320, and 320 * 720 / 1280 = 180 as its width.
            prepare(new Player(720, 1280));
            assertEquals(180, params().width);
            assertEquals(320, params().height);
            touch(MotionEvent.ACTION_DOWN, 150, 250);
            touch(MotionEvent.ACTION_MOVE, 1150, -750);
            // Clamping in fullscreen uses half of 470 for x and half of 320 for y, the reverse of
            // the popup case at 160 and -235.
            assertEquals(235, params().x);
            assertEquals(-160, params().y);

            // the home key leaves fullscreen: a portrait video is 150 dp wide again, centred
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
            idle(0);
            assertEquals(150, params().width);
            assertEquals(266, params().height);
            assertEquals(0, params().x);
            assertEquals(R.drawable.screen_zoomin_popup, icon(R.id.fullscreenplayer));
            click(R.id.cross);
        }
    }

    @Test
    public void minimizeGoesOnAsAudioOrLeavesANotificationThatRestoresThePopupOnce() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<MediaPlayer> created = new ArrayList<>();
        // Records every MediaPlayer the app creates after this point. created is cleared before
        // each minimize, so index 0 is the audio player minimize makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        // Runs with background playing off and then on, over all three popups each time.
        for (boolean background : new boolean[]{false, true}) {
            AppSettings.getInstance(app).setBackgroundPlayingPopup(background);
            for (Popup p : POPUPS) {
                open(p, 2);
                Service service = controller.get();
                video().seekTo(15000);
                created.clear();
                notifications.cancelAll();
                click(R.id.minimize);
                assertFalse(windows().contains(popup));
                Notification shown = null;
                if (background) {
                    MediaPlayer audio = created.get(0);
                    idle(0);
                    assertTrue(audio.isPlaying());
                    // The audio player picks up at the video's 15 000 ms position, within 100 ms.
                    assertEquals(15000, audio.getCurrentPosition(), 100);
                    assertFalse(shadowOf(service).isStoppedBySelf());
                    shown = shadowOf(service).getLastForegroundNotification();
                    // Five seconds of audio are played, so the restored popup is expected at about
                    // 20 000 ms instead of 15 000 ms.
                    idle(5000);
                } else {
                    assertEquals("You can reopen the Popup From Notifications", ShadowToast.getTextOfLatestToast());
                    assertTrue(shadowOf(service).isStoppedBySelf());
                    assertNull(p.instance().get());
                    // The last notification with a content intent is the one a user would tap to
                    // restore the popup.
                    for (Notification n : shadowOf(notifications).getAllNotifications()) {
                        shown = n.contentIntent != null ? n : shown;
                    }
                }
                Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
                assertEquals(p.start().getName(), tap.getComponent().getClassName());
                // Creating the notification's target activity with the tap intent is expected to
                // start the popup service again. The test reads that started intent.
                Intent restart = shadowOf(Robolectric.buildActivity(p.start(), tap).create().get()).getNextStartedService();
                if (background) {
                    // The running service gets the restart on its own controller and must stop the
                    // audio player. When not in the background, the service had stopped, so a new
                    // service is built with start.
                    controller.withIntent(restart).startCommand(0, 2);
                    assertFalse(created.get(0).isPlaying());
                } else {
                    start(p, restart);
                }
                assertTrue(windows().contains(popup));
                assertEquals(videos.get(2).text, playing());
                assertEquals(background ? 20000 : 15000, video().getCurrentPosition(), 100);
                assertTrue(video().isPlaying());
                // a second tap restores nothing
                assertNull(shadowOf(Robolectric.buildActivity(p.start(), tap).create().get()).getNextStartedService());
                click(R.id.cross);
            }
        }
    }

    @Test
    public void aPlaybackErrorPlaysTheNextFileAndClosesThePopupAfterTheLast() {
        for (Popup p : POPUPS) {
            open(p, 2);
            MediaPlayer.OnErrorListener error = shadowOf(video()).getOnErrorListener();
            if (p.playsFolder()) {
                // Each error returns true. For folder popups the first error at b moves to c and
                // keeps the window.
                assertTrue(error.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
                assertEquals(videos.get(3).text, playing());
                assertTrue(video().isPlaying());
                assertTrue(windows().contains(popup));
            }
            // At the last file, or at once for ApplicationOpenService, an error closes the popup
            // and stops the service.
            assertTrue(error.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
            assertFalse(windows().contains(popup));
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            assertNull(p.instance().get());
        }
    }

    /**
     * Builds a TrackInfo with the given type and a format that carries a language only when one is
     * given. The constructor is called by reflection because the app code cannot call it directly.
     */
    static MediaPlayer.TrackInfo track(int type, String language) {
        MediaFormat format = new MediaFormat();
        if (language != null) {
            format.setString(MediaFormat.KEY_LANGUAGE, language);
        }
        return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
    }

    @Test
    public void aCallResumesOnlyWhatItPausedAndAClosedPopupLeavesNoRefreshOrCallListener() {
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        for (Popup p : POPUPS) {
            open(p, 2);
            // Ringing pauses playback and idle resumes it. After the user pauses with play_btn, a
            // ring followed by idle leaves the video paused.
            phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
            assertFalse(video().isPlaying());
            phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
            assertTrue(video().isPlaying());
            click(R.id.play_btn);
            phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
            phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
            assertFalse(video().isPlaying());

            click(R.id.play_btn);
            // The position label is read before the close. After destroy it must not change, even
            // after a seek and 500 ms of idling.
            TextView time = popup.findViewById(R.id.mplayer_curpos);
            click(R.id.cross);
            controller.destroy();
            String shown = time.getText().toString();
            video().seekTo(30000);
            idle(500);
            assertEquals(shown, time.getText().toString());
            // a call no longer reaches the closed popup's player
            phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
            // The video was playing when closed. Since a ring no longer pauses it, the call
            // listener is no longer reaching this player.
            assertTrue(video().isPlaying());
            phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        }
    }

    @Test
    public void backgroundAudioGoesOnThroughTheListAndIsReleasedWithTheService() {
        List<MediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        for (Popup p : POPUPS) {
            open(p, 2);
            if (p.playsFolder()) {
                // Two clicks from the reset mode give repeat list, the mode in which finished
                // audio moves on to the next file.
                click(R.id.suffle_btn);
                click(R.id.suffle_btn);
            }
            created.clear();
            click(R.id.minimize);
            MediaPlayer audio = created.get(0);
            if (p.playsFolder()) {
                // repeat list: at the end of b the audio goes on with c, on a player that keeps
                // MediaPlayer's state rules
                shadowOf(audio).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
                shadowOf(audio).invokeCompletionListener();
                assertEquals(DataSource.toDataSource(videos.get(3).text), shadowOf(audio).getDataSource());
                assertTrue(audio.isPlaying());
            }
            controller.destroy();
            // Destroying the service must release the audio player, leaving it in the END state.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(audio).getState());
        }
    }

    @Test
    public void aFailing1080FileIsRetriedOnceAndPreviousStepsOverItOnce() {
        for (Popup p : POPUPS) {
            if (!p.playsFolder()) continue;
            open(p, 2);
            // A 1920 x 1080 prepared size marks b as a file that gets one retry. The first error
            // reloads b, and the second moves on to c.
            prepare(new Player(1920, 1080));
            String a = videos.get(0).text, b = videos.get(2).text, c = videos.get(3).text;
            MediaPlayer.OnErrorListener error = shadowOf(video()).getOnErrorListener();
            assertTrue(error.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
            assertEquals(b, playing());
            assertTrue(error.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
            assertEquals(c, playing());
            // From c, previous skips b once and gives a, then wraps to c. A further previous gives
            // b, so b is skipped only once.
            click(R.id.backword_btn);
            assertEquals(a, playing());
            click(R.id.backword_btn);
            assertEquals(c, playing());
            click(R.id.backword_btn);
            assertEquals(b, playing());
            click(R.id.cross);
        }
    }

    @Test
    public void aNewStartPlaysAloudAndMuteStillWorks() {
        for (Popup p : POPUPS) {
            open(p, 2);
            // The popup is muted, and the mute icon stays after another prepare. A later start
            // must still play aloud.
            click(R.id.popup_btn);
            prepare(new Player(1280, 720));
            assertEquals(R.drawable.mute_blue_60, icon(R.id.popup_btn));
            // a new start with a pick reaches the running popup
            GalleryActivityNew.selectedVideoPath = videos.get(3).text;
            // Start id 2 reaches the running service. The pick in
            // GalleryActivityNew.selectedVideoPath, c, is the only input the test gives it.
            controller.withIntent(new Intent(app, p.service()).putExtra("mode", "popup")).startCommand(0, 2);
            Player player = new Player(1280, 720);
            prepare(player);
            // The player prepared after the new start plays at volume 100 with the volume icon.
            // Muting then silences the next prepare again.
            assertEquals(100f, shadowOf(player).getLeftVolume(), 0);
            assertEquals(R.drawable.volume_icon, icon(R.id.popup_btn));
            click(R.id.popup_btn);
            prepare(player);
            assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
            assertEquals(R.drawable.mute_blue_60, icon(R.id.popup_btn));
            click(R.id.cross);
        }
    }
}
