/*
 * Checks the functional helpers in Func and the package's Optional. Filtering, mapping and
 * one-to-many mapping keep the input list's order, and Optional.of(null) gives an empty value
 * whose get() throws.
 */
package com.ralbeno.kit.base.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class FuncTest {

    @Test
    public void filterMapAndTheirCombinationsKeepOrder() {
        List<Integer> input = Arrays.asList(1, 2, 3, 4);
        assertEquals(Arrays.asList(2, 4), Func.filter(input, i -> i % 2 == 0));
        assertEquals(Arrays.asList("1", "2", "3", "4"), Func.map(input, String::valueOf));
        assertEquals(Arrays.asList(1, 1, 2, 2), Func.mapOneToMany(Arrays.asList(1, 2), i -> Arrays.asList(i, i)));

        Collection<Integer> set = new HashSet<>(input);
        // A HashSet gives no order to compare, so plain filter is checked only by size;
        // filtermap's expected [30, 40] takes 3 before 4 from the set's iteration.
        assertEquals(2, Func.filter(set, i -> i > 2).size());
        assertEquals(Arrays.asList(30, 40), Func.filtermap(set, i -> i > 2, i -> i * 10));
    }

    @Test(expected = NoSuchElementException.class)
    public void optionalOfNullIsEmptyAndGetThrows() {
        Optional<String> empty = Optional.of(null);
        assertFalse(empty.isPresent());
        assertEquals("x", Optional.of("x").get());
        empty.get();
    }
}
