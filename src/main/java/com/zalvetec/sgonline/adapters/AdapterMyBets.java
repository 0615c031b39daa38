/*
 * Turns raw BidHistory records into immutable Bet values and shows them as cards through a
 * ListAdapter. Its DiffUtil callback matches rows by Bet.key and compares the displayed fields.
 * Bet.from classifies each record into a family, cleans the labels, and parses amounts and the
 * date and time once, so Holder.bind only formats. The nested Summary adapter holds at most one
 * header row and issues its own insert, remove or change notifications. flashWins animates winning
 * cards currently attached to the list, and the static helpers money, parseAmount, parseAt and str
 * serve both parsing and binding.
 */
package com.zalvetec.sgonline.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.Motion;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.api.response.BidHistory;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * "My bets" list: one card per bet, with a won / open / lost pill.
 *
 * <p>Rows arrive as {@link Bet}s built once in {@link Bet#from}, so date parsing is done
 * there rather than on every bind.
 */
public class AdapterMyBets extends ListAdapter<AdapterMyBets.Bet, AdapterMyBets.Holder> {

    /** Bet family keys, plus {@code ALL}. */
    public static final String ALL = "all";
    /**
     * Compared with equals against Bet.family, which Bet.from sets only to MAIN, STARLINE or
     * JACKPOT.
     */
    public static final String MAIN = "main";
    public static final String STARLINE = "starline";
    public static final String JACKPOT = "jackpot";

    /** One normalised bid row. */
    public static final class Bet {
        /**
         * Used by areItemsTheSame. The index prefix keeps two bets with the same date and time
         * apart, but a bet that moves to another position counts as a different item.
         */
        public final String key;        // index|dates|time
        public final String family;     // MAIN, STARLINE or JACKPOT
        public final String title;      // the draw name
        public final String type;       // game-type label
        public final String number;     // the selected number
        public final String result;     // lowercased result
        public final double amount;
        public final double winAmount;
        public final long at;           // epoch ms; 0 when the row carries no usable date
        /**
         * These raw fields are trimmed but unparsed; friendly shows them when at is 0, and winKey
         * builds on them.
         */
        public final String rawDates;
        public final String rawTime;
        public final String rawGame;

        public Bet(String key, String family, String title, String type, String number,
                   String result, double amount, double winAmount, long at,
                   String rawDates, String rawTime, String rawGame) {
            this.key = key;
            this.family = family;
            this.title = title;
            this.type = type;
            this.number = number;
            this.result = result;
            this.amount = amount;
            this.winAmount = winAmount;
            this.at = at;
            this.rawDates = rawDates;
            this.rawTime = rawTime;
            this.rawGame = rawGame;
        }

        /**
         * index is the row's position and is used only to build key. Every string goes through
         * str, so no field of the result is null and the DiffUtil equals calls cannot throw.
         */
        public static Bet from(int index, BidHistory b) {
            String gtype = str(b.getGtype());
            String gmid = str(b.getGmid());
            String gt = gtype.toLowerCase(Locale.ROOT);
            String gm = gmid.toLowerCase(Locale.ROOT);

            // Jackpot (and andar-bahar) is checked first, then starline; the rest is main.
            final String family;
            // Jackpot is tested first, so a gtype containing both "jackpot" and "starline" is
            // filed as JACKPOT. Starline may come from either gmid or gtype, but jackpot only from
            // gtype.
            if (gt.contains("jackpot") || gt.contains("andar-bahar")) {
                family = JACKPOT;
            } else if (gm.contains("starline") || gt.contains("starline")) {
                family = STARLINE;
            } else {
                family = MAIN;
            }

            // Strip trailing dashes and spaces from the game-type label.
            while (gtype.endsWith("-") || gtype.endsWith(" ")) {
                gtype = gtype.substring(0, gtype.length() - 1);
            }
            String type = gtype.replace(" - ", " · ");

            // Drop the "(Starline)" marker from starline titles.
            String title = STARLINE.equals(family) ? gmid.replace("(Starline)", "").trim() : gmid;

            // A null parse result becomes 0 in at, so a bad date never fails building the Bet.
            Date parsed = parseAt(b.getDates(), b.getGtime());

            // result is lowercased here so that isWin and isOpen can compare it with the lowercase
            // WON and LOST constants.
            return new Bet(index + "|" + str(b.getDates()) + "|" + str(b.getGtime()),
                    family, title, type, str(b.getGmselect()),
                    str(b.getResult()).toLowerCase(Locale.ROOT),
                    parseAmount(b.getAmount()), parseAmount(b.getWinamt()),
                    parsed == null ? 0L : parsed.getTime(),
                    str(b.getDates()), str(b.getGtime()), gmid);
        }

        /** A bet that is neither won nor lost is still open. */
        public boolean isOpen() {
            // Any result other than exactly won or lost counts as open, including an empty one.
            return !WON.equals(result) && !LOST.equals(result);
        }

        public boolean isWin() {
            return WON.equals(result);
        }

        /** Identity built from the bet's raw fields. */
        public String winKey() {
            // Unlike key, this carries no list index, so a bet keeps the same winKey when its
            // position changes. The doubles print in Java's default form, e.g. 500.0.
            return rawDates + "|" + rawTime + "|" + rawGame + "|" + number
                    + "|" + amount + "|" + winAmount;
        }
    }

    private static final String WON = "won";
    private static final String LOST = "lost";

    public AdapterMyBets() {
        super(new DiffUtil.ItemCallback<Bet>() {
            @Override
            public boolean areItemsTheSame(@NonNull Bet a, @NonNull Bet b) {
                // Equal keys mean the same row, so DiffUtil can report moves and changes instead
                // of replacing everything.
                return a.key.equals(b.key);
            }

            @Override
            public boolean areContentsTheSame(@NonNull Bet a, @NonNull Bet b) {
                // family, at and the raw fields are not compared. Raw dates and time already form
                // part of key, so a change there makes a new item rather than a content change.
                return a.number.equals(b.number)
                        && a.result.equals(b.result)
                        && a.winAmount == b.winAmount
                        && a.amount == b.amount
                        && a.title.equals(b.title)
                        && a.type.equals(b.type);
            }
        });
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_my_bet, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // getItem reads from the list last passed to submitList.
        holder.bind(getItem(position));
    }

    /** Single-row summary adapter, shown or hidden through {@link #set}. */
    public static final class Summary extends RecyclerView.Adapter<Summary.SummaryHolder> {

        /**
         * getItemCount derives either 0 or 1 rows from this flag.
         */
        private boolean show;
        private String label = "";
        private String bet = "";
        private String won = "";
        private String count = "";
        private String desc = "";   // content description for the row

        public void set(boolean visible, String label, String bet,
                        String won, String count, String desc) {
            // The old visibility picks the notify call: shown to shown changes row 0, shown to
            // hidden removes it, hidden to shown inserts it, and hidden to hidden notifies
            // nothing. Fields are assigned first so any rebind reads the new text.
            boolean wasShown = this.show;
            this.show = visible;
            this.label = label;
            this.bet = bet;
            this.won = won;
            this.count = count;
            this.desc = desc;
            if (wasShown && visible) notifyItemChanged(0);
            else if (wasShown) notifyItemRemoved(0);
            else if (visible) notifyItemInserted(0);
        }

        @Override
        public int getItemCount() {
            return show ? 1 : 0;
        }

        @NonNull
        @Override
        public SummaryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SummaryHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_my_bets_summary, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SummaryHolder holder, int position) {
            holder.label.setText(label);
            holder.bet.setText(bet);
            holder.won.setText(won);
            holder.count.setText(count);
            holder.itemView.setContentDescription(desc);
        }

        public static final class SummaryHolder extends RecyclerView.ViewHolder {
            final TextView label;
            final TextView bet;
            final TextView won;
            final TextView count;

            public SummaryHolder(@NonNull View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.mbs_bet_label);
                bet = itemView.findViewById(R.id.mbs_bet);
                won = itemView.findViewById(R.id.mbs_won);
                count = itemView.findViewById(R.id.mbs_count);
            }
        }
    }

    /** Briefly scales up each visible winning card. */
    public void flashWins(RecyclerView list) {
        if (!Motion.enabled(list.getContext())) return;
        // Only attached children are walked, so off-screen winning rows are not animated. Holders
        // of other types, such as Summary's, are skipped by the instanceof check.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder vh = list.getChildViewHolder(list.getChildAt(i));
            if (!(vh instanceof Holder)) continue;
            Bet bet = ((Holder) vh).bet;
            if (bet != null && bet.isWin()) {
                View card = vh.itemView;
                // Scales up to 1.03 over 180 ms, then resetWinScale brings the card back to 1 over
                // 260 ms.
                card.animate().scaleX(1.03f).scaleY(1.03f).setDuration(180)
                        .withEndAction(() -> resetWinScale(card))
                        .start();
            }
        }
    }

    static void resetWinScale(View card) {
        card.animate().scaleX(1f).scaleY(1f).setDuration(260).start();
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        /**
         * Set on every bind so flashWins can read the bet this holder shows; it is null until the
         * first bind.
         */
        Bet bet;

        final ImageView icon;
        final TextView title;
        final TextView type;
        final TextView pill;
        final TextView number;
        final TextView amount;
        final TextView winLabel;
        final TextView win;
        final TextView when;
        final View stats;

        public Holder(@NonNull View v) {
            super(v);
            icon = v.findViewById(R.id.mb_icon);
            title = v.findViewById(R.id.mb_title);
            type = v.findViewById(R.id.mb_type);
            pill = v.findViewById(R.id.mb_pill);
            number = v.findViewById(R.id.mb_number);
            amount = v.findViewById(R.id.mb_amount);
            winLabel = v.findViewById(R.id.mb_win_label);
            win = v.findViewById(R.id.mb_win);
            when = v.findViewById(R.id.mb_when);
            stats = v.findViewById(R.id.mb_stats);
        }

        /**
         * Sets every view on each call, because a holder may have shown a bet of a different
         * family or state before.
         */
        public void bind(Bet bet) {
            this.bet = bet;
            final Context ctx = itemView.getContext();
            boolean won = bet.isWin();
            boolean open = bet.isOpen();

            // Leading glyph and its tile colour by family; a win shows the trophy.
            int iconRes, tileColor;
            if (JACKPOT.equals(bet.family)) {
                iconRes = R.drawable.ic_jackpot;
                tileColor = 0xFFC9A227;
            } else if (STARLINE.equals(bet.family)) {
                iconRes = R.drawable.ic_starline;
                tileColor = 0xFF3D7BE0;
            } else {
                iconRes = R.drawable.ic_ticket;
                tileColor = 0xFF003484;
            }
            // A win overrides the family choice for both the icon and the tile colour.
            if (won) {
                iconRes = R.drawable.ic_trophy;
                tileColor = 0xFFC9A227;
            }

            icon.setImageResource(iconRes);
            // The else branch clears the filter so that a recycled holder does not keep the tint
            // from an earlier ticket or trophy.
            if (iconRes == R.drawable.ic_ticket || iconRes == R.drawable.ic_trophy) {
                icon.setColorFilter(tileColor);
            } else {
                // jackpot and starline icons keep their own colours
                icon.clearColorFilter();
            }
            // mutate gives this view its own background state, so the filter below does not spread
            // to other cards sharing the drawable. (tileColor & 0x00FFFFFF) keeps the RGB and
            // drops the alpha, and OR-ing with 0x26000000 sets the new alpha.
            icon.setBackground(icon.getBackground().mutate());
            // 0x26 alpha, about 15%
            icon.getBackground().setColorFilter(new PorterDuffColorFilter(
                    (tileColor & 0x00FFFFFF) | 0x26000000, PorterDuff.Mode.SRC_IN));

            // The localised family name serves both as the title prefix and as the fallback for an
            // empty type.
            String family = ctx.getString(JACKPOT.equals(bet.family) ? R.string.jackpot
                    : STARLINE.equals(bet.family) ? R.string.starline : R.string.main_games);
            title.getPaint().setFakeBoldText(true);
            // Non-main bets are prefixed with their family name.
            title.setText(MAIN.equals(bet.family) ? bet.title
                    : new StringBuilder().append(family).append(" · ").append(bet.title).toString());
            type.setText(bet.type.isEmpty() ? family : bet.type);

            number.setText(bet.number);
            amount.setText("₹" + money(bet.amount));

            // The card background and stats tint are set on every bind so recycled cards lose the
            // win styling.
            itemView.setBackgroundResource(won ? R.drawable.ds_card_win : R.drawable.ds_card);
            stats.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                    ctx.getColor(won ? R.color.ds_surface : R.color.ds_surface_variant)));

            // Won takes precedence over open. Lost shows a dash where the win amount would go.
            if (won) {
                pill(ctx, R.string.mb_pill_won, R.color.ds_win_gold, R.color.ds_surface);
                winLabel.setText(R.string.mb_won);
                win.setText("₹" + money(bet.winAmount));
                win.setTextColor(ctx.getColor(R.color.ds_win_gold));
            } else if (open) {
                pill(ctx, R.string.mb_pill_open, R.color.ds_st_running, R.color.ds_st_running_bg);
                winLabel.setText(R.string.mb_result);
                win.setText(R.string.mb_awaiting);
                win.setTextColor(ctx.getColor(R.color.ds_on_surface_variant));
            } else {
                pill(ctx, R.string.mb_pill_lost, R.color.ds_st_closed, R.color.ds_st_closed_bg);
                winLabel.setText(R.string.mb_won);
                win.setText("—");
                win.setTextColor(ctx.getColor(R.color.ds_on_surface_muted));
            }

            // Must be set before the content description below, which reads the text back from
            // when, title, type and pill.
            when.setText(friendly(ctx, bet));

            // One content description for the whole card.
            itemView.setContentDescription(ctx.getString(R.string.cd_bet_row, this.title.getText(),
                    this.type.getText(), bet.number, money(bet.amount),
                    this.pill.getText(),
                    won ? ctx.getString(R.string.cd_bet_won, money(bet.winAmount)) : "",
                    when.getText()));
        }

        private void pill(Context ctx, int text, int fg, int bg) {
            // text, fg and bg are resource ids, resolved here against the given context.
            pill.setText(text);
            pill.setTextColor(ctx.getColor(fg));
            pill.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ctx.getColor(bg)));
        }

        /** Today/yesterday phrasing, else day and month, followed by the time. */
        private static String friendly(Context ctx, Bet bet) {
            // A value of 0 or less means parseAt failed in Bet.from, so the trimmed raw date and
            // time are shown, joined by a space.
            if (bet.at <= 0) {
                return bet.rawDates + " " + bet.rawTime;
            }
            Calendar d = Calendar.getInstance();
            d.setTimeInMillis(bet.at);
            Calendar now = Calendar.getInstance();
            // Uses a 12-hour clock in Locale.US whatever the device locale, e.g. 3:05 PM.
            String time = new SimpleDateFormat("h:mm a", Locale.US).format(new Date(bet.at));
            if (same(d, now)) {
                return ctx.getString(R.string.today_at, time);
            }
            // now moves back one day and is compared again. Calendar.add carries across year ends,
            // so a bet from the last day of a year still counts as yesterday on the first day of
            // the next.
            now.add(Calendar.DAY_OF_YEAR, -1);
            if (same(d, now)) {
                return ctx.getString(R.string.yesterday_at, time);
            }
            // Older bets show the day of the month and the abbreviated month name with no year,
            // then the time.
            return new SimpleDateFormat("d MMM", Locale.US).format(new Date(bet.at)) + ", " + time;
        }

        private static boolean same(Calendar a, Calendar b) {
            // Both calendars use the default time zone, so days are compared in device local time.
            return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                    && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
        }
    }

    // ----- formatting helpers --------------------

    public static String money(double v) {
        // The en-IN locale gives Indian digit grouping, e.g. 150000 formats as 1,50,000.
        NumberFormat f = NumberFormat.getInstance(new Locale("en", "IN"));
        // Values within 0.005 of a whole number drop their decimals: 250.004 gives 250, while
        // 250.5 gives 250.50.
        boolean whole = Math.abs(v - Math.rint(v)) < 0.005;
        f.setMinimumFractionDigits(whole ? 0 : 2);
        f.setMaximumFractionDigits(whole ? 0 : 2);
        return f.format(v);
    }

    private static double parseAmount(String s) {
        try {
            // Commas are removed first, so "1,500" parses as 1500. Null, blank or otherwise
            // unparsable text yields 0.
            return Double.parseDouble(str(s).replace(",", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses {@code dates} plus {@code gtime} with a few time formats, falling back to the
     * date alone; null when nothing parses.
     */
    public static Date parseAt(String dates, String gtime) {
        String d = str(dates);
        String t = str(gtime);
        // Patterns are tried in order, 12-hour forms first, and the first that parses wins.
        // SimpleDateFormat is lenient by default and parse may stop before the end of the text, so
        // an earlier pattern can accept input shaped for a later one.
        for (String p : new String[]{"dd-MM-yyyy hh:mm:ss a", "dd-MM-yyyy hh:mm a",
                "dd-MM-yyyy HH:mm:ss"}) {
            try {
                Date out = new SimpleDateFormat(p, Locale.US).parse(d + " " + t);
                if (out != null) return out;
            } catch (Exception ignore) {
                // try next shape
            }
        }
        try {
            // Date-only fallback, e.g. for a blank gtime; the result is midnight of that day in
            // the default time zone.
            return new SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(d);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps null to an empty string and trims, so callers can chain string methods without null
     * checks.
     */
    private static String str(String s) {
        return s == null ? "" : s.trim();
    }
}
