package com.zalvetec.sgonline;

import android.view.View;

/** Click listener for {@link SetGamePoint} views; {@code kind} selects the handler. */
public final class SetGamePointClickListener implements View.OnClickListener {
    public final int kind;
    public final SetGamePoint point;
    public SetGamePointClickListener(SetGamePoint point, int kind) { this.kind = kind; this.point = point; }
    /**
     * Kinds 0 to 4 pick fixed handlers; every other value, negative included, runs the odd-choice
     * handler with the clicked view.
     */
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: SetGamePoint.onBackToGridClicked(point, v); return;
            case 1: SetGamePoint.onClearClicked(point, v); return;
            case 2: SetGamePoint.onAddBidClicked(point, v); return;
            case 3: SetGamePoint.onSubmitClicked(point, v); return;
            case 4: SetGamePoint.onEvenChoiceClicked(point, v); return;
            default: SetGamePoint.onOddChoiceClicked(point, v); return; }
    }
}
