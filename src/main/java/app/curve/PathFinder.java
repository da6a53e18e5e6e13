package app.curve;

/**
 * Data key of the edge bundling's input: for each node, the inner node (the node one level
 * further in) whose control node it bundles towards, or null for a node without one.
 */
final class PathFinder {

    /** The key under which the graph holds the inner node of each node. */
    static final Object WEIGHT_KEY = "EdgeBundling.INNER_NODE_DPKEY";

    /**
     * Only a holder of the key; no instances are made.
     */
    private PathFinder() {
    }
}
