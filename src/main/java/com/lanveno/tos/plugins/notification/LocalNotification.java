/*
 * Schedules, commits and cancels local notifications, backed by AlarmManager and the persisted
 * list in StoredNotifications. Each alarm's PendingIntent is a broadcast to NotificationReceiver
 * whose request code is the notification id. Rebuilding it with the same id therefore matches the
 * earlier alarm, for both replacement and cancelling. Schedule only adds to the stored list,
 * Commit runs NotificationRestoreOnBoot on the app context, and the cancel methods clear both the
 * alarms and the stored entries.
 */
package com.lanveno.tos.plugins.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;

public class LocalNotification {
    /**
     * Times that have already passed are skipped, because AlarmManager fires a past trigger time
     * immediately. RTC_WAKEUP wakes the device at the wall-clock time.
     */
    public static void AddAlarm(Context context, NotificationOptions options) {
        Calendar now = Calendar.getInstance();
        if( now.getTimeInMillis() <= options.getCal().getTimeInMillis() ) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, options.getCal().getTimeInMillis(), GetSender(context, options));
        }
    }

    /**
     * Using the id as the request code gives one PendingIntent per id, and FLAG_UPDATE_CURRENT
     * makes rescheduling an id replace the stored message extra. If options is null, the result
     * has request code 0 and no extras.
     */
    private static PendingIntent GetSender(Context context, NotificationOptions options) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        int id = 0;
        if(null != options) {
            intent.putExtra(NotificationReceiver.MESSAGE, options.getMessage());
            intent.putExtra(NotificationReceiver.NOTIFICATION_ID, options.getNotificationId());
            id = options.getNotificationId();
        }
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void Schedule(int id, String message, int year, int month, int day, int hour, int minute, int second) {
        Schedule(UnityPlayer.currentActivity, id, message, year, month, day, hour, minute, second);
    }

    /**
     * StoredNotifications is built on the application context, so storage does not hold on to the
     * activity.
     */
    public static void Schedule(Activity activity, int id, String message, int year, int month, int day, int hour, int minute, int second) {
        NotificationOptions options = new NotificationOptions(id, message, year, month, day, hour, minute, second);
        StoredNotifications storedNotifications = new StoredNotifications(activity.getApplicationContext());
        storedNotifications.Add(options);
    }

    public static void Commit() {
        Activity a = UnityPlayer.currentActivity;
        Commit(a);
    }

    public static void Commit(Activity a) {
        new NotificationRestoreOnBoot().onReceive(a.getApplicationContext(), new Intent());
    }

    /**
     * Cancelling needs the same PendingIntent identity that AddAlarm used, so it is rebuilt from
     * the stored entry. Setting i to the size stops the loop after the first match, and the id is
     * then removed from storage. An id with no stored entry does nothing.
     */
    public static void Cancel(int id) {
        Context context = UnityPlayer.currentActivity;
        StoredNotifications storedNotifications = new StoredNotifications(context);
        ArrayList<NotificationOptions> all = storedNotifications.GetAll();
        for( int i = 0; i < all.size(); ++i ) {
            if( all.get(i).getNotificationId() == id ) {
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
                alarmManager.cancel(GetSender(context, all.get(i)));
                i = all.size();
                storedNotifications.Remove(id);
            }
        }
    }

    public static void CancelAll() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        CancelAll(context);
    }

    /**
     * Every stored entry's alarm is cancelled before the list is cleared, because clearing first
     * would lose the ids needed to rebuild the PendingIntents.
     */
    public static void CancelAll(Context context) {
        StoredNotifications storedNotifications = new StoredNotifications(context);
        ArrayList<NotificationOptions> all = storedNotifications.GetAll();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
        int i;
        for( i = 0; i < all.size(); ++i ) {
            alarmManager.cancel(GetSender(context, all.get(i)));
        }
        storedNotifications.Clear();
    }

}
