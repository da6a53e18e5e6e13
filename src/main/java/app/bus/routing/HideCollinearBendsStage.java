package app.bus.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Geometry;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.ListNode;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.Layouter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This {@link ChainLink} implementation hides collinear edge bends while the
 * next stage of the chain runs.
 * <p>In the first step it removes every bend point that lies on the line through
 * its neighbours and remembers its distance from the start of the resulting segment,
 * relative to the length of that segment.</p>
 * <p>In the second step the next stage is executed.</p>
 * <p>In the last step the removed bend points are inserted again at the same relative
 * positions of their segments.</p>
 */
class HideCollinearBendsStage extends ChainLink {

	public HideCollinearBendsStage(final Layouter layouter) {
		super(layouter);
	}

	/**
	 * DataProvider-Key for affected edges. If the graph contains a data provider
	 * with this key, only edges that are mapped to true are processed.
	 */
	public static final Key<Boolean> AFFECTED_EDGES_DP_KEY =
		new Key<Boolean>(Boolean.class, HideCollinearBendsStage.class,
		                 "HideCollinearBendsStage", "AffectedEdgesDpKey");

	/**
	 * Removes the collinear bend points of the affected edges, runs the next stage
	 * and inserts the removed bend points again afterwards.
	 *
	 * @param graph the <code>Graph</code> to process
	 */
	@Override
	public void layout(@Nonnull Graph graph) {
		// Runs collect the removed bends of all edges and are restored only after the next stage
		// has finished.
		List<CollinearRun> toBeChanged = new ArrayList<CollinearRun>();
		Reader hiddenEdges = graph.getDataProvider(AFFECTED_EDGES_DP_KEY);
		String token = RoutingScope.token();
		removal:
		{
			// The iterator is advanced only at the end of the body, so each edge is visited once,
			// whether it is affected or not.
			for (EdgeIterator i = graph.edges(); i.ok();) {
				Edge edge = i.currentEdge();
				if (token == null) {
					// the next stage is skipped as well
					break removal;
				}
				if (hiddenEdges == null || hiddenEdges.readBoolean(edge)) {
					// Assumes the route holds at least two points: the head and the node after it
					// are read without a check.
					Guard bendPoints = graph.getRouteChain(edge);
					int oldSize = bendPoints.size();
					ListNode entry = bendPoints.head();

					// setting up the firstPoint
					Point firstPoint = (Point) entry.getValue();
					// setting up the secondPoint
					entry = entry.getPrev();
					Point secondPoint = (Point) entry.getValue();

					// setting up the helper variables
					int index = 1;
					// Segments are numbered from 1. A run is kept only if at least one bend of its
					// segment was removed.
					CollinearRun collinearRun = new CollinearRun(edge, index);

					// third point of the route, if any
					ListNode ledge = entry.getPrev();
					boolean p0isCollinear;

					// walk along the remaining points of the route,
					// the first segment is index 1
					while (ledge != null) {
						Point p0 = (Point) ledge.getValue();

						// test whether the three points forming the angle are collinear
						p0isCollinear = Geometry.isCollinear(firstPoint, p0, secondPoint);

						// if so remember the distance of the middle point
						if (p0isCollinear) {
							// Example: from (0,0) over bends (2,0) and (5,0) to (10,0) stores 2,
							// then 5. Normalizing later turns these into 0.2 and 0.5.
							collinearRun.values.add(firstPoint.distanceTo(secondPoint));
							// don't affect the loop, just remove the bend point
							bendPoints.unlink(ledge.getNext());
							secondPoint = p0;
						} else {
							addSegment(firstPoint, secondPoint, collinearRun, toBeChanged);
							collinearRun = new CollinearRun(edge, index + 1);
							firstPoint = secondPoint;
							secondPoint = p0;
						}
						ledge = ledge.getPrev();
						index++;
					}
					if (!collinearRun.isEmpty()) {
						addSegment(firstPoint, secondPoint, collinearRun, toBeChanged);
					}
					// The route is written back only if a point was removed.
					if (bendPoints.size() < oldSize) {
						graph.setRoute(edge, bendPoints);
					}
				}
				i.next();
			}
			// The next stage runs once, after every affected edge has lost its collinear bends.
			getNext().layout(graph);
		}
		for (CollinearRun run : toBeChanged) {
			// The route is read again because the next stage may have changed it. Bends are placed
			// relative to its current points.
			Guard bendPoints = graph.getRouteChain(run.edge);
			Point p0 = (Point) bendPoints.peekFirstValue();
			ListNode entry = bendPoints.head();
			// Walks index nodes from the head. p0 ends one point before entry, e.g. index 1 gives
			// p0 as the first point and entry as the second.
			for (int i = run.index; entry != null && i > 0; --i) {
				if (i == 1)
					p0 = (Point) entry.getValue();
				entry = entry.getPrev();
			}
			// If the route now has too few points for this segment, its removed bends are not
			// restored.
			if (entry != null) {
				Point p1 = (Point) entry.getValue();
				for (Object value : run.values) {
					double factor = (Double) value;
					// Example: factor 0.2 between (0,0) and (20,10) inserts (4,2).
					bendPoints.insertBefore(
					  new Point(p0.x + factor * (p1.x - p0.x),
					            p0.y + factor * (p1.y - p0.y)),
					  entry);
				}
				graph.setRoute(run.edge, bendPoints);
			}
		}
	}

	// adds a new Segment
	private void addSegment(Point firstPoint, Point secondPoint,
	                        CollinearRun collinearRun,
	                        List<CollinearRun> toBeChanged) {

		// if there was no segment to add
		if (collinearRun.isEmpty()) {
			return;
		}

		// Called once the end of the run is known, so every distance is divided by the final
		// segment length.
		collinearRun.normalizeDistances(firstPoint, secondPoint);
		toBeChanged.add(collinearRun);
	}

	/**
	 * Keeps the removed bend points of a segment of an edge.
	 */
	private static class CollinearRun {
		/**
		 * Edge
		 */
		Edge edge;

		/**
		 * Segment of the edge.
		 */
		int index;

		/**
		 * The distances of the removed bend points from the start of the segment.
		 * After normalization they are relative to the length of the segment.
		 */
		List<Object> values = new ArrayList<Object>();

		/**
		 * Creates an empty run for the given segment of the edge.
		 */
		public CollinearRun(Edge edge, int index) {
			this.edge = edge;
			this.index = index;
		}

		/**
		 * Whether the segment is empty.
		 */
		public boolean isEmpty() {
			return values.isEmpty();
		}

		/**
		 * Normalizes a segment with absolute distances with respect to two points.
		 */
		public void normalizeDistances(Point source, Point target) {
			String token = RoutingScope.token();
			final double totalLength = source.distanceTo(target);
			// A zero-length segment keeps its absolute distances, which avoids a division by zero.
			if (totalLength > 0) {
				List<Object> l = new ArrayList<Object>();
				for (Object value : values) {
					l.add((Double) value / totalLength);
					if (token == null) {
						return;
					}
				}
				values = l;
			}
		}
	}
}
