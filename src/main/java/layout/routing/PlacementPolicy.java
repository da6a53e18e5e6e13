package layout.routing;

/**
 * Where the nodes of a component that is attached to an anchor node are placed: decided
 * automatically, always integrated into the layering of the anchor's graph, or isolated from it.
 */
public enum PlacementPolicy {
    AUTOMATIC(0),
    ALWAYS_INTEGRATED(1),
    ISOLATED(2);

    /**
     * The codes are 0 to 2 in declaration order.
     */
    private final int code;

    PlacementPolicy(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the policy with the given code; an unknown code throws.
     */
    public static PlacementPolicy fromCode(final int code) {
        for (PlacementPolicy policy : values()) {
            if (policy.code == code) {
                return policy;
            }
        }
        // An IllegalArgumentException for any code outside 0 to 2, negative ones included.
        throw new IllegalArgumentException("Enum has no value " + code);
    }
}
