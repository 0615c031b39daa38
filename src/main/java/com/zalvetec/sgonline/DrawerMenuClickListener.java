/*
 * Lets one listener class serve several activities: kind picks both the handler and the type
 * target is cast to, so each kind must be paired with a SetGamePoint, DrawerActivity or
 * PlayGamesActivity as the switch expects.
 */
package com.zalvetec.sgonline;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/** Click listener shared by several activities; {@code kind} selects which activity's handler runs. */
public final class DrawerMenuClickListener implements View.OnClickListener {
    public final int kind;
    public final AppCompatActivity target;
    public DrawerMenuClickListener(AppCompatActivity target, int kind) { this.kind = kind; this.target = target; }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: ((SetGamePoint) target).clearClicked(v); return;
            case 1: ((DrawerActivity) target).onNavigationClick(v); return;
            // Goes through the back-pressed dispatcher so registered back callbacks get their
            // turn; needs no cast.
            case 2: target.getOnBackPressedDispatcher().onBackPressed(); return;
            case 3: ((PlayGamesActivity) target).onBackClicked(v); return;
            default: ((SetGamePoint) target).backToBetGrid(); return; }
    }
}
