/*
 * Drives a settings screen with three independent controls: a biometric switch stored as the
 * "biometric_login" preference, an M-PIN switch and change button that hand off to Mpin, and a
 * password-change button that sends the stored mobile number to createKey and opens
 * ConfPasswordActivity on success. onCreate creates the preferences handle and a non-cancelable
 * loading dialog before binding anything, because the binders and changePassword read both. The
 * M-PIN binding shares a one-element boolean array between bindMpin, its listener and
 * uncheckMpinSwitch. This gate stops the listener from acting when the code itself moves the
 * switch.
 */
package com.zalvetec.sgonline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.AddMoney;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Security-related preferences screen.
 *
 * <p>Three concerns are managed here:
 * <ul>
 *   <li><b>Biometric quick-login</b> — toggles whether biometric login is enabled.</li>
 *   <li><b>M-PIN quick-login</b> — enable/disable the PIN, set it, and change it.</li>
 *   <li><b>Password change</b> — send the reset request and route to
 *       {@link ConfPasswordActivity}.</li>
 * </ul>
 */
public class SecurityActivity extends ShreeActivity {

    /**
     * Default shared preferences, read for "biometric_login" and "umob" and written by the
     * biometric switch.
     */
    private SharedPreferences settings;
    /**
     * Shown just before the createKey request and dismissed in both of its callbacks.
     */
    private ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        progress = new LoadingDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Wait while loading...");
        progress.setCancelable(false);

        Toolbar toolbar = findViewById(R.id.toolbar_sec);
        toolbar.setNavigationOnClickListener(view -> finish());
        // The layout height is captured once, before any insets, so each inset pass adds the inset
        // to the original height rather than to an already grown one; for example, 56px plus a
        // 24px status bar gives 80px on every pass, not 104 on the second.
        final int toolbarHeightPx = toolbar.getLayoutParams().height;
        // Grow the toolbar by the top inset and pad its content below it.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            int topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            v.setPadding(v.getPaddingLeft(), topInset,
                    v.getPaddingRight(), v.getPaddingBottom());
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = toolbarHeightPx + topInset;
            v.setLayoutParams(lp);
            return insets;
        });
        // Asks for an insets dispatch so the listener above runs for this toolbar.
        ViewCompat.requestApplyInsets(toolbar);

        // Both binders depend on settings having been assigned above.
        bindBiometric();
        bindMpin();
        findViewById(R.id.btn_change_password).setOnClickListener(v -> changePassword());
    }

    // region Biometric quick-login

    private void bindBiometric() {
        SwitchCompat swBiometric = findViewById(R.id.sw_biometric);
        boolean supported = biometricSupported();

        // The stored value is shown even when biometrics are unsupported. The listener is attached
        // afterwards, so this initial setChecked does not save anything.
        swBiometric.setChecked(settings.getBoolean("biometric_login", false));
        if (!supported) {
            swBiometric.setEnabled(false);
            ((TextView) findViewById(R.id.tv_biometric_hint)).setText(R.string.sec_no_biometric);
        }
        swBiometric.setOnCheckedChangeListener((b, isChecked) -> saveBiometricSetting(b, isChecked));
    }

    private boolean biometricSupported() {
        // Only BIOMETRIC_SUCCESS counts as supported; every other result code disables the switch.
        return BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    void saveBiometricSetting(CompoundButton b, boolean isChecked) {
        settings.edit().putBoolean("biometric_login", isChecked).apply();
    }

    // endregion

    // region M-PIN quick-login

    private void bindMpin() {
        SwitchCompat swMpin = findViewById(R.id.sw_mpin);
        View btnChangeMpin = findViewById(R.id.btn_change_mpin);

        // Gate so reflecting the current state doesn't trigger the listener's actions.
        final boolean[] settingSwitch = {true};

        swMpin.setChecked(Mpin.isOn(this));
        btnChangeMpin.setVisibility(Mpin.isOn(this) ? View.VISIBLE : View.GONE);
        settingSwitch[0] = false;

        swMpin.setOnCheckedChangeListener((b, isChecked) -> {
            // The gate is true only while uncheckMpinSwitch moves the switch, so that change is
            // ignored here.
            if (settingSwitch[0]) return;
            if (isChecked) {
                // Mpin.setDialog is given two callbacks: the first reveals the change button and
                // shows a confirmation, and the second returns the switch to off through the gate.
                Mpin.setDialog(this,
                        () -> showMpinEnabled(btnChangeMpin),
                        () -> uncheckMpinSwitch(settingSwitch, swMpin));
            } else {
                // Turning the switch off clears the M-PIN at once, with no confirmation step.
                Mpin.clear(this);
                btnChangeMpin.setVisibility(View.GONE);
                ResultDialog.info(this,
                        getString(R.string.mpin_off_title), getString(R.string.mpin_off_body));
            }
        });
        btnChangeMpin.setOnClickListener(v -> onSetMpinClick());
    }

    /** Puts the switch back to off without running its listener. */
    static void uncheckMpinSwitch(boolean[] settingSwitch, SwitchCompat swMpin) {
        // setChecked fires the listener synchronously. Without the gate, it would take the off
        // branch, clear the PIN and show the "off" dialog.
        settingSwitch[0] = true;
        swMpin.setChecked(false);
        settingSwitch[0] = false;
    }

    void showMpinEnabled(View btnChangeMpin) {
        btnChangeMpin.setVisibility(View.VISIBLE);
        ResultDialog.ok(this,
                getString(R.string.mpin_on_title), getString(R.string.mpin_on_body));
    }

    void onSetMpinClick() {
        // A null second callback means that cancelling a change leaves the switch and the button
        // as they are.
        Mpin.setDialog(this,
                this::showMpinChanged,
                null);
    }

    void showMpinChanged() {
        ResultDialog.ok(this,
                getString(R.string.mpin_changed_title), getString(R.string.mpin_changed_body));
    }

    // endregion

    // region Password change

    /**
     * Submits the user's mobile to a {@code createKey} request and, on success, routes to
     * {@link ConfPasswordActivity}. Used by the “Change password” button.
     */
    void changePassword() {
        // Removes every non-digit. For example, "98765 43210" becomes "9876543210" (10 digits) and
        // is accepted, while a missing "umob" gives "", of length 0, and shows the error.
        final String mob10 = settings.getString("umob", "").replaceAll("\\D", "");
        if (mob10.length() != 10) {
            ResultDialog.error(this, getString(R.string.sec_no_mobile));
            return;
        }
        progress.show();
        UrlFile.getInstance().getMyApi().createKey(mob10)
                .enqueue(new Callback<AddMoney>() {
                    @Override
                    public void onFailure(Call<AddMoney> call, Throwable t) {
                        progress.dismiss();
                        ResultDialog.error(SecurityActivity.this,
                                getString(R.string.mpin_forgot_send_failed));
                    }

                    @Override
                    public void onResponse(Call<AddMoney> call, Response<AddMoney> response) {
                        progress.dismiss();
                        final AddMoney body = response.body();
                        // Only a body whose status is exactly "true" counts as success; a null
                        // body or null status goes to the error branch.
                        if (body != null && body.getStatus() != null && body.getStatus().equals("true")) {
                            Intent confPass = new Intent(SecurityActivity.this, ConfPasswordActivity.class);
                            // Passes the cleaned 10-digit number on as "rmob".
                            confPass.putExtra("rmob", mob10);
                            startActivity(confPass);
                        } else {
                            // Prefers the server's message and falls back to the generic
                            // send-failed text when the body or message is null.
                            ResultDialog.error(SecurityActivity.this,
                                    body != null && body.getMessage() != null
                                            ? body.getMessage()
                                            : getString(R.string.mpin_forgot_send_failed));
                        }
                    }
                });
    }

    // endregion
}
