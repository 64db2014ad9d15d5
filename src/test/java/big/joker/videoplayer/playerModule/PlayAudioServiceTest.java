/*
 * Tests background audio. With the setting on, back finishes MainActivity and starts
 * PlayAudioService, which continues the video's sound from the same position and is controlled
 * through notification 101. The helpers form a loop: back starts the service from the intent the
 * player fired, shade inflates the notification as last posted, and tap clicks a control and
 * passes the resulting intent to the running service. The tests cover pause, next, returning to
 * the video, closing, a file the player cannot open, calls after destroy, back with the setting
 * off, and skipping flagged entries, both by next and when the audio ends in each repeat mode.
 */
package big.joker.videoplayer.playerModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.R;
import big.joker.videoplayer.adapter.GalleryAdapter;
import big.joker.videoplayer.model.FlaggedText;
import big.joker.videoplayer.setting.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayAudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The notification 101 as the shade shows it. */
    private View shade() {
        // Inflated again on every call, so it reflects the latest post, such as a changed play
        // icon or song name.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101).contentView.apply(app, null);
    }

    /** Taps a control of the notification and hands its intent to the running service. */
    private void tap(ServiceController<PlayAudioService> service, int id) {
        shade().findViewById(id).performClick();
        // Clicking a RemoteViews control only records a service start; this hands that intent to
        // the existing instance so the action is handled.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    private ServiceController<PlayAudioService> back(MainActivity player) {
        // Back must finish the player and start the service, and the service is built from that
        // exact intent so it starts as it would in the app.
        player.onBackPressed();
        assertTrue(player.isFinishing());
        return Robolectric.buildService(PlayAudioService.class, shadowOf(player).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void backPlaysTheAudioInTheNotification() throws Exception {
        AppSettings.getInstance(app).setBackgroundPlaying(true);
        MainActivity.repeatMode = 0;
        MainActivity player = MainActivityTest.openPlayer("a.mp4", "a.mp4", "b.mp4");
        // The video is moved to 20000 ms so the audio can be seen to resume from the video's
        // position.
        MainActivity.videoView.seekTo(20000);
        ServiceController<PlayAudioService> service = back(player);
        MediaPlayer audio = PlayAudioService.mediaPlayer;
        assertTrue(audio.isPlaying());
        assertEquals(20000, audio.getCurrentPosition());
        assertEquals("a.mp4", ((TextView) shade().findViewById(R.id.textSongName)).getText().toString());

        // Play toggles: a pause reposts the notification with play_gray_60, and a second tap
        // resumes.
        tap(service, R.id.play);
        assertFalse(audio.isPlaying());
        ImageView play = shade().findViewById(R.id.play);
        assertEquals(R.drawable.play_gray_60, shadowOf(play.getDrawable()).getCreatedFromResId());
        tap(service, R.id.play);
        assertTrue(audio.isPlaying());

        tap(service, R.id.next);
        assertTrue(audio.isPlaying());
        assertTrue(PlayAudioService.currentPath.endsWith("/b.mp4"));
        assertEquals("b.mp4", ((TextView) shade().findViewById(R.id.textSongName)).getText().toString());
        // 3000 ms of playback moves the audio off its start, so the position handed back to the
        // video is a real one.
        MainActivityTest.idle(3000);
        int at = audio.getCurrentPosition();
        // Tapping the album art stops the service, removes notification 101 and reopens the
        // player. The player loads b.mp4 at the audio's position and keeps playing.
        tap(service, R.id.imageViewAlbumArt);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101));
        Intent open = shadowOf(app).getNextStartedActivity();
        player = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(MainActivityTest.video().getVideoPath().endsWith("/b.mp4"));
        assertEquals(at, MainActivity.videoView.getCurrentPosition());
        assertTrue(MainActivity.videoView.isPlaying());

        service = back(player);
        // Cross stops the audio, removes the notification and stops the service.
        tap(service, R.id.cross);
        assertFalse(PlayAudioService.mediaPlayer.isPlaying());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void audioThePlayerCannotOpenStopsTheServiceAndLaterButtonsStillWork() throws Exception {
        AppSettings.getInstance(app).setBackgroundPlaying(true);
        MainActivity player = MainActivityTest.openPlayer("a.mp4", "a.mp4");
        // An IOException registered for the current path makes opening it fail, so the service
        // toasts the background-format message and stops itself.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MainActivity.currentPath), new IOException());
        ServiceController<PlayAudioService> service = back(player);
        assertTrue(ShadowToast.showedToast("Audio Format Not Supported in background for this video."));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // A notification button reaching a new service that has shown no notification yet.
        service = Robolectric.buildService(PlayAudioService.class, new Intent(app, PlayAudioService.class)
                .setAction(PlayAudioService.CUSTOM_NOTIFICATION_ACTION_PLAY)).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aDestroyedServiceNoLongerFollowsCalls() throws Exception {
        AppSettings.getInstance(app).setBackgroundPlaying(true);
        ServiceController<PlayAudioService> service = back(MainActivityTest.openPlayer("a.mp4", "a.mp4"));
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // A ringing call pauses the audio. After destroy, a return to idle leaves it paused, so
        // the destroyed service no longer reacts to call state.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(PlayAudioService.mediaPlayer.isPlaying());
        service.destroy();
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(PlayAudioService.mediaPlayer.isPlaying());
    }

    @Test
    public void backWithTheSettingOffOnlyCloses() throws Exception {
        AppSettings.getInstance(app).setBackgroundPlaying(false);
        MainActivity player = MainActivityTest.openPlayer("a.mp4", "a.mp4");
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // With the setting off, back only finishes the player and starts no service; the setting
        // is turned on again so other tests find it on.
        assertNull(shadowOf(player).getNextStartedService());
        AppSettings.getInstance(app).setBackgroundPlaying(true);
    }

    @Test
    public void nextAndTheEndOfTheAudioSkipOneFlaggedEntry() throws Exception {
        AppSettings.getInstance(app).setBackgroundPlaying(true);
        List<FlaggedText> list = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Only entry 2 is flagged, and each path gets a 60000 ms duration. Starting at index
            // 1, next goes to 3, skipping 2, then wraps to 0 with the "First Video of Folder"
            // toast.
            list.add(new FlaggedText("/sdcard/v/" + i + ".mp4", i == 2));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.get(i).text), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        GalleryAdapter.videoList = list;
        GalleryAdapter.selectedPosition = 1;
        GalleryActivityNew.selectedVideoPath = list.get(1).text;
        ServiceController<PlayAudioService> service = back(Robolectric.buildActivity(MainActivity.class).setup().get());
        tap(service, R.id.next);
        assertEquals("/sdcard/v/3.mp4", PlayAudioService.currentPath);
        tap(service, R.id.next);
        assertEquals("/sdcard/v/0.mp4", PlayAudioService.currentPath);
        assertEquals("First Video of Folder", ShadowToast.getTextOfLatestToast());

        // Each 61000 ms of idle lets a 60000 ms track finish. In mode 2 the end advances 0 to 1
        // and then to 3, skipping 2. In mode 1 the end replays 3 and keeps playing, and in mode 0
        // playback stops.
        MainActivity.repeatMode = 2;
        MainActivityTest.idle(61000);
        assertEquals("/sdcard/v/1.mp4", PlayAudioService.currentPath);
        MainActivityTest.idle(61000);
        assertEquals("/sdcard/v/3.mp4", PlayAudioService.currentPath);
        MainActivity.repeatMode = 1;
        MainActivityTest.idle(61000);
        assertEquals("/sdcard/v/3.mp4", PlayAudioService.currentPath);
        assertTrue(PlayAudioService.mediaPlayer.isPlaying());
        MainActivity.repeatMode = 0;
        MainActivityTest.idle(61000);
        assertFalse(PlayAudioService.mediaPlayer.isPlaying());
    }
}
