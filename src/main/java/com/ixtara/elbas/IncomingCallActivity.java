/*
 * Shows a call screen, built in code, that appears over the lock screen. It loops the ringtone and
 * vibrates until one of four exits: Decline, Answer, a matching ACTION_STOP broadcast, or a 60 s
 * timer. The done flag makes the exit run once, even though finishCall calls CallNotifier.stop,
 * whose broadcast comes back to this activity's own receiver. onDestroy releases the player,
 * cancels vibration and the timer, and unregisters the receiver, whichever way the screen closed.
 */
package com.ixtara.elbas;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** In-app incoming call screen: shows the caller, rings + vibrates until answered/declined/cancelled. */
public class IncomingCallActivity extends Activity {
    private final Handler h = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Vibrator vib;
    private String token;

    /**
     * Broadcasts for another token are ignored, so cancelling a different call leaves this screen
     * open.
     */
    private final BroadcastReceiver stopper = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (token != null && token.equals(i.getStringExtra("token"))) finishCall();
        }
    };
    /**
     * Set by finishCall and by Answer before they call CallNotifier.stop. The echoed ACTION_STOP
     * reaching stopper then returns early.
     */
    private boolean done = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // From API 27 the activity methods are used; older versions get the equivalent window
        // flags and also dismiss the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        token = getIntent().getStringExtra("token");
        String caller = getIntent().getStringExtra("caller");
        String business = getIntent().getStringExtra("business");

        setContentView(build(caller == null ? "ELBAS" : caller, business == null ? "" : business));

        IntentFilter f = new IntentFilter(CallNotifier.ACTION_STOP);
        // From Android 13 a runtime receiver must declare whether it is exported. NOT_EXPORTED is
        // enough because CallNotifier.stop sends the broadcast to this package only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(stopper, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(stopper, f);

        startRinging();
        // If the timer fires first, finishCall closes the screen. onDestroy removes the timer, so
        // it never fires after the activity is gone.
        h.postDelayed(this::finishCall, 60000); // auto-close after 60s
    }

    private View build(String caller, String business) {
        // Each dp size is rounded to whole px: density 2.625 makes the 150 dp avatar 394 px.
        float den = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF1E8A47, 0xFF0E2416}));
        root.setPadding(Math.round(24 * den), Math.round(90 * den), Math.round(24 * den), Math.round(60 * den));

        TextView label = text("📞  ELBAS · Incoming call", 15, 0xCCFFFFFF, false);
        root.addView(label);

        // avatar with an animated "ringing" ring effect
        FrameLayout ava = new FrameLayout(this);
        int S = Math.round(150 * den);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(S, S);
        lp.topMargin = Math.round(40 * den); lp.bottomMargin = Math.round(28 * den);
        View ring = new View(this);
        GradientDrawable rg = new GradientDrawable();
        rg.setShape(GradientDrawable.OVAL);
        rg.setStroke(Math.round(3 * den), 0xAA7EE29B);
        ring.setBackground(rg);
        ava.addView(ring, new FrameLayout.LayoutParams(S, S));
        TextView initial = text("📞", 44, 0xFFFFFFFF, false);
        initial.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0xFF2FA35A);
        initial.setBackground(bg);
        int iS = Math.round(100 * den);
        ava.addView(initial, new FrameLayout.LayoutParams(iS, iS, Gravity.CENTER));
        root.addView(ava, lp);

        // Scales the outer ring from 80% to 125% around its centre, 900 ms each way, reversing
        // forever. The 100 dp inner circle is not animated.
        ScaleAnimation pulse = new ScaleAnimation(0.8f, 1.25f, 0.8f, 1.25f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(900); pulse.setRepeatMode(Animation.REVERSE); pulse.setRepeatCount(Animation.INFINITE);
        ring.startAnimation(pulse);

        root.addView(text(caller, 32, 0xFFFFFFFF, true));
        if (!business.isEmpty()) root.addView(text(business, 17, 0xCCFFFFFF, false));

        View spacer = new View(this);
        // Zero height with weight 1 takes all leftover vertical space, pushing the button row to
        // the bottom.
        root.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1f));

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.addView(button("✕", "Decline", 0xFFD7263D, v -> { Push.decline(this, token); finishCall(); }));
        View sp = new View(this);
        row.addView(sp, new LinearLayout.LayoutParams(Math.round(70 * den), 1));
        // Answer sets done and stops ringing itself instead of calling finishCall. It then opens
        // MainActivity at the call URL through CallNotifier.openCall.
        row.addView(button("📞", "Answer", 0xFF2FA35A, v -> {
            done = true; stopRinging(); CallNotifier.stop(this, token);
            CallNotifier.openCall(this, token); finish();
        }));
        root.addView(row);
        return root;
    }

    private TextView text(String t, int sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(t); tv.setTextSize(sp); tv.setTextColor(color); tv.setGravity(Gravity.CENTER);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    private View button(String symbol, String caption, int color, View.OnClickListener click) {
        float den = getResources().getDisplayMetrics().density;
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView b = text(symbol, 30, 0xFFFFFFFF, false);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        b.setBackground(g);
        b.setOnClickListener(click);
        b.setContentDescription(caption);
        int bs = Math.round(78 * den);
        col.addView(b, new LinearLayout.LayoutParams(bs, bs));
        TextView cap = text(caption, 15, 0xFFFFFFFF, true);
        cap.setPadding(0, Math.round(8 * den), 0, 0);
        col.addView(cap);
        return col;
    }

    private void startRinging() {
        try {
            Uri u = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            // The actual default is null when the user chose a silent ringtone, so the system's
            // default ringtone URI is used instead.
            if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(this, u);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception ignored) {}
        // If the player could not be set up, the screen stays silent, but vibration still starts.
        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Timings alternate off and on: 0 off, 800 on, 500 off, 800 on, 500 off. Repeat index 0
        // loops the whole pattern until cancel.
        long[] pat = {0, 800, 500, 800, 500};
        if (vib != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vib.vibrate(VibrationEffect.createWaveform(pat, 0));
            else vib.vibrate(pat, 0);
        }
    }

    private void stopRinging() {
        // Nulling player makes a second call (finishCall, then onDestroy) skip the stop and
        // release.
        try { if (player != null) { player.stop(); player.release(); player = null; } } catch (Exception ignored) {}
        if (vib != null) vib.cancel();
    }

    private void finishCall() {
        if (done) return;
        done = true;
        stopRinging(); CallNotifier.stop(this, token); finish();
    }

    @Override protected void onDestroy() {
        stopRinging(); h.removeCallbacksAndMessages(null);
        try { unregisterReceiver(stopper); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override public void onBackPressed() { /* force an explicit answer/decline */ }
}
