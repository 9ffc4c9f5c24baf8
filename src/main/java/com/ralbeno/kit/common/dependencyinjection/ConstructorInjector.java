package com.ralbeno.kit.common.dependencyinjection;

import com.ralbeno.kit.base.assertion.Preconditions;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;

/**
 * Provides constructor injection for a given dependency resolution.
 */
@SuppressWarnings("unused")
public final class ConstructorInjector {

    /**
     * Constructs an instance of the class object, using the default {@link DependencyResolver}.
     *
     * @param type The class to be injected.
     * @return The class object created using the injection constructor.
     * @throws InjectionException when the method fails to create an instance of requested class.
     */
    public Object inject(final Class<?> type) throws InjectionException {

        // Lookup and resolution run before construction, and their exceptions propagate unwrapped.
        // Failures inside newInstance, including exceptions the constructor throws, are wrapped
        // with the class name.
        Constructor constructor = getInjectionConstructor(type);
        Object[] resolvedParameters = resolveConstructorParameters(constructor, dependencyResolver);

        try {
            return constructor.newInstance(resolvedParameters);

        } catch (Exception e) {
            throw new InjectionException("Failed to instantiate class '"
                    + type.getName() + "'. (" + e.getMessage() + ")", e);
        }
    }

    /**
     * Constructs an instance of the class object, using the alternate {@link DependencyResolver}.
     *
     * @param type The class to be injected.
     * @param instanceResolver The alternate resolver providing additional mapping of dependencies.
     * @return The class object created using the injection constructor.
     * @throws InjectionException when the method fails to create an instance of requested class.
     */
    public Object inject(final Class<?> type, final DependencyResolver instanceResolver) throws InjectionException {

        Constructor constructor = getInjectionConstructor(type);
        // instanceResolver comes first, so it overrides the injector's default resolver for any
        // type both can resolve.
        DependencyResolver resolver = DependencyResolvers.combinedResolver(instanceResolver, dependencyResolver);
        Object[] resolvedParameters = resolveConstructorParameters(constructor, resolver);

        try {
            return constructor.newInstance(resolvedParameters);

        } catch (Exception e) {
            throw new InjectionException("Failed to instantiate class '"
                    + type.getName() + "'. (" + e.getMessage() + ")", e);
        }
    }

    // Find the constructor annotated with @InjectionConstructor;
    private static Constructor getInjectionConstructor(final Class type) throws InjectionException {

        Constructor constructor = null;
        // getConstructors returns only public constructors, so a non-public annotated constructor
        // counts as missing.
        Constructor[] constructors = type.getConstructors();

        for (Constructor constructorOption : constructors) {
            Annotation annotation = constructorOption.getAnnotation(InjectionConstructor.class);

            if (annotation == null) {
                continue;
            }

            // A second annotated constructor fails immediately rather than one being picked, since
            // getConstructors has no guaranteed order.
            if (constructor != null) {
                throw new InjectionException("Multiple candidate constructors in class '"
                        + type.getSimpleName() + "'. Please annotate only one constructor with "
                        + "@InjectionConstructor.");
            }

            constructor = constructorOption;
        }

        if (constructor == null) {
            throw new InjectionException("No injection constructor in class '" + type.getName()
                    + "'. Please add @InjectionConstructor annotation to the correct constructor.");
        }

        return constructor;
    }

    // Resolve the parameters to the constructor.
    private static Object[] resolveConstructorParameters(final Constructor constructor,
            final DependencyResolver resolver) throws InjectionException {

        final Class<?>[] parameters = constructor.getParameterTypes();
        final Object[] resolvedParameters = new Object[parameters.length];

        for (int i = 0; i < parameters.length; ++i) {
            final Class<?> toResolve = parameters[i];
            // Checked up front so an unresolvable parameter gives an InjectionException naming the
            // type. Parameters of the same declared class send the same request to the resolver.
            if (!resolver.canResolve(toResolve)) {
                throw new InjectionException("Failed to resolve a dependency of type '" + toResolve.getName() + "'.");
            }

            resolvedParameters[i] = resolver.resolve(toResolve);
        }

        return resolvedParameters;
    }

    /**
     * Initiates the builder to create the instance.
     *
     * @param dependencyResolver The resolver handle by the builder.
     * @return ConstructorInjectorBuilder object.
     */
    public static ConstructorInjectorBuilder builder(final DependencyResolver dependencyResolver) {
        return new ConstructorInjectorBuilder(dependencyResolver);
    }

    /**
     * Class builder.
     */
    public static class ConstructorInjectorBuilder {

        private final DependencyResolver dependencyResolver;

        /**
         * Constructor.
         *
         * @param dependencyResolver The resolver handle by the builder.
         */
        public ConstructorInjectorBuilder(final DependencyResolver dependencyResolver) {
            this.dependencyResolver = dependencyResolver;
        }

        /**
         * Creates the instance of ConstructorInjector.
         *
         * @return Instance of ConstructorInjector.
         */
        public ConstructorInjector build() {
            return new ConstructorInjector(this);
        }
    }

    private final DependencyResolver dependencyResolver;

    private ConstructorInjector(final ConstructorInjectorBuilder builder) {

        // Checked at build time so inject never meets a null resolver.
        Preconditions.argumentNotNull(builder.dependencyResolver, "Dependency resolver cannot be null.");

        dependencyResolver = builder.dependencyResolver;
    }
}
