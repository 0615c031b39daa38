package com.zalvetec.sgonline;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.zalvetec.sgonline.api.response.KgGames;

import androidx.core.content.ContextCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * A small strip counting down to the next betting deadline: a fixed slot time when the caller
 * gives one, else the market's open or close time taken from the cached game list.
 *
 * <p>The strip stays {@code GONE} until there is a deadline to show.
 */
public final class BetClock {

    private final TextView strip;
    private final Session session;
    /**
     * Written on the background loader thread and read by paint() on the main thread.
     */
    private volatile String open;
    private volatile String close;
    /** A deadline the caller already knows; it wins over the market's open/close times. */
    private final String slotTime;

    public BetClock(TextView strip, Session session, String market, String slotTime) {
        this.strip = strip;
        this.session = session;
        // A blank slot time becomes null, so the market's open and close times are used instead.
        this.slotTime = slotTime == null || slotTime.trim().isEmpty() ? null : slotTime.trim();
        strip.setVisibility(View.GONE);              // nothing to show until paint() has a deadline
        if (this.slotTime == null && market != null) {
            loadTimes(market);
        }
    }

    // Reads the cached game list off the main thread.
    private void loadTimes(String market) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                strip.getContext().getApplicationContext());
        new Thread(() -> applyCachedTimes(sp, market), "sg-bet-clock").start();
    }

    void applyCachedTimes(SharedPreferences sp, String market) {
        try {
            String raw = sp.getString("cache_kg_games_v1", "");
            // An empty cache or a null parse returns without posting a repaint. A parse exception
            // or an unmatched id still reaches the post below.
            if (raw.isEmpty()) {
                return;
            }
            KgGames[] list = new Gson().fromJson(raw, TypeToken.get(KgGames[].class));
            if (list == null) {
                return;
            }
            for (KgGames game : list) {
                if (game != null && market.equals(game.getId())) {
                    open = game.getGotym();
                    close = game.getGctym();
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        main.post(this::paint);                             // repaint on the main thread with the loaded times
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean running;
    private int painted = -1;                           // last applied urgency tier, so recolour only on a crossing

    public interface Session { boolean open(); }

    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Covers a tick that was already dequeued when stop() ran.
            if (!running) return;
            paint();
            long now = System.currentTimeMillis();
            // Example: now % 1000 = 300 gives a 705 ms delay, so the tick fires 5 ms into the next
            // second and the displayed second has already rolled over.
            main.postDelayed(this, 1005 - now % 1000);          // land just past the next second boundary
        }
    };

    void paint() {
        long now = System.currentTimeMillis();
        // A pinned slot time needs no session-state query.
        boolean isOpen = slotTime == null && session.open();
        String time = slotTime != null ? slotTime : (isOpen ? open : close);
        long deadline = MarketClock.today(time, now);
        if (deadline < 0) {                                 // no time for this state, so nothing shown
            strip.setVisibility(View.GONE);
            return;
        }
        long left = deadline - now;
        // Three tiers: 0 = plenty of time, 1 = urgent, 2 = over.
        int urgency = left <= 0 ? 2 : (left <= URGENT_MS ? 1 : 0);
        if (urgency == 2) {
            strip.setText(R.string.bet_clock_over);       // countdown has hit zero
        } else {
            int prompt = slotTime != null ? R.string.bet_clock_slot
                    : (isOpen ? R.string.bet_clock_open : R.string.bet_clock_close);
            strip.setText(strip.getContext().getString(prompt, MarketClock.countdown(left)));
        }
        // painted starts at -1, so the first paint always sets the colours.
        if (urgency != painted) {
            painted = urgency;
            int fg = urgency == 0 ? R.color.ds_st_running : R.color.ds_error;
            int bg = urgency == 0 ? R.color.ds_st_running_bg : R.color.ds_st_soon_bg;
            strip.setTextColor(ContextCompat.getColor(strip.getContext(), fg));
            strip.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(strip.getContext(), bg)));
        }
        strip.setVisibility(View.VISIBLE);
    }

    public void start() {
        // Repeated calls do nothing, so only one tick loop runs at a time.
        if (running) return;
        running = true;
        main.post(tick);
    }

    public void stop() {
        running = false;
        main.removeCallbacks(tick);
    }

    /** Under this many ms left the strip is error-tinted. */
    static final long URGENT_MS = 5 * 60_000L;
}
