package app.layout2;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.SafeRandom;
import app.layout.Graph;

/**
 * Moves every node of a graph by a random offset of at most the given distance along each axis,
 * so that nodes that share a spot or a line are set apart before the next pass.
 */
class RandomDisplacer {

    private final SafeRandom random;

    private final double distance;

    RandomDisplacer(SafeRandom random, double distance) {
        this.random = random;
        this.distance = distance;
    }

    void displace(Graph graph) {
        for (NodeIterator it = graph.nodes(); it.hasMore(); it.advance()) {
            Node2 node = it.current2();
            // Each axis draws its own offset between -distance and distance, so nodes on one spot
            // end apart on both axes.
            graph.translate(node, random.nextDouble(-distance, distance), random.nextDouble(-distance, distance));
        }
    }
}
