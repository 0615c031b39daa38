/*
 * Dispatches window-inset callbacks to per-screen static handlers. The id picks the activity
 * helper, which receives the padding fixed at construction together with the view and the insets.
 * Whatever WindowInsetsCompat that helper returns is passed back to the framework unchanged.
 */
package com.zalvetec.sgonline;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsListener implements OnApplyWindowInsetsListener {
    public final int id;
    /**
     * Forwarded as is to every handler; how it is combined with the inset is decided inside each
     * handler.
     */
    public final int basePadding;

    public InsetsListener(int basePadding, int id) {
        this.id = id;
        this.basePadding = basePadding;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (this.id) {
            case 0:
                return CheckinActivity.applyInsets(this.basePadding, view, insets);
            case 1:
                return DrawerActivity.applyTopPadding(this.basePadding, view, insets);
            case 2:
                // Ids 2, 5, 6 and 7 all route to ReferralActivity.applyTopInset, so they behave
                // identically.
                return ReferralActivity.applyTopInset(this.basePadding, view, insets);
            case 3:
                return MarketChartsActivity.applyTopInsets(this.basePadding, view, insets);
            case 4:
                return NotificationSettingsActivity.applyInsets(this.basePadding, view, insets);
            case 5:
                return ReferralActivity.applyTopInset(this.basePadding, view, insets);
            case 6:
                return ReferralActivity.applyTopInset(this.basePadding, view, insets);
            case 7:
                return ReferralActivity.applyTopInset(this.basePadding, view, insets);
            // Any id outside 0 to 7 falls through to the support-chat handler.
            default:
                return SupportChatActivity.applyInsets(this.basePadding, view, insets);
        }
    }
}
