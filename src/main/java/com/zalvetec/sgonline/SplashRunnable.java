package com.zalvetec.sgonline;

/** Runs one of the deferred {@link SplashActivity} actions, selected by {@code kind}. */
public final class SplashRunnable implements Runnable {
    public final int kind;
    public final SplashActivity activity;
    public SplashRunnable(SplashActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    /**
     * Kind 0 starts the background rescue; every other value runs showOfflineIfActive.
     */
    @Override public final void run() {
        switch (kind) {
            case 0: SplashActivity.rescueBasesInBackground(activity); return;
            default: SplashActivity.showOfflineIfActive(activity); return; }
    }
}
