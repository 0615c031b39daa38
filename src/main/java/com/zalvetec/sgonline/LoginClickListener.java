package com.zalvetec.sgonline;

import android.view.View;

/** Click listener for {@link Login} views; {@code kind} selects the handler. */
public final class LoginClickListener implements View.OnClickListener {
    public final int kind;
    public final Login login;
    public LoginClickListener(Login login, int kind) { this.kind = kind; this.login = login; }
    @Override public final void onClick(View v) {
        // Kinds 0 to 3 are fixed; any other value opens registration with the clicked view.
        switch (kind) {
            case 0: Login.onLoginClicked(login, v); return;
            case 1: Login.onForgotClicked(login, v); return;
            case 2: Login.onBiometricFabClicked(login, v); return;
            case 3: Login.onMpinFabClicked(login, v); return;
            default: Login.openRegistration(login, v); return; }
    }
}
