/*
 * Reroutes a chosen set of edges after propagate(graph) has run. layout picks edges by scope and
 * the two data-provider keys, and fills a Settings object with the distance, keys and scope. It
 * runs that object's routing state through an Engine, gathers slots for orthogonal edges into a
 * PathCache whose bundles are grouped by shared points, and hands the chosen edges to a Binder.
 * Edges that were not chosen go to NodeGroup.deleteEdge, and the group's pending changes are
 * flushed at the end. PolylineSimplifier runs unless a stop was requested.
 */
package A.A.A.C.L.penalty;

import app.bus.routing.RoutingScope;
import app.graph2.CachedState;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.NodeGroup;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.graph2.SlotNode;
import app.graph2.Sorting;
import app.layout.ChainLink;
import app.layout.CollisionIndex;
import app.layout.FilterMode;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Layouter;
import app.layout.PolylineSimplifier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RoutePlanner extends ChainLink {
	
	private static final double DOUBLE_COMPARISON_TOLERANCE = 1.0E-6D;
	
	/**
	 * Key of the per-edge boolean provider read in the ROUTE_AFFECTED_EDGES scope; it is also
	 * handed to Settings as the node data key.
	 */
	private Object startKey;
	/**
	 * Key of the per-node boolean provider read in the ROUTE_EDGES_AT_AFFECTED_NODES scope,
	 * checked on the source and the target; it is also handed to Settings as the edge data key.
	 */
	private Object endKey;
	/**
	 * Holds the RoutingScope code, which getScope turns back into the enum; only setScope writes
	 * it.
	 */
	private byte scope;
	private double distance;
	private double ratio;
	private double length;
	
	/**
	 * When set, this replaces the edge map built in layout as the active-edge map given to the
	 * Engine.
	 */
	private EdgeMap startFilter;
	/**
	 * When set, each edge gets its Engine port NodeState from this map; without it, layout applies
	 * the octilinear length and ratio to the descriptor.
	 */
	private EdgeMap endFilter;
	/**
	 * Both package-private fields go straight to the Binder in layout: restrictions as the last
	 * route argument and timeLimit as its deadline.
	 */
	HashMap restrictions;
	long timeLimit;
	
	public RoutePlanner() {
		this((Layouter)null);
	}
	
	public RoutePlanner(@Nullable Layouter layouter) {
		super(layouter);
		// Defaults are node-edge distance 10, ratio 0.5 (the largest setRatio accepts) and segment
		// length 50; the scope byte stays at code 0 until setScope is called.
		this.distance = 10.0D;
		this.ratio = 0.5D;
		this.length = 50.0D;
		this.timeLimit = Long.MAX_VALUE;
		this.startKey = FilterMode.affectedEdgesKey;
		this.endKey = FilterMode.affectedNodesKey;
	}
	
	/**
	 * Its ROUTE_AFFECTED_EDGES scope is only an initial value, since layout replaces it with
	 * getScope().
	 */
	private static Settings createSearch() {
		RoutePlanner.DefaultSearchContext search = new RoutePlanner.DefaultSearchContext();
		search.setRoutingScope(RoutingScope.ROUTE_AFFECTED_EDGES);
		return search;
	}
	
	@Nonnull
	public Object getEndKey() {
		return this.endKey;
	}
	
	public void setEndKey(@Nonnull Object key) {
		if (key == null) {
			throw new IllegalArgumentException("null");
		} else {
			this.endKey = key;
		}
	}
	
	@Nonnull
	public Object getStartKey() {
		return this.startKey;
	}
	
	public void setStartKey(@Nonnull Object key) {
		if (key == null) {
			throw new IllegalArgumentException("null");
		} else {
			this.startKey = key;
		}
	}
	
	@Nonnull
	public RoutingScope getScope() {
		return RoutingScope.fromCode(this.scope);
	}
	
	/**
	 * Only the three listed scopes are stored; any other value falls to the default branch and
	 * throws.
	 */
	public void setScope(@Nonnull RoutingScope routingScope) {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		switch(routingScope) {
			case ROUTE_ALL_EDGES:
			case ROUTE_AFFECTED_EDGES:
			case ROUTE_EDGES_AT_AFFECTED_NODES:
				this.scope = (byte)routingScope.getCode();
				if(buffers == null) {
					return;
				}
			default:
				throw new IllegalArgumentException("Not a valid scope: " + (byte)routingScope.getCode());
		}
	}
	
	public double getDistance() {
		return this.distance;
	}
	
	public void setDistance(double distance) {
		if (distance < 0.0D) {
			throw new IllegalArgumentException("The distance must not be less than 0!");
		} else {
			this.distance = distance;
		}
	}
	
	public double getRatio() {
		return this.ratio;
	}
	
	public void setRatio(double ratio) {
		// Accepts 0 to 0.5 inclusive: for example, 0.25 is stored, while 0.6 or -0.1 throws.
		if (!(ratio < 0.0D) && !(ratio > 0.5D)) {
			this.ratio = ratio;
		} else {
			throw new IllegalArgumentException("The ratio must be between 0 and 0.5!");
		}
	}
	
	public double getLength() {
		return this.length;
	}
	
	public void setLength(double length) {
		if (length < 0.0D) {
			throw new IllegalArgumentException("The length must not be less than 0!");
		} else {
			this.length = length;
		}
	}
	
	/**
	 * Package-private hooks; both filters are read only in layout and may stay null.
	 */
	void setStartFilter(EdgeMap filter) {
		this.startFilter = filter;
	}
	
	void setEndFilter(EdgeMap filter) {
		this.endFilter = filter;
	}
	
	@Override
	public void layout(@Nonnull Graph graph) {
		this.propagate(graph);
		// routedEdges collects the edges for the Binder, and edgeMap marks the same edges true so
		// they are kept after routing.
		ElementSet routedEdges = new ElementSet();
		SlotNode[] sharedBuffers = SearchStage.getSharedBuffers();
		EdgeMap edgeMap = graph.createEdgeMap();
		SlotNode[] buffers = sharedBuffers;
		NodeGroup group = new NodeGroup(graph);
		
		EdgeIterator edges;
		// Non-straight edges go to group.deleteEdge; each edge that passes acceptsEdge is recorded
		// in both routedEdges and edgeMap.
		for(edges = graph.edgeIterator(); edges.hasNext(); edges.next()) {
			Edge edge = edges.currentEdge();
			if (!Settings.isStraightEdge(edge, graph)) {
				group.deleteEdge(edge);
				if (buffers == null) {
					continue;
				}
			}
			
			if (this.acceptsEdge(edge, graph)) {
				routedEdges.add(edge);
				edgeMap.set(edge, true);
			}
			
			if(buffers != null) {
				break;
			}
		}
		
		// The scope set here overrides the default chosen in createSearch.
		Settings search = createSearch();
		search.setMinNodeEdgeDistance(this.getDistance());
		search.setNodeDataKey(this.getStartKey());
		search.setEdgeDataKey(this.getEndKey());
		search.setRoutingScope(this.getScope());
		CollisionIndex collisionIndex = new CollisionIndex(graph);
		SearchContext context = new SearchContext(graph, collisionIndex, search);
		// Without a start filter, the Engine works on exactly the edges accepted above.
		EdgeMap activeEdges = this.startFilter != null?this.startFilter:edgeMap;
		NodeState descriptor = search.getEdgeLayoutDescriptor();
		Engine engine = new Engine(graph, descriptor, activeEdges, false);
		setup: {
			// The filter values are cast, so the map must hold NodeState objects or null.
			if (this.endFilter != null) {
				edges = graph.edgeIterator();
				while (edges.hasNext()) {
					Edge edge = edges.currentEdge();
					engine.setPort(edge, (NodeState)this.endFilter.get(edge));
					edges.next();
					if (buffers != null) {
						break setup;
					}
				}
			}
			
			if (this.endFilter == null || buffers != null) {
				descriptor.setOctilinearSegmentLength(this.getLength());
				descriptor.setOctilinearSegmentRatio(this.getRatio());
			}
			
			// The engine must be the active context before runLayout; getRoutingState returns the
			// same cached state here and at finishLayout below.
			search.setActiveContext(engine);
			search.getRoutingState().runLayout(context);
		}
		
		// Slots and bundle groups for orthogonal edges are gathered before the Binder routes the
		// selected edges.
		PathCache routes = this.buildRoutes(graph, context);
		CachedState cachedState = CachedState.forGraph(graph);
		cachedState.isStopRequested();
		Binder router = new Binder();
		router.deadline = this.timeLimit;
		router.route(routedEdges, routes, context, this.restrictions);
		search.getRoutingState().finishLayout();
		
		// Edges not marked in edgeMap, meaning those rejected by acceptsEdge, go to
		// group.deleteEdge; the stop flag is read once the iterator is exhausted.
		edges = graph.edgeIterator();
		
		boolean result;
		while(true) {
			if (edges.hasNext()) {
				Edge edge = edges.currentEdge();
				result = edgeMap.readBoolean(edge);
				if(buffers != null) {
					break;
				}
				
				if (!result) {
					group.deleteEdge(edge);
				}
				
				edges.next();
				if(buffers == null) {
					continue;
				}
			}
			
			result = cachedState.isStopRequested();
			break;
		}
		
		// Simplification is skipped when a stop was requested during the run.
		if (!result) {
			(new PolylineSimplifier()).layout(graph);
		}

		// The engine, the temporary edge map and the collision index are released before the
		// NodeGroup flushes its pending edge changes.
		engine.finishLayout();
		graph.disposeEdgeMap(edgeMap);
		collisionIndex.dispose();
		group.flushPending();
	}
	
	/**
	 * Decides by scope. ROUTE_ALL_EDGES accepts every edge. ROUTE_AFFECTED_EDGES reads the edge's
	 * boolean under the start key. ROUTE_EDGES_AT_AFFECTED_NODES accepts the edge if either end
	 * node is marked under the end key. A missing data provider, or any other scope, gives false.
	 */
	private boolean acceptsEdge(Edge edge, app.graph2.Graph graph) {
		if ((byte)this.getScope().getCode() == (byte)RoutingScope.ROUTE_ALL_EDGES.getCode()) {
			return true;
		} else if ((byte)this.getScope().getCode() == (byte)RoutingScope.ROUTE_AFFECTED_EDGES.getCode()) {
			Reader reader = graph.getDataProvider(this.getStartKey());
			return reader != null && reader.readBoolean(edge);
		} else if ((byte)this.getScope().getCode() == (byte)RoutingScope.ROUTE_EDGES_AT_AFFECTED_NODES.getCode()) {
			Reader reader = graph.getDataProvider(this.getEndKey());
			return reader != null && (reader.readBoolean(edge.getSource()) || reader.readBoolean(edge.getTarget()));
		} else {
			return false;
		}
	}
	
	/**
	 * Registers a Slot for each orthogonal edge whose slot has at least one point, then links
	 * bundles across the cache through linkPaths.
	 */
	private PathCache buildRoutes(Graph graph, SearchContext context) {
		PathCache cache = new PathCache(context);
		SlotNode[] sharedBuffers = SearchStage.getSharedBuffers();
		EdgeIterator edges = graph.edgeIterator();
		
		SlotNode[] buffers;
		for(buffers = sharedBuffers; edges.hasNext(); edges.next()) {
			Edge edge = (Edge)edges.current();
			if (buffers != null) {
				return cache;
			}
			
			if (Settings.isOrthogonalEdge(edge, graph)) {
				Slot slot = new Slot(edge, context);
				if (slot.pointCount() > 0) {
					cache.register(edge, slot);
				}
			}
			
			if (buffers != null) {
				break;
			}
		}
		
		this.linkPaths(graph, cache);
		return cache;
	}
	
	// Groups bundles that share a point, then merges the groups of points that coincide within the tolerance.
	private void linkPaths(Graph graph, PathCache cache) {
		HashMap bundlesByPoint = new HashMap();
		SlotNode[] sharedBuffers = SearchStage.getSharedBuffers();
		EdgeIterator edges = graph.edgeIterator();
		
		SlotNode[] buffers;
		for(buffers = sharedBuffers; edges.hasNext(); edges.next()) {
			// getOrCreate may return null or an empty slot; such edges add nothing to the map.
			Slot slot = cache.getOrCreate(edges.currentEdge());
			if (slot != null && slot.pointCount() > 0) {
				Iterator points = slot.points().iterator();
				// The first point is skipped, so point i pairs with bundle i from index 1 on; a
				// slot with a single point contributes no bundle.
				points.next();
				
				for(int index = 1; index < slot.pointCount(); ++index) {
					if (buffers != null) {
						break;
					}
					
					if (!points.hasNext()) {
						break;
					}
					
					Point point = (Point)points.next();
					LaneBundle bundle = slot.getBundle(index);
					// The first bundle stored at a point is its owner; each later bundle at an
					// equal key joins the owner's group, which is created from the owner's bounds
					// on first sharing.
					if (bundlesByPoint.containsKey(point)) {
						LaneBundle owner = (LaneBundle)bundlesByPoint.get(point);
						EdgeGroup group = owner.getGroup();
						if (group == null) {
							ArrayList members = new ArrayList(5);
							members.add(owner);
							members.add(bundle);
							group = new EdgeGroup(owner.getBounds(), members);
							owner.setGroup(group);
							bundle.setGroup(group);
						} else {
							group.getSegments().add(bundle);
							bundle.setGroup(group);
						}
					} else {
						bundlesByPoint.put(point, bundle);
					}
				}
			}
			
			if (buffers != null) {
				break;
			}
		}
		
		// Sorting places points within 1e-6 of each other side by side, so one pass over
		// neighbours can merge them; group holds the current run's group and resets to null when a
		// run ends.
		ArrayList sortedPoints = new ArrayList(bundlesByPoint.keySet());
		Sorting.sortListWith(sortedPoints, new RoutePlanner.PointComparator());
		EdgeGroup group = null;
		Point previous = null;

		for(int index = 0; index < sortedPoints.size(); ++index) {
			Point point = (Point)sortedPoints.get(index);
			// Example: (10, 20) followed by (10, 20.0000004) differ by less than 1e-6 on both
			// axes, so their bundles end up in one group.
			if (previous != null && Math.abs(previous.getX() - point.getX()) < 1.0E-6D && Math.abs(previous.getY() - point.getY()) < 1.0E-6D) {
				if (group != null) {
					// A bundle that already belongs to a group brings every member of that group
					// into the run's group.
					LaneBundle bundle = (LaneBundle)bundlesByPoint.get(point);
					if (bundle.getGroup() != null) {
						Iterator members = bundle.getGroup().getSegments().iterator();

						while (members.hasNext()) {
							LaneBundle member = (LaneBundle) members.next();
							member.setGroup(group);
							group.getSegments().add(member);
							if (buffers != null) {
								break;
							}
						}
					} else {
						bundle.setGroup(group);
						group.getSegments().add(bundle);
					}
				} else {
					// A run starts with the previous and current bundles; it reuses the current
					// bundle's group if there is one, else builds a new group from the previous
					// bundle's bounds.
					LaneBundle first = (LaneBundle)bundlesByPoint.get(previous);
					LaneBundle second = (LaneBundle)bundlesByPoint.get(point);
					if (second.getGroup() != null) {
						group = second.getGroup();
						group.getSegments().add(first);
						first.setGroup(group);
					} else {
						group = new EdgeGroup(first.getBounds(), new ArrayList(5));
						group.getSegments().add(first);
						group.getSegments().add(second);
						first.setGroup(group);
						second.setGroup(group);
					}
				}
			} else {
				group = null;
			}
			
			previous = point;
			if(buffers != null) {
				break;
			}
		}
	}
	
	/**
	 * Orders points by x, then by y, treating coordinates within 1e-6 as equal.
	 */
	private final static class PointComparator implements Comparator<Object> {
		public PointComparator() {
			
		}
		
		@Override
		public final int compare(Object p1, Object p2) {
			Point first = (Point)p1;
			Point second = (Point)p2;
			if (first.getX() < second.getX() - 1.0E-6D) {
				return -1;
			} else if (first.getX() > second.getX() + 1.0E-6D) {
				return 1;
			} else if (first.getY() < second.getY() - 1.0E-6D) {
				return -1;
			} else if (first.getY() > second.getY() + 1.0E-6D) {
				return 1;
			} else {
				// Reached only when both coordinates match within 1e-6, so the sums differ by less
				// than 2e-6 and the int cast yields 0.
				double firstSum = first.getX() + first.getY();
				double secondSum = second.getX() + second.getY();
				return (int)(firstSum - secondSum);
			}
		}
	}
	
	/**
	 * Routing state whose area is the bounding box of all nodes and edges, united with every
	 * path's bounds and widened by computeSpacing on each side.
	 */
	private static class BoundsAggregator extends LineLayout {
		public BoundsAggregator(RouteListenerHub hub) {
			super(hub);
		}
		
		@Override
		Rect computeBounds(Graph graph, List<Object> paths) {
			Rectangle2 bounds = GraphUtils.collectBounds(graph, graph.nodes(), graph.edgeIterator(), false);
			SlotNode[] buffers = SearchStage.getSharedBuffers();
			
			Iterator pathIterator = paths.iterator();
			while (pathIterator.hasNext()) {
				Rect box = ((PathNode)pathIterator.next()).getBounds();
				Rectangle2.unionInto(bounds, new Rectangle2(box.getMinX(), box.getMinY(), box.getWidth(), box.getHeight()), bounds);
				if(buffers != null) {
					break;
				}
			}
			
			// Example: bounds (0, 0, 100, 50) with spacing 5 become (-5, -5, 110, 60).
			double spacing = this.computeSpacing();
			return new Rect(bounds.getX() - spacing, bounds.getY() - spacing, bounds.getWidth() + 2.0D * spacing, bounds.getHeight() + 2.0D * spacing);
		}
	}
	
	/**
	 * Settings whose routing state, once obtained, is kept and returned on every later call.
	 */
	private final static class DefaultSearchContext extends Settings {
		private LineLayout cachedRouter;
		
		public DefaultSearchContext() {
			super((Layouter)null);
		}
		
		@Override
		protected LineLayout createState(RouteListenerHub context) {
			// Listeners are added in this order: NodeBoxInitializer, then ObstacleRouter.
			LineLayout state = new BoundsAggregator(context);
			state.onAdded(new NodeBoxInitializer());
			state.onAdded(new ObstacleRouter());
			return state;
		}
		
		@Override
		public LineLayout getRoutingState() {
			// The inherited state is tried first, and only if it is null is a new state built over
			// a fresh SpatialIndex; either way it is cached, so runLayout and finishLayout in
			// layout act on the same instance.
			if (this.cachedRouter == null) {
				this.cachedRouter = super.getRoutingState();
			}
			
			if (this.cachedRouter == null) {
				this.cachedRouter = this.createState(new SpatialIndex());
			}
			
			return this.cachedRouter;
		}
	}
}
