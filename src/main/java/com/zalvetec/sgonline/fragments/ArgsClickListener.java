/*
 * Routes clicks to several screens from one listener class. The index fixed at construction picks
 * a branch in onClick, which casts target and extra to the types that branch expects and calls
 * into that screen. The caller must pair each index with matching objects, or the cast throws
 * ClassCastException on click. Any index outside 0 to 4 falls to the profile branch.
 */
package com.zalvetec.sgonline.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvetec.sgonline.DrawerActivity;
import com.zalvetec.sgonline.Haptics;

public final class ArgsClickListener implements View.OnClickListener {
    public final int index;
    public final Object target;
    public final Object extra;

    public ArgsClickListener(int index, Object target, Object extra) {
        this.index = index;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        switch (index) {
            case 0:
                Haptics.tick(v);
                // instanceof is false for a null activity, so a detached host just ticks and opens
                // nothing.
                if (((WalletActivityPanel) target).host.getActivity() instanceof DrawerActivity)
                    ((DrawerActivity) ((WalletActivityPanel) target).host.getActivity()).openAddMoney((String) extra);
                break;
            case 1:
                AddMoneyFragment.onDialogButtonClick((Dialog[]) target, (Button) extra, v);
                break;
            case 2:
                BankFragment.onFieldsClick((BankFragment) target, (EditText[]) extra, v);
                break;
            case 3:
                BankFragment.onTextClick((BankFragment) target, (TextView) extra, v);
                break;
            case 4:
                ((MyBetsFragment) target).selectFamily((String) extra, v);
                break;
            default:
                ((ProfileFragment) target).go(((int[]) extra)[0]);
                break;
        }
    }
}
