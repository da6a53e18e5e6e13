package app.graph.cluster;

import app.graph2.Edge;
import java.util.ArrayList;
import java.util.List;

/**
 * A corner of a node in a drawing the orthogonal layout starts from ({@link LayoutOptimizer}):
 * the edges round the node from one kept edge to the next, the bends the drawing shows between
 * the two (quarter turns less one) and the penalty of giving the corner another number of bends.
 */
class EdgeRoute {

    private final List<Edge> edges = new ArrayList<>();
    private int bends;
    /**
     * Starts at zero, not null, so a corner that was never priced reads as no penalty.
     */
    private Integer penalty = 0;

    void addEdge(Edge edge) {
        edges.add(edge);
    }

    /** The corner's first edge. */
    Edge first() {
        // Throws on a corner that has no edges added yet.
        return edges.get(0);
    }

    int getBends() {
        return bends;
    }

    void setBends(int bends) {
        this.bends = bends;
    }

    Integer getPenalty() {
        return penalty;
    }

    void setPenalty(Integer penalty) {
        this.penalty = penalty;
    }
}
