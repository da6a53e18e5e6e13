package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Rectangle2;
import app.layout.FeatureFlags;
import app.layout.GroupingDataKeys;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The edge data that the port spacing ({@link PortSpacer}) reads, and the post-processor of a
 * routing run over a grouped graph ({@link RouteLayout}): it makes the run's embedding (each edge
 * with its mate, the sequences round the nodes) the engine's; after the layout each edge of the run
 * gets the bends that its pieces were placed at, the group boxes are fitted to them and each input
 * edge gets the route of its routed pieces ({@link EdgeRouter6}), and the pieces, the nodes and the
 * edges the run and the engine added leave the graph, the input edges going back in.
 */
final class Checker implements Router {

    /** Edge data: the free space ({@link NodeSpacing}) an edge's port keeps on each side. */
    static final Key<NodeSpacing> NODE_SPACING_KEY = new Key<>(NodeSpacing.class, Checker.class, "EdgePortSpacingDpKey");

    /** Edge data: the offsets ({@link SideOffsets}) of an edge's port on each side. */
    static final Key<SideOffsets> EDGE_TYPE_KEY = new Key<>(SideOffsets.class, Checker.class, "EdgePortOffsetsDpKey");

    /** Edge data: the group node whose border the edge's port lies on. */
    static final Key<Node2> NODE_KEY = new Key<>(Node2.class, Checker.class, "EdgeGroupDpKey");

    private GraphContext context;
    private ElementSet edges;
    private Diagram diagram;
    private int spacing;
    private Point2 sweep;
    /** The nodes and the edges (not their twins) of the run when the engine took its embedding. */
    private final Set<Node2> runNodes = new HashSet<>();
    private final List<Edge> runEdges = new ArrayList<>();
    /** Hears the engine's splits: the pieces (in path order) of each edge it split. */
    private final Optimizer splits = new Optimizer();

    private Checker() {
    }

    Checker(GraphContext context, ElementSet edges) {
        this.context = context;
        this.edges = edges;
    }

    @Override
    public void setDiagram(Diagram diagram) {
        this.diagram = diagram;
    }

    @Override
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void setSweep(Point2 sweep) {
        this.sweep = sweep;
    }

    /**
     * Makes the run's embedding the engine's: each edge and its mate are twins (the mate the run
     * made, or the one of two it made that is no piece of a route, stands as the twin), the edges
     * leaving a node go round it as the mates of the edges entering it in the run's sequence, and
     * the faces are built from that order. From now on the engine's splits are heard.
     */
    @Override
    public void route() {
        Graph graph = diagram.getGraph();
        context.buildBorders();
        for (Map.Entry<Edge, Edge[]> split : context.getSplitEdges().entrySet()) {
            // an edge two borders cross stands as its pieces
            splits.applyFlags(split.getKey(), split.getValue());
            // Listed so that finish hands the edge the bends of its pieces, found through the
            // splits heard above.
            runEdges.add(split.getKey());
        }
        for (Node2 n : graph.getNodeArray()) {
            for (Object o : context.getEdges(n)) {
                Edge in = (Edge) o;
                Edge mate = context.getMate(in);
                if (graph.contains(in) && graph.contains(mate)) {
                    // Each pair is seen from both of its nodes; only the first visit links it, so
                    // addDirectEdge and runEdges get each pair once.
                    if (diagram.getReverse(in) != mate) {
                        diagram.linkEdges(in, mate);
                        // Of the two, the one the run ranks lower stands as the direct edge.
                        diagram.addDirectEdge(context.rank(in) < context.rank(mate) ? in : mate);
                        // The list keeps the member that is not reversed, the one finish gives
                        // bends to.
                        runEdges.add(diagram.isReversed(in) ? mate : in);
                    }
                    // This runs on every visit, linked or not: re-attaching each mate at n, in the
                    // run's sequence, sets the order in which n's leaving edges go round it.
                    graph.changeEdge(mate, n, mate.target());
                }
            }
        }
        // Snapshot taken before the engine adds nodes; restore keeps these and drops the rest.
        runNodes.addAll(Arrays.asList(graph.getNodeArray()));
        diagram.refresh();
        // A missing outer face counts as touching nothing, so it is never replaced.
        if (touchesInside(diagram.getOuterFace())) {
            // the outer face lies outside the group borders
            PathCandidate outer = null;
            for (Edge e : graph.getEdgeArray()) {
                PathCandidate face = diagram.faceOf(e);
                // Of the faces clear of all borders, the largest wins; with none, the outer face
                // stays.
                if (face != null && !touchesInside(face) && (outer == null || face.size() > outer.size())) {
                    outer = face;
                }
            }
            if (outer != null) {
                diagram.setOuterFace(outer);
            }
        }
        // Installed last, so that only the engine's splits are recorded, not the run's own changes
        // above.
        diagram.setEdgeRouter(splits);
    }

    /** True where a node of the face lies inside a group border. */
    private boolean touchesInside(PathCandidate face) {
        for (EdgeIterator it = face == null ? new ElementSet().edges() : face.edges(); it.ok(); it.next()) {
            if (context.isInside(it.edge().source())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Diagram result() {
        return diagram;
    }

    @Override
    public void finish() {
        Graph graph = diagram.getGraph();
        // Stops hearing splits before the graph is changed back below.
        diagram.removeEdgeRouter(splits);
        Map<Edge, List<Object>> bends = new HashMap<>();
        for (Edge e : runEdges) {
            List<Edge> path = new ArrayList<>();
            splits.expand(e, path);
            // Bends and ends are read before restore, which takes out the pieces they are read
            // from.
            bends.put(e, Optimizer.bendsOf(layoutGraph(), path));
            layoutGraph().setSourcePoint(e, layoutGraph().getSourcePoint(path.get(0)));
            layoutGraph().setTargetPoint(e, layoutGraph().getTargetPoint(path.get(path.size() - 1)));
        }
        Optimizer.restore(graph, runEdges, runNodes);
        for (Edge e : runEdges) {
            // Set only after restore, once the run's edges are back in the graph.
            layoutGraph().setBendPoints(e, new PointPath(bends.get(e)));
        }
        // the box of each group border: its edges' ends and bends; where each group node lay
        Map<Node2, Rectangle2> frames = new HashMap<>();
        Map<Node2, Point> centers = new HashMap<>();
        for (Node2 group : context.getCrossedGroups().keySet()) {
            // Taken before the group nodes are resized below; the centres give the way an edge ran
            // into its group.
            centers.put(group, layoutGraph().getCenter(group));
        }
        for (Map.Entry<Node2, ElementSet> frame : context.getFrames().entrySet()) {
            List<Object> points = new ArrayList<>();
            for (EdgeIterator it = frame.getValue().edges(); it.ok(); it.next()) {
                points.add(layoutGraph().getSourcePoint(it.edge()));
                points.addAll(layoutGraph().getBendPointList(it.edge()).toList());
            }
            double left = points.stream().mapToDouble(p -> ((Point) p).getX()).min().getAsDouble();
            double top = points.stream().mapToDouble(p -> ((Point) p).getY()).min().getAsDouble();
            // Example: points (2,3), (10,7) and (6,1) give the box at (2,1) with size 8 x 6.
            frames.put(frame.getKey(), new Rectangle2(left, top, points.stream().mapToDouble(p -> ((Point) p).getX()).max().getAsDouble() - left,
                points.stream().mapToDouble(p -> ((Point) p).getY()).max().getAsDouble() - top));
        }
        for (Node2 n : graph.getNodeArray()) {
            if (context.isCorner(n)) {
                graph.removeNode(n);
            }
        }
        for (Node2 group : context.getCrossedGroups().keySet()) {
            // Crossed groups were hidden during the run; they must be back before EdgeRouter6 and
            // the box fitting read their edges.
            if (!graph.contains(group)) {
                graph.unhideNode(group);
            }
        }
        // the ends the engine gave the groups' own edges: EdgeRouter6 fits each group to the bends
        // of its edges, so a group whose edges have none gets an infinite box and a straight edge
        // between two such groups NaN ends
        Map<Edge, Point[]> ends = new HashMap<>();
        for (Node2 group : context.getCrossedGroups().keySet()) {
            for (EdgeIterator it = group.edges(); it.ok(); it.next()) {
                ends.put(it.edge(), new Point[] {layoutGraph().getSourcePoint(it.edge()), layoutGraph().getTargetPoint(it.edge())});
            }
        }
        EdgeRouter6.route(context, edges);
        for (EdgeIterator it = edges.edges(); it.ok(); it.next()) {
            Edge edge = it.edge();
            // a crossing splits the edge or its mate, whichever the route met first
            ElementSet segments = context.getStructure(edge);
            // The mate is used only when the edge itself has no pieces and is not in the graph.
            boolean back = segments == null && !graph.contains(edge) && context.getStructure(context.getMate(edge)) != null;
            if (back) {
                segments = context.getStructure(context.getMate(edge));
            }
            // An edge with no pieces keeps its route; a hidden one that has a chain just comes
            // back.
            if (segments == null || segments.size() == 0) {
                if (!graph.contains(edge) && context.getChain(edge) != null) {
                    graph.unhideEdge(edge);
                }
                continue;
            }
            Edge[] path = segments.toEdgeArray();
            List<Object> points = Optimizer.bendsOf(layoutGraph(), Arrays.asList(path));
            if (back) {
                // The pieces run in the mate's direction, so the bends and, below, the ends are
                // reversed.
                Collections.reverse(points);
            }
            Edge first = path[0];
            Edge last = path[path.length - 1];
            layoutGraph().setSourcePoint(edge, back ? layoutGraph().getTargetPoint(last) : layoutGraph().getSourcePoint(first));
            layoutGraph().setTargetPoint(edge, back ? layoutGraph().getSourcePoint(first) : layoutGraph().getTargetPoint(last));
            for (Edge piece : path) {
                // The edge itself may be one of its pieces; it stays.
                if (piece != edge && graph.contains(piece)) {
                    graph.removeEdge(piece);
                }
            }
            // The targets of every piece but the last are the crossing nodes between pieces.
            for (int i = 0; i + 1 < path.length; i++) {
                if (graph.contains(path[i].target())) {
                    graph.removeNode(path[i].target());
                }
            }
            if (!graph.contains(edge)) {
                graph.unhideEdge(edge);
            }
            layoutGraph().setBendPoints(edge, new PointPath(points));
        }
        for (Edge e : graph.getEdgeArray()) {
            // Edges go first, so the dummy nodes are then removed on their own.
            if (context.isAuxiliary(e) || context.isTie(e)) {
                graph.removeEdge(e);
            }
        }
        for (Node2 n : graph.getNodeArray()) {
            if (context.isDummy(n)) {
                // a crossing that no input edge's route took out, as where a tie crossed an edge
                graph.removeNode(n);
            }
        }
        // the innermost first, so that a group's box holds the boxes of the groups inside it
        List<Map.Entry<Node2, NodeList2>> groups = new ArrayList<>(context.getCrossedGroups().entrySet());
        // The minus sign puts the most ancestors first: a group with two ancestors is boxed before
        // one with one.
        groups.sort(Comparator.comparingInt(g -> -GraphContext.ancestors(context.getSolver().getNode(g.getKey())).size()));
        for (Map.Entry<Node2, NodeList2> group : groups) {
            // a group whose children have edges leaving it is boxed round them with its insets
            // and round its border; its own edges end where their next point meets the box
            NodeList2 children = new NodeList2(group.getValue());
            // Crossed groups nested in this one are boxed already, so they count as its children.
            for (Map.Entry<Node2, NodeList2> inner : groups) {
                if (GraphContext.ancestors(context.getSolver().getNode(inner.getKey())).contains(context.getSolver().getNode(group.getKey()))) {
                    children.add(inner.getKey());
                }
            }
            Rectangle2 box = new FeatureFlags(GroupingDataKeys.GROUP_NODE_INSETS_KEY, null).placeLabel(layoutGraph(), group.getKey(), children);
            if (frames.containsKey(group.getKey())) {
                box = box.union(frames.get(group.getKey()));
            }
            layoutGraph().setSize(group.getKey(), box.getWidth(), box.getHeight());
            layoutGraph().setLocation(group.getKey(), box.getX(), box.getY());
            for (EdgeIterator it = group.getKey().edges(); it.ok(); it.next()) {
                Edge e = it.edge();
                boolean out = e.source() == group.getKey();
                List<Object> route = layoutGraph().getBendPointList(e).toList();
                // an edge between two groups meets the first box where the engine's end at the
                // other group does, and the second where that end does
                Point[] engine = ends.remove(e);
                // First bend for a leaving edge and last for an entering one. With no bends, the
                // engine's end at the other side is used, and failing that the current one.
                Point next = !route.isEmpty() ? (Point) route.get(out ? 0 : route.size() - 1) : engine != null ? engine[out ? 1 : 0]
                    : out ? layoutGraph().getTargetPoint(e) : layoutGraph().getSourcePoint(e);
                // Clamped into the box: for the box (0,0,10,10) a next point (15,4) gives (10,4).
                Point end = new Point(Math.min(Math.max(next.getX(), box.getX()), box.getX() + box.getWidth()),
                    Math.min(Math.max(next.getY(), box.getY()), box.getY() + box.getHeight()));
                // Strictly inside, clamping leaves the point where it is. For the box (0,0,10,10),
                // centre (5,5) and next point (3,5), the end becomes (10,5).
                if (next.getX() > box.getX() && next.getY() > box.getY() && next.getX() < box.getMaxX() && next.getY() < box.getMaxY()) {
                    // an edge into the group runs on from its next point to the box the way it ran to the group node
                    Point at = centers.get(group.getKey());
                    end = at.getY() == next.getY() ? new Point(at.getX() > next.getX() ? box.getMaxX() : box.getX(), next.getY())
                        : new Point(next.getX(), at.getY() > next.getY() ? box.getMaxY() : box.getY());
                }
                if (out) {
                    layoutGraph().setSourcePoint(e, end);
                } else {
                    layoutGraph().setTargetPoint(e, end);
                }
            }
        }
    }

    private app.layout.Graph layoutGraph() {
        // The diagram's graph must be an app.layout.Graph, or this cast throws.
        return (app.layout.Graph) diagram.getGraph();
    }
}
