/*
 * Robolectric tests of the CheckRecentRun reminder service, driven the way an alarm drives it.
 * Each test resets the AppSettings singleton and then chains runs. run() creates the service,
 * checks that it stopped itself after scheduling one alarm for 4 PM tomorrow, fires that alarm and
 * returns the service intent the alarm started, which feeds the next run. Between runs the tests
 * set the stored day count and weekday to decide whether a run counts a new day. They then read
 * back the count, the weekday and the posted notifications.
 */
package big.joker.videoplayer.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.popupVideoModule.FirstScreenActivity;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CheckRecentRunTest {
    /**
     * These are created per test instance, so each test reads the alarm and notification shadows
     * of its own fresh Robolectric application.
     */
    Application app = RuntimeEnvironment.getApplication();
    AppSettings settings;
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** AppSettings keeps the preferences of the first context it saw: give each test its own. */
    @Before
    public void freshSettings() throws Exception {
        // The private static field named instance must exist on AppSettings. Clearing it makes the
        // next getInstance build a new object on this test's application. If the field is renamed,
        // every test here fails in setup with NoSuchFieldException.
        Field f = AppSettings.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        settings = AppSettings.getInstance(app);
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
     */
    static int today() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    /** Runs the service as the alarm starts it; checks it set tomorrow's 4 PM alarm and stopped. */
    Intent run(Intent intent) {
        // Only create() is driven, so the check has to run and the service has to stop itself
        // within onCreate for these assertions to hold.
        CheckRecentRun service = Robolectric.buildService(CheckRecentRun.class, intent).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // There must be exactly one alarm: each run has to replace the previous reminder rather
        // than add another.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(16, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // Firing sends the alarm's pending intent, which starts the service again; that started
        // intent is what the next run() receives.
        alarms.fireAlarm(alarm);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void leavingTheHomeScreenArmsTheReminderThatOpensTheGalleryOnTheSeventhDay() throws Exception {
        settings.setEnabled(true);
        settings.setDayCount(5);
        ActivityController<FirstScreenActivity> home = Robolectric.buildActivity(FirstScreenActivity.class).setup();
        assertFalse(settings.isEnabled());
        assertEquals(0, settings.getDayCount());
        home.destroy();
        assertTrue(settings.isEnabled());
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(CheckRecentRun.class.getName(), next.getComponent().getClassName());
        next = run(next);
        settings.setDayCount(6);
        // today() % 7 + 1 is always a weekday other than today (Saturday 7 gives 1, Tuesday 3
        // gives 4), so the next run sees a new day.
        settings.setWeekDay(today() % 7 + 1);

        // This run is on a new day: the count goes from 6 to 7 and today's weekday is stored, yet
        // no reminder is posted on this run.
        next = run(next);
        assertEquals(7, settings.getDayCount());
        assertEquals(today(), settings.getWeekDay());
        assertEquals(0, notifications.size());

        // This run is on the same day, so the count stays at 7. This run posts the reminder, and
        // tapping it must open the gallery and leave the count at 0.
        next = run(next);
        Notification n = notifications.getNotification(131315);
        assertEquals("We Miss You!", n.extras.getString(Notification.EXTRA_TITLE));
        n.contentIntent.send();
        assertEquals(GalleryActivityNew.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, settings.getDayCount());

        // With the count back at 0, a further run posts nothing new.
        run(next);
        assertEquals(0, settings.getDayCount());
        assertEquals(1, notifications.size());
    }

    @Test
    public void onlyAnEnabledReminderOnANewDayCounts() {
        Intent intent = new Intent(app, CheckRecentRun.class);
        // Disabled: no day is counted and no reminder posted, even past seven.
        settings.setDayCount(8);
        settings.setWeekDay(today() % 7 + 1);
        // The intent is built directly here, not taken from a fired alarm, yet run() still expects
        // the service to reschedule itself.
        run(intent);
        assertEquals(8, settings.getDayCount());
        assertEquals(0, notifications.size());

        settings.setEnabled(true);
        settings.setDayCount(2);
        // The reminder is enabled, but the stored weekday is today, so the count stays at 2.
        settings.setWeekDay(today());
        run(intent);
        assertEquals(2, settings.getDayCount());

        // A new install has no stored weekday: its first run counts.
        app.getSharedPreferences("videosettings", 0).edit().remove("weekDay").commit();
        // This relies on AppSettings keeping weekDay in the application's "videosettings"
        // preferences, so the service sees the removed key.
        run(intent);
        assertEquals(3, settings.getDayCount());
        assertEquals(today(), settings.getWeekDay());
    }
}
