/*
 * Handles taps on the call notification's Decline action. Any intent carrying a token clears the
 * ringing, but only the DECLINE action also reports the refusal through Push.decline.
 */
package com.ixtara.elbas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles Decline from the call notification (without opening the app). */
public class CallActionReceiver extends BroadcastReceiver {
    static final String DECLINE = "com.ixtara.elbas.DECLINE";
    static final String ANSWER = "com.ixtara.elbas.ANSWER";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String token = intent.getStringExtra("token");
        if (token == null) return;
        CallNotifier.stop(ctx, token);
        if (DECLINE.equals(intent.getAction())) {
            Push.decline(ctx, token);
        }
    }
}
