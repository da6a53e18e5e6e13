package app.filter;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Rect;
import app.graph2.SegmentIterator;
import app.graph2.Shape2;
import app.graph2.Sorter;
import app.layout.EdgeRoute;
import app.layout.Label;
import app.layout.SpanProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The label placement that chooses one candidate for each label from a conflict graph. Each
 * candidate is a node of the conflict graph; two candidates of different labels whose boxes overlap
 * are joined by an edge whose cost grows with the share of the smaller box they have in common. A
 * candidate's weight comes from a {@link WeightedScorer} fed with the nodes, edge paths and other
 * candidates it overlaps; the overlap type sets how much each kind of overlap weighs. A subclass
 * chooses the candidates; the chosen ones are applied to their labels.
 */
abstract class Guard extends LoopGuard {
	/** Cost of two overlapping candidates, before the share of their overlap is added. */
	private static final double CONFLICT_COST = 50.0D;

	private OverlapType overlapType = OverlapType.BALANCED;
	private long timeLimit = 0L;
	private NodeMap nodeWeights;
	private WeightedScorer scorer;
	Graph graph;
	app.layout.Graph layout;
	NodeMap nodeIndex;
	NodeMap predicates;
	EdgeMap edgeCosts;

	@Nonnull
	public OverlapType getOverlapType() {
		return this.overlapType;
	}

	public void setOverlapType(@Nonnull OverlapType type) {
		this.overlapType = type;
	}

	/**
	 * After this many milliseconds the conflicts that are not yet found are left out; 0 or less
	 * means no limit.
	 */
	public void setTimeLimit(long millis) {
		this.timeLimit = millis;
	}

	/** The factor of the conflict costs: twice as much where label overlaps matter most. */
	double getScale() {
		return this.overlapType == OverlapType.LABEL_OVERLAP ? 2.0D : 1.0D;
	}

	NodeMap getNodeWeights() {
		return this.nodeWeights;
	}

	/** The weight of a candidate during a run: its score. */
	double measure(@Nonnull Label label) {
		return this.scorer.measure(label);
	}

	/** The conflict nodes of the chosen candidates, at most one for each placement step. */
	abstract NodeList2 chooseLabels(PlacementStep[] steps);

	@Override
	void applyLayout(app.layout.Graph layout, PlacementStep[] steps) {
		this.layout = layout;
		this.graph = new Graph();
		this.nodeIndex = this.graph.createNodeMap();
		this.predicates = this.graph.createNodeMap();
		this.edgeCosts = this.graph.createEdgeMap();
		this.nodeWeights = this.graph.createNodeMap();
		// Lets the pair callback find the conflict node of a label box.
		final Map<Label, Node2> nodeOf = new HashMap<>();
		List<Object> boxes = new ArrayList<>();
		for (int i = 0; i < steps.length; i++) {
			for (Cursor2 cursor = steps[i].getResult().cursor(); cursor.hasMore(); cursor.advance()) {
				Label label = (Label) cursor.current();
				Node2 node = this.graph.createNode();
				// The step index: candidates with the same index are alternatives for one label,
				// and the chosen one is written back to that step.
				this.nodeIndex.setInt(node, i);
				this.predicates.set(node, label);
				nodeOf.put(label, node);
				boxes.add(label);
			}
		}
		this.scorer = new WeightedScorer(steps, layout, this.getLabelingState());
		this.scorer.setFallbackScorer(this.getLabelModel());
		// Only these three types change the scorer weights; the other types keep its defaults.
		if (this.overlapType == OverlapType.NODE_OVERLAP) {
			this.scorer.setWeightDistance(2.0D * this.scorer.getWeightDistance());
		} else if (this.overlapType == OverlapType.EDGE_OVERLAP) {
			this.scorer.setWeightSpeed(2.0D * this.scorer.getWeightSpeed());
		} else if (this.overlapType == OverlapType.PREFERRED_PLACEMENT) {
			this.scorer.setWeightDelay(3.0D * this.scorer.getWeightDelay());
			this.scorer.setWeightSignal(3.0D * this.scorer.getWeightSignal());
		}
		for (NodeIterator nodes = layout.nodeIterator(); nodes.hasMore(); nodes.advance()) {
			boxes.add(new LoopGuard.NodeBox(layout.getBounds(nodes.current2()), nodes.current2()));
		}
		for (EdgeIterator edges = layout.edgeIterator(); edges.hasMore(); edges.advance()) {
			for (SegmentIterator segments = layout.getRoute(edges.currentEdge()).segmentCursor(); segments.hasMore(); segments.advance()) {
				boxes.add(new LoopGuard.LabelCandidate(segments.segment(), edges.currentEdge()));
			}
		}
		// Taken just before the pair search, so the limit covers only that search. Once it passes,
		// every later pair is ignored and those conflicts and overlaps never reach the graph or
		// the scorer.
		final long start = System.currentTimeMillis();
		// Pairs with no label in them, such as a node box with an edge segment, are dropped.
		Sorter.sort(boxes, new Sorter.PairCallback() {
			@Override
			public void accept(Object a, Object b) {
				if (timeLimit > 0 && System.currentTimeMillis() - start > timeLimit) {
					return;
				}
				if (a instanceof Label && b instanceof Label) {
					addConflict(nodeOf.get((Label) a), nodeOf.get((Label) b));
				} else if (a instanceof Label || b instanceof Label) {
					Label label = (Label) (a instanceof Label ? a : b);
					Object other = a instanceof Label ? b : a;
					if (other instanceof LoopGuard.NodeBox) {
						addNodeOverlap(label, (LoopGuard.NodeBox) other);
					} else if (other instanceof LoopGuard.LabelCandidate) {
						addEdgeOverlap(label, (LoopGuard.LabelCandidate) other);
					}
				}
			}
		});
		// only the sorting path (NONE) reads these weights; the greedy path measures its own
		for (NodeIterator nodes = this.graph.nodeIterator(); this.overlapType == OverlapType.NONE && nodes.hasMore(); nodes.advance()) {
			this.nodeWeights.setDouble(nodes.current2(), this.measure((Label) this.predicates.read(nodes.current2())));
		}
		NodeList2 chosen = this.chooseLabels(steps);
		for (NodeIterator nodes = chosen.iterator4(); nodes.hasMore(); nodes.advance()) {
			Label label = (Label) this.predicates.read(nodes.current2());
			// Each chosen label is applied before its step's result is replaced.
			label.apply();
			// the step keeps only its chosen candidate
			app.graph2.Guard result = new app.graph2.Guard();
			result.add(label);
			steps[this.nodeIndex.readInt(nodes.current2())].setResult(result);
		}
		// After this, getNodeWeights returns null and measure throws NullPointerException, so both
		// work only while applyLayout runs.
		this.graph.disposeNodeMap(this.nodeWeights);
		this.nodeWeights = null;
		this.scorer = null;
	}

	private void addConflict(Node2 first, Node2 second) {
		Label a = (Label) this.predicates.read(first);
		Label b = (Label) this.predicates.read(second);
		// Candidates of the same step never conflict, since only one of them can be chosen.
		if (this.nodeIndex.readInt(first) == this.nodeIndex.readInt(second) || !Shape2.overlaps(a.getBounds(), b.getBounds(), -LoopGuard.tolerance)) {
			return;
		}
		Edge edge = this.graph.createEdge(first, second);
		double shared = sharedPart(a.getBox(), b.getBox());
		// Example: a shared part of 0.25 costs 50 + 25 = 75, and full containment of the smaller
		// box costs 150.
		this.edgeCosts.setDouble(edge, CONFLICT_COST + 100.0D * shared);
		this.scorer.boostPair(a, b, shared);
	}

	private void addNodeOverlap(Label label, LoopGuard.NodeBox box) {
		// a node label may lie on its own node
		if (label.getState() instanceof EdgeRoute && this.layout.getNode((EdgeRoute) label.getState()) == box.node
			|| !Shape2.intersectsRect(label.getBounds(), box, -LoopGuard.tolerance)) {
			return;
		}
		this.scorer.addSpeedSample(label, box.node, box);
	}

	private void addEdgeOverlap(Label label, LoopGuard.LabelCandidate segment) {
		// a label that may lie on its edge may cross the edge's own path
		if (label.isReversed() && label.getState() instanceof SpanProvider && this.layout.getEdge((SpanProvider) label.getState()) == segment.getOwner()
			|| !Shape2.intersectsSegment(label.getBounds(), (LineSegment) segment, LoopGuard.tolerance)) {
			return;
		}
		this.scorer.addTurn(label, segment.getOwner(), segment);
	}

	/** The area the two boxes have in common, as a share of the smaller one's area. */
	private static double sharedPart(Rect a, Rect b) {
		// Negative when the boxes are apart on this axis.
		double width = Math.min(a.getMaxX(), b.getMaxX()) - Math.max(a.getMinX(), b.getMinX());
		double height = Math.min(a.getMaxY(), b.getMaxY()) - Math.max(a.getMinY(), b.getMinY());
		double smaller = Math.min(a.getWidth() * a.getHeight(), b.getWidth() * b.getHeight());
		// Example: a 10 by 10 and a 4 by 4 box sharing a 2 by 2 area give 4 / 16 = 0.25. No
		// overlap or a zero-area box gives 0, never a division by zero.
		return width <= 0 || height <= 0 || smaller <= 0 ? 0.0D : Math.min(1.0D, width * height / smaller);
	}
}
