package app.bus.routing;

/**
 * The directions in which a route must run monotonically (the path restriction of the orthogonal
 * routers, and the port assignment mode of their edge descriptors). BOTH is HORIZONTAL and
 * VERTICAL together.
 */
public enum Owner {
	NONE(0), HORIZONTAL(1), VERTICAL(2), BOTH(3);

	private final int value;

	Owner(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Looks up by the numeric value, not the ordinal; a value with no constant throws instead of
	 * returning null.
	 */
	public static Owner fromValue(int value) {
		for (Owner v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
