/*
 * Pins the end of a long edge to one fixed label position at its source or target node while the
 * search expands. For each end, onExpand collects candidate Attributes from the edge's label
 * constraints, the engine's points or the graph's node-candidate property. placeLabel turns each
 * fixed candidate whose offset point lies outside the node's slightly enlarged bounds into a 1×1
 * wrapper node, and returns that node only if there is exactly one. When the edge is long and not
 * excluded, that node becomes the start or goal of the edge's path request, with a single forward
 * or backward node carrying the first candidate's direction and cost.
 */
package A.A.A.C.L.penalty;

import app.layout.Attribute;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.EdgeLabel2;
import app.layout.Graph;
import app.layout.NodeBounds;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Reader;
import app.graph2.SlotNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class EdgeLabelPlacer extends ExtensionBase {

	private static final double UNIT_LENGTH = 1.0;
	private static final double EPSILON = 1.0e-6;

	@Override
	public void onExpand(SearchContext context, LineLayout state) {
		super.onExpand(context, state);

		SlotNode[] checkpoint = SearchStage.getSharedBuffers();
		Graph graph = context.getGraph();
		Engine layoutGraph = context.getEngine();

		Reader labels = graph.getProperty(EdgeLabel2.NODE_CANDIDATES_KEY);
		// Nothing can give candidates when the graph has no node-candidate property and the engine
		// holds no source or target routes, so the whole pass is skipped.
		if (!layoutGraph.hasSourceRoutesSet() && labels == null && !layoutGraph.hasTargetRoutesSet()) {
			return;
		}
		EdgeIterator e = graph.edges();
		edgeLoop: while (e.hasNext()) {
			Edge edge = e.edge();
			Node2 source = edge.getSource();
			Node2 target = edge.getTarget();
			ArrayList sourceCandidates = new ArrayList();
			ArrayList targetCandidates = new ArrayList();

			// Candidate sources are tried in a fixed order: label constraints, then engine points,
			// then node candidates. When the shared buffers are null, the first source that
			// applies ends collection, so later sources only serve as fallbacks.
			collect: {
				if (hasLabelConflict(graph, edge)) {
					EdgeLabel spc = layoutGraph.getAnchor(edge, true);
					if (spc != null) {
						sourceCandidates.add(createLabelHandle(spc, graph, edge, true));
					}
					EdgeLabel tpc = layoutGraph.getAnchor(edge, false);
					if (tpc != null) {
						targetCandidates.add(createLabelHandle(tpc, graph, edge, false));
					}
					// The label-constraint step ends collection even when neither anchor was
					// found, as long as hasLabelConflict held.
					if (checkpoint == null) {
						break collect;
					}
				}
				if (hasFreeSlots(layoutGraph, edge)) {
					Collection sourceItems = layoutGraph.getPoints(edge, true);
					if (sourceItems != null && !sourceItems.isEmpty()) {
						sourceCandidates.addAll(sourceItems);
					}
					Collection targetItems = layoutGraph.getPoints(edge, false);
					if (targetItems != null && !targetItems.isEmpty()) {
						targetCandidates.addAll(targetItems);
					}
					if (checkpoint == null) {
						break collect;
					}
				}
				if (hasLabelKeys(edge, labels)) {
					EdgeLabel2 sourceValue = (EdgeLabel2) labels.read(source);
					if (sourceValue != null) {
						Iterator sourceKeys = sourceValue.iterator();
						while (sourceKeys.hasNext()) {
							sourceCandidates.add(((EdgeLabel2.Item) sourceKeys.next()).getPoint());
							if (checkpoint != null) {
								break collect;
							}
						}
					}
					EdgeLabel2 targetValue = (EdgeLabel2) labels.read(target);
					if (targetValue != null) {
						Iterator targetKeys = targetValue.iterator();
						while (targetKeys.hasNext()) {
							targetCandidates.add(((EdgeLabel2.Item) targetKeys.next()).getPoint());
							if (checkpoint != null) {
								continue edgeLoop;
							}
						}
					}
				}
			}

			// The port's lateral cost becomes the penalty of every wrapper node that placeLabel
			// creates for this edge.
			CostWeights labelSize = layoutGraph.getPort(edge).getPenaltySettings();
			PathNode reset = placeLabel(graph, source, sourceCandidates, labelSize.getLateralCost());
			// All three checks must pass: a unique placement, an edge the engine does not exclude,
			// and an edge that isLongEdge rates as long.
			if (reset != null && !layoutGraph.isExcluded(edge) && isLongEdge(layoutGraph, edge)) {
				EdgePathRequest epr = layoutGraph.getRequest(edge, state);
				SearchState s = epr.getFirstRequest();
				// The start is replaced only when the first request's start lies in its start
				// region; otherwise the request stays as it is.
				if (s.isStartInStartRegion()) {
					s.setStart(reset);
					epr.setStart(reset);
					ArrayList ls = new ArrayList(1);
					// The first candidate gives the side and cost; it must be an Attribute, or the cast
					// fails.
					Attribute lc = (Attribute) sourceCandidates.get(0);
					ls.add(Attribute.of(0.0, 0.0, lc.getDirection(), lc.getCost()));
					epr.setForwardNodes(ls);
				}
			}
			// Mirrors the source case, using the last request's goal, setGoal and the backward
			// nodes.
			reset = placeLabel(graph, target, targetCandidates, labelSize.getLateralCost());
			if (reset != null && !layoutGraph.isExcluded(edge) && isLongEdge(layoutGraph, edge)) {
				EdgePathRequest epr = layoutGraph.getRequest(edge, state);
				SearchState s = epr.getLastRequest();
				if (s.isGoalInGoalRegion()) {
					s.setGoal(reset);
					epr.setGoal(reset);
					ArrayList ls = new ArrayList(1);
					Attribute lc = (Attribute) targetCandidates.get(0);
					ls.add(Attribute.of(0.0, 0.0, lc.getDirection(), lc.getCost()));
					epr.setBackwardNodes(ls);
				}
			}

			// The iterator is advanced at the end of the body, so the continue to edgeLoop in the
			// target-candidate loop skips this advance.
			e.advance();
			if (checkpoint != null) {
				break;
			}
		}
	}

	// returns a node only when exactly one candidate fits at the node
	private PathNode placeLabel(Graph graph, Node2 node, ArrayList candidates, double width) {
		LineLayout context = this.getContext();

		// Each qualifying candidate adds a wrapper to the context, even when a second qualifying
		// candidate sets the result back to null.
		PathNode result = null;

		SlotNode[] checkpoint = SearchStage.getSharedBuffers();
		boolean foundCandidate = false;

		int i = 0;
		for (;;) {
			if (i < candidates.size()) {
				Attribute lh = (Attribute) candidates.get(i);
				if (lh.isFixed() && fitsAtNode(graph, node, lh)) {
					Point p = labelPosition(graph, node, lh);
					PathNode n = context.addWrapper(
							new Rect(p.getX() - 1.0 / 2.0, p.getY() - 1.0 / 2.0, 1.0, 1.0), new Marker());
					n.setPenalty(width);
					if (!foundCandidate) {
						result = n;
						if (checkpoint != null) {
							result = null;
						}
					} else {
						result = null;
					}
					foundCandidate = true;
				}
			} else {
				break;
			}
			i++;
			if (checkpoint != null) {
				break;
			}
		}

		return result;
	}

	/**
	 * True when the graph holds a label constraint for either end of the edge, which is what makes
	 * getAnchor worth asking.
	 */
	private boolean hasLabelConflict(Graph graph, Edge edge) {
		boolean conflict = EdgeLabel.forSource(graph, edge) != null || EdgeLabel.forTarget(graph, edge) != null;
		return conflict;
	}

	/**
	 * True when the engine has a non-empty point collection for at least one end of the edge.
	 */
	private boolean hasFreeSlots(Engine layoutGraph, Edge edge) {
		Collection sourceCandidates = layoutGraph.getPoints(edge, true);
		Collection targetCandidates = layoutGraph.getPoints(edge, false);
		return (sourceCandidates != null && !sourceCandidates.isEmpty())
				|| (targetCandidates != null && !targetCandidates.isEmpty());
	}

	/**
	 * False whenever the property is absent. Otherwise true if either end node has an entry.
	 */
	private boolean hasLabelKeys(Edge edge, Reader labels) {
		boolean hasKeys = labels != null && (labels.read(edge.getSource()) != null
				|| labels.read(edge.getTarget()) != null);
		return hasKeys;
	}

	/**
	 * The label's x and y are offsets from the node center. For example, center (50, 20) and
	 * offset (15, -5) give (65, 15).
	 */
	private static Point labelPosition(Graph graph, Node2 node, Attribute label) {
		Point center = graph.getCenter(node);
		double x = center.getX() + label.getX();
		double y = center.getY() + label.getY();
		return new Point(x, y);
	}

	/**
	 * Applies the same test as fitsAtNode, but to a given rectangle and its own center instead of
	 * a node's bounds and center.
	 */
	static final boolean fitsInside(Rect square, Attribute label) {
		Rect enlarged = new Rect(square.getX() - 1.0e-6, square.getY() - 1.0e-6, square.getWidth() + 2.0e-6,
				square.getHeight() + 2.0e-6);
		Point center = new Point(square.getX() + square.getWidth() / 2.0, square.getY() + square.getHeight() / 2.0);
		boolean fits = overlapsRect(enlarged, center, label);
		return fits;
	}

	/**
	 * The bounds grow by 1e-6 on every side. The result is true when the offset point is not
	 * contained in them, as Rect.containsPointIn decides. For bounds x 0..10 centered at 5, offset
	 * 6 gives x = 11, which is outside, so the result is true.
	 */
	static final boolean fitsAtNode(Graph graph, Node2 node, Attribute label) {
		NodeBounds square = graph.getNodeBounds(node);
		Rect enlarged = new Rect(square.getX() - 1.0e-6, square.getY() - 1.0e-6, square.getWidth() + 2.0e-6,
				square.getHeight() + 2.0e-6);
		Point center = graph.getCenter(node);
		boolean fits = overlapsRect(enlarged, center, label);
		return fits;
	}

	/**
	 * Returns the negation of containment, so true means the label point lies outside the given
	 * rectangle.
	 */
	private static boolean overlapsRect(Rect square, Point center, Attribute label) {
		Point p = new Point(center.getX() + label.getX(), center.getY() + label.getY());
		boolean overlap = !Rect.containsPointIn(square.getX(), square.getY(), square.getWidth(), square.getHeight(),
				p.getX(), p.getY(), true);
		return overlap;
	}

	/**
	 * A strong constraint yields a fixed Attribute at the graph's source or target offset, with
	 * cost 0. A weak one yields an Attribute that carries only the side.
	 */
	private static Attribute createLabelHandle(EdgeLabel portConstraint, Graph graph, Edge edge,
			boolean inStart) {
		// Any-side constraints use the value of ANY, others their side's value.
		int ls = portConstraint.isAnySide() ? Compass.ANY.getValue() : portConstraint.getSide().getValue();

		if (portConstraint.isStrong()) {
			Point p = inStart ? graph.getSourceOffset(edge) : graph.getTargetOffset(edge);
			return Attribute.of(p.getX(), p.getY(), Compass.fromValue(ls), 0.0);
		}

		return Attribute.create(Compass.fromValue(ls));
	}

	/**
	 * getMaxNodes must exceed 10 and beat every weighted setting. For example, with 40 nodes,
	 * length weight 6 (30), accel 20, steer 10, time limit 30, max time 35, smoothness 4 (20) and
	 * reverse 15 (30), the edge is long, while 10 nodes returns false at once.
	 */
	private static boolean isLongEdge(Engine layoutGraph, Edge edge) {
		CostWeights ls = layoutGraph.getPort(edge).getPenaltySettings();
		double avg = ls.getMaxNodes();
		if (avg <= 10.0) {
			return false;
		}
		boolean isLong = avg > ls.getLengthWeight() * 5.0 && avg > ls.getAccelCost() && avg > ls.getSteerCost()
				&& avg > ls.getTimeLimit() && avg > ls.getMaxTime() && avg > ls.getSmoothness() * 5.0
				&& avg > ls.getReverseCost() * 2.0;
		return isLong;
	}
}
