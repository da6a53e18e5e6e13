/*
 * Exercises a registry that keeps its lookups as a stack. The latest push answers first, unmatched
 * requests fall back to earlier entries, an excluding entry hides a type, and removing a
 * registration restores the earlier answers. The last test covers combined lookups.
 */
package app.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/**
 * The lookup chain that decorates the model graph's items: a registry of chained lookups.
 */
class LookupChainTest {

    @Test
    void laterRegistrationsAnswerFirstAndFallBackToEarlierOnes() {
        Registry registry = new Registry();
        // handleWith pushes the handler itself.
        Registration lengths = registry.handleWith(String.class, Integer.class, String::length);
        registry.push(Lookups.typed(CharSequence.class, "fixed"));

        assertEquals(3, registry.resolve("abc", Integer.class));
        assertEquals("fixed", registry.resolve("abc", CharSequence.class));
        // 42 is not a String, so the length handler does not apply, and nothing else offers
        // Integer.
        assertNull(registry.resolve(42, Integer.class));

        registry.remove(lengths);
        assertNull(registry.resolve("abc", Integer.class));
        assertEquals("fixed", registry.resolve("abc", CharSequence.class));
    }

    @Test
    void excludingHidesTheTypeFromEarlierRegistrations() {
        Registry registry = new Registry();
        registry.push(Lookups.typed(CharSequence.class, "hidden"));
        // Pushed last, the excluding entry is asked first and stops the request before it reaches
        // "hidden".
        registry.push(Lookups.excluding(CharSequence.class));

        assertNull(registry.resolve("item", CharSequence.class));
    }

    @Test
    void combinedLookupAsksTheFirstThenTheNext() {
        Lookup first = Lookup.of(String.class, "first");
        Lookup next = Lookup.wrap(Integer.valueOf(7));
        Lookup both = Lookup.combine(first, next);

        assertSame("first", both.lookup(String.class));
        assertEquals(7, both.lookup(Integer.class));
        assertNull(Lookup.lookup(Double.class, both));
        // With a default given, a type that neither part offers yields 1.5 instead of null.
        assertEquals(1.5, Lookup.lookup(Double.class, both, 1.5));
        // When both parts offer String, the first part wins.
        assertSame("first", Lookup.combine(first, Lookup.of(String.class, "next")).lookup(String.class));
    }
}
