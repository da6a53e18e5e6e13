package A.A.A.C.L;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Graph;

import java.util.Comparator;

/**
 * Orders the edges at one side of a node, lowest first, so that routes spread in this order do
 * not cross: by the coordinate of their end segment across its direction (x for a vertical end
 * segment, y for a horizontal one); edges on the same line by where they turn off it, those turning
 * toward lower coordinates first (the nearer the turn, the lower), those turning toward higher
 * coordinates last (the nearer the turn, the higher).
 */
class EndSegmentComparator implements Comparator<Object> {

	private final Graph graph;

	private final Node2 node;

	EndSegmentComparator(Graph graph, Node2 node) {
		this.graph = graph;
		this.node = node;
	}

	/** The route's points from this node's end. */
	private Point[] fromNode(Object item) {
		Edge edge = (Edge) item;
		Point[] points = graph.getRoute(edge).toArray();
		// Reversed in place unless this node is the source, so index 0 is always the end at this
		// node.
		if (edge.source() != node) {
			for (int i = 0, j = points.length - 1; i < j; i++, j--) {
				Point swap = points[i];
				points[i] = points[j];
				points[j] = swap;
			}
		}
		return points;
	}

	private static boolean vertical(Point[] points) {
		// Needs at least two points; a zero-length end segment counts as vertical.
		return Math.abs(points[0].x - points[1].x) < 0.01;
	}

	private static double across(Point p, boolean vertical) {
		return vertical ? p.x : p.y;
	}

	/** -1 when the route turns toward lower coordinates after its end segment, 1 toward higher, 0 when it does not turn. */
	private static int turn(Point[] points, boolean vertical) {
		if (points.length < 3) {
			return 0;
		}
		return (int) Math.signum(across(points[2], vertical) - across(points[1], vertical));
	}

	private static double turnDistance(Point[] points, boolean vertical) {
		return Math.abs(vertical ? points[1].y - points[0].y : points[1].x - points[0].x);
	}

	@Override
	public int compare(Object first, Object second) {
		Point[] a = fromNode(first), b = fromNode(second);
		// Both routes are measured on the axis of the first one's end segment.
		boolean vertical = vertical(a);
		int order = Double.compare(across(a[0], vertical), across(b[0], vertical));
		if (order != 0) {
			return order;
		}
		int turnA = turn(a, vertical), turnB = turn(b, vertical);
		if (turnA != turnB) {
			return Integer.compare(turnA, turnB);
		}
		int nearer = Double.compare(turnDistance(a, vertical), turnDistance(b, vertical));
		// Example: at equal x, two edges turning lower with turns 10 and 20 away sort 10 first;
		// turning higher, 20 first.
		return turnA < 0 ? nearer : turnA > 0 ? -nearer : 0;
	}
}
