package com.zalvetec.sgonline.widget;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Background refresh for the results widget. Fetches latest results via the existing API layer
 * and repaints. Always repaints (so a transient empty result can't leave stale rows on screen);
 * asks for a retry on failure during the first attempts.
 */
public class ResultsWidgetWorker extends Worker {

    public ResultsWidgetWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean ok = WidgetResults.refresh(getApplicationContext());
        ResultsWidget.redrawAll(getApplicationContext(), false);
        // The attempt count starts at 0, so a failing fetch retries at most three times. After
        // that it reports success and the periodic schedule takes over.
        return ok || getRunAttemptCount() >= 3 ? Result.success() : Result.retry();
    }
}
