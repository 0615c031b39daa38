/*
 * Sends a click for a stored position to one of two receivers, held as a plain Object. Kind 0
 * needs an AdptGames target and calls onChartClick; any other kind needs a BankFragment and calls
 * its static onRowClick. A target of the wrong type fails with ClassCastException on click.
 */
package com.zalvetec.sgonline.adapters;

import android.view.View;

import com.zalvetec.sgonline.fragments.BankFragment;

/** Click listener with target/position */
public final class TargetClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final int position;

    public TargetClickListener(int position, int kind, Object target) {
        this.kind = kind; this.target = target; this.position = position;
    }

    @Override public void onClick(View v) {
        switch (kind) {
            case 0:
                ((AdptGames) target).onChartClick(position, v);
                break;
            default:
                BankFragment.onRowClick((BankFragment) target, position, v);
        }
    }
}
