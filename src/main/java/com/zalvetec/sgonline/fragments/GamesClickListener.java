/*
 * One click listener class serves five GamesFragment buttons, and kind picks the handler that
 * receives the tapped view. Kinds 0 to 3 map to add points, withdraw, starline and jackpot, and
 * any other value, negatives included, falls to the chat handler.
 */
package com.zalvetec.sgonline.fragments;

import android.view.View;

public final class GamesClickListener implements View.OnClickListener {
    public final GamesFragment fragment;
    public final int kind;

    public GamesClickListener(GamesFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                fragment.handleAddPointsTap(view);
                return;
            case 1:
                fragment.handleWithdrawTap(view);
                return;
            case 2:
                fragment.handleStarlineTap(view);
                return;
            case 3:
                fragment.handleJackpotTap(view);
                return;
            default:
                fragment.handleChatTap(view);
                return;
        }
    }
}
