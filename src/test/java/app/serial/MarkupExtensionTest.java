/*
 * Checks the markup extensions that convert to values. ArrayExtension rebuilds an array typed by
 * its component type, including a primitive int array. GenericListExtension and ItemList convert
 * to lists, and NullExtension converts to null.
 */
package app.serial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.binding.Lookup;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MarkupExtensionTest {

    @Test
    void arrayExtensionsRebuildATypedArray() {
        final ArrayExtension extension = new ArrayExtension(new String[] { "a", "b" });
        assertEquals(String.class, extension.getComponentType());
        assertArrayEquals(new String[] { "a", "b" }, (String[]) extension.convert(Lookup.EMPTY));

        final ArrayExtension numbers = new ArrayExtension(int.class);
        numbers.getItems().addAll(List.of(1, 2, 3));
        // With int.class as the component type, the boxed items 1, 2 and 3 come back as an int[].
        assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) numbers.convert(null));

        // An ArrayExtension built with no arguments throws IllegalStateException on convert.
        assertThrows(IllegalStateException.class, () -> new ArrayExtension().convert(null));
    }

    @Test
    void listExtensionsKeepTheirItemsWhenTheTypeChanges() {
        final GenericListExtension extension = new GenericListExtension();
        extension.setType(String.class);
        extension.getItems().add("x");
        // Changing the type after an item has been added must keep the item "x".
        extension.setType(Object.class);
        assertEquals(List.of("x"), extension.convert(null));

        assertEquals(Arrays.asList("p", "q"), new ItemList(Arrays.asList("p", "q")).convert(null));
        assertNull(new NullExtension().convert(null));
    }
}
