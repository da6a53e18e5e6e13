package app.graph.cluster;

import app.graph2.Edge;

/**
 * An {@link EdgeRouting} listener that carries edge labels through the changes of an embedding:
 * it hears the same four changes under the names of what it does with the labels.
 */
interface LabelPlacementStrategy extends EdgeRouting {

    /** The edge was split into the given pieces, in path order. */
    void splitEdgeLabels(Edge edge, Edge[] pieces);

    /** The pieces were joined again into the edge. */
    void mergeEdgeLabels(Edge[] pieces, Edge edge);

    void onBeforeMove(Edge e, PathCandidate[] primary, PathCandidate[] secondary);

    void onAfterMove(Edge e, PathCandidate[] primary, PathCandidate[] secondary);

    @Override
    default void applyFlags(Edge edge, Edge[] siblings) {
        splitEdgeLabels(edge, siblings);
    }

    @Override
    default void applyFlagsReversed(Edge[] siblings, Edge edge) {
        mergeEdgeLabels(siblings, edge);
    }

    @Override
    default void placeLabels(Edge e, PathCandidate[] primary, PathCandidate[] secondary) {
        onBeforeMove(e, primary, secondary);
    }

    @Override
    default void placeLabelsAt(Edge e, PathCandidate[] primary, PathCandidate[] secondary) {
        onAfterMove(e, primary, secondary);
    }
}
