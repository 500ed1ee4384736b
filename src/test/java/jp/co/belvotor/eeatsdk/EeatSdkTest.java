/*
 * Checks the tracking SDK's requests by capturing them on the stub tracking server and parsing
 * their query strings. setUp fixes ANDROID_ID to a known value, runs the process-start provider
 * and takes an emptied server, so each test can compare ids and recompute the expected signature
 * through hmac. Tests drive the SDK either through MainActivity's lifecycle and WebViewClient or
 * by calling EeatSdkMain directly. They vary settings by editing the manifest meta-data Bundle in
 * place. tearDown clears the static test-mode flag so it does not leak into later tests.
 */
package jp.co.belvotor.eeatsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.belvotor.eeatsdk.url.ActiveUserUrlBuilder;
import jp.co.fenvavio.shop.AppHost;
import jp.co.fenvavio.shop.MainActivity;
import jp.co.fenvavio.shop.R;
import stub.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class EeatSdkTest {
    /**
     * Must match the key the app signs with, since hmac recomputes sig from it and the signature
     * tests compare the two.
     */
    private static final String SECRET = "fenvavio-shop-secret";
    private static final String CSID = "10458321";
    private final Context app = RuntimeEnvironment.getApplication();
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        // im and upid are expected to equal this value, so it is set before any SDK code can read
        // it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        AppHost.startProcess();
        server = AppHost.tracking();
    }

    @After
    public void tearDown() {
        TestFlags.isTestMode = false;
    }

    /**
     * Waits up to 10 s for a request whose path starts with prefix; a missing request fails here
     * with a message instead of as a null in query.
     */
    private Map<String, String> await(String prefix) throws InterruptedException {
        String request = server.awaitRequest(prefix, 10000);
        assertNotNull("no request " + prefix, request);
        return query(request);
    }

    /**
     * Splits everything after the first '?' on '&' and URL-decodes each value, so "/x?a=1&b=%3A"
     * gives a=1 and b=":". A repeated name keeps its last value.
     */
    private static Map<String, String> query(String request) {
        Map<String, String> params = new HashMap<>();
        for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * Base64 of HMAC-SHA256 over the UTF-8 text, keyed with SECRET; callers join t, ids, version
     * and csid with ':' in the order the SDK is expected to use.
     */
    private static String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void launchSendsConversionZeroSignedWithTheSecretKey() throws Exception {
        startMain();
        Map<String, String> params = await("/conversion?");

        assertEquals("0", params.get("cid"));
        assertEquals("7.4.0", params.get("ver"));
        assertEquals(CSID, params.get("csid"));
        assertEquals("a1b2c3d4", params.get("im"));
        assertEquals("a1b2c3d4", params.get("upid"));
        assertEquals("android", params.get("os_type"));
        assertEquals(Build.MODEL, params.get("model"));
        assertTrue(params.containsKey("carrier"));
        assertFalse(params.containsKey("uid"));
        assertFalse(params.containsKey("num"));
        assertFalse(params.containsKey("debug"));
        // With no user id the signed text includes the ad id: t + ":a1b2c3d4:7.4.0:10458321".
        assertEquals(hmac(params.get("t") + ":a1b2c3d4:7.4.0:" + CSID), params.get("sig"));
    }

    @Test
    public void orderCompletePageSendsConversionOneAndOtherPagesSendNone() throws Exception {
        MainActivity main = startMain().get();
        await("/conversion?");
        WebView webView = main.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onPageFinished(webView, "https://www.outdoor-shop.example/cart");
        client.onPageFinished(webView, "https://www.outdoor-shop.example/order/index?id=5");
        // The prefix pins cid=1 right after im, so the launch's cid=0 request cannot satisfy this
        // wait.
        Map<String, String> params = await("/conversion?ver=7.4.0&csid=" + CSID + "&im=a1b2c3d4&cid=1");
        assertEquals("0", params.get("num"));
        // Leaves time for any late extra conversion to arrive before counting; the expected two
        // are the launch's cid 0 and the order page's cid 1, with none from the cart page.
        Thread.sleep(300);
        assertEquals(2, server.requests().stream().filter(r -> r.startsWith("/conversion?")).count());
    }

    @Test
    public void resumeSendsActiveUser() throws Exception {
        ActivityController<MainActivity> main = startMain();
        Map<String, String> params = await("/active?");
        assertEquals(CSID, params.get("csid"));
        assertEquals(hmac(params.get("t") + ":a1b2c3d4:7.4.0:" + CSID), params.get("sig"));

        server.clear();
        // pause then resume runs onResume again, which should send another /active; clear()
        // beforehand means only this second request can match.
        main.pause().resume();
        await("/active?");
    }

    @Test
    public void userIdLeavesTheAdIdOutOfTheSignatureAndTestModeAddsTheDebugFlag() throws Exception {
        TestFlags.isTestMode = true;
        EeatSdkMain.sendConversion(app, "2", "user9", 3);
        Map<String, String> params = await("/conversion?");

        assertEquals("user9", params.get("uid"));
        assertEquals("3", params.get("num"));
        assertEquals("1", params.get("debug"));
        // With uid set the signed text leaves the ad id out: t + ":7.4.0:10458321".
        assertEquals(hmac(params.get("t") + ":7.4.0:" + CSID), params.get("sig"));
    }

    @Test
    public void withoutSecretKeyTheSignatureIsEmpty() throws Exception {
        // metaData() returns the live Bundle, so removing the key changes what the SDK reads on
        // this call.
        metaData().remove("EeatSecretKey");
        EeatSdkMain.sendActiveUser(app);
        assertEquals("", await("/active?").get("sig"));
    }

    @Test
    public void androidIdIsEncryptedWithTheAppsOwnKeyAndIv() throws Exception {
        metaData().putString("EeatAesKey", "shop-aes-key-16b");
        metaData().putString("EeatAesIv", "shop-aes-iv-16by");
        String hex = new ActiveUserUrlBuilder(app).encryptedAndroidId();

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("shop-aes-key-16b".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("shop-aes-iv-16by".getBytes(StandardCharsets.UTF_8)));
        // Encrypts the same ANDROID_ID with the same key and IV and prints it as lower-case hex;
        // the 8-byte input pads to one 16-byte block, so 32 digits is the full length and %032x
        // restores leading zeros that BigInteger drops.
        assertEquals(String.format("%032x", new BigInteger(1, cipher.doFinal("a1b2c3d4".getBytes(StandardCharsets.UTF_8)))), hex);
    }

    @Test
    public void failedRequestIsLoggedNotThrown() throws Exception {
        // With the server stopped the send fails; sending is asynchronous, so the test polls the
        // log up to 100 times at 50 ms instead of expecting an exception.
        AppHost.stopTracking();
        EeatSdkMain.sendActiveUser(app);
        for (int i = 0; i < 100 && !failureLogged(); i++) {
            Thread.sleep(50);
        }
        assertTrue(failureLogged());
    }

    private static boolean failureLogged() {
        return ShadowLog.getLogsForTag("EeatSdk").stream().anyMatch(item -> item.msg.startsWith("Error! send failed"));
    }

    @Test
    public void manifestCheckPassesTheShippedSettingsButNotPlayServicesHere() {
        ManifestChecker checker = new ManifestChecker(app);
        // The manifest settings pass, but Play Services is absent under Robolectric, so
        // runAllChecks is false with exactly that one error.
        assertFalse(checker.runAllChecks());
        assertEquals(1, checker.errors.size());
        assertEquals("Google Play Serciceがインストールされていません", checker.errors.get(0));
        assertTrue(checker.hasPermission("android.permission.INTERNET"));
    }

    @Test
    public void csidOfZerosOrNotANumberFailsItsCheck() {
        // An all-zero csid and a non-numeric one must each yield the csid error; each pass
        // overwrites the same meta-data key.
        for (String csid : new String[]{"00000000", "12ab"}) {
            metaData().putString("EeatCsid", csid);
            ManifestChecker checker = new ManifestChecker(app);
            checker.runAllChecks();
            assertTrue(checker.errors.contains("csidがAndroidManifestに正しく記載されていません"));
        }
    }

    private Bundle metaData() {
        // Robolectric's internal mutable package info, so changes to this Bundle are seen by the
        // app's later reads of its meta-data during the test.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        return info.metaData;
    }
}
