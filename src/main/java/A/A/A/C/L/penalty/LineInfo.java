package A.A.A.C.L.penalty;

/**
 * The line of an edge ({@link Engine#getLine}): the key that it shares with the other edges of its
 * source node that run together (its source group id), and whether grouping passes it over.
 */
final class LineInfo {

    private final Object key;
    /**
     * Fixed at construction, so an ignored edge stays out of grouping whatever its key.
     */
    private final boolean ignored;

    LineInfo(Object key, boolean ignored) {
        this.key = key;
        this.ignored = ignored;
    }

    Object getKey() {
        return key;
    }

    /**
     * Whether the edge joins no group: a self-loop, which the router does not route.
     */
    boolean isIgnored() {
        return ignored;
    }
}
