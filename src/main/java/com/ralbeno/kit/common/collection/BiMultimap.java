package com.ralbeno.kit.common.collection;

import com.ralbeno.kit.base.assertion.Preconditions;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A bidirectional, rather basic, multimap. The implementation uses pair of {@link LinkedHashMap} and {@link LinkedHashSet}. The backing
 * collections can be given initial size using the {@link BiMultimapBuilder}.
 *
 * @param <X> component type
 * @param <Y> component type (optional)
 */
@SuppressWarnings("unused")
public final class BiMultimap<X, Y> {

    /**
     * Both maps hold the same pairs from opposite sides: y is in forward.get(x) exactly when x is
     * in backward.get(y). The linked collections keep insertion order for keys and values.
     */
    private final Map<X, Set<Y>> forward;
    private final Map<Y, Set<X>> backward;

    /**
     * Returns unmodifiable set of Y's.
     *
     * @param value
     *            the search parameter
     * @return a set of Y's mapped to given X
     */
    public final Set<Y> from(final X value) {

        // The view is unmodifiable but live, so later puts and removes for this key show through.
        // An unknown key gives an empty set, never null.
        if (forward.containsKey(value)) {
            return java.util.Collections.unmodifiableSet(forward.get(value));
        }

        return java.util.Collections.emptySet();
    }

    /**
     * Returns unmodifiable set of X's.
     *
     * @param value
     *            the search parameter
     * @return a set of X's mapped to given Y
     */
    public final Set<X> to(final Y value) {

        if (backward.containsKey(value)) {
            return java.util.Collections.unmodifiableSet(backward.get(value));
        }

        return java.util.Collections.emptySet();
    }

    /**
     * Adds the X to Y and Y to X mapping.
     *
     * @param from
     *            x
     * @param to
     *            y
     * @return true if the mapping did not exists before
     */
    public final boolean put(final X from, final Y to) {

        // Checking forward alone is enough while both maps change only together through put and
        // remove. A repeated pair returns false and leaves the ordering unchanged.
        if (contains(from, to)) {
            return false;
        }

        final Set<Y> toSet = getSet(from, forward);
        toSet.add(to);

        final Set<X> fromSet = getSet(to, backward);
        fromSet.add(from);

        return true;
    }

    /**
     * Removes the x to Y and Y to X mapping (even if it doesn't exists).
     *
     * @param from
     *            x
     * @param to
     *            y
     */
    public final void remove(final X from, final Y to) {

        // getSet inserts an empty set for an absent key, so removing an unknown pair leaves both
        // keys present with empty sets.
        final Set<Y> toSet = getSet(from, forward);
        toSet.remove(to);

        final Set<X> fromSet = getSet(to, backward);
        fromSet.remove(from);
    }

    /**
     * Checks whether the given mapping exists.
     *
     * @param from
     *            x (may not exist)
     * @param to
     *            y (may not exist)
     * @return true if x mapped to given y exists (even if y mapped to given x has not been established)
     */
    public final boolean contains(final X from, final Y to) {

        if (!forward.containsKey(from)) {
            return false;
        }

        return forward.get(from).contains(to);
    }

    /**
     * Returns the set stored in the map for key, inserting a new LinkedHashSet first if absent, so
     * adding to the result updates the map.
     */
    private static <X, Y> Set<Y> getSet(final X key, final Map<X, Set<Y>> map) {

        final Set<Y> set;

        if (!map.containsKey(key)) {
            set = new LinkedHashSet<>();
            map.put(key, set);
        } else {
            set = map.get(key);
        }

        return set;
    }

    /**
     * A builder. Default constructor for the {@link BiMultimap}.
     *
     * @return this builder
     */
    public static BiMultimapBuilder builder() {
        return new BiMultimapBuilder();
    }

    /**
     * The builder class.
     */
    public static class BiMultimapBuilder {

        /**
         * Default of 16 anticipated elements per direction.
         */
        private int initialSize = 16;

        /**
         * Provide initial size of this collection. Should be given large enough (anticipated number of elements).
         *
         * @param initialSize
         *            an initial size
         * @return this builder
         */
        public BiMultimapBuilder initialSize(final int initialSize) {
            this.initialSize = initialSize;
            return this;
        }

        /**
         * @return an instance
         */
        public BiMultimap build() {
            return new BiMultimap<>(this);
        }
    }

    private BiMultimap(final BiMultimapBuilder builder) {

        // Zero and negative sizes are rejected here, at build time, not when initialSize is set.
        Preconditions.argumentInRange(builder.initialSize, 1, Integer.MAX_VALUE, "initialSize must be positive");

        // Divides by the default 0.75 load factor so initialSize entries fit without a rehash: 16
        // gives 22 (ceil of 21.33), and 100 gives 134.
        final int initialCapacity = (int) Math.ceil(builder.initialSize / 0.75);
        forward = new LinkedHashMap<>(initialCapacity);
        backward = new LinkedHashMap<>(initialCapacity);
    }
}
