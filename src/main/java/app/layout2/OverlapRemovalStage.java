/*
 * Pushes apart flagged nodes that sit too close to others, after the rest of the chain has run.
 * Work happens only when the scope is not ALL, a provider exists under
 * ENFORCE_OVERLAP_REMOVAL_KEY, and time remains of timeLimit counted from startTime. Every node's
 * bounds are grown by half the spacing, and Sorter reports intersecting pairs. Flagged nodes in
 * such pairs are marked in a map. The map is then handed to a FieldNames solver under its overlap
 * key. The solver runs with all edges hidden and the partition cell IDs removed, and both are put
 * back afterwards.
 */
package app.layout2;

import app.geometry.solver.EdgeRoutingStyle;
import app.geometry.solver.FieldNames;
import app.geometry.solver.InitMethod;
import app.geometry.solver.LinkMode;
import app.graph2.TypeKey;
import app.graph2.Boundable;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Rect;
import app.graph2.Reader;
import app.graph2.Sorter;
import app.layout.Analysis;
import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.Layouter;

class OverlapRemovalStage extends ChainLink {
	public static final TypeKey<Boolean>
			ENFORCE_OVERLAP_REMOVAL_KEY =
			new TypeKey<>(Boolean.class,
					OverlapRemovalStage.class, "EnforceOverlapRemovalStage", "ScopeDpkey");
	/**
	 * The four settings below are normally filled in together through create.
	 */
	private double nodeSpacing;
	private long timeLimit;
	private long startTime;
	private byte scope;

	public OverlapRemovalStage(Layouter layouter) {
		super(layouter);
	}

	static final OverlapRemovalStage create(Layouter layouter, double nodeSpacing, long timeLimit,
		byte scope, long startTime) {
		OverlapRemovalStage stage = new OverlapRemovalStage(layouter);
		stage.setNodeSpacing(nodeSpacing);
		stage.setTimeLimit(timeLimit);
		stage.setScope(scope);
		stage.setStartTime(startTime);
		return stage;
	}

	public double getNodeSpacing() {
		return nodeSpacing;
	}

	public void setNodeSpacing(double nodeSpacing) {
		this.nodeSpacing = nodeSpacing;
	}

	public long getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(long timeLimit) {
		this.timeLimit = timeLimit;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public byte getScope() {
		return scope;
	}

	public void setScope(byte scope) {
		this.scope = scope;
	}

	/**
	 * Builds one candidate per node, carrying its flag from the enforce provider. Sorter then
	 * reports box pairs to an OverlapListener. The result is true when at least one flagged node's
	 * box touches another box. The reader is non-null here because layout checks the provider
	 * before calling.
	 */
	private boolean applyOverlapRemoval(Graph graph, NodeMap overlapMap) {
		Reader reader = graph.getDataProvider(ENFORCE_OVERLAP_REMOVAL_KEY);
		int[] scratch = Guard.getGuard();
		Guard candidates = new Guard();
		NodeIterator nodes = graph.nodeIterator();
		int[] scratch1 = scratch;
		while (nodes.hasNext()) {
			Node2 node = nodes.current2();
			candidates.add(new OverlapRemovalStage.NodeCandidate(this, node, graph,
					reader.readBoolean(node)));
			nodes.advance();
			if (scratch1 == null) {
				break;
			}
		}
		OverlapListener listener = new OverlapListener(overlapMap);
		Sorter.sort(candidates, listener);
		return listener.hasChanged();
	}

	@Override
	public void layout(Graph graph) {
		this.propagate(graph);
		// Example: a 5000 ms limit with a start 1200 ms ago leaves 3800 ms, which becomes the
		// solver's time limit; zero or less skips the work.
		long remaining = this.timeLimit - (System.currentTimeMillis() - this.startTime);
		if (this.scope != (byte) SubsetMode.ALL.getValue()
				&& graph.getDataProvider(ENFORCE_OVERLAP_REMOVAL_KEY) != null && remaining > 0L) {
			NodeMap overlapMap = Factory.createSourceReadable();
			// With no flagged overlap the graph keeps the positions produced by the next stage.
			if (!this.applyOverlapRemoval(graph, overlapMap)) {
				return;
			}
			// Run the solver only on the marked nodes, with edges and partition cells hidden
			graph.addDataProvider(FieldNames.OVERLAP_KEY, overlapMap);
			NodeGroup group = new NodeGroup(graph);
			group.removeAllEdges();
			Reader cellReader = graph.getDataProvider(Analysis.partitionCellIdKey);
			// The partition cell provider is detached for the solver run and re-attached before
			// the overlap key is removed and the edges are restored.
			if (cellReader != null) {
				graph.removeDataProvider(Analysis.partitionCellIdKey);
			}
			FieldNames fields = new FieldNames(null);
			fields.setTimeLimit(remaining);
			fields.setInitMethod(InitMethod.FROM_SKETCH);
			// Spacing is rounded up for the integer setter, so 7.2 becomes 8.
			fields.setSpacing((int) Math.ceil(this.getNodeSpacing()));
			fields.setLinkMode(LinkMode.SINGLE);
			fields.setRoutingStyle(EdgeRoutingStyle.STRAIGHTLINE);
			fields.setFlag(false);
			fields.apply(graph);
			if (cellReader != null) {
				graph.addDataProvider(Analysis.partitionCellIdKey, cellReader);
			}
			graph.removeDataProvider(FieldNames.OVERLAP_KEY);
			group.flushPending();
		}
	}

	private static class OverlapListener implements Sorter.PairCallback {
		private boolean changed;
		private final NodeMap sink;

		OverlapListener(NodeMap sink) {
			this.sink = sink;
		}

		public boolean hasChanged() {
			return this.changed;
		}

		@Override
		public void accept(Object firstItem, Object secondItem) {
			OverlapRemovalStage.NodeCandidate first = (OverlapRemovalStage.NodeCandidate) firstItem;
			OverlapRemovalStage.NodeCandidate second = (OverlapRemovalStage.NodeCandidate) secondItem;
			// Only the flagged member of an intersecting pair is written to the sink; an unflagged
			// partner stays unmarked.
			if (Rect.intersects(first.getBox(), second.getBox())) {
				if (first.isOverlapping()) {
					this.changed = true;
					this.sink.setBool(first.getNode(), true);
				}

				if (second.isOverlapping()) {
					this.changed = true;
					this.sink.setBool(second.getNode(), true);
				}
			}
		}
	}

	private static class NodeCandidate implements Boundable {
		private final Node2 node;
		private final Rect bounds;
		private final boolean overlapping;
		private final OverlapRemovalStage owner;

		NodeCandidate(OverlapRemovalStage owner, Node2 node, Graph graph, boolean overlapping) {
			this.owner = owner;
			this.node = node;
			// Growing each box by half the spacing on every side makes two boxes touch when their
			// nodes are exactly one spacing apart. For example, spacing 10 turns bounds at (0,0)
			// sized 20 by 20 into (-5,-5) sized 30 by 30.
			this.bounds = this.inflate(graph.getBounds(node), owner.nodeSpacing * 0.5);
			this.overlapping = overlapping;
		}

		@Override
		public Rect getBox() {
			return this.bounds;
		}

		public boolean isOverlapping() {
			return this.overlapping;
		}

		public Node2 getNode() {
			return this.node;
		}

		private Rect inflate(Rect rect, double margin) {
			Point corner = rect.getMinPoint();
			return new Rect(corner.getX() - margin, corner.getY() - margin,
					rect.getWidth() + 2.0 * margin, rect.getHeight() + 2.0 * margin);
		}
	}
}
