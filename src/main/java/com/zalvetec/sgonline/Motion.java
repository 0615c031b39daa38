package com.zalvetec.sgonline;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Honours the system "remove animations" setting: API 26+ asks ValueAnimator, older
 * versions read the animator duration scale (0 = animations off).
 */
public final class Motion {
    private Motion() { }

    public static boolean enabled(Context ctx) {
        // API 26 and up report the system setting directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return ValueAnimator.areAnimatorsEnabled();
        if (ctx != null) {
            try {
                // Defaults to 1 when unset, so animations stay on. Any read error falls through to
                // true.
                if (android.provider.Settings.Global.getFloat(
                        ctx.getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f) {
                    return false;
                }
            } catch (Exception ignored) {
            }
        }
        return true;
    }
}
