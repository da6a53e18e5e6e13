package app.graph.layout.options;

public enum PortConstraint {
	PORT_CONSTRAINT(1),
	DISTRIBUTED_NORTH(2),
	DISTRIBUTED_SOUTH(3),
	DISTRIBUTED_EAST(4),
	DISTRIBUTED_WEST(5),
	NONE(0);

	private final int code;

	PortConstraint(int value) {
		this.code = value;
	}

	public int getCode() {
		return code;
	}

	/**
	 * @param value the code of the constant
	 * @return the constant with the given code
	 * @throws IllegalArgumentException if no constant has that code
	 */
	public final static PortConstraint fromCode(int value) {
		// Declaration order matters here: NONE comes last, so code 0 is reached only after every
		// other constant has been checked.
		PortConstraint[] nestingTypes = PortConstraint.values();
		boolean lenient = AbstractLayouter.isLenient();
		for (PortConstraint nestingType : nestingTypes) {
			if (value == nestingType.code) {
				return nestingType;
			}
			// When AbstractLayouter.isLenient() is false, only the first constant, PORT_CONSTRAINT
			// (code 1), is compared before the exception is thrown.
			if (!lenient) break;
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
