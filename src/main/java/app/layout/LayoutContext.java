package app.layout;

import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.TypeKey;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The settings and state of a run of the radial layout (RadialLayout) on a layout graph and its
 * grouping: each child of an expanded group node stands on a circle about its group's center, at
 * its angle (the angles map, radians as atan2 gives them) and at a distance scaled by the radius
 * that the layout searches. Also the node data keys of the radial layout that StyleConfigurator
 * binds: the selected nodes, the node weights and the node order.
 */
public final class LayoutContext {

	/** Whether a node is selected (Boolean). */
	public static final Key<Boolean> nodeSelectionKey = new Key<Boolean>(Boolean.class, LayoutContext.class, "RadialLayout", "NodeSelectionDpKey");

	/** The weight of each node (Double). */
	public static final Key<Double> nodeWeightKey = new Key<Double>(Double.class, LayoutContext.class, "RadialLayout", "NodeWeightDpKey");

	/** The order of the nodes. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static final TypeKey<Comparator<Object>> nodeComparatorKey = new TypeKey<>(
			(Class<Comparator<Object>>) (Class) Comparator.class, LayoutContext.class, "RadialLayout", "NodeComparatorDpKey");

	/** The angular span of the children of a top-level group node, in radians: the full circle. */
	final double defaultAngle = 2.0 * Math.PI;

	private final Graph graph;
	private final CollisionIndex index;
	/** The group nodes whose leaves are spread as their children (with overlap avoidance). */
	final NodeMap leafNodes;
	/** The group nodes that are not spread (with overlap avoidance). */
	final NodeMap collapsibleNodes;
	/**
	 * Angles in radians; each top-level node holds pi.
	 */
	final NodeMap angles;
	/** The index of each node among the children of its group, 0 to size - 1. */
	final NodeMap nodeIndexer;
	/** How far each child reaches into its group's circle, as a fraction of its half size. */
	final NodeMap radii;
	boolean labelsEnabled = true;
	boolean overlapAvoidance;
	boolean useRadii;
	boolean spreadEnabled = true;
	@Nonnull
	TreeShape layoutMode = TreeShape.RAY_LIKE;
	@Nonnull
	PackStyle packStyle = PackStyle.ADAPTIVE;
	double defaultRadius;
	double labelGap = 5.0;
	/** The angular span allowed to a node without a parent, in degrees. */
	double maxSpan = 360.0;
	/**
	 * Until setRadius is called, distances are not scaled.
	 */
	private double radius = 1.0;
	@Nullable
	private Node2 currentNode;

	/**
	 * A run on the given graph and grouping: the children of each group are indexed in the order
	 * of the grouping and spread evenly over their group's span (the full circle for a top-level
	 * group, the half circle facing away from its parent otherwise); a top-level node has the
	 * angle pi, so its span starts at 0.
	 */
	LayoutContext(@Nonnull Graph graph, @Nonnull CollisionIndex index) {
		this.graph = graph;
		this.index = index;
		this.leafNodes = graph.createNodeMap();
		this.collapsibleNodes = graph.createNodeMap();
		this.angles = graph.createNodeMap();
		this.nodeIndexer = graph.createNodeMap();
		this.radii = graph.createNodeMap();
		for (NodeIterator it = index.getChildren(index.getRoot()).nodeIterator(); it.hasMore(); it.advance()) {
			Node2 node = it.current2();
			// Pi minus half of the full span is 0, so the top-level children start at angle 0.
			angles.setDouble(node, Math.PI);
			initAngles(node, defaultAngle);
		}
	}

	private void initAngles(Node2 group, double span) {
		NodeList2 children = index.getChildren(group);
		int i = 0;
		for (NodeIterator it = children.nodeIterator(); it.hasMore(); it.advance(), i++) {
			Node2 child = it.current2();
			nodeIndexer.setInt(child, i);
			// The group's angle must be set before this line, which is why each child's angle is
			// set before recursing. Example: a span of 2pi over 4 children about pi gives pi/4,
			// 3pi/4, 5pi/4 and 7pi/4. A group with no children never enters the loop, so size is
			// never 0 here.
			angles.setDouble(child, angles.getDouble(group) - span / 2.0 + (i + 0.5) * span / children.size());
			// Each grandchild span is pi, centered on the child's own angle: two grandchildren of
			// a child at 0 get -pi/4 and pi/4.
			initAngles(child, Math.PI);
		}
	}

	@Nonnull
	public Graph getGraph() {
		return graph;
	}

	@Nonnull
	public CollisionIndex getCollisionIndex() {
		return index;
	}

	@Nonnull
	public NodeMap getLeafNodes() {
		return leafNodes;
	}

	@Nonnull
	public NodeMap getCollapsibleNodes() {
		return collapsibleNodes;
	}

	@Nonnull
	public NodeMap getAngles() {
		return angles;
	}

	@Nonnull
	public NodeMap getNodeIndexer() {
		return nodeIndexer;
	}

	@Nonnull
	public NodeMap getRadii() {
		return radii;
	}

	public boolean isLabelsEnabled() {
		return labelsEnabled;
	}

	public boolean isOverlapAvoidance() {
		return overlapAvoidance;
	}

	public boolean isUseRadii() {
		return useRadii;
	}

	public boolean isSpreadEnabled() {
		return spreadEnabled;
	}

	@Nonnull
	public TreeShape getLayoutMode() {
		return layoutMode;
	}

	@Nonnull
	public PackStyle getPackStyle() {
		return packStyle;
	}

	/** The fraction used for a child without its own entry in the radii. */
	public double getDefaultRadius() {
		return defaultRadius;
	}

	/** The distance between two labels of a node. */
	public double getLabelGap() {
		return labelGap;
	}

	public double getMaxSpan() {
		return maxSpan;
	}

	/** The scale of the distances between the children and their group's center. */
	public void setRadius(double radius) {
		this.radius = radius;
	}

	/** Makes the node the current one and places its subtree at the current radius. */
	public void setCurrentNode(@Nonnull Node2 node) {
		this.currentNode = node;
		// Setting the node places its subtree at once; setRadius alone moves nothing until commit.
		place(node);
	}

	/** Places the subtree of the current node again at the current radius, on the nodes' present sizes. */
	public void commit() {
		// Before any setCurrentNode, commit does nothing.
		if (currentNode != null) {
			place(currentNode);
		}
	}

	/**
	 * Puts each child of the expanded group at its angle about the group's center, at the radius
	 * times half the group's width plus the child's half smaller side less the part of it that
	 * reaches in, and so down the subtree.
	 */
	private void place(Node2 group) {
		// Leaves and non-group nodes stay where they are, and so do their subtrees.
		if (!index.hasChildren(group) || !index.isGroupNode(group)) {
			return;
		}
		// Read once, because placing the children does not move the group.
		Point center = graph.getCenter(group);
		for (NodeIterator it = index.getChildren(group).nodeIterator(); it.hasMore(); it.advance()) {
			Node2 child = it.current2();
			// Only the group's width counts, not its height.
			double inner = graph.getWidth(group) / 2.0;
			double outer = Math.min(graph.getWidth(child), graph.getHeight(child)) / 2.0;
			double reach = useRadii ? radii.getDouble(child) : defaultRadius;
			// Example: radius 1, group width 100, child 20 by 40 and reach 0.5 give 1 * (50 + 10 *
			// 0.5) = 55.
			double distance = radius * (inner + outer * (1.0 - reach));
			double theta = angles.getDouble(child);
			graph.setCenter(child, center.x + distance * Math.cos(theta), center.y + distance * Math.sin(theta));
			// The recursion comes after the child is moved, so its children are placed about its
			// new center.
			place(child);
		}
	}

	/**
	 * The angle at center from the direction of p1 to that of p2, in radians in (-pi, pi]:
	 * positive where p2 lies past p1 in the direction of rising atan2 angles.
	 */
	public static double angleBetween(@Nonnull Point center, @Nonnull Point p1, @Nonnull Point p2) {
		double angle = Math.atan2(p2.y - center.y, p2.x - center.x) - Math.atan2(p1.y - center.y, p1.x - center.x);
		// The raw difference lies in (-2pi, 2pi); folding brings it into (-pi, pi]. Example: p1 at
		// 3 rad and p2 at -3 rad give -6, then 0.283.
		if (angle > Math.PI) {
			angle -= 2.0 * Math.PI;
		} else if (angle <= -Math.PI) {
			angle += 2.0 * Math.PI;
		}
		return angle;
	}
}
