package com.zalvetec.sgonline.api.files;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zalvetec.sgonline.SplashActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The bases of the UI API.
 *
 * The base in use is kept as a pref override and survives restarts.
 * Candidates are the current base, the home base and the cached admin
 * spare list; when none of them answers, the Firebase "url" entry is the
 * last resort. A base is adopted only after it answers a probe.
 */
public final class Bases {

    private static final String PREFS = "bases";
    private static final String K_OVERRIDE = "api_base_override";
    private static final String K_SPARES = "spare_bases_cached";

    private static final String TAG = "Bases";
    private Bases() {}

    public static String current(Context ctx) {
        try {
            // A blank override or a failed pref read falls back to the home base.
            String override = ctx.getSharedPreferences(PREFS, 0).getString(K_OVERRIDE, "");
            if (override != null && !override.trim().isEmpty()) return override.trim();
        } catch (Exception ignore) {}
        return "https://api-home.example/api2/index.php/api/";
    }

    /**
     * Ordered, deduplicated list to PROBE: current, home base, then the
     * cached spare list.
     */
    public static List<String> candidates(Context ctx) {
        // Order matters: resolveBlocking() adopts the first candidate that answers.
        List<String> out = new ArrayList<>();
        add(out, current(ctx));
        add(out, "https://api-home.example/api2/index.php/api/");
        try {
            String spares = ctx.getSharedPreferences(PREFS, 0).getString(K_SPARES, "");
            if (spares != null) for (String s : spares.split(",")) add(out, s);
        } catch (Exception ignore) {}
        // no spares built into this release
        for (String s : "".split(",")) add(out, s);
        return out;
    }

    /** Store it, invalidate the cached URLs, say so once in the log. */
    public static void adopt(Context ctx, String base) {
        // Stored with a trailing slash so it matches candidates(), which normalise the same way.
        String b = base.endsWith("/") ? base : base + "/";
        try {
            // The pref is written before the in-memory value and URL cache change, so a restart
            // sees the same base.
            ctx.getSharedPreferences(PREFS, 0).edit().putString(K_OVERRIDE, b).apply();
        } catch (Exception ignore) {}
        SplashActivity.apiBase = b;
        // URLs built against the old base must be rebuilt.
        UrlFile.reset();
        Log.i(TAG, "adopted " + b);
    }

    /** A pushed base: checked and probed on a background thread before adoption. */
    public static void fromPush(Context ctx, String base) {
        if (base == null) return;
        // The probe does network I/O, which Android forbids on the main thread.
        new Thread(() -> pushAdopt(base, ctx)).start();
    }

    /**
     * When running on another base, probes the home base on a background
     * thread and returns to it once it answers again.
     */
    public static void homewardCheck(Context ctx) {
        // Exact string match; the stored override always ends in "/" like the home base.
        if (current(ctx).equals("https://api-home.example/api2/index.php/api/")) return;
        new Thread(() -> homewardProbe("https://api-home.example/api2/index.php/api/", ctx)).start();
    }

    private static void homewardProbe(String home, Context ctx) {
        if (probe(home)) {
            Log.i(TAG, "home base answers again - returning to " + home);
            adopt(ctx, home);
        }
    }

    private static void pushAdopt(String pushed, Context ctx) {
        String base = pushed.trim();
        if (base.isEmpty()) return;
        // Normalised the same way as add(), so contains() can match a stored candidate.
        if (!base.endsWith("/")) base += "/";
        // Only a known candidate or a host of our own domains is accepted,
        // and it still has to answer a probe before it is adopted.
        boolean ours = candidates(ctx).contains(base);
        if (!ours) {
            try {
                String host = new URL(base).getHost();
                // The leading dot admits subdomains only, so a host that merely ends in the same
                // letters does not pass. A malformed URL leaves `ours` false.
                ours = host.equals("api-home.example") || host.endsWith(".api-home.example")
                        || host.equals("mirror-cdn.example") || host.endsWith(".mirror-cdn.example");
            } catch (Exception ignore) {}
        }
        if (!ours) {
            Log.w(TAG, "push offered unknown base, ignored: " + base);
            return;
        }
        if (probe(base)) adopt(ctx, base);
    }

    /**
     * Asks base + "TestingDemo/checkVer"; alive when the call succeeds and
     * the body carries a "status" field.
     */
    public static boolean probe(String base) {
        try {
            // 4-second timeouts
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(4L, TimeUnit.SECONDS);
            builder.readTimeout(4L, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            Request.Builder request = new Request.Builder();
            request.url(base + "TestingDemo/checkVer");
            Response response = client.newCall(request.build()).execute();
            String body = "";
            ResponseBody responseBody = response.body();
            // The body is read before close(); after close() it can no longer be read.
            if (responseBody != null) body = responseBody.string();
            response.close();
            boolean ok = response.isSuccessful()
                    && body.contains("\"status\"");
            Log.i(TAG, "probe " + base + " -> " + (ok ? "ALIVE" : "dead (" + response.code() + ")"));
            return ok;
        } catch (Exception e) {
            Log.i(TAG, "probe " + base + " -> dead (" + e.getClass().getSimpleName() + ")");
            return false;
        }
    }

    /** Cold-start picker: adopts the first base that answers, null if none does. */
    public static String resolveBlocking(Context ctx) {
        // Blocking: each candidate is probed in turn, so call this off the main thread.
        for (String candidate : candidates(ctx)) {
            if (probe(candidate)) {
                adopt(ctx, candidate);
                return candidate;
            }
        }
        // Every known base is dead: Firebase is the last resort
        String firebase = firebaseUrl();
        if (firebase != null) {
            String b = firebase.trim();
            if (!b.endsWith("/")) b += "/";
            if (probe(b)) {
                adopt(ctx, b);
                return b;
            }
        }
        Log.w(TAG, "no base answered - offline for real");
        return null;
    }

    /** Reads the Firebase "url" entry once, waiting up to 6 seconds. */
    private static String firebaseUrl() {
        try {
            // The callback arrives on another thread; the latch plus AtomicReference hand the
            // value back safely.
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicReference<String> got = new AtomicReference<>(null);
            FirebaseDatabase.getInstance().getReference().child("url").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override public void onDataChange(DataSnapshot s) {
                    got.set(s.getValue(String.class));
                    latch.countDown();
                }
                @Override public void onCancelled(DatabaseError e) { latch.countDown(); }
            });
            // On timeout or cancel the result stays null; a callback that arrives later is
            // ignored.
            latch.await(6, TimeUnit.SECONDS);
            Log.i(TAG, "firebase data/url -> " + got.get());
            return got.get();
        } catch (Exception e) { return null; }
    }

    /** Caches the admin's comma-separated spare list, read by candidates(). */
    public static void saveSpares(Context ctx, String csv) {
        if (csv == null) return;
        csv = csv.trim();
        try {
            String old = ctx.getSharedPreferences(PREFS, 0).getString(K_SPARES, "");
            // Writes only when the list changed; an empty string clears the cached spares.
            if (!csv.equals(old)) {
                ctx.getSharedPreferences(PREFS, 0).edit().putString(K_SPARES, csv).apply();
                Log.i(TAG, "admin spare shelf cached: " + (csv.isEmpty() ? "(cleared)" : csv));
            }
        } catch (Exception ignore) {}
    }

    /**
     * Trims, drops null or blank entries, appends "/", and keeps only the first copy of each.
     */
    private static void add(List<String> out, String url) {
        if (url == null) return;
        url = url.trim();
        if (url.isEmpty()) return;
        if (!url.endsWith("/")) url += "/";
        if (!out.contains(url)) out.add(url);
    }
}
