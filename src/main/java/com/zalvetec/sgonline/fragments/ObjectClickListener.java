/*
 * Dispatches a click by the index fixed at construction, casting target to what that branch needs:
 * a wallet panel, a dialog array, a single Dialog, an AlertDialog to dismiss, or, for any other
 * index, the withdraw screen. A mismatched pair throws ClassCastException on click.
 */
package com.zalvetec.sgonline.fragments;

import android.app.Dialog;
import android.view.View;

public final class ObjectClickListener implements View.OnClickListener {
    public final int index;
    public final Object target;

    public ObjectClickListener(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (index) {
            case 0:
                ((WalletActivityPanel) target).openPassbook(null);
                break;
            case 1:
                AddMoneyFragment.onDialogClick((Dialog[]) target, v);
                break;
            case 2:
                BankFragment.onDialogClick((Dialog) target, v);
                break;
            case 3:
                ((androidx.appcompat.app.AlertDialog) target).dismiss();
                break;
            default:
                ((WithdrawMoneyFragment) target).onSubmitClick(v);
                break;
        }
    }
}
