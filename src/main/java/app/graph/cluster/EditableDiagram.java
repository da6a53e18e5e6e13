package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.Graph;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The changes that can be made to a planar embedding ({@link Diagram}): pairing edges as twins,
 * adding the missing twins, removing an edge, choosing the outer face, and building
 * the faces again after a change.
 */
interface EditableDiagram {

    /** The graph of the embedding. */
    Graph getGraph();

    /** Pairs the two edges as twins ({@link #setReverse} under the name its other callers use). */
    void linkEdges(@Nonnull Edge e1, @Nonnull Edge e2);

    /** Pairs the two edges as twins; a null first edge drops the second one's twin. */
    void setReverse(@Nullable Edge e1, @Nonnull Edge e2);

    /** Adds a reverse edge for every edge of the graph that has no twin yet. */
    void createReverseEdges();

    /** Adds a reverse edge for the edge when it has no twin yet; returns its twin. */
    Edge prepareEdge(@Nonnull Edge e);

    /** Removes the edge from the graph; its twin stays, and stays paired with it. */
    void removeEdge(@Nonnull Edge e);

    /** Builds the faces from the cyclic order of the edges around the nodes. */
    void refresh();

    /**
     * Makes the given face the one that getOuterFace returns.
     */
    void setOuterFace(@Nonnull PathCandidate face);

    /** The outer face, null before the faces are built. */
    PathCandidate getOuterFace();

    /** True for an edge that stands as the twin of another one. */
    boolean isReversed(@Nonnull Edge e);

    /** Makes the edge one that stands as the twin of another one ({@link #isReversed}). */
    void addDirectEdge(@Nonnull Edge e);

    /** The face whose border runs along the edge. */
    PathCandidate faceOf(@Nonnull Edge e);

    /** The edge after the given one round its source. */
    Edge getNext(@Nonnull Edge e);

    /** The edge before the given one round its source. */
    Edge partner(@Nonnull Edge e);

    /** The twin of the edge. */
    Edge reverseOf(@Nonnull Edge e);

    /** Notes how many nodes the graph has before a run adds its crossings. */
    void setNodeCount(int count);

    /** The edge before the given one round its source ({@link #partner}). */
    Edge getSibling(@Nonnull Edge e);

    /** The twin of the edge ({@link #reverseOf}). */
    Edge getSlot(@Nonnull Edge e);

    /** Drops a face map that {@link Diagram#newSegmentMap()} handed out, with its values. */
    void disposeSegmentMap(@Nonnull Dominators map);
}
