/*
 * Launches the app through its launcher intent the way the system would and prints each screen
 * instead of asserting. The stub servers and the process-start provider come up before the splash,
 * so the first requests have somewhere to go. The main looper is moved by hand: two seconds for
 * the splash delay, then 200 ms for MainActivity's deferred page load. The activity the splash
 * started is taken from its shadow and built next. It ends by waiting for an /active request and
 * printing every request the tracking server received.
 */
package jp.co.fenvavio.shop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.TrackingServer;

/**
 * Starts the app as a user would, under Robolectric (the host), with the stand-in servers on
 * 127.0.0.1, and prints what the screen shows. Not part of the test suite: the README's start
 * command runs it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TrackingServer tracking = AppHost.tracking();
        AppHost.push();
        AppHost.startProcess();

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("screen: " + splash.getLocalClassName());
        // The paused main looper runs delayed work only when advanced, so without this the splash
        // never starts MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        System.out.println("after 2 s: splash finishing=" + splash.isFinishing() + ", screen: " + main.getLocalClassName());
        System.out.println("web view: " + shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        List<String> buttons = new ArrayList<>();
        // The bar is found as home_button's parent, and every child is cast to Button, so any
        // other child view in that bar would throw here.
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.home_button).getParent();
        for (int i = 0; i < bar.getChildCount(); i++) {
            buttons.add(((Button) bar.getChildAt(i)).getText().toString());
        }
        System.out.println("button bar: " + buttons);
        TextView badge = main.findViewById(R.id.badge);
        System.out.println("badge: " + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "(hidden, no unread push)"));
        tracking.awaitRequest("/active", 10000);
        for (String request : tracking.requests()) {
            System.out.println("tracking stand-in got: " + request);
        }
    }
}
