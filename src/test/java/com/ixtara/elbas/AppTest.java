package com.ixtara.elbas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ElbasServer;

/** The app's start and the push token. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final ElbasServer server = Site.Server.SERVER;

    @Test
    public void startMakesChannelsDropsOldOneAndSendsSavedToken() throws Exception {
        ElbasApp app = (ElbasApp) RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(ElbasApp.CH_CALLS).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(ElbasApp.CH_MSGS).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(ElbasApp.CH_UPDATES).getImportance());

        nm.createNotificationChannel(new NotificationChannel("elbas_msgs_v1", "Old", NotificationManager.IMPORTANCE_HIGH));
        app.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("token", "saved-1").commit();
        app.onCreate();
        assertNull(nm.getNotificationChannel("elbas_msgs_v1"));
        Site.await(() -> server.tokens.containsKey("saved-1"));
    }

    @Test
    public void newTokenReachesServerWithCookie() throws Exception {
        CookieManager.getInstance().setCookie(BuildConfig.SITE, "sid=abc");
        Robolectric.buildService(ElbasMessagingService.class).create().get().onNewToken("fcm:new-1");
        Site.await(() -> "sid=abc".equals(server.tokens.get("fcm:new-1")));
    }
}
