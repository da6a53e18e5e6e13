package layout.routing;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;

import javax.annotation.Nonnull;

/**
 * Finds one cycle of a graph by depth-first search.
 */
final class CycleFinder {

    private CycleFinder() {
    }

    /**
     * Returns the edges of one directed cycle, in the order they are passed, or an empty set when
     * the graph has none. The layerer asks only for directed cycles (<code>directed</code> true).
     */
    @Nonnull
    static ElementSet findCycle(@Nonnull Graph graph, boolean directed) {
        final int n = graph.nodeCount();
        // 0 unvisited, 1 on the current path, 2 done
        final byte[] state = new byte[n];
        // The edge along which each node was first reached. It is null for a root, which ends the
        // walk back.
        final Edge[] entry = new Edge[n];
        // The next out edge to try at each node. This keeps the search iterative, so deep graphs
        // do not deepen the call stack.
        final Edge[] next = new Edge[n];
        for (Node2 root : graph.getNodeArray()) {
            if (state[root.getIndex()] != 0) {
                continue;
            }
            state[root.getIndex()] = 1;
            next[root.getIndex()] = root.firstOutEdge();
            Node2 v = root;
            while (v != null) {
                final int vi = v.getIndex();
                final Edge e = next[vi];
                if (e == null) {
                    state[vi] = 2;
                    // Backtracks to the node that entered v. From a root it leaves the walk.
                    v = entry[vi] == null ? null : entry[vi].source();
                    continue;
                }
                next[vi] = e.nextOutEdge();
                final Node2 w = e.target();
                final int wi = w.getIndex();
                // An edge to a node on the current path closes a cycle. For a self-loop w equals
                // v, and the cycle is that one edge.
                if (state[wi] == 1) {
                    // close the cycle: walk back along the entry edges from v to w
                    final ElementSet cycle = new ElementSet();
                    cycle.add(e);
                    // Adding at the front leaves the edges in path order from w to v, followed by
                    // e.
                    for (Node2 u = v; u != w; u = entry[u.getIndex()].source()) {
                        cycle.addFirst(entry[u.getIndex()]);
                    }
                    return cycle;
                }
                // Finished nodes are not entered again, since no new cycle runs through them.
                if (state[wi] == 0) {
                    state[wi] = 1;
                    entry[wi] = e;
                    next[wi] = w.firstOutEdge();
                    v = w;
                }
            }
        }
        return new ElementSet();
    }
}
