/*
 * Turns incoming push payloads into in-app events and routes them on the main thread to whichever
 * tab listener is registered. fromPush classifies a push as a win, a result or a wallet event and
 * posts dispatch to the main looper. dispatch hands the event to a tab's listener, or lights that
 * tab's dot through MainNav when the tab has none. Tabs register and unregister themselves in a
 * concurrent map, one listener per tab. A saved set of market keys decides whether a result marks
 * My Bets.
 */
package com.zalvetec.sgonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvetec.sgonline.firebasedir.NotificationHelper;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LiveEvents {

    public static final String WALLET = "wallet";
    public static final String WIN    = "win";
    public static final String RESULTS = "results";

    /**
     * concernsPlayer compares the saved entries with marketKey output or with the two keys below,
     * so callers must store them in that form.
     */
    private static final String PREF_OPEN_BETS = "live_open_bet_markets_v1";
    /**
     * Single entries that stand for all starline or all jackpot events; concernsPlayer checks
     * these instead of the market name.
     */
    public static final String KEY_STARLINE = "#starline";
    public static final String KEY_JACKPOT  = "#jackpot";

    /**
     * Keyed by tab id with one listener per tab; registering again for the same tab replaces the
     * earlier listener.
     */
    private static final Map<Integer, Listener> visible = new ConcurrentHashMap<>();

    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Creation time of the latest result event, written by fromPush and read through
     * lastResultAt().
     */
    private static volatile long lastResultAt = 0L;

    public interface Listener { void onLiveEvent(Event e); }

    private LiveEvents() {}

    public static void register(int tab, Listener l) {
        visible.put(tab, l);
    }

    public static void unregister(int tab, Listener l) {
        // The two-argument remove drops the entry only while it still maps to this listener, so a
        // tab re-registered by a newer listener keeps that listener.
        if (l != null) visible.remove(tab, l);
    }

    /**
     * Returns true whenever a listener exists, even if it threw, so a failing listener still keeps
     * the dot off. Returns false only when the tab has no listener.
     */
    private static boolean deliver(int tab, Event e) {
        Listener l = visible.get(tab);
        if (l == null) return false;
        try { l.onLiveEvent(e); }
        catch (Exception x) { Log.w("SGPush", "live listener failed", x); }
        return true;
    }

    public static String marketKey(String market) {
        // Trims and upper-cases with Locale.ROOT, so " day one " and "Day One" both become "DAY
        // ONE"; null becomes "".
        return market == null ? "" : market.trim().toUpperCase(Locale.ROOT);
    }

    private static SharedPreferences prefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
    }

    public static void rememberOpenBets(Context c, Set<String> markets) {
        try {
            // Saves a copy of the given set and replaces the whole stored set each time; any
            // failure is dropped.
            prefs(c).edit().putStringSet(PREF_OPEN_BETS, new HashSet<>(markets)).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Returns false when nothing is saved or the preferences cannot be read. Starline and jackpot
     * events match only their special key, so a result for the market "Starline Morning" checks
     * "#starline" and never that market's own key.
     */
    public static boolean concernsPlayer(Context c, Event e) {
        Set<String> open;
        try { open = prefs(c).getStringSet(PREF_OPEN_BETS, null); }
        catch (Exception x) { return false; }
        if (open == null || open.isEmpty()) return false;

        if (e.isStarline()) return open.contains(KEY_STARLINE);
        if (e.isJackpot())  return open.contains(KEY_JACKPOT);
        return open.contains(marketKey(e.market));
    }

    /**
     * When the data has no non-blank market, the title is used instead. A personal win, as judged
     * by NotificationHelper, is checked first whatever the status. The statuses results, win, fall
     * or null become RESULTS events, wallet becomes a WALLET event, and any other status returns
     * without dispatching.
     */
    public static void fromPush(Context c, String status, String title, String body, Map<String, String> data) {
        try {
            String market = data == null ? null : data.get("market");
            if (market == null || market.trim().isEmpty()) market = title;
            String session = data == null ? null : data.get("session");

            Event e;
            if (NotificationHelper.isPersonalWin(title, body)) {
                e = new Event(WIN, title, body, null);
            } else if (RESULTS.equals(status) || WIN.equals(status) || "fall".equals(status) || status == null) {
                e = new Event(RESULTS, market, body, session);
                lastResultAt = e.at;
            } else if (WALLET.equals(status)) {
                e = new Event(WALLET, title, body, null);
            } else {
                return;
            }
            Context app = c.getApplicationContext();
            // Only the application context is captured by the posted task, and dispatch always
            // runs on the main thread.
            main.post(() -> dispatch(app, e));
        } catch (Exception x) {
            Log.w("SGPush", "live event failed", x);
        }
    }

    public static long lastResultAt() { return lastResultAt; }

    /**
     * Results go to the Home and Charts listeners; Home gets a dot when it has no listener, and
     * Charts never gets one. My Bets gets a dot only when it has no listener and the result
     * concerns a saved market. Wins notify My Bets and Wallet, wallet events notify only Wallet,
     * and each tab without a listener gets a dot.
     */
    static void dispatch(Context c, Event e) {
        switch (e.kind) {
            case RESULTS: {
                if (!deliver(MainNav.HOME,    e)) MainNav.setDot(MainNav.HOME,    true);
                deliver(MainNav.CHARTS, e);
                if (!deliver(MainNav.MY_BETS, e) && concernsPlayer(c, e)) {
                    MainNav.setDot(MainNav.MY_BETS, true);
                }
                break;
            }
            case WIN: {
                if (!deliver(MainNav.MY_BETS, e)) MainNav.setDot(MainNav.MY_BETS, true);
                if (!deliver(MainNav.WALLET,  e)) MainNav.setDot(MainNav.WALLET,  true);
                break;
            }
            case WALLET: {
                if (!deliver(MainNav.WALLET, e)) MainNav.setDot(MainNav.WALLET, true);
                break;
            }
        }
    }

    /**
     * Immutable; null strings become "" and every string is trimmed, so the match checks never see
     * null. `at` is the creation time in epoch milliseconds.
     */
    public static final class Event {
        public final String kind;
        public final String market;
        public final String value;
        public final String session;
        public final long   at;

        public Event(String kind, String market, String value, String session) {
            this.at      = System.currentTimeMillis();
            this.kind    = kind;
            this.market  = market  == null ? "" : market.trim();
            this.value   = value   == null ? "" : value.trim();
            this.session = session == null ? "" : session.trim();
        }

        /**
         * Case-insensitive substring test on either the market or the session; for example, the
         * session "Jackpot 2" counts.
         */
        public boolean isJackpot() {
            return market.toLowerCase(Locale.ROOT).contains("jackpot")
                    || session.toLowerCase(Locale.ROOT).contains("jackpot");
        }

        public boolean isStarline() {
            return market.toLowerCase(Locale.ROOT).contains("starline")
                    || session.toLowerCase(Locale.ROOT).contains("starline");
        }
    }
}
