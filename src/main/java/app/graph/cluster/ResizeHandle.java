package app.graph.cluster;

import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Rect;
import app.layout.Graph;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rounds the sizes of a graph's nodes up to whole grid units while the orthogonal layout's last
 * phase runs at the root level, and puts the sizes back afterwards, each node keeping its center.
 */
class ResizeHandle {

    private Graph graph;
    /**
     * Values are {width, height} as they were at begin; the insertion order keeps the restores in
     * node order.
     */
    private final Map<Node2, double[]> sizes = new LinkedHashMap<>();

    /** Rounds each node's width and height up to a whole number of units. */
    void begin(Graph graph, int unit) {
        this.graph = graph;
        sizes.clear();
        for (Node2 n : graph.getNodeArray()) {
            double w = graph.getWidth(n);
            double h = graph.getHeight(n);
            // Sizes are recorded even when nothing is resized, so finish always has them.
            sizes.put(n, new double[] {w, h});
            // A unit of 0 or less records the sizes but resizes nothing.
            if (unit > 0) {
                double cx = graph.getCenterX(n);
                double cy = graph.getCenterY(n);
                // With unit 10, width 23 becomes 30 and width 20 stays 20.
                graph.setSize(n, unit * Math.ceil(w / unit), unit * Math.ceil(h / unit));
                // The center is read before and set after, so the growth spreads evenly on both
                // sides.
                graph.setCenter(n, cx, cy);
            }
        }
    }

    /** Puts the sizes back, each node keeping its center. */
    void finish() {
        if (graph == null) {
            return;
        }
        for (Map.Entry<Node2, double[]> entry : sizes.entrySet()) {
            Node2 n = entry.getKey();
            // Nodes removed in the meantime are skipped.
            if (graph.contains(n)) {
                // The current center is kept, so moves made while the sizes were rounded survive.
                double cx = graph.getCenterX(n);
                double cy = graph.getCenterY(n);
                graph.setSize(n, entry.getValue()[0], entry.getValue()[1]);
                graph.setCenter(n, cx, cy);
            }
        }
        sizes.clear();
        // Cleared so that a second finish does nothing.
        graph = null;
    }

    /**
     * The areas the node takes in the graph, which the edge label placement keeps its labels out
     * of: its box, the last one (the one a label node's label is moved as).
     */
    Guard collectBounds(Graph graph, Node2 node) {
        Guard areas = new Guard();
        areas.add(new Rect(graph.getX(node), graph.getY(node), graph.getWidth(node), graph.getHeight(node)));
        return areas;
    }
}
