package com.zalvetec.sgonline;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvetec.sgonline.api.response.MyPermissions;

/**
 * Process-wide cache of the game/market/nav permissions.
 *
 * <p>Defaults: while no snapshot is loaded or set, every gate returns
 * {@code true}.
 */
public final class PermissionsCache {

    private PermissionsCache() { /* utility */ }

    private static final String PREFS = "permissions_cache";
    private static final String KEY_JSON = "last_permissions_json";
    private static final Gson gson = new Gson();
    /**
     * Null means no snapshot is held, and every gate then stays open. Volatile so that a snapshot
     * written by set() on one thread is seen by readers on any thread.
     */
    private static volatile MyPermissions current;

    /**
     * Load the last saved permissions from preferences, unless a snapshot
     * is already held.
     */
    public static void init(Context context) {
        // A snapshot already held, for example from an earlier set(), is never overwritten by the
        // older saved copy.
        if (current != null) return;
        try {
            Context app = context.getApplicationContext();
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String cached = prefs.getString(KEY_JSON, null);
            if (cached != null) {
                // Any exception while reading leaves current null, so all gates stay open.
                current = gson.fromJson(cached, TypeToken.get(MyPermissions.class));
            }
        } catch (Exception ignored) {
            // Corrupt cache is not fatal; the next set() will replace it.
        }
    }

    /** Replace the snapshot and persist it. */
    public static void set(Context context, MyPermissions p) {
        // The in-memory snapshot is replaced before persisting, so it holds even when saving
        // fails.
        current = p;
        try {
            Context app = context.getApplicationContext();
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_JSON, gson.toJson(p)).apply();
        } catch (Exception ignored) { /* persisting is best-effort */ }
    }

    /**
     * @return the logo URL the backend assigned for this gkey, or null
     * when none is set.
     */
    public static String logoFor(String gkey) {
        MyPermissions p = current;
        if (p == null || p.getGameTypes() == null) return null;
        for (MyPermissions.GameTypePerm g : p.getGameTypes()) {
            // The first entry with a matching gkey wins. Entries with a null gkey are skipped, and
            // a null argument never matches.
            if (g.getGkey() != null && g.getGkey().equals(gkey)) return g.getLogoUrl();
        }
        return null;
    }

    public static boolean marketAllowed(String key) {
        MyPermissions p = current;
        return p == null || p.marketAllowed(key);
    }

    public static boolean navAllowed(String key) {
        MyPermissions p = current;
        return p == null || p.navAllowed(key);
    }

    public static boolean gameEnabled(String gkey) {
        // With no snapshot, or a gkey not listed, the game counts as enabled.
        MyPermissions p = current;
        if (p == null || p.getGameTypes() == null) return true;
        for (MyPermissions.GameTypePerm g : p.getGameTypes()) {
            if (g.getGkey() != null && g.getGkey().equals(gkey)) return g.isEnabled();
        }
        return true;
    }
}
