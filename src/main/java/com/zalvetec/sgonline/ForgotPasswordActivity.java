/*
 * Checks the typed mobile number, then calls createKey while a loading dialog covers the screen. A
 * reply with status "true" opens ConfPasswordActivity with the number as extra "rmob". Any other
 * reply, or a failed call, dismisses the dialog and shows the error instead.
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

/** Forgot password: a one-time code (createKey) to the mobile typed, then ConfPasswordActivity sets the new password. */
public class ForgotPasswordActivity extends ShreeActivity {

    EditText editTextMob;
    ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        SystemBars.match(this, R.color.ds_bg, true);
        progress = new LoadingDialog(this);
        // Not cancelable, so it stays up until one of the two callbacks dismisses it.
        progress.setCancelable(false);
        editTextMob = findViewById(R.id.mobile_num);
        findViewById(R.id.btn_submit).setOnClickListener(v -> sendCode());
    }

    void sendCode() {
        // Trimmed so stray spaces don't fail the check; final so the callback can pass it on.
        final String mob = editTextMob.getText().toString().trim();
        if (!ApiError.isMobile(mob)) {
            editTextMob.requestFocus();
            editTextMob.setError(getString(R.string.reg_mobile_invalid));
            return;
        }
        progress.show();
        UrlFile.getInstance().getMyApi().createKey(mob).enqueue(new Callback<AddMoney>() {
            @Override
            public void onFailure(Call<AddMoney> call, Throwable t) {
                progress.dismiss();
                ApiError.show(ForgotPasswordActivity.this, t);
            }

            @Override
            public void onResponse(Call<AddMoney> call, Response<AddMoney> response) {
                progress.dismiss();
                AddMoney body = response.body();
                // The status is compared as the text "true". A null body, which Retrofit gives for
                // an HTTP error reply, takes the error branch.
                if (body != null && "true".equals(body.getStatus())) {
                    startActivity(new Intent(ForgotPasswordActivity.this, ConfPasswordActivity.class).putExtra("rmob", mob));
                } else {
                    ApiError.showServer(ForgotPasswordActivity.this, null, body == null ? null : body.getMessage());
                }
            }
        });
    }
}
