package com.zalvetec.sgonline.fragments;

import android.view.View;

/**
 * Click handler for GamesFragment. Kind 0 is add points, 1 withdraw, 2 starline, 3 jackpot, and
 * any other value chat.
 */
public final class GamesClickListener implements View.OnClickListener {
    public final GamesFragment fragment;
    public final int kind;

    /**
     * This constructor takes (fragment, kind), the reverse order of the other forwarders.
     */
    public GamesClickListener(GamesFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                GamesFragment.onAddPointsClick(fragment, view);
                return;
            case 1:
                GamesFragment.onWithdrawClick(fragment, view);
                return;
            case 2:
                GamesFragment.onStarlineClick(fragment, view);
                return;
            case 3:
                GamesFragment.onJackpotClick(fragment, view);
                return;
            default:
                GamesFragment.onChatClick(fragment, view);
                return;
        }
    }
}
