package com.ixtara.elbas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen, from the launcher and from a call's Answer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static MainActivity open(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    private static String shown(Intent i) {
        return shadowOf(open(i).web).getLastLoadedUrl();
    }

    @Test
    public void launcherShowsSiteAndAsksForNotificationsOnce() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(BuildConfig.SITE, shown(launch));
        assertNull(shadowOf(open(launch)).getLastRequestedPermission());
    }

    @Test
    public void answerFromNotificationLoadsCallPageAndStopsRinging() {
        String t = CallTest.T1;
        Site.push("type", "call", "token", t, "caller", "Ann");
        IncomingCallActivity call = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();

        assertEquals(BuildConfig.SITE + "/calls?t=" + t + "&go=1", shown(CallNotifier.callIntent(app, t)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CallNotifier.NOTIF_ID));
        assertTrue(call.isFinishing());
    }
}
