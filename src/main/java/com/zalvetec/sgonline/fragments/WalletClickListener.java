/*
 * Maps a fixed index to one wallet navigation destination and passes it to WalletFragment.go on
 * click. Indices 0 to 4 choose passbook, transaction, bank, winners and add points in that order.
 * Any other index, negative ones included, goes to withdraw points. The constructor takes the
 * fragment before the index.
 */
package com.zalvetec.sgonline.fragments;

import android.view.View;

import com.zalvetec.sgonline.R;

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
                walletFragment.go(R.id.nav_passbook);
                break;
            case 1:
                walletFragment.go(R.id.nav_transaction);
                break;
            case 2:
                walletFragment.go(R.id.nav_bank);
                break;
            case 3:
                walletFragment.go(R.id.nav_winners);
                break;
            case 4:
                walletFragment.go(R.id.nav_addpoints);
                break;
            default:
                walletFragment.go(R.id.nav_withdrawpoints);
                break;
        }
    }
}
