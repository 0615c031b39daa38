/*
 * Shows a home-page header made of exactly one item, whose holder hosts a horizontal list of
 * markets whose next deadline falls within two hours. submit filters and sorts the rows, hands
 * them to the inner StripAdapter, and refreshes the header's count and label through the last
 * bound holder. tick then repaints only the countdowns of strip cards currently on screen. The
 * header and strip share one StripAdapter instance and the bound field, so submit and tick change
 * nothing visible until onBindViewHolder has run once. A tap on a card passes its Entry to the
 * OnPlay callback.
 */
package com.zalvetec.sgonline.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.MarketClock;
import com.zalvetec.sgonline.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The closing-soon strip block as ONE adapter item: the entries ride a
 * horizontal RecyclerView inside the header, so it scrolls with the page.
 *
 * It owns its own tick: one timestamp pushed to the strip's visible holders
 * only.
 */
public class HomeHeaderAdapter extends RecyclerView.Adapter<HomeHeaderAdapter.HeaderHolder> {

    /**
     * A single instance reused across header rebinds, so the strip's list is kept when the header
     * holder is bound again.
     */
    private final StripAdapter strip = new StripAdapter();
    private int marketCount = -1;   // -1 = still loading

    /** One strip entry: the raw row, the instant it closes, and which. */
    public static final class Entry {
        /**
         * Index 0 is the identity used for diffing and for id(); index 1 is the market name shown
         * on the card.
         */
        public final String[] row;
        public final long deadline;
        /**
         * True when nextDeadline flagged the deadline as an opening (cd[1] == 1); the card then
         * shows the open label instead of close.
         */
        public final boolean openSession;

        public Entry(String[] row, long deadline, boolean openSession) {
            this.row = row;
            this.deadline = deadline;
            this.openSession = openSession;
        }

        public String id() {
            return row[0];
        }
    }

    public interface OnPlay {
        void play(Entry entry);
    }

    private final OnPlay onPlay;

    public HomeHeaderAdapter(OnPlay onPlay) {
        this.onPlay = onPlay;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.item_home_header;
    }

    // ================= strip state =================

    /**
     * Compute and publish the strip. null = still loading. Returns the
     * strip entries.
     */
    public List<Entry> submit(List<String[]> all, long now) {
        // 2h horizon; rows without a next deadline are skipped.
        final long horizonMs = 2L * 60L * 60L * 1000L;
        List<Entry> next = new ArrayList<>();
        if (all != null) {
            for (String[] row : all) {
                // nextDeadline returns null for a row with no upcoming deadline. Otherwise index 0
                // is the deadline instant and index 1 flags an opening.
                long[] cd = MarketClock.nextDeadline(row, now);
                if (cd == null) continue;
                long until = cd[0] - now;
                // The horizon is 7,200,000 ms, so a deadline 90 minutes out (5,400,000 ms) is kept
                // and one at 2h01m is dropped. A negative until also passes.
                if (until <= horizonMs) {
                    next.add(new Entry(row, cd[0], cd[1] == 1));
                }
            }
        }
        // soonest first
        Collections.sort(next, HomeHeaderAdapter::compareDeadlines);
        // submitList diffs asynchronously, so the strip's own item count can still be the old one
        // here. That is why the block below is bound with next.size().
        strip.submitList(next);
        // A null input keeps -1, the loading marker, which bindBlock treats like zero and uses to
        // hide the all-markets label.
        marketCount = all == null ? -1 : all.size();
        // bound is null until the header is first bound. onBindViewHolder then catches up from
        // strip.getItemCount() and marketCount.
        if (bound != null) {
            bound.bindBlock(next.size(), marketCount);
        }
        return next;
    }

    private static int compareDeadlines(Entry a, Entry b) {
        return Long.compare(a.deadline, b.deadline);
    }

    /** Repaints the countdown of the visible strip holders. */
    public void tick(long now) {
        if (bound == null) return;
        RecyclerView rv = bound.list;
        // Only attached children are walked, so off-screen cards get their time when they are
        // bound. Holders of other types are skipped.
        for (int i = 0, n = rv.getChildCount(); i < n; i++) {
            RecyclerView.ViewHolder vh = rv.getChildViewHolder(rv.getChildAt(i));
            if (vh instanceof StripHolder) ((StripHolder) vh).paintTime(now);
        }
    }

    // ================= the holder =================

    private HeaderHolder bound;

    @Override
    public void onBindViewHolder(@NonNull HeaderHolder h, int position) {
        // Keeps the latest bound holder so submit and tick can reach it.
        bound = h;
        // The adapter is set only when it differs, so a rebind does not detach and recreate the
        // strip's cards.
        if (h.list.getAdapter() != strip) {
            h.list.setAdapter(strip);
        }
        h.bindBlock(strip.getItemCount(), marketCount);
    }

    @Override
    public HeaderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HeaderHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_home_header, parent, false));
    }

    public final class HeaderHolder extends RecyclerView.ViewHolder {
        final View block;
        final RecyclerView list;
        final TextView count;
        final TextView allLabel;

        public HeaderHolder(@NonNull View v) {
            super(v);
            block = v.findViewById(R.id.strip_block);
            list = v.findViewById(R.id.strip_list);
            count = v.findViewById(R.id.strip_count);
            allLabel = v.findViewById(R.id.all_markets_label);
            list.setLayoutManager(new LinearLayoutManager(v.getContext(),
                    RecyclerView.HORIZONTAL, false));
            list.setItemAnimator(null);   // time-only changes must not animate moves
        }

        public void bindBlock(int openCount, int total) {
            // The whole block is hidden when no entry falls within the horizon.
            block.setVisibility(openCount > 0 ? View.VISIBLE : View.GONE);

            Context c = itemView.getContext();
            count.setText(c.getResources().getQuantityString(
                    R.plurals.strip_count, openCount, openCount));
            // total is the number of rows submitted, or -1 while loading; both -1 and 0 hide the
            // label.
            allLabel.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
        }
    }

    // ================= one card of the strip =================

    public final class StripAdapter extends ListAdapter<Entry, StripHolder> {
        public StripAdapter() {
            super(new DiffUtil.ItemCallback<Entry>() {
                @Override
                public boolean areItemsTheSame(@NonNull Entry a, @NonNull Entry b) {
                    // Cards are matched by row[0], so a market whose deadline moves keeps the same
                    // card and is rebound rather than replaced.
                    return a.id().equals(b.id());
                }
                @Override
                public boolean areContentsTheSame(@NonNull Entry a, @NonNull Entry b) {
                    // Only the fields the card shows besides the countdown are compared. The
                    // ticking time is painted separately, so time passing never triggers a rebind.
                    return a.deadline == b.deadline
                            && a.openSession == b.openSession
                            && Objects.equals(a.row[1], b.row[1]);
                }
            });
        }

        @NonNull
        @Override
        public StripHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new StripHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_closing_soon, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull StripHolder h, int position) {
            h.bind(getItem(position));
        }
    }

    public final class StripHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView session;
        final TextView time;
        Entry entry;
        /**
         * The minute count last written to the content description; -1 forces the next paintTime
         * to write it.
         */
        int lastMinutes = -1;

        public StripHolder(@NonNull View v) {
            super(v);
            name = v.findViewById(R.id.cs_name);
            session = v.findViewById(R.id.cs_session);
            time = v.findViewById(R.id.cs_time);
            v.setOnClickListener(click -> {
                // entry is null before the first bind and onPlay may be null; in either case the
                // tap is ignored.
                if (entry != null && onPlay != null) onPlay.play(entry);
            });
        }

        public void bind(Entry e) {
            entry = e;
            lastMinutes = -1;   // first paint must announce
            name.getPaint().setFakeBoldText(true);
            name.setText(e.row[1]);
            session.setText(e.openSession ? R.string.open : R.string.close);
            // Paints the countdown at once instead of waiting for the next tick.
            paintTime(System.currentTimeMillis());
        }

        public void paintTime(long now) {
            if (entry == null) return;
            long until = entry.deadline - now;
            // The highlight threshold below is 15 * 60,000 = 900,000 ms, so a card with 10 minutes
            // left (600,000 ms) is painted in ds_st_soon.
            time.setText(MarketClock.countdown(until));
            Context c = itemView.getContext();
            // highlighted in the last 15 minutes
            time.setTextColor(c.getColor(until <= 15 * 60_000L
                    ? R.color.ds_st_soon : R.color.ds_on_surface));
            int minutes = MarketClock.minutesLeft(until);
            // The description is rewritten only when the minute count changes, so accessibility
            // services are not handed a new label on every tick.
            if (minutes != lastMinutes) {
                lastMinutes = minutes;
                itemView.setContentDescription(c.getString(
                        entry.openSession ? R.string.cd_strip_open : R.string.cd_strip_close,
                        entry.row[1],
                        c.getResources().getQuantityString(R.plurals.minutes, minutes, minutes)));
            }
        }
    }
}
