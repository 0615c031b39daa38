package com.zalvetec.sgonline;

import android.app.Activity;
import android.content.Intent;

/**
 * Shows the "registration pending" result and then walks the player to the login screen.
 */
final class RegPending {
    private RegPending() {}

    /**
     * @param done one-element flag shared by the button and onDismiss so only one of them acts.
     */
    static void loginOnce(boolean[] done, Activity a) {
        // The button and onDismiss can both fire. The first one wins, and an activity that is
        // already finishing starts nothing.
        if (done[0] || a.isFinishing()) return;
        done[0] = true;
        a.startActivity(new Intent(a.getApplicationContext(), Login.class));
        a.finishAffinity();   // clear the back stack
    }

    /**
     * Show the registration result and route to Login on OK or on any dismiss.
     *
     * @param msg the server's message; falls back to {@link R.string#reg_pending_msg} when blank.
     */
    public static void showThenLogin(Activity a, CharSequence msg) {
        // The array is the mutable holder that both callbacks share through the lambda.
        boolean[] done = {false};
        Runnable go = () -> loginOnce(done, a);
        CharSequence message = (msg == null || msg.toString().trim().isEmpty())
                ? a.getString(R.string.reg_pending_msg) : msg;
        ResultDialog.pending(a)
                .title(a.getString(R.string.reg_pending_title))
                .message(message)
                .button(a.getString(R.string.reg_pending_ok), go)
                .onDismiss(go)   // any dismiss also lands on Login
                .show();
    }
}
