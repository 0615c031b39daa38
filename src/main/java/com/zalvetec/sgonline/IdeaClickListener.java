/*
 * Routes an IdeaActivity click: kind 0 finishes the activity and any other kind calls submit; the
 * clicked view is not passed on.
 */
package com.zalvetec.sgonline;

import android.view.View;

/** Click listener for {@link IdeaActivity}; {@code kind} selects the handler. */
public final class IdeaClickListener implements View.OnClickListener {
    public final int kind;
    public final IdeaActivity activity;
    public IdeaClickListener(IdeaActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: activity.finish(); return;
            default: activity.submit(); return; }
    }
}
