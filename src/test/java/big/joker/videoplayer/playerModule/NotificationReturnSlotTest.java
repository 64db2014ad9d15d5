/*
 * Checks that opening NotificationReturnSlot while background audio plays finishes the activity at
 * once and posts notification 2, whose view controls PlayAudioService. The test turns on
 * background playing, opens a.mp4 out of a.mp4 and b.mp4, and presses back so the player starts
 * the service, which the test then runs by hand. Each button clicked in the inflated view starts
 * the service again, and the test feeds that intent back to the controller: play pauses, next
 * moves to b.mp4, and cross makes the service stop itself.
 */
package big.joker.videoplayer.playerModule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import big.joker.videoplayer.R;
import big.joker.videoplayer.setting.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationReturnSlotTest {

    @Test
    public void slotPostsTheVideoNotificationWhoseButtonsDriveThePlayingAudio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(app).setBackgroundPlaying(true);
        MainActivity.repeatMode = 0;
        MainActivity player = MainActivityTest.openPlayer("a.mp4", "a.mp4", "b.mp4");
        player.onBackPressed();
        // Robolectric records started services without running them, so the service is built from
        // the intent the player fired on back; startId 1 is its first start.
        ServiceController<PlayAudioService> service = Robolectric.buildService(PlayAudioService.class,
                shadowOf(player).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(PlayAudioService.mediaPlayer.isPlaying());

        NotificationReturnSlot slot = Robolectric.buildActivity(NotificationReturnSlot.class).setup().get();

        assertTrue(slot.isFinishing());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        View shown = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("a.mp4", ((TextView) shown.findViewById(R.id.textSongName)).getText().toString());
        int[] buttons = {R.id.play, R.id.next, R.id.cross};
        for (int i = 0; i < buttons.length; i++) {
            shown.findViewById(buttons[i]).performClick();
            // A click only records the service start. Passing that intent to startCommand, with
            // startId 2, 3 and 4, is what makes the service act on the button.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, i + 2);
            if (i == 0) {
                assertFalse(PlayAudioService.mediaPlayer.isPlaying());
            } else if (i == 1) {
                assertTrue(PlayAudioService.currentPath.endsWith("/b.mp4"));
            }
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
