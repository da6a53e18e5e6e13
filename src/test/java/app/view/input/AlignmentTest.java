/*
 * Checks how Alignment values combine and print: combine and and return the named composite where
 * one exists, an unnamed combination prints its sides joined by a comma and equals what forValue
 * gives for its mask, and parse matches named values regardless of case.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class AlignmentTest {

    @Test
    void combinedSidesGiveTheNamedComposites() {
        assertSame(Alignment.HORIZONTAL, Alignment.EAST.combine(Alignment.WEST));
        assertSame(Alignment.VERTICAL, Alignment.NORTH.combine(Alignment.SOUTH));
        assertSame(Alignment.ALL, Alignment.BORDER.combine(Alignment.CENTER));
        assertSame(Alignment.CORNERS, Alignment.BORDER.and(Alignment.CORNERS));
        assertSame(Alignment.NORTH, Alignment.forValue(Alignment.NORTH.mask()));
    }

    @Test
    void unnamedCombinationsListTheirSides() {
        final Alignment northAndCenter = Alignment.NORTH.combine(Alignment.CENTER);
        assertEquals("North, Center", northAndCenter.toString());
        assertEquals(Alignment.forValue(0x12), northAndCenter);
    }

    @Test
    void parseIgnoresCaseAndKnowsOnlyNamedValues() {
        assertSame(Alignment.SOUTH_EAST, Alignment.parse("southeast"));
        assertSame(Alignment.ALL, Alignment.parse("ALL"));
        // The comma-joined text of an unnamed combination is not parsed back, so toString and
        // parse round-trip only for named values.
        assertNull(Alignment.parse("North, Center"));
    }
}
