/*
 * Drives RegistrationActivity and OTPActivity through SignInBase against the test backend. form
 * fills the fields with fixed values plus a given mobile, password and terms choice, then taps
 * Register. assertAccount checks the stored user for mobile 9123456780, which the success cases
 * use. The admin seed's "rotp" value picks between signing up through an SMS code and creating the
 * account at once. The other tests cover a failed send, local form rules, a taken number and
 * closed registration.
 */
package com.zalvetec.sgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalvetec.sgonline.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends SignInBase {

    /**
     * The name, email and referral code are always the same, so assertAccount can check them. The
     * activity is returned so that callers can read field errors.
     */
    RegistrationActivity form(String mobile, String password, boolean terms) {
        RegistrationActivity a = open(RegistrationActivity.class, null);
        type(a, R.id.editText_digit, "Asha Rao");
        type(a, R.id.user_email, "asha@example.com");
        type(a, R.id.mobile_user, mobile);
        type(a, R.id.user_password, password);
        type(a, R.id.et_refcode, "RAVI10");
        ((CheckBox) a.findViewById(R.id.terms_checkbox)).setChecked(terms);
        click(a, R.id.btn_register);
        return a;
    }

    /**
     * pending is expected to be true only when the seed turns on "approveSignups".
     */
    void assertAccount(boolean pending) {
        Backend.User u = rule.backend.users.get("9123456780");
        assertEquals("Asha Rao", u.name);
        assertEquals("asha@example.com", u.email);
        assertEquals("pass1234", u.password);
        assertEquals("RAVI10", u.referredBy);
        assertEquals(pending, u.pending);
    }

    /** rotp "2": the OTP screen sends a code; a wrong one is refused, the right one creates the account. */
    @Test
    public void registerWithTheSmsCode() {
        form("9123456780", "pass1234", true);
        Intent i = next(OTPActivity.class);
        assertEquals("1", i.getStringExtra("otype"));
        OTPActivity otp = open(OTPActivity.class, i);
        rule.await(() -> "OTP sent to 9123456780".equals(ShadowToast.getTextOfLatestToast()));
        String code = rule.backend.auth.codes.get("9123456780");
        // Picks a code that differs from the one sent, so the first verification always fails.
        type(otp, R.id.otp_text, code.equals("000000") ? "111111" : "000000");
        click(otp, R.id.verify);
        assertEquals("Wrong OTP", text(dialogWith(R.id.res_message), R.id.res_message));
        // A wrong code creates no user; the account appears only after the right code.
        assertFalse(rule.backend.users.containsKey("9123456780"));
        type(otp, R.id.otp_text, code);
        click(otp, R.id.verify);
        next(Login.class);
        assertAccount(false);
    }

    /** rotp "3" registers at once; with approval on, the pending notice leads to Login. */
    @Test
    public void registerDirectlyAndWaitForApproval() {
        rule.backend.seed.getAsJsonObject("admin").addProperty("rotp", "3");
        rule.backend.seed.getAsJsonObject("auth").addProperty("approveSignups", true);
        form("9123456780", "pass1234", true);
        assertTitle(R.string.reg_pending_title);
        dialogWith(R.id.res_button).findViewById(R.id.res_button).performClick();
        next(Login.class);
        assertAccount(true);
    }

    /** No code could be sent: Try again sends it again, Change number returns to the form with its entries. */
    @Test
    public void codeNotSentOffersResendAndChangeNumber() {
        rule.backend.auth.smsDown = true;
        Intent i = new Intent(rule.app(), OTPActivity.class).putExtra("otype", "1")
                .putExtra("rmob", "9123456780").putExtra("nm", "Asha Rao");
        open(OTPActivity.class, i);
        Dialog d = dialogWith(R.id.res_button2);
        assertEquals("SMS service is unavailable", text(d, R.id.res_message));
        rule.backend.auth.smsDown = false;
        // Try again sends the code once more; it succeeds because SMS was turned back on first.
        d.findViewById(R.id.res_button2).performClick();
        rule.await(() -> rule.backend.auth.codes.containsKey("9123456780"));

        rule.backend.auth.smsDown = true;
        open(OTPActivity.class, i);
        // In the same failure dialog, res_button leads back to the form, carrying "rmob" and "nm"
        // so that the entries are kept.
        dialogWith(R.id.res_button2).findViewById(R.id.res_button).performClick();
        Intent back = next(RegistrationActivity.class);
        assertEquals("9123456780", back.getStringExtra("rmob"));
        assertEquals("Asha Rao", back.getStringExtra("nm"));
    }

    /** The form's rules stop it before any call; a taken number is refused by the server. */
    @Test
    public void formRules() {
        // This mobile is rejected on the device with reg_mobile_invalid.
        RegistrationActivity a = form("5123456789", "pass1234", true);
        assertEquals(rule.app().getString(R.string.reg_mobile_invalid),
                ((EditText) a.findViewById(R.id.mobile_user)).getError().toString());
        a = form("9123456780", "", true);
        assertEquals("Enter Password", ((EditText) a.findViewById(R.id.user_password)).getError().toString());
        form("9123456780", "pass1234", false);
        assertEquals(rule.app().getString(R.string.reg_terms_required), text(dialogWith(R.id.res_message), R.id.res_message));
        // None of the three rejected forms above reached the server.
        assertEquals(0, rule.backend.server.getRequestCount());

        // A mobile the backend already holds gets past the local checks, so the refusal comes from
        // the server.
        form("9876543210", "pass1234", true);
        assertEquals("This mobile number is already registered", text(dialogWith(R.id.res_message), R.id.res_message));
    }

    @Test
    public void closedRegistrationShowsTheAdminsMessage() {
        rule.backend.seed.getAsJsonObject("admin").addProperty("regClosed", true);
        rule.backend.seed.getAsJsonObject("admin").addProperty("regMsg", "Registration opens again on Monday");
        form("9123456780", "pass1234", true);
        assertEquals("Registration opens again on Monday", text(dialogWith(R.id.res_message), R.id.res_message));
        // The admin's message is shown, no activity is started and no user is created.
        assertTrue(started.isEmpty());
        assertFalse(rule.backend.users.containsKey("9123456780"));
    }
}
