/*
 * Pairs two treemap strategies with the integer codes 0 and 1 and converts a code back to its
 * constant.
 */
package app.graph.layout.options;

public enum TreemapStrategy {

    SQUARIFIED(0),
    SLICE_AND_DICE(1);
    private final int value;

    TreemapStrategy(int k) {
        this.value = k;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Linear scan over values(): fromValue(1) yields SLICE_AND_DICE, while fromValue(2) matches
     * nothing and throws.
     */
    public static final TreemapStrategy fromValue(int k) {
        for (TreemapStrategy x : values()) {
            try {
                if (k == x.value) {
                    return x;
                }
            } catch (IllegalArgumentException badEnumValue) {
                throw badEnumValue;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + k);
    }
}
