package app.bus.routing;

import app.graph2.Guard;

/**
 * A sight patch of the orthogonal sweep line that keeps the patches crossing it: those found while
 * it was made (forward) and those that found it (backward).
 */
public class CrossingBar extends Bar {

    /**
     * Patches this one found while it was made. backwardEdges holds those that found it. Both
     * start empty and are never replaced.
     */
    final Guard forwardEdges = new Guard();

    final Guard backwardEdges = new Guard();

    CrossingBar(double initialX, double initialY, double endX, double endY, boolean vertical) {
        super(initialX, initialY, endX, endY, vertical);
    }

    /** Records a crossing patch, as found by this patch (forward) or by the other one. */
    void addEdge(boolean forward, CrossingBar other) {
        (forward ? forwardEdges : backwardEdges).add(other);
    }

    /** Records every patch of the list as crossing this one. */
    void addEdges(boolean forward, Guard others) {
        (forward ? forwardEdges : backwardEdges).addAll(others);
    }
}
