package app.graph.cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An end of a compaction step ({@link ImageState}): the clusters of the two distance matrices
 * that meet at one point of a face's border. A step's own end holds one cluster; ends that the
 * compaction finds at one point are merged into one, which holds them all.
 */
class Port {

    private final List<Cluster> clusters = new ArrayList<>();

    Port() {
    }

    Port(Cluster cluster) {
        clusters.add(cluster);
    }

    /** The clusters of this end. */
    Collection<Cluster> contents() {
        return clusters;
    }

    /** Takes the given clusters into this end, each once. */
    void merge(Collection<Cluster> others) {
        for (Cluster c : others) {
            // Clusters are kept unique, so link sets each pair only once.
            if (!clusters.contains(c)) {
                clusters.add(c);
            }
        }
    }

    /** Keeps the second end at least the given distance after the first one in the matrix. */
    static void connect(DistanceMatrix index, Port first, Port second, int distance) {
        // The arguments swap: link puts its first end after its second, connect puts the second
        // after the first.
        link(index, second, first, distance);
    }

    /**
     * Keeps the first end at least the given distance after the second one in the matrix: each
     * of the first end's clusters after each of the second end's other clusters, of those that
     * lie in the matrix's direction.
     */
    static void link(DistanceMatrix index, Port first, Port second, int distance) {
        for (Cluster a : first.clusters) {
            for (Cluster b : second.clusters) {
                // Pairs outside the matrix's mode set nothing, and neither does a cluster paired
                // with itself.
                if (a.getKind() == index.getMode() && b.getKind() == index.getMode() && a != b) {
                    // b comes from the second end and a from the first, so that the first end lies
                    // after the second.
                    index.setMinDistance(b, a, distance);
                }
            }
        }
    }
}
