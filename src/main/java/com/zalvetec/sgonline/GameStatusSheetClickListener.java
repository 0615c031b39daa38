/*
 * Carries a bottom sheet dialog and a Runnable into GameStatusSheet's static button handlers, each
 * receiving the dialog, the action and the clicked view; kind picks primary, secondary, close or
 * dismiss, with kinds from 3 up and negative kinds going to dismiss.
 */
package com.zalvetec.sgonline;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** Click listener for {@link GameStatusSheet} buttons; {@code kind} selects the handler. */
public final class GameStatusSheetClickListener implements View.OnClickListener {
    public final int kind;
    public final BottomSheetDialog dialog;
    public final Runnable action;
    public GameStatusSheetClickListener(BottomSheetDialog dialog, Runnable action, int kind) { this.kind = kind; this.dialog = dialog; this.action = action; }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: GameStatusSheet.onPrimaryClick(dialog, action, v); return;
            case 1: GameStatusSheet.onSecondaryClick(dialog, action, v); return;
            case 2: GameStatusSheet.onCloseClick(dialog, action, v); return;
            default: GameStatusSheet.onDismissClick(dialog, action, v); return; }
    }
}
