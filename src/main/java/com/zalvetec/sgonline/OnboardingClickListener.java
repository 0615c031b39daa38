/*
 * Click listener that forwards the clicked view to OnboardingActivity by `kind`: 0 calls advance,
 * and any other value calls skipOnboarding.
 */
package com.zalvetec.sgonline;

import android.view.View;

public final class OnboardingClickListener implements View.OnClickListener {
    public final int kind;
    public final OnboardingActivity target;

    public OnboardingClickListener(OnboardingActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                target.advance(view);
                return;
            }
            default:
                target.skipOnboarding(view);
        }
    }
}
