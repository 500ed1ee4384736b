/*
 * Keeps calls to Android APIs that need a newer platform level in small static methods marked with
 * that level. MainActivity reaches them only after its own SDK_INT check. The class holds no state
 * and cannot be instantiated.
 */
package jp.co.fenvavio.shop;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

final class ApiCompat {
    private ApiCompat() {
    }

    // API 26以上でのみ呼ばれる
    @RequiresApi(api = Build.VERSION_CODES.O)
    static void init() {
    }

    // API 26以上でのみ呼ばれる
    @RequiresApi(api = Build.VERSION_CODES.O)
    static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    // API 33以上でのみ呼ばれる
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    static Intent registerReceiverCompat(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flag) {
        // Returns whatever registerReceiver gives back for the filter; the caller ignores it and
        // relies only on the registration.
        return activity.registerReceiver(receiver, filter, flag);
    }

    static void requestPermissionsCompat(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
