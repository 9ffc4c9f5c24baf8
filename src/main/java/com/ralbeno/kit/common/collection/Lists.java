package com.ralbeno.kit.common.collection;

import com.ralbeno.kit.base.func.F;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link List} utility functions.
 */
public final class Lists {
    private Lists() {}

    /**
     * Partition a list.
     *
     * <p>Splits the list into consecutive partitions; a new partition begins at each element for which the
     * predicate holds.</p>
     *
     * @param inputList the list to partition
     * @param partition predicate for creating a partition.
     * @param <T> the list's element type
     * @return the partitioned list.
     */
    public static <T> List<List<T>> partition(final List<T> inputList, final F.f1b<T> partition) {
        // With predicate "is even", [1, 2, 3, 4, 5] gives [[1], [2, 3], [4, 5]]. Elements before
        // the first match form their own leading partition.
        final List<List<T>> partitionedList = new ArrayList<List<T>>();
        List<T> currentPartition = new ArrayList<T>();

        for (T item : inputList) {
            if (partition.invoke(item)) {
                // This is empty only when the very first element matches; the guard keeps that
                // empty partition out of the result.
                if (currentPartition.size() > 0) {
                    partitionedList.add(currentPartition);
                }
                currentPartition = new ArrayList<T>();
                currentPartition.add(item);

            } else {
                currentPartition.add(item);
            }
        }

        // An empty input yields an empty outer list, never one holding an empty partition.
        if (currentPartition.size() > 0) {
            partitionedList.add(currentPartition);
        }

        return partitionedList;
    }

    @SafeVarargs
    public static <T> List<T> flatten(final List<T>... lists) {
        // The total is summed first so the result is allocated once; a null list argument throws
        // NullPointerException.
        int totalSize = 0;
        for (final List<T> list : lists) {
            totalSize += list.size();
        }

        final List<T> flat = new ArrayList<T>(totalSize);

        for (final List<T> list : lists) {
            flat.addAll(list);
        }

        return flat;
    }

    /**
     * Filter, then partition a given input list.
     *
     * @param inputList the list to filter/partition
     * @param filter predicate for filtering
     * @param partition predicate for creating a partition.
     * @param <T> the list's element type
     * @return the partitioned list.
     */
    public static <T> List<List<T>> filterPartition(final List<T> inputList,
            final F.f1b<T> filter,
            final F.f1b<T> partition) {

        final List<List<T>> partitionedList = new ArrayList<List<T>>();
        List<T> currentPartition = new ArrayList<T>();

        for (T item : inputList) {
            // Rejected elements are dropped entirely and never start a partition, so the partition
            // predicate sees only accepted elements.
            if (filter.invoke(item)) {
                if (partition.invoke(item)) {
                    if (currentPartition.size() > 0) {
                        partitionedList.add(currentPartition);
                    }
                    currentPartition = new ArrayList<T>();
                    currentPartition.add(item);

                } else {
                    currentPartition.add(item);
                }
            }
        }

        if (currentPartition.size() > 0) {
            partitionedList.add(currentPartition);
        }

        return partitionedList;
    }
}
