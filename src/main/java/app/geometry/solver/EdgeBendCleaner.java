package app.geometry.solver;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Geometry;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.Layouter;

/**
 * Records each edge's original endpoints, runs the chained layouter, then merges stored endpoint
 * bends back into the edge paths in absolute coordinates.
 */
class EdgeBendCleaner extends ChainLink
{
	final private FlowRouter listener;
	final private EdgeRouter nodeLookup;
	final private EdgeMap routeMapper;

	/** Rounding scale for collinearity checks (2 decimal digits). */
	private static final double ROUNDING_SCALE = 100.0;

	EdgeBendCleaner(Layouter layout, EdgeRouter nodeLookup, EdgeMap routeMapper, FlowRouter listener)
	{
		super(layout);
		this.nodeLookup = nodeLookup;
		this.routeMapper = routeMapper;
		this.listener = listener;
	}

	@Override
	public void layout(Graph graph)
	{
		String marker = FieldNames.nullMarker();
		// Remember the original endpoints of every edge:
		for (EdgeIterator edges = graph.edgeIterator(); edges.hasNext();)
		{
			Edge edge = edges.edge();
			// Stored before propagate so that the chained layouter can attach bends to the pair;
			// every edge then has a pair when read back.
			routeMapper.put(edge, new EdgeRoutePair(edge.getSource(), edge.getTarget()));
			edges.advance();
			if (marker != null)
				break;
		}

		// Run the chained layouter
		propagate(graph);
		// Add the stored bend points to the edge paths
		for (EdgeIterator edges = graph.edgeIterator(); edges.hasNext();)
		{
			Edge edge = edges.edge();
			// Edges the chained layouter adds after the first pass have no pair, and reading their
			// bends would throw a NullPointerException.
			EdgeRoutePair pair = (EdgeRoutePair) routeMapper.get(edge);
			Guard targetBendPoints = pair.targetBends;
			Guard sourceBendPoints = pair.sourceBends;
			if (marker != null)
				return;
			
			if (sourceBendPoints != null || targetBendPoints != null)
			{
				Guard bendPoints = graph.getBendPointChain(edge);
				if (sourceBendPoints != null)
				{
					// transform bends from node-coordinates to abs coordinates
					Point nodePos = graph.getLocation(edge.getSource());
					for (ListNode bendNode = sourceBendPoints.tail(); bendNode != null; bendNode = bendNode.prev())
					{
						Point bendPos = (Point) bendNode.value();
						// Bends are stored relative to the source node; for example node at (100,
						// 50) and bend (5, -10) give (105, 40). addFirst puts them at the start of
						// the path, last one first, so that their order is kept.
						bendPoints.addFirst(new Point(nodePos.getX() + bendPos.getX(), nodePos.getY() + bendPos.getY()));
						if (marker != null)
							break;
					}
				}
				
				if (targetBendPoints != null)
				{
					// transform bends from node-coordinates to abs coordinates
					Point nodePos = graph.getLocation(edge.getTarget());
					// They are stored from the target end inward, so they are appended last one first.
					for (ListNode bendNode = targetBendPoints.tail(); bendNode != null; bendNode = bendNode.prev())
					{
						Point bendPos = (Point) bendNode.value();
						bendPoints.add(new Point(nodePos.getX() + bendPos.getX(), nodePos.getY() + bendPos.getY()));
						if (marker != null)
							break;
					}
				}
				// Remove unnecessary (collinear) bend points
				removeCollinearBends(bendPoints);
				graph.setBendPoints(edge, bendPoints);
			}
			
			NodePortPair info = nodeLookup.getNodeInfo(edge);
			if (info != null)
			{
				// Endpoint references are cleared only after the bends are merged, since the merge
				// reads the source and target positions.
				info.setStartOverride(null);
				info.setEndOverride(null);
			}
			edges.advance();
			if (marker != null)
				break;
		}

		listener.releaseBindings();
	}

	/**
	 * Removes bend points that are collinear with their neighbors,
	 * as they contribute no visual information.
	 * Uses rounded coordinates with 2-digit precision for floating-point robustness.
	 */
	private static void removeCollinearBends(Guard bendPoints)
	{
		String marker = FieldNames.nullMarker();
		if (bendPoints.size() < 3)
			return;

		ListNode nodeA = bendPoints.firstCell();
		Point pointA = (Point) nodeA.value();
		ListNode nodeB = nodeA.next();
		Point pointB = (Point) nodeB.value();
		ListNode nodeC = nodeB.next();

		// A stays fixed while B is removed, so a run of collinear points collapses to its two
		// outer ends.
		while (nodeC != null)
		{
			Point pointC = (Point) nodeC.value();

			if (isCollinear(pointA, pointB, pointC))
			{
				// Remove the middle point (B); A stays
				bendPoints.unlink(nodeB);
			}
			else
			{
				// Advance A
				nodeA = nodeB;
				pointA = pointB;
			}
			// C becomes the new middle point
			nodeB = nodeC;
			pointB = pointC;
			nodeC = nodeC.next();
			if (marker != null)
				break;
		}
	}

	/**
	 * Checks if three points are collinear, using rounded coordinates with 2-digit precision.
	 */
	private static boolean isCollinear(Point a, Point b, Point c)
	{
		// Rounding to 0.01 lets points such as (0, 0), (1, 1.001) and (2, 2) count as collinear.
		double ax = Math.rint(a.x * ROUNDING_SCALE) / ROUNDING_SCALE;
		double ay = Math.rint(a.y * ROUNDING_SCALE) / ROUNDING_SCALE;
		double bx = Math.rint(b.x * ROUNDING_SCALE) / ROUNDING_SCALE;
		double by = Math.rint(b.y * ROUNDING_SCALE) / ROUNDING_SCALE;
		double cx = Math.rint(c.x * ROUNDING_SCALE) / ROUNDING_SCALE;
		double cy = Math.rint(c.y * ROUNDING_SCALE) / ROUNDING_SCALE;
		return Geometry.orientationSign(ax, ay, bx, by, cx, cy) == 0;
	}

	static class EdgeRoutePair
	{
		EdgeRoutePair(Node2 source, Node2 target)
		{
			this.sourceEndpoint = source;
			this.targetEndpoint = target;
		}
		Guard sourceBends;
		Node2 sourceEndpoint;
		Guard targetBends;
		Node2 targetEndpoint;
	}
}
