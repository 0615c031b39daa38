package com.zalvetec.sgonline.fragments;

import android.widget.Button;

/**
 * Runs one deferred action picked by kind. Kinds 0 to 4 are fixed, and any other value runs
 * GamesFragment.refreshChatConfig. The target must be the type its case casts to, or run throws
 * ClassCastException.
 */
public final class FragmentActionRunner implements Runnable{
    public final Object target;
    public final int kind;

    public FragmentActionRunner(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AddMoneyFragment.WebAppInterface.runPendingAction((AddMoneyFragment.WebAppInterface) target);
                return;
            case 1:
                AddMoneyFragment.WebAppInterfacep.runPendingAction((AddMoneyFragment.WebAppInterfacep) target);
                return;
            case 2:
                BankFragment$8.updateButton((Button) target);
                return;
            case 3:
                WalletActivityPanel$3.invokeHideLottie((WalletActivityPanel$3) target);
                return;
            case 4:
                WithdrawMoneyFragment$8.openTransactionScreen((WithdrawMoneyFragment$8) target);
                return;
            default:
                GamesFragment.refreshChatConfig((GamesFragment) target);
                return;
        }
    }
}
