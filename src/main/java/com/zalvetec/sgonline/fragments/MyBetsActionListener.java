package com.zalvetec.sgonline.fragments;

import android.view.View;

/**
 * A single listener class serves several MyBetsFragment buttons, and action selects the handler.
 * Codes 0 to 4 map to the cases below; any other value runs onEmptyHomeClick.
 */
public final class MyBetsActionListener implements View.OnClickListener {
    public final int action;
    public final MyBetsFragment fragment;

    public MyBetsActionListener(MyBetsFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                MyBetsFragment.onOpenTabClick(fragment, view);
                return;
            case 1:
                MyBetsFragment.onSettledTabClick(fragment, view);
                return;
            case 2:
                MyBetsFragment.onAllHistoryClick(fragment, view);
                return;
            case 3:
                MyBetsFragment.onRangeChipClick(fragment, view);
                return;
            case 4:
                MyBetsFragment.onRetryClick(fragment, view);
                return;
            default:
                MyBetsFragment.onEmptyHomeClick(fragment, view);
                return;
        }
    }
}
