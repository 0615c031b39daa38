/*
 * Runs the login screen: it prefills the mobile number and password saved after the last
 * successful login, sends them to the usrLogin endpoint, and on success stores the session and
 * opens the next screen. Biometric and MPIN quick-logins fill the same saved values into the
 * fields and click the login button, so every login path runs the same validation and request. A
 * forgot-MPIN flow sends a one-time code, verifies it and lets the user set a new MPIN. When the
 * account is registered on another phone, the server's device-check reply opens the OTP screen.
 * One progress dialog is shared by every request: it is shown before each call and dismissed in
 * every callback branch.
 */
package com.zalvetec.sgonline;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.os.ExecutorCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvetec.sgonline.api.files.AuthToken;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.AddMoney;
import com.zalvetec.sgonline.api.response.Admin;
import com.zalvetec.sgonline.api.response.UserLogin;
import com.zalvetec.sgonline.firebasedir.NotificationHelper;
import com.zalvetec.sgonline.firebasedir.NotificationPrefs;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The static nested callbacks below reach the activity's package-visible fields and methods
 * through a Login reference, not through an implicit outer instance.
 */
public class Login extends ShreeActivity {

    /**
     * Default shared preferences. The editor writes "umob", "strp", "wallet" and "usessid" after a
     * successful login, and "token" when the FCM token arrives.
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    EditText editTextMob, editTextPass;
    Button buttonLogin, buttonRegister;
    TextView textViewFP;

    /**
     * Created in onCreate and not cancelable. Each network call shows it first, and its callbacks
     * dismiss it on every response and failure path.
     */
    ProgressDialog progress;

    String umob = "";
    /**
     * FCM token sent with each login. It starts as the stored last token and is replaced when the
     * token fetch in onCreate completes, so a login clicked before then sends the stored values.
     */
    String utkn = "";
    /**
     * Session id sent with the login. It is rebuilt as device id followed by token once the fresh
     * token arrives.
     */
    String usessid = "";
    String dev_id = "";
    /**
     * Read from "strp" and "umob" in onCreate. Both are empty until a login has succeeded, and
     * both must be non-empty for either quick-login to be offered.
     */
    String savedPassword = "";
    String savedMobile = "";

    /* A refused notification permission is asked for again, once: one refused for good is
     * refused again at once, ask after ask. */
    private boolean notificationAskedAgain = false;
    /**
     * Registered in a field initializer so the launcher exists before the activity starts. A
     * refusal triggers askNotificationPermission again only while the flag is still false.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted && !notificationAskedAgain) {
                    notificationAskedAgain = true;
                    askNotificationPermission();
                }
            });

    /**
     * The runtime permission exists only from API 33, so older devices do nothing here. When
     * permission is already granted, it subscribes to the topic. When the system would show a
     * rationale, no request is launched and the method simply returns.
     */
    void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // Notifications allowed: subscribe to the "noti" topic.
                FirebaseMessaging.getInstance().subscribeToTopic("noti");
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    public final static String CHANNEL_DESC = "DESC";

    /* Forgot-MPIN: send the user a one-time code, then let them pick a new MPIN. */
    void forgotMpin() {
        // Strips every non-digit before checking the length. For example, "98765-43210" becomes
        // "9876543210", which has 10 digits and passes. An empty or null saved number becomes ""
        // and shows the no-account error.
        String mob = savedMobile == null ? "" : savedMobile.replaceAll("\\D", "");
        if (mob.length() != 10) {
            ResultDialog.error(this, getString(R.string.mpin_forgot_no_account));
            return;
        }
        progress.show();
        /* Forgot MPIN reuses the "create key" endpoint to send the one-time code. */
        Call<AddMoney> call = UrlFile.getInstance().getMyApi().createKey(mob);
        call.enqueue(new Callback<AddMoney>() {
            @Override
            public void onResponse(Call<AddMoney> call, Response<AddMoney> response) {
                progress.dismiss();
                AddMoney resp = response.body();
                // Status is compared as the string "true". A null body, such as an HTTP error
                // reply, falls into the error branch.
                if (resp != null && resp.getStatus() != null && resp.getStatus().equals("true")) {
                    askOtpThenSetMpin(mob);
                } else {
                    // Prefers the server's message and falls back to the fixed send-failed text
                    // when there is no body or no message.
                    ResultDialog.error(Login.this, resp != null && resp.getMessage() != null ? resp.getMessage()
                            : getString(R.string.mpin_forgot_send_failed));
                }
            }

            @Override
            public void onFailure(Call<AddMoney> call, Throwable t) {
                ApiError.message(Login.this, t);
                progress.dismiss();
                ResultDialog.error(Login.this, getString(R.string.mpin_forgot_send_failed));
            }
        });
    }

    /* Ask for the one-time code, then open the MPIN-setup dialog. */
    private void askOtpThenSetMpin(String mob) {
        // Inflated without a parent because the AlertDialog supplies the window it lives in.
        android.view.View v = LayoutInflater.from(this).inflate(R.layout.dialog_otp_entry, null, false);
        ((TextView) v.findViewById(R.id.otp_sub)).setText(getString(R.string.mpin_forgot_otp_body, mob));
        EditText otpBox = v.findViewById(R.id.otp_input);
        TextView err = v.findViewById(R.id.otp_error);
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setView(v);
        // Back and outside touches are ignored, so the dialog closes only through the cancel
        // button or an accepted code.
        bld.setCancelable(false);
        AlertDialog dlg = bld.create();
        // The transparent window background lets the layout's own card shape show instead of the
        // default dialog frame.
        if (dlg.getWindow() != null)
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        v.findViewById(R.id.otp_cancel).setOnClickListener(view -> dlg.dismiss());
        // An empty code only shows the hint and keeps the dialog open. Otherwise the error is
        // cleared and the dialog stays open during verification, so a rejected code can be
        // reported in the same error view.
        v.findViewById(R.id.otp_verify).setOnClickListener(view -> {
            String otp = otpBox.getText().toString().trim();
            if (otp.isEmpty()) {
                err.setText(getString(R.string.mpin_forgot_otp_hint));
                return;
            }
            err.setText("");
            verifyOtpThenSetMpin(mob, otp, dlg, err);
        });
        dlg.show();
    }

    /**
     * Verifies the code. MpinOtpCallback dismisses the progress dialog, and it closes dlg only
     * when the server accepts the code.
     */
    private void verifyOtpThenSetMpin(String mob, String otp, AlertDialog dlg, TextView err) {
        progress.show();
        /* Verify the one-time code. */
        Call<AddMoney> call = UrlFile.getInstance().getMyApi().dcreateKey(mob, otp);
        call.enqueue(new MpinOtpCallback(this, err, dlg));
    }

    /**
     * Per-instance flags that limit the automatic prompts to one showing each. Calls with user
     * true ignore them.
     */
    private boolean mpinShown = false, biometricShown = false;

    /* Fingerprint result; the switch to the MPIN prompt is posted through DispatchRunnable. */
    class AuthCallback extends BiometricPrompt.AuthenticationCallback {
        /**
         * Captures the enclosing activity so that the static helper, given only a callback, can
         * reach it.
         */
        final Login login = Login.this;

        /**
         * Passes true so the MPIN prompt opens even if it was already shown automatically.
         */
        static void promptForMpin(AuthCallback callback) {
            callback.login.mpin(true);
        }
    }

    /* Fingerprint quick-login: only offered once a successful login has saved credentials,
     * fingerprint login is enabled in Settings and the device can authenticate. */
    void biometric(boolean user) {
        // Button visibility is recomputed on every call, so this also refreshes the fingerprint
        // button when conditions change.
        boolean can = !savedMobile.isEmpty() && !savedPassword.isEmpty();
        boolean on = settings.getBoolean("biometric_login", false);
        boolean ok = BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        findViewById(R.id.btn_biometric).setVisibility(can && on && ok ? View.VISIBLE : View.GONE);
        if (!can || !on || !ok) {
            if (user) Toast.makeText(this, "Turn on fingerprint login in Settings first", Toast.LENGTH_SHORT).show();
            return;
        }
        // onCreate calls with user false. A button tap passes true and always reaches the prompt
        // once the checks above pass.
        if (!user && biometricShown) return;   // not forced, already shown this session: don't nag
        biometricShown = true;
        Executor executor;
        // Both branches deliver prompt callbacks on the main thread, which the view updates in the
        // callback need. API 28 and up has a main executor. Older versions wrap a main-looper
        // Handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            executor = ContextCompat.getMainExecutor(this);
        } else {
            Handler handler = new Handler(getMainLooper());
            executor = ExecutorCompat.create(handler);
        }
        AuthCallback callback = new AuthCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence message) {
                /* Error 13 is the negative button: switch to the MPIN prompt when MPIN is on. */
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON && Mpin.isOn(Login.this)) {
                    // Posting to the main looper runs the switch after this callback has returned.
                    // Any other error code, such as a user cancel, leaves the password form as it
                    // is.
                    new Handler(getMainLooper()).post(new DispatchRunnable(1, this));
                }
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // Reuses the login button's click handler, so the biometric path runs the same
                // empty-field checks and usrLogin request as a manual login.
                editTextMob.setText(savedMobile);
                editTextPass.setText(savedPassword);
                buttonLogin.performClick();
            }
        };
        /* Build the prompt and show it. */
        String negativeText = getString(Mpin.isOn(this) ? R.string.use_mpin : R.string.use_password);
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle("Log in to Demo Play")
                .setSubtitle(savedMobile).setNegativeButtonText(negativeText).build();
        new BiometricPrompt(this, executor, callback).authenticate(promptInfo);
    }

    /* MPIN quick-login. Falls back to this whenever biometrics is out of reach. */
    void mpin(boolean user) {
        // Same saved-credential check as the biometric path, but no device capability is needed.
        boolean can = !savedMobile.isEmpty() && !savedPassword.isEmpty();
        boolean on = Mpin.isOn(this);
        findViewById(R.id.btn_mpin).setVisibility(can && on ? View.VISIBLE : View.GONE);
        if (!can || !on) {
            if (user) Toast.makeText(this, getString(R.string.mpin_turn_on_first), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!user && mpinShown) return;   // not forced, already shown this session: don't nag
        mpinShown = true;
        // The first callback fills the saved credentials and clicks login, just as biometric
        // success does. The last callback starts the forgot-MPIN flow.
        Mpin.askDialog(this, savedMobile, () -> {
            editTextMob.setText(savedMobile);
            editTextPass.setText(savedPassword);
            buttonLogin.performClick();
        }, null, () -> forgotMpin());
    }

    /* Let the password be peeked; the eye mirrors the reset/create screens. */
    private void passwordEye() {
        android.widget.ImageView eye = findViewById(R.id.login_eye);
        EditText pass = findViewById(R.id.user_password);
        // Returns quietly when the layout has no eye icon, leaving the field always masked.
        if (eye == null || pass == null) return;
        eye.setOnClickListener(v -> {
            // True while the text is masked. The click then reveals it, and the icon and
            // description switch to their hide state. The reverse happens on the next click.
            boolean shown = pass.getTransformationMethod()
                instanceof android.text.method.PasswordTransformationMethod;
            pass.setTransformationMethod(shown
                ? android.text.method.HideReturnsTransformationMethod.getInstance()
                : android.text.method.PasswordTransformationMethod.getInstance());
            // Moves the cursor back to the end of the text after the transformation changes.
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
        // Without all four views, the window keeps its default fitting and no insets listener is
        // installed.
        if (scroller == null || content == null || waveArt == null || waveText == null) return;
        // Content now draws behind the system bars, so the listener below must apply the bar
        // insets by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        /* API-specific insets controller for this window. */
        Window window = getWindow();
        // false means the navigation bar icons are drawn light, so they show over the wave art
        // behind them.
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(false);
        final float density = getResources().getDisplayMetrics().density;
        // Converts 190 dp and 18 dp to pixels. At density 2.75, 522.5 rounds to 523 px and 49.5
        // rounds to 50 px.
        final int waveH = Math.round(190f * density);
        final int slogan = Math.round(18f * density);

        ViewCompat.setOnApplyWindowInsetsListener(scroller, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            content.setPadding(bars.left, bars.top, bars.right, 0);
            // The wave art grows by the navigation bar height. With a 132 px bar at that density,
            // the minimum height becomes 523 + 132 = 655 px.
            waveArt.setMinimumHeight(waveH + bars.bottom);
            waveText.setPadding(waveText.getPaddingLeft(), waveText.getPaddingTop(), waveText.getPaddingRight(), slogan + bars.bottom);
            android.view.ViewGroup.MarginLayoutParams lp =
                    (android.view.ViewGroup.MarginLayoutParams) v.getLayoutParams();
            /* Only a keyboard taller than the navigation bar lifts the scroller. */
            if (ime <= bars.bottom) {
                ime = 0;
            }
            // Only changes the layout params when the margin differs, avoiding a new layout
            // request on every inset pass.
            if (lp.bottomMargin != ime) {
                lp.bottomMargin = ime;
                v.setLayoutParams(lp);
            }
            // Consuming the insets stops child views from applying the same bar padding a second
            // time.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /* Subscribes to the chosen topics and to topics "2" to "10"; returns false so the
     * idle handler runs only once. */
    public static boolean subscribeToTopics(final Context context) {
        // Any exception is logged as a warning, so a subscription error cannot escape the idle
        // handler.
        try {
            NotificationPrefs.applyTopics(context);

            com.google.firebase.messaging.FirebaseMessaging messaging =
                    com.google.firebase.messaging.FirebaseMessaging.getInstance();
            // Subscribes to nine numbered topics, "2" through "10", every time the handler runs.
            for (int i = 2; i <= 10; i++)
                messaging.subscribeToTopic(String.valueOf(i));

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
            // Returns before any view or field is set up, so this instance only forwards to
            // onboarding and closes.
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        SystemBars.match(this, R.color.white, true);
        fitWaves();
        passwordEye();
        android.widget.TextView slogan = findViewById(R.id.login_slogan);
        // A TextView only animates marquee scrolling while it is selected.
        if (slogan != null) slogan.setSelected(true);
        android.widget.TextView version = findViewById(R.id.login_version);
        // The displayed version is a fixed literal, while the login request sends the package's
        // versionCode.
        if (version != null) version.setText(getString(R.string.login_version, "2.2"));
        askNotificationPermission();

        final Context context = getApplicationContext();
        // The idle handler runs once the main queue drains, after the screen's startup work. Only
        // the application context is captured, not the activity.
        Looper.myQueue().addIdleHandler(() -> subscribeToTopics(context));

        Uri data = getIntent().getData();

        // A deep link needs at least two path segments. For a path such as /a/b, the toast shows
        // "b".
        if (data != null && data.getPathSegments().size() > 1) {
            java.util.List<String> params = data.getPathSegments();
            String second = params.get(1); //second fragment

            Toast.makeText(this, second, Toast.LENGTH_SHORT).show();

        }
        /* Make sure all notification channels exist. */
        NotificationHelper.ensureAllChannels(this);

        // Create instance for Progress Dialog
        progress = new LoadingDialog(Login.this);

        // Setting Title
        progress.setTitle("Loading");
        // Setting Message
        progress.setMessage("Wait while loading...");
        // Not cancelable, so the user cannot dismiss it while a request is pending. Only the
        // callbacks dismiss it.
        progress.setCancelable(false);

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = settings.edit();

        // The defaults are empty, which hides both quick-login buttons on a first run. This must
        // come before the biometric and MPIN calls at the end of onCreate.
        savedMobile = settings.getString("umob", "");
        savedPassword = settings.getString("strp", "");

        editTextMob = findViewById(R.id.mobile_num);
        editTextPass = findViewById(R.id.user_password);

        editTextMob.setText(savedMobile);
        editTextPass.setText(savedPassword);


        buttonRegister = findViewById(R.id.btn_sing_up);

        textViewFP = findViewById(R.id.forgot_password);

        umob = editTextMob.getText().toString();

        // The ANDROID_ID value is sent as the device id and is the prefix of the session id.
        dev_id = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        utkn = SessionIds.lastToken(getApplicationContext());
        usessid = SessionIds.of(getApplicationContext(), dev_id, utkn);

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure, the stored token and session id from SessionIds stay in use.
                if (!task.isSuccessful()) {
                    return;
                }

                // Get new FCM registration token
                utkn = task.getResult();
                usessid = dev_id + utkn;
                editor.putString("token", utkn);
                // commit writes synchronously on the main thread before the callback returns.
                editor.commit();
            }
        });

        buttonLogin = findViewById(R.id.btn_login);
        // Checks the mobile number first, so with both fields empty only the mobile error appears.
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
                // If the package lookup fails, the request sends versionCode "0".
                versionCode = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Sends the current field text and whatever token and session id are held at click
            // time.
            userlogin(editTextMob.getText().toString(), editTextPass.getText().toString(), utkn, usessid, dev_id,
                    String.valueOf(versionCode));
        });

        textViewFP.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class)));

        findViewById(R.id.btn_biometric).setOnClickListener(view -> biometric(true));
        findViewById(R.id.btn_mpin).setOnClickListener(view -> mpin(true));
        // The biometric prompt gets the first chance. MPIN opens automatically only when the
        // biometric prompt was not actually shown.
        biometric(false);                    /* hidden unless the device can do it */
        if (!biometricShown) mpin(false);

        buttonRegister.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), RegistrationActivity.class)));
    }

    /**
     * Reached from the RegisterDevice popup. It asks the server how this device should be
     * verified.
     */
    private void getAdmin() {

        // Showing progress dialog before sending http request
        progress.show();

        final Call<Admin> call = UrlFile.getInstance().getMyApi().getAdmin();
        call.enqueue(new Callback<Admin>() {
            @Override
            public void onResponse(Call<Admin> call, Response<Admin> response) {
                Admin resp = response.body();

                if (resp != null && resp.getStatus() != null) {
                    if (resp.getStatus().equals("false")) {
                        progress.dismiss();
                    } else if (resp.getStatus().equals("true")) {
                        // Vdev "0" opens the OTP screen with otype "0" and then a chat link. The
                        // link is started second, so it opens above the OTP screen. Vdev "1" opens
                        // the OTP screen with otype "2". Any other value just closes the progress
                        // dialog.
                        if ("0".equals(resp.getVdev())) {
                            Intent intent = new Intent(getApplicationContext(), OTPActivity.class);
                            intent.putExtra("rmob", editTextMob.getText().toString());
                            intent.putExtra("otype", "0");
                            startActivity(intent);
                            // The returned number is put in the path, and the mobile number is
                            // appended to a message whose spaces are percent-encoded as %20.
                            final String url = "https://wa.me/" + resp.getWapp() + "?text=%20Hi%20Admin%20Verify%20Device%20" + editTextMob.getText().toString();

                            goToWebPage(url);
                        } else if ("1".equals(resp.getVdev())) {

                            Intent intent = new Intent(getApplicationContext(), OTPActivity.class);
                            intent.putExtra("rmob", editTextMob.getText().toString());
                            intent.putExtra("otype", "2");
                            startActivity(intent);
                        }
                        progress.dismiss();
                    } else {
                        progress.dismiss();
                        ApiError.showServer(Login.this, null, null);
                    }
                } else {
                    progress.dismiss();
                    ApiError.showServer(Login.this, null, null);
                }
            }

            @Override
            public void onFailure(Call<Admin> call, Throwable t) {
                progress.dismiss();
                ApiError.show(Login.this, t);
            }
        });
    }

    /**
     * The session id is also handed to the callback, which saves it under "usessid" only after a
     * successful login.
     */
    private void userlogin(String mobile, String password, String fcmToken, String sessionId, String deviceId,
            String versionCode) {
        UrlFile.getInstance().getMyApi().usrLogin(mobile, password, fcmToken, sessionId, deviceId, versionCode)
                .enqueue(new UserLoginCallback(this, mobile, sessionId));
    }

    /* Lets the MPIN prompt show again after the MPIN has been changed. */
    public static void resetMpinShown(Login login) {
        login.mpinShown = false;
    }

    /**
     * Forces the MPIN prompt even if it was already shown. Used by the MPIN-changed dialog.
     */
    public static void showMpinPrompt(Login login) {
        login.mpin(true);
    }

    /**
     * Static bridge that lets the static login callback start the device check on its Login.
     */
    public static void startAdminCheck(Login login) {
        login.getAdmin();
    }

    /**
     * Opens the URL with ACTION_VIEW, leaving the choice of handling app to the system.
     */
    public void goToWebPage(String url) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        startActivity(browserIntent);
    }

    /* Forgot MPIN: checks the one-time code, then lets the user choose a new MPIN. */
    static class MpinOtpCallback implements Callback<AddMoney> {
        /**
         * Being static, the class holds the activity only through this explicit field.
         */
        final Login login;
        final TextView errorView;
        final AlertDialog dialog;

        public MpinOtpCallback(Login login, TextView errorView, AlertDialog dialog) {
            this.login = login;
            this.errorView = errorView;
            this.dialog = dialog;
        }


        @Override
        public void onResponse(Call<AddMoney> call, Response<AddMoney> response) {
            login.progress.dismiss();
            AddMoney resp = response.body();
            if (resp != null && resp.getStatus() != null && resp.getStatus().equals("true")) {
                // Only an accepted code closes the OTP dialog. A rejected code keeps it open with
                // the error text, so the user can retype.
                dialog.dismiss();
                /* Code accepted: now choose + confirm the new MPIN. */
                Mpin.setDialog(login, () -> showMpinChangedDialog(this), null);
            } else {
                errorView.setText(resp != null && resp.getMessage() != null ? resp.getMessage()
                        : login.getString(R.string.mpin_forgot_bad_otp));
            }
        }

        /**
         * The OK button clears the once-per-session flag and then opens the MPIN prompt, so the
         * user can log in with the new MPIN right away.
         */
        static void showMpinChangedDialog(MpinOtpCallback callback) {
            Login login = callback.login;
            ResultDialog.success(login)
                    .title(login.getString(R.string.mpin_changed_title))
                    .message(login.getString(R.string.mpin_changed_body))
                    .button(login.getString(android.R.string.ok), () -> {
                        /* MPIN changed: offer the MPIN prompt again. */
                        Login.resetMpinShown(login);
                        Login.showMpinPrompt(login);
                    }).show();
        }

        @Override
        public void onFailure(Call<AddMoney> call, Throwable t) {
            // An empty message falls back to the generic send-failed text.
            String msg = ApiError.message(login, t);
            login.progress.dismiss();
            errorView.setText(msg.isEmpty() ? login.getString(R.string.mpin_forgot_send_failed) : msg);
        }
    }

    /* Reply to usrLogin. */
    static class UserLoginCallback implements Callback<UserLogin> {
        final Login login;
        final String mobile;
        /**
         * The session id that was sent, saved with the credentials on success.
         */
        final String sessionId;

        public UserLoginCallback(Login login, String mobile, String sessionId) {
            this.login = login;
            this.mobile = mobile;
            this.sessionId = sessionId;
        }


        @Override
        public void onResponse(Call<UserLogin> call, Response<UserLogin> response) {
            UserLogin resp = response.body();

            if (resp != null && resp.getStatus() != null) {
                if (resp.getStatus().equals("true")) {
                    android.content.Intent intent;
                    // Only this exact number opens MainDActivity, without the deep link. Every
                    // other number opens DrawerActivity, and the login intent's deep link is
                    // carried over.
                    if (mobile.equals("2222222222")) {
                        intent = new android.content.Intent(login.getApplicationContext(), MainDActivity.class);
                    } else {
                        intent = new android.content.Intent(login.getApplicationContext(), DrawerActivity.class);
                        DeepLinks.carry(login.getIntent(), intent);
                    }
                    login.editor.putString("wallet", resp.getWallet());
                    login.editor.putString("umob", mobile);
                    // Saves the password currently in the field, read when the reply arrives, next
                    // to the mobile number from the request. These become the saved credentials
                    // used by both quick-logins.
                    login.editor.putString("strp", login.editTextPass.getText().toString());
                    login.editor.putString("usessid", sessionId);
                    // Committed synchronously, so the values are written before the next screen
                    // starts.
                    login.editor.commit();
                    AuthToken.set(login.getApplicationContext(), resp.getToken());
                    login.progress.dismiss();
                    login.startActivity(intent);
                    // Finishing removes the login screen, so Back from the next screen does not
                    // return here.
                    login.finish();
                } else if (resp.getStatus().equals("false")) {
                    login.progress.dismiss();
                    android.view.ViewGroup viewGroup = login.findViewById(android.R.id.content);
                    android.view.View dialogView = android.view.LayoutInflater.from(login).inflate(R.layout.first_popup, viewGroup, false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(login);
                    builder.setView(dialogView);
                    builder.setCancelable(false);
                    android.app.Dialog alertDialog = builder.create();
                    alertDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
                    // This later call overrides the builder's setting, so the popup can still be
                    // dismissed with Back or an outside touch.
                    alertDialog.setCancelable(true);
                    dialogView.setBackground(login.getResources().getDrawable(R.drawable.ds_dialog_card));
                    android.widget.TextView title = dialogView.findViewById(R.id.card_title);
                    title.setTextSize(20);
                    android.widget.TextView otime = dialogView.findViewById(R.id.card_otime);
                    android.widget.TextView ctime = dialogView.findViewById(R.id.card_ctime);
                    // The server message "RegisterDevice" turns the first button into a key
                    // request that runs the admin device check. For any other message the button
                    // is hidden and the message is shown as the title.
                    if ("RegisterDevice".equals(resp.getMessage())) {
                        otime.setText("Request Key");
                        title.setText("This account is signed in on another phone. Request a key to use it here.");
                    } else {
                        otime.setVisibility(android.view.View.GONE);
                        title.setText(resp.getMessage());
                    }
                    otime.setOnClickListener(view -> {
                        Login.startAdminCheck(login);
                        alertDialog.dismiss();
                    });

                    // INVISIBLE keeps the unused button's space in the layout, unlike GONE.
                    ctime.setVisibility(android.view.View.INVISIBLE);

                    alertDialog.show();
                } else {
                    login.progress.dismiss();
                    ApiError.showServer(login, null, null);
                }
            } else {
                // A null body or missing status is reported as a server error.
                login.progress.dismiss();
                ApiError.showServer(login, null, null);
            }

        }

        @Override
        public void onFailure(Call<UserLogin> call, Throwable t) {

            // Network or conversion failures dismiss the progress dialog and hand the throwable to
            // ApiError for display.
            login.progress.dismiss();
            ApiError.show(login, t);

        }


    }
}
