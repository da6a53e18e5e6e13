package app.geometry.solver;

import app.graph2.EdgeIterator;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Layouter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Names of this package's data keys, and the guard token that its loops read (value, tag, marker,
 * nullMarker, abortReason and token all return it). The token starts as null, and while it is
 * null every loop runs in full. An instance is the package's partial placement (see the
 * constructor), which the overlap removal stage runs on the nodes it marks.
 */
public class FieldNames {

	/** An edge set of the layout data (FeatureSelector's nodes, model edges); nothing reads it. */
	public static final Key<Boolean> NODES_KEY =
			new Key<>(Boolean.class, FieldNames.class, "PartialNodesDpKey");

	/** The other edge set of the layout data (FeatureSelector's edges): the edges GraphLayout layers by. */
	public static final Key<Boolean> EDGES_KEY =
			new Key<>(Boolean.class, FieldNames.class, "PartialEdgesDpKey");

	/** The nodes that the partial run places (FeatureSelector's items, model nodes). */
	public static final Key<Boolean> ITEMS_KEY =
			new Key<>(Boolean.class, FieldNames.class, "PartialItemsDpKey");

	/** A per-node attribute of the partial nodes; nothing reads it. */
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

	/**
	 * Static, so one value is shared by every instance.
	 */
	private static String token;

	@Nullable
	private final Layouter core;
	private long timeLimit = Long.MAX_VALUE;
	@Nonnull
	private InitMethod initMethod = InitMethod.FROM_SKETCH;
	private int spacing = 10;
	@Nonnull
	private LinkMode linkMode = LinkMode.CONNECTED;
	@Nonnull
	private EdgeRoutingStyle routingStyle = EdgeRoutingStyle.STRAIGHTLINE;
	private boolean flag;

	/**
	 * A partial placement: the nodes that {@link #OVERLAP_KEY} marks are moved, as components, to
	 * the nearest places where they keep the spacing to every other node; the other nodes stay.
	 * The core layouter, when given, first arranges the marked nodes among themselves.
	 */
	public FieldNames(@Nullable Layouter core) {
		this.core = core;
	}

	/** The time in milliseconds after which the remaining components stay where they are. */
	public void setTimeLimit(long timeLimit) {
		this.timeLimit = timeLimit;
	}

	/**
	 * FROM_SKETCH starts each component at its current place, BARYCENTER at the center of its
	 * placed neighbours.
	 */
	public void setInitMethod(@Nonnull InitMethod initMethod) {
		this.initMethod = initMethod;
	}

	/** The smallest distance between a placed component and any other node. */
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	/**
	 * SINGLE places each marked node on its own; the other modes move the marked nodes that edges
	 * connect as one component.
	 */
	public void setLinkMode(@Nonnull LinkMode linkMode) {
		this.linkMode = linkMode;
	}

	/** STRAIGHTLINE removes the bends of the edges at moved nodes; other styles keep them. */
	public void setRoutingStyle(@Nonnull EdgeRoutingStyle routingStyle) {
		this.routingStyle = routingStyle;
	}

	/** Kept as the caller sets it; nothing in this placement reads it. */
	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	/** Places the marked nodes of the graph; without marked nodes nothing moves. */
	public void apply(@Nonnull Graph graph) {
		// A limit that would run past the largest time means no deadline.
		long now = System.currentTimeMillis();
		// A negative limit counts as zero.
		long deadline = timeLimit > Long.MAX_VALUE - now ? Long.MAX_VALUE
				: now + Math.max(0L, timeLimit);
		Reader marked = graph.getDataProvider(OVERLAP_KEY);
		// Without this data provider no node is marked and nothing moves.
		if (marked == null) {
			return;
		}
		List<Node2> partial = new ArrayList<>();
		List<Rect> obstacles = new ArrayList<>();
		for (Node2 node : graph.getNodeArray()) {
			if (marked.readBoolean(node)) {
				partial.add(node);
			} else {
				// Unmarked nodes never move, so their bounds taken here stay valid as obstacles.
				obstacles.add(graph.getBounds(node));
			}
		}
		if (partial.isEmpty()) {
			return;
		}
		if (core != null) {
			// The unmarked nodes are removed through the group, so the core layouter arranges only
			// the marked nodes.
			NodeGroup hidden = new NodeGroup(graph);
			for (Node2 node : graph.getNodeArray()) {
				if (!marked.readBoolean(node)) {
					hidden.removeNodeAndEdges(node);
				}
			}
			core.layout(graph);
			// Runs only after the core layout, so that layout never sees the unmarked nodes.
			hidden.flushPending();
		}
		Set<Node2> placed = new HashSet<>();
		// Components are placed in list order, and each placed one becomes an obstacle, so earlier
		// components get the nearer places.
		for (List<Node2> component : components(partial, marked)) {
			Rect box = boundsOf(graph, component);
			Point start = startOf(graph, component, box, marked, placed);
			Point center = box.getCenter();
			double dx = start.getX() - center.getX();
			double dy = start.getY() - center.getY();
			// Past the deadline a component keeps its start shift unchecked and may overlap other
			// nodes.
			if (System.currentTimeMillis() <= deadline) {
				Point free = nearestFree(box, dx, dy, obstacles);
				dx = free.getX();
				dy = free.getY();
			}
			// A zero shift leaves both the nodes and their edge bends untouched.
			if (dx != 0.0 || dy != 0.0) {
				GraphUtils.translateNodes(graph, new NodeList2(component.toArray(new Node2[0])).nodes(), dx, dy);
				if (routingStyle == EdgeRoutingStyle.STRAIGHTLINE) {
					for (Node2 node : component) {
						for (EdgeIterator edges = node.edges(); edges.hasMore(); edges.advance()) {
							// This also resets edges to unmoved neighbours, since one of their
							// ends has moved.
							GraphUtils.resetPath(graph, edges.edge(), false);
						}
					}
				}
			}
			for (Node2 node : component) {
				obstacles.add(graph.getBounds(node));
				placed.add(node);
			}
		}
	}

	/** Single nodes, or the marked nodes that edges between marked nodes connect. */
	private List<List<Node2>> components(List<Node2> partial, Reader marked) {
		List<List<Node2>> result = new ArrayList<>();
		Set<Node2> seen = new HashSet<>();
		for (Node2 first : partial) {
			// A node already in an earlier component starts no new one.
			if (!seen.add(first)) {
				continue;
			}
			List<Node2> component = new ArrayList<>();
			component.add(first);
			// The list grows while it is walked, so the walk reaches every marked node linked
			// through marked nodes; SINGLE stops after the first node.
			for (int i = 0; i < component.size() && linkMode != LinkMode.SINGLE; i++) {
				for (NodeIterator it = component.get(i).neighbors(); it.hasMore(); it.advance()) {
					Node2 other = it.current2();
					// Unmarked neighbours are not crossed: two marked nodes linked only through an
					// unmarked one form separate components.
					if (marked.readBoolean(other) && seen.add(other)) {
						component.add(other);
					}
				}
			}
			result.add(component);
		}
		return result;
	}

	private static Rect boundsOf(Graph graph, List<Node2> nodes) {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Node2 node : nodes) {
			Rect r = graph.getBounds(node);
			minX = Math.min(minX, r.getMinX());
			minY = Math.min(minY, r.getMinY());
			maxX = Math.max(maxX, r.getMaxX());
			maxY = Math.max(maxY, r.getMaxY());
		}
		// Nodes at (0, 0, 10, 10) and (20, 5, 10, 10) give (0, 0, 30, 15).
		return new Rect(minX, minY, maxX - minX, maxY - minY);
	}

	/** The center the component starts from: its own, or its placed neighbours' barycenter. */
	private Point startOf(Graph graph, List<Node2> component, Rect box, Reader marked, Set<Node2> placed) {
		if (initMethod == InitMethod.BARYCENTER) {
			double x = 0.0, y = 0.0;
			int count = 0;
			for (Node2 node : component) {
				for (NodeIterator it = node.neighbors(); it.hasMore(); it.advance()) {
					Node2 other = it.current2();
					// Marked neighbours count only once placed; those still waiting, including
					// ones in this component, do not.
					if (!marked.readBoolean(other) || placed.contains(other)) {
						x += graph.getCenterX(other);
						y += graph.getCenterY(other);
						count++;
					}
				}
			}
			// With no such neighbour the component starts at its own center; neighbours at (0, 0)
			// and (10, 20) give (5, 10).
			if (count > 0) {
				return new Point(x / count, y / count);
			}
		}
		return box.getCenter();
	}

	/**
	 * The shift nearest to (dx, dy) at which the box, widened by the spacing, meets no obstacle.
	 * Candidates lie on square rings of spacing-wide steps around (dx, dy); the rings reach past
	 * every obstacle, so a free place is always found.
	 */
	private Point nearestFree(Rect box, double dx, double dy, List<Rect> obstacles) {
		// At least 1, so a spacing of zero or below still advances the rings.
		double step = Math.max(1, spacing);
		if (isFree(box, dx, dy, obstacles)) {
			return new Point(dx, dy);
		}
		// A 30 by 20 box with step 10 starts at 70, which gives at least 8 rings.
		double reach = box.getWidth() + box.getHeight() + 2 * step;
		Point center = box.getCenter();
		for (Rect r : obstacles) {
			reach = Math.max(reach, Math.abs(r.getCenter().getX() - center.getX() - dx)
					+ Math.abs(r.getCenter().getY() - center.getY() - dy) + r.getWidth() + r.getHeight());
		}
		int rings = (int) Math.ceil(reach / step) + 1;
		for (int ring = 1; ring <= rings; ring++) {
			Point best = null;
			double bestDistance = Double.MAX_VALUE;
			for (int i = -ring; i <= ring; i++) {
				for (int j = -ring; j <= ring; j++) {
					// Only the border cells of the ring; the inner cells were tried on earlier
					// rings.
					if (Math.max(Math.abs(i), Math.abs(j)) != ring) {
						continue;
					}
					double distance = Math.hypot(i, j);
					// Within a ring the candidate closest to the start wins; on a tie the first
					// one found, with the smallest i and then the smallest j, stays.
					if (distance < bestDistance && isFree(box, dx + i * step, dy + j * step, obstacles)) {
						best = new Point(dx + i * step, dy + j * step);
						bestDistance = distance;
					}
				}
			}
			if (best != null) {
				return best;
			}
		}
		// If no ring holds a free place, the start shift stays.
		return new Point(dx, dy);
	}

	private boolean isFree(Rect box, double dx, double dy, List<Rect> obstacles) {
		// Only the moving box is widened, by the spacing on every side, so the gap to each
		// obstacle is kept once.
		Rect moved = new Rect(box.getMinX() + dx - spacing, box.getMinY() + dy - spacing,
				box.getWidth() + 2 * spacing, box.getHeight() + 2 * spacing);
		for (Rect r : obstacles) {
			if (Rect.intersects(moved, r)) {
				return false;
			}
		}
		return true;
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
