/*
 * Verifies a one-time password sent to the number in the "rmob" extra, with the "otype" extra
 * choosing the flow: "1" registers a new user, "2" sends device registration with the OTP in one
 * call, and other values first check the OTP with dcreateKey. An OTP request goes out on create
 * for "1" and "2" only, and a failed request opens a dialog offering a retry or a way back. The
 * device ID, FCM token and session ID live in fields, seeded from SessionIds and replaced when the
 * Firebase token arrives, and every later request reads them. Successful calls end at Login with
 * the task cleared, or at RegPending for a pending registration.
 */
package com.zalvetec.sgonline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.AddMoney;
import com.zalvetec.sgonline.api.response.Register;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every server callback hides the shared progress dialog before acting on the result, so a retry
 * never leaves a spinner behind.
 */
public class OTPActivity extends ShreeActivity {
    EditText editTextOTP;
    Button buttonVerify;
    /**
     * Device ID, FCM token and session ID sent with the registration calls; the token callback in
     * onCreate may overwrite them after the user has already tapped Verify.
     */
    String dev_id,utkn,usessid,phone;
    /**
     * Created only after sendOTP is enqueued, so callbacks reach it through hideProgress, which
     * tolerates null.
     */
    ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otpactivity);
        // Match the system bars to the ds_bg background.
        SystemBars.match(this, R.color.ds_bg, true);

        // Registration flow ("1") goes back to the form with its extras; every other flow returns
        // to Login and clears the task.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(otype().equals("1")){
                    backToRegistration();
                    return;
                }
                else {
                    startActivity(new Intent(getApplicationContext(), Login.class));
                    finishAffinity();
                    return;
                }
            }
        });
        // Used as the mobile in every request and shown in the default error text.
        phone=getIntent().getStringExtra("rmob");

        // Other otype values send no OTP request from here.
        if(otype().equals("1")) {
            sendOTP(phone);
        }
        else if (otype().equals("2")) {
            sendOTP(phone);
        }
        progress = new LoadingDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Wait while loading...");
         dev_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID );     //dev_id is the device's Android ID
        // Seeded from stored values so a Verify tap before the token task finishes still has a
        // token and session ID to send.
        utkn=SessionIds.lastToken(getApplicationContext());
        usessid=SessionIds.of(getApplicationContext(), dev_id, utkn);
        // Runs asynchronously; on failure the seeded token and session ID stay in place.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                            }
                        // Get new FCM registration token
                        utkn=task.getResult();
                        dev_id=Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID );
                        // The session ID is the plain concatenation of device ID then token, e.g.
                        // "abc" and "tok" give "abctok".
                        usessid=dev_id+utkn;
                    }
                    });
         editTextOTP = findViewById(R.id.otp_text);
         buttonVerify = findViewById(R.id.verify);
        buttonVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyOtp(v);
            }
        });
    }

/**
 * Copies the form extras back so the registration form can be refilled; "mail" is not among them.
 */
void backToRegistration() {
    Intent registrationIntent = new Intent(this, RegistrationActivity.class);
    registrationIntent.putExtra("nm", getIntent().getStringExtra("nm"));
    registrationIntent.putExtra("pass", getIntent().getStringExtra("pass"));
    registrationIntent.putExtra("rmob", phone);
    registrationIntent.putExtra("ref", getIntent().getStringExtra("ref"));

    // Return to the Registration already on the stack instead of stacking another one.
    registrationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(registrationIntent);
    finish();
}
    /**
     * Progress is shown first and dismissed again on empty input, because each branch below relies
     * on its callback to hide it.
     */
    private void verifyOtp(View v) {
        progress.show();
        if (editTextOTP.getText().toString().isEmpty()) {
            editTextOTP.requestFocus();
            editTextOTP.setError("Enter OTP");
            progress.dismiss();
            return;
        }
        if(otype().equals("1")){
            // Registration sends the typed OTP with the form data in one call, with no separate
            // verify step.
            registerUser(getIntent().getStringExtra("nm"), phone, getIntent().getStringExtra("pass"), dev_id, getIntent().getStringExtra("mail"), utkn, usessid);
        } else if (otype().equals("2")) {
            // Sends device, session, token, phone and typed OTP together; status "true" ends at
            // Login.
            UrlFile
                    .getInstance()
                    .getMyApi()
                    .registerOED(dev_id, usessid, utkn, phone, editTextOTP.getText().toString())
                    .enqueue(new Callback<Register>() {
                        @Override
                        public void onFailure(Call<Register> call, Throwable t) {
                            hideProgress();
                            ApiError.show(OTPActivity.this, t);
                        }
                        @Override
                        public void onResponse(Call<Register> call, Response<Register> response) {
                            // A Retrofit response without a parsed body (e.g. a non-2xx reply)
                            // gives null here and falls to the generic server error.
                            Register value = response.body();
                            hideProgress();
                            if (value == null || value.getStatus() == null) {
                                ApiError.showServer(OTPActivity.this, null, null);
                                return;
                            }
                            // Status is compared as the string "true"; any other value shows the
                            // server's message.
                            if (value.getStatus().equals("true")) {
                                startActivity(new Intent(getApplicationContext(), Login.class));
                                finishAffinity();
                            } else {
                                ApiError.showServer(OTPActivity.this, null, value.getMessage());
                            }
                        }
                    });}
        else
        {verifyKey(phone, editTextOTP.getText().toString());}
    }

    private void hideProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }
    /**
     * sendOTP's callbacks hide the dialog shown here.
     */
    void resendOtp() {
        if(progress!=null)
            progress.show();
        sendOTP(phone);

    }

    void backToLogin() {
        startActivity(new Intent(getApplicationContext(), Login.class));
        finishAffinity();
    }
    /**
     * Skips the dialog when the activity is already finishing. Blank or null server text is
     * replaced by the default body, which includes the phone; String.valueOf turns a null phone
     * into "null".
     */
    private void otpSendFailed(CharSequence server) {
        if (isFinishing())
            return;
        CharSequence body = server == null || server.toString().trim().isEmpty() ?
                getString(R.string.otp_declined_body, String.valueOf(phone)) :
                server;
        // In the registration flow the main button goes back to change the number; otherwise it
        // goes to Login. The secondary button always retries via resendOtp.
        boolean registration = otype().equals("1");
        ResultDialog.failed(this)
                .title(getString(R.string.otp_not_sent_title))
                .message(body)
                .button(getString(registration ? R.string.otp_change_number :
                                R.string.otp_back_to_login),
                        registration ? this::backToRegistration : this::backToLogin)
                .secondary(getString(R.string.otp_try_again), this::resendOtp)
                .show();
    }
    // The extra may be absent, so read it defensively.
    private String otype(){return getIntent() == null ? "" : getIntent().getStringExtra("otype") == null ? "" : getIntent().getStringExtra("otype");}

    /**
     * Reached after a successful dcreateKey check; shows progress again because verifyKey hid it
     * before calling here.
     */
    private void registerDevice(String deviceId, String sessionId, String fcmToken, String mobile ) {
        progress.show();
        UrlFile.getInstance().getMyApi().registerED(deviceId,sessionId,fcmToken,mobile).enqueue(new Callback<Register>() {
            @Override
            public void onFailure(Call<Register> call, Throwable t) {
                hideProgress();
                ApiError.show(OTPActivity.this, t);
            }

            @Override
            public void onResponse(Call<Register> call, Response<Register> response) {
                Register value = response.body();
                hideProgress();
                if (value == null || value.getStatus() == null) {
                    ApiError.showServer(OTPActivity.this, null, null);
                    return;
                }
                if (value.getStatus().equals("true")) {
                    startActivity(new Intent(getApplicationContext(), Login.class));
                    finishAffinity();
                } else {
                    ApiError.showServer(OTPActivity.this, null, value.getMessage());
                }
            }
        });
    }

    /**
     * Also sends the typed OTP. A missing "ref" extra is sent as an empty string; email is the
     * e-mail from the registration form.
     */
    private void registerUser(String name, String mobile, String password, String deviceId, String email, String fcmToken, String sessionId) {

        // The typed OTP is read at call time, and a null "ref" extra is sent as an empty string.
        UrlFile
                .getInstance().getMyApi()
                .registerNewUser(name, mobile, password, deviceId, email, fcmToken, sessionId,editTextOTP.getText().toString(),getIntent().getStringExtra("ref")==null?"":getIntent().getStringExtra("ref"))
                .enqueue(new Callback<Register>() {
                    @Override
                    public void onFailure(Call<Register> call, Throwable t) {
                        hideProgress();
                        ApiError.show(OTPActivity.this, t);
                    }

                    @Override
                    public void onResponse(Call<Register> call, Response<Register> response) {
                        Register value = response.body();
                        Log.d("register",String.valueOf(value));
                        hideProgress();
                        if (value == null || value.getStatus() == null) {
                            ApiError.showServer(OTPActivity.this, null, null);
                            return;
                        }
                        if (value.getStatus().equals("true")) {
                            // A successful but pending registration shows the server message
                            // through RegPending instead of opening Login directly.
                            if (value.pending) {
                                RegPending.showThenLogin(OTPActivity.this, value.getMessage());
                            } else {
                                startActivity(new Intent(getApplicationContext(), Login.class));
                                finishAffinity();
                            }
                        } else {
                            ApiError.showServer(OTPActivity.this, null, value.getMessage());
                        }
                    }
                });
    }

    /**
     * A toast with the server message on status "true"; a network error, null body, null status or
     * any other status goes to otpSendFailed. Network errors are turned into text by
     * ApiError.message, tagged "sendOTP".
     */
    private void sendOTP(String mobile) {
        UrlFile.getInstance().getMyApi().tempOTP(mobile).enqueue(new Callback<AddMoney>() {
            @Override
            public void onFailure(Call<AddMoney> call, Throwable t) {
                hideProgress();
                otpSendFailed(ApiError.message(OTPActivity.this, t, "sendOTP"));
            }

            @Override
            public void onResponse(Call<AddMoney> call, Response<AddMoney> response) {
                AddMoney value = response.body();
                hideProgress();
                if (value != null && value.getStatus() != null) {
                    if (value.getStatus().equals("true")) {
                        Toast.makeText(getApplicationContext(), value.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        otpSendFailed(value.getMessage());
                    }
                } else {
                    otpSendFailed(null);
                }
            }
        });
    }


    /**
     * Checks mobile and OTP with dcreateKey; on success it continues with a registration call
     * chosen by otype.
     */
    private void verifyKey(String mobile,String otp) {
progress.show();
        UrlFile.getInstance().getMyApi().dcreateKey(mobile,otp).enqueue(new Callback<AddMoney>() {
            @Override
            public void onFailure(Call<AddMoney> call, Throwable t) {
                hideProgress();
                ApiError.show(OTPActivity.this, t);
            }

            @Override
            public void onResponse(Call<AddMoney> call, Response<AddMoney> response) {
                AddMoney value = response.body();
                if (value == null || value.getStatus() == null) {
                    hideProgress();
                    ApiError.showServer(OTPActivity.this, null, null);
                    return;
                }
                if (value.getStatus().equals("true")) {
                    hideProgress();
                    // "0" or "2" registers the device, "1" registers the user, and for any other
                    // value the success only hides the progress.
                    if (otype().equals("0") || otype().equals("2")) {
                        registerDevice(dev_id, usessid, utkn, phone);}

else if
                        (otype().equals("1"))
                        {
                            registerUser(getIntent().getStringExtra("nm"), phone, getIntent().getStringExtra("pass"), dev_id, getIntent().getStringExtra("mail"), utkn, usessid);

                        }

                }
else {
                    hideProgress();
                    ApiError.showServer(OTPActivity.this, null, value.getMessage());
                }
            }
        });
    }
}
