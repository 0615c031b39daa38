/*
 * Click listener that routes on `kind` to one of three static handlers on
 * NotificationSettingsActivity, passing the stored activity and the clicked view. A kind of 0
 * calls onBackClick, 1 calls onSystemSettingsClick, and any other value calls
 * onPermissionStatusClick.
 */
package com.zalvetec.sgonline;

import android.view.View;

public final class NotificationClickListener implements View.OnClickListener {
    public final int kind;
    public final NotificationSettingsActivity target;

    public NotificationClickListener(NotificationSettingsActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                NotificationSettingsActivity.onBackClick(target, view);
                return;
            }
            case 1: {
                NotificationSettingsActivity.onSystemSettingsClick(target, view);
                return;
            }
            default: {
                NotificationSettingsActivity.onPermissionStatusClick(target, view);
            }
        }
    }
}
