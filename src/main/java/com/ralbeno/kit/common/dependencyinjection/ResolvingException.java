package com.ralbeno.kit.common.dependencyinjection;

/**
 * @see DependencyResolver
 */
public class ResolvingException extends RuntimeException {
	/**
	 * Constructs a new instance with the specified detail message.  The
	 * cause is not initialized, and may subsequently be initialized by
	 * a call to {@link #initCause}.
	 *
	 * @param message the detail message. The detail message is saved for
	 *                later retrieval by the {@link #getMessage()} method.
	 */
	public ResolvingException(final String message) {
		// Unchecked, so resolve can throw it without a throws clause, and callers of inject may
		// receive it unwrapped.
		super(message);
	}
}
