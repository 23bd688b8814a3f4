/*
 * Robolectric tests of the local notification path. Portal.NotificationSchedule only stores an
 * entry, and NotificationCommit turns stored entries into AlarmManager alarms. Firing an alarm
 * posts the notification, the cancel calls drop both alarm and entry, and a boot broadcast
 * restores alarms from storage. Times are compared as trigger milliseconds, built with the same
 * Calendar rules NotificationOptions uses.
 */
package com.lanveno.tos.plugins.notification;

import static com.tencent.tmgp.lanveno.tos.UnityHost.launch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanveno.tos.plugins.Portal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Reduces alarms to their trigger times so lists compare by value, in the order the shadow
     * holds them.
     */
    private static List<Long> times(List<ShadowAlarmManager.ScheduledAlarm> alarms) {
        List<Long> times = new ArrayList<Long>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            times.add(alarm.getTriggerAtMs());
        }
        return times;
    }

    /** Schedules id at that many days from now, 08:30:15, with Unity's months 1 to 12. */
    private static Calendar schedule(int id, String message, int days) {
        // Date arithmetic runs in the default time zone, the same zone NotificationOptions fills
        // its Calendar in. For example, days -1 gives yesterday at 08:30:15.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, days);
        when.set(Calendar.HOUR_OF_DAY, 8);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 15);
        when.set(Calendar.MILLISECOND, 0);
        Portal.NotificationSchedule(id, message, when.get(Calendar.YEAR), when.get(Calendar.MONTH) + 1,
                when.get(Calendar.DAY_OF_MONTH), 8, 30, 15);
        return when;
    }

    @Test
    public void committedNotificationsBecomeAlarmsThatPostWhenTheyFire() throws Exception {
        launch();
        Calendar tomorrow = schedule(1, "Stamina full", 1);
        Calendar later = schedule(2, "", 2);
        schedule(3, "Too late", -1);
        // Scheduling alone sets no alarm.
        assertEquals(0, alarms().getScheduledAlarms().size());
        Portal.NotificationCommit();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Three entries give two alarms: the one dated yesterday gets none, and the rest keep the
        // order they were scheduled in.
        assertEquals(Arrays.asList(tomorrow.getTimeInMillis(), later.getTimeInMillis()), times(scheduled));

        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // send() fires each alarm's PendingIntent, and the main looper then has to idle to
            // deliver the resulting broadcasts.
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm with an empty message posts nothing.
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("TOS", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stamina full", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelRemovesTheAlarmAndItsEntry() {
        launch();
        schedule(1, "one", 1);
        Calendar two = schedule(2, "two", 1);
        Calendar three = schedule(3, "three", 2);
        Portal.NotificationCommit();
        Portal.NotificationCancel(1);
        // Only id 1's alarm goes. Ids 2 and 3 keep theirs even though 2 shares its exact time with
        // 1, which shows cancelling goes by id, not by time.
        assertEquals(Arrays.asList(two.getTimeInMillis(), three.getTimeInMillis()), times(alarms().getScheduledAlarms()));
        assertEquals(2, new StoredNotifications(app).GetAll().size());

        Portal.NotificationCancelAll();
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, new StoredNotifications(app).GetAll().size());
    }

    @Test
    public void storedNotificationsAreSetAgainAfterABoot() {
        launch();
        Calendar tomorrow = schedule(5, "after boot", 1);
        // Nothing was committed, so the only alarm can come from the boot receiver reading
        // storage.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(tomorrow.getTimeInMillis()), times(alarms().getScheduledAlarms()));
    }
}
