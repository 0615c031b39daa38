package com.zalvetec.sgonline;

import android.content.Intent;
import android.view.View;

/** Click listener for {@link Login} views; {@code kind} selects the handler. */
public final class LoginClickListener implements View.OnClickListener {
    public final int kind;
    public final Login login;
    public LoginClickListener(Login login, int kind) { this.kind = kind; this.login = login; }
    @Override public final void onClick(View v) {
        // Kinds 0 to 3 are fixed; any other value opens registration.
        switch (kind) {
            case 0: login.buttonLogin.performClick(); return;
            case 1: login.startActivity(new Intent(login.getApplicationContext(), ForgotPasswordActivity.class)); return;
            case 2: login.biometric(true); return;
            case 3: login.mpin(true); return;
            default: login.startActivity(new Intent(login.getApplicationContext(), RegistrationActivity.class)); return; }
    }
}
