package com.ralbeno.kit.common.dependencyinjection;

/**
 * Thrown by {@link ConstructorInjector} when no single injection constructor exists, a parameter
 * cannot be resolved, or the constructor fails.
 */
public class InjectionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public InjectionException(final String message) {
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the failure that stopped the injection
	 */
	public InjectionException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
