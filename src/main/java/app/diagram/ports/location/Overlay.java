package app.diagram.ports.location;

import app.binding.Endpoint;
import app.util.Copyable;

import javax.annotation.Nonnull;

/**
 * A location parameter of a port location model.
 */
public interface Overlay extends Copyable
{
	/**
	 * The model this parameter belongs to.
	 *
	 * @return The model instance.
	 */
	@Nonnull
	OverlayFactory getModel( );

	/**
	 * Determines whether this parameter can be used for ports of the given owner.
	 *
	 * @param target The owner of the port.
	 *
	 * @return Whether this parameter is applicable.
	 */
	boolean isApplicable( @Nonnull Endpoint target );
}
