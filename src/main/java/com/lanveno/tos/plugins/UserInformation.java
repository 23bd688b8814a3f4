/*
 * Holds the player's details in a plain bag of fields and converts server seconds to Dates.
 * SetInfo writes the whole bag through one editor into private preferences, using the field names
 * as keys.
 */
package com.lanveno.tos.plugins;

import android.content.Context;

import java.util.Date;

/**
 * Keeps the player's information in the SharedPreferences named "UserInformation".
 */
public class UserInformation {
    private static final String PREFERENCES_NAME = "UserInformation";

    /**
     * Public mutable fields with no checks. SetInfo reads all of them, so appTime,
     * lastRechargeTime and serverTime must be set first; otherwise getTime() throws
     * NullPointerException before apply() runs, and nothing is saved.
     */
    public static class UserInformationStore {
        public String userId;
        public String name;
        public int helperCardId;
        public int currentStamina;
        public int maxStamina;
        public int timeZone;
        public Date appTime;
        public Date lastRechargeTime;
        public Date serverTime;

        /**
         * Takes a Unix timestamp in seconds.
         */
        public void SetLastRechargeTime_TimeStamp(long timeStamp) {
            // For example, 1418590000 seconds becomes 1418590000000 milliseconds, the value
            // SetInfo later stores under lastRechargeTime.
            lastRechargeTime = new Date(timeStamp * 1000L);
        }

        /**
         * Takes a Unix timestamp in seconds.
         */
        public void SetServerTime_TimeStamp(long timeStamp) {
            serverTime = new Date(timeStamp * 1000L);
        }
    }

    /**
     * Saves every field, Dates as milliseconds, over what an earlier call saved.
     */
    public static void SetInfo(Context context, UserInformationStore info) {
        // MODE_PRIVATE keeps the file to this app. apply() updates the in-memory values at once
        // and writes them to disk in the background.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("userId", info.userId)
                .putString("name", info.name)
                .putInt("helperCardId", info.helperCardId)
                .putInt("currentStamina", info.currentStamina)
                .putInt("maxStamina", info.maxStamina)
                .putInt("timeZone", info.timeZone)
                .putLong("appTime", info.appTime.getTime())
                .putLong("lastRechargeTime", info.lastRechargeTime.getTime())
                .putLong("serverTime", info.serverTime.getTime())
                .apply();
    }
}
