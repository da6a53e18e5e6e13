/*
 * Checks the Stream2 helpers over iterables: copying to a list, finding the first match or null,
 * building primitive and typed arrays, flattening with selectMany, and testing with all.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.List;

import org.junit.jupiter.api.Test;

class Stream2Test {

    @Test
    void queriesWalkTheWholeSequence() {
        final List<Integer> numbers = List.of(3, 1, 4, 1, 5);

        assertEquals(numbers, Stream2.toList(numbers));
        // 5 is the only element above 4, and no element exceeds 5, so the next query returns null.
        assertEquals(Integer.valueOf(5), Stream2.firstMatchOrNull(numbers, n -> n > 4));
        assertNull(Stream2.firstMatchOrNull(numbers, n -> n > 5));
        assertArrayEquals(new double[] { 1.5, 2.5 }, Stream2.toDoubleArray(List.of(1.5, 2.5)));
        // The ArrayDeque keeps the list's order, so the array holds the same five elements in the
        // same order.
        assertArrayEquals(new Integer[] { 3, 1, 4, 1, 5 }, Stream2.toArray(Integer.class, new ArrayDeque<>(numbers)));
        assertEquals(List.of(3, 3, 1, 1), Stream2.toList(Stream2.selectMany(List.of(3, 1), n -> List.of(n, n))));
    }

    @Test
    void allIsTrueOnlyWhenEveryElementMatches() {
        final List<Integer> numbers = List.of(3, 1, 4, 1, 5);

        // 1 fails n > 2, so all is false; every element exceeds 0, so the next call is true.
        assertFalse(Stream2.all(numbers, n -> n > 2));
        assertTrue(Stream2.all(numbers, n -> n > 0));
    }
}
