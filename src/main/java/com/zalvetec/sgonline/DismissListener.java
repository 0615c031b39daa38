package com.zalvetec.sgonline;

import android.content.DialogInterface;

/** Dismiss listener for the festival popup and the result dialog, selected by {@code kind}. */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;
    public DismissListener(int kind, Object target) { this.kind = kind; this.target = target; }
    /**
     * Kind 0 expects a ConfettiView target, anything else a ResultDialog; a mismatch throws on
     * dismiss.
     */
    @Override public final void onDismiss(DialogInterface d) {
        switch (kind) {
            case 0: FestivalPopup.stopConfetti((ConfettiView) target, d); return;
            default: ResultDialog.invokeDismiss((ResultDialog) target, d); return; }
    }
}
