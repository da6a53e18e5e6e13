package app.diagram.ports.location;

import app.properties.Binding;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.Validator;
import A.A.A.properties.ViewContext;
import app.binding.Component2;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.GraphNode;
import app.binding.Lookup;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.graph.labeling.BendAnchoredParameter;
import app.binding.ControlFlags;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.NullSafeSet;
import app.util.Attributes;

import javax.annotation.Nonnull;

/**
 * A port location model that places ports at the bends of an edge.
 */
@Attributes(nullable = false, required = true, inherited = false)
@Binding(name = "BendAnchoredPortLocationModel", types = {})
public final class BendAnchoredPortLocationModel implements OverlayFactory
{
	@Binding(name = "Instance")
	@Nonnull @Attributes(nullable = false, required = true)
	public static final BendAnchoredPortLocationModel INSTANCE = new BendAnchoredPortLocationModel( );

	@Binding(name = "FirstBend")
	@Nonnull @Attributes(nullable = false, required = true)
	public static final Overlay firstBend = INSTANCE.atBend( 0 );

	@Binding(name = "LastBend")
	@Nonnull @Attributes(nullable = false, required = true)
	public static final Overlay lastBend = INSTANCE.atBendFromEnd( 0 );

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
		BendParameter parameter = (BendParameter)( locationParameter );

		// need the model item for the actual point calculation
		Component2 component = port.getOwner( ) instanceof Component2 ? (Component2)( port.getOwner( ) ) : null;
		if( component != null )
		{
			// get the bends of the edge
			ListEnumerable<GraphNode> path = component.getChildren( );
			if( path.size( ) > 0 )
			{
				// Negative indices count from the end, where -1 is the last bend, and results are
				// clamped into range. With 3 bends: -1 gives 2, -5 gives 0, and 7 gives 2.
				int index = parameter.index;
				if( index < 0 )
				{
					index += path.size( );
					index = Math.max( 0, index );
				}
				else
					index = Math.min( path.size( ) - 1, index );

				return PointUtils.toPoint( path.getAt( index ).getLocation( ) );
			}

			// With no bends the port sits halfway between the head and tail ports. Resolving those
			// ports may lead back here, so a per-thread set tracks the ports being resolved.
			// Re-entry for the same port yields the origin instead of recursing forever.
			if( visiting.get( ) == null )
			{
				visiting.set( new NullSafeSet<Endpoint2>( ) );
				visiting.get( ).add( port );
			}
			else if( visiting.get( ).contains( port ) )
				return Point.ORIGIN;
			else
				visiting.get( ).add( port );

			try
			{
				Point head = ControlFlags.getPortLocation( component.getHead() );
				Point tail = ControlFlags.getPortLocation( component.getTail() );
				return Point.multiply( Point.add( head, tail ), 0.5 );
			}
			finally
			{
				// The set is dropped once empty, so the next top-level call starts fresh.
				if( visiting.get( ) != null )
				{
					visiting.get( ).remove( port );
					if( visiting.get( ).size( ) == 0 )
						visiting.set( null );
				}
			}
		}

		// Owners that are not Component2 always get the origin.
		return Point.ORIGIN;
	}

	/**
	 * Creates a parameter that connects at the given bend of the edge.
	 *
	 * @param index A non-negative bend index. A value of 0 indicates the first bend point.
	 *
	 * @return The new parameter.
	 */
	@Nonnull
	public final Overlay atBend( int index )
	{
		return new BendParameter( this, index );
	}

	/**
	 * Creates a parameter that connects at the given bend of the edge, counted from the end.
	 *
	 * @param index A non-negative bend offset (from the end). A value of 0 indicates the last bend point.
	 *
	 * @return The new parameter.
	 */
	@Nonnull
	public final Overlay atBendFromEnd( int index )
	{
		// Offset 0 becomes -1 (the last bend), and offset 1 becomes -2.
		return new BendParameter( this, -1 - index );
	}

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
			if( path.size( ) > 0 )
			{
				int index = 0;
				double fraction = Double.MAX_VALUE;
				// added always equals i.
				for( int i = 0, added = 0; i < path.size( ); ++i )
				{
					Point parameterLocation = PointUtils.toPoint( path.getAt( i ).getLocation( ) );
					double distance = Point.subtract( location, parameterLocation ).lengthSquared( );
					// A strict comparison means the lower bend index wins ties.
					if( distance < fraction )
					{
						index = added;
						fraction = distance;
					}
					++added;
				}

				// The end bends reuse the shared constants. Other bends count from whichever end
				// is nearer. With 5 bends, bend 3 becomes atBendFromEnd(1), which is stored as -2.
				if( index == 0 )
					return BendAnchoredPortLocationModel.firstBend;
				else if( index == path.size( ) - 1 )
					return BendAnchoredPortLocationModel.lastBend;
				else
				{
					if( index < path.size( ) / 2 )
						return atBend( index );
					else
						return atBendFromEnd( ( path.size( ) - 1 ) - index );
				}
			}

			// With no bends, or a target that is not Component2, firstBend is the result.
			return BendAnchoredPortLocationModel.firstBend;
		}

		return BendAnchoredPortLocationModel.firstBend;
	}

	/**
	 * @see OverlayFactory#getAlignment(Endpoint2, Overlay)
	 */
	@Override
	public final Lookup getAlignment( Endpoint2 port, Overlay locationParameter )
	{
		return Lookup.EMPTY;
	}

	// Per-thread recursion guard for getLocation. A null value means no resolution is in progress
	// on that thread.
	private static ThreadLocal<NullSafeSet<Endpoint2>> visiting = new ThreadLocal<NullSafeSet<Endpoint2>>( );

	@Binding(types = BendAnchoredPortLocationModel.class)
	private static final class BendParameter implements Overlay, Validator
	{
		final int index;

		BendParameter( OverlayFactory model, int index )
		{
			this.model = model;
			this.index = index;
		}

		private final OverlayFactory model;

		/**
		 * Returns this instance, as the parameter is immutable.
		 *
		 * @return This parameter.
		 */
		@Override
		public final BendParameter clone( )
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

		/**
		 * @see Validator#accepts(ViewContext, Object)
		 */
		@Override
		public final boolean accepts( ViewContext context, Object value )
		{
			return true;
		}

		/**
		 * @see Validator#createValue(ViewContext, Object)
		 */
		@Override
		public final ValueConverter createValue( ViewContext context, Object value )
		{
			// A stored negative index i is exported as offset -i - 1, flagged as counted from the
			// end. For example, -1 becomes offset 0 from the end.
			return new BendAnchoredParameter( index < 0 ? -index - 1 : index, index >= 0 );
		}
	}
}
