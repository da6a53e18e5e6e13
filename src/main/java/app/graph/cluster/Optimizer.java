package app.graph.cluster;

import app.graph2.Accessors;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointPath;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The first phase of the orthogonal layout engine: it makes the engine's embedding planar. The
 * graph is embedded whole when it is planar; else the planarizer leaves edges out, and each goes
 * back in along the fewest crossings (the embedder's face search, each crossing costing one), a
 * new node at each crossing. The phase hears every split of the embedding (its own and the bends
 * the last phase puts in); when the layout is done, {@link #finish()} takes the nodes and edges it
 * and the later phases added out of the graph again and gives each edge of the input the bends its
 * pieces' ends were placed at.
 */
class Optimizer implements RoutingOptions, EdgeRouting {

    private Diagram diagram;
    /**
     * Fifty layering attempts unless set otherwise.
     */
    private int iterationLimit = 50;
    private boolean keepDirection = true;
    private boolean bendReduction = true;
    private boolean compaction = true;
    private boolean reversedEdges;
    private EdgeList edgeList;
    /**
     * Taken in initialize; finish removes every node and edge that is not in these sets.
     */
    private final Set<Node2> inputNodes = new HashSet<>();
    private final Set<Edge> inputEdges = new HashSet<>();
    /** The pieces (in path order) of each edge that was split. */
    private final Map<Edge, Edge[]> pieces = new LinkedHashMap<>();

    /** Layering attempts of the planarizer; a negative value keeps the planarizer's own. */
    void setIterationLimit(int limit) {
        this.iterationLimit = limit;
    }

    void setKeepDirection(boolean keepDirection) {
        this.keepDirection = keepDirection;
    }

    void setBendReduction(boolean bendReduction) {
        this.bendReduction = bendReduction;
    }

    void setCompaction(boolean compaction) {
        this.compaction = compaction;
    }

    /** Whether the planarizer may lay out its layers again with edges reversed. */
    void setReversedEdges(boolean reversedEdges) {
        this.reversedEdges = reversedEdges;
    }

    /** The order in which left out edges go back in, may be null. */
    void setEdgeList(EdgeList edgeList) {
        this.edgeList = edgeList;
    }

    @Override
    public void setContext(Diagram diagram) {
        this.diagram = diagram;
    }

    /** Notes the nodes and edges of the input and starts hearing the embedding's splits. */
    @Override
    public void initialize() {
        Graph graph = diagram.getGraph();
        inputNodes.clear();
        inputEdges.clear();
        pieces.clear();
        // The input is noted before the router is registered, so nothing a later split adds counts
        // as input.
        inputNodes.addAll(java.util.Arrays.asList(graph.getNodeArray()));
        inputEdges.addAll(java.util.Arrays.asList(graph.getEdgeArray()));
        // From here on every split reaches applyFlags, until finish unregisters this router.
        diagram.setEdgeRouter(this);
    }

    @Override
    public void execute() {
        Planarizer planarizer = new Planarizer();
        if (iterationLimit >= 0) {
            planarizer.setIterationLimit(iterationLimit);
        }
        planarizer.setReversed(reversedEdges);
        ElementSet marked = leaveOut(diagram);
        PlanarizingEmbedder embedder = new PlanarizingEmbedder(planarizer);
        embedder.planarize(diagram);
        ElementSet left = new ElementSet(embedder.getEmbedding());
        // The edges held back by leaveOut go in after those the embedder left out.
        left.addAll(marked);
        if (edgeList != null) {
            // Without an edge list, the embedder's order stands.
            left = edgeList.sort(left);
        }
        // With Long.MAX_VALUE the time check never stops the pass, and limit -1 sets no count, so
        // every left out edge goes back in.
        ProgressReporter reinsertion = new ProgressReporter(diagram, Long.MAX_VALUE);
        // Each crossing costs 1, so each edge goes in along the fewest crossings.
        reinsertion.setCostFunction(Accessors.constant(1));
        reinsertion.run(-1, left);
    }

    /** Hides the edges that are to go back in only after the rest is embedded; none here. */
    ElementSet leaveOut(Diagram diagram) {
        return new ElementSet();
    }

    /**
     * Gives each split edge of the input the bends at its pieces' inner ends, shows it again and
     * takes out every node and edge that was not in the input.
     */
    @Override
    public void finish() {
        Graph graph = diagram.getGraph();
        // Unregistered before restore changes the graph, so pieces no longer changes while it is
        // read below.
        diagram.removeEdgeRouter(this);
        Map<Edge, List<Object>> bends = new HashMap<>();
        // Bends are read and written only when the graph carries coordinates; otherwise the input
        // is restored without bends.
        if (graph instanceof app.layout.Graph) {
            app.layout.Graph layout = (app.layout.Graph) graph;
            for (Edge e : pieces.keySet()) {
                // Only input edges get bends; pieces that were split again are reached through
                // expand. Reversed edges are skipped.
                if (inputEdges.contains(e) && !diagram.isReversed(e)) {
                    List<Edge> path = new ArrayList<>();
                    expand(e, path);
                    bends.put(e, bendsOf(layout, path));
                    // The input edge ends where its first piece starts and its last piece ends.
                    layout.setSourcePoint(e, layout.getSourcePoint(path.get(0)));
                    layout.setTargetPoint(e, layout.getTargetPoint(path.get(path.size() - 1)));
                }
            }
        }
        // Bends are taken before restore removes the crossing and bend nodes whose centers they
        // are, and set after it, once the edge is shown again.
        restore(graph, inputEdges, inputNodes);
        // bends stays empty unless the graph is an app.layout.Graph, so the cast runs only when it
        // holds.
        for (Map.Entry<Edge, List<Object>> entry : bends.entrySet()) {
            ((app.layout.Graph) graph).setBendPoints(entry.getKey(), new PointPath(entry.getValue()));
        }
    }

    /**
     * Takes every edge and node out of the graph that is not among the given ones, and shows the
     * given edges that are hidden again, in their order.
     */
    static void restore(Graph graph, java.util.Collection<Edge> edges, Set<Node2> nodes) {
        // The set gives fast lookups, while edges keeps its order for the unhide loop below.
        Set<Edge> kept = new HashSet<>(edges);
        for (Edge e : graph.getEdgeArray()) {
            if (!kept.contains(e)) {
                graph.removeEdge(e);
            }
        }
        for (Node2 n : graph.getNodeArray()) {
            if (!nodes.contains(n)) {
                graph.removeNode(n);
            }
        }
        for (Edge e : edges) {
            // Only hidden edges are shown again; edges still in the graph are left as they are.
            if (!graph.contains(e)) {
                graph.unhideEdge(e);
            }
        }
    }

    /** The bends of a path of pieces: each piece's own bends and the nodes between the pieces. */
    static List<Object> bendsOf(app.layout.Graph layout, List<Edge> path) {
        List<Object> points = new ArrayList<>();
        for (int i = 0; i < path.size(); i++) {
            // a post-processor gives the pieces bends and ends of their own
            points.addAll(layout.getBendPointList(path.get(i)).toList());
            // The node shared by piece i and piece i + 1 becomes a bend at its center: three
            // pieces without bends of their own give two points.
            if (i + 1 < path.size()) {
                Node2 n = path.get(i).target();
                points.add(new Point(layout.getCenterX(n), layout.getCenterY(n)));
            }
        }
        return points;
    }

    /** The pieces an edge stands as now, in path order. */
    void expand(Edge e, List<Edge> path) {
        Edge[] split = pieces.get(e);
        // An edge without a recorded split is its own piece; the recursion descends into pieces
        // that were split again, so only current edges are listed.
        if (split == null) {
            path.add(e);
            return;
        }
        for (Edge piece : split) {
            expand(piece, path);
        }
    }

    @Override
    public void applyFlags(Edge edge, Edge[] siblings) {
        // A split is recorded only when the edge became something other than itself; a single
        // sibling that is the edge is no split.
        if (siblings.length > 1 || siblings.length == 1 && siblings[0] != edge) {
            // Cloned so that later changes to the caller's array leave the record as it was.
            pieces.put(edge, siblings.clone());
        }
    }

    @Override
    public void applyFlagsReversed(Edge[] siblings, Edge edge) {
        // The split is undone, so the edge stands as itself again.
        pieces.remove(edge);
    }

    @Override
    public void placeLabels(Edge e, PathCandidate[] primary, PathCandidate[] secondary) {
    }

    @Override
    public void placeLabelsAt(Edge e, PathCandidate[] primary, PathCandidate[] secondary) {
    }
}
