/*
 * Spreads apart vertical route segments that run close together, giving each one an x position so
 * that segments in the same sweep column keep a gap and stay clear of node sides. layout first
 * sweeps the graph twice to collect signed order votes between edge directions in a crossings
 * matrix: once in the graph's own frame and once inside a RIGHT_TO_LEFT StackLayout. orderSegments
 * then turns those votes into the rank arrays that EdgeSegmentComparator reads. Two distribution
 * sweeps follow. Each groups nearby segments, builds obstacle and occupied extents for each
 * overlapping cluster, lets PositionSolver choose positions and writes them back into the routes.
 * The sweeps, the matrix and the rank arrays are shared through instance fields, so orderSegments
 * must run after both counting sweeps and before any distribution sweep.
 */
package app.layout.routing;

import app.layout.ChainLink;
import app.layout.Direction;
import app.layout.PortSide;
import app.layout.StackLayout;
import app.layout.Attribute;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.layout.Graph;
import app.layout.EdgeLabel;
import app.layout.Keys;
import app.graph2.CachedState;
import app.graph2.DefaultReader;
import app.graph2.Reader;
import app.graph2.ListNode;
import app.graph2.Point;
import app.graph2.EdgeMap;
import app.graph2.Key;
import app.graph2.LineSegment;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Extent;
import app.graph2.Guard;
import app.graph2.Sorting;
import app.graph2.CycleDetector;
import app.graph2.SegmentIterator;
import app.graph2.EdgeIterator;
import app.graph2.EdgeCounter;
import app.graph2.EdgeCounterImpl;
import app.graph2.ConnectedEdges;
import app.graph2.NodeIterator;
import app.util.Copyable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Keeps per-run state in fields (graph, cachedState, direction, phaseTwo and the rank arrays), so
 * one instance cannot lay out two graphs at the same time.
 */
public class RenderNode extends ChainLink {
    /**
     * Default key for the Reader that says which edges may move; if the graph has no provider
     * under the configured key, DefaultAffectedEdges is used instead.
     */
    @Nonnull
    public static final Key<Boolean> DATA_PROVIDER_KEY = new Key<Boolean>(
            Boolean.class, RenderNode.class, "OrthogonalSegmentDistributionStage", "DefaultAffectedEdgesDpKey");
    /**
     * Coordinate tolerance: a segment counts as vertical when its x values differ by less than
     * this, and a fixed port candidate matches a route end when both coordinates lie within it.
     */
    private static final double EPSILON = 0.001D;
    /**
     * Segments whose x lies within this distance of the x of the segment that opened the current
     * group are handled together; e.g. with a group opened at x 100, a segment at 104.9 joins it
     * and one at 105 starts a new group.
     */
    private static final double NEAR_DISTANCE = 5.0D;
    /**
     * Widening applied to both ends of a node side's y-range: to west sides when assignTracks
     * records them and to east sides when buildExtent collects them.
     */
    private static final double PORT_MARGIN = 2.0D;
    /**
     * assignTracks calls cachedState.check() once every this many sweep events.
     */
    private static final int CHECK_INTERVAL = 100;
    /**
     * Graph of the current layout call; its edge count sizes the order structures and
     * solvePositions writes routes back to it.
     */
    private Graph graph;
    /**
     * Created for each layout call and checked between the phases of that call.
     */
    private CachedState cachedState;
    /**
     * When set, the first and last segment of every affected edge is locked and keeps its x.
     */
    private boolean forceSegmentSeparation;
    /**
     * Tie-breaker handed to PositionSolver; it reads the rank arrays, so it only works once
     * orderSegments has filled them.
     */
    private Comparator<Object> segmentComparator;
    /**
     * Negated ranks from orderSegments for an edge's segments whose start y is greater than or
     * equal to their end y (matrix indices 0 to E-1); lower values sort first.
     */
    private int[] firstGroupOrder;
    /**
     * Negated ranks for an edge's segments whose start y is smaller than their end y (matrix
     * indices E to 2E-1).
     */
    private int[] secondGroupOrder;
    /**
     * Starting gap between neighbouring segments. solvePositions may shrink it per cluster when
     * compactEdges is set, and buildExtent scales its look-ahead distance by it.
     */
    private double minimumDistance = 10.0D;
    /**
     * Key passed to getDataProvider in getDataProviderOrDefault.
     */
    private Object dataProviderKey;
    /**
     * Enables grid snapping in PositionSolver with gridSpacing as step and fixedLow or fixedHigh
     * as offset.
     */
    private boolean useGrid;
    /**
     * Grid step; when alignSegments is also set, solvePositions halves it for further attempts.
     */
    private double gridSpacing = 10.0D;
    /**
     * Grid offset for the first distribution sweep, which runs while phaseTwo is true.
     */
    private double fixedLow;
    /**
     * Grid offset for the final distribution sweep run by RouteDistributorFinalizer.
     */
    private double fixedHigh;
    /**
     * True only during the first distribution sweep; it selects which fixed value becomes the grid
     * offset.
     */
    private boolean phaseTwo;
    /**
     * Lets solvePositions retry a cluster with a halved grid step while overlap remains.
     */
    private boolean alignSegments;
    /**
     * Lets solvePositions retry a cluster with a smaller gap while the solver still reports
     * overlap.
     */
    private boolean compactEdges;
    /**
     * Direction value passed to Attribute offset lookups in matchesPoint: TOP_TO_BOTTOM in the
     * direct sweeps and RIGHT_TO_LEFT inside the StackLayout stages.
     */
    private byte direction;

    /**
     * Starts with a null next Layouter, alignment and compaction switched on, grid off, and both
     * gap and grid spacing at 10.
     */
    public RenderNode() {
        super((Layouter) null);
        this.dataProviderKey = DATA_PROVIDER_KEY;
        this.alignSegments = true;
        this.compactEdges = true;
        this.segmentComparator = new RenderNode.EdgeSegmentComparator(this);
    }

    @Override
    public void layout(@Nonnull Graph g) {
        this.graph = g;
        // propagate runs before anything else; a graph without edges returns right after it and no
        // sweep happens.
        this.propagate(g);
        if (g.edgeCount() == 0) {
            return;
        }

        this.cachedState = CachedState.create(g);
        // Signed votes on the relative order of each pair of edge directions.
        byte[][] crossings = new byte[g.edgeCount() * 2][g.edgeCount() * 2];
        // First vote pass in the graph's own frame; direction only affects the
        // fixed-port-candidate checks in matchesPoint.
        this.direction = (byte) Direction.TOP_TO_BOTTOM.getValue();
        this.countCrossings(g, crossings);
        // Second vote pass. It runs as the next stage of a RIGHT_TO_LEFT StackLayout and adds its
        // votes to the same matrix.
        StackLayout layouter = new StackLayout(Direction.RIGHT_TO_LEFT);
        layouter.setNext(new RenderNode.RouteDistributor(this, crossings));
        layouter.layout(g);
        this.cachedState.check();
        // Turns the accumulated votes into firstGroupOrder and secondGroupOrder. It must come
        // after both counting passes and before distribution, because segmentComparator reads
        // those arrays.
        this.orderSegments(crossings);
        this.cachedState.check();
        // phaseTwo makes fixedLow the grid offset for this sweep. direction is reset because
        // RouteDistributor left it at RIGHT_TO_LEFT.
        this.phaseTwo = true;
        this.direction = (byte) Direction.TOP_TO_BOTTOM.getValue();
        this.distributeSegments(g);
        this.cachedState.check();
        StackLayout finalLayouter = new StackLayout(Direction.RIGHT_TO_LEFT);
        // Clearing phaseTwo makes fixedHigh the grid offset for the final sweep, which runs inside
        // another RIGHT_TO_LEFT StackLayout.
        this.phaseTwo = false;
        finalLayouter.setNext(new RenderNode.RouteDistributorFinalizer(this));
        finalLayouter.layout(g);
    }

    /**
     * Merges segment events with node side events and sorts them. SweepEvent implements Comparable
     * by x and then kind, and the list is sorted without an explicit comparator. assignTrackGroups
     * then votes on each cluster without moving anything.
     */
    private void countCrossings(Graph g, byte[][] crossings) {
        List<Object> list = this.collectSegmentEdges(g);
        list.addAll(this.collectEdgeEvents(g));
        Sorting.sortListWith(list, null);
        this.assignTrackGroups(list, crossings);
    }

    /**
     * Collects events afresh because an earlier distribution sweep may already have rewritten
     * routes, then lets assignTracks move segments.
     */
    private void distributeSegments(Graph g) {
        List<Object> list = this.collectSegmentEdges(g);
        list.addAll(this.collectEdgeEvents(g));
        Sorting.sortListWith(list, null);
        this.assignTracks(list);
    }

    /**
     * A single left-to-right sweep. Segments gather in group while their x stays within
     * NEAR_DISTANCE of the x that opened the group; a distant segment or any node side hands the
     * group to flushGroup. flushExtent keeps, per y-range, the x of what the sweep has already
     * passed, which serves as the low-x wall for later groups.
     */
    private void assignTracks(List<Object> list) {
        List<Object> group = new ArrayList<>();
        // Starting at -Double.MAX_VALUE means the first segment is never near and always opens a
        // group.
        double lastPos = -Double.MAX_VALUE;
        boolean relaxed = Graph.getKey() == null;
        // Starts with -Double.MAX_VALUE as its value, meaning nothing is occupied yet at any y;
        // buildLimits maps that value to the lower limit.
        Extent flushExtent = new Extent(-Double.MAX_VALUE);
        int countdown = CHECK_INTERVAL;

        for (int i = 0; i < list.size(); ++i) {
            if (countdown == 0) {
                this.cachedState.check();
                countdown = CHECK_INTERVAL;
            }

            SweepEvent ev = (SweepEvent) list.get(i);
            byte kind = ev.getKind();
            if (kind == 0) {
                // Distance is measured from the group's first segment, not the last one added, so
                // a chain at x 100, 103 and 106 splits before 106.
                boolean near = Math.abs(ev.getPosition() - lastPos) < NEAR_DISTANCE;
                if (near) {
                    group.add(ev);
                }

                if (!near || relaxed) {
                    if (group.size() > 0) {
                        this.flushGroup(group, flushExtent, i, list);
                    }

                    group.add(ev);
                    lastPos = ev.getPosition();
                }
            } else if (kind == 2) {
                if (group.size() > 0) {
                    this.flushGroup(group, flushExtent, i, list);
                }

                LineSegment side = ((NodeEvent) ev).getSegment();
                flushExtent.put(side.getStart().getY() - PORT_MARGIN, side.getEnd().getY() + PORT_MARGIN, ev.getPosition());
            } else if (kind == 1) {
                if (group.size() > 0) {
                    this.flushGroup(group, flushExtent, i, list);
                }

                LineSegment side = ((NodeEvent) ev).getSegment();
                flushExtent.put(side.getStart().getY(), side.getEnd().getY(), ev.getPosition());
            }

            --countdown;
            if (relaxed) {
                break;
            }
        }

        // The final flush passes list.size() as index, so buildExtent finds no further events and
        // only its closing wall at the look-ahead limit applies.
        this.flushGroup(group, flushExtent, list.size(), list);
    }

    /**
     * Same grouping as assignTracks, but only for voting. Groups of two or more go to
     * placeGroupEdges, node sides merely end a group without recording anything, and lone segments
     * are ignored.
     */
    private void assignTrackGroups(List<Object> list, byte[][] crossings) {
        List<Object> group = new ArrayList<>();
        boolean relaxed = Graph.getKey() == null;
        double lastPos = -Double.MAX_VALUE;

        for (int i = 0; i < list.size(); ++i) {
            SweepEvent ev = (SweepEvent) list.get(i);
            byte kind = ev.getKind();
            if (relaxed) {
                break;
            }

            if (kind == 0) {
                if (Math.abs(ev.getPosition() - lastPos) < NEAR_DISTANCE) {
                    group.add(ev);
                } else {
                    if (group.size() > 1) {
                        this.placeGroupEdges(group, crossings);
                    }

                    group.clear();
                    group.add(ev);
                    lastPos = ev.getPosition();
                }
            } else if (kind == 2) {
                if (group.size() > 1) {
                    this.placeGroupEdges(group, crossings);
                }

                group.clear();
            } else if (kind == 1) {
                if (group.size() > 1) {
                    this.placeGroupEdges(group, crossings);
                }

                group.clear();
            }
        }

        if (group.size() > 1) {
            this.placeGroupEdges(group, crossings);
        }

        group.clear();
    }

    /**
     * Builds a directed graph with one node per matrix index, two per edge. Each positive cell
     * [i][j] adds an edge i→j and each negative cell adds j→i; connectPartners then removes
     * cycles. Nodes are ranked in topological order through a keyed queue. When a node becomes
     * free, its key is the negated order of its partner if that partner is already ordered,
     * otherwise a fresh counter value.
     */
    private void orderSegments(byte[][] crossings) {
        app.graph2.Graph orderGraph = new app.graph2.Graph();
        boolean relaxed = Graph.getKey() == null;
        int edgeCount = this.graph.edgeCount();
        Node2[] segmentNodes = new Node2[edgeCount * 2];

        int i;
        for (i = 0; i < edgeCount * 2; ++i) {
            segmentNodes[i] = orderGraph.createNode();
            if (relaxed) {
                break;
            }
        }

        // Only the lower triangle (j < i) is read, which is where incrementCrossing stores every
        // vote; cells holding zero add no edge.
        for (i = 1; i < edgeCount * 2; ++i) {
            if (relaxed) {
                break;
            }

            for (int j = 0; j < i; ++j) {
                byte value = crossings[i][j];
                if (value > 0) {
                    orderGraph.createEdge(segmentNodes[i], segmentNodes[j]);
                } else if (value < 0) {
                    orderGraph.createEdge(segmentNodes[j], segmentNodes[i]);
                }
            }
        }

        // Node i and node i + half stand for the two directions of the same edge.
        int half = orderGraph.nodeCount() / 2;
        // Runs before in-degrees are read, because it can remove edges.
        connectPartners(orderGraph, segmentNodes, half);
        EdgeCounter queue = new EdgeCounterImpl(orderGraph);
        int counter = 1;
        int[] inDegree = new int[orderGraph.nodeCount()];
        int[] order = new int[orderGraph.nodeCount()];

        // Seeds the queue with nodes that have no incoming edge; every other node stores its
        // in-degree for the countdown below.
        for (i = 0; i < segmentNodes.length; ++i) {
            Node2 node = segmentNodes[i];
            if (node.inDegree() == 0) {
                // The partner is the same edge's other direction; e.g. with E = 3, half is 3, so
                // node 1 pairs with node 4 and node 4 with node 1.
                int partnerId = i < half ? i + half : i - half;
                if (order[partnerId] != 0) {
                    order[i] = -order[partnerId];
                    queue.insert(node, order[i]);
                } else {
                    order[i] = counter;
                    queue.insert(node, counter++);
                }
            } else {
                inDegree[i] = node.inDegree();
            }

            if (relaxed) {
                break;
            }
        }

        // Each removed node receives the next rank, which overwrites any provisional counter value
        // stored when it was queued.
        int rank = 1;

        while (!queue.isEmpty2()) {
            Node2 node = queue.removeFirst();
            order[node.index()] = rank++;

            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                Node2 child = edge.getTarget();
                int childId = child.index();
                int remaining = inDegree[childId];
                --inDegree[childId];
                // remaining holds the in-degree from before the decrement, so a value of 1 means
                // this edge was the last one holding the child back.
                if (remaining == 1) {
                    Node2 partner;
                    if (childId >= half) {
                        partner = segmentNodes[childId - half];
                    } else {
                        partner = segmentNodes[childId + half];
                    }

                    int partnerId = partner.index();
                    if (order[partnerId] != 0) {
                        queue.insert(child, -order[partnerId]);
                    } else {
                        order[childId] = counter;
                        queue.insert(child, counter++);
                    }
                }

                if (relaxed) {
                    break;
                }
            }

            if (relaxed) {
                break;
            }
        }

        // Negating makes later-ranked nodes compare lower in EdgeSegmentComparator; e.g. ranks 1
        // and 2 become -1 and -2, so the rank-2 node sorts first. A node whose in-degree never
        // reached zero is never ranked and stays 0.
        for (i = 0; i < order.length; ++i) {
            order[i] = -order[i];
            if (relaxed) {
                return;
            }
        }

        // Indices 0 to E-1 go to firstGroupOrder and E to 2E-1 to secondGroupOrder, matching the
        // offset that incrementCrossing adds for segments whose start y is below their end y.
        this.firstGroupOrder = new int[edgeCount];
        this.secondGroupOrder = new int[edgeCount];
        System.arraycopy(order, 0, this.firstGroupOrder, 0, this.firstGroupOrder.length);
        System.arraycopy(order, this.firstGroupOrder.length, this.secondGroupOrder, 0, this.secondGroupOrder.length);
    }

    private Reader getDataProviderOrDefault(Graph g) {
        Reader provider = g.getDataProvider(this.dataProviderKey);
        if (provider == null) {
            provider = new RenderNode.DefaultAffectedEdges();
        }

        return provider;
    }

    /**
     * Resolves one group of nearby segments. A group of fewer than two only records its single
     * segment as occupied. Otherwise, locked segments are recorded as occupied at their current x.
     * The unlocked ones are split into clusters with overlapping y-ranges, and each cluster of two
     * or more is solved against the obstacles ahead (buildExtent) and the freeRanges behind.
     */
    private void flushGroup(List<Object> group, Extent freeRanges, int eventIndex, List<Object> importantEvents) {
        boolean relaxed = Graph.getKey() == null;
        if (group.size() < 2) {
            if (group.size() > 0) {
                this.addSegmentRange(freeRanges, (SegmentEdge) group.get(0));
            }

            group.clear();
            if (!relaxed) {
                return;
            }
        }

        // Each unlocked segment adds one start endpoint at its smaller y and one end endpoint at
        // its larger y, whatever way its route runs.
        List<Object> endpoints = new ArrayList<>(group.size() * 2);

        for (Object item : group) {
            SegmentEdge segmentEdge = (SegmentEdge) item;
            boolean locked = segmentEdge.isLocked();
            if (relaxed) {
                return;
            }

            if (locked) {
                this.addSegmentRange(freeRanges, segmentEdge);
                continue;
            }

            LineSegment segment = segmentEdge.getSegment();
            double start = segment.getStart().getY();
            double end = segment.getEnd().getY();
            if (start <= end) {
                endpoints.add(new SweepEndpoint((byte) 3, start, segmentEdge));
                endpoints.add(new SweepEndpoint((byte) 4, end, segmentEdge));
            } else {
                endpoints.add(new SweepEndpoint((byte) 3, end, segmentEdge));
                endpoints.add(new SweepEndpoint((byte) 4, start, segmentEdge));
            }
        }

        // Sorting by y lets the loop below see each range open and close in order.
        Sorting.sortListWith(endpoints, null);
        int depth = 0;
        double rangeStart = 0.0D;
        double rangeEnd = 0.0D;
        List<Object> overlapping = new ArrayList<>();

        // depth counts the ranges currently open; when it falls back to zero, the collected
        // segments form one cluster. E.g. ranges 0–10, 5–20 and 30–40 give the clusters {first,
        // second} and {third}; a cluster of one is left at its x and is not recorded in
        // freeRanges.
        for (Object item : endpoints) {
            SweepEndpoint endpoint = (SweepEndpoint) item;
            if (endpoint.getKind() == 3) {
                if (depth == 0) {
                    rangeStart = endpoint.getPosition();
                } else {
                    rangeStart = Math.min(endpoint.getPosition(), rangeStart);
                }

                overlapping.add(endpoint.getSegmentEdge());
                ++depth;
            } else {
                --depth;
                rangeEnd = Math.max(endpoint.getPosition(), rangeEnd);
                if (depth == 0) {
                    if (overlapping.size() > 1) {
                        // The cluster's y-span is widened by 10 on each side before obstacles are
                        // collected.
                        this.solvePositions(overlapping, freeRanges,
                                this.buildExtent(eventIndex, importantEvents, overlapping, rangeStart - 10.0D, rangeEnd + 10.0D));
                    }

                    overlapping.clear();
                }
            }
        }

        group.clear();
    }

    /**
     * Records the segment's current x over its y-range, with the smaller y first whatever way the
     * segment runs.
     */
    private void addSegmentRange(Extent freeRanges, SegmentEdge segEdge) {
        LineSegment s = segEdge.getSegment();
        double start = s.getStart().getY();
        double end = s.getEnd().getY();
        freeRanges.put(Math.min(start, end), Math.max(start, end), s.getStart().getX());
    }

    /**
     * Voting counterpart of flushGroup: locked segments are skipped entirely, clusters of
     * overlapping unlocked segments go to bumpCrossings, and nothing is moved or recorded.
     */
    private void placeGroupEdges(List<Object> group, byte[][] crossings) {
        List<Object> endpoints = new ArrayList<>(group.size() * 2);
        boolean relaxed = Graph.getKey() == null;

        for (Object item : group) {
            SegmentEdge segmentEdge = (SegmentEdge) item;
            boolean locked = segmentEdge.isLocked();
            if (relaxed) {
                return;
            }

            if (locked) {
                continue;
            }

            LineSegment segment = segmentEdge.getSegment();
            double start = segment.getStart().getY();
            double end = segment.getEnd().getY();
            if (start <= end) {
                endpoints.add(new SweepEndpoint((byte) 3, start, segmentEdge));
                endpoints.add(new SweepEndpoint((byte) 4, end, segmentEdge));
            } else {
                endpoints.add(new SweepEndpoint((byte) 3, end, segmentEdge));
                endpoints.add(new SweepEndpoint((byte) 4, start, segmentEdge));
            }
        }

        Sorting.sortListWith(endpoints, null);
        int depth = 0;
        double rangeStart = 0.0D;
        double rangeEnd = 0.0D;
        List<Object> overlapping = new ArrayList<>();

        for (Object item : endpoints) {
            SweepEndpoint endpoint = (SweepEndpoint) item;
            if (endpoint.getKind() == 3) {
                if (depth == 0) {
                    rangeStart = endpoint.getPosition();
                } else {
                    rangeStart = Math.min(endpoint.getPosition(), rangeStart);
                }

                overlapping.add(endpoint.getSegmentEdge());
                ++depth;
            } else {
                --depth;
                rangeEnd = Math.max(endpoint.getPosition(), rangeEnd);
                if (depth == 0) {
                    if (overlapping.size() > 1) {
                        this.bumpCrossings(overlapping, crossings);
                    }

                    overlapping.clear();
                }
            }
        }
    }

    /**
     * Collects the node sides that the sorted event list holds from eventIndex on and that overlap
     * [start, end], clipped to that span. The scan stops past sideWallPosition when the cluster
     * includes a route's first or last segment. Otherwise it stops past limit, which is the x of
     * the event before eventIndex plus minimumDistance times (cluster size + 1); e.g. x 100, gap
     * 10 and 3 segments give 140.
     */
    private Extent buildExtent(int eventIndex, List<Object> importantEvents, List<Object> group, double start, double end) {
        int size = group.size();
        boolean relaxed = Graph.getKey() == null;
        double sideWallPosition = -Double.MAX_VALUE;

        for (Object item : group) {
            SegmentEdge segmentEdge = (SegmentEdge) item;
            Edge edge = segmentEdge.getEdge();
            // For a route's first or last segment, the wall is one unit past the east side of that
            // end's node; the largest such value across the cluster wins.
            if (segmentEdge.isAtStart()) {
                NodeBounds bounds = ((Graph) edge.getGraph()).getNodeBounds(edge.getSource());
                sideWallPosition = Math.max(sideWallPosition, bounds.getX() + bounds.getWidth() + 1.0D);
            }

            if (segmentEdge.isAtEnd()) {
                NodeBounds bounds = ((Graph) edge.getGraph()).getNodeBounds(edge.getTarget());
                sideWallPosition = Math.max(sideWallPosition, bounds.getX() + bounds.getWidth() + 1.0D);
            }

            if (relaxed) {
                break;
            }
        }

        Extent obstacles = new Extent(Double.MAX_VALUE);
        // eventIndex is at least 1 here, because a non-empty group means at least one earlier
        // event exists in the list.
        double limit = ((SweepEvent) importantEvents.get(eventIndex - 1)).getPosition()
                + this.getMinimumDistance() * (double) (size + 1);
        double position = limit;

        for (int j = eventIndex; j < importantEvents.size(); ++j) {
            SweepEvent ev = (SweepEvent) importantEvents.get(j);
            position = ev.getPosition();
            if (relaxed) {
                return obstacles;
            }

            // With an end node involved, the node's east side rather than the distance limit ends
            // the scan.
            if (sideWallPosition > -Double.MAX_VALUE ? position > sideWallPosition : position > limit) {
                break;
            }

            byte kind = ev.getKind();
            // West sides block exactly their own y-range, clipped to the cluster span.
            if (kind == 2) {
                LineSegment side = ((NodeEvent) ev).getSegment();
                double sideStart = side.getStart().getY();
                double sideEnd = side.getEnd().getY();
                if (sideEnd > start && sideStart < end) {
                    obstacles.union(new Extent(Math.max(start, sideStart), Math.min(sideEnd, end), ev.getPosition()));
                }
            } else if (kind == 1) {
                LineSegment side = ((NodeEvent) ev).getSegment();
                double sideStart = side.getStart().getY() - PORT_MARGIN;
                double sideEnd = side.getEnd().getY() + PORT_MARGIN;
                if (sideEnd > start && sideStart < end) {
                    obstacles.union(new Extent(Math.max(sideStart, start), Math.min(sideEnd, end), ev.getPosition()));
                }
            }
        }

        // Closing wall over the span widened by 20 on each side, at the x where the scan stopped
        // (or at limit when no event was scanned), so the solver always has a bound ahead of the
        // cluster.
        obstacles.union(new Extent(start - 20.0D, end + 20.0D, position));
        return obstacles;
    }

    /**
     * Finds new x positions for one cluster. The inner loop solves with the current gap. While
     * compaction is on and the solver reports overlap, it lowers the gap by maxShift/(n+1) and
     * tries again, up to about 20 rounds or until the gap reaches 0.1. With a grid and
     * alignSegments, the outer loop then halves the step and repeats while overlap remains and the
     * step is at least 1.
     */
    private void solvePositions(List<Object> group, Extent occupied, Extent obstacles) {
        RenderNode.PositionSolver solver = new RenderNode.PositionSolver();
        boolean relaxed = Graph.getKey() == null;
        // NaN as the default keeps segments the solver skipped at NaN, so the write-back loop
        // leaves them unchanged.
        solver.setDefaultPosition(Double.NaN);
        solver.setComparator(this.segmentComparator);
        // Without a grid the solver's step stays 0 during solving, so positions are not snapped.
        if (this.useGrid) {
            solver.setGridStep(this.gridSpacing);
            solver.setOffset(this.phaseTwo ? this.fixedLow : this.fixedHigh);
        }

        double step = this.gridSpacing;
        int iterations = 0;
        int gridIterations = 0;

        while (true) {
            double distance = this.getMinimumDistance();

            do {
                solver.reset();

                for (Object item : group) {
                    SegmentEdge segmentEdge = (SegmentEdge) item;
                    LineSegment segment = segmentEdge.getSegment();
                    // Each segment goes in with both of its y ends and the side flags from
                    // isRising and isRisingBefore. isTurning sets the flagged state, which makes
                    // solveFull centre the segment between both walls instead of pushing it toward
                    // one.
                    solver.addFlaggedSolver(segmentEdge, 0.0D, distance, segment.getStart().getY(), segmentEdge.isRising(),
                            segment.getEnd().getY(), segmentEdge.isRisingBefore(), segmentEdge.isTurning());
                    if (relaxed) {
                        break;
                    }
                }

                solver.setLeftExtent(obstacles);
                solver.setRightExtent(occupied);
                solver.solveFull();
                // E.g. gap 10, three segments and an overlap of 8 give 10 − 8/4 = 8 for the next
                // round.
                distance -= solver.getMaxShift() / (double) (group.size() + 1);
                ++iterations;
            } while (this.compactEdges && solver.getMaxShift() > 0.001D && distance > 0.1D && iterations <= 20);

            // Halving happens every round; e.g. spacing 10 is tried at steps 10, 5, 2.5 and 1.25,
            // and the loop stops when the step falls to 0.625.
            step /= 2.0D;
            solver.setGridStep(step);
            if (!(this.useGrid && this.alignSegments && solver.getMaxShift() > 0.0D && step >= 1.0D && gridIterations <= 20)) {
                break;
            }
        }

        // Segments still overlapping: keep the old positions.
        if (solver.getMaxShift() > 0.001D) {
            return;
        }

        // Writes the solved x back for every unlocked segment that received a position.
        for (Object item : group) {
            SegmentEdge segmentEdge = (SegmentEdge) item;
            double pos = solver.getPosition(segmentEdge);
            Edge edge = segmentEdge.getEdge();
            if (relaxed) {
                return;
            }

            if (!segmentEdge.isLocked() && !Double.isNaN(pos)) {
                Guard points = ((Graph) edge.getGraph()).getRouteChain(edge);
                int segmentIndex = segmentEdge.getSegmentIndex();
                // Segment k runs from route point k to point k + 1; both points are replaced by
                // new points at the solved x with their old y.
                ListNode startNode = points.nodeAt(segmentIndex);
                Point pStart = (Point) startNode.getValue();
                ListNode endNode = points.nodeAt(segmentIndex + 1);
                Point pEnd = (Point) endNode.getValue();
                Point start2 = new Point(pos, pStart.y);
                Point end2 = new Point(pos, pEnd.y);
                double startY = Math.min(start2.y, end2.y);
                double endY = Math.max(start2.y, end2.y);
                // Shortens the recorded range by one unit at each end when the segment is long
                // enough; e.g. y 0–10 is recorded as 1–9, while y 0–4 stays 0–4.
                if (startY + 2.0D < endY - 2.0D) {
                    ++startY;
                    --endY;
                }

                // Recording the new position makes this segment a low-x wall for groups later in
                // the same sweep.
                occupied.insert(startY, endY, pos);
                startNode.setValue(start2);
                endNode.setValue(end2);
                this.graph.setRoute(edge, points);
            }
        }

        solver.reset();
    }

    /**
     * Votes on the order of every pair of segments from different edges in one overlapping
     * cluster. Each segment is wrapped in a solver segment with a gap of 10 only to get its type
     * and y-span. SegmentOrderComparator, without tie-breaker, then says which segment of a pair
     * comes first.
     */
    private void bumpCrossings(List<Object> group, byte[][] crossings) {
        RenderNode.PositionSolver solver = new RenderNode.PositionSolver();
        boolean relaxed = Graph.getKey() == null;
        RenderNode.PositionSolver.SolverSegment[] solvers = new RenderNode.PositionSolver.SolverSegment[group.size()];
        int j = 0;

        for (Object item : group) {
            SegmentEdge segmentEdge = (SegmentEdge) item;
            LineSegment s = segmentEdge.getSegment();
            solvers[j] = solver.createSolver(segmentEdge, 0.0D, 10.0D, s.getStart().getY(), segmentEdge.isRising(),
                    s.getEnd().getY(), segmentEdge.isRisingBefore());
            ++j;
            if (relaxed) {
                break;
            }
        }

        Comparator<Object> order = new RenderNode.PositionSolver.SegmentOrderComparator(null);
        int n = this.graph.edgeCount();

        for (j = 0; j < solvers.length; ++j) {
            RenderNode.PositionSolver.SolverSegment first = solvers[j];

            for (int k = j + 1; k < solvers.length; ++k) {
                RenderNode.PositionSolver.SolverSegment second = solvers[k];
                int idA = ((SegmentEdge) first.getOwner()).edge.index();
                int idB = ((SegmentEdge) second.getOwner()).edge.index();
                if (relaxed) {
                    return;
                }

                if (idA != idB) {
                    int compareResult = order.compare(first, second);
                    LineSegment sA = ((SegmentEdge) first.getOwner()).getSegment();
                    boolean isReversedA = sA.getStart().getY() >= sA.getEnd().getY();
                    LineSegment sB = ((SegmentEdge) second.getOwner()).getSegment();
                    boolean isReversedB = sB.getStart().getY() >= sB.getEnd().getY();
                    // Type-3 segments are placed against the mirrored high wall, where being
                    // sorted first ends up furthest along the negated axis, so the result is
                    // negated for them.
                    if (first.type == 3 && second.type == 3) {
                        compareResult = -compareResult;
                    }

                    // Each pair is voted twice: once for the directions the two segments actually
                    // run in, and once for both opposite directions with the result negated, so
                    // the matrix also orders the reverse traversal of both edges.
                    this.incrementCrossing(idA, idB, isReversedA, isReversedB, n, compareResult, crossings);
                    this.incrementCrossing(idA, idB, !isReversedA, !isReversedB, n, -compareResult, crossings);
                }
            }
        }
    }

    /**
     * Maps each edge index to its matrix index: unchanged when start y ≥ end y, plus n otherwise.
     * The vote goes into the lower-triangle cell [larger][smaller], with its sign flipped when the
     * operands swap, and moves the cell by one, capped at 127 and -128. E.g. n = 4, edges 1 and 2
     * both running toward larger y, result +1: indices 5 and 6, so cell [6][5] gets -1.
     */
    private void incrementCrossing(int idA, int idB, boolean isReversedA, boolean isReversedB, int n, int compareResult, byte[][] crossings) {
        boolean relaxed = Graph.getKey() == null;
        if (!isReversedA) {
            idA += n;
        }

        if (!isReversedB) {
            idB += n;
        }

        int row;
        int col;
        if (idA < idB) {
            row = idB;
            col = idA;
            compareResult = -compareResult;
        } else {
            row = idA;
            col = idB;
        }

        // A zero comparison means the pair's order is undecided, so the cell is left as it is.
        if (compareResult != 0) {
            byte val = crossings[row][col];
            if (compareResult > 0) {
                if (val >= 127) {
                    return;
                }

                crossings[row][col] = (byte) (val + 1);
                if (!relaxed) {
                    return;
                }
            }

            if (val > -128) {
                crossings[row][col] = (byte) (val - 1);
            }
        }
    }

    /**
     * Two events per node: side 0 yields its east side and side 1 its west side, with both sides
     * at the node's current bounds.
     */
    private List<Object> collectEdgeEvents(Graph g) {
        List<Object> points = new ArrayList<>(g.nodeCount() * 2);
        boolean relaxed = Graph.getKey() == null;
        NodeIterator nodeIterator = g.nodes();

        while (nodeIterator.hasCurrent()) {
            Node2 node = nodeIterator.node();
            points.add(new NodeEvent(node, (byte) 0));
            if (relaxed) {
                return points;
            }

            points.add(new NodeEvent(node, (byte) 1));
            nodeIterator.next();
        }

        return points;
    }

    /**
     * Walks every edge once, through its source's out-edges, and emits a SegmentEdge for each
     * vertical route segment. A segment is locked, and keeps its x, when its edge is not affected,
     * when forceSegmentSeparation holds and it is the first or last segment, or when it touches an
     * end whose port constraint is strong or that lies exactly on a fixed port candidate.
     */
    private List<Object> collectSegmentEdges(Graph graph) {
        Reader affectedEdges = this.getDataProviderOrDefault(graph);
        List<Object> events = new ArrayList<>();
        Reader sourceConstraints = graph.getDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY);
        boolean relaxed = Graph.getKey() == null;
        Reader targetConstraints = graph.getDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY);
        Reader sourceCandidates = graph.getDataProvider(Keys.SOURCE_PORT_KEY);
        Reader targetCandidates = graph.getDataProvider(Keys.TARGET_PORT_KEY);
        NodeIterator nodeIterator = graph.nodes();

        while (nodeIterator.hasCurrent()) {
            EdgeIterator edgeIterator = nodeIterator.node().outEdges((Edge) null);

            while (edgeIterator.hasCurrent()) {
                Edge edge = edgeIterator.edge();
                int segmentIndex = 0;
                // A route of p points has p − 1 segments, so the last index is p − 2; e.g. 4
                // points give segments 0 to 2.
                int lastSegmentIndex = graph.getRoute(edge).size() - 2;
                if (relaxed) {
                    return events;
                }

                SegmentIterator segmentIterator = graph.getRoute(edge).segmentCursor();

                while (segmentIterator.hasCurrent()) {
                    LineSegment segment = segmentIterator.segment();
                    boolean locked = false;
                    boolean affected = affectedEdges.readBoolean(edge);
                    if (!affected) {
                        locked = true;
                    } else if (this.forceSegmentSeparation
                            && (segmentIndex == 0 || segmentIndex + 1 == segmentIterator.size())) {
                        locked = true;
                    } else if (segmentIndex == 0) {
                        locked = this.hasLabel(edge, sourceConstraints)
                                || this.matchesPoint(graph, edge, sourceCandidates, true);
                        if (!locked && segmentIndex == lastSegmentIndex) {
                            locked = this.hasLabel(edge, targetConstraints)
                                    || this.matchesPoint(graph, edge, targetCandidates, false);
                        }
                    } else if (segmentIndex == lastSegmentIndex) {
                        locked = this.hasLabel(edge, targetConstraints)
                                || this.matchesPoint(graph, edge, targetCandidates, false);
                    }

                    // Only vertical segments of non-zero length are distributed.
                    if (Math.abs(segment.getStart().getX() - segment.getEnd().getX()) < EPSILON
                            && Math.abs(segment.getStart().getY() - segment.getEnd().getY()) >= EPSILON) {
                        // The event sits at the segment's x; segmentIndex is also stored so
                        // solvePositions can find its two route points later.
                        events.add(new SegmentEdge((byte) 0, segment, edge, locked, segmentIndex, segmentIndex == 0,
                                segmentIndex == lastSegmentIndex));
                    }

                    segmentIterator.next();
                    ++segmentIndex;
                }

                edgeIterator.next();
            }

            nodeIterator.next();
        }

        return events;
    }

    /**
     * True when some fixed candidate, placed at the node centre plus its offset for the current
     * direction, lies within EPSILON of the edge's actual source or target point. E.g. a node at
     * (0,0) of size 40×20 with candidate offset (20,0) gives (40,10), which matches a source point
     * at (40,10). A null reader or a null candidate list gives false.
     */
    private boolean matchesPoint(Graph graph, Edge edge, Reader candidates, boolean source) {
        boolean relaxed = Graph.getKey() == null;
        if (candidates != null) {
            Iterable attributes = (Iterable) candidates.read(edge);
            if (attributes == null) {
                return false;
            }

            Iterator iterator = attributes.iterator();

            while (iterator.hasNext()) {
                Attribute candidate = (Attribute) iterator.next();
                boolean fixed = candidate.isFixed();
                if (relaxed) {
                    return fixed;
                }

                if (!fixed) {
                    continue;
                }

                NodeBounds bounds;
                Point point;
                if (source) {
                    bounds = graph.getNodeBounds(edge.getSource());
                    point = graph.getSourcePoint(edge);
                } else {
                    bounds = graph.getNodeBounds(edge.getTarget());
                    point = graph.getTargetPoint(edge);
                }

                double x = bounds.getX() + 0.5D * bounds.getWidth() + candidate.getOffsetX(Direction.fromValue(this.direction), PortSide.NONE);
                double y = bounds.getY() + 0.5D * bounds.getHeight() + candidate.getOffsetY(Direction.fromValue(this.direction), PortSide.NONE);
                double px = point.getX();
                double py = point.getY();
                if (Math.abs(x - px) < EPSILON && Math.abs(y - py) < EPSILON) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True only when the reader supplies a value and that value reports isStrong; a null reader or
     * a missing value leaves the segment free.
     */
    private boolean hasLabel(Edge edge, Reader nodePortDirProvider) {
        if (nodePortDirProvider != null) {
            EdgeLabel description = (EdgeLabel) nodePortDirProvider.read(edge);
            return description != null && description.isStrong();
        } else {
            return false;
        }
    }

    /**
     * Returns at once when the order graph has no cycle. Otherwise ConnectedEdges.augmentWeighted
     * fills oldOrder, and each edge flagged true there that is still present is removed. The edge
     * between the partner nodes of its ends (index ± partnerOffset) is removed as well if it
     * exists; e.g. with offset 3, removing 1→5 also removes 4→2.
     */
    private static void connectPartners(app.graph2.Graph graph, Node2[] nodes, int partnerOffset) {
        boolean relaxed = Graph.getKey() == null;
        if (CycleDetector.isAcyclic(graph)) {
            return;
        }

        EdgeMap oldOrder = graph.createEdgeMap();
        ConnectedEdges.augmentWeighted(graph, oldOrder, (Reader) null);
        EdgeIterator edgeIterator = graph.edges();

        while (edgeIterator.hasCurrent()) {
            Edge edge = edgeIterator.edge();
            if (relaxed) {
                break;
            }

            // The contains check skips edges that were already removed as the partner of an
            // earlier flagged edge.
            if (graph.contains(edge) && oldOrder.getBool(edge)) {
                graph.removeEdge(edge);
                int sourceId = edge.getSource().index();
                int targetId = edge.getTarget().index();
                int sourcePartnerId = sourceId >= partnerOffset ? sourceId - partnerOffset : sourceId + partnerOffset;
                int targetPartnerId = targetId >= partnerOffset ? targetId - partnerOffset : targetId + partnerOffset;
                Edge newEdge = nodes[sourcePartnerId].edgeTo(nodes[targetPartnerId]);
                if (graph.contains(newEdge)) {
                    graph.removeEdge(newEdge);
                }
            }

            edgeIterator.next();
        }

        // Releases the map created above once the loop is done.
        graph.disposeEdgeMap(oldOrder);
    }

    @Nonnull
    public Object getDataProviderKey() {
        return this.dataProviderKey;
    }

    /**
     * The stored key is what collectSegmentEdges looks up to decide which edges may move.
     */
    public void setDataProviderKey(@Nonnull Object dpKey) {
        if (this.dataProviderKey == null) {
            throw new IllegalArgumentException("The given data provider key is null.");
        } else {
            this.dataProviderKey = dpKey;
        }
    }

    public boolean isCompactEdges() {
        return this.compactEdges;
    }

    public void setCompactEdges(boolean compactEdges) {
        this.compactEdges = compactEdges;
    }

    public boolean isAlignSegments() {
        return this.alignSegments;
    }

    public void setAlignSegments(boolean alignSegments) {
        this.alignSegments = alignSegments;
    }

    public boolean isUseGrid() {
        return this.useGrid;
    }

    public void setUseGrid(boolean useGrid) {
        this.useGrid = useGrid;
    }

    public double getGridSpacing() {
        return this.gridSpacing;
    }

    /**
     * Zero is accepted; a negative spacing throws.
     */
    public void setGridSpacing(double gridSpacing) {
        if (gridSpacing < 0.0D) {
            throw new IllegalArgumentException("Negative grid spacing: " + gridSpacing);
        } else {
            this.gridSpacing = gridSpacing;
        }
    }

    /**
     * low becomes the grid offset for the first distribution sweep and high for the final one;
     * both only take effect when useGrid is set.
     */
    public void setFixedRange(double low, double high) {
        this.fixedLow = low;
        this.fixedHigh = high;
    }

    public double getFixedLow() {
        return this.fixedLow;
    }

    public double getFixedHigh() {
        return this.fixedHigh;
    }

    public boolean isForceSegmentSeparation() {
        return this.forceSegmentSeparation;
    }

    public void setForceSegmentSeparation(boolean forceSegmentSeparation) {
        this.forceSegmentSeparation = forceSegmentSeparation;
    }

    public double getMinimumDistance() {
        return this.minimumDistance;
    }

    /**
     * Zero is accepted; a negative distance throws.
     */
    public void setMinimumDistance(double minimumDistance) {
        if (minimumDistance < 0.0D) {
            throw new IllegalArgumentException("Negative minimum distance: " + minimumDistance);
        } else {
            this.minimumDistance = minimumDistance;
        }
    }

    /**
     * One-dimensional placement: each segment spans [minValue, maxValue] along the sweep axis and
     * receives a position across it. Walls are two Interval profiles. reverseGraph holds the low
     * side from rightExtent in plain values, and graph holds the high side from leftExtent
     * negated, so placing into either pushes a segment away from that wall. maxShift tells how far
     * the profiles still overlap. The order of use is reset, add segments, set extents, solve,
     * then getPosition.
     */
    static class PositionSolver {
        private Map<Object, Object> solversByKey;
        private List<Object> startSolvers;
        private List<Object> endSolvers;
        /**
         * Largest position placed since reset; it is -1 right after reset.
         */
        private double maxPosition;
        /**
         * Used as the wall value wherever the low side has no bound.
         */
        private double lowerLimit = -Double.MAX_VALUE;
        /**
         * Used, negated, as the wall value wherever the high side has no bound.
         */
        private double upperLimit = Double.MAX_VALUE;
        /**
         * Margin given by addSolver and addGroupedSolver.
         */
        private double defaultWeight = 10.0D;
        /**
         * Group key to the Guard listing its members; guards keeps those Guards in creation order,
         * and guardByKey maps each member key back to its Guard.
         */
        private Map<Object, Object> guardsByNode;
        private List<Object> guards;
        private Map<Object, Object> guardByKey;
        private Set<Object> registeredKeys;
        private Extent leftExtent;
        private Extent rightExtent;
        private double defaultPosition;
        private double gap = 10.0D;
        /**
         * With priorityEnabled, segments shorter than tolerance are not placed and keep NaN.
         */
        private boolean priorityEnabled = true;
        /**
         * Distance within which a neighbouring interval with a different grouped flag still
         * constrains placement.
         */
        private double minGap = 1.0D;
        private double tolerance = 0.5D;
        /**
         * Largest overlap reported since the last reset.
         */
        private double maxShift;
        /**
         * Padding carried by the wall intervals that buildLimits creates.
         */
        private double spacing;
        private Comparator<Object> comparator;
        /**
         * Snapping step; zero disables snapping.
         */
        private double gridStep;
        private double offset;
        private static final boolean CHECK_ORDER = false;
        private Comparator<Object> sortComparator;
        private SolverSegment[] startArray;
        private SolverSegment[] endArray;
        /**
         * High-side profile stored negated; reverseGraph holds the low side in plain values.
         */
        private Guard graph;
        private Guard reverseGraph;
        /**
         * Smallest start and largest end over all segments, used to close both wall profiles.
         */
        private double minPos;
        private double maxPos;

        public double getGridStep() {
            return this.gridStep;
        }

        public void setGridStep(double gridStep) {
            this.gridStep = gridStep;
        }

        public double getOffset() {
            return this.offset;
        }

        public void setOffset(double offset) {
            this.offset = offset;
        }

        public PositionSolver() {
            this.guardsByNode = new HashMap<>();
            this.guards = new ArrayList<>();
            this.guardByKey = new HashMap<>();
            this.registeredKeys = new HashSet<>();
            this.solversByKey = new HashMap<>(11);
            this.startSolvers = new ArrayList<>(62);
            this.endSolvers = new ArrayList<>(62);
        }

        public Comparator<Object> getComparator() {
            return this.comparator;
        }

        public void setComparator(Comparator<Object> comparator) {
            this.comparator = comparator;
        }

        /**
         * Wall value used on the low side wherever the right extent reports no bound.
         */
        void setLowerLimit(double lowerLimit) {
            this.lowerLimit = lowerLimit;
        }

        /**
         * Forgets all segments and groups and clears maxShift, spacing and maxPosition; extents,
         * comparator, grid settings and limits stay as they were.
         */
        public void reset() {
            this.maxShift = 0.0D;
            this.registeredKeys.clear();
            this.guardByKey.clear();
            this.guards.clear();
            this.guardsByNode.clear();
            this.solversByKey.clear();
            this.startSolvers.clear();
            this.endSolvers.clear();
            this.spacing = 0.0D;
            this.maxPosition = -1.0D;
        }

        public double getDefaultPosition() {
            return this.defaultPosition;
        }

        public void setDefaultPosition(double defaultPosition) {
            this.defaultPosition = defaultPosition;
        }

        public double getSpacing() {
            return this.spacing;
        }

        public void setSpacing(double spacing) {
            this.spacing = spacing;
        }

        public Extent getLeftExtent() {
            return this.leftExtent;
        }

        public void setLeftExtent(Extent leftExtent) {
            this.leftExtent = leftExtent;
        }

        public Extent getRightExtent() {
            return this.rightExtent;
        }

        public void setRightExtent(Extent rightExtent) {
            this.rightExtent = rightExtent;
        }

        public void addSolver(Object obj, double position, boolean fixed, double margin, boolean atStart) {
            this.createSolver(obj, 0.0D, this.defaultWeight, position, fixed, margin, atStart);
        }

        /**
         * The flagged state set here overrides the default the constructor gave for the segment's
         * type.
         */
        public SolverSegment addFlaggedSolver(Object obj, double size, double margin, double left, boolean leftPinned,
                double right, boolean rightPinned, boolean turning) {
            SolverSegment seg = this.createSolver(obj, size, margin, left, leftPinned, right, rightPinned);
            seg.setFlagged(turning);
            return seg;
        }

        /**
         * Normalizes the ends so that the smaller value comes first together with its flag, and
         * registers the segment under obj, replacing any earlier segment for the same key. Type-3
         * segments (neither flag) are filed in startSolvers and all others in endSolvers.
         */
        public SolverSegment createSolver(Object obj, double size, double margin, double left, boolean leftPinned,
                double right, boolean rightPinned) {
            boolean relaxed = Graph.getKey() == null;
            SolverSegment seg;
            if (left > right) {
                seg = SolverSegment.of(obj, size, margin, right, rightPinned, left, leftPinned);
                if (relaxed) {
                    seg = SolverSegment.of(obj, size, margin, left, leftPinned, right, rightPinned);
                }
            } else {
                seg = SolverSegment.of(obj, size, margin, left, leftPinned, right, rightPinned);
            }

            this.solversByKey.put(obj, seg);
            if (seg.type == 3) {
                this.startSolvers.add(seg);
                if (relaxed) {
                    this.endSolvers.add(seg);
                }
            } else {
                this.endSolvers.add(seg);
            }

            this.registeredKeys.add(obj);
            return seg;
        }

        /**
         * Group member with size 0 and margin defaultWeight.
         */
        public SolverSegment addGroupedSolver(Object key, Object guard, double position, boolean left, double margin, boolean right) {
            return this.addGroupedSolverFull(key, guard, 0.0D, this.defaultWeight, position, left, margin, right);
        }

        /**
         * Adds a member to the group named by guard and creates the group on first use. Members
         * are not placed on their own; buildEvents merges them into one segment during solve.
         */
        public SolverSegment addGroupedSolverFull(Object key, Object guard, double size, double margin, double position,
                boolean left, double end, boolean right) {
            Guard guardObj = (Guard) this.guardsByNode.get(guard);
            if (guardObj == null) {
                guardObj = new Guard();
                this.guardsByNode.put(guard, guardObj);
                this.guards.add(guardObj);
            }

            SolverSegment seg = SolverSegment.of(key, size, margin, position, left, end, right);
            guardObj.add(seg);
            this.guardByKey.put(key, guardObj);
            return seg;
        }

        public Iterator registeredIterator() {
            return this.registeredKeys.iterator();
        }

        public boolean isRegistered(Object obj) {
            return this.registeredKeys.contains(obj);
        }

        /**
         * True once solve has built the merged segment for the group under gd.
         */
        public boolean hasSolver(Object gd) {
            Object obj = this.guardsByNode.get(gd);
            return obj != null && this.solversByKey.containsKey(obj);
        }

        /**
         * Prepares a solve. It merges groups, copies both lists into arrays while computing minPos
         * and maxPos, sorts each array with SegmentOrderComparator using comparator as
         * tie-breaker, and builds both wall profiles. The extents must be set before this runs,
         * because buildLimits reads them here.
         */
        public void solve() {
            boolean relaxed = Graph.getKey() == null;
            if (this.guardsByNode.size() > 0) {
                this.buildEvents();
            }

            // The arrays are filled from the back at the same indices, so they keep list order
            // until they are sorted.
            this.startArray = new SolverSegment[this.startSolvers.size()];
            this.endArray = new SolverSegment[this.endSolvers.size()];
            this.minPos = Double.MAX_VALUE;
            this.maxPos = -Double.MAX_VALUE;

            for (int i = this.startSolvers.size() - 1; i >= 0; --i) {
                SolverSegment seg = (SolverSegment) this.startSolvers.get(i);
                this.maxPos = Math.max(this.maxPos, seg.maxValue);
                this.minPos = Math.min(this.minPos, seg.minValue);
                this.startArray[i] = seg;
                if (relaxed) {
                    break;
                }
            }

            for (int i = this.endSolvers.size() - 1; i >= 0; --i) {
                SolverSegment seg = (SolverSegment) this.endSolvers.get(i);
                this.maxPos = Math.max(this.maxPos, seg.maxValue);
                this.minPos = Math.min(this.minPos, seg.minValue);
                this.endArray[i] = seg;
                if (relaxed) {
                    return;
                }
            }

            this.sortComparator = new SegmentOrderComparator(this.comparator);
            Sorting.sortArrayWith(this.startArray, this.sortComparator);
            Sorting.sortArrayWith(this.endArray, this.sortComparator);
            this.buildLimits();
        }

        /**
         * Throws when any element compares greater than an element after it, that is, when the
         * array is not in comparator order.
         */
        private void checkSorted(Object[] array, Comparator<Object> comparator) {
            boolean relaxed = Graph.getKey() == null;

            for (int i = 0; i < array.length; ++i) {
                Object obj = array[i];

                for (int j = i; j < array.length; ++j) {
                    int result = comparator.compare(obj, array[j]);
                    if (relaxed) {
                        break;
                    }

                    if (result > 0) {
                        throw new RuntimeException("WooHaa!");
                    }
                }

                if (relaxed) {
                    return;
                }
            }
        }

        /**
         * Turns each extent into a profile with one Interval per entry, starting at the entry's y
         * and carrying spacing as padding. leftExtent values are negated into graph, and
         * Double.MAX_VALUE becomes -upperLimit. rightExtent values go into reverseGraph unchanged,
         * and -Double.MAX_VALUE becomes lowerLimit. Extra unbounded intervals at minPos and maxPos
         * make each profile cover every segment span.
         */
        private void buildLimits() {
            boolean relaxed = Graph.getKey() == null;
            this.graph = new Guard();
            if (this.leftExtent != null) {
                Extent.Cursor first = this.leftExtent.first();
                // When the first entry starts after minPos, an unbounded wall covers the stretch
                // before it.
                if (first.getStart() > this.minPos) {
                    this.graph.addFirst(new Interval(this.minPos, -this.upperLimit, 0.0D, this.spacing, false));
                }

                for (Extent.Cursor it = this.leftExtent.first(); it != null; it = this.leftExtent.next(it)) {
                    double value = it.getValue();
                    double bound = it.getStart();
                    double position = value == Double.MAX_VALUE ? -this.upperLimit : -value;
                    this.graph.addLast(new Interval(bound, position, 0.0D, this.spacing, false));
                    if (relaxed) {
                        break;
                    }
                }

                double lastBound = this.leftExtent.last().getStart();
                if (lastBound < this.maxPos) {
                    this.graph.addLast(new Interval(this.maxPos, -this.upperLimit, 0.0D, this.spacing, false));
                }
            } else {
                this.graph.addFirst(new Interval(this.minPos, -this.upperLimit, 0.0D, this.spacing, false));
                this.graph.addLast(new Interval(this.maxPos, -this.upperLimit, 0.0D, this.spacing, false));
            }

            this.reverseGraph = new Guard();
            // Same construction for the low side, without negation.
            if (this.rightExtent != null) {
                Extent.Cursor first = this.rightExtent.first();
                if (first.getStart() > this.minPos) {
                    this.reverseGraph.addFirst(new Interval(this.minPos, this.lowerLimit, 0.0D, this.spacing, false));
                }

                for (Extent.Cursor it = this.rightExtent.first(); it != null; it = this.rightExtent.next(it)) {
                    double value = it.getValue();
                    double bound = it.getStart();
                    double position = value == -Double.MAX_VALUE ? this.lowerLimit : value;
                    this.reverseGraph.addLast(new Interval(bound, position, 0.0D, this.spacing, false));
                    if (relaxed) {
                        break;
                    }
                }

                double lastBound = this.rightExtent.last().getStart();
                if (lastBound < this.maxPos) {
                    this.reverseGraph.addLast(new Interval(this.maxPos, this.lowerLimit, 0.0D, this.spacing, true));
                }
            } else {
                this.reverseGraph.addFirst(new Interval(this.minPos, this.lowerLimit, 0.0D, this.spacing, true));
                this.reverseGraph.addLast(new Interval(this.maxPos, this.lowerLimit, 0.0D, this.spacing, true));
            }
        }

        /**
         * Walks both profiles together in order of interval start. At each step it takes the gap
         * between the two walls (the second profile is stored negated) minus the larger padding.
         * It returns the smallest such margin, which is negative when the walls overlap, or
         * Double.MAX_VALUE when either profile is empty.
         */
        private double longestPath(Guard first, Guard second) {
            ListNode nodeA = first.firstCell();
            boolean relaxed = Graph.getKey() == null;
            ListNode nodeB = second.firstCell();
            double dist = -Double.MAX_VALUE;

            while (nodeA != null && nodeB != null) {
                Interval rs1 = (Interval) nodeA.getValue();
                Interval rs2 = (Interval) nodeB.getValue();
                double curDist = -(rs2.position + rs2.span) - (rs1.position + rs1.span);
                dist = Math.max(dist, Math.max(rs1.padding, rs2.padding) - curDist);
                // Advances whichever profile's next interval starts first, so every pair of steps
                // that share a stretch is compared.
                if (nodeA.next() != null && nodeB.next() != null) {
                    if (((Interval) nodeA.next().getValue()).start < ((Interval) nodeB.next().getValue()).start) {
                        nodeA = nodeA.next();
                    } else {
                        nodeB = nodeB.next();
                    }
                } else if (nodeB.next() != null) {
                    nodeB = nodeB.next();
                } else {
                    if (nodeA.next() == null) {
                        break;
                    }

                    nodeA = nodeA.next();
                }

                if (relaxed) {
                    break;
                }
            }

            return -dist;
        }

        /**
         * Overlap amount: the largest padding shortfall between the two profiles, and never less
         * than the current maxShift; e.g. a gap of 6 where a padding of 10 is needed gives 4.
         */
        public double pathMax(Guard first, Guard second) {
            double result = Math.max(this.maxShift, -this.longestPath(first, second));
            if (result == -Double.MAX_VALUE) {
                result = 0.0D;
            }

            return result;
        }

        /**
         * With neither option set, it places every start-array segment against the high wall in
         * mirrored form and returns. Otherwise it places only the end-array segments of one type
         * against the low wall: type 0 when flipped and inverted, 2 when only flipped, 1 when only
         * inverted.
         */
        public void flipSolvers(boolean flipped, boolean inverted) {
            boolean relaxed = Graph.getKey() == null;
            if (!flipped && !inverted) {
                for (int i = 0; i < this.startArray.length; ++i) {
                    SolverSegment seg = this.startArray[i];
                    double leftBias = seg.getLeftBias();
                    double rightBias = seg.getRightBias();
                    seg.setRightBias(-leftBias);
                    seg.setLeftBias(-rightBias);
                    this.placeSolver(this.graph, seg, 0.0D, false);
                    seg.setPosition(-seg.position);
                    seg.setLeftBias(leftBias);
                    seg.setRightBias(rightBias);
                    if (relaxed) {
                        return;
                    }
                }

                if (!relaxed) {
                    return;
                }
            }

            // Maps the two options to the segment type that gets placed.
            int type = flipped ? (inverted ? 0 : 2) : (inverted ? 1 : 3);

            for (int i = 0; i < this.endArray.length; ++i) {
                SolverSegment seg = this.endArray[i];
                if (seg.type == type) {
                    this.placeSolver(this.reverseGraph, this.endArray[i], 0.0D, false);
                }

                if (relaxed) {
                    return;
                }
            }
        }

        /**
         * Places every type-3 segment against the high wall, mirrored and then negated back, and
         * every other segment against the low wall, then records the remaining overlap between the
         * two profiles.
         */
        public void solveSymmetric() {
            this.solve();
            boolean relaxed = Graph.getKey() == null;

            for (int i = 0; i < this.startArray.length; ++i) {
                SolverSegment seg = this.startArray[i];
                double ble = seg.getLeftBias();
                double bri = seg.getRightBias();
                seg.setRightBias(-ble);
                seg.setLeftBias(-bri);
                this.placeSolver(this.graph, seg, 0.0D, false);
                seg.setPosition(-seg.position);
                seg.setLeftBias(ble);
                seg.setRightBias(bri);
                if (relaxed) {
                    break;
                }
            }

            for (int i = 0; i < this.endArray.length; ++i) {
                SolverSegment seg = this.endArray[i];
                this.placeSolver(this.reverseGraph, seg, 0.0D, false);
                if (relaxed) {
                    return;
                }
            }

            this.maxShift = Math.max(this.maxShift, this.pathMax(this.reverseGraph, this.graph));
        }

        /**
         * Solves in stages: unflagged segments are pushed toward one wall, and flagged segments
         * are placed from both sides and centred. maxShift then holds the worst overlap found in
         * either check.
         */
        public void solveFull() {
            this.solve();
            boolean relaxed = Graph.getKey() == null;

            // Unflagged type-3 segments go to the high wall. The biases are swapped and negated so
            // they apply in mirrored values, and restored afterwards.
            for (int i = 0; i < this.startArray.length; ++i) {
                SolverSegment seg = this.startArray[i];
                if (!seg.isFlagged()) {
                    double ble = seg.getLeftBias();
                    double bri = seg.getRightBias();
                    seg.setRightBias(-ble);
                    seg.setLeftBias(-bri);
                    this.placeSolver(this.graph, seg, 0.0D, false);
                    seg.setPosition(-seg.getPosition());
                    seg.setLeftBias(ble);
                    seg.setRightBias(bri);
                }

                if (relaxed) {
                    break;
                }
            }

            // Unflagged type-0 segments go to the low wall.
            for (int i = 0; i < this.endArray.length; ++i) {
                SolverSegment seg = this.endArray[i];
                if (seg.getType() == 0 && !seg.isFlagged()) {
                    this.placeSolver(this.reverseGraph, seg, 0.0D, false);
                }

                if (relaxed) {
                    break;
                }
            }

            // Flagged segments are placed into copies, so their trial placements do not change the
            // profiles that the unflagged segments left behind.
            Guard graphCopy = this.copyGraph(this.graph);
            Guard reverseCopy = this.copyGraph(this.reverseGraph);

            // First pass for flagged segments: each one is placed against the copy of the low
            // wall, giving its lowest free position there.
            for (int i = 0; i < this.endArray.length; ++i) {
                SolverSegment seg = this.endArray[i];
                if (seg.isFlagged()) {
                    this.placeSolver(reverseCopy, seg, 0.0D, false);
                }

                if (relaxed) {
                    break;
                }
            }

            // The start array is walked backwards, so its later-sorted segments go in first.
            for (int i = this.startArray.length - 1; i >= 0; --i) {
                SolverSegment seg = this.startArray[i];
                if (seg.isFlagged()) {
                    this.placeSolver(reverseCopy, seg, 0.0D, false);
                }

                if (relaxed) {
                    break;
                }
            }

            // Overlap between the low-side copy and the high wall after the first pass.
            this.maxShift = Math.max(this.maxShift, this.pathMax(reverseCopy, this.graph));

            // Each flagged start segment is placed against the high-wall copy with its low-wall
            // result as pos, then moved to the midpoint of both results; e.g. 20 from the low side
            // and 40 from the high side give 30.
            for (int i = 0; i < this.startArray.length; ++i) {
                SolverSegment seg = this.startArray[i];
                if (seg.isFlagged()) {
                    double ble = seg.getLeftBias();
                    double bri = seg.getRightBias();
                    seg.setRightBias(-ble);
                    seg.setLeftBias(-bri);
                    double pos = seg.getPosition();
                    this.placeSolver(graphCopy, seg, pos, true);
                    seg.setPosition(-seg.getPosition());
                    seg.setPosition((seg.position + pos) * 0.5D);
                    seg.setLeftBias(ble);
                    seg.setRightBias(bri);
                }

                if (relaxed) {
                    break;
                }
            }

            for (int i = this.endArray.length - 1; i >= 0; --i) {
                SolverSegment seg = this.endArray[i];
                if (relaxed) {
                    return;
                }

                if (seg.isFlagged()) {
                    double ble = seg.getLeftBias();
                    double bri = seg.getRightBias();
                    seg.setRightBias(-ble);
                    seg.setLeftBias(-bri);
                    double pos = seg.getPosition();
                    this.placeSolver(graphCopy, seg, pos, true);
                    seg.setPosition(-seg.getPosition());
                    seg.setPosition((seg.getPosition() + pos) * 0.5D);
                    seg.setLeftBias(ble);
                    seg.setRightBias(bri);
                }
            }

            // Final overlap between the low wall and the high-wall copy that now holds the flagged
            // segments.
            this.maxShift = Math.max(this.maxShift, this.pathMax(this.reverseGraph, graphCopy));
        }

        /**
         * Replaces each Interval in the new Guard with its clone, so position updates made through
         * the result act on separate Interval objects.
         */
        private Guard copyGraph(Guard gd) {
            Guard result = new Guard(gd);
            boolean relaxed = Graph.getKey() == null;

            for (ListNode it = result.firstCell(); it != null; it = it.next()) {
                it.setValue(((Interval) it.getValue()).clone());
                if (relaxed) {
                    break;
                }
            }

            return result;
        }

        public double leftEdge(double limit) {
            return this.leftEdgeWithin(limit, 0.0D);
        }

        /**
         * Low-wall value in force at limit, plus the larger of that interval's padding and the
         * given padding.
         */
        public double leftEdgeWithin(double limit, double padding) {
            Interval interval = this.findInterval(this.reverseGraph, limit);
            return interval.position + Math.max(interval.padding, padding);
        }

        public double rightEdge(double limit) {
            return this.rightEdgeWithin(limit, 0.0D);
        }

        /**
         * Same lookup on the high wall, negated back into plain values.
         */
        public double rightEdgeWithin(double limit, double padding) {
            Interval interval = this.findInterval(this.graph, limit);
            return -(interval.position + Math.max(interval.padding, padding));
        }

        public double leftRange(double start, double end, double padding) {
            return this.scanRange(this.reverseGraph, start, end, padding);
        }

        public double rightRange(double start, double end, double padding) {
            return -this.scanRange(this.graph, start, end, padding);
        }

        /**
         * Finds the interval in force at start, then takes the highest position plus padding over
         * all intervals that begin before end. Returns NaN when no interval starts after start.
         */
        private double scanRange(Guard intervals, double start, double end, double padding) {
            Interval startInterval = (Interval) intervals.peekFirst();
            boolean relaxed = Graph.getKey() == null;

            for (ListNode it = intervals.firstCell().next(); it != null; it = it.next()) {
                Interval neighbor = (Interval) it.getValue();
                if (relaxed) {
                    return neighbor.start;
                }

                if (neighbor.start > start) {
                    double result = startInterval.position + Math.max(startInterval.padding, padding);

                    while (it != null) {
                        Interval interval = (Interval) it.getValue();
                        if (relaxed) {
                            return interval.start;
                        }

                        if (interval.start >= end) {
                            return result;
                        }

                        result = Math.max(result, interval.position + Math.max(neighbor.padding, padding));
                        it = it.next();
                    }

                    return result;
                }

                startInterval = neighbor;
            }

            return Double.NaN;
        }

        /**
         * Returns the interval that starts at or before limit and whose successor starts at or
         * after it; returns null when limit lies beyond the last interval start.
         */
        private Interval findInterval(Guard intervals, double limit) {
            Interval startInterval = (Interval) intervals.peekFirst();
            boolean relaxed = Graph.getKey() == null;

            for (ListNode it = intervals.firstCell().next(); it != null; it = it.next()) {
                Interval neighbor = (Interval) it.getValue();
                if (startInterval.start <= limit && neighbor.start >= limit) {
                    return startInterval;
                }

                startInterval = neighbor;
                if (relaxed) {
                    break;
                }
            }

            return null;
        }

        /**
         * Moves the high side by delta: the left extent, every placed start-list position (NaN
         * stays NaN) and the negated graph profile, where subtracting delta moves the plain value
         * by +delta. A delta of zero changes nothing.
         */
        public void shift(double delta) {
            boolean relaxed = Graph.getKey() == null;
            if (delta == 0.0D) {
                return;
            }

            if (this.leftExtent != null) {
                this.leftExtent.shift(delta);
            }

            for (int i = this.startSolvers.size() - 1; i >= 0; --i) {
                if (relaxed) {
                    break;
                }

                SolverSegment ss = (SolverSegment) this.startSolvers.get(i);
                if (!Double.isNaN(ss.getPosition())) {
                    ss.setPosition(ss.getPosition() + delta);
                }
            }

            for (ListNode it = this.graph.firstCell(); it != null; it = it.next()) {
                ((Interval) it.getValue()).position -= delta;
                if (relaxed) {
                    break;
                }
            }
        }

        public double getMaxShift() {
            return this.maxShift;
        }

        /**
         * Merges every group into one segment that runs from the smallest member start to the
         * largest member end. It takes the largest half size and margin, the tightest biases, and
         * each end's flag from the member reaching that end. The merged segment is registered
         * under the group's Guard, and every member key is marked registered.
         */
        private void buildEvents() {
            boolean relaxed = Graph.getKey() == null;

            for (int i = this.guards.size() - 1; i >= 0; --i) {
                double left = Double.MAX_VALUE;
                double right = -Double.MAX_VALUE;
                double leftBias = -Double.MAX_VALUE;
                double rightBias = Double.MAX_VALUE;
                boolean leftPinned = true;
                boolean rightPinned = true;
                Guard group = (Guard) this.guards.get(i);
                double margin = 0.0D;
                double halfSize = 0.0D;

                for (ListNode node = group.firstCell(); node != null; node = node.next()) {
                    SolverSegment ss = (SolverSegment) node.getValue();
                    leftBias = Math.max(leftBias, ss.getLeftBias());
                    rightBias = Math.min(rightBias, ss.getRightBias());
                    halfSize = Math.max(halfSize, ss.halfSize);
                    margin = Math.max(margin, ss.margin);
                    if (relaxed) {
                        break;
                    }

                    if (ss.minValue < left) {
                        left = ss.minValue;
                        byte type = ss.getType();
                        leftPinned = type == 2 || type == 0;
                    }

                    if (ss.maxValue > right) {
                        right = ss.maxValue;
                        byte type = ss.getType();
                        rightPinned = type == 1 || type == 0;
                    }

                    this.registeredKeys.add(ss.getOwner());
                }

                // Size is twice the largest half size, so the merged segment is as wide as its
                // widest member.
                SolverSegment seg = SolverSegment.of(group, halfSize * 2.0D, margin, left, leftPinned, right, rightPinned);
                seg.setLeftBias(leftBias);
                seg.setRightBias(rightBias);
                this.solversByKey.put(group, seg);
                if (seg.type == 3) {
                    this.startSolvers.add(seg);
                    if (relaxed) {
                        this.endSolvers.add(seg);
                    }
                } else {
                    this.endSolvers.add(seg);
                }

                if (relaxed) {
                    return;
                }
            }
        }

        public boolean hasPositiveMaxPosition() {
            return this.maxPosition > 0.0D;
        }

        /**
         * Unplaced (NaN) segments report defaultPosition; member keys of a group resolve to the
         * group's merged segment through findSolver.
         */
        public double getPosition(Object obj) {
            double pos = this.findSolver(obj).getPosition();
            if (Double.isNaN(pos)) {
                return this.defaultPosition;
            }

            return pos;
        }

        /**
         * Normalized smaller end, whatever order the ends were given in.
         */
        public double getStart(Object obj) {
            return this.findSolver(obj).minValue;
        }

        public double getEnd(Object obj) {
            return this.findSolver(obj).maxValue;
        }

        public double positionOfNode(Object obj) {
            return this.getPosition(this.guardsByNode.get(obj));
        }

        /**
         * Places one segment against a profile and updates it. Across the span widened by
         * halfSize, it takes the highest wall position plus span plus the larger of padding and
         * margin as the lowest free value to. That value is raised to leftBias and to near
         * neighbours with a different grouped flag, then optionally snapped to the grid. The
         * segment sits at to + halfSize, its interval replaces the covered ones, and the level in
         * force at its far end resumes after maxValue.
         */
        private void placeSolver(Guard intervals, SolverSegment ss, double pos, boolean center) {
            boolean relaxed = Graph.getKey() == null;
            // Segments shorter than the tolerance are not placed.
            if (this.priorityEnabled && Math.abs(ss.maxValue - ss.minValue) < this.tolerance) {
                ss.setPosition(Double.NaN);
                return;
            }

            byte type = ss.getType();
            Interval startInterval = new Interval(ss.minValue, 0.0D, ss.halfSize, ss.margin, type == 0 || type == 2);
            Interval endInterval = new Interval(ss.maxValue, 0.0D, ss.halfSize, ss.margin, type == 1 || type == 0);
            ListNode node = intervals.firstCell();
            Interval current = (Interval) node.getValue();
            double to = current.position + current.span + Math.max(current.padding, ss.margin);
            Interval previous = current;
            boolean interrupted = false;

            // Skips intervals that end before the segment's widened start, keeping the level of
            // the last one passed.
            while (ss.minValue - ss.halfSize > current.start + current.span) {
                to = current.position + current.span + Math.max(current.padding, ss.margin);
                previous = current;
                node = node.next();
                current = (Interval) node.getValue();
                if (relaxed) {
                    interrupted = true;
                    break;
                }
            }

            if (!interrupted) {
                // leftBias is a floor for the free value; its default of -Double.MAX_VALUE has no
                // effect.
                to = Math.max(to, ss.getLeftBias());
            }

            // Intervals that start before minValue still reach into the span, so their level
            // counts.
            while (node != null && ss.minValue > current.start) {
                to = Math.max(to, current.position + current.span + Math.max(current.padding, ss.margin));
                previous = current;
                node = node.next();
                current = (Interval) node.getValue();
                if (relaxed) {
                    break;
                }
            }

            // Inserted now at the scan position and filled with the segment's final level further
            // down.
            ListNode inserted = intervals.insertBefore(startInterval, node);

            // Intervals starting inside the span are removed because the segment now covers them;
            // previous ends up as the last one removed, and its level resumes after maxValue.
            while (ss.maxValue >= current.start) {
                previous = current;
                to = Math.max(current.position + current.span + Math.max(current.padding, ss.margin), to);
                intervals.removeCell(node);
                node = node.next();
                if (relaxed || node == null) {
                    break;
                }

                current = (Interval) node.getValue();
            }

            // Intervals starting just past maxValue but within halfSize still count.
            while (node != null && ss.maxValue + ss.halfSize > current.start - current.span) {
                to = Math.max(current.position + current.span + Math.max(current.padding, ss.margin), to);
                node = node.next();
                if (node == null) {
                    break;
                }

                current = (Interval) node.getValue();
            }

            // A neighbour closer than minGap before the start, with a different grouped flag,
            // makes the level before it count as well.
            if (inserted.previous() != null) {
                Interval before = (Interval) inserted.previous().getValue();
                if (before.start + this.minGap > ss.minValue && before.grouped != startInterval.grouped
                        && inserted.previous().previous() != null) {
                    Interval beforeThat = (Interval) inserted.previous().previous().getValue();
                    to = Math.max(to, beforeThat.position + beforeThat.span + Math.max(beforeThat.padding, ss.margin));
                }
            }

            // A neighbour closer than minGap after the end, with a different grouped flag, counts
            // too.
            if (inserted.next() != null) {
                Interval after = (Interval) inserted.next().getValue();
                if (after.start - this.minGap < ss.maxValue && after.grouped != endInterval.grouped) {
                    to = Math.max(to, after.position + after.span + Math.max(after.padding, ss.margin));
                }
            }

            // Rounds up to the next grid line; e.g. to 13, offset 0 and step 10 give 20. When
            // centring with pos 30, the midpoint 25 is off the grid, so one more step gives 30.
            if (this.gridStep > 0.0D) {
                to = Math.ceil((to - this.offset) / this.gridStep) * this.gridStep + this.offset;
                if (center && Math.abs(((to + pos) * 0.5D - this.offset) % this.gridStep) > 0.0D) {
                    to += this.gridStep;
                }
            }

            // The position is the segment's centre, half its size past the free value.
            double placed = to + ss.halfSize;
            inserted.setValue(new Interval(ss.minValue, placed, ss.halfSize * 2.0D, ss.margin, ss.type == 2 || ss.type == 0));
            // Restores, right after maxValue, the level that was in force at the segment's far
            // end.
            intervals.insertAfter(new Interval(ss.maxValue, previous.position, previous.span * 2.0D, previous.padding,
                    ss.type == 0 || ss.type == 1), inserted);
            ss.setPosition(placed);
            // maxShift also grows when a segment lands beyond its rightBias; with the default bias
            // of Double.MAX_VALUE this never happens.
            if (placed - ss.getRightBias() > this.maxShift) {
                this.maxShift = Math.max(this.maxShift, placed - ss.getRightBias());
            }

            this.maxPosition = Math.max(this.maxPosition, placed);
        }

        /**
         * Looks the key up directly, then through its group; throws IllegalArgumentException for a
         * key that was never added.
         */
        private SolverSegment findSolver(Object key) {
            SolverSegment ss = (SolverSegment) this.solversByKey.get(key);
            if (ss == null) {
                Object guard = this.guardByKey.get(key);
                if (guard == null) {
                    throw new IllegalArgumentException("No such key registered!");
                }

                ss = (SolverSegment) this.solversByKey.get(guard);
            }

            return ss;
        }

        public boolean isPriorityEnabled() {
            return this.priorityEnabled;
        }

        public void setPriorityEnabled(boolean enabled) {
            this.priorityEnabled = enabled;
        }

        public double getTolerance() {
            return this.tolerance;
        }

        public void setTolerance(double tolerance) {
            this.tolerance = tolerance;
        }

        /**
         * One segment to place: span [minValue, maxValue], halfSize and margin for clearance,
         * biases that bound its position, and a type from the two end flags. Type 0 has both
         * flags, 2 only the low end, 1 only the high end and 3 neither. Types 0 and 3 start
         * unflagged and the others flagged, until setFlagged changes that.
         */
        static class SolverSegment {
            static final byte TYPE_FORWARD = 0;
            static final byte TYPE_BOTH = 2;
            static final byte TYPE_BACKWARD = 1;
            static final byte TYPE_FIXED = 3;
            private final Object owner;
            final double minValue;
            final double maxValue;
            double position;
            final double halfSize;
            final double margin;
            private double leftBias;
            private double rightBias;
            final byte type;
            private boolean flagged;

            private SolverSegment(Object owner, double size, double margin, double left, double right, byte type,
                    double minLeftBias, double minRightBias) {
                boolean relaxed = Graph.getKey() == null;
                this.setLeftBias(minLeftBias);
                this.setRightBias(minRightBias);
                this.halfSize = size * 0.5D;
                this.margin = margin;
                this.owner = owner;
                this.setPosition(Double.NaN);
                this.type = type;
                this.minValue = left;
                this.maxValue = right;
                switch (type) {
                    case 0:
                    case 3:
                        this.setFlagged(false);
                        if (!relaxed) {
                            return;
                        }
                    case 1:
                    case 2:
                    default:
                        this.setFlagged(true);
                }
            }

            public byte getType() {
                return this.type;
            }

            static final SolverSegment of(Object owner, double size, double margin, double left, boolean leftPinned,
                    double right, boolean rightPinned) {
                return of(owner, size, margin, left, leftPinned, right, rightPinned, -Double.MAX_VALUE, Double.MAX_VALUE);
            }

            /**
             * Normalizes so that minValue ≤ maxValue, with each flag staying on its end; e.g. left
             * 50 with its flag set and right 10 without becomes min 10 unflagged and max 50
             * flagged, giving type 1.
             */
            static final SolverSegment of(Object owner, double size, double margin, double left, boolean leftPinned,
                    double right, boolean rightPinned, double minLeftBias, double minRightBias) {
                byte type;
                if (left > right) {
                    type = rightPinned ? (leftPinned ? (byte) 0 : (byte) 2) : (leftPinned ? (byte) 1 : (byte) 3);
                    return new SolverSegment(owner, size, margin, right, left, type, minLeftBias, minRightBias);
                } else {
                    type = leftPinned ? (rightPinned ? (byte) 0 : (byte) 2) : (rightPinned ? (byte) 1 : (byte) 3);
                    return new SolverSegment(owner, size, margin, left, right, type, minLeftBias, minRightBias);
                }
            }

            public boolean isFlagged() {
                return this.flagged;
            }

            public void setFlagged(boolean flagged) {
                this.flagged = flagged;
            }

            public Object getOwner() {
                return this.owner;
            }

            public double getPosition() {
                return this.position;
            }

            public void setPosition(double position) {
                this.position = position;
            }

            public double getLeftBias() {
                return this.leftBias;
            }

            public void setLeftBias(double leftBias) {
                this.leftBias = leftBias;
            }

            public double getRightBias() {
                return this.rightBias;
            }

            public void setRightBias(double rightBias) {
                this.rightBias = rightBias;
            }
        }

        /**
         * Orders segments by type first, then within a type by how their spans nest. Since
         * placement stacks later overlapping segments further from the wall, the segment sorted
         * first ends nearest it. Types 0 and 3 put a contained span first, otherwise the smaller
         * min. Type 1 puts a strictly inner span after, and with an equal min puts the shorter
         * span first. Type 2 reverses type 1. Identical spans go to tieBreaker, with swapped
         * arguments for type 3.
         */
        static class SegmentOrderComparator implements Comparator<Object>, Sorting.NaturalMarker {
            private Comparator<Object> tieBreaker;

            public SegmentOrderComparator(Comparator<Object> tieBreaker) {
                this.tieBreaker = tieBreaker;
            }

            @Override
            public int compare(Object o1, Object o2) {
                SolverSegment a = (SolverSegment) o1;
                SolverSegment b = (SolverSegment) o2;
                byte ta = a.getType();
                byte tb = b.getType();
                if (ta != tb) {
                    return Sorting.compareInts(ta, tb);
                } else {
                    switch (ta) {
                        case 0:
                            if (a.minValue == b.minValue && a.maxValue == b.maxValue) {
                                return this.tieBreaker != null ? this.tieBreaker.compare(a.getOwner(), b.getOwner()) : 0;
                            } else if (a.minValue >= b.minValue && a.maxValue <= b.maxValue) {
                                return -1;
                            } else if (b.minValue >= a.minValue && b.maxValue <= a.maxValue) {
                                return 1;
                            } else if (a.minValue < b.minValue) {
                                return -1;
                            } else {
                                return b.minValue < a.minValue ? 1 : 0;
                            }
                        case 1:
                            if (a.minValue == b.minValue && a.maxValue == b.maxValue) {
                                return this.tieBreaker != null ? this.tieBreaker.compare(a.getOwner(), b.getOwner()) : 0;
                            } else if (a.minValue > b.minValue && a.maxValue < b.maxValue) {
                                return 1;
                            } else if (b.minValue > a.minValue && b.maxValue < a.maxValue) {
                                return -1;
                            } else if (b.minValue == a.minValue) {
                                return a.maxValue < b.maxValue ? -1 : 1;
                            } else if (b.maxValue == a.maxValue) {
                                return a.minValue < b.minValue ? -1 : 1;
                            } else if (a.minValue < b.minValue) {
                                return -1;
                            } else {
                                return b.minValue < a.minValue ? 1 : 0;
                            }
                        case 2:
                            if (a.minValue == b.minValue && a.maxValue == b.maxValue) {
                                return this.tieBreaker != null ? this.tieBreaker.compare(a.getOwner(), b.getOwner()) : 0;
                            } else if (a.minValue > b.minValue && a.maxValue < b.maxValue) {
                                return -1;
                            } else if (b.minValue > a.minValue && b.maxValue < a.maxValue) {
                                return 1;
                            } else if (b.minValue == a.minValue) {
                                return a.maxValue < b.maxValue ? 1 : -1;
                            } else if (b.maxValue == a.maxValue) {
                                return a.minValue < b.minValue ? 1 : -1;
                            } else if (a.minValue < b.minValue) {
                                return 1;
                            } else {
                                return b.minValue < a.minValue ? -1 : 0;
                            }
                        case 3:
                            if (a.minValue == b.minValue && a.maxValue == b.maxValue) {
                                return this.tieBreaker != null ? this.tieBreaker.compare(b.getOwner(), a.getOwner()) : 0;
                            } else if (a.minValue >= b.minValue && a.maxValue <= b.maxValue) {
                                return -1;
                            } else if (b.minValue >= a.minValue && b.maxValue <= a.maxValue) {
                                return 1;
                            } else if (a.minValue < b.minValue) {
                                return -1;
                            } else {
                                return b.minValue < a.minValue ? 1 : 0;
                            }
                        default:
                            return 0;
                    }
                }
            }
        }

        /**
         * One step of a wall profile: from start onward the wall lies at position, and span and
         * padding are added when clearance is measured. grouped records whether the end it came
         * from carried its flag; walls built by buildLimits mostly use false.
         */
        private static class Interval implements Copyable, Cloneable {
            final boolean grouped;
            final double start;
            double position;
            final double span;
            final double padding;

            Interval(double start, double position) {
                this(start, position, 0.0D, 0.0D, true);
            }

            Interval(double start, double position, double span, double padding) {
                this(start, position, span, padding, true);
            }

            Interval(double start, double position, boolean grouped) {
                this(start, position, 0.0D, 0.0D, grouped);
            }

            Interval(double start, double position, double span, double padding, boolean grouped) {
                this.padding = padding;
                this.start = start;
                this.span = span;
                this.position = position;
                this.grouped = grouped;
            }

            /**
             * Every field is primitive, so the shallow copy from Object.clone shares nothing with
             * the original.
             */
            @Override
            public Interval clone() {
                try {
                    return (Interval) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
                }
            }
        }
    }

    /**
     * Base for everything the sweeps sort. Segments (kind 0) and node sides (1 east, 2 west) are
     * ordered along x in the main sweeps. Segment endpoints (3 start, 4 end) are ordered along y
     * inside flushGroup and placeGroupEdges.
     */
    private abstract static class SweepEvent implements Comparable, Sorting.NaturalMarker {
        private byte kind;
        private double position;
        static final byte KIND_ENTRY = 0;
        static final byte KIND_EAST = 1;
        static final byte KIND_WEST = 2;
        static final byte KIND_START = 3;
        static final byte KIND_END = 4;

        protected SweepEvent(byte kind, double position) {
            this.kind = kind;
            this.position = position;
        }

        public double getPosition() {
            return this.position;
        }

        public void setPosition(double position) {
            this.position = position;
        }

        public byte getKind() {
            return this.kind;
        }

        public void setKind(byte kind) {
            this.kind = kind;
        }

        /**
         * Orders by position, and at equal position by kind; kinds outside 0–2 tie here, and
         * SweepEndpoint overrides this for kinds 3 and 4.
         */
        @Override
        public int compareTo(Object obj) {
            RenderNode.SweepEvent event = (RenderNode.SweepEvent) obj;
            int result = Sorting.compareDoubles(this.position, event.getPosition());
            if (result != 0) {
                return result;
            } else {
                switch (this.getKind()) {
                    case 0:
                        switch (event.getKind()) {
                            case 0:
                                return 0;
                            case 1:
                                return 1;
                            case 2:
                                return -1;
                            default:
                                return 0;
                        }
                    case 1:
                        switch (event.getKind()) {
                            case 0:
                                return -1;
                            case 1:
                                return 0;
                            case 2:
                                return 1;
                            default:
                                return 0;
                        }
                    case 2:
                        switch (event.getKind()) {
                            case 0:
                                return 1;
                            case 1:
                                return -1;
                            case 2:
                                return 0;
                            default:
                                return 0;
                        }
                    default:
                        return 0;
                }
            }
        }
    }

    /**
     * A vertical route segment as a sweep event at its x. It carries its edge, its index in the
     * route, whether it is the route's first or last segment, and whether it must keep its x.
     */
    private static class SegmentEdge extends RenderNode.SweepEvent {
        private LineSegment segment;
        Edge edge;
        private boolean locked;
        private int segmentIndex;
        private final boolean atStart;
        private final boolean atEnd;

        public SegmentEdge(byte kind, LineSegment segment, Edge edge, boolean locked, int segmentIndex, boolean start, boolean end) {
            super(kind, segment.getStart().getX());
            this.segment = segment;
            this.edge = edge;
            this.locked = locked;
            this.segmentIndex = segmentIndex;
            this.atStart = start;
            this.atEnd = end;
        }

        public LineSegment getSegment() {
            return this.segment;
        }

        private boolean hasPreviousSegment() {
            return this.getSegmentIndex() > 0;
        }

        /**
         * True when the route arrives from lower or equal x, that is, when the point before the
         * segment's start has x no greater than the start. A first segment copies isRisingBefore,
         * and a route of a single segment gives true.
         */
        public boolean isRising() {
            Guard points = ((Graph) this.getEdge().getGraph()).getRouteChain(this.edge);
            if (this.hasPreviousSegment()) {
                Point before = (Point) points.nodeAt(this.getSegmentIndex() - 1).getValue();
                Point current = (Point) points.nodeAt(this.getSegmentIndex()).getValue();
                return before.getX() <= current.getX();
            } else {
                return !this.hasNextSegment() ? true : this.isRisingBefore();
            }
        }

        /**
         * A route of p points has p − 1 segments, so a next segment exists while the index is
         * below p − 2.
         */
        private boolean hasNextSegment() {
            Guard points = ((Graph) this.getEdge().getGraph()).getRouteChain(this.edge);
            return this.getSegmentIndex() < points.size() - 2;
        }

        /**
         * True when the route leaves toward lower x, that is, when the point after the segment's
         * end has a smaller x than the end. A last segment copies isRising, and a single segment
         * gives true.
         */
        public boolean isRisingBefore() {
            Guard points = ((Graph) this.getEdge().getGraph()).getRouteChain(this.edge);
            if (this.hasNextSegment()) {
                Point after = (Point) points.nodeAt(this.getSegmentIndex() + 1).getValue();
                Point current = (Point) points.nodeAt(this.getSegmentIndex() + 2).getValue();
                return !(after.getX() <= current.getX());
            } else {
                return !this.hasPreviousSegment() ? true : this.isRising();
            }
        }

        /**
         * True for a first or last segment, and for an inner segment whose neighbours lie on
         * opposite sides in x; only an inner segment with both neighbours on the same side gives
         * false.
         */
        public boolean isTurning() {
            return this.hasPreviousSegment() && this.hasNextSegment()
                    ? this.hasPreviousSegment() && this.hasNextSegment() && this.isRising() != this.isRisingBefore()
                    : true;
        }

        public Edge getEdge() {
            return this.edge;
        }

        public boolean isLocked() {
            return this.locked;
        }

        public int getSegmentIndex() {
            return this.segmentIndex;
        }

        @Override
        public String toString() {
            return "Edge: " + this.edge.getSource() + " -> " + this.edge.getTarget() + ", "
                    + (this.isLocked() ? "locked" : "unlocked") + " segment " + this.getSegmentIndex() + ", "
                    + this.segment.toString();
        }

        public boolean isAtStart() {
            return this.atStart;
        }

        public boolean isAtEnd() {
            return this.atEnd;
        }
    }

    /**
     * One end of a segment's y-range. At equal y an end sorts before a start, so ranges that only
     * touch fall into separate clusters.
     */
    private static class SweepEndpoint extends RenderNode.SweepEvent {
        private final RenderNode.SegmentEdge segmentEdge;

        SweepEndpoint(byte kind, double position, RenderNode.SegmentEdge segmentEdge) {
            super(kind, position);
            this.segmentEdge = segmentEdge;
        }

        RenderNode.SegmentEdge getSegmentEdge() {
            return this.segmentEdge;
        }

        @Override
        public int compareTo(Object obj) {
            RenderNode.SweepEvent event = (RenderNode.SweepEvent) obj;
            int result = Sorting.compareDoubles(this.getPosition(), event.getPosition());
            if (result != 0) {
                return result;
            } else {
                switch (this.getKind()) {
                    case 3:
                        switch (event.getKind()) {
                            case 3:
                                return 0;
                            case 4:
                                return 1;
                            default:
                                return 0;
                        }
                    case 4:
                        switch (event.getKind()) {
                            case 3:
                                return -1;
                            case 4:
                                return 0;
                            default:
                                return 0;
                        }
                    default:
                        return 0;
                }
            }
        }

        @Override
        public String toString() {
            return "x = " + this.getPosition() + ", type = " + (this.getKind() == 3 ? "Start" : "End");
        }
    }

    /**
     * A node side as a sweep event. Side 0 becomes the east side (kind 1, at x plus width) and
     * side 1 the west side (kind 2, at x), each carrying the vertical side from y to y plus height
     * as its segment.
     */
    private static class NodeEvent extends RenderNode.SweepEvent {
        static final byte ENTRY_SIDE = 0;
        static final byte EXIT_SIDE = 1;
        private Node2 node;
        private LineSegment segment;

        NodeEvent(Node2 node, byte side) {
            super((byte) 1, 0.0D);
            this.node = node;
            NodeBounds bounds = ((Graph) node.getGraph()).getNodeBounds(node);
            double x = bounds.getX();
            boolean relaxed = Graph.getKey() == null;
            double y = bounds.getY();
            double h = bounds.getHeight();
            double w = bounds.getWidth();
            Point nw = new Point(x, y);
            Point ne = new Point(x + w, y);
            Point sw = new Point(x, y + h);
            Point se = new Point(x + w, y + h);
            if (side == 0) {
                this.setKind((byte) 1);
                this.segment = new LineSegment(ne, se);
                this.setPosition(this.segment.getStart().getX());
                if (!relaxed) {
                    return;
                }
            }

            if (side == 1) {
                this.setKind((byte) 2);
                this.segment = new LineSegment(nw, sw);
                this.setPosition(this.segment.getStart().getX());
            }
        }

        public Node2 getNode() {
            return this.node;
        }

        public LineSegment getSegment() {
            return this.segment;
        }

        @Override
        public String toString() {
            return "Node: " + this.getNode().index() + ", Side: " + (this.getKind() == 1 ? "EAST" : "WEST");
        }
    }

    /**
     * Reports every Edge as affected, so when the graph has no provider, all edges may be moved.
     */
    private static final class DefaultAffectedEdges extends DefaultReader {
        public DefaultAffectedEdges() {
        }

        @Override
        public boolean readBoolean(Object input) {
            return input instanceof Edge;
        }
    }

    /**
     * Runs the last distribution sweep inside a RIGHT_TO_LEFT StackLayout, setting direction first
     * so that port candidate offsets are read for that frame.
     */
    private static final class RouteDistributorFinalizer implements Layouter {
        private final RenderNode owner;

        public RouteDistributorFinalizer(RenderNode owner) {
            this.owner = owner;
        }

        @Override
        public final void layout(Graph g) {
            this.owner.direction = (byte) Direction.RIGHT_TO_LEFT.getValue();
            this.owner.distributeSegments(g);
        }
    }

    /**
     * Counts crossings a second time inside a RIGHT_TO_LEFT StackLayout, adding votes into the
     * matrix it shares with layout.
     */
    private static final class RouteDistributor implements Layouter {
        private final byte[][] crossings;
        private final RenderNode owner;

        public RouteDistributor(RenderNode owner, byte[][] crossings) {
            this.owner = owner;
            this.crossings = crossings;
        }

        @Override
        public final void layout(Graph g) {
            this.owner.direction = (byte) Direction.RIGHT_TO_LEFT.getValue();
            this.owner.countCrossings(g, this.crossings);
        }
    }

    /**
     * Breaks ties between identical spans by the rank orderSegments gave each segment's edge and
     * direction: firstGroupOrder when start y ≥ end y, secondGroupOrder otherwise. Both arrays
     * must already exist, so this comparator only works after orderSegments.
     */
    private static final class EdgeSegmentComparator implements Comparator<Object> {
        private final RenderNode owner;

        public EdgeSegmentComparator(RenderNode owner) {
            this.owner = owner;
        }

        @Override
        public final int compare(Object o1, Object o2) {
            RenderNode.SegmentEdge ae = (RenderNode.SegmentEdge) o1;
            LineSegment as = ae.getSegment();
            boolean ar = as.getStart().getY() >= as.getEnd().getY();
            RenderNode.SegmentEdge be = (RenderNode.SegmentEdge) o2;
            LineSegment bs = be.getSegment();
            boolean br = bs.getStart().getY() >= bs.getEnd().getY();
            return Sorting.compareInts(
                    ar ? this.owner.firstGroupOrder[ae.edge.index()] : this.owner.secondGroupOrder[ae.edge.index()],
                    br ? this.owner.firstGroupOrder[be.edge.index()] : this.owner.secondGroupOrder[be.edge.index()]);
        }
    }
}
