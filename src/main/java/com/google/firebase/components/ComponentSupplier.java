/*
 * Provider that hands back a ComponentRegistrar chosen by kind: kinds 0 and 1 return payload
 * itself, and other kinds build one from payload as a name.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Collections;

public final class ComponentSupplier implements Provider {
    public final int kind;
    public final Object payload;

    public ComponentSupplier(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return (ComponentRegistrar) this.payload;
            case 1:
                return (ComponentRegistrar) this.payload;
            default:
                // Collections::singletonList turns the name into a one-item list, so get(0) is its
                // only entry.
                return new ComponentDiscovery<>((String) this.payload, Collections::singletonList).discoverLazy().get(0).get();
        }
    }
}
