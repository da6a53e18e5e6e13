package app.graph.cluster;

/**
 * A compaction step: works on the orthogonal representation and its two distance matrices (the
 * one of each direction).
 */
interface LayoutStep {

    /**
     * run() passes the forward (column) matrix first and the reverse (row) matrix second.
     */
    void apply(LayoutContext context, DistanceMatrix first, DistanceMatrix second);
}
