/*
 * Shows a user's winning statement rows as one continuous card list, optionally topped by a
 * spotlight card for the largest real win. setData scans the rows once to pick that win,
 * preferring this month's, and offset shifts every list row down by one whenever a spotlight
 * exists. Rows and spotlight both take their labels from parts, which splits a row's description,
 * type, clock and kind fields into market, type line and number. The spotlight's share button
 * fills an off-screen card from the same values and hands it to ShareCard; sample mode hides that
 * button and shows demo text.
 */
package com.zalvetec.sgonline.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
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

import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.ShareCard;
import com.zalvetec.sgonline.StmtFmt;

import java.util.ArrayList;
import java.util.List;

public class AdptWinns extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The spotlight type can only occur at position 0; every other position is a statement row.
     */
    private static final int TYPE_SPOT = 0;
    private static final int TYPE_ROW  = 1;

    private List<String[]> mData;
    private final Context ctx;
    private final LayoutInflater mInflater;
    /**
     * Colours are resolved once from the context here and reused on every bind.
     */
    private final int GREEN;
    private final int RED;
    private final int GREY;
    private final int GOLD;
    /** Highest real win (positive winning statement), shown as the spotlight card. */
    private String[] best;
    /**
     * True when best came from this month; picks the month or all-time label on the spotlight and
     * share card.
     */
    private boolean bestThisMonth;

    /** Demo mode — disables the Share action and flags the data as illustrative. */
    private boolean sample;

    /**
     * Pre-formatted fields parsed out of a raw statement row, shared by the list
     * rows, the spotlight card and the share card.
     */
    public static final class Parts {
        String market   = "";
        String typeLine = "";
        String number   = "";
    }

    public AdptWinns(Context ctx, List<String[]> data) {
        this.ctx = ctx;
        this.mInflater = LayoutInflater.from(ctx);
        this.GREEN = ctx.getColor(R.color.ds_money_in);
        this.RED = ctx.getColor(R.color.ds_money_out);
        this.GREY = ctx.getColor(R.color.ds_on_surface_muted);
        this.GOLD = ctx.getColor(R.color.ds_accent_text);
        setData(data);
    }

    private void setData(List<String[]> data) {
        // A null list becomes empty, giving zero items and no spotlight.
        this.mData = data == null ? new ArrayList<>() : data;
        best = null;
        bestThisMonth = false;
        // Spotlight = the largest real win.
        String[] anyBest = null;
        String[] monthBest = null;
        for (String[] row : this.mData) {
            String rev = rev(row);
            if ("revert".equals(rev) || "1".equals(rev)) continue; // reversed money isn't a win
            double amt = StmtFmt.amount(row[0]);
            if (amt <= 0) continue;                              // never spotlight a loss
            // Strict greater-than keeps the earlier row on a tie. Example: 500 from last month and
            // 200 this month give 200 with bestThisMonth true; with no win this month, 500 shows
            // with the all-time label.
            if (anyBest == null || amt > StmtFmt.amount(anyBest[0])) anyBest = row;
            if (StmtFmt.thisMonth(row[3]) && (monthBest == null || amt > StmtFmt.amount(monthBest[0]))) {
                monthBest = row;
            }
        }
        // Prefer this month's biggest win over the all-time one.
        if (monthBest != null) {
            best = monthBest;
            bestThisMonth = true;
        } else {
            best = anyBest;
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateData(List<String[]> data) {
        setData(data);
        // A full refresh is needed because a new list can add or drop the spotlight, shifting
        // every position by one.
        notifyDataSetChanged();
    }

    public void setSample(boolean sample) {
        this.sample = sample;
    }

    /**
     * 1 when a spotlight exists; then position 3 shows list row 2.
     */
    private int offset() {
        return best != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return mData.size() + offset();
    }

    @Override
    public int getItemViewType(int position) {
        return (best != null && position == 0) ? TYPE_SPOT : TYPE_ROW;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_SPOT) {
            return new SpotHolder(mInflater.inflate(R.layout.winning_spotlight, parent, false));
        }
        return new RowHolder(mInflater.inflate(R.layout.winning_row, parent, false));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SpotHolder) {
            bindSpot((SpotHolder) holder);
            return;
        }

        RowHolder h = (RowHolder) holder;
        int idx = position - offset();
        String[] row = mData.get(idx);
        Parts p = parts(row);
        // The reverse flag chooses the style: revert gives a minus sign, red and a hidden number;
        // 1 (suspended) keeps the plus sign but greys and strikes through the amount.
        String rev = rev(row);
        boolean reverted = "revert".equals(rev);
        boolean suspended = "1".equals(rev);

        h.market.setText(p.market);
        h.sub.setText(join2(p.typeLine,
                StmtFmt.shortDate(row[3]) + ", " + StmtFmt.time(row[4])));
        h.number.setText(p.number);
        h.number.setVisibility(p.number.isEmpty() || reverted ? View.GONE : View.VISIBLE);

        h.amount.setText((reverted ? "−" : "+") + StmtFmt.inr(row[0]));
        // Colour and the strike flag below are set on every bind, set or cleared, because holders
        // are recycled between rows.
        h.amount.setTextColor(reverted ? RED : suspended ? GREY : GREEN);
        // Strikethrough on suspended rows.
        h.amount.setPaintFlags(suspended
                ? h.amount.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
                : h.amount.getPaintFlags() & ~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);

        // The bet field is optional; rows with eight or fewer fields show no bet text.
        String bet = row.length > 8 ? safe(row[8]) : "";
        h.bet.setText(bet.isEmpty() ? "" : ctx.getString(R.string.wr_bet, StmtFmt.inr(bet)));

        // One status chip: the demo label in sample mode, the reverted label for
        // reverted or suspended rows, hidden otherwise.
        if (sample) {
            h.status.setVisibility(View.VISIBLE);
            h.status.setText(R.string.win_sample_chip);
            h.status.setTextColor(GREY);
            tint(h.status.getBackground(), 0xFFEEF0F4);
        } else if (reverted || suspended) {
            h.status.setVisibility(View.VISIBLE);
            h.status.setText(R.string.wr_reverted);
            h.status.setTextColor(reverted ? RED : GREY);
            tint(h.status.getBackground(), reverted ? 0xFFFDECEC : 0xFFEEF0F4);
        } else {
            h.status.setVisibility(View.GONE);
        }

        // Icon, tint and backdrop follow the same three states as the amount: reverted, suspended
        // or a plain win.
        h.icon.setImageResource(reverted ? R.drawable.ic_money_out : R.drawable.ic_trophy);
        h.icon.setColorFilter(reverted ? RED : suspended ? GREY : GOLD);
        tint(h.icon.getBackground(),
                reverted ? 0xFFFDECEC : suspended ? 0xFFEEF0F4 : 0xFFFFF3D6);

        // Continuous card via background swap + hidden divider — not elevation.
        boolean first = idx == 0;
        boolean last = idx == mData.size() - 1;
        // idx is the list index, so the spotlight does not count as first. A lone row gets the
        // single shape, others the top, bottom or middle one, and the last row hides its divider.
        h.root.setBackgroundResource(first && last ? R.drawable.bg_row_single
                : first ? R.drawable.bg_row_top
                : last ? R.drawable.bg_row_bottom
                : R.drawable.bg_row_mid);
        h.divider.setVisibility(last ? View.GONE : View.VISIBLE);
    }

    /* ===================== Spotlight ===================== */

    private void bindSpot(SpotHolder h) {
        // Only reached when best is non-null, since the spotlight view type exists only then.
        Parts p = parts(best);
        h.label.setText(bestThisMonth ? R.string.sp_month : R.string.sp_ever);
        String amount = StmtFmt.inr(best[0]);
        h.amount.setText(amount);
        String bet = best.length > 8 ? safe(best[8]) : "";
        // Joins market, type line plus number, and bet with middle dots, skipping empty parts;
        // market M, type line T, number 45 and no bet give "M  ·  T 45".
        h.detail.setText(join2(join2(p.market,
                ((p.typeLine.isEmpty() ? "" : p.typeLine)
                        + (p.number.isEmpty() ? "" : " " + p.number)).trim()),
                bet.isEmpty() ? "" : ctx.getString(R.string.wr_bet, StmtFmt.inr(bet))));

        // Sample mode replaces label and detail and returns before a share listener is attached.
        if (sample) {
            h.label.setText(R.string.win_sample_label);
            h.detail.setText(R.string.win_sample_note);
            h.share.setVisibility(View.GONE);
            return;
        }
        h.share.setVisibility(View.VISIBLE);
        // Copies best and its month flag into locals so a click shares what was bound, even if
        // updateData has replaced the fields since.
        String[] bestRow = best;
        boolean month = bestThisMonth;
        h.share.setOnClickListener(v -> shareWin(bestRow, p, amount, bet, month));
    }

    private void shareWin(String[] row, Parts p, String amount, String bet, boolean month) {
        // Inflated without a parent; the card is not added to the list but filled here and handed
        // to ShareCard.share.
        View card = mInflater.inflate(R.layout.share_card, null, false);
        ((TextView) card.findViewById(R.id.sc_tag)).setText(R.string.sc_tag_win);

        ImageView icon = card.findViewById(R.id.rc_icon);
        icon.setImageResource(R.drawable.ic_trophy);
        icon.setColorFilter(GOLD);
        tint(icon.getBackground(), 0xFFFFF3D6);

        TextView amt = card.findViewById(R.id.rc_amount);
        // amount is already formatted by StmtFmt.inr; only the plus sign is added.
        amt.setText("+" + amount);
        amt.setTextColor(GREEN);

        ((TextView) card.findViewById(R.id.rc_title)).setText(ctx.getString(R.string.k_winning) + "  ·  " + p.market);

        TextView status = card.findViewById(R.id.rc_status);
        status.setText(month ? R.string.sp_month : R.string.sp_ever);
        status.setTextColor(GOLD);
        tint(status.getBackground(), 0xFFFFF3D6);

        LinearLayout rows = card.findViewById(R.id.rc_rows);
        // Rows go in the order market, bet type, number, bet amount, time; the bet amount is blank
        // when the row has none.
        ShareCard.addRow(ctx, rows, ctx.getString(R.string.sc_market), p.market, false);
        ShareCard.addRow(ctx, rows, ctx.getString(R.string.sc_bet_type), p.typeLine, false);
        ShareCard.addRow(ctx, rows, ctx.getString(R.string.sc_number), p.number, false);
        ShareCard.addRow(ctx, rows, ctx.getString(R.string.sc_bet_amount),
                bet.isEmpty() ? "" : StmtFmt.inr(bet), false);
        ShareCard.addRow(ctx, rows, ctx.getString(R.string.rc_when),
                StmtFmt.date(row[3]) + ", " + StmtFmt.time(row[4]), false);

        // A single win has no stage breakdown.
        card.findViewById(R.id.rc_stages_label).setVisibility(View.GONE);
        card.findViewById(R.id.rc_stages).setVisibility(View.GONE);

        // Passes the card with an image file name, a share text built from amount and market, and
        // a second string.
        ShareCard.share(ctx, card, "northstar-win.png",
                ctx.getString(R.string.sp_share_text, amount, p.market),
                ctx.getString(R.string.sp_share));
    }

    /* ===================== helpers ===================== */

    private static Parts parts(String[] row) {
        // Fields 5, 6 and 7 are read directly, so a row needs at least eight entries; field 9 is
        // optional. An empty description falls back to Winning.
        Parts p = new Parts();
        String raw = safe(row[7]);
        if (raw.isEmpty()) raw = "Winning";
        String type = safe(row[6]);

        String place = "";
        String number = "";
        // A trailing parenthesised part becomes the number; open > 0 keeps a description that
        // starts with a parenthesis whole. Example: "Alpha - Beta (45)" gives number 45 and place
        // "Alpha - Beta".
        int open = raw.lastIndexOf('(');
        if (open > 0 && raw.endsWith(")")) {
            number = raw.substring(open + 1, raw.length() - 1).trim();
            place = raw.substring(0, open).trim();
        } else {
            place = raw;
        }

        // These types carry their number in the description; for any other type with no
        // parenthesised number, the type itself stands as the number.
        boolean pana = type.equalsIgnoreCase("Open") || type.equalsIgnoreCase("Close")
                || type.equalsIgnoreCase("Jodi") || type.equalsIgnoreCase("Open + Close");
        if (number.isEmpty() && !pana) number = type;

        String kind = row.length > 9 ? safe(row[9]) : "";
        String sub = "";
        String clock = safe(row[5]);

        // A " - " splits place in two: "Alpha - Beta" gives sub Alpha and place Beta.
        int dash = place.indexOf(" - ");
        if (dash > 0) {
            sub = place.substring(0, dash).trim();
            place = place.substring(dash + 3).trim();
        }

        // Drop a leading "Starline " (any case)
        String markets = place.regionMatches(true, 0, "Starline ", 0, 9)
                ? place.substring(9).trim()
                : place;

        // Market label priority: for the two named kinds, the kind plus its formatted time; else a
        // non-numeric clock field; else sub, falling back to markets. In the example above, with
        // an empty or numeric clock, market is Alpha.
        if ("Starline".equals(kind) || "Jackpot".equals(kind)) {
            String time = StmtFmt.time(clock);
            p.market = new StringBuilder(kind)
                    .append(time.isEmpty() ? "" : " " + time).toString();
        } else if (!clock.isEmpty() && !clock.matches("\\d+")) {
            p.market = clock;
        } else {
            p.market = sub.isEmpty() ? markets : sub;
        }

        // Appends the type for Open, Close and Open + Close, but not for Jodi or other types; Beta
        // with Open gives "Beta  ·  Open".
        p.typeLine = new StringBuilder(markets)
                .append(pana && !type.equalsIgnoreCase("Jodi") ? "  ·  " + type : "")
                .toString();
        p.number = number;
        return p;
    }

    /**
     * Joins two labels with a middle dot, dropping null or empty sides; join2("", "b") is "b" and
     * join2(null, null) is "".
     */
    private static String join2(String a, String b) {
        if (a == null || a.isEmpty()) return b == null ? "" : b;
        if (b == null || b.isEmpty()) return a;
        return a + "  ·  " + b;
    }

    private static void tint(Drawable d, int color) {
        // Recolour shape backgrounds only; mutate so the shared drawable stays untouched.
        if (d instanceof GradientDrawable) {
            ((GradientDrawable) d.mutate()).setColor(color);
        }
    }

    /** Reverse flag of a statement row, or empty when the row has none. */
    private static String rev(String[] row) {
        return row.length > 11 ? safe(row[11]) : "";
    }

    /**
     * Null becomes empty and other values are trimmed, so callers can test isEmpty without a null
     * check.
     */
    private static String safe(String v) {
        return v == null ? "" : v.trim();
    }

    /**
     * Views of the spotlight card, looked up once per inflated layout.
     */
    public static class SpotHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView amount;
        final TextView detail;
        final TextView share;

        public SpotHolder(@NonNull View v) {
            super(v);
            label = v.findViewById(R.id.sp_label);
            amount = v.findViewById(R.id.sp_amount);
            detail = v.findViewById(R.id.sp_detail);
            share = v.findViewById(R.id.sp_share);
        }
    }

    /**
     * Views of one statement row; root takes the position-based background and divider is hidden
     * on the last row.
     */
    public static class RowHolder extends RecyclerView.ViewHolder {
        final View root;
        final View divider;
        final ImageView icon;
        final TextView market;
        final TextView sub;
        final TextView number;
        final TextView amount;
        final TextView status;
        final TextView bet;

        public RowHolder(@NonNull View v) {
            super(v);
            root = v.findViewById(R.id.wr_root);
            divider = v.findViewById(R.id.wr_divider);
            icon = v.findViewById(R.id.wr_icon);
            market = v.findViewById(R.id.wr_market);
            sub = v.findViewById(R.id.wr_sub);
            number = v.findViewById(R.id.wr_number);
            amount = v.findViewById(R.id.wr_amount);
            status = v.findViewById(R.id.wr_status);
            bet = v.findViewById(R.id.wr_bet);
        }
    }
}
