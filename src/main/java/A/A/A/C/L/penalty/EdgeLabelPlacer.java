package A.A.A.C.L.penalty;

import A.A.A.C.Block;
import A.A.A.C.EdgeLabel2;
import A.A.A.C.Graph;
import A.A.A.C.NodeBounds;
import A.A.A.C.PortConstraint;
import A.A.A.C.PortPoint;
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

/**
 * Extension that fixes an edge's start or end point when exactly one label candidate fits at the
 * node.
 */
class EdgeLabelPlacer extends ExtensionBase {

	private static final double UNIT_LENGTH = 1.0;
	private static final double EPSILON = 1.0e-6;

	@Override
	public void process(SearchContext context, LineLayout state) {
		super.process(context, state);

		SlotNode[] checkpoint = SearchStage.getSharedBuffers();
		Graph graph = context.getGraph();
		Engine layoutGraph = context.getEngine();

		Reader labels = graph.getProperty(EdgeLabel2.LABEL_KEY);
		// Nothing to do when labels are disabled, there is no label property, and there are no
		// ports.
		if (!layoutGraph.isLabelsEnabled() && labels == null && !layoutGraph.hasPorts()) {
			return;
		}
		EdgeIterator e = graph.edges();
		edgeLoop: while (e.hasNext()) {
			Edge edge = e.next();
			Node2 source = edge.getSource();
			Node2 target = edge.getTarget();
			ArrayList sourceCandidates = new ArrayList();
			ArrayList targetCandidates = new ArrayList();

			// Candidates come from the first source that applies: port constraints, then engine
			// label candidates, then per-node label values.
			collect: {
				if (hasLabelConflict(graph, edge)) {
					PortConstraint spc = layoutGraph.getPortConstraint(edge, true);
					if (spc != null) {
						sourceCandidates.add(createLabelHandle(spc, graph, edge, true));
					}
					PortConstraint tpc = layoutGraph.getPortConstraint(edge, false);
					if (tpc != null) {
						targetCandidates.add(createLabelHandle(tpc, graph, edge, false));
					}
					if (checkpoint == null) {
						break collect;
					}
				}
				if (hasFreeSlots(layoutGraph, edge)) {
					Collection sourceItems = layoutGraph.getLabelCandidates(edge, true);
					if (sourceItems != null && !sourceItems.isEmpty()) {
						sourceCandidates.addAll(sourceItems);
					}
					Collection targetItems = layoutGraph.getLabelCandidates(edge, false);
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
							sourceCandidates.add(((EdgeLabel2.Candidate) sourceKeys.next()).getHandle());
							if (checkpoint != null) {
								break collect;
							}
						}
					}
					EdgeLabel2 targetValue = (EdgeLabel2) labels.read(target);
					if (targetValue != null) {
						Iterator targetKeys = targetValue.iterator();
						while (targetKeys.hasNext()) {
							targetCandidates.add(((EdgeLabel2.Candidate) targetKeys.next()).getHandle());
							if (checkpoint != null) {
								continue edgeLoop;
							}
						}
					}
				}
			}

			ElementSet labelSize = layoutGraph.getRecord(edge).getRoute();
			PathNode reset = placeLabel(graph, source, sourceCandidates, labelSize.getLateralCost());
			// Locked edges and short edges keep their searched start.
			if (reset != null && !layoutGraph.isLocked(edge) && isLongEdge(layoutGraph, edge)) {
				EdgePathRequest epr = layoutGraph.getPathRequest(edge, state);
				SearchState s = epr.getFirstRequest();
				if (s.isStartInStartRegion()) {
					s.setStart(reset);
					epr.setResult(reset);
					ArrayList ls = new ArrayList(1);
					// The first candidate gives the size; it must be a PortPoint, or the cast
					// fails.
					PortPoint lc = (PortPoint) sourceCandidates.get(0);
					ls.add(PortPoint.of(0.0, 0.0, lc.getWidth(), lc.getHeight()));
					epr.setForwardNodes(ls);
				}
			}
			reset = placeLabel(graph, target, targetCandidates, labelSize.getLateralCost());
			if (reset != null && !layoutGraph.isLocked(edge) && isLongEdge(layoutGraph, edge)) {
				EdgePathRequest epr = layoutGraph.getPathRequest(edge, state);
				SearchState s = epr.getLastRequest();
				if (s.isGoalInGoalRegion()) {
					s.setGoal(reset);
					epr.setEndResult(reset);
					ArrayList ls = new ArrayList(1);
					PortPoint lc = (PortPoint) targetCandidates.get(0);
					ls.add(PortPoint.of(0.0, 0.0, lc.getWidth(), lc.getHeight()));
					epr.setBackwardNodes(ls);
				}
			}

			e.advance();
			if (checkpoint != null) {
				break;
			}
		}
	}

	// returns a node only when exactly one candidate fits at the node
	private PathNode placeLabel(Graph graph, Node2 node, ArrayList candidates, double width) {
		LineLayout context = this.getState();

		PathNode result = null;

		SlotNode[] checkpoint = SearchStage.getSharedBuffers();
		boolean foundCandidate = false;

		int i = 0;
		for (;;) {
			if (i < candidates.size()) {
				PortPoint lh = (PortPoint) candidates.get(i);
				if (lh.isValid() && fitsAtNode(graph, node, lh)) {
					Point p = labelPosition(graph, node, lh);
					PathNode n = context.createNode(
							new Rect(p.getX() - 1.0 / 2.0, p.getY() - 1.0 / 2.0, 1.0, 1.0), new Marker());
					n.setSize(width);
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

	private boolean hasLabelConflict(Graph graph, Edge edge) {
		boolean conflict = PortConstraint.isPortConstrained(graph, edge);
		return conflict;
	}

	private boolean hasFreeSlots(Engine layoutGraph, Edge edge) {
		Collection sourceCandidates = layoutGraph.getLabelCandidates(edge, true);
		Collection targetCandidates = layoutGraph.getLabelCandidates(edge, false);
		return (sourceCandidates != null && !sourceCandidates.isEmpty())
				|| (targetCandidates != null && !targetCandidates.isEmpty());
	}

	private boolean hasLabelKeys(Edge edge, Reader labels) {
		boolean hasKeys = labels != null && (labels.read(edge.getSource()) != null
				|| labels.read(edge.getTarget()) != null);
		return hasKeys;
	}

	private static Point labelPosition(Graph graph, Node2 node, PortPoint label) {
		Point center = graph.getCenter(node);
		double x = center.getX() + label.getOffsetX();
		double y = center.getY() + label.getOffsetY();
		return new Point(x, y);
	}

	static final boolean fitsInside(Rect square, PortPoint label) {
		// The rectangle is grown by 1e-6 on every side, so points within that tolerance of the
		// border still count as inside.
		Rect enlarged = new Rect(square.getX() - 1.0e-6, square.getY() - 1.0e-6, square.getWidth() + 2.0e-6,
				square.getHeight() + 2.0e-6);
		Point center = new Point(square.getX() + square.getWidth() / 2.0, square.getY() + square.getHeight() / 2.0);
		boolean fits = overlapsRect(enlarged, center, label);
		return fits;
	}

	static final boolean fitsAtNode(Graph graph, Node2 node, PortPoint label) {
		NodeBounds square = graph.getNodeBounds(node);
		Rect enlarged = new Rect(square.getX() - 1.0e-6, square.getY() - 1.0e-6, square.getWidth() + 2.0e-6,
				square.getHeight() + 2.0e-6);
		Point center = graph.getCenter(node);
		boolean fits = overlapsRect(enlarged, center, label);
		return fits;
	}

	private static boolean overlapsRect(Rect square, Point center, PortPoint label) {
		Point p = new Point(center.getX() + label.getOffsetX(), center.getY() + label.getOffsetY());
		// Fits is true when the offset point lies outside the enlarged rectangle.
		boolean overlap = !Rect.containsPoint(square.getX(), square.getY(), square.getWidth(), square.getHeight(),
				p.getX(), p.getY(), true);
		return overlap;
	}

	private static PortPoint createLabelHandle(PortConstraint portConstraint, Graph graph, Edge edge,
			boolean inStart) {
		// Default-size constraints use the block default, others the side code as the length
		// index.
		int ls = portConstraint.isDefaultSize() ? Block.DEFAULT_SIZE.getSize() : portConstraint.getSide().getCode();

		if (portConstraint.isAnchored()) {
			Point p = inStart ? graph.getSourcePoint(edge) : graph.getTargetPoint(edge);
			return PortPoint.of(p.getX(), p.getY(), Block.toLength(ls), 0.0);
		}

		return PortPoint.of(Block.toLength(ls));
	}

	private static boolean isLongEdge(Engine layoutGraph, Edge edge) {
		ElementSet ls = layoutGraph.getRecord(edge).getRoute();
		double avg = ls.getMaxNodes();
		// Edges with a value of 10 or less are never long, whatever the other weights.
		if (avg <= 10.0) {
			return false;
		}
		boolean isLong = avg > ls.getLengthWeight() * 5.0 && avg > ls.getAccelCost() && avg > ls.getSteerCost()
				&& avg > ls.getTimeLimit() && avg > ls.getMaxTime() && avg > ls.getSmoothness() * 5.0
				&& avg > ls.getReverseCost() * 2.0;
		return isLong;
	}
}
