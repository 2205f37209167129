package com.ixtara.elbas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Robolectric plays the phone. It opens MainActivity from the launcher, then does
 * what FCM and the user do, the steps of -Dsteps separated by ';':
 * "token T", "push k=v,k=v,...", "decline" or "answer" on the call screen, "notification-decline" or
 * "notification-answer" on the call notification. After each it prints the notifications that show
 * and the activities that opened. Run: mvn -q test -Dtest=Start -Dsteps='...' (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private IncomingCallActivity call;

    @Test
    public void run() throws Exception {
        System.out.println("> launcher");
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show();
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] s = step.trim().split(" ", 2);
            if (s[0].isEmpty()) continue;
            System.out.println("> " + step.trim());
            switch (s[0]) {
                case "token": Robolectric.buildService(ElbasMessagingService.class).create().get().onNewToken(s[1]); break;
                case "push": Site.push(s[1].split("[,=]")); break;
                case "decline": case "answer": Site.tap(call, s[0].equals("decline") ? "Decline" : "Answer"); break;
                case "notification-decline": case "notification-answer":
                    shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CallNotifier.NOTIF_ID)
                            .extras.getParcelable(s[0].endsWith("decline") ? Notification.EXTRA_DECLINE_INTENT
                                    : Notification.EXTRA_ANSWER_INTENT, PendingIntent.class).send(); break;
                default: System.out.println("unknown step: " + s[0]);
            }
            show();
        }
        Thread.sleep(1000); // lets the app's requests reach the server before the phone goes
    }

    /** Starts the activities that the app opened, as the phone does, and prints what shows. */
    private void show() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            String what = i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
            System.out.println("  opened " + what + " " + i.getDataString());
            if (what.equals(MainActivity.class.getName())) {
                MainActivity m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
                System.out.println("  page " + shadowOf(m.web).getLastLoadedUrl());
            } else if (what.equals(IncomingCallActivity.class.getName())) {
                call = Robolectric.buildActivity(IncomingCallActivity.class, i).setup().get();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (call != null) System.out.println("  call screen " + (call.isFinishing() ? "closed" : "open"));
        for (StatusBarNotification sb : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = sb.getNotification();
            System.out.println("  notification " + sb.getId() + " " + n.getChannelId() + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
