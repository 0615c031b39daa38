package com.zalvetec.sgonline.fragments;

import android.view.View;

/**
 * One listener type for all wallet shortcuts. The index chooses the screen to open, so the same
 * fragment can back every button.
 */
public final class WalletClickListener implements View.OnClickListener {
    public final int index;
    public final WalletFragment walletFragment;

    public WalletClickListener(WalletFragment walletFragment, int index) {
        this.index = index;
        this.walletFragment = walletFragment;
    }

    @Override
    public final void onClick(View v) {
        switch (index) {
            case 0:
                WalletFragment.openPassbook(walletFragment, v);
                break;
            case 1:
                WalletFragment.openTransaction(walletFragment, v);
                break;
            case 2:
                WalletFragment.openBank(walletFragment, v);
                break;
            case 3:
                WalletFragment.openWinners(walletFragment, v);
                break;
            case 4:
                WalletFragment.openAddPoints(walletFragment, v);
                break;
            // Every index outside 0–4 opens withdraw, not only 5.
            default:
                WalletFragment.openWithdrawPoints(walletFragment, v);
                break;
        }
    }
}
