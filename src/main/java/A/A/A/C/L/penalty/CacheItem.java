package A.A.A.C.L.penalty;

import app.graph2.Candidate;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Rect;
import app.layout.Graph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A bus: the edges that are routed together along one backbone, with the descriptor that made
 * them one bus. It holds the bus nodes (one {@link SearchEntry} a backbone segment), the split
 * edges that join each member end to a bus node, and, once the split edges are routed, the
 * backbone network: the points where segments meet and where split edges reach the backbone,
 * joined along the segments, through which the members' routes run from one split edge's bus end
 * to the other's.
 */
class CacheItem {

    /**
     * Points closer than this become one network node, so crossings, segment ends and split-edge
     * ends that meet up to rounding are joined.
     */
    private static final double EPSILON = 1.0E-3;

    private final ElementSet members;
    private final RoutingOptions descriptor;
    private final NodeList2 nodeGroup = new NodeList2();
    private final List<Object> groups = new ArrayList<>();
    private final Map<Object, Edge> splitEdges = new HashMap<>();
    private app.graph2.Graph network;
    private Map<Node2, Point> points;
    private Map<Edge, Node2> busEnds;
    private Engine engine;

    CacheItem(@Nonnull ElementSet members, @Nullable RoutingOptions descriptor) {
        this.members = members;
        this.descriptor = descriptor;
        // The set keeps a node that ends several members from entering the group twice; the group
        // keeps first-seen order.
        Set<Node2> ends = new HashSet<>();
        for (EdgeIterator it = members.newIterator(); it.hasMore(); it.advance()) {
            Edge edge = it.currentEdge();
            if (ends.add(edge.getSource())) {
                nodeGroup.add(edge.getSource());
            }
            if (ends.add(edge.getTarget())) {
                nodeGroup.add(edge.getTarget());
            }
        }
    }

    @Nonnull
    ElementSet getMembers() {
        return members;
    }

    /**
     * The bus descriptor shared by the members.
     */
    RoutingOptions getOptions() {
        return descriptor;
    }

    /**
     * The nodes that the bus connects: the ends of its members.
     */
    @Nonnull
    NodeList2 getNodeGroup() {
        return nodeGroup;
    }

    /**
     * The most backbone segments the planner may choose: one fewer than the connected nodes, at
     * most three.
     */
    int getMargin() {
        // For example, 2 nodes give 1 and 5 nodes give 3; the outer max keeps 0 or 1 nodes at 1.
        return Math.max(1, Math.min(3, nodeGroup.size() - 1));
    }

    boolean hasPredefinedBackbone() {
        PointPath path = descriptor != null ? descriptor.getFirst() : null;
        // It takes at least two points to make one segment.
        return path != null && path.size() > 1;
    }

    @Nullable
    PointPath getBackbone() {
        return descriptor != null ? descriptor.getFirst() : null;
    }

    /**
     * The bus nodes, one {@link SearchEntry} a backbone segment.
     */
    @Nonnull
    List<Object> getGroups() {
        return groups;
    }

    /**
     * Records the split edge that joins the original edge's source (or target) end to the bus.
     */
    void markEdge(@Nonnull Edge original, @Nonnull Edge split, boolean source) {
        // The key pairs the member with its end, so each member has at most one split edge per
        // end; marking again replaces it.
        splitEdges.put(new PairKey(original, source), split);
    }

    @Nullable
    Edge getSplitEdge(@Nonnull Edge original, boolean source) {
        return splitEdges.get(new PairKey(original, source));
    }

    /**
     * Puts one bus node on each backbone segment: a node the engine makes (no obstacle to the
     * routes), laid over the segment and one unit thick.
     */
    void applyRoutes(@Nonnull Graph graph, @Nonnull Guard backbone, @Nonnull Engine engine) {
        for (Object item : backbone) {
            LineSegment segment = (LineSegment) item;
            Rect box = segment.getBounds();
            Point center = new Point((segment.getStart().getX() + segment.getEnd().getX()) * 0.5,
                (segment.getStart().getY() + segment.getEnd().getY()) * 0.5);
            Node2 node = engine.createNode(center);
            // The max keeps a purely horizontal or vertical segment, zero wide or high, from
            // giving a node of no size.
            graph.setSize(node, Math.max(1.0, box.getWidth()), Math.max(1.0, box.getHeight()));
            graph.setCenter(node, center);
            groups.add(new SearchEntry(null, segment, node, this));
        }
    }

    /**
     * Builds the backbone network from the bus segments and the routed split edges: a network
     * node where segments meet or touch, at each segment's ends and where a split edge's route
     * leaves its bus node (projected onto the segment), and a network edge between consecutive
     * points along each segment.
     */
    void prepare(@Nonnull Graph graph, @Nonnull Engine engine) {
        // Each call builds a fresh network; getRoute and applyTo read it, so this must run after
        // the split edges are routed.
        this.engine = engine;
        network = new app.graph2.Graph();
        points = new LinkedHashMap<>();
        busEnds = new HashMap<>();
        for (Object item : groups) {
            SearchEntry entry = (SearchEntry) item;
            LineSegment segment = entry.getLayerGraph();
            List<Point> stops = new ArrayList<>();
            stops.add(segment.getStart());
            stops.add(segment.getEnd());
            for (Object other : groups) {
                LineSegment second = ((SearchEntry) other).getLayerGraph();
                // Without this skip, a segment would be tested against itself.
                if (other == item) {
                    continue;
                }
                Point crossing = LineSegment.intersection(segment, second);
                if (crossing != null) {
                    stops.add(crossing);
                }
                // Another segment that ends on this one (a T-junction) is joined here, where a
                // proper crossing may not be found.
                for (Point end : new Point[] {second.getStart(), second.getEnd()}) {
                    if (Point.distance(end, project(end, segment)) < EPSILON) {
                        stops.add(project(end, segment));
                    }
                }
            }
            Map<Edge, Point> ends = new HashMap<>();
            // The bus node may already be gone from the graph; it then adds no split-edge stops.
            if (graph.containsNode(entry.getEdge())) {
                for (EdgeIterator it = entry.getEdge().edges(); it.hasMore(); it.advance()) {
                    Edge split = it.currentEdge();
                    PointPath route = graph.getRoute(split);
                    // The bus end of the split route is its first point where the bus node is the
                    // split edge's source, else its last.
                    Point end = project(split.getSource() == entry.getEdge() ? route.first() : route.last(), segment);
                    ends.put(split, end);
                    stops.add(end);
                }
            }
            final Point start = segment.getStart();
            // Sorting by distance from the start puts consecutive stops next to each other along
            // the segment, so joining them in order never skips one.
            stops.sort((p, q) -> Double.compare(Point.distance(start, p), Point.distance(start, q)));
            Node2 previous = null;
            for (Point stop : stops) {
                Node2 node = networkNode(stop);
                // Stops within EPSILON map to one node; the checks keep such repeats from making
                // self loops or parallel network edges.
                if (previous != null && previous != node && previous.findEntry(node) == null) {
                    network.connect(previous, node);
                }
                previous = node;
            }
            for (Map.Entry<Edge, Point> end : ends.entrySet()) {
                // This runs after the stops are joined; networkNode returns the node already made
                // for each end.
                busEnds.put(end.getKey(), networkNode(end.getValue()));
            }
        }
    }

    /**
     * The network nodes of the shortest way along the backbone from where the member's source
     * split edge reaches the bus to where its target split edge does; empty where the two are not
     * joined. The network edges of the way go into used, and each of its nodes is mapped to the
     * member in nodeOfEdge.
     */
    @Nonnull
    NodeList2 getRoute(@Nonnull Edge member, @Nonnull ElementSet used, @Nonnull NodeMap nodeOfEdge) {
        NodeList2 way = new NodeList2();
        Edge sourceSplit = getSplitEdge(member, true);
        Edge targetSplit = getSplitEdge(member, false);
        Node2 from = sourceSplit != null ? busEnds.get(sourceSplit) : null;
        Node2 to = targetSplit != null ? busEnds.get(targetSplit) : null;
        if (from == null || to == null) {
            return way;
        }
        // Each network edge weighs its straight length between the points of its ends.
        double[] lengths = new double[network.edgeCount()];
        for (Edge edge : network.getEdgeArray()) {
            lengths[edge.index()] = Point.distance(points.get(edge.source()), points.get(edge.target()));
        }
        Edge[] reachedBy = new Edge[network.nodeCount()];
        // An infinite cost means the two bus ends lie on unjoined parts of the backbone.
        if (Candidate.shortestPathCost(network, from, to, false, lengths, null, reachedBy) == Double.POSITIVE_INFINITY) {
            return way;
        }
        // Walks back from the target through reachedBy; the start has no entry, which ends the
        // loop. addFirst leaves the way ordered from source end to target end.
        for (Node2 node = to; node != null; ) {
            way.addFirst(node);
            nodeOfEdge.set(node, member);
            Edge edge = reachedBy[node.getIndex()];
            if (edge != null) {
                used.add(edge);
            }
            node = edge != null ? edge.opposite(node) : null;
        }
        return way;
    }

    /**
     * The node lists to splice into the members' ways: none, since each member runs along the
     * backbone only between the points where its two split edges reach it. A backbone part that no
     * way runs along stays undrawn; walked out and back from a member's way, it was retraced.
     */
    @Nullable
    Iterable<NodeList2> collectRoutes(@Nonnull ElementSet used, @Nonnull NodeMap nodeOfEdge) {
        return null;
    }

    /**
     * The points of the network nodes along the way, a point that repeats the one before it left
     * out.
     */
    @Nonnull
    Guard getSegmentsOf(@Nonnull NodeList2 way) {
        Guard result = new Guard();
        Point last = null;
        for (ListNode cell = way.head(); cell != null; cell = cell.getPrev()) {
            Point point = points.get((Node2) cell.getValue());
            if (point != last) {
                result.add(point);
            }
            last = point;
        }
        return result;
    }

    /**
     * Gives each member that is not routed in this run (its route was split at the bus) the way
     * from its source split edge over the backbone to its target split edge, then removes the bus
     * nodes with the split edges.
     */
    void applyTo(@Nonnull Graph graph) {
        for (EdgeIterator it = members.newIterator(); it.hasMore(); it.advance()) {
            Edge member = it.currentEdge();
            Edge lead = getSplitEdge(member, true);
            Edge tail = getSplitEdge(member, false);
            // Fixed members keep their route, and a member without both split edges has no way
            // over the bus.
            if (engine.isFixed(member) || lead == null || tail == null) {
                continue;
            }
            Guard route = graph.getRouteChain(lead);
            route.reverse();
            route.pollLast();
            // A throwaway used set and node map: only the way's points are wanted here.
            route.addAll(getSegmentsOf(getRoute(member, new ElementSet(), app.graph2.Factory.createSourceReadable())));
            Guard tailRoute = graph.getRouteChain(tail);
            tailRoute.pollFirst();
            route.addAll(tailRoute);
            graph.setRoute(member, route);
        }
        // This runs after the loop, since the loop reads the split edges' routes, which go with
        // the bus nodes.
        for (Object item : groups) {
            Node2 node = ((SearchEntry) item).getEdge();
            if (graph.containsNode(node)) {
                graph.removeNode(node);
            }
        }
    }

    /**
     * Drops the bus nodes, the split edges and the network.
     */
    void finish() {
        // After this, getRoute and applyTo need applyRoutes and prepare to run again, as the
        // network and engine are null.
        groups.clear();
        splitEdges.clear();
        network = null;
        points = null;
        busEnds = null;
        engine = null;
    }

    /**
     * The network node at the point, made where there is none within {@link #EPSILON}.
     */
    private Node2 networkNode(Point point) {
        // A linear scan over all nodes; since the map keeps insertion order, the earliest node
        // within EPSILON wins.
        for (Map.Entry<Node2, Point> entry : points.entrySet()) {
            if (Point.distance(entry.getValue(), point) < EPSILON) {
                return entry.getKey();
            }
        }
        Node2 node = network.createNode();
        points.put(node, point);
        return node;
    }

    /**
     * The point of the segment nearest to the given one.
     */
    private static Point project(Point point, LineSegment segment) {
        Point a = segment.getStart();
        Point b = segment.getEnd();
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double squared = dx * dx + dy * dy;
        // A zero-length segment gives t = 0, its start. For example, segment (0,0)-(10,0) and
        // point (4,3) give t = 0.4 and (4,0).
        double t = squared > 0.0 ? ((point.getX() - a.getX()) * dx + (point.getY() - a.getY()) * dy) / squared : 0.0;
        // The clamp keeps the result on the segment: point (15,2) gives t = 1.5, clamped to 1, so
        // (10,0).
        t = Math.max(0.0, Math.min(1.0, t));
        return new Point(a.getX() + t * dx, a.getY() + t * dy);
    }
}
