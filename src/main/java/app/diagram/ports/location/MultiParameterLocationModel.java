package app.diagram.ports.location;

import A.A.A.properties.ValueConverter;
import A.A.A.properties.Validator;
import A.A.A.properties.ViewContext;
import app.binding.ControlFlags;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Lookup;
import app.binding.Segment;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.graph.labeling.GenericPortLocationModel;
import app.graph.labeling.IndexedPortLocationParameter;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.Errors;
import app.util.Marker;
import app.util.QueryIterable;
import app.util.Stream2;
import app.util.Views;

import java.util.ArrayList;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * A location model that delegates to a list of generic location parameters.
 */
public final class MultiParameterLocationModel implements OverlayFactory, Validator, QueryIterable<Overlay>
{
	/**
	 * Each wrapper's index equals its position in this list, because addParameter passes the
	 * current size and then appends. Nothing here removes entries, so the indices stay valid.
	 */
	private final ArrayList<IndexedParameter> parameters = new ArrayList<IndexedParameter>( );
	private final Iterable<Overlay> parameterView = java.util.Collections.<Overlay>unmodifiableList( parameters );

	/**
	 * @see OverlayFactory#lookup(Class)
	 */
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
		// Only wrappers made by addParameter are accepted. A raw generic parameter is rejected
		// even if its own model could place the port.
		IndexedParameter parameter = locationParameter instanceof IndexedParameter ? (IndexedParameter)( locationParameter ) : null;
		if( parameter == null )
			throw Errors.invalidArgument( "Parameter has not been created using AddParameter()", "locationParameter" );

		// The wrapper forwards to the model that owns the wrapped parameter, not to this model.
		return parameter.computePoint( port );
	}

	/**
	 * Adds a generic parameter to this model.
	 *
	 * @param locationParameter The generic parameter to add.
	 * @return The new parameter, that can now be used with this model.
	 */
	@Nonnull
	public final Overlay addParameter( @Nonnull Overlay locationParameter )
	{
		// The index is the list position at insertion, so the first parameter gets 0, the second
		// 1, and so on.
		IndexedParameter newParameter = new IndexedParameter( locationParameter, parameters.size( ), this );
		parameters.add( newParameter );
		return newParameter;
	}

	@Nonnull
	public final Iterable<Overlay> getParameters( )
	{
		return parameterView;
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
		// The exported model lists the wrapped parameters in insertion order. Each wrapper exports
		// its index, and that index must match its position in this list.
		return new GenericPortLocationModel(
			Stream2.select( parameters, new Function<IndexedParameter, Overlay>( )
			{
				@Override
				public Overlay apply( IndexedParameter param )
				{
					return param.parameter;
				}
			} )
		);
	}

	/**
	 * @see OverlayFactory#findClosestParameter(Endpoint, Point)
	 */
	@Override
	public final Overlay findClosestParameter( Endpoint target, @Nonnull Point location )
	{
		// An empty model has nothing to return, so it throws instead of returning null.
		if( parameters.size( ) == 0 )
			throw new UnsupportedOperationException( "This model has not been initialized with generic parameters, yet." );

		if( PointUtils.isNaN( location ) )
			throw Errors.invalidArgument( "The location must not contain a NaN value.", "location" );

		// The first parameter is the fallback when no parameter applies to the target. It is
		// returned even if it is not applicable itself.
		Overlay bestParameter = parameters.get( 0 );
		Segment helper = new Segment( target, bestParameter );
		// One helper segment is reused for every candidate. Only its parameter is swapped before
		// each location query.
		helper.setParentLookup( Lookup.EMPTY );

		double bestPortDistanceSquared = Double.POSITIVE_INFINITY;
		for( IndexedParameter param : parameters )
		{
			if( param.isApplicable( target ) )
			{
				helper.setNodeLayout( param );

				Point parameterLocation = ControlFlags.getPortLocation( helper );
				double distanceSquared = Point.subtract( parameterLocation, location ).lengthSquared( );
				// A strict comparison means that on equal distances the earlier parameter wins.
				if( distanceSquared < bestPortDistanceSquared )
				{
					bestParameter = param;
					bestPortDistanceSquared = distanceSquared;

					// An exact hit cannot be beaten, so the search stops early.
					if( distanceSquared == 0.0 )
						break;
				}
			}
		}

		return bestParameter;
	}

	/**
	 * @see OverlayFactory#getAlignment(Endpoint2, Overlay)
	 */
	@Override
	public final Lookup getAlignment( Endpoint2 port, Overlay locationParameter )
	{
		return Lookup.EMPTY;
	}

	/**
	 * Returns a cursor over all generic model parameters. These are the parameters registered through
	 * the addParameter method.
	 */
	@Override
	public final Cursor2<Overlay> iterator2( )
	{
		return CollectionUtils.cursorOf( getParameters( ) );
	}

	/**
	 * Gets the parameter with the specified zero-based index.
	 * @param index The zero-based index of the parameter.
	 * @return The parameter with the specified index.
	 */
	@Marker @Deprecated
	public final Overlay getParameter( int index )
	{
		// An index outside 0 to size - 1 throws from the list.
		return parameters.get( index );
	}

	/**
	 * Wraps a generic parameter. getModel reports the owning multi-parameter model, so location
	 * queries come back through this class.
	 */
	private static final class IndexedParameter implements Overlay, Validator
	{
		final Overlay parameter;

		IndexedParameter( Overlay parameter, int index, MultiParameterLocationModel owner )
		{
			this.parameter = parameter;
			this.owner = owner;
			this.index = index;
		}

		private final MultiParameterLocationModel owner;

		private final int index;

		/**
		 * Returns this instance, as the parameter is immutable.
		 *
		 * @return This parameter.
		 */
		@Override
		public final IndexedParameter clone( )
		{
			return this;
		}

		/**
		 * @see Overlay#getModel()
		 */
		@Override
		public final OverlayFactory getModel( )
		{
			return owner;
		}

		/**
		 * @see Overlay#isApplicable(Endpoint)
		 */
		@Override
		public final boolean isApplicable( Endpoint target )
		{
			return parameter.isApplicable( target );
		}

		@Nonnull
		final Point computePoint( Endpoint2 port )
		{
			return parameter.getModel( ).getLocation( port, parameter );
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
			// Exports only the index and owner, not the wrapped parameter. Reading it back depends
			// on the owner's parameter order.
			return new IndexedPortLocationParameter( index, owner );
		}
	}
}
