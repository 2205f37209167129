package com.ixtara.elbas;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.net.URL;

/** Tells the ELBAS server at BuildConfig.SITE this device's FCM token and the calls declined here. */
public final class Push {
    private static final String PREFS = "push";

    private Push() {}

    /** On every start: sends the saved token again, as the server may have lost it or the user signed in since. */
    public static void start(Context ctx) {
        String token = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
        if (token != null) post("/push/token?t=" + Uri.encode(token));
    }

    public static void saveToken(Context ctx, String token) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", token).apply();
        start(ctx);
    }

    public static void decline(Context ctx, String callToken) {
        post("/calls/decline?t=" + Uri.encode(callToken));
    }

    /** POSTs off the main thread with the web app's session cookie; a failure is dropped. */
    private static void post(String path) {
        String cookie = CookieManager.getInstance().getCookie(BuildConfig.SITE);
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.SITE + path).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                c.getOutputStream().close();
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) {
                // The next start sends the token again.
            }
        }).start();
    }
}
