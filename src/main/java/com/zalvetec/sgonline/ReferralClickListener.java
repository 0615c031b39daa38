package com.zalvetec.sgonline;

import android.view.View;

/**
 * Routes clicks by id: 0 fetches or generates the code, 1 starts an invite, any other value goes
 * back.
 */
public final class ReferralClickListener implements View.OnClickListener {
    public final int id;
    public final ReferralActivity activity;

    public ReferralClickListener(ReferralActivity referralActivity, int i) {
        this.id = i;
        this.activity = referralActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                ReferralActivity.fetchOrGenerateCode(this.activity, view);
                return;
            case 1:
                ReferralActivity.startInvite(this.activity, view);
                return;
            default:
                ReferralActivity.goBack(this.activity, view);
                return;
        }
    }
}
