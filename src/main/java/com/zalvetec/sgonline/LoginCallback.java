package com.zalvetec.sgonline;

import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;

/** Forwards the permission result and the MPIN confirmation to {@link Login}. */
public final class LoginCallback implements ActivityResultCallback<Boolean>, Mpin.Done {
    public final Login login;
    public LoginCallback(Login login) { this.login = login; }
    /** A refused notification permission is asked for again. */
    @Override public void onActivityResult(Boolean res) { if (!res) login.askNotificationPermission(); }
    /** "Request Key": start the device re-binding and close the dialog. */
    static void proceedToAdminCheck(LoginCallback cb, AlertDialog dialog, View v) { Login.startAdminCheck(cb.login); dialog.dismiss(); }
    @Override public void ok() { login.editTextMob.setText(login.savedMobile); login.editTextPass.setText(login.savedPassword); login.buttonLogin.performClick(); }
}
