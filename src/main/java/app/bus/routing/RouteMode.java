package app.bus.routing;

/**
 * When the channel and path-search routers reroute an edge: always, only when its path is not
 * valid (path as needed), or only its invalid segments (segments as needed).
 */
public enum RouteMode {
	ALWAYS(0), PATH_AS_NEEDED(1), SEGMENTS_AS_NEEDED(2);

	private final int value;

	RouteMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Maps the stored number back to a mode; any value other than 0, 1 or 2 throws.
	 */
	public static RouteMode fromValue(int value) {
		for (RouteMode v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
