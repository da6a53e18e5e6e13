/*
 * Maps the four base directions to the fixed indices 0 to 3, in compass order from NORTH, and back
 * again.
 */
package app.graph.layout.options;

/**
 * An enumeration for the base directions.
 */
public enum CardinalDirection {
    NORTH(0), EAST(1), SOUTH(2), WEST(3);

    private final int index;

    CardinalDirection(final int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static final CardinalDirection fromIndex(final int index) {
        for (final CardinalDirection direction : values()) {
            if (index == direction.index) {
                return direction;
            }
        }

        // Any index outside 0 to 3, such as 4 or -1, is rejected here rather than wrapped.
        throw new IllegalArgumentException("Enum has no value " + index);
    }
}
