package app.flow;

import app.graph2.Edge;

import java.util.function.Function;

/**
 * Per-edge counterpart of AllSelfLoopsPredicate, reading the flag directly.
 */
final class SelfLoopPredicate implements Function<Edge,Boolean> {

	@Override
	public final Boolean apply(Edge edge) {
		// Holds no state, so one instance can serve any number of edges.
		return edge.isSelfLoop();
	}
}
