package com.google.firebase.components;

import com.google.firebase.inject.Provider;

public final class ComponentSupplier implements Provider {
    public final int kind;
    public final Object payload;

    public ComponentSupplier(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object get() {
        // Kinds 0 and 1 cast payload to ComponentRegistrar. Any other kind casts it to String, so
        // kind and payload type must agree.
        switch (this.kind) {
            case 0:
                return ComponentRuntime.supplyRegistrar((ComponentRegistrar) this.payload);
            case 1:
                return ComponentRuntime.Builder.supplyRegistrar((ComponentRegistrar) this.payload);
            default:
                return ComponentDiscovery.supplyRegistrar((String) this.payload);
        }
    }
}
