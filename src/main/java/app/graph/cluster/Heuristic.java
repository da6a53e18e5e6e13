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
import java.util.Map;

/**
 * Gives a direction to the edges that have none (class {@link CrossingMinimizer#NONE}) and that the
 * upward planarizer left out, so that they can go back in upward like the others. Before the
 * planarizer runs, {@link #run()} numbers the nodes in a topological order of the directed edges
 * (class {@link CrossingMinimizer#FIRST} runs from source to target; where a cycle stops the order,
 * the waiting node with the fewest directed edges still to come goes next). {@link #place} then
 * turns each such left out edge to run from the lower number to the higher one and moves it from
 * the tree edges to the co-tree edges that the embedder routes back in, the edges that the cost map
 * marks first; the co-tree edges are shown in the graph again (without twins, so on no face), as
 * the edge router takes them.
 */
class Heuristic {

    private final Graph graph;
    private final EdgeClassification classes;
    private final EdgeMap costs;
    private Map<Node2, Integer> order = new HashMap<>();

    Heuristic(Graph graph, EdgeClassification classes, EdgeMap costs) {
        this.graph = graph;
        this.classes = classes;
        this.costs = costs;
    }

    /** Numbers the nodes in a topological order of the directed edges. */
    void run() {
        Map<Node2, Integer> waiting = new HashMap<>();
        ArrayDeque<Node2> ready = new ArrayDeque<>();
        for (Node2 v : graph.getNodeArray()) {
            int in = 0;
            for (EdgeIterator it = v.inEdges(); it.ok(); it.advance()) {
                if (classes.getClass(it.currentEdge()) == CrossingMinimizer.FIRST) {
                    in++;
                }
            }
            waiting.put(v, in);
        }
        order.clear();
        while (order.size() < waiting.size()) {
            if (ready.isEmpty()) {
                Node2 next = null;
                for (Node2 v : graph.getNodeArray()) {
                    if (!order.containsKey(v) && (next == null || waiting.get(v) < waiting.get(next))) {
                        next = v;
                    }
                }
                waiting.put(next, 0);
                ready.add(next);
            }
            Node2 v = ready.poll();
            if (order.containsKey(v)) {
                continue;
            }
            order.put(v, order.size());
            for (EdgeIterator it = v.outEdges(); it.ok(); it.advance()) {
                Edge e = it.currentEdge();
                if (classes.getClass(e) == CrossingMinimizer.FIRST && !order.containsKey(e.target())) {
                    int in = waiting.get(e.target()) - 1;
                    waiting.put(e.target(), in);
                    if (in == 0) {
                        ready.add(e.target());
                    }
                }
            }
        }
    }

    /**
     * Turns each left out tree edge without a direction to run upward in the order of {@link #run()}
     * and moves it to the co-tree edges, which then hold the marked edges of the cost map first.
     */
    void place(Diagram diagram, ElementSet tree, ElementSet coTree) {
        ElementSet marked = new ElementSet();
        ElementSet rest = new ElementSet();
        for (Edge e : tree.toEdgeArray()) {
            if (classes.getClass(e) != CrossingMinimizer.NONE || diagram.getGraph().contains(e)) {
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

    /** Forgets the order. */
    void finish() {
        order.clear();
    }
}
