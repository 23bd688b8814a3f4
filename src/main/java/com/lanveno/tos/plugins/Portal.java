/*
 * Static bridge that Unity calls into. Each method either forwards to a plugin (anti-cheat,
 * analytics, ad tracking, local notifications, payment, stored user info) or does a small Android
 * task against UnityPlayer.currentActivity, so every call needs a live current activity.
 * Notifications take two steps: NotificationSchedule only records an entry through
 * LocalNotification, and NotificationCommit then runs the restore step. Tracking calls pass
 * through GaTracker and do nothing until its tracker is set.
 */
package com.lanveno.tos.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.inmobi.adtracker.androidsdk.IMAdTracker;
import com.lanveno.tos.plugins.acs.AntiCheatSystem;
import com.lanveno.tos.plugins.notification.LocalNotification;
import com.unity3d.player.UnityPlayer;

import java.util.Date;

import jp.naver.line.freecoin.sdk.LineTracker;

public class Portal {

    /**
     * Builds the launcher's install-shortcut broadcast. It uses the app's own launch intent forced
     * to the MAIN action, with the label and icon looked up by resource name. The duplicate extra
     * set to false asks the launcher not to add a second copy.
     */
    public static void CreateShortCut() {
        Activity a = UnityPlayer.currentActivity;
        String packageName = a.getPackageName();
        Intent launchIntent = a.getPackageManager().getLaunchIntentForPackage(packageName);
        launchIntent.setAction("android.intent.action.MAIN");
        int icon_id = a.getResources().getIdentifier("app_icon", "drawable", a.getPackageName());
        int name_id = a.getResources().getIdentifier("app_name", "string", a.getPackageName());
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,a.getResources().getString(name_id));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(a.getApplicationContext(), icon_id));
        addIntent.putExtra("duplicate", false);
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        a.sendBroadcast(addIntent);
    }

    public static String GetRunningProcess() {
        return AntiCheatSystem.getRunningProcess();
    }

    public static boolean IsSecure(String data) {
        return AntiCheatSystem.isSecure(data);
    }

    public static boolean IsRooted() {
        return AntiCheatSystem.isDeviceRooted();
    }

    public static int GetAvailableSpace(String path) {
        StatFs stat = new StatFs(path);
        // Both factors are cast to long before multiplying so the product can't overflow int. For
        // example, 4096-byte blocks times 2,000,000 free blocks is 8,192,000,000 bytes, which
        // becomes 7812 MB after the two divisions.
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        // Integer division truncates, so less than 1 MB free reports 0.
        long availableMB = bytesAvailable / 1024 / 1024;
        return (int) availableMB;
    }

    public static String GetOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = telephonyManager.getNetworkOperatorName();
        return operatorName;
    }

    public static int GetPhoneType() {
        TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns TelephonyManager's PHONE_TYPE constant as a raw int, without mapping it.
        int phoneType = telephonyManager.getPhoneType();
        return phoneType;
    }

    /**
     * Starts the LINE tracker on the current activity first, then sends the install event through
     * getInstance(), in that order.
     */
    public static void LineTracker() {
        LineTracker.startTracker(UnityPlayer.currentActivity);
        LineTracker.getInstance().sendInstallEvent();
    }

    public static void InMobiInitAdTracker(String aid) {
        IMAdTracker.getInstance().init(UnityPlayer.currentActivity, aid);
    }

    public static void InMobiAdTrackerReportDownload() {
        IMAdTracker.getInstance().reportAppDownloadGoal();
    }
    public static void InMobiAdTrackerReportGoal(String GoalName) { IMAdTracker.getInstance().reportCustomGoal(GoalName); }

    public static void TrackScreen(String screenName)
    {
        GaTracker.TrackScreen(screenName);
    }

    public static void TrackTransactionItem(String orderId,
                                            String itemName,
                                            String sku,
                                            String category,
                                            double price,
                                            long quantity,
                                            String currencyCode) {
        GaTracker.TrackTransactionItem(
                orderId,
                itemName,
                sku,
                category,
                price,
                quantity,
                currencyCode
            );
    }

    /**
     * A Toast has to be shown on the Android UI thread, and callers from Unity may be on another
     * thread, so the work is posted with runOnUiThread. msg is final so the Runnable can capture
     * it.
     */
    public static void ShowToast(final String msg) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void OpenUrl(String url) {
        // Both close-button values default to 0.
        OpenUrl(url, 0, 0);
    }

    /**
     * Opens the in-app web view activity. The URL and the two close-button timing values travel as
     * the extras GOTO_URL, CLOSE_BUTTON_DELAY and CLOSE_BUTTON_WITHIN, and that activity must read
     * them under the same keys.
     */
    public static void OpenUrl(String url, int close_button_delay, int close_button_within) {
        Intent i = new Intent(UnityPlayer.currentActivity, MainWebViewActivity.class);
        i.putExtra("GOTO_URL", url);
        i.putExtra("CLOSE_BUTTON_DELAY", close_button_delay);
        i.putExtra("CLOSE_BUTTON_WITHIN", close_button_within);
        UnityPlayer.currentActivity.startActivity(i);
    }

    /**
     * Records the entry through LocalNotification without touching AlarmManager here.
     * NotificationCommit is the call that follows.
     */
    public static void NotificationSchedule(int id, String message, int year, int month, int day, int hour, int minute, int second) {
        LocalNotification.Schedule(id, message, year, month, day, hour, minute, second);
    }

    public static void NotificationCommit() {
        LocalNotification.Commit();
    }

    public static void NotificationCancel(int id) {
        LocalNotification.Cancel(id);
    }

    public static void NotificationCancelAll() {
        LocalNotification.CancelAll();
    }

    public static void Pay(String json_payment_request) {
        // The JSON request string is passed to Payment.Show unchanged.
        Payment.Show(json_payment_request);
    }

    /**
     * Copies the stamina snapshot into a UserInformationStore and saves it through UserInformation
     * with the current activity.
     */
    public static void StoreUserInformation(
            String user_id,
            String name,
            int helper_card_id,
            int current_stamina,
            int max_stamina,
            long server_time_stamp,
            long last_recharge_time_stamp,
            int time_zone)
    {
        Activity a = UnityPlayer.currentActivity;
        UserInformation.UserInformationStore info = new UserInformation.UserInformationStore();
        info.userId = user_id;
        info.name = name;
        info.helperCardId = helper_card_id;
        info.currentStamina = current_stamina;
        info.maxStamina = max_stamina;
        info.timeZone = time_zone;
        // appTime is the device clock at the moment of this call, stored alongside the server and
        // last-recharge timestamps.
        info.appTime = new Date();
        info.SetLastRechargeTime_TimeStamp(last_recharge_time_stamp);
        info.SetServerTime_TimeStamp(server_time_stamp);
        UserInformation.SetInfo(a, info);
    }

}
