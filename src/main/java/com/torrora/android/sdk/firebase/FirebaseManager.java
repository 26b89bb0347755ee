/*
 * Logs login and level-up events through Analytics under the firebase tag. It also posts a system
 * notification that opens a given Intent when tapped.
 */
package com.torrora.android.sdk.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import analytics.Analytics;

/**
 * The game's analytics events and the notifications of push messages.
 */
public class FirebaseManager {
    public static final String CHANNEL_ID = "qg_push";
    public final Context context;

    public FirebaseManager(Context context) {
        this.context = context;
    }

    public void logLoginEvent(String openType) {
        // The event detail is a key=value text; for example, an openType of fb gives method=fb.
        Analytics.logEvent("firebase", "login", "method=" + openType);
    }

    public void logLevelEvent(String name, int level) {
        Analytics.logEvent("firebase", "level_up", name + "=" + level);
    }

    public void sendNotification(String title, String body, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification must name a channel, so the channel is created first.
        // Creating a channel that already exists leaves it unchanged.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(body)
                .setContentIntent(pending).setAutoCancel(true);
        // The id is the current time cast to int, so notifications posted at different moments
        // usually get different ids and do not replace one another.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
