package app.layout;

import app.graph2.Bounds;
import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.NodeProvider;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.graph2.Shape2;
import app.util.Marker;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A graph is a data structure which logically consists of nodes and edges.
 * Each edge connects two nodes of a graph.
 */
public abstract class Graph extends app.graph2.Graph implements NodeDataProvider {
	/**
	 * Created on the first getPortManager call and reused afterwards; null until then.
	 */
	private EdgeRouter portManager;

	public Graph() {
	}

	/**
	 * Copies every node of the given graph by passing its full node iterator to the two-argument
	 * constructor.
	 */
	public Graph(@Nonnull Graph other) {
		this(other, other.nodeIterator());
	}

	/**
	 * The cursor chooses which nodes of the other graph are taken over; the copying itself happens
	 * in the superclass constructor.
	 */
	public Graph(@Nonnull Graph other, @Nonnull Cursor2 nodeList) {
		super(other, nodeList);
	}

	@Nonnull
	protected abstract EdgeRouter createPortManager();

	/**
	 * Lazy creation: createPortManager runs on the first call and the stored instance is returned
	 * from then on.
	 */
	EdgeRouter getPortManager() {
		if (portManager == null) {
			portManager = createPortManager();
		}
		return portManager;
	}

	/**
	 * Gets the bounds of the specified node.
	 */
	@Nonnull
	public abstract NodeBounds getNodeBounds(@Nonnull Node2 node);

	/**
	 * Gets the points of the specified edge.
	 */
	@Nonnull
	public abstract PointList getPointList(@Nonnull Edge edge);

	/**
	 * Gets the ports of the specified node.
	 */
	@Nonnull
	public abstract EdgeRoute[] getPorts(@Nonnull Node2 node);

	/**
	 * Gets the labels of the specified edge.
	 */
	@Nonnull
	public abstract SpanProvider[] getLabels(@Nonnull Edge edge);

	/**
	 * Gets the node that owns the specified port.
	 */
	@Nonnull
	public abstract Node2 getNode(@Nonnull EdgeRoute port);

	/**
	 * Gets the edge that owns the specified label.
	 */
	@Nonnull
	public abstract Edge getEdge(@Nonnull SpanProvider label);

	/**
	 * Untyped bridge for NodeDataProvider; an argument that is not a Node2 throws
	 * ClassCastException.
	 */
	@Deprecated
	@Marker
	@Override
	public NodeBounds getBounds(Object node) {
		return getNodeBounds((Node2) node);
	}

	@Deprecated
	@Marker
	@Override
	public PointList getPadding(Object edge) {
		return getPointList((Edge) edge);
	}

	/**
	 * The untyped getLabels returns the node's ports; it maps to the typed getPorts(Node2).
	 */
	@Deprecated
	@Marker
	@Override
	public EdgeRoute[] getLabels(Object node) {
		return getPorts((Node2) node);
	}

	/**
	 * The untyped getPorts returns the edge's labels; it maps to the typed getLabels(Edge).
	 */
	@Deprecated
	@Marker
	@Override
	public SpanProvider[] getPorts(Object edge) {
		return getLabels((Edge) edge);
	}

	/**
	 * Gets the x-coordinate of the center of the specified node.
	 *
	 * @param node The node to get the center from.
	 * @return The x-coordinate of the node's center.
	 */
	public double getCenterX(@Nonnull Node2 node) {
		NodeBounds bounds = getNodeBounds(node);
		// The center is half the width past the left edge; x = 10 and width = 40 give 30.
		return bounds.getX() + bounds.getWidth() / 2;
	}

	/**
	 * Gets the y-coordinate of the center of the specified node.
	 *
	 * @param node The node to get the center from.
	 * @return The y-coordinate of the node's center.
	 */
	public double getCenterY(@Nonnull Node2 node) {
		NodeBounds bounds = getNodeBounds(node);
		return bounds.getY() + bounds.getHeight() / 2;
	}

	/**
	 * Gets the center of the specified node.
	 *
	 * @param node The node to get the center from.
	 * @return The center of the node.
	 */
	@Nonnull
	public Point getCenter(@Nonnull Node2 node) {
		return new Point(getCenterX(node), getCenterY(node));
	}

	/**
	 * Gets the x-offset of the specified node.
	 * The offset specifies where in the x-orientation the node starts.
	 *
	 * @param node The node to get the offset from.
	 * @return The offset of the node.
	 */
	public double getX(@Nonnull Node2 node) {
		return getNodeBounds(node).getX();
	}

	/**
	 * Gets the y-offset of the specified node.
	 * The offset specifies where in the y-orientation the node starts.
	 *
	 * @param node The node to get the offset from.
	 * @return The offset of the node.
	 */
	public double getY(@Nonnull Node2 node) {
		return getNodeBounds(node).getY();
	}

	/**
	 * Gets the location of the top-left corner of the specified node.
	 *
	 * @param node The node to get the offset from.
	 * @return The offset of the node.
	 */
	@Nonnull
	public Point getLocation(@Nonnull Node2 node) {
		NodeBounds bounds = getNodeBounds(node);
		return new Point(bounds.getX(), bounds.getY());
	}

	/**
	 * Gets the width of a node.
	 *
	 * @param node The node to measure.
	 * @return the node's width.
	 */
	public double getWidth(@Nonnull Node2 node) {
		return getNodeBounds(node).getWidth();
	}

	/**
	 * Gets the height of a node.
	 *
	 * @param node The node to measure.
	 * @return the node's height.
	 */
	public double getHeight(@Nonnull Node2 node) {
		return getNodeBounds(node).getHeight();
	}

	/**
	 * Gets the size of a node.
	 *
	 * @param node The node to measure.
	 * @return A NodeSize containing the node's height and width.
	 */
	@Nonnull
	public NodeSize getSize(@Nonnull Node2 node) {
		return new NodeSize(getWidth(node), getHeight(node));
	}

	/**
	 * Gets the bounds of a node.
	 *
	 * @param node The node to measure.
	 * @return A Rect made of the node's location and size.
	 */
	@Nonnull
	public Rect getBounds(@Nonnull Node2 node) {
		// Location and size are read through separate lookups and combined into a new Rect, so
		// later changes to the node do not change the result.
		return new Rect(getLocation(node), getSize(node));
	}

	/**
	 * Moves a node so that its center lies at the given point.
	 *
	 * @param node   The node to move.
	 * @param center The new center of the node.
	 */
	public void setCenter(@Nonnull Node2 node, @Nonnull Point center) {
		setCenter(node, center.getX(), center.getY());
	}

	/**
	 * Moves a node so that its center lies at the given coordinates.
	 *
	 * @param node The node to move.
	 * @param x    the x-coordinate of the new center.
	 * @param y    the y-coordinate of the new center.
	 */
	public void setCenter(@Nonnull Node2 node, double x, double y) {
		NodeBounds bounds = getNodeBounds(node);
		// The size stays the same and the top-left corner is shifted by half the size. A center of
		// (50,50) and a size of 20x10 give a location of (40,45).
		bounds.setLocation(x - bounds.getWidth() / 2, y - bounds.getHeight() / 2);
	}

	/**
	 * Defines the width and height of a node.
	 *
	 * @param node   The node to measure.
	 * @param width  the node's width.
	 * @param height the node's height.
	 */
	public void setSize(@Nonnull Node2 node, double width, double height) {
		getNodeBounds(node).setSize(width, height);
	}

	/**
	 * Defines the size of a node.
	 *
	 * @param node The node to measure.
	 * @param size A NodeSize containing the node's height and width.
	 */
	public void setSize(@Nonnull Node2 node, @Nonnull NodeSize size) {
		setSize(node, size.getWidth(), size.getHeight());
	}

	/**
	 * Sets the location of a node.
	 *
	 * @param node     the node to move.
	 * @param location the node's offset.
	 */
	public void setLocation(@Nonnull Node2 node, @Nonnull Point location) {
		setLocation(node, location.getX(), location.getY());
	}

	/**
	 * Sets the location of a node.
	 *
	 * @param node the node to move.
	 * @param x    the node's x-offset.
	 * @param y    the node's y-offset.
	 */
	public void setLocation(@Nonnull Node2 node, double x, double y) {
		getNodeBounds(node).setLocation(x, y);
	}

	/**
	 * Relocates a node.
	 *
	 * @param node the node to move.
	 * @param dx   the distance to move along the x-axis.
	 * @param dy   the distance to move along the y-axis.
	 */
	public void translate(@Nonnull Node2 node, double dx, double dy) {
		NodeBounds bounds = getNodeBounds(node);
		// The move is relative to the current location, so calling it twice with (5,0) moves the
		// node 10 units in total.
		bounds.setLocation(bounds.getX() + dx, bounds.getY() + dy);
	}

	/**
	 * Gets a position chain that describes the bend points of an edge.
	 * <p>
	 * The resulting position chain does not include the source and target
	 * points.
	 *
	 * @param edge The edge.
	 * @return the bend points of the edge.
	 */
	@Nonnull
	public PointPath getBendPointList(@Nonnull Edge edge) {
		PointList pointList = getPointList(edge);
		// The result is built from a new list, so adding or removing entries in the returned path
		// leaves the edge's stored points unchanged.
		ArrayList list = new ArrayList<>(pointList.getCount());
		for (int i = 0; i < pointList.getCount(); i++) {
			list.add(pointList.getPoint(i));
		}
		return new PointPath(list);
	}

	/**
	 * Gets a position chain that describes the bend points of an edge.
	 * <p>
	 * The resulting position chain does not include the source and target
	 * points.
	 *
	 * @param edge The edge.
	 * @return the bend points of the edge.
	 */
	@Nonnull
	public Guard getBendPointChain(@Nonnull Edge edge) {
		PointList pointList = getPointList(edge);
		Guard result = new Guard();
		for (int i = 0; i < pointList.getCount(); i++) {
			result.add(pointList.getPoint(i));
		}
		return result;
	}

	/**
	 * Gets the route of the specified edge.
	 * <p>
	 * 'getRoute(edge)' returns a position chain containing at least two entries:
	 * <ol>
	 * <li>At the beginning you get the source point.
	 * <li>At the end you get the target point.
	 * </ol>
	 */
	@Nonnull
	public PointPath getPath(@Nonnull Edge edge) {
		return getRoute(edge);
	}

	/** Same as {@link #setRoute(Edge, PointPath)}. */
	public void setPath(@Nonnull Edge edge, @Nonnull PointPath positionChain) {
		setRoute(edge, positionChain);
	}

	/** Registers the data under the key (same as addDataProvider). */
	public void setValue(@Nonnull Object key, @Nonnull app.graph2.Reader reader) {
		addDataProvider(key, reader);
	}

	/** Takes the data under the key away (same as removeDataProvider). */
	public void removeValue(@Nullable Object key) {
		removeDataProvider(key);
	}

	/** Same as {@link #getPath(Edge)}. */
	public PointPath getRoute(@Nonnull Edge edge) {
		// The source point comes first and the target point last, so even an edge without bends
		// gives two entries.
		ArrayList list = new ArrayList<>();
		list.add(getSourcePoint(edge));
		Cursor2 nodeEnum = getBendPointList(edge).pointCursor();
		while (nodeEnum.hasMore()) {
			list.add(nodeEnum.current());
			nodeEnum.advance();
		}
		list.add(getTargetPoint(edge));
		return new PointPath(list);
	}

	/**
	 * Gets the route of the specified edge.
	 * <p>
	 * 'getRouteChain(edge)' returns a position chain containing at least two entries:
	 * <ol>
	 * <li>At the beginning you get the source point.
	 * <li>At the end you get the target point.
	 * </ol>
	 */
	@Nonnull
	public Guard getRouteChain(@Nonnull Edge edge) {
		Guard result = new Guard();
		result.add(getSourcePoint(edge));
		for (Cursor2 nodeEnum = getBendPointList(edge).pointCursor(); nodeEnum.hasMore(); nodeEnum.advance()) {
			result.add(nodeEnum.current());
		}
		result.add(getTargetPoint(edge));
		return result;
	}

	/**
	 * Sets the route of the specified edge.
	 * <p>
	 * The points specified by {@code positionChain} must include the edge's source
	 * and target points. They are the first and the last points defined by the
	 * position chain and besides do not represent bend points.
	 *
	 * @param edge          The edge to modify.
	 * @param positionChain The new route.
	 */
	public void setRoute(@Nonnull Edge edge, @Nonnull PointPath positionChain) {
		// The existing points are cleared first, so bends from an earlier route are dropped. The
		// chain must hold at least a source and a target point.
		PointList nodeList = getPointList(edge);
		nodeList.clear();
		NodeProvider nodeEnum = positionChain.pointCursor();
		// set the source point
		setSourcePoint(edge, nodeEnum.findNode());
		// stop the loop if arriving at the end
		Point endOffset = positionChain.last();
		// move to first bend point
		nodeEnum.advance();
		while (nodeEnum.current() != endOffset) {
			Point nodeOffset = nodeEnum.findNode();
			nodeList.addPoint(nodeOffset.getX(), nodeOffset.getY());
			nodeEnum.advance();
		}
		// now set the target point
		setTargetPoint(edge, endOffset);
	}

	/**
	 * Sets the route of the specified edge.
	 * <p>
	 * The points specified by {@code positionChain} must include the edge's source
	 * and target points. They are the first and the last points defined by the
	 * position chain and besides do not represent bend points.
	 *
	 * @param edge          The edge to modify.
	 * @param positionChain The new route.
	 */
	public void setRoute(@Nonnull Edge edge, @Nonnull Guard positionChain) {
		// Same precondition as the PointPath overload: the first entry is the source and the last
		// is the target, and both must be present.
		PointList nodeList = getPointList(edge);
		nodeList.clear();
		Cursor2 nodeEnum = positionChain.cursor();
		// set the source point
		setSourcePoint(edge, (Point) nodeEnum.current());
		// stop the loop if arriving at the end
		Point endOffset = (Point) positionChain.peekLastValue();
		// move to first bend point
		nodeEnum.advance();
		while (nodeEnum.current() != endOffset) {
			Point nodeOffset = (Point) nodeEnum.current();
			nodeList.addPoint(nodeOffset.getX(), nodeOffset.getY());
			nodeEnum.advance();
		}
		// now set the target point
		setTargetPoint(edge, endOffset);
	}

	/**
	 * Sets the bend points of the specified edge.
	 * <p>
	 * The points specified by {@code positionChain} only specify the edge's real
	 * bend points, so they just include points between the edge's source and
	 * target points, but not the source and target points themselves.
	 *
	 * @param edge          The edge to modify.
	 * @param positionChain The new bend points.
	 */
	public void setBendPoints(@Nonnull Edge edge, @Nonnull PointPath positionChain) {
		// Source and target are not touched here; only the stored point list is replaced.
		PointList nodeList = getPointList(edge);
		nodeList.clear();
		NodeProvider nodeEnum = positionChain.pointCursor();
		while (nodeEnum.hasMore()) {
			Point nodeOffset = nodeEnum.findNode();
			nodeList.addPoint(nodeOffset.getX(), nodeOffset.getY());
			nodeEnum.advance();
		}
	}

	/**
	 * Sets the bend points of the specified edge.
	 * <p>
	 * The points specified by {@code positionChain} only specify the edge's real
	 * bend points, so they just include points between the edge's source and
	 * target points, but not the source and target points themselves.
	 *
	 * @param edge          The edge to modify.
	 * @param positionChain The new bend points.
	 */
	public void setBendPoints(@Nonnull Edge edge, @Nonnull Guard positionChain) {
		PointList nodeList = getPointList(edge);
		nodeList.clear();
		ListNode iter = positionChain.head();
		while (iter != null) {
			Point offset = (Point) iter.getValue();
			nodeList.addPoint(offset.getX(), offset.getY());
			iter = iter.getPrev();
		}
	}

	/**
	 * Moves an edge's source and target point.
	 * The nodes that are connected by the edge do not restrict its movement here.
	 * The source and target node offsets are adapted in a way that after this
	 * operation
	 * the edge's source point is {@code sourcePoint}
	 * and its target point is {@code targetPoint}.
	 *
	 * @param edge        The edge to modify.
	 * @param sourcePoint The new source point.
	 * @param targetPoint The new target point.
	 */
	public void setEndpoints(@Nonnull Edge edge, @Nonnull Point sourcePoint, @Nonnull Point targetPoint) {
		setSourcePoint(edge, sourcePoint);
		setTargetPoint(edge, targetPoint);
	}

	/**
	 * The offset of the edge's port at its source (as {@link #getSourceOffset(Edge)}).
	 */
	public Point getPortOffset(@Nonnull Edge edge) {
		return getSourceOffset(edge);
	}

	/**
	 * Gets the source offset of the specified edge.
	 * The source offset specifies the edge's source point relative to the center of
	 * its source node.
	 *
	 * @param edge The edge to get the source offset from.
	 * @return The source offset of the edge.
	 */
	@Nonnull
	public Point getSourceOffset(@Nonnull Edge edge) {
		return getPointList(edge).getSourceOffset();
	}

	/**
	 * Gets the target offset of the specified edge.
	 * The target offset specifies the edge's target point relative to the center of
	 * its target node.
	 *
	 * @param edge The edge to get the target offset from.
	 * @return The target offset of the edge.
	 */
	@Nonnull
	public Point getTargetOffset(@Nonnull Edge edge) {
		return getPointList(edge).getTargetOffset();
	}

	/**
	 * Moves the source point of the specified edge.
	 * The source and target node do not restrict its movement here.
	 *
	 * @param edge   The edge to modify.
	 * @param offset The new source offset.
	 */
	public void setSourceOffset(@Nonnull Edge edge, @Nonnull Point offset) {
		getPointList(edge).setSourceOffset(offset);
	}

	/**
	 * Moves the target point of the specified edge.
	 * The source and target node do not restrict its movement here.
	 *
	 * @param edge   The edge to modify.
	 * @param offset The new target offset.
	 */
	public void setTargetOffset(@Nonnull Edge edge, @Nonnull Point offset) {
		getPointList(edge).setTargetOffset(offset);
	}

	/**
	 * Gets the source point of the specified edge.
	 * The source point specifies the position of the edge's source port.
	 */
	@Nonnull
	public Point getSourcePoint(@Nonnull Edge edge) {
		// The stored value is an offset from the source node's center, and null means the center
		// itself. A center of (100,50) and an offset of (10,-5) give (110,45).
		Point offset = getPointList(edge).getSourceOffset();
		if (offset == null) {
			return getCenter(edge.getSourceNode());
		} else {
			return new Point(
					getCenterX(edge.getSourceNode()) + offset.getX(),
					getCenterY(edge.getSourceNode()) + offset.getY());
		}
	}

	/**
	 * Gets the target point of the specified edge.
	 * The target point specifies the position of the edge's target port.
	 */
	@Nonnull
	public Point getTargetPoint(@Nonnull Edge edge) {
		// Same scheme as getSourcePoint, measured from the target node's center.
		Point offset = getPointList(edge).getTargetOffset();
		if (offset == null) {
			return getCenter(edge.getTargetNode());
		} else {
			return new Point(
					getCenterX(edge.getTargetNode()) + offset.getX(),
					getCenterY(edge.getTargetNode()) + offset.getY());
		}
	}

	/**
	 * Sets the source point of the specified edge.
	 * The source point specifies the position of the edge's source port.
	 */
	public void setSourcePoint(@Nonnull Edge edge, @Nonnull Point point) {
		// stored relative to the center of the source node
		Point offset = new Point(
				point.getX() - getCenterX(edge.getSourceNode()),
				point.getY() - getCenterY(edge.getSourceNode()));
		// This is the inverse of getSourcePoint: the point (110,45) with a center of (100,50) is
		// stored as (10,-5). Moving the node afterwards moves the end point with it.
		getPointList(edge).setSourceOffset(offset);
	}

	/**
	 * Sets the target point of the specified edge.
	 * The target point specifies the position of the edge's target port.
	 */
	public void setTargetPoint(@Nonnull Edge edge, @Nonnull Point point) {
		// stored relative to the center of the target node
		Point offset = new Point(
				point.getX() - getCenterX(edge.getTargetNode()),
				point.getY() - getCenterY(edge.getTargetNode()));
		getPointList(edge).setTargetOffset(offset);
	}

	/**
	 * Creates an element set of the graph's edges.
	 */
	@Nonnull
	public ElementSet getShape() {
		// The set is built from the edges present at the time of the call.
		return new ElementSet(edgeIterator());
	}

	/**
	 * Gets a bounding box that surrounds all nodes and edges with their bend
	 * points.
	 *
	 * @return the bounding box.
	 */
	@Deprecated
	@Marker
	@Nonnull
	public Bounds getBoundingBox() {
		// The extremes start at opposite ends of the double range, so the first node or bend point
		// seen replaces all four.
		double minx = Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;

		NodeIterator iter = nodeIterator();
		while (iter.hasMore()) {
			Point location = getLocation(iter.current2());
			NodeSize size = getSize(iter.current2());

			minx = Math.min(location.getX(), minx);
			miny = Math.min(location.getY(), miny);
			maxx = Math.max(location.getX() + size.getWidth(), maxx);
			maxy = Math.max(location.getY() + size.getHeight(), maxy);

			iter.advance();
		}

		// Only bend points count here; source and target points lie inside or on their nodes only
		// when their offsets keep them there.
		EdgeIterator eIter = edgeIterator();
		while (eIter.hasMore()) {
			Cursor2 bpIter = getBendPointList(eIter.currentEdge()).cursor();
			while (bpIter.hasMore()) {
				Point p = (Point) bpIter.current();
				minx = Math.min(p.getX(), minx);
				miny = Math.min(p.getY(), miny);
				maxx = Math.max(p.getX(), maxx);
				maxy = Math.max(p.getY(), maxy);
				bpIter.advance();
			}
			eIter.advance();
		}

		// When there are no nodes and no bend points, the result is (0,0,-1,-1), and the negative
		// size marks the box as empty.
		if (minx == Double.MAX_VALUE && miny == Double.MAX_VALUE) {
			return new Bounds(0, 0, -1, -1);
		}
		// The box is rounded outward to whole units: minx = 2.3 and maxx = 7.1 give x = 2 and a
		// width of 6.
		double xx = Math.floor(minx);
		double yy = Math.floor(miny);
		double ww = Math.ceil(maxx) - xx;
		double hh = Math.ceil(maxy) - yy;

		// Narrowing a double to int saturates, so coordinates beyond the int range become
		// Integer.MIN_VALUE or Integer.MAX_VALUE.
		return new Bounds((int) xx, (int) yy, (int) ww, (int) hh);
	}

	/**
	 * The share of a group's width (or height) by which candidate alignment lines reach past the
	 * other nodes' bounds: one tenth.
	 */
	public double getMarginRatio() {
		return 0.1;
	}

	/** The edges of this graph now; {@link #setState} takes out the edges added since. */
	public Object getState() {
		return new java.util.HashSet<Edge>(java.util.Arrays.asList(getEdgeArray()));
	}

	/** Removes the edges that are not in a state that {@link #getState} gave. */
	public void setState(Object state) {
		java.util.Set<?> saved = (java.util.Set<?>) state;
		for (Edge e : getEdgeArray()) {
			if (!saved.contains(e)) {
				removeEdge(e);
			}
		}
	}

	@Override
	public final Rectangle2 getGraph() {
		// This method is final, so subclasses change the result only through getBoundingBox.
		return getBoundingBox();
	}

	/**
	 * This field is static and shared by all graphs.
	 */
	private static String key;

	public static void setKey(String key) {
		Graph.key = key;
	}

	public static String getKey() {
		return Graph.key;
	}

	static {
		// The default applies only while no key has been set.
		if (Graph.getKey() == null)
			Graph.setKey("uEFuLb");
	}

	/**
	 * This base class removes single ports and labels through the abstract get, set and disconnect
	 * hooks. Subclasses supply the storage.
	 */
	static abstract class PortManagerBase implements EdgeRouter {
		abstract void setPorts(Graph graph, Node2 node, EdgeRoute[] ports);

		abstract EdgeRoute[] getPorts(Graph graph, Node2 node);

		abstract void disconnectPort(Graph graph, EdgeRoute port);

		abstract void setLabels(Graph graph, Edge edge, SpanProvider[] labels);

		abstract SpanProvider[] getLabels(Graph graph, Edge edge);

		abstract void disconnectLabel(Graph graph, SpanProvider label);

		@Override
		public abstract void setMeasurement(Node2 node, EdgeRoute port);

		@Override
		public abstract void setExtent(Edge edge, SpanProvider label);

		@Override
		public abstract Graph getRoot();

		@Override
		public void setPosition(Node2 node, EdgeRoute port) {
			Graph graph = getRoot();
			// A node without ports, whether the array is null or empty, is left as it is.
			EdgeRoute[] oldPorts = getPorts(graph, node);
			if (oldPorts == null || oldPorts.length == 0) {
				return;
			}
			// The new array is one slot shorter. If the port is missing, every slot fills before
			// the loop ends and the else branch returns without storing anything. With ports
			// [a,b,c], removing b gives [a,c]; removing d stops at c.
			EdgeRoute[] newPorts = new EdgeRoute[oldPorts.length - 1];
			int j = 0;
			boolean found = false;
			for (int i = 0; i < oldPorts.length; i++) {
				// Matching is by identity, and only the first occurrence is disconnected. A second
				// reference to the same port is kept.
				if (!found && oldPorts[i] == port) {
					disconnectPort(graph, port);
					found = true;
				} else if (j < newPorts.length) {
					newPorts[j++] = oldPorts[i];
				} else {
					return; // the port is not among the node's ports
				}
			}
			if (found) {
				// The shortened array is stored only after the port has been disconnected.
				setPorts(graph, node, newPorts);
			}
		}

		@Override
		public EdgeRoute measure(Node2 node, Shape2 shape) {
			// When no element configuration is given, a LineShape is used.
			return measureWithSpec(node, shape, new LineShape());
		}

		@Override
		public EdgeRoute measureWithSpec(Node2 node, Shape2 shape, ElementFactory nodeElementConfig) {
			Graph graph = getRoot();
			NodeElementHolder settings = new NodeElementHolder();
			settings.setElement(nodeElementConfig);
			// The tag is created first because createNode takes it as an argument.
			Object tag = nodeElementConfig.createValue(shape, graph.getBounds((Object) node));
			settings.setValue(tag);
			Object data = nodeElementConfig.createNode(shape.getSize(), graph.getBounds((Object) node), tag);
			settings.setBox((Shape2) data);
			return settings;
		}

		@Override
		public void setOffset(Edge edge, SpanProvider label) {
			Graph graph = getRoot();
			// Same removal scheme as setPosition: an edge without labels is left as it is,
			// matching is by identity, and only the first match is removed.
			SpanProvider[] oldLabels = getLabels(graph, edge);
			if (oldLabels == null || oldLabels.length == 0) {
				return;
			}
			SpanProvider[] newLabels = new SpanProvider[oldLabels.length - 1];
			int j = 0;
			boolean found = false;
			for (int i = 0; i < oldLabels.length; i++) {
				if (!found && oldLabels[i] == label) {
					disconnectLabel(graph, label);
					found = true;
				} else if (j < newLabels.length) {
					newLabels[j++] = oldLabels[i];
				} else {
					return; // the label is not among the edge's labels
				}
			}
			if (found) {
				setLabels(graph, edge, newLabels);
			}
		}

		@Override
		public SpanProvider resolveState(Edge edge, Shape2 shape) {
			// The default label factory is a CurveShape, and no routing style is applied.
			return resolveStateWithSpec(edge, shape, new CurveShape(), null);
		}

		@Override
		public SpanProvider resolveStateWithSpec(Edge edge, Shape2 shape, LabelFactory labelSpec, PathValue order) {
			Graph graph = getRoot();
			LayoutSettings settings = new LayoutSettings();
			settings.setLayoutConfig(labelSpec);
			// The tag is computed before the bounds because createBounds takes it as an argument.
			// Both steps read the edge's point list and the bounds of both end nodes.
			Object tag = labelSpec.createTag(shape, graph.getPointList(edge), graph.getNodeBounds(edge.getSourceNode()),
					graph.getNodeBounds(edge.getTargetNode()));
			settings.setValue(tag);
			Object data = labelSpec.createBounds(shape.getSize(), graph.getPointList(edge),
					graph.getNodeBounds(edge.getSourceNode()), graph.getNodeBounds(edge.getTargetNode()), tag);
			settings.setBox((Shape2) data);
			// A null order leaves the routing style as LayoutSettings sets it by default.
			if (order != null) {
				settings.setRoutingStyle(order);
			}
			return settings;
		}
	}


	/** The number of nodes. */
	public int getCount() {
		return nodeCount();
	}

	/** The number of edges. */
	public int getLimit() {
		return edgeCount();
	}

	/** Same as {@link #disposeNodeMap(NodeMap)}. */
	public void releaseMap(@Nullable NodeMap map) {
		disposeNodeMap(map);
	}

	/** Removes the node with its edges. */
	public void removeElement(@Nonnull Node2 node) {
		removeNode(node);
	}

	/** Removes the edge. */
	public void removeElement(@Nonnull Edge edge) {
		removeEdge(edge);
	}

	/** The labels of the edge, held with the edge so that {@link GraphUtils#disposeLabels} can take them off it. */
	@Nonnull
	public EdgeLabels labelsOf(@Nonnull Edge edge) {
		return new EdgeLabels(this, edge);
	}

	/** The labels of one edge of a graph. */
	public static final class EdgeLabels {
		final Graph graph;
		final Edge edge;

		EdgeLabels(@Nonnull Graph graph, @Nonnull Edge edge) {
			this.graph = graph;
			this.edge = edge;
		}
	}
}
