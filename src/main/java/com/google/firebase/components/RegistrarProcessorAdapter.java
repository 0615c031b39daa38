/*
 * Combined no-op helper: as a deferred handler it ignores the provider it gets, and as a registrar
 * processor it returns each registrar's own component list unchanged.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.List;

public final class RegistrarProcessorAdapter implements Deferred.DeferredHandler, ComponentRegistrarProcessor {
    @Override
    public void handle(Provider provider) {
        // OptionalProvider's no-op handler: nothing to do.
    }

    @Override
    public List processRegistrar(ComponentRegistrar componentRegistrar) {
        return componentRegistrar.getComponents();
    }
}
