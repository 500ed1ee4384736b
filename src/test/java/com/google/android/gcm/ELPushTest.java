/*
 * Robolectric tests of ELPush's server calls and its local history, run against PushServer. They
 * cover startApp's launch report, conversion flag and one-time history import, the app-code check,
 * user ID and property updates and how they fail, getPushEx opening a push by its window type, and
 * getPushHistory's 90-day window, order and limit. Network calls go through PushHost.offMain, and
 * storedPushes lists local rows as pushId:readFlag.
 */
package com.google.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenvavio.shop.AppHost;
import stub.PushServer;

@RunWith(RobolectricTestRunner.class)
public class ELPushTest extends PushHost {
    @Test
    public void startAppSendsTheLaunchTurnsConversionOnAndImportsHistoryOnce() throws Exception {
        server.setFunctionSet("3");
        PushServer.Push first = PushHost.send(server, "一通目", "https://www.outdoor-shop.example/a", "0");
        PushServer.Push second = PushHost.send(server, "二通目", "", "0");

        // The first start passes 1 as the second argument, and the server records a download along
        // with the launch.
        assertEquals("1", PushHost.offMain(() -> push.startApp("2.1", 1, false)));
        PushServer.Device device = server.device(PushHost.TOKEN);
        assertEquals(1, device.launches);
        assertEquals("2.1", device.appVersion);
        assertTrue(device.downloaded);
        assertTrue(device.osVersion.startsWith("Android-"));
        assertTrue(push.isCVFunction());
        // Both server pushes are imported as unread, in the order they were sent.
        assertEquals(Arrays.asList(first.pushId + ":0", second.pushId + ":0"), PushHost.storedPushes(activity));

        // A second start with 0 counts one more launch but no download, and imports nothing again.
        assertEquals("1", PushHost.offMain(() -> push.startApp("2.1", 0, false)));
        assertEquals(2, device.launches);
        assertFalse(device.downloaded);
        assertEquals(2, PushHost.storedPushes(activity).size());

        // An empty version returns "2010", and the launch count stays at 2, so nothing reached the
        // server.
        assertEquals("2010", PushHost.offMain(() -> push.startApp("", 0, false)));
        assertEquals(2, device.launches);
    }

    @Test
    public void startAppWithAnotherAppCodeIsRefusedAndOtherFunctionSetsLeaveConversionOff() throws Exception {
        server.setFunctionSet("1");
        // An ELPush built with another app code is refused by the server with NOT_AUTHORIZED.
        ELPush stranger = new ELPush(activity, AppHost.APP_ID, PushHost.TOKEN, "wrong-code");
        stranger.setEnvironment("development");
        assertEquals(PushServer.NOT_AUTHORIZED, PushHost.offMain(() -> stranger.startApp("2.1", 0, false)));

        assertEquals("1", PushHost.offMain(() -> push.startApp("2.1", 0, false)));
        // Function set "1" leaves conversion off, unlike "3" in the previous test.
        assertFalse(push.isCVFunction());
    }

    @Test
    public void userIdAndPropertiesReachTheServer() throws Exception {
        assertEquals("1", PushHost.offMain(() -> push.updateUserId("member-42")));
        assertEquals("member-42", server.device(PushHost.TOKEN).userId);
        // A blank user ID is called without offMain and returns "2010" straight away.
        assertEquals("2010", push.updateUserId("  "));

        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("age", "20");
        // The empty city value is left out. The non-ASCII key and the value with & and + arrive
        // unchanged, so encoding round-trips.
        properties.put("city", "");
        properties.put("好きなカテゴリ", "テント&タープ+焚火");
        assertEquals("1", PushHost.offMain(() -> push.updatePropoerties(properties)));
        assertEquals("{age=20, 好きなカテゴリ=テント&タープ+焚火}", server.device(PushHost.TOKEN).properties.toString());
    }

    @Test
    public void serverDownGives9999ForPropertiesAndThrowsForUserId() throws Exception {
        // With the server stopped, the two calls fail differently: updatePropoerties returns
        // "9999", and updateUserId throws a RuntimeException.
        server.stop();
        assertEquals("9999", PushHost.offMain(() -> push.updatePropoerties(new LinkedHashMap<>())));
        try {
            PushHost.offMain(() -> push.updateUserId("member-42"));
            fail("updateUserId must throw when the server is down");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void getPushExStoresThePushReadAndOpensItByWindowType() throws Exception {
        // The last argument picks how the URL opens, as the assertions below show: "0" opens
        // ELWebActivity, "1" opens the WebView given through setWebview, and "2" opens an
        // ACTION_VIEW intent.
        PushServer.Push inApp = PushHost.send(server, "アプリ内", "https://www.outdoor-shop.example/a", "0");
        PushServer.Push webView = PushHost.send(server, "WebView", "https://www.outdoor-shop.example/b", "1");
        PushServer.Push browser = PushHost.send(server, "ブラウザ", "https://www.outdoor-shop.example/c", "2");
        WebView given = new WebView(activity);
        push.setWebview(given);

        assertEquals("1", PushHost.offMain(() -> push.getPushEx(inApp.pushId, activity))[0]);
        // getPushEx posts its UI work to the main looper, which is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(ELWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.outdoor-shop.example/a", web.getStringExtra("URL"));
        // The ELPush environment is passed on to the web screen.
        assertEquals("development", web.getStringExtra("KEY_ENVIRONMENT"));
        assertTrue(inApp.read);

        PushHost.offMain(() -> push.getPushEx(webView.pushId, activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.outdoor-shop.example/b", shadowOf(given).getLastLoadedUrl());

        PushHost.offMain(() -> push.getPushEx(browser.pushId, activity));
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.outdoor-shop.example/c"), view.getData());

        // Pushes opened directly by getPushEx are stored as well, already read, in the order they
        // were opened.
        assertEquals(Arrays.asList(inApp.pushId + ":1", webView.pushId + ":1", browser.pushId + ":1"),
                PushHost.storedPushes(activity));
    }

    @Test
    public void getPushExMarksAnImportedPushReadAndShowsATextAlertWithoutUrl() throws Exception {
        PushServer.Push text = PushHost.send(server, "お知らせ", "", "0");
        PushHost.offMain(() -> push.startApp("2.1", 0, false));
        assertEquals(Arrays.asList(text.pushId + ":0"), PushHost.storedPushes(activity));

        // The push was already imported as unread, so getPushEx updates that row instead of adding
        // one.
        PushHost.offMain(() -> push.getPushEx(text.pushId, activity));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("お知らせ", shadowOf(alert).getTitle().toString());
        assertEquals("お知らせの本文", shadowOf(alert).getMessage().toString());
        assertEquals(Arrays.asList(text.pushId + ":1"), PushHost.storedPushes(activity));
        // A push without a URL shows only the alert and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void getPushExWithAnotherCodeDoesNothing() throws Exception {
        // An unknown ID gets NO_SUCH_PUSH from the server, and an empty one returns "2010" without
        // offMain. Neither stores a row, shows an alert or starts an activity.
        assertEquals(PushServer.NO_SUCH_PUSH, PushHost.offMain(() -> push.getPushEx("9999", activity))[0]);
        assertEquals("2010", push.getPushEx("", activity)[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PushHost.storedPushes(activity).isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pushHistoryKeepsNinetyDaysInEitherOrderUpToTheLimit() {
        // An empty table gives null, not an empty array.
        assertNull(push.getPushHistory(activity, 0, 100));
        // Rows are 91, 7 and 0 days old, so only the last two fall within 90 days.
        store("old", -91);
        store("week", -7);
        store("today", 0);

        // An order of 0 gives newest first and 1 gives oldest first. The last argument caps the
        // count, so 1 keeps only "today".
        assertEquals(Arrays.asList("today", "week"), ids(push.getPushHistory(activity, 0, 100)));
        assertEquals(Arrays.asList("week", "today"), ids(push.getPushHistory(activity, 1, 100)));
        assertEquals(Arrays.asList("today"), ids(push.getPushHistory(activity, 0, 1)));
        // The 91-day row is removed from storage, not just left out of the results. Rows stored
        // without a read flag show as null.
        assertEquals(Arrays.asList("today:null", "week:null"), PushHost.storedPushes(activity));
    }

    private void store(String pushId, int days) {
        // Writes straight into tbl_push with only getDt and pushid, without going through ELPush.
        SQLiteDatabase db = new ELSQLiteOpenHelper(activity).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("getDt", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + days * 86400000L)));
        values.put("pushid", pushId);
        db.insert("tbl_push", null, values);
        db.close();
    }

    private static List<String> ids(ELPushHistory[] history) {
        List<String> ids = new ArrayList<>();
        for (ELPushHistory item : history) {
            ids.add(item.getPushId());
        }
        return ids;
    }
}
