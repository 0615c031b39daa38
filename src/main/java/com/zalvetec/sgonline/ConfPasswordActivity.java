package com.zalvetec.sgonline;

import android.content.Intent;
import android.os.Bundle;

/** Change password: the code sent to extra "rmob" and a new password (its steps come with the sign-in work). */
public class ConfPasswordActivity extends ShreeActivity {

    String rmob;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_password);
        rmob = getIntent().getStringExtra("rmob");
    }

    /** Reply to the new-password request; once saved, the player logs in again. */
    static final class ResponseCallback {
        final ConfPasswordActivity activity;

        ResponseCallback(ConfPasswordActivity activity) {
            this.activity = activity;
        }

        /** For a dialog button that only closes the dialog. */
        static void noop() { }

        static void navigateToLogin(ResponseCallback cb) {
            cb.activity.startActivity(new Intent(cb.activity, Login.class));
            cb.activity.finishAffinity();
        }
    }
}
