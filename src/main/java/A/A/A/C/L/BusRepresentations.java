/*
 * Turns groups of separately routed edges into shared bus structures and turns bus structures back
 * into direct edges. replaceByBuses hands every bus from BusRouterSupport.buildBuses to a
 * SweepRouter, builds a path graph from the snapped routes, and copies that graph into the layout
 * graph with EdgeCopier, reusing the original end nodes; the original edges are removed
 * afterwards, and created elements are rolled back on IllegalStateException. replaceBusNodes goes
 * the other way: groupEdges forms groups around bus nodes, connectGroups joins end nodes pairwise
 * and routes the new edges with TemplateRouter along a template copy, then deletes the bus nodes.
 * routeThroughBus routes a bus's free edges through a path graph with detours enabled. End ids
 * stored under SOURCE_ID_KEY and TARGET_ID_KEY are carried along only when the graph registers
 * both providers as EntryStores.
 */
package A.A.A.C.L;

import app.bus.routing.BusRouterSupport;
import app.bus.routing.EdgeData;
import app.bus.routing.Guide;
import app.bus.routing.RoutingScope;
import app.graph2.Accessors;
import app.graph2.Cursor2;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.EntryStore;
import app.graph2.Factory;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.RankBuilder;
import app.graph2.Reader;
import app.layout.Graph;
import app.layout.LayeredGraphImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helpers only; the private constructor below prevents instances.
 */
public class BusRepresentations {
	/**
	 * Key of an optional data provider holding an id for the source end of each edge; ids are read
	 * or written only if both this and TARGET_ID_KEY resolve to EntryStores.
	 */
	@Nonnull
	public static final Key<Object> SOURCE_ID_KEY;
	/**
	 * Key of the matching provider for the target end of each edge.
	 */
	@Nonnull
	public static final Key<Object> TARGET_ID_KEY;

	// Ordered set that keeps the list cell of each element for quick removal.
	private static class LinkedSet {
		/**
		 * Maps each item to its ListNode in items, so remove can unlink the cell directly instead
		 * of searching the list.
		 */
		final Map<Object, Object> cells = new HashMap<Object, Object>();
		/**
		 * add inserts at the front, so iteration yields the most recently added item first.
		 */
		final Guard items = new Guard();

		LinkedSet() {
		}

		void clear() {
			this.cells.clear();
			this.items.clear();
		}

		/**
		 * A duplicate item is ignored, so each item has exactly one cell.
		 */
		void add(Object item) {
			if (!this.cells.containsKey(item)) {
				ListNode cell = this.items.addFirst(item);
				this.cells.put(item, cell);
			}

		}

		/**
		 * Removing an absent item does nothing, which lets callers remove the same template edge
		 * more than once.
		 */
		void remove(Object item) {
			if (this.cells.containsKey(item)) {
				ListNode cell = (ListNode) this.cells.remove(item);
				this.items.removeCell(cell);
			}

		}

		Iterator iterator() {
			return this.items.iterator();
		}

		/**
		 * Reads the map, which add, remove and clear keep in step with the list.
		 */
		boolean isEmpty() {
			return this.cells.isEmpty();
		}
	}

	// Copies the edges of a template graph into a target graph, reusing the end nodes found at the same points.
	private static class EdgeCopier {
		private Graph template;
		private Graph graph;
		/**
		 * Snapped point to original graph node, as built by endNodes(); may be null, in which case
		 * every end becomes a plain point node.
		 */
		private Map<Object, Object> endNodes;
		/**
		 * Point to node created in the target graph, so template nodes with the same center share
		 * one graph node.
		 */
		private final Map<Object, Object> pointNodes = new HashMap<Object, Object>();
		/**
		 * Marks original end nodes returned by endNode, telling copy to pin the new edge's end to
		 * the template point.
		 */
		private NodeMap reusedEnds;
		private Object C;
		/**
		 * Every edge made in the target graph, including the extra link edges created in endNode.
		 */
		private ElementSet createdEdges;

		EdgeCopier() {
		}

		/**
		 * Must run before endNode, which reads all of these fields; it also creates the node map
		 * that dispose frees.
		 */
		private void init(Graph graph, Graph template, Map<Object, Object> oldToBend) {
			this.template = template;
			this.graph = graph;
			this.endNodes = oldToBend;
			this.createdEdges = new ElementSet();
			this.reusedEnds = graph.createNodeMap();
			this.C = null;
		}

		/**
		 * createdEdges is left alone because copy returns it to the caller.
		 */
		private void dispose() {
			this.pointNodes.clear();
			this.graph.disposeNodeMap(this.reusedEnds);
			this.C = null;
			this.template = null;
			this.graph = null;
			this.endNodes = null;
		}

		/**
		 * For each template edge both ends are resolved with endNode and a graph edge is created
		 * between them. Where an end is a reused original node, the edge end is set to the
		 * template center, and if ids are stored the id that newToOldBend holds for that point is
		 * copied to the edge. The result holds every created edge, link edges included.
		 */
		ElementSet copy(Graph graph, Graph template, Map<Object, Object> oldToBend, Map<Object, Object> newToOldBend) {
			String flag = RoutingScope.token();
			this.init(graph, template, oldToBend);
			EntryStore sourceIds;
			EntryStore targetIds;
			// Ids are written only when both providers are EntryStores; otherwise both stay null
			// and the id steps are skipped.
			if (this.graph.getDataProvider(SOURCE_ID_KEY) instanceof EntryStore && this.graph.getDataProvider(TARGET_ID_KEY) instanceof EntryStore) {
				sourceIds = (EntryStore) this.graph.getDataProvider(SOURCE_ID_KEY);
				targetIds = (EntryStore) this.graph.getDataProvider(TARGET_ID_KEY);
				if (flag == null) {
					sourceIds = null;
					targetIds = null;
				}
			} else {
				sourceIds = null;
				targetIds = null;
			}

			EdgeIterator templateEdges = template.edges();
			while (templateEdges.ok()) {
				Edge templateEdge = templateEdges.edge();
				Node2 source = this.endNode(templateEdge.source());
				Node2 target = this.endNode(templateEdge.target());
				Edge edge = graph.createEdge(source, target);
				this.createdEdges.add(edge);
				if (flag == null) {
					return this.createdEdges;
				}

				// True only for original end nodes, since pointNode never marks its nodes.
				if (this.reusedEnds.readBoolean(source)) {
					Point point = template.getCenter(templateEdge.source());
					graph.setSourcePoint(edge, point);
					if (newToOldBend != null && sourceIds != null) {
						sourceIds.set(edge, newToOldBend.get(point));
					}
				}

				if (this.reusedEnds.readBoolean(target)) {
					Point point = template.getCenter(templateEdge.target());
					graph.setTargetPoint(edge, point);
					if (newToOldBend != null && targetIds != null) {
						targetIds.set(edge, newToOldBend.get(point));
					}
				}

				templateEdges.advance();
			}

			this.dispose();
			return this.createdEdges;
		}

		/**
		 * Three cases. A degree-one template node on a known end point is replaced by the original
		 * node itself. An inner template node on an end point gets one point node plus a link edge
		 * to the original node with its target at that point; the second branch returns that node
		 * on later visits without making a second link. Any other point maps to a shared point
		 * node.
		 */
		private Node2 endNode(Node2 templateNode) {
			Point point = this.template.getCenter(templateNode);
			if (this.endNodes != null && this.endNodes.containsKey(point)) {
				if (templateNode.degree() == 1) {
					Node2 endNode = (Node2) this.endNodes.get(point);
					this.reusedEnds.set(endNode, true);
					return endNode;
				} else if (this.pointNodes.containsKey(point)) {
					return (Node2) this.pointNodes.get(point);
				} else {
					Node2 node = this.pointNode(templateNode);
					Node2 endNode = (Node2) this.endNodes.get(point);
					Edge edge = this.graph.createEdge(node, endNode);
					this.graph.setTargetPoint(edge, point);
					this.createdEdges.add(edge);
					return node;
				}
			} else {
				return this.pointNode(templateNode);
			}
		}

		/**
		 * One node per distinct center; its center is set to the template point so routes can be
		 * read off node positions.
		 */
		private Node2 pointNode(Node2 templateNode) {
			Point point = this.template.getCenter(templateNode);
			if (this.pointNodes.containsKey(point)) {
				return (Node2) this.pointNodes.get(point);
			} else {
				Node2 node = this.graph.createNode();
				this.graph.setCenter(node, point);
				this.pointNodes.put(point, node);
				return node;
			}
		}
	}

	// Routes edges along the paths of a template graph.
	static class TemplateRouter {
		private Graph graph;
		private Graph template;
		/**
		 * DegreeOneReader: chooses search start nodes and stops the search from expanding in
		 * assignLevels.
		 */
		private Reader degreeOne;
		private Map<Object, Object> levelNodes;
		/**
		 * Template point to the graph edge whose route passes through it, filled by routeEdge and
		 * extended by attach; a later edge through the same point overwrites the entry.
		 */
		private Map<Object, Object> pointEdges;
		/**
		 * Template edges no routed path uses yet; treePath and loopPath remove the edges they
		 * climb, and attach consumes the rest.
		 */
		private LinkedSet unusedEdges;
		/**
		 * Search level per template node: 0 means unreached, 1 a degree-one start node, and each
		 * step away adds one.
		 */
		private NodeMap levels;
		private ElementSet failedEdges;
		private boolean detoursEnabled = true;
		/**
		 * Template edge through which assignLevels first reached each node; start nodes have none.
		 */
		private NodeMap levelParents;
		/**
		 * Per graph edge, a template edge whose target is the template node where the route
		 * starts; targetEdges does the same for the end.
		 */
		private Reader sourceEdges;
		private Reader targetEdges;

		TemplateRouter() {
		}

		boolean isDetoursEnabled() {
			return this.detoursEnabled;
		}

		void setDetoursEnabled(boolean enabled) {
			this.detoursEnabled = enabled;
		}

		/**
		 * Replaced by a new set on each route call with edges; stays readable after dispose.
		 * Before the first such call it is null.
		 */
		ElementSet getFailedEdges() {
			return this.failedEdges;
		}

		/**
		 * The order matters: levels must exist before any path is built, unused edges must be
		 * collected before routing removes them, and detours need the points recorded by routing.
		 * Edges must belong to a layout Graph, taken from the first edge. An empty iterator
		 * returns without changing any state.
		 */
		void route(EdgeIterator edges, Graph template, Reader sourceEdges, Reader targetEdges, Reader excluded) {
			String flag = RoutingScope.token();
			if (edges.size() == 0) {
				return;
			}
			edges.toFirst();
			if (!(edges.edge().getGraph() instanceof Graph)) {
				throw new IllegalStateException("Edges must be part of a LayoutGraph.");
			}

			this.graph = (Graph) edges.edge().getGraph();
			this.template = template;
			this.sourceEdges = sourceEdges;
			this.targetEdges = targetEdges;
			this.init();
			this.assignLevels();

			EdgeIterator templateEdges = template.edges();
			while (templateEdges.ok()) {
				Edge templateEdge = templateEdges.edge();
				// Excluded template edges never enter unusedEdges, so they are never attached as
				// detours.
				if (excluded == null || !excluded.readBoolean(templateEdge)) {
					this.unusedEdges.add(templateEdge);
				}

				templateEdges.advance();
				if (flag == null) {
					break;
				}
			}

			edges.toFirst();

			while (edges.ok()) {
				this.routeEdge(edges.edge());
				edges.advance();
				if (flag == null) {
					break;
				}
			}

			// Computed after routing, because the tree's root is the first template node that lies
			// on a routed path.
			Reader parentEdges = this.parentEdges(template, this.pointEdges);

			// Each attach call removes the edge it is given, so the loop ends once all unused
			// edges are handled.
			while (this.detoursEnabled && !this.unusedEdges.isEmpty()) {
				this.attach((Edge) this.unusedEdges.iterator().next(), this.pointEdges, parentEdges);
				if (flag == null) {
					break;
				}
			}

			this.dispose();
		}

		/**
		 * Builds breadth-first layers from a routed root and maps every edge leading to a higher
		 * layer onto its node's parent edge. For example, with a path r - a - b and root r, the
		 * layers are r, a and b, and edge a-b gets parent r-a. Edges at the root and edges within
		 * one layer get no parent. With no routed node the map stays empty.
		 */
		private Reader parentEdges(Graph template, Map<Object, Object> pointEdges) {
			EdgeMap parentEdges = Factory.createSourceProperty();
			NodeMap layerIds = Factory.createSourceReadable();
			String flag = RoutingScope.token();
			Node2 root = firstRoutedNode(template, pointEdges);
			if (root == null) {
				return parentEdges;
			} else {
				NodeList2[] layers = RankBuilder.buildLayers(template, new NodeList2(root), false, layerIds, 0);
				int layer = 1;

				while (layer < layers.length) {
					NodeIterator nodes = layers[layer].nodes();

					while (nodes.ok()) {
						Node2 node = nodes.node();
						Edge parentEdge = parentEdge(node, layerIds);
						if (flag == null) {
							break;
						}

						if (parentEdge != null) {
							ElementSet childEdges = childEdges(node, layerIds);
							EdgeIterator children = childEdges.edges();

							while (children.ok()) {
								Edge child = children.edge();
								parentEdges.set(child, parentEdge);
								children.advance();
								if (flag == null) {
									break;
								}
							}
						}

						nodes.advance();
					}

					++layer;
					if (flag == null) {
						break;
					}
				}

				return parentEdges;
			}
		}

		/**
		 * The first node in node order whose center lies on a routed path; null if there is none.
		 */
		private static Node2 firstRoutedNode(Graph graph, Map<Object, Object> points) {
			String flag = RoutingScope.token();
			NodeIterator nodes = graph.nodes();

			while (nodes.ok()) {
				Node2 node = nodes.node();
				if (points.containsKey(graph.getCenter(node))) {
					return node;
				}

				nodes.advance();
				if (flag == null) {
					break;
				}
			}

			return null;
		}

		/**
		 * Returns the first incident edge, in iteration order, that leads to a lower layer; null
		 * for the root.
		 */
		private static Edge parentEdge(Node2 node, Reader layerIds) {
			int layer = layerIds.readInt(node);
			String flag = RoutingScope.token();
			EdgeIterator edges = node.edges();

			while (edges.ok()) {
				Edge edge = edges.edge();
				int otherLayer = layerIds.readInt(edge.opposite(node));
				if (otherLayer < layer) {
					return edge;
				}

				edges.advance();
				if (flag == null) {
					break;
				}
			}

			return null;
		}

		/**
		 * Collects only edges to strictly higher layers; edges to the same layer are left out.
		 */
		private static ElementSet childEdges(Node2 node, Reader layerIds) {
			ElementSet children = new ElementSet();
			String flag = RoutingScope.token();
			int layer = layerIds.readInt(node);
			EdgeIterator edges = node.edges();

			while (edges.ok()) {
				Edge edge = edges.edge();
				int otherLayer = layerIds.readInt(edge.opposite(node));
				if (otherLayer > layer) {
					children.add(edge);
				}

				edges.advance();
				if (flag == null) {
					break;
				}
			}

			return children;
		}

		/**
		 * Fresh structures on every call, so one router can route several times.
		 */
		private void init() {
			this.levelParents = this.template.createNodeMap();
			this.levels = this.template.createNodeMap();
			this.levelNodes = new HashMap<Object, Object>();
			this.pointEdges = new HashMap<Object, Object>();
			this.unusedEdges = new LinkedSet();
			this.failedEdges = new ElementSet();
			this.degreeOne = new DegreeOneReader();
		}

		/**
		 * Only the node maps need disposing; failedEdges is kept for getFailedEdges.
		 */
		private void dispose() {
			this.template.disposeNodeMap(this.levels);
			this.template.disposeNodeMap(this.levelParents);
			this.unusedEdges = null;
			this.pointEdges = null;
			this.sourceEdges = null;
			this.targetEdges = null;
			this.template = null;
		}

		/**
		 * The targets of the two looked-up template edges are the start and end nodes. Equal nodes
		 * give a loop path; otherwise treePath joins them through the level tree. The path becomes
		 * the edge's route, and every point on it is recorded in pointEdges so attach can later
		 * find this edge.
		 */
		private void routeEdge(Edge edge) {
			String flag = RoutingScope.token();

			Guard path;
			try {
				Node2 first = ((Edge) this.sourceEdges.read(edge)).target();
				Node2 second = ((Edge) this.targetEdges.read(edge)).target();
				if (first.equals(second)) {
					path = this.loopPath(first);
					if (flag == null) {
						path = this.treePath(first, second);
					}
				} else {
					path = this.treePath(first, second);
				}

				this.graph.setRoute(edge, path);
				Cursor2 points = path.cursor();

				while (points.ok()) {
					Point point = (Point) points.current();
					this.pointEdges.put(point, edge);
					points.advance();
					if (flag == null) {
						return;
					}
				}
			} catch (IllegalStateException e) {
				// A failed edge keeps its old path and is listed in getFailedEdges().
				this.failedEdges.add(edge);
			}

		}

		// Adds a detour to an already routed path that the edge touches; otherwise its parent edge is handled first.
		private void attach(Edge edge, Map<Object, Object> pointEdges, Reader parentEdges) {
			String flag = RoutingScope.token();
			// Neither end lies on a routed path, so the parent edge, which is one step nearer the
			// root, is attached first; this edge is then tried again.
			if (!pointEdges.containsKey(this.template.getCenter(edge.source())) && !pointEdges.containsKey(this.template.getCenter(edge.target()))) {
				Edge parent = (Edge) parentEdges.read(edge);
				if (parent != null) {
					this.attach(parent, pointEdges, parentEdges);
					this.attach(edge, pointEdges, parentEdges);
					if (flag != null) {
						return;
					}
				}
				this.unusedEdges.remove(edge);
			} else {
				Point reached;
				Point detour;
				// reached is the end already on a route and detour the other end; when both ends
				// are on a route the source end is taken as reached.
				if (pointEdges.containsKey(this.template.getCenter(edge.source()))) {
					reached = this.template.getCenter(edge.source());
					detour = this.template.getCenter(edge.target());
					if (flag == null) {
						reached = this.template.getCenter(edge.target());
						detour = this.template.getCenter(edge.source());
					}
				} else {
					reached = this.template.getCenter(edge.target());
					detour = this.template.getCenter(edge.source());
				}

				Edge routedEdge = (Edge) pointEdges.get(reached);
				// The detour point now belongs to the same routed edge, so template edges beyond
				// it can attach in turn.
				pointEdges.put(detour, routedEdge);
				this.unusedEdges.remove(edge);
				// The detour is spliced in as an out-and-back spur at the first occurrence of the
				// snapped reached point, which must occur in the snapped route. For example, route
				// p0, R, p2 becomes p0, R, D, R, p2: points up to R, then R and D, then the rest
				// from R again, two points longer than before.
				Point[] points = BusRouterSupport.snapPoints(this.graph.getRoute(routedEdge).toArray());
				Point[] newPoints = new Point[points.length + 2];
				int index = 0;
				Point reachedPoint = BusRouterSupport.snapPoint(reached);

				while (!points[index].equals(reachedPoint)) {
					newPoints[index] = points[index];
					++index;
					if (flag == null) {
						break;
					}
				}

				newPoints[index] = reachedPoint;
				newPoints[index + 1] = detour;

				while (index < points.length) {
					newPoints[index + 2] = points[index];
					++index;
					if (flag == null) {
						return;
					}
				}

				this.graph.setRoute(routedEdge, new PointPath(newPoints));
			}

		}

		/**
		 * Start and end are the same template node, so the route runs out to the source of the
		 * node's first incoming edge and back: N, S, S, N. That edge is marked used. The node must
		 * have an incoming edge.
		 */
		private Guard loopPath(Node2 node) {
			Guard path = new Guard();
			path.add(this.template.getCenter(node));
			path.add(this.template.getCenter(node.firstInEdge().source()));
			path.add(this.template.getCenter(node.firstInEdge().source()));
			path.add(this.template.getCenter(node));
			this.unusedEdges.remove(node.firstInEdge());
			return path;
		}

		/**
		 * Climbs the parent edges of the level tree from both nodes until they meet, always moving
		 * the deeper node first and marking each climbed edge as used. For example, first at level
		 * 3 and second at level 2, both below a common node at level 1, give four points: first,
		 * first's parent, the common node, second. Level 0 means the search in assignLevels() never
		 * reached the node. The IllegalStateException thrown then is caught by the caller, which lists the
		 * edge in getFailedEdges().
		 */
		private Guard treePath(Node2 first, Node2 second) {
			int firstLevel = this.levels.readInt(first);
			int secondLevel = this.levels.readInt(second);
			if (firstLevel == 0 || secondLevel == 0) {
				throw new IllegalStateException("Reached level '0' which is not used in the template graph.");
			} else {
				if (secondLevel < firstLevel) {
					Edge parent = (Edge) this.levelParents.read(first);
					if (parent == null) {
						throw new IllegalStateException("No parent edge for node 'point1' found.");
					}

					this.unusedEdges.remove(parent);
					Guard path = this.treePath(parent.opposite(first), second);
					path.addFirst(this.template.getCenter(first));
					return path;
				} else if (firstLevel < secondLevel) {
					Edge parent = (Edge) this.levelParents.read(second);
					if (parent == null) {
						throw new IllegalStateException("No parent edge for node 'point2' found.");
					}

					this.unusedEdges.remove(parent);
					Guard path = this.treePath(first, parent.opposite(second));
					path.addLast(this.template.getCenter(second));
					return path;
				} else if (first.equals(second)) {
					Guard path = new Guard();
					path.add(this.template.getCenter(first));
					return path;
				} else {
					// Equal levels but different nodes: both ends climb one step at once, and
					// their points go on the front and the back of the path.
					Edge firstParent = (Edge) this.levelParents.read(first);
					if (firstParent == null) {
						throw new IllegalStateException("No parent edge for node 'point1' found.");
					} else {
						this.unusedEdges.remove(firstParent);
						Edge secondParent = (Edge) this.levelParents.read(second);
						if (secondParent == null) {
							throw new IllegalStateException("No parent edge for node 'point2' found.");
						} else {
							this.unusedEdges.remove(secondParent);
							Guard path = this.treePath(firstParent.opposite(first), secondParent.opposite(second));
							path.addFirst(this.template.getCenter(first));
							path.addLast(this.template.getCenter(second));
							return path;
						}
					}
				}
			}
		}

		// Assigns levels by a breadth-first search from degree-one nodes, recording the parent edges;
		// degree-one nodes are not expanded further.
		private void assignLevels() {
			NodeList2 queue = new NodeList2();
			String flag = RoutingScope.token();
			NodeIterator nodes = this.template.nodes();

			while (nodes.ok()) {
				Node2 node = nodes.node();
				// Only an unreached degree-one node starts a new search, so each component is
				// searched from its first leaf in node order. A component without a degree-one
				// node stays at level 0, and every route ending there fails.
				if (this.levels.readInt(node) <= 0 && this.degreeOne.readBoolean(node)) {
					this.levels.set(node, 1);
					this.levelNodes.put(this.template.getCenter(node), node);
					queue.addLast(node);

					while (!queue.isEmpty()) {
						Node2 current = queue.head2();
						int level = this.levels.readInt(current) + 1;
						EdgeIterator edges = current.edges();

						while (edges.ok()) {
							Edge edge = edges.edge();
							Node2 opposite = edge.opposite(current);
							int oppositeLevel = this.levels.readInt(opposite);
							// Only unreached nodes are set, so the first discovery wins and a
							// node's level is its distance from the start plus one. A degree-one
							// neighbour receives a level but is not queued.
							if (oppositeLevel == 0) {
								this.levelParents.set(opposite, edge);
								this.levels.set(opposite, level);
								this.levelNodes.put(this.template.getCenter(opposite), opposite);
								if (!this.degreeOne.readBoolean(opposite)) {
									queue.addLast(opposite);
								}
							}

							edges.advance();
							if (flag == null) {
								break;
							}
						}

						if (flag == null) {
							break;
						}
					}
				}

				nodes.advance();
				if (flag == null) {
					break;
				}
			}

		}

		/**
		 * Holds no state, so one instance can serve any number of calls.
		 */
		private static final class DegreeOneReader extends DefaultReader {
			public DegreeOneReader() {
			}

			@Override
			public Object read(Object item) {
				return readBoolean(item);
			}

			/**
			 * True only for nodes of degree one. read returns the same test boxed.
			 */
			@Override
			public boolean readBoolean(Object item) {
				return item instanceof Node2 && ((Node2) item).degree() == 1;
			}
		}
	}

	// Groups the edges: an edge without an end in the given nodes forms its own group, the others are
	// collected per component that is connected through those nodes.
	@Nonnull
	public static final ElementSet[] groupEdges(@Nonnull app.graph2.Graph graph, @Nonnull Reader busNodes) {
		Guard groups = new Guard();
		// Marks expanded bus nodes, so each connected set of bus nodes yields only one group.
		NodeMap visited = graph.createNodeMap();
		String flag = RoutingScope.token();
		EdgeIterator edges = graph.edges();

		while (edges.ok()) {
			Edge edge = edges.edge();
			// Both ends are ordinary nodes, so the edge needs no bus replacement and stands alone.
			if (!busNodes.readBoolean(edge.source()) && !busNodes.readBoolean(edge.target())) {
				ElementSet group = new ElementSet();
				group.add(edge);
				groups.add(group);
			}

			edges.advance();
			if (flag == null) {
				break;
			}
		}

		NodeIterator nodes = graph.nodes();

		while (nodes.ok()) {
			if (busNodes.readBoolean(nodes.node()) && !visited.readBoolean(nodes.node())) {
				ElementSet group = new ElementSet();
				NodeList2 queue = new NodeList2();
				queue.add(nodes.node());

				// Breadth-first across bus nodes. An edge to an ordinary node is always added; an
				// edge to an unvisited bus node is added and that node queued; an edge to a
				// visited bus node was added when that node was expanded. For example, b1-b2, b1-x
				// and b2-y, started at b1, give one group of all three edges.
				while (!queue.isEmpty()) {
					Node2 node = queue.head2();
					if (visited.readBoolean(node)) {
						continue;
					}

					visited.set(node, true);
					EdgeIterator nodeEdges = node.edges();

					while (nodeEdges.ok()) {
						Node2 opposite = nodeEdges.edge().opposite(node);
						if (!busNodes.readBoolean(opposite)) {
							group.add(nodeEdges.edge());
						} else if (!visited.readBoolean(opposite)) {
							queue.addLast(opposite);
							group.add(nodeEdges.edge());
						}

						nodeEdges.advance();
						if (flag == null) {
							break;
						}
					}

					if (flag == null) {
						break;
					}
				}

				// A bus node without edges gives an empty group, which is dropped.
				if (!group.isEmpty()) {
					groups.add(group);
				}
			}

			nodes.advance();
			if (flag == null) {
				break;
			}
		}

		graph.disposeNodeMap(visited);
		// Single-edge groups come first, followed by bus groups in node order.
		return (ElementSet[]) groups.toArray(new ElementSet[groups.size()]);
	}

	/**
	 * Groups the edges with groupEdges and marks none of them, then replaces the bus nodes;
	 * acceptor receives an EdgeData for each resulting edge.
	 */
	@Nonnull
	public static final ElementSet replaceBusNodes(@Nonnull Graph graph, @Nonnull Reader busNodes, @Nonnull EntryStore acceptor) {
		return replaceBusNodes(graph, groupEdges(graph, busNodes), busNodes, Accessors.constant(Boolean.valueOf(false)), acceptor);
	}

	/**
	 * With no groups an empty set is returned and the graph is left unchanged. Otherwise the
	 * result holds the new connection edges plus edges of single-edge groups, which are kept as
	 * they are.
	 */
	@Nonnull
	public static final ElementSet replaceBusNodes(@Nonnull Graph graph, @Nonnull ElementSet[] groups, @Nonnull Reader busNodes,
			@Nonnull Reader edgeMarks, @Nonnull EntryStore acceptor) {
		if (groups.length == 0) {
			return new ElementSet();
		}
		return connectGroups(graph, groups, busNodes, edgeMarks, acceptor);
	}

	// Connects the end nodes of each group pairwise and routes the new edges along a copy of the group;
	// the given nodes that were part of a group are removed afterwards.
	private static ElementSet connectGroups(Graph graph, ElementSet[] groups, Reader busNodes, Reader edgeMarks, EntryStore acceptor) {
		Reader sourceIds = graph.getDataProvider(SOURCE_ID_KEY);
		String flag = RoutingScope.token();
		Reader targetIds = graph.getDataProvider(TARGET_ID_KEY);
		EntryStore sourceIdAcceptor;
		EntryStore targetIdAcceptor;
		if (sourceIds instanceof EntryStore && targetIds instanceof EntryStore) {
			sourceIdAcceptor = (EntryStore) sourceIds;
			targetIdAcceptor = (EntryStore) targetIds;
			if (flag == null) {
				sourceIdAcceptor = null;
				targetIdAcceptor = null;
			}
		} else {
			sourceIdAcceptor = null;
			targetIdAcceptor = null;
		}

		// Per connection, the original edge at its first and second end; both are later switched
		// to the matching template segments and used as the router's start and end lookups.
		EdgeMap firstOriginals = graph.createEdgeMap();
		EdgeMap secondOriginals = graph.createEdgeMap();
		NodeGroup hider = new NodeGroup(graph);
		hider.removeAllEdges();
		ElementSet result = new ElementSet();
		NodeList2 allBusNodes = new NodeList2();
		int groupIndex = 0;

		while (groupIndex < groups.length) {
			ElementSet group = groups[groupIndex];
			// The group's index, stored as the group id in every EdgeData created for this group.
			Integer groupId = groupIndex;
			hider.removeEdgesSafely(group);
			if (flag == null) {
				break;
			}

			if (!group.isEmpty()) {
				NodeList2 groupBusNodes = new NodeList2();
				NodeList2 endNodes = new NodeList2();
				NodeIterator nodes = graph.nodes();

				while (nodes.ok()) {
					Node2 node = nodes.node();
					// Nodes without edges are skipped; bus nodes with edges belong to the group,
					// all others count as end nodes.
					if (node.degree() != 0) {
						if (busNodes.readBoolean(node)) {
							groupBusNodes.add(node);
						} else {
							endNodes.add(node);
						}
					}

					nodes.advance();
					if (flag == null) {
						break;
					}
				}

				allBusNodes.addAll(groupBusNodes);
				// Fewer than two end nodes leave nothing to connect, so no edge is created for
				// this group.
				if (endNodes.size() < 2) {
					hider.removeNodesFrom(groupBusNodes.nodes());
				} else if (group.size() == 1) {
					Edge edge = group.firstEdge();
					result.add(edge);
					acceptor.set(edge, new EdgeData(groupId, edgeMarks.readBoolean(edge), Integer.valueOf(0), Integer.valueOf(0)));
					hider.hide(edge);
				} else {
					// The edge lists are taken before any connection is created, so new
					// connections are never paired again.
					Node2[] endNodeArray = endNodes.toNodeArray();
					ElementSet[] endNodeEdges = new ElementSet[endNodeArray.length];
					int index = 0;

					while (index < endNodeArray.length) {
						endNodeEdges[index] = new ElementSet(endNodeArray[index].edges());
						++index;
						if (flag == null) {
							break;
						}
					}

					ElementSet connections = new ElementSet();

					// Creates one connection per pair of edges on different end nodes, running
					// from the first edge's end point to the second's. For example, three end
					// nodes with one edge each give three connections, and two end nodes with two
					// edges each give four. The indices given to EdgeData count edges within each end
					// node's list.
					for (int first = 0; first < endNodeArray.length; ++first) {
						Node2 firstNode = endNodeArray[first];
						int firstEdgeIndex = 0;
						EdgeIterator firstEdges = endNodeEdges[first].edges();

						while (firstEdges.ok()) {
							Edge firstEdge = firstEdges.edge();
							// The original edge's offset at the end-node side becomes the
							// connection's offset at that end, so the connection attaches where
							// the original did.
							boolean firstIsSource = firstNode.equals(firstEdge.source());
							Point firstPoint;
							if (firstIsSource) {
								firstPoint = graph.getSourceOffset(firstEdge);
							} else {
								firstPoint = graph.getTargetOffset(firstEdge);
							}

							for (int second = first + 1; second < endNodeArray.length; ++second) {
								Node2 secondNode = endNodeArray[second];
								int secondEdgeIndex = 0;
								EdgeIterator secondEdges = endNodeEdges[second].edges();

								while (secondEdges.ok()) {
									Edge secondEdge = secondEdges.edge();
									boolean secondIsSource = secondNode.equals(secondEdge.source());
									Point secondPoint;
									if (secondIsSource) {
										secondPoint = graph.getSourceOffset(secondEdge);
									} else {
										secondPoint = graph.getTargetOffset(secondEdge);
									}

									Edge connection = graph.createEdge(firstNode, secondNode);
									graph.setSourceOffset(connection, firstPoint);
									graph.setTargetOffset(connection, secondPoint);
									// A connection is marked only when both original edges are
									// marked.
									boolean marked = edgeMarks.readBoolean(firstEdge) && edgeMarks.readBoolean(secondEdge);
									acceptor.set(connection, new EdgeData(groupId, marked, Integer.valueOf(firstEdgeIndex),
											Integer.valueOf(secondEdgeIndex)));
									firstOriginals.set(connection, firstEdge);
									secondOriginals.set(connection, secondEdge);
									connections.add(connection);
									// Each end takes the id stored for the original edge's end at
									// the end node, whichever of source or target that is.
									if (sourceIdAcceptor != null) {
										Object firstId;
										if (firstIsSource) {
											firstId = sourceIds.read(firstEdge);
										} else {
											firstId = targetIds.read(firstEdge);
										}
										Object secondId;
										if (secondIsSource) {
											secondId = sourceIds.read(secondEdge);
										} else {
											secondId = targetIds.read(secondEdge);
										}
										sourceIdAcceptor.set(connection, firstId);
										targetIdAcceptor.set(connection, secondId);
									}

									secondEdges.advance();
									++secondEdgeIndex;
									if (flag == null) {
										break;
									}
								}
							}

							firstEdges.advance();
							++firstEdgeIndex;
							if (flag == null) {
								break;
							}
						}
					}

					result.addAll(connections);
					hider.removeEdgeList(connections);
					// Filled by copyAsTemplate with original edge to template segment.
					EdgeMap copiedEdges = graph.createEdgeMap();
					Graph copy = copyAsTemplate(graph, busNodes, copiedEdges);
					hider.removeEdgesSafely(connections);
					EdgeIterator connectionCursor = connections.edges();

					while (connectionCursor.ok()) {
						Edge connection = connectionCursor.edge();
						// The lookups now give template segments whose targets are the template
						// nodes at the connection's ends.
						firstOriginals.set(connection, copiedEdges.read(firstOriginals.read(connection)));
						secondOriginals.set(connection, copiedEdges.read(secondOriginals.read(connection)));
						connectionCursor.advance();
						if (flag == null) {
							break;
						}
					}

					// Without detours, template branches that no connection passes through are
					// left off every route.
					TemplateRouter router = new TemplateRouter();
					router.setDetoursEnabled(false);
					router.route(connections.edges(), copy, firstOriginals, secondOriginals, null);
					hider.removeNodesFrom(groupBusNodes.nodes());
					hider.removeAllEdges();
				}
			}

			++groupIndex;
			if (flag == null) {
				break;
			}
		}

		// Bus nodes of every group, including groups with fewer than two end nodes, are removed
		// only after all groups are done.
		hider.unhideAll();
		NodeIterator removedNodes = allBusNodes.nodes();

		while (removedNodes.ok()) {
			graph.removeNode(removedNodes.node());
			removedNodes.advance();
			if (flag == null) {
				return result;
			}
		}

		graph.disposeEdgeMap(firstOriginals);
		graph.disposeEdgeMap(secondOriginals);
		return result;
	}

	/**
	 * Routes the group's edges through a path graph built from segments, the current edge paths
	 * and the group's end points. An edge is routed only if both end points map to nodes that have
	 * an edge, and the rest are returned. Template edges in pathBuilder.fixedEdges never become detours.
	 */
	static final ElementSet routeThroughBus(BusRouterSupport.Bus group, ElementSet edges, Collection<Object> segments) {
		Graph graph = group.getGraph();
		String flag = RoutingScope.token();
		BusRouterSupport.SweepRouter pathBuilder = new BusRouterSupport.SweepRouter();
		if (segments != null) {
			Iterator<Object> iterator = segments.iterator();

			while (iterator.hasNext()) {
				Guide segment = (Guide) iterator.next();
				pathBuilder.addOrthogonalSegment(segment.getStart(), segment.getEnd(), true);
				if (flag == null) {
					break;
				}
			}
		}

		EdgeIterator cursor = edges.edges();

		while (cursor.ok()) {
			pathBuilder.addPath(BusRouterSupport.snapPoints(graph.getRoute(cursor.edge()).toArray()));
			cursor.advance();
			if (flag == null) {
				break;
			}
		}

		cursor = group.getEdges();

		while (cursor.ok()) {
			Edge edge = cursor.edge();
			pathBuilder.addTerminal(group.getSourceBusNode(edge).getPosition());
			pathBuilder.addTerminal(group.getTargetBusNode(edge).getPosition());
			cursor.advance();
			if (flag == null) {
				break;
			}
		}

		pathBuilder.build();
		EdgeMap sourceEdges = graph.createEdgeMap();
		EdgeMap targetEdges = graph.createEdgeMap();
		ElementSet unrouted = new ElementSet();
		ElementSet routed = new ElementSet();
		cursor = group.getFreeEdges();

		while (cursor.ok()) {
			Edge edge = cursor.edge();
			Node2 sourceNode = (Node2) pathBuilder.nodesByPoint.get(group.getSourceBusNode(edge).getPosition());
			Node2 targetNode = (Node2) pathBuilder.nodesByPoint.get(group.getTargetBusNode(edge).getPosition());
			if (sourceNode != null && sourceNode.firstInEdge() != null && targetNode != null && targetNode.firstInEdge() != null) {
				routed.add(edge);
				sourceEdges.set(edge, sourceNode.firstInEdge());
				targetEdges.set(edge, targetNode.firstInEdge());
			} else {
				unrouted.add(edge);
			}

			cursor.advance();
			if (flag == null) {
				break;
			}
		}

		TemplateRouter router = new TemplateRouter();
		router.setDetoursEnabled(true);
		router.route(routed.edges(), pathBuilder.getGraph(), sourceEdges, targetEdges, pathBuilder.fixedEdges);
		graph.disposeEdgeMap(sourceEdges);
		graph.disposeEdgeMap(targetEdges);
		return unrouted;
	}

	/**
	 * Maps the snapped source and target point of each edge to its node, rewinding the iterator
	 * first; a later edge at the same point overwrites the entry.
	 */
	private static Map<Object, Object> endNodes(Graph graph, EdgeIterator edges) {
		Map<Object, Object> endNodes = new HashMap<Object, Object>();
		String flag = RoutingScope.token();

		for (edges.toFirst(); edges.ok(); edges.advance()) {
			Edge edge = edges.edge();
			endNodes.put(BusRouterSupport.snapPoint(graph.getSourcePoint(edge)), edge.source());
			if (flag == null) {
				return endNodes;
			}
			endNodes.put(BusRouterSupport.snapPoint(graph.getTargetPoint(edge)), edge.target());
		}

		return endNodes;
	}

	/**
	 * filter and acceptor may be null; acceptor receives the bus id for every created edge.
	 */
	public static final void replaceByBuses(@Nonnull Graph graph, @Nonnull EdgeIterator edges, @Nullable Reader filter, @Nullable EntryStore acceptor) {
		replaceGroupsByBuses(graph, edges, filter, acceptor);
	}

	private static void replaceGroupsByBuses(Graph graph, EdgeIterator edges, Reader filter, EntryStore acceptor) {
		Reader sourceIds = graph.getDataProvider(SOURCE_ID_KEY);
		String flag = RoutingScope.token();
		Reader targetIds = graph.getDataProvider(TARGET_ID_KEY);
		Map<Object, Object> pointIds;
		// Ids are carried over only when both providers are EntryStores.
		if (sourceIds instanceof EntryStore && targetIds instanceof EntryStore) {
			pointIds = new HashMap<Object, Object>();
		} else {
			pointIds = null;
		}
		BusRouterSupport.Bus[] groups = BusRouterSupport.buildBuses(graph, edges, filter);
		Map<Object, Object> createdEdges = new HashMap<Object, Object>();
		// Marks every node present before replacement, so a rollback removes only nodes created
		// here.
		NodeMap originalNodes = graph.createNodeMap();
		NodeIterator nodes = graph.nodes();

		while (nodes.ok()) {
			originalNodes.set(nodes.node(), true);
			nodes.advance();
			if (flag == null) {
				break;
			}
		}

		NodeGroup hider = new NodeGroup(graph);

		try {
			try {
				int groupIndex = 0;

				while (groupIndex < groups.length) {
					BusRouterSupport.Bus group = groups[groupIndex];
					Map<Object, Object> endNodes = endNodes(graph, group.getEdges());
					BusRouterSupport.SweepRouter pathBuilder = new BusRouterSupport.SweepRouter();
					EdgeIterator groupEdges = group.getEdges();

					while (groupEdges.ok()) {
						Edge edge = groupEdges.edge();
						// The snapped route goes in as a path, and its first and last points
						// become terminals; ids are recorded per end point, so groups sharing a
						// point overwrite each other's entry.
						Point[] points = BusRouterSupport.snapPoints(graph.getRoute(edge).toArray());
						pathBuilder.addPath(points);
						pathBuilder.addTerminal(points[0]);
						pathBuilder.addTerminal(points[points.length - 1]);
						if (pointIds != null) {
							pointIds.put(points[0], sourceIds.read(edge));
							pointIds.put(points[points.length - 1], targetIds.read(edge));
						}

						groupEdges.advance();
						if (flag == null) {
							break;
						}
					}

					hider.removeEdgesFrom(group.getEdges());
					pathBuilder.build();
					// A new copier per bus, because its point-node map must not reuse nodes across
					// buses.
					ElementSet busEdges = new EdgeCopier().copy(graph, pathBuilder.getGraph(), endNodes, pointIds);
					createdEdges.put(group.getId(), busEdges);
					if (acceptor != null) {
						EdgeIterator busCursor = busEdges.edges();

						while (busCursor.ok()) {
							acceptor.set(busCursor.edge(), group.getId());
							busCursor.advance();
							if (flag == null) {
								break;
							}
						}
					}

					++groupIndex;
					if (flag == null) {
						break;
					}
				}

				hider.unhideAll();
				groupIndex = 0;

				// The original edges of all groups are removed once every group has been replaced.
				while (groupIndex < groups.length) {
					EdgeIterator groupEdges = groups[groupIndex].getEdges();

					while (groupEdges.ok()) {
						graph.removeEdge(groupEdges.edge());
						groupEdges.advance();
						if (flag == null) {
							break;
						}
					}

					++groupIndex;
					if (flag == null) {
						break;
					}
				}
			} catch (IllegalStateException e) {
				// Undo the created edges and nodes before passing the failure on.
				Iterator<Object> iterator = createdEdges.values().iterator();

				while (iterator.hasNext()) {
					EdgeIterator created = ((ElementSet) iterator.next()).edges();

					while (created.ok()) {
						graph.removeEdge(created.edge());
						created.advance();
						if (flag == null) {
							break;
						}
					}

					if (flag == null) {
						break;
					}
				}

				NodeIterator allNodes = graph.nodes();

				while (allNodes.ok()) {
					Node2 node = allNodes.node();
					if (!originalNodes.readBoolean(node)) {
						graph.removeNode(node);
					}

					allNodes.advance();
					if (flag == null) {
						break;
					}
				}

				hider.unhideAll();
				throw e;
			}
		} finally {
			// Runs on success and on failure, so the node map is always released.
			graph.disposeNodeMap(originalNodes);
		}

	}

	/**
	 * Bus nodes are copied with their size and position. Every other edge end and every bend gets
	 * its own 10 x 10 node, so those nodes are never shared. Each edge with a non-bus end is
	 * mapped in edgeAcceptor to its copied segment at that end. The first segment is passed
	 * through copy.reverseEdge before being stored, because the router takes the stored segment's target as
	 * the route end. Edges between two bus nodes get no entry.
	 */
	private static Graph copyAsTemplate(Graph graph, Reader busNodes, EntryStore edgeAcceptor) {
		Graph copy = new LayeredGraphImpl();
		String flag = RoutingScope.token();
		NodeMap nodeCopies = graph.createNodeMap();
		// Fixed size used for every end and bend node.
		NodeSize pointSize = new NodeSize(10.0D, 10.0D);
		NodeIterator nodes = graph.nodes();

		while (nodes.ok()) {
			Node2 node = nodes.node();
			if (busNodes.readBoolean(node)) {
				Node2 nodeCopy = copy.createNode();
				copy.setSize(nodeCopy, graph.getSize(node));
				copy.setLocation(nodeCopy, graph.getLocation(node));
				nodeCopies.set(node, nodeCopy);
			}

			nodes.advance();
			if (flag == null) {
				break;
			}
		}

		EdgeIterator edges = graph.edges();

		while (edges.ok()) {
			Edge edge = edges.edge();
			Node2 source;
			if (busNodes.readBoolean(edge.source())) {
				source = (Node2) nodeCopies.read(edge.source());
				if (flag == null) {
					source = copy.createNode();
					copy.setSize(source, pointSize);
					copy.setCenter(source, BusRouterSupport.snapPoint(graph.getSourcePoint(edge)));
				}
			} else {
				source = copy.createNode();
				copy.setSize(source, pointSize);
				copy.setCenter(source, BusRouterSupport.snapPoint(graph.getSourcePoint(edge)));
			}

			Node2 target;
			if (busNodes.readBoolean(edge.target())) {
				target = (Node2) nodeCopies.read(edge.target());
				if (flag == null) {
					target = copy.createNode();
					copy.setSize(target, pointSize);
					copy.setCenter(target, BusRouterSupport.snapPoint(graph.getTargetPoint(edge)));
				}
			} else {
				target = copy.createNode();
				copy.setSize(target, pointSize);
				copy.setCenter(target, BusRouterSupport.snapPoint(graph.getTargetPoint(edge)));
			}

			Point[] points = graph.getRoute(edge).toArray();
			ElementSet path = new ElementSet();
			Node2 previous = source;

			// One node per inner route point, chaining segments from source to target; a two-point
			// route gives a single segment.
			for (int index = 1; index < points.length - 1; ++index) {
				Node2 bend = copy.createNode();
				copy.setSize(bend, pointSize);
				copy.setCenter(bend, BusRouterSupport.snapPoint(points[index]));
				path.add(copy.createEdge(previous, bend));
				previous = bend;
				if (flag == null) {
					break;
				}
			}

			path.add(copy.createEdge(previous, target));
			if (!busNodes.readBoolean(edge.source())) {
				Edge firstSegment = path.firstEdge();
				copy.reverseEdge(firstSegment);
				edgeAcceptor.set(edge, firstSegment);
			} else if (!busNodes.readBoolean(edge.target())) {
				// The last segment already ends at the copied target end, so it needs no reversal.
				edgeAcceptor.set(edge, path.last());
			}

			edges.advance();
			if (flag == null) {
				return copy;
			}
		}

		return copy;
	}

	/**
	 * Private so the class cannot be instantiated.
	 */
	private BusRepresentations() {
	}

	static {
		// Both keys share the Object value type and differ only in their final name part.
		SOURCE_ID_KEY = new Key<Object>(Object.class, BusRepresentations.class, "BusRepresentations", "SourceIdDpKey");
		TARGET_ID_KEY = new Key<Object>(Object.class, BusRepresentations.class, "BusRepresentations", "TargetIdDpKey");
	}
}
