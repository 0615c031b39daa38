package com.zalvetec.sgonline;

import android.content.Context;
import android.os.MessageQueue;

/** Idle handler that runs work when the message queue is idle; {@code kind} selects the work. */
public final class ContextIdleHandler implements MessageQueue.IdleHandler {
    public final int kind;
    public final Context context;
    public ContextIdleHandler(Context context, int kind) { this.kind = kind; this.context = context; }
    /**
     * Returning true keeps this handler on the queue for later idles; false removes it after this
     * run.
     */
    @Override public final boolean queueIdle() {
        switch (kind) {
            // Kinds 0 and 1 require the context to be a DrawerActivity, or the cast throws.
            case 0: { return ((DrawerActivity) context).fetchColorIfAlive(); }
            case 1: { return ((DrawerActivity) context).loadShareIfAlive(); }
            default: { return Login.subscribeToTopics(context); } }
    }
}
