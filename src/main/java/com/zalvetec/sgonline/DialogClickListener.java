/*
 * Serves two dialog buttons from one listener. With id 0 it confirms a bet on a SetGamePoint;
 * otherwise it runs the retry handler on a SplashActivity. The activity and callback fields are
 * cast at click time, so each id must be paired with the matching activity subclass and an
 * AlertDialog or a Button.
 */
package com.zalvetec.sgonline;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class DialogClickListener implements View.OnClickListener {
    public final int id;
    public final ShreeActivity activity;
    /**
     * Declared as KeyEvent.Callback because both Dialog and View implement that interface, so one
     * field can hold either the AlertDialog or the Button.
     */
    public final KeyEvent.Callback callback;
    public final View view;
    public final TextView label;

    public DialogClickListener(ShreeActivity activity, View view, TextView label, KeyEvent.Callback callback, int id) {
        this.id = id;
        this.activity = activity;
        this.view = view;
        this.label = label;
        this.callback = callback;
    }

    @Override
    public final void onClick(View clicked) {
        switch (this.id) {
            case 0:
                ((SetGamePoint) this.activity).confirmBet(this.view, this.label, (AlertDialog) this.callback, clicked);
                return;
            default:
                SplashActivity.onRetryClick((SplashActivity) this.activity, this.view, this.label, (Button) this.callback, clicked);
                return;
        }
    }
}
