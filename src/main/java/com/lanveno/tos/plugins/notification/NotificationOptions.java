/*
 * Holds one notification whose time is built from Unity's calendar fields into a Calendar in the
 * device's default time zone.
 */
package com.lanveno.tos.plugins.notification;

import java.util.Calendar;

/**
 * One local notification: its id, its message and when it fires.
 */
public class NotificationOptions {
    private final int notificationId;
    private final String message;
    private final Calendar cal;

    /**
     * month counts from 1 to 12, as Unity's DateTime gives it. The time is local, milliseconds 0.
     */
    public NotificationOptions(int id, String message, int year, int month, int day, int hour, int minute, int second) {
        this.notificationId = id;
        this.message = message;
        // Starts from the current time; every field but milliseconds is then overwritten. For
        // example, month 12 becomes Calendar month 11.
        cal = Calendar.getInstance();
        // Calendar counts months from 0.
        cal.set(year, month - 1, day, hour, minute, second);
        // set() leaves the milliseconds of the current time in place. Zeroing them makes
        // getTimeInMillis() repeat exactly for the same inputs.
        cal.set(Calendar.MILLISECOND, 0);
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getMessage() {
        return message;
    }

    public Calendar getCal() {
        return cal;
    }
}
