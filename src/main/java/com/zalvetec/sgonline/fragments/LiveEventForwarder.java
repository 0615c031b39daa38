/*
 * Relays each live event to the live listener of one of four fragment types picked by kind: 0
 * games, 1 market charts, 2 my bets, any other value wallet.
 */
package com.zalvetec.sgonline.fragments;

import androidx.fragment.app.Fragment;

import com.zalvetec.sgonline.LiveEvents;

public final class LiveEventForwarder implements LiveEvents.Listener {
    public final Fragment fragment;
    public final int kind;

    public LiveEventForwarder(int kind, Fragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onLiveEvent(LiveEvents.Event event) {
        // The cast runs per event, so a kind and fragment mismatch throws ClassCastException only
        // when an event arrives, not at construction.
        switch (kind) {
            case 0:
                ((GamesFragment) fragment).live.onLiveEvent(event);
                return;
            case 1:
                ((MarketChartsFragment) fragment).live.onLiveEvent(event);
                return;
            case 2:
                ((MyBetsFragment) fragment).live.onLiveEvent(event);
                return;
            default:
                ((WalletFragment) fragment).live.onLiveEvent(event);
                return;
        }
    }
}
