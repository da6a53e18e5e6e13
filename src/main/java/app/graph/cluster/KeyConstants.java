package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.ElementSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The direct subgraph search of {@link SolverTask}: where all the run's edges (not the mates the
 * run added) are planar together it leaves them all in the graph and its result is empty; else it
 * searches as the iterative search ({@link Direction3}) does.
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
            result = new ElementSet();
            return;
        }
        Direction3 search = new Direction3();
        search.solve(context);
        result = search.getResult();
    }

    @Override
    public ElementSet getResult() {
        return result;
    }
}
