package layout.routing;

/**
 * The type of a layer of a layered graph.
 */
public enum LayoutKey {
    /** A layer of normal nodes and the dummy nodes of the edges that cross it. */
    NORMAL(0),
    /** A layer of the nodes where the edges of one source group meet (EdgeRouter4). */
    SOURCE_GROUP_NODES(1),
    /** A layer of the nodes where the edges of one target group meet (EdgeRouter4). */
    TARGET_GROUP_NODES(2);

    /**
     * The codes are 0, 1 and 2. fromCode accepts only these.
     */
    private final int code;

    LayoutKey(final int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    public int getId() {
        return code;
    }

    /**
     * Returns the layer type with the given code; an unknown code throws.
     */
    public static LayoutKey fromCode(final int code) {
        // This is a linear scan. Any code other than 0 to 2 reaches the throw below.
        for (LayoutKey key : values()) {
            if (key.code == code) {
                return key;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + code);
    }
}
