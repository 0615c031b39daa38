/*
 * Reads the context's configuration to tell whether the screen is landscape and how many columns a
 * bet grid gets.
 */
package com.zalvetec.sgonline;

import android.content.Context;
import android.content.res.Configuration;

public final class Orient {
    private Orient() {
    }

    public static boolean landscape(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int betSpan(Context ctx) {
        Configuration c = ctx.getResources().getConfiguration();
        int widthDp = c.screenWidthDp;
        // Width capped at 720dp, divided by 170 and clamped to 2..4: 360dp gives 2, 600dp gives 3,
        // 900dp gives 4.
        return Math.max(2, Math.min(4, Math.min(widthDp, 720) / 170));
    }
}
