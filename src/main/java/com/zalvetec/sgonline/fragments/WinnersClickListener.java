/*
 * Forwards a click, with the clicked view, to one of the filter handlers on WinnersFragment,
 * chosen by the index given at construction. Indices 0 to 4 pick filter button, apply, cancel,
 * date from and date to; every other value clears the dates.
 */
package com.zalvetec.sgonline.fragments;

import android.view.View;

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
                fragment.onFilterButtonClick(v);
                break;
            case 1:
                fragment.onApplyClick(v);
                break;
            case 2:
                fragment.onCancelClick(v);
                break;
            case 3:
                fragment.onDateFromClick(v);
                break;
            case 4:
                fragment.onDateToClick(v);
                break;
            default:
                fragment.onDateClearClick(v);
                break;
        }
    }
}
