/*
 * Persists notifications as one JSON string under a single preferences key. Every call loads that
 * string, changes the array and saves it whole, so nothing is cached between calls. GetAll
 * rebuilds each NotificationOptions from the stored milliseconds by reading the fields back in the
 * default time zone, so Add followed by GetAll gives the same instant.
 */
package com.lanveno.tos.plugins.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The scheduled notifications, kept in the app's SharedPreferences so that they outlive the
 * process and a reboot. Each entry is a JSON array [id, message, time in milliseconds], in the
 * order added; one id may be stored more than once.
 */
public class StoredNotifications {
    private static final String TAG = "StoredNotifications";
    private static final String PREFERENCES_NAME = "StoredNotifications";
    private static final String KEY = "notifications";

    private final SharedPreferences preferences;

    public StoredNotifications(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private JSONArray load() {
        try {
            // A missing key reads as "[]", which gives an empty list.
            return new JSONArray(preferences.getString(KEY, "[]"));
        } catch (JSONException e) {
            Log.e(TAG, "Dropping unreadable notifications", e);
            // Returning an empty array means the next Add or Remove overwrites the unreadable
            // text.
            return new JSONArray();
        }
    }

    private void save(JSONArray entries) {
        // apply() updates the in-memory preferences at once, so the next load() sees this array
        // even before the disk write ends.
        preferences.edit().putString(KEY, entries.toString()).apply();
    }

    public void Add(NotificationOptions options) {
        JSONArray entries = load();
        entries.put(new JSONArray()
                .put(options.getNotificationId())
                .put(options.getMessage())
                .put(options.getCal().getTimeInMillis()));
        save(entries);
    }

    public ArrayList<NotificationOptions> GetAll() {
        ArrayList<NotificationOptions> all = new ArrayList<NotificationOptions>();
        JSONArray entries = load();
        for (int i = 0; i < entries.length(); ++i) {
            JSONArray entry = entries.optJSONArray(i);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(entry.optLong(2));
            // Calendar.MONTH runs from 0 to 11. Adding 1 gives the 1 to 12 range, and the
            // constructor subtracts 1 again.
            all.add(new NotificationOptions(entry.optInt(0), entry.optString(1),
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
        }
        return all;
    }

    /**
     * Drops every entry with this id.
     */
    public void Remove(int id) {
        JSONArray entries = load();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < entries.length(); ++i) {
            // For example, stored ids [1, 2, 1] with Remove(1) keep only the entry for 2.
            if (entries.optJSONArray(i).optInt(0) != id) {
                kept.put(entries.opt(i));
            }
        }
        save(kept);
    }

    public void Clear() {
        // With the key removed, load() falls back to "[]".
        preferences.edit().remove(KEY).apply();
    }
}
