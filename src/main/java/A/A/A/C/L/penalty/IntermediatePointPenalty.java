/*
 * Makes routed edges pass through the points of their requested path list, and steers the search
 * at those points. addIntermediatePoints splits each routed edge's request into a chain of search
 * states, one split per kept point. It also registers a small box carrying IntermediatePointData
 * for each point in the routing layout's spatial index. During a search, onExit records the
 * alignment in which the previous sub-state's result ended. computePenalty then charges the first
 * step from the start depending on whether it keeps that alignment. computeValue charges heavily
 * for touching the request's own intermediate point anywhere but at the goal.
 */
package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.SlotNode;
import app.layout.Alignment;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class IntermediatePointPenalty extends SearchStage {

    /**
     * Points closer than this to the last kept point are skipped and cause no split.
     */
    private static final double MIN_DISTANCE = 0.1;
    /**
     * Value returned by computeValue when a non-goal node touches one of the request's own
     * intermediate points.
     */
    private static final double CROSSING_PENALTY = 1000.0;
    /**
     * Alignment of the last node in the previous sub-state's result; null for the first sub-state
     * or when that result is missing.
     */
    private Alignment previousEdge;

    @Override
    protected void onExit(SearchState state) {
        super.onExit(state);
        previousEdge = null;
        List<Object> pathList = state.getRequest().getSubRequests();

        // The sub-request list holds this state among its siblings, so index - 1 is the state for
        // the path that leads up to this one.
        int index = pathList.indexOf(state);
        if (index > 0) {
            Bucket result = ((SearchState) pathList.get(index-1)).getResult();
            if (result != null) {
                previousEdge = result.getNode(result.size() - 1).getAlignment();
            }
        }
    }

    @Override
    protected double computePenalty(Expansion entry) {
        SlotNode[] buffers = getSharedBuffers();
        double penalty = 0;
        if (previousEdge != null) {
            Expansion sibling = entry.getPrevious();
            if (sibling != null) {
                // Only the first step away from the start is charged: keeping the previous
                // alignment costs the heuristic weight, and any other alignment costs the pivot
                // cost.
                if (getState().reachesStart(sibling.getConstraint())) {
                    if (entry.getAlignment() == previousEdge) {
                        penalty = getState().getConfig().getPenaltySettings().getHeuristicWeight();
                        if (buffers == null) {
                            return penalty;
                        }
                    }
                    if (entry.getAlignment() != previousEdge) {
                        CostWeights costWeights = getState().getConfig().getPenaltySettings();
                        penalty = costWeights.getPivotCost();
                    }
                }
            }
        }
        return penalty;
    }

    @Override
    protected double computeValue(Expansion pred, Constraint node, Domain domain, LaneLink lnk, double value) {
        SlotNode[] buffers = getSharedBuffers();
        EdgePathRequest request = getState().getRequest();
        // Goal nodes, and requests without a path list, are never charged.
        if (!getState().reachesGoal(node) && request.getPathList() != null && !request.getPathList().isEmpty()) {
            List<PathNode> paths = (List<PathNode>) (List) getContext().getConfig().getRoutingState().getRelated(node);
            for (PathNode path : paths) {
                if (path.getPayload() instanceof IntermediatePointData) {
                    IntermediatePointData data = (IntermediatePointData) path.getPayload();
                    // Only the request's own points count; points of other edges add nothing here.
                    if (data.owner == request) {
                        return CROSSING_PENALTY;
                    }
                }
                if (buffers != null) {
                    break;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Builds one Attribute at (0, 0) with direction ANY; the same list serves as the backward and
     * forward node list at every split.
     */
    private static List<Object> createInitialList() {
        List<Object> result = new ArrayList<Object>();
        Compass block = Compass.ANY;
        Attribute attr = Attribute.of(0,0,block,0);
        result.add(attr);
        return result;
    }

    static final void addIntermediatePoints(Graph graph, Engine engine, Settings config) {
        Edge[] edges = graph.getEdgeArray();
        SlotNode[] buffers = getSharedBuffers();
        Map<Point, PathNode> pointMap = new HashMap<Point, PathNode>();
        LineLayout rts = config.getRoutingState();
        // Without a SpatialIndex as the layout context, no points are added and no request is
        // split.
        if (!(rts.getContext()  instanceof  SpatialIndex)) {
            return;
        }
        SpatialIndex begin = (SpatialIndex)rts.getContext();
        double spacing = rts.computeSpacing();
        List<Object> stateList = createInitialList();
        for (int i = 0; i < edges.length; i++) {
            Edge edge = edges[i];
            if (engine.isRouted(edge)) {
                EdgePathRequest req = engine.getRequest(edge, rts);
                List<Point> pointList = (List<Point>) (List) req.getPathList();
                if (pointList != null && !pointList.isEmpty()) {
                    List<Object> subRequestList = req.getSubRequests();
                    SearchState topState = (SearchState)subRequestList.get(0);
                    Point last = null;
                    // Each kept point p splits the current tail state in two: the left part ends
                    // at p, and the right part starts there and becomes the tail for the next
                    // point.
                    for (Point p : pointList) {
                        if (buffers != null) {
                            break;
                        }
                        // Distance is measured to the last kept point, not the last listed one;
                        // with points (0,0), (0.05,0) and (0.2,0), the second is skipped and the
                        // third is kept because it lies 0.2 from the first.
                        if (last !=null && Point.distance(last, p)<MIN_DISTANCE) {
                            continue;
                        }
                        // pointMap spans all edges, so a point that is met again reuses its box
                        // instead of adding a second one.
                        PathNode nd = pointMap.get(p);
                        if (nd == null) {
                            // Unit square centred on p: the point (10, 20) gives (9.5, 19.5, 1,
                            // 1).
                            Rect rect = new Rect(p.getX()-.5,p.getY()-.5,1,1);
                            IntermediatePointData newDt = new IntermediatePointData(p,req);
                            nd = rts.addWrapper(rect,newDt);
                            begin.add(nd,spacing);
                            pointMap.put(p, nd);
                        }
                        // split the request at the intermediate point
                        SearchState rhs = req.splitRequest(topState, nd);
                        topState.setBackwardNodes(stateList);
                        rhs.setForwardNodes(stateList);
                        rhs.getConfig().setBendPenalty(0);
                        topState.getConfig().setCrossingPenalty(0);
                        topState = rhs;
                        last = p;
                        if (buffers != null) {
                            break;
                        }
                    }
                }
            }
            if (buffers != null) {
                break;
            }
        }
    }

    /**
     * Payload of an intermediate point box; owner lets computeValue tell the edge's own points
     * apart from those of other edges.
     */
    static class IntermediatePointData {
        Point location;
        EdgePathRequest owner;
        public IntermediatePointData(Point location, EdgePathRequest request) {
            this.location = location;
            this.owner = request;
        }
        @Override
        public String toString() {
            return "IntermediatePointData{" + "location=" + location + '}';
        }
    }
}
