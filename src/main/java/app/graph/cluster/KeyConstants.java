package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Node2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The direct subgraph search of {@link SolverTask}: all the run's edges (not the mates the run
 * added) when they are planar together, else a spanning forest of them, which the task rebuilds
 * with the iterative search ({@link Direction3}).
 */
class KeyConstants implements Direction2 {

    private ElementSet result;

    @Override
    public void solve(GraphContext context) {
        List<Edge> edges = new ArrayList<>();
        for (Edge e : context.getGraph().getEdgeArray()) {
            if (!context.isAuxiliary(e)) {
                edges.add(e);
            }
        }
        if (Core.isPlanar(context.getGraph(), edges)) {
            result = new ElementSet(edges.toArray(new Edge[0]));
            return;
        }
        // a spanning forest: each edge that joins two parts not yet joined
        Map<Node2, Set<Node2>> partOf = new HashMap<>();
        result = new ElementSet();
        for (Edge e : edges) {
            Set<Node2> a = partOf.computeIfAbsent(e.source(), v -> new HashSet<>(Collections.singleton(v)));
            Set<Node2> b = partOf.computeIfAbsent(e.target(), v -> new HashSet<>(Collections.singleton(v)));
            if (a != b) {
                a.addAll(b);
                for (Node2 v : b) {
                    partOf.put(v, a);
                }
                result.add(e);
            }
        }
    }

    @Override
    public ElementSet getResult() {
        return result;
    }
}
