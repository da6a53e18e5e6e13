package app.graph.cluster;

import java.util.Collection;

/**
 * A first phase of the orthogonal layout engine that keeps elements of its own: the engine counts
 * them as reached ({@link LayoutEngine}) when it widens the least lengths of the edges at them.
 */
interface GraphContext2 extends Binder {

    /** The elements the phase keeps. */
    Collection<?> getEdges();
}
