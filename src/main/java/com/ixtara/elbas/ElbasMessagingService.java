/*
 * Routes FCM data messages by their "type" field. "update" and "msg" go straight to their
 * notifiers without a token. "call" and "cancel" need a valid token and then ring or stop the call
 * alert. New FCM tokens are handed to Push.saveToken.
 */
package com.ixtara.elbas;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Receives FCM; messages/calls arrive as data-only (the app shows them). */
public class ElbasMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Push.saveToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String type = d.get("type");
        if ("update".equals(type)) {
            // Update available → native notification
            UpdateNotifier.show(this, d.get("version"), d.get("title"), d.get("text"));
            return;
        }
        if ("msg".equals(type)) {
            MsgNotifier.show(this, d.get("thread"), d.get("title"), d.get("sender"),
                    d.get("text"), d.get("id"), d.get("group"));
            return;
        }
        String token = d.get("token");
        // matches must cover the whole string: exactly 32 lowercase hex characters. An uppercase
        // or 31-character token is dropped silently, and so is any unknown type.
        if (token == null || !token.matches("[a-f0-9]{32}")) return;
        if ("call".equals(type)) {
            CallNotifier.ring(this, token, d.get("caller"), d.get("business"));
        } else if ("cancel".equals(type)) {
            CallNotifier.stop(this, token);
        }
    }
}
