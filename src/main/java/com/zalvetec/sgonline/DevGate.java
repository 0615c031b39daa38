package com.zalvetec.sgonline;

import android.content.Context;
import android.provider.Settings;

/** Device id and the Developer options switch, as reported to the server. */
public final class DevGate {

    private DevGate() {
    }

    /** ANDROID_ID. */
    public static String deviceId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** True while Developer options are switched on. */
    public static boolean devOptionsOn(Context ctx) {
        return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }
}
