/*
 * Sends a click on a DevGateActivity view to its static confirm or cancel handler together with
 * the clicked view; kind 0 confirms and every other kind cancels.
 */
package com.zalvetec.sgonline;

import android.view.View;

/** Click listener for {@link DevGateActivity}; {@code kind} selects the handler. */
public final class DevGateClickListener implements View.OnClickListener {
    public final int kind;
    public final DevGateActivity activity;
    public DevGateClickListener(DevGateActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: DevGateActivity.onConfirmClicked(activity, v); return;
            default: DevGateActivity.onCancelClicked(activity, v); return; }
    }
}
