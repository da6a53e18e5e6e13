package app.diagram.ports.location;

import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Lookup;
import app.geometry.Point;

import javax.annotation.Nonnull;

/**
 * A port location model: computes the location of a port from a location parameter of this model.
 */
public interface OverlayFactory extends Lookup
{
	/**
	 * The location of the port for the given parameter of this model.
	 *
	 * @param port The port.
	 * @param locationParameter A parameter created by this model.
	 *
	 * @return The location of the port.
	 */
	@Nonnull
	Point getLocation( Endpoint2 port, Overlay locationParameter );

	/**
	 * A parameter of this model that places a port of the given owner as close as possible to the location.
	 *
	 * @param owner The owner of the port.
	 * @param location The location to approximate.
	 *
	 * @return The parameter.
	 */
	Overlay findClosestParameter( Endpoint owner, @Nonnull Point location );

	/**
	 * A lookup for the port and parameter, for context specific services.
	 *
	 * @param port The port.
	 * @param locationParameter A parameter created by this model.
	 *
	 * @return The lookup.
	 */
	Lookup getAlignment( Endpoint2 port, Overlay locationParameter );
}
