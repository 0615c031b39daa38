package com.zalvetec.sgonline.fragments;

import android.view.View;

/**
 * Button click for the winners filter panel, routed by index to the matching handler.
 */
public final class WinnersClickListener implements View.OnClickListener {
    public final int index;
    public final WinnersFragment fragment;

    public WinnersClickListener(WinnersFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (index) {
            case 0:
                WinnersFragment.onFilterButtonClick(fragment, v);
                break;
            case 1:
                WinnersFragment.onApplyClick(fragment, v);
                break;
            case 2:
                WinnersFragment.onCancelClick(fragment, v);
                break;
            case 3:
                WinnersFragment.onDateFromClick(fragment, v);
                break;
            case 4:
                WinnersFragment.onDateToClick(fragment, v);
                break;
            // Every index outside 0–4 clears the date.
            default:
                WinnersFragment.onDateClearClick(fragment, v);
                break;
        }
    }
}
