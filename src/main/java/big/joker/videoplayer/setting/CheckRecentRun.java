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

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs only when enabled. A changed weekday counts one more day, and at seven counted days it
     * shows the reminder and restarts the count. It always reschedules and stops itself.
     */
    public void onCreate() {
        super.onCreate();
        AppSettings settings = AppSettings.getInstance(this);
        if (settings.isEnabled()) {
            if (settings.getDayCount() >= 7) {
                showReminderNotification();
                settings.setDayCount(0);
            } else if (Calendar.getInstance().get(7) != settings.getWeekDay()) {
                settings.setDayCount(settings.getDayCount() + 1);
                settings.setWeekDay(Calendar.getInstance().get(7));
            }
        }
        scheduleNextAlarm();
        stopSelf();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return 1;
    }

    @SuppressLint("NewApi")
    @TargetApi(11)
    public void showReminderNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int icon = R.mipmap.ic_launcher;
        nm.notify(131315, new Notification.Builder(this).setAutoCancel(true).setContentIntent(PendingIntent.getActivity(this, 131314, new Intent(this, GalleryActivityNew.class), 134217728)).setContentTitle("We Miss You!").setContentText("Start doing Real MultiTasking! Tap to Enjoy Video Popup Player!").setDefaults(-1).setSmallIcon(icon).setTicker("Start doing Real MultiTasking! Tap to Enjoy Video Popup Player!").setWhen(System.currentTimeMillis()).getNotification());
    }

    public void scheduleNextAlarm() {
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The request code and intent are the same on every run, so cancel removes the alarm set
        // by the previous run.
        PendingIntent pi = PendingIntent.getService(this, 131313, new Intent(this, CheckRecentRun.class), 268435456);
        mgr.cancel(pi);
        Calendar cal = Calendar.getInstance();
        // Fields are HOUR, MINUTE, SECOND and AM_PM, so the time becomes 4:00:00 PM.
        cal.set(10, 4);
        cal.set(12, 0);
        cal.set(13, 0);
        cal.set(9, 1);
        // Adding to DAY_OF_WEEK moves the date to the next day, across the end of the week too.
        cal.add(7, 1);
        // Type 0 is RTC_WAKEUP, a wall-clock time that wakes the device.
        mgr.set(0, cal.getTimeInMillis(), pi);
    }
}
