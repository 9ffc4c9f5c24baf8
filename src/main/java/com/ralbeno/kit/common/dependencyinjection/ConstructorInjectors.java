package com.ralbeno.kit.common.dependencyinjection;

/**
 * Commonly used {@link ConstructorInjector} and related utility functions.
 */
public final class ConstructorInjectors {
    /**
     * Holds only static members and is not meant to be instantiated.
     */
    private ConstructorInjectors() {
    }

}
