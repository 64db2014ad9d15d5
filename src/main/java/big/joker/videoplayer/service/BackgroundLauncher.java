/*
 * Decides whether this app's package is in the foreground and, when it is not, starts
 * FirstScreenActivity as a launcher entry in a new task. launchIfBackground passes the application
 * context to isAppInBackground. That check reads process importance on newer releases and the top
 * task on older ones. The class also holds two public, changeable width values in dp and a
 * file-existence helper.
 */
package big.joker.videoplayer.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import big.joker.videoplayer.popupVideoModule.FirstScreenActivity;

import java.io.File;

public class BackgroundLauncher {
    public static int wideWidthDp = 260;
    public static int narrowWidthDp = 150;

    /**
     * Any exception from building or starting the intent is swallowed, so a failed launch gives
     * the caller no signal.
     */
    public static void launchIfBackground(Context context) {
        if (isAppInBackground(context.getApplicationContext())) {
            try {
                Intent intent = new Intent(context, FirstScreenActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is started from a
                // context that is not an activity, such as a service.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    public static boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    public static boolean isAppInBackground(Context context) {
        // Starts as true; only a foreground process whose package list contains this package
        // clears it.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Above KITKAT_WATCH (API 20), that is API 21 and later, getRunningTasks no longer reports
        // other apps' tasks, so foreground process importance is checked instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            // Older releases compare the package of the top activity in the most recent task;
            // get(0) assumes the task list is not empty.
            isInBackground = !am.getRunningTasks(1).get(0).topActivity.getPackageName().equals(context.getPackageName());
        }
        return isInBackground;
    }
}
