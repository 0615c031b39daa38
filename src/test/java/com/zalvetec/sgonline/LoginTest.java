/*
 * Robolectric tests that drive the Login screen through its widgets against the stub backend held
 * by rule, then check which activity starts next and what ends up in prefs. login() opens a fresh
 * screen and logIn() submits a mobile and password on it, while the inherited SignInBase helpers
 * type, click, wait for activities and find dialogs. The tests cover password login, error
 * dialogs, re-binding the device, fingerprint and MPIN entry, resetting a forgotten MPIN, the
 * notification prompt and deep links. Tests change backend users, seed data and prefs in place, so
 * later steps in a test rely on earlier ones.
 */
package com.zalvetec.sgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.zalvetec.sgonline.api.files.AuthToken;
import com.zalvetec.sgonline.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SignInBase {

    /**
     * A null intent opens the screen with no extras or data.
     */
    Login login() {
        return open(Login.class, null);
    }

    /**
     * Callers check the result afterwards through next or dialogWith.
     */
    void logIn(Login login, String mobile, String password) {
        type(login, R.id.mobile_num, mobile);
        type(login, R.id.user_password, password);
        click(login, R.id.btn_login);
    }

    @Test
    public void loginStoresTheSessionAndOpensTheDrawer() {
        // The first account lands on MainDActivity and the second on DrawerActivity, so the
        // landing screen depends on the account that signs in.
        logIn(login(), "2222222222", "demo1234");
        next(MainDActivity.class);

        logIn(login(), "9876543210", "secret12");
        next(DrawerActivity.class);
        // Read after this login so that session and token are the values the backend issued for
        // it.
        Backend.User u = rule.backend.users.get("9876543210");
        assertEquals("9876543210", prefs.getString("umob", ""));
        assertEquals("secret12", prefs.getString("strp", ""));
        assertEquals("1000", prefs.getString("wallet", ""));
        assertEquals(u.session, prefs.getString("usessid", null));
        // The token is read through AuthToken rather than from prefs.
        assertEquals(u.token, AuthToken.get(rule.app()));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Login login = login();
        logIn(login, "9876543210", "nope");
        Dialog d = dialogWith(R.id.card_title);
        assertEquals("Wrong mobile number or password", text(d, R.id.card_title));
        // card_otime holds the Request Key button, which a plain wrong password keeps hidden.
        assertEquals(View.GONE, d.findViewById(R.id.card_otime).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());

        // A status that is neither "true" nor "false" closes the loading dialog as a bad reply.
        rule.backend.on("usrLogin", r -> Backend.status("blocked", "x"));
        logIn(login, "9876543210", "secret12");
        // This passes only once the progress dialog is dismissed.
        rule.await(() -> !login.progress.isShowing());
    }

    /** Refused as bound to another phone, Request Key re-binds this one: admin key (vdev 0), then SMS code (vdev 1). */
    @Test
    public void requestKeyBindsThisPhone() {
        // The device id must differ from the user's stored "phone-a" so that the backend refuses
        // the login as bound to another phone.
        Settings.Secure.putString(rule.app().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-b");
        Backend.User u = rule.backend.users.get("9876543210");
        for (String vdev : new String[] {"0", "1"}) {
            // This is reset on each pass because a verified code rewrites it to "phone-b".
            u.device = "phone-a";
            rule.backend.seed.getAsJsonObject("admin").addProperty("vdev", vdev);
            logIn(login(), "9876543210", "secret12");
            Dialog d = dialogWith(R.id.card_otime);
            assertEquals("Request Key", text(d, R.id.card_otime));
            d.findViewById(R.id.card_otime).performClick();
            Intent otp = next(OTPActivity.class);
            // The admin-key path passes otype "0" and the SMS path passes "2".
            assertEquals(vdev.equals("0") ? "0" : "2", otp.getStringExtra("otype"));
            // removeIf both checks and drops the WhatsApp link, which only the admin-key path
            // opens.
            assertEquals(vdev.equals("0"), started.removeIf(i -> i.getData() != null && i.getDataString()
                    .equals("https://wa.me/919800000001?text=%20Hi%20Admin%20Verify%20Device%209876543210")));
            OTPActivity screen = open(OTPActivity.class, otp);
            // Only the SMS path shows this toast once the code is sent.
            if (vdev.equals("1")) rule.await(() -> "OTP sent to 9876543210".equals(ShadowToast.getTextOfLatestToast()));
            // Both paths accept the code the backend stored for this number.
            type(screen, R.id.otp_text, rule.backend.auth.codes.get("9876543210"));
            click(screen, R.id.verify);
            next(Login.class);
            assertEquals("phone-b", u.device);
        }
        // With the phone re-bound, a plain login now goes through.
        logIn(login(), "9876543210", "secret12");
        next(DrawerActivity.class);
    }

    @Test
    public void fingerprintLogsInAndItsNegativeButtonTurnsToMpin() {
        // The saved number and the biometric_login flag make the screen offer fingerprint.
        saved("9876543210");
        prefs.edit().putBoolean("biometric_login", true).commit();
        assertEquals(View.VISIBLE, login().findViewById(R.id.btn_biometric).getVisibility());
        // The prompt shows by itself when the screen opens, with no tap needed.
        rule.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        next(DrawerActivity.class);

        // Once an MPIN hash is stored, the prompt's negative button turns to MPIN, and error 13
        // reports that button's press.
        prefs.edit().putString(Mpin.PREF, Mpin.hash("9876543210", "1234")).commit();
        login();
        rule.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "Use MPIN");
        assertEquals(rule.app().getString(R.string.mpin_enter_title), text(dialogWith(R.id.tv_mpin_title), R.id.tv_mpin_title));

        ((ShadowBiometricManager) Shadow.extract(rule.app().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // When the system reports that it cannot authenticate, the button is hidden.
        assertEquals(View.GONE, login().findViewById(R.id.btn_biometric).getVisibility());
    }

    @Test
    public void mpinLogsInAndAWrongOneIsRefused() {
        saved("9876543210");
        prefs.edit().putString(Mpin.PREF, Mpin.hash("9876543210", "1234")).commit();
        login();
        // A wrong PIN leaves the dialog open with an error.
        pin("9999");
        assertEquals(rule.app().getString(R.string.mpin_wrong), text(dialogWith(R.id.tv_mpin_err), R.id.tv_mpin_err));
        pin("1234");
        next(DrawerActivity.class);
    }

    @Test
    public void forgotMpinSetsANewOneAfterTheCode() {
        saved("9876543210");
        prefs.edit().putString(Mpin.PREF, Mpin.hash("9876543210", "1234")).commit();
        login();
        dialogWith(R.id.btn_mpin_forgot).findViewById(R.id.btn_mpin_forgot).performClick();
        Dialog otp = dialogWith(R.id.otp_input);
        String code = rule.backend.auth.codes.get("9876543210");
        ((TextView) otp.findViewById(R.id.otp_input)).setText(code.equals("000000") ? "111111" : "000000");
        otp.findViewById(R.id.otp_verify).performClick();
        // The error appears after the backend replies, so the test waits for it.
        rule.await(() -> "Wrong code".equals(text(otp, R.id.otp_error)));
        ((TextView) otp.findViewById(R.id.otp_input)).setText(code);
        otp.findViewById(R.id.otp_verify).performClick();
        // The new PIN is entered twice, the second time as confirmation.
        pin("5678");
        pin("5678");
        assertTitle(R.string.mpin_changed_title);
        // Closing the success dialog brings back PIN entry, where the new PIN logs in.
        dialogWith(R.id.res_button).findViewById(R.id.res_button).performClick();
        pin("5678");
        next(DrawerActivity.class);
    }

    @Test
    public void pushSetUpAsksForNotificationsAndLoginGoesOn() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Login login = login();
        // The screen asks for the permission as soon as it opens.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        logIn(login, "9876543210", "secret12");
        next(DrawerActivity.class);
        // Refusal leaves no push token stored, yet login still proceeds.
        assertNull(prefs.getString("token", null));
    }

    /** Refused for good, the system answers each ask at once: asked again once, then left alone. */
    @Test
    public void aNotificationPermissionRefusedForGoodIsNotAskedForOverAndOver() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Login login = login();
        int asks = 0;
        // Each pass replays the last request as denied and clears the shadow's record, so that a
        // fresh ask can be seen; the cap of 10 ends the loop if asks never stop.
        for (ShadowActivity.PermissionsRequest r; (r = shadowOf(login).getLastRequestedPermission()) != null && asks < 10; asks++) {
            ReflectionHelpers.setField(shadowOf(login), "lastRequestedPermission", null);
            login.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        }
        // The first ask plus one repeat.
        assertEquals(2, asks);
    }

    @Test
    public void aDeepLinkShowsItsSecondPathSegmentAndAShorterOneOpensTheScreen() {
        // The links carry no path, one segment and two segments.
        for (String link : new String[] {"app://open", "app://open/addmoney", "app://open/market/history"}) {
            Login login = open(Login.class, new Intent(rule.app(), Login.class).setData(Uri.parse(link)));
            assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
        }
        // Only the two-segment link shows a toast, and its text is the second segment.
        assertEquals("history", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
