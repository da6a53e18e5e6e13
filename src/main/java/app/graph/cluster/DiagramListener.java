package app.graph.cluster;

import app.graph2.Edge;
import app.layout.Graph;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hears of the splits of the orthogonal layout engine's embedding and tells the embedding's sweep
 * stage ({@link Diagram#getSweep()}) the pieces each edge of the input it counts now stands as.
 */
class DiagramListener implements EdgeRouting {

    private final Graph graph;
    private final Diagram diagram;
    /** The pieces, in path order, each counted edge of the input stands as now. */
    private final Map<Edge, List<Edge>> paths = new HashMap<>();

    DiagramListener(Graph graph, Diagram diagram) {
        this.graph = graph;
        this.diagram = diagram;
    }

    @Override
    public void applyFlags(Edge edge, Edge[] siblings) {
        Point2 sweep = diagram.getSweep();
        Edge origin = diagram.resolve(edge);
        // Only the input edges that the sweep stage counts are tracked.
        if (sweep != null && sweep.getCount(origin) > 0) {
            // The path starts as the origin alone. For example, o splits into [a, b], then
            // splitting b into c and d gives [a, c, d].
            List<Edge> path = paths.computeIfAbsent(origin, o -> new ArrayList<>(Arrays.asList(o)));
            int at = path.indexOf(edge);
            // A split edge that is not in the tracked path, such as a piece of the twin, changes
            // nothing.
            if (at >= 0) {
                path.remove(at);
                path.addAll(at, Arrays.asList(siblings));
                sweep.assign(origin, path.toArray(new Edge[0]));
            }
        }
    }

    @Override
    public void applyFlagsReversed(Edge[] siblings, Edge edge) {
        Point2 sweep = diagram.getSweep();
        // A counted edge that is back in the graph stands for itself again, and its path is
        // dropped.
        if (sweep != null && sweep.getCount(edge) > 0 && graph.contains(edge)) {
            paths.remove(edge);
            sweep.assign(edge, new Edge[] {edge});
        } else if (sweep != null && siblings.length > 0) {
            Edge origin = diagram.resolve(edge);
            List<Edge> path = paths.get(origin);
            if (path != null && sweep.getCount(origin) > 0) {
                int at = path.indexOf(siblings[0]);
                if (at >= 0) {
                    // The joined edge takes the place of the first sibling. For example, joining c
                    // and d of [a, c, d] into b gives [a, b].
                    path.add(at, edge);
                    path.removeAll(Arrays.asList(siblings));
                    sweep.assign(origin, path.toArray(new Edge[0]));
                }
            }
        }
    }

    /** A face split is handed on to the sweep stage's label placer, if any. */
    @Override
    public void placeLabels(Edge e, PathCandidate[] primary, PathCandidate[] secondary) {
        Point2 sweep = diagram.getSweep();
        if (sweep != null && sweep.getLabelPlacer() != null) {
            sweep.getLabelPlacer().placeLabels(e, primary, secondary);
        }
    }

    /** A face join is handed on to the sweep stage's label placer, if any. */
    @Override
    public void placeLabelsAt(Edge e, PathCandidate[] primary, PathCandidate[] secondary) {
        Point2 sweep = diagram.getSweep();
        if (sweep != null && sweep.getLabelPlacer() != null) {
            sweep.getLabelPlacer().placeLabelsAt(e, primary, secondary);
        }
    }
}
