/*
 * Maps a click on a DrawerActivity view to one of its instance handlers by kind: navigation,
 * wallet, profile button and notice header receive the view, while support and logout take none.
 */
package com.zalvetec.sgonline;

import android.view.View;

/** Click listener for {@link DrawerActivity} views; {@code kind} selects the handler. */
public final class DrawerClickListener implements View.OnClickListener {
    public final int kind;
    public final DrawerActivity activity;
    public DrawerClickListener(DrawerActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: activity.onNavigationClick(v); return;
            case 1: activity.onWalletClick(v); return;
            case 2: activity.onProfileBtnClick(v); return;
            case 3: activity.onNoticeHeaderClick(v); return;
            case 4: activity.openSupport(); return;
            // Kinds from 5 up, and negative kinds, log out.
            default: activity.logout(); return; }
    }
}
