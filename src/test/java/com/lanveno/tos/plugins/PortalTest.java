/*
 * Robolectric tests that drive Portal's static entry points and read the results from Android
 * shadows: broadcasts, started activities, views, system services and preferences. Each test calls
 * launch() before using Portal. Posted and delayed main-thread work runs only when a test advances
 * the main looper with idleFor, so every timing check moves the clock explicitly.
 */
package com.lanveno.tos.plugins;

import static com.tencent.tmgp.lanveno.tos.UnityHost.launch;
import static com.tencent.tmgp.lanveno.tos.UnityHost.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idleFor(int seconds) {
        // Moves the main looper's clock forward by that many seconds and runs every task due by
        // then; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void shortcutAndToast() {
        launch();
        Portal.CreateShortCut();
        // The shortcut is the first broadcast the application sent in this test.
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("TOS", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon is named by resource as package:type/name, pointing at drawable/app_icon.
        assertEquals(app.getPackageName() + ":drawable/app_icon", icon.resourceName);

        Portal.ShowToast("hello");
        // Runs pending main-thread work before the toast text is read.
        idleFor(0);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    private View[] openUrl(String url, int delay, int within) {
        Portal.OpenUrl(url, delay, within);
        // Robolectric records the start intent without creating the activity. The test therefore
        // builds MainWebViewActivity from that intent, and setup() takes it through onCreate to
        // the resumed state.
        MainWebViewActivity page = Robolectric.buildActivity(MainWebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The content view's first child is the FrameLayout passed to setContentView. Inside it,
        // the WebView is child 0 and the button is child 1, in the order onCreate adds them.
        ViewGroup layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) layout.getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        return new View[] { webView, layout.getChildAt(1) };
    }

    @Test
    public void webPageShowsItsCloseButtonWhenDue() {
        launch();
        String url = "http://127.0.0.1:1/page";
        View[] views = openUrl(url, 5, 0);
        WebView webView = (WebView) views[0];
        Button close = (Button) views[1];
        assertEquals(View.GONE, close.getVisibility());
        // The test calls the client's onPageFinished directly instead of waiting for a load, which
        // arms the 5 second post.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // 4 seconds is one short of the delay, so the button must still be hidden; one more second
        // reaches 5.
        idleFor(4);
        assertEquals(View.GONE, close.getVisibility());
        idleFor(1);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // The close button calls finish() on the activity that owns it.
        assertTrue(((android.app.Activity) close.getContext()).isFinishing());

        // The button shows CLOSE_BUTTON_WITHIN seconds after opening though the page never loads.
        close = (Button) openUrl(url, 60, 2)[1];
        idleFor(1);
        assertEquals(View.GONE, close.getVisibility());
        idleFor(1);
        assertEquals(View.VISIBLE, close.getVisibility());

        // With no delays given, the intent still carries CLOSE_BUTTON_DELAY 0. The default of -1
        // tells a missing extra apart from 0.
        Portal.OpenUrl(url);
        assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("CLOSE_BUTTON_DELAY", -1));
    }

    @Test
    public void deviceFacts() {
        launch();
        // 4096-byte blocks: 1,000,000 of them are 3906 whole megabytes, past int range in bytes.
        ShadowStatFs.registerStats("/data", 2000000, 1000000, 1000000);
        assertEquals(3906, Portal.GetAvailableSpace("/data"));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Carrier");
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("Carrier", Portal.GetOperatorName());
        assertEquals(TelephonyManager.PHONE_TYPE_CDMA, Portal.GetPhoneType());
    }

    private void running(String... names) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (String name : names) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.processName = name;
            processes.add(process);
        }
        // Replaces the process list the ActivityManager shadow returns, which the anti-cheat
        // checks then read.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    @Test
    public void antiCheatChecks() {
        launch();
        running("com.game", "x.cheat");
        // Names come back joined by commas in the order given to running().
        assertEquals("com.game,x.cheat", Portal.GetRunningProcess());
        assertFalse(Portal.IsSecure("x.cheat,y.tool"));
        assertTrue(Portal.IsSecure(""));
        running("com.game");
        // With only com.game running, neither listed tool matches.
        assertTrue(Portal.IsSecure("x.cheat,y.tool"));

        ShadowBuild.setTags("test-keys");
        assertTrue(Portal.IsRooted());
        ShadowBuild.setTags("release-keys");
        // The false result also needs none of the su paths to exist on the machine running the
        // test, because the check reads the real filesystem.
        assertFalse(Portal.IsRooted());
    }

    @Test
    public void trackersGetWhatTheyAreGiven() {
        launch();
        Portal.TrackScreen("Home");
        Portal.TrackTransactionItem("o1", "Gems", "sku1", "shop", 1.5, 2, "TWD");
        assertEquals(Arrays.asList("hit {&cd=Home, &t=appview}",
                "hit {&cu=TWD, &ic=sku1, &in=Gems, &ip=1.5, &iq=2, &iv=shop, &t=item, &ti=o1}"), logged("EasyTracker"));

        // setPackage limits the broadcast to this app's receivers, and idleFor(0) then delivers
        // it. Its line follows the two hits, at index 2.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", "utm_source=ad"));
        idleFor(0);
        assertEquals("campaign referrer utm_source=ad", logged("EasyTracker").get(2));

        Portal.LineTracker();
        Portal.InMobiInitAdTracker("aid1");
        Portal.InMobiAdTrackerReportDownload();
        Portal.InMobiAdTrackerReportGoal("level10");
        assertEquals(Arrays.asList("startTracker " + app.getPackageName(), "sendInstallEvent"), logged("LineTracker"));
        assertEquals(Arrays.asList("init aid1", "reportAppDownloadGoal", "reportCustomGoal level10"), logged("IMAdTracker"));
    }

    @Test
    public void userInformationIsStoredOverTheLast() {
        launch();
        Portal.StoreUserInformation("u0", "Bob", 1, 2, 3, 4, 5, 6);
        long before = System.currentTimeMillis();
        // Overwrites every key the first call wrote. Arguments 6 and 7 are seconds, stored times
        // 1000 as serverTime and lastRechargeTime, and the last argument is the time zone.
        Portal.StoreUserInformation("u1", "Ann", 101, 30, 50, 1418600000, 1418590000, 8);
        SharedPreferences stored = app.getSharedPreferences("UserInformation", Context.MODE_PRIVATE);
        assertEquals("u1", stored.getString("userId", null));
        assertEquals("Ann", stored.getString("name", null));
        assertEquals(101, stored.getInt("helperCardId", 0));
        assertEquals(30, stored.getInt("currentStamina", 0));
        assertEquals(50, stored.getInt("maxStamina", 0));
        assertEquals(8, stored.getInt("timeZone", 0));
        assertEquals(1418600000000L, stored.getLong("serverTime", 0));
        assertEquals(1418590000000L, stored.getLong("lastRechargeTime", 0));
        // appTime is not passed in, so the test can only check a lower bound from the clock read
        // before the call.
        assertTrue(stored.getLong("appTime", 0) >= before);
    }
}
