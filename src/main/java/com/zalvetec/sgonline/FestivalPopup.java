package com.zalvetec.sgonline;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.Festival;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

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
     * Hands the current festival (backend {@code getFestival}) to {@code then}, always once, so whatever
     * waits on it runs: null when there is none today, the call fails or the reply can't be read.
     */
    public static void load(Activity activity, Loaded then) {
        UrlFile.getInstance().getMyApi().getFestival().enqueue(new Callback<Festival>() {
            @Override
            public void onResponse(Call<Festival> call, Response<Festival> response) {
                Festival festival = response.body();
                then.on(festival != null && festival.on ? festival : null);
            }

            @Override
            public void onFailure(Call<Festival> call, Throwable t) {
                then.on(null);
            }
        });
    }

    /** Shows the greeting for {@code festival}; nothing for null or a closing screen. */
    public static void maybeShow(Activity activity, Festival festival) {
        if (festival == null || activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_festival);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) dialog.findViewById(R.id.fest_emoji)).setText(festival.emoji);
        ((TextView) dialog.findViewById(R.id.fest_greeting)).setText(festival.greeting);
        ((TextView) dialog.findViewById(R.id.fest_text)).setText(festival.text);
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
