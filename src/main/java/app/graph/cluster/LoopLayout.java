package app.graph.cluster;

/**
 * The last phase of the orthogonal layout engine ({@link LayoutEngine}) as the orthogonal layout
 * sets it up: a style code and a level besides the {@link Chain} members.
 */
interface LoopLayout extends Chain {

    /** The style code of the phase. */
    void setStyle(short style);

    /** The level of the phase: 2 when edges are routed, 3 when not, 0 when it is the root phase. */
    void setLevel(int level);
}
