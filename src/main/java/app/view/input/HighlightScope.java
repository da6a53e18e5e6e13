/*
 * Defines combinable highlight flags: SOURCE is 1 and TARGET is 2, ALL is their union 3, and NONE
 * is 0. fromValue maps these four numbers to the shared constants. fromName compares names
 * ignoring case and returns null when none matches.
 */
package app.view.input;

import app.util.Combiner;

public final class HighlightScope extends Combiner<HighlightScope>
{
	public static final HighlightScope NONE	= new HighlightScope(0, "NONE");
	public static final HighlightScope SOURCE= new HighlightScope(1, "SOURCE");
	public static final HighlightScope TARGET= new HighlightScope(2, "TARGET");
	public static final HighlightScope ALL	= new HighlightScope(3, "ALL");
	
	private static final HighlightScope[] VALUES = new HighlightScope[] {
		NONE, SOURCE, TARGET, ALL };

	@Override
	protected final HighlightScope[] getValues()
	{
		return VALUES;
	}
	
	private HighlightScope(int ordinal, String name)
	{
		super(ordinal, name);
	}
	
	@Override
	protected final HighlightScope byValue(int ordinal)
	{
		return HighlightScope.fromValue(ordinal);
	}
	
	public static final HighlightScope fromValue(int value)
	{
		switch (value)
		{
			case 0:
				return NONE;
			case 1:
				return SOURCE;
			case 2:
				return TARGET;
			case 3:
				return ALL;
			default:
				// Any value outside 0 to 3 gets a new unnamed instance, so comparing it by
				// identity with the constants fails.
				return new HighlightScope(value, null);
		}
	}
	
	public static final HighlightScope fromName(String name)
	{
		for (HighlightScope item : VALUES)
		{
			if (item.toString().compareToIgnoreCase(name) == 0)
				return item;
		}
		return null;
	}

}
