package app.graph.cluster;

import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Reader;

/**
 * The label placer of a routing run over a grouped graph ({@link RouteLayout}): it starts from
 * the edges' label bounds it is given, and the orthogonal layout engine hands it the embedding
 * the post-processor built, with the edges' label data, before the representation is made.
 */
class Marker extends EdgeLabelPlacer {

    /**
     * Starts from the given label bounds, the same call that setBounds makes later.
     */
    Marker(EdgeMap edgeBounds) {
        setEdgeBounds(edgeBounds);
    }

    /** The label bounds of the edges to start from (the run's tracked bounds). */
    void setBounds(EdgeMap edgeBounds) {
        // Replaces the bounds the constructor set; the next apply starts from these.
        setEdgeBounds(edgeBounds);
    }

    /** Builds the label lists of the embedding's edges from the label data (unit spacing). */
    void apply(GraphContext context, Diagram diagram, Reader labelData, ElementSet edges) {
        applyLayout(diagram, labelData, 1);
    }
}
