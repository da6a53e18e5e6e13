package app.geometry.solver;

/**
 * The possible reading directions for a layout.
 */
public enum ReadingDirection
{
	/**
	 * Lays out the graph from top to bottom.
	 */
	TOP_TO_BOTTOM(0), // Vertical
	/**
	 * Lays out the graph from bottom to top.
	 */
	BOTTOM_TO_TOP(2), // Vertical
	/**
	 * Lays out the graph from left to right.
	 */
	LEFT_TO_RIGHT(1), // Horizontal
	/**
	 * Lays out the graph from right to left.
	 */
	RIGHT_TO_LEFT(3), // Horizontal
	/**
	 * Special value indicating the reading direction should be detected.
	 */
	AUTO_DETECT(5),
	/**
	 * Special value indicating that no reading direction should be enforced at all.
	 */
	NONE(-1);

	/**
	 * Values are not in declaration order: vertical directions are even, horizontal ones odd.
	 */
	final private int value;

	ReadingDirection(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}
	
	/**
	 * Finds a constant by its numeric value rather than by ordinal; throws
	 * IllegalArgumentException for unknown values such as 4.
	 */
	final static public ReadingDirection fromValue(int value)
	{
		ReadingDirection[] enums = ReadingDirection.values();
		String marker = FieldNames.nullMarker();
		for (ReadingDirection e : enums)
		{
			if (value == e.value)
				return e;
			if (marker != null)
				break;
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
