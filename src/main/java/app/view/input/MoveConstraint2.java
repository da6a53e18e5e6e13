/*
 * Defines bit flags for how a point may move. Bits 1 and 2 mean linear motion along x and y, bits
 * 4 and 8 mean arbitrary motion along x and y, FIXED is 0, and other constants combine these bits.
 * fromValue returns the shared constant for each of the nine defined numbers and a new unnamed
 * instance otherwise. fromName returns null when no name matches.
 */
package app.view.input;

import app.util.Combiner;

public final class MoveConstraint2 extends Combiner<MoveConstraint2>
{
	public static final MoveConstraint2 FIXED			= new MoveConstraint2(0, "FIXED");
	public static final MoveConstraint2 LINEAR_MOVE_X	= new MoveConstraint2(1, "LINEAR_MOVE_X");
	public static final MoveConstraint2 LINEAR_MOVE_Y	= new MoveConstraint2(2, "LINEAR_MOVE_Y");
	public static final MoveConstraint2 LINEAR_MOVE		= new MoveConstraint2(3, "LINEAR_MOVE");
	public static final MoveConstraint2 ARBITRARY_MOVE_X= new MoveConstraint2(4, "ARBITRARY_MOVE_X");
	public static final MoveConstraint2 ARBITRARY_MOVE_Y= new MoveConstraint2(8, "ARBITRARY_MOVE_Y");
	public static final MoveConstraint2 ARBITRARY_MOVE	= new MoveConstraint2(12, "ARBITRARY_MOVE");
	/**
	 * Combines linear and arbitrary x: 1 | 4 = 5. MOVEMENT_Y likewise is 2 | 8 = 10.
	 */
	public static final MoveConstraint2 MOVEMENT_X		= new MoveConstraint2(LINEAR_MOVE_X.getValue() | ARBITRARY_MOVE_X.getValue(), "MOVEMENT_X");
	public static final MoveConstraint2 MOVEMENT_Y		= new MoveConstraint2(LINEAR_MOVE_Y.getValue() | ARBITRARY_MOVE_Y.getValue(), "MOVEMENT_Y");
	
	private static final MoveConstraint2[] VALUES = new MoveConstraint2[] {
		FIXED, LINEAR_MOVE_X, LINEAR_MOVE_Y, LINEAR_MOVE, ARBITRARY_MOVE_X, ARBITRARY_MOVE_Y, 
		ARBITRARY_MOVE, MOVEMENT_X, MOVEMENT_Y  };

	@Override
	protected final MoveConstraint2[] getValues()
	{
		return VALUES;
	}
	
	private MoveConstraint2(int ordinal, String name)
	{
		super(ordinal, name);
	}
	
	@Override
	protected final MoveConstraint2 byValue(int ordinal)
	{
		return MoveConstraint2.fromValue(ordinal);
	}
	
	public static final MoveConstraint2 fromValue(int value)
	{
		switch (value)
		{
			case 0:
				return FIXED;
			case 1:
				return LINEAR_MOVE_X;
			case 2:
				return LINEAR_MOVE_Y;
			case 3:
				return LINEAR_MOVE;
			case 4:
				return ARBITRARY_MOVE_X;
			case 8:
				return ARBITRARY_MOVE_Y;
			case 12:
				return ARBITRARY_MOVE;
			// The combined values are listed so that 5 and 10 return shared constants. Example: 6,
			// which is LINEAR_MOVE_Y | ARBITRARY_MOVE_X, has no constant and falls to the default.
			case 5:
				return MOVEMENT_X;
			case 10:
				return MOVEMENT_Y;
			default:
				return new MoveConstraint2(value, null);
		}
	}
	
	public static final MoveConstraint2 fromName(String name)
	{
		// Checks VALUES in declared order, comparing each constant's toString with the name while
		// ignoring case.
		for (MoveConstraint2 item : VALUES)
		{
			if (item.toString().compareToIgnoreCase(name) == 0)
				return item;
		}
		return null;
	}
	

}
