/*
 * Forwards a click to AdptKgGames together with the holder captured at construction and the
 * clicked view. Kind 0 goes to onItemCardClick and 1 goes to onChartButtonClick; any other value
 * falls through to onPlayClick.
 */
package com.zalvetec.sgonline.adapters;

import android.view.View;

/** Click listener dispatching a holder action of AdptKgGames. */
public final class KgGameClickListener implements View.OnClickListener {
    public final int kind;
    public final AdptKgGames games;
    public final AdptKgGames.ViewHolder holder;

    public KgGameClickListener(AdptKgGames games, AdptKgGames.ViewHolder holder, int kind) {
        this.kind = kind; this.games = games; this.holder = holder;
    }

    @Override public void onClick(View v) {
        switch (kind) {
            case 0:
                games.onItemCardClick(holder, v);
                break;
            case 1:
                games.onChartButtonClick(holder, v);
                break;
            default:
                games.onPlayClick(holder, v);
        }
    }
}
