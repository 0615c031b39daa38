/*
 * When run, casts three untyped arguments to the parameter types of one deferred action chosen by
 * kind: a chat link preview, applying cached clock times from preferences, a version fetch, or a
 * version retry.
 */
package com.zalvetec.sgonline;

import android.content.SharedPreferences;

import retrofit2.Call;
import retrofit2.Callback;

/** Runnable that makes one of several deferred calls, selected by {@code kind}. */
public final class DeferredCall implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public DeferredCall(BetClock c, SharedPreferences prefs, String key) { kind = 1; first = c; second = prefs; third = key; }
    /**
     * Parameters arrive as first, third, second, not in field order; an argument in the wrong slot
     * fails with a ClassCastException only once run executes.
     */
    public DeferredCall(Object first, Object third, Object second, int kind) {
        this.kind = kind; this.first = first; this.second = second; this.third = third;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: SupportChatActivity.Adapter.requestLinkPreview((SupportChatActivity.Adapter) first, (String) third, (SupportChatActivity.Adapter.VH) second); break;
            case 1: ((BetClock) first).applyCachedTimes((SharedPreferences) second, (String) third); break;
            case 2: SplashActivity.fetchVer((SplashActivity) first, (String) third, (String) second); break;
            // Any kind from 3 up casts third to Call and second to Callback.
            default: SplashActivity.retryVerIfActive((SplashActivity) first, (Call) third, (Callback) second); break;
        }
    }
}
