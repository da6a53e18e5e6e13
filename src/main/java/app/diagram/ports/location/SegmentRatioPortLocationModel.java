package app.diagram.ports.location;

import app.properties.Binding;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.GraphNode;
import app.binding.Lookup;
import A.A.A.properties.ContextProvider;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.NullSafeSet;
import app.util.Attributes;

import javax.annotation.Nonnull;

/**
 * Implements connection points that are in the edge lines between control points.
 */
@Attributes(nullable = false, required = true, inherited = false)
@Binding(name = "SegmentRatioPortLocationModel", types = {})
public final class SegmentRatioPortLocationModel implements OverlayFactory
{
	@Binding(name = "Instance")
	@Nonnull @Attributes(nullable = false, required = true)
	public static final SegmentRatioPortLocationModel INSTANCE = new SegmentRatioPortLocationModel( );

	@Override
	public final <TLookup> TLookup lookup( Class<TLookup> lookupClass )
	{
		return null;
	}

	/**
	 * @see OverlayFactory#getLocation(Endpoint2, Overlay)
	 */
	@Override
	@Nonnull
	public final Point getLocation( Endpoint2 port, Overlay locationParameter )
	{
		// resolve the parameter type
		SegmentParameter parameter = (SegmentParameter)( locationParameter );

		// need the model item for the actual point calculation
		Component2 component = port.getOwner( ) instanceof Component2 ? (Component2)( port.getOwner( ) ) : null;
		if( component != null )
		{
			// get the path points
			ListEnumerable<GraphNode> path = component.getChildren( );

			// Recursion guard: re-entering for a port that is still being resolved yields the
			// origin. The set is created on first entry and dropped when it becomes empty.
			if( visiting == null )
			{
				visiting = new NullSafeSet<Endpoint2>( );
				visiting.add( port );
			}
			else if( visiting.contains( port ) )
				return Point.ORIGIN;
			else
				visiting.add( port );

			try
			{
				// compute the segment index; negative values count from the end
				int index = parameter.index;
				// n bends give n + 1 segments, numbered 0 to n. Negative indices count from the
				// end and results are clamped. With 2 bends: -1 gives 2 (second bend to tail), -9
				// gives 0, and 5 gives 2.
				if( index < 0 )
				{
					index += path.size( ) + 1;
					index = Math.max( 0, index );
				}
				else
					index = Math.min( path.size( ) + 1 - 1, index );

				// interpolate between the segment end points
				Point start = index == 0 ? ControlFlags.getPortLocation( component.getHead( ) ) : PointUtils.toPoint( path.getAt( index - 1 ).getLocation( ) );
				Point end = index == path.size( ) ? ControlFlags.getPortLocation( component.getTail( ) ) : PointUtils.toPoint( path.getAt( index ).getLocation( ) );
				// The ratio is not clamped, so values outside 0 to 1 extrapolate past the segment
				// ends.
				return Point.add( start, Point.scale( parameter.ratio, Point.subtract( end, start ) ) );
			}
			finally
			{
				if( visiting != null )
				{
					visiting.remove( port );
					if( visiting.size( ) == 0 )
						visiting = null;
				}
			}
		}

		return Point.ORIGIN;
	}

	private static NullSafeSet<Endpoint2> visiting;

	/**
	 * @see OverlayFactory#findClosestParameter(Endpoint, Point)
	 */
	@Override
	public final Overlay findClosestParameter( Endpoint target, @Nonnull Point location )
	{
		if( PointUtils.isNaN( location ) )
			throw Errors.invalidArgument( "The location must not contain a NaN value.", "location" );

		if( target instanceof Component2 )
		{
			// retrieve edge path
			Component2 component = (Component2)( target );
			ListEnumerable<GraphNode> path = component.getChildren( );

			// The layout is the head port, then the bends in order, then the tail port, giving n +
			// 1 segments for n bends.
			Point[] points = new Point[path.size( ) + 2];
			points[0] = ControlFlags.getPortLocation( component.getHead( ) );
			points[points.length - 1] = ControlFlags.getPortLocation( component.getTail( ) );
			for( int i = 0; i < path.size( ); ++i )
				points[i + 1] = PointUtils.toPoint( path.getAt( i ).getLocation( ) );

			// find the closest segment
			double shortestDistance = Double.MAX_VALUE;
			int closestSegment = 0;
			for( int i = 0; i < points.length - 1; ++i )
			{
				// the segment we are checking
				Point end = points[i];
				Point start = points[i + 1];
				double distance = location.distanceToSegment( end, start );
				// A strict comparison means the earlier segment wins ties.
				if( distance < shortestDistance )
				{
					shortestDistance = distance;
					closestSegment = i;
				}
			}

			// compute segment ratio
			Point projection = location.closestPointOnSegment( points[closestSegment], points[closestSegment + 1] );
			double distance = Point.subtract( points[closestSegment + 1], points[closestSegment] ).length( );
			if( distance > 0 )
			{
				double ratio = Point.subtract( projection, points[closestSegment] ).length( ) / distance;

				// if first half, use index 0, else use end
				if( closestSegment > ( path.size( ) / 2 ) )
					closestSegment = closestSegment - ( path.size( ) + 1 );

				// With no bends the only segment is numbered both 0 and -1. Past its midpoint, -1
				// is used. The ratio stays measured from the head.
				if( closestSegment == 0 && ratio > 0.5 && path.size( ) == 0 )
					closestSegment = -1;
				return segmentAt( ratio, closestSegment );
			}
			else
			{
				// if first half, use index 0, else use end
				if( closestSegment > path.size( ) / 2 )
					closestSegment = closestSegment - ( path.size( ) + 1 );
				// A zero-length segment has no meaningful ratio, so its midpoint is used.
				return segmentAt( 0.5, closestSegment );
			}
		}

		// Non-edge targets get the start of segment 0.
		return segmentAt( 0.0, 0 );
	}

	/**
	 * Creates a parameter that connects at the distance given by the relative ratio between two control points.
	 *
	 * @param ratio A relative ratio on the path segment.
	 * @param index The segment to use (0 for the first segment, starting at the head).
	 *
	 * @return The new parameter.
	 */
	@Nonnull
	public final Overlay segmentAt( double ratio, int index )
	{
		return new SegmentParameter( this, ratio, index );
	}

	/**
	 * Creates a parameter that connects at the distance given by the relative ratio between two control points.
	 *
	 * @param ratio A relative ratio on the path segment.
	 * @param index The segment to use, counted from the end (0 for the last segment).
	 *
	 * @return The new parameter.
	 */
	@Nonnull
	public final Overlay segmentFromEnd( double ratio, int index )
	{
		// Offset 0 is stored as -1, which getLocation resolves to the last segment.
		return new SegmentParameter( this, ratio, -1 - index );
	}

	/**
	 * @see OverlayFactory#getAlignment(Endpoint2, Overlay)
	 */
	@Override
	public final Lookup getAlignment( Endpoint2 port, Overlay locationParameter )
	{
		return Lookup.EMPTY;
	}

	@Binding(mapper = ContextProvider.class)
	static final class SegmentParameter implements Overlay
	{
		final double ratio;

		final int index;

		public SegmentParameter( OverlayFactory model, double ratio, int index )
		{
			this.model = model;
			this.ratio = ratio;
			this.index = index;
		}

		private final OverlayFactory model;

		/**
		 * Returns this instance, as the parameter is immutable.
		 *
		 * @return This parameter.
		 */
		@Override
		public final SegmentParameter clone( )
		{
			return this;
		}

		/**
		 * @see Overlay#getModel()
		 */
		@Override
		public final OverlayFactory getModel( )
		{
			return model;
		}

		/**
		 * @see Overlay#isApplicable(Endpoint)
		 */
		@Override
		public final boolean isApplicable( Endpoint target )
		{
			return target instanceof Component2;
		}
	}
}
