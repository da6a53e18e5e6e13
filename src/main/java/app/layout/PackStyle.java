/*
 * Pairs three packing styles with the integers 0, 1 and 3, so 2 has no constant. fromValue scans
 * the constants in declaration order and throws IllegalArgumentException when no scanned constant
 * matches.
 */
package app.layout;

public enum PackStyle {

    COMPACT(0),

    ADAPTIVE(1),

    STABLE(3);

    private final int value;

    PackStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final PackStyle fromValue(int value) {
        PackStyle[] styles = PackStyle.values();
        boolean trace = Graph.getKey() != null;
        for (PackStyle status : styles) {
            try {
                if (value == status.value) {
                    return status;
                }
            } catch (IllegalArgumentException e) {
                throw wrapError(e);
            }
            // With Graph.getKey() null only COMPACT is checked, so fromValue(1) throws rather than
            // returning ADAPTIVE.
            if (!trace) {
                break;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }

    private static IllegalArgumentException wrapError(IllegalArgumentException e) {
        return e;
    }
}
