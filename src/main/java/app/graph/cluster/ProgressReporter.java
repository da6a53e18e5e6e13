package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * The embedder's last pass: the edges that are still out of the embedding (neither in its graph
 * nor standing there as pieces) go in, each along the cheapest way through the faces, a crossing
 * node where it crosses a border edge; crossing an edge costs what the cost function reads for it.
 * The edges handed to {@link #setEdges} go first, then those handed to {@link #run}; the pass stops
 * when its time is spent, and after the given number of edges when that is not negative.
 */
class ProgressReporter {

    private final Diagram diagram;
    private final long duration;
    private Reader costs;
    private ElementSet first = new ElementSet();

    ProgressReporter(Diagram diagram, long duration) {
        this.diagram = diagram;
        this.duration = duration;
    }

    void setCostFunction(Reader costs) {
        this.costs = costs;
    }

    void setEdges(ElementSet edges) {
        first = edges;
    }

    void run(int limit, ElementSet edges) {
        // The clock starts here and is checked before each edge, so the edge in progress may run
        // past the duration.
        long start = System.currentTimeMillis();
        List<Edge> out = new ArrayList<>();
        for (Edge e : first.toEdgeArray()) {
            out.add(e);
        }
        for (Edge e : edges.toEdgeArray()) {
            out.add(e);
        }
        int done = 0;
        FaceSplitter splitter = new FaceSplitter(diagram);
        for (Edge e : out) {
            // A negative limit sets no count limit.
            if (limit >= 0 && done >= limit || System.currentTimeMillis() - start > duration) {
                return;
            }
            // An edge already in the graph, or one that stands as pieces, is skipped and is not
            // counted.
            if (diagram.getGraph().contains(e) || diagram.incidentEdges(e).ok()) {
                continue;
            }
            ElementSet path = cheapest(e.source(), e.target());
            if (path.size() == 0) {
                // the splitter takes an edge that crosses nothing out of the graph itself
                diagram.getGraph().reinsertEdgeSilently(e);
            }
            splitter.splitFace(path, e);
            diagram.refresh();
            done++;
        }
    }

    /** The border edges a new edge from s to t crosses at the least cost, in path order. */
    private ElementSet cheapest(Node2 s, Node2 t) {
        Map<PathCandidate, Integer> cost = new HashMap<>();
        Map<PathCandidate, Edge> via = new HashMap<>();
        Map<PathCandidate, PathCandidate> from = new HashMap<>();
        // The comparator reads cost, so a face's cost must not change while it is queued; the
        // update below removes the face before changing it.
        PriorityQueue<PathCandidate> queue = new PriorityQueue<>((a, b) -> Integer.compare(cost.get(a), cost.get(b)));
        for (Edge e : diagram.getGraph().getEdgeArray()) {
            PathCandidate face = diagram.getFace(e);
            // Every face next to an edge that leaves s is a start at cost 0.
            if (face != null && e.source() == s && !cost.containsKey(face)) {
                cost.put(face, 0);
                queue.add(face);
            }
        }
        while (!queue.isEmpty()) {
            PathCandidate face = queue.poll();
            // With non-negative costs, the first face polled that holds t is reached at the least
            // cost.
            if (face.contains(t)) {
                List<Edge> path = new ArrayList<>();
                // Start faces have no predecessor, so when t shares a start face with s the path
                // is empty.
                for (PathCandidate f = face; from.get(f) != null; f = from.get(f)) {
                    path.add(0, via.get(f));
                }
                return new ElementSet(path.iterator());
            }
            for (EdgeIterator it = face.iterator(); it.ok(); it.advance()) {
                Edge border = it.currentEdge();
                Edge twin = diagram.getReverse(border);
                PathCandidate next = twin != null ? diagram.getFace(twin) : null;
                // Border edges at s or t are never crossed, and neither is an edge without a twin
                // face.
                if (next == null || border.source() == s || border.target() == s || border.source() == t
                        || border.target() == t) {
                    continue;
                }
                int c = cost.get(face) + costs.readInt(border);
                if (!cost.containsKey(next) || c < cost.get(next)) {
                    queue.remove(next);
                    cost.put(next, c);
                    from.put(next, face);
                    via.put(next, border);
                    queue.add(next);
                }
            }
        }
        // Reached when no chain of crossable borders links the faces at s to one holding t.
        throw new IllegalStateException("no face path from " + s + " to " + t);
    }
}
