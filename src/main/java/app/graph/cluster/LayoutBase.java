/*
 * Links two cluster indexes to each other and maps the edges of a layout context's graph onto
 * pairs of clusters. The constructor stores the forward and backward index and at once gives every
 * cluster its neighbours in the other index. apply binds the context and its graph, which
 * collectPairs then walks. countCrossings is a static sum of cluster weight differences over the
 * context's edges.
 */
package app.graph.cluster;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeMap;
import java.util.Iterator;

class LayoutBase {
	protected DistanceMatrix forwardLayout;
	protected DistanceMatrix backwardLayout;
	protected NodeMap clusters;
	protected LayoutContext graph;
	protected Graph ownerGraph;

	public LayoutBase(final DistanceMatrix forwardLayout, final DistanceMatrix backwardLayout) {
		this.forwardLayout = forwardLayout;
		this.backwardLayout = backwardLayout;
		// Runs during construction, so both indexes must already hold their clusters and elements.
		linkLayouts();
	}
	
	public void setGraph(final LayoutContext g) {
		this.graph = g;
	}

	/** Binds the base to the network, whose graph becomes the owner graph. */
	public void apply(final LayoutContext g) {
		setGraph(g);
		// collectPairs reads ownerGraph, so apply has to be called before it.
		this.ownerGraph = g.getGraph();
	}

	/**
	 * Returns, for each edge of the owner graph, the clusters of its source
	 * and target node.
	 */
	public Guard collectPairs() {
		final Guard result = new Guard();
		final EdgeIterator it = ownerGraph.edges();
		while (it.valid()) {
			final Edge a = it.edge();
			final Cluster[] pair = new Cluster[2];
			pair[0] = lookupNode(a.source());
			pair[1] = lookupNode(a.target());
			result.add(pair);
			it.next();
		}
		return result;
	}

	protected Cluster lookupNode(Node2 n) {
		return (Cluster) clusters.get(n);
	}

	/**
	 * This method will initialize the neighborhood references for all 
	 * clusters in both directions.
	 */
	private void linkLayouts() {
		linkPair(forwardLayout, backwardLayout);
		linkPair(backwardLayout, forwardLayout);
	}

	private void linkPair(final DistanceMatrix primary, final DistanceMatrix secondary) {
		final Iterator west = primary.vertexIterator();
		while (west.hasNext()) {
			final Cluster a = (Cluster) west.next();
			// A cluster's first element is taken as its left node and the next as its right node;
			// their clusters in the other index become its neighbours.
			final Cursor2 elements = a.getElements().cursor();
			final Node2 left = (Node2) elements.current();
			elements.advance();
			final Node2 right = (Node2) elements.current();
			a.setNeighbors(secondary.vertexOf(left), secondary.vertexOf(right));
		}
	}
	static final int countCrossings(final LayoutContext context, final DistanceMatrix a, final DistanceMatrix b) {
		int result = 0;
		final EdgeIterator edges = context.getGraph().edges();
		while (edges.valid()) {
			final Edge e = edges.edge();
			if (context.orientationOf(e).matches(NodeOrientation.EAST)) {
				final Cluster left = a.vertexOf(e.source());
				final Cluster right = a.vertexOf(e.target());
				// Adds target weight minus source weight, so a source weight of 2 and a target
				// weight of 5 add 3, and a reversed pair subtracts; edges matching neither
				// orientation add nothing.
				result += right.getWeight() - left.getWeight();
			}
			if (context.orientationOf(e).matches(NodeOrientation.SOUTH)) {
				final Cluster left = b.vertexOf(e.source());
				final Cluster right = b.vertexOf(e.target());
				result += right.getWeight() - left.getWeight();
			}
			edges.next();
		}
		return result;
	}
}
