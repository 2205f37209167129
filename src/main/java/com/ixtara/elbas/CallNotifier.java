/*
 * Raises an incoming-call alert and tears it down. ring posts one ongoing notification under the
 * fixed NOTIF_ID. Its full-screen and tap targets open IncomingCallActivity, its Answer target
 * opens MainActivity through callIntent, and its Decline target goes to CallActionReceiver through
 * action; ring then also starts the call screen directly. stop cancels that notification and
 * broadcasts ACTION_STOP with the token inside the app package, so an open call screen can close
 * itself.
 */
package com.ixtara.elbas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Incoming call: full-screen notification (locked phone), heads-up + vibration, full-screen
 * call activity that rings until answered/declined/missed (stopped via broadcast). */
public final class CallNotifier {
    static final int NOTIF_ID = 4747;
    static final String ACTION_STOP = "com.ixtara.elbas.STOP_RING";

    private CallNotifier() {}

    /**
     * Because the id is fixed, a second ring replaces the first notification. The fixed request
     * codes (1, 2, 3) with FLAG_UPDATE_CURRENT make the pending intents carry the newest token's
     * extras.
     */
    public static void ring(Context ctx, String token, String caller, String business) {
        if (caller == null || caller.isEmpty()) caller = "ELBAS";
        if (business == null) business = "";

        // Open our own full-screen call screen (instead of relying only on the system CallStyle).
        Intent fs = new Intent(ctx, IncomingCallActivity.class)
                .putExtra("token", token).putExtra("caller", caller).putExtra("business", business)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        PendingIntent fullScreen = PendingIntent.getActivity(ctx, 1, fs,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(ctx, 2, callIntent(ctx, token),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent decline = action(ctx, CallActionReceiver.DECLINE, token, 3);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, ElbasApp.CH_CALLS)
                : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_call)
                .setContentTitle(caller)
                .setContentText(business.isEmpty() ? "Incoming ELBAS call" : business)
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(fullScreen, true)
                .setContentIntent(fullScreen)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        // Before Android 8 there are no channels, so priority and vibration are set on the
        // notification itself. From 8 on, the CH_CALLS channel supplies them and the 60 s timeout
        // becomes available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b.setTimeoutAfter(60000); // auto-remove if no action after 60s
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_MAX);
            b.setVibrate(new long[]{0, 800, 400, 800});
        }
        // CallStyle exists from Android 12 and needs a Person; it draws its own Decline and Answer
        // buttons from the two pending intents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Person person = new Person.Builder().setName(caller).setImportant(true).build();
            b.setStyle(Notification.CallStyle.forIncomingCall(person, decline, open));
        } else {
            // Before Android 12: plain Decline / Answer actions
            b.addAction(new Notification.Action.Builder(null, "Decline", decline).build());
            b.addAction(new Notification.Action.Builder(null, "Answer", open).build());
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The notification is posted before the direct start. If that start fails, for example
        // because a launch from the background is refused, the failure is swallowed and the
        // full-screen intent remains the way in.
        nm.notify(NOTIF_ID, b.build());

        // Launch the call screen right away as well.
        try { ctx.startActivity(fs); } catch (Exception ignored) {}
    }

    /**
     * Cancels whatever call notification is showing, regardless of token. The token only travels
     * in the broadcast, where IncomingCallActivity compares it with its own.
     */
    public static void stop(Context ctx, String token) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.cancel(NOTIF_ID);
        Intent i = new Intent(ACTION_STOP).setPackage(ctx.getPackageName()).putExtra("token", token);
        ctx.sendBroadcast(i);
    }

    static Intent callIntent(Context ctx, String token) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        // The token is appended as-is to the query, giving SITE + "/calls?t=<token>&go=1"; the
        // "answer" extra carries the same token.
        i.setData(Uri.parse(BuildConfig.SITE + "/calls?t=" + token + "&go=1"));
        i.putExtra("answer", token);
        // NEW_TASK lets a non-activity context start MainActivity, and CLEAR_TOP removes
        // activities above an existing MainActivity in its task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    static void openCall(Context ctx, String token) {
        ctx.startActivity(callIntent(ctx, token));
    }

    /**
     * The intent names the receiver class explicitly. The request code keeps this broadcast apart
     * from other pending intents with the same receiver.
     */
    static PendingIntent action(Context ctx, String action, String token, int code) {
        Intent i = new Intent(ctx, CallActionReceiver.class).setAction(action).putExtra("token", token);
        return PendingIntent.getBroadcast(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
