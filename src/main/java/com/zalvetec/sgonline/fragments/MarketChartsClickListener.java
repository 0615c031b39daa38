/*
 * Switches the charts screen to one tab per click, with kind choosing which: 0 selects TAB_MAIN, 1
 * TAB_STAR, and any other value TAB_JACK. The clicked view is ignored, so only kind decides the
 * tab.
 */
package com.zalvetec.sgonline.fragments;

import android.view.View;

public final class MarketChartsClickListener implements View.OnClickListener {
    public final MarketChartsFragment fragment;
    public final int kind;

    public MarketChartsClickListener(MarketChartsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                fragment.selectTab(MarketChartsFragment.TAB_MAIN);
                return;
            case 1:
                fragment.selectTab(MarketChartsFragment.TAB_STAR);
                return;
            default:
                fragment.selectTab(MarketChartsFragment.TAB_JACK);
                return;
        }
    }
}
