/*
 * Collects name, mobile, email, password and an optional referral code, and registers the user in
 * a chain of Retrofit calls. Submit validates the form, shows the shared progress dialog and calls
 * checkUser; a "true" status moves on to getAdmin, which stops if registration is closed and
 * otherwise branches on the rotp value: "2" hands the form to OTPActivity, "3" calls registerUser
 * directly, and any other value shows a notice. The form values are captured in
 * submitRegistration, while dev_id, utkn and usessid are filled by the asynchronous FCM token
 * callback started in onCreate. Every end of the chain dismisses the progress dialog, and success
 * leads to the Login screen with the back stack cleared.
 */
package com.zalvetec.sgonline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.AddMoney;
import com.zalvetec.sgonline.api.response.Admin;
import com.zalvetec.sgonline.api.response.Register;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationActivity extends ShreeActivity {
    EditText editTextEmail, editTextPassword, editTextName, editTextMobile;
    Button buttonRegister;
    TextView textViewLogin;
    CheckBox checkBox;
    /**
     * mail, pass, name and phone are set on each submit; token, utkn, dev_id and usessid stay null
     * until the FCM token task succeeds.
     */
    String usessid, mail, pass, name, phone, dev_id, token, utkn;
    ProgressDialog progress;

    /**
     * A "true" status means the mobile may register and the chain continues with the dialog still
     * showing; any other status shows the server's message, and a missing body or status shows a
     * generic server error.
     */
    private void checkUser(String mob) {
        UrlFile.getInstance().getMyApi().checkUser(mob).enqueue(new Callback<AddMoney>() {
            @Override
            public void onFailure(Call<AddMoney> call, Throwable t) {
                progress.dismiss();
                ApiError.show(RegistrationActivity.this,t);
                 }
            @Override
            public void onResponse(Call<AddMoney> call, Response<AddMoney> response) {
                AddMoney body = response.body();
                if (body != null && body.getStatus() != null) {
                    if (body.getStatus().equals("true")) {
                        // The progress dialog is deliberately left open here; getAdmin shows it
                        // again and the later callbacks dismiss it.
                        onUserAvailable(RegistrationActivity.this);
                    } else {
                        progress.dismiss();
                        ApiError.showServer(RegistrationActivity.this,null,body.getMessage());
                    }
                } else {
                    progress.dismiss();
                    ApiError.showServer(RegistrationActivity.this,null,null);
                }
            }
        });
    }

    /** Fetch the admin settings once the user is known not to exist, then branch on rotp. */
    public static void onUserAvailable(RegistrationActivity a) { a.getAdmin(); }
    private void getAdmin() {
        progress.show();
        UrlFile.getInstance().getMyApi().getAdmin().enqueue(new Callback<Admin>() {
            @Override
            public void onFailure(Call<Admin> call, Throwable t) {
                progress.dismiss();
                ApiError.show(RegistrationActivity.this,t);
                 }
            @Override
            public void onResponse(Call<Admin> call, Response<Admin> response) {
                Admin body = response.body();
                if (body != null && body.getStatus() != null) {
                    // A "false" admin status only dismisses the dialog, with no message shown.
                    if (body.getStatus().equals("false")) {
                        progress.dismiss();
                    } else if (body.getStatus().equals("true")) {
                        // The closed check comes before rotp, so a closed registration never
                        // reaches OTP or registration; a null or blank regMsg falls back to the
                        // bundled text.
                        if (body.isRegClosed()) {
                            progress.dismiss();
                            ResultDialog.info(RegistrationActivity.this,
                                    getString(R.string.reg_closed_title),
                                    (body.regMsg == null || body.regMsg.trim().isEmpty())
                                            ? getString(R.string.reg_closed_msg) : body.regMsg);
                            return;
                        }
                        // rotp "2" hands the form to OTPActivity with otype "1". It uses the same
                        // nm, pass, rmob and ref keys that restore reads back, plus mail.
                        if ("2".equals(body.getRotp())) {
                            // The extras are read again from the views rather than from the fields
                            // captured on submit, so the mobile here is not trimmed while the
                            // referral code is.
                            Intent intent = new Intent(getApplicationContext(), OTPActivity.class);

                            intent.putExtra("nm", editTextName.getText().toString());
                            intent.putExtra("pass", editTextPassword.getText().toString());
                            intent.putExtra("mail", editTextEmail.getText().toString());
                            intent.putExtra("rmob", editTextMobile.getText().toString());
                            intent.putExtra("otype", "1");
                            intent.putExtra("ref", ((EditText) findViewById(R.id.et_refcode)).getText().toString().trim());
                            startActivity(intent);
                            // This screen is not finished, so the OTP screen can return to it.
                            progress.dismiss();

                        } else if ("3".equals(body.getRotp())) {
                            // Uses the values captured on submit and from the FCM callback; the
                            // dialog stays open until the registration callback dismisses it.
                            registerUserFrom(RegistrationActivity.this, name, phone, pass, dev_id, mail, utkn, usessid);
                        } else {
                            progress.dismiss();
                            // Any other rotp: registration is not available.
                            ResultDialog.info(RegistrationActivity.this,
                                    "Registration unavailable",
                                    "Registration is not set up right now. Please try again later or contact support.");
                        }
                    }
                } else {
                    progress.dismiss();
                    ApiError.showServer(RegistrationActivity.this,null,null);
                }
            }
        });
    }

    public static void registerUserFrom(RegistrationActivity a, String name, String phone,
            String pass, String dev_id, String mail, String utkn, String usessid) {
        a.registerUser(name, phone, pass, dev_id, mail, utkn, usessid);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // Match the system bars to the screen background.
        SystemBars.match(this, R.color.ds_bg, true);

        // Back leads to Login instead of the previous screen, and finishAffinity removes this
        // task's activities beneath it.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                Intent intent = new Intent(getApplicationContext(),
                        Login.class);
                startActivity(intent);
                finishAffinity();

            }
        });
        buttonRegister = findViewById(R.id.btn_register);
        textViewLogin = findViewById(R.id.tv_redirectLogin);
        checkBox = findViewById(R.id.terms_checkbox);
        // A LoadingDialog is stored in the ProgressDialog field, and the title and message are set
        // on it before first use.
        progress = new LoadingDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Wait while loading...");
        editTextName = findViewById(R.id.editText_digit);
        editTextEmail = findViewById(R.id.user_email);
        editTextMobile = findViewById(R.id.mobile_user);
        editTextPassword = findViewById(R.id.user_password);

        // Pre-fill the fields from the intent that opened this screen.
        restore(getIntent());

        // The token arrives asynchronously; on failure the method returns and the token, device
        // and session fields stay null.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                // Get new FCM registration token
                token = task.getResult();
                utkn = token;

                String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                dev_id = deviceId;
                // The session value is the device id followed by the token, so "a1" and "t9" give
                // "a1t9".
                usessid = dev_id + utkn;
            }
        });

        buttonRegister.setOnClickListener(v -> submitRegistration(v));
        textViewLogin.setOnClickListener(v -> goToLogin(v));
    }

    /** Validate the form and start checking whether the mobile already exists. */
    void submitRegistration(View view) {
        mail = editTextEmail.getText().toString();

        name = editTextName.getText().toString();

        // Only the mobile is trimmed; name, email and password are taken exactly as typed, so a
        // name of spaces passes the empty check.
        phone = editTextMobile.getText().toString().trim();

        pass = editTextPassword.getText().toString();
        // Checks run in order name, mobile, mobile format, password, terms; the first failure
        // focuses the field or shows a notice and stops the submit.
        if (name.isEmpty()) {
            editTextName.requestFocus();
            editTextName.setError("Enter Name");
            return;
        }

        if (phone.isEmpty()) {
            editTextMobile.requestFocus();
            editTextMobile.setError("Enter Mobile Number");
            return;
        }
        if (!ApiError.isMobile(phone)) {
            editTextMobile.requestFocus();
            editTextMobile.setError(getString(R.string.reg_mobile_invalid));
            ApiError.invalid(this, getString(R.string.reg_mobile_invalid));
            return;
        }

        if (pass.isEmpty()) {
            editTextPassword.requestFocus();
            editTextPassword.setError("Enter Password");
            return;
        }

        // Explicit term acceptance — required for every registration.
        if (!checkBox.isChecked()) {
            ApiError.invalid(this, getString(R.string.reg_terms_required));
            return;
        }

        // Shown here and dismissed by whichever callback ends the chain.
        progress.show();

        checkUser(phone);
    }

    void goToLogin(View view) {
        Intent intent = new Intent(getApplicationContext(),
                Login.class);
        startActivity(intent);
        finishAffinity();
    }

    /** Pre-fill a field only when the incoming value is present (non-blank). */
    private static void setIfPresent(EditText field, String value) {
        // A null field, a null value or an empty string leaves the field untouched; a value of
        // only spaces is still written.
        if (field != null && value != null && !value.isEmpty()) field.setText(value);
    }

    private void registerUser(String name, String phone, String pass, String dev_id,
            String mail, String utkn, String usessid) {
        // The referral code is read from its view and trimmed at call time, not captured on
        // submit.
        UrlFile.getInstance().getMyApi()
                .registerUser(name, phone, pass, dev_id, mail, utkn, usessid,
                        ((EditText) findViewById(R.id.et_refcode)).getText().toString().trim()).enqueue(new Callback<Register>() {
            @Override
            public void onFailure(Call<Register> call, Throwable t) {
                progress.dismiss();
                ApiError.show(RegistrationActivity.this,t);
            }
            @Override
            public void onResponse(Call<Register> call, Response<Register> response) {
                Register body = response.body();
                if (body != null && body.getStatus() != null) {
                    if (body.getStatus().equals("true")) {
                        progress.dismiss();
                        // A pending registration shows the RegPending notice, which itself leads
                        // to Login; otherwise Login opens at once with the back stack cleared.
                        if (body.pending) {
                            // Registration is pending: show the notice, then go to the login screen.
                            RegPending.showThenLogin(RegistrationActivity.this, body.getMessage());
                        } else {
                            startActivity(new Intent(getApplicationContext(), Login.class));
                            finishAffinity();
                        }
                    } else {
                        progress.dismiss();
                        ApiError.showServer(RegistrationActivity.this,null,body.getMessage());
                    }
                } else {
                    progress.dismiss();
                    ApiError.showServer(RegistrationActivity.this,null,null);
                }
            }
        });
    }

    /** Refill the form from the intent's extras. */
    private void restore(Intent intent) {
        // Only name, password, referral code and mobile are restored; the email field keeps
        // whatever text it had.
        if (intent == null) return;
        setIfPresent(editTextName, intent.getStringExtra("nm"));
        setIfPresent(editTextPassword, intent.getStringExtra("pass"));
        setIfPresent(findViewById(R.id.et_refcode), intent.getStringExtra("ref"));

        String rmob = intent.getStringExtra("rmob");
        // A blank mobile is skipped; otherwise the field gets focus with the cursor after the last
        // character, so a 10-digit number puts the selection at 10.
        if (rmob != null && !rmob.trim().isEmpty()) {
            editTextMobile.setText(rmob);
            editTextMobile.requestFocus();
            editTextMobile.setSelection(editTextMobile.getText().length());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent before the form is
        // refilled from it.
        setIntent(intent);
        restore(intent);
    }

}
