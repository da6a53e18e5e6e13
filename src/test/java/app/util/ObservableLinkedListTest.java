/*
 * Checks that ObservableLinkedList keeps order for positional adds and linkFirst, answers get,
 * indexOf and containsAll correctly, and fires its change listener once for each insertion or
 * removal that actually happens.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObservableLinkedListTest {

    @Test
    void keepsItsOrderAndReportsEveryChange() {
        final ObservableLinkedList<String> list = new ObservableLinkedList<>(List.of("a", "c"));
        final List<String> log = new ArrayList<>();
        list.addChangeListener((sender, args) -> log.add("changed"));

        list.add(1, "b");
        list.linkFirst("start");
        assertEquals(List.of("start", "a", "b", "c"), new ArrayList<>(list));
        assertEquals("b", list.get(2));
        assertEquals(3, list.indexOf("c"));

        assertTrue(list.remove("a"));
        // Removing a missing element returns false, and the total of three events below shows that
        // it fires no change.
        assertFalse(list.remove("missing"));
        assertArrayEquals(new String[] { "start", "b", "c" }, list.toArray(new String[0]));
        assertTrue(list.containsAll(List.of("b", "c")));
        assertEquals(3, log.size(), "two insertions and one removal");
    }

    @Test
    void addingAtTheSizeAppends() {
        final ObservableLinkedList<String> list = new ObservableLinkedList<>(List.of("a", "b"));

        // Index 2 equals the size of the list, so "c" is appended after "b".
        list.add(2, "c");
        assertEquals(List.of("a", "b", "c"), new ArrayList<>(list));
    }
}
