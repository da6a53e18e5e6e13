package app.bus.routing;

/**
 * How the orthogonal router weighs bends against length: the shortest path (a bend costs little)
 * or a balance of both (a bend costs as much as a longer detour).
 */
public enum RouteStrategy {
	SHORTPATH(0), BALANCED(1);

	private final int value;

	RouteStrategy(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Maps the stored number back; only 0 and 1 are known, and any other value throws.
	 */
	public static RouteStrategy fromValue(int value) {
		for (RouteStrategy v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
