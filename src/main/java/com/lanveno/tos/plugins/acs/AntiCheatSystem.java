/*
 * Reads the running processes from the ActivityManager of UnityPlayer.currentActivity, either to
 * list their names or to match them against a list the caller supplies. Separately, it looks for
 * root signs in the build tags and the filesystem. All methods are static and keep no state, so
 * each call queries the system afresh, and each one needs Unity's current activity to be set.
 */
package com.lanveno.tos.plugins.acs;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the device for running cheat tools and for root, on Unity's current activity.
 */
public class AntiCheatSystem {
    /**
     * Each folder ends with a slash, so appending "su" gives a full path such as /system/xbin/su.
     */
    private static final String[] SU_FOLDERS = { "/system/bin/", "/system/xbin/", "/sbin/" };

    private static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getRunningAppProcesses();
    }

    /**
     * The process names of the running apps, joined by ",".
     */
    public static String getRunningProcess() {
        List<String> names = new ArrayList<String>();
        for (ActivityManager.RunningAppProcessInfo process : getRunningAppProcesses()) {
            names.add(process.processName);
        }
        // Names keep the order ActivityManager returns them in, for example com.game,x.cheat.
        return TextUtils.join(",", names);
    }

    /**
     * data names cheat tools by process name, comma-separated. False when any of them runs, so an
     * empty data is secure.
     */
    public static boolean isSecure(String data) {
        // Matching is exact on whole names, and spaces are not trimmed. For example, "a, b" yields
        // " b" with a leading space, which matches no process named b.
        List<String> cheatTools = Arrays.asList(data.split(","));
        for (ActivityManager.RunningAppProcessInfo process : getRunningAppProcesses()) {
            if (cheatTools.contains(process.processName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for a build signed with test keys, or when an su binary stands in a system folder.
     */
    public static boolean isDeviceRooted() {
        // Build.TAGS can be null, so it is checked before contains() is called.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String folder : SU_FOLDERS) {
            if (new File(folder + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
