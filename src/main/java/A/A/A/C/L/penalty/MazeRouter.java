/*
 * Estimates routing costs for a lane-based edge router by running a shortest-path pre-search over
 * a coarse graph in which every lane gets eight nodes, one entry and one exit per side. route
 * takes a request, builds wires for lanes as the search reaches them, links neighbouring lanes
 * with side-to-side edges, and changes edge costs for the request's end nodes, locked group nodes
 * and fixed port sides only while it runs. The search starts at a shared source node joined to the
 * source lanes and stops past the first target lane plus a margin. The distances it reaches are
 * stored per lane side in lane.costs and read back by costOf, with estimateCost covering lanes
 * that never got a wire. The graph, wires and node maps persist across requests: changed
 * CostWeights rescale existing edges, paths given to addRoutedPath update weights at the next
 * route, and clear drops the graph.
 */
package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.IndexedPriorityQueue2;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Guard;
import app.graph2.Placement;
import app.graph2.Rect;
import app.graph2.SlotNode;
import app.layout.CollisionIndex;
import app.layout.Alignment;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.EdgeRoute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Keeps one route graph across requests. Per-request edge changes are recorded in the three
 * pending sets and undone at the end of route, so the next request starts from the stored base
 * costs.
 */
class MazeRouter {
    /**
     * Tolerance in the search relaxation: a new distance must beat the stored one by more than
     * this, so rounding noise never re-queues a node.
     */
    private static final double EPSILON = 1.0E-7;
    static final int SIDE_0 = 0;
    static final int SIDE_1 = 1;
    static final int SIDE_2 = 2;
    static final int SIDE_3 = 3;
    static final int SIDE_4 = 4;
    static final int SIDE_5 = 5;
    static final int SIDE_6 = 6;
    static final int SIDE_7 = 7;
    private final SearchContext context;
    /**
     * Synthetic search root. route joins it to the exit nodes 1, 5, 7 and 3 of each source wire
     * and removes those edges again after the search.
     */
    private RouteNode sourceNode;
    /**
     * Created by init on the first route call; clear sets it to null so the next route rebuilds
     * everything.
     */
    private RouteGraph graph;
    /**
     * Every lane that owns a NetRoute, in creation order; rerouteAll, resetEdges and the
     * cost-storing pass of routeThroughNode walk it.
     */
    private Guard wires;
    /**
     * Maps group cells to the wires registered by registerObstacles; ripUpNet reads it to mark
     * those wires dirty.
     */
    private NodeMap cellMap;
    /**
     * Maps each node in a lane's node list to the wires of lanes that list it; filled by
     * createWire and read by clearWireEdges.
     */
    private NodeMap netMap;
    private RouteRequest request;
    private final LineLayout planner;
    /**
     * NodeState of the previous request; resetEdgesCheck compares its shift penalty with the new
     * one.
     */
    private NodeState phase;
    /**
     * CostWeights of the previous request, null before the first one. The scale methods compare
     * against it, so route replaces it only after rescaling.
     */
    private CostWeights settings;
    /**
     * Set only when route finishes its search and restore steps; while false, costOf returns 0.
     */
    private boolean routed;
    /**
     * Group nodes whose bounds fully contain the start or goal bounds, rebuilt for each request by
     * ripUpNet.
     */
    private HashSet lockedNets;
    /**
     * Maps an EdgeRoute component to the wires whose lanes have a penalty entry for it; filled by
     * applyEdgeCostsForNode.
     */
    private HashMap nodeWires;
    /**
     * Wires whose nets are all locked or are the request's start or goal node; penaltyAt gives
     * them no net-sharing penalty.
     */
    private HashSet doneWires;
    private HashSet changedComponents;
    /**
     * Paths queued by addRoutedPath; route drains it through collectPending before it resets the
     * pending sets.
     */
    private Guard jobQueue;
    /**
     * Edges that got the fixed-side cost for this request; their sharedCost is put back to 0 after
     * the search.
     */
    private ElementSet pendingWires;
    /**
     * Edges whose net-sharing limit was zeroed for this request; their limit is restored to
     * min(heading weight, shared cost) after the search.
     */
    private ElementSet pendingEdges;
    /**
     * Edges whose usedCost was zeroed for this request; usedCost is copied back from baseCost
     * after the search.
     */
    private ElementSet pendingNodes;
    /**
     * Distance cap of the search: the distance of the first target node popped plus twice the
     * reverse cost, or Double.MAX_VALUE until then.
     */
    private double searchLimit;
    /**
     * Divisor that turns lane width or height into grid units for the straight-through delay
     * costs.
     */
    private double gridScale;

    /**
     * The job queue exists from construction on, so addRoutedPath can be called before the first
     * route.
     */
    MazeRouter(SearchContext mc) {
        this.context = mc;
        this.planner = mc.getConfig().getRoutingState();
        this.jobQueue = new Guard();
    }

    /**
     * Creates the route graph, its source node, both node maps and the component map. route calls
     * it whenever graph is null, that is on first use and after clear.
     */
    private void init() {
        RouteListenerHub r = this.planner.getContext();
        int capacity;
        try {
            capacity = r instanceof SpatialIndex ? (int) (((SpatialIndex) r).estimateCount() * 0.3d) : 50;
        } catch (IllegalStateException e) {
            throw unwrap(e);
        }
        this.wires = new Guard();
        this.graph = new RouteGraph();
        this.sourceNode = this.graph.createNode();
        this.cellMap = this.context.getGraph().newNodeMap();
        this.netMap = this.context.getGraph().newNodeMap();
        this.nodeWires = new HashMap<>();
    }

    /**
     * Joins two neighbouring wires with two directed edges, each from an exit node of one wire to
     * the entry node on the facing side of the other. For UP, the second wire's exit 5 feeds the
     * first wire's entry 0 and the first wire's exit 1 feeds the second wire's entry 4; the other
     * cases follow the same pattern.
     */
    private void connectPair(NetRoute first, NetRoute second) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        Alignment dir = AttributeKeys.directionBetween(first.net, second.net);
        if (dir.equals(Alignment.UP)) {
            connectSides(second, 5, first, 0);
            connectSides(first, 1, second, 4);
            if (localBuffer == null) {
                return;
            }
        }
        if (dir.equals(Alignment.DOWN)) {
            connectSides(second, 1, first, 4);
            connectSides(first, 5, second, 0);
            if (localBuffer == null) {
                return;
            }
        }
        if (dir.equals(Alignment.RIGHT)) {
            connectSides(second, 7, first, 2);
            connectSides(first, 3, second, 6);
            if (localBuffer == null) {
                return;
            }
        }
        // The last pair covers alignments other than UP, DOWN and RIGHT.
        connectSides(second, 3, first, 6);
        connectSides(first, 7, second, 2);
    }

    /**
     * Returns the cost stored for the lane side that matches the expansion's direction, as filled
     * in by routeThroughNode. UP reads costs[5], DOWN costs[1], RIGHT costs[7] and any other
     * direction costs[3]. A lane without a wire gets estimateCost instead, and a wire that the
     * cost-storing pass never reached gets 0.
     */
    double costOf(Expansion w) {
        double minCost;
        if (!this.routed) {
            return 0.0d;
        }
        Alignment dir = w.getAlignment();
        Constraint lane = w.getConstraint();
        if (lane.route == null) {
            return estimateCost(lane);
        }
        if (lane.costs == null) {
            return 0.0d;
        }
        if (dir.equals(Alignment.UP)) {
            minCost = lane.costs[5];
        } else if (dir.equals(Alignment.DOWN)) {
            minCost = lane.costs[1];
        } else if (dir.equals(Alignment.RIGHT)) {
            minCost = lane.costs[7];
        } else {
            minCost = lane.costs[3];
        }
        return minCost;
    }

    /**
     * Estimates a lane's cost when the search never built a wire for it: searchLimit minus the
     * smallest penalty that would apply to the lane, floored at 0. For example, with searchLimit
     * 100 and a time limit of 20 as the only matching penalty, the result is 80. If no penalty
     * applies, the result is searchLimit itself.
     */
    private double estimateCost(Constraint lane) {
        double minPenalty = 0.0d;
        double timeLimit = this.settings.getTimeLimit();
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        double clearance = this.settings.getSteerCost();
        double accel = this.settings.getAccelCost();
        double crossing = this.settings.getMaxTime();
        SearchState startSide = this.request.getBias();
        Object sourceCell = startSide.getStart().getNode();
        Object targetCell = startSide.getGoal().getNode();
        // The penalty scan runs only if at least one of the four bound costs is positive.
        if (timeLimit > 0.0d || clearance > 0.0d || accel > 0.0d || crossing > 0.0d) {
            double limit = Double.MAX_VALUE;
            List related = this.planner.getRelated(lane);
            int i = 0;
            int found;
            while (true) {
                if (i < related.size()) {
                    Object r = ((PathNode) related.get(i)).getNode();
                    found = r instanceof Node2 ? 1 : 0;
                    if (localBuffer != null) {
                        break;
                    }
                    if (found != 0) {
                        Node2 cell = (Node2) r;
                        // Group cells cost crossing unless they are locked; other nodes cost
                        // timeLimit unless they are the start or goal node.
                        if (this.context.getModel().isGroupNode(cell) && crossing > 0.0d && !this.lockedNets.contains(cell)) {
                            limit = Math.min(limit, crossing);
                        } else if (timeLimit > 0.0d && sourceCell != cell && targetCell != cell) {
                            limit = Math.min(limit, timeLimit);
                        }
                    } else if (clearance > 0.0d && r instanceof EdgeLabelProcessor.PenaltyEntry
                            && this.changedComponents.contains(((EdgeLabelProcessor.PenaltyEntry) r).getEdge())) {
                        limit = Math.min(limit, clearance);
                    } else if (accel > 0.0d && r instanceof EdgeLabelPartitionLayer.WeightedObject) {
                        limit = Math.min(limit, accel);
                    }
                    i++;
                    continue;
                }
                // A limit still at Double.MAX_VALUE means no related object matched, so minPenalty
                // stays 0.
                found = limit != Double.MAX_VALUE ? 1 : 0;
                break;
            }
            if (found != 0) {
                minPenalty = limit;
            }
        }
        double headingWeight = this.settings.getHeadingWeight();
        // The heading weight replaces the penalty only when it is larger than the penalty found so
        // far and positive, and only if the lane lists a node that is neither locked nor an end
        // node.
        if (headingWeight > minPenalty && headingWeight > 0.0d) {
            List nodes = Constraint.getNodes(lane);
            if (nodes != null && !nodes.isEmpty()) {
                int i = 0;
                while (i < nodes.size()) {
                    Node2 cell2 = (Node2) nodes.get(i);
                    if (!this.lockedNets.contains(cell2) && cell2 != sourceCell && cell2 != targetCell) {
                        return Math.max(0.0d, this.searchLimit - headingWeight);
                    }
                    i++;
                    if (localBuffer != null) {
                        break;
                    }
                }
            }
        }
        return Math.max(0.0d, this.searchLimit - minPenalty);
    }

    /**
     * Runs the pre-search for one request and fills lane.costs for every wire. After the early
     * returns, it updates edges for changed settings, applies the per-request changes (ripped-up
     * components, locked nets, fixed sides), searches, and then undoes the per-request changes.
     */
    void route(RouteRequest request2) {
        this.request = request2;
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        this.routed = false;
        // Skips inactive or finished states, skipped requests, identical start and goal, an
        // excluded owner, an intermediate point as an end node, and overlapping end boxes; in each
        // case routed stays false.
        if (!this.request.getState().isActive() || this.request.getState().isFinished()) {
            return;
        }
        if (this.request.isSkipped()) {
            return;
        }
        SearchState b = this.request.getBias();
        if (b.getStart() == b.getGoal()) {
            return;
        }
        if (b.getOwner().isExcluded(b.getContext())) {
            return;
        }
        if (isCellNode(b.getStart().getNode()) || isCellNode(b.getGoal().getNode())) {
            return;
        }
        if (boundsOverlap(this.request)) {
            return;
        }
        if (this.graph == null) {
            init();
        }
        NodeState nodeState = this.request.getBias().getConfig();
        CostWeights weights = nodeState.getPenaltySettings();
        // A changed shift penalty means the crowding limits must be rebuilt. resetEdges still
        // reads the previous crowding cost here, and scaleCongestion updates it below if that
        // changed too.
        if (!resetEdgesCheck(nodeState, this.phase)) {
            resetEdges(nodeState);
        }
        // Each scale method compares one weight with this.settings, so all of them must run before
        // this.settings is replaced. On the first request this.settings is null, sameSettings
        // returns true and no rescaling happens. gridScale is only updated after this block, so
        // scaleDelay uses the previous request's grid scale.
        if (!sameSettings(weights, this.settings)) {
            scaleWeight(weights);
            applyBaseCost(weights);
            scaleLength(weights);
            scaleDelay(weights);
            scaleCongestion(weights);
            rerouteAll(weights);
        }
        this.phase = nodeState;
        this.settings = weights;
        // The same value applyBaseCost gives to net-sharing edges; it is used to restore
        // pendingEdges after the search.
        double onlyWeight = Math.min(this.settings.getHeadingWeight(), this.settings.getSharedCost());
        this.gridScale = request2.getGridScale();
        // Queued paths are applied first, with this.phase and this.settings already updated; the
        // pending sets are then replaced so that only this request's changes get restored.
        while (true) {
            if (!this.jobQueue.isEmpty()) {
                collectPending((Bucket) this.jobQueue.pop());
                if (localBuffer != null) {
                    break;
                }
                continue;
            }
            this.pendingEdges = new ElementSet();
            this.pendingNodes = new ElementSet();
            this.pendingWires = new ElementSet();
            break;
        }
        double d = this.settings.getFixedSideCost();
        this.doneWires = new HashSet<>();
        this.lockedNets = new HashSet<>();
        // changedComponents is created for every request and only filled when tracking is on.
        // estimateCost relies on it when a clearance cost is set.
        this.changedComponents = new HashSet<>();
        // Components labelled on the two end nodes are recorded as changed, and the wires
        // registered under them are marked dirty.
        if (this.context.getConfig().isEnabled()) {
            ripUpComponents(this.request.getEndNodes().getSource());
            ripUpComponents(this.request.getEndNodes().getTarget());
        }
        // Group nodes that fully contain the start or goal bounds are locked and their wires lose
        // their congestion and net-sharing costs for this request.
        ripUpNet(this.request.getBias().getStart().getBounds());
        ripUpNet(this.request.getBias().getGoal().getBounds());
        clearWireEdges(this.request.getEndNodes().getSource());
        clearWireEdges(this.request.getEndNodes().getTarget());
        ElementSet reset = new ElementSet();
        // Null when no port constraints exist or one allows any direction; in that case
        // applyFixedSides does nothing.
        boolean[] fixedSides = findFixedSides(request2);
        int i = 0;
        NetRoute existing = null;
        boolean clearing;
        EdgeIterator cursor;
        collect:
        {
            sides:
            {
                // Each source wire is created if needed, marked dirty, joined to the source node
                // at its four exit nodes, and given the fixed-side cost on the sides its ports do
                // not allow. The new source edges are kept in reset so they can be removed after
                // the search.
                while (i < request2.sourceCount()) {
                    NetRoute wire = request2.getSource(i).route;
                    existing = wire;
                    if (localBuffer != null) {
                        clearing = true;
                        break sides;
                    }
                    if (existing == null) {
                        wire = createWire(request2.getSource(i));
                    }
                    wire.fixedSides = fixedSides;
                    markWireDirtyAndEdges(wire);
                    reset.add(this.graph.createEdge(this.sourceNode, wire.nodes[1]));
                    reset.add(this.graph.createEdge(this.sourceNode, wire.nodes[5]));
                    reset.add(this.graph.createEdge(this.sourceNode, wire.nodes[7]));
                    reset.add(this.graph.createEdge(this.sourceNode, wire.nodes[3]));
                    applyFixedSides(wire, fixedSides, this.pendingWires, d);
                    i++;
                }
                i = 0;
                // Setting visited on target wires is how routeThroughNode recognises the goal; it
                // is cleared again right after the search.
                while (i < request2.targetCount()) {
                    NetRoute wire = request2.getTarget(i).route;
                    existing = wire;
                    if (localBuffer != null) {
                        clearing = true;
                        break sides;
                    }
                    if (existing == null) {
                        wire = createWire(request2.getTarget(i));
                    }
                    wire.visited = true;
                    markWireDirtyAndEdges(wire);
                    i++;
                }
                // Fills lane.costs for every wire and throws IllegalStateException if no target
                // wire is reached.
                routeThroughNode(this.graph, this.sourceNode);
                cursor = this.pendingWires.newIterator();
                // Fixed-side costs are per request, so every edge that got one goes back to 0.
                while (cursor.hasMore()) {
                    ((RouteEdge) cursor.currentEdge()).sharedCost = 0.0d;
                    cursor.advance();
                    if (localBuffer != null) {
                        break collect;
                    }
                }
                i = 0;
                while (i < request2.targetCount()) {
                    request2.getTarget(i).route.visited = false;
                    i++;
                    if (localBuffer != null) {
                        clearing = false;
                        break sides;
                    }
                }
                i = 0;
                clearing = false;
            }
            // Drops the fixed sides from the source wires again.
            while (true) {
                if (clearing) {
                    existing.fixedSides = null;
                    i++;
                    if (localBuffer == null) {
                        clearing = false;
                        continue;
                    }
                } else if (i < request2.sourceCount()) {
                    existing = request2.getSource(i).route;
                    clearing = true;
                    continue;
                }
                // The temporary source edges are removed so the next request can attach its own
                // source wires.
                cursor = reset.newIterator();
                break;
            }
        }
        while (true) {
            if (!cursor.hasMore()) {
                cursor = this.pendingEdges.newIterator();
                break;
            }
            this.graph.removeEdge(cursor.currentEdge());
            cursor.advance();
            if (localBuffer != null) {
                break;
            }
        }
        // Restores the net-sharing limit on edges zeroed by markWireDirty or clearPendingWires.
        while (true) {
            if (!cursor.hasMore()) {
                cursor = this.pendingNodes.newIterator();
                break;
            }
            ((RouteEdge) cursor.currentEdge()).limit = onlyWeight;
            cursor.advance();
            if (localBuffer != null) {
                break;
            }
        }
        // Restores congestion on edges whose usedCost was zeroed by clearPendingEdges.
        while (cursor.hasMore()) {
            RouteEdge edge = (RouteEdge) cursor.currentEdge();
            edge.usedCost = edge.baseCost;
            cursor.advance();
            if (localBuffer != null) {
                return;
            }
        }
        this.routed = true;
    }

    /**
     * True for intermediate-point data; route skips requests that start or end at one.
     */
    private static boolean isCellNode(Object r) {
        return r instanceof IntermediatePointPenalty.IntermediatePointData;
    }

    /**
     * Rebuilds the obstacle and component maps and recomputes every wire's congestion, but only
     * when one of the four bound costs read by applyCosts changed. update is false, so no wire is
     * marked dirty here.
     */
    private void rerouteAll(CostWeights weights) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        if (sameBounds(weights, this.settings)) {
            return;
        }
        if (this.cellMap != null) {
            this.context.getGraph().disposeNodeMap(this.cellMap);
        }
        this.cellMap = this.context.getGraph().newNodeMap();
        this.nodeWires = new HashMap<>();
        int i = 0;
        while (i < this.wires.size()) {
            applyCosts((Constraint) this.wires.get(i), weights, false);
            i++;
            if (localBuffer != null) {
                break;
            }
        }
    }

    /**
     * Computes a wire's congestion as the smallest positive cost among the categories its lane's
     * related objects fall into. Group nodes count when maxTime is positive, other nodes when
     * timeLimit is, penalty entries when the steer cost is, and weighted objects when the accel
     * cost is. For example, with maxTime 5 and timeLimit 3, a lane related to one group node and
     * one plain node gets congestion 3. Every counted object goes into netSet, which sameObstacles
     * compares.
     */
    private void applyCosts(Constraint lane, CostWeights weights, boolean update) {
        double timeLimit = weights.getTimeLimit();
        double clearance = weights.getSteerCost();
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        double accel = weights.getAccelCost();
        double maxTime = weights.getMaxTime();
        NetRoute wire = lane.route;
        NodeList2 cells = new NodeList2();
        HashSet oldNets = new HashSet<>();
        double limit = Double.MAX_VALUE;
        List related = this.planner.getRelated(lane);
        int i = 0;
        int count;
        while (true) {
            if (i < related.size()) {
                Object r = ((PathNode) related.get(i)).getNode();
                count = r instanceof Node2 ? 1 : 0;
                if (localBuffer != null) {
                    break;
                }
                if (count != 0) {
                    boolean present = this.context.getModel().isGroupNode((Node2) r);
                    if (present && maxTime > 0.0d) {
                        cells.add(r);
                        oldNets.add(r);
                        limit = Math.min(limit, maxTime);
                    } else if (!present && timeLimit > 0.0d) {
                        oldNets.add(r);
                        limit = Math.min(limit, timeLimit);
                    }
                } else if (clearance > 0.0d && r instanceof EdgeLabelProcessor.PenaltyEntry) {
                    // Registers the wire under the entry's component so ripUpComponents can find
                    // it later.
                    applyEdgeCostsForNode(wire, ((EdgeLabelProcessor.PenaltyEntry) r).getEdge(), update);
                    oldNets.add(r);
                    limit = Math.min(limit, clearance);
                } else if (accel > 0.0d && r instanceof EdgeLabelPartitionLayer.WeightedObject) {
                    oldNets.add(r);
                    limit = Math.min(limit, accel);
                }
                i++;
                continue;
            }
            count = oldNets.size();
            break;
        }
        // The congestion is written as both base and used cost on the wire's exit edges that exist
        // so far; connectSides gives it to edges created later.
        if (count > 0) {
            wire.congestion = limit;
            assignWireCost(wire, limit);
            // Cells are registered as obstacles only when every counted object is a group cell; in
            // the example above, 2 counted objects against 1 cell means nothing is registered.
            if (oldNets.size() == cells.size()) {
                registerObstacles(wire, cells, update);
                if (localBuffer != null) {
                    wire.congestion = 0.0d;
                }
            }
        } else {
            wire.congestion = 0.0d;
        }
        // Always replaced, also when empty, so isUsed and sameObstacles see this run's result.
        wire.netSet = oldNets;
    }

    /**
     * Recomputes straight-through costs when the heading weight changes: side length divided by
     * gridScale times the weight. Edges leaving entry 2 or 6 cross the lane's width, the others
     * its height. For example, width 40, grid 10 and weight 2 give 8.
     */
    private void scaleDelay(CostWeights weights) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        if (weights.getHeadingWeight() != this.settings.getHeadingWeight()) {
            double costB = weights.getHeadingWeight();
            EdgeIterator cursor = this.graph.edges();
            do {
                if (!cursor.hasMore()) {
                    return;
                }
                RouteEdge edge = (RouteEdge) cursor.currentEdge();
                if (edge.isDelayEdge) {
                    RouteNode firstNode = (RouteNode) edge.getSource();
                    NetRoute wire = firstNode.wire;
                    double size = wire.nodes[2] == firstNode || wire.nodes[6] == firstNode ? wire.net.getWidth() : wire.net.getHeight();
                    edge.delayCost = size / this.gridScale * costB;
                }
                cursor.advance();
            } while (localBuffer == null);
        }
    }

    /**
     * Recomputes bend and reversal costs as useCount times the new reverse cost: 1 for turn edges,
     * 2 for reversal edges and 0 for all other edges.
     */
    private void scaleLength(CostWeights weights) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        if (weights.getReverseCost() != this.settings.getReverseCost()) {
            double costB = weights.getReverseCost();
            EdgeIterator cursor = this.graph.edges();
            do {
                if (!cursor.hasMore()) {
                    return;
                }
                RouteEdge edge = (RouteEdge) cursor.currentEdge();
                edge.lengthCost = edge.useCount * costB;
                cursor.advance();
            } while (localBuffer == null);
        }
    }

    /**
     * Net-sharing edges, marked by hasWidth, carry min(heading weight, shared cost) as their
     * limit; this refreshes that value on every such edge when either weight changes.
     */
    private void applyBaseCost(CostWeights weights) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        if (weights.getHeadingWeight() != this.settings.getHeadingWeight() || weights.getSharedCost() != this.settings.getSharedCost()) {
            double r = Math.min(weights.getHeadingWeight(), weights.getSharedCost());
            EdgeIterator cursor = this.graph.edges();
            while (cursor.hasMore()) {
                RouteEdge edge = (RouteEdge) cursor.currentEdge();
                if (edge.hasWidth) {
                    edge.limit = r;
                }
                cursor.advance();
                if (localBuffer != null) {
                    return;
                }
            }
        }
    }

    /**
     * Clears every crowding mark, then recomputes the marks for every wire with the new shift
     * penalty.
     */
    private void resetEdges(NodeState nodeState) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        EdgeIterator cursor = this.graph.edges();
        int start;
        while (true) {
            if (cursor.hasMore()) {
                RouteEdge edge = (RouteEdge) cursor.currentEdge();
                start = edge.isLimited ? 1 : 0;
                if (localBuffer != null) {
                    break;
                }
                if (start != 0) {
                    edge.isLimited = false;
                    edge.widthCost = 0.0d;
                }
                cursor.advance();
                continue;
            }
            start = 0;
            break;
        }
        int i = start;
        while (i < this.wires.size()) {
            Constraint lane = (Constraint) this.wires.get(i);
            computeEdgeWeights(lane, lane.route, nodeState.getShiftPenalty(), this.settings.getCrowdingCost());
            i++;
            if (localBuffer != null) {
                break;
            }
        }
    }

    /**
     * Only edges already marked as crowded take the new crowding cost; which edges are marked is
     * left unchanged.
     */
    private void scaleCongestion(CostWeights weights) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        if (weights.getCrowdingCost() != this.settings.getCrowdingCost()) {
            double d = weights.getCrowdingCost();
            EdgeIterator cursor = this.graph.edges();
            do {
                if (!cursor.hasMore()) {
                    return;
                }
                RouteEdge edge = (RouteEdge) cursor.currentEdge();
                if (edge.isLimited) {
                    edge.widthCost = d;
                }
                cursor.advance();
            } while (localBuffer == null);
        }
    }

    /**
     * Straight-through edges carry kind times the scale cost. Edges with kind 0 end up with no
     * weighted cost.
     */
    private void scaleWeight(CostWeights weights) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        if (scaleCostOf(weights) != scaleCostOf(this.settings)) {
            double d = scaleCostOf(weights);
            EdgeIterator cursor = this.graph.edges();
            do {
                if (!cursor.hasMore()) {
                    return;
                }
                RouteEdge edge = (RouteEdge) cursor.currentEdge();
                edge.weightedCost = d * edge.kind;
                cursor.advance();
            } while (localBuffer == null);
        }
    }

    /**
     * The scale cost is the smallest of smoothness, reverse cost and stop penalty, for example
     * min(4, 2, 3) = 2.
     */
    private static double scaleCostOf(CostWeights weights) {
        return Math.min(Math.min(weights.getSmoothness(), weights.getReverseCost()), weights.getStopPenalty());
    }

    /**
     * Records each label of the node as changed, so estimateCost and applyEdgeCostsForNode treat
     * it as changed for this request, and marks the wires already registered under it.
     */
    private void ripUpComponents(Node2 net) {
        EdgeRoute[] comps = this.context.getGraph().getLabels((Object) net);
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        int tindex = 0;
        while (tindex < comps.length) {
            EdgeRoute component = comps[tindex];
            this.changedComponents.add(component);
            Guard wires2 = (Guard) this.nodeWires.get(component);
            if (wires2 != null) {
                int i = 0;
                while (i < wires2.size()) {
                    markWireDirtyAndEdges((NetRoute) wires2.get(i));
                    i++;
                    if (localBuffer != null) {
                        return;
                    }
                }
            }
            tindex++;
            if (localBuffer != null) {
                break;
            }
        }
    }

    /**
     * Marks the wire dirty so penaltyAt leaves out its congestion, and zeroes the congestion on
     * its exit edges. routeThroughNode clears dirty after the search, and route restores the edges
     * through pendingNodes.
     */
    private void markWireDirtyAndEdges(NetRoute wire) {
        RouteNode[] n = wire.nodes;
        clearPendingEdges(n[1]);
        clearPendingEdges(n[5]);
        clearPendingEdges(n[7]);
        clearPendingEdges(n[3]);
        wire.dirty = true;
    }

    /**
     * Only edges with a positive base cost are zeroed and queued, so the restore step copies back
     * just those.
     */
    private void clearPendingEdges(RouteNode n) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        EdgeIterator edges = n.outEdges((Edge) null);
        while (edges.hasMore()) {
            RouteEdge e = (RouteEdge) edges.currentEdge();
            if (e.baseCost > 0.0d) {
                e.usedCost = 0.0d;
                this.pendingNodes.add(e);
            }
            edges.advance();
            if (localBuffer != null) {
                break;
            }
        }
    }

    /**
     * Writes the cost on all out-edges of the four exit nodes.
     */
    private void assignWireCost(NetRoute wire, double cost) {
        RouteNode[] n = wire.nodes;
        assignEdgeCost(n[1], cost);
        assignEdgeCost(n[5], cost);
        assignEdgeCost(n[7], cost);
        assignEdgeCost(n[3], cost);
    }

    private void assignEdgeCost(RouteNode n, double cost) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        EdgeIterator edges = n.outEdges((Edge) null);
        while (edges.hasMore()) {
            RouteEdge e = (RouteEdge) edges.currentEdge();
            e.baseCost = cost;
            e.usedCost = cost;
            edges.advance();
            if (localBuffer != null) {
                break;
            }
        }
    }

    /**
     * Locks each group node whose bounds fully contain the given bounds. The wires registered
     * under it lose their congestion and, through clearWireEdges, possibly their net-sharing
     * penalty for this request.
     */
    private void ripUpNet(Rect bounds) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        for (Node2 net : (HashSet<Node2>) collectNets(bounds)) {
            if (this.context.getGraph().getBounds(net).containsBox(bounds)) {
                this.lockedNets.add(net);
                Guard wires2 = (Guard) this.cellMap.read(net);
                if (wires2 != null) {
                    int i = 0;
                    while (i < wires2.size()) {
                        markWireDirtyAndEdges((NetRoute) wires2.get(i));
                        i++;
                        if (localBuffer != null) {
                            return;
                        }
                    }
                }
                clearWireEdges(net);
            }
            if (localBuffer != null) {
                return;
            }
        }
    }

    /**
     * Collects the group nodes listed by any lane that listLanesIn returns for the bounds; the set
     * removes duplicates.
     */
    private HashSet collectNets(Rect bounds) {
        List lanes = this.planner.listLanesIn(bounds);
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        HashSet nets = new HashSet<>();
        CollisionIndex model = this.context.getModel();
        int laneIndex = 0;
        while (laneIndex < lanes.size()) {
            List cells = Constraint.getNodes((Constraint) lanes.get(laneIndex));
            int cellIndex = 0;
            while (cellIndex < cells.size()) {
                Node2 net = (Node2) cells.get(cellIndex);
                boolean isOccupied = model.isGroupNode(net);
                if (localBuffer != null) {
                    break;
                }
                if (isOccupied) {
                    nets.add(net);
                }
                cellIndex++;
            }
            laneIndex++;
            if (localBuffer != null) {
                return nets;
            }
        }
        return nets;
    }

    /**
     * Marks wires under this node as done when every one of their nets is locked or is the start
     * or goal node, and zeroes the net-sharing limits on their exit edges. A wire with a single
     * net always qualifies. For example, nets {A, B} with A locked and B the goal qualify; nets
     * {A, C} with C free do not.
     */
    private void clearWireEdges(Node2 net) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        Guard wires2 = (Guard) this.netMap.read(net);
        if (wires2 == null) {
            return;
        }
        int i = 0;
        do {
            if (i >= wires2.size()) {
                return;
            }
            NetRoute wire = (NetRoute) wires2.get(i);
            // A wire already in doneWires has been handled during this request and is skipped.
            if (!this.doneWires.contains(wire)) {
                HashSet nets = wire.getNets();
                boolean connected = true;
                boolean contains;
                check:
                {
                    if (nets.size() > 1) {
                        Object first = this.request.getBias().getStart().getNode();
                        Object second = this.request.getBias().getGoal().getNode();
                        for (Node2 node : (HashSet<Node2>) nets) {
                            contains = this.lockedNets.contains(node);
                            if (localBuffer != null) {
                                break check;
                            }
                            if (!contains && first != node && second != node) {
                                connected = false;
                                break;
                            }
                        }
                    }
                    contains = connected;
                }
                if (contains) {
                    markWireDirty(wire);
                    this.doneWires.add(wire);
                }
            }
            i++;
        } while (localBuffer == null);
    }

    /**
     * Zeroes the net-sharing limit on the wire's four exit nodes; route restores it through
     * pendingEdges.
     */
    private void markWireDirty(NetRoute wire) {
        RouteNode[] n = wire.nodes;
        clearPendingWires(n[1]);
        clearPendingWires(n[5]);
        clearPendingWires(n[7]);
        clearPendingWires(n[3]);
    }

    /**
     * Only net-sharing edges are changed and queued.
     */
    private void clearPendingWires(RouteNode n) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        EdgeIterator edges = n.outEdges((Edge) null);
        while (edges.hasMore()) {
            RouteEdge e = (RouteEdge) edges.currentEdge();
            if (e.hasWidth) {
                e.limit = 0.0d;
                this.pendingEdges.add(e);
            }
            edges.advance();
            if (localBuffer != null) {
                break;
            }
        }
    }

    /**
     * Builds the wire for a lane and registers it in wires, netMap and doneWires. lane.route must
     * be set before applyCosts, which reads it. computeNodeCosts must run before
     * computeWireWeights, whose edgeBetween lookups need the internal edges. update is true, so a
     * wire built during a request joins that request's ripped-up state.
     */
    private NetRoute createWire(Constraint lane) {
        NetRoute w = new NetRoute(lane, this.graph);
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        int i = 0;
        while (true) {
            if (i < w.nodes.length) {
                w.nodes[i].wire = w;
                i++;
                if (localBuffer != null) {
                    break;
                }
                continue;
            }
            lane.route = w;
            applyCosts(lane, this.settings, true);
            w.computeNodeCosts(this.graph, this.settings, this.gridScale);
            this.wires.add(lane);
            computeWireWeights(lane, w, scaleCostOf(this.settings));
            break;
        }
        List list = Constraint.getNodes(lane);
        if (list == null || list.isEmpty()) {
            return w;
        }
        // Lanes with nodes take part in net sharing: the wire is registered under each node so
        // clearWireEdges can reach it.
        w.hasNets = true;
        boolean broken = true;
        Object first = this.request.getBias().getStart().getNode();
        Object second = this.request.getBias().getGoal().getNode();
        int k = 0;
        while (true) {
            if (k < list.size()) {
                Node2 net = (Node2) list.get(k);
                Guard wires2 = (Guard) this.netMap.read(net);
                if (localBuffer != null) {
                    break;
                }
                if (wires2 == null) {
                    wires2 = new Guard();
                    this.netMap.set(net, wires2);
                }
                wires2.add(w);
                if (!this.lockedNets.contains(net) && net != first && net != second) {
                    broken = false;
                }
                k++;
                continue;
            }
            // A wire whose nets are all locked or are the request's end nodes is done.
            if (broken) {
                this.doneWires.add(w);
            }
            break;
        }
        return w;
    }

    /**
     * Counts the lane's straight links on the four straight-through edges: horizontal links on the
     * 6-to-3 and 2-to-7 edges, the others on the 0-to-5 and 4-to-1 edges. Each count times length
     * becomes weightedCost. For example, three horizontal straight links and a length of 2 give
     * the two horizontal edges a cost of 6. A lane without links leaves the edges unchanged.
     */
    private void computeWireWeights(Constraint lane, NetRoute wire, double length) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        Guard segs = ((CrossingDetector) lane.getVisitor()).getRouteIndex();
        if (segs == null || segs.isEmpty()) {
            return;
        }
        RouteEdge southWest = wire.edgeBetween(6, 3);
        southWest.kind = 0;
        RouteEdge northEast = wire.edgeBetween(2, 7);
        northEast.kind = 0;
        RouteEdge northWest = wire.edgeBetween(0, 5);
        northWest.kind = 0;
        RouteEdge southEast = wire.edgeBetween(4, 1);
        southEast.kind = 0;
        ListNode n = segs.firstCell();
        while (true) {
            if (n != null) {
                LaneLink link = (LaneLink) n.getValue();
                byte kind = (byte) link.linkKind().getValue();
                if (localBuffer != null) {
                    break;
                }
                if (kind == (byte) EdgeShape.STRAIGHT_BENDING.getValue() || kind == (byte) EdgeShape.STRAIGHT.getValue()) {
                    if (link.toNode().isHorizontal()) {
                        southWest.kind++;
                        northEast.kind++;
                    } else {
                        northWest.kind++;
                        southEast.kind++;
                    }
                }
                n = n.getNext();
                continue;
            }
            southWest.weightedCost = southWest.kind * length;
            northEast.weightedCost = northEast.kind * length;
            northWest.weightedCost = northWest.kind * length;
            break;
        }
        southEast.weightedCost = southEast.kind * length;
    }

    /**
     * A wire built while its component is already marked as changed is made dirty at once. Every
     * wire is registered under the component so later requests can rip it up.
     */
    private void applyEdgeCostsForNode(NetRoute wire, EdgeRoute component, boolean update) {
        if (update && this.changedComponents.contains(component)) {
            markWireDirtyAndEdges(wire);
        }
        Guard wires2 = (Guard) this.nodeWires.get(component);
        if (wires2 == null) {
            wires2 = new Guard();
            this.nodeWires.put(component, wires2);
        }
        wires2.add(wire);
    }

    /**
     * Registers the wire under every cell of the list that is not the parent of another cell in
     * the list, that is under the innermost cells only. With update set, a wire touching a locked
     * cell is marked dirty right away.
     */
    private void registerObstacles(NetRoute wire, NodeList2 cells, boolean update) {
        CollisionIndex model = this.context.getModel();
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        HashSet originals = new HashSet<>();
        NodeIterator cursor = cells.nodes();
        while (true) {
            if (cursor.hasMore()) {
                Node2 original = model.getParent(cursor.node());
                originals.add(original);
                cursor.advance();
                if (localBuffer != null) {
                    break;
                }
                continue;
            }
            cursor = cells.nodes();
            break;
        }
        while (cursor.hasMore()) {
            Node2 cell = cursor.node();
            if (!originals.contains(cell)) {
                Guard wires2 = (Guard) this.cellMap.read(cell);
                if (wires2 == null) {
                    wires2 = new Guard();
                    this.cellMap.set(cell, wires2);
                }
                wires2.add(wire);
                if (update && this.lockedNets.contains(cell)) {
                    markWireDirtyAndEdges(wire);
                }
            }
            cursor.advance();
            if (localBuffer != null) {
                break;
            }
        }
    }

    // Returns the sides fixed by port constraints, or null if any side may be used.
    private boolean[] findFixedSides(RouteRequest request2) {
        // Index 0 stands for NORTH, 1 for EAST, 2 for SOUTH and 3 for WEST; a constraint can set
        // several of them.
        ClosedSet constraints = request2.getBias().getTracker();
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        List list = constraints.getAttributes(false);
        if (list == null || list.isEmpty()) {
            return null;
        }
        boolean[] sides = new boolean[4];
        int i = 0;
        while (i < list.size()) {
            Attribute constraint = (Attribute) list.get(i);
            if (constraint.getDirection().getValue() == Compass.ANY.getValue()) {
                return null;
            }
            if (constraint.covers(Compass.NORTH)) {
                sides[0] = true;
            }
            if (constraint.covers(Compass.EAST)) {
                sides[1] = true;
            }
            if (constraint.covers(Compass.SOUTH)) {
                sides[2] = true;
            }
            if (constraint.covers(Compass.WEST)) {
                sides[3] = true;
            }
            i++;
            if (localBuffer != null) {
                break;
            }
        }
        return sides;
    }

    /**
     * Puts the fixed-side cost on the exit edges of each side no port allows: node 1 for north, 3
     * for east, 5 for south and 7 for west. route later resets the edges it queues.
     */
    private static void applyFixedSides(NetRoute wire, boolean[] sides, ElementSet target, double cost) {
        if (sides == null) {
            return;
        }
        if (!sides[0]) {
            applySideCost(wire.nodes[1].outEdges((Edge) null), target, cost);
        }
        if (!sides[1]) {
            applySideCost(wire.nodes[3].outEdges((Edge) null), target, cost);
        }
        if (!sides[2]) {
            applySideCost(wire.nodes[5].outEdges((Edge) null), target, cost);
        }
        if (!sides[3]) {
            applySideCost(wire.nodes[7].outEdges((Edge) null), target, cost);
        }
    }

    /**
     * Skips edges that already carry a shared cost, so repeated calls from connectSides never
     * raise or double-queue an edge.
     */
    private static void applySideCost(EdgeIterator edges, ElementSet target, double cost) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        while (edges.hasMore()) {
            RouteEdge e = (RouteEdge) edges.currentEdge();
            if (e.sharedCost == 0.0d) {
                e.sharedCost = cost;
                target.add(e);
            }
            edges.advance();
            if (localBuffer != null) {
                break;
            }
        }
    }

    /**
     * Paths are only queued here; their weights change at the start of the next route. Nothing is
     * queued once the config reports done.
     */
    void addRoutedPath(Bucket path) {
        if (this.context.getConfig().isDone()) {
            return;
        }
        this.jobQueue.add(path);
    }

    /**
     * Updates straightness weights and crowding marks for the lane of each step that has both a
     * previous step and a link. Nothing happens when both the scale cost and the crowding cost are
     * zero or negative, and crowding also needs a positive shift penalty.
     */
    private void collectPending(Bucket path) {
        double bendWeight = scaleCostOf(this.settings);
        double crowding = this.settings.getCrowdingCost();
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        double spacing = this.phase.getShiftPenalty();
        if (bendWeight <= 0.0d && crowding <= 0.0d) {
            return;
        }
        Guard steps = path.getNodes();
        int i = 0;
        while (i < steps.size()) {
            Expansion w = (Expansion) steps.get(i);
            Expansion previous = w.getPrevious();
            LaneLink link = w.getLink();
            if (previous != null && link != null) {
                NetRoute wire = previous.getConstraint().route;
                if (wire != null) {
                    Constraint lane = previous.getConstraint();
                    if (bendWeight > 0.0d) {
                        computeWireWeights(lane, wire, bendWeight);
                    }
                    if (crowding > 0.0d && spacing > 0.0d) {
                        computeEdgeWeights(lane, wire, spacing, crowding);
                    }
                }
            }
            i++;
            if (localBuffer != null) {
                break;
            }
        }
    }

    /**
     * Counts links on each side of the lane: a link's start counts on the side opposite its
     * from-direction, its end on its to-direction side. Zero-length endpoints are counted once per
     * distinct min value. A side's capacity is 1 + floor(extent / length), using width for UP and
     * DOWN and height for the others. For example, width 30 and spacing 10 give 4, so five links
     * on UP mark every out-edge of exit node 1 as crowded.
     */
    private void computeEdgeWeights(Constraint lane, NetRoute wire, double length, double factor) {
        int[] counts = new int[4];
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        HashSet[] seen = {new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>()};
        Guard segs = ((CrossingDetector) lane.getVisitor()).getRouteIndex();
        if (segs == null || segs.isEmpty()) {
            return;
        }
        ListNode n = segs.firstCell();
        while (true) {
            if (n != null) {
                LaneLink link = (LaneLink) n.getValue();
                Alignment dir = link.fromNode();
                if (localBuffer != null) {
                    break;
                }
                if (dir != null) {
                    int i = dir.opposite().getIndex();
                    if (link.startEdge().getLength() > 0.0d || seen[i].add(link.startEdge().getMin())) {
                        counts[i]++;
                    }
                }
                Alignment type = link.toNode();
                if (type != null) {
                    int i2 = type.getIndex();
                    if (link.endEdge().getLength() > 0.0d || seen[i2].add(link.endEdge().getMin())) {
                        counts[i2]++;
                    }
                }
                n = n.getNext();
                continue;
            }
            int leftRight = 1 + (int) Math.floor(lane.getWidth() / length);
            int topBottom = 1 + (int) Math.floor(lane.getHeight() / length);
            if (counts[Alignment.UP.getIndex()] > leftRight) {
                computeEdgeCost(factor, wire.nodes[1]);
            }
            if (counts[Alignment.DOWN.getIndex()] > leftRight) {
                computeEdgeCost(factor, wire.nodes[5]);
            }
            if (counts[Alignment.RIGHT.getIndex()] > topBottom) {
                computeEdgeCost(factor, wire.nodes[3]);
            }
            if (counts[Alignment.LEFT.getIndex()] > topBottom) {
                computeEdgeCost(factor, wire.nodes[7]);
            }
            break;
        }
    }

    /**
     * Sets the crowding cost and the isLimited flag on every out-edge of the node; resetEdges and
     * scaleCongestion use that flag.
     */
    private void computeEdgeCost(double cost, RouteNode n) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        EdgeIterator edges = n.outEdges((Edge) null);
        while (edges.hasMore()) {
            RouteEdge e = (RouteEdge) edges.currentEdge();
            e.widthCost = cost;
            e.isLimited = true;
            edges.advance();
            if (localBuffer != null) {
                return;
            }
        }
    }

    // Searches from the start node until a target wire is reached, then stores the reached costs per lane side.
    private void routeThroughNode(Graph g, RouteNode start) {
        // Runs a Dijkstra-style search in which queue keys add penaltyAt to the distance. The
        // first target node popped sets searchLimit, and any node popped beyond it ends the
        // search.
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        if (g.nodeCount() == 0) {
            return;
        }
        IndexedPriorityQueue2 queue = new IndexedPriorityQueue2(g);
        start.distance = 0.0d;
        queue.insert(start, 0.0d);
        boolean reached = false;
        this.searchLimit = Double.MAX_VALUE;
        while (!queue.isEmpty()) {
            RouteNode node = (RouteNode) queue.poll();
            node.queued = false;
            double distance = node.distance;
            if (localBuffer != null || distance > this.searchLimit) {
                break;
            }
            // The margin equals the cost of one reversal edge. For example, a target reached at 30
            // with reverse cost 5 gives a limit of 40.
            if (!reached && node != this.sourceNode && node.wire.visited) {
                this.searchLimit = distance + 2.0d * this.settings.getReverseCost();
                reached = true;
            }
            // Neighbours are linked in when a wire is first reached, so the graph grows during the
            // search.
            if (node != this.sourceNode && !node.wire.flagged) {
                markVisited(node);
            }
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.getNext()) {
                RouteNode next = (RouteNode) edge.getTarget();
                double cost = distance + ((RouteEdge) edge).totalCost();
                // visited here means the node has been queued at least once in this search; the
                // start node is never queued again.
                if (!next.visited && next != start) {
                    next.distance = cost;
                    queue.insert(next, cost + penaltyAt(next));
                    next.queued = true;
                    next.visited = true;
                } else if (cost + EPSILON < next.distance) {
                    next.distance = cost;
                    if (queue.contains(next)) {
                        queue.updateKey(next, cost + penaltyAt(next));
                    } else {
                        queue.insert(next, cost + penaltyAt(next));
                    }
                    next.visited = true;
                }
            }
        }
        if (!reached) {
            throw new IllegalStateException("Did not reach source cell in pre-routing.");
        }
        int i = 0;
        while (i < this.wires.size()) {
            Constraint lane = (Constraint) this.wires.get(i);
            if (lane.costs == null) {
                lane.costs = new double[8];
            }
            NetRoute wire = lane.route;
            for (int k = 0; k < 8; k++) {
                RouteNode n = wire.nodes[k];
                double distance = n.distance;
                if (localBuffer != null) {
                    break;
                }
                // Nodes that lie beyond the limit or were never settled get searchLimit minus
                // their penalty, floored at 0. For example, a limit of 50 and a penalty of 8 give
                // 42. Settled nodes keep their exact distance.
                if (distance > this.searchLimit || n.visited && n.queued) {
                    double penalty = penaltyAt(n);
                    if (penalty > 0.0d) {
                        lane.costs[k] = Math.max(0.0d, this.searchLimit - penalty);
                    } else {
                        lane.costs[k] = this.searchLimit;
                    }
                } else {
                    lane.costs[k] = distance;
                }
                // Node state is reset for the next search and dirty is cleared, so the wire's
                // congestion counts again from now on.
                n.distance = Double.MAX_VALUE;
                n.visited = false;
                n.queued = false;
            }
            wire.dirty = false;
            i++;
            if (localBuffer != null) {
                return;
            }
        }
    }

    /**
     * Sums the net-sharing penalty for a wire that has nets and is not done with the congestion of
     * a wire that is used and not dirty.
     */
    private double penaltyAt(RouteNode n) {
        NetRoute wire = n.wire;
        double penalty = 0.0d;
        if (wire.hasNets && !this.doneWires.contains(wire)) {
            penalty += Math.min(this.settings.getHeadingWeight(), this.settings.getSharedCost());
        }
        if (wire.isUsed() && !wire.dirty) {
            penalty += wire.congestion;
        }
        return penalty;
    }

    /**
     * Marks the wire so its neighbours are linked only once, then links each neighbouring lane's
     * wire, building it if needed. Because connectSides creates new edges with stored costs, dirty
     * or done wires must be zeroed again so that the new edges join this request's changes and its
     * restore sets.
     */
    private void markVisited(RouteNode n) {
        NetRoute wire = n.wire;
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        wire.flagged = true;
        List lanes = this.planner.listLanes(wire.net);
        int i = 0;
        while (i < lanes.size()) {
            Constraint lane = (Constraint) lanes.get(i);
            NetRoute source2 = lane.route;
            if (source2 == null) {
                source2 = createWire(lane);
            }
            if (!source2.flagged) {
                connectPair(wire, source2);
                if (wire.dirty) {
                    markWireDirtyAndEdges(wire);
                }
                if (source2.dirty) {
                    markWireDirtyAndEdges(source2);
                }
                if (this.doneWires.contains(wire)) {
                    markWireDirty(wire);
                }
                if (this.doneWires.contains(source2)) {
                    markWireDirty(source2);
                }
            }
            i++;
            if (localBuffer != null) {
                break;
            }
        }
    }

    /**
     * The new edge takes the net-sharing limit when the source wire has nets that differ from the
     * target's. It takes the source's congestion when the source is used and the target is unused
     * or related to a different object set, so moving between wires with equal obstacles costs no
     * congestion. A source wire's fixed-side cost is re-applied so the new edge gets it as well.
     */
    private void connectSides(NetRoute from, int fromSide, NetRoute to, int toSide) {
        RouteEdge edge = this.graph.createEdge(from.nodes[fromSide], to.nodes[toSide]);
        if (from.hasNets && !sameNets(from, to)) {
            edge.limit = Math.min(this.settings.getHeadingWeight(), this.settings.getSharedCost());
            edge.hasWidth = true;
        }
        double cost = from.congestion;
        if (from.isUsed() && (!to.isUsed() || !sameObstacles(from, to))) {
            edge.usedCost = cost;
            edge.baseCost = cost;
        }
        if (from.fixedSides != null) {
            applyFixedSides(from, from.fixedSides, this.pendingWires, this.settings.getFixedSideCost());
        }
    }

    /**
     * Set equality of the two wires' nets; false when the second wire has no nets.
     */
    private static boolean sameNets(NetRoute first, NetRoute second) {
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        if (!second.hasNets) {
            return false;
        }
        HashSet nets = first.getNets();
        HashSet others = second.getNets();
        if (nets.size() != others.size()) {
            return false;
        }
        for (Object o : nets) {
            boolean contains = others.contains(o);
            while (!contains) {
                if (localBuffer == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Set equality of the object sets counted by applyCosts.
     */
    private static boolean sameObstacles(NetRoute first, NetRoute second) {
        HashSet nets = first.netSet;
        SlotNode[] localBuffer = SearchStage.getLocalBuffer();
        HashSet others = second.netSet;
        if (nets.size() != others.size()) {
            return false;
        }
        for (Object o : nets) {
            boolean contains = others.contains(o);
            while (!contains) {
                if (localBuffer == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True means the crowding marks can stay: on the first request, or when the shift penalty is
     * unchanged.
     */
    private static boolean resetEdgesCheck(NodeState current, NodeState previous) {
        if (previous == null) {
            return true;
        }
        return current.getShiftPenalty() == previous.getShiftPenalty();
    }

    /**
     * True when there is no previous setting to compare with, so the first request does no
     * rescaling.
     */
    private static boolean sameSettings(CostWeights weights, CostWeights other) {
        if (other == null) {
            return true;
        }
        if (!sameBounds(weights, other)) {
            return false;
        }
        if (weights.getSharedCost() != other.getSharedCost()) {
            return false;
        }
        if (weights.getHeadingWeight() != other.getHeadingWeight()) {
            return false;
        }
        if (weights.getCrowdingCost() != other.getCrowdingCost()) {
            return false;
        }
        if (weights.getReverseCost() != other.getReverseCost()) {
            return false;
        }
        if (scaleCostOf(weights) != scaleCostOf(other)) {
            return false;
        }
        return weights.getHeadingWeight() == other.getHeadingWeight();
    }

    /**
     * Compares only the four costs that applyCosts reads, which decide whether rerouteAll must
     * recompute congestion.
     */
    private static boolean sameBounds(CostWeights weights, CostWeights other) {
        if (weights.getTimeLimit() != other.getTimeLimit()) {
            return false;
        }
        if (weights.getSteerCost() != other.getSteerCost()) {
            return false;
        }
        if (weights.getAccelCost() != other.getAccelCost()) {
            return false;
        }
        return weights.getMaxTime() == other.getMaxTime();
    }

    /**
     * True when the two boxes overlap or come within 1e-6 of each other on both axes. For example,
     * a source with x 0 and width 10 and a target at x 10 counts as touching on the x axis.
     */
    private static boolean boundsOverlap(RouteRequest request2) {
        Rect source = request2.getSourceShape().getBox();
        Rect target = request2.getTargetShape().getBox();
        if (!(source.x + source.width > target.x - 1.0E-6)) {
            return false;
        }
        if (!(source.y + source.height > target.y - 1.0E-6)) {
            return false;
        }
        if (!(source.x < target.x + target.width + 1.0E-6)) {
            return false;
        }
        return source.y < target.y + target.height + 1.0E-6;
    }

    /**
     * Disposes both node maps through the current request's graph; the null graph makes the next
     * route call init again.
     */
    void clear() {
        if (this.netMap != null) {
            this.request.getEnvironment().getGraph().disposeNodeMap(this.netMap);
        }
        if (this.cellMap != null) {
            this.request.getEnvironment().getGraph().disposeNodeMap(this.cellMap);
        }
        this.graph = null;
    }

    private static IllegalStateException unwrap(IllegalStateException e) {
        return e;
    }

    static class RouteNode extends Node2 {
        /**
         * Double.MAX_VALUE between searches; routeThroughNode resets it after storing costs.
         */
        double distance = Double.MAX_VALUE;
        NetRoute wire;
        /**
         * Set once the node has been queued in the current search.
         */
        boolean visited;
        /**
         * Set while the node sits in the queue without having been polled.
         */
        boolean queued;

        protected RouteNode(Graph g) {
            super(g);
        }
    }

    static class RouteEdge extends Edge {
        /**
         * useCount times the reverse cost.
         */
        double lengthCost;
        /**
         * Only on the four straight-through edges: side length over grid scale times the heading
         * weight.
         */
        double delayCost;
        /**
         * Net-sharing penalty, only on edges with hasWidth.
         */
        double limit;
        /**
         * kind times the scale cost.
         */
        double weightedCost;
        /**
         * Fixed-side cost for the current request only.
         */
        double sharedCost;
        /**
         * Crowding cost, set together with isLimited.
         */
        double widthCost;
        /**
         * Congestion used by the search; zeroed for ripped-up wires and copied back from baseCost
         * afterwards.
         */
        double usedCost;
        double baseCost;
        boolean isDelayEdge;
        boolean hasWidth;
        int kind;
        int useCount;
        boolean isLimited;

        protected RouteEdge(Graph g, Node2 u, Edge before, Node2 v, Edge after, @Nonnull Placement pu, @Nonnull Placement pv) {
            super(g, u, before, v, after, pu, pv);
        }

        /**
         * The sum of all seven cost parts; baseCost is not included.
         */
        double totalCost() {
            return this.lengthCost + this.delayCost + this.limit + this.weightedCost + this.sharedCost + this.widthCost + this.usedCost;
        }
    }

    /**
     * Makes the graph create RouteNode and RouteEdge objects, which the casts throughout the
     * router depend on.
     */
    static class RouteGraph extends Graph {
        @Override
        public RouteNode createNode() {
            return new RouteNode(this);
        }

        @Override
        public RouteEdge createEdge(Node2 u, Node2 v) {
            return new RouteEdge(this, u, null, v, null, Placement.AFTER, Placement.AFTER);
        }
    }

    // Eight route nodes per lane; wires are entered through the odd indices 1, 3, 5 and 7.
    static class NetRoute {
        /**
         * Even indices 0, 2, 4 and 6 receive edges from neighbouring wires, and odd indices send
         * edges onward, so every internal edge runs from an even index to an odd one.
         */
        final RouteNode[] nodes;
        /**
         * Marks target wires during route.
         */
        boolean visited;
        final Constraint net;
        HashSet cachedNets;
        boolean[] fixedSides;
        boolean hasNets;
        boolean dirty;
        /**
         * Set once markVisited has linked the wire's neighbours.
         */
        boolean flagged;
        /**
         * Objects counted by applyCosts; a non-empty set means the wire carries congestion.
         */
        HashSet netSet;
        double congestion;

        NetRoute(Constraint lane, RouteGraph g) {
            this.net = lane;
            SlotNode[] localBuffer = SearchStage.getLocalBuffer();
            this.nodes = new RouteNode[8];
            int i = 0;
            while (i < this.nodes.length) {
                this.nodes[i] = g.createNode();
                i++;
                if (localBuffer != null) {
                    break;
                }
            }
        }

        /**
         * Needs netSet, which createWire always sets through applyCosts.
         */
        boolean isUsed() {
            return this.netSet.size() > 0;
        }

        /**
         * Builds the set of lane nodes once and caches it; an empty node list leaves the cache
         * null and null is returned.
         */
        HashSet getNets() {
            SlotNode[] localBuffer = SearchStage.getLocalBuffer();
            if (this.cachedNets == null) {
                List nets = Constraint.getNodes(this.net);
                if (!nets.isEmpty()) {
                    this.cachedNets = new HashSet<>(nets.size());
                    int k = 0;
                    while (k < nets.size()) {
                        HashSet set = this.cachedNets;
                        if (localBuffer != null) {
                            return set;
                        }
                        set.add(nets.get(k));
                        k++;
                    }
                }
            }
            return this.cachedNets;
        }

        /**
         * Builds the 16 internal edges from each entry to each exit. The eight turn edges have
         * useCount 1, the four reversal edges (0-1, 4-5, 6-7, 2-3) have useCount 2 and twice the
         * reverse cost, and the four straight-through edges get delay costs. For example, height
         * 40, grid 10 and heading weight 2 give the vertical straight-through edges a cost of 8.
         */
        void computeNodeCosts(RouteGraph g, CostWeights pen, double grid) {
            double lengthCost = pen.getReverseCost();
            double d = pen.getHeadingWeight();
            double heightCost = this.net.getHeight() / grid * d;
            double widthCost = this.net.getWidth() / grid * d;
            RouteEdge d0To7 = g.createEdge(this.nodes[0], this.nodes[7]);
            SlotNode[] localBuffer = SearchStage.getLocalBuffer();
            d0To7.useCount = 1;
            d0To7.lengthCost = lengthCost;
            RouteEdge d0To3 = g.createEdge(this.nodes[0], this.nodes[3]);
            d0To3.useCount = 1;
            d0To3.lengthCost = lengthCost;
            RouteEdge d4To7 = g.createEdge(this.nodes[4], this.nodes[7]);
            d4To7.useCount = 1;
            d4To7.lengthCost = lengthCost;
            RouteEdge d4To3 = g.createEdge(this.nodes[4], this.nodes[3]);
            d4To3.useCount = 1;
            d4To3.lengthCost = lengthCost;
            RouteEdge d6To5 = g.createEdge(this.nodes[6], this.nodes[5]);
            d6To5.useCount = 1;
            d6To5.lengthCost = lengthCost;
            RouteEdge d6To1 = g.createEdge(this.nodes[6], this.nodes[1]);
            d6To1.useCount = 1;
            d6To1.lengthCost = lengthCost;
            RouteEdge d2To5 = g.createEdge(this.nodes[2], this.nodes[5]);
            d2To5.useCount = 1;
            d2To5.lengthCost = lengthCost;
            RouteEdge d2To1 = g.createEdge(this.nodes[2], this.nodes[1]);
            d2To1.useCount = 1;
            d2To1.lengthCost = lengthCost;
            RouteEdge d0To1 = g.createEdge(this.nodes[0], this.nodes[1]);
            d0To1.useCount = 2;
            d0To1.lengthCost = 2.0d * lengthCost;
            RouteEdge d4To5 = g.createEdge(this.nodes[4], this.nodes[5]);
            d4To5.useCount = 2;
            d4To5.lengthCost = 2.0d * lengthCost;
            RouteEdge d6To7 = g.createEdge(this.nodes[6], this.nodes[7]);
            d6To7.useCount = 2;
            d6To7.lengthCost = 2.0d * lengthCost;
            RouteEdge d2To3 = g.createEdge(this.nodes[2], this.nodes[3]);
            d2To3.useCount = 2;
            d2To3.lengthCost = 2.0d * lengthCost;
            RouteEdge d4To1 = g.createEdge(this.nodes[4], this.nodes[1]);
            d4To1.isDelayEdge = true;
            d4To1.delayCost = heightCost;
            RouteEdge d6To3 = g.createEdge(this.nodes[6], this.nodes[3]);
            d6To3.isDelayEdge = true;
            d6To3.delayCost = widthCost;
            RouteEdge d2To7 = g.createEdge(this.nodes[2], this.nodes[7]);
            d2To7.isDelayEdge = true;
            d2To7.delayCost = widthCost;
            RouteEdge d0To5 = g.createEdge(this.nodes[0], this.nodes[5]);
            d0To5.isDelayEdge = true;
            d0To5.delayCost = heightCost;
            if (localBuffer != null) {
                SlotNode.setState(SlotNode.getState());
            }
        }

        /**
         * Looks up an internal edge between two node indices of this wire; computeWireWeights uses
         * it for the straight-through edges that computeNodeCosts created.
         */
        RouteEdge edgeBetween(int xIndex, int yIndex) {
            return (RouteEdge) this.nodes[xIndex].edgeTo(this.nodes[yIndex]);
        }
    }
}
