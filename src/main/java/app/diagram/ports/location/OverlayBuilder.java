package app.diagram.ports.location;

import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Lookup;
import app.binding.Node2;
import app.geometry.Point;
import app.geometry.PointView;
import app.util.Errors;

import javax.annotation.Nonnull;

/**
 * The free node port location model: a parameter places the port at a ratio of its owner node's size,
 * measured from the node's top left corner, plus an offset. For an owner that is not a node the offset
 * alone is the location.
 */
public final class OverlayBuilder implements OverlayFactory
{
	private static final Point CENTER = new Point( 0.5, 0.5 );

	/**
	 * A parameter at the given offset from the centre of the owner.
	 *
	 * @param offset The offset from the centre.
	 *
	 * @return The new parameter.
	 */
	@Nonnull
	public final Overlay at( @Nonnull Point offset )
	{
		// A ratio of 0.5, 0.5 anchors the offset at the owner's centre.
		return create( CENTER, offset );
	}

	/**
	 * A parameter at the given ratio of the owner's size plus the offset.
	 *
	 * @param ratio The ratio of the owner's width and height, from its top left corner.
	 * @param offset The offset added to the ratio's point.
	 *
	 * @return The new parameter.
	 */
	@Nonnull
	public final Overlay create( @Nonnull Point ratio, @Nonnull Point offset )
	{
		return new OffsetParameter( this, ratio, offset );
	}

	/**
	 * A parameter that places a port of the owner at the location, anchored at the owner's centre.
	 *
	 * @param owner The owner of the port.
	 * @param location The location.
	 *
	 * @return The new parameter.
	 */
	@Nonnull
	public final Overlay createParameter( Endpoint owner, @Nonnull Point location )
	{
		// NaN is refused before any offset is computed from it.
		if( Double.isNaN( location.x ) || Double.isNaN( location.y ) )
			throw Errors.invalidArgument( "The location must not contain a NaN value.", "location" );
		if( owner instanceof Node2 )
		{
			PointView layout = ( (Node2)( owner ) ).getPointView( );
			Point center = new Point( layout.getX( ) + layout.getWidth( ) * 0.5, layout.getY( ) + layout.getHeight( ) * 0.5 );
			// The offset is relative to the centre, so getLocation gives the location back while
			// the layout holds. A node at (10, 20) of size 40 x 60 has centre (30, 50), so
			// location (35, 45) gives offset (5, -5).
			return create( CENTER, Point.subtract( location, center ) );
		}
		// With a ratio of zero, an owner that is not a node keeps the location itself as the
		// offset.
		return create( Point.ORIGIN, location );
	}

	/**
	 * @see OverlayFactory#findClosestParameter(Endpoint, Point)
	 */
	@Override
	public final Overlay findClosestParameter( Endpoint owner, @Nonnull Point location )
	{
		return createParameter( owner, location );
	}

	/**
	 * @see OverlayFactory#getLocation(Endpoint2, Overlay)
	 */
	@Override
	@Nonnull
	public final Point getLocation( Endpoint2 port, Overlay locationParameter )
	{
		// Throws for a parameter this model did not create.
		OffsetParameter parameter = (OffsetParameter)( locationParameter );
		Endpoint owner = port.getOwner( );
		if( owner instanceof Node2 )
		{
			PointView layout = ( (Node2)( owner ) ).getPointView( );
			return new Point( layout.getX( ) + layout.getWidth( ) * parameter.ratio.x + parameter.offset.x,
					layout.getY( ) + layout.getHeight( ) * parameter.ratio.y + parameter.offset.y );
		}
		// For an owner that is not a node the ratio is ignored and the offset is the absolute
		// location.
		return parameter.offset;
	}

	@Override
	public final <TLookup> TLookup lookup( Class<TLookup> lookupClass )
	{
		// No lookup is offered for any class.
		return null;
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
	 * An immutable parameter of the free node port location model.
	 */
	static final class OffsetParameter implements Overlay
	{
		private final OverlayBuilder model;
		final Point ratio;
		final Point offset;

		OffsetParameter( @Nonnull OverlayBuilder model, @Nonnull Point ratio, @Nonnull Point offset )
		{
			this.model = model;
			this.ratio = ratio;
			this.offset = offset;
		}

		@Nonnull
		public final Point getRatio( )
		{
			return ratio;
		}

		@Nonnull
		public final Point getOffset( )
		{
			return offset;
		}

		@Override
		@Nonnull
		public final OverlayFactory getModel( )
		{
			return model;
		}

		@Override
		public final boolean isApplicable( @Nonnull Endpoint target )
		{
			return target instanceof Node2;
		}

		@Override
		public final OffsetParameter clone( )
		{
			// All fields are final, so the same instance serves as its own copy.
			return this;
		}
	}
}
