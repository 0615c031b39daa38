/*
 * Routes two callback interfaces onto one GamesFragment: a claimed check-in status goes to
 * handleCheckinStatus and a header-strip play to playFromStrip, each passed through unchanged.
 */
package com.zalvetec.sgonline.fragments;

import com.zalvetec.sgonline.CheckinCard;
import com.zalvetec.sgonline.adapters.HomeHeaderAdapter;
import com.zalvetec.sgonline.api.response.CheckinStatus;

public final class GamesCallbackBridge implements HomeHeaderAdapter.OnPlay, CheckinCard.Listener{
    public final GamesFragment fragment;

    public GamesCallbackBridge(GamesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClaimed(CheckinStatus status) {
        fragment.handleCheckinStatus(status);
    }

    @Override
    public void play(HomeHeaderAdapter.Entry entry) {
        fragment.playFromStrip(entry);
    }
}
