package com.zalvetec.sgonline;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.Passbook;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Passbook — the wallet's statement. One row per debit or credit: description, amount and the
 * balance after it, filtered by a time range and a category.
 */
public class PassbookActivity extends ShreeActivity implements SwipeRefreshLayout.OnRefreshListener {

    public static final String EXTRA_KIND = "kind";

    int days = 30;
    // Category filter sent to the server; 'all' by default.
    String kind = "all";
    private String umob, usessid;
    private LinearLayout container;
    private int page = 0;
    private Calendar customFrom, customTo;
    private SwipeRefreshLayout swipe;
    private int rowCount = 0;
    private double sumDr = 0, sumCr = 0;
    // Balance intervals already counted, so a repeated ledger row is not summed twice.
    private final Set<String> seenPairs = new HashSet<>();
    private TextView tvStatus;
    private Toolbar toolbar;
    // Reloads the passbook when the wallet changes.
    final WalletBus.Listener walletListener = ev -> {
        // Events can arrive while the activity is closing; no request is started then.
        if (isFinishing() || isDestroyed()) return;
        if (swipe != null) swipe.setRefreshing(true);
        // A wallet event does a fresh load, which drops any extra pages already shown.
        load(false);
    };
    // Width class at creation; a change across 380dp recreates the activity.
    private boolean narrowLayout;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b); setContentView(R.layout.activity_passbook);
        SystemBars.edgeToEdge(this);
        GREEN = ContextCompat.getColor(this, R.color.ds_money_in); RED = ContextCompat.getColor(this, R.color.ds_money_out);
        GREY = ContextCompat.getColor(this, R.color.ds_on_surface_muted); INK = ContextCompat.getColor(this, R.color.ds_on_surface);
        AMBER = ContextCompat.getColor(this, R.color.ds_pending);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        umob = sp.getString("umob", ""); usessid = sp.getString("usessid", "");
        container = findViewById(R.id.container); tvStatus = findViewById(R.id.tv_status);
        toolbar = findViewById(R.id.toolbar_pb);
        toolbar.setNavigationOnClickListener(v -> finish());
        // The toolbar draws under the status bar: it pads down by that inset and grows by the same amount.
        final int toolbarHeight = toolbar.getLayoutParams().height;
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = toolbarHeight + top;
            view.setLayoutParams(lp);
            return insets;
        });
        ViewCompat.requestApplyInsets(toolbar);
        // Pull-to-refresh reloads from page 0.
        swipe = findViewById(R.id.swipe); swipe.setOnRefreshListener(this);
        // Time range: chips (7·30·90·date range), last 30 days by default.
        findViewById(R.id.rg_7).setOnClickListener(v -> { days = 7; chips(); load(false); });
        findViewById(R.id.rg_30).setOnClickListener(v -> { days = 30; chips(); load(false); });
        findViewById(R.id.rg_90).setOnClickListener(v -> { days = 90; chips(); load(false); });
        findViewById(R.id.rg_custom).setOnClickListener(v -> pickRange());
        // Category chips; a caller may preselect one through EXTRA_KIND.
        final String[] kinds = { "all", "money", "notadded", "bets", "wins", "withdrawals", "bonus" };
        final int[] kindChips = { R.id.k_all, R.id.k_money, R.id.k_notadded, R.id.k_bets, R.id.k_wins,
                R.id.k_withdrawals, R.id.k_bonus };
        for (int i = 0; i < kinds.length; i++) {
            final String k = kinds[i];
            findViewById(kindChips[i]).setOnClickListener(v -> { kind = k; chips(); load(false); });
        }
        String initialKind = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_KIND);
        // An unknown kind is ignored and the filter stays "all".
        if (initialKind != null && java.util.Arrays.asList(kinds).contains(initialKind)) kind = initialKind;
        // Restore range and category after recreation; the rows are fetched again.
        if (b != null) {
            // Saved state is applied after the intent extra, so a restored category wins over the
            // preselected one.
            days = b.getInt(STATE_DAYS, days);
            String savedKind = b.getString(STATE_KIND);
            if (savedKind != null && java.util.Arrays.asList(kinds).contains(savedKind)) kind = savedKind;
            if (b.containsKey(STATE_RANGE_FROM)) {
                customFrom = Calendar.getInstance(); customFrom.setTimeInMillis(b.getLong(STATE_RANGE_FROM));
                customTo = Calendar.getInstance(); customTo.setTimeInMillis(b.getLong(STATE_RANGE_TO));
            }
        }
        narrowLayout = getResources().getConfiguration().screenWidthDp < 380;
        chips();
        load(false);
    }

    private static final String STATE_DAYS = "pb_days", STATE_KIND = "pb_kind";
    private static final String STATE_RANGE_FROM = "pb_from", STATE_RANGE_TO = "pb_to";

    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(STATE_DAYS, days);
        out.putString(STATE_KIND, kind);
        // A custom range is saved only when both ends exist; the restore code checks only the
        // "from" key.
        if (customFrom != null && customTo != null) {
            out.putLong(STATE_RANGE_FROM, customFrom.getTimeInMillis());
            out.putLong(STATE_RANGE_TO, customTo.getTimeInMillis());
        }
    }

    // Crossing the 380dp width breakpoint recreates the activity; the view restores from the saved state above.
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean nowNarrow = newConfig.screenWidthDp < 380;
        if (nowNarrow != narrowLayout) recreate();
    }
    // Wallet events reload the passbook while the screen is in front.
    @Override public void onResume() {
        super.onResume();
        // Register and unregister are paired with resume and pause, so no reload runs in the
        // background.
        WalletBus.register(walletListener);
    }
    @Override public void onPause() {
        WalletBus.unregister(walletListener);
        super.onPause();
    }

    private void chip(int id, boolean on) {
        View v = findViewById(id); v.setSelected(on);
    }
    void chips() {
        chip(R.id.rg_7, days==7); chip(R.id.rg_30, days==30); chip(R.id.rg_90, days==90);
        chip(R.id.rg_custom, days==0); ((TextView)findViewById(R.id.rg_custom)).setText(days==0 ? rangeLabel() : getString(R.string.dates));
        // category chips
        chip(R.id.k_all, "all".equals(kind)); chip(R.id.k_money, "money".equals(kind));
        chip(R.id.k_notadded, "notadded".equals(kind));
        chip(R.id.k_bets, "bets".equals(kind)); chip(R.id.k_wins, "wins".equals(kind));
        chip(R.id.k_withdrawals, "withdrawals".equals(kind));
        chip(R.id.k_bonus, "bonus".equals(kind));
    }

    void pickRange() {
        // The start is cloned so the picker seed never shares an object with customFrom.
        Calendar start = customFrom != null ? (Calendar) customFrom.clone() : Calendar.getInstance();
        // Picked dates are pinned to 12:00.
        DatePickerDialog dpFrom = new DatePickerDialog(this, R.style.SGDatePicker, (v1, ys, ms, ds) -> {
            final Calendar fromC = Calendar.getInstance(); fromC.set(ys, ms, ds, 12, 0, 0);
            // The end picker opens on the previous end date if that is not before the new start;
            // otherwise it opens on the new start.
            Calendar seed = (customTo != null && !customTo.before(fromC)) ? (Calendar) customTo.clone() : (Calendar) fromC.clone();
            DatePickerDialog dpTo = new DatePickerDialog(this, R.style.SGDatePicker, (v2, yt, mt, dt) -> {
                Calendar toC = Calendar.getInstance(); toC.set(yt, mt, dt, 12, 0, 0);
                // End earlier than start -> the range collapses onto the end date
                if (toC.before(fromC)) { fromC.setTime(toC.getTime()); toC = fromC; }
                customFrom = fromC; customTo = toC; days = 0; chips(); load(false);
            }, seed.get(Calendar.YEAR), seed.get(Calendar.MONTH), seed.get(Calendar.DAY_OF_MONTH));
            dpTo.getDatePicker().setMaxDate(System.currentTimeMillis()); dpTo.show();
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        // Future dates cannot be picked in either dialog.
        dpFrom.getDatePicker().setMaxDate(System.currentTimeMillis()); dpFrom.show();
    }

    // Page state. rows accumulates across pages — load-more adds, a fresh load (refresh / chip click) resets.
    private int GREEN, RED, GREY, INK, AMBER; // resolved theme colours
    private final List<Passbook.Row> rows = new ArrayList<>();
    // Bumped by each fresh load; a reply to an older load (a previous filter) is dropped.
    private int loadGen = 0;

    void load(boolean append) {
        // Every accumulator resets together here: page, rows, rowCount, both sums and seenPairs.
        // If one is left out, totals or duplicate checks would carry over from the previous
        // filter.
        if (!append) { loadGen++; page = 0; rows.clear(); rowCount = 0; sumDr = 0; sumCr = 0; seenPairs.clear(); tvStatus.setText("…"); }
        else page++;
        final int gen = loadGen;
        // append=true adds rows to the existing list (load-more); false resets for a fresh load
        // (refresh / chip switch). swipe.setRefreshing clears on both success/failure paths below,
        // once the newest load answers.
        String[] rg = range();
        // Page size 100.
        UrlFile.getInstance().getMyApi()
            .userPassbook(umob, usessid, rg[0], rg[1], kind, String.valueOf(page), "100")
            .enqueue(new Callback<Passbook>() {
                @Override public void onFailure(Call<Passbook> c, Throwable t) {
                    // On failure the previously shown rows and totals stay; only the status text
                    // changes.
                    if (gen != loadGen) return;
                    if (append) page--;
                    swipe.setRefreshing(false); tvStatus.setText(ApiError.message(PassbookActivity.this, t));
                }
                @Override @SuppressLint("SetTextI18n") public void onResponse(Call<Passbook> c, Response<Passbook> resp) {
                    if (gen != loadGen) return;
                    swipe.setRefreshing(false);
                    Passbook p = resp.body();
                    // A refused answer also leaves the current rows on screen.
                    if (p == null || !p.status) {
                        if (append) page--;
                        tvStatus.setText(p == null || p.message == null ? "No answer from the server" : p.message);
                        return;
                    }
                    // Load-more keeps the shown rows and removes only the "more" cell.
                    if (!append) container.removeAllViews();
                    else {
                        View last = container.getChildAt(container.getChildCount() - 1);
                        // The last child is removed only if it carries the "more" tag.
                        if (last != null && "more".equals(last.getTag())) container.removeView(last);
                    }
                    if (p.rows != null) rows.addAll(p.rows);
                    // Subtitle: the range and the wallet balance right now.
                    toolbar.setSubtitle(rangeLabel() + "  ·  " + getString(R.string.wallet_now, inr(p.wallet)));
                    if (p.totals != null) {
                        TextView tvOpen = findViewById(R.id.t_opening), tvClose = findViewById(R.id.t_closing);
                        tvOpen.setText(p.totals.opening == null ? "" : getString(R.string.pb_opening, inr(p.totals.opening)));
                        tvClose.setText(p.totals.closing == null ? "" : getString(R.string.pb_closing, inr(p.totals.closing)));
                        // Opening / closing are hidden when the server reports none.
                        tvOpen.setVisibility(p.totals.opening == null ? View.GONE : View.VISIBLE);
                        tvClose.setVisibility(p.totals.closing == null ? View.GONE : View.VISIBLE);
                        // A negative withdrawals total means funds returned: shown as a refund of the magnitude.
                        double w = p.totals.withdrawals;
                        // For example, a withdrawals total of -150 is shown as refunded ₹150.
                        String wtag = w < 0 ? getString(R.string.pb_wd_refunded, inr(-w)) : getString(R.string.pb_wd_withdrawn, inr(w));
                        TextView tvBreak = findViewById(R.id.t_breakdown);
                        tvBreak.setText(getString(R.string.pb_breakdown, inr(p.totals.bets), inr(p.totals.wins), wtag, inr(p.totals.bonus))
                                + (p.totals.charges > 0 ? getString(R.string.pb_charges_part, inr(p.totals.charges)) : ""));
                    }
                    // p.total counts the whole range on the server, not only the rows loaded so
                    // far.
                    tvStatus.setText(p.total == 0 ? getString(R.string.nothing_in_range)
                            : getResources().getQuantityString(R.plurals.entries, p.total, p.total));
                    LayoutInflater inf = LayoutInflater.from(PassbookActivity.this);
                    if (p.rows != null) for (Passbook.Row r : p.rows) {
                        final String dir = r.dir == null ? "" : r.dir;
                        // A money row whose balance interval was already seen is a duplicate.
                        final boolean dup = !"none".equals(dir) && !dir.isEmpty() && r.before != r.after
                                && !seenPairs.add(Math.round(r.before * 100) + ">" + Math.round(r.after * 100));
                        if (!"none".equals(dir) && !dir.isEmpty() && !dup) {
                            // A direction other than "in" or "out" still claims its balance pair,
                            // but it is added to neither total. An untoned "Deposit" credit, which
                            // row() shows as failed or pending, is left out of the credit total.
                            if ("out".equals(dir)) sumDr += r.amount;
                            else if ("in".equals(dir) && !((r.tone == null || r.tone.isEmpty()) && r.title != null && r.title.startsWith("Deposit"))) sumCr += r.amount;
                        }
                        View v = row(inf, r, dup);
                        // rowCount resets only on a fresh load, so the striping continues across
                        // pages. The 2nd, 4th and later rows get the alternate background.
                        if (rowCount++ % 2 == 1) v.setBackgroundColor(ContextCompat.getColor(PassbookActivity.this, R.color.pb_row_alt));
                        container.addView(v);
                    }
                    // Debit / credit totals over the rows loaded so far.
                    ((TextView) findViewById(R.id.t_dr)).setText(getString(R.string.pb_dr, inr(sumDr)));
                    ((TextView) findViewById(R.id.t_cr)).setText(getString(R.string.pb_cr, inr(sumCr)));
                    TextView tvPart = findViewById(R.id.t_drcr_part);
                    // This part note appears only while more pages exist, e.g. "100 of 250".
                    tvPart.setVisibility(p.hasMore ? View.VISIBLE : View.GONE);
                    tvPart.setText(getString(R.string.pb_drcr_part, rows.size(), p.total));
                    // Tag-marked so the next load can remove this "more" cell.
                    if (p.hasMore) {
                        TextView more = new TextView(PassbookActivity.this);
                        more.setText(getString(R.string.load_more) + "  ·  " + rows.size() + " / " + p.total);
                        more.setTag("more"); more.setGravity(Gravity.CENTER);
                        more.setPadding(0, 28, 0, 28);
                        more.setTextColor(ContextCompat.getColor(PassbookActivity.this, R.color.ds_accent_text));
                        more.setTypeface(null, Typeface.BOLD);
                        // Each tap appends the next page of 100.
                        more.setOnClickListener(v -> load(true));
                        container.addView(more);
                    }
                }
            });
    }

    // Range as "yyyy-MM-dd" from/to: the custom dates, or the last `days` days up to today.
    private String[] range() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (days == 0 && customFrom != null && customTo != null)
            return new String[]{ df.format(customFrom.getTime()), df.format(customTo.getTime()) };
        Calendar end = Calendar.getInstance(), start = Calendar.getInstance();
        // The range includes today: days=7 starts six days back, giving seven calendar days.
        start.add(Calendar.DAY_OF_YEAR, -(days - 1));
        return new String[]{ df.format(start.getTime()), df.format(end.getTime()) };
    }

    private String rangeLabel() {
        // Any positive value other than 7 or 30 gets the 90-day label.
        if (days > 0) return getString(days == 7 ? R.string.last_7_days : days == 30 ? R.string.last_30_days : R.string.last_90_days);
        SimpleDateFormat f = new SimpleDateFormat("d MMM", Locale.US);
        if (customFrom == null || customTo == null) return getString(R.string.dates);
        String a = f.format(customFrom.getTime()), b = f.format(customTo.getTime());
        // A one-day range shows a single date, not "a – a".
        return a.equals(b) ? a : a + " – " + b;
    }

    private View row(LayoutInflater inf, Passbook.Row r, boolean dup) {
        // The row takes layout params from the container but is attached later by addView.
        View v = inf.inflate(R.layout.row_passbook, container, false);
        String tone = r.tone == null ? "" : r.tone;
        String dir = r.dir == null ? "" : r.dir;
        // An untoned "Deposit" credit never reached the wallet: its state comes from the title.
        if (tone.isEmpty() && "in".equals(dir) && r.title != null && r.title.startsWith("Deposit")) {
            String t = r.title.toLowerCase(Locale.ROOT);
            // An untoned "Deposit" credit becomes "pending" if its title mentions pending or
            // checked, and "fail" otherwise. This override stays local to the view; the duplicate
            // check in load() reads r.dir unchanged, and the credit total there leaves the row out.
            tone = t.contains("pending") || t.contains("checked") ? "pending" : "fail";
            dir = "none";
        }
        final boolean isFail = "fail".equals(tone);
        final boolean isPend = "pending".equals(tone);
        final boolean chg = r.charge > 0;
        TextView tvTitle = v.findViewById(R.id.pb_title);
        tvTitle.setText(r.title);
        tvTitle.setTextColor(isFail ? RED : INK);
        // Charged rows prefer the plain sub line.
        final String subText = chg && r.subPlain != null ? r.subPlain : (r.sub == null ? "" : r.sub);
        TextView tvSub = v.findViewById(R.id.pb_sub);
        tvSub.setText(subText);
        tvSub.setVisibility(subText.isEmpty() ? View.GONE : View.VISIBLE);
        if (isFail) tvSub.setTextColor(RED);
        TextView tvCharge = v.findViewById(R.id.pb_charge);
        if (chg) {
            tvCharge.setText(getString(R.string.charges_line, inr(r.charge), trimNum(r.chargePercent), inr(r.credited)));
            tvCharge.setVisibility(View.VISIBLE);
        } else tvCharge.setVisibility(View.GONE);
        // Debit / credit / balance columns only for money movements that are not duplicates.
        final boolean dbcr = !"none".equals(dir) && !dir.isEmpty() && !dup;
        TextView tvDebit = v.findViewById(R.id.pb_debit), tvCredit = v.findViewById(R.id.pb_credit);
        TextView tvBal = v.findViewById(R.id.pb_balance), amt = v.findViewById(R.id.pb_amount);
        if (dbcr) {
            tvDebit.setText("out".equals(dir) ? inr(r.amount) : "");
            tvCredit.setText("in".equals(dir) ? inr(r.amount) : "");
            tvBal.setText(inr(r.after));
            amt.setVisibility(View.GONE);
        } else {
            // Single amount line, coloured by status.
            tvDebit.setText(""); tvCredit.setText("");
            tvBal.setText("—"); tvBal.setTextColor(GREY);
            amt.setVisibility(View.VISIBLE);
            // A duplicate always reads "no change" in grey, whatever its tone.
            amt.setText(inr(r.amount) + "  ·  " + (dup ? getString(R.string.no_change)
                    : isFail ? getString(R.string.not_completed)
                    : isPend ? getString(R.string.pb_not_yet) : getString(R.string.no_change)));
            amt.setTextColor(dup ? GREY : isFail ? RED : isPend ? AMBER : GREY);
            // Row views are freshly inflated each time, so the strike-through flag never needs
            // clearing.
            if (isFail && !dup) amt.setPaintFlags(amt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // "at" is split at the first space into a date part and a time part.
        String at = r.at == null ? "" : r.at.trim();
        // After trim the space index is never 0. With no space, the whole string is the date and
        // the time stays blank.
        int sp = at.indexOf(' ');
        TextView tvDate = v.findViewById(R.id.pb_date), tvTime = v.findViewById(R.id.pb_time);
        tvDate.setText(StmtFmt.shortDate(sp > 0 ? at.substring(0, sp) : at));
        tvTime.setText(sp > 0 ? StmtFmt.time(at.substring(sp + 1)) : "");
        // Tapping a row expands / collapses title and sub.
        v.setOnClickListener(vv -> toggleMaxLines(tvTitle, tvSub));
        return v;
    }
    static void toggleMaxLines(TextView title, TextView sub) {
        // The title's state drives both views: if the title is collapsed, both expand; otherwise
        // both return to two lines.
        boolean open = title.getMaxLines() != Integer.MAX_VALUE;
        title.setMaxLines(open?Integer.MAX_VALUE:2); sub.setMaxLines(open?Integer.MAX_VALUE:2);
    }

    // Rupee amount, rounded to 2 decimals, Indian digit grouping.
    public static String inr(double v) { return "₹" + NumberFormat.getInstance(new Locale("en","IN")).format(Math.round(v*100)/100.0); }
    // Two decimals with trailing zeros (and a bare point) removed.
    public static String trimNum(double v) {
        // For example, 2.50 gives "2.5", 3.00 gives "3", and 0.00 gives "0".
        String s = String.format(Locale.US, "%.2f", v);
        if (s.contains(".")) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s.isEmpty() ? "0" : s;
    }

    // Pull-to-refresh: reset to page 0.
    @Override public void onRefresh() { load(false); }
}
