/*
 * Sets a new password in two chained calls. The code typed for the mobile number in extra "rmob"
 * is checked with dcreateKey, and only a status of "true" starts changePassword. ResponseCallback
 * handles the second reply. One progress dialog stays up across both calls and is dismissed by
 * whichever step ends the chain. After success, the dialog's button leads to Login.
 */
package com.zalvetec.sgonline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.AddMoney;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** New password: the code sent to extra "rmob" is checked (dcreateKey), then the new password is saved (changePassword). */
public class ConfPasswordActivity extends ShreeActivity {

    /**
     * Mobile number from the intent; both backend calls send it.
     */
    String rmob;
    EditText editTextOtp, editTextPass, editTextConf;
    ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_password);
        SystemBars.match(this, R.color.ds_bg, true);
        rmob = getIntent().getStringExtra("rmob");
        progress = new LoadingDialog(this);
        // Not cancelable, so the player can't dismiss it while a call is still running.
        progress.setCancelable(false);
        editTextOtp = findViewById(R.id.forgot_otp);
        editTextPass = findViewById(R.id.new_password);
        editTextConf = findViewById(R.id.confirm_password);
        findViewById(R.id.changePassword).setOnClickListener(v -> save());
    }

    void save() {
        // Only the code is trimmed, so spaces in the password count and must match the
        // confirmation exactly.
        final String otp = editTextOtp.getText().toString().trim(), pass = editTextPass.getText().toString();
        // The first failing check wins: empty code, then empty password, then a confirmation
        // mismatch. For example, code "1234", password "abc" and confirmation "abd" pick the
        // confirmation field and show cp_mismatch.
        EditText bad = otp.isEmpty() ? editTextOtp : pass.isEmpty() ? editTextPass
                : !pass.equals(editTextConf.getText().toString()) ? editTextConf : null;
        if (bad != null) {
            bad.requestFocus();
            bad.setError(getString(bad == editTextOtp ? R.string.cp_need_otp
                    : bad == editTextPass ? R.string.cp_need_password : R.string.cp_mismatch));
            return;
        }
        // On success the first step leaves this dialog showing, and ResponseCallback dismisses it.
        progress.show();
        UrlFile.getInstance().getMyApi().dcreateKey(rmob, otp).enqueue(new Callback<AddMoney>() {
            @Override
            public void onFailure(Call<AddMoney> call, Throwable t) {
                progress.dismiss();
                ApiError.show(ConfPasswordActivity.this, t);
            }

            @Override
            public void onResponse(Call<AddMoney> call, Response<AddMoney> response) {
                AddMoney body = response.body();
                // A null body, as when the reply can't be parsed, takes the failure branch with a
                // null message.
                if (body != null && "true".equals(body.getStatus())) {
                    UrlFile.getInstance().getMyApi().changePassword(rmob, pass)
                            .enqueue(new ResponseCallback(ConfPasswordActivity.this));
                } else {
                    progress.dismiss();
                    failed(body == null ? null : body.getMessage());
                }
            }
        });
    }

    void failed(CharSequence msg) {
        // A null or empty message falls back to the generic err_bad_reply text.
        ResultDialog.failed(this).title(getString(R.string.cp_failed_title))
                .message(msg == null || msg.length() == 0 ? getString(R.string.err_bad_reply) : msg)
                .button(getString(android.R.string.ok), new StaticActionRunnable(0)).show();
    }

    /** Reply to the new-password request; once saved, the player logs in again. */
    static final class ResponseCallback implements Callback<AddMoney> {
        final ConfPasswordActivity activity;

        ResponseCallback(ConfPasswordActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(Call<AddMoney> call, Response<AddMoney> response) {
            // The progress dialog is dismissed before either outcome dialog is shown.
            activity.progress.dismiss();
            AddMoney body = response.body();
            if (body != null && "true".equals(body.getStatus())) {
                ResultDialog.success(activity).title(activity.getString(R.string.cp_done_title))
                        .message(activity.getString(R.string.cp_done_body))
                        .button(activity.getString(R.string.cp_login_now), new DispatchRunnable(0, this)).show();
            } else {
                activity.failed(body == null ? null : body.getMessage());
            }
        }

        @Override
        public void onFailure(Call<AddMoney> call, Throwable t) {
            activity.progress.dismiss();
            ApiError.show(activity, t);
        }

        /** For a dialog button that only closes the dialog. */
        static void noop() { }

        static void navigateToLogin(ResponseCallback cb) {
            cb.activity.startActivity(new Intent(cb.activity, Login.class));
            // finishAffinity closes this screen and the ones below it in the task, so back from
            // Login can't return to the reset flow.
            cb.activity.finishAffinity();
        }
    }
}
