/*
 * Passes each wallet event to a static handler picked by kind: 0 goes to
 * AddMoneyFragment.handleWalletEvent, any other value to TransactionsFragment.handleWalletEvent,
 * with the fragment cast to that type first.
 */
package com.zalvetec.sgonline.fragments;

import androidx.fragment.app.Fragment;

import com.zalvetec.sgonline.WalletBus;

public final class WalletEventForwarder implements WalletBus.Listener{
    public final Fragment fragment;
    public final int kind;

    public WalletEventForwarder(int kind, Fragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onWalletEvent(WalletBus.Event event) {
        switch (kind) {
            case 0:
                AddMoneyFragment.handleWalletEvent((AddMoneyFragment) fragment, event);
                return;
            default:
                TransactionsFragment.handleWalletEvent((TransactionsFragment) fragment, event);
                return;
        }
    }
}
