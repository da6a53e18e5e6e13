package app.graph.cluster;

/**
 * The styles of the orthogonal layout (OrthogonalLayout.setLayoutStyle); codes in declaration order.
 */
public enum LayoutStyle {
    NORMAL(0),
    UNIFORM(1),
    BOX(2),
    MIXED(3),
    FIXED_MIXED(4),
    FIXED_BOX(5);

    private final int code;

    LayoutStyle(int code) {
        this.code = code;
    }

    /**
     * Get the code associated with this enumeration.
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Map a code to its enumeration value.
     */
    public static LayoutStyle fromCode(int code) {
        for (LayoutStyle value : LayoutStyle.values()) {
            if (code == value.code) {
                return value;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + code);
    }
}
