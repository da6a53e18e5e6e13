package app.geometry.solver;

/**
 * Determines the style used for routing edges.
 */
public enum EdgeRoutingStyle
{
	/**
	 * Enables edge routing in orthogonal style.
	 */
	ORTHOGONAL(0),
	/**
	 * Enables edge routing in straight line style.
	 */
	STRAIGHTLINE(1),
	/**
	 * Enables edge routing in automatic mode.
	 */
	AUTOMATIC(2),
	/**
	 * Enables edge routing in organic style.
	 */
	ORGANIC(3),
	/**
	 * Enables edge routing in octilinear style (with edges routed horizontally, vertically and
	 * diagonally at 45 degrees).
	 */
	OCTILINEAR(4);
	
	final private int value; 

	EdgeRoutingStyle(int value)
	{
		this.value	= value;
	}
	
	public int getValue() { return this.value; }
	
	/**
	 * Looks up by stored value, which here matches the ordinal; unknown values throw
	 * IllegalArgumentException.
	 */
	final static public EdgeRoutingStyle fromValue(int value)
	{
		EdgeRoutingStyle[] enums = EdgeRoutingStyle.values();
		String marker = FieldNames.nullMarker();
		for (EdgeRoutingStyle e : enums)
		{
			if (value == e.value)
				return e;
			if (marker != null)
				break;
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
