package com.ixtara.elbas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** A message push: one notification a thread; tapping it opens that conversation in MainActivity. */
public final class MsgNotifier {
    static final int NOTIF_ID = 4748;

    private MsgNotifier() {}

    /**
     * Any field may be missing: no sender shows "ELBAS", no title shows the sender. In a group the
     * text names its sender. The thread is the notification's tag, so a newer message of the same
     * thread replaces it.
     */
    public static void show(Context ctx, String thread, String title, String sender, String text,
                            String id, String group) {
        if (sender == null || sender.isEmpty()) sender = "ELBAS";
        if (title == null || title.isEmpty()) title = sender;
        if (text == null) text = "";
        if (group != null && !group.isEmpty()) text = sender + ": " + text;

        Uri.Builder page = Uri.parse(BuildConfig.SITE + "/messages").buildUpon();
        if (thread != null) page.appendQueryParameter("t", thread);
        if (id != null) page.appendQueryParameter("m", id);
        Intent i = new Intent(ctx, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(page.build())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One request code a thread keeps each thread's PendingIntent apart.
        PendingIntent open = PendingIntent.getActivity(ctx, thread == null ? 0 : thread.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, ElbasApp.CH_MSGS)
                : new Notification.Builder(ctx);
        b.setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(open);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_HIGH);
            b.setVibrate(new long[]{0, 200, 120, 200});
        }
        ctx.getSystemService(NotificationManager.class).notify(thread, NOTIF_ID, b.build());
    }
}
