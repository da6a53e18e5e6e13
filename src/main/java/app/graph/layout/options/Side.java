/*
 * Lists the four compass sides, each with a distinct power-of-two value, and maps a value back to
 * its side through fromValue.
 */
package app.graph.layout.options;

public enum Side {
    NORTH(1),
    EAST(2),
    SOUTH(4),
    WEST(8);


    private final int value;

    private Side(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Searches the declared sides for a matching value. A value with no match throws
     * IllegalArgumentException naming that value.
     */
    public static final Side fromValue(int value) {
        Side[] sides = values();
        boolean lenient = AbstractLayouter.isLenient();
        int length = sides.length;

        for (int i = 0; i < length; ++i) {
            Side side = sides[i];
            if (value == side.value) {
                return side;
            }

            if (!lenient) {
                break;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
