package app.geometry.solver;

import app.graph2.Edge;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeSpacing;
import app.layout.Graph;
import app.layout.GraphUtils;

import java.util.Set;

/**
 * Arithmetic helpers of the fill-area layout.
 */
final class MathUtil {

	private MathUtil() {
	}

	/**
	 * The value rounded to the nearest multiple of the grid spacing, so that a move by it keeps
	 * nodes on the grid; the value itself when there is no grid (a spacing of 0 or less).
	 */
	static double snapToGrid(double value, double gridSpacing) {
		if (gridSpacing <= 0) {
			return value;
		}
		return Math.round(value / gridSpacing) * gridSpacing;
	}

	/**
	 * The value rounded down to a multiple of the grid spacing, so that a move by it stays within
	 * the free distance and keeps nodes on the grid; the value itself without a grid.
	 */
	static double clamp(double value, double gridSpacing) {
		if (gridSpacing <= 0) {
			return value;
		}
		return Math.floor(value / gridSpacing) * gridSpacing;
	}

	/** The spacing of an edge that has none stored: no insets on any side. */
	static final NodeSpacing NO_SPEC = new NodeSpacing(0.0, 0.0, 0.0, 0.0);

	/** Moves the nodes by (dx, dy); the bends of edges between two moved nodes move along. */
	static void moveNodes(NodeIterator nodes, Graph graph, double dx, double dy) {
		GraphUtils.translateNodes(graph, nodes, dx, dy);
	}

	/**
	 * Adds the end nodes of the edge to the result, each only when added did not hold it yet (it
	 * is recorded there), so that no node is listed twice.
	 */
	static void collectEdge(Edge edge, NodeList2 result, Set<Object> added) {
		if (added.add(edge.source())) {
			result.add(edge.source());
		}
		if (added.add(edge.target())) {
			result.add(edge.target());
		}
	}
}
