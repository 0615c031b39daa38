package com.zalvetec.sgonline;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.CheckinStatus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The daily check-in card inside a screen's layout (Home, the check-in screen): streak, today's
 * state, the week's day pills, total earned, the credited days when asked for, and the Check in
 * button. Status comes from {@code checkinStatus}; the button claims today's reward with
 * {@code checkinClaim}. Without the "checkin" permission, or with check-in off, the card is hidden.
 */
public final class CheckinCard {

    /** Told once today's check-in has been credited. */
    public interface Listener {
        void onClaimed(CheckinStatus s);
    }

    private final Activity activity;
    private final View root, card;
    private final TextView button;
    private final String mob, sessId;
    private boolean hideWhenDone, claiming;
    private Listener listener;
    private CheckinStatus status;
    private ObjectAnimator pulse;

    private CheckinCard(Activity activity, View root, String mob, String sessId) {
        this.activity = activity;
        this.root = root;
        this.mob = mob;
        this.sessId = sessId;
        card = root.findViewById(R.id.checkin_card);
        button = root.findViewById(R.id.btn_checkin);
        if (button != null) button.setOnClickListener(this::claim);
    }

    /** The card in {@code root}; never null (with no card view in the layout it does nothing). */
    public static CheckinCard attach(Activity activity, View root, String mob, String sessId) {
        return new CheckinCard(activity, root, mob, sessId);
    }

    /** Hide the card once today's check-in is done (Home). */
    public CheckinCard hideWhenDone(boolean hide) {
        hideWhenDone = hide;
        return this;
    }

    public CheckinCard listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public CheckinStatus status() {
        return status;
    }

    /** Asks for the current status; {@code history} also asks for the credited days. */
    public void load(boolean history) {
        if (card == null || mob == null || mob.isEmpty() || sessId == null || sessId.isEmpty()) return;
        UrlFile.getInstance().getMyApi().checkinStatus(mob, sessId, history ? "1" : "0")
                .enqueue(new Callback<CheckinStatus>() {
                    @Override public void onResponse(Call<CheckinStatus> call, Response<CheckinStatus> r) {
                        if (alive() && !claiming && r.body() != null) bind(r.body());
                    }
                    @Override public void onFailure(Call<CheckinStatus> call, Throwable t) { }
                });
    }

    /** Shows {@code s}; null (not loaded), check-in off or not permitted hides the card. */
    public void bind(CheckinStatus s) {
        status = s;
        if (card == null) return;
        boolean show = s != null && s.on && PermissionsCache.navAllowed("checkin") && !(hideWhenDone && s.todayDone);
        card.setVisibility(show ? View.VISIBLE : View.GONE);
        stopPulse();
        if (!show) return;
        text(R.id.tv_checkin_streak, s.streak > 0 ? activity.getString(R.string.checkin_streak, s.streak)
                : activity.getString(R.string.checkin_streak_start));
        text(R.id.tv_checkin_status, activity.getString(s.todayDone ? R.string.checkin_already : R.string.checkin_next));
        text(R.id.tv_checkin_total, activity.getString(R.string.checkin_total, PassbookActivity.inr(s.totalRewards)));
        View total = root.findViewById(R.id.checkin_total_box);
        if (total != null) total.setVisibility(s.totalRewards > 0 ? View.VISIBLE : View.GONE);
        if (button != null) {
            button.setText(s.todayDone ? R.string.checkin_button_done : R.string.checkin_button);
            button.setEnabled(!s.todayDone);
            if (!s.todayDone && Motion.enabled(activity)) {
                pulse = ObjectAnimator.ofPropertyValuesHolder(button,
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f));
                pulse.setDuration(700);
                pulse.setRepeatCount(ValueAnimator.INFINITE);
                pulse.setRepeatMode(ValueAnimator.REVERSE);
                pulse.start();
            }
        }
        bindPills(s);
        bindHistory(s);
    }

    /** Seven pills for the week of the streak: days done, today's (when still open), the rest. */
    private void bindPills(CheckinStatus s) {
        LinearLayout pills = root.findViewById(R.id.checkin_pills);
        if (pills == null) return;
        pills.removeAllViews();
        int done = s.todayDone ? (Math.max(s.streak, 1) - 1) % 7 + 1 : Math.max(s.streak, 0) % 7;
        for (int day = 1; day <= 7; day++) {
            TextView pill = new TextView(activity);
            pill.setText(String.valueOf(day));
            pill.setGravity(Gravity.CENTER);
            pill.setBackgroundResource(day <= done ? R.drawable.bg_checkin_pill_done
                    : day == done + 1 && !s.todayDone ? R.drawable.bg_checkin_pill_today : R.drawable.bg_checkin_pill);
            pills.addView(pill, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /** The credited days, newest first as sent; left as it is when the status came without them. */
    private void bindHistory(CheckinStatus s) {
        LinearLayout list = root.findViewById(R.id.checkin_history);
        if (list == null || s.history == null) return;
        list.removeAllViews();
        if (s.history.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText(R.string.checkin_history_empty);
            list.addView(empty);
        }
        for (CheckinStatus.Hist h : s.history) {
            TextView row = new TextView(activity);
            row.setText((h.shown != null ? h.shown : h.date) + "  \u00b7  " + activity.getString(R.string.checkin_row_day, h.streak)
                    + "  " + (h.reward > 0 ? "+" + PassbookActivity.inr(h.reward) : "\u2713"));
            list.addView(row);
        }
    }

    /** The button: claims today's reward, then tells the listener. */
    private void claim(View v) {
        if (claiming || status == null || status.todayDone) return;
        claiming = true;
        Haptics.tick(v);
        stopPulse();
        button.setEnabled(false);
        button.setText(R.string.checkin_wait);
        UrlFile.getInstance().getMyApi().checkinClaim(mob, sessId).enqueue(new Callback<CheckinStatus>() {
            @Override public void onResponse(Call<CheckinStatus> call, Response<CheckinStatus> r) {
                claiming = false;
                if (!alive()) return;
                CheckinStatus s = r.body();
                if (s == null) {
                    bind(status);
                    ResultDialog.error(activity, null);
                    return;
                }
                bind(s);
                if (!s.todayDone) return;
                Haptics.confirm(activity);
                ResultDialog.info(activity, activity.getString(R.string.checkin_result_title),
                        activity.getString(R.string.checkin_result_streak, s.streak));
                if (listener != null) listener.onClaimed(s);
            }
            @Override public void onFailure(Call<CheckinStatus> call, Throwable t) {
                claiming = false;
                if (!alive()) return;
                bind(status);
                ApiError.show(activity, t);
            }
        });
    }

    /** Stops the button's pulse (the host pausing). */
    public void stopPulse() {
        if (pulse != null) pulse.cancel();
        pulse = null;
        if (button != null) {
            button.setScaleX(1f);
            button.setScaleY(1f);
        }
    }

    private void text(int id, String s) {
        TextView t = root.findViewById(id);
        if (t != null) t.setText(s);
    }

    private boolean alive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
