package jp.co.fenvavio.shop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.PushServer;
import stub.TrackingServer;

/**
 * The host's part in tests: what Android does at process start (FirebaseInitProvider), and the
 * stand-in servers on the ports that the manifest's settings name.
 */
public final class AppHost {
    public static final String APP_ID = "fenvavio";
    public static final String APP_CODE = "shop-code";
    private static TrackingServer tracking;
    private static PushServer push;

    private AppHost() {
    }

    public static void startProcess() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.co.fenvavio.shop.firebaseinitprovider");
    }

    /** The tracking stand-in on EeatConnectHost (127.0.0.1:18081), emptied. */
    public static synchronized TrackingServer tracking() throws IOException {
        if (tracking == null) {
            tracking = new TrackingServer(18081);
        }
        tracking.clear();
        return tracking;
    }

    /** Stops the tracking stand-in; the next tracking() starts it again. */
    public static synchronized void stopTracking() {
        if (tracking != null) {
            tracking.stop();
            tracking = null;
        }
    }

    /** A fresh push stand-in on eepush-development-url (127.0.0.1:18082). */
    public static synchronized PushServer push() throws IOException {
        if (push != null) {
            push.stop();
        }
        push = new PushServer(18082, APP_ID, APP_CODE);
        return push;
    }

    /** Runs the main looper until the condition holds: background threads post to it. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }
}
