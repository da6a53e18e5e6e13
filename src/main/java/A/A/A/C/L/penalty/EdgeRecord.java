/*
 * Holds an edge together with its source node, target node and route, as given at construction,
 * and exposes them through getters.
 */
package A.A.A.C.L.penalty;

import app.layout.EdgeRoute;
import app.graph2.Edge;
import app.graph2.Node2;

// package-private
class EdgeRecord {

	private Edge edge;
	private final Node2 source;
	private final Node2 target;
	private EdgeRoute route;

	EdgeRecord(Edge edge, Node2 source, Node2 target, EdgeRoute route) {
		this.edge = edge;
		this.source = source;
		this.target = target;
		this.route = route;
	}

	Edge getEdge() {
		return edge;
	}

	Node2 getSource() {
		return source;
	}

	Node2 getTarget() {
		return target;
	}

	EdgeRoute getRoute() {
		return route;
	}
}
