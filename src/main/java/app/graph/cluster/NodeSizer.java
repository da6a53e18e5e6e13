/*
 * Sizes every node of a layout context as a square of 1.5 times the spacing and records the
 * largest port value. The Context queries then answer from that value and a phase, so assignSizes
 * must run before them.
 */
package app.graph.cluster;

import app.graph2.Rect;
import app.graph2.Node2;
import app.graph2.NodeIterator;

class NodeSizer implements Context {
	private int phase = 0;
	private int spacing;
	private LayoutContext graph;
	private int maxLevel;
	private final Rect metrics;

	public NodeSizer(final int spacing, final Rect metrics) {
		this.spacing = spacing;
		this.metrics = metrics;
	}

	@Override
	public boolean isFinished() {
		return false;
	}

	/**
	 * Sets the size of every node contained in the context and records the
	 * largest port value.
	 */
	@Override
	public void assignSizes(final LayoutContext graph) {
		this.graph = graph;
		// Starting at 1 keeps getScale at 2 or more even when every port value is lower.
		maxLevel = 1;
		final app.layout.Graph d = (app.layout.Graph) graph.getGraph();
		final NodeIterator nodes = graph.getGraph().nodes();
		while (nodes.valid()) {
			final Node2 b = nodes.node();
			if (graph.contains(b)) {
				d.setSize(nodes.node(), spacing * 1.5, spacing * 1.5);
				final int[][] ports = graph.computePorts(b, metrics);
				// Only columns 0 and 2 of the four rows count; with ports[2][2] at 4 and the rest
				// at most 1, maxLevel becomes 4 and getScale returns 8.
				maxLevel = Math.max(maxLevel, ports[0][0]);
				maxLevel = Math.max(maxLevel, ports[1][0]);
				maxLevel = Math.max(maxLevel, ports[2][0]);
				maxLevel = Math.max(maxLevel, ports[3][0]);

				maxLevel = Math.max(maxLevel, ports[0][2]);
				maxLevel = Math.max(maxLevel, ports[1][2]);
				maxLevel = Math.max(maxLevel, ports[2][2]);
				maxLevel = Math.max(maxLevel, ports[3][2]);
			}
			nodes.next();
		}
		// Phase stays 0 until sizing has run; getPhase and getSide both return it for every node.
		phase = 2;
	}

	//
	// INTERFACES
	//

	@Override
	public boolean isInside(Node2 n) {
		// Uses the context stored by assignSizes, which has to be called first.
		return graph.contains(n);
	}

	@Override
	public int getPhase(Node2 n) {
		return phase;
	}

	@Override
	public int getSide(Node2 n) {
		return phase;
	}

	@Override
	public boolean isValid(Node2 n) {
		return isInside(n);
	}
 
	@Override
	public double getScale() {
		return 2 * maxLevel;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public int getSize(Node2 n) {
		return maxLevel;
	}
	
	@Override
	public int getWidth(Node2 n) {
		return maxLevel;
	}

	@Override
	public void reset() {
	}

}
