/*
 * Answers both outcomes of an Mpin request. The target is cast differently per outcome: cancelled
 * treats it as a boolean[], and ok treats it as the SecurityActivity. So an instance built with
 * one kind of target can only serve the matching outcome.
 */
package com.zalvetec.sgonline;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

public final class SecurityMpinCallback implements Mpin.Done, Mpin.Cancelled {
    public final Object target;
    public final View view;

    public SecurityMpinCallback(View view, Object target) {
        this.target = target;
        this.view = view;
    }

    @Override // com.zalvetec.sgonline.Mpin.Cancelled
    public void cancelled() {
        // The view must be a SwitchCompat on this path; on the ok path it is passed on uncast.
        SecurityActivity.uncheckMpinSwitch((boolean[]) this.target, (SwitchCompat) this.view);
    }

    @Override // com.zalvetec.sgonline.Mpin.Done
    public void ok() {
        ((SecurityActivity) this.target).showMpinEnabled(this.view);
    }
}
