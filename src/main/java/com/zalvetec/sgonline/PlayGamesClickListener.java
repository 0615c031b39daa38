/*
 * Forwards clicks to one of three PlayGamesActivity instance methods picked by the id: 0 is back
 * and 1 is add. Any other value submits, so an unknown id acts as a submit.
 */
package com.zalvetec.sgonline;

import android.view.View;

public final class PlayGamesClickListener implements View.OnClickListener {
    public final int id;
    /**
     * Dereferenced directly on every click, so it must not be null.
     */
    public final PlayGamesActivity activity;

    public PlayGamesClickListener(PlayGamesActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                this.activity.onBackClicked(view);
                return;
            case 1:
                this.activity.onAddClicked(view);
                return;
            default:
                this.activity.onSubmitClicked(view);
                return;
        }
    }
}
