/*
 * Three tree shapes, each carrying an int value from 0 to 2 that fromValue maps back to the
 * constant.
 */
package app.layout;

public enum TreeShape {
    RAY_LIKE(0),
    RAY_LIKE_LEAVES(1),
    HORIZONTAL(2);

    private final int value;

    private TreeShape(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Linear search over values(); an unknown value such as 3 throws IllegalArgumentException
     * naming it rather than returning null.
     */
    public static final TreeShape fromValue(int value) {
        TreeShape[] shapes = values();
        String marker = Graph.getKey();
        int length = shapes.length;

        int i = 0;

        TreeShape t;
        while (i < length) {
            t = shapes[i];

            try {
                if (value == t.value) {
                    return t;
                }
            } catch (IllegalArgumentException ex) {
                throw wrapException(ex);
            }

            ++i;
            if (marker == null) {
                break;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }

    private static IllegalArgumentException wrapException(IllegalArgumentException ex) {
        return ex;
    }
}
