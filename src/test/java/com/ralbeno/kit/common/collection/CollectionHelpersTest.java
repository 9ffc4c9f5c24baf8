/*
 * Checks the collection helpers: BiMultimap lookups in both directions and its size check, the
 * combined iterable over several collections, and the list partition, filter-partition and flatten
 * helpers.
 */
package com.ralbeno.kit.common.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class CollectionHelpersTest {

    @Test
    public void biMultimapMapsBothWays() {
        @SuppressWarnings("unchecked")
        BiMultimap<String, Integer> map = BiMultimap.builder().initialSize(4).build();
        assertTrue(map.put("a", 1));
        // Putting a pair already present returns false and adds nothing.
        assertFalse(map.put("a", 1));
        map.put("a", 2);
        map.put("b", 1);

        // Both lookups are compared as lists, so values must come in insertion order: 1 then 2 for
        // "a", and "a" then "b" for 1.
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(map.from("a")));
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(map.to(1)));
        // Removing one pair clears it from both sides, leaving only "b" mapped to 1; an unknown
        // key gives an empty set.
        map.remove("a", 1);
        assertFalse(map.contains("a", 1));
        assertEquals(Collections.singleton("b"), map.to(1));
        assertTrue(map.from("z").isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void biMultimapRefusesAnInitialSizeBelowOne() {
        BiMultimap.builder().initialSize(0).build();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void combinedIterableRunsOverEachCollectionInTurnAgainAndAgain() {
        // Fully qualified because java.util.Collections is imported too. The two empty lists in
        // the middle must be skipped without ending the iteration.
        Iterable<Integer> combined = com.ralbeno.kit.common.collection.Collections.combinedIterable(
                Arrays.asList(1, 2), Collections.<Integer>emptyList(), Collections.<Integer>emptyList(),
                Arrays.asList(3));
        // Two passes check that each iterator() call starts again from the first collection.
        for (int pass = 0; pass < 2; ++pass) {
            List<Integer> seen = new ArrayList<>();
            for (Integer i : combined) {
                seen.add(i);
            }
            assertEquals(Arrays.asList(1, 2, 3), seen);
        }
        Iterator<Integer> none = com.ralbeno.kit.common.collection.Collections.combinedIterator();
        assertFalse(none.hasNext());
        try {
            none.next();
            throw new AssertionError("next() on an empty iterator");
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsPartitionFilterAndFlatten() {
        List<Integer> input = Arrays.asList(1, 2, 3, 4, 5);
        // A new group starts at each element the predicate accepts: 2 and 4 open groups, giving
        // [1], [2, 3], [4, 5].
        assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(2, 3), Arrays.asList(4, 5)),
                Lists.partition(input, i -> i % 2 == 0));
        // The filter first drops 1 and 3, leaving 2, 4 and 5, which split at the even values into
        // [2] and [4, 5].
        assertEquals(Arrays.asList(Arrays.asList(2), Arrays.asList(4, 5)),
                Lists.filterPartition(input, i -> i > 1 && i != 3, i -> i % 2 == 0));
        assertTrue(Lists.partition(Collections.<Integer>emptyList(), i -> true).isEmpty());
        assertEquals(Arrays.asList(1, 2, 3), Lists.flatten(Arrays.asList(1), Arrays.asList(2, 3)));
    }
}
