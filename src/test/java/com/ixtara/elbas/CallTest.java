package com.ixtara.elbas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import stubs.ElbasServer;

/** Call and cancel pushes, the call screen and the call notification's actions. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    static final String T1 = "0123456789abcdef0123456789abcdef";
    static final String T2 = "fedcba9876543210fedcba9876543210";
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final ElbasServer server = Site.Server.SERVER;
    private final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    /** A call push, then the call screen that it opened, as the phone starts it. */
    private IncomingCallActivity ring(String token, String... fields) {
        ArrayList<String> kv = new ArrayList<>(List.of("type", "call", "token", token));
        kv.addAll(List.of(fields));
        Site.push(kv.toArray(new String[0]));
        Intent i = app.getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(IncomingCallActivity.class, i).setup().get();
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test @Config(qualifiers = "ldpi")
    public void callPushPostsNotificationAndRingingScreen() {
        IncomingCallActivity a = ring(T1, "caller", "Ann", "business", "Shop");
        Notification n = shadowOf(nm).getNotification(CallNotifier.NOTIF_ID);
        assertEquals(ElbasApp.CH_CALLS, n.getChannelId());
        assertEquals("Ann", title(n));
        assertEquals("Shop", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Ann", a.getIntent().getStringExtra("caller"));
        assertEquals("Shop", a.getIntent().getStringExtra("business"));
        assertTrue(shadowOf(a.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(59, Site.button(a, "Answer").getLayoutParams().width); // 78 dp at density 0.75

        a.onBackPressed();
        assertFalse(a.isFinishing());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(nm).getNotification(CallNotifier.NOTIF_ID));
    }

    @Test
    public void badPushesShowNothingAndNoCallerShowsElbas() {
        Site.push("type", "call", "token", T1.toUpperCase(), "caller", "Ann");
        Site.push("type", "call", "token", T1 + "0", "caller", "Ann");
        Site.push("type", "ring", "token", T1, "caller", "Ann");
        assertEquals(0, shadowOf(nm).size());
        assertNull(app.getNextStartedActivity());

        ring(T1);
        assertEquals("ELBAS", title(shadowOf(nm).getNotification(CallNotifier.NOTIF_ID)));
    }

    @Test
    public void cancelClosesOnlyThatCallsScreen() {
        IncomingCallActivity first = ring(T1, "caller", "Ann");
        IncomingCallActivity second = ring(T2, "caller", "Bob");
        Site.push("type", "cancel", "token", T2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(CallNotifier.NOTIF_ID));
        assertTrue(second.isFinishing());
        assertFalse(first.isFinishing());
    }

    @Test
    public void screenDeclineClosesAndTellsServer() throws Exception {
        IncomingCallActivity a = ring(T1, "caller", "Ann");
        Site.tap(a, "Decline");
        assertTrue(a.isFinishing());
        assertNull(shadowOf(nm).getNotification(CallNotifier.NOTIF_ID));
        assertFalse(shadowOf(a.getSystemService(Vibrator.class)).isVibrating());
        Site.await(() -> server.declined.contains(T1));
    }

    @Test
    public void screenAnswerOpensCallPage() {
        IncomingCallActivity a = ring(T1, "caller", "Ann");
        Site.tap(a, "Answer");
        assertTrue(a.isFinishing());
        assertNull(shadowOf(nm).getNotification(CallNotifier.NOTIF_ID));
        Intent main = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(BuildConfig.SITE + "/calls?t=" + T1 + "&go=1", main.getDataString());
    }

    @Test
    public void notificationDeclineSilencesAndTellsServerWithoutOpeningApp() throws Exception {
        IncomingCallActivity a = ring(T2, "caller", "Bob");
        Notification n = shadowOf(nm).getNotification(CallNotifier.NOTIF_ID);
        n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(CallNotifier.NOTIF_ID));
        assertTrue(a.isFinishing());
        assertNull(app.getNextStartedActivity());
        Site.await(() -> server.declined.contains(T2));
    }
}
