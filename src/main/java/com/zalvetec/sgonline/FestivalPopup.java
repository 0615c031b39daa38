package com.zalvetec.sgonline;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.zalvetec.sgonline.api.response.Festival;

/**
 * The festival greeting shown at start-up: a card ({@code dialog_festival}) with confetti falling over
 * it. The shell asks {@link #load} for the current festival and shows it after the promo banner.
 */
public final class FestivalPopup {

    /** Receives the current festival, or null when there is none. */
    public interface Loaded {
        void on(Festival festival);
    }

    private FestivalPopup() {}

    /**
     * Hands the current festival to {@code then}, always once, so whatever waits on it runs. No festival
     * source exists yet (the backend has no festival endpoint), so that is null for now.
     */
    public static void load(Activity activity, Loaded then) {
        then.on(null);
    }

    /** Shows the greeting for {@code festival}; nothing for null or a closing screen. */
    public static void maybeShow(Activity activity, Festival festival) {
        if (festival == null || activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_festival);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ConfettiView confetti = dialog.findViewById(R.id.fest_confetti);
        dialog.findViewById(R.id.fest_close).setOnClickListener(new ClickRouter(9, confetti, dialog));
        dialog.setOnDismissListener(new DismissListener(0, confetti));
        dialog.show();
        // Posted, so the burst starts once the card is laid out.
        confetti.post(new DispatchRunnable(7, confetti));
    }

    /** Close button: stops the confetti and closes the card. */
    static void stopAndDismiss(ConfettiView confetti, Dialog dialog, View v) {
        confetti.stop();
        dialog.dismiss();
    }

    /** However the card closes, the confetti stops with it. */
    static void stopConfetti(ConfettiView confetti, DialogInterface dialog) {
        confetti.stop();
    }
}
