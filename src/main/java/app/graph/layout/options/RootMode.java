/*
 * Enumerates four root modes, each with a fixed integer code that getValue returns and fromValue
 * maps back.
 */
package app.graph.layout.options;

public enum RootMode {

    DIRECTED_ROOT(0),

    CENTER_ROOT(1),

    WEIGHTED_CENTER_ROOT(2),

    SELECTED_ROOT(3);


    private final int value;

    RootMode(final int value0) {
        value = value0;
    }

    public int getValue() {
        return value;
    }

    public static final RootMode fromValue(int val) {
        for (RootMode mode : values()) {
            if (val == mode.value) {
                return mode;
            }
        }
        // Codes with no matching mode, such as 4 or -1, reach here.
        throw new IllegalArgumentException("Enum has no value " + val);
    }
}
