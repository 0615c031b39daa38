/*
 * Configures an activity's status and navigation bars in three styles. match paints the decor with
 * a colour resource behind transparent bars. edgeToEdge also lets content draw under the bars.
 * legacy gives the bars opaque colours. All three clear the translucent-bar flags and set
 * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS first, since the window only applies the bar colours when it
 * draws the bar backgrounds and translucency is off. Each method does nothing for a null activity.
 */
package com.zalvetec.sgonline;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class SystemBars {

    private SystemBars() {
    }

    /** Paints the decor background with the colour resource {@code barColor} and makes
     *  both bars transparent. The bars take the light appearance only outside night
     *  mode, the status bar only when {@code lightBars} is set. */
    public static void match(Activity activity, int barColor, boolean lightBars) {
        if (activity == null) return;
        Window window = activity.getWindow();
        // Both bars are made transparent below, so this decor colour is what shows behind them.
        window.getDecorView().setBackgroundColor(ContextCompat.getColor(activity, barColor));

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // The contrast-enforcement setters exist only from API 29, so older devices skip them.
        // Turning them off stops the system adding its own scrim behind the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        // Night mode is read from the uiMode bits of the current configuration; a "no" or
        // undefined value both count as not dark.
        boolean dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(
                window, window.getDecorView());
        // A light appearance means dark icons for a light background. For example, lightBars true
        // in day mode gives dark status icons, while in night mode the call gets false and the
        // icons stay light.
        wic.setAppearanceLightStatusBars(lightBars && !dark);
        // The navigation bar ignores lightBars and follows night mode alone.
        wic.setAppearanceLightNavigationBars(!dark);
    }

    public static void edgeToEdge(Activity activity) {
        if (activity == null) return;
        Window window = activity.getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Unlike match, content is no longer fitted inside the bars, so views must pad themselves
        // from the window insets.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // Disable the system's contrast scrim before the appearance setters run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        WindowInsetsControllerCompat insets =
                WindowCompat.getInsetsController(window, window.getDecorView());
        // These two appearances are fixed regardless of night mode.
        insets.setAppearanceLightStatusBars(false);
        insets.setAppearanceLightNavigationBars(true);
    }

    /** Opaque themed bars: light status-bar icons, dark navigation-bar icons. */
    public static void legacy(Activity activity) {
        if (activity == null) return;
        Window window = activity.getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The bars get solid resource colours here, and the decor-fits setting is left as it was,
        // unlike edgeToEdge.
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.ds_toolbar));
        window.setNavigationBarColor(ContextCompat.getColor(activity, R.color.ds_bg));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        WindowInsetsControllerCompat insets =
                WindowCompat.getInsetsController(window, window.getDecorView());
        insets.setAppearanceLightStatusBars(false);
        insets.setAppearanceLightNavigationBars(true);
    }
}
