package app.graph2;

import javax.annotation.Nonnull;

/**
 * The property maps a router keeps for the nodes of the graphs it cuts; made by {@link Factory}.
 */
public final class PropertyMaps
{
	/**
	 * The class holds only static factory methods.
	 */
	private PropertyMaps()
	{
	}

	/** Same as {@link Factory#createSourceReadable()}. */
	@Nonnull
	public static NodeMap createSourceReadable()
	{
		return Factory.createSourceReadable();
	}

	/** Same as {@link Factory#createSourceProperty()}. */
	public static EdgeMap createEdgeMap()
	{
		// Makes the same call as createSourceProperty; both names are kept as entry points.
		return Factory.createSourceProperty();
	}

	/** Same as {@link Factory#createSourceProperty()}. */
	public static EdgeMap createSourceProperty()
	{
		return Factory.createSourceProperty();
	}
}
