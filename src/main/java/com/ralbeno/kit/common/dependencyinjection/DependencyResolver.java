package com.ralbeno.kit.common.dependencyinjection;

/**
 * Resolves a dependency to a type, or other custom identifier.
 */
public interface DependencyResolver {
	/**
	 * Given the type, returns the corresponding dependency {@code Object}.
	 *
	 * @param type the type
	 * @return the resolved dependency
	 * @throws ResolvingException thrown if the {@code DependencyResolver} does
	 * not have a dependency by 
	 * <a href="#canResolve(java.lang.Class)">the type supplied</a>.
	 */
    Object resolve(final Class<?> type) throws ResolvingException;

	/**
	 * Returns whether this {@code DependencyResolver} can resolve the type
	 * supplied.
	 *
	 * @param type a class
	 * @return {@code true} if this instance may return a dependency for the
	 * supplied type.
	 */
    boolean canResolve(final Class<?> type);
}
