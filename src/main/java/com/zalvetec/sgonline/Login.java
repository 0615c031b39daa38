package com.zalvetec.sgonline;

import B3.d_2;

import C0.O_2;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.N0_2;
import androidx.core.view.O0_2;
import androidx.core.view.P0_2;
import androidx.core.view.Q_2;
import androidx.fragment.app.S_2;
import androidx.fragment.app.q0_2;

import com.google.android.gms.internal.measurement.g2_2;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.AddMoney;
import com.zalvetec.sgonline.api.response.Admin;
import com.zalvetec.sgonline.firebasedir.NotificationHelper;
import com.zalvetec.sgonline.firebasedir.NotificationPrefs;

import java.util.concurrent.Executor;

public class Login extends ShreeActivity {

    SharedPreferences settings;
    SharedPreferences.Editor editor;

    EditText editTextMob, editTextPass;
    Button buttonLogin, buttonRegister;
    TextView textViewFP;

    ProgressDialog progress;

    String umob = "";
    String utkn = "";
    String usessid = "";
    String dev_id = "";
    String token = "";
    String ter = "";
    String ret = "";

    /* A refused notification permission is asked for again. */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new S_2(2), isGranted -> {
                if (!isGranted) {
                    askNotificationPermission();
                }
            });

    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (y.g.a(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // Notifications allowed: subscribe to the "noti" topic.
                FirebaseMessaging.c().h.k(new O3.a_2("noti", 3));
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    public final static String CHANNEL_DESC = "DESC";

    /* Forgot-MPIN: send the user a one-time code, then let them pick a new MPIN. */
    private void forgotMpin() {
        String mob = ret == null ? "" : ret.replaceAll("\\D", "");
        if (mob.length() != 10) {
            ResultDialog.error(this, getString(R.string.mpin_forgot_no_account));
            return;
        }
        progress.show();
        /* Forgot MPIN reuses the "create key" endpoint to send the one-time code. */
        c5.d_2<AddMoney> call = UrlFile.getInstance1().getMyApi1().createKey(mob);
        call.e(new c5.g<AddMoney>() {
            @Override
            public void onResponse(c5.d_2<AddMoney> call, c5.N_2<AddMoney> response) {
                progress.dismiss();
                AddMoney resp = response.b;
                if (resp != null && resp.getStatus() != null && resp.getStatus().equals("true")) {
                    askOtpThenSetMpin(mob);
                } else {
                    ResultDialog.error(Login.this, resp != null && resp.getMessage() != null ? resp.getMessage()
                            : getString(R.string.mpin_forgot_send_failed));
                }
            }

            @Override
            public void onFailure(c5.d_2<AddMoney> call, Throwable t) {
                ApiError.message(Login.this, t);
                progress.dismiss();
                ResultDialog.error(Login.this, getString(R.string.mpin_forgot_send_failed));
            }
        });
    }

    /* Ask for the one-time code, then open the MPIN-setup dialog. */
    private void askOtpThenSetMpin(String mob) {
        android.view.View v = LayoutInflater.from(this).inflate(R.layout.dialog_otp_entry, null, false);
        ((TextView) v.findViewById(R.id.otp_sub)).setText(getString(R.string.mpin_forgot_otp_body, mob));
        EditText otpBox = v.findViewById(R.id.otp_input);
        TextView err = v.findViewById(R.id.otp_error);
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setView(v);
        bld.setCancelable(false);
        AlertDialog dlg = bld.create();
        if (dlg.getWindow() != null)
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        v.findViewById(R.id.otp_cancel).setOnClickListener(view -> dlg.dismiss());
        v.findViewById(R.id.otp_verify).setOnClickListener(view -> {
            String otp = q0_2.j(otpBox);
            if (otp.isEmpty()) {
                err.setText(getString(R.string.mpin_forgot_otp_hint));
                return;
            }
            err.setText("");
            verifyOtpThenSetMpin(mob, otp, dlg, err);
        });
        dlg.show();
    }

    private void verifyOtpThenSetMpin(String mob, String otp, AlertDialog dlg, TextView err) {
        progress.show();
        /* Verify the one-time code. */
        c5.d_2<AddMoney> call = UrlFile.getInstance1().getMyApi1().dcreateKey(mob, otp);
        call.e(new Login$4(this, err, dlg));
    }

    private boolean mpinShown = false, biometricShown = false;

    /* Fingerprint quick-login: only offered once a successful login has saved credentials,
     * fingerprint login is enabled in Settings and the device can authenticate. */
    private void biometric(boolean user) {
        boolean can = !ret.isEmpty() && !ter.isEmpty();
        boolean on = settings.getBoolean("biometric_login", false);
        boolean ok = new O_2(new androidx.biometric.r_2(this)).j() == 0;
        findViewById(R.id.btn_biometric).setVisibility(can && on && ok ? View.VISIBLE : View.GONE);
        if (!can || !on || !ok) {
            if (user) Toast.makeText(this, "Turn on fingerprint login in Settings first", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!user && biometricShown) return;   // not forced, already shown this session: don't nag
        biometricShown = true;
        Executor executor;
        if (Build.VERSION.SDK_INT >= 28) {
            executor = y.e_2.a(this);
        } else {
            Handler handler = new Handler(getMainLooper());
            executor = new G.h_2(0, handler);
        }
        androidx.biometric.s_2 callback = new androidx.biometric.s_2() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence message) {
                /* Error 13 is the negative button: switch to the MPIN prompt when MPIN is on. */
                if (errorCode == 13 && Mpin.isOn(Login.this)) {
                    mpin(true);
                }
            }

            @Override
            public void onAuthenticationSucceeded(androidx.biometric.t_2 result) {
                editTextMob.setText(ret);
                editTextPass.setText(ter);
                buttonLogin.performClick();
            }
        };
        if (executor == null) {
            throw new IllegalArgumentException("Executor must not be null.");
        }
        /* Build the prompt and attach the biometric fragment that shows it. */
        androidx.fragment.app.V_2 fragmentManager = getSupportFragmentManager();
        androidx.biometric.x_2 viewModel = (androidx.biometric.x_2) new O_2(this).p(androidx.biometric.x_2.class);
        viewModel.d = executor;
        viewModel.e = callback;
        String negativeText = getString(Mpin.isOn(this) ? R.string.use_mpin : R.string.use_password);
        if (TextUtils.isEmpty("Log in to Demo Play")) {
            throw new IllegalArgumentException("Title must be set and non-empty.");
        }
        boolean credentialAllowed = com.bumptech.glide.c_2.h(255);
        if (TextUtils.isEmpty(negativeText) && !credentialAllowed) {
            throw new IllegalArgumentException("Negative text must be set and non-empty.");
        }
        if (!TextUtils.isEmpty(negativeText) && credentialAllowed) {
            throw new IllegalArgumentException("Negative text must not be set if device credential authentication is allowed.");
        }
        L0.e_2 promptInfo = new L0.e_2(11, ret, negativeText);
        if (fragmentManager == null) {
            Log.e("BiometricPromptCompat", "Unable to start authentication. Client fragment manager was null.");
            return;
        }
        if (fragmentManager.M()) {
            Log.e("BiometricPromptCompat",
                    "Unable to start authentication. Called after onSaveInstanceState().");
            return;
        }
        androidx.biometric.o_2 fragment = (androidx.biometric.o_2) fragmentManager.B("androidx.biometric.BiometricFragment");
        if (fragment == null) {
            fragment = new androidx.biometric.o_2();
            androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
            transaction.c(0, fragment, "androidx.biometric.BiometricFragment", 1);
            transaction.e(true);
            fragmentManager.x(true);
            fragmentManager.C();
        }
        androidx.fragment.app.D_2 activity = fragment.getActivity();
        if (activity == null) {
            Log.e("BiometricFragment", "Not launching prompt. Client activity was null.");
            return;
        }
        androidx.biometric.x_2 fragmentModel = fragment.v;
        fragmentModel.f = promptInfo;
        fragmentModel.g = null;
        if (fragment.h()) {
            fragment.v.k = fragment.getString(com.bombay777proj.user.R.string.confirm_device_credential_password);
        } else {
            fragment.v.k = null;
        }
        if (fragment.h() && new O_2(new androidx.biometric.r_2(activity)).j() != 0) {
            fragment.v.n = true;
            fragment.j();
            return;
        }
        if (fragment.v.p) {
            fragment.i.postDelayed(new androidx.biometric.n(fragment), 600L);
            return;
        }
        fragment.o();
    }

    /* MPIN quick-login. Falls back to this whenever biometrics is out of reach. */
    private void mpin(boolean user) {
        boolean can = !ret.isEmpty() && !ter.isEmpty();
        boolean on = Mpin.isOn(this);
        findViewById(R.id.btn_mpin).setVisibility(can && on ? View.VISIBLE : View.GONE);
        if (!can || !on) {
            if (user) Toast.makeText(this, getString(R.string.mpin_turn_on_first), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!user && mpinShown) return;   // not forced, already shown this session: don't nag
        mpinShown = true;
        Mpin.askDialog(this, ret, () -> {
            editTextMob.setText(ret);
            editTextPass.setText(ter);
            buttonLogin.performClick();
        }, null, () -> forgotMpin());
    }

    /* Let the password be peeked; the eye mirrors the reset/create screens. */
    private void passwordEye() {
        android.widget.ImageView eye = findViewById(R.id.login_eye);
        EditText pass = findViewById(R.id.user_password);
        if (eye == null || pass == null) return;
        eye.setOnClickListener(v -> {
            boolean shown = pass.getTransformationMethod()
                instanceof android.text.method.PasswordTransformationMethod;
            pass.setTransformationMethod(shown
                ? android.text.method.HideReturnsTransformationMethod.getInstance()
                : android.text.method.PasswordTransformationMethod.getInstance());
            pass.setSelection(pass.getText().length());
            eye.setImageResource(shown ? R.drawable.ic_eye_off : R.drawable.ic_eye);
            eye.setContentDescription(getString(shown ? R.string.login_hide_password : R.string.login_show_password));
        });
    }

    /* Draw edge to edge: pad the content clear of the system bars, extend the wave band
     * over the navigation bar and lift the scroller above the keyboard. */
    private void fitWaves() {
        final android.view.View scroller = findViewById(R.id.login_scroll);
        final android.view.View content = findViewById(R.id.login_content);
        final android.view.View waveArt = findViewById(R.id.login_waves);
        final android.view.View waveText = findViewById(R.id.login_waves_text);
        if (scroller == null || content == null || waveArt == null || waveText == null) return;
        g2_2.k(getWindow(), false);
        /* API-specific insets controller for this window. */
        Window window = getWindow();
        d_2 decorController = new d_2(getWindow().getDecorView());
        int sdk = Build.VERSION.SDK_INT;
        w2.b_2 controller;
        if (sdk >= 30) {
            P0_2 controller30 = new P0_2(window.getInsetsController(), decorController);
            controller = controller30;
            controller30.d = window;
        } else {
            controller = sdk >= 26 ? new O0_2(window, decorController) : new N0_2(window, decorController);
        }
        controller.l(false);
        final float density = getResources().getDisplayMetrics().density;
        final int waveH = Math.round(190f * density);
        final int slogan = Math.round(18f * density);

        Q_2.u(scroller, (v, insets) -> {
            B.f_2 ct = insets.a.f(7);      // system bars
            int ime = insets.a.f(8).d;     // keyboard
            content.setPadding(ct.a, ct.b, ct.c, 0);
            waveArt.setMinimumHeight(waveH + ct.d);
            waveText.setPadding(waveText.getPaddingLeft(), waveText.getPaddingTop(), waveText.getPaddingRight(), slogan + ct.d);
            android.view.ViewGroup.MarginLayoutParams lp =
                    (android.view.ViewGroup.MarginLayoutParams) v.getLayoutParams();
            /* Only a keyboard taller than the navigation bar lifts the scroller. */
            if (ime <= ct.d) {
                ime = 0;
            }
            if (lp.bottomMargin != ime) {
                lp.bottomMargin = ime;
                v.setLayoutParams(lp);
            }
            return androidx.core.view.M0_2.b;
        });
    }

    /* Subscribes to the chosen topics and to topics "2" to "10"; returns false so the
     * idle handler runs only once. */
    public static boolean subscribeToTopics(final Context mContext) {
        try {
            NotificationPrefs.applyTopics(mContext);

            com.google.firebase.messaging.FirebaseMessaging messaging =
                    com.google.firebase.messaging.FirebaseMessaging.c();
            for (int i = 2; i <= 10; i++)
                messaging.h.k(new O3.a_2(String.valueOf(i), 3));

        } catch (Exception e) {
            android.util.Log.w("Login", "topic subscribe failed", e);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* First run: introduce the app once. */
        if (savedInstanceState == null && Onboarding.shouldShow(this)) {
            Intent intro = new Intent(this, OnboardingActivity.class);
            /* Carry any deep link over to the onboarding screen. */
            startActivity(DeepLinks.carry(getIntent(), intro));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        SystemBars.match(this, R.color.white, true);
        fitWaves();
        passwordEye();
        android.widget.TextView slogan = findViewById(R.id.login_slogan);
        if (slogan != null) slogan.setSelected(true);
        android.widget.TextView version = findViewById(R.id.login_version);
        if (version != null) version.setText(getString(R.string.login_version, "2.2"));
        askNotificationPermission();

        final Context mContext = getApplicationContext();
        Looper.myQueue().addIdleHandler(() -> subscribeToTopics(mContext));

        Uri data = getIntent().getData();

        if (data != null) {
            String scheme = data.getScheme();
            String host = data.getHost();
            java.util.List<String> params = data.getPathSegments();
            String first = params.get(0); //first fragment
            String second = params.get(1); //second fragment

            Toast.makeText(this, second, Toast.LENGTH_SHORT).show();

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationChannel channel = c5.J_2.a();
            c5.J_2.m(channel);
            android.app.NotificationChannel otherChannel = c5.J_2.B();
            c5.J_2.m(otherChannel);
            java.util.ArrayList<android.app.NotificationChannel> list = new java.util.ArrayList<>();
            list.add(channel);
            list.add(otherChannel);
            ((android.app.NotificationManager) getSystemService(android.app.NotificationManager.class)).createNotificationChannels(list);
        }
        /* Make sure all notification channels exist. */
        NotificationHelper.ensureAllChannels(this);

        // Create instance for Progress Dialog
        progress = new LoadingDialog(Login.this);

        // Setting Title
        progress.setTitle("Loading");
        // Setting Message
        progress.setMessage("Wait while loading...");
        progress.setCancelable(false);

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = settings.edit();

        ret = settings.getString("umob", "");
        ter = settings.getString("strp", "");

        editTextMob = (EditText) findViewById(R.id.mobile_num);
        editTextPass = (EditText) findViewById(R.id.user_password);

        editTextMob.setText(ret);
        editTextPass.setText(ter);


        buttonRegister = (Button) findViewById(R.id.btn_sing_up);

        textViewFP = (TextView) findViewById(R.id.forgot_password);

        umob = editTextMob.getText().toString();

        dev_id = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        utkn = SessionIds.lastToken(getApplicationContext());
        usessid = SessionIds.of(getApplicationContext(), dev_id, utkn);

        FirebaseMessaging.c().f().l(new q2.e_2<String>() {
            @Override
            public void onComplete(q2.j_2<String> task) {
                if (!task.i()) {
                    return;
                }

                // Get new FCM registration token
                token = task.g();
                utkn = token;
                usessid = dev_id + utkn;
                editor.putString("token", utkn);
                editor.commit();
            }
        });

        buttonLogin = findViewById(R.id.btn_login);
        buttonLogin.setOnClickListener(view -> {
            if (editTextMob.getText().toString().isEmpty()) {
                editTextMob.requestFocus();
                editTextMob.setError("Enter mobile number");
                return;
            }
            if (editTextPass.getText().toString().isEmpty()) {
                editTextPass.requestFocus();
                editTextPass.setError("Enter password");
                return;
            }
            progress.show();
            int versionCode = 0;
            try {
                versionCode = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            userlogin(editTextMob.getText().toString(), editTextPass.getText().toString(), utkn, usessid, dev_id,
                    String.valueOf(versionCode));
        });

        textViewFP.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class)));

        findViewById(R.id.btn_biometric).setOnClickListener(view -> biometric(true));
        findViewById(R.id.btn_mpin).setOnClickListener(view -> mpin(true));
        biometric(false);                    /* hidden unless the device can do it */
        if (!biometricShown) mpin(false);

        buttonRegister.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), RegistrationActivity.class)));
    }

    private void getAdmin() {

        // Showing progress dialog before sending http request
        progress.show();

        final c5.d_2<Admin> call = UrlFile.getInstance1().getMyApi1().getAdmin();
        call.e(new c5.g<Admin>() {
            @Override
            public void onResponse(c5.d_2<Admin> call, c5.N_2<Admin> response) {
                Admin resp = response.b;

                if (resp != null && resp.getStatus() != null) {
                    if (resp.getStatus().equals("false")) {
                        progress.dismiss();
                    } else if (resp.getStatus().equals("true")) {
                        if ("0".equals(resp.getVdev())) {
                            Intent intent = new Intent(getApplicationContext(), OTPActivity.class);
                            intent.putExtra("rmob", editTextMob.getText().toString());
                            intent.putExtra("otype", "0");
                            startActivity(intent);
                            final String url = "https://wa.me/" + resp.getWapp() + "?text=%20Hi%20Admin%20Verify%20Device%20" + editTextMob.getText().toString();

                            goToWebPage(url);
                        } else if ("1".equals(resp.getVdev())) {

                            Intent intent = new Intent(getApplicationContext(), OTPActivity.class);
                            intent.putExtra("rmob", editTextMob.getText().toString());
                            intent.putExtra("otype", "2");
                            startActivity(intent);
                        }
                        progress.dismiss();
                    }
                } else {
                    progress.dismiss();
                    ApiError.showServer(Login.this, null, null);
                }
            }

            @Override
            public void onFailure(c5.d_2<Admin> call, Throwable t) {
                progress.dismiss();
                ApiError.show(Login.this, t);
            }
        });
    }

    private void userlogin(String mobile, String password, String fcmToken, String sessionId, String deviceId,
            String versionCode) {
        UrlFile.getInstance1().getMyApi1().usrLogin(mobile, password, fcmToken, sessionId, deviceId, versionCode)
                .e(new Login$5(this, mobile, sessionId));
    }

    /* Lets the MPIN prompt show again after the MPIN has been changed. */
    public static void resetMpinShown(Login login) {
        login.mpinShown = false;
    }

    public static void showMpinPrompt(Login login) {
        login.mpin(true);
    }

    public static void startAdminCheck(Login login) {
        login.getAdmin();
    }

    public void goToWebPage(String url) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        startActivity(browserIntent);
    }


}
