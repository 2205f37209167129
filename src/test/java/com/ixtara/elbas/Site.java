package com.ixtara.elbas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.ElbasServer;

/** Helpers of the tests and the start: pushes as FCM hands them on, taps on the call screen. */
final class Site {
    /** The server stand-in at BuildConfig.SITE, in this JVM for the tests (the start has its own). */
    static final class Server {
        static final ElbasServer SERVER = start();

        private static ElbasServer start() {
            try {
                return new ElbasServer(URI.create(BuildConfig.SITE).getPort());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Hands a data push of key, value pairs to ElbasMessagingService. */
    static void push(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        Robolectric.buildService(ElbasMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
    }

    /** The call screen's button with that caption. */
    static View button(IncomingCallActivity a, String caption) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, caption, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out.get(0);
    }

    /** Taps the call screen's button with that caption. */
    static void tap(IncomingCallActivity a, String caption) {
        button(a, caption).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 5 s for what the app sends off the main thread to reach the server. */
    static void await(BooleanSupplier arrived) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!arrived.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(arrived.getAsBoolean());
    }
}
