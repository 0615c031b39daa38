/*
 * Drives the security settings and password recovery screens in Robolectric against the backend
 * held by rule, using the helpers of SignInBase. securitySettings toggles fingerprint login and
 * takes the MPIN dialog through a mismatched confirmation, a good one, a change and switching off.
 * It then checks that changing the password requests a code.
 * forgotPasswordSetsANewOneThatLoginTakes opens each screen from the intent the previous screen
 * started, so every step relies on the next() call before it.
 */
package com.zalvetec.sgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest extends SignInBase {

    /** Fingerprint switch; MPIN on (a mismatched confirmation starts over), changed, off; change password. */
    @Test
    public void securitySettings() {
        // The mobile signed in here is the one the stored MPIN hash is keyed on further down.
        rule.signIn("9876543210");
        SecurityActivity s = open(SecurityActivity.class, null);
        click(s, R.id.sw_biometric);
        assertTrue(prefs.getBoolean("biometric_login", false));

        View change = s.findViewById(R.id.btn_change_mpin);
        assertEquals(View.GONE, change.getVisibility());
        click(s, R.id.sw_mpin);
        pin("1234");
        // 4321 does not confirm 1234, so the error shows, MPIN stays off, and the next two entries
        // start a fresh attempt.
        pin("4321");
        assertEquals(rule.app().getString(R.string.mpin_mismatch_restart), text(dialogWith(R.id.tv_mpin_err), R.id.tv_mpin_err));
        assertFalse(Mpin.isOn(s));
        pin("1234");
        pin("1234");
        assertTitle(R.string.mpin_on_title);
        // The view fetched before MPIN was enabled now shows, so its visibility follows the MPIN
        // state.
        assertEquals(View.VISIBLE, change.getVisibility());

        change.performClick();
        pin("5678");
        pin("5678");
        assertTitle(R.string.mpin_changed_title);
        // The pref holds Mpin.hash of the mobile and the new PIN.
        assertEquals(Mpin.hash("9876543210", "5678"), prefs.getString(Mpin.PREF, null));

        click(s, R.id.sw_mpin);
        assertTitle(R.string.mpin_off_title);
        assertFalse(Mpin.isOn(s));

        click(s, R.id.btn_change_password);
        assertEquals("9876543210", next(ConfPasswordActivity.class).getStringExtra("rmob"));
        // Changing the password first has the backend issue a code for this mobile.
        assertTrue(rule.backend.auth.codes.containsKey("9876543210"));
    }

    /** Forgot password: a code to the mobile, then code and new password (confirmed); login takes the new one. */
    @Test
    public void forgotPasswordSetsANewOneThatLoginTakes() {
        Onboarding.markDone(rule.app());
        click(open(Login.class, null), R.id.forgot_password);
        ForgotPasswordActivity f = open(ForgotPasswordActivity.class, next(ForgotPasswordActivity.class));
        type(f, R.id.mobile_num, "9876543210");
        click(f, R.id.btn_submit);
        ConfPasswordActivity cp = open(ConfPasswordActivity.class, next(ConfPasswordActivity.class));
        type(cp, R.id.forgot_otp, rule.backend.auth.codes.get("9876543210"));
        type(cp, R.id.new_password, "fresh123");
        // One character off from the new password, so the confirm field gets the mismatch error.
        type(cp, R.id.confirm_password, "fresh124");
        click(cp, R.id.changePassword);
        assertEquals(rule.app().getString(R.string.cp_mismatch),
                ((EditText) cp.findViewById(R.id.confirm_password)).getError().toString());
        type(cp, R.id.confirm_password, "fresh123");
        click(cp, R.id.changePassword);
        assertTitle(R.string.cp_done_title);
        dialogWith(R.id.res_button).findViewById(R.id.res_button).performClick();
        Login login = open(Login.class, next(Login.class));
        type(login, R.id.mobile_num, "9876543210");
        type(login, R.id.user_password, "fresh123");
        click(login, R.id.btn_login);
        next(DrawerActivity.class);
    }
}
