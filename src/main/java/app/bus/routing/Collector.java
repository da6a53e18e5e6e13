package app.bus.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Reader;
import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Layouter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Routes edges as straight lines: the edges in its scope lose their bends and keep their ports.
 * As a layouter it runs its core layouter first and then routes.
 */
public class Collector extends ChainLink {

	/**
	 * Used only by the two scoped modes. ROUTE_ALL_EDGES never reads it.
	 */
	private Object key = ConnectorRouter.affectedEdgesDpKey;

	private RoutingScope scope = RoutingScope.ROUTE_ALL_EDGES;

	public Collector(@Nullable Layouter core) {
		super(core);
	}

	/** The key under which the affected edges (or, for the node scope, nodes) are marked. */
	public void setKey(@Nonnull Object key) {
		this.key = key;
	}

	public void setScope(@Nonnull RoutingScope scope) {
		this.scope = scope;
	}

	@Override
	public void layout(@Nonnull Graph graph) {
		// The core layouter runs first, so the straight lines join the ports at the positions it
		// leaves.
		propagate(graph);
		collect(graph);
	}

	/** Routes the edges in scope as straight lines between their ports. */
	public void collect(@Nonnull Graph graph) {
		Reader marks = scope == RoutingScope.ROUTE_ALL_EDGES ? null : graph.getDataProvider(key);
		for (EdgeIterator it = graph.edgeCursor(); it.ok(); it.next()) {
			Edge edge = it.currentEdge();
			// With no provider under the key, this scope routes no edge at all.
			if (scope == RoutingScope.ROUTE_AFFECTED_EDGES && (marks == null || !marks.getBool(edge))) {
				continue;
			}
			// An edge is routed when either of its end nodes is marked.
			if (scope == RoutingScope.ROUTE_EDGES_AT_AFFECTED_NODES
					&& (marks == null || !marks.getBool(edge.source()) && !marks.getBool(edge.target()))) {
				continue;
			}
			GraphUtils.resetPath(graph, edge, false);
		}
	}
}
