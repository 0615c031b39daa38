/*
 * Dispatches SetGamePoint button clicks by kind: back to the bet grid, clear, add bid, submit
 * bids, even and odd, with kinds from 5 up and negative kinds picking odd. Only the back action
 * ignores the clicked view.
 */
package com.zalvetec.sgonline;

import android.view.View;

/** Click listener for {@link SetGamePoint} views; {@code kind} selects the handler. */
public final class SetGamePointClickListener implements View.OnClickListener {
    public final int kind;
    public final SetGamePoint point;
    public SetGamePointClickListener(SetGamePoint point, int kind) { this.kind = kind; this.point = point; }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: point.backToBetGrid(); return;
            case 1: point.clearClicked(v); return;
            case 2: point.addBid(v); return;
            case 3: point.submitBids(v); return;
            case 4: point.evenChoice(v); return;
            default: point.oddChoice(v); return; }
    }
}
