/*
 * Enumerates neighbour directions with numeric codes 1, 2 and 3 and maps codes back to constants.
 */
package app.graph2;

public enum Direction {
    PREDECESSOR(1),
    SUCCESSOR(2),
    BOTH(3);

    private final int value;

    Direction(int val) {
        value = val;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search over values(): 2 returns SUCCESSOR, while 0 or 4 ends in
     * IllegalArgumentException. The scan also stops after the first constant when the guard is
     * null.
     */
    public final static Direction fromValue(int v) {
    	int[] context = Guard.getGuard();

        for(Direction c : values()) {
            try {
                if (v == c.value) {
                    return c;
                }
            } catch (IllegalArgumentException iae) {
                throw unwrap(iae);
            }
            if (context == null) break;
        }
        throw new IllegalArgumentException("Enum has no value " + v);
    }

    private static IllegalArgumentException unwrap(IllegalArgumentException iae) {
    	return iae;
    }
}
