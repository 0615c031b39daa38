/*
 * Bundles the DrawerActivity shell callbacks into one object, forwarding window insets, a loaded
 * festival, tab reselection and item selection to activity methods. NavigationView and
 * NavigationBarView share the onNavigationItemSelected signature, so one method serves both.
 */
package com.zalvetec.sgonline;

import android.view.MenuItem;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.zalvetec.sgonline.api.response.Festival;

/** Forwards navigation, festival and insets callbacks to {@link DrawerActivity}; {@code kind} selects the item-selected handler. */
public final class DrawerNavListener implements FestivalPopup.Loaded, NavigationView.OnNavigationItemSelectedListener, NavigationBarView.OnItemSelectedListener, NavigationBarView.OnItemReselectedListener, OnApplyWindowInsetsListener {
    public final int kind;
    public final DrawerActivity activity;
    public DrawerNavListener(DrawerActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) { return activity.applyShellInsets(v, insets); }
    @Override public void on(Festival f) { activity.showFestival(f); }
    @Override public void onNavigationItemReselected(MenuItem it) { activity.onTabReselected(it); }
    /**
     * Kind 1 treats the selection as a drawer item; any other kind treats it as a bottom tab. The
     * returned boolean tells the view whether to show the item as selected.
     */
    @Override public boolean onNavigationItemSelected(MenuItem it) {
        switch (kind) {
            case 1: return activity.onDrawerItemSelected(it);
            default: return activity.onTabSelected(it); }
    }
}
