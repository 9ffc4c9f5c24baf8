package com.ralbeno.kit.base.func;

import java.util.NoSuchElementException;

/**
 * A container that may or may not hold a non-null value.
 */
public final class Optional<T> {
    private final T content;

    /**
     * Private so every instance goes through of or empty; content is null only in the empty case.
     */
    private Optional(final T content) {
        this.content = content;
    }

    /**
     * Returns {@code true} if the contained content is not {@code null}. False otherwise.
     *
     * @return whether the contained content is not null
     */
    public boolean isPresent() {
        return content != null;
    }

    /**
     * The contained content.
     *
     * @return the content
     * @throws NoSuchElementException if the contained content is null
     */
    public T get() {
        if (content != null) {
            return content;
        }

        throw new NoSuchElementException("Empty Optional");
    }

    /**
     * Constructs an {@code Optional} using the supplied value, or an empty one if the value is {@code null}.
     *
     * @param content the value
     * @param <T> the value type
     * @return containing the underlying value
     */
    public static <T> Optional<T> of(final T content) {
        // Null becomes an empty Optional rather than an exception, so of also wraps values that
        // may be null.
        if (content != null) {
            return new Optional<T>(content);
        }

        return empty();
    }

    /**
     * Returns an empty {@code Optional}.
     *
     * @param <T> the value type
     * @return an empty {@code Optional}
     */
    public static <T> Optional<T> empty() {
        // A fresh empty instance is made on every call, so test with isPresent, not by comparing
        // references.
        return new Optional<T>(null);
    }
}
