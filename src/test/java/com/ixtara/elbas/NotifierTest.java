package com.ixtara.elbas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Message and update pushes. */
@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    private final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    private Notification only(String tag, int id) {
        return shadowOf(nm).getNotification(tag, id);
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    private static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void messagesShowOneNotificationAThread() {
        Site.push("type", "msg", "thread", "t1", "title", "Ann", "sender", "Ann", "text", "Hi", "id", "m1");
        Site.push("type", "msg", "thread", "t2", "title", "Team", "sender", "Bob", "text", "Yo", "id", "m2", "group", "1");
        Site.push("type", "msg", "thread", "t1", "sender", "Annie", "text", "Again", "id", "m3");
        assertEquals(2, shadowOf(nm).size());

        Notification t1 = only("t1", MsgNotifier.NOTIF_ID);
        assertEquals(ElbasApp.CH_MSGS, t1.getChannelId());
        assertEquals("Annie", text(t1, Notification.EXTRA_TITLE));
        assertEquals("Again", text(t1, Notification.EXTRA_TEXT));
        assertEquals(BuildConfig.SITE + "/messages?t=t1&m=m3", opens(t1).getDataString());
        assertEquals(MainActivity.class.getName(), opens(t1).getComponent().getClassName());

        Notification t2 = only("t2", MsgNotifier.NOTIF_ID);
        assertEquals("Team", text(t2, Notification.EXTRA_TITLE));
        assertEquals("Bob: Yo", text(t2, Notification.EXTRA_TEXT));
    }

    @Test
    public void updateShowsOnUpdatesChannelAndOpensItsPage() {
        Site.push("type", "update", "version", "1.7");
        Notification n = only(null, UpdateNotifier.NOTIF_ID);
        assertEquals(ElbasApp.CH_UPDATES, n.getChannelId());
        assertEquals("ELBAS 1.7 is ready", text(n, Notification.EXTRA_TEXT));
        assertEquals(BuildConfig.SITE + "/update?v=1.7", opens(n).getDataString());
    }
}
