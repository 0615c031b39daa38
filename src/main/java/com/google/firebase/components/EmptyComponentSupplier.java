/*
 * Provider of empty values chosen by kind: kind 0 returns whatever OptionalProvider.empty() holds,
 * and any other kind returns Collections.emptySet(), an immutable empty set.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Collections;

public final class EmptyComponentSupplier implements Provider {
    public final int kind;

    public EmptyComponentSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return OptionalProvider.empty().get();
            default:
                return Collections.emptySet();
        }
    }
}
