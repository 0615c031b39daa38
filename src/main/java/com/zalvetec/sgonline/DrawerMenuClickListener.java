package com.zalvetec.sgonline;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/** Click listener shared by several activities; {@code kind} selects which activity's handler runs. */
public final class DrawerMenuClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Typed as AppCompatActivity so one listener class serves several screens; each handler
     * receives it as that type.
     */
    public final AppCompatActivity target;
    public DrawerMenuClickListener(AppCompatActivity target, int kind) { this.kind = kind; this.target = target; }
    /**
     * Unknown kinds fall through to SetGamePoint.onBackClicked.
     */
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: SetGamePoint.InputWatcher.onBackClicked(target, v); return;
            case 1: DrawerActivity.onBackClicked(target, v); return;
            case 2: Login.onBackClicked(target, v); return;
            case 3: PlayGamesActivity.onBackClicked(target, v); return;
            default: SetGamePoint.onBackClicked(target, v); return; }
    }
}
