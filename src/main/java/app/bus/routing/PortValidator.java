package app.bus.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.Graph;
import app.layout.Keys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Checks the routes that the bus connector gave the free edges of a bus.
 */
final class PortValidator {

	private static final Compass[] SIDES = {Compass.NORTH, Compass.EAST, Compass.SOUTH, Compass.WEST};

	private PortValidator() {
	}

	/**
	 * The free edges of the bus whose route is not valid: not orthogonal, with an end off the
	 * border of its node or on a side or place that the end's port candidates or port constraint
	 * do not allow, or with an end whose connection crosses one of the obstacles.
	 *
	 * @param group the bus.
	 * @param connections the connections of the bus nodes to the backbones.
	 * @param obstacles the line segments (LineSegment) that no connection may cross.
	 * @return the edges to route again.
	 */
	@Nonnull
	static ElementSet findInvalidEdges(@Nonnull BusRouterSupport.Bus group, @Nonnull ElementSet connections, @Nonnull Collection<?> obstacles) {
		Graph graph = group.getGraph();
		ElementSet invalid = new ElementSet();
		// The connection routes are read once here, because every end of every free edge scans all
		// of them.
		List<Point[]> connectionRoutes = new ArrayList<Point[]>();
		for (EdgeIterator it = connections.edges(); it.ok(); it.next()) {
			connectionRoutes.add(graph.getRoute(it.edge()).toArray());
		}
		for (EdgeIterator it = group.getFreeEdges(); it.ok(); it.next()) {
			Edge edge = it.edge();
			Point[] route = graph.getRoute(edge).toArray();
			// The first and last route points are the two ends that are checked below.
			Point source = route[0];
			Point target = route[route.length - 1];
			// Any one failing check marks the edge. Because the checks short-circuit, the obstacle
			// scans run only for orthogonal routes with valid ends.
			if (!BusRouterSupport.isOrthogonal(new Guard(route)) || !isValidEnd(graph, edge, source, true) || !isValidEnd(graph, edge, target, false)
					|| crossesObstacle(connectionRoutes, source, obstacles) || crossesObstacle(connectionRoutes, target, obstacles)) {
				invalid.add(edge);
			}
		}
		return invalid;
	}

	/** Whether the end lies on a side of its node that its candidates or its constraint allow. */
	private static boolean isValidEnd(Graph graph, Edge edge, Point end, boolean source) {
		Node2 node = source ? edge.source() : edge.target();
		Collection<?> candidates = Accumulator.attributesOf(graph, edge, source);
		Reader constraints = graph.getDataProvider(source ? Keys.SOURCE_PORT_CONSTRAINT_KEY : Keys.TARGET_PORT_CONSTRAINT_KEY);
		// Without a constraint reader, the end is checked as if it had no constraint.
		EdgeLabel constraint = constraints != null ? (EdgeLabel) constraints.read(edge) : null;
		// The end is valid as soon as one side it lies on passes; an end on a corner lies on two
		// sides and gets two tries.
		for (Compass side : SIDES) {
			if (!isOnSide(graph, node, end, side)) {
				continue;
			}
			// Candidates, when there are any, decide alone; the constraint is read only when the
			// edge has none.
			if (candidates != null && !candidates.isEmpty()) {
				for (Object o : candidates) {
					Attribute candidate = (Attribute) o;
					// A fixed candidate must match the end's offset from the node centre, whatever
					// the side; a candidate that is not fixed need only cover the side.
					if (candidate.isFixed() ? BusRouterSupport.nearlyEqual(end.getX(), graph.getCenterX(node) + candidate.getX())
							&& BusRouterSupport.nearlyEqual(end.getY(), graph.getCenterY(node) + candidate.getY()) : candidate.covers(side)) {
						return true;
					}
				}
			} else if (constraint == null || constraint.getSide() == Compass.ANY || constraint.getSide() == side) {
				return true;
			}
		}
		return false;
	}

	private static boolean isOnSide(Graph graph, Node2 node, Point p, Compass side) {
		double x = graph.getX(node), y = graph.getY(node);
		double w = graph.getWidth(node), h = graph.getHeight(node);
		// Points within a thousandth of the border count as on it. For example, with a node at x
		// 10 and width 20, EAST takes ends with x from 29.999 to 30.001.
		double eps = 1.0E-3;
		boolean inX = p.getX() >= x - eps && p.getX() <= x + w + eps;
		boolean inY = p.getY() >= y - eps && p.getY() <= y + h + eps;
		switch (side) {
			case NORTH:
				return inX && Math.abs(p.getY() - y) <= eps;
			case SOUTH:
				return inX && Math.abs(p.getY() - (y + h)) <= eps;
			case WEST:
				return inY && Math.abs(p.getX() - x) <= eps;
			// EAST is the default, the only side in SIDES not matched above.
			default:
				return inY && Math.abs(p.getX() - (x + w)) <= eps;
		}
	}

	/** Whether a connection that starts at the end crosses an obstacle away from its own ends. */
	private static boolean crossesObstacle(List<Point[]> connectionRoutes, Point end, Collection<?> obstacles) {
		for (Point[] route : connectionRoutes) {
			// the edge's end is the connection's start snapped to the thousandth
			if (Math.abs(route[0].getX() - end.getX()) > 2.0E-3 || Math.abs(route[0].getY() - end.getY()) > 2.0E-3) {
				continue;
			}
			for (int i = 1; i < route.length; i++) {
				Guide piece = new Guide(route[i - 1], route[i]);
				for (Object o : obstacles) {
					LineSegment obstacle = (LineSegment) o;
					// Every piece of the connection is tested against every obstacle, and the
					// first intersection found marks the end.
					if (BusRouterSupport.intersectSegments(piece, new Guide(obstacle.getStart(), obstacle.getEnd()), true) != null) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
