package app.graph.cluster;

/** Keys of the data that the orthogonal layout's steps read from their graphs. */
final class LayoutKeys {

    /**
     * Reads, for each face of the embedding, whether no bend may enter it: the faces inside the
     * rings that {@link LayoutEngine2} makes of the nodes with more than four edges.
     */
    static final Object MARKED_FACES = "LayoutKeys.MARKED_FACES";

    /** The paths of the graph that lie on a cycle. */
    static final Object PATH_MARK_KEY = "LayoutKeys.PATH_MARK_KEY";

    /**
     * Holds only keys, so it is never instantiated.
     */
    private LayoutKeys() {
    }
}
