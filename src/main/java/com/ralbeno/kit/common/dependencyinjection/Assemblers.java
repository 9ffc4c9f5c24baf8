/*
 * Builds an Assembler that creates classes through their @InjectionConstructor, filling each
 * parameter with the first given object assignable to its type.
 */
package com.ralbeno.kit.common.dependencyinjection;

/**
 * Assembler constructors.
 */
public final class Assemblers {
    private Assemblers() {
    }

    public static Assembler assemblerWithInjection(final Object... dependencies) {
        DependencyResolver resolver = DependencyResolvers.resolverFor(dependencies);
        ConstructorInjector injector = ConstructorInjector.builder(resolver)
                .build();

        // No loader or classpaths are set, so classes load through the current thread's context
        // class loader.
        return Assembler.builder().constructorInjector(injector)
                .build();
    }
}
