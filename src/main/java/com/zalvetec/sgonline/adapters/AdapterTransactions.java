/*
 * Turns raw statement rows into a RecyclerView list; each row is a string array whose columns are
 * 0 amount, 1 balance before, 2 balance after with an optional "(status)", 3 date, 4 time, 5
 * reference, 6 type, 7 note, 8 details, 9 charges and 10 group id. group() merges rows of one
 * attempt, rebuild() flattens the groups into items (optionally with day-header strings) and
 * onBindViewHolder asks describe() for a Desc of every display string and colour. Tapping a row
 * hands that same Desc and group to the receipt sheet, its stage list and its share card.
 * updateData regroups, rebuilds and then notifies the whole list.
 */
package com.zalvetec.sgonline.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.ShareCard;
import com.zalvetec.sgonline.StmtFmt;
import com.zalvetec.sgonline.SupportChatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Customer statement: a flat list of day headers and transaction rows.
 *
 * <ol>
 *   <li><b>Amount</b> — colour-coded sign (green in / red out); failed
 *       attempts in grey with a strikethrough.
 *   <li><b>Title</b> — what happened ("Winning", "Withdrawal", "Deposit").
 *   <li><b>Sub line</b> — reference or details, with the time.
 *   <li><b>Status</b> — shown only when it says something: Pending /
 *       Declined.
 * </ol>
 *
 * Tapping a row opens a bottom-sheet receipt.
 */
public class AdapterTransactions extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids chosen in getItemViewType purely by whether an item is a header String or a
     * group list.
     */
    private static final int TYPE_DAY = 0;
    private static final int TYPE_ROW = 1;

    private final Context ctx;
    private final LayoutInflater mInflater;

    /**
     * Theme colours are resolved once in the constructor so binding never looks them up again;
     * GREY and AMBER double as the failed and pending colours.
     */
    private final int GREEN;


    private final int RED;
    private final int NAVY;
    private final int GREY;
    private final int AMBER;
    private final int GOLD;

    /** Groups of raw rows; each group renders as one row. */
    private List<List<String[]>> groups;

    /** Display items: day headers (String) interleaved with groups. */
    private final List<Object> items = new ArrayList<>();

    /**
     * The initial list is built without day headers; only the two-argument updateData turns
     * headers on.
     */
    public AdapterTransactions(Context context, List<String[]> rawRows) {
        this.ctx = context;
        mInflater = LayoutInflater.from(context);
        GREEN = context.getColor(R.color.ds_money_in);
        RED = context.getColor(R.color.ds_money_out);
        NAVY = context.getColor(R.color.ds_on_surface);
        GREY = context.getColor(R.color.ds_on_surface_muted);
        AMBER = context.getColor(R.color.ds_pending);
        GOLD = context.getColor(R.color.ds_accent_text);
        groups = group(rawRows);
        // Must run after groups is set, because rebuild walks groups to fill items.
        rebuild(false);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_DAY) {
            return new DayHolder(mInflater.inflate(R.layout.statement_day, parent, false));
        }
        return new RowHolder(mInflater.inflate(R.layout.statement_row, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // items holds only header Strings and List<String[]> groups, so a String test is enough to
        // pick the layout.
        return items.get(position) instanceof String ? TYPE_DAY : TYPE_ROW;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);

        // Header items carry the raw date column; StmtFmt.dayHeader turns it into the shown label.
        if (holder instanceof DayHolder) {
            ((DayHolder) holder).label.setText(StmtFmt.dayHeader(ctx, (String) item));
            return;
        }

        RowHolder h = (RowHolder) holder;
        @SuppressWarnings("unchecked")
        List<String[]> group = (List<String[]>) item;
        // The Desc is computed fresh on every bind from the group, so nothing about a row is
        // cached between binds.
        Desc d = describe(group);

        h.icon.setImageResource(d.icon);
        h.icon.setColorFilter(d.fg);
        // tint only recolours GradientDrawable backgrounds; any other background keeps its own
        // colour.
        tint(h.icon.getBackground(), d.bg);

        h.title.setText(d.title);
        h.sub.setText(d.sub);
        // A blank sub line is removed from layout rather than left as empty space.
        h.sub.setVisibility(d.sub.isEmpty() ? View.GONE : View.VISIBLE);

        h.amount.setText(d.amount);
        h.amount.setTextColor(d.amountColour);
        // Holders are recycled, so the strikethrough flag must be cleared as well as set;
        // otherwise a failed row's strike would leak onto a later successful one.
        h.amount.setPaintFlags(d.failed
                ? h.amount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                : h.amount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

        h.bal.setText(d.bal);

        // Status label only when it carries meaning (never the noise "Successful").
        if (d.status != null) {
            // Both branches set visibility for the same recycling reason: a reused holder may
            // still show a chip from a pending row.
            h.status.setVisibility(View.VISIBLE);
            h.status.setText(d.status);
            h.status.setTextColor(d.statusFg);
            tint(h.status.getBackground(), d.statusBg);
        } else {
            h.status.setVisibility(View.GONE);
        }

        // Card shape: the list collapses into one grouped card per day.
        boolean topOfDay = position == 0 || items.get(position - 1) instanceof String;
        // Example: header, row A, row B, header gives A the top shape and B the bottom shape; with
        // no headers at all (rebuild(false)) the whole list forms one card, first row top and last
        // row bottom.
        boolean bottomOfDay = position == items.size() - 1
                || items.get(position + 1) instanceof String;
        h.root.setBackgroundResource(topOfDay && bottomOfDay ? R.drawable.bg_row_single
                : topOfDay ? R.drawable.bg_row_top
                : bottomOfDay ? R.drawable.bg_row_bottom
                : R.drawable.bg_row_mid);
        // The divider is hidden on the last row of a card so it does not draw against the card's
        // rounded edge.
        h.divider.setVisibility(bottomOfDay ? View.GONE : View.VISIBLE);

        // The lambda captures this bind's group and Desc, so the receipt matches what the row
        // showed.
        h.root.setOnClickListener(v -> showReceipt(group, d));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateData(List<String[]> rawRows) {
        // Regrouping discards the previous groups entirely; the rebuilt list has no day headers.
        groups = group(rawRows);
        rebuild(false);
        notifyDataSetChanged();
    }

    /** Sorts by day with day headers; descending = newest first. */
    @SuppressLint("NotifyDataSetChanged")
    public void updateData(List<String[]> rawRows, boolean descending) {
        // Groups come out of group() in input order by first appearance.
        groups = group(rawRows);
        // Collections.sort is stable, so groups on the same day keep the order they had after this
        // reversal; with descending on, that order is the input order flipped.
        if (descending) Collections.reverse(groups);
        int dir = descending ? -1 : 1;
        // Only each group's first row is consulted: its date column is turned into a long day key
        // by StmtFmt.day and the key comparison is multiplied by dir, so -1 puts later days first.
        Collections.sort(groups, (a, b) -> dir * Long.compare(
                StmtFmt.day(safe(idx(a.get(0), 3))),
                StmtFmt.day(safe(idx(b.get(0), 3)))));
        // Headers are wanted here because the sort has made groups of one day adjacent.
        rebuild(true);
        notifyDataSetChanged();
    }

    // ──────────────────────────────────────────────
    //  PRESENTATION MODEL
    // ──────────────────────────────────────────────

    /**
     * Rebuild the flat display list. Day headers are inserted only when
     * {@code withDays}.
     */
    private void rebuild(boolean withDays) {
        // items is rebuilt from scratch each time; callers notify the adapter afterwards.
        items.clear();
        String lastDay = null;
        for (List<String[]> group : groups) {
            if (withDays) {
                // Every group has at least one row because group() only creates a list when it
                // adds a row to it, so get(0) is always valid.
                String day = safe(idx(group.get(0), 3));
                // A header is inserted whenever the raw date string changes from the previous
                // group's, so each run of equal dates gets one header; lastDay starts null so the
                // first group always gets one.
                if (!day.equals(lastDay)) {
                    items.add(day);
                    lastDay = day;
                }
            }
            items.add(group);
        }
    }

    /**
     * Merge rows that belong to one transaction attempt.
     * <p>
     * Rows with a group id merge by that id; others merge by reference,
     * amount, type, balances and date. Rows without a reference get no
     * group at all. One group = one row.
     */
    private static List<List<String[]>> group(List<String[]> rawRows) {

        List<List<String[]>> out = new ArrayList<>();
        // A null input yields an empty list and therefore an empty adapter.
        if (rawRows == null) return out;
        // LinkedHashMap is only a key-to-group lookup; output order comes from out, which receives
        // each group when its key is first seen.
        LinkedHashMap<String, List<String[]>> byId = new LinkedHashMap<>();
        for (String[] r : rawRows) {
            String ref = safe(idx(r, 5));
            String amount = safe(idx(r, 0));
            String type = safe(idx(r, 6));
            // A blank reference never merges: each such row becomes its own single-row group, even
            // if another row is identical.
            if (ref.isEmpty()) {
                List<String[]> g = new ArrayList<>();
                g.add(r);
                out.add(g);
                continue;
            }
            // A group id (index 10) merges every row of the attempt into a
            // single row; a blank id falls back to reference + amount + type
            // + balances + date.
            String grp = safe(idx(r, 10));
            // The "g" plus separator prefix keeps id-based keys in a separate form from the
            // composite keys built by join, which start with the reference.
            String key = grp.isEmpty()
                    ? join(ref, amount, type, safe(idx(r, 1)), safe(idx(r, 2)), safe(idx(r, 3)))
                    : "g\u001F" + grp;
            List<String[]> g = byId.get(key);
            if (g == null) {
                g = new ArrayList<>();
                byId.put(key, g);
                out.add(g);
            }
            g.add(r);
        }
        return out;
    }

    /**
     * U+001F (unit separator) follows every part, so ("ab","c") and ("a","bc") give different
     * keys.
     */
    private static String join(String... parts) {
        StringBuilder b = new StringBuilder();
        for (String p : parts) b.append(p).append('\u001F');
        return b.toString();
    }

    /**
     * A single declined or failed row marks the whole group failed.
     */
    private static boolean anyFailed(List<String[]> grp) {
        for (String[] r : grp) {
            // The status inside the balance column's parentheses wins; the note column is only the
            // fallback when that is empty.
            String st = statusOf(safe(idx(r, 2)));
            if (st.isEmpty()) st = safe(idx(r, 7));
            if (terminalBad(st)) return true;
        }
        return false;
    }

    /** The status word inside the balance column's "(…)". */
    private static String statusOf(String balCol) {
        // Example: "1,250.00 (Pending)" gives open 9 and close 17, returning "Pending"; a missing
        // ")" takes everything after "(", and no "(" returns empty.
        int open = balCol.indexOf('('), close = balCol.indexOf(')', open);
        if (open < 0) return "";
        return (close > open ? balCol.substring(open + 1, close) : balCol.substring(open + 1)).trim();
    }

    /**
     * "initiali" matches both spellings of initialised; "request" must be the whole word, so a
     * note like "withdraw request refunded" is not pending.
     */
    private static boolean isPendingWord(String s) {
        String l = s.toLowerCase(java.util.Locale.ROOT).trim();
        return l.contains("pending") || l.contains("initiali") || l.equals("request");
    }

    /**
     * Substring tests, so "approved", "Paid" and "credited" all count; "by admin" treats admin
     * entries as settled.
     */
    private static boolean terminalGood(String s) {
        String l = s.toLowerCase(java.util.Locale.ROOT);
        return l.contains("accept") || l.contains("paid") || l.contains("success")
                || l.contains("approv") || l.contains("added") || l.contains("credit")
                || l.contains("by admin");
    }

    /**
     * terminalBad is checked before terminalGood wherever both matter, so a word matching both
     * counts as bad.
     */
    private static boolean terminalBad(String s) {
        String l = s.toLowerCase(java.util.Locale.ROOT);
        return l.contains("fail") || l.contains("declin") || l.contains("reject")
                || l.contains("cancel") || l.contains("not completed");
    }

    /**
     * Fills a receipt view (bottom sheet or share card). The stage wire is
     * shown only for multi-row, pending or failed attempts.
     */
    void fillReceipt(View sheet, List<String[]> group, Desc d, boolean share) {
        // The same method fills two layouts, the on-screen sheet and the share card, so both must
        // contain every rc_ id used here.
        ImageView icon = sheet.findViewById(R.id.rc_icon);
        icon.setImageResource(d.icon);
        icon.setColorFilter(d.fg);
        tint(icon.getBackground(), d.bg);

        TextView amountL = sheet.findViewById(R.id.rc_amount);
        amountL.setText(d.amount);
        amountL.setTextColor(d.amountColour);

        ((TextView) sheet.findViewById(R.id.rc_title)).setText(d.title);

        TextView status = sheet.findViewById(R.id.rc_status);
        // Desc.status is null for successful attempts; the receipt still names the state, falling
        // back to a green "Successful" chip.
        status.setText(d.status != null ? d.status : ctx.getString(R.string.st_successful));
        status.setTextColor(d.status != null ? d.statusFg : GREEN);
        tint(status.getBackground(), d.status != null ? d.statusBg : 0xFFE8F6EE);

        LinearLayout rows = sheet.findViewById(R.id.rc_rows);
        // Rows are added in a fixed order; the share flag is passed only with the reference row,
        // true from the sheet and false from the share card.
        ShareCard.addRow(ctx, rows, ctx.getString(R.string.rc_details), d.details, false);
        ShareCard.addRow(ctx, rows, ctx.getString(R.string.rc_method), d.method, false);
        ShareCard.addRow(ctx, rows, ctx.getString(R.string.rc_reference), d.ref, share);
        ShareCard.addRow(ctx, rows, ctx.getString(R.string.rc_balance), d.balPair, false);
        ShareCard.addRow(ctx, rows, ctx.getString(R.string.rc_when), d.when, false);
        ShareCard.addRow(ctx, rows, ctx.getString(R.string.rc_charges), d.charge, false);

        LinearLayout stages = sheet.findViewById(R.id.rc_stages);
        // A lone, settled row has nothing to trace, so both the stage list and its label are
        // hidden.
        if (group.size() <= 1 && !d.pending && !d.failed) {
            stages.setVisibility(View.GONE);
            sheet.findViewById(R.id.rc_stages_label).setVisibility(View.GONE);
        } else {
            buildWire(stages, group);
        }
    }

    void showReceipt(List<String[]> group, Desc d) {
        BottomSheetDialog sheet = new BottomSheetDialog(ctx);
        // Inflated with no parent because the dialog becomes the view's parent in setContentView.
        View v = mInflater.inflate(R.layout.sheet_txn_receipt, null, false);

        fillReceipt(v, group, d, true);
        // The sheet is dismissed before the support chat starts, so returning from it lands on the
        // statement.
        v.findViewById(R.id.rc_help).setOnClickListener(x -> {
            sheet.dismiss();
            ctx.startActivity(new android.content.Intent(
                    ctx, SupportChatActivity.class));
        });
        v.findViewById(R.id.rc_share).setOnClickListener(x -> {
            // Plain-text summary sent alongside the image; the reference line is appended only
            // when there is one.
            String summary = ctx.getString(R.string.rc_receipt) + "\n"
                    + d.title + "\n" + d.amount + "\n" + d.when
                    + (d.ref.isEmpty() ? ""
                    : "\n" + ctx.getString(R.string.rc_reference) + ": " + d.ref);
            // A separate view is inflated and filled for the image so the on-screen sheet is not
            // altered; passing share=false changes how the reference row is added there.
            View card = mInflater.inflate(R.layout.share_card, null, false);
            ((TextView) card.findViewById(R.id.sc_tag)).setText(R.string.sc_tag_receipt);
            fillReceipt(card, group, d, false);
            ShareCard.share(ctx, card, "example-receipt.png",
                    summary, ctx.getString(R.string.rc_share));
        });

        sheet.setContentView(v);
        // Open fully expanded.
        sheet.getBehavior().setState(
                com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
        // Skipping the collapsed state means a drag down dismisses the sheet instead of parking it
        // half open.
        sheet.getBehavior().setSkipCollapsed(true);
        sheet.show();
    }

    /**
     * One stage per row: label, time, balance move (each distinct move shown
     * once) and a coloured dot; stages still open pulse.
     */
    private void buildWire(LinearLayout container, List<String[]> group) {
        // Clears earlier stage views so refilling the same container does not duplicate them.
        container.removeAllViews();
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        // First pass: does any row carry a settled word? That decides how the second pass treats
        // rows whose status is neither good, bad nor pending.
        boolean hasTerminal = false;
        for (String[] r : group) {
            String s = statusOf(safe(idx(r, 2)));
            if (s.isEmpty()) s = safe(idx(r, 7));
            if (terminalGood(s) || terminalBad(s)) {
                hasTerminal = true;
                break;
            }
        }
        for (int i = 0; i < group.size(); i++) {
            String[] r = group.get(i);
            View v = mInflater.inflate(R.layout.statement_stage, container, false);
            String bal = safe(idx(r, 2));
            String st = statusOf(bal);
            if (st.isEmpty()) st = safe(idx(r, 7));
            // A row with no status in either column is labelled "Recorded", which is not a pending
            // word and so is drawn as done.
            if (st.isEmpty()) st = "Recorded";
            boolean bad = terminalBad(st);
            boolean done = !bad && terminalGood(st);
            // Any settled stage marks the other stages done; only pending
            // words stay open.
            if (!bad && !done && hasTerminal) done = true;
            // Only pending words stay open, so an unrecognised label such as "Recorded" is shown
            // as done even when no row has settled.
            if (!bad && !done && !isPendingWord(st)) done = true;
            TextView lab = v.findViewById(R.id.stg_label);
            lab.setText(st.trim());
            lab.setTextColor(bad ? RED : done ? GREEN : NAVY);
            ((TextView) v.findViewById(R.id.stg_when)).setText(
                    StmtFmt.date(safe(idx(r, 3))) + "  ·  " + StmtFmt.time(safe(idx(r, 4))));

            TextView balL = v.findViewById(R.id.stg_bal);
            String a = numberOnly(safe(idx(r, 1)));
            String b = numberOnly(bal);
            String sig = a + "→" + b;
            // Unchanged balances are hidden, and seen suppresses repeats: two rows both moving
            // 500.00 → 300.00 show the move once, on the first row.
            if (!a.equals(b) && seen.add(sig)) {
                balL.setVisibility(View.VISIBLE);
                balL.setText("₹" + a + " → ₹" + b);
            } else {
                balL.setVisibility(View.GONE);
            }

            View dot = v.findViewById(R.id.stg_dot);
            View pulse = v.findViewById(R.id.stg_pulse);
            int dotColor = bad ? RED : done ? GREEN : AMBER;
            tint(dot.getBackground(), dotColor);

            // Only open stages pulse; bad and done stages hide the ring.
            boolean attnPulse = !bad && !done;
            // Any running animation on the ring is stopped before a new loop starts, so two loops
            // never run on one view.
            pulse.animate().cancel();
            if (attnPulse) {
                // Keeps AMBER's RGB and replaces its alpha with 0x55, giving a translucent ring.
                tint(pulse.getBackground(), (AMBER & 0x00FFFFFF) | 0x55000000);
                pulse.setVisibility(View.VISIBLE);
                pulse.setScaleX(0.55f);
                pulse.setScaleY(0.55f);
                pulse.setAlpha(0.9f);
                breathe(pulse);
            } else {
                pulse.setVisibility(View.INVISIBLE);
            }

            // The first stage has no connector above it and the last none below; a single stage
            // hides both.
            if (i == 0) v.findViewById(R.id.stg_wire_up).setVisibility(View.INVISIBLE);
            if (i == group.size() - 1) v.findViewById(R.id.stg_wire_down).setVisibility(View.INVISIBLE);
            container.addView(v);
        }
    }

    private static void breathe(View pulse) {
        // One 900 ms breath grows the ring to full size while fading it out; the end action starts
        // the next breath.
        pulse.animate().scaleX(1f).scaleY(1f).alpha(0f)
                .setDuration(900)
                .withEndAction(() -> breatheNow(pulse)).start();
    }

    /** Restarts the ring only while it's visible and attached. */
    static void breatheNow(View pulse) {
        // This check ends the loop: once the sheet closes and the view detaches, or the ring is
        // hidden, no further animation is queued.
        if (pulse.getVisibility() != View.VISIBLE || !pulse.isAttachedToWindow()) return;
        pulse.setScaleX(0.55f);
        pulse.setScaleY(0.55f);
        pulse.setAlpha(0.9f);
        breathe(pulse);
    }

    private Desc describe(List<String[]> group) {
        Desc d = new Desc();
        // Amount, type, reference, details, date and time come from the first row only; notes and
        // statuses are gathered from every row.
        String[] first = group.get(0);
        String amount = safe(idx(first, 0));
        String type = safe(idx(first, 6)).toLowerCase(java.util.Locale.ROOT);
        String ref = safe(idx(first, 5));
        String details = safe(idx(first, 8));
        StringBuilder join = new StringBuilder();
        // Each row's lowercased note is appended after a space, so keyword tests below match a
        // word in any row of the group.
        for (String[] r : group)
            join.append(' ').append(safe(idx(r, 7)).toLowerCase(java.util.Locale.ROOT));
        String notes = join.toString();
        String all = type + " " + notes;

        boolean credit = type.contains("credit");
        boolean debit = type.contains("debit");
        // Without an explicit type, the first row whose balance moved decides: before 100, after
        // 80 means debit. Rows whose balances are equal or unparsable read 0 and are skipped.
        if (!credit && !debit) {
            for (String[] r : group) {
                double b0 = money(idx(r, 1)), b1 = money(idx(r, 2));
                if (b1 > b0) { credit = true; break; }
                if (b1 < b0) { debit = true; break; }
            }
        }
        // A withdrawal with no type word and no balance movement still counts as money out.
        if (!credit && !debit && type.contains("withdraw")) debit = true;

        d.failed = anyFailed(group);
        boolean anySettled = false;
        boolean anyPendingWord = false;
        for (String[] r : group) {
            String s = statusOf(safe(idx(r, 2)));
            if (s.isEmpty()) s = safe(idx(r, 7));
            if (terminalGood(s) || terminalBad(s)) anySettled = true;
            if (isPendingWord(s)) anyPendingWord = true;
        }
        // Pending only when nothing has settled yet and some row says pending; failure always
        // overrides.
        d.pending = !d.failed && !anySettled && anyPendingWord;

        // Details split at the middle dot: the text before it becomes the secondary title part a,
        // the text after it becomes b.
        int sep = details.indexOf('\u00B7');
        String a = sep > 0 ? details.substring(0, sep).trim() : details;
        String b = sep > 0 ? details.substring(sep + 1).trim() : "";
        java.util.regex.Matcher tm = java.util.regex.Pattern
                .compile("(?i)\\b\\d{1,2}:\\d{2}(:\\d{2})?\\s*[ap]m\\b").matcher(a);
        // Only the first clock time in a such as "3:05 pm" is reformatted through StmtFmt.time;
        // the surrounding text stays.
        if (tm.find()) a = a.substring(0, tm.start()) + StmtFmt.time(tm.group()) + a.substring(tm.end());

        int title;
        String sub;
        String timeLbl = StmtFmt.time(safe(idx(first, 4)));
        String method = "";

        // Order matters: "winning reverted" contains "winning", so it must be tested first, and
        // earlier branches take priority over the withdrawal and deposit checks.
        if (notes.contains("winning reverted")) {
            title = R.string.k_win_reverted; sub = join2(b, timeLbl);
        } else if (notes.contains("winning")) {
            title = R.string.k_winning; sub = join2(b, timeLbl);
        } else if (notes.contains("bonus")) {
            title = R.string.k_bonus; sub = timeLbl; a = ref;
        } else if (notes.contains("payment charges")) {
            // Notes are lowercased, so between uppercases the bracket text: "payment charges
            // (gst)" gives "GST" as the title suffix.
            title = R.string.k_charges; a = between(notes, '(', ')'); sub = timeLbl;
        } else if (notes.contains("withdraw request refunded")) {
            title = R.string.k_wd_refund; sub = join2(ref, timeLbl); a = "";
        } else if (notes.contains("refunded against game")) {
            title = R.string.k_refund; sub = join2(b, timeLbl);
        } else if (type.contains("withdraw")) {
            title = R.string.k_withdrawal; a = ctx.getString(d.failed ? R.string.st_declined
                    : d.pending ? R.string.st_pending : R.string.st_approved);
            sub = join2(ref, timeLbl);
        } else if (notes.contains("adjustment")) {
            title = R.string.k_adjust; sub = join2(ref, timeLbl); a = "";
        } else if (!(method = methodOf(all)).isEmpty()
                || all.contains("pending for approval")
                || notes.trim().equals("request")) {
            title = R.string.k_deposit; a = method;
            sub = join2(ref, timeLbl);
        } else if (all.contains("by admin")) {
            title = credit ? R.string.k_admin_add : R.string.k_admin_cut; sub = timeLbl; a = "";
        } else {
            // With no direction known, the row is treated as money in.
            title = credit || !debit ? R.string.k_money_in : R.string.k_money_out;
            sub = join2(ref, timeLbl); a = "";
        }

        // The title suffix, if any, follows a padded middle dot; an empty a leaves the bare kind
        // label.
        d.title = ctx.getString(title) + (a.isEmpty() ? "" : "  ·  " + a);
        d.sub = sub;
        d.method = methodOf(all);
        d.details = details;
        d.ref = ref;

        // A failed attempt gets no sign at all; "−" is the Unicode minus sign, not a hyphen.
        d.amount = (d.failed ? "" : (debit && !credit ? "−" : "+")) + StmtFmt.inr(amount);
        d.amountColour = d.failed ? GREY : (debit && !credit ? RED : GREEN);

        String fromB = "", toB = "";
        // The last row in the group whose balance actually moved supplies both ends of the balance
        // pair.
        for (String[] r : group) {
            String fb = numberOnly(safe(idx(r, 1)));
            String tb = numberOnly(safe(idx(r, 2)));
            if (!fb.equals(tb)) { fromB = fb; toB = tb; }
        }
        // If no row moved, the shown balance falls back to the last row's after-balance and
        // balPair stays empty, hiding that receipt line.
        if (toB.isEmpty()) toB = numberOnly(safe(idx(group.get(group.size() - 1), 2)));
        d.bal = toB.isEmpty() ? "" : "Bal " + StmtFmt.inr(toB);
        d.balPair = fromB.isEmpty() ? "" : StmtFmt.inr(fromB) + "  →  " + StmtFmt.inr(toB);
        d.when = StmtFmt.date(safe(idx(first, 3))) + ", " + timeLbl;
        String charges = "";
        // Takes the first non-blank charges column across the group's rows.
        for (String[] r : group) { charges = safe(idx(r, 9)); if (!charges.isEmpty()) break; }
        d.charge = charges;

        if (title == R.string.k_winning) {
            // Winning is checked before failed, so even a failed winning keeps the trophy icon.
            d.icon = R.drawable.ic_trophy; d.fg = GOLD; d.bg = 0xFFFFF3D6;
        } else if (d.failed) {
            d.icon = credit || !debit ? R.drawable.ic_money_in : R.drawable.ic_money_out;
            d.fg = GREY; d.bg = 0xFFEEF0F4;
        } else if (title == R.string.k_bonus) {
            d.icon = R.drawable.ic_gift; d.fg = 0xFF7A4FC0; d.bg = 0xFFF0E9FA;
        } else if (title == R.string.k_charges || title == R.string.k_adjust) {
            d.icon = R.drawable.ic_percent; d.fg = debit && !credit ? RED : GREY;
            d.bg = debit && !credit ? 0xFFFDECEC : 0xFFEEF0F4;
        } else if (debit && !credit) {
            d.icon = R.drawable.ic_money_out; d.fg = RED; d.bg = 0xFFFDECEC;
        } else {
            d.icon = R.drawable.ic_money_in; d.fg = GREEN; d.bg = 0xFFE8F6EE;
        }

        // Status chip: only meaningful states; successful = quiet by default.
        d.status = d.failed ? ctx.getString(R.string.st_declined)
                : d.pending ? ctx.getString(R.string.st_pending) : null;
        // Chip colours are set even when status is null; the binder ignores them then, and the
        // receipt uses its green fallback.
        d.statusFg = d.failed ? RED : AMBER;
        d.statusBg = d.failed ? 0xFFFDECEC : 0xFFFFF3D6;

        return d;
    }

    private static String methodOf(String allLower) {
        // Input is expected lowercased; both "phonepe" and "phonpe" map to one label, and "gupi"
        // is tested before the broader "upi".
        if (allLower.contains("phonepe") || allLower.contains("phonpe")) return "PhonePe";
        if (allLower.contains("gpay")) return "GPay";
        if (allLower.contains("paytm")) return "Paytm";
        if (allLower.contains("gupi") || allLower.contains("upi")) return "UPI";
        return "";
    }

    private static double money(String s) {
        try {
            // Example: "1,250.00 (Paid)" becomes "1,250.00" then 1250.0; any parse failure returns
            // 0.
            return Double.parseDouble(numberOnly(safe(s)).replace(",", ""));
        } catch (RuntimeException e) {
            return 0d;
        }
    }

    private static String numberOnly(String s) {
        int p = s.indexOf('(');
        // Drops a trailing "(status)" so only the amount part remains; text without "(" passes
        // through unchanged.
        return p < 0 ? s : s.substring(0, p).trim();
    }

    private static String join2(String a, String b) {
        // Either side may be blank or null; the separator appears only when both are present.
        if (a == null || a.isEmpty()) return b == null ? "" : b;
        if (b == null || b.isEmpty()) return a;
        return a + "  ·  " + b;
    }

    private static String between(String s, char open, char close) {
        int a = s.indexOf(open);
        int b = s.indexOf(close, a + 1);
        // Returns empty when either bracket is missing or the close comes right after the open.
        return a < 0 || b <= a ? "" : s.substring(a + 1, b).trim().toUpperCase(java.util.Locale.ROOT);
    }

    private static void tint(Drawable d, int c) {
        if (d instanceof GradientDrawable)
            ((GradientDrawable) d.mutate()).setColor(c);
    }

    private static String safe(String s) {
        // Null becomes empty and surrounding spaces are removed, so callers can use isEmpty() and
        // equals() directly.
        return s == null ? "" : s.trim();
    }

    private static String idx(String[] row, int i) {
        // Short or null rows read as empty strings instead of throwing, so every column lookup
        // above tolerates missing trailing columns.
        return row == null || row.length <= i ? "" : row[i];
    }

    /** Model with all display strings pre-rendered for binder and sheet. */
    public static final class Desc {
        /**
         * Fields are package-private and only describe() writes them.
         */
        String title, sub, bal, balPair, ref, details, method, when, amount, status, charge;
        int icon, fg, bg, amountColour, statusFg, statusBg;
        boolean failed, pending;
    }

    // ──────────────────────────────────────────────
    //  HOLDERS
    // ──────────────────────────────────────────────

    public static class RowHolder extends RecyclerView.ViewHolder {
        /**
         * Child views are looked up once per holder and reused for every bind.
         */
        final View root, divider;
        final ImageView icon;
        final TextView title, sub, amount, status, bal;

        public RowHolder(@NonNull View v) {
            super(v);
            root = v.findViewById(R.id.row_root);
            divider = v.findViewById(R.id.row_divider);
            icon = v.findViewById(R.id.row_icon);
            title = v.findViewById(R.id.row_title);
            sub = v.findViewById(R.id.row_sub);
            amount = v.findViewById(R.id.row_amount);
            status = v.findViewById(R.id.row_status);
            bal = v.findViewById(R.id.row_bal);
        }
    }

    public static class DayHolder extends RecyclerView.ViewHolder {
        final TextView label;

        public DayHolder(@NonNull View v) {
            super(v);
            label = v.findViewById(R.id.day_label);
        }
    }
}
