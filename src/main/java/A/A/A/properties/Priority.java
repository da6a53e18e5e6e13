/*
 * Ordering slot with an integer weight: -10 before children, 0 by default, 10 after. fromValue
 * maps a weight back to its slot and throws IllegalArgumentException for any other number.
 */
package A.A.A.properties;

public enum Priority {

	BEFORE_CHILDREN(-10),

	DEFAULT(0),

	AFTER_CHILDREN(10),

	;


	private final int	value;

	Priority(final int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public static final Priority fromValue(final int value) {
		for (final Priority priority : Priority.values())
			if (value == priority.value)
				return priority;
		throw new IllegalArgumentException("Enum has no value " + value);
	}

}
