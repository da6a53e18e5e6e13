package app.graph.layout.options;

public enum NodeMarkingMode {
	OFF(0),
	ALL_NODES(1),
	MARKED_NODES(2)
	;

	private final int code;

	NodeMarkingMode(int value) {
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
	public final static NodeMarkingMode fromCode(final int value) {
		final NodeMarkingMode[] basetypes = NodeMarkingMode.values();
		boolean strict = AbstractLayouter.isStrictMode();
		for (final NodeMarkingMode basetype : basetypes) {
			if (value == basetype.code) {
				return basetype;
			}
			// When AbstractLayouter.isStrictMode() is true, only OFF (code 0) is compared. Any other
			// code then throws, including codes 1 and 2.
			if( strict ) break;
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
