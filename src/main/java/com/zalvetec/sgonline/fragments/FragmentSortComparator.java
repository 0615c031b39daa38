/*
 * Hands two String[] rows to a per-screen comparison chosen by kind, so one raw Comparator class
 * serves several lists: kind 0 uses BidHistoryFragment, 1 TransactionsFragment, and any other
 * value WinnersFragment.
 */
package com.zalvetec.sgonline.fragments;

import androidx.fragment.app.Fragment;

import java.util.Comparator;

public final class FragmentSortComparator implements Comparator{
    public final Fragment fragment;
    public final int kind;

    public FragmentSortComparator(int kind, Fragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        // Casts happen at each compare call, so a fragment that doesn't match its kind throws
        // ClassCastException only once sorting starts.
        switch (kind) {
            case 0:
                return BidHistoryFragment.compareRows((BidHistoryFragment) fragment, (String[]) o1, (String[]) o2);
            case 1:
                return TransactionsFragment.compareRows((TransactionsFragment) fragment, (String[]) o1, (String[]) o2);
            default:
                return ((WinnersFragment) fragment).compareByAmount((String[]) o1, (String[]) o2);
        }
    }
}
