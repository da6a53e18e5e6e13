package app.bus.routing;

/**
 * Which edges a router routes: all edges, the edges marked under the affected edges key, or the
 * edges at the nodes marked as affected. The routers also read the guard token through this class
 * (token, marker, getMarker, current, active and currentMode all return it): the routers' loops and
 * branches run in full while it is set (not null), and it is set from the start.
 */
public enum RoutingScope {
	ROUTE_ALL_EDGES(0), ROUTE_AFFECTED_EDGES(1), ROUTE_EDGES_AT_AFFECTED_NODES(2);

	private static String token = "";

	private final int code;

	RoutingScope(int code) {
		this.code = code;
	}

	/**
	 * code, getCode and getValue all return the same number.
	 */
	public int code() {
		return code;
	}

	public int getCode() {
		return code;
	}

	public int getValue() {
		return code;
	}

	/**
	 * Looks up by code. fromCode and fromByte delegate here, so all three throw on an unknown
	 * code.
	 */
	public static RoutingScope fromValue(int value) {
		for (RoutingScope v : values()) {
			if (v.code == value) {
				return v;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}

	public static RoutingScope fromCode(int code) {
		return fromValue(code);
	}

	public static RoutingScope fromByte(int code) {
		return fromValue(code);
	}

	public static String token() {
		return token;
	}

	public static String marker() {
		return token;
	}

	public static String getMarker() {
		return token;
	}

	public static String current() {
		return token;
	}

	public static String active() {
		return token;
	}

	public static String currentMode() {
		return token;
	}
}
