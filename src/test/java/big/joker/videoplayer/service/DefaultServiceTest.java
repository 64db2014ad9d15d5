/*
 * Robolectric tests of DefaultService, the popup video player drawn in a phone-type window over
 * other apps. Each test reaches it the way a user would: by picking a video in the gallery in
 * popup mode, or by pressing the full-screen player's popup button. The helpers make videos with a
 * known duration, open a gallery folder and click its rows, start the service with the intent the
 * pick produced, act as VideoView's prepared player and feed touches to the popup window. A lot of
 * state is static (service instances, playback and repeat modes, the gallery's video list), so
 * setUp resets it and the settings before every test.
 */
package big.joker.videoplayer.service;

import static big.joker.videoplayer.AppStart.makeVideo;
import static big.joker.videoplayer.service.PopupServicesTest.track;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.R;
import big.joker.videoplayer.adapter.GalleryAdapter;
import big.joker.videoplayer.mediastore.MediaStoreProvider;
import big.joker.videoplayer.model.FlaggedText;
import big.joker.videoplayer.playerModule.MainActivity;
import big.joker.videoplayer.popupVideoModule.FirstScreenActivity;
import big.joker.videoplayer.setting.AppSettings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** DefaultService, the popup player, as the gallery in popup mode and the player open it. */
@RunWith(RobolectricTestRunner.class)
public class DefaultServiceTest {
    private Application app;
    private AppSettings settings;
    private ServiceController<DefaultService> controller;
    private DefaultService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(app);
        // The baseline is a single popup, background playing on and internal subtitles off; each
        // test turns on what it needs.
        settings.setMultipleView(false);
        settings.setBackgroundPlayingPopup(true);
        settings.setInternalSubtitle(false);
        // These static fields decide which service receives a pick and what a start resumes, so
        // values left from an earlier test would send picks elsewhere.
        DefaultService.instance = null;
        DefaultService.playbackMode = 0;
        DefaultService.repeatMode = 0;
        DefaultService.audioUnsupported = false;
        serviceTwo.instance = null;
        serviceThree.instance = null;
        ApplicationOpenService.instance = null;
        // Overlay permission is granted, so a pick starts the service without a permission prompt.
        ShadowSettings.setCanDrawOverlays(true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes a video file that the gallery and the players see as lasting a minute; ties sort by name. */
    static File video(String folder, String name) throws Exception {
        File file = makeVideo(folder, name);
        file.setLastModified(1500000000000L);
        // Both shadows need the duration: the retriever for the gallery's listing and the media
        // player for preparing.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return file;
    }

    /** Opens the gallery as the home screen sends it for this mode, then opens the folder. */
    static GalleryActivityNew openFolder(String mode, String folder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers MediaStoreProvider under the media authority so the gallery's queries reach a
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Rows are found by the list layout's view ids, so grid mode is switched off.
        GalleryActivityNew.gridMode = false;
        Intent intent = new Intent(app, GalleryActivityNew.class).putExtra("flag", "single")
                .putExtra("inputType", "video").putExtra("fullscreenmode", mode);
        GalleryActivityNew gallery = Robolectric.buildActivity(GalleryActivityNew.class, intent).setup().get();
        idle();
        ((View) row(gallery, R.id.nameTextViewFromMediaChooserBucketRowView, folder)
                .findViewById(R.id.imageViewFromMediaChooserBucketRowView).getParent()).performClick();
        idle();
        return gallery;
    }

    /**
     * Opens the gallery in popup mode, as the home screen and every popup's gallery button do, opens
     * the folder and picks the video (a file made by video()); returns the service intent the pick started.
     */
    static Intent pickInPopupMode(String folder, String name) {
        openFolder("popumode", folder);
        return pickAgain(name);
    }

    /** Picks a video in the open gallery folder; returns the service intent the pick started. */
    static Intent pickAgain(String name) {
        // Clicking the item's image picks the video; in popup mode the gallery starts a service
        // rather than an activity, so the intent is read as the next started service.
        row(GalleryActivityNew.instance, R.id.name, name).findViewById(R.id.imageViewFromMediaChooserGridItemRowView).performClick();
        idle();
        return shadowOf(GalleryActivityNew.instance).getNextStartedService();
    }

    private static View row(GalleryActivityNew gallery, int id, String text) {
        RecyclerView list = gallery.recyclerView;
        // Each position is scrolled to and laid out first, because
        // findViewHolderForAdapterPosition finds only attached rows; if no row holds the text, the
        // test fails.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView name = row.findViewById(id);
            if (name != null && name.getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The popup windows added over other apps. */
    static List<View> popups() {
        List<View> popups = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Only TYPE_PHONE windows count, which leaves dialogs and any other windows on the
            // window manager out.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE) {
                popups.add(view);
            }
        }
        return popups;
    }

    private DefaultService start(Intent intent) {
        // startId 1 is the first start; later starts within a test pass 2 to the same controller.
        controller = Robolectric.buildService(DefaultService.class, intent).create().startCommand(0, 1);
        idle();
        return service = controller.get();
    }

    /** A player as VideoView hands it over, reporting the video's size. */
    static MediaPlayer player(int width, int height) {
        // The prepared listener receives this player, so the popup sizes its window from these two
        // values alone.
        return new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return width;
            }

            @Override
            public int getVideoHeight() {
                return height;
            }
        };
    }

    private void prepared(int width, int height) {
        // Calls VideoView's prepared listener directly, as if the shadowed video had just
        // prepared.
        shadowOf(service.videoView).getOnPreparedListener().onPrepared(player(width, height));
        idle();
    }

    private ShadowVideoView shadowVideo() {
        return shadowOf(service.videoView);
    }

    private View popup() {
        assertEquals(1, popups().size());
        return popups().get(0);
    }

    private WindowManager.LayoutParams window() {
        return (WindowManager.LayoutParams) popup().getLayoutParams();
    }

    private void click(int id) {
        popup().findViewById(id).performClick();
        idle();
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static ActivityManager.RunningAppProcessInfo process;

    /** Lists the app's process once a test; later calls only change its importance, as the popup's thread polls the list. */
    private static void setForeground(boolean foreground) {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // A new test starts with no process list, or one that does not hold this object, so the
        // process is listed again; otherwise only its importance is changed.
        if (am.getRunningAppProcesses() == null || !am.getRunningAppProcesses().contains(process)) {
            process = new ActivityManager.RunningAppProcessInfo();
            process.pkgList = new String[]{RuntimeEnvironment.getApplication().getPackageName()};
            process.importance = foreground ? 100 : 400;
            shadowOf(am).setProcesses(Collections.singletonList(process));
        }
        // 100 when in front, 400 otherwise; set after the listing step too, so both branches end
        // with the same importance.
        process.importance = foreground ? 100 : 400;
    }

    private void touch(int action, float... xy) {
        // Coordinates come in x,y pairs, one pair per pointer, with pointer ids 0, 1 and so on.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The event goes straight to the popup window's touch listener, with down time and event
        // time both set to now.
        shadowOf(popup()).getOnTouchListener().onTouch(popup(),
                MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private String path(int index) {
        // The gallery's static video list, in sorted order, is the list that next, previous and
        // the error handling step through.
        return GalleryAdapter.videoList.get(index).text;
    }

    @Test
    public void pickInPopupModeOpensThePopupAndASecondPickSwitchesIt() throws Exception {
        File a = video("Movies", "a.mp4");
        File b = video("Movies", "b.mp4");
        Intent started = pickInPopupMode("Movies", "a.mp4");
        assertEquals(DefaultService.class.getName(), started.getComponent().getClassName());
        // The gallery starts DefaultService with mode set to popup.
        assertEquals("popup", started.getStringExtra("mode"));
        start(started);
        assertEquals(a.getPath(), shadowVideo().getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowVideo().getCurrentVideoState());
        // A 1280x720 video gives a window 260 wide and 260 × 720 / 1280 = 146.25 high, truncated
        // to 146.
        prepared(1280, 720);
        assertEquals(260, window().width);
        assertEquals(146, window().height);

        // A second pick reaches the running service as a new start: it switches the video and
        // keeps a single popup window.
        controller.withIntent(pickAgain("b.mp4")).startCommand(0, 2);
        assertEquals(b.getPath(), shadowVideo().getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowVideo().getCurrentVideoState());
        assertEquals(1, popups().size());
    }

    @Test
    public void aPickGoesToTheFirstFreePopupWhenSeveralMayPlay() throws Exception {
        video("Movies", "a.mp4");
        // With multiple popups allowed, a pick goes to the first of DefaultService, serviceTwo,
        // serviceThree and ApplicationOpenService whose static instance is null, and any non-null
        // value marks a service as busy. With all four busy the pick falls back to DefaultService,
        // freeing serviceTwo routes picks there again, and with multiple view off DefaultService
        // always receives them.
        settings.setMultipleView(true);
        assertEquals(DefaultService.class.getName(), pickInPopupMode("Movies", "a.mp4").getComponent().getClassName());
        DefaultService.instance = Robolectric.buildService(DefaultService.class).get();
        assertEquals(serviceTwo.class.getName(), pickAgain("a.mp4").getComponent().getClassName());
        serviceTwo.instance = app;
        assertEquals(serviceThree.class.getName(), pickAgain("a.mp4").getComponent().getClassName());
        serviceThree.instance = app;
        assertEquals(ApplicationOpenService.class.getName(), pickAgain("a.mp4").getComponent().getClassName());
        ApplicationOpenService.instance = app;
        assertEquals(DefaultService.class.getName(), pickAgain("a.mp4").getComponent().getClassName());
        serviceTwo.instance = null;
        assertEquals(serviceTwo.class.getName(), pickAgain("a.mp4").getComponent().getClassName());
        settings.setMultipleView(false);
        assertEquals(DefaultService.class.getName(), pickAgain("a.mp4").getComponent().getClassName());
    }

    @Test
    public void playersPopupControlOpensThePopupAtItsPositionWithItsRepeatMode() throws Exception {
        File a = video("Movies", "a.mp4");
        GalleryActivityNew gallery = openFolder("fullscreen", "Movies");
        pickAgain("a.mp4");
        MainActivity player = Robolectric.buildActivity(MainActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        idle();
        // The player's static VideoView moves to 12 s and the repeat button is pressed once; the
        // popup should take over both.
        MainActivity.videoView.seekTo(12000);
        player.findViewById(R.id.suffle_btn).performClick();

        ShadowSettings.setCanDrawOverlays(false);
        player.findViewById(R.id.popup).performClick();
        // While overlays are refused, the player requests the permission for a result and starts
        // no service.
        ShadowActivity.IntentForResult asked = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(101, asked.requestCode);
        Intent request = asked.intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertNull(shadowOf(player).getNextStartedService());
        // Returning with overlays still refused shows the toast.
        shadowOf(player).receiveResult(request, 0, null);
        assertEquals("Popup mode cannot be used without this Permission", ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        player.findViewById(R.id.popup).performClick();
        start(shadowOf(player).getNextStartedService());
        assertEquals(a.getPath(), shadowVideo().getVideoURIString());
        // The popup opens at the player's 12 s in repeat mode 1, and its button shows the
        // repeat-one icon.
        assertEquals(12000, service.videoView.getCurrentPosition());
        assertEquals(1, DefaultService.repeatMode);
        assertEquals(R.drawable.popup_reapeat_one, background(popup().findViewById(R.id.suffle_btn)));
    }

    /** Opens the popup through the gallery on the first of a.mp4, b.mp4, c.mp4 (in that order) and prepares it. */
    private void openOnA() throws Exception {
        video("Movies", "a.mp4");
        video("Movies", "b.mp4");
        video("Movies", "c.mp4");
        start(pickInPopupMode("Movies", "a.mp4"));
        prepared(1280, 720);
    }

    @Test
    public void playPauseRepeatAndMute() throws Exception {
        openOnA();
        View play = popup().findViewById(R.id.play_btn);
        click(R.id.play_btn);
        assertEquals(ShadowVideoView.PAUSE, shadowVideo().getCurrentVideoState());
        // The play button's background shows the action it would take next: the play icon while
        // paused, the pause icon while playing.
        assertEquals(R.drawable.play, background(play));
        click(R.id.play_btn);
        assertEquals(ShadowVideoView.START, shadowVideo().getCurrentVideoState());
        assertEquals(R.drawable.pause_1, background(play));

        View repeat = popup().findViewById(R.id.suffle_btn);
        // Repeat cycles through pause-one, repeat-one, repeat-list and back to pause-one. Under
        // pause-one, completion stops playback and the play icon returns; under repeat-one it
        // restarts path(0); under repeat-list it moves on to path(1).
        assertEquals(R.drawable.popup_pause_one, background(repeat));
        shadowVideo().getOnCompletionListener().onCompletion(null);
        assertEquals(R.drawable.play, background(play));
        click(R.id.suffle_btn);
        assertEquals(R.drawable.popup_reapeat_one, background(repeat));
        shadowVideo().getOnCompletionListener().onCompletion(null);
        assertEquals(path(0), shadowVideo().getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowVideo().getCurrentVideoState());
        click(R.id.suffle_btn);
        assertEquals(R.drawable.popup_reapeat_list, background(repeat));
        shadowVideo().getOnCompletionListener().onCompletion(null);
        assertEquals(path(1), shadowVideo().getVideoURIString());
        click(R.id.suffle_btn);
        assertEquals(R.drawable.popup_pause_one, background(repeat));

        // After the mute click, the next prepare sets the player's left volume to 0 and keeps
        // path(1) at about 20 s; after unmuting, the next prepare sets it to 100.
        service.videoView.seekTo(20000);
        click(R.id.popup_btn);
        MediaPlayer reloaded = player(1280, 720);
        shadowVideo().getOnPreparedListener().onPrepared(reloaded);
        assertEquals(0f, shadowOf(reloaded).getLeftVolume(), 0f);
        assertEquals(R.drawable.mute_blue_60, background(popup().findViewById(R.id.popup_btn)));
        assertEquals(20000, service.videoView.getCurrentPosition(), 100);
        assertEquals(path(1), shadowVideo().getVideoURIString());
        click(R.id.popup_btn);
        shadowVideo().getOnPreparedListener().onPrepared(reloaded);
        assertEquals(100f, shadowOf(reloaded).getLeftVolume(), 0f);
        assertEquals(R.drawable.volume_icon, background(popup().findViewById(R.id.popup_btn)));

        // a new start while muted plays at full volume, so the button mutes again
        click(R.id.popup_btn);
        shadowVideo().getOnPreparedListener().onPrepared(reloaded);
        controller.withIntent(new Intent(app, DefaultService.class).putExtra("mode", "popup")).startCommand(0, 2);
        prepared(1280, 720);
        click(R.id.popup_btn);
        shadowVideo().getOnPreparedListener().onPrepared(reloaded);
        assertEquals(0f, shadowOf(reloaded).getLeftVolume(), 0f);
    }

    @Test
    public void nextAndPreviousWrapAroundTheFolder() throws Exception {
        openOnA();
        // Next and previous wrap around: previous from path(0) shows Last Video of Folder and goes
        // to path(2), and next from path(2) shows First Video of Folder and goes to path(0).
        click(R.id.forword_btn);
        assertEquals(path(1), shadowVideo().getVideoURIString());
        click(R.id.backword_btn);
        assertEquals(path(0), shadowVideo().getVideoURIString());
        click(R.id.backword_btn);
        assertEquals("Last Video of Folder", ShadowToast.getTextOfLatestToast());
        assertEquals(path(2), shadowVideo().getVideoURIString());
        click(R.id.forword_btn);
        assertEquals("First Video of Folder", ShadowToast.getTextOfLatestToast());
        assertEquals(path(0), shadowVideo().getVideoURIString());
    }

    @Test
    public void nextAndPreviousStepOverFlaggedEntries() throws Exception {
        openOnA();
        // The list becomes a, flagged, b, c, flagged, so b is path(2) and c is path(3); next and
        // previous skip flagged entries, including the trailing one when they wrap.
        List<FlaggedText> list = new ArrayList<>(GalleryAdapter.videoList);
        list.add(1, new FlaggedText("flagged", true));
        list.add(new FlaggedText("flagged", true));
        GalleryAdapter.videoList = list;
        click(R.id.forword_btn);
        assertEquals(path(2), shadowVideo().getVideoURIString());
        click(R.id.backword_btn);
        assertEquals(path(0), shadowVideo().getVideoURIString());
        click(R.id.backword_btn);
        assertEquals(path(3), shadowVideo().getVideoURIString());
        click(R.id.forword_btn);
        assertEquals("First Video of Folder", ShadowToast.getTextOfLatestToast());
        assertEquals(path(0), shadowVideo().getVideoURIString());
    }

    @Test
    public void subtitleTrackDialogSelectsTheChosenTrack() throws Exception {
        settings.setInternalSubtitle(true);
        openOnA();
        List<Integer> selected = new ArrayList<>();
        MediaPlayer player = new MediaPlayer() {
            @Override
            public TrackInfo[] getTrackInfo() {
                return new TrackInfo[]{track(1, null), track(2, null), track(3, "eng")};
            }

            @Override
            public void selectTrack(int index) {
                selected.add(index);
            }
        };
        // A metadata update makes the service read the track list, select the eng track at index 2
        // and show the subtitle button.
        service.onInfo(player, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
        assertEquals(List.of(2), selected);
        assertEquals(View.VISIBLE, popup().findViewById(R.id.subtitle_btn).getVisibility());
        click(R.id.subtitle_btn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // Item 1 is labelled with the selected track and is already checked. Item 0 turns
        // subtitles off and hides the text view, and choosing item 1 again selects index 2 a
        // second time.
        assertEquals("Track 1 - [eng]", items.getAdapter().getItem(1));
        assertEquals(1, items.getCheckedItemPosition());
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertEquals(View.GONE, popup().findViewById(R.id.SubtitleTextView).getVisibility());
        click(R.id.subtitle_btn);
        items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(1), 1, 1);
        assertEquals(List.of(2, 2), selected);
        assertEquals(View.VISIBLE, popup().findViewById(R.id.SubtitleTextView).getVisibility());
    }

    @Test
    public void tapTogglesTheControlsDragStaysOnScreenPinchResizes() throws Exception {
        openOnA();
        View top = popup().findViewById(R.id.up_layout);
        // A tap is a down and an up at the same point; 400 ms after it the controls hide, and a
        // second tap shows them again.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, top.getVisibility());
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, top.getVisibility());
        // Controls shown by a tap hide on their own somewhere between 19.4 and 21.4 s after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.VISIBLE, top.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, popup().findViewById(R.id.bottom_layout).getVisibility());

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A drag moves the window by the finger's offset: (100,100) to (130,80) gives x 30 and y
        // -20.
        touch(MotionEvent.ACTION_MOVE, 130, 80);
        assertEquals(30, window().x);
        assertEquals(-20, window().y);
        // Long drags stop at ±160 and ±235, half of Robolectric's default 320 by 470 screen.
        touch(MotionEvent.ACTION_MOVE, 2000, 2000);
        assertEquals(160, window().x);
        assertEquals(235, window().y);
        touch(MotionEvent.ACTION_MOVE, -2000, -2000);
        assertEquals(-160, window().x);
        assertEquals(-235, window().y);
        touch(MotionEvent.ACTION_UP, -2000, -2000);

        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // A second pointer starts a pinch. The asserted 272 and 152 equal 260 and 146 scaled by
        // 1100 / 1050 and truncated (272.4 and 152.95).
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 1000, 0);
        touch(MotionEvent.ACTION_MOVE, 0, 0, 1050, 0);
        touch(MotionEvent.ACTION_MOVE, 0, 0, 1100, 0);
        assertEquals(272, window().width);
        assertEquals(152, window().height);
        // Bringing the fingers back in to 900 leaves the width at 272.
        touch(MotionEvent.ACTION_MOVE, 0, 0, 900, 0);
        assertEquals(272, window().width);
    }

    @Test
    public void appButtonBringsTheAppForwardAndCloseEndsThePopup() throws Exception {
        openOnA();
        // While the app is behind, the app button starts FirstScreenActivity as a launcher intent.
        setForeground(false);
        click(R.id.app);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(FirstScreenActivity.class.getName(), launched.getComponent().getClassName());
        assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));

        // Close removes the window, stops the service, clears its instance and lowers the
        // gallery's popupCount by one.
        int count = GalleryActivityNew.popupCount;
        click(R.id.cross);
        assertTrue(popups().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(DefaultService.instance);
        assertEquals(count - 1, GalleryActivityNew.popupCount);
    }

    private void awaitFullscreen() throws InterruptedException {
        // The switch to fullscreen is decided on the popup's own thread, so real time has to pass:
        // this polls up to 150 × 20 ms = 3 s and drains the main looper on each pass.
        for (int i = 0; i < 150 && !service.fullscreen; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void fullscreenWaitsForTheAppInFrontAndTheHomeKeyLeavesIt() throws Exception {
        openOnA();
        setForeground(false);
        click(R.id.fullscreenplayer);
        assertEquals(FirstScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        View close = popup().findViewById(R.id.cross);
        // While the app is still behind, the close button is disabled and half transparent, and
        // the window keeps its popup size.
        assertFalse(close.isClickable());
        assertEquals(0.5f, close.getAlpha(), 0f);
        Thread.sleep(300);
        idle();
        assertEquals(260, window().width);

        setForeground(true);
        awaitFullscreen();
        // Fullscreen is 470 wide and 470 × 720 / 1280 = 264.4 high, truncated to 264; close works
        // again and the button shows zoom-out.
        assertEquals(470, window().width);
        assertEquals(264, window().height);
        assertTrue(close.isClickable());
        assertEquals(R.drawable.screen_zoomout2, background(popup().findViewById(R.id.fullscreenplayer)));

        // A close-system-dialogs broadcast with reason homekey brings the window back to 260 by
        // 146.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertEquals(260, window().width);
        assertEquals(146, window().height);
        assertEquals(R.drawable.screen_zoomin_popup, background(popup().findViewById(R.id.fullscreenplayer)));
    }

    @Test
    public void sizesFollowTheAspectRatioAndFullscreenDragBounds() throws Exception {
        openOnA();
        prepared(720, 1280);
        // A portrait 720x1280 video is 150 wide and 150 × 1280 / 720 = 266.7 high, truncated to
        // 266.
        assertEquals(150, window().width);
        assertEquals(266, window().height);
        setForeground(true);
        click(R.id.fullscreenplayer);
        awaitFullscreen();
        // In fullscreen the portrait video is 320 high and 320 × 720 / 1280 = 180 wide; a 1400x600
        // video is 470 wide and 470 × 600 / 1400 = 201.4, so 201, high.
        assertEquals(180, window().width);
        assertEquals(320, window().height);
        prepared(1400, 600);
        assertEquals(470, window().width);
        assertEquals(201, window().height);
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 2000, -2000);
        // In fullscreen a drag stops at x 235 and y -160.
        assertEquals(235, window().x);
        assertEquals(-160, window().y);
    }

    /** Taps the notification's content: StartDefaultService starts; returns the service it started, or null. */
    private Intent tap(Notification notification) {
        // The content intent opens StartDefaultService, which starts the service; tapping a second
        // time checks that nothing starts again.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartDefaultService.class.getName(), tapped.getComponent().getClassName());
        return shadowOf(Robolectric.buildActivity(StartDefaultService.class, tapped).setup().get()).getNextStartedService();
    }

    @Test
    public void minimizeWithBackgroundPlayingGoesOnAsAudioAndTheNotificationRestoresOnce() throws Exception {
        openOnA();
        service.videoView.seekTo(15000);
        // With background playing on, minimize removes the window and plays the same file on
        // service.mediaPlayer from about 15 s, under foreground notification id 44.
        click(R.id.minimize);
        assertTrue(popups().isEmpty());
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(path(0)), shadowOf(service.mediaPlayer).getDataSource());
        assertEquals(15000, service.mediaPlayer.getCurrentPosition(), 100);
        assertEquals(44, shadowOf(service).getLastForegroundNotificationId());
        // Five seconds play before the tap, so the popup comes back at about 15 + 5 = 20 s and
        // keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        controller.withIntent(tap(shadowOf(service).getLastForegroundNotification())).startCommand(0, 2);
        assertEquals(1, popups().size());
        assertEquals(path(0), shadowVideo().getVideoURIString());
        assertEquals(20000, service.videoView.getCurrentPosition(), 100);
        assertEquals(ShadowVideoView.START, shadowVideo().getCurrentVideoState());
        // A second tap on the same notification starts no service.
        assertNull(tap(shadowOf(service).getLastForegroundNotification()));
    }

    @Test
    public void minimizeWithoutBackgroundPlayingLeavesANotificationThatRestoresThePopup() throws Exception {
        settings.setBackgroundPlayingPopup(false);
        openOnA();
        click(R.id.forword_btn);
        service.videoView.seekTo(15000);
        // With background playing off, minimize stops the service and leaves notification id 4 on
        // the notification manager.
        click(R.id.minimize);
        assertEquals("You can reopen the Popup From Notifications", ShadowToast.getTextOfLatestToast());
        assertTrue(popups().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(DefaultService.instance);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
        start(tap(notification));
        assertEquals(1, popups().size());
        assertEquals(path(1), shadowVideo().getVideoURIString());
        // The restore resumes path(1), the video that next had reached, at exactly 15 s.
        assertEquals(15000, service.videoView.getCurrentPosition());
        assertNull(tap(notification));
        click(R.id.forword_btn);
        // The folder list is still in place after the restart: next from path(1) reaches path(2).
        assertEquals(path(2), shadowVideo().getVideoURIString());
    }

    @Test
    public void unsupportedBackgroundAudioStopsWithTheNotificationAndRestoreTurnsBackgroundPlayingBackOn() throws Exception {
        openOnA();
        // The background player now fails to load path(0); EMULATE makes calls made in a wrong
        // state behave as on a real player instead of throwing from the shadow.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path(0)), new java.io.IOException("no audio"));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        click(R.id.minimize);
        assertEquals("Audio Format Not Supported in background for this video.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The failure stops the service and leaves playbackMode at 1000; destroy still releases
        // the audio player to END.
        assertEquals(1000, DefaultService.playbackMode);
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(service.mediaPlayer).getState());

        // Restoring from notification 4 sets playbackMode to 3, clears audioUnsupported, turns
        // background playing back on and shows the popup.
        start(tap(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4)));
        assertEquals(3, DefaultService.playbackMode);
        assertFalse(DefaultService.audioUnsupported);
        assertTrue(service.backgroundActive);
        assertEquals(1, popups().size());
    }

    @Test
    public void aPlaybackErrorMovesToTheNextFileAndAfterTheLastClosesThePopup() throws Exception {
        openOnA();
        // Each error moves on to the next path; an error on the last one, path(2), closes the
        // popup and stops the service instead of wrapping.
        shadowVideo().getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(path(1), shadowVideo().getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowVideo().getCurrentVideoState());
        shadowVideo().getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(path(2), shadowVideo().getVideoURIString());
        shadowVideo().getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(popups().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(DefaultService.instance);
    }

    @Test
    public void a1080VideoIsRetriedOnceAndPreviousAfterAnErrorStepsBackOneAtATime() throws Exception {
        openOnA();
        // A 1920x1080 video gets one retry: the first error reloads path(0), and the second moves
        // on to path(1).
        prepared(1920, 1080);
        shadowVideo().getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(path(0), shadowVideo().getVideoURIString());
        shadowVideo().getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(path(1), shadowVideo().getVideoURIString());
        // the failed a.mp4 is stepped over once, then previous goes back one entry at a time
        click(R.id.backword_btn);
        assertEquals(path(2), shadowVideo().getVideoURIString());
        click(R.id.backword_btn);
        assertEquals(path(1), shadowVideo().getVideoURIString());
    }

    @Test
    public void aCallResumesOnlyWhatItPausedAndClosingEndsCallHandlingAndProgressUpdates() throws Exception {
        openOnA();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // Ringing pauses the video and idle resumes it; if the user paused first, idle leaves it
        // paused.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(ShadowVideoView.PAUSE, shadowVideo().getCurrentVideoState());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(ShadowVideoView.START, shadowVideo().getCurrentVideoState());
        click(R.id.play_btn);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(ShadowVideoView.PAUSE, shadowVideo().getCurrentVideoState());

        click(R.id.play_btn);
        // After close and destroy, a call no longer changes the video, and progressHandler holds
        // no pending progressUpdater.
        click(R.id.cross);
        controller.destroy();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(ShadowVideoView.START, shadowVideo().getCurrentVideoState());
        // Both fields are private, so they are read by name through reflection.
        Handler progress = ReflectionHelpers.getField(service, "progressHandler");
        assertFalse(progress.hasCallbacks(ReflectionHelpers.getField(service, "progressUpdater")));
    }
}
