package com.zalvetec.sgonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Onboarding {

    static final String PREF = "onboarding_state_v1";
    /**
     * shouldShow never clears FORCED, so onboarding keeps showing until markDone runs.
     */
    private static final int UNKNOWN = 0, DONE = 1, FORCED = 2;

    private Onboarding() { }

    private static SharedPreferences prefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
    }

    public static boolean shouldShow(Context c) {
        SharedPreferences p = prefs(c);
        int state = p.getInt(PREF, UNKNOWN);
        if (state == FORCED) return true;
        if (state == DONE) return false;
        // Unknown state: a remembered mobile number means an existing user, so
        // mark onboarding done silently. Otherwise show it to a first-time visitor.
        String mobile = p.getString("umob", "");
        if (!mobile.isEmpty()) {
            p.edit().putInt(PREF, DONE).apply();
            return false;
        }
        return true;
    }

    public static void markDone(Context c) {
        prefs(c).edit().putInt(PREF, DONE).apply();
    }

    // Makes shouldShow() return true on the next check.
    public static void forceNext(Context c) {
        // commit writes synchronously, so the state is stored before this returns. markDone uses
        // apply instead.
        prefs(c).edit().putInt(PREF, FORCED).commit();
    }
}
