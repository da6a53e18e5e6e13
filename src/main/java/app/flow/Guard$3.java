package app.flow;

import app.graph2.Edge;

import java.util.function.Function;

/**
 * Per-edge counterpart of Guard$2, reading the flag directly.
 */
final class Guard$3 implements Function<Edge,Boolean> {

	@Override
	public final Boolean apply(Edge edge) {
		return edge.isSelfLoop();
	}
}
