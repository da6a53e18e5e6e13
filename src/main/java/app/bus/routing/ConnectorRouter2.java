/*
 * Checks existing edge routes against routing constraints and marks single segments as moved or
 * whole edges as routed. It returns an edge map that is true for each hinted edge that ends up
 * routed or with recorded bends. route splits each edge path into ConnectorSegment items and adds
 * them, with node boxes, node labels and port areas, to a Guard; Sorter.sort then hands pairs to
 * SegmentCollector, which moves segments that cross nodes, labels or each other, or run too close.
 * Later passes handle port conflicts, grid and angle rules, aligned end-segment groups and partial
 * reroutes, then write moved ranges into optional scope data. The per-edge RoutingConfig objects
 * in nodeStates and the segment arrays in segmentsByNode are shared by all helpers, so those
 * helpers only work between route and dispose.
 */
package app.bus.routing;

import A.A.A.C.L.penalty.Settings;
import app.graph2.Boundable;
import app.graph2.Connectivity;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.EntryStore;
import app.graph2.Geometry;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.ObjectPair;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.DefaultReader;
import app.graph2.Rect;
import app.graph2.SegmentIterator;
import app.graph2.Shape2;
import app.layout.EdgeType;
import app.graph2.Sorter;
import app.graph2.Vector2D;
import app.layout.Alignment;
import app.layout.LabelHolder;
import app.layout.NodeBounds;
import app.layout.EdgeRoute;
import app.layout.Graph;
import app.layout.GroupingDataKeys;
import app.layout.Keys;
import app.layout.Layouter;
import app.layout.PointList;
import app.layout.SpanProvider;
import app.util.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply setup, clearance, channel sharing and per-edge RoutingConfig through the
 * abstract methods. getEndpointKind can be overridden to give an edge KIND_FREE or KIND_SHARED
 * handling; by default every edge gets KIND_FIXED handling.
 */
@Deprecated
@Marker
public abstract class ConnectorRouter2 {
    /**
     * Coordinates closer than this are treated as equal by sameX, sameY, isClose and getDirection,
     * so (0,0)-(0.5,10) counts as vertical. The literal 0.51 used in route, isCompatible and
     * shrunkShape has the same value.
     */
    @Deprecated
    @Marker
    protected static final double SNAP_TOLERANCE = 0.51;

    /**
     * Tolerance for checkOrthogonalPath: coordinate differences below it count as zero, and turn
     * angles within it of an accepted value pass.
     */
    private static final double EPSILON = 0.01;
    /**
     * Data provider key set in the static block. When the graph registers an EntryStore under it,
     * route reads and writes per-edge scope entries through it.
     */
    private static final Object SCOPE_INFO_KEY;

    /**
     * Axis-aligned neighbour segments that adjustSegmentPositions marks, and that are longer than
     * this, are recorded through addLongSegment; a segment of exactly 30 is not recorded.
     */
    private static final int LONG_SEGMENT_LENGTH = 30;
    /**
     * Values returned by getEndpointKind; they choose the branch in adjustNodeSegments(Graph,
     * Edge, RoutingPass) and the special cases in markFixedNodes, checkEndSegments and hitsNode.
     */
    static final int KIND_FIXED = 0;
    static final int KIND_FREE = 1;
    static final int KIND_SHARED = 2;
    /**
     * When true, route adds no node labels as ObstacleEntry items, so label crossings are never
     * checked.
     */
    protected boolean fixedOnly;
    /**
     * When true, route creates no ChannelEntry for ports, so port conflicts are never collected;
     * portsEnabled also turns false unless allowNudge is set.
     */
    protected boolean noAutoRoute;
    /**
     * Passed as fixEnds to checkEndSegments, where it sends diagonal end segments through
     * fixEndpoint.
     */
    protected boolean blocked;
    /**
     * When true, a conflicting port is flagged and changed is set, instead of moving the
     * conflicting segment.
     */
    protected boolean allowNudge;
    /**
     * Allowed fractional offset in isOnGridX and isOnGridY, per-side shrink in shapesOverlap, and
     * the intersection margin in hitsLabel.
     */
    protected double tolerance = 1.0E-6;
    /**
     * When true, adjustNodeSegments(Graph, Edge, RoutingPass) returns at once, which skips the
     * end-segment, port and orthogonality checks.
     */
    protected boolean skipRouting;
    /**
     * Grid origin and spacing for adjustNodeSegments(Edge, Graph, RoutingPass). A spacing of zero
     * or less turns the grid check off; origin must be set whenever the spacing is positive.
     */
    protected Point origin;
    protected double gridSpacing;
    /**
     * Set when a port is flagged under allowNudge; reset by dispose.
     */
    protected boolean changed;

    /**
     * One ConnectorSegment array per edge, indexed by Edge.getIndex(). It is sized from edgeCount
     * in route, and prepareEdge replaces an edge's array, which drops all earlier moved marks on
     * it.
     */
    private ConnectorSegment[][] segmentsByNode;
    /**
     * RoutingConfig per edge, filled in route through createNodeState; null before route and after
     * dispose.
     */
    private EdgeMap nodeStates;
    /**
     * Answers the port, segment and rerouting questions asked by the end-segment checks and by
     * hitsNode.
     */
    private ScopeInfo scopeInfo;
    /**
     * Same object as scopeInfoReader when the SCOPE_INFO_KEY provider is an EntryStore; otherwise
     * null, and then no scope entries are written.
     */
    private EntryStore nodeData;
    private Reader scopeInfoReader;
    /**
     * Group id readers captured in route for shareGroup: the source and target group keys, then
     * the source and target port group keys.
     */
    private Reader startLookup;
    private Reader endLookup;
    private Reader topLookup;
    private Reader bottomLookup;

    static {
        SCOPE_INFO_KEY = "AUTO_SCOPE_INFO_DPKEY";
    }

    /**
     * Returns null before route has created nodeStates and after dispose. Inside route every edge
     * has a state from createNodeState, and callers rely on that.
     */
    protected RoutingConfig getNodeState(Edge key) {
        return nodeStates != null ? (RoutingConfig) nodeStates.read(key) : null;
    }

    /**
     * By default every edge is KIND_FIXED; subclasses override this to return KIND_FREE or
     * KIND_SHARED.
     */
    protected int getEndpointKind(Edge edge) {
        return 0;
    }

    /**
     * Must run before any helper that reads segments or states, and returns null when initialize
     * refuses the graph. Otherwise it works in stages: per-edge state and segment setup with early
     * end and grid checks; node and label obstacles; one pairwise pass through Sorter and
     * SegmentCollector; port conflict resolution; the later adjustment passes; a flag refresh;
     * building the result; and writing the scope data.
     */
    public Reader route(Graph graph, Layouter allower, Reader edgeHints) {
        String token = RoutingScope.current();
        if (!initialize(graph, allower, edgeHints)) {
            return null;
        }
        // Arrays are sized by edgeCount, so edge indices are expected to run from 0 to edgeCount
        // minus 1.
        this.segmentsByNode = new ConnectorSegment[graph.edgeCount()][];
        this.scopeInfo = new ScopeInfo(graph, this);
        this.nodeStates = graph.createEdgeMap();
        // Scope data is written only when the graph supplies this provider as an EntryStore; any
        // other type leaves nodeData null.
        Reader extraHints = graph.getDataProvider(SCOPE_INFO_KEY);
        if (extraHints instanceof EntryStore) {
            this.scopeInfoReader = extraHints;
            this.nodeData = (EntryStore) extraHints;
        }
        // Collects every item for the pairwise pass: segments of unrouted edges, port ChannelEntry
        // items, PortConstraint node boxes and label ObstacleEntry items.
        Guard sorter = new Guard();
        // Sorting runs only when at least one non-segment item and at least one segment were
        // added.
        boolean hasSegments = false;
        boolean readySortables = false;
        RoutingPass edgeAdjuster = new RoutingPass(graph);
        EdgeIterator adjCursor = graph.edgeCursor();
        ConnectorRouter2 router;
        while (true) {
            if (adjCursor.hasMore()) {
                Edge edge = adjCursor.currentEdge();
                int idx = edge.getIndex();
                router = this;
                if (token == null) {
                    break;
                }
                // A state already stored for the edge is kept; createNodeState runs only for edges
                // that have none.
                if (router.getNodeState(edge) == null) {
                    this.nodeStates.set(edge, this.createNodeState(edgeHints, edge));
                }
                RoutingConfig nodeState = this.getNodeState(edge);
                // Segments must exist before the ports below are tied to their nearest segment.
                this.prepareEdge(graph, edge);
                portCheck:
                {
                    // Each port of the edge becomes a ChannelEntry whose shape is built from the
                    // port size, the edge padding and both end node bounds. The entries are stored
                    // on the state as the marked list in port order, so list position i matches
                    // port index i.
                    if (!this.noAutoRoute) {
                        SpanProvider[] strats = graph.getPorts(edge);
                        if (strats.length > 0) {
                            PointList padding = graph.getPadding(edge);
                            NodeBounds srcBounds = graph.getNodeBounds(edge.getSource());
                            NodeBounds tgtBounds = graph.getNodeBounds(edge.getTarget());
                            ArrayList shapes = new ArrayList<>(strats.length);
                            int s = 0;
                            while (true) {
                                if (s < strats.length) {
                                    NodeSize portSize = strats[s].getBox().getSize();
                                    Shape2 shape = strats[s].getStart().createBounds(portSize, padding, srcBounds, tgtBounds, strats[s].getValue());
                                    ChannelEntry chan = new ChannelEntry(edge, strats[s], shape.getBox(), shape, s);
                                    sorter.add(chan);
                                    shapes.add(chan);
                                    s++;
                                    if (token == null) {
                                        break;
                                    }
                                    if (token != null) {
                                        continue;
                                    }
                                }
                                nodeState.setMarked(shapes);
                                readySortables = true;
                                break;
                            }
                            int j = 0;
                            do {
                                if (j >= shapes.size()) {
                                    break;
                                }
                                // Ties each port to the index of the segment closest to its shape.
                                // The conflict pass and refreshSegmentFlags later look that
                                // segment up through getIndex.
                                nodeState.setIndex(j, this.computeIndex(((ChannelEntry) shapes.get(j)).getShape(), this.segmentsByNode[idx]));
                                j++;
                                if (token == null) {
                                    break portCheck;
                                }
                            } while (token != null);
                        }
                    }
                    // Only edges whose state marks them as originally affected get the grid check
                    // and the end, port and orthogonality checks. These checks may move segments,
                    // mark the whole edge routed, or rebuild its segment array.
                    if (nodeState.isOriginallyAffected()) {
                        this.adjustNodeSegments(edge, graph, edgeAdjuster);
                        this.adjustNodeSegments(graph, edge, edgeAdjuster);
                    }
                }
                segmentCheck:
                {
                    // Segments are added after the checks, so an edge already marked routed adds
                    // no segments to the pairwise pass.
                    if (!nodeState.isRouted()) {
                        int j = 0;
                        while (j < this.segmentsByNode[idx].length) {
                            sorter.add(this.segmentsByNode[idx][j]);
                            j++;
                            if (token == null) {
                                break segmentCheck;
                            }
                            if (token == null) {
                                break;
                            }
                        }
                        hasSegments = true;
                    }
                    adjCursor.advance();
                }
                if (token != null) {
                    continue;
                }
            }
            // Read here for shareGroup, which segmentsConflict calls during the pairwise pass and
            // isCompatible calls during port resolution.
            this.startLookup = graph.getDataProvider(Keys.SOURCE_GROUP_KEY);
            this.endLookup = graph.getDataProvider(Keys.TARGET_GROUP_KEY);
            this.topLookup = graph.getDataProvider(Settings.SOURCE_PORT_GROUP_KEY);
            router = this;
            break;
        }
        router.bottomLookup = graph.getDataProvider(Settings.TARGET_PORT_GROUP_KEY);
        // GROUP_KEY marks group nodes, which get the candidate handling in SegmentCollector;
        // EdgeType.KEY supplies per-node insets.
        Reader candidateData = graph.getDataProvider(GroupingDataKeys.GROUP_KEY);
        Reader metricData = graph.getDataProvider(EdgeType.KEY);
        NodeIterator nodeCursor = graph.nodeCursor();
        while (nodeCursor.hasMore()) {
            Node2 node = nodeCursor.currentNode();
            boolean isCandidate = candidateData != null && candidateData.readBoolean(node);
            // The outer box adds getMinClearance minus 0.51 around the insets. For example, a
            // margin of 5 grows each side by 4.49, and a margin of 0.51 or less adds nothing.
            Rect interior = this.expandedBox(graph, node, metricData, this.getMinClearance() > 0.51 ? this.getMinClearance() - 0.51 : 0.0);
            // The inner box uses the insets alone. PortConstraint returns the outer,
            // clearance-widened box from getBox, which is the box the Sorter receives, while
            // hitsNode tests crossings against the inner box.
            Rect honeycomb = this.expandedBox(graph, node, metricData, 0.0);
            sorter.add(new PortConstraint(node, interior, honeycomb, isCandidate));
            readySortables = true;
            labelCheck:
            {
                // Label shapes come from each label's placer, using the label size, the node
                // bounds and the label value.
                if (!this.fixedOnly) {
                    NodeBounds bounds = graph.getNodeBounds(node);
                    EdgeRoute[] labels = graph.getLabels(node);
                    int l = 0;
                    do {
                        if (l >= labels.length) {
                            break;
                        }
                        EdgeRoute label = labels[l];
                        Shape2 labelShape = label.getLabelPlacer().createNode(label.getBox().getSize(), bounds, label.getValue());
                        sorter.add(new ObstacleEntry(labelShape));
                        readySortables = true;
                        l++;
                        if (token == null) {
                            break labelCheck;
                        }
                    } while (token != null);
                }
                nodeCursor.advance();
            }
            if (token == null) {
                break;
            }
        }
        // SegmentCollector fills its candidates list with port entries while the pairs are
        // reported.
        SegmentCollector collector = new SegmentCollector(this);
        if (readySortables && hasSegments) {
            Sorter.sort(sorter, collector);
        }
        adjustment:
        {
            // Resolves port conflicts. Because a ChannelEntry can appear several times in
            // candidates, its linked list is cleared after one pass, and later copies skip it.
            // Ports whose tied segment is already fixed are skipped and keep their links. For the
            // other ports, the first linked item that isCompatible reports as conflicting either
            // flags the port under allowNudge or, if it is a ConnectorSegment, is moved; an item
            // of any other kind just ends the scan.
            if (!collector.getCandidates().isEmpty()) {
                Iterator it11 = collector.getCandidates().iterator();
                outer:
                while (true) {
                    boolean okx = it11.hasNext();
                    inner:
                    while (okx) {
                        ChannelEntry mh = (ChannelEntry) it11.next();
                        ArrayList pi = mh.getLinked();
                        if (token == null) {
                            break adjustment;
                        }
                        if (pi != null) {
                            Edge ed = mh.getNode();
                            RoutingConfig state = this.getNodeState(ed);
                            int segIdx = state.getIndex(mh.getIndex());
                            if (this.isFixed(this.segmentsByNode[ed.getIndex()][segIdx])) {
                                continue outer;
                            }
                            for (Boundable ob : (ArrayList<Boundable>) pi) {
                                okx = this.isCompatible(mh, ob);
                                if (token == null) {
                                    continue inner;
                                }
                                if (okx) {
                                    if (this.allowNudge) {
                                        state.setFlagged(mh.getIndex(), true);
                                        this.changed = true;
                                        if (token != null) {
                                            break;
                                        }
                                    }
                                    if (!(ob instanceof ConnectorSegment)) {
                                        break;
                                    }
                                    this.forceMoveSegment((ConnectorSegment) ob);
                                    if (token != null) {
                                        break;
                                    }
                                }
                                if (token == null) {
                                    break;
                                }
                            }
                            mh.clearLinked();
                        }
                        if (token == null) {
                            break;
                        }
                        continue outer;
                    }
                    break;
                }
            }
            // Order matters here. The edge adjuster applies its pass, partial reroutes widen their
            // moved ranges and record bends, aligned end groups are resolved, the subclass
            // postProcess runs, and last, shared-kind edges with bends become fully routed.
            edgeAdjuster.apply(graph, this);
            this.adjustSegmentPositions(graph);
            this.assignTrackPositions(graph);
            this.postProcess(graph);
            this.markFixedNodes(graph);
        }
        // Runs after all moves, so each port's blocked and flagged bits reflect the final segment
        // state.
        EdgeIterator cursor = graph.edgeCursor();
        while (cursor.hasMore()) {
            this.refreshSegmentFlags(cursor.currentEdge());
            cursor.advance();
            if (token == null) {
                break;
            }
        }
        EdgeMap result = Factory.createSourceProperty();
        EdgeIterator cursor2 = graph.edgeCursor();
        while (cursor2.hasMore()) {
            Edge edge = cursor2.currentEdge();
            if (token == null) {
                return result;
            }
            // Only hinted edges can appear in the result; an edge with bends but no routed flag
            // still counts.
            if (edgeHints.readBoolean(edge)) {
                RoutingConfig nodeState = this.getNodeState(edge);
                if (nodeState.isRouted() || nodeState.getBends() != null) {
                    result.set(edge, true);
                }
            }
            cursor2.advance();
            if (token == null) {
                break;
            }
        }
        // Scope ranges are written last, once bends are final.
        this.collectSegmentsFor(graph);
        return result;
    }

    /**
     * When false, updatePorts is skipped, and checkEndSegments treats every KIND_FIXED edge as
     * having no ports.
     */
    private boolean portsEnabled() {
        return allowNudge || !noAutoRoute;
    }

    /**
     * Returning false makes route return null before any state is built.
     */
    protected abstract boolean initialize(Graph graph, Layouter allower, Reader edgeHints);

    /**
     * A clearance above 0.51 widens each node's outer PortConstraint box by the excess.
     */
    protected abstract double getMinClearance();

    /**
     * Called by route after track assignment and before markFixedNodes.
     */
    protected abstract void postProcess(Graph graph);

    /**
     * Last test in shareGroup. Returning true exempts the two edges from segmentsConflict and from
     * the unfixed-segment test in isCompatible.
     */
    protected abstract boolean shareSameChannel(Edge edge, Edge other);

    /**
     * Called at the start of route for each edge that has no stored state.
     */
    protected abstract RoutingConfig createNodeState(Reader edgeHints, Edge edge);

    /**
     * Releases the per-edge map through the graph and drops the segments and the scope helper.
     * After this, getNodeState returns null, and helpers that read segments cannot be used until
     * route runs again.
     */
    public void dispose(Graph graph) {
        if (nodeStates != null) {
            graph.disposeEdgeMap(nodeStates);
            nodeStates = null;
        }
        segmentsByNode = null;
        scopeInfo = null;
        changed = false;
    }

    /**
     * For KIND_SHARED edges only, promotes a state with recorded bends to fully routed. With the
     * default getEndpointKind, no edge qualifies.
     */
    private void markFixedNodes(Graph graph) {
        String token = RoutingScope.current();
        EdgeIterator cursor = graph.edgeCursor();
        while (cursor.hasMore()) {
            Edge edge = cursor.currentEdge();
            if (getEndpointKind(edge) == KIND_SHARED) {
                RoutingConfig state = getNodeState(edge);
                if (state.isRouted() || state.getBends() != null) {
                    state.setRouted(true);
                }
            }
            cursor.advance();
            if (token == null) {
                break;
            }
        }
    }

    /**
     * Group ids come from the group keys, falling back per edge to the port group keys through
     * FallbackReader; with neither provider present nothing happens. In each group of two or more
     * ends, a member whose edge is already routed or has bends is set routed and dropped.
     * resolveGroup runs only when at least two undecided members remain.
     */
    protected void assignTrackPositions(Graph graph) {
        Reader sourceGroups = combine(graph.getDataProvider(Keys.SOURCE_GROUP_KEY), graph.getDataProvider(Settings.SOURCE_PORT_GROUP_KEY));
        String token = RoutingScope.current();
        Reader targetGroups = combine(graph.getDataProvider(Keys.TARGET_GROUP_KEY), graph.getDataProvider(Settings.TARGET_PORT_GROUP_KEY));
        String token2 = token;
        if (sourceGroups == null && targetGroups == null) {
            return;
        }
        NodeIterator cursor = graph.nodeCursor();
        nodes:
        while (cursor.hasMore()) {
            List[] groups = collectEndpointGroups(cursor.currentNode(), sourceGroups, targetGroups);
            while (true) {
                List[] current = groups;
                int i = 0;
                while (true) {
                    if (i < current.length) {
                        List members = new ArrayList<>();
                        groups = current;
                        if (token2 == null) {
                            break;
                        }
                        Iterator it = groups[i].iterator();
                        int count;
                        while (true) {
                            if (it.hasNext()) {
                                EndpointRef ref = (EndpointRef) it.next();
                                RoutingConfig state = getNodeState(ref.edge);
                                count = state.isRouted() ? 1 : 0;
                                if (token2 == null) {
                                    break;
                                }
                                if (count != 0 || state.getBends() != null) {
                                    state.setRouted(true);
                                    if (token2 == null) {
                                        members.add(ref);
                                    }
                                } else {
                                    members.add(ref);
                                }
                                if (token2 != null) {
                                    continue;
                                }
                            }
                            count = members.size();
                            break;
                        }
                        if (count > 1) {
                            resolveGroup(graph, members);
                        }
                        i++;
                        if (token2 != null) {
                            continue;
                        }
                    }
                    cursor.advance();
                    if (token2 == null) {
                        return;
                    }
                    continue nodes;
                }
            }
        }
    }

    // Keeps the largest set of mutually aligned end segments; edges in the other sets are rerouted.
    private void resolveGroup(Graph graph, List<Object> members) {
        Guard segments = new Guard();
        String token = RoutingScope.current();
        app.graph2.Graph groupGraph = new app.graph2.Graph();
        String token2 = token;
        NodeMap refs = groupGraph.createNodeMap();
        Iterator it = members.iterator();
        while (true) {
            if (it.hasNext()) {
                EndpointRef ref = (EndpointRef) it.next();
                PointPath path = graph.getRoute(ref.edge);
                if (token2 == null) {
                    break;
                }
                // End segment: the first segment for a source end, or the last one, between the
                // final two route points, for a target end.
                LineSegment segment = ref.atSource ? path.segmentAt(0) : path.segmentAt(path.size() - 2);
                RoutingConfig state = getNodeState(ref.edge);
                // An originally affected edge whose end segment is neither horizontal nor vertical
                // is routed outright and left out of the alignment graph.
                if (state.isOriginallyAffected() && !isHorizontal(segment) && !isVertical(segment)) {
                    state.setRouted(true);
                    if (token2 != null) {
                        continue;
                    }
                }
                Node2 node = groupGraph.createNode();
                refs.set(node, ref);
                segments.add(new ConnectorSegment(ref.edge, segment, node));
                if (token2 != null) {
                    continue;
                }
            }
            // AxisLinker joins the nodes of every reported pair whose end segments are both
            // horizontal or both vertical, so the connected components are the aligned sets.
            Sorter.sort(segments, new AxisLinker(groupGraph));
            break;
        }
        // A single component means all ends are aligned, and nothing changes.
        NodeList2[] components = Connectivity.partition(groupGraph);
        if (components.length <= 1) {
            return;
        }
        // On ties the earliest component wins, because only a strictly larger size replaces the
        // current choice.
        int largest = 0;
        int i = 1;
        int size = 0;
        int size1 = 0;
        int phase;
        while (true) {
            if (i < components.length) {
                size = components[i].size();
                size1 = components[largest].size();
                if (token2 == null) {
                    phase = 1;
                    break;
                }
                if (size > size1) {
                    largest = i;
                }
                i++;
                if (token2 != null) {
                    continue;
                }
            }
            i = 0;
            phase = 0;
            break;
        }
        // Visits every component except the largest and routes the edges of its members that are
        // originally affected; members of other edges stay as they are.
        while (true) {
            removal:
            {
                if (phase != 0) {
                    if (size < size1) {
                        if (i != largest) {
                            NodeIterator cursor = components[i].nodes();
                            do {
                                if (!cursor.hasMore()) {
                                    break;
                                }
                                RoutingConfig state = getNodeState(((EndpointRef) refs.get(cursor.currentNode())).edge);
                                size = state.isOriginallyAffected() ? 1 : 0;
                                if (token2 == null) {
                                    break removal;
                                }
                                if (size != 0) {
                                    state.setRouted(true);
                                }
                                cursor.advance();
                            } while (token2 != null);
                        }
                        i++;
                        if (token2 != null) {
                            phase = 0;
                            continue;
                        }
                    }
                    return;
                }
                size = i;
            }
            size1 = components.length;
            phase = 1;
        }
    }

    // Groups the node's edge ends by their group id; only groups with at least two members are returned.
    private static List<Object>[] collectEndpointGroups(Node2 node, Reader sourceGroups, Reader targetGroups) {
        ArrayList groups = new ArrayList<>();
        String token = RoutingScope.current();
        // Source and target ends share one map, so an outgoing edge whose source group id equals
        // an incoming edge's target group id lands in the same group. A list joins the result when
        // it gets its second member, so each group appears once, in the order it reached two.
        HashMap byGroupId = new HashMap<>();
        String token2 = token;
        EdgeIterator cursor = node.outEdges((Edge) null);
        Edge edge = null;
        Reader lookup = null;
        int phase;
        while (true) {
            if (cursor.hasMore()) {
                edge = cursor.currentEdge();
                lookup = sourceGroups;
                if (token2 == null) {
                    phase = 1;
                    break;
                }
                // Edges with no group id are not grouped.
                Object groupId = lookup == null ? null : sourceGroups.read(edge);
                if (groupId != null) {
                    if (!byGroupId.containsKey(groupId)) {
                        byGroupId.put(groupId, new ArrayList<>());
                    }
                    List members = (List) byGroupId.get(groupId);
                    members.add(new EndpointRef(edge, true));
                    if (members.size() == 2) {
                        groups.add(members);
                    }
                }
                cursor.advance();
                if (token2 != null) {
                    continue;
                }
            }
            // The second loop visits the incoming edges and reads their target group ids.
            cursor = node.inEdges((Edge) null);
            phase = 0;
            break;
        }
        while (true) {
            if (phase != 0) {
                Object groupId = lookup == null ? null : targetGroups.read(edge);
                if (groupId != null) {
                    if (!byGroupId.containsKey(groupId)) {
                        byGroupId.put(groupId, new ArrayList<>());
                    }
                    List members = (List) byGroupId.get(groupId);
                    members.add(new EndpointRef(edge, false));
                    if (members.size() == 2) {
                        groups.add(members);
                    }
                }
                cursor.advance();
                if (token2 != null) {
                    phase = 0;
                    continue;
                }
            } else if (cursor.hasMore()) {
                edge = cursor.currentEdge();
                lookup = targetGroups;
                phase = 1;
                continue;
            }
            return (List[]) groups.toArray(new List[groups.size()]);
        }
    }

    /**
     * Returns the single reader when only one is present, null when both are absent, and otherwise
     * a FallbackReader that prefers first.
     */
    private static Reader combine(Reader first, Reader second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return new FallbackReader(first, second);
    }

    /**
     * A node without a halo uses EdgeType.NONE. For example, bounds (10,10,20,20) with insets left
     * 2, right 3, top 1, bottom 4 and a margin of 1 give (7,8,27,27).
     */
    private static Rect expandedBox(Graph graph, Node2 node, Reader metricData, double margin) {
        Rect bounds = graph.getBounds(node);
        EdgeType insets = metricData != null && metricData.read(node) != null ? (EdgeType) metricData.read(node) : EdgeType.NONE;
        return new Rect(bounds.getX() - insets.left - margin, bounds.getY() - insets.top - margin,
                bounds.getWidth() + insets.left + insets.right + margin * 2.0,
                bounds.getHeight() + insets.top + insets.bottom + margin * 2.0);
    }

    // Moves segments that do not lie on the grid, except exempt end segments.
    private void adjustNodeSegments(Edge edge, Graph graph, RoutingPass pass) {
        String token = RoutingScope.current();
        if (gridSpacing <= 0.0) {
            return;
        }
        // For a full reroute, the first off-grid segment already routes the whole edge, so the
        // scan stops there; a partial reroute marks every off-grid segment.
        boolean partial = getNodeState(edge).isPartialReroute();
        PointPath path = graph.getRoute(edge);
        ConnectorSegment[] segments = getSegments(edge);
        int i = 0;
        while (i < segments.length) {
            ConnectorSegment segment = segments[i];
            LineSegment line = segment.segment;
            // The first and last segments are tested only when the RoutingPass does not exempt
            // that end. A segment that is neither horizontal nor vertical is never moved here.
            if ((i != 0 || !pass.isEndSegmentExempt(edge, graph, path, true))
                    && (i != segments.length - 1 || !pass.isEndSegmentExempt(edge, graph, path, false))
                    && (line.isHorizontal() && !isOnGridY(line.getStart()) || line.isVertical() && !isOnGridX(line.getStart()))) {
                forceMoveSegment(segment);
                if (!partial) {
                    return;
                }
            }
            i++;
            if (token == null) {
                break;
            }
        }
    }

    /**
     * Counts grid steps from the origin and accepts the point when the fractional part is below
     * tolerance. With origin x 5 and spacing 10, x 35 gives 3.0 steps and passes, while x 40 gives
     * 3.5 and fails.
     */
    private boolean isOnGridX(Point point) {
        double steps = Math.abs(point.getX() - origin.getX()) / gridSpacing;
        return Math.abs(steps - Math.floor(steps)) < tolerance;
    }

    /**
     * Same test on the y axis.
     */
    private boolean isOnGridY(Point point) {
        double steps = Math.abs(point.getY() - origin.getY()) / gridSpacing;
        return Math.abs(steps - Math.floor(steps)) < tolerance;
    }

    /**
     * For each port in the marked list, stores whether its tied segment is fixed as the blocked
     * bit, and also flags the port when it is fixed. The marked list is then set to null, even for
     * an edge without ports, so a second call sees no ports.
     */
    private void refreshSegmentFlags(Edge edge) {
        RoutingConfig state = getNodeState(edge);
        String token = RoutingScope.current();
        ConnectorSegment[] segments = getSegments(edge);
        String token2 = token;
        ArrayList ports = state.getMarked();
        if (ports != null && !ports.isEmpty()) {
            int i = 0;
            do {
                if (i >= ports.size()) {
                    break;
                }
                boolean fixed = isFixed(segments[state.getIndex(i)]);
                state.setBlocked(i, fixed);
                if (token2 == null) {
                    return;
                }
                if (fixed) {
                    state.setFlagged(i, true);
                }
                i++;
            } while (token2 != null);
        }
        state.setMarked((ArrayList) null);
    }

    /**
     * Rebuilds the edge's segment array from its current route, one segment per pair of
     * consecutive points, so a route of n points gives segments indexed 0 to n minus 2. Movability
     * comes from the originally affected flag, and each box is widened by the state's minimum
     * distance. Calling it again replaces the array and clears all moved marks; updatePorts
     * recomputes port indices against the new array.
     */
    private void prepareEdge(Graph graph, Edge edge) {
        int idx = edge.getIndex();
        PointPath path = graph.getRoute(edge);
        RoutingConfig state = getNodeState(edge);
        String token = RoutingScope.current();
        boolean movable = state.isOriginallyAffected();
        segmentsByNode[idx] = new ConnectorSegment[path.size() - 1];
        int i = 0;
        double margin = state.getMinDistance();
        SegmentIterator cursor = path.segmentCursor();
        String token2 = token;
        while (cursor.hasMore()) {
            segmentsByNode[idx][i] = new ConnectorSegment(edge, cursor.segment(), movable, i, margin);
            cursor.advance();
            i++;
            if (token2 == null) {
                break;
            }
        }
    }

    // Stores the range of moved bends of each rerouted edge in the scope data.
    private void collectSegmentsFor(Graph graph) {
        String token = RoutingScope.current();
        if (nodeData == null) {
            return;
        }
        EdgeIterator cursor = graph.edgeCursor();
        while (cursor.hasMore()) {
            Edge edge = cursor.currentEdge();
            RoutingConfig state = getNodeState(edge);
            entry:
            {
                // Only edges marked routed or holding bends get an entry. With bend indices,
                // info[1] holds the smallest moved index and the number of segments after the
                // largest one. A route of 6 points has last segment index 4, so bends 1, 2 and 3
                // give (1, 1). Without bends, info[1] holds (0, 0).
                if (state.isRouted() || state.getBends() != null) {
                    Object[] info = getScopeEntry(edge);
                    if (info != null) {
                        ArrayList bends = state.getBends();
                        if (bends != null && !bends.isEmpty()) {
                            int last = graph.getRoute(edge).size() - 2;
                            Number min = null;
                            Number max = null;
                            Iterator it = bends.iterator();
                            while (true) {
                                if (it.hasNext()) {
                                    Number value = (Integer) it.next();
                                    if (token != null) {
                                        if (min == null || value.intValue() < min.intValue()) {
                                            min = value;
                                        }
                                        if (max == null || value.intValue() > max.intValue()) {
                                            max = value;
                                        }
                                        if (token != null) {
                                            continue;
                                        }
                                        info[1] = ObjectPair.of(min, Integer.valueOf(last - max.intValue()));
                                    }
                                } else {
                                    info[1] = ObjectPair.of(min, Integer.valueOf(last - max.intValue()));
                                }
                                if (token == null) {
                                    break;
                                }
                                break entry;
                            }
                        }
                        info[1] = ObjectPair.of(Integer.valueOf(0), Integer.valueOf(0));
                    }
                }
            }
            cursor.advance();
            if (token == null) {
                break;
            }
        }
    }

    /**
     * Entries are two-slot arrays: slot 0 is the changed flag set by markEdgeChanged, and slot 1
     * is the moved range set by collectSegmentsFor. An existing entry is reused; otherwise a new
     * one is stored for the edge. Returns null when no scope EntryStore was supplied.
     */
    private Object[] getScopeEntry(Edge edge) {
        String token = RoutingScope.current();
        if (nodeData == null) {
            return null;
        }
        Object[] entry;
        if (scopeInfoReader.read(edge) != null) {
            entry = (Object[]) scopeInfoReader.read(edge);
            if (token != null) {
                return entry;
            }
        }
        entry = new Object[2];
        nodeData.put(edge, entry);
        return entry;
    }

    /**
     * Returns true when the port's ChannelEntry conflicts with the other item. Another port
     * conflicts unless it belongs to a different edge whose tied segment is fixed; otherwise the
     * shrunk shapes are tested for overlap. A segment of the same edge never conflicts. An unfixed
     * segment conflicts when the edges share no group and it meets the port shape at a negative
     * 0.51 tolerance; a fixed one conflicts when its box meets the shrunk shape. Group nodes
     * accepted by ignoresNode are skipped, and anything else is tested by box.
     */
    private boolean isCompatible(ChannelEntry entry, Boundable other) {
        String token = RoutingScope.current();
        if (other instanceof ChannelEntry) {
            ChannelEntry otherEntry = (ChannelEntry) other;
            Edge otherEdge = otherEntry.getNode();
            if (otherEdge != entry.getNode()) {
                int segIdx = getNodeState(otherEdge).getIndex(otherEntry.getIndex());
                if (isFixed(getSegments(otherEdge)[segIdx])) {
                    return false;
                }
            }
            return shapesOverlap(shrunkShape(entry), otherEntry.getShape());
        }
        if (other instanceof ConnectorSegment) {
            ConnectorSegment segment = (ConnectorSegment) other;
            if (segment.getEdge() == entry.getNode()) {
                return false;
            }
            if (!isFixed(segment)) {
                return !shareGroup(segment.getEdge(), entry.getNode()) && Shape2.intersectsSegment(entry.getShape(), segment.getSegment(), -0.51);
            }
            if (token != null) {
                return Shape2.intersectsRect(shrunkShape(entry), other.getBox(), 0.0);
            }
        }
        if (other instanceof PortConstraint && ((PortConstraint) other).candidate && ignoresNode(entry, (PortConstraint) other)) {
            return false;
        }
        return Shape2.intersectsRect(shrunkShape(entry), other.getBox(), 0.0);
    }

    /**
     * Equal shapes overlap. Otherwise the first shape is shrunk by tolerance on every side around
     * the same center. The two overlap when either one holds all four corners of the other, or
     * when any side of the second shape crosses the shrunk one.
     */
    private boolean shapesOverlap(Shape2 shape, Shape2 other) {
        if (shape.equals(other)) {
            return true;
        }
        Shape2 inner = new Shape2(0.0, 0.0, shape.getWidth() - 2.0 * tolerance, shape.getHeight() - 2.0 * tolerance, shape.getUpX(), shape.getUpY());
        inner.setCenter(shape.getCenter().getX(), shape.getCenter().getY());
        Point[] innerCorners = Shape2.corners(inner);
        Point[] otherCorners = Shape2.corners(other);
        if (!containsAll(inner, otherCorners) && !containsAll(other, innerCorners)) {
            if (!Shape2.intersectsLine(inner, otherCorners[0], otherCorners[1], 0.0) && !Shape2.intersectsLine(inner, otherCorners[1], otherCorners[2], 0.0)
                    && !Shape2.intersectsLine(inner, otherCorners[2], otherCorners[3], 0.0) && !Shape2.intersectsLine(inner, otherCorners[3], otherCorners[0], 0.0)) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * All four corners must lie inside, with zero tolerance.
     */
    private static boolean containsAll(Shape2 shape, Point[] points) {
        return Shape2.contains(shape, points[0], 0.0) && Shape2.contains(shape, points[1], 0.0) && Shape2.contains(shape, points[2], 0.0)
                && Shape2.contains(shape, points[3], 0.0);
    }

    /**
     * Decides whether a group node is left out of the port check for this port's edge; without
     * group node weight it always is. A self-loop on the node is never ignored. An edge with
     * neither end at the node is ignored unless both ends lie outside the inner box. An edge with
     * one end at the node is ignored when the other end's center lies inside that box.
     */
    private boolean ignoresNode(ChannelEntry entry, PortConstraint constraint) {
        Edge edge = entry.getNode();
        if (!(getNodeState(edge).getGroupNodeWeight() > 0.0)) {
            return true;
        }
        Rect box = constraint.getInnerBox();
        boolean atSource = edge.getSource() == constraint.node;
        boolean atTarget = edge.getTarget() == constraint.node;
        if (atSource && atTarget) {
            return false;
        }
        if (!atSource && !atTarget) {
            return countOutside(edge, box) != 2;
        }
        return containsNode(atSource ? edge.getTarget() : edge.getSource(), box);
    }

    /**
     * Two edges count as grouped when they meet at a node and carry the same group id there:
     * source to source, target to target, or the source of one to the target of the other. The
     * group key is checked first and the port group key second, and the first edge's id must be
     * non-null. The subclass shareSameChannel is the final fallback.
     */
    private boolean shareGroup(Edge edge, Edge other) {
        if (edge.getSource().equals(other.getSource()) && (startLookup != null && startLookup.read(edge) != null && startLookup.read(edge).equals(startLookup.read(other))
                || topLookup != null && topLookup.read(edge) != null && topLookup.read(edge).equals(topLookup.read(other)))) {
            return true;
        }
        if (edge.getTarget().equals(other.getTarget()) && (endLookup != null && endLookup.read(edge) != null && endLookup.read(edge).equals(endLookup.read(other))
                || bottomLookup != null && bottomLookup.read(edge) != null && bottomLookup.read(edge).equals(bottomLookup.read(other)))) {
            return true;
        }
        if (edge.getSource().equals(other.getTarget()) && (startLookup != null && endLookup != null && startLookup.read(edge) != null && startLookup.read(edge).equals(endLookup.read(other))
                || topLookup != null && bottomLookup != null && topLookup.read(edge) != null && topLookup.read(edge).equals(bottomLookup.read(other)))) {
            return true;
        }
        if (edge.getTarget().equals(other.getSource()) && (startLookup != null && endLookup != null && endLookup.read(edge) != null && endLookup.read(edge).equals(startLookup.read(other))
                || topLookup != null && bottomLookup != null && bottomLookup.read(edge) != null && bottomLookup.read(edge).equals(topLookup.read(other)))) {
            return true;
        }
        if (shareSameChannel(edge, other)) {
            return true;
        }
        return false;
    }

    /**
     * Two segments conflict only when at least one edge has a positive crossing weight, both
     * segments are horizontal or both vertical with overlapping extents, and the edges share no
     * group. The required gap is the larger minimum distance among states with a positive distance
     * weight, so 5 and 8 require 8. The gap drops to zero when the segments are end segments of
     * different edges at a common node.
     */
    final boolean segmentsConflict(ConnectorSegment segment, ConnectorSegment other) {
        RoutingConfig state = getNodeState(segment.getEdge());
        RoutingConfig otherState = getNodeState(other.getEdge());
        if (state.getEdgeCrossingWeight() <= 0.0 && otherState.getEdgeCrossingWeight() <= 0.0) {
            return false;
        }
        if (isOrthogonal(segment) && isOrthogonal(other) && rangesOverlap(segment, other)) {
            if (!shareGroup(segment.getEdge(), other.getEdge())) {
                double minDistance = Math.max(state.getDistanceWeight() > 0.0 ? state.getMinDistance() : 0.0,
                        otherState.getDistanceWeight() > 0.0 ? otherState.getMinDistance() : 0.0);
                if (segment.getEdge() != other.getEdge() && meetAtCommonEndpoint(segment, other)) {
                    minDistance = 0.0;
                }
                return parallelAndClose(segment.getSegment(), other.getSegment(), minDistance);
            }
            return false;
        }
        return false;
    }

    /**
     * Compares the x ranges of two horizontal segments, or the y ranges of two vertical ones,
     * counting shared end values, so 0..10 and 10..20 overlap. Mixed orientations never overlap
     * here.
     */
    private boolean rangesOverlap(ConnectorSegment segment, ConnectorSegment other) {
        LineSegment line = segment.getSegment();
        LineSegment otherLine = other.getSegment();
        if (isHorizontal(line) && isHorizontal(otherLine)) {
            double min = Math.min(line.getStart().getX(), line.getEnd().getX());
            double otherMin = Math.min(otherLine.getStart().getX(), otherLine.getEnd().getX());
            double max = Math.max(line.getStart().getX(), line.getEnd().getX());
            return min <= Math.max(otherLine.getStart().getX(), otherLine.getEnd().getX()) && max >= otherMin;
        }
        if (isVertical(line) && isVertical(otherLine)) {
            double min = Math.min(line.getStart().getY(), line.getEnd().getY());
            double otherMin = Math.min(otherLine.getStart().getY(), otherLine.getEnd().getY());
            double max = Math.max(line.getStart().getY(), line.getEnd().getY());
            return min <= Math.max(otherLine.getStart().getY(), otherLine.getEnd().getY()) && max >= otherMin;
        }
        return false;
    }

    /**
     * True when both segments are end segments at the same node, matching each edge's first
     * segment with its source and last segment with its target, in every combination.
     */
    private boolean meetAtCommonEndpoint(ConnectorSegment segment, ConnectorSegment other) {
        Node2 source = segment.getEdge().getSource();
        Node2 target = segment.getEdge().getTarget();
        Node2 otherSource = other.getEdge().getSource();
        Node2 otherTarget = other.getEdge().getTarget();
        boolean shared = false;
        if (source == otherSource && isFirst(segment) && isFirst(other)) {
            shared = true;
        }
        if (source == otherTarget && isFirst(segment) && isLast(other)) {
            shared = true;
        }
        if (target == otherSource && isLast(segment) && isFirst(other)) {
            shared = true;
        }
        if (target == otherTarget && isLast(segment) && isLast(other)) {
            shared = true;
        }
        return shared;
    }

    /**
     * Crossing segments, and segments joined end to start, are not counted. The others must point
     * the same or the opposite way, within 0.01 radians of 0, pi or 2 pi. They then conflict when
     * their gap is zero or below minDistance. Horizontal segments at y 0 and y 5 conflict with
     * minDistance 8, but not with 5.
     */
    private static boolean parallelAndClose(LineSegment line, LineSegment other, double minDistance) {
        Point start = line.getStart();
        Point end = line.getEnd();
        Point otherStart = other.getStart();
        Point otherEnd = other.getEnd();
        if (Geometry.segmentsIntersect(start.getX(), start.getY(), end.getX(), end.getY(), otherStart.getX(), otherStart.getY(), otherEnd.getX(), otherEnd.getY())) {
            return false;
        }
        double angle = Vector2D.angleBetween(line.getDirection(), other.getDirection());
        if (angle < 0.01 && angle > -0.01 || angle < 6.293185307179586 && angle > 6.2731853071795864
                || angle < 3.151592653589793 && angle > 3.1315926535897933) {
            if (!start.equals(otherEnd) && !end.equals(otherStart)) {
                double distance = segmentDistance(start, end, otherStart, otherEnd, false);
                return distance == 0.0 || distance < minDistance;
            }
            return false;
        }
        return false;
    }

    /**
     * Copies the port shape with its width and height each reduced by 0.51 around the same center
     * and orientation, so a 10 by 6 shape becomes 9.49 by 5.49.
     */
    private static Shape2 shrunkShape(ChannelEntry entry) {
        Shape2 shape = entry.getShape();
        Shape2 shrunk = new Shape2(0.0, 0.0, shape.getWidth() - 0.51, shape.getHeight() - 0.51, shape.getUpX(), shape.getUpY());
        shrunk.setCenter(shape.getCenter().getX(), shape.getCenter().getY());
        return shrunk;
    }

    // For partially rerouted edges, also marks the neighbours of the moved range and records the moved indices.
    private void adjustSegmentPositions(Graph graph) {
        String token = RoutingScope.current();
        int i = 0;
        while (i < segmentsByNode.length) {
            ConnectorSegment[] segments = segmentsByNode[i];
            // Every edge is expected to have at least one segment, since the edge is read from the
            // first one.
            Edge edge = segments[0].getEdge();
            RoutingConfig state = getNodeState(edge);
            edgeBlock:
            {
                // Only partial reroutes not yet fully routed are widened. The neighbour just
                // before and just after the moved range is marked; the next one out is marked too
                // only when that neighbour is not axis-aligned. Axis-aligned neighbours longer
                // than 30 are recorded as long segments. Every segment between the first and last
                // moved index is then marked, so the range has no gaps.
                if (state.isPartialReroute() && !state.isRouted()) {
                    int first = Integer.MAX_VALUE;
                    int last = -1;
                    int j = 0;
                    int moved;
                    while (true) {
                        if (j < segments.length) {
                            moved = segments[j].isMoved() ? 1 : 0;
                            if (token == null) {
                                break;
                            }
                            if (moved != 0) {
                                if (j < first) {
                                    first = j;
                                }
                                last = j;
                            }
                            j++;
                            if (token != null) {
                                continue;
                            }
                        }
                        moved = first;
                        break;
                    }
                    // For 8 segments with 3 and 5 moved: 2 and 6 are marked, 1 or 7 only when 2 or
                    // 6 is diagonal, and 4 fills the gap.
                    if (moved < Integer.MAX_VALUE) {
                        before:
                        {
                            if (first > 0) {
                                ConnectorSegment previous = segments[first - 1];
                                previous.markMoved();
                                if (isOrthogonal(previous)) {
                                    recordLongSegment(previous, state);
                                    if (token != null) {
                                        break before;
                                    }
                                }
                                if (first > 1) {
                                    ConnectorSegment previous2 = segments[first - 2];
                                    previous2.markMoved();
                                    if (isOrthogonal(previous2)) {
                                        recordLongSegment(previous2, state);
                                    }
                                }
                            }
                        }
                        after:
                        {
                            if (last < segments.length - 1) {
                                ConnectorSegment next = segments[last + 1];
                                next.markMoved();
                                if (isOrthogonal(next)) {
                                    recordLongSegment(next, state);
                                    if (token != null) {
                                        break after;
                                    }
                                }
                                if (last < segments.length - 2) {
                                    ConnectorSegment next2 = segments[last + 2];
                                    next2.markMoved();
                                    if (isOrthogonal(next2)) {
                                        recordLongSegment(next2, state);
                                    }
                                }
                            }
                        }
                        int k = first + 1;
                        do {
                            if (k >= last) {
                                break;
                            }
                            segments[k].markMoved();
                            k++;
                            if (token == null) {
                                break edgeBlock;
                            }
                        } while (token != null);
                    }
                    // All moved indices, in ascending order, become the edge's bends, and the
                    // current route is saved as the original path; when nothing moved, neither is
                    // set.
                    ArrayList movedSegments = new ArrayList<>();
                    int k = 0;
                    boolean flag;
                    while (true) {
                        if (k < segments.length) {
                            ConnectorSegment segment = segments[k];
                            flag = segment.isMoved();
                            if (token == null) {
                                break;
                            }
                            if (flag) {
                                movedSegments.add(segment);
                            }
                            k++;
                            if (token != null) {
                                continue;
                            }
                        }
                        flag = movedSegments.isEmpty();
                        break;
                    }
                    if (!flag) {
                        ArrayList indices = new ArrayList<>(movedSegments.size());
                        int m = 0;
                        while (true) {
                            if (m < movedSegments.size()) {
                                indices.add(Integer.valueOf(((ConnectorSegment) movedSegments.get(m)).getIndex()));
                                m++;
                                if (token == null) {
                                    break;
                                }
                                if (token != null) {
                                    continue;
                                }
                            }
                            state.setBends(indices);
                            break;
                        }
                        state.setOriginalPath(graph.getRoute(edge));
                    }
                }
                i++;
            }
            if (token == null) {
                break;
            }
        }
    }

    /**
     * Callers test isOrthogonal first, because getDirection throws for any other segment.
     */
    private static void recordLongSegment(ConnectorSegment segment, RoutingConfig state) {
        if (segment.segment.getLength() > LONG_SEGMENT_LENGTH) {
            state.addLongSegment(segment.getIndex(), segment.getDirection());
        }
    }

    /**
     * Returns the live array stored for the edge; it is replaced whenever prepareEdge runs for
     * that edge.
     */
    ConnectorSegment[] getSegments(Edge edge) {
        return segmentsByNode[edge.getIndex()];
    }

    /**
     * Checks both end segments, then branches on getEndpointKind. A KIND_FIXED edge with a
     * diagonal segment gets the end and port checks, and its diagonal segments are moved. A
     * KIND_FREE edge gets the same checks plus checkOrthogonalPath, which moves segments that
     * break its angle rules. A KIND_SHARED edge becomes routed when its path passes those angle
     * rules, is fully axis-aligned, or has a single segment.
     */
    private void adjustNodeSegments(Graph graph, Edge edge, RoutingPass pass) {
        String token = RoutingScope.current();
        if (skipRouting) {
            return;
        }
        fixEndSegment(graph, edge, true);
        fixEndSegment(graph, edge, false);
        int kind = getEndpointKind(edge);
        if (kind == KIND_FIXED) {
            if (allSegmentsOrthogonal(edge)) {
                return;
            }
            checkEndSegments(graph, edge, blocked, pass);
            flagNonOrthogonal(edge);
            if (token != null) {
                return;
            }
        }
        if (kind == KIND_FREE) {
            checkEndSegments(graph, edge, blocked, pass);
            checkOrthogonalPath(edge, false);
            if (token != null) {
                return;
            }
        }
        if (kind == KIND_SHARED && (checkOrthogonalPath(edge, true) || allSegmentsOrthogonal(edge) || getSegments(edge).length == 1)) {
            getNodeState(edge).setRouted(true);
        }
    }

    /**
     * Moves each segment that is neither horizontal nor vertical. For a full reroute the first
     * such segment already routes the edge, so the loop stops there.
     */
    private void flagNonOrthogonal(Edge edge) {
        ConnectorSegment[] segments = getSegments(edge);
        String token = RoutingScope.current();
        int i = 0;
        String token2 = token;
        while (i < segments.length) {
            ConnectorSegment segment = segments[i];
            if (!isAxisAligned(segment.getSegment().getStart(), segment.getSegment().getEnd())) {
                forceMoveSegment(segment);
                if (!getNodeState(edge).isPartialReroute()) {
                    return;
                }
            }
            i++;
            if (token2 == null) {
                break;
            }
        }
    }

    // Accepts axis-aligned and 45-degree segments joined at multiples of 45 degrees; with checkOnly nothing is moved.
    private boolean checkOrthogonalPath(Edge edge, boolean checkOnly) {
        ConnectorSegment[] segments = getSegments(edge);
        String token = RoutingScope.current();
        boolean partial = getNodeState(edge).isPartialReroute();
        String token2 = token;
        // Both end segments must be horizontal or vertical. A diagonal end fails at once with
        // checkOnly or for a full reroute; for a partial reroute it is moved and the scan goes on.
        if (!isOrthogonal(segments[0])) {
            if (checkOnly) {
                return false;
            }
            forceMoveSegment(segments[0]);
            if (!partial) {
                return false;
            }
        }
        if (!isOrthogonal(segments[segments.length - 1])) {
            if (checkOnly) {
                return false;
            }
            forceMoveSegment(segments[segments.length - 1]);
            if (!partial) {
                return false;
            }
        }
        Vector2D previous = new Vector2D(segments[0].getSegment().getEnd(), segments[0].getSegment().getStart());
        int i = 1;
        int result;
        while (i < segments.length) {
            ConnectorSegment segment = segments[i];
            LineSegment line = segment.getSegment();
            double dx = Math.abs(line.getStart().getX() - line.getEnd().getX());
            double dy = Math.abs(line.getStart().getY() - line.getEnd().getY());
            result = dx < EPSILON ? -1 : dx == EPSILON ? 0 : 1;
            if (token2 == null) {
                return (result & 1) != 0;
            }
            // axisAligned is 0 only when both dx and dy reach EPSILON, that is, for a diagonal
            // segment. Such a segment must have dx and dy equal within EPSILON, so (10, 10) passes
            // and (10, 5) fails.
            int axisAligned = result >= 0 && !(dy < EPSILON) ? 0 : 1;
            // Segments shorter than EPSILON on both axes are skipped and do not update previous.
            if (dx > EPSILON || dy > EPSILON) {
                if (axisAligned == 0 && Math.abs(dx - dy) > EPSILON) {
                    if (checkOnly) {
                        return false;
                    }
                    forceMoveSegment(segment);
                    if (!partial) {
                        return false;
                    }
                }
                Vector2D direction = new Vector2D(line.getEnd(), line.getStart());
                double angle = Vector2D.angleBetween(direction, new Vector2D(-previous.getX(), -previous.getY()));
                // The turn is measured against the reversed previous direction and must lie within
                // EPSILON of one of the accepted angles, such as pi/2 for a right-angle bend.
                double folded = angle > PI ? TWO_PI - angle : angle;
                if (Math.abs(folded - HALF_PI) >= EPSILON && Math.abs(folded - THREE_QUARTER_PI) >= EPSILON
                        && Math.abs(folded - PI) >= EPSILON && Math.abs(folded - TWO_PI) >= EPSILON) {
                    if (checkOnly) {
                        return false;
                    }
                    forceMoveSegment(segment);
                    if (!partial) {
                        return false;
                    }
                }
                previous = direction;
            }
            i++;
            if (token2 == null) {
                break;
            }
        }
        // Reaching this point means every checked segment passed or, without checkOnly, was moved
        // as part of a partial reroute.
        result = 1;
        return (result & 1) != 0;
    }

    /**
     * With fixEnds, each diagonal end segment goes through fixEndpoint. Separately, a KIND_FIXED
     * edge without usable ports is rebuilt and marked changed when scopeInfo says it needs
     * rerouting.
     */
    private void checkEndSegments(Graph graph, Edge edge, boolean fixEnds, RoutingPass pass) {
        ConnectorSegment[] segments = getSegments(edge);
        ConnectorSegment first = segments[0];
        if (fixEnds && !isOrthogonal(first)) {
            fixEndpoint(graph, edge, true);
        }
        ConnectorSegment last = segments[segments.length - 1];
        if (fixEnds && !isOrthogonal(last)) {
            fixEndpoint(graph, edge, false);
        }
        if (getEndpointKind(edge) == KIND_FIXED && (!portsEnabled() || graph.getPorts(edge).length == 0) && scopeInfo.needsRerouting(edge, pass)) {
            prepareEdge(graph, edge);
            markEdgeChanged(edge);
        }
    }

    /**
     * Acts only when scopeInfo reports a port violation at that end. It rebuilds the edge's
     * segments and sets the changed slot of the edge's scope entry. When ports are enabled, it
     * also updates the ports tied to the end segment: index 0 at the source, the last index at the
     * target.
     */
    private void fixEndpoint(Graph graph, Edge edge, boolean atSource) {
        if (scopeInfo.violatesPortAt(edge, atSource)) {
            int from = atSource ? 0 : getSegments(edge).length - 1;
            int to = atSource ? 0 : getSegments(edge).length - 1;
            prepareEdge(graph, edge);
            markEdgeChanged(edge);
            if (portsEnabled()) {
                updatePorts(graph, edge, from, to);
            }
        }
    }

    /**
     * Same steps as fixEndpoint, but triggered by an axis-aligned end segment whose placement
     * scopeInfo rejects.
     */
    private void fixEndSegment(Graph graph, Edge edge, boolean atSource) {
        ConnectorSegment[] segments = getSegments(edge);
        ConnectorSegment segment = segments[atSource ? 0 : segments.length - 1];
        if (isOrthogonal(segment) && scopeInfo.violatesSegmentAt(edge, segment.getSegment(), atSource)) {
            int from = atSource ? 0 : getSegments(edge).length - 1;
            int to = atSource ? 0 : getSegments(edge).length - 1;
            prepareEdge(graph, edge);
            markEdgeChanged(edge);
            if (portsEnabled()) {
                updatePorts(graph, edge, from, to);
            }
        }
    }

    /**
     * Walks the marked ports. Under allowNudge, a port tied to a segment index in from..to is
     * flagged and sets changed. Every other port gets its value recomputed from its shape, the
     * edge padding and both end node bounds, and its box set to that shape; this requires the port
     * to be a LabelHolder. Each port's segment index is then recomputed against the current array.
     */
    private void updatePorts(Graph graph, Edge edge, int from, int to) {
        RoutingConfig state = getNodeState(edge);
        String token = RoutingScope.current();
        ArrayList ports = state.getMarked();
        String token2 = token;
        if (ports != null) {
            int i = 0;
            do {
                if (i >= ports.size()) {
                    return;
                }
                ChannelEntry entry = (ChannelEntry) ports.get(i);
                int segIdx = state.getIndex(i);
                update:
                {
                    if (allowNudge && segIdx >= from && segIdx <= to) {
                        state.setFlagged(i, true);
                        changed = true;
                        if (token2 != null) {
                            break update;
                        }
                    }
                    Shape2 shape = entry.getShape();
                    Object offset = entry.getPort().getStart().createTag(shape, graph.getPadding(edge), graph.getNodeBounds(edge.getSource()), graph.getNodeBounds(edge.getTarget()));
                    entry.getPort().setValue(offset);
                    ((LabelHolder) entry.getPort()).setBox(shape);
                }
                state.setIndex(i, computeIndex(entry.getShape(), getSegments(edge)));
                i++;
            } while (token2 != null);
        }
    }

    /**
     * Does nothing when there is no scope data.
     */
    private void markEdgeChanged(Edge edge) {
        Object[] entry = getScopeEntry(edge);
        if (entry != null) {
            entry[0] = true;
        }
    }

    // Returns the edges whose segments are not connected to the largest (or the fixed) segment component.
    protected final HashSet computeNudgeSet(Graph graph, ElementSet fixedEdges, ElementSet edges) {
        app.graph2.Graph segmentGraph = new app.graph2.Graph();
        String token = RoutingScope.current();
        NodeMap nodeSegments = segmentGraph.createNodeMap();
        HashSet result = null;
        String token2 = token;
        // With no fixed edges, the edges' segment graph keeps only its largest component, edges
        // outside it become routed, and the method returns null.
        if (fixedEdges.isEmpty()) {
            HashSet disconnected = buildSegmentGraph(graph, edges, segmentGraph, nodeSegments);
            removeMinorComponents(segmentGraph, nodeSegments, null, disconnected);
            if (!disconnected.isEmpty()) {
                EdgeIterator cursor = edges.edges();
                do {
                    if (!cursor.hasMore()) {
                        break;
                    }
                    Edge edge = cursor.currentEdge();
                    if (disconnected.contains(edge)) {
                        getNodeState(edge).setRouted(true);
                    }
                    cursor.advance();
                } while (token2 != null);
            }
            if (token2 != null) {
                segmentGraph.disposeNodeMap(nodeSegments);
                return result;
            }
        }
        HashSet found;
        // Otherwise the fixed edges are added first and trimmed to their largest component, and
        // the fixed edges dropped there form the returned set. Their remaining nodes anchor the
        // second trim, which keeps the first component whose first node is fixed and routes the
        // edges of the other components. With fixed edges but no edges, the result is null.
        if (!edges.isEmpty()) {
            result = buildSegmentGraph(graph, fixedEdges, segmentGraph, nodeSegments);
            removeMinorComponents(segmentGraph, nodeSegments, null, result);
            HashSet fixedNodes = new HashSet<>(new NodeList2(segmentGraph.nodeCursor()));
            HashSet disconnected = buildSegmentGraph(graph, edges, segmentGraph, nodeSegments);
            removeMinorComponents(segmentGraph, nodeSegments, fixedNodes, disconnected);
            if (!disconnected.isEmpty()) {
                EdgeIterator cursor = edges.edges();
                do {
                    if (!cursor.hasMore()) {
                        break;
                    }
                    Edge edge = cursor.currentEdge();
                    found = disconnected;
                    if (token2 == null) {
                        return found;
                    }
                    if (found.contains(edge)) {
                        getNodeState(edge).setRouted(true);
                    }
                    cursor.advance();
                } while (token2 != null);
            }
        }
        segmentGraph.disposeNodeMap(nodeSegments);
        found = result;
        return found;
    }

    /**
     * Adds one node per edge whose path can be made orthogonal: the route chain when all segments
     * are axis-aligned, otherwise a path from OrthogonalPaths when the angle check passes. Edges
     * failing both go into the returned set. Every node in segmentGraph, including nodes from an
     * earlier call, is then paired through the Sorter, and OwnerLinker joins nodes of different
     * edges. This needs segmentsByNode to be filled, because the checks read the routing segments.
     */
    private HashSet buildSegmentGraph(Graph graph, ElementSet edges, app.graph2.Graph segmentGraph, NodeMap nodeSegments) {
        HashSet disconnected = new HashSet<>();
        String token = RoutingScope.current();
        EdgeIterator cursor = edges.edges();
        String token2 = token;
        while (cursor.hasMore()) {
            Edge edge = cursor.currentEdge();
            Guard points = null;
            if (allSegmentsOrthogonal(edge)) {
                points = graph.getRouteChain(edge);
            } else if (checkOrthogonalPath(edge, true)) {
                points = OrthogonalPaths.createPath(edge, graph);
            } else {
                disconnected.add(edge);
            }
            edgeBlock:
            {
                if (points != null) {
                    Node2 node = segmentGraph.createNode();
                    ConnectorSegment[] segments = new ConnectorSegment[points.size() - 1];
                    Point previous = null;
                    int i = 0;
                    for (Point point : (Iterable<Point>) (Iterable) points) {
                        if (token2 == null) {
                            break edgeBlock;
                        }
                        if (previous != null) {
                            ConnectorSegment segment = new ConnectorSegment(edge, new LineSegment(previous, point), node);
                            segments[i++] = segment;
                        }
                        previous = point;
                        if (token2 == null) {
                            break;
                        }
                    }
                    nodeSegments.set(node, segments);
                }
                cursor.advance();
            }
            if (token2 == null) {
                break;
            }
        }
        Guard all = new Guard();
        NodeIterator nodes = segmentGraph.nodeCursor();
        while (nodes.hasMore()) {
            ConnectorSegment[] segments = (ConnectorSegment[]) nodeSegments.get(nodes.currentNode());
            if (token2 == null) {
                return disconnected;
            }
            int i = 0;
            while (true) {
                if (i < segments.length) {
                    all.add(segments[i]);
                    i++;
                    if (token2 == null) {
                        break;
                    }
                    if (token2 != null) {
                        continue;
                    }
                }
                nodes.advance();
                break;
            }
            if (token2 == null) {
                break;
            }
        }
        Sorter.sort(all, new OwnerLinker(segmentGraph));
        return disconnected;
    }

    /**
     * Keeps one connected component: the first whose first node is in keepNodes, or else the
     * largest, with ties going to the earliest. Nodes of the other components are removed from
     * segmentGraph and their edges added to disconnected, so a later snapshot or partition sees
     * only the kept part.
     */
    private void removeMinorComponents(app.graph2.Graph segmentGraph, NodeMap nodeSegments, HashSet keepNodes, HashSet disconnected) {
        String token = RoutingScope.current();
        NodeList2[] components = Connectivity.partition(segmentGraph);
        if (components.length <= 1) {
            return;
        }
        int keep = -1;
        int found;
        search:
        {
            if (keepNodes != null && !keepNodes.isEmpty()) {
                int c = 0;
                do {
                    if (c >= components.length) {
                        break;
                    }
                    found = keepNodes.contains(components[c].firstNode()) ? 1 : 0;
                    if (token == null) {
                        break search;
                    }
                    if (found != 0) {
                        keep = c;
                        if (token != null) {
                            break;
                        }
                    }
                    c++;
                } while (token != null);
            }
            found = keep;
        }
        int i;
        int size = 0;
        int size1 = 0;
        int phase;
        largest:
        {
            if (found < 0) {
                keep = 0;
                i = 1;
                do {
                    if (i >= components.length) {
                        break;
                    }
                    size = components[i].size();
                    size1 = components[keep].size();
                    if (token == null) {
                        phase = 1;
                        break largest;
                    }
                    if (size > size1) {
                        keep = i;
                    }
                    i++;
                } while (token != null);
            }
            i = 0;
            phase = 0;
        }
        while (true) {
            if (phase != 0) {
                if (size < size1) {
                    removal:
                    {
                        if (i != keep) {
                            NodeIterator cursor = components[i].nodes();
                            do {
                                if (!cursor.hasMore()) {
                                    break;
                                }
                                disconnected.add(((ConnectorSegment[]) nodeSegments.get(cursor.currentNode()))[0].getEdge());
                                segmentGraph.removeNode(cursor.currentNode());
                                cursor.advance();
                                if (token == null) {
                                    break removal;
                                }
                            } while (token != null);
                        }
                        i++;
                    }
                    if (token != null) {
                        phase = 0;
                        continue;
                    }
                }
                return;
            }
            size = i;
            size1 = components.length;
            phase = 1;
        }
    }

    /**
     * Both tests use SNAP_TOLERANCE, so a segment shorter than 0.51 on both axes counts as
     * vertical and horizontal at once.
     */
    static final boolean isVertical(LineSegment line) {
        return sameX(line.getStart(), line.getEnd());
    }

    static final boolean isHorizontal(LineSegment line) {
        return sameY(line.getStart(), line.getEnd());
    }

    static final boolean sameY(Point point, Point other) {
        return Math.abs(point.getY() - other.getY()) < SNAP_TOLERANCE;
    }

    static final boolean sameX(Point point, Point other) {
        return Math.abs(point.getX() - other.getX()) < SNAP_TOLERANCE;
    }

    static final boolean isAxisAligned(Point point, Point other) {
        return sameY(point, other) || sameX(point, other);
    }

    /**
     * Axis-aligned within SNAP_TOLERANCE; 45-degree segments do not count.
     */
    private static boolean isOrthogonal(ConnectorSegment segment) {
        return isAxisAligned(segment.getSegment().getStart(), segment.getSegment().getEnd());
    }

    /**
     * Returns true for an edge with an empty segment array.
     */
    private boolean allSegmentsOrthogonal(Edge edge) {
        ConnectorSegment[] segments = getSegments(edge);
        String token = RoutingScope.current();
        int i = 0;
        String token2 = token;
        boolean orthogonal;
        while (i < segments.length) {
            orthogonal = isOrthogonal(segments[i]);
            if (token2 == null) {
                return orthogonal;
            }
            if (!orthogonal) {
                return false;
            }
            i++;
            if (token2 == null) {
                break;
            }
        }
        orthogonal = true;
        return orthogonal;
    }

    /**
     * Picks the segment with the smallest distance to the shape. Ties keep the earlier index, an
     * empty array gives 0, and a segment crossing a side of the shape scores 0.
     */
    private static int computeIndex(Shape2 shape, ConnectorSegment[] segments) {
        int closest = 0;
        String token = RoutingScope.current();
        double best = Double.MAX_VALUE;
        int i = 0;
        String token2 = token;
        int cmp;
        while (i < segments.length) {
            double gap = distance(shape, segments[i].getSegment());
            cmp = gap < best ? -1 : gap == best ? 0 : 1;
            if (token2 == null) {
                return cmp;
            }
            if (cmp < 0) {
                best = gap;
                closest = i;
            }
            i++;
            if (token2 == null) {
                break;
            }
        }
        cmp = closest;
        return cmp;
    }

    /**
     * Minimum over the four sides of the shape, each tested with the intersection check, so
     * crossing a side returns 0 early. A segment lying wholly inside the shape still gets a
     * positive distance to the nearest side.
     */
    private static double distance(Shape2 shape, LineSegment line) {
        Point[] corners = Shape2.corners(shape);
        Point start = line.getStart();
        Point end = line.getEnd();
        double d = segmentDistance(corners[0], corners[1], start, end, true);
        if (d == 0.0) {
            return 0.0;
        }
        double min = Math.min(d, segmentDistance(corners[1], corners[2], start, end, true));
        if (min == 0.0) {
            return 0.0;
        }
        double min1 = Math.min(min, segmentDistance(corners[2], corners[3], start, end, true));
        if (min1 == 0.0) {
            return 0.0;
        }
        return Math.min(min1, segmentDistance(corners[3], corners[0], start, end, true));
    }

    /**
     * Takes the minimum of Geometry.distanceToSegment for each of the four endpoints against the
     * opposite segment, stopping at the first 0. With checkIntersection, crossing segments return
     * 0 before any distance is computed.
     */
    private static double segmentDistance(Point start, Point end, Point otherStart, Point otherEnd, boolean checkIntersection) {
        if (checkIntersection && Geometry.segmentsIntersect(start.getX(), start.getY(), end.getX(), end.getY(), otherStart.getX(), otherStart.getY(), otherEnd.getX(), otherEnd.getY())) {
            return 0.0;
        }
        double d = Geometry.distanceToSegment(start.getX(), start.getY(), otherStart.getX(), otherStart.getY(), otherEnd.getX(), otherEnd.getY());
        if (d == 0.0) {
            return 0.0;
        }
        double min = Math.min(d, Geometry.distanceToSegment(end.getX(), end.getY(), otherStart.getX(), otherStart.getY(), otherEnd.getX(), otherEnd.getY()));
        if (min == 0.0) {
            return 0.0;
        }
        double min1 = Math.min(min, Geometry.distanceToSegment(otherStart.getX(), otherStart.getY(), start.getX(), start.getY(), end.getX(), end.getY()));
        if (min1 == 0.0) {
            return 0.0;
        }
        return Math.min(min1, Geometry.distanceToSegment(otherEnd.getX(), otherEnd.getY(), start.getX(), start.getY(), end.getX(), end.getY()));
    }

    /**
     * For a full reroute, one moved segment routes the whole edge. In both cases the segment is
     * marked moved, which isFixed then reports.
     */
    final void forceMoveSegment(ConnectorSegment segment) {
        RoutingConfig state = getNodeState(segment.getEdge());
        if (!state.isPartialReroute()) {
            state.setRouted(true);
        }
        segment.markMoved();
    }

    /**
     * A segment is fixed when its edge is routed or the segment itself has been moved; fixed
     * segments are skipped by the conflict checks.
     */
    final boolean isFixed(ConnectorSegment segment) {
        return getNodeState(segment.getEdge()).isRouted() || segment.isMoved();
    }

    /**
     * Uses the length of the edge's current segment array.
     */
    final boolean isLast(ConnectorSegment segment) {
        return getSegments(segment.getEdge()).length - 1 == segment.getIndex();
    }

    final boolean isFirst(ConnectorSegment segment) {
        return segment.getIndex() == 0;
    }

    final boolean isClose(Point point, Point other) {
        return Point.distance(point, other) < SNAP_TOLERANCE;
    }

    final boolean containsSegment(Rect box, ConnectorSegment segment) {
        LineSegment line = segment.segment;
        return box.containsPointOf(line.getStart()) && box.containsPointOf(line.getEnd());
    }

    /**
     * Tests the node's center, read from its owning layout Graph, so the node must belong to a
     * layout Graph.
     */
    final boolean containsNode(Node2 node, Rect box) {
        return box.containsPointOf(((Graph) node.getGraph()).getCenter(node));
    }

    /**
     * Returns 0, 1 or 2; a self-loop counts its node twice.
     */
    final int countOutside(Edge edge, Rect box) {
        int count = 0;
        if (!containsNode(edge.getSource(), box)) {
            count++;
        }
        if (!containsNode(edge.getTarget(), box)) {
            count++;
        }
        return count;
    }

    /**
     * Angles in radians: 3 pi/4, pi/2, pi and 2 pi.
     */
    private static final double THREE_QUARTER_PI = 2.356194490192345;
    private static final double HALF_PI = 1.5707963267948966;
    private static final double PI = Math.PI;
    private static final double TWO_PI = 6.283185307179586;

    /**
     * Receives pairs from Sorter.sort in route. It decides at once for segment pairs, node boxes
     * and labels. Port pairs are only recorded in candidates and linked, for resolution later in
     * route, and the same ChannelEntry can be added several times.
     */
    private static class SegmentCollector implements Sorter.PairCallback {
        private final ArrayList candidates;
        private final ConnectorRouter2 router;

        ArrayList getCandidates() {
            return candidates;
        }

        @Override
        public void accept(Object first, Object second) {
            ConnectorSegment segment = null;
            String token = RoutingScope.current();
            ConnectorSegment otherSegment = null;
            Boundable other = null;
            String token2 = token;
            if (first instanceof ConnectorSegment) {
                segment = (ConnectorSegment) first;
                if (second instanceof ConnectorSegment) {
                    otherSegment = (ConnectorSegment) second;
                } else {
                    other = (Boundable) second;
                }
            } else if (second instanceof ConnectorSegment) {
                segment = (ConnectorSegment) second;
                other = (Boundable) first;
            }
            // Pairs where either segment is fixed, or neither is movable, are skipped. Two
            // segments of one edge matter only for self-crossing, which routes the whole edge;
            // they are never tested with segmentsConflict.
            if (segment != null && otherSegment != null) {
                if (router.isFixed(segment) || router.isFixed(otherSegment) || !segment.isMovable() && !otherSegment.isMovable()) {
                    return;
                }
                if (segment.getEdge() == otherSegment.getEdge()) {
                    RoutingConfig state = router.getNodeState(segment.getEdge());
                    if (state.getSelfCrossingWeight() > 0.0 && crossesItself(segment, otherSegment)) {
                        state.setRouted(true);
                    }
                    if (token2 != null) {
                        return;
                    }
                }
                if (!router.segmentsConflict(segment, otherSegment)) {
                    return;
                }
                // On a conflict, the other segment moves when it is movable and either this
                // segment is not movable or this edge has more segments; otherwise this segment
                // moves. With 5 segments against 3, the segment of the 3-segment edge moves.
                if (otherSegment.isMovable() && (!segment.isMovable() || router.getSegments(segment.getEdge()).length > router.getSegments(otherSegment.getEdge()).length)) {
                    router.forceMoveSegment(otherSegment);
                    if (token2 != null) {
                        return;
                    }
                }
                router.forceMoveSegment(segment);
                if (token2 != null) {
                    return;
                }
            }
            // For a segment against a non-segment item, immovable or fixed segments are skipped.
            if (segment != null && other != null) {
                if (!segment.isMovable() || router.isFixed(segment)) {
                    return;
                }
                RoutingConfig state = router.getNodeState(segment.getEdge());
                checks:
                {
                    if (other instanceof PortConstraint) {
                        PortConstraint constraint = (PortConstraint) other;
                        Edge edge = segment.getEdge();
                        nodeCheck:
                        {
                            // For group nodes, weighted means a positive group node weight. A
                            // self-loop segment hitting the inner box moves. With one end at the
                            // node, an inner-box hit moves the segment when the other end lies
                            // outside; when it lies inside, a group-contained edge moves if the
                            // segment leaves the box. With no end at the node, ends both inside
                            // keep the segment inside; ends both outside move it on a weighted
                            // inner hit or a distance-weighted outer hit. The plain node checks
                            // are then skipped.
                            if (constraint.candidate) {
                                int weighted = state.getGroupNodeWeight() > 0.0 ? 1 : 0;
                                Rect box = constraint.getInnerBox();
                                int atSource = edge.getSource() == constraint.node ? 1 : 0;
                                int atTarget = edge.getTarget() == constraint.node ? 1 : 0;
                                groupCheck:
                                {
                                    if (atSource != 0 && atTarget != 0) {
                                        if (weighted == 0 || !hitsNode(segment, constraint, false)) {
                                            break groupCheck;
                                        }
                                        router.forceMoveSegment(segment);
                                        if (token2 != null) {
                                            break groupCheck;
                                        }
                                    }
                                    if (atSource != 0 || atTarget != 0) {
                                        if (weighted == 0) {
                                            break groupCheck;
                                        }
                                        Node2 opposite = atSource != 0 ? edge.getTarget() : edge.getSource();
                                        oppositeCheck:
                                        {
                                            if (!router.containsNode(opposite, box)) {
                                                if (!hitsNode(segment, constraint, false)) {
                                                    break oppositeCheck;
                                                }
                                                router.forceMoveSegment(segment);
                                                if (token2 != null) {
                                                    break oppositeCheck;
                                                }
                                            }
                                            if (state.isContainedInGroup() && !router.containsSegment(box, segment)) {
                                                router.forceMoveSegment(segment);
                                            }
                                        }
                                        if (token2 != null) {
                                            break groupCheck;
                                        }
                                    }
                                    int outside = router.countOutside(edge, box);
                                    if (outside == 0) {
                                        if (weighted == 0 || router.containsSegment(box, segment)) {
                                            break groupCheck;
                                        }
                                        router.forceMoveSegment(segment);
                                        if (token2 != null) {
                                            break groupCheck;
                                        }
                                    }
                                    if (outside == 2 && (weighted != 0 && hitsNode(segment, constraint, false)
                                            || state.getGroupNodeDistanceWeight() > 0.0 && hitsNode(segment, constraint, true))) {
                                        router.forceMoveSegment(segment);
                                    }
                                }
                                if (token2 != null) {
                                    break nodeCheck;
                                }
                            }
                            // For ordinary nodes, a segment moves when it hits the inner box with
                            // a node crossing weight, or the outer clearance box with a distance
                            // weight.
                            if (state.getNodeCrossingWeight() > 0.0 && hitsNode(segment, constraint, false)
                                    || state.getDistanceWeight() > 0.0 && hitsNode(segment, constraint, true)) {
                                router.forceMoveSegment(segment);
                            }
                        }
                        if (token2 != null) {
                            break checks;
                        }
                    }
                    // Port pairs are only recorded, and only when the port crossing weight is
                    // positive; the segment is linked to the ChannelEntry for route to test later.
                    if (other instanceof ChannelEntry) {
                        if (!(state.getPortCrossingWeight() > 0.0)) {
                            break checks;
                        }
                        candidates.add(other);
                        ((ChannelEntry) other).link(segment);
                        if (token2 != null) {
                            break checks;
                        }
                    }
                    if (other instanceof ObstacleEntry && state.getLabelCrossingWeight() > 0.0 && hitsLabel(segment, (ObstacleEntry) other)) {
                        router.forceMoveSegment(segment);
                    }
                }
                if (token2 != null) {
                    return;
                }
            }
            // Reached only for pairs without a segment; each ChannelEntry in the pair is recorded
            // and linked to the other item, whatever it is.
            if (first instanceof ChannelEntry) {
                candidates.add(first);
                ((ChannelEntry) first).link((Boundable) second);
            }
            if (second instanceof ChannelEntry) {
                candidates.add(second);
                ((ChannelEntry) second).link((Boundable) first);
            }
        }

        /**
         * True for indices that differ by at most one, including the same segment.
         */
        private boolean areAdjacent(ConnectorSegment segment, ConnectorSegment other) {
            return Math.abs(segment.index - other.index) <= 1;
        }

        /**
         * Neighbouring segments never count. Other segments count only when their intersection
         * exists and lies 0.51 or more from all four endpoints, so paths that merely touch at a
         * bend are not treated as crossing.
         */
        private boolean crossesItself(ConnectorSegment segment, ConnectorSegment other) {
            if (areAdjacent(segment, other)) {
                return false;
            }
            LineSegment line = segment.segment;
            LineSegment otherLine = other.segment;
            Point crossing = LineSegment.intersection(line, otherLine);
            if (crossing == null) {
                return false;
            }
            return !router.isClose(crossing, line.getStart()) && !router.isClose(crossing, line.getEnd())
                    && !router.isClose(crossing, otherLine.getStart()) && !router.isClose(crossing, otherLine.getEnd());
        }

        /**
         * An end segment at its own end node is a hit only when scopeInfo rejects the segment at
         * that end and a fixed port exists there; the box tests are then skipped. Other segments
         * hit when they overlap the inner box or, with useOuterBox, the outer box. KIND_SHARED
         * edges are excused from the outer box of their own end nodes.
         */
        private boolean hitsNode(ConnectorSegment segment, PortConstraint constraint, boolean useOuterBox) {
            Edge edge = segment.getEdge();
            Node2 node = constraint.getNode();
            LineSegment line = segment.getSegment();
            if (router.isFirst(segment) && node == edge.getSource()) {
                if (!router.scopeInfo.allowsSegmentAt(edge, line, true) && router.scopeInfo.hasFixedPortAt(edge, true)) {
                    return true;
                }
                return false;
            }
            if (router.isLast(segment) && node == edge.getTarget()) {
                if (!router.scopeInfo.allowsSegmentAt(edge, line, false) && router.scopeInfo.hasFixedPortAt(edge, false)) {
                    return true;
                }
                return false;
            }
            if (line.overlapsRect(constraint.getInnerBox())) {
                return true;
            }
            if (useOuterBox && line.overlapsRect(constraint.getBox())) {
                if (router.getEndpointKind(edge) == KIND_SHARED && (node == edge.getSource() || node == edge.getTarget())) {
                    return false;
                }
                return true;
            }
            return false;
        }

        private boolean hitsLabel(ConnectorSegment segment, ObstacleEntry label) {
            return Shape2.intersectsSegment(label.getShape(), segment.getSegment(), router.tolerance);
        }

        public SegmentCollector(ConnectorRouter2 router) {
            this.router = router;
            candidates = new ArrayList<>();
        }
    }

    /**
     * Wraps one piece of an edge route as a Boundable for the Sorter. The routing constructor sets
     * movability, the index within the edge and a margin-widened box. The second constructor sets
     * an owner node, uses the plain segment bounds, and leaves movable false and index 0.
     */
    static class ConnectorSegment implements Boundable {
        final LineSegment segment;
        private final Rect bounds;
        private final Edge edge;
        private boolean movable;
        int index;
        Object owner;
        private boolean moved;

        /**
         * The margin widens each side of the box: (0,0)-(10,0) with margin 2 gives x -2, y -2,
         * width 14, height 4.
         */
        ConnectorSegment(Edge edge, LineSegment segment, boolean movable, int index, double margin) {
            this.edge = edge;
            this.movable = movable;
            this.segment = segment;
            this.index = index;
            Point start = segment.getStart();
            Point end = segment.getEnd();
            double minX = Math.min(start.x, end.x) - margin;
            double minY = Math.min(start.y, end.y) - margin;
            double maxX = Math.max(start.x, end.x) + margin;
            double maxY = Math.max(start.y, end.y) + margin;
            bounds = new Rect(minX, minY, maxX - minX, maxY - minY);
        }

        ConnectorSegment(Edge edge, LineSegment segment, Object owner) {
            this.edge = edge;
            this.segment = segment;
            this.owner = owner;
            bounds = segment.getBounds();
        }

        void markMoved() {
            moved = true;
        }

        boolean isMoved() {
            return moved;
        }

        boolean isMovable() {
            return movable;
        }

        Edge getEdge() {
            return edge;
        }

        int getIndex() {
            return index;
        }

        @Override
        public Rect getBox() {
            return bounds;
        }

        LineSegment getSegment() {
            return segment;
        }

        /**
         * Classifies by the changing axis while the other stays within SNAP_TOLERANCE, so
         * (0,0)-(10,0.3) is RIGHT. A diagonal or zero-length segment throws.
         */
        Alignment getDirection() {
            Point start = segment.getStart();
            Point end = segment.getEnd();
            if (start.getX() < end.getX() && Math.abs(start.getY() - end.getY()) < SNAP_TOLERANCE) {
                return Alignment.RIGHT;
            }
            if (start.getY() < end.getY() && Math.abs(start.getX() - end.getX()) < SNAP_TOLERANCE) {
                return Alignment.DOWN;
            }
            if (end.getX() < start.getX() && Math.abs(start.getY() - end.getY()) < SNAP_TOLERANCE) {
                return Alignment.LEFT;
            }
            if (end.getY() < start.getY() && Math.abs(start.getX() - end.getX()) < SNAP_TOLERANCE) {
                return Alignment.UP;
            }
            throw new IllegalArgumentException("Can not compute Direction of non-orthogonal segment");
        }

        /**
         * True when both segments are vertical, or both horizontal, under SNAP_TOLERANCE.
         */
        boolean isParallelTo(ConnectorSegment other) {
            if (ConnectorRouter2.isVertical(segment) && ConnectorRouter2.isVertical(other.segment)) {
                return true;
            }
            if (!ConnectorRouter2.isHorizontal(segment)) {
                return false;
            }
            if (ConnectorRouter2.isHorizontal(other.segment)) {
                return true;
            }
            return false;
        }

        /**
         * Needs owner set on both segments, which only the owner constructor does.
         */
        boolean hasDifferentOwner(ConnectorSegment other) {
            return !owner.equals(other.owner);
        }
    }

    /**
     * Holds one port of an edge: its shape, the shape's box for the Sorter, and its index in the
     * port array, which is also its slot in the state's marked list. linked collects the items
     * reported against it and is created on first use; clearLinked resets it to null, and route
     * relies on that to skip repeats.
     */
    private static class ChannelEntry implements Boundable {
        private final Edge edge;
        private final SpanProvider port;
        private final Rect bounds;
        private final Shape2 shape;
        private final int index;
        private ArrayList linked;

        ChannelEntry(Edge edge, SpanProvider port, Rect bounds, Shape2 shape, int index) {
            this.edge = edge;
            this.port = port;
            this.bounds = bounds;
            this.shape = shape;
            this.index = index;
        }

        Edge getNode() {
            return edge;
        }

        SpanProvider getPort() {
            return port;
        }

        Shape2 getShape() {
            return shape;
        }

        int getIndex() {
            return index;
        }

        void link(Boundable other) {
            if (linked == null) {
                linked = new ArrayList<>();
            }
            linked.add(other);
        }

        void clearLinked() {
            linked = null;
        }

        ArrayList getLinked() {
            return linked;
        }

        @Override
        public Rect getBox() {
            return bounds;
        }
    }

    /**
     * Label obstacle: the Sorter sees its box, while hitsLabel tests the exact shape.
     */
    private static class ObstacleEntry implements Boundable {
        private final Shape2 shape;
        private final Rect bounds;

        ObstacleEntry(Shape2 shape) {
            this.shape = shape;
            bounds = shape.getBox();
        }

        @Override
        public Rect getBox() {
            return bounds;
        }

        public Shape2 getShape() {
            return shape;
        }
    }

    /**
     * Node box pair: getBox returns the clearance-widened outer box, and getInnerBox the box
     * widened by insets only. candidate marks group nodes.
     */
    private static class PortConstraint implements Boundable {
        final Node2 node;
        private final Rect innerBox;
        private final Rect outerBox;
        final boolean candidate;

        /**
         * Takes the outer box before the inner one, matching the call in route.
         */
        PortConstraint(Node2 node, Rect outerBox, Rect innerBox, boolean candidate) {
            this.node = node;
            this.innerBox = innerBox;
            this.outerBox = outerBox;
            this.candidate = candidate;
        }

        public Rect getInnerBox() {
            return innerBox;
        }

        @Override
        public Rect getBox() {
            return outerBox;
        }

        public Node2 getNode() {
            return node;
        }
    }

    /**
     * Joins the owner nodes of every reported pair with different owners. Repeated pairs add
     * parallel edges, which leave connectivity unchanged.
     */
    private static class OwnerLinker implements Sorter.PairCallback {
        private final app.graph2.Graph graph;

        OwnerLinker(app.graph2.Graph graph) {
            this.graph = graph;
        }

        @Override
        public void accept(Object first, Object second) {
            ConnectorSegment segment = (ConnectorSegment) first;
            ConnectorSegment other = (ConnectorSegment) second;
            if (segment.hasDifferentOwner(other)) {
                graph.createEdge((Node2) segment.owner, (Node2) other.owner);
            }
        }
    }

    /**
     * One end of an edge; atSource is true for the source end.
     */
    private static class EndpointRef {
        final Edge edge;
        final boolean atSource;

        EndpointRef(Edge edge, boolean atSource) {
            this.edge = edge;
            this.atSource = atSource;
        }
    }

    /**
     * Uses second only when first has no value for the key.
     */
    private static final class FallbackReader extends DefaultReader {
        private final Reader first;
        private final Reader second;

        public FallbackReader(Reader first, Reader second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public Object read(Object key) {
            Object value = first.read(key);
            return value == null ? second.read(key) : value;
        }
    }

    /**
     * Joins the owner nodes when both end segments share an orientation; perpendicular pairs stay
     * apart.
     */
    private static final class AxisLinker implements Sorter.PairCallback {
        private final app.graph2.Graph graph;

        public AxisLinker(app.graph2.Graph graph) {
            this.graph = graph;
        }

        @Override
        public final void accept(Object first, Object second) {
            ConnectorSegment segment = (ConnectorSegment) first;
            ConnectorSegment other = (ConnectorSegment) second;
            if (segment.isParallelTo(other)) {
                graph.createEdge((Node2) segment.owner, (Node2) other.owner);
            }
        }
    }
}
