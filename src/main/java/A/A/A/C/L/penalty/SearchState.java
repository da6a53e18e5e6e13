package A.A.A.C.L.penalty;

import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State of a single path search between a start and a goal node.
 */
public class SearchState {
    private final Edge context;
    private PathNode start;
    private PathNode goal;
    private final Node2 startRegion;
    private final Node2 goalRegion;
    private final NodeState config;
    private final Engine owner;
    private Collection<Object> forwardNodes;
    private Collection<Object> backwardNodes;
    private ClosedSet tracker;
    private PlacedNode currentCheck;
    private Bucket result;
    private Listener2 listener;
    private LaneLink[] edges;
    private ArrayList pending;
    private final List<Object> visitors = new ArrayList<>();
    private final List<Penalizer> penalizers = new ArrayList<>();
    private boolean filterDisabled;
    private PathCache registry;
    private EdgePathRequest request;
    /**
     * The edges that the state searches for, its own edge first.
     */
    private final ElementSet members;
    /**
     * The ways found for the edges added to the state ({@link #addEdge}).
     */
    private Map<Edge, Bucket> buckets;
    private Edge current;
    private boolean groupingActive = true;
    private final List<Constraint> startConstraints = new ArrayList<>();
    private final List<Constraint> goalConstraints = new ArrayList<>();
    private final List<Constraint> visited = new ArrayList<>();

    private SearchState(Edge context, PathNode start, PathNode goal,
                         Engine owner, NodeState config) {
        this.context = context;
        this.start = start;
        this.goal = goal;
        // The regions are fixed from the edge at construction, while start and goal nodes can
        // later be replaced.
        this.members = new ElementSet(context);
        this.startRegion = context.getSource();
        this.goalRegion = context.getTarget();
        this.owner = owner;
        this.config = config;
    }

SearchState(Edge context, PathNode start, PathNode goal,
                 Engine owner, NodeState config, ClosedSet collected) {
        this(context, start, goal, owner, config);
        this.tracker = collected;
        // Forward and backward nodes come from the given tracker, which is kept rather than
        // rebuilt.
        this.forwardNodes = collected.getFiltered(true);
        this.backwardNodes = collected.getFiltered(false);
    }

SearchState(Edge context, PathNode start, PathNode goal,
                 Engine owner, NodeState config,
                 Collection<Object> fwdNodes, Collection<Object> bwdNodes) {
        this(context, start, goal, owner, config);
        this.forwardNodes = fwdNodes;
        this.backwardNodes = bwdNodes;
        // With explicit node collections the tracker is created here or refreshed from this state.
        this.ensureTracker();
    }

    /**
     * Starts the search's list of visited cells afresh (the cells a stage adds as further starts).
     */
    void finishNode() {
        this.visited.clear();
    }

    /**
     * Adds the cell to the visited cells, once.
     */
    void visit(Constraint cell) {
        if (!this.visited.contains(cell)) {
            this.visited.add(cell);
        }
    }

    int count() {
        return this.visited.size();
    }

    Constraint getConstraint(int index) {
        return this.visited.get(index);
    }

    boolean contains(Constraint cell) {
        return this.visited.contains(cell);
    }

    /**
     * The request whose part this search is; null for a search that belongs to no request.
     */
    EdgePathRequest getRequest() {
        return request;
    }

    void setRequest(EdgePathRequest request) {
        this.request = request;
    }

    Edge getContext() {
        return this.context;
    }

    /**
     * The state's own edge (its context).
     */
    Edge getEdge() {
        return this.context;
    }

    /**
     * The edges that the state searches for, its own edge first.
     */
    EdgeIterator getEdges() {
        return this.members.edges();
    }

    /**
     * The path found for one of the state's edges: the result, for its own edge; null for an edge
     * it does not search for or before the path is found.
     */
    Bucket getBucket(Edge edge) {
        if (edge == this.context) {
            return this.result;
        }
        return this.buckets != null ? this.buckets.get(edge) : null;
    }

    public PathNode getStart() {
        return this.start;
    }

    void setStart(PathNode node) {
        this.start = node;
    }

    public PathNode getGoal() {
        return this.goal;
    }

    void setGoal(PathNode node) {
        this.goal = node;
    }

    Node2 getStartRegion() {
        return this.startRegion;
    }

    Node2 getGoalRegion() {
        return this.goalRegion;
    }

    public NodeState getConfig() {
        return this.config;
    }

    public Collection<Object> getForwardNodes() {
        return this.forwardNodes;
    }

    void setForwardNodes(Collection<Object> nodes) {
        this.forwardNodes = nodes;
        // Any change to the node collections refreshes the tracker so it reflects the new nodes.
        this.ensureTracker();
    }

    public Collection<Object> getBackwardNodes() {
        return this.backwardNodes;
    }

    void setBackwardNodes(Collection<Object> nodes) {
        this.backwardNodes = nodes;
        this.ensureTracker();
    }

    ClosedSet getTracker() {
        return this.tracker;
    }

    Engine getOwner() {
        return this.owner;
    }

    public Bucket getResult() {
        return this.result;
    }

    void setResult(Bucket bucket) {
        this.result = bucket;
        // Links are derived from the result using the tracker current at the time of the call;
        // clearing the result also clears them.
        this.edges = bucket != null
                     ? Slot.collectLinks(bucket, this, this.tracker, null)
                     : null;
    }

    /**
     * Whether the search's edge is one that the run routes.
     */
    boolean isActive() {
        return this.owner.isRouted(this.context);
    }

    /**
     * Whether the search has its result already.
     */
    boolean isFinished() {
        return this.result != null;
    }

    boolean isStartInStartRegion() {
        // Compared by identity with the region node taken from the context edge.
        return this.start.getNode() == this.startRegion;
    }

    boolean isGoalInGoalRegion() {
        return this.goal.getNode() == this.goalRegion;
    }

    boolean isStartCurrent() {
        // False when no check is in progress.
        return this.currentCheck != null
               && this.currentCheck.getNode() == this.start.getNode();
    }

    boolean isGoalCurrent() {
        return this.currentCheck != null
               && this.currentCheck.getNode() == this.goal.getNode();
    }

    boolean isAnyCurrent() {
        return this.isStartCurrent() || this.isGoalCurrent();
    }

    void setCurrentCheck(PlacedNode check) {
        this.currentCheck = check;
    }

    PlacedNode getCurrentCheck() {
        return this.currentCheck;
    }

    /**
     * Whether the search keeps to the lanes of the node placed at its current check (a group
     * node's edge to its own content, see {@link EdgePortRouter}).
     */
    boolean avoidsContentEdges() {
        return this.currentCheck != null;
    }

    /**
     * Whether the lane is one of the search's visited cells ({@link #visit}).
     */
    boolean isVisited(Constraint lane) {
        return contains(lane);
    }

    boolean hasSourceCandidates() {
        return this.forwardNodes != null && !this.forwardNodes.isEmpty();
    }

    boolean hasTargetCandidates() {
        return this.backwardNodes != null && !this.backwardNodes.isEmpty();
    }

    /**
     * The lanes the search starts from instead of the cells of its start area; empty where a
     * stage gave none.
     */
    List<Constraint> getStartConstraints() {
        return this.startConstraints;
    }

    void clearStartConstraints() {
        this.startConstraints.clear();
    }

    void addStartConstraint(Constraint lane) {
        this.startConstraints.add(lane);
    }

    /**
     * The lanes the search ends in instead of the cells of its goal area; empty where a stage gave
     * none.
     */
    List<Constraint> getGoalConstraints() {
        return this.goalConstraints;
    }

    void clearGoalConstraints() {
        this.goalConstraints.clear();
    }

    void addGoalConstraint(Constraint lane) {
        this.goalConstraints.add(lane);
    }

    /**
     * Expands the links of the current result, or, if pending specs were loaded,
     * deactivates them and stores them back in the graph data.
     */
    void expandEdges(Graph graph) {
        // Without a result there are no links; pending specs are still stored back.
        if (this.edges == null && this.pending == null) return;
        if (this.pending != null) {
            // Pending specs loaded by loadPending replace link expansion; they are deactivated and
            // handed back to the graph under this state as key.
            for (int i = 0; i < this.pending.size(); i++) {SpecHolder.Spec spec = (SpecHolder.Spec) this.pending.get(i);spec.deactivate();}
            AttributeMap registry = (AttributeMap) graph.getDataProvider(DataKeys.PENDING_SPECS);
            // Assumes the graph already holds an AttributeMap under PENDING_SPECS.
            registry.set(this, this.pending);
        } else {
            for (int i = 0; i < this.edges.length; i++) {LaneLink edge = this.edges[i];
                ((CrossingDetector) edge.geometry().getVisitor()).registerRoute(edge, this, graph);
            }
        }
    }

    /**
     * Takes the pending specs stored for this state in the graph data,
     * activates them and clears the stored entry.
     */
    void loadPending(Graph graph) {
        AttributeMap registry = (AttributeMap) graph.getDataProvider(DataKeys.PENDING_SPECS);
        // A null entry means nothing was stored, and expandEdges will expand links instead.
        this.pending = (ArrayList) registry.get(this);
        if (this.pending != null) {
            for (Object spec : this.pending) {((SpecHolder.Spec) spec).activate();}
            // The entry is cleared after activation so the same specs are not loaded twice.
            registry.set(this, null);
        }
    }

    private void ensureTracker() {
        if (this.tracker == null) {
            // The first call builds the tracker; later calls update the existing one in place.
            this.tracker = new ClosedSet(this);
        } else {
            this.tracker.prepareFromLayout(this);
        }
    }

    /**
     * The paths of the edges routed so far, each as it lies in the grid ({@link ParallelEdgePenalty}
     * reads it); no search in the build is handed one.
     */
    PathCache getRegistry() {
        return this.registry;
    }

    Listener2 getListener() {
        return this.listener;
    }

    void setListener(Listener2 listener) {
        this.listener = listener;
    }

    /**
     * The visitors ({@link RouteVisitor}) that the cost stages register for this search; each
     * gets the domains of the moves the search weighs.
     */
    List<Object> getVisitors() {
        return this.visitors;
    }

    /**
     * Registers a stage that the search tells of each expansion it adds, changes or removes.
     */
    void addPenalizer(Penalizer penalizer) {
        this.penalizers.add(penalizer);
    }

    void removePenalizer(Penalizer penalizer) {
        this.penalizers.remove(penalizer);
    }

    /**
     * Tells the registered stages ({@link #addPenalizer}) that the search added, changed or
     * removed the expansion.
     */
    void notifyPenalizers(Expansion expansion, ChangeKind kind) {
        for (Penalizer penalizer : new ArrayList<>(this.penalizers)) {
            penalizer.apply(expansion, this, kind);
        }
    }

    /**
     * Whether the filter that keeps a search between overlapping ends inside the goal is off for
     * this search.
     */
    boolean isFilterDisabled() {
        return this.filterDisabled;
    }

    /**
     * Adds an edge to the search, with the way found for it (null for none yet): the search then
     * runs for several edges, such as those of one group.
     */
    void addEdge(Edge edge, Bucket bucket) {
        if (this.buckets == null) {
            this.buckets = new HashMap<>();
        }
        this.members.add(edge);
        this.buckets.put(edge, bucket);
    }

    /**
     * The edge whose way the search looks for now: its own edge unless another of its edges is set.
     */
    Edge getCurrent() {
        return this.current != null ? this.current : this.context;
    }

    void setCurrent(Edge edge) {
        this.current = edge;
    }

    /**
     * Whether the search's moves are charged for leaving the ways its group found
     * ({@link GroupingStage}); on unless turned off.
     */
    boolean isGroupingActive() {
        return this.groupingActive;
    }

    void setGroupingActive(boolean active) {
        this.groupingActive = active;
    }

    /**
     * Whether the cell is closed to the ways the search is offered or leaves to its group: it lies
     * at the goal ({@link #reachesGoal}).
     */
    boolean isClosed(Constraint cell) {
        return this.reachesGoal(cell);
    }

    void setRegistry(PathCache registry) {
        this.registry = registry;
    }

    /**
     * The area of the start as a cell.
     */
    Constraint getSourceConstraint() {
        Rect bounds = this.start.getBounds();
        return new Constraint(bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY());
    }

    /**
     * Whether the cell lies at the start: the start's area holds the cell's middle.
     */
    boolean reachesStart(Constraint cell) {
        return this.start != null && this.start.getBounds().containsPoint(
            (cell.getMinX() + cell.getMaxX()) / 2, (cell.getMinY() + cell.getMaxY()) / 2);
    }

    /**
     * Whether the cell lies at the goal: the goal's area holds the cell's middle.
     */
    boolean reachesGoal(Constraint cell) {
        return this.goal != null && this.goal.getBounds().containsPoint(
            (cell.getMinX() + cell.getMaxX()) / 2, (cell.getMinY() + cell.getMaxY()) / 2);
    }

}
