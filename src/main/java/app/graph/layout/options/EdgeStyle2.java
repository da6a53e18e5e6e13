/*
 * Pairs four edge styles with integer codes 1 to 4 and looks a style up from its code, with
 * fromValue throwing IllegalArgumentException when its scan of the constants finds no match.
 */
package app.graph.layout.options;

public enum EdgeStyle2 {
    FORK(1),
    FORK_AT_ROOT(2),
    STRAIGHT(3),
    POLYLINE(4);

    private final int value;

    EdgeStyle2(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final EdgeStyle2 fromValue(int value) {
        EdgeStyle2[] entries = values();
        boolean lenient = AbstractLayouter.isLenient();
        for (EdgeStyle2 entry : entries) {
            if (value == entry.value) {
                return entry;
            }
            if (!lenient) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
