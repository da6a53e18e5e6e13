/*
 * Checks two LabelItems helpers that turn items into keyed sequences. keyedEntries pairs each item
 * with a key from a function, or with the item itself. keyedNeighbors turns links into (key,
 * neighbour, data) triples and skips links whose neighbour or data is null. Both give an empty
 * iteration for a null source.
 */
package app.binding2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The keyed entries and neighbour triples that the builders' node and edge passes run over.
 */
class LabelItemsTest {

    /**
     * Copies any Iterable into a list so entries and triples can be compared with equals and
     * streamed.
     */
    private static <T> List<T> list(Iterable<T> items) {
        List<T> result = new ArrayList<>();
        items.forEach(result::add);
        return result;
    }

    @Test
    void neighboursAreKeyedByTheKeyFunctionOrThemselvesAndIncompleteOnesAreDropped() {
        // Each link is "neighbour:edge data"; an empty part stands for null.
        List<String> links = Arrays.asList("a:x", ":y", "b:", "c:z");
        DataFunction<String> upper = neighbour -> neighbour.toUpperCase();

        // "a:x" gives neighbour "a", data "x" and key "A". ":y" has no neighbour and "b:" has no
        // data, so both are dropped. "c:z" gives ("C", "c", "z").
        List<Triple<Object, String, String>> keyed = list(LabelItems.keyedNeighbors(links,
                link -> link.startsWith(":") ? null : link.substring(0, 1),
                link -> link.endsWith(":") ? null : link.substring(2), upper));
        assertEquals(List.of(new Triple<>("A", "a", "x"), new Triple<>("C", "c", "z")), keyed);

        List<Triple<Object, String, String>> unkeyed = list(LabelItems.keyedNeighbors(links,
                link -> link.startsWith(":") ? null : link.substring(0, 1),
                link -> link.endsWith(":") ? null : link.substring(2), null));
        // Without a key function each neighbour is its own key, so the triple repeats it, as in
        // ("a", "a", "x").
        assertEquals(List.of(new Triple<>("a", "a", "x"), new Triple<>("c", "c", "z")), unkeyed);

        assertFalse(LabelItems.keyedNeighbors(null, link -> link, link -> link, null).iterator().hasNext());
    }

    @Test
    void entriesAreKeyedByTheKeyFunctionOrTheItemItself() {
        List<String> items = List.of("a", "b");

        // Each key is the item with "1" appended, while the entry values stay the original items
        // in order.
        List<Map.Entry<Object, String>> keyed = list(LabelItems.keyedEntries(items, item -> item + "1"));
        assertEquals(List.of("a1", "b1"), keyed.stream().map(Map.Entry::getKey).toList());
        assertEquals(items, keyed.stream().map(Map.Entry::getValue).toList());

        List<Map.Entry<Object, String>> unkeyed = list(LabelItems.keyedEntries(items, null));
        assertEquals(List.of("a", "b"), unkeyed.stream().map(Map.Entry::getKey).toList());
        assertFalse(LabelItems.keyedEntries(null, null).iterator().hasNext());
    }
}
