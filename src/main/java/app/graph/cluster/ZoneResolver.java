package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.Node2;

/**
 * What the edge label placement ({@link EdgeLabelPlacer}) reads of the orthogonal representation
 * ({@link LayoutContext}): the directions of the edges, the label nodes it splits the labelled
 * edges at, and the twins, which carry no labels.
 */
interface ZoneResolver {

    /** Splits the edge at one node a label, so that its pieces run through the label nodes. */
    void registerLabels(Edge edge, int labels);

    /** The orientation in which the edge leaves its source. */
    NodeOrientation getOrientation(Edge edge);

    /** The symbols of the directions of the edge's segments. */
    String getShape(Edge edge);

    /** True for an edge that was added as the twin of another one. */
    boolean isDummyEdge(Edge edge);

    /** The edge that a twin was added for; an edge that is no twin itself. */
    Edge getOriginalEdge(Edge edge);

    /** The label node no longer stands for a label once its label is placed. */
    void releaseNode(Node2 labelNode);
}
