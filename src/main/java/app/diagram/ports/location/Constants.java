package app.diagram.ports.location;

/**
 * The shared free node port location model and its default parameter.
 */
public final class Constants
{
	/**
	 * Only a holder of shared values. DEFAULT aliases DEFAULT_POSITION and OFFSET_FACTORY aliases
	 * DEFAULT_MODEL, so each pair is one object.
	 */
	private Constants( )
	{
	}

	/**
	 * The shared free node port location model.
	 */
	public static final OverlayBuilder DEFAULT_MODEL = new OverlayBuilder( );

	/**
	 * The free node port location model, for parameters from a ratio and an offset.
	 */
	public static final OverlayBuilder OFFSET_FACTORY = DEFAULT_MODEL;

	/**
	 * The parameter at the centre of the owner: ratio (0.5, 0.5), no offset.
	 */
	public static final Overlay DEFAULT_POSITION = DEFAULT_MODEL.at( app.geometry.Point.ORIGIN );

	/**
	 * The default port location parameter: the port at the centre of its owner.
	 */
	public static final Overlay DEFAULT = DEFAULT_POSITION;
}
