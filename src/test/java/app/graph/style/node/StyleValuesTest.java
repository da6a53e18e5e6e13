package app.graph.style.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The value types of the styles: corner sets combine to their named constants, and the enums
 * refuse codes they do not know.
 */
class StyleValuesTest {

    @Test
    void cornersCombineToTheNamedSets() {
        assertSame(CornerSet.TOP, CornerSet.TOP_LEFT.combine(CornerSet.TOP_RIGHT));
        // LEFT and RIGHT together cover all four corners, so the combination is the ALL constant
        // itself.
        assertSame(CornerSet.ALL, CornerSet.LEFT.combine(CornerSet.RIGHT));
        // An unnamed combination is a new element with the combined bits.
        assertEquals(6, CornerSet.TOP_RIGHT.combine(CornerSet.BOTTOM_LEFT).getBits());
    }

    @Test
    void cornerSetsAreFoundByNameIgnoringCase() {
        assertSame(CornerSet.BOTTOM_RIGHT, CornerSet.fromName("bottom_right"));
        // An unknown name gives null rather than an exception, unlike the enums' fromValue below.
        assertNull(CornerSet.fromName("MIDDLE"));
    }

    @Test
    void unknownCodesAreRejected() {
        // fromValue throws on a code it does not know instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> Direction.fromValue(4));
        assertThrows(IllegalArgumentException.class, () -> Anchor.fromValue(2));
        assertThrows(IllegalArgumentException.class, () -> ArrowType.fromValue(-1));
    }
}
