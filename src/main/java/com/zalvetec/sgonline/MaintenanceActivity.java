package com.zalvetec.sgonline;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.google.firebase.messaging.FirebaseMessaging;

/** Full-screen maintenance/block notice. The app closes after a short countdown. A blocked device
 *  (?blocked) is also unsubscribed from its push topics and its FCM token deleted (awaited with a
 *  timeout); then the app's user data is cleared, with a finish+exit fallback. */
public class MaintenanceActivity extends ShreeActivity {
    private static final int SECONDS = 5;
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    private TextView tvCount;
    private int left = SECONDS;
    private boolean blocked = false;
    /**
     * Volatile because it is written from the Firebase completion callback and read in tick() on
     * the main thread.
     */
    volatile boolean fcmDone = false; // set once the token delete finished, failed or timed out

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back is swallowed, so the countdown is the only way out.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // swallow: the countdown owns the exit path
            }
        });
        setContentView(R.layout.activity_maintenance);
        String msg = getIntent().getStringExtra("message");
        if (msg == null || msg.trim().isEmpty())
            msg = "The app is under maintenance. Please try again in a little while.";
        ((TextView) findViewById(R.id.tv_maint_msg)).setText(msg);
        tvCount = findViewById(R.id.tv_maint_count);
        blocked = getIntent().getBooleanExtra("blocked", false);
        if (blocked) forgetNotifications();
        tick();
    }

    private void forgetNotifications() {
        try {
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            fm.unsubscribeFromTopic("noti");
            fm.unsubscribeFromTopic("all");
            // Topics "1" to "10" as well as the two named ones.
            for (int d = 1; d <= 10; d++) fm.unsubscribeFromTopic(String.valueOf(d));
            fm.deleteToken().addOnCompleteListener(task -> fcmDone = true);
        } catch (Exception ignored) {
            // Without this the countdown would wait for the whole 8s timeout.
            fcmDone = true; // no Firebase -> nothing to wait for, don't stall the close
        }
        // Don't wait for the token delete longer than this.
        handler.postDelayed(() -> fcmDone = true, 8000L);
    }

    @SuppressLint("SetTextI18n")
    private void tick() {
        tvCount.setText("Closing in " + left + (left == 1 ? " second" : " seconds") + "…");
        if (left <= 0) {
            if (blocked) {
                if (!fcmDone) { // still deleting the token — keep waiting
                    handler.postDelayed(this::tick, 500L);
                    return;
                }
                wipeAndClose();
            } else {
                finishAffinity();
                // The short delay lets finishAffinity() start before the process exits.
                handler.postDelayed(() -> System.exit(0), 150L);
            }
            return;
        }
        left--;
        handler.postDelayed(this::tick, 1000L);
    }

    private void wipeAndClose() {
        // Clear all app data; the system kills the process when this succeeds.
        try {
            final android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // On true the user data is already being cleared; falling through to finishAffinity()
            // would touch a dying UI.
            if (am != null && am.clearApplicationUserData()) return; // process is about to be killed — don't touch the UI
        } catch (Exception ignored) { }
        finishAffinity();
        handler.postDelayed(() -> System.exit(0), 150L); // fallback: just close
    }

    @Override
    public void onDestroy() {
        // Drops pending ticks and the token timeout so nothing runs after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
