package com.ralbeno.kit.common.dependencyinjection;

/**
 * {@link DependencyResolver} implementations.
 */
public final class DependencyResolvers {
	private DependencyResolvers() {}

	/**
	 * Combined resolver, looks up the dependency in a lazy fall-through fashion.
	 * The order within the array yields the priority of lookups: index 0 will be
	 * checked first.
	 *
	 * @param resolvers the resolvers to use
	 * @return the combined resolver.
	 */
	public static DependencyResolver combinedResolver(final DependencyResolver ... resolvers) {
		// Every request re-scans the resolvers in order; the first whose canResolve holds answers,
		// even if a later one also could. An empty array resolves nothing.
		return new DependencyResolver() {
            public Object resolve(final Class<?> type) {
				for (DependencyResolver resolver : resolvers) {
					if (resolver.canResolve(type)) {
						// resolve runs only after canResolve has held, so a null answer from that
						// resolver is returned as is.
						return resolver.resolve(type);
					}
				}

				throw new ResolvingException("Failed to resolve '" + type.getCanonicalName() + "'.");
			}

			public boolean canResolve(final Class<?> type) {
				for (DependencyResolver resolver : resolvers) {
					if (resolver.canResolve(type)) {
						return true;
					}
				}

				return false;
			}
		};
	}

	/**
	 * Resolver returning the first dependency whose class is exactly the requested type.
	 *
	 * @param dependencies the available dependencies
	 * @return the strict resolver
	 */
	public static DependencyResolver strictResolverFor(final Object ... dependencies) {
		return new DependencyResolver() {
			public Object resolve(final Class<?> type) {
				for (Object dependency : dependencies) {
					// Exact class match: a subclass, or an implementation of an interface type,
					// does not match. A null dependency throws NullPointerException here.
					if (type == dependency.getClass()) {
						return dependency;
					}
				}

				throw new ResolvingException("Failed to resolve '" + type.getCanonicalName() + "'.");
			}

			public boolean canResolve(final Class<?> type) {
				for (Object dependency : dependencies) {
					if (type == dependency.getClass()) {
						return true;
					}
				}

				return false;
			}
		};
	}

	/**
	 * Resolver returning the first dependency that is assignable to the requested type.
	 *
	 * @param dependencies the available dependencies
	 * @return the resolver
	 */
	public static DependencyResolver resolverFor(final Object ... dependencies) {
		return new DependencyResolver() {
			public Object resolve(final Class<?> type) {
				for (Object dependency : dependencies) {
					// Asking for an interface or superclass returns the first dependency that is
					// one, so argument order decides ties. A primitive type such as int never
					// matches a boxed Integer.
					if (type.isAssignableFrom(dependency.getClass())) {
						return dependency;
					}
				}

				throw new ResolvingException("Failed to resolve '" + type.getCanonicalName() + "'.");
			}

			public boolean canResolve(final Class<?> type) {
				for (Object dependency : dependencies) {
					if (type.isAssignableFrom(dependency.getClass())) {
						return true;
					}
				}

				return false;
			}
		};
	}

	/**
	 * Null resolver. Always returns {@code null} on any request.
	 *
	 * @return the null resolver
	 * @see #nullResolver(java.lang.Class)
	 */
	public static DependencyResolver nullResolver() {
		return new DependencyResolver() {
			public Object resolve(final Class<?> type) {
				return null;
			}

			public boolean canResolve(final Class<?> type) {
				// Claims every type, so in a combined resolver it hides any resolver placed after
				// it.
				return true;
			}
		};
	}

	/**
	 * Null resolver. Returns {@code null} on any request if the type supplied can be assigned
	 * an instance of the supplied {@code knownType}.
	 *
	 * @param knownType the type whose assignable types are resolved
	 * @return the null resolver
	 */
	public static DependencyResolver nullResolver(final Class<?> knownType) {
		return new DependencyResolver() {
			public Object resolve(final Class<?> type) {
				// Matches knownType and its supertypes: knownType String resolves String,
				// CharSequence and Object to null.
				if (type.isAssignableFrom(knownType)) {
					return null;
				}

				throw new ResolvingException("Failed to resolve '" + type.getCanonicalName() + "'.");
			}

			public boolean canResolve(final Class<?> type) {
				return type.isAssignableFrom(knownType);
			}
		};
	}
}
