/*
 * Handles the alarm broadcasts built by LocalNotification and posts a status-bar notification. The
 * title is the app's name, the text is the stored message, and tapping it opens the app's launch
 * activity. A null or empty message posts nothing.
 */
package com.lanveno.tos.plugins.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Extra keys shared with LocalNotification.GetSender, which writes them; both sides must use
     * these exact strings.
     */
    final static public String MESSAGE = "MH_NOTIFICATION_MESSAGE";
    final static public String NOTIFICATION_ID = "MH_NOTIFICATION_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getExtras().getString(MESSAGE);
        if( null != message && message.length() > 0 ) {
            int icon_id = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
            int name_id = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
            String appName = context.getResources().getString(name_id);
            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Request code 0 and no flags, so every notification reuses the same launch
            // PendingIntent.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, 0);

            // setAutoCancel removes the notification when tapped, and DEFAULT_ALL applies the
            // default sound, vibration and lights.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setTicker(message)
                    .setContentTitle(appName)
                    .setContentText(message)
                    .setSmallIcon(icon_id)
                    .setAutoCancel(true)
                    .setDefaults(android.app.Notification.DEFAULT_ALL)
                    .setContentIntent(pIntent);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            // The notification id is the scheduled id, so a later notification with the same id
            // replaces the one already shown. A missing extra falls back to 0.
            notificationManager.notify(intent.getExtras().getInt(NOTIFICATION_ID, 0), notificationBuilder.build());
        }
    }
}
