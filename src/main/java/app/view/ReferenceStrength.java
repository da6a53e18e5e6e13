package app.view;

/**
 * Strength of references, identified by an int value.
 */
public enum ReferenceStrength {
	/**
	 * No reference.
	 */
	NEVER(0),
	/**
	 * Weak reference.
	 */
	WEAK(1),
	/**
	 * Strong reference.
	 */
	STRONG(2);

	/**
	 * The code used by getValue and fromValue, kept apart from ordinal().
	 */
	private final int value;

	ReferenceStrength(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * An int that matches no constant, such as 3, throws IllegalArgumentException.
	 */
	public static final ReferenceStrength fromValue(int value) {
		boolean searchAll = Canvas.isMultiStep();
		for (ReferenceStrength constant : values()) {
			if (value == constant.value) {
				return constant;
			}
			if (!searchAll) {
				break;
			}
		}

		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
