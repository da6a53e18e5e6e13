package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeMap;
import java.util.ArrayDeque;

/**
 * Hands an upward embedding on to the later steps: each node's label is its number in a
 * topological order along the upward edges (level {@link CrossingMinimizer#FIRST}), crossings
 * included, and the source map marks the upward edges. {@link #build(Diagram)} returns the twins
 * the embedding added, which the embedder's prune takes out of the graph again.
 */
class ShapeNodeData {

    private final NodeMap labelling;
    private final CrossingMinimizer levels;
    private final EdgeMap sources;
    private Diagram layout;

    ShapeNodeData(NodeMap labelling, CrossingMinimizer levels, EdgeMap sources) {
        this.labelling = labelling;
        this.levels = levels;
        this.sources = sources;
    }

    void setLayout(Diagram layout) {
        this.layout = layout;
    }

    ElementSet build(Diagram diagram) {
        Graph graph = diagram.getGraph();
        // This counts each node's upward in-edges whose source is not yet numbered.
        NodeMap waiting = graph.createNodeMap();
        ArrayDeque<Node2> ready = new ArrayDeque<>();
        ElementSet twins = new ElementSet();
        for (Edge e : graph.getEdgeArray()) {
            // Every edge is written to the source map: true for upward edges, false for all
            // others.
            boolean up = levels.getLevel(e) == CrossingMinimizer.FIRST;
            if (sources != null) {
                sources.set(e, up);
            }
            if (up) {
                waiting.set(e.target(), waiting.readInt(e.target()) + 1);
            }
            // setLayout must be called before build.
            if (layout.isReversed(e)) {
                twins.add(e);
            }
        }
        for (Node2 v : graph.getNodeArray()) {
            // Nodes without any upward in-edge start the order.
            if (waiting.readInt(v) == 0) {
                ready.add(v);
            }
        }
        // Labels run from 0 in the order nodes become ready. A node on a cycle of upward edges
        // never becomes ready and keeps its old label.
        int label = 0;
        while (!ready.isEmpty()) {
            Node2 v = ready.poll();
            if (labelling != null) {
                labelling.set(v, label);
            }
            label++;
            for (EdgeIterator it = v.outEdges(); it.ok(); it.advance()) {
                Edge e = it.currentEdge();
                if (levels.getLevel(e) == CrossingMinimizer.FIRST) {
                    waiting.set(e.target(), waiting.readInt(e.target()) - 1);
                    if (waiting.readInt(e.target()) == 0) {
                        ready.add(e.target());
                    }
                }
            }
        }
        // The map is disposed of before returning, so the graph does not keep it.
        graph.disposeNodeMap(waiting);
        return twins;
    }
}
