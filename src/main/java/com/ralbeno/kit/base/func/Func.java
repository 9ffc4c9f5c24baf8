package com.ralbeno.kit.base.func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Common functional operations applied to {@code List} and {@code Collection} data structures.
 */
public final class Func {
    private Func() {
    }

    /**
     * Filter the input {@code Collection} and yield a new filtered {@code Collection}.
     *
     * @param input  the source
     * @param filter the filter predicate
     * @param <T>    the collection content type
     * @return the filtered collection
     */
    public static <T> Collection<T> filter(final Collection<T> input, final F.f1b<T> filter) {
        // Sized to the input as an upper bound, so adding never regrows the list. The result is a
        // new ArrayList in iteration order, and the input is left unchanged.
        final Collection<T> filtered = new ArrayList<T>(input.size());

        for (T i : input) {
            if (filter.invoke(i)) {
                filtered.add(i);
            }
        }

        return filtered;
    }

    /**
     * Filter the input {@code List} and yield a new filtered {@code List}.
     *
     * @param input  the source
     * @param filter the filter predicate
     * @param <T>    the collection content type
     * @return the filtered collection
     */
    public static <T> List<T> filter(final List<T> input, final F.f1b<T> filter) {
        final List<T> filtered = new ArrayList<T>(input.size());

        for (T i : input) {
            if (filter.invoke(i)) {
                filtered.add(i);
            }
        }

        return filtered;
    }

    /**
     * Maps the input {@code Collection} and yields a new collection.
     *
     * @param input the source
     * @param map   the mapping
     * @param <I>   the source type
     * @param <O>   the resulting type
     * @return the mapped collection
     */
    public static <I, O> Collection<O> map(final Collection<I> input, final F.f1<O, I> map) {
        final Collection<O> mapped = new ArrayList<O>(input.size());

        for (I i : input) {
            // Exactly one output element per input element, in iteration order, whatever the
            // mapping returns, null included.
            mapped.add(map.invoke(i));
        }

        return mapped;
    }

    /**
     * Maps the input {@code List} and yields a new list.
     *
     * @param input the source
     * @param map   the mapping
     * @param <I>   the source type
     * @param <O>   the resulting type
     * @return the mapped list
     */
    public static <I, O> List<O> map(final List<I> input, final F.f1<O, I> map) {
        final List<O> mapped = new ArrayList<O>(input.size());

        for (I i : input) {
            mapped.add(map.invoke(i));
        }

        return mapped;
    }

    /**
     * Maps each entry of an {@code input} {@code List} to several entries in a corresponding output list. All yielded
     * collections will be concatenated.
     *
     * @param input the source
     * @param map   the mapping
     * @param <I>   the source type
     * @param <O>   the resulting type
     * @return the mapped list
     */
    public static <I, O> List<O> mapOneToMany(final List<I> input, final F.f1<List<O>, I> map) {
        // Capacity is only a hint here: each input may yield any number of elements, so the list
        // can grow past input.size().
        final List<O> mapped = new ArrayList<O>(input.size());

        for (I i : input) {
            // Results are appended in input order; an empty list from the mapping contributes
            // nothing.
            mapped.addAll(map.invoke(i));
        }

        return mapped;
    }

    /**
     * Filter an input {@code Collection} and map it to an output {@code Collection}.
     *
     * @param input  the source
     * @param filter the filter predicate
     * @param map    the mapping
     * @param <I>    the source type
     * @param <O>    the resulting type
     * @return the mapped collection
     */
    public static <I, O> Collection<O> filtermap(final Collection<I> input,
                                                 final F.f1<Boolean, I> filter,
                                                 final F.f1<O, I> map) {

        final Collection<O> mapped = new ArrayList<O>(input.size());

        for (I i : input) {
            // The filter returns a boxed Boolean, so a null result fails with NullPointerException
            // on unboxing. The mapping runs only for accepted elements.
            if (filter.invoke(i)) {
                mapped.add(map.invoke(i));
            }
        }

        return mapped;
    }
}
