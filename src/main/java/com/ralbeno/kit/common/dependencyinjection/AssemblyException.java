package com.ralbeno.kit.common.dependencyinjection;

/**
 * Thrown by {@link Assembler} when a class cannot be loaded or instantiated.
 */
public class AssemblyException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 * @param cause the failure that stopped the assembly
	 */
	public AssemblyException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
