/*
 * Applies window insets for one of four screens, chosen by kind, by forwarding the view and insets
 * to that screen's static helper and returning its result unchanged. Kind 3 and any unlisted value
 * use the support chat's bottom insets.
 */
package com.zalvetec.sgonline;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** Insets listener that applies window insets for one of several screens, selected by {@code kind}. */
public final class WindowInsetsListener implements OnApplyWindowInsetsListener {
    public final int kind;
    public WindowInsetsListener(int kind) { this.kind = kind; }
    @Override public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        switch (kind) {
            case 0: return DrawerActivity.applyBottomBarInsets(v, insets);
            case 1: return MarketChartsActivity.applyBottomInsets(v, insets);
            case 2: return OnboardingActivity.applyPadding(v, insets);
            default: return SupportChatActivity.applyBottomInsets(v, insets); }
    }
}
