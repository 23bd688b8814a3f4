/*
 * Reads every stored entry and hands each one to LocalNotification.AddAlarm, so alarms lost in a
 * restart are set again from StoredNotifications.
 */
package com.lanveno.tos.plugins.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sets an alarm for every stored notification: after a reboot (BOOT_COMPLETED), and whenever
 * LocalNotification.Commit calls it with an empty intent.
 */
public class NotificationRestoreOnBoot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is never read, so any broadcast that reaches this receiver does the same
        // work.
        for (NotificationOptions options : new StoredNotifications(context).GetAll()) {
            LocalNotification.AddAlarm(context, options);
        }
    }
}
