/*
 * Runs one of three fragment callbacks when posted: kind 0 calls AddMoneyFragment.checkOrder with
 * a string, kind 1 hands a list of cached rows to a GamesFragment, and any other kind hands it a
 * cached games string. The target and arg are cast only in run, so they must match the kind.
 */
package com.zalvetec.sgonline.fragments;

import androidx.fragment.app.Fragment;

import java.util.List;

/** Runnable that forwards to a fragment callback, chosen by kind. */
public final class SwitchRunnable implements Runnable {
    public final int kind;
    public final Fragment target;
    public final Object arg;

    public SwitchRunnable(Fragment target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AddMoneyFragment.checkOrder((AddMoneyFragment) target, (String) arg);
                break;
            case 1:
                ((GamesFragment) target).handleCachedRows((List) arg);
                break;
            default:
                ((GamesFragment) target).handleCachedGames((String) arg);
                break;
        }
    }
}
