package com.zalvetec.sgonline.widget;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvetec.sgonline.MarketClock;
import com.zalvetec.sgonline.PermissionsCache;
import com.zalvetec.sgonline.SplashActivity;
import com.zalvetec.sgonline.api.files.Bases;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.Games;
import com.zalvetec.sgonline.api.response.KgGames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Compute-and-cache backbone of the "Latest Results" widget. The worker fetches once,
 * {@link #compute}s the shown lines, {@link #save}s them; widget renders read these cached lines.
 *
 * <p>Entitlement is honoured through {@link PermissionsCache}.</p>
 */
public final class WidgetResults {

    /** Up to four market rows. */
    public static final int MAX_MAIN = 4;

    /** One shown result line: a market name (or starline time) and its declared result. */
    public static final class Line {
        public final String name;
        public final String value;
        public Line(String name, String value) { this.name = name; this.value = value; }
    }

    /**
     * When built by compute(), holds at most MAX_MAIN lines, newest first. load() restores
     * whatever was saved.
     */
    public final List<Line> main = new ArrayList<>();
    @Nullable public Line starline;
    /** Wall-clock ms of the last successful fetch, 0 if never. */
    public long fetchedAt;
    /** The last attempt failed (network/API), whatever is cached is stale. */
    public boolean lastFailed;

    /**
     * Latest-first: markets are ordered by their decisive time today, newest first; ties keep
     * market-list order (the sort is stable). The top {@link #MAX_MAIN} eligible markets form
     * the main list.
     *
     * @param kgGames   latest KG games
     * @param starGames latest starline games, may be null
     * @param nowMs     wall clock
     */
    public static WidgetResults compute(@NonNull List<KgGames> kgGames,
                                        @Nullable List<Games> starGames, long nowMs) {
        WidgetResults out = new WidgetResults();
        // Sorting these index pairs, not the lines, lets the stable sort keep market-list order on
        // ties. The index recovers the Line afterwards.
        List<long[]> eligible = new ArrayList<>();   // { todayDay, listIndex }
        List<Line> lines = new ArrayList<>();

        for (KgGames g : kgGames) {
            // Entries without an id, or whose market the cached permissions deny, never reach the
            // widget.
            if (g == null || g.getId() == null) continue;
            if (!PermissionsCache.marketAllowed(g.getId())) continue;
            String opan = trimOrEmpty(g.getOpan());
            String odigi = trimOrEmpty(g.getOdigi());
            String cdigi = trimOrEmpty(g.getCdigi());
            String cpan = trimOrEmpty(g.getCpan());

            // Only markets whose open result is declared
            if (!declared(opan)) continue;

            // With a declared close (panna and digit) show open-jodi-close and key off the close
            // time; otherwise show the open half and key off the open time.
            boolean closeDeclared = declared(cpan) && declared(cdigi);
            // E.g. opan "123", odigi "6", cdigi "7" and cpan "458" give "123-67-458". With the
            // close undeclared, the result is "123-6".
            String result = closeDeclared ? opan + "-" + odigi + cdigi + "-" + cpan : opan + "-" + odigi;
            long day = MarketClock.today(closeDeclared ? g.getGctym() : g.getGotym(), nowMs);
            // A negative value from MarketClock is clamped to 0, ranking that market last, tied
            // with any other at 0.
            if (day < 0) day = 0;

            // Markets without a display name are skipped.
            String market = trimOrEmpty(g.displayName());
            if (market.isEmpty()) continue;
            // The index is taken before the add, so it equals the new line's position in lines.
            eligible.add(new long[]{day, lines.size()});
            lines.add(new Line(market, result));
        }

        // Descending by day. Collections.sort is stable, so days {5, 9, 5} order as the 9, then
        // the first 5, then the second 5.
        Collections.sort(eligible, (a, b) -> Long.compare(b[0], a[0]));   // today newest; site order ties
        for (int i = 0; i < eligible.size() && out.main.size() < MAX_MAIN; i++) {
            out.main.add(lines.get((int) eligible.get(i)[1]));
        }

        // Starline keeps its own single line, only if a decided draw carries a game name
        if (starGames != null && PermissionsCache.navAllowed("starline")) {
            // The declared draw with the latest time wins.
            long bestDay = -1;
            for (Games s : starGames) {
                if (s == null) continue;
                String result = trimOrEmpty(s.getGmnm());
                if (!declared(result)) continue;
                long day = MarketClock.today(s.getGtym(), nowMs);
                // The comparison is strict, so a later-listed draw with an equal time does not
                // replace the first. bestDay starts at -1, so a draw at 0 can win but a negative
                // one never does.
                if (day > bestDay) {
                    bestDay = day;
                    // The line's name is the draw time in upper case, e.g. "10:00 am" becomes
                    // "10:00 AM"; its value is the result (gmnm).
                    out.starline = new Line(trimOrEmpty(s.getGtym()).toUpperCase(Locale.ROOT), result);
                }
            }
        }
        return out;
    }

    /** A declared column holds real digits; API placeholders are only asterisks. */
    private static boolean declared(String s) {
        // E.g. "***" and "" are undeclared, while "1**" is declared. Callers pass trimmed text.
        if (s == null || s.isEmpty()) return false;
        for (int j = 0; j < s.length(); j++) if (s.charAt(j) != '*') return true;
        return false;
    }

    /** Persist to the widget's prefs and clear the failed flag. */
    public void save(Context context) {
        try {
            JSONObject o = new JSONObject();
            JSONArray arr = new JSONArray();
            for (Line l : main) arr.put(new JSONObject().put("n", l.name).put("v", l.value));
            o.put("main", arr);
            if (starline != null) o.put("star", new JSONObject()
                    .put("n", starline.name).put("v", starline.value));
            // The caller must set fetchedAt before saving; refresh() does this. apply() writes
            // asynchronously. Any exception leaves the previous cache and flags as they were.
            prefs(context).edit().putString(K_JSON, o.toString())
                    .putLong(K_AT, fetchedAt).putBoolean(K_FAILED, false).apply();
        } catch (Exception e) {
            android.util.Log.w("SGWidget", "save failed", e);
        }
    }

    /** Read the cached results from local prefs; empty if nothing is cached. */
    public static WidgetResults load(Context context) {
        WidgetResults out = new WidgetResults();
        SharedPreferences p = prefs(context);
        // These are read outside the try, so a corrupt JSON cache still reports the fetch time and
        // the failure flag.
        out.fetchedAt = p.getLong(K_AT, 0);
        out.lastFailed = p.getBoolean(K_FAILED, false);
        try {
            String json = p.getString(K_JSON, null);
            if (json == null) return out;
            JSONObject o = new JSONObject(json);
            JSONArray arr = o.optJSONArray("main");
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject l = arr.getJSONObject(i);
                out.main.add(new Line(l.optString("n"), l.optString("v")));
            }
            JSONObject s = o.optJSONObject("star");
            if (s != null) out.starline = new Line(s.optString("n"), s.optString("v"));
        } catch (Exception ignored) {
            // corrupt cache: behave as "nothing cached"
        }
        return out;
    }

    /**
     * Attempt a network refresh. Returns true on success (cache updated). Never throws: a
     * failure marks the cached data stale so the widget shows "retrying" instead of going blank.
     */
    public static boolean refresh(Context context) {
        Context appContext = context.getApplicationContext();
        try {
            // Make sure the API base and permission cache are initialised before fetching.
            if (!UrlFile.isBuilt()) SplashActivity.apiBase = Bases.current(appContext);
            PermissionsCache.init(appContext);
            Response<List<KgGames>> kg = UrlFile.getInstance().getMyApi().getKgGames().execute();
            List<KgGames> body = kg.isSuccessful() ? kg.body() : null;
            // A non-2xx status or an empty body counts as failure, leaving the cache stale.
            if (body == null) throw new IllegalStateException("market list: HTTP " + kg.code());
            List<Games> star;
            try {
                Response<List<Games>> s = UrlFile.getInstance().getMyApi().getGamesStar().execute();
                star = s.isSuccessful() ? s.body() : null;
            } catch (Exception ignored) {
                star = null;   // starline is best-effort: a failure keeps showing the markets
            }
            // star may be null here; compute() then leaves starline unset.
            WidgetResults out = compute(body, star, System.currentTimeMillis());
            // Stamped after compute with a fresh clock read, not with the nowMs passed in.
            out.fetchedAt = System.currentTimeMillis();
            out.save(appContext);
            return true;
        } catch (Exception e) {
            android.util.Log.w("SGWidget", "refresh failed: " + e);
            // Only the flag is written. Cached lines and fetchedAt stay, so renders show the old
            // time marked stale.
            prefs(appContext).edit().putBoolean(K_FAILED, true).apply();
            return false;
        }
    }

    private static String trimOrEmpty(String s) { return s == null ? "" : s.trim(); }

    // region storage

    private static final String FILE = "results_widget";
    private static final String K_JSON = "json";
    private static final String K_AT = "at";
    private static final String K_FAILED = "failed";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // endregion
}
