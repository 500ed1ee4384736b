/*
 * Robolectric tests of the push screens and of the resume and message logic. They cover the
 * history list in ELListActivity, the in-app browser in ELWebActivity, the alert for the newest
 * unread push on resume, the unread badge, and the refresh done by onMessage. Tests send pushes
 * through PushServer, run network calls off the main thread with PushHost.offMain, and then drive
 * the Robolectric main looper until background work has posted its results. idleFor advances only
 * the looper clock, while runLooperFor also sleeps in real time so other threads can post in
 * between.
 */
package com.google.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import jp.co.fenvavio.shop.AppHost;
import jp.co.fenvavio.shop.R;
import stub.PushServer;

@RunWith(RobolectricTestRunner.class)
public class ELPushScreensTest extends PushHost {
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void historyListShowsPushesNewestFirstAndATapMarksReadThenOpens() throws Exception {
        PushServer.Push withUrl = PushHost.send(server, "URLあり", "https://www.outdoor-shop.example/a", "0");
        // Creation times differ by at least a second, so newest-first order never depends on a
        // tie.
        Thread.sleep(1100);
        PushServer.Push plain = PushHost.send(server, "URLなし", "", "0");
        // Starting the app imports both pushes into local history before the list is opened.
        PushHost.offMain(() -> push.startApp("2.1", 0, false));

        push.showPushHistory();
        // showPushHistory only starts ELListActivity, so the test builds that screen itself from
        // the captured intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ELListActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ELListActivity> listScreen = Robolectric.buildActivity(ELListActivity.class, intent).setup();
        ELListActivity list = listScreen.get();
        ListView listView = list.findViewById(R.id.listView1);
        // Makes the ListView create its row views, so getChildAt can return them.
        shadowOf(listView).populateItems();

        View newest = listView.getChildAt(0);
        View older = listView.getChildAt(1);
        assertEquals("URLなし", ((TextView) newest.findViewById(R.id.content)).getText().toString());
        // The list shows the date with slashes where the server's createDate uses hyphens.
        assertEquals(plain.createDate.replace('-', '/'), ((TextView) newest.findViewById(R.id.date)).getText().toString());
        // The arrow is hidden for the push without a URL and shown for the one with a URL.
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.arrow).getVisibility());
        assertEquals(View.VISIBLE, older.findViewById(R.id.arrow).getVisibility());
        assertEquals(R.drawable.elpush_unread, icon(older));

        // Row 1 is the older push, which has a URL. Its icon switches to read at once, while the
        // server read flag, the stored ":1" and the web screen start come from background work
        // that the next step waits for.
        shadowOf(listView).performItemClick(1);
        assertEquals(R.drawable.elpush_already_read, icon(older));
        AppHost.idleUntil(() -> withUrl.read && PushHost.storedPushes(activity).contains(withUrl.pushId + ":1")
                && shadowOf(list).peekNextStartedActivity() != null);
        Intent openedUnread = shadowOf(list).getNextStartedActivity();
        // A second tap on the row, now already read, opens the same URL again. The loop checks
        // both intents.
        shadowOf(listView).performItemClick(1);
        for (Intent opened : new Intent[] {openedUnread, shadowOf(list).getNextStartedActivity()}) {
            assertEquals(ELWebActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("https://www.outdoor-shop.example/a", opened.getStringExtra("URL"));
        }

        // button1 finishes the list. After destroy, no receiver is left for the webview
        // notification action.
        list.findViewById(R.id.button1).performClick();
        assertTrue(list.isFinishing());
        listScreen.destroy();
        assertFalse(shadowOf(list.getApplication()).hasReceiverForIntent(new Intent("jp.eepush.action.push.notification.webview")));
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the drawable resource the icon was set from, which shows the
        // read state.
        return shadowOf(((ImageView) row.findViewById(R.id.alreadyRead)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void webScreenLoadsTheUrlAsGivenAndItsButtonsActOnIt() throws Exception {
        // The query holds an encoded & and a +. The assertion checks that the URL is loaded
        // exactly as given, not decoded or encoded again.
        Intent intent = new Intent(activity, ELWebActivity.class).putExtra("KEY_ENVIRONMENT", "development")
                .putExtra("URL", "https://www.outdoor-shop.example/lp?q=a%26b+c");
        ELWebActivity web = Robolectric.buildActivity(ELWebActivity.class, intent).setup().get();
        WebView webView = web.findViewById(R.id.webView1);
        assertEquals("https://www.outdoor-shop.example/lp?q=a%26b+c", shadowOf(webView).getLastLoadedUrl());

        // History entries are pushed first so that back and forward have somewhere to go. Only the
        // call counts are checked.
        shadowOf(webView).pushEntryToHistory("https://www.outdoor-shop.example/lp?a=1");
        shadowOf(webView).pushEntryToHistory("https://www.outdoor-shop.example/item");
        web.findViewById(R.id.btnBack).performClick();
        web.findViewById(R.id.btnNext).performClick();
        web.findViewById(R.id.btnReload).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // btnClose finishes the screen.
        web.findViewById(R.id.btnClose).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void webScreenPostsAHitWhenAFinishedPageMatchesAConversionUrl() throws Exception {
        server.setFunctionSet("3");
        server.setConversionUrls(Arrays.asList("https://www.outdoor-shop.example/thanks"));
        PushHost.offMain(() -> push.startApp("2.1", 0, false));
        // Same setup as ELConversionTest: one listed conversion URL, and a wait until it is
        // stored.
        AppHost.idleUntil(() -> !new ELConversion(activity).getCvList().isEmpty());

        Intent intent = new Intent(activity, ELWebActivity.class).putExtra("KEY_ENVIRONMENT", "development")
                .putExtra("URL", "https://www.outdoor-shop.example/cart");
        ELWebActivity web = Robolectric.buildActivity(ELWebActivity.class, intent).setup().get();
        WebView webView = web.findViewById(R.id.webView1);
        // Calls the screen's WebViewClient directly, as a finished page load would, with a URL
        // that starts with the listed one.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.outdoor-shop.example/thanks?order=9");

        PushServer.Device device = server.device(PushHost.TOKEN);
        AppHost.idleUntil(() -> device.conversionHits.size() == 1);
        // The hit records the listed URL without the "?order=9" query, and no push ID.
        assertEquals("https://www.outdoor-shop.example/thanks", device.conversionHits.get(0)[0]);
        assertNull(device.conversionHits.get(0)[1]);
    }

    @Test
    public void resumeShowsTheNewestUnreadPushOnceAndOpenMarksItRead() throws Exception {
        PushServer.Push news = PushHost.send(server, "新着", "https://www.outdoor-shop.example/n", "0");
        // onResume looks up the newest unread push in the background and then posts an alert for
        // it.
        push.onResume(activity);
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新着", shadowOf(alert).getTitle().toString());

        // Clears the recorded dialog so that a second alert would be detected.
        ShadowAlertDialog.reset();
        push.onResume(activity);
        // The same push is not alerted again on a second resume, even though it is still unread.
        runLooperFor(2000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The positive button opens the push and marks it read on the server and in local storage.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> news.read && PushHost.storedPushes(activity).contains(news.pushId + ":1"));
    }

    /** Lets background work post to the main looper and runs what it posts, for a while. */
    private static void runLooperFor(long millis) throws InterruptedException {
        // For 2000 ms this runs 20 rounds, each advancing the looper clock by 100 ms and sleeping
        // 25 ms in real time.
        for (long waited = 0; waited < millis; waited += 100) {
            idleFor(100);
            Thread.sleep(25);
        }
    }

    @Test
    public void badgeCountsUnreadAmongTheNewestAndHidesAtZero() throws Exception {
        PushServer.Push first = PushHost.send(server, "1", "", "0");
        PushHost.send(server, "2", "", "0");
        PushHost.send(server, "3", "", "0");
        // Imports the three pushes as unread.
        PushHost.offMain(() -> push.startApp("2.1", 0, false));
        TextView badge = new TextView(activity);

        push.setHistoryBadgeNumber(badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // All three are unread, so the badge shows 3.
        assertEquals("3", badge.getText().toString());

        // With the oldest push read, 2 of 3 are unread, and the newest 2 are both unread, so the
        // count is 2 with the display limited to 2.
        PushHost.offMain(() -> push.getPushExNotAlert(first.pushId, activity));
        push.setHistoryDisplayNumeber(2);
        push.setHistoryBadgeNumber(badge);
        assertEquals("2", badge.getText().toString());

        // Reading every push on the server brings the count to zero.
        for (PushServer.Push each : server.device(PushHost.TOKEN).pushes) {
            PushHost.offMain(() -> push.getPushExNotAlert(each.pushId, activity));
        }
        push.setHistoryBadgeNumber(badge);
        // Zero hides the badge instead of showing "0".
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void onMessageRefreshesTheHistoryOnlyWhileResumed() throws Exception {
        // While the activity is resumed, onMessage fetches the new push and stores it as unread
        // (":0").
        push.onResume(activity);
        PushServer.Push whileResumed = PushHost.send(server, "表示中", "", "0");
        ELPush.onMessage(activity);
        AppHost.idleUntil(() -> PushHost.storedPushes(activity).contains(whileResumed.pushId + ":0"));

        // After onPause the same call stores nothing. runLooperFor gives background work a full
        // second in which a row would have appeared.
        push.onPause(activity);
        PushServer.Push whilePaused = PushHost.send(server, "停止中", "", "0");
        ELPush.onMessage(activity);
        runLooperFor(1000);
        assertFalse(PushHost.storedPushes(activity).contains(whilePaused.pushId + ":0"));
    }
}
