/*
 * Checks that NullSafeSet stores null as an ordinary element, drops duplicates, lists null after
 * the other elements in its arrays, and drops null under retainAll when null is not kept.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NullSafeSetTest {

    @Test
    void holdsNullAsAnElementAndListsItLast() {
        final NullSafeSet<String> set = new NullSafeSet<>(Arrays.asList("a", null, "a"));

        // The duplicate "a" collapses, leaving "a" and null.
        assertEquals(2, set.size());
        assertTrue(set.contains(null));
        assertArrayEquals(new String[] { "a", null }, set.toArray(new String[0]));
        assertTrue(set.containsAll(Arrays.asList(null, "a")));

        // retainAll returns true because it removes null.
        assertTrue(set.retainAll(Arrays.asList("a")));
        assertFalse(set.contains(null));
        assertArrayEquals(new Object[] { "a" }, set.toArray());
    }
}
