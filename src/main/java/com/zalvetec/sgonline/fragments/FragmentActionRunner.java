package com.zalvetec.sgonline.fragments;

import android.view.View;
import android.widget.Button;

import com.zalvetec.sgonline.DrawerActivity;
import com.zalvetec.sgonline.R;

/**
 * Runs one deferred action picked by kind. Kinds 0 to 4 are fixed, and any other value runs
 * GamesFragment.loadChatConfig. The target must be the type its case casts to, or run throws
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
                BankFragment.updateButton((Button) target);
                return;
            case 3:
                ((WalletActivityPanel) target).wdLottie.setVisibility(View.GONE);
                return;
            case 4:
                if (((WithdrawMoneyFragment) target).getActivity() instanceof DrawerActivity)
                    ((DrawerActivity) ((WithdrawMoneyFragment) target).getActivity()).displaySelectedScreen(R.id.nav_transaction);
                return;
            default:
                ((GamesFragment) target).loadChatConfig();
                return;
        }
    }
}
