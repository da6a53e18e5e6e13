package A.A.A.C.L.penalty;

import app.bus.routing.RoutingScope;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;
import app.layout.Alignment;
import app.layout.Attribute;
import app.layout.ChainLink;
import app.layout.CollisionIndex;
import app.layout.FilterMode;
import app.layout.Graph;
import app.layout.Layouter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The path-search edge router: routes the edges in its scope through the cells of a routing grid
 * built around the nodes, at the cost of their length, of running through other nodes and of
 * their bends, and puts their routes on the graph. Its settings apply to every edge; the per-edge ones come from the
 * {@link NodeState} registered for an edge under {@link #EDGE_LAYOUT_KEY}, or from the default
 * descriptor ({@link #getEdgeLayoutDescriptor()}).
 */
public class Settings extends ChainLink {

    /** The {@link NodeState} of each edge, where it differs from the default descriptor. */
    public static final Key<NodeState> EDGE_LAYOUT_KEY =
        new Key<>(NodeState.class, Settings.class, "EdgeRouter", "EdgeLayoutDescriptorDpKey");

    /** The weight of each edge: heavier edges are routed first. */
    public static final Key<Double> WEIGHT_KEY =
        new Key<>(Double.class, Settings.class, "EdgeRouter", "EdgeWeightDpKey");

    /** The bus each edge belongs to, for the edges that are routed as buses. */
    public static final Key<Object> BUS_DESCRIPTOR_KEY =
        new Key<>(Object.class, Settings.class, "EdgeRouter", "BusDescriptorDpKey");

    /** Whether the labels of each edge take part in the label partition. */
    public static final Key<Boolean> LABEL_PARTITION_KEY =
        new Key<>(Boolean.class, Settings.class, "EdgeRouter", "LabelPartitionDpKey");

    /** The routing information the router registers for each edge during a run. */
    public static final Key<Object> REGISTERED_EDGE_INFO_KEY =
        new Key<>(Object.class, Settings.class, "EdgeRouter", "RegisteredEdgeInfoDpKey");

    /** The port group of each edge's source end: ends of one group share their port. */
    public static final Key<Object> SOURCE_PORT_GROUP_KEY =
        new Key<>(Object.class, Settings.class, "EdgeRouter", "SourcePortGroupIdDpKey");

    /** The port group of each edge's target end: ends of one group share their port. */
    public static final Key<Object> TARGET_PORT_GROUP_KEY =
        new Key<>(Object.class, Settings.class, "EdgeRouter", "TargetPortGroupIdDpKey");

    /**
     * The length that one unit of bend penalty costs in the search.
     */
    static final double BEND_LENGTH = 10.0;

    private NodeState edgeLayoutDescriptor;
    private RoutingScope scope = RoutingScope.ROUTE_ALL_EDGES;
    private Object affectedEdgesKey = FilterMode.affectedEdgesKey;
    private Object affectedNodesKey = FilterMode.affectedNodesKey;
    private double minNodeEdgeDistance = 3.0;
    private long maximumDuration = Long.MAX_VALUE;
    private long startTime;
    private Grid grid;
    private boolean rerouteAffected;
    private boolean simplifyPolylines = true;
    private boolean removeNonAxisEdges;
    private boolean avoidOverlaps = true;
    private boolean incremental;
    private boolean labelMode;
    private boolean labelPartition;
    private boolean enabled;
    private boolean checkContainment = true;
    private Comparator<Object> edgeComparator;
    private Reader routeProvider;
    /**
     * The as-needed router of the running layout.
     */
    private GridRouteFilter asNeeded;
    private Engine engine;
    private LineLayout routingState;
    /**
     * Whether the label specs of split edges (under the edge label layout key) are handed on to
     * their pieces; set by the labeling postprocessor.
     */
    boolean applyLabelRouting;
    /** The coarse search of the running layout. */
    private PathSolver solver;
    /** The cost stages and the grouping of the running layout, for {@link #route(EdgePathRequest)}. */
    private List<SearchStage> runStages;
    private CollisionIndex runGroups;
    /** The ways found in the running layout, by edge, that the searches' stages read. */
    private PathCache runWays;
    /** The edges of the running layout whose routes the segment distribution may move. */
    private List<Edge> runSpread;
    /** Whether the coarse search runs before each search; see {@link #setActive(boolean)}. */
    private boolean active = true;

    public Settings(@Nullable Layouter core) {
        super(core);
        this.edgeLayoutDescriptor = new NodeState();
    }

    /**
     * The descriptor of the edges that have none of their own under {@link #EDGE_LAYOUT_KEY}.
     */
    @Nonnull
    public NodeState getEdgeLayoutDescriptor() {
        return edgeLayoutDescriptor;
    }

    /**
     * The descriptor that applies to the edge: the one registered for it under
     * {@link #EDGE_LAYOUT_KEY} during the running layout, else the default one.
     */
    @Nonnull
    public NodeState lookupLayout(@Nonnull Edge edge) {
        // The engine is set only during a layout run, so outside one every edge gets the default
        // descriptor.
        NodeState state = engine != null ? engine.getPort(edge) : null;
        return state != null ? state : getEdgeLayoutDescriptor();
    }

    /** The scope of the edges to route. */
    @Nonnull
    public RoutingScope getRearrange() {
        return scope;
    }

    /** Same as {@link #setRoutingScope(RoutingScope)}. */
    public void setRearrange(@Nonnull RoutingScope scope) {
        setRoutingScope(scope);
    }

    public void setRoutingScope(@Nonnull RoutingScope scope) {
        this.scope = scope;
    }

    /**
     * The key of the data that marks the edges to route when the scope is
     * {@link RoutingScope#ROUTE_AFFECTED_EDGES}.
     */
    @Nonnull
    public Object getNodeDataKey() {
        return affectedEdgesKey;
    }

    public void setNodeDataKey(@Nonnull Object key) {
        // @Nonnull is not checked at run time, hence the explicit test.
        if (key == null) {
            throw new IllegalArgumentException("null");
        }
        this.affectedEdgesKey = key;
    }

    /**
     * The key of the data that marks the nodes whose edges are routed when the scope is
     * {@link RoutingScope#ROUTE_EDGES_AT_AFFECTED_NODES}.
     */
    @Nonnull
    public Object getEdgeDataKey() {
        return affectedNodesKey;
    }

    public void setEdgeDataKey(@Nonnull Object key) {
        if (key == null) {
            throw new IllegalArgumentException("null");
        }
        this.affectedNodesKey = key;
    }

    public double getMinNodeEdgeDistance() {
        return minNodeEdgeDistance;
    }

    public void setMinNodeEdgeDistance(double distance) {
        if (distance < 0.0) {
            throw new IllegalArgumentException("The distance must not be less than 0!");
        }
        this.minNodeEdgeDistance = distance;
    }

    /**
     * The time in milliseconds a run may take.
     */
    public long getMaximumDuration() {
        return maximumDuration;
    }

    public void setMaximumDuration(long duration) {
        if (duration < 0L) {
            throw new IllegalArgumentException("The duration must not be less than 0!");
        }
        this.maximumDuration = duration;
    }

    public long getTimeLimit() {
        return maximumDuration;
    }

    /**
     * The time left of the running layout's maximum duration, 0 once it has run out.
     */
    public long getRemainingTime() {
        // Example: a 5000 ms limit with 7000 ms elapsed gives -2000, clamped to 0. With the
        // default Long.MAX_VALUE and a non-negative elapsed time, the subtraction cannot overflow.
        long elapsed = System.currentTimeMillis() - startTime;
        return Math.max(0L, maximumDuration - elapsed);
    }

    /**
     * Whether the router's time is up.
     */
    boolean isDone() {
        return getRemainingTime() <= 0L;
    }

    /**
     * The grid the segments are placed on, null for none.
     */
    @Nullable
    public Grid getLabelCalculator() {
        return grid;
    }

    public void setLabelCalculator(@Nullable Grid grid) {
        this.grid = grid;
    }

    public boolean isRerouteAffected() {
        return rerouteAffected;
    }

    public void setRerouteAffected(boolean rerouteAffected) {
        this.rerouteAffected = rerouteAffected;
    }

    public boolean isSimplifyPolylines() {
        return simplifyPolylines;
    }

    public void setSimplifyPolylines(boolean simplifyPolylines) {
        this.simplifyPolylines = simplifyPolylines;
    }

    public boolean isRemoveNonAxisEdges() {
        return removeNonAxisEdges;
    }

    public void setRemoveNonAxisEdges(boolean removeNonAxisEdges) {
        this.removeNonAxisEdges = removeNonAxisEdges;
    }

    public boolean isAvoidOverlaps() {
        return avoidOverlaps;
    }

    public void setAvoidOverlaps(boolean avoidOverlaps) {
        this.avoidOverlaps = avoidOverlaps;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    /**
     * Whether the labels of the nodes are obstacles that the paths avoid, each weighted by the
     * graph data under {@link #WEIGHT_KEY}.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Whether a node label that lies wholly inside its node is left out of the obstacles.
     */
    public boolean checkContainment() {
        return checkContainment;
    }

    public void setCheckContainment(boolean checkContainment) {
        this.checkContainment = checkContainment;
    }

    /**
     * Whether the labels of the edges not routed yet are obstacles that the paths avoid.
     */
    public boolean isLabelMode() {
        return labelMode;
    }

    public void setLabelMode(boolean labelMode) {
        this.labelMode = labelMode;
    }

    /**
     * Whether the edge labels take part in the label partition: the labels of the edges not routed
     * yet are obstacles, each weighted by the graph data under {@link #LABEL_PARTITION_KEY}.
     */
    public boolean isLabelPartition() {
        return labelPartition;
    }

    public void setLabelPartition(boolean labelPartition) {
        this.labelPartition = labelPartition;
    }

    /**
     * The order in which the edges are routed; null for the default {@link NodeOrderComparator}
     * (shorter edges first, then the edges whose ends offer fewer free port candidates).
     */
    @Nullable
    public Comparator<Object> getEdgeComparator() {
        return edgeComparator;
    }

    public void setEdgeComparator(@Nullable Comparator<Object> comparator) {
        this.edgeComparator = comparator;
    }

    /**
     * The reader of the route view ({@link RoutingSettingsView}) of each edge.
     */
    public void setRouteProvider(@Nullable Reader provider) {
        this.routeProvider = provider;
    }

    /**
     * The route view of the edge (a {@link RoutingSettingsView}: which of its segments are
     * selected), null when there is none.
     */
    @Nullable
    public RoutingSettingsView getRoute(@Nonnull Edge edge) {
        // A route provider that has been set takes precedence; the as-needed router's views exist
        // only during a layout run.
        if (routeProvider != null) {
            return (RoutingSettingsView) routeProvider.read(edge);
        }
        return asNeeded != null ? (RoutingSettingsView) asNeeded.getNodeState(edge) : null;
    }

    /**
     * Whether the edge keeps its route in a run on the graph: it lies outside the router's scope.
     */
    boolean isPinned(@Nonnull Edge edge, @Nonnull Graph graph) {
        // The scope filter is built anew on each call, from the graph's current data under the two
        // keys.
        return !new RouterScopeFilter((byte) scope.getValue(), graph.getDataProvider(affectedNodesKey),
            graph.getDataProvider(affectedEdgesKey)).readBoolean(edge);
    }

    /**
     * The per-edge data of the running layout.
     */
    @Nullable
    Engine getEngine() {
        return engine;
    }

    /** Routes the edges of the scope in the graph (runs {@link #layout(Graph)}). */
    void setActiveContext(@Nonnull Graph graph) {
        layout(graph);
    }

    void setActiveContext(@Nullable Engine engine) {
        this.engine = engine;
    }

    /**
     * The grid state that the routing runs on, made by {@link #createState(RouteListenerHub)} on
     * first use.
     */
    public LineLayout getRoutingState() {
        // Made once and kept across runs; layout ends each run by calling finishLayout on it.
        if (routingState == null) {
            routingState = createState(new SpatialIndex());
        }
        return routingState;
    }

    /**
     * The obstacles of the grid state.
     */
    @Nonnull
    public ObstacleRegistry getObstacleRegistry() {
        return new ObstacleRegistry(getRoutingState());
    }

    /**
     * Makes the grid state over the given obstacle index, with the extensions that put the node
     * obstacles into it and, where {@link #isEnabled()} or the label modes ask for them, the label
     * obstacles.
     */
    protected LineLayout createState(@Nonnull RouteListenerHub index) {
        LineLayout state = new LineLayout(index);
        state.onAdded(new NodeBoxInitializer());
        state.onAdded(new ObstacleRouter());
        state.onAdded(new EdgeLabelProcessor());
        state.onAdded(new EdgeLabelPartitionLayer());
        state.onAdded(new EdgeLabelPlacer());
        return state;
    }

    /**
     * Routes the edges of the scope: runs the core layouter first, then sets the per-edge data and
     * the grid state up for the run, routes, and puts both away again.
     */
    @Override
    public void layout(@Nonnull Graph graph) {
        // The core layouter runs before startTime is taken, so its time does not count against the
        // maximum duration.
        propagate(graph);
        startTime = System.currentTimeMillis();
        EdgeMap affected = graph.createEdgeMap();
        Reader inScope = new RouterScopeFilter((byte) scope.getValue(),
            graph.getDataProvider(affectedNodesKey), graph.getDataProvider(affectedEdgesKey));
        for (EdgeIterator it = graph.edgeIterator(); it.hasMore(); it.advance()) {
            Edge edge = it.currentEdge();
            if (inScope.readBoolean(edge)) {
                affected.setBool(edge, true);
            }
        }
        // where an edge of the scope asks to be routed only as needed, the as-needed router keeps
        // the scope's edges whose routes need no change, and its views tell of moved segments
        asNeeded = new GridRouteFilter(this);
        Reader needed = asNeeded.route(graph, this, affected);
        // Where the as-needed router answers, its reading replaces the scope's marks for every
        // edge of the graph, not only the edges of the scope.
        if (needed != null) {
            for (EdgeIterator it = graph.edgeIterator(); it.hasMore(); it.advance()) {
                affected.setBool(it.currentEdge(), needed.readBoolean(it.currentEdge()));
            }
        }
        CollisionIndex index = new CollisionIndex(graph);
        SearchContext context = new SearchContext(graph, index, this);
        context.setStartTime(startTime);
        Engine runEngine = new Engine(graph, getEdgeLayoutDescriptor(), affected,
            getEdgeLayoutDescriptor().getRoutingStyle() == RoutingStyle.OCTILINEAR);
        setActiveContext(runEngine);
        LineLayout state = getRoutingState();
        EdgeMap labelSpecs = graph.createEdgeMap();
        NodeGroup busMembers = new NodeGroup(graph);
        // The finally block disposes of everything made up to here, even when the routing throws.
        try {
            // edges with moved segments are split into pieces: the moved ones are routed, the
            // others keep their points; the pieces are joined back after the routing
            ArrayList splits = FixedSegmentSplitter.buildSegments(graph, this, runEngine, labelSpecs);
            // Split edges leave the set so they are not routed whole. This also keeps them out of
            // the self-crossing removal at the end.
            for (Object split : splits) {
                affected.setBool(((FixedSegmentSplitter.SplitEdge) split).edge, false);
            }
            // each bus gets its backbone and the split edges from its members' ends to its bus
            // nodes; the members stay aside until their routes are joined from the split edges
            List<Object> buses = BusEdgeRouter.filterBusEdges(graph, runEngine);
            for (Object bus : buses) {
                BusEdgeRouter.layoutBusEdges(graph, runEngine, this, (CacheItem) bus, BusEdgeRouter.defaultWidth);
                busMembers.removeEdgeList(((CacheItem) bus).getMembers());
            }
            // the edges that share an edge group key at a node are led through one connecting
            // node (placed once the grid is built), the ends of a port group share a candidate;
            // the connecting nodes go again after the routing
            EdgeMap groupEnds = EdgePortRouter.buildRoutes(graph, this, runEngine);
            ArrayList groups = SegmentNudger.findParallelRoutes(graph, runEngine, groupEnds);
            SegmentNudger.spreadGroups(graph, this, runEngine, groupEnds,
                SegmentNudger.groupByNode(graph, runEngine), groups);
            state.runLayout(context);
            // the searches are ready from here on, also for the searches run before the routing
            // (LabelPlacer's)
            solver = new PathSolver(context);
            runWays = new PathCache(context);
            List<SearchStage> stages = createStages();
            runStages = stages;
            runGroups = index;
            for (SearchStage stage : stages) {
                stage.setContext(context);
            }
            SegmentNudger.routeAll(graph, index, this, runEngine, groupEnds, groups);
            // as a stage it frees the moved ends at the connecting nodes it made
            SegmentNudger nudger = new SegmentNudger();
            nudger.setContext(context);
            // The nudger is added after routeAll and only to the main stages. The bus stages made
            // below come from createStages and do not include it.
            stages.add(nudger);
            List<Edge> edges = new ArrayList<>();
            for (EdgeIterator it = graph.edgeIterator(); it.hasMore(); it.advance()) {
                if (affected.getBool(it.currentEdge())) {
                    edges.add(it.currentEdge());
                }
            }
            edges.sort(edgeComparator != null ? edgeComparator : new NodeOrderComparator(graph, context));
            IntermediatePointPenalty.addIntermediatePoints(graph, runEngine, this);
            EdgePortRouter.applyRoutes(graph, index, this, runEngine, groupEnds, true);
            // a bus's split edges are searched with the bus router among the stages, from any of
            // its bus nodes
            for (Object bus : buses) {
                Node2 busNode = ((SearchEntry) ((CacheItem) bus).getGroups().get(0)).getEdge();
                runEngine.setCallback((CacheItem) bus);
                List<SearchStage> busStages = createStages();
                busStages.add(new BusEdgeRouter());
                for (SearchStage stage : busStages) {
                    stage.setContext(context);
                }
                // Only the edges leaving the bus node taken from the bus's first group are routed
                // with the bus stages. They are removed from the main list, which is why the loop
                // runs over a copy.
                for (Edge edge : new ArrayList<>(edges)) {
                    if (edge.getSource() == busNode) {
                        edges.remove(edge);
                        routeEdge(graph, edge, state, lookupLayout(edge), runEngine, busStages, index);
                    }
                }
                for (SearchStage stage : busStages) {
                    stage.reset();
                }
                // The callback is cleared after each bus, so the main routing runs without one.
                runEngine.setCallback(null);
            }
            // Every edge of the scope is routed; once the time is up the searches take their
            // shortcuts (the coarse search stops at once).
            runSpread = new ArrayList<>();
            for (Edge edge : edges) {
                routeEdge(graph, edge, state, lookupLayout(edge), runEngine, stages, index);
            }
            // Spreading waits until every edge has its route, since it moves segments of the final
            // routes of all listed edges.
            distributeSegments(context, state, runSpread);
            for (SearchStage stage : stages) {
                stage.reset();
            }
            for (Object bus : buses) {
                BusEdgeRouter.routeAll(graph, (CacheItem) bus, runEngine);
            }
            SegmentNudger.mergeSegments(graph, runEngine);
            FixedSegmentSplitter.shiftNodesBack(runEngine, splits);
            FixedSegmentSplitter.commitRoutes(graph, runEngine, splits);
            removeSelfCrossings(graph, runEngine, affected);
        } finally {
            asNeeded.dispose(graph);
            asNeeded = null;
            busMembers.flushPending();
            graph.disposeEdgeMap(labelSpecs);
            // Once the run ends, clearing these makes route(EdgePathRequest) return null.
            solver = null;
            runStages = null;
            runWays = null;
            runSpread = null;
            state.finishLayout();
            // The cast picks the Engine overload; a plain null would be ambiguous with
            // setActiveContext(Graph). With the engine unset, lookupLayout falls back to the
            // default descriptor.
            setActiveContext((Engine) null);
            index.dispose();
            graph.disposeEdgeMap(affected);
        }
    }

    /**
     * Runs the self-crossing removal over the routed edges; the edges outside the scope keep their
     * routes.
     */
    private static void removeSelfCrossings(@Nonnull Graph graph, @Nonnull Engine engine,
                                            @Nonnull final EdgeMap routed) {
        Reader previous = graph.getDataProvider(SelfCrossingRemovalStage.IGNORED_EDGES_KEY);
        // The ignored-edges provider is swapped for one that ignores every edge not marked as
        // routed. The previous provider is put back even when the stage throws.
        graph.addDataProvider(SelfCrossingRemovalStage.IGNORED_EDGES_KEY, new DefaultReader() {
            @Override
            public boolean readBoolean(Object edge) {
                return !routed.getBool(edge);
            }
        });
        try {
            new SelfCrossingRemovalStage(engine).layout(graph);
        } finally {
            graph.removeDataProvider(SelfCrossingRemovalStage.IGNORED_EDGES_KEY);
            if (previous != null) {
                graph.addDataProvider(SelfCrossingRemovalStage.IGNORED_EDGES_KEY, previous);
            }
        }
    }

    /**
     * Searches the cheapest way of the edge through the grid's cells, from a cell of its source
     * node to a cell of its target node, and gives the edge that route. A step into a neighbour
     * cell costs the distance between the cells' centers, times the crossing penalty where the
     * cell lies in another node's obstacle area (entering a node is the stages' charge); a change
     * of direction costs the bend penalty times {@link #BEND_LENGTH}. The route runs through the
     * centers of the cells outside the two end nodes and leaves (and enters) the end nodes
     * straight. An edge with waypoints is routed leg by leg, from one waypoint to the next. An
     * edge that finds no way keeps its route.
     */
    private void routeEdge(@Nonnull Graph graph, @Nonnull Edge edge, @Nonnull LineLayout state,
                           @Nonnull NodeState descriptor, @Nonnull Engine runEngine,
                           @Nonnull List<SearchStage> stages, @Nonnull CollisionIndex groups) {
        Node2 source = edge.getSource();
        Node2 target = edge.getTarget();
        // Self-loops are left untouched: they get no new route, no visit mark and no spreading.
        if (source == target) {
            return;
        }
        // The edge's request has one part, or one a leg between its waypoints; the legs' routes
        // meet at the waypoints.
        EdgePathRequest request = runEngine.getRequest(edge, state);
        List<Object> legs = request.getSubRequests();
        Guard route = new Guard();
        List<SearchState> found = new ArrayList<>();
        for (Object leg : legs) {
            SearchState search = (SearchState) leg;
            Rect startBox = search.getStart().getBounds();
            Rect goalBox = search.getGoal().getBounds();
            Expansion last = searchLeg(search, state, source, target, descriptor, stages, groups);
            // A leg without a way leaves the edge's old route in place, although the earlier legs'
            // results have already been stored and passed to the stages.
            if (last == null) {
                return;
            }
            List<Object> way = wayTo(last);
            search.setResult(new Bucket(way, last.getCost()));
            runWays.putDirect(edge, search.getResult());
            // Every stage sees the visit before any stage sees the leave.
            for (SearchStage stage : stages) {
                stage.onVisit(search);
            }
            for (SearchStage stage : stages) {
                stage.onLeave(search);
            }
            // a stage may have moved the edge's source to where the way starts (a bus node)
            if (edge.getSource() != source) {
                startBox = graph.getBounds(edge.getSource());
            }
            Guard points = routeThrough(last, startBox, goalBox);
            placeEnd(points, way, startBox, search.getTracker(), true);
            placeEnd(points, way, goalBox, search.getTracker(), false);
            // Example: a route ending at (10, 20) and a leg starting at (30, 40) get the corner
            // (10, 40) between them.
            if (!route.isEmpty() && !points.get(0).equals(route.get(route.size() - 1))) {
                // legs that meet in a box (a port node's leg and the node's) join by a corner there
                Point end = (Point) route.get(route.size() - 1);
                Point first = (Point) points.get(0);
                if (end.getX() != first.getX() && end.getY() != first.getY()) {
                    route.add(new Point(end.getX(), first.getY()));
                }
                route.add(first);
            }
            // Once the route has points, the leg's first point is skipped, since it equals the
            // route's last point or was just added.
            for (int i = route.isEmpty() ? 0 : 1; i < points.size(); i++) {
                route.add(points.get(i));
            }
            found.add(search);
        }
        // an end that EdgeLabelPlacer fixed at its one fitting candidate starts (or ends) there
        PathNode fixedStart = request.getStart().getPayload() instanceof Marker ? request.getStart() : null;
        PathNode fixedGoal = request.getGoal().getPayload() instanceof Marker ? request.getGoal() : null;
        if (fixedStart != null || fixedGoal != null) {
            pinEnds(route, fixedStart, fixedGoal);
        }
        graph.setRoute(edge, route);
        getEngine().markVisited(edge);
        // a route whose ends are free (no candidates, fixed ends or groups) may be spread apart
        // from the routes beside it
        ClosedSet tracker = found.get(0).getTracker();
        // These tests read the route just set; the last one asks that the route have no repeated
        // consecutive points.
        if (runSpread != null && legs.size() == 1 && fixedStart == null && fixedGoal == null
            && tracker.getFiltered(true).isEmpty() && tracker.getFiltered(false).isEmpty()
            && edge.getSource() == source && runEngine.getLine(edge) == null
            && runEngine.getValue(edge, false) == null && removeDuplicatePoints(edge, graph).size() == route.size()) {
            runSpread.add(edge);
        }
        // the cells keep the found way's links, for the crossing counts of the later searches
        for (SearchState search : found) {
            // This runs only after every leg found a way and the route is set.
            search.expandEdges(graph);
        }
    }

    /**
     * The segment distribution: the segments of the given routes that run beside each other (a
     * channel, {@link Container2}: one direction, overlapping along it and in the room across
     * that the obstacles leave them) are ordered ({@link OrderingContext}) and placed the edge
     * distance apart in that room; the routes run at the new places.
     */
    private void distributeSegments(@Nonnull SearchContext context, @Nonnull LineLayout state,
                                    @Nonnull List<Edge> edges) {
        PathCache slots = new PathCache(context);
        List<Slot> routes = new ArrayList<>();
        List<List<LaneBundle>> channels = new ArrayList<>();
        Map<LaneBundle, Double> at = new HashMap<>();
        for (Edge edge : edges) {
            Slot slot = new Slot(edge, context);
            slots.register(edge, slot);
            routes.add(slot);
            // Every segment first gets its room from its own extent. The second pass reads both
            // neighbours' intervals, the next segment's included, before that segment has been
            // visited again.
            for (int i = 0; i < slot.getLevelCount(); i++) {
                slot.getBundle(i).setStartPoint(roomOf(state, slot, i, slot.getBundle(i).getBounds()));
            }
        }
        for (Slot slot : routes) {
            for (int i = 0; i < slot.getLevelCount(); i++) {
                // the segment reaches as far along as its neighbours may be placed
                LaneBundle segment = slot.getBundle(i);
                Interval along = segment.getBounds();
                if (i > 0) {
                    along = Interval.union(along, slot.getBundle(i - 1).getInterval());
                }
                if (i + 1 < slot.getLevelCount()) {
                    along = Interval.union(along, slot.getBundle(i + 1).getInterval());
                }
                segment.forced = false;
                segment.setStartPoint(roomOf(state, slot, i, along));
                segment.setLength(lookupLayout(slot.getEdge()).getShiftPenalty());
                LineSegment line = slot.getSegments()[i];
                at.put(segment, line.isHorizontal() ? line.getStart().getY() : line.getStart().getX());
                // the segment joins every channel that it shares room with and has a segment
                // closer than the edge distance in (segments already apart keep their places)
                List<LaneBundle> joined = new ArrayList<>();
                joined.add(segment);
                // Channels are walked from the end down because remove(c) shifts the later
                // indices. The break leaves a channel once it is merged, but the scan goes on, so
                // one segment can pull several channels into one.
                for (int c = channels.size() - 1; c >= 0; c--) {
                    for (LaneBundle other : channels.get(c)) {
                        if (other.isHorizontal() == segment.isHorizontal()
                            && other.getInterval().overlapsWithin(segment.getInterval(), 1e-6)
                            && other.getBounds().overlapsWithin(segment.getBounds(), 1e-6)
                            && Math.abs(at.get(other) - at.get(segment)) < Math.max(other.length(), segment.length())) {
                            joined.addAll(channels.remove(c));
                            break;
                        }
                    }
                }
                channels.add(joined);
            }
        }
        OrderingContext ordering = new OrderingContext(slots, getLabelCalculator());
        Map<LaneBundle, Double> places = new HashMap<>();
        for (List<LaneBundle> members : channels) {
            // segments the ordering can't tell apart keep their edges' order all along their common
            // way: an edge's segment lies left (seen along it) of the later edges' ones
            members.sort(Comparator.comparingInt((LaneBundle segment) -> edges.indexOf(segment.owner()))
                .thenComparingInt(LaneBundle::getIndex).reversed());
            Deque<LaneBundle> order = new ArrayDeque<>();
            double low = Double.MAX_VALUE;
            double high = -Double.MAX_VALUE;
            double spread = 0.0;
            for (LaneBundle segment : members) {
                if (segment.getDirection() == Alignment.RIGHT || segment.getDirection() == Alignment.UP) {
                    order.addFirst(segment);
                } else {
                    order.addLast(segment);
                }
                low = Math.min(low, at.get(segment));
                high = Math.max(high, at.get(segment));
                spread += segment.length();
            }
            // the channel is spread round where its segments lie, not across all their room
            for (LaneBundle segment : order) {
                // The window is the segments' span widened on both sides by the sum of their
                // lengths. Segments at 100 and 104 with lengths 10 each give [80, 124], which is
                // then cut down to each segment's own room.
                segment.setStartPoint(Interval.intersect(segment.getInterval(), new Interval(low - spread, high + spread)));
            }
            members = new ArrayList<>(order);
            Container2 channel = new Container2(members);
            // An ignored channel gets no places, so the points of its segments keep their
            // coordinates.
            if (!channel.isIgnored()) {
                ordering.orderLanes(channel);
                for (LaneBundle segment : members) {
                    places.put(segment, channel.getPosition(segment));
                }
            }
        }
        // each point takes the places of the segments it joins (x of a vertical one, y of a
        // horizontal one)
        for (Slot slot : routes) {
            LineSegment[] lines = slot.getSegments();
            Guard points = new Guard();
            for (int i = 0; i <= lines.length; i++) {
                // There is one more point than segments; the last one is the end of the last
                // segment.
                Point p = i < lines.length ? lines[i].getStart() : lines[i - 1].getEnd();
                double x = p.getX();
                double y = p.getY();
                // A point joins the segment before it and the one after it, and where both have a
                // place on the same axis, the later segment's wins. Example: a horizontal segment
                // placed at y 50 followed by a vertical one placed at x 30 moves their shared
                // point to (30, 50).
                for (int j = Math.max(0, i - 1); j <= i && j < lines.length; j++) {
                    Double place = places.get(slot.getBundle(j));
                    if (place != null && lines[j].isHorizontal()) {
                        y = place;
                    } else if (place != null) {
                        x = place;
                    }
                }
                points.add(new Point(x, y));
            }
            // Every listed edge gets its route set again, whether or not any of its segments
            // moved.
            context.getGraph().setRoute(slot.getEdge(), points);
        }
    }

    /**
     * The room across the segment of the route (reaching along as given) that the obstacles of
     * the grid leave it (a node's obstacle area, ObstacleRouter's, lies the node-edge distance
     * round it); the first and last segment stay in their end node's box, that distance off its
     * corners.
     */
    private Interval roomOf(@Nonnull LineLayout state, @Nonnull Slot slot, int index, @Nonnull Interval along) {
        LineSegment line = slot.getSegments()[index];
        boolean first = index == 0;
        boolean last = index == slot.getLevelCount() - 1;
        boolean horizontal = line.isHorizontal();
        double at = horizontal ? line.getStart().getY() : line.getStart().getX();
        Rect bounds = state.getBounds();
        double low = horizontal ? bounds.getMinY() : bounds.getMinX();
        double high = horizontal ? bounds.getMaxY() : bounds.getMaxX();
        for (Object item : state.getWrappers()) {
            Object node = ((PathNode) item).getNode();
            Rect box = ((PathNode) item).getBounds();
            Interval across = horizontal ? new Interval(box.getMinY(), box.getMaxY())
                : new Interval(box.getMinX(), box.getMaxX());
            // For a one-segment route both conditions hold, so that segment is kept inside both
            // end boxes.
            if (first && node == slot.source() || last && node == slot.target()) {
                low = Math.max(low, across.getMin() + minNodeEdgeDistance);
                high = Math.min(high, across.getMax() - minNodeEdgeDistance);
            } else if (!(horizontal ? new Interval(box.getMinX(), box.getMaxX())
                : new Interval(box.getMinY(), box.getMaxY())).overlapsWithin(along, 0.0)) {
                continue;
            } else if (across.getMax() <= at) {
                low = Math.max(low, across.getMax());
            } else if (across.getMin() >= at) {
                high = Math.min(high, across.getMin());
            }
        }
        // The room always contains the segment's current coordinate, even where a clamp passes it.
        // A node box 0..20 with distance 3 gives 3..17, and a segment at 1 keeps 1..17.
        return new Interval(Math.min(at, low), Math.max(at, high));
    }

    /**
     * One edge's search in the running layout, as the routing runs it, without giving the edge a
     * route: each leg's way is kept as the leg's result, and all ways in order as one bucket; null
     * where a leg finds no way or no layout runs. The stages go back to the search they were on.
     */
    @Nullable
    Bucket route(@Nonnull EdgePathRequest request) {
        // runStages is set only during a layout run, so outside one there is nothing to search
        // with.
        if (runStages == null) {
            return null;
        }
        Edge edge = request.getContext();
        List<SearchState> previous = new ArrayList<>();
        for (SearchStage stage : runStages) {
            previous.add(stage.getState());
        }
        List<Object> ways = new ArrayList<>();
        double cost = 0.0;
        for (Object leg : request.getSubRequests()) {
            SearchState search = (SearchState) leg;
            Expansion last = searchLeg(search, getRoutingState(), edge.getSource(), edge.getTarget(),
                lookupLayout(edge), runStages, runGroups);
            // A leg without a way drops the whole bucket, but the earlier legs keep the results
            // set on them.
            if (last == null) {
                ways = null;
                break;
            }
            List<Object> way = wayTo(last);
            search.setResult(new Bucket(way, last.getCost()));
            ways.addAll(way);
            cost += last.getCost();
        }
        // Only stages that had a search before get it back; a stage whose state was null keeps
        // this search.
        for (int i = 0; i < runStages.size(); i++) {
            if (previous.get(i) != null) {
                runStages.get(i).setState(previous.get(i));
            }
        }
        return ways == null ? null : new Bucket(ways, cost);
    }

    /**
     * Whether the coarse search ({@link PathSolver}) runs before each search of the cells.
     */
    boolean isActive() {
        return active;
    }

    /**
     * Lets the searches run without the coarse search (false); true by default.
     */
    void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The cheapest way of one search from the cells of its start area to the cells of its goal
     * area, as its last entrance; null where it finds none.
     */
    @Nullable
    private Expansion searchLeg(@Nonnull SearchState search, @Nonnull LineLayout state,
                                @Nonnull Node2 source, @Nonnull Node2 target, @Nonnull NodeState descriptor,
                                @Nonnull List<SearchStage> stages, @Nonnull CollisionIndex groups) {
        List<Constraint> starts = cellsIn(state, search.getStart().getBounds());
        List<Constraint> goalCells = cellsIn(state, search.getGoal().getBounds());
        Set<Constraint> goals = new HashSet<>(goalCells);
        // When either end covers no cell, nothing is set on the search or the stages.
        if (starts.isEmpty() || goals.isEmpty()) {
            return null;
        }
        search.setListener(new Listener2());
        search.setRegistry(runWays);
        // The coarse search marks the corridor whose obstacles every way has to cross.
        if (active) {
            solver.solve(new PathSearch(search, starts, goalCells, this));
        }
        for (SearchStage stage : stages) {
            stage.setState(search);
            stage.onEnter(search);
            stage.onExit(search);
        }
        // the step out of the start node's cells and the one into the goal node's cells fit the
        // ends' candidates; the lanes a stage gives (EdgePortRouter) are its own ports
        ClosedSet tracker = search.getTracker();
        // These checks are taken before a stage's own lanes replace the start and goal cells, and
        // they apply only when the stage gave none. The starts are copied because the loop below
        // adds to that list; goals is only ever replaced, never changed.
        Set<Constraint> checkedStarts = search.getStartConstraints().isEmpty() ? new HashSet<>(starts) : null;
        Set<Constraint> checkedGoals = search.getGoalConstraints().isEmpty() ? goals : null;
        // a stage may give the search its own start or goal lanes (EdgePortRouter)
        if (!search.getStartConstraints().isEmpty()) {
            starts = new ArrayList<>(search.getStartConstraints());
        }
        if (!search.getGoalConstraints().isEmpty()) {
            goals = new HashSet<>(search.getGoalConstraints());
        }
        // the cells the stages visited are further starts (the other bus nodes of a bus)
        for (int i = 0; i < search.count(); i++) {
            if (!starts.contains(search.getConstraint(i))) {
                starts.add(search.getConstraint(i));
            }
        }
        // the search starts in the start cells and at the entrances the stages offer (the ways
        // found for the edge's group, the exits clear of the node's corners), each at what the
        // stages charge for starting there
        List<Object> offered = new ArrayList<>();
        for (Constraint cell : starts) {
            offered.add(new Expansion(cell));
        }
        for (SearchStage stage : stages) {
            stage.collectItems(offered);
        }
        SearchQueue queue = new SearchQueue();
        Map<Constraint, double[]> best = new HashMap<>();
        for (Object item : offered) {
            Expansion entrance = (Expansion) item;
            Expansion before = entrance.getPrevious();
            // a first step (out of a cell it starts from) is the search's own, weighed by every
            // stage; an entrance that is not active is none to start at
            if (!entrance.isActive() || before != null && before.getPrevious() == null) {
                continue;
            }
            double cost = entrance.getCost();
            for (SearchStage stage : stages) {
                cost += stage.computePenalty(entrance);
            }
            Expansion start = new Expansion(entrance);
            start.setCost(cost);
            start.setTerminal(goals.contains(start.getConstraint()));
            search.notifyPenalizers(start, ChangeKind.ADDED);
            queue.push(start, cost);
        }
        Expansion found = null;
        while (!queue.isEmpty()) {
            Expansion current = queue.pop();
            Constraint cell = current.getConstraint();
            int direction = current.getAlignment() != null ? current.getAlignment().getIndex() : 0;
            double[] costs = best.computeIfAbsent(cell, c -> new double[] {
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY});
            // Each cell keeps its best cost for each of four entry directions; an expansion
            // without a direction uses slot 0. An expansion with no previous, such as a start, is
            // never skipped here.
            if (current.getCost() >= costs[direction] && current.getPrevious() != null) {
                continue;
            }
            costs[direction] = current.getCost();
            // The goal test happens when a cell is taken from the queue, not when it is pushed, so
            // a cheaper way pushed later can still win.
            if (goals.contains(cell)) {
                found = current;
                break;
            }
            for (Object item : state.listLanes(cell)) {
                Constraint next = (Constraint) item;
                // A step out of the start cells, or into the goal cells, passes only if the
                // tracker accepts that pair of cells for that end. Steps among start cells or
                // among goal cells are not checked.
                if (checkedStarts != null && checkedStarts.contains(cell) && !checkedStarts.contains(next)
                    && !tracker.check(AttributeKeys.pairKey(cell, next), true)
                    || checkedGoals != null && checkedGoals.contains(next) && !checkedGoals.contains(cell)
                    && !tracker.check(AttributeKeys.pairKey(next, cell), false)) {
                    continue;
                }
                Alignment toward = AttributeKeys.alignmentBetween(current, next);
                double cost = current.getCost() + stepCost(cell, next, source, target, descriptor, groups);
                if (current.getAlignment() != null && current.getAlignment() != toward) {
                    // Example: a bend penalty of 2 adds 20 to the way's cost. A start's first step
                    // has no direction and so never counts as a bend.
                    cost += descriptor.getBendPenalty() * BEND_LENGTH;
                }
                Expansion expansion = new Expansion(next);
                expansion.setAlignment(toward);
                expansion.setPrevious(current);
                expansion.setDomain(AttributeKeys.getSharedDomain(cell, next));
                expansion.setTerminal(goals.contains(next));
                // the way through the cell: from the side it was entered by (for a start cell,
                // the side it leaves by) to the side it leaves by
                Domain entered = current.getDomain() != null ? current.getDomain() : expansion.getDomain();
                expansion.setLink(new LaneLink(search, cell, entered, expansion.getDomain(),
                    current.getAlignment(), toward, 0));
                // The penalizers hear of the expansion before the stages price it.
                search.notifyPenalizers(expansion, ChangeKind.ADDED);
                cost += stagePenalty(stages, current, expansion);
                // what the crossing stage remembers of the routes beside the link, for the next cell
                expansion.pathList = expansion.getLink().pathList;
                double[] known = best.get(next);
                // An equal cost already known for that cell and direction is enough to drop the
                // new expansion.
                if (known != null && known[toward.getIndex()] <= cost) {
                    continue;
                }
                expansion.setCost(cost);
                queue.push(expansion, cost);
            }
        }
        // onFinish runs whether or not a way was found.
        for (SearchStage stage : stages) {
            stage.onFinish(search);
        }
        return found;
    }

    /**
     * The cost stages that weigh each move of the search on top of its length and bends: node,
     * group node and obstacle crossings, the distances edges keep from nodes, group nodes and node
     * corners, label crossings, crossings with the edges routed before, waypoints passed early,
     * short first and last segments (the offset cost), the edge gap, parallel edges and the ways
     * an edge's source group found (the group penalty).
     */
    @Nonnull
    protected List<SearchStage> createStages() {
        // Each call returns a new mutable list, which layout extends with the nudger and the bus
        // routing with BusEdgeRouter. stagePenalty asks the stages in this order.
        List<SearchStage> stages = new ArrayList<>();
        stages.add(new NodeCrossingPenalty());
        stages.add(new GroupCrossingPenalty());
        stages.add(new MinGroupDistancePenalty());
        stages.add(new NodeEdgeDistancePenalty());
        stages.add(new CornerDistancePenalty());
        stages.add(new ObstacleCost());
        stages.add(new LabelCrossingPenalty());
        stages.add(new EdgeLabelCrossingHeuristic());
        stages.add(new CrossingPenalty());
        stages.add(new IntermediatePointPenalty());
        stages.add(new EdgePortRouter());
        stages.add(new SegmentEndPenalty());
        stages.add(new MinEdgeDistancePenalty());
        stages.add(new ParallelEdgePenalty());
        stages.add(new GroupingStage());
        return stages;
    }

    /**
     * What the stages charge for the move from the current expansion into the next one through
     * their shared border; infinite where a stage does not accept the move.
     */
    private static double stagePenalty(@Nonnull List<SearchStage> stages, @Nonnull Expansion current,
                                       @Nonnull Expansion next) {
        double penalty = 0.0;
        Domain[] domains = {next.getDomain()};
        LaneLink[] links = {next.getLink()};
        double[] costs = new double[1];
        double[] weights = new double[1];
        for (SearchStage stage : stages) {
            // The first stage that refuses ends the loop, so later stages are never evaluated for
            // that move. The weights array is handed over but never read here.
            if (!stage.accepts(next)) {
                return Double.POSITIVE_INFINITY;
            }
            // A stage that charges nothing leaves the cost untouched, so each starts from zero.
            costs[0] = 0.0;
            stage.evaluateAll(current, next.getConstraint(), domains, links, costs, weights);
            penalty += costs[0];
        }
        return penalty;
    }

    /**
     * The cells whose middle lies in the box; for a box too small to hold a cell's middle, the
     * cells it touches.
     */
    static List<Constraint> cellsIn(@Nonnull LineLayout state, @Nonnull Rect box) {
        List<Constraint> cells = new ArrayList<>();
        List<Object> touched = state.listLanesIn(box);
        for (Object item : touched) {
            Constraint cell = (Constraint) item;
            if (box.containsPoint(centerX(cell), centerY(cell))) {
                cells.add(cell);
            }
        }
        // The list is empty only when the box touches no cell, and then searchLeg gives up.
        if (cells.isEmpty()) {
            for (Object item : touched) {
                cells.add((Constraint) item);
            }
        }
        return cells;
    }

    /**
     * The cost of stepping from the cell into its neighbour; a node's box is no obstacle here, as
     * {@link NodeCrossingPenalty} charges entering it and {@link GroupCrossingPenalty} a group
     * node's crossings.
     */
    private static double stepCost(@Nonnull Constraint from, @Nonnull Constraint to,
                                   @Nonnull Node2 source, @Nonnull Node2 target,
                                   @Nonnull NodeState descriptor, @Nonnull CollisionIndex groups) {
        // Manhattan distance between the cell centers: two 10-wide cells side by side cost 10.
        double length = Math.abs(centerX(to) - centerX(from)) + Math.abs(centerY(to) - centerY(from));
        Object nodes = to.get(Accumulator.NODES);
        if (nodes instanceof List) {
            for (Object node : (List<?>) nodes) {
                if (node != source && node != target && !groups.isGroupNode((Node2) node)) {
                    // The penalty is charged once, for entering the cell, however many foreign
                    // nodes lie in it. A step of 10 with a crossing penalty of 5 costs 50.
                    return length * descriptor.getCrossingPenalty();
                }
            }
        }
        return length;
    }

    /**
     * The entrances of a found way in order, from the first cell to the given last entrance.
     */
    private static List<Object> wayTo(@Nonnull Expansion last) {
        List<Object> way = new ArrayList<>();
        for (Expansion e = last; e != null; e = e.getPrevious()) {
            way.add(0, e);
        }
        return way;
    }

    /**
     * The points of the route along the found cells: the source point, the middles of the cells
     * outside the end nodes where the route turns, and the target point; the end points lie in
     * the end nodes' boxes on the line of the first and last segment.
     */
    static Guard routeThrough(@Nonnull Expansion last, @Nonnull Rect sourceBox,
                                      @Nonnull Rect targetBox) {
        List<Constraint> cells = new ArrayList<>();
        for (Expansion e = last; e != null; e = e.getPrevious()) {
            cells.add(0, e.getConstraint());
        }
        List<Point> middles = new ArrayList<>();
        for (Constraint cell : cells) {
            Point middle = new Point(centerX(cell), centerY(cell));
            // Cells inside either end box are dropped, so the route enters the boxes only through
            // the end points added below.
            if (!sourceBox.containsPointOf(middle) && !targetBox.containsPointOf(middle)) {
                middles.add(middle);
            }
        }
        Guard points = new Guard();
        Point sourceCenter = sourceBox.getCenter();
        Point targetCenter = targetBox.getCenter();
        if (middles.isEmpty()) {
            // Neighbouring or overlapping boxes: the centers, joined by a corner where they share
            // no row or column.
            points.add(sourceCenter);
            points.add(targetCenter);
            dropStraightPoints(points);
            return points;
        }
        points.add(leavingPoint(sourceBox, sourceCenter, middles.get(0)));
        for (Point p : middles) {
            points.add(p);
        }
        points.add(leavingPoint(targetBox, targetCenter, middles.get(middles.size() - 1)));
        dropStraightPoints(points);
        return points;
    }

    /**
     * Puts the first (source) or last point of a leg's route at the end's candidate that the
     * way's step out of or into the end's box fits: at a visible candidate's anchor, else where
     * the route's line meets the box's side that the step crosses. An end without candidates
     * keeps its point.
     */
    private static void placeEnd(@Nonnull Guard points, @Nonnull List<Object> way, @Nonnull Rect box,
                                 @Nonnull ClosedSet tracker, boolean source) {
        if (tracker.getFiltered(source).isEmpty()) {
            return;
        }
        int n = way.size();
        // Walks the way from the end inward until the first step whose far cell lies outside the
        // box; only that step's candidates count.
        for (int i = 0; i + 1 < n; i++) {
            Constraint inside = ((Expansion) way.get(source ? i : n - 1 - i)).getConstraint();
            Constraint outside = ((Expansion) way.get(source ? i + 1 : n - 2 - i)).getConstraint();
            if (box.containsPoint(centerX(outside), centerY(outside))) {
                continue;
            }
            List<Object> fits = source ? tracker.candidatesAt(inside, outside, true)
                : tracker.candidatesAt(outside, inside, false);
            // With no fitting candidate there, the point stays where routeThrough put it.
            if (fits.isEmpty()) {
                return;
            }
            // Only the first fitting candidate is used.
            Point end = tracker.getAnchor((Attribute) fits.get(0), source);
            Point p = (Point) points.get(source ? 0 : points.size() - 1);
            // Without an anchor, a horizontal step puts the point on the left or right side at the
            // point's y, and a vertical step puts it on the top or bottom side at the point's x.
            if (end == null && centerX(outside) != centerX(inside)) {
                end = new Point(centerX(outside) > centerX(inside) ? box.getMaxX() : box.getMinX(), p.getY());
            } else if (end == null) {
                end = new Point(p.getX(), centerY(outside) > centerY(inside) ? box.getMaxY() : box.getMinY());
            }
            points.setValue(source ? points.head() : points.tail(), end);
            dropStraightPoints(points);
            return;
        }
    }

    /**
     * Moves the first point of the route to the fixed start's middle and the last one to the
     * fixed goal's, where there are such ends.
     */
    private static void pinEnds(@Nonnull Guard points, @Nullable PathNode start, @Nullable PathNode goal) {
        List<Point> list = new ArrayList<>();
        for (Object value : points) {
            list.add((Point) value);
        }
        if (start != null) {
            list.set(0, start.getBounds().getCenter());
        }
        if (goal != null) {
            list.set(list.size() - 1, goal.getBounds().getCenter());
        }
        points.clear();
        for (Point p : list) {
            points.add(p);
        }
        // Moved ends can leave a step that changes both coordinates; it gets a corner here.
        dropStraightPoints(points);
    }

    /**
     * The point in the box from which a straight segment reaches the point outside: on the
     * outside point's row when that row crosses the box, else on its column, else the center.
     */
    private static Point leavingPoint(@Nonnull Rect box, @Nonnull Point center, @Nonnull Point outside) {
        // The bounds are strict, so a row on the box's border does not count as crossing it.
        // Example: a box 0..100 by 0..50 with center (50, 25) and outside point (150, 30) gives
        // (50, 30).
        if (outside.getY() > box.getMinY() && outside.getY() < box.getMaxY()) {
            return new Point(center.getX(), outside.getY());
        } else if (outside.getX() > box.getMinX() && outside.getX() < box.getMaxX()) {
            return new Point(outside.getX(), center.getY());
        }
        return center;
    }

    /**
     * Puts a corner between consecutive points that differ in both coordinates and drops the
     * middle one of three points on one line.
     */
    private static void dropStraightPoints(@Nonnull Guard points) {
        List<Point> list = new ArrayList<>();
        for (Object value : points) {
            Point p = (Point) value;
            if (!list.isEmpty()) {
                Point previous = list.get(list.size() - 1);
                if (Math.abs(previous.getX() - p.getX()) > 1e-6 && Math.abs(previous.getY() - p.getY()) > 1e-6) {
                    // The corner takes the earlier point's x and the later point's y, so (0, 0) to
                    // (10, 5) gets (0, 5).
                    list.add(new Point(previous.getX(), p.getY()));
                }
            }
            list.add(p);
        }
        // Walking backward keeps the indices still to be checked valid after a removal. A repeated
        // point counts as collinear and is removed too.
        for (int i = list.size() - 2; i > 0; i--) {
            if (collinear(list.get(i - 1), list.get(i), list.get(i + 1))) {
                list.remove(i);
            }
        }
        points.clear();
        for (Point p : list) {
            points.add(p);
        }
    }

    private static boolean collinear(Point a, Point b, Point c) {
        return (Math.abs(a.getX() - b.getX()) < 1e-6 && Math.abs(b.getX() - c.getX()) < 1e-6)
            || (Math.abs(a.getY() - b.getY()) < 1e-6 && Math.abs(b.getY() - c.getY()) < 1e-6);
    }

    private static double centerX(Constraint cell) {
        return (cell.getMinX() + cell.getMaxX()) * 0.5;
    }

    private static double centerY(Constraint cell) {
        return (cell.getMinY() + cell.getMaxY()) * 0.5;
    }

    public static boolean isHorizontalSegment(@Nonnull LineSegment segment) {
        return segment.isHorizontal();
    }

    public static boolean isVerticalSegment(@Nonnull LineSegment segment) {
        return segment.isVertical();
    }

    /**
     * Whether the segment runs along an axis.
     */
    public static boolean isAxisSegment(@Nonnull LineSegment segment) {
        return segment.isHorizontal() || segment.isVertical();
    }

    /**
     * The segments of the edge's route, from its source point to its target point.
     */
    @Nonnull
    public static LineSegment[] computeSegments(@Nonnull Edge edge, @Nonnull Graph graph) {
        Point[] points = graph.getRoute(edge).toArray();
        // Math.max keeps a route with no points from giving a negative array size; a route with
        // one point gives no segments.
        LineSegment[] segments = new LineSegment[Math.max(0, points.length - 1)];
        for (int i = 0; i < segments.length; i++) {
            segments[i] = new LineSegment(points[i], points[i + 1]);
        }
        return segments;
    }

    /**
     * The points of the edge's route, from its source point to its target point, without a point
     * that repeats the one before it.
     */
    @Nonnull
    public static Guard removeDuplicatePoints(@Nonnull Edge edge, @Nonnull Graph graph) {
        Guard points = new Guard();
        Point previous = null;
        for (Point point : graph.getRoute(edge).toArray()) {
            // Compares with the last point kept, so a run of near-equal points collapses to its
            // first.
            if (previous == null || Math.abs(previous.getX() - point.getX()) > 1e-6
                || Math.abs(previous.getY() - point.getY()) > 1e-6) {
                points.add(point);
                previous = point;
            }
        }
        return points;
    }

    /**
     * Whether each step between consecutive points runs along an axis or, where diagonals are
     * allowed, at 45 degrees to them.
     */
    public static boolean isOrthogonalPath(@Nonnull Guard points, boolean diagonals) {
        Point previous = null;
        for (Object value : points) {
            Point point = (Point) value;
            if (previous != null) {
                double dx = Math.abs(point.getX() - previous.getX());
                double dy = Math.abs(point.getY() - previous.getY());
                // Example: a step of (5, 5) passes only when diagonals are allowed; a step of (5,
                // 3) never passes.
                if (dx > 1e-6 && dy > 1e-6 && !(diagonals && Math.abs(dx - dy) <= 1e-6)) {
                    return false;
                }
            }
            previous = point;
        }
        return true;
    }

    /**
     * Whether the slope is -1 (a diagonal that falls as x grows, in view coordinates).
     */
    public static boolean isNearMinusOne(double slope) {
        return Math.abs(slope + 1.0) <= 1e-6;
    }

    /**
     * Whether every segment of the edge's route runs along an axis.
     */
    public static boolean isOrthogonalEdge(@Nonnull Edge edge, @Nonnull Graph graph) {
        for (LineSegment segment : computeSegments(edge, graph)) {
            if (!isAxisSegment(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the edge's route is made of straight pieces along the axes, the routes that the
     * polyline planner ({@link RoutePlanner}) keeps and turns into polylines.
     */
    public static boolean isStraightEdge(@Nonnull Edge edge, @Nonnull Graph graph) {
        return isOrthogonalEdge(edge, graph);
    }

    /**
     * The corner that joins the point to the one after it with a horizontal and a vertical step:
     * it keeps the x of the point and the y of the next one.
     */
    @Nonnull
    public static Point orthogonalCorner(@Nonnull Point point, @Nonnull Point next) {
        return new Point(point.getX(), next.getY());
    }
}
