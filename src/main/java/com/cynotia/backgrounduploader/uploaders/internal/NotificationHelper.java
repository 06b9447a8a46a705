/*
 * Shows one ongoing upload notification and updates or removes it in place. The constructor uses
 * appCode as the channel id. On Android 8.0 and later it also registers a low-importance channel
 * under that id, so an instance must exist before showOrUpdateNotification posts to that channel.
 * Every post and cancel uses the same fixed id, so each call replaces or clears the one before it.
 */
package com.cynotia.backgrounduploader.uploaders.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationHelper {
    /**
     * The one id used for notify and cancel, and the id callers match to find or reuse the shown
     * notification.
     */
    public static final int NOTIFICATION_ID = 1;

    String channelId;

    public NotificationHelper(Context context, String appCode) {
        this.channelId = appCode;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager(context).createNotificationChannel(
                    new NotificationChannel(appCode, appCode, NotificationManager.IMPORTANCE_LOW));
        }
    }

    public Notification showOrUpdateNotification(Context context, int iconId, String title, String body) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);

        Notification notification = builder
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(body)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();

        getNotificationManager(context).notify(NOTIFICATION_ID, notification);
        return notification;
    }

    public void cancelNotification(Context context) {
        getNotificationManager(context).cancel(NOTIFICATION_ID);
    }

    NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
