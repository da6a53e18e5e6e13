package app.graph.cluster;

import app.graph2.Node2;

class DefaultEmbeddingHandler implements EmbeddingHandler {

	/**
	 * Set only through setGraph; both insertability checks call contains on it, so setGraph must
	 * run before them.
	 */
	private LayoutContext graph;

	@Override
	public boolean isPlanar() {
		return true;
	}

	@Override
	public void setGraph(LayoutContext g) {
		graph = g;
	}

	@Override
	public boolean isLeftInsertable(Node2 vertex) {
		return graph.contains(vertex);
	}

	/**
	 * Like getFaceCost, getNodeCost and getNodeRank, this returns 0 for any vertex, while the
	 * default cost and weight below are 1.
	 */
	@Override
	public int getLeftCost(Node2 vertex) {
		return 0;
	}

	@Override
	public int getFaceCost(Node2 vertex) {
		return 0;
	}

	@Override
	public boolean isRightInsertable(Node2 vertex) {
		return graph.contains(vertex);
	}

	/**
	 * Leaves the graph reference in place, so the checks keep using the last graph set.
	 */
	@Override
	public void reset() {
	}

	@Override
	public double getDefaultCost() {
		return 1;
	}

	@Override
	public int getDefaultWeight() {
		return 1;
	}

	@Override
	public boolean isEdgeInsertable() {
		return true;
	}

	@Override
	public int getNodeCost(Node2 vertex) {
		return 0;
	}

	@Override
	public int getNodeRank(Node2 vertex) {
		return 0;
	}
}
