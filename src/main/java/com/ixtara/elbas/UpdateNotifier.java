package com.ixtara.elbas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** An update push: one notification; tapping it opens the page where the new version is got. */
public final class UpdateNotifier {
    static final int NOTIF_ID = 4749;

    private UpdateNotifier() {}

    /** No title shows "ELBAS"; no text shows a line naming the version. */
    public static void show(Context ctx, String version, String title, String text) {
        if (title == null || title.isEmpty()) title = "ELBAS";
        if (text == null || text.isEmpty()) {
            text = version == null || version.isEmpty()
                    ? "A new version of ELBAS is ready" : "ELBAS " + version + " is ready";
        }
        Uri.Builder page = Uri.parse(BuildConfig.SITE + "/update").buildUpon();
        if (version != null) page.appendQueryParameter("v", version);
        Intent i = new Intent(Intent.ACTION_VIEW, page.build()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent open = PendingIntent.getActivity(ctx, 4, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, ElbasApp.CH_UPDATES)
                : new Notification.Builder(ctx);
        b.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(open);
        ctx.getSystemService(NotificationManager.class).notify(NOTIF_ID, b.build());
    }
}
