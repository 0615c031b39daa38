package com.zalvetec.sgonline.fragments;

import android.view.View;

/**
 * A single listener class serves several MyBetsFragment buttons, and action selects the handler.
 * Codes 0 to 4 map to the cases below; any other value runs goHome.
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
                fragment.selectTab(false, true);
                return;
            case 1:
                fragment.selectTab(true, true);
                return;
            case 2:
                fragment.openHistoryAll(view);
                return;
            case 3:
                fragment.showRangeMenu(view);
                return;
            case 4:
                fragment.retryFromEmpty(view);
                return;
            default:
                fragment.goHome(view);
                return;
        }
    }
}
