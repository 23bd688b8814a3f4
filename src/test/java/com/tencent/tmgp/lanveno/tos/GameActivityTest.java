/*
 * Robolectric tests of GameActivity's Unity bridge. Each test calls a Unity_ method or Portal,
 * lets pending work finish with settle(), then checks the messages sent to Unity and the lines
 * logged under tags such as WGPlatform. A message starts with the Unity object and method, such as
 * TencentManager GetLoginDataCallBack, followed by fields joined with "|". WGPlatform keeps static
 * state such as loginFlag and a stored login. A test that changes that state therefore restores
 * it, and the logout before each test clears any login an earlier test left behind.
 */
package com.tencent.tmgp.lanveno.tos;

import static com.tencent.tmgp.lanveno.tos.UnityHost.launch;
import static com.tencent.tmgp.lanveno.tos.UnityHost.logged;
import static com.tencent.tmgp.lanveno.tos.UnityHost.sentToUnity;
import static com.tencent.tmgp.lanveno.tos.UnityHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;

import com.lanveno.tos.plugins.Portal;
import com.sun.net.httpserver.HttpServer;
import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.WGPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private static final String LOGIN = "TencentManager GetLoginDataCallBack ";

    @Before
    public void noStoredLogin() {
        // Without this, a login saved by an earlier test would be restored at launch.
        WGPlatform.WGLogout();
    }

    private static String[] loginQQ(String state) {
        GameActivity.Unity_LoginQQ(state);
        settle();
        List<String> sent = sentToUnity();
        // The last message is the login callback. The LOGIN prefix is cut off, and the limit of -1
        // keeps trailing empty fields, so a failed answer such as "||||||||-1|s1" still yields 10
        // fields.
        return sent.get(sent.size() - 1).substring(LOGIN.length()).split("\\|", -1);
    }

    @Test
    public void loginsAnswerUnityWithTheAccountAndAreRestoredAtLaunch() {
        launch();
        String[] qq = loginQQ("s1");
        // Field 0 is the open id, fields 0 to 7 are the account data, field 8 is the result code
        // and field 9 is the state given to the call.
        assertEquals(10, qq.length);
        assertEquals("QQ_STAND_IN_OPENID", qq[0]);
        assertEquals("kp_actoken", qq[5]);
        assertEquals(Arrays.asList("0", "s1"), Arrays.asList(qq[8], qq[9]));
        String loginData = GameActivity.Unity_GetLoginData();
        // Unity_GetLoginData returns exactly fields 0 to 7, without the code and state.
        assertEquals(loginData, String.join("|", Arrays.copyOf(qq, 8)));
        assertEquals("YOUR_QQ_APP_ID", GameActivity.Unity_GetAppId());
        // Both token getters return the whole login data string, not a single field.
        assertEquals(loginData, GameActivity.Unity_GetPayToken());
        assertEquals(loginData, GameActivity.Unity_GetAccessToken());

        // A new launch restores the stored login.
        launch();
        assertEquals(loginData, GameActivity.Unity_GetLoginData());

        GameActivity.Unity_LoginWeChat("s2");
        settle();
        String[] weChat = GameActivity.Unity_GetLoginData().split("\\|");
        assertEquals("wc_actoken", weChat[5]);
        // The WeChat access token is also its pay token.
        assertEquals(weChat[1], weChat[4]);
        assertEquals("YOUR_WX_APP_KEY", GameActivity.Unity_GetAppKey());

        GameActivity.Unity_Logout();
        settle();
        // After logout the getters return empty strings, not a row of empty fields.
        assertEquals("", GameActivity.Unity_GetLoginData());
        assertEquals("", GameActivity.Unity_GetPayToken());
    }

    @Test
    public void aFailingLoginIsRetriedTwiceThenReported() {
        launch();
        // loginFlag is static, so the finally block puts it back even if the call throws, and
        // later tests log in normally.
        WGPlatform.loginFlag = -1;
        try {
            GameActivity.Unity_LoginQQ("s1");
            settle();
        } finally {
            WGPlatform.loginFlag = 0;
        }
        // Three WGLogin calls: the first try and two retries.
        assertEquals(3, logged("WGPlatform").stream().filter(m -> m.startsWith("WGLogin")).count());
        // Only the final failure reaches Unity: eight empty account fields, code -1, and the
        // state.
        assertEquals(Arrays.asList(LOGIN + "||||||||-1|s1"), sentToUnity());
    }

    @Test
    public void refreshTokenLogsInAgainOnTheNamedChannel() {
        launch();
        String[] qq = loginQQ("s1");
        GameActivity.Unity_RefreshToken(qq[0], "qq");
        settle();
        List<String> sent = sentToUnity();
        // The answer ends with code 0 and then the open id passed to Unity_RefreshToken.
        assertTrue(sent.get(sent.size() - 1).endsWith("|0|" + qq[0]));
    }

    @Test
    public void readinessFollowsTheInstalledApps() {
        launch();
        assertEquals(1, GameActivity.Unity_IsWeChatReady());
        assertEquals(0, GameActivity.Unity_IsQQReady());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        PackageInfo qq = new PackageInfo();
        qq.packageName = TencentController.QQ_PACKAGE_NAME;
        // QQ is installed with a version one below QQ_SUPPORT_VERSION, which moves its readiness
        // code from 0 to 2.
        qq.versionCode = TencentController.QQ_SUPPORT_VERSION - 1;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        assertEquals(0, GameActivity.Unity_IsWeChatReady());
        assertEquals(2, GameActivity.Unity_IsQQReady());
    }

    @Test
    public void purchasesReachMidasAndComeBackUnpaid() {
        launch();
        // Without a login the purchase only logs in.
        Portal.Pay("{\"amount\": 60, \"userLevel\": 12, \"platform\": \"qq\", \"unityState\": \"s1\"}");
        settle();
        // The first Pay only logs in, so message 0 is the login callback with code 0 and state s1.
        assertTrue(sentToUnity().get(0).startsWith(LOGIN + "QQ_STAND_IN_OPENID|"));
        assertTrue(sentToUnity().get(0).endsWith("|0|s1"));

        Portal.Pay("{\"amount\": 60, \"userLevel\": 12, \"platform\": \"qq\", \"unityState\": \"s1\"}");
        GameActivity.Unity_Purchase(0, 12, "qq", "s2");
        // Neither of these starts a purchase: one is not JSON, and the other lacks userLevel,
        // platform and unityState, so Payment only logs them.
        Portal.Pay("not json");
        Portal.Pay("{\"amount\": 60}");
        settle();
        List<String> midas = logged("APPayGameService");
        // Two purchases reach Midas: amount 60 from the JSON, logged as not changeable, and amount
        // 0, logged as changeable.
        assertEquals(2, midas.size());
        assertTrue(midas.get(0).endsWith("amount 60, changeable false"));
        assertTrue(midas.get(1).endsWith("amount 0, changeable true"));
        // Each cancelled purchase answers with its own state, s1 or s2, after the login callback
        // at index 0.
        assertEquals(Arrays.asList("TencentManager PurchaseResultCallBack 2|0|0|2|0|cancelled|||||s1",
                "TencentManager PurchaseResultCallBack 2|0|0|2|0|cancelled|||||s2"), sentToUnity().subList(1, 3));
        assertEquals(3, sentToUnity().size());

        GameActivity.Unity_SetPaymentEnvironment(true);
        assertTrue(logged("AndroidPay").contains("setEnv test"));
    }

    @Test
    public void sharesAreSentAndReported() throws Exception {
        ActivityController<GameActivity> game = launch();
        // Without a login nothing is sent, and coming back to the game reports the share.
        GameActivity.Unity_ShareToTencent("t", "d", "http://link", "http://img", 0, 0, "qq", "s0");
        settle();
        assertEquals(0, sentToUnity().size());
        game.pause().resume();
        assertEquals(Arrays.asList("TencentManager ShareToTencentCallBack 0|s0"), sentToUnity());

        loginQQ("s1");
        GameActivity.Unity_ShareToTencent("t", "d", "http://link", "http://img", 0, 0, "qq", "s2");
        settle();
        // The last WGPlatform line records the QQ share with its scene, texts, link and image URL.
        assertEquals("WGSendToQQ scene 2: t, d, http://link, image http://img (10)", logged("WGPlatform").get(logged("WGPlatform").size() - 1));

        HttpServer server = servePng();
        try {
            GameActivity.Unity_LoginWeChat("s3");
            settle();
            GameActivity.Unity_ShareToTencent("t", "d", "http://link", url(server, "/icon.png"), 0, 0, "wechat", "s4");
            settle();
            // An empty image URL with raw bytes goes through the photo share, whose log line gives
            // the byte count, 3.
            GameActivity.Unity_ShareImageToTencent("t", "d", "", new byte[] { 1, 2, 3 }, 0, 1, "wechat", "s5");
            settle();
        } finally {
            server.stop(0);
        }
        List<String> sent = sentToUnity();
        // Messages 1 and 3 are the login callbacks for s1 and s3, so the share answers sit at 2, 4
        // and 5.
        assertEquals(Arrays.asList("TencentManager ShareToTencentCallBack 0|s2", "TencentManager ShareToTencentCallBack 0|s4",
                "TencentManager ShareToTencentCallBack 0|s5"), Arrays.asList(sent.get(2), sent.get(4), sent.get(5)));
        // The pattern requires a byte count with no leading zero, so the image shared from the
        // local server's URL was not empty.
        assertTrue(logged("WGPlatform").stream().anyMatch(m -> m.matches("WGSendToWeixin scene 0: t, d, http://link, mediaTag, image bytes [1-9]\\d*")));
        assertTrue(logged("WGPlatform").contains("WGSendToWeixinWithPhoto scene 1: mediaTag, image bytes 3"));
    }

    @Test
    public void aShareWithAnExpiredTokenIsSentOnceItsLoginComesBack() {
        ActivityController<GameActivity> game = launch();
        loginQQ("s1");
        // The stored tokens are now expired, so the share has to wait for a fresh login before it
        // is sent.
        WGPlatform.expireTokens();
        GameActivity.Unity_ShareToTencent("t", "d", "http://link", "http://img", 0, 0, "qq", "s2");
        // The game is back from the login app before the login is heard of.
        game.pause().resume();
        settle();
        assertTrue(logged("WGPlatform").contains("WGSendToQQ scene 2: t, d, http://link, image http://img (10)"));
        List<String> sent = sentToUnity();
        // Exactly one share answer follows the login callback at index 0, so the resume adds no
        // second report for s2.
        assertEquals(Arrays.asList("TencentManager ShareToTencentCallBack 0|s2"), sent.subList(1, sent.size()));
    }

    @Test
    public void batchDownloadWritesEachPathOnce() throws Exception {
        launch();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String a = dir + "/a/1.png", b = dir + "/b.png", c = dir + "/c.png", d = dir + "/d.png";
        HttpServer server = servePng();
        try {
            // /icon.png is requested twice into different paths. /other.png gets the same bytes,
            // because the server answers 200 for every path except /missing.png.
            GameActivity.Unity_BatchDownloadImage(
                    new String[] { url(server, "/icon.png"), url(server, "/other.png"), url(server, "/icon.png"), url(server, "/missing.png") },
                    new String[] { a, b, c, d });
            settle();
        } finally {
            server.stop(0);
        }
        // Compared as a set because the downloads may finish in any order; the size check below
        // rules out duplicate answers.
        assertEquals(new HashSet<String>(Arrays.asList("TencentManager DownloadImageCallback " + a,
                "TencentManager DownloadImageCallback " + b, "TencentManager DownloadImageCallback " + c)),
                new HashSet<String>(sentToUnity()));
        assertEquals(3, sentToUnity().size());
        // Path a sits in a subdirectory, so reading it back also shows that missing parent folders
        // are created. The served icon decodes 48 pixels wide.
        assertEquals(48, BitmapFactory.decodeFile(a).getWidth());
        assertNotNull(BitmapFactory.decodeFile(c));
        // The 404 sends no callback and writes no file.
        assertFalse(new File(d).exists());
    }

    @Test
    public void wakeUpFromAnotherAccountOrPlatformIsReported() {
        ActivityController<GameActivity> game = launch();
        loginQQ("s1");
        // Same platform and same open id as the login, so nothing is reported.
        game.newIntent(new Intent().putExtra(WGPlatform.WAKEUP_PLATFORM, WeGame.QQPLATID).putExtra(WGPlatform.WAKEUP_OPEN_ID, "QQ_STAND_IN_OPENID"));
        // Another platform reports 3; below, the same platform with another open id reports 1.
        game.newIntent(new Intent().putExtra(WGPlatform.WAKEUP_PLATFORM, WeGame.WXPLATID).putExtra(WGPlatform.WAKEUP_OPEN_ID, "w"));
        game.newIntent(new Intent().putExtra(WGPlatform.WAKEUP_PLATFORM, WeGame.QQPLATID).putExtra(WGPlatform.WAKEUP_OPEN_ID, "other"));
        List<String> sent = sentToUnity();
        assertEquals(Arrays.asList("TencentManager WakeUpNotifyCallBack 3", "TencentManager WakeUpNotifyCallBack 1"),
                sent.subList(1, sent.size()));
    }

    @Test
    public void tssReportsReachUnityInHex() {
        launch();
        loginQQ("s1");
        GameActivity.Unity_SafeSetUserInfo("QQ");
        List<String> sent = sentToUnity();
        String hex = sent.get(sent.size() - 1).substring("TencentManager SendTLogMessage ".length());
        StringBuilder report = new StringBuilder();
        // Each pair of hex digits becomes one character, so "41" becomes 'A'.
        for (int i = 0; i < hex.length(); i += 2) {
            report.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        assertTrue(report.toString().contains("uin=QQ_STAND_IN_OPENID;app_id=100729013"));
    }

    private static HttpServer servePng() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        // Port 0 lets the system pick a free port, which url() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = !exchange.getRequestURI().getPath().equals("/missing.png");
            // A length of -1 tells HttpServer there is no body, so a 404 sends headers only, while
            // a 200 sends the whole icon with its exact length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            // Closing the body ends the exchange.
            try (OutputStream body = exchange.getResponseBody()) {
                if (found) body.write(png);
            }
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
