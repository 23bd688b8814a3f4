// Stand-in for Google Analytics v3's tracker, whose service can't be reached here: it keeps the
// fields set on it and logs each hit with them instead of sending it.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class EasyTracker {
    private static EasyTracker instance;
    private final Map<String, String> fields = new TreeMap<String, String>();

    public static EasyTracker getInstance(Context context) {
        // The context is ignored and no analytics.xml settings are read, unlike Google Analytics
        // v3's EasyTracker.
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<String, String>(fields);
        sent.putAll(hit);
        Log.i("EasyTracker", "hit " + sent);
    }
}
