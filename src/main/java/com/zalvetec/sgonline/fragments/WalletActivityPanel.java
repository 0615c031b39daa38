package com.zalvetec.sgonline.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.airbnb.lottie.LottieAnimationView;
import com.zalvetec.sgonline.Celebration;
import com.zalvetec.sgonline.DrawerActivity;
import com.zalvetec.sgonline.Haptics;
import com.zalvetec.sgonline.Motion;
import com.zalvetec.sgonline.PassbookActivity;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.ShimmerLayout;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.Passbook;

import androidx.core.content.ContextCompat;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The wallet's quick-add amount chips, the latest-withdrawal card and the recent-activity
 * card, populated from {@code user_passbook}. Driven by {@link WalletFragment}; this class
 * renders the {@code wallet_phase2} layout, applies the permission flags, handles taps
 * and fires its own {@code user_passbook} requests.
 */
final class WalletActivityPanel {

    // Quick-add amounts, one chip each.
    static final String[] AMOUNTS = {"100", "500", "1000", "2000", "5000"};

    final WalletFragment host;
    // The inflated wallet_phase2 layout. All view lookups below go through it.
    private final View root;

    // View references into the inflated wallet_phase2 layout.
    private final View qaBlock, wdLabel, wdCard, recentHeader, recentEmpty;
    private final LinearLayout qaRow, recentList;
    private final ShimmerLayout wdSkeleton, recentSkeleton;
    final LottieAnimationView wdLottie;

    // Permission gates, default "on"; the host pushes the real flags in via
    // setPermissions(). The Quick-add card follows can_add; the recent-activity and
    // latest-withdrawal blocks follow can_passbook.
    private boolean canAdd = true;
    private boolean canPassbook = true;

    // Bumped on every load, and when can_passbook is withdrawn, so responses from a stale load
    // are ignored.
    private int gen = 0;
    // True once a passbook response for the recent list has arrived; gates the
    // skeleton on later loads.
    private boolean loadedOnce = false;

    // Last seen withdrawal token ("<rowId>|<state>"), persisted so a paid state that was
    // already seen never celebrates again.
    private static final String PREF_WD_SEEN = "wallet_wd_seen_v1";

    // Step states for the withdrawal rail.
    private static final int S_CURRENT = 2;
    private static final int S_DONE = 1;
    private static final int S_TODO = 3;
    private static final int S_FAILED = 4;

    // Withdrawal states for the latest request.
    private static final int ST_PENDING = 1;
    private static final int ST_PROCESSING = 2;
    private static final int ST_PAID = 3;
    private static final int ST_REJECTED = 4;

    private final List<ObjectAnimator> pulses = new ArrayList<>();

    /**
     * Inflates the layout and builds the chips at once; block visibility stays at the layout's
     * values until setPermissions() runs.
     */
    public WalletActivityPanel(WalletFragment host, ViewGroup holder) {
        this.host = host;

        // Inflate wallet_phase2.xml into the holder so every view reference resolves
        // from this one root, then show the holder.
        View layout = LayoutInflater.from(holder.getContext()).inflate(R.layout.wallet_phase2, holder, false);
        // Clears the holder first so building another panel on the same holder replaces the layout
        // instead of stacking it.
        holder.removeAllViews();
        holder.addView(layout);
        holder.setVisibility(View.VISIBLE);
        root = layout;

        qaBlock = layout.findViewById(R.id.qa_block);
        qaRow = layout.findViewById(R.id.qa_row);
        wdLabel = layout.findViewById(R.id.wd_label);
        wdCard = layout.findViewById(R.id.wd_card);
        wdSkeleton = layout.findViewById(R.id.wd_skeleton);
        wdLottie = layout.findViewById(R.id.wd_lottie);
        recentHeader = layout.findViewById(R.id.recent_header);
        recentList = layout.findViewById(R.id.recent_list);
        recentSkeleton = layout.findViewById(R.id.recent_skeleton);
        recentEmpty = layout.findViewById(R.id.recent_empty);

        // "See all" opens the full passbook without a preselected filter.
        layout.findViewById(R.id.recent_see_all).setOnClickListener(v -> openPassbook(null));

        buildChips();
    }

    /**
     * Rebuilds the chip row from AMOUNTS, clearing earlier chips; label and content description
     * use the same grouped amount.
     */
    private void buildChips() {
        qaRow.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(qaRow.getContext());
        for (String amount : AMOUNTS) {
            TextView chip = (TextView) inf.inflate(R.layout.chip_amount, qaRow, false);
            chip.setText("\u20B9" + groupIndian(amount));
            chip.setContentDescription(
                qaRow.getContext().getString(R.string.cd_quick_add, groupIndian(amount)));
            chip.setOnClickListener(v -> {
                Haptics.tick(v);
                // Only a DrawerActivity host can open Add Money; in any other activity the tap
                // gives just the haptic tick.
                if (host.getActivity() instanceof DrawerActivity) {
                    ((DrawerActivity) host.getActivity()).openAddMoney(amount);
                }
            });
            qaRow.addView(chip);
        }
    }

    // ---------------------------------------------------------------- load
    public void load() {
        // Fires two user_passbook requests over the same window, one for the recent list and one
        // for the latest withdrawal. Without can_passbook, an attached context, or a stored mobile
        // and session nothing happens and the skeletons are untouched.
        if (!canPassbook || host.getContext() == null) return;
        SharedPreferences sp = prefs();
        String mob = sp.getString("umob", "");
        String sess = sp.getString("usessid", "");
        if (mob.isEmpty() || sess.isEmpty()) return;

        // Both callbacks capture this value; a later load() bumps gen, so responses from this call
        // are dropped once it is no longer the newest. The early returns above leave gen
        // unchanged.
        final int g = ++gen;
        // Skeleton only until the recent list has had a successful response.
        if (!loadedOnce) {
            recentSkeleton.setVisibility(View.VISIBLE);
            wdSkeleton.setVisibility(View.VISIBLE);
        }

        String[] range = range30();
        // Recent activity: latest 6 across all event types.
        UrlFile.getInstance().getMyApi()
            .userPassbook(mob, sess, range[0], range[1], "all", "0", "6")
            .enqueue(new Callback<Passbook>() {
                @Override
                public void onResponse(Call<Passbook> call, Response<Passbook> r) {
                    // Drops the response when a newer load started or the fragment is detached,
                    // since the views and prefs() need an attached host.
                    if (g != gen || !host.isAdded()) return;
                    // Set on any response, even one with status false, so later loads skip the
                    // skeletons; a failure leaves it false and the next load shows them again.
                    loadedOnce = true;
                    recentSkeleton.setVisibility(View.GONE);
                    // A null body or status false shows the "failed" text; status true with no
                    // rows shows the "empty" text.
                    Passbook b = r.body();
                    showRecent(b != null && b.status ? b.rows : null, b == null || !b.status);
                }

                @Override
                public void onFailure(Call<Passbook> call, Throwable t) {
                    if (g != gen || !host.isAdded()) return;
                    recentSkeleton.setVisibility(View.GONE);
                    // A failed refresh keeps rows from an earlier load; the error text appears
                    // only when nothing was shown yet.
                    if (recentList.getChildCount() == 0) {
                        showRecent(null, true); // error state
                    }
                }
            });

        // Latest withdrawal: within the same 30-day window, filter=withdrawals.
        UrlFile.getInstance().getMyApi()
            .userPassbook(mob, sess, range[0], range[1], "withdrawals", "0", "12")
            .enqueue(new Callback<Passbook>() {
                @Override
                public void onResponse(Call<Passbook> call, Response<Passbook> r) {
                    if (g != gen || !host.isAdded()) return;
                    wdSkeleton.setVisibility(View.GONE);
                    Passbook b = r.body();
                    showWithdrawal(b != null && b.status ? b.rows : null);
                }

                @Override
                public void onFailure(Call<Passbook> call, Throwable t) {
                    if (g != gen || !host.isAdded()) return;
                    wdSkeleton.setVisibility(View.GONE);
                    // Keep prior content; card stays hidden if never shown.
                }
            });
    }

    /** Live last-30-days window: [startDate, endDate] as yyyy-MM-dd (endDate = today). */
    private static String[] range30() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar end = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        // Twenty-nine days back plus today gives a 30-day window with both ends inclusive; on the
        // 30th of a month the start is the 1st.
        start.add(Calendar.DAY_OF_YEAR, -29);
        return new String[]{f.format(start.getTime()), f.format(end.getTime())};
    }

    // --------------------------------------------------------- recent activity
    private void showRecent(List<Passbook.Row> rows, boolean failed) {
        // Null or empty rows show the empty view, with the "failed" or "empty" text chosen by
        // failed.
        recentList.removeAllViews();
        if (rows == null || rows.isEmpty()) {
            recentList.setVisibility(View.GONE);
            ((TextView) recentEmpty).setText(failed ? R.string.recent_failed : R.string.recent_empty);
            recentEmpty.setVisibility(View.VISIBLE);
            return;
        }
        recentEmpty.setVisibility(View.GONE);
        recentList.setVisibility(View.VISIBLE);
        LayoutInflater inf = LayoutInflater.from(recentList.getContext());
        // The request asks for 6 rows, and the list is capped here too so a longer response never
        // shows more.
        int show = Math.min(rows.size(), 6);
        for (int i = 0; i < show; i++) {
            recentList.addView(activityRow(inf, rows.get(i)));
            // Dividers go only between rows: n rows get n-1 dividers.
            if (i < show - 1) recentList.addView(divider());
        }
    }

    /**
     * Null kind, dir, tone and title count as empty, so an unknown kind falls back to the
     * direction-based arrow.
     */
    private View activityRow(LayoutInflater inf, Passbook.Row row) {
        View v = inf.inflate(R.layout.row_activity, recentList, false);
        Context ctx = v.getContext();

        String kind = row.kind == null ? "" : row.kind;
        String dir = row.dir == null ? "" : row.dir;
        String tone = row.tone == null ? "" : row.tone;
        boolean failed = "fail".equals(tone);
        boolean pending = "pending".equals(tone);

        int icon;
        int tint;
        switch (kind) {
            case "withdrawals": icon = R.drawable.ic_action_withdraw; tint = ActionRow.BLUE; break;
            case "bets":        icon = R.drawable.ic_ticket;          tint = ActionRow.NAVY; break;
            case "wins":        icon = R.drawable.ic_trophy;          tint = ActionRow.GOLD; break;
            case "bonus":       icon = R.drawable.ic_gift;            tint = ActionRow.PURPLE; break;
            case "notadded":    icon = R.drawable.ic_action_add;
                tint = failed ? ActionRow.COBALT : ActionRow.SLATE; break;
            default:
                icon = "out".equals(dir) ? R.drawable.ic_arrow_out : R.drawable.ic_arrow_in;
                tint = "out".equals(dir) ? ActionRow.COBALT : ActionRow.GREEN;
                break;
        }
        ImageView iv = v.findViewById(R.id.ra_icon);
        iv.setImageResource(icon);
        iv.setColorFilter(tint);
        // Drawables inflated from one resource share state; mutate() gives this view its own copy
        // so the filter below does not tint other rows' backgrounds.
        iv.setBackground(iv.getBackground().mutate());
        // Keeps the tint's RGB and sets alpha to 0x26 (38 of 255, about 15%): 0xFF3D7BE0 becomes
        // 0x263D7BE0, a pale disc behind the full-strength icon.
        iv.getBackground().setColorFilter(
            new PorterDuffColorFilter(
                (tint & 0x00FFFFFF) | 0x26000000, PorterDuff.Mode.SRC_IN));

        String title = row.title == null ? "" : row.title;
        ((TextView) v.findViewById(R.id.ra_title)).setText(title);

        // Subtitle: subPlain (else sub), cut at the first double space and with tidied
        // times, shown after the friendly date of the row's `at`.
        String rawSub = row.subPlain != null ? row.subPlain : (row.sub == null ? "" : row.sub);
        String sub, when = friendlyAt(ctx, row.at);
        // Only a double space after position 0 cuts the subtitle; one at the very start leaves the
        // text whole.
        int split = rawSub.indexOf("  ");
        sub = tidyTimes(split > 0 ? rawSub.substring(0, split) : rawSub);
        ((TextView) v.findViewById(R.id.ra_sub)).setText(sub.isEmpty() ? when : when + " · " + sub);

        TextView amt = v.findViewById(R.id.ra_amount);
        // Direction sets sign and colour together; any value other than "in" or "out" shows no
        // sign and the muted colour. The minus is U+2212, not a hyphen.
        String sign = "in".equals(dir) ? "+ " : "out".equals(dir) ? "\u2212 " : "";
        amt.setText(sign + "\u20B9" + money(row.amount));
        amt.setTextColor(color("in".equals(dir) ? R.color.ds_money_in
            : "out".equals(dir) ? R.color.ds_money_out : R.color.ds_on_surface_muted));

        // Pending/failed pill; other tones render no pill.
        TextView pill = v.findViewById(R.id.ra_pill);
        // The pill is only ever made visible here; for other tones it keeps the visibility it has
        // in row_activity.
        if (failed || pending) {
            pill.setVisibility(View.VISIBLE);
            pill.setText(failed ? R.string.pill_failed : R.string.pill_pending);
            pill.setTextColor(failed ? color(R.color.ds_money_out) : color(R.color.ds_pending));
            pill.setBackgroundTintList(ColorStateList.valueOf(
                failed ? color(R.color.ds_fail_bg) : color(R.color.ds_pending_bg)));
        }

        v.setContentDescription(title + ", " + amt.getText() + ", " + when
            + (failed || pending ? ", " + pill.getText() : ""));
        return v;
    }

    // ----------------------------------------------------- latest withdrawal
    private void showWithdrawal(List<Passbook.Row> rows) {
        // Loops never stop on their own and node() only removes the views, so running pulses are
        // cancelled before the rail is rebuilt, even when no withdrawal is found.
        stopPulses();
        // Find the first row whose title is a withdrawal state.
        Passbook.Row row = null;
        int state = 0; // 0 = no withdrawal state
        if (rows != null) {
            for (Passbook.Row r : rows) {
                // state is overwritten for each row, so a loop with no match ends with state 0 and
                // row still null.
                state = stateOf(r);
                if (state != 0) { row = r; break; }
            }
        }

        if (row == null) {
            // No withdrawal in the window → no "Latest withdrawal" surface at all.
            wdLabel.setVisibility(View.GONE);
            wdCard.setVisibility(View.GONE);
            return;
        }

        Context ctx = wdCard.getContext();
        wdLabel.setVisibility(View.VISIBLE);
        wdCard.setVisibility(View.VISIBLE);

        // "Requested on" time: the row's own `at` by default; for paid rows the
        // "Requested <dt>" part of `sub` when present; for rejected rows the `at` of a
        // "Withdrawal requested" row with the same amount.
        String requestedAt = row.at;
        if (state == ST_PAID) {
            String fromSub = requestedFromSub(row.sub, row.at);
            if (fromSub != null) requestedAt = fromSub;
        } else if (state == ST_REJECTED && rows != null) {
            for (Passbook.Row cand : rows) {
                // Amounts are doubles, so they count as equal within 0.005; the first matching
                // "Withdrawal requested" row in list order wins.
                if (cand != row && "Withdrawal requested".equals(cand.title)
                    && Math.abs(cand.amount - row.amount) < 0.005) {
                    requestedAt = cand.at;
                    break;
                }
            }
        }
        ((TextView) root.findViewById(R.id.wd_amount)).setText("\u20B9" + money(row.amount));
        ((TextView) root.findViewById(R.id.wd_when)).setText(
            ctx.getString(R.string.wd_requested_on, friendlyAt(ctx, requestedAt)));
        TextView pill = root.findViewById(R.id.wd_pill);
        TextView note = root.findViewById(R.id.wd_note);

        String where = friendlyAt(ctx, row.at);
        String money = "\u20B9" + money(row.amount);

        switch (state) {
            case ST_PROCESSING:
                pill(pill, R.string.wd_pill_processing, R.color.ds_st_running, R.color.ds_st_running_bg);
                steps(new int[]{S_DONE, S_CURRENT, S_TODO}, new int[]{R.string.wd_step_requested,
                    R.string.wd_step_processing, R.string.wd_step_paid}, new String[]{"", "", ""});
                note.setText(R.string.wd_note_processing);
                break;
            case ST_PAID:
                pill(pill, R.string.wd_pill_paid, R.color.ds_st_open, R.color.ds_st_open_bg);
                steps(new int[]{S_DONE, S_DONE, S_DONE}, new int[]{R.string.wd_step_requested,
                    R.string.wd_step_approved, R.string.wd_step_paid}, new String[]{"", "", where});
                note.setText(ctx.getString(R.string.wd_note_paid, money, where));
                break;
            case ST_REJECTED:
                pill(pill, R.string.wd_pill_rejected, R.color.ds_money_out, R.color.ds_fail_bg);
                // The rejected rail marks the refund leg done after the failed middle step, so
                // both connectors render filled.
                // The refunded leg shows the row's date and time.
                steps(new int[]{S_DONE, S_FAILED, S_DONE}, new int[]{R.string.wd_step_requested,
                    R.string.wd_step_rejected, R.string.wd_step_refunded}, new String[]{"", "", where});
                note.setText(ctx.getString(R.string.wd_note_rejected, money));
                break;
            default: // ST_PENDING
                pill(pill, R.string.wd_pill_pending, R.color.ds_pending, R.color.ds_pending_bg);
                steps(new int[]{S_DONE, S_CURRENT, S_TODO}, new int[]{R.string.wd_step_requested,
                    R.string.wd_step_approval, R.string.wd_step_paid}, new String[]{"", "", ""});
                note.setText(R.string.wd_note_pending);
                break;
        }

        root.findViewById(R.id.wd_body).setContentDescription(
            ctx.getString(R.string.latest_withdrawal) + ", " + money + ", " + pill.getText() + ". " + note.getText());

        maybeCelebrate(row, state);
    }

    /**
     * Classify a passbook row by its trimmed title. Returns 0 for a non-withdrawal-state
     * row, which {@link #showWithdrawal} skips so it keeps scanning.
     *  - paid       → "Withdrawal paid"
     *  - rejected   → "Withdrawal declined" or "Withdrawal refunded"
     *  - requested  → "Withdrawal requested" (pending tone → pending, else processing)
     */
    private static int stateOf(Passbook.Row r) {
        String t = r.title == null ? "" : r.title.trim();

        if (t.equals("Withdrawal paid")) return ST_PAID;
        if (t.equals("Withdrawal requested")) {
            // Only a "Withdrawal requested" row splits by tone; any tone other than "pending",
            // null included, means processing.
            return "pending".equals(r.tone) ? ST_PENDING : ST_PROCESSING;
        }
        if (t.equals("Withdrawal declined") || t.equals("Withdrawal refunded")) return ST_REJECTED;
        return 0;
    }

    // Render the 3-step rail. states[i] is one of S_DONE, S_CURRENT, S_TODO, S_FAILED for step i (0-based).
    private void steps(int[] states, int[] labelRes, String[] subs) {
        int[] nodeIds = {R.id.wd_n1, R.id.wd_n2, R.id.wd_n3};
        int[] tIds = {R.id.wd_t1, R.id.wd_t2, R.id.wd_t3};
        int[] sIds = {R.id.wd_s1, R.id.wd_s2, R.id.wd_s3};
        int[] lIds = {R.id.wd_l1, R.id.wd_l2};
        for (int i = 0; i < 3; i++) {
            node(root.findViewById(nodeIds[i]), states[i]);
            TextView t = root.findViewById(tIds[i]);
            t.setText(labelRes[i]);
            t.setTextColor(color(states[i] == S_TODO ? R.color.ds_on_surface_muted
                : states[i] == S_FAILED ? R.color.ds_money_out
                : R.color.ds_on_surface));
            TextView s = root.findViewById(sIds[i]);
            s.setText(subs[i]);
            // INVISIBLE rather than GONE keeps the sub line's space, so the three steps stay
            // aligned whether or not they carry sub text.
            s.setVisibility((subs[i] != null && !subs[i].isEmpty()) ? View.VISIBLE : View.INVISIBLE);
        }
        // Connector i joins step i and step i+1 and fills when step i+1 is anything but S_TODO:
        // pending and processing give one filled and one outlined line, paid and rejected give two
        // filled.
        for (int i = 0; i < 2; i++) {
            boolean filled = states[i + 1] == S_DONE || states[i + 1] == S_CURRENT
                || states[i + 1] == S_FAILED;
            root.findViewById(lIds[i]).setBackgroundColor(color(filled
                ? R.color.ds_success : R.color.ds_outline_strong));
        }
    }

    /** Build one step node into {@code node}; the current step gets a pulsing dot. */
    private void node(FrameLayout node, int state) {
        node.removeAllViews();
        Context ctx = node.getContext();
        if (state == S_TODO) {
            View ring = new View(ctx);
            ring.setBackgroundResource(R.drawable.ds_step_ring);
            node.addView(ring, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
            return;
        }
        if (state == S_CURRENT) {
            View pulse = new View(ctx);
            pulse.setBackgroundResource(R.drawable.ds_step_dot);
            pulse.setBackgroundTintList(ColorStateList.valueOf(color(R.color.ds_primary_container)));
            node.addView(pulse, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
            View dot = new View(ctx);
            dot.setBackgroundResource(R.drawable.ds_step_dot);
            dot.setBackgroundTintList(ColorStateList.valueOf(color(R.color.ds_accent)));
            node.addView(dot, new FrameLayout.LayoutParams(dp(12), dp(12), Gravity.CENTER));
            // Without motion the current step shows the static two-dot node; only started
            // animators go into pulses, which stopPulses() cancels.
            if (Motion.enabled(ctx)) {
                ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(pulse,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0.7f, 1.1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.7f, 1.1f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.5f));
                // 900 ms each way with REVERSE: one grow-and-fade plus shrink cycle takes 1.8 s
                // and repeats until cancelled.
                a.setDuration(900);
                a.setRepeatCount(ObjectAnimator.INFINITE);
                a.setRepeatMode(ObjectAnimator.REVERSE);
                a.start();
                pulses.add(a);
            }
            return;
        }
        // done / failed → filled dot with a check / cross.
        View fill = new View(ctx);
        fill.setBackgroundResource(R.drawable.ds_step_dot);
        fill.setBackgroundTintList(ColorStateList.valueOf(
            color(state == S_FAILED ? R.color.ds_error : R.color.ds_success)));
        node.addView(fill, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        ImageView glyph = new ImageView(ctx);
        glyph.setImageResource(state == S_FAILED ? R.drawable.ic_cross_stroke : R.drawable.ic_check_mini);
        glyph.setColorFilter(color(R.color.ds_surface));
        node.addView(glyph, new FrameLayout.LayoutParams(dp(13), dp(13), Gravity.CENTER));
    }

    private void pill(TextView pill, int labelRes, int textColor, int bgColor) {
        pill.setText(labelRes);
        pill.setTextColor(color(textColor));
        pill.setBackgroundTintList(ColorStateList.valueOf(color(bgColor)));
    }

    // -------------------------------------------------------- paid celebration
    private void maybeCelebrate(Passbook.Row row, int state) {
        // The stored token lives in shared preferences, so a paid state seen once does not
        // celebrate again after a restart.
        SharedPreferences sp = prefs();
        String last = sp.getString(PREF_WD_SEEN, "");
        // Store the new token right away so the same state never celebrates twice.
        String stateToken = row.id + "|" + state;
        // Written before the check, so the token follows every render, paid or not; rendering the
        // same paid row again finds "<id>|3" as last and does not celebrate.
        sp.edit().putString(PREF_WD_SEEN, stateToken).apply();

        // Celebrate only on a transition from pending/processing to paid.
        boolean wasPending = last.endsWith("|" + ST_PENDING) || last.endsWith("|" + ST_PROCESSING);
        // Only the state after the bar is compared, since the paid row and the earlier requested
        // row can carry different ids: last "41|2" and now "57|3" celebrate, while last "41|4" or
        // nothing stored yet never does.
        if (state == ST_PAID && wasPending && !stateToken.equals(last)) {
            Haptics.confirm(wdCard);
            if (Motion.enabled(wdCard.getContext())) {
                wdLottie.setAlpha(1f);
                wdLottie.setVisibility(View.VISIBLE);
                // Clears listeners from an earlier celebration so fade-outs do not stack on the
                // same view.
                wdLottie.removeAllAnimatorListeners();
                wdLottie.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator a) {
                        // After the animation ends the view waits 900 ms, fades over 300 ms, then
                        // goes GONE; alpha is reset to 1 above before the next play.
                        wdLottie.animate().alpha(0f).setStartDelay(900).setDuration(300)
                            .withEndAction(() -> wdLottie.setVisibility(View.GONE)).start();
                    }
                });
                Celebration.playOnce(wdLottie, R.raw.lottie_withdraw_paid);
            }
        }
    }

    // --------------------------------------------------------------- helpers
    private SharedPreferences prefs() {
        // requireContext() throws when the fragment is not attached; callers check getContext() or
        // isAdded() before reaching here.
        Context ctx = host.requireContext();
        // packageName + "_preferences" is the name Android uses for the default shared preferences
        // file.
        return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private int dp(int v) {
        // Density-scaled and rounded: 18 dp at density 2.75 is 49.5, which rounds to 50 px.
        return Math.round(v * root.getResources().getDisplayMetrics().density);
    }

    private int color(int res) {
        return ContextCompat.getColor(root.getContext(), res);
    }

    private View divider() {
        View v = new View(recentList.getContext());
        // The divider is 1 physical pixel high, not 1 dp; its 64 dp start inset is set below.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lp.setMarginStart(dp(64));
        v.setLayoutParams(lp);
        v.setBackgroundColor(color(R.color.ds_outline));
        return v;
    }

    /** Drops the seconds from "hh:mm:ss am/pm" times and upper-cases the marker. */
    private static String tidyTimes(String s) {
        // Drops one leading zero and the seconds: "09:05:30 pm" becomes "9:05 PM", "10:05:30 am"
        // becomes "10:05 AM". Text without such a time is returned unchanged.
        Matcher mm = Pattern
            .compile("0?(\\d{1,2}:\\d{2}):\\d{2}\\s*([aApP][mM])").matcher(s);
        StringBuffer out = new StringBuffer();
        while (mm.find()) {
            mm.appendReplacement(out, mm.group(1) + " " + mm.group(2).toUpperCase(Locale.US));
        }
        mm.appendTail(out);
        return out.toString();
    }

    /**
     * "dd-MM-yyyy[ hh:mm[:ss] a]" → friendly date (today / yesterday / "d MMM"), with the
     * time when the input carries one; anything unparseable is returned unchanged.
     */
    public static String friendlyAt(Context ctx, String at) {
        if (at == null || at.trim().isEmpty()) return "";
        String[] fmts = {"dd-MM-yyyy hh:mm:ss a", "dd-MM-yyyy hh:mm a", "dd-MM-yyyy"};
        Date d = null;
        for (String f : fmts) {
            // Patterns run longest first because parse() accepts a matching prefix; "dd-MM-yyyy"
            // would succeed on a timed string and silently drop its time. A failed pattern falls
            // through to the next.
            try { d = new SimpleDateFormat(f, Locale.US).parse(at.trim()); if (d != null) break; }
            catch (Exception ignore) { /* try next */ }
        }
        // Strings none of the patterns read come back as given, so callers may show raw server
        // text.
        if (d == null) return at; // leave anything we can't read intact
        Calendar c = Calendar.getInstance(); c.setTime(d);
        Calendar now = Calendar.getInstance();
        String time = new SimpleDateFormat("h:mm a", Locale.US).format(d);
        // "dd-MM-yyyy" is exactly 10 characters, so any longer input counts as carrying a time.
        boolean hasTime = at.trim().length() > 10;
        if (sameDay(c, now)) return hasTime ? ctx.getString(R.string.today_at, time) : ctx.getString(R.string.today);
        // Calendar.add rolls over the year, so on 1 January "yesterday" matches 31 December of the
        // year before.
        Calendar y = Calendar.getInstance(); y.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(c, y)) return hasTime ? ctx.getString(R.string.yesterday_at, time) : ctx.getString(R.string.yesterday);
        String date = new SimpleDateFormat("d MMM", Locale.US).format(d);
        return hasTime ? date + ", " + time : date;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    // INR with Indian (lakh/crore) grouping: 10000 → 10,000; 1972000.5 → 19,72,000.50.
    // Two decimals are forced for fractional amounts.
    public static String money(double amount) {
        NumberFormat f = NumberFormat.getInstance(new Locale("en", "IN"));
        // Within 0.005 of an integer counts as whole and shows no decimals: 500.004 gives "500",
        // 0.5 gives "0.50", 1972000.5 gives "19,72,000.50".
        boolean whole = Math.abs(amount - Math.rint(amount)) < 0.005;
        f.setMinimumFractionDigits(whole ? 0 : 2);
        f.setMaximumFractionDigits(whole ? 0 : 2);
        return f.format(amount);
    }

    // Amount string with Indian grouping (10000 → 10,000); unparseable input is returned as is.
    private static String groupIndian(String amount) {
        // Non-numeric amounts are shown as the raw string instead of throwing.
        try { return money(Double.parseDouble(amount)); } catch (Exception e) { return amount; }
    }

    /** Cancel every looping pulse animator. */
    public void stopPulses() {
        for (ObjectAnimator a : pulses) a.cancel();
        pulses.clear();
    }

    /**
     * Push the user's permission flags in; the host calls this with the real
     * can_add / can_passbook values.
     */
    public void setPermissions(boolean canAdd, boolean canPassbook) {
        this.canAdd = canAdd;
        this.canPassbook = canPassbook;
        // Quick-add card follows can_add; the recent and withdrawal blocks (every state
        // including loading/empty) follow can_passbook.
        qaBlock.setVisibility(canAdd ? View.VISIBLE : View.GONE);
        recentHeader.setVisibility(canPassbook ? View.VISIBLE : View.GONE);
        // load() returns early without can_passbook, so these blocks stay hidden until the flags
        // change and load() runs again; replies still on their way are dropped.
        if (!canPassbook) {
            gen++;
            recentList.setVisibility(View.GONE);
            recentEmpty.setVisibility(View.GONE);
            recentSkeleton.setVisibility(View.GONE);
            wdLabel.setVisibility(View.GONE);
            wdCard.setVisibility(View.GONE);
            wdSkeleton.setVisibility(View.GONE);
        }
    }

    /**
     * A null filter sends no "kind" extra; without an attached context nothing opens.
     */
    void openPassbook(String filter) {
        if (host.getContext() == null) return;
        Intent i = new Intent(host.getContext(), PassbookActivity.class);
        if (filter != null) i.putExtra("kind", filter);
        host.startActivity(i);
    }

    /**
     * Extract the requested date/time from the "Requested ..." part of {@code timing}
     * (up to the next double space). If it carries no "dd-MM-yyyy " date, the first ten
     * characters of {@code timingDate} are put in front; null when neither is available.
     */
    private static String requestedFromSub(String timing, String timingDate) {
        // Example: timing "… Requested 09:15 am  Ref …" with timingDate starting "dd-MM-yyyy"
        // gives that date plus " 09:15 am".
        if (timing == null) return null;
        int i = timing.indexOf("Requested ");
        if (i < 0) return null;
        String rest = timing.substring(i + "Requested ".length());
        int cut = rest.indexOf("  "); // two-space separator to the next segment
        String t = cut > 0 ? rest.substring(0, cut) : rest;
        t = t.trim();
        if (t.matches("\\d{2}-\\d{2}-\\d{4} .*")) return t; // already date-included
        String date = timingDate != null && timingDate.length() >= 10
            ? timingDate.substring(0, 10) : "";
        // An empty or too-short timingDate yields null, so the caller keeps row.at.
        return date.isEmpty() ? null : date + " " + t;
    }
}
