/*
 * Splits a graph into node partitions and marks each edge as crossing partitions or not, then runs
 * the chained next layouter and up to two routers over that marking. In layout, the
 * PartitionFinder must be set and fills a NodeMap with partition numbers. Edges whose endpoints
 * lie in different partitions get true in an EdgeMap. The next layouter runs between
 * removeEdgeList and flushPending on a group built from those flags. The optional EdgeRouter and
 * then the optional Router receive both maps, and both maps are disposed at the end. The nested
 * classes are the stock implementations: a range-based partition finder, a direct edge router, a
 * table-driven router and a cost router that adds temporary border nodes around the drawing.
 */
package app.layout;

import app.bus.routing.ChannelEdgeRouter;
import app.bus.routing.ConnectorRouter;
import app.bus.routing.OrthogonalRouterLayouter;
import app.layout.routing.RenderNode;
import app.bus.routing.RouteStrategy;
import app.bus.routing.RoutingScope;
import A.A.A.C.L.penalty.Settings;
import app.graph2.Bounds;
import app.graph2.Connectivity;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.graph2.Scoring;
import app.util.Marker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Partitioner extends ChainLink {  
	public static interface PartitionFinder {
		/**
		 * These interface factories delegate to Partitioner's static factories and return a
		 * RangePartitionFinder.
		 */
		public static PartitionFinder unboundedPartitionsOf() {
			
			return rangePartitionsOf(0, Integer.MAX_VALUE);
		}
		
		public static PartitionFinder minPartitionsOf(final int minPartitions) {
			return rangePartitionsOf(minPartitions, Integer.MAX_VALUE);
		}
		
		public static PartitionFinder rangePartitionsOf(final int minPartitions, final int maxPartitions) {
			return rangePartitions(minPartitions, maxPartitions);
		}
		
		/**
		 * Must store an int partition number per node; layout reads it back with readInt and
		 * compares sources and targets.
		 */
		void apply(@Nonnull final Graph graph, @Nonnull final NodeMap nodePartitions);
	}
	
	public static interface EdgeRouter {
		/**
		 * Receives the node partition numbers and the per-edge boolean "crosses partitions" flags.
		 */
		void apply(@Nonnull final Graph graph, @Nonnull final Reader nodePartitions, @Nonnull final Reader edgePartitions);
		
		public static EdgeRouter newEdgeRouter() {
			return newEdgeRouterFor(null);
		}
		
		public static EdgeRouter newEdgeRouterFor(final NodeStyleKey route) {
			return createEdgeRouter(route);
		}
	}
	
	public static interface Router {
		void apply(@Nonnull final Graph graph, @Nonnull final Reader nodePartitions, @Nonnull final Reader edgePartitions);
		
		/**
		 * When true, the stock routers route only the edges flagged in edgePartitions.
		 */
		boolean isAffectedOnly();
		
		void setAffectedOnly(final boolean affectedOnly);
		
		public static Router defaultRouter() {
			return createCostRouter(null);
		}
		
		public static Router createCostRouter(final ChannelEdgeRouter solver) {
			return Partitioner.createCostRouter(solver);
		}
		
		public static Router defaultTableRouter() {
			return createTableRouter(null);
		}
		
		public static Router createTableRouter(final Settings table) {
			return Partitioner.createTableRouter(table);
		}
	}
	
	@Deprecated
	@Marker
	public static class DirectEdgeRouter implements EdgeRouter {
		NodeStyleKey route;
		
		public DirectEdgeRouter(final NodeStyleKey style) {
			NodeStyleKey route_1 = null;
			// A null style is replaced by a new NodeStyleKey set to DIRECT mode.
			if(style == null) {
				route_1 = new NodeStyleKey((Layouter) null);
				route_1.setMode(NodeStyleMode.DIRECT);
			} else {
				route_1 = style;
			}
			
			route = route_1;
		}
		
		@Override
		public void apply(@Nonnull final Graph graph, @Nonnull final Reader nodePartitions, @Nonnull final Reader edgePartitions) {
			// Same pattern as Partitioner.layout: the edges selected by the partition flags go to
			// removeEdgeList before route.layout, and flushPending runs after it.
			final NodeGroup group = new NodeGroup(graph);
			final ElementSet edges = new ElementSet(graph.edgeIterator(), edgePartitions);
			group.removeEdgeList(edges);
			route.layout(graph);
			group.flushPending();
		}

		/**
		 * @return the route
		 */
		public NodeStyleKey getRoute() {
			return route;
		}

		/**
		 * @param route the route to set
		 */
		public void setRoute(final NodeStyleKey route) {
			this.route = route;
		}

	}
	
	@Deprecated
	@Marker
	public static class RangePartitionFinder implements PartitionFinder {
		int minCount;
		int maxCount;
		
		public RangePartitionFinder(final int minCount, final int maxCount) {
			super();
			this.maxCount = Integer.MAX_VALUE;
			this.minCount = minCount;
			this.maxCount = maxCount;
		}
		
		@Override
		public void apply(@Nonnull final Graph graph, @Nonnull final NodeMap nodePartitions) {
			// Counts the graph's connected pieces; only their number is used.
			final NodeList2[] partitions = Connectivity.partition(graph);
			final int partitionCount = partitions.length;
			int maxCount_1 = maxCount;
			if(partitionCount > 1) {
				// Each extra piece raises the upper bound. For example, maxCount 5 with 3 pieces
				// gives 7. With maxCount at Integer.MAX_VALUE the sum overflows to a negative
				// value, and the original maxCount is kept.
				maxCount_1 = maxCount + (partitionCount - 1);
				if(maxCount_1 <= 0) {
					maxCount_1 = maxCount;
				}
			}
			// The lower bound is capped at the node count, so a minimum of 10 on a 4-node graph
			// becomes 4.
			Scoring.assign(graph, nodePartitions, false, Math.min(minCount, graph.getNodeCount()), maxCount_1, null);
		}

		/**
		 * @return the maxCount
		 */
		public int getMaxCount() {
			return maxCount;
		}

		/**
		 * @param maxCount the maxCount to set
		 */
		public void setMaxCount(final int maxCount) {
			// Both setters reject negative counts with IllegalArgumentException.
			if(maxCount < 0) {
				throw new IllegalArgumentException("Negative maximum partition count: " + maxCount);
			}
			this.maxCount = maxCount;
		}

		/**
		 * @return the minCount
		 */
		public int getMinCount() {
			return minCount;
		}

		/**
		 * @param minCount the minCount to set
		 */
		public void setMinCount(final int minCount) {
			if(minCount < 0) {
				throw new IllegalArgumentException("Negative minimum partition count: " + minCount);
			}
			this.minCount = minCount;
		}
	}
	
	@Deprecated
	@Marker
	public static class TableRouter implements Router {
		Settings table;
		private boolean affectedOnly;
		
		public TableRouter(final Settings table) {
			super();
			
			// A null table is replaced by a new Settings built with a null layouter.
			this.table = table != null ? table : new Settings((Layouter) null);
		}
		
		public Object getValue() {
			return table.getNodeDataKey();
		}
		
		public void setValue(final Object value) {
			table.setNodeDataKey(value);
		}
		
		@Override
		public boolean isAffectedOnly() {
			return affectedOnly;
		}
		
		@Override
		public void setAffectedOnly(final boolean affectedOnly) {
			this.affectedOnly = affectedOnly;
		}
		
		@Override
		public void apply(@Nonnull final Graph graph, @Nonnull final Reader nodePartitions, @Nonnull final Reader edgePartitions) {
			final Settings router = table;
			final Object key = getValue();
			// Whatever provider is already registered under the key is saved before it is
			// overwritten, so it can be restored afterward.
			final Reader caches = graph.getDataProvider(key);
			if(affectedOnly) {
				// Registers the edge flags under the table's key and limits routing to affected
				// edges.
				graph.addDataProvider(key, edgePartitions);
				router.setNodeDataKey(key);
				router.setRoutingScope(RoutingScope.ROUTE_AFFECTED_EDGES);
			} else {
				router.setRoutingScope(RoutingScope.ROUTE_ALL_EDGES);
			}
			
			router.layout(graph);
			
			if(affectedOnly) {
				// The temporary provider is removed and, if one existed before, the saved one is
				// put back.
				graph.removeDataProvider(key);
				if(caches != null) {
					graph.addDataProvider(key, caches);
				}
			}
		}

		/**
		 * @return the table
		 */
		public Settings getTable() {
			return table;
		}

		/**
		 * @param table the table to set
		 */
		public void setTable(final Settings table) {
			this.table = table;
		}
	}
	
	@Deprecated
	@Marker
	public static class CostRouter implements Router {
		private static final boolean fallbackEnabled = false;
		private static final boolean cacheEnabled = true;
		private static final boolean strictMode = false;
		/**
		 * Holds the SHORTPATH strategy's value narrowed to a byte; the constructor turns it back
		 * into a RouteStrategy.
		 */
		private static final byte metricType = (byte)RouteStrategy.SHORTPATH.getValue();
		
		private ChannelEdgeRouter solver;
		private Object defaultValue;
		private boolean affectedOnly;
		private double threshold;
		
		public CostRouter(final ChannelEdgeRouter solver) {
			super();
			
			ChannelEdgeRouter solver_1 = null;
			// A null solver is replaced by a ChannelEdgeRouter whose first router is an
			// AllowRigDefaultsRouter using the SHORTPATH strategy with ratio 0.75.
			if(solver == null) {
				final ChannelEdgeRouter.AllowRigDefaultsRouter fallback = new ChannelEdgeRouter.AllowRigDefaultsRouter();
				((OrthogonalRouterLayouter)fallback).setRouteStrategy(RouteStrategy.fromValue(metricType));
				fallback.setRatio(0.75);
				solver_1 = new ChannelEdgeRouter();
				solver_1.setFirstRouter(fallback);
			} else {
				solver_1 = solver;
			}
			this.solver = solver_1;
			
			defaultValue = FilterMode.affectedEdgesKey;
			affectedOnly = false;
			// A threshold of -1 makes both margins in layoutLabels negative for any non-empty
			// bounds, so no border nodes are added.
			threshold = -1;
		}
		
		@Override
		public boolean isAffectedOnly() {
			return affectedOnly;
		}
		
		@Override
		public void setAffectedOnly(final boolean affectedOnly) {
			this.affectedOnly = affectedOnly;
		}
		
		public Object getDefaultValue() {
			return defaultValue;
		}
		
		public void setDefaultValue(final Object defaultValue) {
			this.defaultValue = defaultValue;
		}
		
		public ChannelEdgeRouter getSolver() {
			return solver;
		}
		
		public void setSolver(final ChannelEdgeRouter solver) {
			this.solver = solver;
		}
		
		public double getThreshold() {
			return threshold;
		}
		
		public void setThreshold(final double threshold) {
			this.threshold = threshold;
		}
		
		@Override
		public void apply(@Nonnull final Graph graph, @Nonnull final Reader nodePartitions, @Nonnull final Reader edgePartitions) {
			if(affectedOnly) {
				// Affected-only routing marks the edges to route; otherwise all edges are routed
				// with port constraints filled in first.
				routeWithDefault(graph, edgePartitions);
			} else {
				routeWithLabels(graph, edgePartitions);
			}
		}
		
		private void routeWithDefault(final Graph graph, final Reader edgePartitions) {
			// The edge flags are registered under defaultValue, and each sub-router that can take
			// a key is pointed at that key.
			graph.addDataProvider(defaultValue, edgePartitions);
			
			final Layouter router = solver.getFirstRouter();
			if(router instanceof ChannelEdgeRouter.AllowRigDefaultsRouter) {
				((ChannelEdgeRouter.AllowRigDefaultsRouter)router).setSelectionKey(defaultValue);
			} else if(router instanceof ConnectorRouter) {
				((ConnectorRouter)router).setDataProviderKey(defaultValue);
			}
			
			final Layouter secondRouter = solver.getSecondRouter();
			if(secondRouter instanceof RenderNode) {
				((RenderNode)secondRouter).setDataProviderKey(defaultValue);
			}
			
			layoutLabels(graph);
			
			// The provider is removed after layout; this method does not re-register any earlier
			// provider under defaultValue.
			graph.removeDataProvider(defaultValue);
		}
		
		private void routeWithLabels(final Graph graph, final Reader edgePartitions) {
			final Object targetKey = Keys.TARGET_PORT_CONSTRAINT_KEY;
			final Reader targetLabels = graph.getDataProvider(targetKey);
			
			final Object key = Keys.SOURCE_PORT_CONSTRAINT_KEY;
			final Reader sourceLabels = graph.getDataProvider(key);
			
			final EdgeMap sourceLabelPositions = graph.createEdgeMap();
			final EdgeMap targetLabelPositions = graph.createEdgeMap();
			
			final EdgeLabelPlacer placer = new EdgeLabelPlacer();
			final EdgeIterator edges = graph.edgeIterator();
			while(edges.hasMore()) {
				final Edge edge = edges.currentEdge();
				// True means the edge crosses partitions.
				final boolean isInterPartition = edgePartitions.readBoolean(edge);
				
				// An existing source constraint is copied. If there is none, only edges within one
				// partition get a computed side, and crossing edges are left unset.
				Object labelBounds = sourceLabels != null ? sourceLabels.read(edge) : null;
				if(labelBounds != null) {
					sourceLabelPositions.set(edge, labelBounds);
				} else if(!isInterPartition) {
					sourceLabelPositions.set(edge, placer.resolveLabelSide(graph, edge, true, false));
				}
				
				labelBounds = targetLabels != null ? targetLabels.read(edge) : null;
				if(labelBounds != null) {
					targetLabelPositions.set(edge, labelBounds);
				} else if(!isInterPartition) {
					targetLabelPositions.set(edge, placer.resolveLabelSide(graph, edge, false, false));
				}
				
				edges.advance();
			}
			
			// The temporary maps replace the original providers during layout. They are removed
			// and disposed afterward, and the originals, if any, are re-registered.
			graph.addDataProvider(key, sourceLabelPositions);
			graph.addDataProvider(targetKey, targetLabelPositions);
			
			layoutLabels(graph);
			
			graph.removeDataProvider(targetKey);
			graph.removeDataProvider(key);
			
			graph.disposeEdgeMap(targetLabelPositions);
			graph.disposeEdgeMap(sourceLabelPositions);
			
			if(sourceLabels != null) {
				graph.addDataProvider(key, sourceLabels);
			}
			if(targetLabels != null) {
				graph.addDataProvider(targetKey, targetLabels);
			}
		}
		
		private void layoutLabels(final Graph graph) {
			final Bounds bounds = graph.getBoundingBox();
			final double innerLabelMargin;
			final double outerLabelMargin;
			// A zero height is treated as ratio 1, which avoids dividing by zero.
			final double boundsRatio = bounds.height != 0 ? bounds.width / bounds.height : 1;
			
			// The margins are chosen so the enlarged box keeps the drawing's aspect ratio. For
			// example, width 200, height 100 and threshold 0.1 give ratio 2, inner margin 10 and
			// outer margin ((20+100)·2−200)/2 = 20, so the box becomes 240 by 120.
			if(boundsRatio > 1) {
				innerLabelMargin = bounds.height * threshold;
				outerLabelMargin = ((2 * innerLabelMargin + bounds.height) * boundsRatio - bounds.width) / 2;
			} else {
				outerLabelMargin = bounds.width * threshold;
				innerLabelMargin = ((2 * outerLabelMargin + bounds.width) / boundsRatio - bounds.height) / 2;
			}
			final double layoutMargin = 10;
			
			final Node2 upperLabelArea;
			final Node2 lowerLabelArea;
			// Two thin nodes, each 10 high, are placed one margin above and one margin below the
			// drawing. They span its width plus both outer margins and padding.
			if(innerLabelMargin >= 0) {
				final double constraintIfUnlimitedWidth = Math.max(outerLabelMargin, 0);
				
				upperLabelArea = graph.createNode();
				graph.setSize(upperLabelArea, bounds.width + 2 * constraintIfUnlimitedWidth + 2 * layoutMargin, layoutMargin);
				graph.setLocation(upperLabelArea, bounds.xPos - constraintIfUnlimitedWidth - layoutMargin, bounds.yPos - innerLabelMargin - layoutMargin);
				
				lowerLabelArea = graph.createNode();
				graph.setSize(lowerLabelArea, bounds.width + 2 * constraintIfUnlimitedWidth + 2 * layoutMargin, layoutMargin);
				graph.setLocation(lowerLabelArea, bounds.xPos - constraintIfUnlimitedWidth - layoutMargin, bounds.yPos + bounds.height + innerLabelMargin);
			} else {
				upperLabelArea = null;
				lowerLabelArea = null;
			}
			
			final Node2 leftLabelArea;
			final Node2 rightLabelArea;
			// Two thin nodes, each 10 wide, are placed one margin left and one margin right of the
			// drawing.
			if(outerLabelMargin >= 0) {
				final double constraintIfUnlimitedHeight = Math.max(innerLabelMargin, 0);
				
				leftLabelArea = graph.createNode();
				graph.setSize(leftLabelArea, layoutMargin, bounds.height + 2 * constraintIfUnlimitedHeight);
				graph.setLocation(leftLabelArea, bounds.xPos - outerLabelMargin - layoutMargin, bounds.yPos - constraintIfUnlimitedHeight);
				
				rightLabelArea = graph.createNode();
				graph.setSize(rightLabelArea, layoutMargin, bounds.height + 2 * constraintIfUnlimitedHeight);
				graph.setLocation(rightLabelArea, bounds.xPos + bounds.width + outerLabelMargin, bounds.yPos - constraintIfUnlimitedHeight);
			} else {
				leftLabelArea = null;
				rightLabelArea = null;
			}
			
			final Reader bundleKeys = graph.getDataProvider(GroupingDataKeys.NODE_ID_KEY);
			if(bundleKeys != null) {
				//Nodes without an id use themselves as their id
				graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
					@Override
					public Object read(final Object value) {
						final Object result = bundleKeys.read(value);
						return result != null ? result : value;
					}
				});
			}
			
			solver.layout(graph);
			
			if(bundleKeys != null) {
				graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, bundleKeys);
			}
			
			// The temporary border nodes are removed again, so the graph's node set is unchanged
			// after routing.
			if(rightLabelArea != null) {
				graph.removeNode(rightLabelArea);
			}
			if(leftLabelArea != null) {
				graph.removeNode(leftLabelArea);
			}
			if(lowerLabelArea != null) {
				graph.removeNode(lowerLabelArea);
			}
			if(upperLabelArea != null) {
				graph.removeNode(upperLabelArea);
			}
		}
	}
	
	PartitionFinder partitionFinder;
	EdgeRouter edgeRouter;
	Router router;
	
	public Partitioner() {
		super(null);
	}
	
	@Override
	public void layout(@Nonnull final Graph graph) {

		final PartitionFinder partitionFinder = this.partitionFinder;
		// Without a finder there are no partition numbers to compare, so layout refuses to run.
		if(partitionFinder == null) {
			throw new IllegalStateException("PartitionFinder must not be null");
		}
		
		final NodeMap nodePartitions = graph.createNodeMap();
		partitionFinder.apply(graph, nodePartitions);
		
		final EdgeMap edgePartitions = graph.createEdgeMap();
		final EdgeIterator edges = graph.edgeIterator();
		while(edges.hasMore()) {
			final Edge edge = edges.currentEdge();
			final Node2 source = edge.source();
			final Node2 target = edge.target();
			final int srcPartition = nodePartitions.readInt(source);
			final int dstPartition = nodePartitions.readInt(target);
			// For example, a source in partition 0 and a target in partition 2 give true; both
			// ends in partition 1 give false.
			final boolean interPartitionEdge = srcPartition != dstPartition;
			edgePartitions.set(edge, interPartitionEdge);
			
			edges.advance();
		}
		final Layouter next = getNext();
		if(next != null) {
			// Only runs when a next layouter is chained, and that layouter sees the graph between
			// removeEdgeList and flushPending.
			final NodeGroup firstEdgeGroup = new NodeGroup(graph);
			final ElementSet interPartitionEdges = new ElementSet(graph.edgeIterator(), edgePartitions);
			firstEdgeGroup.removeEdgeList(interPartitionEdges);
			next.layout(graph);
			firstEdgeGroup.flushPending();
		}
		
		final EdgeRouter edgeRouter = this.edgeRouter;
		// The EdgeRouter runs before the Router; either one may be null and is then skipped.
		if(edgeRouter != null) {
			edgeRouter.apply(graph, nodePartitions, edgePartitions);
		}
		final Router router = this.router;
		if(router != null) {
			router.apply(graph, nodePartitions, edgePartitions);
		}
		
		// Both maps are disposed here, so routers must not keep them after apply returns.
		graph.disposeEdgeMap(edgePartitions);
		graph.disposeNodeMap(nodePartitions);
	}

	@Nullable
	public PartitionFinder getPartitionFinder() {
		return partitionFinder;
	}

	public void setPartitionFinder(@Nullable final PartitionFinder partitionFinder) {
		this.partitionFinder = partitionFinder;
	}
	
	@Nullable
	public EdgeRouter getEdgeRouter() {
		return edgeRouter;
	}
	
	public void setEdgeRouter(@Nullable final EdgeRouter router) {
		this.edgeRouter = router;
	}

	@Nullable
	public Router getRouter() {
		return router;
	}

	public void setRouter(@Nullable final Router router) {
		this.router = router;
	}

	/**
	 * Package-level factories shared by the interfaces' static methods; a null argument selects
	 * each class's built-in default.
	 */
	@Nonnull
	static final Router defaultRouter() {
		return createCostRouter(null);
	}
	
	@Nonnull
	static final Router createCostRouter(@Nullable final ChannelEdgeRouter solver) {
		return new CostRouter(solver);
	}
	
	@Nonnull
	static final Router defaultTableRouter() {
		return createTableRouter(null);
	}
	
	@Nonnull
	static final Router createTableRouter(@Nullable final Settings table) {
		return new TableRouter(table);
	}
	
	@Nonnull
	static final PartitionFinder minPartitions(final int minPartitions) {
		return rangePartitions(minPartitions, Integer.MAX_VALUE);
	}
	
	@Nonnull
	static final PartitionFinder unboundedPartitions() {
		return rangePartitions(0, Integer.MAX_VALUE);
	}
	
	@Nonnull
	static final PartitionFinder rangePartitions(final int minPartitions, final int maxPartitions) {
		return new RangePartitionFinder(minPartitions, maxPartitions);
	}

	@Nonnull
	static final EdgeRouter defaultEdgeRouter() {
		return createEdgeRouter(null);
	}
	
	@Nonnull
	static final EdgeRouter createEdgeRouter(@Nullable final NodeStyleKey route) {
		return new DirectEdgeRouter(route);
	}
}
