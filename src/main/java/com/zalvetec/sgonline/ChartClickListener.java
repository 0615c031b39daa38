/*
 * Forwards a view click to one of three static ChartActivity handlers. The id fixed at
 * construction chooses the handler, which gets the held activity and the clicked view.
 */
package com.zalvetec.sgonline;

import android.view.View;

public final class ChartClickListener implements View.OnClickListener {
    public final int id;
    public final ChartActivity activity;

    public ChartClickListener(ChartActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // 0 is back and 1 is share. Every other id reloads, so an unexpected id triggers a reload.
        switch (this.id) {
            case 0:
                ChartActivity.onBackClick(this.activity, view);
                return;
            case 1:
                ChartActivity.onShareClick(this.activity, view);
                return;
            default:
                ChartActivity.onReloadClick(this.activity, view);
                return;
        }
    }
}
