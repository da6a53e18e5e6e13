package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointPath;
import app.layout.Graph;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sweep (order) stage of the orthogonal layout ({@link LayoutEngine}'s path description
 * source): it keeps the edges of the input that carry labels, in the order of the graph, with the
 * number of labels of each, and the pieces each such edge was split into while the layout ran.
 * The pieces' ends give the edge its bends again when the layout is done.
 */
class Point2 {

    /** The edge layout descriptors of the run, may be null. */
    private EdgeMap descriptors;
    /** The tracked edges with their label counts, in the order of the graph. */
    private final Map<Edge, Integer> counts = new LinkedHashMap<>();
    /** The pieces (in path order) of the tracked edges that were split. */
    private final Map<Edge, Edge[]> pieces = new LinkedHashMap<>();
    /** The tracked edges whose pieces are not yet written back. */
    private final Set<Edge> pending = new LinkedHashSet<>();
    /** The label placer the labels of split edges go to, may be null. */
    private EdgeLabelPlacer labelPlacer;

    /** The edge layout descriptors of the run (one per edge). */
    void setDescriptorMap(EdgeMap descriptors) {
        this.descriptors = descriptors;
    }

    /** Same as {@link #setDescriptorMap(EdgeMap)}. */
    void setEdgeMap(EdgeMap descriptors) {
        setDescriptorMap(descriptors);
    }

    /** The edge layout descriptors of the run (the label bounds of its edges), may be null. */
    EdgeMap getBounds() {
        return descriptors;
    }

    /** Tracks the edges of the graph that carry labels. */
    void prepare(Graph graph) {
        collectFrom(graph, null);
    }

    /** Tracks the edges of the graph that carry labels, of the given ones only when not null. */
    void collectFrom(Graph graph, Set<?> edges) {
        for (Edge e : graph.getEdgeArray()) {
            int count = graph.getLabels(e).length;
            // Edges without labels are never tracked; a null set admits every labelled edge.
            if (count > 0 && (edges == null || edges.contains(e))) {
                counts.put(e, count);
                // A newly tracked edge is pending from the start.
                pending.add(e);
            }
        }
    }

    /** Tracks the graph's labelled edges when nothing is tracked yet. */
    void begin(Graph graph) {
        // A second begin keeps what is tracked, so a selection made with collectFrom is not
        // widened to all edges.
        if (counts.isEmpty()) {
            prepare(graph);
        }
    }

    /** Forgets the tracked edges the graph no longer holds. */
    void end(Graph graph) {
        // An edge gone from the graph stays tracked while its pieces are recorded, because finish
        // still writes its bends from them; pending then drops what counts dropped.
        counts.keySet().removeIf(e -> !graph.contains(e) && pieces.get(e) == null);
        pending.retainAll(counts.keySet());
    }

    /** The tracked edges, in the order of the graph. */
    ElementSet getOrder() {
        return new ElementSet(counts.keySet().iterator());
    }

    /** The number of labels of a tracked edge, 0 for any other edge. */
    int getCount(Edge edge) {
        Integer count = counts.get(edge);
        return count == null ? 0 : count;
    }

    /** Records the pieces (in path order) a tracked edge was split into. */
    void assign(Edge edge, Edge[] path) {
        // Untracked edges are ignored; a later split of the same edge replaces its earlier pieces
        // and makes it pending again.
        if (counts.containsKey(edge)) {
            pieces.put(edge, path);
            pending.add(edge);
        }
    }

    /** Gives each tracked edge without a descriptor of its own the fallback one. */
    void prepare(LabelStyle fallback) {
        if (descriptors == null || fallback == null) {
            return;
        }
        for (Edge e : counts.keySet()) {
            // Only missing descriptors are filled; finish(graph, fallback) later clears the
            // entries that hold this same object.
            if (descriptors.get(e) == null) {
                descriptors.set(e, fallback);
            }
        }
    }

    /** The tracked edges whose pieces are not yet written back. */
    Collection<Edge> pending() {
        // A copy, so the caller may keep it while remove or finish change pending.
        return new ArrayList<>(pending);
    }

    /** Drops the pieces the graph no longer holds from the pending edges' records. */
    void remove(Graph graph) {
        // Iterates over a copy because pending is changed inside the loop.
        for (Edge e : new ArrayList<>(pending)) {
            Edge[] path = pieces.get(e);
            if (path != null) {
                for (Edge piece : path) {
                    // One missing piece drops the whole record and its pending mark; the break
                    // leaves the path that was just dropped.
                    if (!graph.contains(piece)) {
                        pieces.remove(e);
                        pending.remove(e);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Writes the bends of each split tracked edge back: the ends of its pieces, between the first
     * and the last, in path order, while the graph still holds them.
     */
    void finish(Graph graph) {
        for (Map.Entry<Edge, Edge[]> entry : pieces.entrySet()) {
            Edge e = entry.getKey();
            Edge[] path = entry.getValue();
            // The remove both tests and clears the mark, so each split is written once; a
            // one-piece path has no inner node, gets no bends and is still unmarked.
            if (!pending.remove(e) || path.length < 2) {
                continue;
            }
            List<Object> bends = new ArrayList<>();
            for (int i = 0; i + 1 < path.length && bends != null; i++) {
                // The target of piece i is the node between piece i and piece i + 1: three pieces
                // give two bends.
                Node2 n = path[i].target();
                // A single missing node discards every bend of this edge and ends the loop.
                bends = graph.contains(n) ? bends : null;
                if (bends != null) {
                    bends.add(new Point(graph.getCenterX(n), graph.getCenterY(n)));
                }
            }
            // an edge whose pieces' nodes are gone already has its bends
            if (bends != null) {
                // Replaces the edge's bends with the inner nodes' centers, in path order.
                graph.setBendPoints(e, new PointPath(bends));
            }
        }
    }

    /** Same as {@link #finish(Graph)}; the fallback descriptor is put back where it was given. */
    void finish(Graph graph, LabelStyle fallback) {
        finish(graph);
        if (descriptors != null && fallback != null) {
            for (Edge e : counts.keySet()) {
                // An identity test: only entries holding this very fallback object are cleared,
                // whoever set them.
                if (descriptors.get(e) == fallback) {
                    descriptors.set(e, null);
                }
            }
        }
    }

    /** Same as {@link #finish(Graph)}. */
    void apply(Graph graph) {
        finish(graph);
    }

    /** Forgets all tracked edges. */
    void cleanUp(Graph graph) {
        // The graph is not read; with all three collections empty, the next begin tracks afresh.
        counts.clear();
        pieces.clear();
        pending.clear();
    }

    /** Same as {@link #cleanUp(Graph)}. */
    void release(Graph graph) {
        cleanUp(graph);
    }
    EdgeLabelPlacer getLabelPlacer() {
        return labelPlacer;
    }

    /** The label placer the labels of split edges go to, may be null. */
    void setLabelPlacer(EdgeLabelPlacer labelPlacer) {
        this.labelPlacer = labelPlacer;
    }

    /**
     * Hands the labels of each split tracked edge to the label placer (the given one, else the
     * one set): spread over the pieces, or with refine placed along them.
     */
    void sweep(Graph graph, LayoutContext context, Diagram diagram, EdgeLabelPlacer placer, boolean refine) {
        // The given placer wins over the one set; with neither, nothing is handed over.
        EdgeLabelPlacer target = placer != null ? placer : labelPlacer;
        if (target == null) {
            return;
        }
        for (Map.Entry<Edge, Edge[]> entry : pieces.entrySet()) {
            // Only pending split edges that have labels go to the placer; their pending marks
            // stay, so finish still writes their bends.
            if (pending.contains(entry.getKey()) && target.hasLabels(entry.getKey())) {
                if (refine) {
                    target.placeAlongSegments(entry.getKey(), entry.getValue());
                } else {
                    target.assignToSegments(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
