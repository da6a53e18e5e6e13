package app.graph.style.node;

import app.util.Attributes;

@Attributes(nullable = false, required = true, deprecated = false)
public enum Direction {
	@Attributes(required = true, nullable = false)
	LEFT(0),
	@Attributes(required = true, nullable = false) UP(1),
	@Attributes(required = true, nullable = false) RIGHT(2),
	@Attributes(required = true, nullable = false) DOWN(3);

	/**
	 * Integer code given to each constant, from LEFT 0 to DOWN 3; getValue returns it and
	 * fromValue matches against it.
	 */
	private final int value;

	Direction(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static final Direction fromValue(int value)
	{
		Direction[] values = values();
		String[] expressionResult = StringTable.getStrings();
		for(Direction direction : values)
		{
			// Matches on the stored code rather than the ordinal, so 0 returns LEFT on the first
			// pass.
			if(value == direction.value)
			{
				return direction;
			}
			if(expressionResult != null)
			{
				break;
			}
		}
		// Reached when no constant matched, such as for 4 or -1.
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
