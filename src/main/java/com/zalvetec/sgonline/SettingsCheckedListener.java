/*
 * Checked-change listener that dispatches on `kind`. Values 0 to 5 cast the stored activity to
 * NotificationSettingsActivity and call its static master, results, notice, wallet, sound and
 * vibrate toggle handlers, in that order. Any other value casts the activity to SecurityActivity
 * and calls saveBiometricSetting with the button and its new state.
 */
package com.zalvetec.sgonline;

import android.widget.CompoundButton;

public final class SettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final ShreeActivity target;

    public SettingsCheckedListener(ShreeActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The kind must fit the activity passed in: 0 to 5 for a NotificationSettingsActivity, any
        // other value for a SecurityActivity. A mismatch throws ClassCastException when the toggle
        // changes, not when the listener is built.
        switch (kind) {
            case 0: {
                NotificationSettingsActivity.onMasterToggleChanged((NotificationSettingsActivity) target, buttonView, isChecked);
                return;
            }
            case 1: {
                NotificationSettingsActivity.onResultsToggleChanged((NotificationSettingsActivity) target, buttonView, isChecked);
                return;
            }
            case 2: {
                NotificationSettingsActivity.onNoticeToggleChanged((NotificationSettingsActivity) target, buttonView, isChecked);
                return;
            }
            case 3: {
                NotificationSettingsActivity.onWalletToggleChanged((NotificationSettingsActivity) target, buttonView, isChecked);
                return;
            }
            case 4: {
                NotificationSettingsActivity.onSoundToggleChanged((NotificationSettingsActivity) target, buttonView, isChecked);
                return;
            }
            case 5: {
                NotificationSettingsActivity.onVibrateToggleChanged((NotificationSettingsActivity) target, buttonView, isChecked);
                return;
            }
            default:
                ((SecurityActivity) target).saveBiometricSetting(buttonView, isChecked);
        }
    }
}
