/*
 * Routes clicks on the security screen to SecurityActivity by the id fixed at construction. 0
 * finishes the activity, 1 calls onSetMpinClick, and any other value calls changePassword.
 */
package com.zalvetec.sgonline;

import android.view.View;

public final class SecurityClickListener implements View.OnClickListener {
    public final int id;
    /**
     * Dereferenced on every click without a null check.
     */
    public final SecurityActivity activity;

    public SecurityClickListener(SecurityActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                this.activity.finish();
                return;
            case 1:
                this.activity.onSetMpinClick();
                return;
            default:
                this.activity.changePassword();
                return;
        }
    }
}
