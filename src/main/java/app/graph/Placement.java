package app.graph;

import app.graph2.NodeIterator;
import app.graph2.Reader;
import app.layout.Graph;

import javax.annotation.Nonnull;

/**
 * Places the nodes of a sequence on a circle of a given radius around the origin, at equal
 * angles in the order of the sequence. A node whose cluster id differs from the one before it
 * starts a new cluster, and an empty place is left between two clusters.
 */
class Placement {
    private final double radius;
    private final NodeIterator nodes;
    private final Reader clusterIds;

    Placement(double radius, @Nonnull NodeIterator nodes, @Nonnull Reader clusterIds) {
        this.radius = radius;
        this.nodes = nodes;
        this.clusterIds = clusterIds;
    }

    void apply(@Nonnull Graph graph) {
        // count the places: one per node and one gap per change of cluster
        int places = 0;
        Object last = null;
        // The iterator is walked twice, so it must restart on reset.
        for (nodes.reset(); nodes.hasMore(); nodes.advance()) {
            Object id = clusterIds.read(nodes.current2());
            // No gap comes before the first node; a null id on any later node throws
            // NullPointerException.
            if (places > 0 && !id.equals(last)) {
                places++;
            }
            last = id;
            places++;
        }
        // Nothing to place; this also keeps step from dividing by zero.
        if (places == 0) {
            return;
        }
        // Clusters A, A, B give 4 places: A at 0 and π/2, and B at 3π/2 after one gap.
        double step = 2 * Math.PI / places;
        double angle = 0;
        last = null;
        boolean first = true;
        for (nodes.reset(); nodes.hasMore(); nodes.advance()) {
            Object id = clusterIds.read(nodes.current2());
            if (!first && !id.equals(last)) {
                angle += step;
            }
            graph.setCenter(nodes.current2(), radius * Math.cos(angle), radius * Math.sin(angle));
            angle += step;
            last = id;
            first = false;
        }
    }
}
