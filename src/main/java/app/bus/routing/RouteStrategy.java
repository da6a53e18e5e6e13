package app.bus.routing;

/**
 * How the orthogonal router weighs bends against length: the shortest path (a bend costs little)
 * or a balance of both (a bend costs as much as a longer detour).
 */
public enum RouteStrategy {
	SHORTPATH, BALANCED
}
