/*
 * Exercises MainActivity's screen behaviour: push alerts and how they are stored, the unread
 * badge, the history screen, the button bar, WebView link routing, the loading dialog, the back
 * key, an in-app broadcast and the push registration branch chosen at start-up. Each test starts
 * the activity through start, which idles so deferred work runs, keeps the permission request and
 * clears started activities. Stored pushes are read and written through DatabaseHelper on the same
 * application context. The main looper is idled after each action whose effect is posted.
 */
package jp.co.fenvavio.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView webView;
    /**
     * Kept for the start-up test, which checks which permission was asked for.
     */
    private ShadowActivity.PermissionsRequest requested;

    @Before
    public void setUp() throws Exception {
        AppHost.startProcess();
        AppHost.tracking();
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        webView = main.findViewById(R.id.webview);
        // 200 ms covers the delayed first page load, so loaded() is settled before a test acts.
        idle(200);
        // the POST_NOTIFICATIONS request is the first activity started; its test reads it before this
        requested = shadowOf(main).getLastRequestedPermission();
        // After this, getNextStartedActivity in a test returns only what that test triggered, or
        // null when nothing was started.
        shadowOf(main).clearNextStartedActivities();
    }

    private void start() {
        start(new Intent(app, MainActivity.class));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void press(AlertDialog dialog, int which) {
        // The button's handler and the dismissal run as looper work, so idle(0) lets them finish
        // before the caller checks.
        dialog.getButton(which).performClick();
        idle(0);
    }

    private List<Info> stored() {
        // The helper is closed after each read, so a test can open another one afterwards.
        try (DatabaseHelper db = new DatabaseHelper(app)) {
            return db.getAllRows();
        }
    }

    private static Intent push(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("title", "新着").putExtra("message", "テントが入荷").putExtra("PUSHID", "p1");
        // A null url leaves the URL extra out altogether, the case the no-url test needs.
        return url == null ? intent : intent.putExtra("URL", url);
    }

    @Test
    public void pushFromNotificationShowsAlertStoresItUnreadAndOpensItsUrl() {
        start(push("https://www.outdoor-shop.example/tent"));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("新着", shadowOf(alert).getTitle().toString());
        assertEquals("テントが入荷", shadowOf(alert).getMessage().toString());
        List<Info> rows = stored();
        assertEquals(1, rows.size());
        assertEquals("p1", rows.get(0).getPushId());
        assertEquals("https://www.outdoor-shop.example/tent", rows.get(0).getUrl());
        assertFalse(rows.get(0).isRead());
        // Only the shape yyyy/MM/dd HH:mm:ss is checked, since the value comes from the clock.
        assertTrue(rows.get(0).getCreatedAt().matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        press(alert, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://www.outdoor-shop.example/tent", loaded());
    }

    @Test
    public void pushWithoutUrlIsStoredWithEmptyUrlAndOpenLoadsNothing() {
        start(push(null));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        // Opening loads nothing new, so the last URL is still the start page from start(), and the
        // stored URL is "".
        assertEquals("https://www.outdoor-shop.example/?ref=app", loaded());
        assertEquals("", stored().get(0).getUrl());
    }

    @Test
    public void pushUrlOffTheAppsSitesIsNeitherOpenedNorKept() {
        start(push("https://www.elsewhere.example/login"));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        // A host outside the app's sites is neither loaded nor kept: the row stores "" in place of
        // the URL.
        assertEquals("https://www.outdoor-shop.example/?ref=app", loaded());
        assertEquals("", stored().get(0).getUrl());
    }

    @Test
    public void badgeShowsUnreadCountOnResumeAndHidesAtZero() {
        start();
        TextView badge = main.findViewById(R.id.badge);
        // With no unread rows the badge is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        try (DatabaseHelper db = new DatabaseHelper(app)) {
            db.addRow(new Info(0, "a", "t", "m", "2026/12/01 10:00:00", "", false));
            db.addRow(new Info(0, "b", "t", "m", "2026/12/02 10:00:00", "", false));
            db.addRow(new Info(0, "c", "t", "m", "2026/12/03 10:00:00", "", true));
        }
        // The count is read on resume, so this pause/resume picks up the three rows; two unread of
        // three gives "2".
        controller.pause().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        try (DatabaseHelper db = new DatabaseHelper(app)) {
            for (Info info : db.getAllRows()) {
                // Marking every row read by its id makes the next resume count zero.
                db.markAsRead(info.getId());
            }
        }
        controller.pause().resume();
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void historyListsPushesNewestFirstAndTappingOneMarksItReadAndLoadsItsUrl() {
        try (DatabaseHelper db = new DatabaseHelper(app)) {
            db.addRow(new Info(0, "a", "古い", "m1", "2026/12/01 10:00:00", "https://www.outdoor-shop.example/old", false));
            db.addRow(new Info(0, "b", "新しい", "m2", "2026/12/02 10:00:00", "https://www.outdoor-shop.example/new", false));
        }
        start();
        main.findViewById(R.id.info_button).performClick();
        // The history screen is opened for a result, so the tapped push comes back through the
        // result delivered below.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(InfoActivity.class.getName(), opened.getComponent().getClassName());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, opened).setup().get();
        ListView list = info.findViewById(R.id.info_list);
        // Rows are newest first: b (12/02) above a (12/01), so item 0 is the second row added.
        shadowOf(list).populateItems();
        View first = list.getChildAt(0);
        assertEquals("新しい", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("m2", ((TextView) first.findViewById(R.id.message)).getText().toString());
        assertEquals("2026/12/02 10:00:00", ((TextView) first.findViewById(R.id.createdAt)).getText().toString());
        // The unread row's isRead view uses info_button_shape as its background.
        assertEquals(R.drawable.info_button_shape,
                shadowOf(first.findViewById(R.id.isRead).getBackground()).getCreatedFromResId());

        shadowOf(list).performItemClick(0);
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        // Only the tapped row becomes read; these asserts expect it at index 0 of getAllRows and
        // the untouched row at index 1.
        assertTrue(stored().get(0).isRead());
        assertFalse(stored().get(1).isRead());

        // The result is handed to MainActivity by hand, since Robolectric does not deliver it; the
        // tapped row's URL then loads.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        assertEquals("https://www.outdoor-shop.example/new", loaded());
    }

    @Test
    public void buttonBarLoadsItsPagesAndHomeShowsTheLoadingDialog() {
        start();
        main.findViewById(R.id.login_button).performClick();
        assertEquals("https://www.outdoor-shop.example/login/?ref=app", loaded());
        main.findViewById(R.id.bookmark_button).performClick();
        assertEquals("https://www.outdoor-shop.example/wishlist/?ref=app", loaded());
        main.findViewById(R.id.community_button).performClick();
        assertEquals("https://blog.outdoor-community.example/contents/natulog_easy.html?tef=app", loaded());

        main.findViewById(R.id.back_button).performClick();
        // With empty history the back button does nothing; after two entries are pushed it calls
        // goBack exactly once.
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).pushEntryToHistory("https://www.outdoor-shop.example/?ref=app");
        shadowOf(webView).pushEntryToHistory("https://www.outdoor-shop.example/login/?ref=app");
        main.findViewById(R.id.back_button).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        main.findViewById(R.id.home_button).performClick();
        idle(0);
        assertEquals("https://www.outdoor-shop.example/?ref=app", loaded());
        // Home reloads the start page and adds the loading dialog fragment once the looper runs.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(ProgressDialog.TAG));
    }

    @Test
    public void webViewKeepsWebLinksAndSendsAppLinksAndOtherSchemesOut() {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Links on the shop's own site are loaded in the WebView and return true, with no outside
        // activity started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.outdoor-shop.example/item/1"));
        assertEquals("https://www.outdoor-shop.example/item/1", loaded());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Social-site links and tel: leave the app as ACTION_VIEW intents carrying the URL
        // unchanged.
        for (String url : new String[]{"https://instagram.com/shop", "http://line.naver.jp/x", "https://line.me/R/ti/p/x",
                "https://www.facebook.com/shop", "https://twitter.com/shop", "tel:0120000000"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent out = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(Uri.parse(url), out.getData());
        }
        client.shouldOverrideUrlLoading(webView, "intent://maps.example/#Intent;end");
        assertEquals(Uri.parse("http://maps.example/#Intent;end"), shadowOf(main).getNextStartedActivity().getData());
        assertEquals("https://www.outdoor-shop.example/item/1", loaded());
    }

    @Test
    public void loadingDialogShowsOnPageStartAndGoesOnPageFinish() {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://www.outdoor-shop.example/", null);
        idle(0);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(ProgressDialog.TAG));

        client.onPageFinished(webView, "https://www.outdoor-shop.example/");
        idle(0);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ProgressDialog.TAG));

        // a redirect that finishes, and one that starts, after the activity has gone to the background
        client.onPageStarted(webView, "https://www.outdoor-shop.example/a", null);
        idle(0);
        // After saveInstanceState the fragment manager has saved its state; the late finish and
        // the late start must both leave no dialog behind.
        controller.pause().saveInstanceState(new Bundle()).stop();
        client.onPageFinished(webView, "https://www.outdoor-shop.example/a");
        client.onPageStarted(webView, "https://www.outdoor-shop.example/b", null);
        idle(0);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ProgressDialog.TAG));
    }

    @Test
    public void paymentReturnLinkLoadsTheCompletePageForItsPaymentId() {
        // The app-scheme return link's merchantpaymentid is copied into the completion page's
        // query.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("fenvavioshop://paypay?merchantpaymentid=PAY123")));
        assertEquals("https://www.outdoor-shop.example/checkout/paypaycomplete?merchantpaymentid=PAY123", loaded());
    }

    @Test
    public void backKeyGoesBackInTheWebViewElseAsksBeforeExit() {
        start();
        shadowOf(webView).pushEntryToHistory("https://www.outdoor-shop.example/?ref=app");
        shadowOf(webView).pushEntryToHistory("https://www.outdoor-shop.example/login/?ref=app");
        // With history, back goes back in the WebView and onKeyDown reports the key handled.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // Without history the key opens an exit question: negative keeps the activity, positive
        // finishes it.
        shadowOf(webView).setCanGoBack(false);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("アプリを終了しますか?", shadowOf(question).getMessage().toString());
        press(question, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void inAppBroadcastShowsAlertThatLoadsItsUrl() {
        start();
        // setPackage makes the broadcast reach only this app, and the receiver runs on the looper,
        // hence idle(0) before the dialog is read; the extra here is lower-case url, unlike a push
        // intent's URL.
        main.sendBroadcast(new Intent("DO_ACTION").setPackage(main.getPackageName())
                .putExtra("title", "お知らせ").putExtra("message", "クーポン").putExtra("url", "https://www.outdoor-shop.example/coupon"));
        idle(0);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("クーポン", shadowOf(alert).getMessage().toString());
        press(alert, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://www.outdoor-shop.example/coupon", loaded());
    }

    @Test
    public void startUpCreatesChannelAsksForNotificationsAndTakesFcmWithoutGcmId() {
        start();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification channel channel_1 exists once start-up has run.
        assertNotNull(manager.getNotificationChannel("channel_1"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, requested.requestedPermissions[0]);
        assertTrue(logged("***** Startup FCM Registration Mode *****"));
    }

    @Test
    public void storedGcmRegistrationIdTakesTheGcmBranch() {
        // A regId in these preferences selects the GCM branch; commit() writes it at once, before
        // start reads it.
        app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", "gcm-1").commit();
        start();
        assertTrue(logged("***** Startup GCM Registration Mode *****"));
        assertFalse(logged("***** Startup FCM Registration Mode *****"));
    }

    private static boolean logged(String message) {
        // The registration branch is told apart only by an exact message under the EEPUSH log tag.
        return ShadowLog.getLogsForTag("EEPUSH").stream().anyMatch(item -> item.msg.equals(message));
    }
}
