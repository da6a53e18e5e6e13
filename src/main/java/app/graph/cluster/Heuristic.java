package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeClassification;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Gives a direction to the edges that have none and that the upward planarizer left out, so that
 * they can go back in upward like the others. {@link #run()} notes, before the planarizer gives
 * the edges it embeds a level, the edges without one (class {@link CrossingMinimizer#NONE}).
 * {@link #place} ranks the nodes of the embedding along its upward edges (class
 * {@link CrossingMinimizer#FIRST}: the longest upward path to a node, ties in topological order),
 * turns each such left out edge to run from the lower rank to the higher one and moves it from the
 * tree edges to the co-tree edges that the embedder routes back in, the edges that the cost map
 * marks first; the co-tree edges are shown in the graph again (without twins, so on no face), as
 * the edge router takes them.
 */
class Heuristic {

    private final Graph graph;
    private final EdgeClassification classes;
    private final EdgeMap costs;
    private final Set<Edge> undirected = new HashSet<>();

    Heuristic(Graph graph, EdgeClassification classes, EdgeMap costs) {
        this.graph = graph;
        this.classes = classes;
        this.costs = costs;
    }

    /** Notes the edges without a direction. */
    void run() {
        undirected.clear();
        for (Edge e : graph.getEdgeArray()) {
            if (classes.getClass(e) == CrossingMinimizer.NONE) {
                undirected.add(e);
            }
        }
    }

    /**
     * Turns each left out tree edge without a direction to run upward in the embedding and moves
     * it to the co-tree edges, which then hold the marked edges of the cost map first.
     */
    void place(Diagram diagram, ElementSet tree, ElementSet coTree) {
        Map<Node2, Integer> order = rank();
        ElementSet marked = new ElementSet();
        ElementSet rest = new ElementSet();
        for (Edge e : tree.toEdgeArray()) {
            if (!undirected.contains(e) || graph.contains(e)) {
                continue;
            }
            tree.remove(e);
            graph.unhideEdge(e);
            if (order.get(e.source()) > order.get(e.target())) {
                graph.reverseEdge(e);
            }
            coTree.add(e);
        }
        for (Edge e : coTree.toEdgeArray()) {
            if (!graph.contains(e)) {
                graph.unhideEdge(e);
            }
            (costs != null && costs.readBoolean(e) ? marked : rest).add(e);
        }
        coTree.clear();
        coTree.addAll(marked);
        coTree.addAll(rest);
    }

    /** Each node's place: its longest upward path times the node count, plus its topological index. */
    private Map<Node2, Integer> rank() {
        Map<Node2, Integer> waiting = new HashMap<>();
        Map<Node2, Integer> length = new HashMap<>();
        Map<Node2, Integer> order = new HashMap<>();
        ArrayDeque<Node2> ready = new ArrayDeque<>();
        Node2[] nodes = graph.getNodeArray();
        for (Node2 v : nodes) {
            int in = 0;
            for (EdgeIterator it = v.inEdges(); it.ok(); it.advance()) {
                if (classes.getClass(it.currentEdge()) == CrossingMinimizer.FIRST) {
                    in++;
                }
            }
            waiting.put(v, in);
            length.put(v, 0);
            if (in == 0) {
                ready.add(v);
            }
        }
        int index = 0;
        while (!ready.isEmpty()) {
            Node2 v = ready.poll();
            order.put(v, length.get(v) * nodes.length + index++);
            for (EdgeIterator it = v.outEdges(); it.ok(); it.advance()) {
                Edge e = it.currentEdge();
                if (classes.getClass(e) == CrossingMinimizer.FIRST) {
                    length.put(e.target(), Math.max(length.get(e.target()), length.get(v) + 1));
                    waiting.put(e.target(), waiting.get(e.target()) - 1);
                    if (waiting.get(e.target()) == 0) {
                        ready.add(e.target());
                    }
                }
            }
        }
        return order;
    }

    /** Forgets the edges without a direction. */
    void finish() {
        undirected.clear();
    }
}
