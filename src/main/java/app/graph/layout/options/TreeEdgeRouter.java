/*
 * Turns a graph whose nodes share successors into a tree for placement, then draws the shared
 * edges as bundles. buildGroups, run by the constructor, takes each node with several incoming
 * edges, keeps its first predecessor as the group's representative in groupsByNode and hides the
 * other predecessors through the NodeGroup tracker. wrapPlacer wraps a node placer; the wrapper's
 * EdgeRoutingPlacement briefly unhides a group, places it beside its representative, stores the
 * merged shape in routesByEdge and a shift in offsets, and in finish moves the members back and
 * writes shared bend paths. reset must run last: it unhides everything, removes the temporary root
 * and restores the replaced data provider.
 */
package app.graph.layout.options;

import app.layout.ContextConfig;
import app.layout.Block;
import app.layout.PathKind;
import app.layout.NodeBounds;
import app.layout.Graph;
import app.layout.EdgeLabel;
import app.layout.Keys;
import app.layout.GroupingDataKeys;
import app.layout.EdgeType;
import app.layout.Compass;
import app.graph2.DefaultReader;
import app.graph2.Reader;
import app.graph2.ElementSet;
import app.graph2.Point;
import app.graph2.NodeList2;
import app.graph2.Factory;
import app.graph2.EdgeIterator;
import app.graph2.NodeIterator;
import app.graph2.Node2;
import app.graph2.Edge;
import app.graph2.NodeGroup;
import app.graph2.NodeMap;
import app.graph2.EdgeMap;
import app.graph2.AttributeMap;
import app.graph2.Rect;
import app.graph2.Guard;
import app.graph.layout.options.Layout.LayoutNode;
import app.graph2.Graphs;
import app.graph2.Sorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects nodes that share a successor into groups and routes the edges of
 * such a group as one bundle while the tree is placed.
 */
class TreeEdgeRouter {

	/**
	 * Hides group members other than their representative; most methods below unhide a group for
	 * one computation and hide it again before returning, so between calls the representatives are
	 * the visible part of each group.
	 */
	private final NodeGroup tracker;
	/**
	 * Maps a representative, the source of the first in-edge of a shared successor, to the list of
	 * all predecessors of that successor, the representative included; containsKey on this map is
	 * how the code tells a representative apart.
	 */
	private final Map<Object, Object> groupsByNode = new HashMap<Object, Object>();
	/**
	 * Every node that joined a group, representatives included; isMarked and isChildOfMarked read
	 * it.
	 */
	private final Set<Object> descendants = new HashSet<Object>();
	/**
	 * Keyed by representative node, not by edge; holds the LayoutNode of the merged group box that
	 * place builds, which RouteLookup hands to the wrapped placer instead of the node's own shape.
	 */
	private final HashMap routesByEdge = new HashMap();
	/**
	 * Nodes mapped to true come back unchanged from resolveRoot; buildGroups sets it for each node
	 * its scan reaches and for the temporary root, so only nodes created later are resolved to a
	 * neighbor.
	 */
	private final Map<Object, Object> flags = new HashMap<Object, Object>();
	/**
	 * Shift of each representative computed in place and applied in finish; getOffset returns the
	 * origin for nodes without one.
	 */
	private final Map<Object, Object> offsets;
	/**
	 * Node created when a group's representative has no in-edges, linked to every member so the
	 * group has a common parent; reset removes it.
	 */
	private Node2 tempRoot;
	/**
	 * The graph's NODE_ID_KEY provider as it was before RootLookup replaced it; RootLookup
	 * forwards to it and reset puts it back.
	 */
	private Reader savedProvider;

	public TreeEdgeRouter(final Graph graph) {
		tracker = new NodeGroup(graph);
		tempRoot = null;
		offsets = new HashMap<Object, Object>();
		// Groups are built at once, so right after construction the tracker already hides every
		// non-representative member.
		buildGroups(graph);
	}

	/**
	 * Cursor over the nodes the tracker hides at this moment, which are the non-representative
	 * members while no group is unhidden.
	 */
	NodeIterator getRootCursor() {
		return tracker.hiddenNodes();
	}

	EdgeIterator getRootSet() {
		return tracker.hiddenEdges();
	}

	/**
	 * Settings come from the LABEL_CONTEXT_KEY provider of the node's graph; a node with no graph,
	 * a graph without that provider, or a provider holding null for the node all get a freshly
	 * built default instance, so callers never receive null.
	 */
	static final EdgeRoutingSettings getEdgeSettings(final Node2 node) {
		final Reader provider =
				(node.getGraph() == null) ? null : node.getGraph().getDataProvider(
						Layout.LABEL_CONTEXT_KEY);

		if ((provider != null) && (provider.read(node) != null))
			return (EdgeRoutingSettings) provider.read(node);
		else
			return new EdgeRoutingSettings();
	}

	/**
	 * Example: A, B and C each have an edge to D, and D's first in-edge comes from A. D has
	 * in-degree 3, so A becomes the representative, B and C are marked for hiding, all three enter
	 * descendants, groupsByNode maps A to [A, B, C] and D is marked visited. If A has no in-edges,
	 * a temporary root gets edges to A, B and C. After the scan B and C are hidden, leaving A to D
	 * as the only visible link into D.
	 */
	public void buildGroups(final Graph graph) {
		final HashSet visited = new HashSet();
		final NodeList2 marked = new NodeList2();
		final boolean strict = AbstractLayouter.isStrictMode();

		for (NodeIterator n = graph.nodes(); n.ok(); n.next()) {
			final Node2 parent = n.node();

			if (strict)
				return;

			// A node starts a group only on its first visit and only with two or more in-edges; a
			// node already recorded as a non-representative member or as a successor of a
			// representative is skipped, so it never starts a group of its own.
			if (visited.add(parent) && (parent.inDegree() > 1)) {
				// The representative is the source of the first in-edge; it stays visible and keys
				// the group.
				final Node2 predecessor = parent.firstInEdge().source();

				// all predecessors form the group, all but the first one get hidden
				for (NodeIterator i = parent.predecessors(); i.ok(); i.next()) {
					final Node2 root = i.node();

					if (root != predecessor) {
						visited.add(root);
						marked.add(root);
					}

					descendants.add(root);
				}

				// Marking every successor of the representative visited keeps later iterations
				// from starting a second, overlapping group through those successors.
				for (NodeIterator i = predecessor.successors(); i.ok(); i.next())
					visited.add(i.node());

				if (predecessor.inDegree() == 0) {
					// create a new root and connect it to the group
					tempRoot = graph.createNode();

					for (NodeIterator i = parent.predecessors(); i.ok(); i.next()) {
						final Node2 child = i.node();

						// Edges go to every member, the representative included, so once the
						// others are hidden the representative hangs under the new root like any
						// child.
						graph.createEdge(tempRoot, child);
					}

					visited.add(tempRoot);
					// the loop's cursor does not reach the node made here; it owns the members
					flags.put(tempRoot, true);

					// Wrapping happens only when the graph already has a NODE_ID_KEY provider;
					// RootLookup answers the temporary root with the root itself and all other
					// nodes through the saved provider.
					if (graph.getDataProvider(GroupingDataKeys.NODE_ID_KEY) != null) {
						savedProvider = graph
								.getDataProvider(GroupingDataKeys.NODE_ID_KEY);
						graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY,
								new RootLookup(this));
					}
				}

				// The list is copied from the successor's predecessor cursor, so members keep that
				// cursor's order and the representative is one of them.
				groupsByNode.put(predecessor, new NodeList2(parent.predecessors()));
			}

			// Set for every node the scan reaches, grouped or not, which is what makes resolveRoot
			// leave such nodes untouched.
			flags.put(parent, true);
		}

		// Hiding waits until the scan is done, so predecessor cursors of later nodes in the loop
		// still see every member.
		tracker.hide(marked);
	}

	/**
	 * Returns whether the graph becomes a tree once nodes with identical neighbors are merged.
	 * Example: A→B→D and A→C→D is not a tree, but B and C share a key in collectGroups, C is
	 * hidden, and A→B→D is one. Every hide is undone before returning.
	 */
	public static final boolean applyLayout(Graph graph) {
		NodeGroup group = new NodeGroup(graph);
		collectGroups(graph, group, null);

		boolean result = Graphs.isTree(graph);
		group.unhideAll();
		return result;
	}

	/**
	 * Nodes share a key when their sorted predecessors, sorted successors and PARENT_NODE_ID_KEY
	 * value match; nodes with no out-edges are never grouped. In each key with two or more nodes
	 * the first node found stays visible and the rest are hidden through note; listener, when
	 * given, maps every node of such a key to that first node, the first one to itself.
	 */
	static final void collectGroups(final Graph graph,
			final NodeGroup note, final NodeMap listener) {
		final HashMap table = new HashMap();
		final ArrayList factories = new ArrayList();
		final Reader provider =
				graph.getDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY);
		final boolean strict = AbstractLayouter.isStrictMode();

		// nodes with the same predecessors, successors and parent id share a key
		for (NodeIterator i = graph.nodes(); i.ok(); i.next()) {
			Node2 root = i.node();

			if (strict)
				break;

			if (root.outDegree() > 0) {
				// Without the provider the value is null, so grouping then depends on the
				// neighbors alone.
				Object data = (provider == null) ? null : provider.read(root);
				final EdgeGroupKey key =
						new EdgeGroupKey(root.predecessors(), root.successors(), data);
				NodeList2 list = (NodeList2) table.get(key);

				if (list == null) {
					list = new NodeList2();
					factories.add(key);
					table.put(key, list);
				}

				list.add(root);
			}
		}

		// all but the first node of each key get hidden
		for (int c = 0; c < factories.size(); c++) {
			// factories records keys in first-seen order, so the node kept visible is the first of
			// its key in graph.nodes() order.
			final NodeList2 list =
					(NodeList2) table.get(factories.get(c));

			// The loop body runs at most once because of the break at its end; it works as an if
			// that skips keys holding a single node.
			while (list.size() > 1) {
				final NodeIterator b = list.nodes();
				final Node2 primary = b.node();

				if (listener != null)
					listener.set(primary, primary);

				for (b.next(); b.ok(); b.next()) {
					final Node2 redundant = b.node();

					if (strict)
						break;

					if (listener != null)
						listener.set(redundant, primary);

					note.hide(redundant);
				}

				break;
			}

			if (strict)
				break;
		}
	}

	Point getOffset(final Node2 node) {
		return offsets.containsKey(node) ? (Point) offsets.get(node)
				: Point.ORIGIN;
	}

	/**
	 * Returns the bounding rectangle of the group keyed by root, taken from node boxes widened by
	 * their EdgeType insets and, with includeLabels, from node label bounds; with includeBounds it
	 * also covers labels of edges entering the targets listed in outgoingEdges. root must be a key
	 * of groupsByNode, since its group is read without a null check.
	 */
	public Rect routeSubtree(final Graph graph,
			final Node2 root, final Node2 parent,
			final LayoutNode node, final boolean includeLabels, boolean includeBounds,
			Set<Object> outgoingEdges, Reader predecessors) {
		final Reader nodeConfigs = graph.getDataProvider(PathKind.nodeLabelLayoutKey);
		final Reader edgeConfigs = graph.getDataProvider(PathKind.edgeLabelLayoutKey);
		final NodeList2 group = (NodeList2) groupsByNode.get(root);
		final boolean lenient = AbstractLayouter.isLenient();
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;

		for (NodeIterator j = group.nodes(); j.ok(); j.next()) {
			final Node2 entry = j.node();

			if (!lenient)
				break;

			final double x;
			final double y;

			// The representative holds absolute coordinates, so its computed offset plus the group
			// offset gives its place.
			if (entry == root) {
				Point pred = computeOffset(graph, parent, node, predecessors, entry);
				Point key = getOffset(entry);
				x = pred.getX() + key.getX();
				y = pred.getY() + key.getY();
			} else {
				// Other members were stored relative to the representative in place, so the
				// representative's offset and the group offset are added to their own coordinates.
				Point reference = computeOffset(graph, parent, node, predecessors, root);
				Point obj = getOffset(root);
				x = graph.getX(entry) + reference.getX() + obj.getX();
				y = graph.getY(entry) + reference.getY() + obj.getY();
			}

			final double width = graph.getWidth(entry);
			final double height = graph.getHeight(entry);
			EdgeType type = EdgeType.forNode(graph, entry);
			minX = Math.min(minX, x - type.left);
			maxX = Math.max(maxX, x + width + type.right);
			minY = Math.min(minY, y - type.top);
			maxY = Math.max(maxY, y + height + type.bottom);

			if (includeLabels && (nodeConfigs != null)) {
				ContextConfig[] configs = (ContextConfig[]) nodeConfigs.read(entry);

				if (configs != null)
					for (int c = 0; c < configs.length; c++) {
						final Rect bounds = configs[c].getShape().getBounds();
						// Label bounds are relative to the node center. Example: a node at x 10
						// with width 40 has center 30; a label with bounds x −5 and width 10 then
						// spans 25 to 35.
						final double centerX = x + width * 0.5;
						final double centerY = y + height * 0.5;
						minX = Math.min(minX, bounds.getX() + centerX);
						maxX = Math.max(maxX, bounds.getX() + centerX + bounds.getWidth());
						minY = Math.min(minY, bounds.getY() + centerY);
						maxY = Math.max(maxY, bounds.getY() + centerY + bounds.getHeight());
					}
			}
		}

		if (includeBounds && (edgeConfigs != null)) {
			// Members are unhidden so their edges show up in the cursors below; both hide loops at
			// the end bring back the hidden state.
			tracker.unhide(group, true);
			final NodeList2 expanded = new NodeList2();
			final Set representatives = new HashSet();
			final ElementSet incoming = new ElementSet();
			final Map representativeOf = new HashMap();

			for (EdgeIterator list = root.outEdges(null); list.ok(); list.next()) {
				final Edge edge = list.edge();
				final Node2 target = edge.target();

				if (!lenient)
					break;

				// Only edges whose target is listed in outgoingEdges add label bounds.
				if (!outgoingEdges.contains(target))
					continue;

				if (isMarked(target)) {
					// show the whole group of the target and collect the incoming edges of the shown nodes
					representatives.add(target);

					for (NodeIterator j = ((NodeList2) groupsByNode.get(target)).nodes(); j.ok(); j.next()) {
						Node2 member = j.node();
						expanded.add(member);

						if (member != target) {
							tracker.unhide(member, true);
							// representativeOf lets the label loop find the node a member's
							// coordinates are relative to.
							representativeOf.put(member, target);
						}
					}

					for (NodeIterator j = expanded.nodes(); j.ok(); j.next())
						for (EdgeIterator k = j.node().inEdges(null); k.ok(); k.next())
							incoming.add(k.edge());
				} else {
					for (EdgeIterator k = target.inEdges(null); k.ok(); k.next())
						incoming.add(k.edge());
				}
			}

			for (EdgeIterator list = incoming.edges(); list.ok(); list.next()) {
				final Edge edge = list.edge();
				final ContextConfig[] configs = (ContextConfig[]) edgeConfigs.read(edge);

				if (configs == null)
					continue;

				for (int c = 0; c < configs.length; c++) {
					final Rect bounds = configs[c].getShape().getBounds();
					final Node2 target = edge.target();
					final Point point = computeOffset(graph, parent, node, predecessors, target);
					final double x;
					final double y;

					// Three cases for the label's base point: a target shown as representative
					// adds its group offset; another member of a marked group adds its
					// representative's offset and group offset as well, since its coordinates are
					// relative; any other target uses the computed point alone.
					if (representatives.contains(target)) {
						final Point groupOffset = getOffset(target);
						x = point.getX() + groupOffset.getX();
						y = point.getY() + groupOffset.getY();
					} else if (isMarked(target)) {
						final Node2 representative = (Node2) representativeOf.get(target);
						final Point representativePoint =
								computeOffset(graph, parent, node, predecessors, representative);
						final Point groupOffset = getOffset(representative);
						x = point.getX() + representativePoint.getX() + groupOffset.getX();
						y = point.getY() + representativePoint.getY() + groupOffset.getY();
					} else {
						x = point.getX();
						y = point.getY();
					}

					minX = Math.min(minX, bounds.getX() + x);
					maxX = Math.max(maxX, bounds.getX() + x + bounds.getWidth());
					minY = Math.min(minY, bounds.getY() + y);
					maxY = Math.max(maxY, bounds.getY() + y + bounds.getHeight());
				}
			}

			// Shown members that are not representatives are hidden again; the representatives
			// were visible before and stay so.
			if (!expanded.isEmpty()) {
				for (NodeIterator j = expanded.nodes(); j.ok(); j.next()) {
					final Node2 member = j.node();

					if (!representatives.contains(member))
						tracker.hide(member);
				}
			}

			for (NodeIterator j = group.nodes(); j.ok(); j.next()) {
				final Node2 member = j.node();

				if (member != root)
					tracker.hide(member);
			}
		}

		return new Rect(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * Hands the work to NodeBounds.computeOffsetWith with this router as the last argument; the
	 * target node moves to the first position there.
	 */
	private Point computeOffset(final Graph graph, final Node2 parent, final LayoutNode layoutNode,
			final Reader predecessors, final Node2 target) {
		return app.graph.layout.options.NodeBounds.computeOffsetWith(target, parent, graph, layoutNode, predecessors, this);
	}

	/**
	 * The region tells the wrapper how placer coordinates relate to graph coordinates: an
	 * AbstractLayouter brings its own transform; an OrthogonalTreeLayouter maps VERTICAL_TO_LEFT
	 * to ROTATE_270, HORIZONTAL_UPWARD to FLIP_Y, VERTICAL_TO_RIGHT to TRANSPOSE and any other
	 * orientation to IDENTITY; a Binding uses TRANSPOSE unless mirrored, then IDENTITY; anything
	 * else gets IDENTITY.
	 */
	public Link wrapPlacer(final Link placement) {
		AbstractLayouter.Region region;

		if (placement instanceof AbstractLayouter)
			region = ((AbstractLayouter) placement).getTransform();
		else if (placement instanceof OrthogonalTreeLayouter)
			switch (Orientation.fromValue((byte) ((OrthogonalTreeLayouter) placement).getOrientation().getValue())) {
			case VERTICAL_TO_LEFT:
				region = AbstractLayouter.Region.ROTATE_270;
				break;
			case HORIZONTAL_UPWARD:
				region = AbstractLayouter.Region.FLIP_Y;
				break;
			case VERTICAL_TO_RIGHT:
				region = AbstractLayouter.Region.TRANSPOSE;
				break;
			default:
				region = AbstractLayouter.Region.IDENTITY;
				break;
			}
		else if (placement instanceof Binding)
			region =
			!((Binding) placement).isMirrored() ? AbstractLayouter.Region.TRANSPOSE
					: AbstractLayouter.Region.IDENTITY;
		else
			region = AbstractLayouter.Region.IDENTITY;

		return new WrappingNodePlacer(this, placement, region);
	}

	/**
	 * Undoes buildGroups: all hidden members come back before the maps that describe them are
	 * cleared.
	 */
	public void reset(final Graph graph) {
		tracker.unhideAll();

		if (tempRoot != null) {
			graph.removeNode(tempRoot);
			tempRoot = null;
		}

		groupsByNode.clear();
		descendants.clear();
		routesByEdge.clear();
		flags.clear();

		// The replaced provider comes back only if one was saved; without a NODE_ID_KEY provider
		// at build time none was.
		if (savedProvider != null)
			graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, savedProvider);
	}

	/**
	 * Routes the edges of a node whose predecessor represents a group.
	 */
	void routeEdge(final LayoutNode layoutNode, final byte direction,
			final double spacing, final Block blockList,
			final Reader reader, final EdgeMap edgeMap) {
		final Node2 src = layoutNode.getNode();
		final boolean strict = AbstractLayouter.isStrictMode();
		// node is the first predecessor after resolveRoot; it is computed only when src has an
		// in-edge.
		final Node2 node = (src.inDegree() > 0) ? resolveRoot(src.firstInEdge().source(),
				false) : null;

		// Only non-grouped nodes whose predecessor resolves to a grouped node are handled. Nodes
		// without in-edges leave early, and firstInEdge is read only for nodes that have one.
		if ((src.inDegree() <= 0) || !isMarked(node)
				|| isMarked(src)) {
			return;
		}

		final NodeList2 group =
				(NodeList2) groupsByNode.get(node);
		// The whole group is shown while side labels are placed, then every member except the
		// representative is hidden again.
		tracker.unhide(group, true);

		(new SideLabelPlacer(src, (Graph) src.getGraph()))
		.placeLabelsAlongSide(layoutNode, Direction.fromValue(direction), spacing, spacing, blockList, reader, edgeMap);

		for (NodeIterator i = group.nodes(); i.ok(); i
				.next()) {
			final Node2 entry = i.node();

			if (entry != node)
				tracker.hide(entry);

			if (strict)
				break;
		}
	}

	public boolean isMarked(final Node2 node) {
		return descendants.contains(node);
	}

	/**
	 * Picks the in-edge a node's port should follow. No in-edges gives null, one gives that edge;
	 * with several, the first in-edge coming from a representative wins, else the first in-edge.
	 * Example: D with in-edges from X and from representative A returns the edge from A even when
	 * X's comes first.
	 */
	Edge findPrimaryPort(final Node2 node) {
		final boolean strict = AbstractLayouter.isStrictMode();

		if (node.inDegree() < 1)
			return null;
		else if (node.inDegree() < 2)
			return node.firstInEdge();

		EdgeIterator i = node.inEdges(null);

		while (i.ok()) {
			Edge edge = i.edge();

			if (strict)
				return edge;

			if (groupsByNode.containsKey(edge.source()))
				return edge;
			i.next();

			if (strict)
				break;
		}

		return node.firstInEdge();
	}

	/**
	 * True when the node's first predecessor, after resolveRoot, belongs to a group; false for
	 * nodes without in-edges.
	 */
	public boolean isChildOfMarked(final Node2 node) {
		return (node.inDegree() > 0)
				&& descendants.contains(resolveRoot(node.firstInEdge()
						.source(), false));
	}

	/**
	 * True when the first predecessor is a group member or any successor is; the successor loop
	 * stops as soon as result is true.
	 */
	public boolean touchesMarked(final Node2 node) {
		final boolean strict = AbstractLayouter.isStrictMode();
		boolean result = false;

		if ((node.inDegree() > 0)
				&& isMarked(node.firstInEdge().source()))
			result = true;

		for (NodeIterator i = node.successors(); !result
				&& i.ok(); i.next())
			if (isMarked(i.node())) {
				result = true;

				if (strict)
					break;
			}

		return result;
	}

	/**
	 * Flagged nodes come back unchanged. Any other node maps to the source of its first in-edge,
	 * or to itself without in-edges; with normalize in lenient mode it maps forward instead, to
	 * the target of its first out-edge when it has in-edges. Example: a node X created on the edge
	 * A→D after buildGroups gives A with normalize false and D with normalize true.
	 */
	final Node2 resolveRoot(final Node2 node,
			final boolean normalize) {
		final boolean lenient = AbstractLayouter.isLenient();
		Node2 parent = node;

		if (!Boolean.TRUE.equals(flags.get(node))) {
			if (normalize) {
				parent = node.inDegree() > 0 ? node.firstOutEdge().target() : node;

				if (lenient)
					return parent;
			}

			parent = (node.inDegree() > 0) ? node.firstInEdge().source() : node;
		}

		return parent;
	}

	/**
	 * Equal keys mean the same parent id value and the same predecessor and successor sets; both
	 * lists are sorted by node index so the order the cursors deliver them in does not matter.
	 * equals and hashCode use the same three parts, as the HashMap lookup in collectGroups needs,
	 * relying on NodeList2's own equals and hashCode.
	 */
	static class EdgeGroupKey {
		private NodeList2 sortedSources;
		private NodeList2 sortedTargets;
		private Object extra;

		EdgeGroupKey(final NodeIterator sources,
				final NodeIterator targets, final Object extra) {
			this.extra = extra;
			sortedSources = new NodeList2(sources);
			sortedSources.sort(new SourceIndexComparator());
			sortedTargets = new NodeList2(targets);
			sortedTargets.sort(new TargetIndexComparator());
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			else if ((obj == null) || (getClass() != obj.getClass()))
				return false;

			final EdgeGroupKey other = (EdgeGroupKey) obj;

			if (extra != null ? !extra.equals(other.extra)
					: other.extra != null)
				return false;
			else if (!sortedSources.equals(other.sortedSources))
				return false;
			else if (!sortedTargets.equals(other.sortedTargets))
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = sortedSources.hashCode();
			result = 31 * result + sortedTargets.hashCode();
			// A null extra contributes 0, matching equals, where two null extras count as equal.
			result = 31 * result + ((extra != null) ? extra.hashCode() : 0);

			return result;
		}

		/**
		 * Orders nodes by ascending index; SourceIndexComparator below does the same.
		 */
		private static final class TargetIndexComparator implements
		Comparator<Object> {
			@Override
			public final int compare(final Object o, final Object o2) {
				return Sorting.compareInts(((Node2) o)
						.index(), ((Node2) o2).index());
			}

		}

		private static final class SourceIndexComparator implements
		Comparator<Object> {
			@Override
			public final int compare(final Object o, final Object o2) {
				return Sorting.compareInts(((Node2) o)
						.index(), ((Node2) o2).index());
			}

		}
	}

	/**
	 * Lets the wrapped placer do the placing while hooking group handling in: layoutChildren feeds
	 * it shapes through RouteLookup, and createChildLayout wraps its child router in
	 * EdgeRoutingPlacement. directionOf and placeNode throw, as the wrapped placer handles
	 * connectors and subtree placement.
	 */
	static class WrappingNodePlacer extends
	AbstractLayouter {
		private final Link wrapped;
		private final TreeEdgeRouter owner;

		public WrappingNodePlacer(final TreeEdgeRouter owner,
				final Link wrapped, final Region region) {
			super(region);

			this.owner = owner;
			this.wrapped = wrapped;
		}

		@Override
		public void doLayout(@Nonnull final Node2 node, @Nonnull final AttributeMap routers) {
			wrapped.doLayout(node, routers);
		}

		@Override
		@Nonnull
		protected Direction directionOf(final Node2 node) {
			throw new UnsupportedOperationException("This method should not be reached since the wrapped NodePlacer determines the child connector.");
		}

		@Override
		@Nonnull
		public LayoutNode layoutChildren(@Nonnull final Reader nodeShapes, @Nonnull final Reader connectors,
				@Nonnull final Graph graph, @Nonnull final Node2 node, @Nonnull final Direction direction) {
			// Representatives get the merged group box stored in routesByEdge; other nodes keep
			// the shape from nodeShapes.
			final RouteLookup lookup = new RouteLookup(this, nodeShapes);

			return wrapped.layoutChildren(lookup, connectors, graph, node, direction);
		}

		@Override
		protected Box placeNode(final Node2 node, @Nonnull final Direction direction) {
			throw new UnsupportedOperationException("This method should not be reached since the wrapped NodePlacer places the subtree.");
		}

		@Override
		@Nullable
		public EdgeRouter createChildLayout(@Nonnull final Layout layout,
				@Nonnull final Graph graph, @Nonnull final Node2 node) {
			EdgeRouter place =
					wrapped.createChildLayout(layout, graph, node);

			// The inherited transform goes with the wrapper, so the placement converts coordinates
			// the same way as this placer.
			return new EdgeRoutingPlacement(this, place, layout, graph,
					node, transform);
		}

		/**
		 * Wraps one node's child router. place runs before the inner router's place and finish
		 * after the inner router's finish, and the fields written in place (offset, halfSize,
		 * startPoint, endPoint, saved providers) are read back in finish, so the two calls must
		 * come in that order on the same instance.
		 */
		private static final class EdgeRoutingPlacement implements
		EdgeRouter {
			private static final int STATE_INIT = 0;
			private static final int STATE_ITERATE = 2;
			private static final int STATE_LOOKUP = 1;
			private static final int STATE_DONE = 3;
			private final Graph graph;
			private final Node2 node;
			private final EdgeRouter innerRouter;
			private final Layout layout;
			private final Region region;
			private final EdgeRoutingSettings settings;
			/**
			 * Port constraint providers as found at the start of place; PrimaryLookup and
			 * SecondaryLookup fall back to them, and finish reinstalls them.
			 */
			private Reader sourceProvider;
			private Reader targetProvider;
			/**
			 * Shift for a representative, found in place, stored in offsets and added to the
			 * node's location in finish.
			 */
			private Point offset;
			/**
			 * Half the group box size; finish puts the bundle's two join points this far on each
			 * side of the node center.
			 */
			private double halfSize;
			/**
			 * Source offset of the first in-edge and target offset of the first out-edge of a
			 * marked node, in placer coordinates, taken in routePorts and written back in
			 * routeGroupEdges.
			 */
			private Point startPoint;
			private Point endPoint;
			/**
			 * Direction hints passed to place; finish writes back every hint that edgeMap saved.
			 */
			private AttributeMap attributes;
			/**
			 * Original direction hints of nodes whose hint PortConstraintRouter swapped out.
			 */
			private EdgeMap edgeMap;
			/**
			 * Target offset of the edge into a source that resolveRoot replaced; routeGroupEdges
			 * gives it to every in-edge of each member.
			 */
			private Point sharedPort;
			private final WrappingNodePlacer owner;

			public EdgeRoutingPlacement(final WrappingNodePlacer owner,
					final EdgeRouter paramStep, final Layout paramLayout,
					final Graph paramGraph, final Node2 paramNode,
					final Region paramRegion) {
				this.owner = owner;
				graph = paramGraph;
				node = paramNode;
				innerRouter = paramStep;
				layout = paramLayout;
				region = paramRegion;
				settings =
						TreeEdgeRouter.getEdgeSettings(paramNode);
			}

			@Override
			public void place(final AttributeMap paramPorts,
					final AttributeMap paramDirectionHints, final AttributeMap map) {
				targetProvider = graph.getDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY);

				final boolean strict = AbstractLayouter.isStrictMode();
				sourceProvider = graph.getDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY);
				attributes = paramDirectionHints;
				edgeMap = Factory.createSourceProperty();

				// For a representative under port constraints, every member's edge constraints are
				// replaced by ones that keep only strength with side ANY, so the members fit one
				// bundle. The original providers stay reachable through the lookups and return in
				// finish.
				if ((owner.owner.groupsByNode.containsKey(node))
						&& ((sourceProvider != null) || (targetProvider != null))) {
					HashMap directPorts = new HashMap();
					HashMap linkPorts = new HashMap();
					NodeList2 members =
							(NodeList2) owner.owner.groupsByNode.get(node);
					owner.owner.tracker.unhide(members, true);

					// the port constraints of the group's edges keep only their strength
					if (sourceProvider != null) {
						for (NodeIterator i = members.nodes(); i.ok(); i.next()) {
							for (EdgeIterator j = i.node().outEdges(null); j.ok(); j.next()) {
								final Edge directEdge = j.edge();
								final EdgeLabel constraint =
										(EdgeLabel) sourceProvider.read(directEdge);

								if (constraint != null)
									directPorts.put(directEdge, EdgeLabel
											.create(Compass.ANY, constraint.isStrong()));
							}

							if (strict)
								break;
						}

						// The lookup answers edges in the override map first and all other edges
						// from the original provider.
						graph.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, new PrimaryLookup(
								this, directPorts));
					}

					if (targetProvider != null) {
						for (NodeIterator i = members.nodes(); i.ok(); i.next()) {
							for (EdgeIterator j = i.node().inEdges(null); j.ok(); j.next()) {
								final Edge inducedEdge = j.edge();
								final EdgeLabel constraint =
										(EdgeLabel) targetProvider.read(inducedEdge);

								if (constraint != null)
									linkPorts.put(inducedEdge, EdgeLabel
											.create(Compass.ANY, constraint.isStrong()));
							}

							if (strict)
								break;
						}

						graph.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, new SecondaryLookup(
								this, linkPorts));
					}

					// Members are hidden again with the representative left visible, the state the
					// following steps expect.
					owner.owner.tracker.hide(members);
					owner.owner.tracker.unhide(node, true);
				}

				routePorts(paramDirectionHints, node);

				if (owner.owner.groupsByNode.containsKey(node)) {
					// A representative without in-edges received the temporary root in
					// buildGroups, so a first in-edge exists here.
					final Node2 predecessor = node.firstInEdge().source();
					final DefaultReader pathProvider =
							createEdgeCreator(predecessor, true);
					final NodeList2 siblings = new NodeList2();

					// Other successors of the predecessor are hidden so the placement below sees
					// only the group under it; they are shown again at the end.
					for (NodeIterator j = predecessor.successors(); j.ok(); j.next()) {
						final Node2 sibling = j.node();

						if (strict)
							break;

						if (sibling != node)
							siblings.add(sibling);
					}

					owner.owner.tracker.hide(siblings);

					final NodeList2 group =
							(NodeList2) owner.owner.groupsByNode.get(node);
					owner.owner.tracker.unhide(group, true);

					final Node2 predecessorRoot =
							owner.owner.resolveRoot(predecessor, false);
					final NodeList2 neighbors =
							(NodeList2) owner.owner.groupsByNode.get(predecessorRoot);
					// The group of the predecessor's own root joins the placement only with side
					// labels on and when that root is a member; moved records this so the same
					// nodes are hidden again later.
					final boolean moved = ((neighbors != null)
							&& !neighbors.isEmpty() && layout.hasSideLabels()
							&& owner.owner.isMarked(predecessorRoot));

					if (moved)
						owner.owner.tracker.unhide(neighbors, true);

					// Target offsets of the node's out-edges are set to the origin point passed
					// through the inverse transform before placing.
					for (EdgeIterator j = node.outEdges(null); j.ok(); j.next()) {
						setBendOffset(j.edge(), Point.ORIGIN);

						if (strict)
							break;
					}

					layout.prepare(predecessor);

					// place the predecessor together with the whole group
					final Link placement = createPlacer(region, predecessor);
					// The predecessor's location is saved here and restored after the placement,
					// so only the members move.
					final Point offsetToOrigin = graph.getLocation(predecessor);
					final ElementSet tempEdges = new ElementSet();

					// Temporary edges from the predecessor to each member other than node are
					// added only for a predecessor not flagged in buildGroups, and removed right
					// after placing.
					if (!Boolean.TRUE.equals(owner.owner.flags.get(predecessor))) {
						for (NodeIterator j = group.nodes(); j.ok(); j.next()) {
							final Node2 member = j.node();

							if (strict)
								break;

							if (member != node)
								tempEdges.add(graph.createEdge(predecessor, member));
						}
					}

					placement.layoutChildren(pathProvider, pathProvider, graph,
							predecessor, Direction.fromValue(0)).apply(0.0, 0.0);

					if (!tempEdges.isEmpty()) {
						for (EdgeIterator j = tempEdges.edges(); j.ok(); j.next()) {
							graph.removeEdge(j.edge());

							if (strict)
								break;
						}
					}

					graph.setLocation(predecessor, offsetToOrigin);

					// calculate the bounds of the group
					final DefaultReader shapes = createEdgeCreator(predecessor, false);
					// The group box starts from node's shape and merges each member's, while the x
					// spans of the incoming and outgoing edge ends are collected in placer
					// coordinates.
					final Box box = new Box(region, (LayoutNode) shapes.read(node));
					double minInX = Double.MAX_VALUE;
					double maxInX = -Double.MAX_VALUE;
					double minOutX = Double.MAX_VALUE;
					double maxOutX = -Double.MAX_VALUE;

					for (NodeIterator j = group.nodes(); j.ok(); j.next()) {
						final Node2 member = j.node();
						final Box memberBox = new Box(region, (LayoutNode) shapes.read(member));
						box.merge(memberBox);

						final double targetX = getTargetPoint(member.firstInEdge()).getX();
						minInX = Math.min(minInX, targetX);
						maxInX = Math.max(maxInX, targetX);

						if (strict)
							break;

						for (EdgeIterator k = member.outEdges(null); k.ok(); k.next()) {
							final double sourceX = getSourcePoint(k.edge()).getX();
							minOutX = Math.min(minOutX, sourceX);
							maxOutX = Math.max(maxOutX, sourceX);

							if (strict)
								break;
						}

						// Members are stored relative to node so they can move with it; finish
						// adds node's final coordinates back. Example: node at (100, 50) and
						// member at (160, 50) leave the member at (60, 0); with node finally at
						// (300, 200) the member returns to (360, 200).
						if (member != node)
							graph.setLocation(member, graph.getX(member)
									- graph.getX(node), graph.getY(member)
									- graph.getY(node));
					}

					// add the bend lines of the bundle to the box
					routeBends(box, minInX, maxInX, minOutX, maxOutX);

					// The shapes stand where the group placement put the nodes, so the box keeps
					// its place (no shift); the parent's edge enters it above the node's center,
					// at the top of the incoming bundle lines.
					final double dx = 0.0;
					final double dy = 0.0;

					box.setConnector(box.getCenterX(), box.getMinY());

					// RouteLookup now returns this box as node's shape, so the outer placer
					// reserves room for the whole group and its bundle lines.
					owner.owner.routesByEdge.put(node, box.getLayoutNode());

					offset = AbstractLayouter.transformBounds(region.getInverse(),
							new Point(dx, dy));
					owner.owner.offsets.put(node, offset);
					halfSize = box.getSize() * 0.5;

					// hide the group again
					owner.owner.tracker.hide(group);
					// After hiding the group, node is shown again, then the neighbor group and the
					// siblings are brought back to the state before this step.
					owner.owner.tracker.unhide(node, true);

					if (moved) {
						owner.owner.tracker.hide(neighbors);
						owner.owner.tracker.unhide(predecessorRoot, true);
					}

					owner.owner.tracker.unhide(siblings, true);
				}

				// place the children
				if (innerRouter != null)
					innerRouter.place(paramPorts,
							paramDirectionHints, map);
			}

			private DefaultReader createEdgeCreator(final Node2 paramNode,
					final boolean paramBoolean) {
				return new EdgeCreator(this, paramNode, paramBoolean);
			}

			/**
			 * Runs the port router on node and then on each neighbor, preparing each first; for a
			 * marked node it then records start and end offsets for routeGroupEdges.
			 */
			private void routePorts(
					final AttributeMap paramDirectionHints,
					final Node2 node) {
				prepareNode(node);

				NodeCallback router =
						createPortRouter(paramDirectionHints, node);
				final boolean lenient = AbstractLayouter.isLenient();

				router.placeNodes(graph, node);

				for (NodeIterator i = node.neighbors(); i.ok(); i.next()) {
					final Node2 neighbor = i.node();
					prepareNode(neighbor);
					createPortRouter(paramDirectionHints, neighbor).placeNodes(graph, neighbor);

					if (!lenient)
						return;
				}

				if (owner.owner.isMarked(node)) {
					startPoint = getSourceOffset(node.firstInEdge());
					endPoint = getTargetOffset(node.firstOutEdge());
				}
			}

			private void prepareNode(final Node2 node) {
				if (node.degree() > 0)
					layout.prepare(node);
			}

			/**
			 * The node's own direction hint is used when present, otherwise the layout's default.
			 * Marked nodes get PortConstraintRouter, which spreads one port choice over their
			 * group; others get SourceEdgeRouter.
			 */
			private NodeCallback createPortRouter(
					final AttributeMap paramDirectionHints,
					final Node2 paramNode) {
				NodeCallback router;
				final boolean lenient = AbstractLayouter.isLenient();

				if ((paramDirectionHints != null)
						&& (paramDirectionHints.read(paramNode) != null)) {
					router =
							(NodeCallback) paramDirectionHints.read(paramNode);

					if (!lenient)
						router = layout.getDefaultPortAssignment();
				} else {
					router = layout.getDefaultPortAssignment();
				}

				if (owner.owner.isMarked(paramNode))
					return new PortConstraintRouter(
							this, router, paramDirectionHints);
				else
					return new SourceEdgeRouter(this, router);
			}

			/**
			 * Adds the bundle's bend lines to the box so it covers them. Example: top 0, bottom
			 * 100, center (50, 50), bend distance 10 give y −10 and y2 110; the in side gets a
			 * vertical at minIn from 50 to −10, a joining line at −10 (a peak at (50, −20) for
			 * POLYLINE) and a vertical at maxIn back to 50; the out side mirrors this at 110, with
			 * a peak at 120.
			 */
			private void routeBends(final Box paramBox,
					final double minIn, final double maxIn,
					final double minOut, final double maxOut) {
				final double bendDistance = settings.getBendDistance();

				boolean strict = AbstractLayouter.isStrictMode();
				double y = paramBox.getTop() - bendDistance;
				double y2 = paramBox.getBottom() + bendDistance;
				double x = paramBox.getCenterX();
				double y3 = paramBox.getCenterY();

				paramBox.addLine(minIn, y3, minIn, y);

				if ((byte) settings.getSegmentType().getValue() == (byte) EdgeStyle3.POLYLINE
				.getValue()) {
					paramBox.addLine(minIn, y, x, y - bendDistance);
					paramBox.addLine(x, y - bendDistance, maxIn, y);

					if (strict)
						paramBox.addLine(minIn, y, maxIn, y);
				} else {
					paramBox.addLine(minIn, y, maxIn, y);
				}

				paramBox.addLine(maxIn, y, maxIn, y3);
				paramBox.addLine(minOut, y3, minOut, y2);

				if ((byte) settings.getSegmentType().getValue() == (byte) EdgeStyle3.POLYLINE
				.getValue()) {
					paramBox.addLine(minOut, y2, x, y2 + bendDistance);
					paramBox.addLine(x, y2 + bendDistance, maxOut, y2);

					if (strict)
						paramBox.addLine(minOut, y2, maxOut, y2);
				} else {
					paramBox.addLine(minOut, y2, maxOut, y2);
				}

				paramBox.addLine(maxOut, y2, maxOut, y3);
			}

			/**
			 * The four getters convert graph points and offsets into placer coordinates with the
			 * owner's transform; the two setters below convert back with its inverse.
			 */
			private Point getSourcePoint(final Edge paramEdge) {
				return AbstractLayouter.transformBounds(owner.getTransform(), graph
						.getSourcePoint(paramEdge));
			}

			private Point getTargetPoint(final Edge paramEdge) {
				return AbstractLayouter.transformBounds(owner.getTransform(), graph
						.getTargetPoint(paramEdge));
			}

			private Point getTargetOffset(final Edge paramEdge) {
				return AbstractLayouter.transformBounds(owner.getTransform(), graph
						.getTargetOffset(paramEdge));
			}

			private Point getSourceOffset(final Edge paramEdge) {
				return AbstractLayouter.transformBounds(owner.getTransform(), graph
						.getSourceOffset(paramEdge));
			}

			/**
			 * Writes the edge's target offset, not a bend.
			 */
			private void setBendOffset(final Edge paramEdge,
					final Point point) {
				graph.setTargetOffset(paramEdge, AbstractLayouter.transformBounds(owner.getTransform()
						.getInverse(), point));
			}

			private void setSourceOffset(final Edge edge,
					final Point point) {
				graph.setSourceOffset(edge, AbstractLayouter.transformBounds(owner.getTransform()
						.getInverse(), point));
			}

			/**
			 * A new TreeEdgeRouter2 with center alignment, spaced by the horizontal and vertical
			 * spacing in the settings of paramNode.
			 */
			public Link createPlacer(final Region region2, final Node2 paramNode) {
				final TreeEdgeRouter2 placer =
						new TreeEdgeRouter2(region2, AbstractLayouter.Alignment.CENTER);
				final EdgeRoutingSettings nodeSettings =
						TreeEdgeRouter.getEdgeSettings(paramNode);
				placer.setSpacing(nodeSettings.getHorizontalSpacing());
				placer.setLayerSpacing(nodeSettings.getVerticalSpacing());

				return placer;
			}

			/**
			 * Runs after the inner router has finished. For a representative it shows every node,
			 * moves node by offset along with its labels, builds the bundle paths, returns members
			 * to absolute coordinates while routing their edges, shifts edge labels and hides
			 * again exactly the nodes hidden before. Whether or not node is a representative,
			 * saved direction hints and the original port providers are then restored.
			 */
			@Override
			public void finish() {
				final boolean strict = AbstractLayouter.isStrictMode();

				if (innerRouter != null)
					innerRouter.finish();

				if (owner.owner.groupsByNode.containsKey(node)) {
					// points at both ends of the node along the placement direction
					NodeList2 hidden = new NodeList2(
							owner.owner.tracker.hiddenNodes());
					owner.owner.tracker.unhideAll();
					double x1 = graph.getCenterX(node);
					double y1 = graph.getCenterY(node);
					final Point point4;
					final Point point5;

					// The two join points lie halfSize from node's center along the flow. Example:
					// center (100, 50), halfSize 30, class 0 gives point4 (100, 20) and point5
					// (100, 80); point4 ends every incoming path and point5 starts every outgoing
					// one.
					switch (classifyDirection(region)) {
					case 1:
						point4 = new Point(x1 + halfSize, y1);
						point5 = new Point(x1 - halfSize, y1);
						break;
					case 2:
						point4 = new Point(x1, y1 + halfSize);
						point5 = new Point(x1, y1 - halfSize);
						break;
					case 3:
						point4 = new Point(x1 - halfSize, y1);
						point5 = new Point(x1 + halfSize, y1);
						break;
					default:
						point4 = new Point(x1, y1 - halfSize);
						point5 = new Point(x1, y1 + halfSize);
						break;
					}

					graph.setLocation(node, graph.getX(node)
							+ offset.getX(), graph.getY(node)
							+ offset.getY());

					Reader nodeConfigs = graph
							.getDataProvider(PathKind.nodeLabelLayoutKey);

					if ((nodeConfigs != null)
							&& (nodeConfigs.read(node) != null)) {
						ContextConfig[] configs = (ContextConfig[]) nodeConfigs
								.read(node);

						for (int c = 0; c < configs.length; c++) {
							final ContextConfig config = configs[c];

							// move the config along with the node
							config.setLocation(config.getX()
									+ offset.getX(), config.getY()
									+ offset.getY());

							if (strict)
								break;
						}
					}

					final NodeMap paths = collectPaths(point4, point5);
					NodeList2 group =
							(NodeList2) owner.owner.groupsByNode
							.get(node);

					final double groupX = graph.getX(node);
					final double groupY = graph.getY(node);

					// Members were stored relative to node in place; adding node's coordinates
					// makes them absolute before their edges are routed.
					for (NodeIterator i = group.nodes(); i.ok(); i.next()) {
						Node2 member = i.node();

						if (strict)
							break;

						if (member != node)
							graph.setLocation(member, graph.getX(member)
									+ groupX, graph.getY(member)
									+ groupY);

						routeGroupEdges(paths, member);
					}

					shiftEdgeBends(group);
					// Exactly the nodes hidden before this block started are hidden again.
					owner.owner.tracker.hide(hidden);
				}

				for (NodeIterator j = graph.nodes(); j.ok(); j.next()) {
					final Node2 hintNode = j.node();

					if (strict)
						break;

					// Each node whose hint PortConstraintRouter swapped gets its original hint
					// back.
					if (edgeMap.read(hintNode) != null)
						attributes.set(hintNode, edgeMap.read(hintNode));
				}

				if (sourceProvider != null)
					graph.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY,
							sourceProvider);

				if (targetProvider != null)
					graph.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY,
							targetProvider);
			}

			/**
			 * Edge labels of members other than node are moved by the position of each edge's
			 * target and handed to the label model, except labels on a member's out-edges into
			 * marked nodes. For node's in-edges, labels on the first in-edge move by offset, those
			 * on other in-edges by node's position and then go to the label model.
			 */
			private void shiftEdgeBends(final NodeList2 group) {
				final boolean strict = AbstractLayouter.isStrictMode();
				final Reader edgeConfigs =
						graph.getDataProvider(PathKind.edgeLabelLayoutKey);

				if (edgeConfigs == null)
					return;

				for (NodeIterator i = group.nodes(); i.ok(); i.next()) {
					final Node2 member = i.node();

					if (strict)
						return;

					if (member == node)
						continue;

					for (EdgeIterator j = member.edges(); j.ok(); j.next()) {
						final Edge edge = j.edge();

						// outgoing edges to marked nodes keep their configs
						if ((edge.source() != member) || !owner.owner.isMarked(edge.target())) {
							final NodeBounds targetLayout = graph.getNodeBounds(edge.target());
							final ContextConfig[] configs =
									(ContextConfig[]) edgeConfigs.read(edge);

							if (configs != null)
								for (int c = 0; c < configs.length; c++) {
									final ContextConfig config = configs[c];

									config.setLocation(config.getX() + targetLayout.getX(),
											config.getY() + targetLayout.getY());
									layout.getLabelModel().restoreLabel(graph, config);
								}
						}
					}
				}

				final double dx = offset.getX();
				final double dy = offset.getY();

				for (EdgeIterator j = node.inEdges(null); j.ok(); j.next()) {
					final Edge edge = j.edge();
					final ContextConfig[] configs = (ContextConfig[]) edgeConfigs
							.read(edge);

					if (configs == null)
						continue;

					if (node.firstInEdge() == edge) {
						for (int c = 0; c < configs.length; c++) {
							final ContextConfig config = configs[c];

							config.setLocation(config.getX() + dx, config.getY() + dy);
						}
					} else {
						for (int c = 0; c < configs.length; c++) {
							final ContextConfig config = configs[c];

							config.setLocation(config.getX()
									+ graph.getNodeBounds(node).getX(),
									config.getY()
									+ graph.getNodeBounds(node).getY());
							layout.getLabelModel().restoreLabel(graph, config);
						}
					}
				}
			}

			/**
			 * Builds a bend path for each end of node's edges. For an in-edge it holds the edge's
			 * bends and ends at paramPoint1; if the source was replaced by resolveRoot, the
			 * replaced node's in-edge bends and target point come first and its target offset
			 * becomes sharedPort. For an out-edge it starts at paramPoint2 and continues with the
			 * edge's bends. Paths are keyed by the resolved neighbor.
			 */
			private NodeMap collectPaths(final Point paramPoint1,
					final Point paramPoint2) {
				final NodeMap nodeMap =
						Factory.createSourceReadable();
				final boolean lenient = AbstractLayouter.isLenient();

				for (EdgeIterator j = node.inEdges(null); j.ok(); j.next()) {
					final Edge edge = j.edge();
					final Guard path = new Guard();
					final Node2 source = owner.owner.resolveRoot(edge.source(), false);

					if (!lenient)
						break;

					if (source != edge.source()) {
						// the path through the replaced source is part of the route
						final Edge innerEdge = edge.source().firstInEdge();
						sharedPort = graph.getTargetOffset(innerEdge);
						path.addAll(graph.getBendPointChain(innerEdge));
						path.add(graph.getTargetPoint(innerEdge));
					}

					path.addAll(graph.getBendPointChain(edge));
					path.add(paramPoint1);
					nodeMap.set(owner.owner.resolveRoot(edge.source(), false), path);
				}

				for (EdgeIterator j = node.outEdges(null); j.ok(); j.next()) {
					final Edge edge = j.edge();
					final Guard path = graph.getBendPointChain(edge);
					path.add(0, paramPoint2);

					final Node2 target = owner.owner.resolveRoot(edge.target(), true);

					if (!lenient)
						break;

					nodeMap.set(target, path);
				}

				return nodeMap;
			}

			/**
			 * Gives each edge of a group member the path node's edge to the same resolved neighbor
			 * took, plus one leading or trailing point that joins it to the member's own port.
			 * node first gets its recorded start and end offsets back. A path must exist for every
			 * resolved neighbor, as the registry read is used without a null check.
			 */
			private void routeGroupEdges(final NodeMap pathRegistry,
					final Node2 bundleContainer) {
				final boolean strict = AbstractLayouter.isStrictMode();

				if (bundleContainer == node) {
					setSourceOffset(node.firstInEdge(), startPoint);

					for (EdgeIterator j = node.outEdges(null); j.ok(); j.next()) {
						setBendOffset(j.edge(), endPoint);

						if (strict)
							break;
					}
				}

				final byte segmentType = (byte) settings.getSegmentType().getValue();

				for (EdgeIterator j = bundleContainer.outEdges(null); j.ok(); j.next()) {
					final Edge edge = j.edge();
					final Point sourcePoint = graph.getSourcePoint(edge);
					final double x = sourcePoint.getX();
					final double y = sourcePoint.getY();

					if (strict)
						break;

					final Node2 target = owner.owner.resolveRoot(edge.target(), true);
					final Guard path = new Guard(
							((Guard) pathRegistry.read(target)).cursor());

					// Example, vertical flow: source point (40, 100), first path point (100, 130).
					// ORTHOGONAL inserts (40, 130); POLYLINE in class 0 with bend distance 10
					// inserts (40, 120), in class 2 (40, 140). Horizontal flow swaps the roles of
					// x and y and tests class 3.
					if (!path.isEmpty()) {
						final Point first = (Point) path.peekFirst();

						if (isVerticalFlow(region)) {
							if (segmentType == (byte) EdgeStyle3.ORTHOGONAL.getValue())
								path.add(0, new Point(x, first.getY()));
							else if (segmentType == (byte) EdgeStyle3.POLYLINE.getValue()) {
								if (classifyDirection(region) == 0)
									path.add(0, new Point(x, first.getY() - settings.getBendDistance()));
								else
									path.add(0, new Point(x, first.getY() + settings.getBendDistance()));
							}
						} else {
							if (segmentType == (byte) EdgeStyle3.ORTHOGONAL.getValue())
								path.add(0, new Point(first.getX(), y));
							else if (segmentType == (byte) EdgeStyle3.POLYLINE.getValue()) {
								if (classifyDirection(region) == 3)
									path.add(0, new Point(first.getX() - settings.getBendDistance(), y));
								else
									path.add(0, new Point(first.getX() + settings.getBendDistance(), y));
							}
						}
					}

					if (!path.isEmpty())
						graph.setBendPoints(edge, path);
				}

				// All in-edges of the member take their joining point from its first in-edge's
				// target point.
				final Point targetPoint = graph.getTargetPoint(bundleContainer.firstInEdge());
				final double x = targetPoint.getX();
				final double y = targetPoint.getY();

				for (EdgeIterator j = bundleContainer.inEdges(null); j.ok(); j.next()) {
					final Edge edge = j.edge();

					// With a shared port found in collectPaths, every in-edge of the member ends
					// at that same offset.
					if (sharedPort != null)
						graph.setTargetOffset(edge, sharedPort);

					final Node2 source = owner.owner.resolveRoot(edge.source(), false);
					final Guard path = new Guard(
							((Guard) pathRegistry.read(source)).cursor());

					if (!path.isEmpty()) {
						final Point last = (Point) path.peekLastValue();

						if (isVerticalFlow(region)) {
							if (segmentType == (byte) EdgeStyle3.ORTHOGONAL.getValue())
								path.add(new Point(x, last.getY()));
							else if (segmentType == (byte) EdgeStyle3.POLYLINE.getValue()) {
								if (classifyDirection(region) == 0)
									path.add(new Point(x, last.getY() + settings.getBendDistance()));
								else
									path.add(new Point(x, last.getY() - settings.getBendDistance()));
							}
						} else {
							if (segmentType == (byte) EdgeStyle3.ORTHOGONAL.getValue())
								path.add(new Point(last.getX(), y));
							else if (segmentType == (byte) EdgeStyle3.POLYLINE.getValue()) {
								if (classifyDirection(region) == 3)
									path.add(new Point(last.getX() + settings.getBendDistance(), y));
								else
									path.add(new Point(last.getX() - settings.getBendDistance(), y));
							}
						}
					}

					if (!path.isEmpty())
						graph.setBendPoints(edge, path);

					if (strict)
						break;
				}
			}

			/**
			 * Maps the region to a flow class: 0 for IDENTITY or FLIP_X, 2 for ROTATE_180 or
			 * FLIP_Y, 3 for TRANSPOSE or ROTATE_90, 1 for anything else. Classes 0 and 2 are the
			 * vertical flows of isVerticalFlow.
			 */
			private int classifyDirection(final Region param1) {
				int direction;

				if (param1.sameAs(Region.IDENTITY)
						|| param1.sameAs(Region.FLIP_X))
					direction = 0;
				else if (param1.sameAs(Region.ROTATE_180)
						|| param1.sameAs(Region.FLIP_Y))
					direction = 2;
				else if (param1.sameAs(Region.TRANSPOSE)
						|| param1.sameAs(Region.ROTATE_90))
					direction = 3;
				else
					direction = 1;

				return direction;
			}

			private boolean isVerticalFlow(final Region paramRegion) {
				final boolean vertical =
						paramRegion.sameAs(Region.IDENTITY)
						|| paramRegion.sameAs(Region.FLIP_X)
						|| paramRegion.sameAs(Region.ROTATE_180)
						|| paramRegion.sameAs(Region.FLIP_Y);

				return vertical;
			}

			/**
			 * Runs the delegate, then aligns ports across groups: when the node's first
			 * predecessor resolves to a representative, all in-edges take the first in-edge's
			 * source offset, and for each out-edge into a representative the other members' first
			 * in-edges take that edge's target offset.
			 */
			private final static class SourceEdgeRouter implements
			NodeCallback {
				private final NodeCallback delegate;
				private final EdgeRoutingPlacement placement;

				public SourceEdgeRouter(
						final EdgeRoutingPlacement paramEdgeRoutingPlacement,
						final NodeCallback paramPortAppender) {
					placement = paramEdgeRoutingPlacement;
					delegate = paramPortAppender;
				}

				@Override
				public final void placeNodes(final Graph graph,
						final Node2 node) {
					boolean strict = AbstractLayouter.isStrictMode();

					delegate.placeNodes(graph, node);

					if (node.inDegree() > 0) {
						Node2 root =
								placement.owner.owner.resolveRoot(node.firstInEdge().source(),
										false);

						if (placement.owner.owner.groupsByNode.containsKey(root)) {
							NodeList2 group =
									(NodeList2) placement.owner.owner.groupsByNode
									.get(root);
							placement.owner.owner.tracker.unhide(group, true);

							Point sourceOffset = graph.getSourceOffset(node.firstInEdge());

							for (EdgeIterator i = node.inEdges(null); i.ok(); i.next()) {
								graph.setSourceOffset(i.edge(), sourceOffset);

								if (strict)
									break;
							}

							placement.owner.owner.tracker.hide(group);
							placement.owner.owner.tracker.unhide(root, true);
						}
					}

					// Iterates over a copy of the out-edges, taken before the loop unhides and
					// hides groups.
					for (EdgeIterator edges = new ElementSet(node.outEdges(null)).edges(); edges.ok(); edges
					.next()) {
						Edge edge = edges.edge();
						Node2 target =
								placement.owner.owner.resolveRoot(edge.target(), true);

						if (placement.owner.owner.groupsByNode.containsKey(target)) {
							NodeList2 group =
									(NodeList2) placement.owner.owner.groupsByNode
									.get(target);
							placement.owner.owner.tracker.unhide(group, true);

							Point targetOffset = graph.getTargetOffset(edge);

							for (NodeIterator n = group.nodes(); n.ok(); n.next()) {
								Node2 member = n.node();

								if (strict)
									break;

								if (member != target)
									graph.setTargetOffset(member.firstInEdge(), targetOffset);
							}

							placement.owner.owner.tracker.hide(group);
							placement.owner.owner.tracker.unhide(target, true);
						}

						if (strict)
							return;
					}
				}

			}

			/**
			 * Lets a marked node's port choice hold for its whole group. A ConnectionRouter in
			 * PORT_CONSTRAINT mode is used as is; otherwise node gets a ConnectionRouter with no
			 * constraint and, when hints exist, its hint is saved to edgeMap and replaced by such
			 * a router. Then the group, the predecessor's group and successor groups are shown,
			 * each member is routed with its edges aligned, and everything is hidden again except
			 * root, roots and node.
			 */
			private final static class PortConstraintRouter implements
			NodeCallback {
				private final NodeCallback delegate;
				private final AttributeMap directionHints;
				private final EdgeRoutingPlacement placement;

				public PortConstraintRouter(
						final EdgeRoutingPlacement paramEdgeRoutingPlacement,
						final NodeCallback paramPortAppender,
						final AttributeMap paramDirectionHints) {
					placement = paramEdgeRoutingPlacement;
					delegate = paramPortAppender;
					directionHints = paramDirectionHints;
				}

				@Override
				public final void placeNodes(final Graph graph,
						final Node2 node) {
					boolean lenient = AbstractLayouter.isLenient();

					if ((delegate instanceof ConnectionRouter)
							&& ((byte) ((ConnectionRouter) delegate).getMode()
									.getCode() == (byte) PortConstraint.PORT_CONSTRAINT.getCode()))
						delegate.placeNodes(graph, node);
					else {
						new ConnectionRouter(PortConstraint.NONE, 0.5D).placeNodes(graph, node);

						// The saved hint is copied back in finish.
						if (directionHints != null) {
							placement.edgeMap.set(node, directionHints.read(node));
							directionHints.set(node, new ConnectionRouter(PortConstraint.NONE, 0.5D));

							if (!lenient)
								delegate.placeNodes(graph, node);
						}
					}

					NodeList2 group =
							(NodeList2) placement.owner.owner.groupsByNode
							.get(node);
					placement.owner.owner.tracker.unhide(group, true);

					NodeList2 predecessorGroup = new NodeList2();
					Node2 root = placement.owner.owner
							.resolveRoot(node.firstInEdge().source(), false);

					if (placement.owner.owner.groupsByNode.containsKey(root)) {
						predecessorGroup
						.addAll((NodeList2) placement.owner.owner.groupsByNode
								.get(root));
						placement.owner.owner.tracker
						.unhide(predecessorGroup, true);
					}

					NodeList2 successorGroups = new NodeList2();
					NodeList2 roots = new NodeList2();

					for (EdgeIterator j = node.outEdges(null); j.ok(); j.next()) {
						Node2 target = placement.owner.owner
								.resolveRoot(j.edge().target(), true);
						roots.add(target);

						if (!lenient)
							break;

						if (placement.owner.owner.groupsByNode.containsKey(target))
							successorGroups
							.addAll((NodeList2) placement.owner.owner.groupsByNode
									.get(target));
					}

					if (!successorGroups.isEmpty())
						placement.owner.owner.tracker
						.unhide(successorGroups, true);

					for (NodeIterator i = group.nodes(); i.ok(); i.next()) {
						Node2 member = i.node();

						delegate.placeNodes(graph, member);

						// Example: if a member's first in-edge leaves its source at offset (0,
						// 10), every in-edge of that member gets (0, 10); out-edges take the first
						// out-edge's target offset the same way.
						Point sourceOffset = graph
								.getSourceOffset(member.firstInEdge());
						Point targetOffset = graph
								.getTargetOffset(member.firstOutEdge());

						if (!lenient)
							break;

						for (EdgeIterator k = member.inEdges(null); k.ok(); k.next())
							graph.setSourceOffset(k.edge(), sourceOffset);

						for (EdgeIterator k = member.outEdges(null); k.ok(); k.next())
							graph.setTargetOffset(k.edge(), targetOffset);
					}

					if (!predecessorGroup.isEmpty()) {
						placement.owner.owner.tracker
						.hide(predecessorGroup);
						placement.owner.owner.tracker
						.unhide(root, true);
					}

					if (!successorGroups.isEmpty()) {
						placement.owner.owner.tracker
						.hide(successorGroups);
						placement.owner.owner.tracker
						.unhide(roots, true);
					}

					placement.owner.owner.tracker.hide(group);

					placement.owner.owner.tracker.unhide(node, true);
				}
			}

			private final static class EdgeCreator extends
			DefaultReader {
				private final Node2 edgeNode;
				private final boolean placeEnd;
				private final WrappingNodePlacer.EdgeRoutingPlacement owner;
				/** The shapes already read: a placer reads a child's shape more than once. */
				private final HashMap shapes = new HashMap();

				public EdgeCreator(
						final WrappingNodePlacer.EdgeRoutingPlacement owner,
						final Node2 edgeNode, final boolean placeEnd) {
					this.owner = owner;
					this.edgeNode = edgeNode;
					this.placeEnd = placeEnd;
				}

				@Override
				public Object read(final Object obj1) {
					final Node2 element = (Node2) obj1;

					if (shapes.containsKey(element))
						return shapes.get(element);

					LayoutNode node = owner.layout.getLayoutNode(element);

					if (owner.layout.hasSideLabels() && (element != edgeNode))
						(new SideLabelPlacer(element, owner.graph))
						.placeLabelsAlongSide(node, Direction.fromValue(owner
								.classifyDirection(owner.region)), 2.0d, 2.0d,
								owner.layout.getLabelModel(), owner.layout.getWeights(),
								owner.layout.getPolicy());

					if (placeEnd) {
						Point point = AbstractLayouter.transformBounds(owner.region, owner.graph
								.getSourcePoint(element.firstOutEdge()));
						double d1 = point.getX();
						Box box = new Box(owner.region, node);

						box.addLine(d1, box.getMaxY(), d1, box.getMaxY() + 1.0E3D);
					}

					shapes.put(element, node);
					return node;
				}
			}

			/**
			 * Edges in the override map get the ANY constraint built in place; all others are read
			 * from the original target provider.
			 */
			private final static class SecondaryLookup extends
			DefaultReader {
				private final HashMap overrides;
				private final EdgeRoutingPlacement placement;

				public SecondaryLookup(final EdgeRoutingPlacement owner,
						final HashMap map) {
					placement = owner;
					overrides = map;
				}

				@Override
				public Object read(final Object obj) {
					if (overrides.containsKey(obj)) {
						return overrides.get(obj);
					}

					return placement.targetProvider.read(obj);
				}

			}

			/**
			 * Edges in the override map get the ANY constraint built in place; all others are read
			 * from the original source provider.
			 */
			private final static class PrimaryLookup extends
			DefaultReader {
				private final HashMap overrides;
				private final EdgeRoutingPlacement placement;

				public PrimaryLookup(final EdgeRoutingPlacement owner,
						final HashMap paramHashMap) {
					placement = owner;
					overrides = paramHashMap;
				}

				@Override
				public Object read(final Object paramObject) {
					if (overrides.containsKey(paramObject)) {
						return overrides.get(paramObject);
					}

					return placement.sourceProvider.read(paramObject);
				}

			}
		}

		/**
		 * Returns the layout node computed for a group's node, otherwise the one of
		 * the wrapped provider.
		 */
		private final static class RouteLookup extends DefaultReader {
			private final Reader fallback;
			private final WrappingNodePlacer placer;

			public RouteLookup(final WrappingNodePlacer placer,
					final Reader fallback) {
				this.placer = placer;
				this.fallback = fallback;
			}

			@Override
			public Object read(final Object obj) {
				if (placer.owner.routesByEdge.containsKey(obj))
					return placer.owner.routesByEdge.get(obj);

				// Any key not in routesByEdge must be a Node2, since it is cast before the
				// fallback read.
				return fallback.read((Node2) obj);
			}
		}
	}

	/**
	 * Installed by buildGroups only after savedProvider was taken from an existing provider; the
	 * temporary root reads as itself and every other element is answered by savedProvider.
	 */
	private static final class RootLookup extends
	DefaultReader {
		private final TreeEdgeRouter owner;

		public RootLookup(final TreeEdgeRouter owner) {
			this.owner = owner;
		}

		@Override
		public Object read(final Object element) {
			if (element == owner.tempRoot)
				return element;

			return owner.savedProvider.read(element);
		}
	}
}
