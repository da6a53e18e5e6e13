/*
 * Reports true for a Node2 when every edge in its mergedEntries is a self loop, using Stream2.all
 * over isSelfLoop.
 */
package app.flow;

import app.graph2.Edge;
import app.graph2.Node2;
import app.util.Stream2;

import java.util.function.Function;

final class AllSelfLoopsPredicate implements Function<Node2,Boolean> {

	@Override
	public final Boolean apply(Node2 arg) {
		return Stream2.all(arg.mergedEntries(), new Function<Edge,Boolean>() {
			@Override
			public final Boolean apply(Edge arg) {
				return arg.isSelfLoop();
			}
		});
	}
}
