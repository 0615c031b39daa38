package com.zalvetec.sgonline;

import android.os.Bundle;

/** Forgot password: a one-time code to the mobile, then a new password (its steps come with the sign-in work). */
public class ForgotPasswordActivity extends ShreeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
    }
}
