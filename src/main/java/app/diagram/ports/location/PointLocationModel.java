package app.diagram.ports.location;

import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Lookup;
import app.geometry.GeoPoint;
import app.geometry.Interactive;
import app.geometry.Point;

import javax.annotation.Nonnull;

/**
 * A port location model whose parameters follow a mutable point: the port is wherever the point is
 * when its location is asked.
 */
public final class PointLocationModel implements OverlayFactory
{
	/**
	 * The shared model that every PointParameter reports as its model.
	 */
	public static final PointLocationModel INSTANCE = new PointLocationModel( );

	/**
	 * A parameter that follows the point.
	 *
	 * @param point The mutable point; later changes of it move the port.
	 *
	 * @return The new parameter.
	 */
	@Nonnull
	public final Overlay createParameter( @Nonnull Interactive point )
	{
		return new PointParameter( point );
	}

	@Override
	@Nonnull
	public final Point getLocation( Endpoint2 port, Overlay locationParameter )
	{
		// Throws ClassCastException for a parameter not created by this model.
		Interactive point = ( (PointParameter)( locationParameter ) ).point;
		// Reads the coordinates now; a later move of the point does not change the returned Point.
		return new Point( point.getX( ), point.getY( ) );
	}

	@Override
	public final Overlay findClosestParameter( Endpoint owner, @Nonnull Point location )
	{
		// The owner is ignored: the port sits exactly at the given location.
		return createParameter( new GeoPoint( location.x, location.y ) );
	}

	@Override
	public final <TLookup> TLookup lookup( Class<TLookup> lookupClass )
	{
		return null;
	}

	@Override
	public final Lookup getAlignment( Endpoint2 port, Overlay locationParameter )
	{
		return Lookup.EMPTY;
	}

	static final class PointParameter implements Overlay
	{
		final Interactive point;

		PointParameter( @Nonnull Interactive point )
		{
			this.point = point;
		}

		@Override
		@Nonnull
		public final OverlayFactory getModel( )
		{
			return INSTANCE;
		}

		@Override
		public final boolean isApplicable( @Nonnull Endpoint target )
		{
			return true;
		}

		@Override
		public final PointParameter clone( )
		{
			// Returns itself, so a clone follows the same mutable point.
			return this;
		}
	}
}
