package big.joker.videoplayer.playerModule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import big.joker.videoplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReturnSlotTest {

    @Test
    public void slotPostsTheVideoNotificationWithButtonsBoundToTheAudioServiceAndFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity.currentPath = "/storage/emulated/0/Movies/holiday.mp4";

        NotificationReturnSlot slot = Robolectric.buildActivity(NotificationReturnSlot.class).setup().get();

        assertTrue(slot.isFinishing());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        View shown = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("holiday.mp4", ((TextView) shown.findViewById(R.id.textSongName)).getText().toString());
        int[] buttons = {R.id.play, R.id.cross, R.id.imageViewAlbumArt, R.id.next};
        String[] actions = {"playpause", "stop", "openvideo", "next"};
        for (int i = 0; i < buttons.length; i++) {
            shown.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(PlayAudioService.class.getName(), started.getComponent().getClassName());
            assertEquals(actions[i], started.getStringExtra("DO"));
        }
    }
}
