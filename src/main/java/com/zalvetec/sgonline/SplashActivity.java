package com.zalvetec.sgonline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvetec.sgonline.api.files.Bases;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.GetUPI;
import com.zalvetec.sgonline.update.UpdateSheet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Launcher. Finds a live API base off the main thread (offline state with retry when none
 * answers), asks the server for its build, then shows the forced update when the server's build
 * is newer, else opens onboarding on a first run or Login.
 */
public class SplashActivity extends ShreeActivity {

    /** The live API base, with a trailing "/". */
    public static String apiBase;

    private View spinner;
    private TextView status;
    private Button retry;
    /** The last version call; the retry button repeats it once a base is known. */
    private Call<GetUPI> ver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Developer options on: the gate takes over and lets go into a fresh start.
        if (DevGate.devOptionsOn(this)) {
            startActivity(new Intent(this, DevGateActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        spinner = findViewById(R.id.splash_spinner);
        status = findViewById(R.id.splash_status);
        retry = findViewById(R.id.splash_retry);
        retry.setOnClickListener(new DialogClickListener(this, spinner, status, retry, 1));
        new Thread(new SplashRunnable(this, 0)).start();
    }

    private boolean active() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Background thread: adopts the first base that answers, then asks for the version; away from
     * the home base, it keeps watching for the home base to answer again.
     */
    static void rescueBasesInBackground(SplashActivity a) {
        if (Bases.resolveBlocking(a) == null) a.runOnUiThread(new SplashRunnable(a, 1));
        else a.runOnUiThread(new DeferredCall(a, DevGate.deviceId(a), DevGate.devOptionsOn(a) ? "1" : "0", 2));
        Bases.homewardCheck(a);
    }

    static void showOfflineIfActive(SplashActivity a) {
        onMessage(a, a.getString(R.string.splash_offline));
    }

    /** Stops the spinner and shows msg with the retry button. */
    static void onMessage(SplashActivity a, String msg) {
        if (!a.active()) return;
        a.spinner.setVisibility(View.GONE);
        a.status.setText(msg);
        a.retry.setVisibility(View.VISIBLE);
    }

    static void fetchVer(SplashActivity a, String deviceId, String devOptions) {
        a.ver = UrlFile.getInstance().getMyApi().getVer(deviceId, devOptions);
        a.ver.enqueue(new ConfigCallback(a));
    }

    static void retryCall(SplashActivity a, Call call) {
        a.ver = call.clone();
        a.ver.enqueue(new ConfigCallback(a));
    }

    static void retryVerIfActive(SplashActivity a, Call call, Callback callback) {
        if (a.active()) call.clone().enqueue(callback);
    }

    /** The retry button: repeats the version call, or the base search when no base answered. */
    static void onRetryClick(SplashActivity a, View spinner, TextView status, Button retry, View clicked) {
        retry.setVisibility(View.GONE);
        status.setText("");
        spinner.setVisibility(View.VISIBLE);
        if (a.ver != null) new ActionRunnable(8, a, a.ver).run();
        else new Thread(new SplashRunnable(a, 0)).start();
    }

    /** The getVer reply: "message" is the server's build; a newer one forces the update. */
    static final class ConfigCallback implements Callback<GetUPI> {
        final SplashActivity activity;
        private boolean retried;

        ConfigCallback(SplashActivity activity) {
            this.activity = activity;
        }

        static void proceedIfActive(ConfigCallback cb) {
            SplashActivity a = cb.activity;
            if (!a.active()) return;
            Intent next = new Intent(a, Onboarding.shouldShow(a) ? OnboardingActivity.class : Login.class);
            a.startActivity(DeepLinks.carry(a.getIntent(), next));
            a.finish();
        }

        @Override
        public void onResponse(Call<GetUPI> call, Response<GetUPI> response) {
            if (!activity.active()) return;
            GetUPI body = response.body();
            if (body == null || !"true".equals(body.getStatus())) {
                onMessage(activity, body == null || body.getMessage() == null
                        ? activity.getString(R.string.err_bad_reply) : body.getMessage());
                return;
            }
            int server = 0;
            try {
                server = Integer.parseInt(body.getMessage().trim());
            } catch (Exception ignore) {
            }
            if (server > UpdateCheck.versionCode(activity)) {
                activity.spinner.setVisibility(View.GONE);
                UpdateSheet.show(activity, server, body.getApi_limit(), body.getApi_sts(), true,
                        new ActivityCallback(5, activity));
            } else {
                activity.runOnUiThread(new DispatchRunnable(3, this));
            }
        }

        /** One quiet retry after 2 s, then the error with the retry button. */
        @Override
        public void onFailure(Call<GetUPI> call, Throwable t) {
            if (!activity.active()) return;
            if (!retried) {
                retried = true;
                activity.status.postDelayed(new DeferredCall(activity, call, this, 3), 2000L);
            } else {
                new ActionRunnable(7, activity, ApiError.message(activity, t)).run();
            }
        }
    }
}
