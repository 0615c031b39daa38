/*
 * Routes a click to RegistrationActivity. Id 0 calls submitRegistration, and every other id, not
 * only 1, calls goToLogin.
 */
package com.zalvetec.sgonline;

import android.view.View;

public final class RegistrationClickListener implements View.OnClickListener {
    public final int id;
    public final RegistrationActivity activity;

    /**
     * The activity is called on each click without a check, so it must be non-null.
     */
    public RegistrationClickListener(RegistrationActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                this.activity.submitRegistration(view);
                return;
            default:
                this.activity.goToLogin(view);
                return;
        }
    }
}
