package app.geometry.solver;

import app.graph2.Key;
import app.graph2.Reader;

import javax.annotation.Nullable;

/**
 * Names of this package's data keys, and the guard token that its loops read (value, tag, marker,
 * nullMarker, abortReason and token all return it). The token starts as null, and while it is
 * null every loop runs in full.
 */
public class FieldNames {

	/** The nodes that the partial run places. */
	public static final Key<Boolean> NODES_KEY =
			new Key<>(Boolean.class, FieldNames.class, "PartialNodesDpKey");

	/** The edges that the partial run routes. */
	public static final Key<Boolean> EDGES_KEY =
			new Key<>(Boolean.class, FieldNames.class, "PartialEdgesDpKey");

	/** The items (nodes or edges) that the run treats as partial. */
	public static final Key<Boolean> ITEMS_KEY =
			new Key<>(Boolean.class, FieldNames.class, "PartialItemsDpKey");

	/** A per-item attribute of the partial items. */
	public static final Key<Object> ITEM_ATTRIBUTES_KEY =
			new Key<>(Object.class, FieldNames.class, "PartialItemAttributesDpKey");

	/** The nodes of the overlap run. */
	public static final Key<Boolean> OVERLAP_KEY =
			new Key<>(Boolean.class, FieldNames.class, "OverlapNodesDpKey");

	/** The edges that the edge router collects as affected. */
	public static final Key<Boolean> AFFECTED_EDGES_KEY =
			new Key<>(Boolean.class, FieldNames.class, "AffectedEdgesDpKey");

	/** The key under which the routers read the edges to route. */
	public static final Key<Boolean> DEFAULT_KEY =
			new Key<>(Boolean.class, FieldNames.class, "RoutedEdgesDpKey");

	/** Marks the edges that get port direction hints. */
	public static final Key<Boolean> ROUTE_FILTER =
			new Key<>(Boolean.class, FieldNames.class, "RouteFilterDpKey");

	/** Marks the source ends that may be moved. */
	public static final Key<Boolean> SOURCE_FILTER =
			new Key<>(Boolean.class, FieldNames.class, "SourceFilterDpKey");

	/** Marks the target ends that may be moved. */
	public static final Key<Boolean> TARGET_FILTER =
			new Key<>(Boolean.class, FieldNames.class, "TargetFilterDpKey");

	private static String token;

	FieldNames() {
	}

	public static void setToken(@Nullable String value) {
		token = value;
	}

	@Nullable
	public static String token() {
		return token;
	}

	@Nullable
	public static String value() {
		return token;
	}

	@Nullable
	public static String tag() {
		return token;
	}

	@Nullable
	public static String marker() {
		return token;
	}

	@Nullable
	public static String nullMarker() {
		return token;
	}

	@Nullable
	public static String abortReason() {
		return token;
	}

	/** True when the reader holds a port direction for the edge. */
	static boolean hasDirection(Object edge, @Nullable Reader directions) {
		return directions != null && directions.read(edge) != null;
	}

	/** True when the reader holds an edge group for the edge. */
	static boolean hasEdgeGroup(Object edge, @Nullable Reader groups) {
		return groups != null && groups.read(edge) != null;
	}
}
