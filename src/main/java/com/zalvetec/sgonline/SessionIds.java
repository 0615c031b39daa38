package com.zalvetec.sgonline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The push token Login last saved (pref "token") and the session id built from it. */
public final class SessionIds {

    private SessionIds() { }

    public static String lastToken(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext()).getString("token", "");
    }

    /** Android ID with the token appended, no separator. */
    public static String of(Context c, String deviceId, String token) {
        return deviceId + token;
    }
}
