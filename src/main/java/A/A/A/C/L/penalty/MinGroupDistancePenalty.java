package A.A.A.C.L.penalty;

import app.graph2.Node2;
import app.graph2.Rect;
import app.graph2.SlotNode;
import app.layout.EdgeType;
import app.layout.CollisionIndex;

import java.util.Arrays;
import java.util.List;

/**
   Search stage that punishes a too small distance between group nodes
   and the routed edge.
   */
class MinGroupDistancePenalty extends SearchStage {

	private double penalty;
	private Object firstNode;
	private Object secondNode;
	private Rect nodeBounds;
	private Rect edgeBounds;
	private CollisionIndex checker;
	private boolean enabled;

	/**
	 * Only the references taken from a request and the context are cleared. Penalty and enabled
	 * keep their values until the next onExit.
	 */
	@Override
	protected void reset() {
		super.reset();

		firstNode = null;
		secondNode = null;
		nodeBounds = null;
		edgeBounds = null;
		checker = null;
	}

	@Override
	protected void setContext(SearchContext context) {
		super.setContext(context);

		// The model's isGroupNode decides what counts as a group node in all checks below.
		checker = context.getModel();
	}

	@Override
	protected void onExit(SearchState request) {
		super.onExit(request);

		// The stage is active only for a positive crossing penalty. With zero or less, the nodes
		// and bounds are not read from the request, and every evaluation yields 0.
		penalty = request.getConfig().getPenaltySettings().getSpeedCost();
		enabled = penalty > 0;
		if (enabled) {
			// firstNode and secondNode are compared with graph nodes by identity (== and
			// contains), so they must be the same instances the zones hold.
			firstNode = request.getStart().getNode();
			secondNode = request.getGoal().getNode();
			nodeBounds = request.getGoal().getBounds();
			edgeBounds = request.getStart().getBounds();
		}
	}

	@Override
	protected double computePenalty(Expansion hop) {
		if (!enabled) {
			return 0.0;
		}

		double result = 0.0;
		// The first hop of a route has no parent, so it is never punished.
		if (hop.getPrevious() == null) {
			return result;
		}

		// check the zone of the hop and the zone of its parent
		Constraint zone = hop.getConstraint();
		Constraint nextZone = hop.getPrevious().getConstraint();
		boolean touches = touchesGroup(zone);
		boolean nextTouches = touchesGroup(nextZone);
		// The penalty is added once, even when both zones touch a group node.
		if (touches || nextTouches) {
			result += penalty;
		}

		return result;
	}
	
	@Override
	void evaluateAll(Expansion hop, 
		Constraint zone, 
		Domain[] domains, 
		LaneLink[] links,
		double[] penalties,
		double[] weights) {
		
		if (!enabled) {
			// A value is reported even while disabled, so every evaluation reports exactly one
			// value.
			recordValue("punish minimal group node to edge distance", 
				0, false);

			return;
		}
		
		double result = 0.0;

		if (isMinimalEdge(hop, zone)) {
			result = penalty;
		}
		
		// Every entry gets the same penalty, whatever its domain. With no penalty the array keeps
		// its incoming values.
		if (result > 0.0) {
			Arrays.fill(penalties, result);
		}
	
		recordValue("punish minimal group node to edge distance", 
			result, false);
	}

	/**
	   Checks if the given zone contains a group node, other than the first
	   node, whose bounds do not contain the edge bounds.
	   
	   @param zone the zone
	   @return true if such a group node is found
	   */
	private boolean touchesGroup(Constraint zone) {
		List nodes = Constraint.getNodes(zone);
		SlotNode[] buffers = getSharedBuffers();
		for (int i = 0; i < nodes.size(); i++) {
			Node2 node = (Node2) nodes.get(i);
			boolean grouped = checker.isGroupNode(node); 
			if (buffers != null) {
				return grouped;
			}
			if (grouped) {
				// The first node never counts as a hit, because the route starts there.
				if (node == firstNode) {
					continue;
				}
				// A group node whose bounds contain the whole edge area does not count, because
				// the edge lies inside it anyway.
				if (!getContext().getGraph()
					.getBounds(node).containsBox(edgeBounds)) {

					return true;
				}
			}
			if (buffers != null) {
				break;
			}
		}

		return false;
	}
	
	/**
	   Checks if the step from the zone of the given hop to the given zone
	   passes a group node too closely.
	   
	   @param hop last route element that has been added to the route
	   @param zone zone that follows the hop
	   @return true if the step is to be punished
	   */
	private boolean isMinimalEdge(Expansion hop, Constraint zone) {
		Constraint last = hop.getConstraint();
		List lastEdges = Constraint.getEdges(last);
		List lastNodes = Constraint.getNodes(last);
		List zoneNodes = Constraint.getNodes(zone);
		// First case: a group node that appears in the next zone and is in neither the last zone's
		// nodes nor its edges. It is punished when its enlarged bounds do not contain the edge
		// bounds.
		Node2 unused = findUnusedNode(lastNodes, zoneNodes, lastEdges);
		// check node case
		if (unused != null) {
			if (!overlapsEdgeBounds(unused)) {
				return true;
			}
		}
		// Second case: a group node of the last zone that the next zone drops. If its enlarged
		// bounds miss the edge bounds, the step is not punished.
		unused = findUnusedGroupNode(lastNodes, zoneNodes, 
			Constraint.getEdges(zone));
		if (unused != null) {
			if (!overlapsEdgeBounds(unused)) {
				return false;
			}
			boolean overlap = overlapsNodeBounds(unused);
			boolean match = isEdgeBetween(hop);
			// match is true when the walk did not pass both kinds of zones.
			match = !match;
			// && binds tighter than ||. The step is excused when match holds and the node is the
			// first node, or when match holds, its enlarged bounds contain the node bounds, and it
			// is the second node.
			boolean excluded = match && unused == firstNode
				|| match && overlap && unused == secondNode;
			if (excluded) {
				return false;
			}

			return true;
		}

		return false;
	}
	
	/**
	   Walks from the given hop up to the start of the route and checks
	   whether a zone was passed that neither has a horizontal lane nor
	   contains the first node, and a zone that neither has a vertical lane
	   nor contains the second node.
	   
	   @param hop last route element 
	   @return true if both kinds of zones were passed
	   */
	private boolean isEdgeBetween(Expansion hop) {
		boolean firstMatch = true;
		boolean secondMatch = true;
		SlotNode[] buffers = getSharedBuffers();
		SearchState request = getState();
		Expansion parent = hop;
		while (firstMatch || secondMatch) {
			if (parent == null) {
				break;
			}
			Constraint zone = parent.getConstraint();
			firstMatch &= request.reachesStart(zone)
				|| Constraint.getNodes(zone).contains(firstNode);
			secondMatch &= request.reachesGoal(zone)
				|| Constraint.getNodes(zone).contains(secondNode);
			parent = parent.getPrevious();
			if (buffers != null) {
				break;
			}
		}

		return !firstMatch && !secondMatch;
	}
	
	/**
	   Checks if the enlarged bounds of the given node contain the edge
	   bounds.
	   
	   @param node the node
	   @return true if the edge bounds are contained
	   */
	private boolean overlapsEdgeBounds(Node2 node) {
		return overlaps(edgeBounds, node);
	}
	
	/**
	   Checks if the enlarged bounds of the given node contain the node
	   bounds.
	   
	   @param node the node
	   @return true if the node bounds are contained
	   */
	private boolean overlapsNodeBounds(Node2 node) {
		return overlaps(nodeBounds, node);
	}

	/**
	   Checks if the bounds of the given node, enlarged by the clearance and
	   the node's insets, contain the given bounds.
	   
	   @param bounds the bounds to test
	   @param node the node to test
	   @return true if the enlarged node bounds contain the given bounds
	   */
	private boolean overlaps(Rect bounds, Node2 node) {
		// Example: node box (10,20,30,40), clearance 5, insets left 2, right 3, top 1, bottom 4.
		// The test box becomes (3,14,45,55).
		double dist = getContext().getConfig().getMinNodeEdgeDistance();
		Rect nodeBox = getContext().getGraph().getBounds(node);
		EdgeType edgeType = EdgeType.forNode(getContext().getGraph(), node);
		double testX = nodeBox.getMinX() - dist - edgeType.left;
		double testY = nodeBox.getMinY() - dist - edgeType.top;
		double testWidth = nodeBox.getWidth() + 2.0 * dist 
			+ edgeType.left + edgeType.right;
		double testHeight = nodeBox.getHeight() + 2.0 * dist 
			+ edgeType.top + edgeType.bottom;
		Rect test = new Rect(testX, testY, testWidth, testHeight);
		
		return test.containsBox(bounds);
	}

	/**
	   Finds the first group node in the second list that is not
	   contained in one of the other two lists.
	   
	   @param nodes1 list of nodes
	   @param nodes2 list of nodes that is searched
	   @param nodes3 list of nodes
	   @return the first matching node of the second list, null if there is
	     none
	   */
	private Node2 findUnusedNode(List nodes1, List nodes2, List nodes3) {
		SlotNode[] buffers = getSharedBuffers();
		// Only the first match in list order is returned. The lists are searched with contains, so
		// each call is linear in their sizes.
		for (int i = 0; i < nodes2.size(); i++) {
			Node2 node = (Node2) nodes2.get(i);
			if (checker.isGroupNode(node)) {
				if (!nodes1.contains(node) && !nodes3.contains(node)) {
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
	   Finds the first group node in the first list that is not
	   contained in one of the other two lists.
	   
	   @param nodes1 list of nodes that is searched
	   @param nodes2 list of nodes
	   @param edges list of edges
	   @return the first matching node of the first list, null if there is
	     none
	   */
	private Node2 findUnusedGroupNode(List nodes1, List nodes2, List edges) {
		SlotNode[] buffers = getSharedBuffers();
		for (int i = 0; i < nodes1.size(); i++) {
			Node2 node = (Node2) nodes1.get(i);
			if (checker.isGroupNode(node)) {
				if (!nodes2.contains(node) && !edges.contains(node)) {
					return node;
				}
			}
			if (buffers != null) {
				break;
			}
		}

		return null;
	}
}
