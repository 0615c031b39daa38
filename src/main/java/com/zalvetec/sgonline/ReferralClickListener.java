package com.zalvetec.sgonline;

import android.view.View;

/**
 * Routes clicks by id: 0 copies the code, 1 shares an invite, any other value goes back.
 */
public final class ReferralClickListener implements View.OnClickListener {
    public final int id;
    public final ReferralActivity activity;

    public ReferralClickListener(ReferralActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                this.activity.copyCode(view);
                return;
            case 1:
                this.activity.shareReferral(view);
                return;
            default:
                this.activity.closeScreen(view);
                return;
        }
    }
}
