package app.graph.cluster;

/**
 * Two clusters of a distance matrix that a segment joins, with the distance the segment keeps
 * between them: the second cluster lies at least that distance below the first.
 */
class ConnectorPair {

    /**
     * The fields are public and the getters give the same values; both are final.
     */
    public final Cluster first;
    public final Cluster second;
    private final int distance;

    ConnectorPair(Cluster first, Cluster second, int distance) {
        this.first = first;
        this.second = second;
        this.distance = distance;
    }

    Cluster getFirst() {
        return first;
    }

    Cluster getSecond() {
        return second;
    }

    int getDistance() {
        return distance;
    }

    /** The distance, as the cost of the edge that stands for the pair. */
    int getCost() {
        // Always equal to getDistance; it is the name used where the pair is read as a weighted
        // edge.
        return distance;
    }
}
