package com.ralbeno.kit.base.assertion;

/**
 * Common pre-condition checks for arguments. All checks throw {@link IllegalArgumentException} if the check fails.
 */
public final class Preconditions {
    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private Preconditions() {
    }

    /**
     * Throws an exception if the supplied reference is {@code null}.
     *
     * @param reference an object reference
     * @param message   the exception message to use if the check fails
     */
    public static void argumentNotNull(final Object reference, final String message) {
        if (reference == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws an exception if the supplied parameter is not positive.
     *
     * @param parameter a numeric parameter
     * @param message   the exception message to use if the check fails
     */
    public static void argumentPositive(final long parameter, final String message) {
        // Zero fails here as well as negatives; use argumentNonNegative when zero is allowed.
        if (parameter <= 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws an exception if the supplied parameter is negative.
     *
     * @param parameter a numeric parameter
     * @param message   the exception message to use if the check fails
     */
    public static void argumentNonNegative(final long parameter, final String message) {
        // Zero passes; only values below zero throw.
        if (parameter < 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws an exception if the supplied integer parameter is not within {@code [min, max]}.
     *
     * @param argument  a numeric parameter
     * @param min       inclusive lower bound
     * @param max       inclusive upper bound
     * @param message   the exception message to use if the check fails
     */
    public static void argumentInRange(final int argument, final int min, final int max, final String message) {
        // Both bounds are inclusive, so argumentInRange(5, 1, 5, m) passes while 0 or 6 would
        // throw.
        if (argument < min || argument > max) {
            throw new IllegalArgumentException(message);
        }
    }


}
