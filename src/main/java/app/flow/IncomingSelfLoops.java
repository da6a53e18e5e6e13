/*
 * Lists, for a node, the incoming edges of the bound graph that the evaluator can map to a graph
 * edge and that ControlFlags marks as self loops.
 */
package app.flow;

import app.layout.Evaluator;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.EdgeDirection;
import app.binding.Graph;
import app.binding.Node2;
import app.util.Stream2;

import java.util.function.Function;

final class IncomingSelfLoops implements Function<Node2,Iterable<Component2>> {

	final Graph graph;
	final Evaluator evaluator;

	IncomingSelfLoops(Graph graph, Evaluator evaluator) {
		this.graph = graph;
		this.evaluator = evaluator;
	}

	@Override
	public final Iterable<Component2> apply(Node2 node) {
		return Stream2.where(graph.getEdgesAt(node, EdgeDirection.INCOMING), new Function<Component2,Boolean>() {
			@Override
			public final Boolean apply(Component2 edge) {
				// The null check runs first, and && skips isSelfLoop for edges the evaluator does
				// not map.
				return evaluator.toGraphEdge(edge) != null && ControlFlags.isSelfLoop(edge);
			}
		});
	}
}
