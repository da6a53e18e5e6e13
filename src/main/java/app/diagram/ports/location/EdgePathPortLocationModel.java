/*
 * Places a port on an edge at a fraction of the total edge path length, and finds the fraction
 * that lies closest to a given point. getLocation first guards against re-entry through a
 * per-thread set of ports being resolved, then computeLocation reads the path, uses findSegment to
 * turn the ratio into a segment and a local fraction, and interpolates. findClosestParameter works
 * the other way: projectOntoSegment measures the point against each non-empty segment, and the
 * nearest projection's accumulated length becomes the ratio. RatioParameter holds the model and
 * ratio, both set only in its constructor.
 */
package app.diagram.ports.location;

import app.properties.Binding;
import app.binding.Component2;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Lookup;
import app.binding.ControlFlags;
import app.binding2.Pair;
import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.MutableDouble;
import app.util.Attributes;
import app.util.Stream2;
import app.util.Views;

import java.util.HashSet;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * A port location model that places ports at a ratio of the length of the edge path.
 */
@Binding(name = "EdgePathPortLocationModel", types = {})
@Attributes(nullable = false, required = true, inherited = false)
public final class EdgePathPortLocationModel implements OverlayFactory
{
	@Binding(name = "Instance")
	@Nonnull @Attributes(nullable = false, required = true)
	public static final EdgePathPortLocationModel INSTANCE = new EdgePathPortLocationModel( );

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
		RatioParameter parameter = (RatioParameter)( locationParameter );

		// need the model item for the actual point calculation
		Component2 component = port.getOwner( ) instanceof Component2 ? (Component2)( port.getOwner( ) ) : null;
		if( component != null )
		{
			// The set is per thread, so a nested call for the same port on the same thread returns
			// ORIGIN instead of recursing without end.
			HashSet<Endpoint2> visiting = EdgePathPortLocationModel.visited.get( );
			if( visiting.isEmpty( ) )
				visiting.add( port );
			else if( visiting.contains( port ) )
				return Point.ORIGIN;
			else
				visiting.add( port );

			try
			{
				return computeLocation( component, parameter );
			}
			finally
			{
				// Removing the port in finally keeps it from blocking later calls on this thread,
				// even when computeLocation throws.
				visiting.remove( port );
			}
		}

		return Point.ORIGIN;
	}

	@Nonnull
	private static Point computeLocation( @Nonnull Component2 edge, @Nonnull RatioParameter port )
	{
		// retrieve the edge path points
		ListEnumerable<AnchorLocation> path = ControlFlags.getEdgePath( edge );
		// A two-point path whose ends are closer than EPSILON is treated as one point, so no
		// interpolation runs over a near-zero length.
		boolean coincident = path.size( ) == 2 && PointUtils.distance( path.getAt( 0 ), path.getAt( path.size( ) - 1 ) ) < EdgePathPortLocationModel.EPSILON;
		if( coincident )
			return PointUtils.toPoint( path.getAt( 0 ) );

		double ratio = port.getRatio( );
		// Ratios below 0 or above 1 clamp to the first or last path point.
		if( ratio < 0 )
			return PointUtils.toPoint( Stream2.first( path ) );
		else if( ratio > 1 )
			return PointUtils.toPoint( Stream2.last( path ) );
		else
		{
			// find the location
			Pair<Integer, Double> parameter = findSegment( path, ratio );
			int segmentIndex = parameter.getFirst( );
			double segmentRatio = parameter.getSecond( );

			// compute the point location
			int baseIndex = segmentIndex < 0 ? 0 : Math.min( path.size( ) - 2, segmentIndex );
			Point start = PointUtils.toPoint( path.getAt( baseIndex ) );
			// Example: start (0,0), next point (10,0) and segmentRatio 0.3 give the displacement
			// (3,0) and the result (3,0).
			Point displacement = Point.scale( segmentRatio, Point.subtract( PointUtils.toPoint( path.getAt( baseIndex + 1 ) ), start ) );
			return Point.add( start, displacement );
		}
	}

	// Returns the segment index and the fraction along that segment. For points (0,0), (10,0) and
	// (10,30) the lengths are 10 and 30, and the total is 40. Ratio 0.5 leaves 20 remaining;
	// segment 0 (10) is too short, which leaves 10, and segment 1 (30) then yields (1, 1/3).
	private static Pair<Integer, Double> findSegment( ListEnumerable<AnchorLocation> path, double ratio )
	{
		if( path.size( ) < 2 )
			return new Pair<Integer, Double>( 0, ratio );

		// find the path segment the location is on
		double[] lengths = new double[path.size( ) - 1];
		double distance = 0.0;
		{
			AnchorLocation start = path.getAt( 0 );
			for( int i = 1; i < path.size( ); ++i )
			{
				double segmentLength = PointUtils.distance( start, path.getAt( i ) );
				distance += segmentLength;
				lengths[i - 1] = segmentLength;
				start = path.getAt( i );
			}
		}

		double remaining = distance * ratio;
		for( int segmentIndex = 0; segmentIndex < lengths.length; ++segmentIndex )
		{
			double segmentLength = lengths[segmentIndex];
			// Zero-length segments are never chosen, but they still pass through the subtraction
			// below, which removes nothing.
			if( segmentLength > 0 )
			{
				if( segmentLength >= remaining )
					return new Pair<Integer, Double>( segmentIndex, remaining / segmentLength );
			}

			remaining -= segmentLength;
		}

		// If no segment absorbs the remainder, the last segment is returned with the original
		// ratio as its fraction.
		return new Pair<Integer, Double>( lengths.length - 1, ratio );
	}

	/**
	 * @see OverlayFactory#findClosestParameter(Endpoint, Point)
	 */
	@Override
	public final Overlay findClosestParameter( Endpoint target, @Nonnull Point location )
	{
		if( Double.isNaN( location.x ) || Double.isNaN( location.y ) )
			throw Errors.invalidArgument( "The location must not contain a NaN value.", "location" );

		Component2 component = target instanceof Component2 ? (Component2)( target ) : null;
		// A target that is not an edge gets ratio 0.
		if( component == null )
			return ratio( 0.0 );

		// the points on the path
		Point[] path = Stream2.toArray( Point.class, Stream2.select( ControlFlags.getEdgePath( component ), new Function<AnchorLocation, Point>( )
		{
			@Override
			public Point apply( AnchorLocation point )
			{
				return PointUtils.toPoint( point );
			}
		} ) );

		// distance sums the lengths of non-empty segments, distanceOnPath is the path length up to
		// the best projection, and shortestDistance holds a squared distance.
		double distance = 0.0;
		boolean intersects = false;
		double distanceOnPath = 0.0;
		double shortestDistance = Double.MAX_VALUE;
		for( int i = 0; i < path.length - 1; ++i )
		{
			// the segment we are checking
			Point start = path[i];
			Point end = path[i + 1];
			double length = Point.subtract( end, start ).length( );
			// Zero-length segments are skipped, both for projection and for the total length.
			if( length != 0 )
			{
				// check whether the location is closest to this segment
				MutableDouble segmentRatio = new MutableDouble( );
				MutableDouble squaredDistance = new MutableDouble( );
				if( projectOntoSegment( location, start, end, segmentRatio, squaredDistance ) )
				{
					if( squaredDistance.value < shortestDistance )
					{
						intersects = true;
						shortestDistance = squaredDistance.value;

						// s is the ratio to travel along the current segment to reach the point that is closest
						distanceOnPath = distance + length * segmentRatio.value;
					}
				}

				// try the next segment
				distance += length;
			}
		}

		// Example: segments of length 10 and 30, with the best projection halfway along the
		// second, give 10 + 15 = 25 and a ratio of 25 / 40 = 0.625.
		if( intersects )
			return ratio( distanceOnPath / distance );
		else
		{
			// This branch runs when no non-empty segment was found, so the nearer end of the path
			// decides between 0 and 1.
			Point startDistance = Point.subtract( Stream2.first( Views.asList( path ) ), location );
			Point endDistance = Point.subtract( Stream2.last( Views.asList( path ) ), location );
			return ratio( startDistance.lengthSquared( ) < endDistance.lengthSquared( ) ? 0.0 : 1.0 );
		}
	}

	// Writes the fraction along the segment into s and the squared distance into d2, and returns
	// false only for a degenerate segment. The fraction is divided by the larger-magnitude
	// component of delta.
	private boolean projectOntoSegment( @Nonnull Point p, @Nonnull Point startPt, @Nonnull Point endPt, MutableDouble s, MutableDouble d2 )
	{
		Point delta = Point.subtract( endPt, startPt );
		if( delta.lengthSquared( ) == 0 )
		{
			s.value = 0.0;
			d2.value = 0.0;
			return false;
		}

		Point projection = p.projectOntoLine( startPt, delta );
		double ux = projection.x - startPt.x;
		double vx = delta.x;
		double uy = projection.y - startPt.y;
		double vy = delta.y;
		if( vx == 0 && vy == 0 )
		{
			s.value = 0.0;
			d2.value = 0.0;
			return false;
		}

		// the denominator could only be zero if vx and vy are 0, which has been tested above.
		if( Math.abs( vy ) > Math.abs( vx ) )
			s.value = uy / vy;
		else if( Math.abs( vx ) > 0 )
			s.value = ux / vx;
		else
			s.value = ( ux / vx + uy / vy ) / 2;

		// Example: start (0,0), end (10,0) and p (-5,3) project to (-5,0) with s = -0.5; d2From is
		// 34 and d2To is 234, so s becomes 0 and d2 becomes 34.
		if( s.value < 0 || s.value > 1 )
		{
			// use closest vertex
			double d2From = Point.subtract( p, startPt ).lengthSquared( );
			double d2To = Point.subtract( p, endPt ).lengthSquared( );
			if( d2From < d2To )
			{
				s.value = 0.0;
				d2.value = d2From;
			}
			else
			{
				s.value = 1.0;
				d2.value = d2To;
			}
		}
		else
			d2.value = Point.subtract( p, projection ).lengthSquared( );
		return true;
	}

	/**
	 * Gets the parameter for the midpoint of the line.
	 *
	 * @return The new parameter.
	 */
	@Nonnull
	public final Overlay getMidpoint( )
	{
		return ratio( 0.5 );
	}

	/**
	 * Creates an edge ratio parameter.
	 *
	 * @param ratio The parameter fraction along the polyline.
	 *
	 * @return The new parameter.
	 */
	@Nonnull
	public final Overlay ratio( double ratio )
	{
		// The ratio is stored unchecked; out-of-range values are clamped later, in
		// computeLocation.
		return new RatioParameter( this, ratio );
	}

	private static final double EPSILON = 0.0001;

	/**
	 * @see OverlayFactory#getAlignment(Endpoint2, Overlay)
	 */
	@Override
	public final Lookup getAlignment( Endpoint2 port, Overlay locationParameter )
	{
		return Lookup.EMPTY;
	}

	private static final VisitedSet visited = new VisitedSet( );
	// initialValue gives each thread its own empty set on first use, so get never returns null
	// here.
	private static class VisitedSet extends ThreadLocal<HashSet<Endpoint2>>
	{
		@Override
		protected HashSet<Endpoint2> initialValue( )
		{
			return new HashSet<Endpoint2>( );
		}
	}

	// Export goes through EdgePathParameterExporter, which writes the ratio and stores a null
	// model when the model is INSTANCE.
	@Binding(mapper = EdgePathParameterExporter.class)
	static final class RatioParameter implements Overlay
	{
		/**
		 * Model and ratio are set only here, through private setters, which is why clone can
		 * return this.
		 */
		public RatioParameter( @Nonnull OverlayFactory model, double ratio )
		{
			setModel( model );
			setRatio( ratio );
		}

		private OverlayFactory model;

		/**
		 * Returns this instance, as the parameter is immutable.
		 *
		 * @return This parameter.
		 */
		@Override
		public final RatioParameter clone( )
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

		private final void setModel( OverlayFactory value )
		{
			model = value;
		}

		private double ratio;

		public final double getRatio( )
		{
			return ratio;
		}

		private final void setRatio( double value )
		{
			ratio = value;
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
