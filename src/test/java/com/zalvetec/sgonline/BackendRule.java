package com.zalvetec.sgonline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.zalvetec.sgonline.api.files.AuthToken;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.backend.Backend;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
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
        SplashActivity.apiBase = null;
        UrlFile.reset();
        // A fresh maintenance episode: the gate shows its notice once per process.
        java.lang.reflect.Field shown = MaintenanceGate.class.getDeclaredField("shown");
        shown.setAccessible(true);
        shown.set(null, false);
        MaintenanceGate.blocked = false;
        freshFileProvider();
        app().getSharedPreferences("bases", 0).edit().putString("api_base_override", backend.base()).commit();
    }

    @Override
    protected void after() {
        try {
            backend.stop();
        } catch (Exception ignore) {
        }
        freshFileProvider();
    }

    /** FileProvider keeps each authority's roots (a test's cache directory) in a static map: share cards need fresh ones. */
    private static void freshFileProvider() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    public Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Leaves the app signed in as this seed user, as a successful login does. */
    public Backend.User signIn(String mobile) {
        Backend.User u = backend.users.get(mobile);
        u.session = "test-session";
        u.token = "token-" + mobile;
        prefs().edit().putString("umob", mobile)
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

    public SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Runs the main looper for millis of real time, so a reply on its way lands where nothing on screen shows it. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Counts the calls an endpoint gets. */
    public AtomicInteger count(String endpoint) {
        AtomicInteger n = new AtomicInteger();
        Backend.Handler h = backend.handlers.get(endpoint);
        backend.on(endpoint, r -> {
            n.incrementAndGet();
            return h.handle(r);
        });
        return n;
    }

    /** Lays the view out 1080 wide and this tall (tall enough for every row of a list). */
    public static void layOut(View v, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, height);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.findViewById(android.R.id.content), id);
    }

    public static boolean shows(View v, String s) {
        if (v instanceof TextView && v.isShown() && s.contentEquals(((TextView) v).getText())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        }
        return false;
    }

    /** The showing dialog with this text, or null. */
    public static Dialog dialogWith(String s) {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && shows(d.getWindow().getDecorView(), s)) return d;
        return null;
    }

    /** The next screen started, which must be of this class. */
    public static Intent next(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }
}
