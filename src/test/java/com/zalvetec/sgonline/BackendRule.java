package com.zalvetec.sgonline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.zalvetec.sgonline.api.files.AuthToken;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.backend.Backend;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Starts the backend stand-in for each test and points the app at it through the setting the app
 * already reads (prefs "bases", key "api_base_override").
 */
public class BackendRule extends ExternalResource {

    public Backend backend;

    @Override
    protected void before() throws Throwable {
        backend = new Backend().start();
        SplashActivity.value = null;
        UrlFile.reset();
        // A fresh maintenance episode: the gate shows its notice once per process.
        java.lang.reflect.Field shown = MaintenanceGate.class.getDeclaredField("shown");
        shown.setAccessible(true);
        shown.set(null, false);
        MaintenanceGate.blocked = false;
        app().getSharedPreferences("bases", 0).edit().putString("api_base_override", backend.base()).commit();
    }

    @Override
    protected void after() {
        try {
            backend.stop();
        } catch (Exception ignore) {
        }
    }

    public Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Leaves the app signed in as this seed user, as a successful login does. */
    public Backend.User signIn(String mobile) {
        Backend.User u = backend.users.get(mobile);
        u.session = "test-session";
        u.token = "token-" + mobile;
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("umob", mobile)
                .putString("strp", u.password).putString("usessid", u.session)
                .putString("wallet", String.valueOf((long) u.wallet)).commit();
        AuthToken.set(app(), u.token);
        return u;
    }

    /** Runs the main looper until cond holds (replies arrive on OkHttp threads); fails after 10 s. */
    public void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
