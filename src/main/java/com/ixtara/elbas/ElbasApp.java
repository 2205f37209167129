/*
 * Runs at process start. On Android 8 and later it first creates three notification channels:
 * calls, at high importance with the ringtone sound and a long vibration, public on the lock
 * screen; messages, at high importance with the notification sound, lights and badge; and app
 * updates, at default importance. It then starts Push on every version.
 */
package com.ixtara.elbas;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

public class ElbasApp extends Application {
    public static final String CH_CALLS = "elbas_calls_v1";
    public static final String CH_MSGS = "elbas_msgs_v2";
    public static final String CH_UPDATES = "elbas_updates_v1";

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);

            // Android keeps a channel's sound and vibration once it exists, so re-creating it on
            // each launch leaves user-changed settings in place. Other settings need a new channel
            // id.
            NotificationChannel calls = new NotificationChannel(
                    CH_CALLS, "Calls", NotificationManager.IMPORTANCE_HIGH);
            calls.setDescription("Incoming ELBAS calls");
            calls.enableVibration(true);
            calls.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 800});
            calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            calls.setSound(ring, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            nm.createNotificationChannel(calls);

            NotificationChannel msgs = new NotificationChannel(
                    CH_MSGS, "Messages", NotificationManager.IMPORTANCE_HIGH);
            msgs.setDescription("Messages from friends and groups");
            msgs.enableVibration(true);
            msgs.setVibrationPattern(new long[]{0, 200, 120, 200});
            msgs.enableLights(true);
            msgs.setShowBadge(true);
            msgs.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            nm.createNotificationChannel(msgs);

            NotificationChannel updates = new NotificationChannel(
                    CH_UPDATES, "App updates", NotificationManager.IMPORTANCE_DEFAULT);
            updates.setDescription("A new version of ELBAS AI is ready");
            nm.createNotificationChannel(updates);

            // The deletion is wrapped so that a failure here can't stop Push.start below.
            try {
                nm.deleteNotificationChannel("elbas_msgs_v1");
            } catch (Exception e) {
            }
        }
        // Runs after the channels exist, so anything posted from here on finds its channel.
        Push.start(this);
    }
}
