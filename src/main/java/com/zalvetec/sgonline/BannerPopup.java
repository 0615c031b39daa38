package com.zalvetec.sgonline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.Banner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The promo banner popup (backend {@code getBanner}: a toggle, title, image url, version and a
 * frequency).
 *
 * <p>Shown at most once per process. With frequency {@code "once"} a banner version is shown only
 * once; with {@code "daily"} (the default) a version is shown at most once per day.
 */
public final class BannerPopup {

    private static final String CACHE = "banner";
    private static final String KEY_VERSION = "ver";
    private static final String KEY_DAY = "day";

    /** Set once the popup has been shown in this process. */
    private static boolean shownThisRun;

    private BannerPopup() {}

    /**
     * Fetch the current banner and show it when the frequency guard allows. {@code andThen} runs
     * only when the popup is not shown.
     */
    public static void maybeShow(final Activity activity, Runnable andThen) {
        // Once a popup has been shown in this process, later calls run andThen straight away
        // without a network request.
        if (shownThisRun) {
            run(andThen);
            return;
        }
        final Runnable callback = andThen;
        // Every path that skips the popup runs the callback once. When the popup is shown, the
        // callback never runs.
        UrlFile.getInstance().getMyApi().getBanner().enqueue(new Callback<Banner>() {
            @Override
            public void onResponse(Call<Banner> call, Response<Banner> response) {
                Banner banner = response.body();
                // A banner that is off or has no url, or an activity that is finishing, skips the
                // popup.
                if (banner == null || !banner.on || banner.url == null || banner.url.isEmpty()
                        || activity.isFinishing() || activity.isDestroyed()) {
                    runCallback(callback);
                    return;
                }
                SharedPreferences sp = activity.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
                // The day key is the device's local calendar date, so the daily guard resets at
                // local midnight, not 24 hours later. Locale.US keeps the digits ASCII on any
                // device locale.
                String today = new SimpleDateFormat(
                        "yyyy-MM-dd", Locale.US).format(new Date());
                // A missing frequency counts as daily. Any other value passes both guards, so the
                // popup shows once in every process.
                String freq = banner.freq != null ? banner.freq : "daily";
                if ("once".equals(freq) && sp.getInt(KEY_VERSION, -1) == banner.ver) {
                    runCallback(callback);
                    return;                                    // shown once, ever
                }
                if ("daily".equals(freq) && sp.getInt(KEY_VERSION, -1) == banner.ver
                        && today.equals(sp.getString(KEY_DAY, ""))) {
                    runCallback(callback);
                    return;                                    // already today
                }
                // The process flag and the stored version and day are all set even when show()
                // skips the dialog or dialog.show() throws.
                markShown();
                show(activity, banner);
                sp.edit().putInt(KEY_VERSION, banner.ver).putString(KEY_DAY, today).apply();
            }

            @Override
            public void onFailure(Call<Banner> call, Throwable t) {
                runCallback(callback);
            }
        });
    }

    /** Same as {@code maybeShow(activity, null)}. */
    public static void maybeShow(Activity activity) {
        maybeShow(activity, null);
    }

    private static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    private static void runCallback(Runnable callback) {
        run(callback);
    }

    private static void markShown() {
        shownThisRun = true;
    }

    private static void show(Activity activity, final Banner b) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_banner);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView title = dialog.findViewById(R.id.tv_banner_title);
        if (b.title != null && !b.title.trim().isEmpty()) {
            title.setText(b.title.trim());
        } else {
            title.setVisibility(View.GONE);
        }
        ImageView image = dialog.findViewById(R.id.iv_banner);
        Context appContext = activity.getApplicationContext();
        Glide.with(appContext).load(b.url).into(image);
        dialog.findViewById(R.id.btn_banner_close)
                .setOnClickListener(__ -> dialog.dismiss());
        dialog.setCanceledOnTouchOutside(true);
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            try {
                dialog.show();
            } catch (RuntimeException ignored) {
                // The window may already be gone; skip the popup rather than crash.
            }
        }
    }
}
