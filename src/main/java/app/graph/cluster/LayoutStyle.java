package app.graph.cluster;

/**
 * The styles of the orthogonal layout (OrthogonalLayout.setLayoutStyle); codes in declaration order.
 */
public enum LayoutStyle {
    /**
     * LayoutPhase treats styles 0 and 1 as NORMAL and UNIFORM, matching these codes.
     */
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
}
