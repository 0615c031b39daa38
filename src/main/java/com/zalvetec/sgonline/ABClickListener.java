/*
 * Binds a view to one ABActivity click handler. The id fixed at construction picks the static
 * handler, and onClick passes it the held activity and the clicked view.
 */
package com.zalvetec.sgonline;

import android.view.View;

/**
 * Routes clicks by id: 0 goes home, 1 opens WhatsApp, any other value switches segment.
 */
public final class ABClickListener implements View.OnClickListener {
    public final int id;
    public final ABActivity activity;

    /**
     * Neither argument is checked here; the activity is handed to the handler as given.
     */
    public ABClickListener(ABActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                ABActivity.handleHomeClick(this.activity, view);
                return;
            case 1:
                ABActivity.handleWhatsAppClick(this.activity, view);
                return;
            default:
                ABActivity.handleSegmentClick(this.activity, view);
                return;
        }
    }
}
