/*
 * Checks Combiner flags through Side, a test subclass whose values are bits: LEFT is 1, RIGHT 2
 * and TOP 4, and BOTH is 3, the sum of LEFT and RIGHT. EnumParser parses names or numbers into a
 * flag, combine and remove work on the bits, and toString prints the flags that are set.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class CombinerTest {

    static final class Side extends Combiner<Side> {
        static final Side NONE = new Side(0, "NONE");
        static final Side LEFT = new Side(1, "LEFT");
        static final Side RIGHT = new Side(2, "RIGHT");
        static final Side BOTH = new Side(3, "BOTH");
        static final Side TOP = new Side(4, "TOP");
        /**
         * The array that getValues returns and that fromOrdinal and fromName search.
         */
        private static final Side[] VALUES = { NONE, LEFT, RIGHT, BOTH, TOP };

        private Side(final int value, final String name) {
            super(value, name);
        }

        @Override
        protected Side[] getValues() {
            return VALUES;
        }

        @Override
        protected Side byValue(final int value) {
            return fromOrdinal(value);
        }

        /**
         * Returns the listed Side with this value, or a new unnamed Side for a value not in the
         * list, such as the combination 5.
         */
        public static Side fromOrdinal(final int value) {
            for (final Side side : VALUES) {
                if (side.getValue() == value) {
                    return side;
                }
            }
            // A new instance is built on every call, so the test compares such values with
            // assertEquals rather than assertSame.
            return new Side(value, null);
        }

        /**
         * Matches the name without regard to case, and returns null when no value matches.
         */
        public static Side fromName(final String name) {
            for (final Side side : VALUES) {
                if (side.toString().equalsIgnoreCase(name)) {
                    return side;
                }
            }
            return null;
        }
    }

    @Test
    void flagsParseCombineAndPrintByTheirBits() throws Exception {
        // LEFT and RIGHT are 1 and 2, so "left, Right" parses to 3, which is BOTH.
        assertSame(Side.BOTH, EnumParser.parseFlags(Side.class, "left, Right"));
        // The spaces around 4 must be ignored, giving TOP.
        assertSame(Side.TOP, EnumParser.parseFlags(Side.class, " 4 "));

        final Side leftAndTop = Combiner.combine(Side.LEFT, Side.TOP);
        assertEquals("LEFT, TOP", leftAndTop.toString());
        assertEquals(Side.fromOrdinal(5), leftAndTop);
        // Removing BOTH (3) from 5 clears bits 1 and 2 and leaves 4, which is TOP.
        assertSame(Side.TOP, Combiner.remove(leftAndTop, Side.BOTH));
        // With a null first operand, combine returns the other flag itself.
        assertSame(Side.LEFT, Combiner.combine(null, Side.LEFT));
    }
}
