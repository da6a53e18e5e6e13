package app.graph;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.layout.Graph;

/**
 * Lays out one group of nodes of a circular layout (a component of the graph) around a common
 * center and reports the radius it takes.
 */
abstract class SubLayouter {
    private Graph graph;
    private NodeList2 component;
    /**
     * Final and without setters, so every subclass sees 30 and modes 0.
     */
    private final double minDistance = 30;
    private final byte partitionMode = 0;
    private final byte sequenceMode = 0;

    /**
     * Lays out the nodes of component, which lie in graph, and returns their radius (at least
     * minRadius).
     */
    double layout(Graph graph, NodeList2 component, double minRadius) {
        // Stored before the abstract call so that the subclass's getGraph and getComponent return
        // this component.
        this.graph = graph;
        this.component = component;
        return layout(component.nodes(), minRadius);
    }

    /**
     * Lays out the current component and returns its radius.
     */
    public abstract double layout(NodeIterator ni, double minRadius);

    Graph getGraph() {
        return graph;
    }

    NodeList2 getComponent() {
        return component;
    }

    /** The least free distance between two nodes. */
    double getMinDistance() {
        return minDistance;
    }

    /** How the nodes are split into groups; see DiskGroupLayouter. */
    byte getPartitionMode() {
        return partitionMode;
    }

    /** In which order the nodes are taken; see DiskGroupLayouter. */
    byte getSequenceMode() {
        return sequenceMode;
    }

    double nodeDiagonal(Node2 node) {
        double w = graph.getWidth(node);
        double h = graph.getHeight(node);
        return Math.sqrt(w * w + h * h);
    }

    /**
     * Places the nodes of group on one circle around their mean center, in the group's order from
     * the direction of its first node, evenly; neighbours lie at least the largest node diagonal and
     * the least distance apart, and the circle is no narrower than the nodes lay before.
     */
    void layoutGroup(NodeList2 group) {
        int n = group.size();
        // A single node stays where it is; with n = 1, sin(π / n) would also be about 0.
        if (n < 2) {
            return;
        }
        double cx = 0, cy = 0, step = 0;
        for (NodeIterator it = group.nodes(); it.valid(); it.next()) {
            cx += graph.getCenterX(it.node());
            cy += graph.getCenterY(it.node());
            // The largest diagonal plus the least distance, used for every pair of neighbours.
            step = Math.max(step, nodeDiagonal(it.node()) + minDistance);
        }
        cx /= n;
        cy /= n;
        // Neighbours are a chord of length step apart: 4 nodes and step 80 give 80 / (2 sin 45°) ≈
        // 56.6.
        double radius = step / (2 * Math.sin(Math.PI / n));
        for (NodeIterator it = group.nodes(); it.valid(); it.next()) {
            // Never closer than the farthest node's current distance from the mean center.
            radius = Math.max(radius, Math.hypot(graph.getCenterX(it.node()) - cx, graph.getCenterY(it.node()) - cy));
        }
        Node2 first = group.firstNode();
        // A first node on the mean center gives atan2(0, 0) = 0, so the circle starts at angle 0.
        double start = Math.atan2(graph.getCenterY(first) - cy, graph.getCenterX(first) - cx);
        int i = 0;
        for (NodeIterator it = group.nodes(); it.valid(); it.next(), i++) {
            double a = start + 2 * Math.PI * i / n;
            graph.setCenter(it.node(), cx + radius * Math.cos(a), cy + radius * Math.sin(a));
        }
    }

    /** Whether the nodes fill a disk rather than a circle. */
    public boolean isCompactDisk() {
        return false;
    }
}
