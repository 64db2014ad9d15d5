/*
 * Runs as a service that, on each creation, updates a day counter stored in AppSettings. When the
 * counter has reached seven, it posts a reminder notification that opens GalleryActivityNew and
 * resets the counter. This counting happens only while AppSettings.isEnabled is true. Either way,
 * it then sets an alarm that starts itself again at 4 PM the next day, and stops itself. The daily
 * chain therefore carries on only through that alarm.
 */
package big.joker.videoplayer.setting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.R;

import java.util.Calendar;

@TargetApi(11)
public class CheckRecentRun extends Service {
    private static Long reminderInterval = Long.valueOf(60000);

    static {
        Long.valueOf(86400000L);
        reminderInterval.longValue();
    }

    /**
     * Not a bound service; returning null means clients cannot bind to it.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        AppSettings settings = AppSettings.getInstance(this);
        if (settings.isEnabled()) {
            // The count check comes first. At seven or more, the reminder is posted and the count
            // goes back to 0, while weekDay is left unchanged.
            if (settings.getDayCount() >= 7) {
                showReminderNotification();
                settings.setDayCount(0);
            } else if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) != settings.getWeekDay()) {
                // A day is counted only when today's DAY_OF_WEEK differs from the stored weekDay.
                // Storing today afterwards means later runs on the same day add nothing. Example:
                // stored 3, today 4, count 6 → count becomes 7 and weekDay 4, so the next run
                // posts the reminder.
                settings.setDayCount(settings.getDayCount() + 1);
                settings.setWeekDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
            }
        }
        // Runs whether or not the setting is enabled, so the alarm keeps firing every day.
        scheduleNextAlarm();
        // All the work happens in onCreate, so the service ends once it has rescheduled itself.
        stopSelf();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @SuppressLint("NewApi")
    @TargetApi(11)
    public void showReminderNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed notification id 131315 makes each reminder replace the previous one. The
        // request code 131314 with FLAG_UPDATE_CURRENT reuses a single PendingIntent. Auto-cancel
        // removes the notification once it is tapped.
        nm.notify(131315, new Notification.Builder(this).setAutoCancel(true).setContentIntent(PendingIntent.getActivity(this, 131314, new Intent(this, GalleryActivityNew.class), PendingIntent.FLAG_UPDATE_CURRENT)).setContentTitle("We Miss You!").setContentText("Start doing Real MultiTasking! Tap to Enjoy Video Popup Player!").setDefaults(Notification.DEFAULT_ALL).setSmallIcon(R.mipmap.ic_launcher).setTicker("Start doing Real MultiTasking! Tap to Enjoy Video Popup Player!").setWhen(System.currentTimeMillis()).getNotification());
    }

    public void scheduleNextAlarm() {
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The same request code with FLAG_CANCEL_CURRENT, plus the cancel call, leaves at most one
        // pending alarm for this service.
        PendingIntent pi = PendingIntent.getService(this, 131313, new Intent(this, CheckRecentRun.class), PendingIntent.FLAG_CANCEL_CURRENT);
        mgr.cancel(pi);
        Calendar cal = Calendar.getInstance();
        // HOUR is Calendar's 12-hour field, so with AM_PM set to PM the time becomes 4:00:00 PM;
        // milliseconds keep their current value. Example: a run on Tuesday at 09:30 sets the next
        // alarm for Wednesday at 16:00.
        cal.set(Calendar.HOUR, 4);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.AM_PM, Calendar.PM);
        // Adding to DAY_OF_WEEK moves the date to the next day, across the end of the week too.
        cal.add(Calendar.DAY_OF_WEEK, 1);
        // RTC_WAKEUP is a wall-clock time that wakes the device.
        mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }
}
