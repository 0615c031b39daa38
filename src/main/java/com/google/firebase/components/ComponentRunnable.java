/*
 * Deferred task that delivers one provider into another: with kind 0 it sets second into first as
 * an OptionalProvider, and with any other kind it adds second to the LazySet held in first.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

public final class ComponentRunnable implements Runnable {
    public final int kind;
    public final Provider first;
    public final Provider second;

    public ComponentRunnable(Provider first, Provider second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((OptionalProvider) this.first).set(this.second);
                return;
            default:
                ((LazySet) this.first).add(this.second);
                return;
        }
    }
}
