/*
 * Runs the push SDK the way an app would and prints what each step yields instead of asserting. A
 * push for the token is queued on the stub push server first, so it is already there when startApp
 * runs. The history call starts a screen; its intent is read back from the Activity's shadow and
 * built as ELListActivity, and the list rows are printed.
 */
package com.google.android.gcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.fenvavio.shop.AppHost;
import jp.co.fenvavio.shop.R;
import stub.PushServer;

/**
 * The README's example of the push SDK as an app calls it, run under Robolectric against the push
 * stand-in. Not part of the test suite: run it with -Dtest=PushExample.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void example() throws Exception {
        PushServer console = AppHost.push();
        // Same token as the ELPush constructor below, so this push is addressed to that SDK
        // instance.
        console.sendPush("device-token-1", "冬のセール", "本日から", "https://www.outdoor-shop.example/sale", "", "0", null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // in an Activity of the app
        ELPush elPush = new ELPush(activity, "fenvavio", "device-token-1", "shop-code");
        elPush.setEnvironment("development");
        // startApp blocks, so it runs on its own thread; join() makes showPushHistory run only
        // after startApp has returned.
        Thread start = new Thread(() -> System.out.println("startApp: " + elPush.startApp("1.0", 0, false)));
        start.start();
        start.join();
        elPush.showPushHistory();

        Intent history = shadowOf(activity).getNextStartedActivity();
        ELListActivity list = Robolectric.buildActivity(ELListActivity.class, history).setup().get();
        System.out.println("screen: " + list.getLocalClassName());
        ListView listView = list.findViewById(R.id.listView1);
        // populateItems lays the adapter's rows out as children, so getChildCount and getChildAt
        // see them; without it the loop prints nothing.
        shadowOf(listView).populateItems();
        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView date = listView.getChildAt(i).findViewById(R.id.date);
            TextView content = listView.getChildAt(i).findViewById(R.id.content);
            System.out.println("history: " + date.getText() + " " + content.getText());
        }
    }
}
