/*
 * Builds and posts notification id 2 with the big_notification layout, titled with the file name
 * of MainActivity.currentPath, and wires its four buttons to PlayAudioService. Every field is
 * static, so each construction replaces the shared builder, views and context and reposts id 2.
 * The constructor stores context before calling bindButtons, which reads that static context, so
 * bindButtons must not run before a PopupNotification has been created.
 */
package big.joker.videoplayer.playerModule;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import big.joker.videoplayer.R;

import java.io.File;

public class PopupNotification {

    public static NotificationManager notificationManager;
    public static String currentTitle;
    public static RemoteViews remoteViews;
    public static NotificationCompat.Builder builder;
    public static Context context;


    public PopupNotification(Context mContext) {
        context = mContext;
        builder = new NotificationCompat.Builder(mContext);
        builder.setContentTitle("Video Popup player");
        builder.setSmallIcon(R.drawable.notification);
        builder.setOngoing(true);
        builder.setAutoCancel(true);

        remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.big_notification);
        // If the path is unusable, the title stays as the layout defines it and currentTitle keeps
        // its previous value.
        try {
            currentTitle = new File(MainActivity.currentPath).getName();
            remoteViews.setTextViewText(R.id.textSongName, currentTitle);
        } catch (Exception e) {}

        bindButtons(remoteViews);
        builder.setContent(remoteViews);

        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 2 is separate from the service's 101, so both can be shown at once and the service's
        // cancelNotification leaves this one.
        notificationManager.notify(2, builder.build());
    }

    /**
     * Each intent carries both an action and a "DO" extra, so PlayAudioService can route it by
     * action from API 16 or by extra below it; the request codes 0, 1, 2 and 4 match those in
     * PlayAudioService.bindButtons.
     */
    public static void bindButtons(RemoteViews views) {

        Intent playIntent = new Intent(context, PlayAudioService.class);
        playIntent.setAction(PlayAudioService.CUSTOM_NOTIFICATION_ACTION_PLAY);
        playIntent.putExtra("DO", "playpause");
    views.setOnClickPendingIntent(R.id.play, PendingIntent.getService(context, 0, playIntent, 0));

        Intent stopIntent = new Intent(context, PlayAudioService.class);
        stopIntent.setAction(PlayAudioService.CUSTOM_NOTIFICATION_ACTION_STOP_FOREGROUND);
        stopIntent.putExtra("DO", "stop");
    views.setOnClickPendingIntent(R.id.cross, PendingIntent.getService(context, 1, stopIntent, 0));

        Intent openIntent = new Intent(context, PlayAudioService.class);
        openIntent.setAction(PlayAudioService.CUSTOM_NOTIFICATION_ACTION_OPEN);
        openIntent.putExtra("DO", "openvideo");
    views.setOnClickPendingIntent(R.id.imageViewAlbumArt, PendingIntent.getService(context, 2, openIntent, 0));

        Intent playNext = new Intent(context,PlayAudioService.class);
        playNext.setAction(PlayAudioService.CUSTOM_NOTIFICATION_ACTION_NEXT);
        playNext.putExtra("DO", "next");
    views.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, 4, playNext, 0));

    }

}
