/*
 * Defers one AdptGames action for the stored position until run is called. Kind 0 calls
 * launchIfOpen, and every other kind value calls openChartFromSheet.
 */
package com.zalvetec.sgonline.adapters;

/** Runnable dispatching an AdptGames action for a position. */
public final class GamesRunnable implements Runnable {
    public final int kind;
    public final AdptGames games;
    public final int position;

    public GamesRunnable(AdptGames games, int position, int kind) {
        this.kind = kind; this.games = games; this.position = position;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                games.launchIfOpen(position);
                break;
            default:
                games.openChartFromSheet(position);
        }
    }
}
