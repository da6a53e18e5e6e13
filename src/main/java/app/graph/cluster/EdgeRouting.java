package app.graph.cluster;

import app.graph2.Edge;

/**
 * Hears of the changes to a {@link Diagram}'s edges and faces: an edge split into pieces, pieces
 * joined into one edge, and the faces on both sides of an edge split or joined.
 */
interface EdgeRouting {

    /** The edge was split into the given pieces, in path order. */
    void applyFlags(Edge edge, Edge[] siblings);

    /** The pieces were joined again into the edge. */
    void applyFlagsReversed(Edge[] siblings, Edge edge);

    void placeLabels(Edge e, PathCandidate[] primary, PathCandidate[] secondary);

    void placeLabelsAt(Edge e, PathCandidate[] primary, PathCandidate[] secondary);
}
