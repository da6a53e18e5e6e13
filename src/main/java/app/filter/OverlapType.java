/*
 * Gives each overlap type a fixed integer code from 0 to 6. fromValue maps a code back to its
 * constant.
 */
package app.filter;

public enum OverlapType {
    BALANCED(0),
    NODE_OVERLAP(1),
    LABEL_OVERLAP(2),
    EDGE_OVERLAP(3),
    PREFERRED_PLACEMENT(4),
    PARTITION_GRID_OVERLAP(5),
    NONE(6);

    private final int value;

    OverlapType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Searches the constants in order. A code with no match throws IllegalArgumentException.
     */
    public static final OverlapType fromValue(int value) {
        for (OverlapType type : values()) {
            try {
                if (value == type.value) {
                    return type;
                }
            } catch (java.lang.IllegalArgumentException e) {
                throw e;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
