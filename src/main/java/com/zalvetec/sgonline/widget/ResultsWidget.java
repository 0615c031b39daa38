package com.zalvetec.sgonline.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.zalvetec.sgonline.Login;
import com.zalvetec.sgonline.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * "Latest Results" widget. Every render pairs an "Updated …" line with the last successful
 * fetch (or "Loading…", a failure note or "No results yet" when there is nothing to show).
 * A periodic worker plus on-enable and manual refreshes keep it current when data is reachable;
 * cached results are shown as stale when it isn't.
 */
public class ResultsWidget extends AppWidgetProvider {

    /**
     * Parallel arrays: index i names tile i's container, name and result views. They must stay the
     * same length. full() walks ROW.length, so four tiles bound what a card can show, matching
     * MAX_MAIN.
     */
    private static final int[] ROW = {R.id.wr_tile_1, R.id.wr_tile_2, R.id.wr_tile_3, R.id.wr_tile_4};
    private static final int[] NAME = {R.id.wr_name_1, R.id.wr_name_2, R.id.wr_name_3, R.id.wr_name_4};
    private static final int[] VALUE = {R.id.wr_res_1, R.id.wr_res_2, R.id.wr_res_3, R.id.wr_res_4};

    /**
     * The refresh button's broadcast carries this action and onReceive matches it exactly. Any
     * other action falls through to the framework.
     */
    public static final String ACTION_REFRESH = "com.bombay777proj.user.widget.REFRESH";
    /**
     * Unique work names keep at most one periodic schedule and one one-off request, so repeated
     * enqueues keep or replace rather than stack.
     */
    private static final String WORK_PERIODIC = "results_widget_periodic";
    private static final String WORK_NOW = "results_widget_now";
    /** At/below this many dp the widget switches to the single-line compact layout. */
    private static final int COMPACT_MAX_DP = 100;

    // region render

    /** One-line view for short slots. */
    private static RemoteViews compact(Context context, WidgetResults data, boolean refreshing) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_results_compact);
        // Headline = top market line (the full card keeps the whole list); fall back to the
        // starline-only headline, then the empty states, so the cell is never blank.
        WidgetResults.Line head = data.main.isEmpty() ? null : data.main.get(0);
        if (head != null) {
            rv.setTextViewText(R.id.wr_c_name, head.name);
            rv.setTextViewText(R.id.wr_c_res, head.value);
            rv.setViewVisibility(R.id.wr_c_res, View.VISIBLE);
        } else if (data.starline != null) {
            rv.setTextViewText(R.id.wr_c_name, context.getString(R.string.wg_starline, data.starline.name));
            rv.setTextViewText(R.id.wr_c_res, data.starline.value);
            rv.setViewVisibility(R.id.wr_c_res, View.VISIBLE);
        } else {
            // fetchedAt 0 means no fetch has ever succeeded, so the cell reads "failed" or
            // "loading". A nonzero fetchedAt with no lines means the last fetch succeeded but
            // nothing was eligible.
            rv.setTextViewText(R.id.wr_c_name, context.getString(data.fetchedAt == 0
                    ? (data.lastFailed ? R.string.wg_failed_short : R.string.wg_loading)
                    : R.string.wg_none_yet));
            rv.setViewVisibility(R.id.wr_c_res, View.GONE);
        }
        String status = status(context, data, refreshing);
        // Prepend the starline ticker when a headline market line is shown, so the compact
        // cell carries both instead of dropping one.
        if (head != null && data.starline != null) {
            // Two spaces separate the label from the value, and a middle dot separates the ticker
            // from the status text.
            status = context.getString(R.string.wg_starline, data.starline.name)
                    + "  " + data.starline.value + "  ·  " + status;
        }
        rv.setTextViewText(R.id.wr_updated, status);
        return rv;
    }

    /** Single source of truth for a widget's layout: reads the given widget id's current size
     *  options (its cell height) to choose compact vs full, so a fresh request and a resize stay
     *  consistent. */
    private static void draw(Context context, AppWidgetManager mgr, int id, boolean refreshing) {
        // Missing options or a missing height yield 0, which counts as unknown and is drawn full.
        // E.g. 80 dp and 100 dp give compact; 110 dp gives full.
        android.os.Bundle opts = mgr.getAppWidgetOptions(id);
        int minHeightDp = opts == null ? 0
                : opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        boolean compact = minHeightDp > 0 && minHeightDp <= COMPACT_MAX_DP;
        // Each draw reloads the cache, so a save made by the worker shows on the next render of
        // any instance.
        WidgetResults data = WidgetResults.load(context);
        RemoteViews rv = compact ? compact(context, data, refreshing)
                : full(context, data, refreshing);
        // updateAppWidget replaces the whole view set, so click handlers are attached on every
        // render. Both layouts must define wr_root and wr_refresh.
        rv.setOnClickPendingIntent(R.id.wr_root, openApp(context));
        rv.setOnClickPendingIntent(R.id.wr_refresh, refresh(context));
        mgr.updateAppWidget(id, rv);
    }

    private static RemoteViews full(Context context, WidgetResults data, boolean refreshing) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_results);
        rv.setTextViewText(R.id.wr_updated, status(context, data, refreshing));
        // Either market lines or a starline counts as content. Only with neither does the
        // empty-state text replace the body.
        boolean hasResults = !data.main.isEmpty() || data.starline != null;
        rv.setViewVisibility(R.id.wr_body, hasResults ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.wr_empty, hasResults ? View.GONE : View.VISIBLE);
        if (!hasResults) {
            rv.setTextViewText(R.id.wr_empty, context.getString(data.fetchedAt == 0
                    ? (data.lastFailed ? R.string.wg_failed : R.string.wg_loading)
                    : R.string.wg_none_yet));
            return rv;
        }
        for (int i = 0; i < ROW.length; i++) {
            WidgetResults.Line line = i < data.main.size() ? data.main.get(i) : null;
            if (line != null) {
                rv.setViewVisibility(ROW[i], View.VISIBLE);
                rv.setTextViewText(NAME[i], line.name);
                rv.setTextViewText(VALUE[i], line.value);
                rv.setContentDescription(ROW[i], context.getString(R.string.wg_cd_line, line.name, line.value));
            } else {
                // Missing tiles keep their space; second-row tiles collapse when there are no market lines.
                rv.setViewVisibility(ROW[i], (data.main.isEmpty() && i >= 2) ? View.GONE : View.INVISIBLE);
            }
        }
        // Hide an entire row when its tiles are absent so we never paint a stray
        // divider with no tiles in it.
        rv.setViewVisibility(R.id.wr_row_2, data.main.size() > 2 ? View.VISIBLE : View.GONE);
        // With only a starline, both tile rows are hidden and the starline strip is the whole
        // body.
        rv.setViewVisibility(R.id.wr_row_1, data.main.isEmpty() ? View.GONE : View.VISIBLE);
        if (data.starline != null) {
            rv.setViewVisibility(R.id.wr_star, View.VISIBLE);
            rv.setTextViewText(R.id.wr_star_name, context.getString(R.string.wg_starline, data.starline.name));
            rv.setTextViewText(R.id.wr_star_res, data.starline.value);
        } else {
            rv.setViewVisibility(R.id.wr_star, View.GONE);
        }
        return rv;
    }

    /**
     * Priority: "updating" while a refresh is in flight, then the title if nothing was ever
     * fetched, then the fetch time, marked stale when the last attempt failed.
     */
    private static String status(Context context, WidgetResults data, boolean refreshing) {
        if (refreshing) return context.getString(R.string.wg_updating);
        if (data.fetchedAt == 0) return context.getString(R.string.wg_title);
        // Uses the device time zone and locale, e.g. a fetch at 15:05 shows "03:05 PM" in English.
        // A new formatter per call avoids sharing a non-thread-safe SimpleDateFormat between the
        // worker thread and the main thread.
        String when = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(data.fetchedAt));
        return context.getString(data.lastFailed ? R.string.wg_updated_stale : R.string.wg_updated, when);
    }

    // endregion

    // region system callbacks

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        schedulePeriodic(context);   // idempotent: existing schedule + period is kept
        // Cached data is drawn first. A fetch is requested only if none has ever succeeded;
        // otherwise the periodic work covers later updates.
        for (int id : ids) draw(context, mgr, id, false);
        if (WidgetResults.load(context).fetchedAt == 0) requestUpdate(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, android.os.Bundle opts) {
        // Cell size changed: pick the compact or full layout for the new height.
        draw(context, mgr, id, false);
    }

    @Override
    public void onEnabled(Context context) {
        // First instance placed: start the schedule and fetch now instead of waiting for the first
        // period.
        schedulePeriodic(context);
        requestUpdate(context);
    }

    @Override
    public void onDisabled(Context context) {
        // No widget left: cancel the periodic schedule. The one-off catch-up
        // request (WORK_NOW) is left to self-complete.
        WorkManager wm = WorkManager.getInstance(context);
        wm.cancelUniqueWork(WORK_PERIODIC);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Manual refresh: repaint with "updating" at once, then enqueue the fetch. The worker's
        // redrawAll(false) clears that status. Returning skips super, which only dispatches the
        // framework's widget actions.
        if (ACTION_REFRESH.equals(intent.getAction())) {
            redrawAll(context, true);
            requestUpdate(context);
            return;
        }
        super.onReceive(context, intent);
    }

    // endregion

    // region helpers

    private static PendingIntent openApp(Context context) {
        Intent i = new Intent(context, Login.class);
        // A widget click has no calling activity, so NEW_TASK is needed. CLEAR_TASK makes Login
        // the root of a fresh task. Login receives the "open" extra.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("open", "games");
        // UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent. IMMUTABLE
        // keeps the sender from filling in the intent.
        return PendingIntent.getActivity(context, 7701, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent refresh(Context context) {
        Intent i = new Intent(context, ResultsWidget.class).setAction(ACTION_REFRESH);
        return PendingIntent.getBroadcast(context, 7702, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int[] ids(Context context) {
        return AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, ResultsWidget.class));
    }

    public static void redrawAll(Context context, boolean refreshing) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        for (int id : ids(context)) draw(context, mgr, id, refreshing);
    }

    // Enqueues a one-off refresh, replacing any pending one, only while a widget is placed.
    public static void requestUpdate(Context context) {
        // A scheduling failure is only logged, so a tap or callback never crashes the receiver.
        try {
            if (ids(context).length == 0) return;   // no widget placed: nothing to refresh
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(ResultsWidgetWorker.class)
                    .setConstraints(network())
                    .build();
            // REPLACE drops a pending one-off, so rapid taps leave a single queued fetch.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NOW, ExistingWorkPolicy.REPLACE, req);
        } catch (Exception e) {
            android.util.Log.w("SGWidget", "requestUpdate failed", e);
        }
    }

    private static void schedulePeriodic(Context context) {
        // 15 minutes is WorkManager's minimum periodic interval. KEEP means calling this on every
        // onUpdate leaves an existing schedule and its timer untouched.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                ResultsWidgetWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(network())
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /**
     * Work waits for a connected network instead of running and failing offline.
     */
    private static Constraints network() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    // endregion
}
