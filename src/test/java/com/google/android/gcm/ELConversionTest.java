/*
 * Robolectric tests of ELConversion against the PushServer test server. They cover the conversion
 * URL list fetched at app start, one hit per listed URL prefix, push-specific conversion URLs that
 * expire, and the timer that limits how often the list is refreshed. setUp turns on function set
 * "3", publishes two conversion URLs, starts the app off the main thread and waits until the list
 * is stored, so every test begins with a filled list.
 */
package com.google.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;


import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.fenvavio.shop.AppHost;
import stub.PushServer;

@RunWith(RobolectricTestRunner.class)
public class ELConversionTest extends PushHost {
    private static final String LIST_URL = "https://www.outdoor-shop.example/thanks";
    private static final String PUSH_CV_URL = "https://www.outdoor-shop.example/campaign/done";
    private PushServer.Device device;

    @Before
    public void setUp() throws Exception {
        device = server.device(PushHost.TOKEN);
        // Function set "3" is the one that makes isCVFunction true in ELPushTest. Set "1" leaves
        // it false.
        server.setFunctionSet("3");
        server.setConversionUrls(Arrays.asList(LIST_URL, "https://www.outdoor-shop.example/entry"));
        PushHost.offMain(() -> push.startApp("2.1", 0, false));
        // startApp stores the list from background work, so the test waits for a non-empty list
        // instead of assuming it is ready.
        AppHost.idleUntil(() -> !new ELConversion(activity).getCvList().isEmpty());
    }

    @Test
    public void theServersListIsKeptAndAListedPrefixPostsItselfOnce() throws Exception {
        assertEquals(Arrays.asList(LIST_URL, "https://www.outdoor-shop.example/entry"), new ELConversion(activity).getCvList());

        // The same listed URL is checked twice with a query, and then an unlisted URL is checked
        // once. Only the first check should count, matched by prefix.
        push.checkCV(LIST_URL + "?order=1");
        push.checkCV(LIST_URL + "?order=1");
        push.checkCV("https://www.outdoor-shop.example/other");
        AppHost.idleUntil(() -> device.conversionHits.size() == 1);
        // Gives a second, unwanted hit time to arrive before the count is checked again.
        Thread.sleep(300);
        assertEquals(1, device.conversionHits.size());
        // The hit records the listed URL, not the visited one with "?order=1".
        assertEquals(LIST_URL, device.conversionHits.get(0)[0]);
        // Index 1 of a hit is the push ID, which is null for a match from the server's list.
        assertNull(device.conversionHits.get(0)[1]);
    }

    @Test
    public void aPushConversionUrlPostsTheHitWithItsPushIdWhileValid() throws Exception {
        PushServer.Push campaign = server.sendPush(PushHost.TOKEN, "キャンペーン", "本文",
                "https://www.outdoor-shop.example/campaign", "", "0", PUSH_CV_URL, "24");
        // Opening the push with getPushExNotAlert registers its conversion URL with this push's
        // ID.
        PushHost.offMain(() -> push.getPushExNotAlert(campaign.pushId, activity));

        // Unlike a list match, this hit carries the full visited URL and the push ID.
        push.checkCV(PUSH_CV_URL + "?id=3");
        AppHost.idleUntil(() -> device.conversionHits.size() == 1);
        assertEquals(PUSH_CV_URL + "?id=3", device.conversionHits.get(0)[0]);
        assertEquals(campaign.pushId, device.conversionHits.get(0)[1]);
    }

    @Test
    public void theLastAccessCheckFetchesOnlyOnceTheTimersMinutesHavePassed() {
        ELConversion conversion = new ELConversion(activity);
        conversion.setConversionCallbacks(push);
        // With a 5-minute timer, a stamp 3 minutes old is left as it is, while one 6 minutes old
        // triggers a fetch that rewrites the stamp.
        conversion.setTimer(5);
        SharedPreferences prefs = activity.getSharedPreferences("KEY_CONVERSION_PREFERENCES", 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.JAPANESE);
        for (int minutesAgo : new int[]{3, 6}) {
            String accessDate = format.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
            prefs.edit().putString("KEY_ACCESS_CONVERSION_DATE", accessDate).commit();
            conversion.checkConversionApiLastAccess();
            // Expects the stamp to be unchanged for 3 minutes (true) and replaced for 6 minutes
            // (false).
            assertEquals(minutesAgo < 5, accessDate.equals(prefs.getString("KEY_ACCESS_CONVERSION_DATE", "")));
        }
    }

    @Test
    public void anExpiredPushConversionUrlIsDropped() {
        ELConversion conversion = new ELConversion(activity);
        // Stored with "-1", the entry is already invalid when it is checked.
        conversion.addPushConversionUrl("1001", PUSH_CV_URL, "-1");
        Map<String, HashMap<String, String>> pushCvList = conversion.getPushConversionList();

        // A URL that starts with the expired entry still gets null, and the entry is removed from
        // the map that was passed in.
        assertNull(conversion.checkPushCvList(pushCvList, PUSH_CV_URL + "?id=3"));
        assertFalse(pushCvList.containsKey(PUSH_CV_URL));
    }
}
