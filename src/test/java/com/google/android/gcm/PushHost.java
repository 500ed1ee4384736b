package com.google.android.gcm;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.fenvavio.shop.AppHost;
import stub.PushServer;

/** An app's use of ELPush in tests: the SDK made on an Activity, against a fresh push stand-in. */
abstract class PushHost {
    /** Shaped like an FCM token: the colon is sent URL-encoded. */
    static final String TOKEN = "eQ3vX9kLTm2:APA91bH-7xZ_k2";
    PushServer server;
    Activity activity;
    ELPush push;

    @Before
    public void startPushHost() throws Exception {
        server = AppHost.push();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        push = elPush(activity);
    }

    static ELPush elPush(Activity activity) {
        ELPush push = new ELPush(activity, AppHost.APP_ID, TOKEN, AppHost.APP_CODE);
        push.setEnvironment("development");
        return push;
    }

    /** Runs a blocking SDK call on a thread of its own, as an app must, and hands back its result. */
    static <T> T offMain(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        thread.start();
        thread.join(20000);
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** tbl_push as "pushid:already_read" rows, in pushid order. */
    static List<String> storedPushes(Activity activity) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = new ELSQLiteOpenHelper(activity).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("select pushid, already_read from tbl_push order by pushid", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + ":" + cursor.getString(1));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    static PushServer.Push send(PushServer server, String title, String url, String lpWindow) {
        return server.sendPush(TOKEN, title, title + "の本文", url, "", lpWindow, null, null);
    }
}
