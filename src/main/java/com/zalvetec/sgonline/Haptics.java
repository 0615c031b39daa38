package com.zalvetec.sgonline;

import android.app.Activity;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.View;

/** Short haptic feedback: a tick for taps, a firmer one for a confirmed action. */
public final class Haptics {

    private Haptics() { }

    public static void tick(View v) {
        if (v != null) v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    public static void confirm(View v) {
        if (v != null) v.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.LONG_PRESS);
    }

    public static void confirm(Activity a) {
        if (a != null) confirm(a.getWindow().getDecorView());
    }
}
