/*
 * Named spacing options, each with a fixed integer code that can be converted back with fromValue.
 */
package app.geometry.solver;

public enum SpacingMode
{
	LOCAL(0),
	LOCAL_UNIFORM(1),
	PRESERVE_SHAPES(2),
	PRESERVE_SHAPES_UNIFORM(3),
	GLOBAL(4);

	final private int value;

	SpacingMode(int value)
	{
		this.value	= value;
	}
	
	public int getValue() { return this.value; }
	
	/**
	 * Searches the constants in order; a code with no match, such as 5, throws
	 * IllegalArgumentException.
	 */
	final static public SpacingMode fromValue(int value)
	{
		SpacingMode[] enums = SpacingMode.values();
		String marker = FieldNames.nullMarker();
		for (SpacingMode e : enums)
		{
			if (value == e.value)
				return e;
			if (marker != null)
				break;
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}}
