/*
 * Lists subset optimization modes, each with a fixed integer code that converts in both
 * directions.
 */
package app.layout2;

/**
 * Subset optimization modes, each identified by an integer value.
 */
public enum SubsetMode {
	
	ALL(0),
	
	MAINLY_SUBSET(1),
	
	MAINLY_SUBSET_GEOMETRIC(3),
	
	SUBSET(2);
	
	private final int value;
	
	private SubsetMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
	
	/**
	 * Maps by code, not ordinal: SUBSET is 2 and MAINLY_SUBSET_GEOMETRIC is 3 despite their
	 * declared order. Unknown codes throw IllegalArgumentException.
	 */
	public static final SubsetMode fromValue(int value) {
		try {
			switch (value) {
			case 0:
				return ALL;

			case 1:
				return MAINLY_SUBSET;

			case 2:
				return SUBSET;

			case 3:
				return MAINLY_SUBSET_GEOMETRIC;
			}
		}
		catch (IllegalArgumentException e) {
			throw unwrap(e);
		}

		throw new IllegalArgumentException("Enum has no value " + value);
	}

    private static IllegalArgumentException unwrap(IllegalArgumentException e) {
        return e;
    }
}
