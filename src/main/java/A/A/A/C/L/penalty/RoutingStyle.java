/*
 * Pairs each routing style with a fixed integer and maps integers back to styles, throwing
 * IllegalArgumentException for an integer no constant carries.
 */
package A.A.A.C.L.penalty;

/**
 * Routing style with its numeric value.
 */
public enum RoutingStyle
{

	/* Orthogonal routing. */
	ORTHOGONAL(0),
	/* Octilinear routing. */
	OCTILINEAR(1),
	/* Curved routing. */
	CURVED(2);

	private final int value;

	private RoutingStyle(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public static final RoutingStyle fromValue(final int value)
	{
		try
		{
			// Linear scan over the constants, e.g. fromValue(1) returns OCTILINEAR, while
			// fromValue(5) matches none and falls through to the throw below.
			for (RoutingStyle type : RoutingStyle.values())
			{
				if (value == type.getValue()) { return type; }
			}
		}
		catch (IllegalArgumentException e)
		{
			throw toException(e);
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}

	private static IllegalArgumentException toException(IllegalArgumentException e)
	{
		return e;
	}
}
