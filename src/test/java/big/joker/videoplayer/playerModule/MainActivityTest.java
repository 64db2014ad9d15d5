/*
 * Robolectric tests that drive the video player activity through a real gallery pick, then check
 * its buttons, gestures, repeat modes, subtitles, error handling and behaviour after it closes.
 * openPlayer is the shared entry point used here and by the service tests. It registers the media
 * provider and creates 60-second files in Movies, known to both the metadata retriever and the
 * media player shadows. It then taps the first folder and the named file, and starts MainActivity
 * with the intent the gallery fired. The player keeps its VideoView and repeat mode in statics, so
 * tests read them directly and reset repeatMode where they change it. The other helpers advance
 * the main looper, read drawable resource ids and build touch streams.
 */
package big.joker.videoplayer.playerModule;

import static big.joker.videoplayer.AppStart.makeVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.R;
import big.joker.videoplayer.adapter.GalleryAdapter;
import big.joker.videoplayer.mediastore.MediaStoreProvider;
import big.joker.videoplayer.model.FlaggedText;
import big.joker.videoplayer.popupVideoModule.SubtitleView;
import big.joker.videoplayer.service.MediaTimeUtils;
import big.joker.videoplayer.setting.AppSettings;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Makes the videos in Movies (60 s each) and picks {@code pick} in the gallery as a user does. */
    static MainActivity openPlayer(String pick, String... names) throws Exception {
        // Registers MediaStoreProvider under the "media" authority so the gallery's media queries
        // are answered from the files created below.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (String name : names) {
            String path = makeVideo("Movies", name).getPath();
            // Both shadows are given the same 60000 ms length: the retriever metadata for code
            // that reads durations from the file, and MediaInfo(60000, 0) so a MediaPlayer opened
            // on the path prepares with that duration and no preparation delay.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // setup() runs the gallery through create, start and resume, so the grid is laid out and
        // its rows can be read straight away.
        GalleryActivityNew gallery = Robolectric.buildActivity(GalleryActivityNew.class,
                new Intent().putExtra("fullscreenmode", "fullscreen")).setup().get();
        // Clicking the parent of row 0's folder image opens the first folder; after the looper
        // runs, the same RecyclerView lists that folder's files, which the name search below
        // relies on.
        RecyclerView rows = gallery.findViewById(R.id.gridview12);
        ((View) rows.getChildAt(0).findViewById(R.id.imageViewFromMediaChooserBucketRowView).getParent()).performClick();
        // idle(0) runs only the work already due on the main looper, enough for the file rows to
        // be bound before they are searched.
        idle(0);
        // Only rows that exist as children are searched, so pick must be among the laid-out items;
        // with no match nothing is clicked and no player intent is started.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (pick.equals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.imageViewFromMediaChooserGridItemRowView).performClick();
            }
        }
        // The player is built from the exact intent the gallery started, so whatever extras the
        // gallery puts on it reach MainActivity as they would in the app.
        MainActivity player = Robolectric.buildActivity(MainActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        // The shadow VideoView's duration is set to the files' 60000 ms; the forward clamp and the
        // seekbar max checked later depend on it.
        shadowOf(MainActivity.videoView).setDuration(60000);
        return player;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then; delayed work in
        // the player, such as progress updates and hiding the controls, happens only through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ShadowVideoView video() {
        return shadowOf(MainActivity.videoView);
    }

    static int icon(MainActivity player, int id) {
        ImageView view = player.findViewById(id);
        // Compares icons by the resource id the drawable was created from, so a check names the
        // expected drawable resource directly.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static int background(MainActivity player, int id) {
        return shadowOf(player.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * One-finger gesture: DOWN at (x0, y0); when the points differ, a MOVE at the midpoint after
     * ms/2 and one at (x1, y1) after ms; then UP at the end point. Equal points give a plain tap
     * lasting ms. Since event times are offsets from now, ms sets the speed: the same distance
     * over 150 ms is a fast swipe, over 900 ms a slow drag.
     */
    static void touch(MainActivity player, float x0, float y0, float x1, float y1, long ms) {
        long t = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (x0 != x1 || y0 != y1) {
            player.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
            player.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_MOVE, x1, y1, 0));
        }
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void transportControlsSeekAndClamp() throws Exception {
        // Picking b.mp4 out of a.mp4 and b.mp4 shows that the title and URI follow the chosen
        // file, not the first one listed.
        MainActivity player = openPlayer("b.mp4", "a.mp4", "b.mp4");
        assertEquals("b.mp4", ((TextView) player.findViewById(R.id.txt1)).getText().toString());
        assertTrue(video().getVideoURIString().endsWith("Movies/b.mp4"));
        assertTrue(MainActivity.videoView.isPlaying());

        // Pausing swaps the button to tab_play and shows fl_adplaceholder; playing again swaps it
        // back to tab_pos.
        player.findViewById(R.id.play_btn).performClick();
        assertFalse(MainActivity.videoView.isPlaying());
        assertEquals(R.drawable.tab_play, icon(player, R.id.play_btn));
        assertEquals(View.VISIBLE, player.findViewById(R.id.fl_adplaceholder).getVisibility());
        player.findViewById(R.id.play_btn).performClick();
        assertTrue(MainActivity.videoView.isPlaying());
        assertEquals(R.drawable.tab_pos, icon(player, R.id.play_btn));

        // Forward and backward move by 5000 ms and clamp: one forward from 0 gives 5000, two
        // backward give 0 rather than -5000, and forward from 58000 stops at the 60000 duration
        // instead of 63000.
        player.findViewById(R.id.forword_btn).performClick();
        assertEquals(5000, MainActivity.videoView.getCurrentPosition());
        player.findViewById(R.id.backword_btn).performClick();
        player.findViewById(R.id.backword_btn).performClick();
        assertEquals(0, MainActivity.videoView.getCurrentPosition());
        MainActivity.videoView.seekTo(58000);
        player.findViewById(R.id.forword_btn).performClick();
        assertEquals(60000, MainActivity.videoView.getCurrentPosition());

        // Gives the progress updater time to run, which sets the seekbar max to the 60000 ms
        // duration.
        idle(200);
        SeekBar bar = player.findViewById(R.id.mplayer_seekbar);
        assertEquals(60000, bar.getMax());
        // x of the track's centre: left padding plus half the width between the paddings. A tap
        // there maps to about half of 60000, and the 29000 to 31000 window allows for rounding.
        float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, middle, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, middle, 5, 0));
        int position = MainActivity.videoView.getCurrentPosition();
        assertTrue(String.valueOf(position), position > 29000 && position < 31000);
        // After another update, the position label shows the sought position in MediaTimeUtils
        // format and the max label shows 60000 ms as 1:00.
        idle(200);
        assertEquals(new MediaTimeUtils().formatDuration(position), ((TextView) player.findViewById(R.id.mplayer_curpos)).getText().toString());
        assertEquals("1:00", ((TextView) player.findViewById(R.id.mplayer_maxpos)).getText().toString());
    }

    @Test
    public void repeatCyclesAndActsAtTheEnd() throws Exception {
        // repeatMode is static, so it is set to 0 first. Each click on suffle_btn then moves it to
        // the next mode, shown by the background: repeat one, repeat list, then stop at the end.
        MainActivity.repeatMode = 0;
        MainActivity player = openPlayer("a.mp4", "a.mp4", "b.mp4", "c.mp4");
        List<FlaggedText> list = GalleryAdapter.videoList;
        // selectedPosition is the chosen video's index in the gallery list; the test works with
        // indexes because the list order comes from the gallery.
        int first = GalleryAdapter.selectedPosition;
        assertTrue(list.get(first).text.endsWith("/a.mp4"));
        View repeat = player.findViewById(R.id.suffle_btn);
        repeat.performClick();
        assertEquals(R.drawable.reapeat_one_white, background(player, R.id.suffle_btn));
        // The registered completion listener is called directly, as at the end of the video.
        // Pausing first means a true isPlaying afterwards can only come from the completion
        // handling. In repeat-one mode the same URI is loaded again.
        MainActivity.videoView.pause();
        video().getOnCompletionListener().onCompletion(null);
        assertEquals(list.get(first).text, video().getVideoURIString());
        assertTrue(MainActivity.videoView.isPlaying());

        repeat.performClick();
        assertEquals(R.drawable.reapeat_list_white, background(player, R.id.suffle_btn));
        MainActivity.videoView.pause();
        video().getOnCompletionListener().onCompletion(null);
        // List mode moves to the next entry and wraps: with three videos and first = 2, next is (2
        // + 1) % 3 = 0.
        int next = (first + 1) % list.size();
        assertEquals(list.get(next).text, video().getVideoURIString());
        assertTrue(MainActivity.videoView.isPlaying());

        // In the third mode completion loads nothing new: the URI stays on the last video,
        // playback stays stopped, and the play button shows the play drawable rather than
        // tab_play.
        repeat.performClick();
        assertEquals(R.drawable.pause_one_white, background(player, R.id.suffle_btn));
        MainActivity.videoView.pause();
        video().getOnCompletionListener().onCompletion(null);
        assertEquals(list.get(next).text, video().getVideoURIString());
        assertFalse(MainActivity.videoView.isPlaying());
        assertEquals(R.drawable.play, icon(player, R.id.play_btn));
    }

    @Test
    public void lockRatioOrientationAndMute() throws Exception {
        MainActivity player = openPlayer("a.mp4", "a.mp4");
        // Clicks away the firsttime overlay, which a first open shows and a click hides, before
        // the controls are exercised.
        player.findViewById(R.id.firsttime).performClick();
        // Locking hides the controls and action bar, fixes the orientation to sensor portrait and
        // shows the unlock icon. A tap followed by 400 ms of idle must not bring the controls
        // back, although the same tap shows them when the screen is unlocked.
        player.findViewById(R.id.lock).performClick();
        assertEquals(R.drawable.unlock, icon(player, R.id.lock));
        assertEquals(View.GONE, player.findViewById(R.id.player).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.actiobar).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.getRequestedOrientation());
        touch(player, 160, 150, 160, 150, 50);
        idle(400);
        assertEquals(View.GONE, player.findViewById(R.id.player).getVisibility());
        // Unlocking restores the controls and sets the orientation back to FULL_USER.
        player.findViewById(R.id.lock).performClick();
        assertEquals(R.drawable.lock, icon(player, R.id.lock));
        assertEquals(View.VISIBLE, player.findViewById(R.id.player).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, player.getRequestedOrientation());

        // The ratio button alternates: the first click stretches the video to the display width
        // and shows normal, the second returns the width to WRAP_CONTENT and shows scretch.
        player.findViewById(R.id.ratio).performClick();
        ViewGroup.LayoutParams params = MainActivity.videoView.getLayoutParams();
        assertEquals(player.getResources().getDisplayMetrics().widthPixels, params.width);
        assertEquals(R.drawable.normal, icon(player, R.id.ratio));
        player.findViewById(R.id.ratio).performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, MainActivity.videoView.getLayoutParams().width);
        assertEquals(R.drawable.scretch, icon(player, R.id.ratio));

        // fullscreenbtn alternates between landscape and plain portrait; it does not restore
        // FULL_USER.
        player.findViewById(R.id.fullscreenbtn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        player.findViewById(R.id.fullscreenbtn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());

        // Mute sets STREAM_MUSIC to 0, and unmuting restores the earlier 5, so the player keeps
        // the level it had before muting.
        AudioManager audio = player.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        player.findViewById(R.id.mute).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.volumeoff, icon(player, R.id.mute));
        player.findViewById(R.id.mute).performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.volomeon, icon(player, R.id.mute));
    }

    @Test
    public void gesturesDragTapAndSwipe() throws Exception {
        MainActivity player = openPlayer("a.mp4", "a.mp4");
        player.findViewById(R.id.firsttime).performClick();
        // The gesture zones and distances below are derived from the display size, so coordinates
        // are computed from it rather than fixed.
        int width = player.getWindowManager().getDefaultDisplay().getWidth();
        int height = player.getWindowManager().getDefaultDisplay().getHeight();
        AudioManager audio = player.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // An upward drag on the right edge over 40% of the screen height raises the volume by 40%
        // of the maximum; for a maximum of 15 that is 5 + (int) (15 * 0.4f) = 11.
        touch(player, width - 10, 200, width - 10, 200 - height * 0.4f, 400);
        assertEquals(5 + (int) (max * 0.4f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A downward drag on the left edge over 25% of the height leaves the window brightness at
        // 0.25, within 0.01. Once the gesture ends, the volume and brightness panel is hidden
        // again.
        touch(player, 10, 100, 10, 100 + height * 0.25f, 400);
        assertEquals(0.25f, player.getWindow().getAttributes().screenBrightness, 0.01f);
        assertEquals(View.GONE, player.findViewById(R.id.operation_volume_brightness).getVisibility());

        // A tap in the middle toggles the controls. After 400 ms the first tap has hidden the
        // player bar and action bar, the second shows them, and 5000 ms later they hide by
        // themselves.
        touch(player, width / 2f, 150, width / 2f, 150, 50);
        idle(400);
        assertEquals(View.GONE, player.findViewById(R.id.player).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.actiobar).getVisibility());
        touch(player, width / 2f, 150, width / 2f, 150, 50);
        idle(400);
        assertEquals(View.VISIBLE, player.findViewById(R.id.player).getVisibility());
        idle(5000);
        assertEquals(View.GONE, player.findViewById(R.id.player).getVisibility());

        // Fast horizontal swipes across half the screen seek by 10000 ms: right from 20000 gives
        // 30000, and two left swipes give 10000. The same rightward distance over 900 ms leaves
        // the position at 10000, so a slow drag does not seek.
        MainActivity.videoView.seekTo(20000);
        touch(player, width / 4f, 150, width * 3 / 4f + 20, 160, 150);
        assertEquals(30000, MainActivity.videoView.getCurrentPosition());
        touch(player, width * 3 / 4f, 150, width / 4f - 20, 160, 150);
        touch(player, width * 3 / 4f, 150, width / 4f - 20, 160, 150);
        assertEquals(10000, MainActivity.videoView.getCurrentPosition());
        touch(player, width / 4f, 150, width * 3 / 4f + 20, 160, 900);
        assertEquals(10000, MainActivity.videoView.getCurrentPosition());
    }

    @Test
    public void overlayToastsSubtitlesAndAd() throws Exception {
        // Subtitles are turned on in the shared AppSettings before opening, so the player looks
        // for an .srt beside the video once it is prepared.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setSubtitle(true);
        MainActivity player = openPlayer("a.mp4", "a.mp4", "c.mpeg");
        // The native ad fails to load in this environment, and the player reports that with this
        // exact toast text.
        assertTrue(ShadowToast.showedToast("Failed to load native ad: 3"));
        View overlay = player.findViewById(R.id.firsttime);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // selectedVideoPath is the file the gallery picked. The .srt gets the same base name, with
        // cues "Hello" from 1 to 3 s and "Bye" from 4 to 6 s.
        String video = GalleryActivityNew.selectedVideoPath;
        try (FileWriter srt = new FileWriter(video.replace(".mp4", ".srt"))) {
            srt.write("1\n00:00:01,000 --> 00:00:03,000\nHello\n\n2\n00:00:04,000 --> 00:00:06,000\nBye\n\n");
        }
        player.findViewById(R.id.mute).performClick();
        // A separate prepared MediaPlayer on the same file, sought to 2000 ms, is handed to the
        // prepared listener. The subtitle timing then reads 2000, which falls inside the first
        // cue, so the box shows "Hello\n".
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(video);
        media.prepare();
        media.seekTo(2000);
        video().getOnPreparedListener().onPrepared(media);
        idle(400);
        SubtitleView subtitles = player.findViewById(R.id.subs_box);
        assertEquals(View.VISIBLE, subtitles.getVisibility());
        assertEquals("Hello\n", subtitles.getText().toString());

        // A playback error makes the player toast the unsupported-format message and finish.
        video().getOnErrorListener().onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Unsupported Video Format. Pl. Select another Video", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());

        ShadowToast.reset();
        // Opening the c.mpeg file on its own leaves the overlay hidden, and the player rejects it
        // at once with the same toast and finishes.
        MainActivity again = openPlayer("c.mpeg");
        assertEquals(View.GONE, again.findViewById(R.id.firsttime).getVisibility());
        assertTrue(ShadowToast.showedToast("Unsupported Video Format. Pl. Select another Video"));
        assertTrue(again.isFinishing());
    }

    @Test
    public void pinchOutZoomsAWideVideo() throws Exception {
        MainActivity player = openPlayer("a.mp4", "a.mp4");
        player.findViewById(R.id.firsttime).performClick();
        int width = player.getWindowManager().getDefaultDisplay().getWidth();
        // The size a 16:9 video takes when fitted to the screen's width.
        MainActivity.videoView.setLayoutParams(new RelativeLayout.LayoutParams(width, width * 9 / 16));
        // Lets layout apply the 16:9 size before the pinch starts.
        idle(100);
        // Pointers 0 and 1. The second goes down with ACTION_POINTER_DOWN, with pointer index 1
        // shifted into the action bits.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        // Vertical gap between the two fingers at each event: 180 for both downs, then 220 and
        // 260. This is a pinch out centred on y = 230.
        int[] gaps = {180, 180, 220, 260};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            for (int p = 0; p < 2; p++) {
                at[p].x = width / 2f;
                // Pointer 0 sits half the gap above y = 230 and pointer 1 half below; a gap of 260
                // puts them at 100 and 360.
                at[p].y = 230 + (p == 0 ? -gaps[i] : gaps[i]) / 2f;
            }
            // Events are 20 ms apart, with one pointer for the initial DOWN and two afterwards.
            // The remaining arguments are metaState 0, buttonState 0, precision 1 on both axes,
            // deviceId 0, edgeFlags 0, touchscreen source and flags 0.
            player.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], i == 0 ? 1 : 2, ids, at,
                    0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        idle(100);
        // Zooming out on a video fitted to the screen width must make root_view wider than the
        // screen.
        assertTrue(player.findViewById(R.id.root_view).getWidth() > width);
    }

    @Test
    public void aClosedPlayerLeavesCallsAndItsProgressTimerAlone() throws Exception {
        // The player is built with no intent, so only the static selectedVideoPath tells it what
        // to open; the shadow's duration is set by hand.
        GalleryActivityNew.selectedVideoPath = "/sdcard/v/0.mp4";
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        video().setDuration(60000);
        idle(200);
        assertTrue(MainActivity.videoView.isPlaying());
        // A ringing call pauses playback while the activity is alive. After destroy, a return to
        // idle must not resume it, so the closed player no longer reacts to call state.
        ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(MainActivity.videoView.isPlaying());
        closed.pause().stop().destroy();
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(MainActivity.videoView.isPlaying());
        // A new duration after destroy, followed by 200 ms of idle, leaves the max label at 1:00,
        // which shows the progress timer no longer updates the closed activity.
        video().setDuration(120000);
        idle(200);
        assertEquals("1:00", ((TextView) closed.get().findViewById(R.id.mplayer_maxpos)).getText().toString());
    }

    @Test
    public void timeLabelFormat() {
        // Seconds are truncated and minutes are not zero-padded: 5999 ms is 0:05. Past an hour the
        // hour comes first and minutes stay unpadded: 3725000 ms is 1 h 2 min 5 s, giving 1:2:05.
        MediaTimeUtils time = new MediaTimeUtils();
        assertEquals("0:00", time.formatDuration(0));
        assertEquals("0:05", time.formatDuration(5999));
        assertEquals("1:05", time.formatDuration(65000));
        assertEquals("59:59", time.formatDuration(3599000));
        assertEquals("1:2:05", time.formatDuration(3725000));
    }

    @Test
    public void srtCuesByPosition() throws Exception {
        // The first cue uses CRLF endings and two text lines, the second uses LF and an hour-long
        // timestamp, so both line endings and hours are parsed.
        File srt = new File(RuntimeEnvironment.getApplication().getCacheDir(), "s.srt");
        try (FileWriter out = new FileWriter(srt)) {
            out.write("1\r\n00:00:01,500 --> 00:00:04,000\r\nTwo\r\nlines\r\n\r\n"
                    + "2\n01:02:03,004 --> 01:02:05,000\nLate\n");
        }
        SubtitleView view = new SubtitleView(RuntimeEnvironment.getApplication());
        view.setSubtitleSource(srt.getPath(), "/x-subrip");
        // The player's data source is the SRT path itself, registered with a 4000000 ms duration
        // so that seeks up to 3725000 stay in range.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(srt.getPath()), new ShadowMediaPlayer.MediaInfo(4000000, 0));
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(srt.getPath());
        media.prepare();
        view.setPlayer(media);
        // Positions on each side of the cue edges show that the start is inclusive and the end
        // exclusive. 1499 shows nothing, 1500 and 3999 show the first cue, and 4000 shows nothing.
        // 01:02:03,004 is 3723004 ms and 01:02:05,000 is 3725000 ms.
        long[] at = {1499, 1500, 3999, 4000, 3723004, 3724999, 3725000};
        String[] shows = {"", "Two\nlines\n", "Two\nlines\n", "", "Late\n", "Late\n", ""};
        for (int i = 0; i < at.length; i++) {
            media.seekTo((int) at[i]);
            // idle(0) lets the seek settle before view.run() reads the player position and updates
            // the text once.
            idle(0);
            view.run();
            assertEquals("at " + at[i], shows[i], view.getText().toString());
        }
    }

    @Test
    public void listRepeatSkipsOneFlaggedEntry() throws Exception {
        List<FlaggedText> list = new ArrayList<>();
        // Entries 2 and 4 are flagged. List repeat from 0 plays 1, then 3, then wraps to 0 and 1,
        // so each flagged entry is passed over, including the last one before the wrap.
        boolean[] flagged = {false, false, true, false, true};
        for (int i = 0; i < flagged.length; i++) {
            list.add(new FlaggedText("/sdcard/v/" + i + ".mp4", flagged[i]));
        }
        GalleryAdapter.videoList = list;
        GalleryAdapter.selectedPosition = 0;
        GalleryActivityNew.selectedVideoPath = list.get(0).text;
        MainActivity.repeatMode = 2;
        // The player starts straight from the static list, index and path plus an id extra,
        // without the gallery; the /sdcard paths only need to appear as URIs.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("id", list.get(0).text)).setup();
        String[] plays = {"1", "3", "0", "1"};
        for (String expected : plays) {
            video().getOnCompletionListener().onCompletion(null);
            assertEquals("/sdcard/v/" + expected + ".mp4", video().getVideoURIString());
        }
        // Resets the shared static so that later tests start in mode 0.
        MainActivity.repeatMode = 0;
    }
}
