/*
 * Opens a chart through fragment.open with the two stored strings, a fixed "kg", and a chart type
 * picked by kind: 0 gives "jodi", any other value "panel".
 */
package com.zalvetec.sgonline.fragments;

import android.view.View;

public final class MarketChartsLinkClickListener implements View.OnClickListener {
    /**
     * Both strings reach open in their stored order on every click; the clicked view plays no
     * part.
     */
    public final String firstArg;
    public final String secondArg;
    public final MarketChartsFragment fragment;
    public final int kind;

    public MarketChartsLinkClickListener(MarketChartsFragment fragment, String firstArg, String secondArg, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                fragment.open(firstArg, secondArg, "kg", "jodi");
                return;
            }
            default: {
                fragment.open(firstArg, secondArg, "kg", "panel");
                return;
            }
        }
    }
}
