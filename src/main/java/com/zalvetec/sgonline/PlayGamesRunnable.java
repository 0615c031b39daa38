package com.zalvetec.sgonline;

/**
 * Id 0 finishes the activity. Any other id runs onPlayMore, so an unknown id plays on rather than
 * closes.
 */
public final class PlayGamesRunnable implements Runnable {
    public final int id;
    public final PlayGamesActivity activity;

    public PlayGamesRunnable(PlayGamesActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.id) {
            case 0:
                this.activity.finish();
                return;
            default:
                this.activity.onPlayMore();
                return;
        }
    }
}
