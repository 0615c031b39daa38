package com.zalvetec.sgonline.api.files;

import android.content.Context;
import android.content.SharedPreferences;

/** The auth token the login returns; UrlFile sends it with every call. */
public final class AuthToken {

    private static final String PREFS = "auth";
    private static final String KEY = "token";

    private AuthToken() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void set(Context ctx, String token) {
        prefs(ctx).edit().putString(KEY, token).apply();
    }

    /** Forgets the token (logout). */
    public static void clear(Context ctx) {
        prefs(ctx).edit().remove(KEY).apply();
    }

    /** The saved token, or null when none is saved or there is no context. */
    public static String get(Context ctx) {
        return ctx == null ? null : prefs(ctx).getString(KEY, null);
    }
}
