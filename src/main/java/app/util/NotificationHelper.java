/*
 * Posts a single minimal notification; tapping it opens the initial activity with its parent back
 * stack. showHiddenNotification registers the "default" channel and builds a PendingIntent through
 * TaskStackBuilder. It then posts the notification under id 1, so each call replaces the previous
 * one, and returns it. The title shown is the str_hide_it string resource.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.cyvirel.colorfulclock.R;
import com.cyvirel.colorfulclock.initial;

public abstract class NotificationHelper {

    /**
     * Shows a low-priority notification that times out after one second.
     *
     * @param context cx
     * @param title   message
     * @param content message
     * @param isSilent play sound on/off
     * @return Notification
     */
    public static Notification showHiddenNotification(Context context, String title, String content, boolean isSilent) {
        // A null return means nothing was posted.
        if (context == null) {
            return null;
        }

        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }

        String CHANNEL_ID = "default";
        String name = context.getString(R.string.app_name);
        // NotificationChannel needs API 26 or later. Once a channel with this id exists, the
        // system keeps its importance and vibration settings, so a later call with a different
        // isSilent does not change the channel's vibration.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_NONE);
        // Vibration is enabled when isSilent is false, and setSilent below takes the same flag.
        channel.enableVibration(!isSilent);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);

        Intent notifyIntent = new Intent(context, initial.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(notifyIntent);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent that has request code 0 instead
        // of creating a new one.
        PendingIntent notifyPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID)
                .setOngoing(false)
                .setContentTitle(context.getString(R.string.str_hide_it))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(1000)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setSilent(isSilent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(notifyPendingIntent)
                .build();
        // The fixed id 1 means each call replaces whatever this method posted before.
        notificationManager.notify(1, notification);
        return notification;
    }


}
