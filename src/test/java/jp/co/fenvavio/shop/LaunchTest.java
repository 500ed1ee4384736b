/*
 * Checks the launch path: the splash passes a notification's extras on to MainActivity after its
 * delay, and MainActivity loads the shop page shortly after creation. Time moves only when the
 * main looper is idled, so each wait states exactly how far the clock has gone.
 */
package jp.co.fenvavio.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startProcess();
        AppHost.tracking();
    }

    @Test
    public void splashOpensMainAfterTwoSecondsWithThePushAndMainLoadsTheShop() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("title", "セール").putExtra("message", "本日限り")
                .putExtra("URL", "https://www.outdoor-shop.example/sale").putExtra("PUSHID", "77");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();

        // 1900 ms is just short of the two-second delay, so nothing may have started yet; the next
        // 100 ms reaches it exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("セール", next.getStringExtra("title"));
        assertEquals("本日限り", next.getStringExtra("message"));
        assertEquals("https://www.outdoor-shop.example/sale", next.getStringExtra("URL"));
        assertEquals("77", next.getStringExtra("PUSHID"));
        // The splash finishes itself once it has handed off, so back from MainActivity does not
        // return to it.
        assertTrue(splash.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        // Right after setup nothing is loaded; the start page appears only after 200 ms of looper
        // time, so the first load waits on posted work.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("https://www.outdoor-shop.example/?ref=app", shadowOf(webView).getLastLoadedUrl());
    }
}
