/*
 * Runs a static view action later, on the view given at construction. Kind 0 calls
 * AdapterMyBets.resetWinScale, and any other value calls AdapterTransactions.breatheNow.
 */
package com.zalvetec.sgonline.adapters;

import android.view.View;

/** Runnable dispatching a view action by kind. */
public final class ViewActionRunnable implements Runnable {
    public final int kind;
    public final View view;

    public ViewActionRunnable(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                AdapterMyBets.resetWinScale(view);
                break;
            default:
                AdapterTransactions.breatheNow(view);
        }
    }
}
