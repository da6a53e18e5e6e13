/*
 * Defines snap flags: SNAPPED_X is 1, SNAPPED_Y is 2, their union SNAPPED_XY is 3, and NOT_SNAPPED
 * is 0. fromValue maps these four numbers to the shared constants and makes a new unnamed instance
 * for any other number. fromName compares names ignoring case and returns null when none matches.
 */
package app.view.input;

import app.util.Combiner;

public final class SnapType extends Combiner<SnapType>
{
	public static final SnapType SNAPPED_X = new SnapType(1, "SNAPPED_X");
	public static final SnapType SNAPPED_Y = new SnapType(2, "SNAPPED_Y");
	public static final SnapType SNAPPED_XY = new SnapType(SNAPPED_X.getValue() | SNAPPED_Y.getValue(), "SNAPPED_XY");
	public static final SnapType NOT_SNAPPED = new SnapType(0, "NOT_SNAPPED");
	
	/**
	 * NOT_SNAPPED comes last here, and fromName searches in this order.
	 */
	private static final SnapType[] VALUES = new SnapType[] {
			SNAPPED_X, SNAPPED_Y, SNAPPED_XY, NOT_SNAPPED };

	@Override
	protected final SnapType[] getValues()
	{
		return VALUES;
	}
	
	private SnapType(int ordinal, String name)
	{
		super(ordinal, name);
	}
	
	@Override
	protected final SnapType byValue(int ordinal)
	{
		return SnapType.fromValue(ordinal);
	}
	
	public static final SnapType fromValue(int value)
	{
		switch (value)
		{
			case 0:
				return NOT_SNAPPED;
			case 1:
				return SNAPPED_X; 
			case 2:
				return SNAPPED_Y; 
			case 3:
				return SNAPPED_XY; 
			default:
				return new SnapType(value, null);
		}
	}
	
	public static final SnapType fromName(String name)
	{
		for (SnapType item : VALUES)
		{
			if (item.toString().compareToIgnoreCase(name) == 0)
				return item;
		}
		return null;
	}
}
