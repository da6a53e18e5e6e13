/*
 * Charges distanceWeight, the lane cost, when a search step brings the route close to a node other
 * than the edge's source and target. For each search, onExit caches the end nodes, the start
 * bounds and the tracker, and enables the stage only for a positive lane cost; reset clears that
 * cache, and setContext supplies the group-node helper. computePenalty and computeValue ask
 * penaltyForEdge, which compares the nodes of a step's two constraints, and computePenalty also
 * asks findsBlockingNode, which looks at one constraint. evaluateAll is used for a whole step when
 * no tracker attribute has a direction other than ANY. Nodes count as close when their bounds,
 * grown by the minimum node-edge distance, meet the start bounds, or when they contain a visible
 * label anchor.
 */
package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Guard;
import app.graph2.Rect;
import app.graph2.SlotNode;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.CollisionIndex;
import app.layout.EdgeType;
import app.layout.Graph;

import java.util.Arrays;
import java.util.List;

class NodeEdgeDistancePenalty extends SearchStage {

    /**
     * Both are set in onExit and are never counted as blocking nodes.
     */
    private Object sourceNode;
    private Object targetNode;
    private CollisionIndex graphHelper;
    /**
     * Bounds of the search start; isNearEdgeBounds tests nodes against them.
     */
    private Rect nodeBounds;
    private ClosedSet nodeGraph;
    /**
     * True when some visible tracker attribute has a direction other than ANY; evaluateAll then
     * uses the base per-domain evaluation.
     */
    private boolean hasLabelledEdges;
    private boolean enabled;
    private double distanceWeight;

    @Override
    protected void reset() {
        super.reset();
        sourceNode = null;
        targetNode = null;
        nodeBounds = null;
        graphHelper = null;
        nodeGraph = null;
        hasLabelledEdges = false;
    }

    @Override
    protected void setContext(SearchContext context) {
        super.setContext(context);
        // graphHelper decides group nodes and parents for every node test below.
        graphHelper = context.getModel();
    }

    @Override
    protected void onExit(SearchState state) {
        super.onExit(state);
        distanceWeight = state.getConfig().getPenaltySettings().getLaneCost();
        // With a lane cost of 0 or less, the cached nodes and bounds are not refreshed and every
        // penalty is 0.
        enabled = distanceWeight > 0;
        if (enabled) {
            SearchState searchState = getState();
            this.sourceNode = searchState.getStart().getNode();
            this.targetNode = searchState.getGoal().getNode();
            this.nodeBounds = state.getStart().getBounds();
            this.nodeGraph = searchState.getTracker();
            hasLabelledEdges = hasNonDummyNode(this.nodeGraph);
        }
    }

    /**
     * True at the first visible attribute whose direction is not ANY; null attributes are skipped.
     */
    private static boolean hasNonDummyNode(ClosedSet tracker) {
        Iterable<Attribute> nodes = (List) tracker.getVisible(false);
        SlotNode[] buffers = getSharedBuffers();
        for (Attribute attr : nodes) {
            if (attr != null && attr.getDirection() != Compass.ANY) {
                return true;
            }
            if (buffers != null) {
                break;
            }
        }
        return false;
    }

    @Override
    protected double computePenalty(Expansion entry) {
        double penalty = 0;
        // The two checks add up, so with weight 5 a step scores 0, 5 or 10. The first step from
        // the start, which has no previous expansion, is never charged.
        if (enabled && entry.getPrevious() != null) {
            if (findsBlockingNode(entry.getConstraint())) {
                penalty += distanceWeight;
            }
            if (penaltyForEdge(entry.getPrevious(), entry.getConstraint(), entry.getDomain())) {
                penalty += distanceWeight;
            }
        }
        return penalty;
    }

    /**
     * Looks only at the first non-group node of n1 that is neither source nor target; if there is
     * no such node, the result is false.
     */
    private boolean findsBlockingNode(Constraint n1) {
        Guard siblings = collectNodes(n1);
        Node2 blockingNode = null;
        for (int i = 0; i < siblings.size(); i++) {
            Node2 node = (Node2) siblings.get(i);
            if (graphHelper.isGroupNode(node)) {
                continue;
            }
            if (node == sourceNode || node == targetNode) {
                continue;
            }
            blockingNode = node;
            break;
        }
        // A node is excused when an edge-endpoint ancestor overlaps it outside n1.
        if (blockingNode != null && overlapsNodeBounds(blockingNode, n1)) {
            return false;
        }
        if (blockingNode != null && !overlapsEdgeLabel(blockingNode) && !isNearEdgeBounds(blockingNode)) {
            return true;
        }
        return false;
    }

    @Override
    void evaluateAll(Expansion entry, Constraint n1, Domain[] domains, LaneLink[] links, double[] cost, double[] cost2) {
        SlotNode[] buffers = getSharedBuffers();
        double penalty = 0;
        // When labelled attributes exist, the base class scores the domains and the single penalty
        // below is not applied.
        if (hasLabelledEdges) {
            super.evaluateAll(entry, n1, domains, links, cost, cost2);
            if (buffers == null) {
                return;
            }
        }
        // Without a domain, the placement check in penaltyForEdge is skipped, so one answer covers
        // all entries.
        if (enabled && penaltyForEdge(entry,n1,null)) {
            penalty = distanceWeight;
        }
        if (penalty > 0) {
            Arrays.fill(cost, penalty);
        }
        recordTotal("punish minimal node to edge distance",penalty,false);
    }

    @Override
    protected double computeValue(Expansion entry, Constraint n1, Domain domain, LaneLink link, double value) {
        double penalty = 0;
        if (enabled && penaltyForEdge(entry,n1,domain)) {
            penalty = distanceWeight;
        }
        recordValue("punish minimal node to edge distance",penalty,false);
        return penalty;
    }

    private boolean penaltyForEdge(Expansion entry, Constraint n2, Domain domain2) {
        Listener2 listener = getState().getListener();
        // Constraints that the listener marks as both blocked and allowed, or as fixed, are never
        // charged.
        if (listener.isBlocked(n2) && listener.isAllowed(n2)) {
            return false;
        }
        if (listener.isFixed(n2)) {
            return false;
        }
        Constraint n1 = entry.getConstraint();
        List<Object> allEdges = Constraint.getEdges(n1);
        Guard nodes1 = collectNodes(n1);
        Guard nodes2 = collectNodes(n2);
        // First case, a node newly entered in n2: it is charged when it is far from the start
        // bounds and holds no label anchor, or when it is near and the tracker has no placement
        // for domain2.
        Node2 sibling = findFirstCandidate(nodes1, nodes2, allEdges);
        if (sibling != null) {
            if (listener.hasBlocker(sibling)) {
                return false;
            }
            if (listener.isExcluded(sibling)) {
                return false;
            }
            if (overlapsNodeBounds(sibling, n2)) {
                return false;
            }
            boolean overlapsBounds = isNearEdgeBounds(sibling);
            if (!overlapsBounds && !overlapsEdgeLabel(sibling)) {
                return true;
            }
            if (overlapsBounds && domain2 != null && !nodeGraph.hasPlacement(domain2, false)) {
                return true;
            }
        }
        // Second case, a node of n1 that is left behind and is not among n2's edges: it is charged
        // only if it is close and isAlwaysCrossing finds that the path has left both ends.
        Node2 other = findFirstOtherCandidate(nodes1, nodes2, Constraint.getEdges(n2));
        if (other != null) {
            boolean overlaps = isNearEdgeBounds(other) || overlapsEdgeLabel(other);
            if (overlaps && isAlwaysCrossing(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when an ancestor of n that is an endpoint of the current edge stays clear of n1 yet
     * overlaps n; a node without a parent gives false.
     */
    private boolean overlapsNodeBounds(Node2 n, Constraint n1) {
        SlotNode[] buffers = getSharedBuffers();
        Node2 test = graphHelper.getParent(n);
        if (test == null) {
            return false;
        }
        Graph graph = getContext().getGraph();
        // n1 is shrunk by 1e-6 on each side so that bounds which only touch it do not count: a
        // minimum of (0, 0) and a size of 10 x 10 give (0.000001, 0.000001, 9.999998, 9.999998).
        Rect b1 = new Rect(n1.getMinX() + 0.000001, n1.getMinY() + 0.000001,
                n1.getWidth() - 0.000002,
                n1.getHeight() - 0.000002);
        while (test != null) {
            boolean isEdgeNode = isEdgeEndpoint(test);
            if (buffers != null) {
                return isEdgeNode;
            }
            if (isEdgeNode) {
                Rect nodeBounds = graph.getBounds(test);
                if (!Rect.intersects(b1, nodeBounds)) {
                    Rect bounds = graph.getBounds(n);
                    if (Rect.intersects(nodeBounds, bounds)) {
                        return true;
                    }
                }
            }
            test = graphHelper.getParent(test);
            if (buffers != null) {
                break;
            }
        }
        return false;
    }

    /**
     * No node counts as an endpoint while the start is current.
     */
    private boolean isEdgeEndpoint(Node2 node) {
        Edge edge = getState().getContext();
        if (getState().isStartCurrent()) {
            return false;
        }
        return edge.getSource() == node || edge.getTarget() == node;
    }

    /**
     * Walks back over the parents while either side may still be reached; true if the
     * path neither touches the source nor the target.
     */
    private boolean isAlwaysCrossing(Expansion entry) {
        boolean allCrossing = true;
        boolean allCrossingTarget = true;
        SlotNode[] buffers = getSharedBuffers();
        Expansion current = entry;
        SearchState state = getState();
        // allCrossing turns false at the first expansion that neither reaches the start nor
        // contains the source, and allCrossingTarget does the same for the goal and the target.
        // The walk ends when both are false or when the chain runs out.
        do {
            if (!allCrossing && (buffers != null || !allCrossingTarget)) {
                break;
            }
            if (current != null) {
                Constraint n1 = current.getConstraint();
                allCrossing &= state.reachesStart(n1) || Constraint.getNodes(n1).contains(sourceNode);
                allCrossingTarget &= state.reachesGoal(n1) || Constraint.getNodes(n1).contains(targetNode);
                current = current.getPrevious();
            } else {
                break;
            }
        }
        while (buffers == null);
        return !allCrossing && !allCrossingTarget;
    }

    private boolean isNearEdgeBounds(Node2 n) {
        return intersectsExpandedBounds(nodeBounds, n);
    }

    private boolean overlapsEdgeLabel(Node2 n) {
        SlotNode[] buffers = getSharedBuffers();
        List<Attribute> nodes = (List) nodeGraph.getVisible(false);
        if (!nodes.isEmpty()) {
            Graph graph = getContext().getGraph();
            Rect bounds = graph.getBounds(n);
            boolean hit;
            for (Attribute a : nodes) {
                // A node overlaps a label when its bounds contain the anchor of any visible
                // attribute that has one.
                hit = nodeGraph.getAnchor(a, false) != null && bounds.containsPointOf(nodeGraph.getAnchor(a, false));
                if (buffers != null) {
                    return hit;
                }
                if (hit) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean intersectsExpandedBounds(Rect b, Node2 n2) {
        double margin = getContext().getConfig().getMinNodeEdgeDistance();
        Graph graph2 = getContext().getGraph();
        Rect b2 = graph2.getBounds(n2);
        EdgeType edgeType = EdgeType.forNode(getContext().getGraph(), n2);
        // Grows n2's bounds by margin on every side plus the EdgeType insets: bounds (10, 10, 20,
        // 20), margin 5 and a left inset of 2 give (3, 5, 32, 30).
        Rect expandedBounds = new Rect(b2.getX() - margin - edgeType.left,
                b2.getY() - margin - edgeType.top,
                b2.getWidth() + 2 * margin + edgeType.left + edgeType.right,
                b2.getHeight() + 2 * margin + edgeType.top + edgeType.bottom);
        return Rect.intersects(expandedBounds, b);
    }

    /**
     * Returns the first usable node of the current constraint (nodes2) that the parent
     * constraint (nodes1) does not contain and that is not listed in allEdges, unless
     * allEdges contains the source node and nodes2 has more than one node.
     */
    private Node2 findFirstCandidate(Guard nodes1, Guard nodes2, List<Object> allEdges) {
        SlotNode[] buffers = getSharedBuffers();
        for (int i = 0; i < nodes2.size(); i++) {
            Node2 node = (Node2) nodes2.get(i);
            if (!graphHelper.isGroupNode(node) && !nodes1.contains(node)) {
                if (!allEdges.contains(node)) {
                    return node;
                }
                if (allEdges.contains(sourceNode) && nodes2.size() > 1) {
                    return node;
                }
            }
            if (buffers != null) {
                break;
            }
        }
        return null;
    }

    /**
     * Returns the first usable node of the parent constraint (nodes1) that neither the
     * current constraint (nodes2) contains nor allEdges lists.
     */
    private Node2 findFirstOtherCandidate(Guard nodes1, Guard nodes2, List<Object> allEdges) {
        SlotNode[] buffers = getSharedBuffers();
        for (int i = 0; i < nodes1.size(); i++) {
            Node2 node = (Node2) nodes1.get(i);
            if (!graphHelper.isGroupNode(node) && !nodes2.contains(node) && !allEdges.contains(node)) {
                return node;
            }
            if (buffers != null) {
                break;
            }
        }
        return null;
    }

    /**
     * Returns the node list of n without group nodes, in the same order.
     */
    private Guard collectNodes(Constraint n) {
        List<Object> lst = Constraint.getNodes(n);
        SlotNode[] buffers = getSharedBuffers();
        Guard result = new Guard();
        for (int i = 0; i < lst.size(); i++) {
            Node2 node = (Node2) lst.get(i);
            if (!graphHelper.isGroupNode(node)) {
                result.add(node);
            }
            if (buffers != null) {
                break;
            }
        }
        return result;
    }

}
