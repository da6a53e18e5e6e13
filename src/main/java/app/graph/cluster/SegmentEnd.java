package app.graph.cluster;

/** An end of a compaction step ({@link ImageState}): the cluster of a distance matrix it lies on. */
class SegmentEnd {

    private final Cluster cluster;

    SegmentEnd(Cluster cluster) {
        this.cluster = cluster;
    }

    /** Keeps the second end at least the given distance after the first one in the matrix. */
    static void connect(DistanceMatrix index, SegmentEnd first, SegmentEnd second, int distance) {
        index.setMinDistance(first.cluster, second.cluster, distance);
    }
}
