package app.graph.cluster;

import javax.annotation.Nullable;

/**
 * The direction of an edge segment in the orthogonal drawing, clockwise from north. An edge's
 * shape is written as a string of their symbols: '^' north (up), '>' east, '_' south (down) and
 * '<' west.
 */
enum NodeOrientation {
    /**
     * The declaration order is the clockwise order; index, step and fromIndex rely on ordinals 0
     * to 3.
     */
    NORTH('^'), EAST('>'), SOUTH('_'), WEST('<');

    /** Same as {@link #NORTH}: the flow from the bottom to the top. */
    static final NodeOrientation BOTTOM_TO_TOP = NORTH;
    /** Same as {@link #EAST}. */
    static final NodeOrientation LEFT_TO_RIGHT = EAST;
    /** Same as {@link #SOUTH}. */
    static final NodeOrientation TOP_TO_BOTTOM = SOUTH;
    /** Same as {@link #WEST}. */
    static final NodeOrientation RIGHT_TO_LEFT = WEST;

    private final char symbol;

    NodeOrientation(char symbol) {
        this.symbol = symbol;
    }

    char symbol() {
        return symbol;
    }

    /** 0 to 3, clockwise from north. */
    int index() {
        return ordinal();
    }

    static NodeOrientation fromIndex(int index) {
        // The mask keeps the low two bits, so any int, negative ones too, wraps into 0 to 3: 5
        // gives EAST and -1 gives WEST.
        return values()[index & 3];
    }

    static NodeOrientation fromChar(char symbol) {
        for (NodeOrientation o : values()) {
            if (o.symbol == symbol) {
                return o;
            }
        }
        // Only the four symbols are accepted; any other char in a shape string fails here.
        throw new IllegalArgumentException("no orientation has the symbol " + symbol);
    }

    boolean matches(@Nullable NodeOrientation other) {
        // A null never matches.
        return this == other;
    }

    /** Same as {@link #matches(NodeOrientation)}. */
    boolean sameAs(@Nullable NodeOrientation other) {
        return matches(other);
    }

    /** Same as {@link #matches(NodeOrientation)}. */
    boolean includes(@Nullable NodeOrientation other) {
        return matches(other);
    }

    /** True for east and west. */
    boolean isHorizontalFlow() {
        return this == EAST || this == WEST;
    }

    /** A right turn. */
    NodeOrientation next() {
        return step(1);
    }

    /** A left turn. */
    NodeOrientation prev() {
        // Three right turns make one left turn: NORTH.step(3) is WEST.
        return step(3);
    }

    NodeOrientation opposite() {
        return step(2);
    }

    /** The orientation after the given number of right turns. */
    NodeOrientation step(int turns) {
        // The sum may exceed 3 and fromIndex wraps it: WEST.step(2) is index 5, which is EAST.
        return fromIndex(ordinal() + turns);
    }

    /** The symbol, so that shapes can be built by appending orientations. */
    @Override
    public String toString() {
        return String.valueOf(symbol);
    }
}
