/*
 * Binds a chip's text to a WinnersFragment handler so one class serves three chip groups. Index 0
 * calls the game handler and 1 the sort handler; any other value calls the type handler. Each
 * receives the stored text and the clicked view.
 */
package com.zalvetec.sgonline.fragments;

import android.view.View;

public final class WinnersTextClickListener implements View.OnClickListener {
    public final int index;
    public final WinnersFragment fragment;
    public final String text;

    public WinnersTextClickListener(WinnersFragment fragment, String text, int index) {
        this.index = index;
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public final void onClick(View v) {
        switch (index) {
            case 0:
                fragment.onGameChipClick(text, v);
                break;
            case 1:
                fragment.onSortChipClick(text, v);
                break;
            default:
                fragment.onTypeChipClick(text, v);
                break;
        }
    }
}
