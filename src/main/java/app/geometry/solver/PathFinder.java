package app.geometry.solver;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.LineSegment;
import app.graph2.PointPath;
import app.graph2.Reader;
import app.graph2.SegmentIterator;
import app.layout.Graph;
import app.layout.GraphUtils;

/**
 * Chooses the routing strategy depending on the routability of the graph.
 */
class PathFinder implements RouteStrategy
{
	/** Delegate router: OrthogonalEdgeRouter2 or AffectedEdgesListener, chosen at configure() time. */
	private RouteStrategy delegate;

	@Override
	public void configure(StyleOptions context)
	{
		// The delegate is replaced on every call, so routing styles follow the graph passed to the
		// latest configure; routeEdge before any configure throws a NullPointerException.
		delegate = chooseRouter(context.getOwner(), context);
		delegate.configure(context);
	}

	@Override
	public void routeEdge(StyleOptions context, Reader visibilityGraph)
	{
		delegate.routeEdge(context, visibilityGraph);
	}

	@Override
	public app.layout.Layouter getLayout()
	{
		return null;
	}

	/**
	 * Returns the chosen delegate.
	 */
	RouteStrategy getDelegate()
	{
		return delegate;
	}

	/**
	 * Uses orthogonal routing if possible, else octilinear routing, else
	 * straight line routing.
	 */
	protected RouteStrategy chooseRouter(Graph graph, StyleOptions context)
	{
		Reader sourceFilter = graph.getDataProvider(FieldNames.SOURCE_FILTER);
		Reader targetFilter = graph.getDataProvider(FieldNames.TARGET_FILTER);
		
		// Edges with an endpoint marked by the first filter, or marked
		// themselves by the second filter, are ignored by the routability checks.
		Reader filter = new EndpointFilter(sourceFilter, targetFilter);

		boolean orthogonal = isOrthogonalRoutable(graph, filter);

		if (orthogonal || isOctilinearRoutable(graph, filter))
		{
			// Orthogonal wins when both tests pass; the style is stored as a byte, so every style
			// value must fit in a byte.
			context.setCurrentMode(orthogonal ? (byte) EdgeRoutingStyle.ORTHOGONAL.getValue() : 
				(byte) EdgeRoutingStyle.OCTILINEAR.getValue());
			return new OrthogonalEdgeRouter2();
		}
		else
		{
			context.setCurrentMode((byte) EdgeRoutingStyle.STRAIGHTLINE.getValue());
			return new AffectedEdgesListener();
		}
	}

	static final boolean isOrthogonalRoutable(Graph graph, Reader filter)
	{
		return GraphUtils.isOrthogonal(graph, filter);
	}

	private static final double ANGLE_TOLERANCE = 0.001;

	/**
	 * Returns true if all considered edges only have horizontal, vertical or
	 * diagonal segments, or if more than half of them do and they outnumber the
	 * edges whose path has exactly two points.
	 */
	static final boolean isOctilinearRoutable(Graph graph, Reader filter)
	{
		int edgeCount = 0;
		String marker = FieldNames.nullMarker();
		int curveTest = 0;
		int directionalTest = 0;

		for (EdgeIterator edges = graph.edgeIterator(); edges.hasNext();)
		{
			Edge edge = edges.edge();
			if (marker != null)
				return true;
			
			// A null filter counts every edge; otherwise only edges the filter accepts enter the
			// counts.
			if (filter == null || filter.readBoolean(edge))
			{
				++edgeCount;

				PointPath bends = graph.getRoute(edge);
				boolean isOctiDir = true;
				
				// A path of exactly two points is a plain line from source to target, which the
				// majority rule must outnumber.
				if (bends.size() == 2)
					++curveTest;

				for (SegmentIterator segments = bends.segmentCursor(); segments.hasNext();)
				{
					LineSegment segment = segments.segment();
					double deltaX = Math.abs(segment.getDeltaX());
					double deltaY = Math.abs(segment.getDeltaY());
					if (marker != null)
						break;
					
					// A segment passes if it is horizontal, vertical or at 45 degrees within the
					// tolerance; for example deltas 10 and 10.0005 pass, 10 and 3 fail.
					if ((deltaX > ANGLE_TOLERANCE) && (deltaY > ANGLE_TOLERANCE) &&
							Math.abs(deltaX - deltaY) > ANGLE_TOLERANCE)
					{
						isOctiDir = false;
						break;
					}
					segments.advance();
				}

				if (isOctiDir)
					++directionalTest;
			}
			edges.advance();
			if (marker != null)
				break;
		}

		// With no considered edges both counts are zero and the result is true. Otherwise, for 10
		// edges with 6 octilinear and 5 two-point paths, 6 > 5 and 6 > 5.0 gives true.
		return (directionalTest == edgeCount) || (directionalTest > curveTest && directionalTest > 0.5 * edgeCount);
	}

	/**
	 * Rejects edges whose source or target is marked by the first filter, or
	 * that are marked by the second filter.
	 */
	private static final class EndpointFilter extends DefaultReader
	{
		private final Reader source;
		private final Reader target;

		public EndpointFilter(Reader source, Reader target)
		{
			this.source = source;
			this.target = target;
		}

		@Override
		public boolean readBoolean(Object entity)
		{
			Edge edge = (Edge) entity;
			// A rejected endpoint on either side excludes the edge, so one marked node removes all
			// of its edges from the checks.
			if ((source != null && (source.readBoolean(edge.getSource()) || source.readBoolean(edge.getTarget())))
					|| (target != null && target.readBoolean(edge)))
				return false;
			return true;
		}
	}
}
