package com.zalvetec.sgonline;

import androidx.activity.result.ActivityResultCallback;

/** Forwards the permission result and the MPIN confirmation to {@link Login}. */
public final class LoginCallback implements ActivityResultCallback<Boolean>, Mpin.Done {
    public final Login login;
    public LoginCallback(Login login) { this.login = login; }
    /**
     * The permission outcome is forwarded boxed, as received, without unboxing here.
     */
    @Override public void onActivityResult(Boolean res) { Login.onPermissionResult(login, res); }
    @Override public void ok() { Login.autoLogin(login); }
}
