package com.ralbeno.kit.common.dependencyinjection;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;

/**
 * A generic assembler that instantiates classes by name.
 */
@SuppressWarnings({ "WeakerAccess", "unused" })
public final class Assembler {

    /**
     * Assemble an instance of the object.
     *
     * @param type A string representation of the full class name.
     * @return Constructed instance it the name in the string.
     * @throws AssemblyException if the assembly fails
     */
    public final Object assemble(final String type) throws AssemblyException {
        return getInstanceOfClass(type);
    }

    /**
     * Assemble an instance of the object.
     *
     * A configurable dependency resolver lists available dependency resolutions for injections. The resolver is used
     * in construction of the instance.
     *
     * @param type A string representation of the full class name.
     * @param instanceResolver A set of dependency resolution to be used for this type.
     * @return Constructed instance it the name in the string.
     * @throws AssemblyException if the assembly fails
     */
    public final Object assemble(final String type,
            final DependencyResolver instanceResolver) throws AssemblyException {
        return getInstanceOfClass(type, instanceResolver);
    }

    @SuppressWarnings("unchecked")
    private Object getInstanceOfClass(final String className) throws AssemblyException {

        final Class<?> loadedClass;

        try {
            // Uses the loader chosen at build time, which may be a URLClassLoader over the extra
            // classpaths with the root loader as parent.
            loadedClass = classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new AssemblyException("Failed to load class '" + className + "'.", e);
        }

        try {
            final Object newInstance;

            // Without an injector, the class needs an accessible no-argument constructor. With
            // one, the class needs exactly one public @InjectionConstructor constructor.
            if (constructorInjector != null) {
                newInstance = constructorInjector.inject(loadedClass);
            } else {
                newInstance = loadedClass.newInstance();
            }

            return newInstance;

        } catch (Exception e) {
            // Any failure here, including InjectionException and the unchecked ResolvingException,
            // becomes AssemblyException with the class name, and the cause is kept.
            throw new AssemblyException("Failed to instantiate class '" + className + "'.", e);
        }
    }

    @SuppressWarnings("unchecked")
    private Object getInstanceOfClass(final String className,
            final DependencyResolver instanceResolver) throws AssemblyException {

        final Class<?> loadedClass;

        try {
            loadedClass = classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new AssemblyException("Failed to load class '" + className + "'.", e);
        }

        try {
            final Object newInstance;

            if (constructorInjector != null) {
                // The per-call resolver is consulted before the injector's own resolver.
                newInstance = constructorInjector.inject(loadedClass, instanceResolver);
            } else {
                // instanceResolver is not used on this path.
                newInstance = loadedClass.newInstance();
            }

            return newInstance;

        } catch (Exception e) {
            throw new AssemblyException("Failed to instantiate class '" + className + "'.", e);
        }
    }

    private static ClassLoader getClassLoader(final ClassLoader rootLoader, final Collection<String> classpaths) {
        final URL[] classpathUrls;

        try {
            classpathUrls = pathsToUrls(classpaths);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid classpath.", e);
        }

        // Parent-first delegation: a class visible to rootLoader is loaded from there even if the
        // classpaths also contain it.
        return new URLClassLoader(classpathUrls, rootLoader);
    }

    private static URL[] pathsToUrls(final Collection<String> paths) throws MalformedURLException {
        // Each path becomes a file URL through File.toURI; relative paths resolve against the
        // working directory.
        final URL[] result = new URL[paths.size()];
        int i = 0;

        for (String path : paths) {
            final File file = new File(path);
            result[i] = file.toURI().toURL();
            ++i;
        }

        return result;
    }

    /**
     * Returns a builder.
     *
     * @return a new builder instance.
     */
    public static AssemblerBuilder builder() {
        return new AssemblerBuilder();
    }

    /**
     * Builder class.
     */
    public static class AssemblerBuilder {
        private ClassLoader classLoader;
        private Collection<String> classpaths;
        private ConstructorInjector constructorInjector;

        /**
         * Returns instance.
         *
         * @return an instance.
         */
        public Assembler build() {
            return new Assembler(this);
        }

        /**
         * Provide a custom parent class loader.
         *
         * @param classLoader the parent class loader
         * @return this builder
         */
        public AssemblerBuilder classLoader(final ClassLoader classLoader) {
            this.classLoader = classLoader;
            return this;
        }

        /**
         * Add a list of class paths for the new loader.
         *
         * @param classpaths a list of class paths
         * @return this builder
         */
        public AssemblerBuilder classpaths(final Collection<String> classpaths) {
            this.classpaths = classpaths;
            return this;
        }

        /**
         * Add the dependency resolution for constructor injection.
         *
         * @param constructorInjector the injector used to construct instances
         * @return this builder
         */
        public AssemblerBuilder constructorInjector(final ConstructorInjector constructorInjector) {
            this.constructorInjector = constructorInjector;
            return this;
        }
    }

    private final ClassLoader classLoader;
    private final ConstructorInjector constructorInjector;

    private Assembler(final AssemblerBuilder builder) {

        final ClassLoader rootLoader;

        if (builder.classLoader != null) {
            rootLoader = builder.classLoader;
        } else {
            // Falls back to the constructing thread's context loader, read once here rather than
            // per assemble call.
            rootLoader = Thread.currentThread().getContextClassLoader();
        }

        // A null or empty classpath list skips the extra loader and uses rootLoader directly.
        if (builder.classpaths != null && builder.classpaths.size() > 0) {
            classLoader = getClassLoader(rootLoader, builder.classpaths);
        } else {
            classLoader = rootLoader;
        }

        // May be null, in which case assembly uses the no-argument constructor.
        constructorInjector = builder.constructorInjector;
    }
}
