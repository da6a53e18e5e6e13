package layout.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.layout.ContextConfig;
import app.layout.EdgeLabel;
import app.layout.Graph;
import app.layout.Link;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The base of the orthogonal edge routers of a layered drawing whose layers run from top to
 * bottom. Each edge that the subclass routes ({@link #isRoutedEdge}) and that was not removed gets
 * a route that leaves its upper end vertically, turns once into a horizontal segment between its
 * ends and enters its lower end vertically; an edge whose ends overlap in height runs above both.
 * A straight edge runs from end to end without bends. The horizontal segments of the edges leaving
 * one node in one direction lie apart by the spacing of their edges, those of one source group
 * share one level. The subclass hooks give the lengths of the end segments, the spacings, whether
 * an end may move along its node and the lane borders that such an end keeps to.
 */
abstract class EdgeRouterBase {

    /** Below this distance two coordinates are taken as the same. */
    private static final double EPSILON = 1e-6;

    /** The graph whose edges are routed. */
    protected final Graph graph;

    /** The label boxes (ContextConfig[]) that each edge owns as its obstacles; null for none. */
    @Nullable
    protected Map<Object, Object> contextConfigs;

    /** The bounds of the drawing as the last routing left it; null before one finished. */
    @Nullable
    protected Rectangle2 cachedBounds;

    private final Set<Edge> removed = new HashSet<>();
    /**
     * Kept until finishRouting, so several bends for one edge pile up.
     */
    private final Map<Edge, List<Point>> anchorBends = new HashMap<>();
    private boolean bendSupport;
    private boolean anchorsEnabled;

    EdgeRouterBase(@Nonnull Graph graph) {
        this.graph = graph;
    }

    /** The label boxes that each edge owns, or null. */
    void setContextConfigs(@Nullable Map<Object, Object> contextConfigs) {
        this.contextConfigs = contextConfigs;
    }

    /** Whether curved parts of the routes are routed with room for their bends. */
    boolean hasBendSupport() {
        return bendSupport;
    }

    void setBendSupport(boolean bendSupport) {
        this.bendSupport = bendSupport;
    }

    /** Whether edges of a chain get bends around the ends of its parts (see {@link #addAnchorBend}). */
    boolean isAnchorsEnabled() {
        return anchorsEnabled;
    }

    void setAnchorsEnabled(boolean anchorsEnabled) {
        this.anchorsEnabled = anchorsEnabled;
    }

    /** An edge of the graph that this router routes may take anchor bends. */
    boolean isAnchorValid(@Nullable Edge edge) {
        return edge != null && graph.containsEdge(edge) && belongsToEdge(edge);
    }

    /** Keeps a bend for the edge; {@link #finishRouting} puts it into the route in its place. */
    void addAnchorBend(@Nonnull Edge edge, @Nonnull Point bend) {
        anchorBends.computeIfAbsent(edge, e -> new ArrayList<>()).add(bend);
    }

    /** Leaves the edge out of this routing: its route stays as it is. */
    protected void removeEdge(@Nonnull Edge edge) {
        removed.add(edge);
    }

    /** True for an edge that this router routes and that was not removed. */
    protected boolean belongsToEdge(@Nonnull Edge edge) {
        return !removed.contains(edge) && isRoutedEdge(edge);
    }

    /**
     * Routes every edge of the graph that belongs to this router.
     */
    public void routeEdges() {
        final List<Edge> edges = new ArrayList<>();
        for (EdgeIterator it = graph.edges(); it.hasNext(); it.next()) {
            if (belongsToEdge(it.edge())) {
                edges.add(it.edge());
            }
        }
        // Without readers, group ids and port constraints are looked up with null readers.
        route(edges, null, null);
    }

    /**
     * Routes the given edges again, for instance after their settings changed back; the readers,
     * where given, hand in the group id and the port constraint of each edge's ends.
     */
    protected void processRemoved(@Nonnull ElementSet edges, @Nullable Reader groups, @Nullable Reader ports) {
        // These edges are routed even if they were removed or are not routed edges.
        final List<Edge> list = new ArrayList<>();
        for (EdgeIterator it = edges.edges(); it.hasNext(); it.next()) {
            list.add(it.edge());
        }
        route(list, groups, ports);
    }

    /**
     * Puts the anchor bends into the routes of their edges, ordered along the edge's height, and
     * keeps the bounds of the drawing; the removed edges take part in the next routing again.
     */
    public void finishRouting() {
        for (Map.Entry<Edge, List<Point>> entry : anchorBends.entrySet()) {
            final Edge edge = entry.getKey();
            // Edges that left the graph since their anchor was added are skipped.
            if (!graph.containsEdge(edge)) {
                continue;
            }
            final Point source = graph.getSourcePoint(edge);
            final List<Point> bends = new ArrayList<>();
            final Guard chain = graph.getBendPointChain(edge);
            for (int i = 0; i < chain.size(); i++) {
                bends.add((Point) chain.get(i));
            }
            bends.addAll(entry.getValue());
            // Existing and anchor bends are merged, ordered by vertical distance from the source
            // point. This works for edges going up too. Example with source y 0: bends at y 40, 10
            // and 25 come out as 10, 25, 40. List.sort is stable, so equal distances keep their
            // order.
            bends.sort(Comparator.comparingDouble(p -> Math.abs(p.getY() - source.getY())));
            final Guard sorted = new Guard();
            for (Point p : bends) {
                sorted.add(p);
            }
            graph.setBendPoints(edge, sorted);
        }
        // Clearing here makes anchors and removals apply to a single routing only.
        anchorBends.clear();
        removed.clear();
        cachedBounds = graph.getGraph();
    }

    /**
     * The top-left corner of the drawing as the last routing left it, or of the graph's bounds
     * before one finished.
     */
    protected double[] getAnchorPoint() {
        final Rectangle2 bounds = cachedBounds != null ? cachedBounds : graph.getGraph();
        // A new array on each call.
        return new double[] {bounds.getX(), bounds.getY()};
    }

    /**
     * The borders of the lanes from left to right; an end that may move along its node stays in
     * the lane of its node.
     */
    protected abstract double[] getNodeOffsets();

    /**
     * The length of the end segment at the source end (backward) or at the target end: at least
     * the minimum first or last segment and the least offset of an end.
     */
    protected double computeDistance(@Nonnull Edge edge, @Nonnull Point sourcePoint, @Nonnull Point targetPoint,
            boolean backward) {
        // Example: a minimum first segment of 10 and an offset of 5 give 10.
        return Math.max(backward ? minFirstSegment(edge) : minLastSegment(edge), minEdgeOffset(edge));
    }

    /** The distance kept between the edge and the segments of other edges. */
    protected abstract double minSourceExtent(@Nonnull Edge edge);

    /** The distance a horizontal segment keeps from the node it leaves or enters. */
    protected abstract double minNodeExtent(@Nonnull Node2 node);

    /** The least distance of a movable end from the corners of its node. */
    protected abstract double minEdgeOffset(@Nonnull Edge edge);

    /** The thickness of the edge, added to the spacing of its horizontal segment. */
    protected abstract double edgeSpacing(@Nonnull Edge edge);

    protected abstract double minFirstSegment(@Nonnull Edge edge);

    protected abstract double minLastSegment(@Nonnull Edge edge);

    /** The port constraint (an EdgeLabel) at the source end (backward) or at the target end, or null. */
    protected abstract Object getTargetValue(@Nonnull Edge edge, @Nullable Reader dpValues, boolean backward);

    /** The group id at the source end (backward) or at the target end, or null. */
    protected abstract Object getSourceValue(@Nonnull Edge edge, @Nullable Reader dpValues, boolean backward);

    protected abstract boolean isRoutedEdge(@Nonnull Edge edge);

    /** The port style (a {@link Link} value) of the source end (backward) or the target end. */
    protected abstract byte getEdgeSide(@Nonnull Edge edge, boolean backward);

    /** Whether the edge runs straight from end to end, without bends. */
    protected abstract boolean isStraightEdge(@Nonnull Edge edge, boolean backward);

    /** The distance between the horizontal segment of the edge and the next one. */
    protected abstract double getEdgeSpacing(@Nonnull Edge currentEdge);

    private void route(List<Edge> edges, @Nullable Reader groups, @Nullable Reader ports) {
        // Levels are assigned for all edges first, so each edge's level already reflects the other
        // edges of its fan.
        final Map<Edge, Double> levels = assignLevels(edges, groups);
        for (Edge edge : edges) {
            final Node2 source = edge.getSource();
            final Node2 target = edge.getTarget();
            // Equal centers count as downward.
            final double sign = graph.getCenterY(target) >= graph.getCenterY(source) ? 1 : -1;
            // The ends count as apart only when they do not overlap in height.
            final boolean apart = sign > 0
                    ? graph.getY(target) >= graph.getY(source) + graph.getHeight(source)
                    : graph.getY(source) >= graph.getY(target) + graph.getHeight(target);
            final double sourceX = endX(edge, source, graph.getSourcePoint(edge).getX(),
                    graph.getTargetPoint(edge).getX(), ports, true);
            // The target clamps toward the source x already chosen, not toward the source port. So
            // the source end must be placed first.
            final double targetX = endX(edge, target, graph.getTargetPoint(edge).getX(), sourceX, ports, false);
            final Point p;
            final Point q;
            final Guard route = new Guard();
            if (apart) {
                p = new Point(sourceX, sign > 0 ? graph.getY(source) + graph.getHeight(source) : graph.getY(source));
                q = new Point(targetX, sign > 0 ? graph.getY(target) : graph.getY(target) + graph.getHeight(target));
                route.add(p);
                // Ends at the same x (within EPSILON) or a straight edge go from p directly to q.
                if (Math.abs(sourceX - targetX) > EPSILON && !isStraightEdge(edge, true)) {
                    final double first = Math.max(computeDistance(edge, p, q, true), minNodeExtent(source));
                    final double last = Math.max(computeDistance(edge, q, p, false), minNodeExtent(target));
                    // Example: p.y 100, first 10 and level 15 give y 125.
                    double y = p.getY() + sign * (first + levels.get(edge));
                    // If y passes the end of the last segment, take the middle of the two
                    // end-segment limits. Example: 110 and 120 with y 125 give 115.
                    if (sign * (q.getY() - sign * last - y) < 0) {
                        // too little room for the spacing: the middle of what the end segments leave
                        y = Math.max(p.getY() + sign * first, q.getY() - sign * last) * 0.5
                                + Math.min(p.getY() + sign * first, q.getY() - sign * last) * 0.5;
                    }
                    route.add(new Point(sourceX, y));
                    route.add(new Point(targetX, y));
                }
            } else {
                // the ends overlap in height: the route runs above both of them
                p = new Point(sourceX, graph.getY(source));
                q = new Point(targetX, graph.getY(target));
                final double first = Math.max(computeDistance(edge, p, q, true), minNodeExtent(source));
                final double last = Math.max(computeDistance(edge, q, p, false), minNodeExtent(target));
                // The smaller y is the higher one, so the segment runs above both nodes' end
                // segments and then the level further up.
                final double y = Math.min(p.getY() - first, q.getY() - last) - levels.get(edge);
                route.add(p);
                route.add(new Point(sourceX, y));
                route.add(new Point(targetX, y));
            }
            route.add(q);
            graph.setRoute(edge, route);
        }
    }

    /**
     * The x of an end: its port's x, or, where its port style lets it move and no strong port
     * constraint holds it, the x of the other end kept inside the node (by the least offset) and
     * inside the node's lane.
     */
    private double endX(Edge edge, Node2 node, double portX, double otherX, @Nullable Reader ports,
            boolean backward) {
        final Object constraint = getTargetValue(edge, ports, backward);
        // The end keeps its port x unless its style is ORGANIC and no strong constraint holds it.
        if (getEdgeSide(edge, backward) != (byte) Link.ORGANIC.getValue()
                || constraint instanceof EdgeLabel && ((EdgeLabel) constraint).isStrong()) {
            return portX;
        }
        // Capped at half the width, so min never exceeds max before the lanes narrow it. Example:
        // width 20 and offset 15 give 10, with min and max at the center.
        final double offset = Math.min(minEdgeOffset(edge), graph.getWidth(node) * 0.5);
        double min = graph.getX(node) + offset;
        double max = graph.getX(node) + graph.getWidth(node) - offset;
        final double[] lanes = getNodeOffsets();
        final double center = graph.getCenterX(node);
        // A center exactly on a border falls into both adjacent lanes, which narrows the range to
        // that border.
        for (int i = 0; i + 1 < lanes.length; i++) {
            if (lanes[i] <= center && center <= lanes[i + 1]) {
                min = Math.max(min, lanes[i]);
                max = Math.min(max, lanes[i + 1]);
            }
        }
        // If the lanes push min above max, the result is min.
        return Math.max(min, Math.min(max, otherX));
    }

    /**
     * The distance of each edge's horizontal segment from its first segment's end: the edges
     * leaving one node in one direction get levels apart by their spacing (the larger of the
     * edge spacing and the edge's distance, plus its thickness), in the order of their other
     * ends; edges of one source group share a level.
     */
    private Map<Edge, Double> assignLevels(List<Edge> edges, @Nullable Reader groups) {
        final Map<Object, List<Edge>> fans = new HashMap<>();
        for (Edge edge : edges) {
            final boolean down = graph.getCenterY(edge.getTarget()) >= graph.getCenterY(edge.getSource());
            // A list key compares by content, so edges with the same source and direction share a
            // fan.
            fans.computeIfAbsent(new ArrayList<Object>(List.of(edge.getSource(), down)), k -> new ArrayList<>())
                    .add(edge);
        }
        final Map<Edge, Double> levels = new HashMap<>();
        for (List<Edge> fan : fans.values()) {
            // The edge whose target lies furthest left gets level 0, nearest its node.
            fan.sort(Comparator.comparingDouble(e -> graph.getCenterX(e.getTarget())));
            final Map<Object, Double> groupLevels = new HashMap<>();
            double level = 0;
            for (Edge edge : fan) {
                final Object group = getSourceValue(edge, groups, true);
                // The first edge of a group decides its level. Later edges of the group reuse it
                // and add no spacing.
                final Double shared = group == null ? null : groupLevels.get(group);
                if (shared != null) {
                    levels.put(edge, shared);
                    continue;
                }
                levels.put(edge, level);
                if (group != null) {
                    groupLevels.put(group, level);
                }
                // Example: edge spacing 10, source extent 5 and thickness 1 put the next level 11
                // further on.
                level += Math.max(getEdgeSpacing(edge), minSourceExtent(edge)) + edgeSpacing(edge);
            }
        }
        return levels;
    }
}
