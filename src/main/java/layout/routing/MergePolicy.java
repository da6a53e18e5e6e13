package layout.routing;

/**
 * How {@link MergeStrategy} joins the layers of one part of a graph to the layers of another:
 * beside them (right or left, aligned at the top, center or bottom) or above or below them.
 */
public enum MergePolicy {
    ADD_RIGHT_TOP_ALIGNED(0),
    ADD_RIGHT_CENTER_ALIGNED(1),
    ADD_RIGHT_BOTTOM_ALIGNED(2),
    ADD_LEFT_TOP_ALIGNED(3),
    ADD_LEFT_CENTER_ALIGNED(4),
    ADD_LEFT_BOTTOM_ALIGNED(5),
    ADD_ABOVE(6),
    ADD_BELOW(7);

    /**
     * The codes run 0 to 7 in declaration order. fromCode matches on them, so changing a code
     * changes which policy an int maps to.
     */
    private final int code;

    MergePolicy(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the policy with the given code; an unknown code throws.
     */
    public static MergePolicy fromCode(final int code) {
        for (MergePolicy policy : values()) {
            if (policy.code == code) {
                return policy;
            }
        }
        // An IllegalArgumentException for any code outside 0 to 7, including negative ones.
        throw new IllegalArgumentException("Enum has no value " + code);
    }

    /**
     * Same as {@link #fromCode(int)}.
     */
    public static MergePolicy fromValue(final int value) {
        return fromCode(value);
    }
}
