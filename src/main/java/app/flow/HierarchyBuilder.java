/*
 * Builds a cluster hierarchy over the nodes of a binding graph and returns it as a tree of
 * ClusterNode objects. Callers configure node and edge selections, weights, lengths, attributes
 * and clustering limits through lazily created NodeSet and CapacityMap properties, then call build
 * or buildAsync. Both first run populate, which selects items into a BuildContext, turns the
 * properties into key-value lookups and rejects negative weights. buildTree then wraps the graph
 * in an Evaluator, attaches those lookups and node positions as data providers, and runs
 * NodeAggregation. It rebuilds the resulting per-node Label chain into ClusterNode parents and
 * children.
 */
package app.flow;

import app.properties.DefaultValue;
import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.binding.Bounds;
import app.graph2.Label;
import app.graph2.ClusterOption;
import app.graph2.DefaultReader;
import app.graph2.LayoutKind;
import app.graph2.NodeAggregation;
import app.graph2.NodeMap;
import app.graph2.Property;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.GroupingDataKeys;
import app.layout.Mercator;
import app.layout.NodeSet;
import app.geometry.Geometry;
import app.util.Cursor2;
import app.util.Errors;
import app.util.Holder;
import app.util.ListEnumerable;
import app.util.ListHolder;
import app.util.MapUtils;
import app.util.CollectionUtils;
import app.util.MathUtil;
import app.util.Promise;
import app.util.QueryIterable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HierarchyBuilder {
	
	// #region Properties
	
	private NodeSet<Node2> nodes;
	
	/**
	 * Creates an empty NodeSet on first access and caches it, so this never returns null; populate
	 * reads the field directly, so a set that was never touched is passed on as null.
	 */
	@Nonnull
	public final NodeSet<Node2> getNodes()
	{
		if (this.nodes != null)
			return this.nodes;
		
		return this.nodes = new NodeSet<Node2>();
	}
	
	/**
	 * Replaces the whole selection, discarding any matcher, predicate, iterable or item set on the
	 * previous instance.
	 */
	public final void setNodes(@Nonnull NodeSet<Node2> value)
	{
		this.nodes = value;
	}
	
	/**
	 * Each of these four helpers goes through getNodes, so calling any of them forces the set into
	 * existence and makes populate see a non-null selection.
	 */
	public final void filterNodes(@Nullable KeyValueAccess<Node2, Boolean> value)
	{
		this.getNodes().setMatcher(value);
	}
	
	public final void removeNodes(@Nullable Predicate<Node2> value)
	{
		this.getNodes().setPredicate(value);
	}
	
	public final void addAllNodes(@Nullable Iterable<Node2> value)
	{
		this.getNodes().setIterable(value);
	}
	
	public final void addNode(@Nullable Node2 value)
	{
		this.getNodes().setItem(value);
	}
	
	/**
	 * Selects which edges take part; like nodes, it stays null until a getter or helper is called.
	 */
	private NodeSet<Component2> edges;
	
	@Nonnull
	public final NodeSet<Component2> getEdges()
	{
		if (this.edges != null)
			return this.edges;
		
		return this.edges = new NodeSet<Component2>();
	}
	
	public final void setEdges(@Nonnull NodeSet<Component2> value)
	{
		this.edges = value;
	}
	
	public final void filterEdges(@Nullable KeyValueAccess<Component2, Boolean> value)
	{
		this.getEdges().setMatcher(value);
	}
	
	public final void removeEdges(@Nullable Predicate<Component2> value)
	{
		this.getEdges().setPredicate(value);
	}
	
	public final void addAllEdges(@Nullable Iterable<Component2> value)
	{
		this.getEdges().setIterable(value);
	}
	
	public final void addEdge(@Nullable Component2 value)
	{
		this.getEdges().setItem(value);
	}
	
	/**
	 * Feeds the NODE_FILTER provider, built through buildPredicateMap; buildTree attaches it only
	 * when the set reports criteria via hasCriteria.
	 */
	private NodeSet<Node2> leafNodes;
	
	@Nonnull
	public final NodeSet<Node2> getLeafNodes()
	{
		if (this.leafNodes != null)
			return this.leafNodes;
		
		return this.leafNodes = new NodeSet<Node2>();
	}
	
	public final void setLeafNodes(@Nonnull NodeSet<Node2> value)
	{
		this.leafNodes = value;
	}
	
	public final void filterLeafNodes(@Nullable KeyValueAccess<Node2, Boolean> value)
	{
		this.getLeafNodes().setMatcher(value);
	}
	
	public final void removeLeafNodes(@Nullable Predicate<Node2> value)
	{
		this.getLeafNodes().setPredicate(value);
	}
	
	public final void addAllLeafNodes(@Nullable Iterable<Node2> value)
	{
		this.getLeafNodes().setIterable(value);
	}
	
	public final void addLeafNode(@Nullable Node2 value)
	{
		this.getLeafNodes().setItem(value);
	}
	
	/**
	 * Per-node values of any type, passed to the clustering as NODE_ATTRIBUTE when the map has
	 * content.
	 */
	private CapacityMap<Node2, Object> nodeAttributes;
	
	@Nonnull
	public final CapacityMap<Node2, Object> getNodeAttributes()
	{
		if (this.nodeAttributes != null)
			return this.nodeAttributes;
		
		return this.nodeAttributes = new CapacityMap<Node2, Object>(Object.class);
	}
	
	public final void setNodeAttributes(@Nonnull CapacityMap<Node2, Object> value)
	{
		this.nodeAttributes = value;
	}
	
	public final void mapNodeAttributes(@Nullable Function<Node2, ? extends Object> value)
	{
		// The cast is unchecked; it only relabels the wildcard result type as Object so the
		// function fits the map.
		this.getNodeAttributes().setFunction((Function<Node2, Object>)value);
	}
	
	public final void filterNodeAttributes(@Nonnull KeyValueAccess<Node2, ? extends Object> value)
	{
		this.getNodeAttributes().setMapper((KeyValueAccess<Node2, Object>)value);
	}
	
	public final void addNodeAttribute(@Nullable Object value)
	{
		this.getNodeAttributes().setValue(value);
	}
	
	public final void putAllNodeAttributes(@Nullable Map<Node2, ? extends Object> value)
	{
		this.getNodeAttributes().setMap((Map<Node2, Object>)value);
	}
	
	/**
	 * Per-node weights; populate rejects any negative value, but only when this field has been
	 * created.
	 */
	private CapacityMap<Node2, Double> nodeWeights;
	
	@Nonnull
	public final CapacityMap<Node2, Double> getNodeWeights()
	{
		if (this.nodeWeights != null)
			return this.nodeWeights;
		
		return this.nodeWeights = new CapacityMap<Node2, Double>(Double.class);
	}
	
	public final void setNodeWeights(@Nonnull CapacityMap<Node2, Double> value)
	{
		this.nodeWeights = value;
	}
	
	public final void mapNodeWeights(@Nullable Function<Node2, Double> value)
	{
		this.getNodeWeights().setFunction(value);
	}
	
	public final void filterNodeWeights(@Nonnull KeyValueAccess<Node2, Double> value)
	{
		this.getNodeWeights().setMapper(value);
	}
	
	public final void addNodeWeight(double value)
	{
		this.getNodeWeights().setValue(value);
	}
	
	public final void putAllNodeWeights(@Nullable Map<Node2, Double> value)
	{
		this.getNodeWeights().setMap(value);
	}
	
	/**
	 * Per-edge weights, checked for negative values in populate in the same way as node weights.
	 */
	private CapacityMap<Component2, Double> edgeWeights;
	
	@Nonnull
	public final CapacityMap<Component2, Double> getEdgeWeights()
	{
		if (this.edgeWeights != null)
			return this.edgeWeights;
		
		return this.edgeWeights = new CapacityMap<Component2, Double>(Double.class);
	}
	
	public final void setEdgeWeights(@Nonnull CapacityMap<Component2, Double> value)
	{
		this.edgeWeights = value;
	}
	
	public final void mapEdgeWeights(@Nullable Function<Component2, Double> value)
	{
		this.getEdgeWeights().setFunction(value);
	}
	
	public final void filterEdgeWeights(@Nonnull KeyValueAccess<Component2, Double> value)
	{
		this.getEdgeWeights().setMapper(value);
	}
	
	public final void addEdgeWeight(double value)
	{
		this.getEdgeWeights().setValue(value);
	}
	
	public final void putAllEdgeWeights(@Nullable Map<Component2, Double> value)
	{
		this.getEdgeWeights().setMap(value);
	}
	
	/**
	 * Per-edge lengths; unlike the two weight maps, populate does not check their sign.
	 */
	private CapacityMap<Component2, Double> edgeLengths;
	
	@Nonnull
	public final CapacityMap<Component2, Double> getEdgeLengths()
	{
		if (this.edgeLengths != null)
			return this.edgeLengths;
		
		return this.edgeLengths = new CapacityMap<Component2, Double>(Double.class);
	}
	
	public final void setEdgeLengths(@Nonnull CapacityMap<Component2, Double> value)
	{
		this.edgeLengths = value;
	}
	
	public final void mapEdgeLengths(@Nullable Function<Component2, Double> value)
	{
		this.getEdgeLengths().setFunction(value);
	}
	
	public final void filterEdgeLengths(@Nonnull KeyValueAccess<Component2, Double> value)
	{
		this.getEdgeLengths().setMapper(value);
	}
	
	public final void addEdgeLength(double value)
	{
		this.getEdgeLengths().setValue(value);
	}
	
	public final void putAllEdgeLengths(@Nullable Map<Component2, Double> value)
	{
		this.getEdgeLengths().setMap(value);
	}
	
	/**
	 * Chooses between structural and geometric clustering; buildTree maps it one-to-one onto
	 * LayoutKind.
	 */
	private TreeMode mode = TreeMode.STRUCTURAL;
	
	@DefaultValue(stringValue="Structural", classValue=TreeMode.class)
	@Nonnull
	public final TreeMode getMode()
	{
		return this.mode;
	}
	
	@DefaultValue(stringValue="Structural", classValue=TreeMode.class)
	public final void setMode(@Nonnull TreeMode value)
	{
		this.mode = value;
	}
	
	/**
	 * The field starts false, but the constructor sets it to true, so a new builder includes
	 * leaves.
	 */
	private boolean includeLeaves;
	
	@DefaultValue(booleanValue=false, type=DefaultValue.AttributeType.BOOLEAN_TYPE)
	public final boolean isIncludeLeaves()
	{
		return this.includeLeaves;
	}
	
	@DefaultValue(booleanValue=false, type=DefaultValue.AttributeType.BOOLEAN_TYPE)
	public final void setIncludeLeaves(boolean value)
	{
		this.includeLeaves = value;
	}
	
	private SeparationMode separation = SeparationMode.IGNORE;
	
	@DefaultValue(stringValue="Ignore", classValue=SeparationMode.class)
	@Nonnull
	public final SeparationMode getSeparation()
	{
		return this.separation;
	}
	
	@DefaultValue(stringValue="Ignore", classValue=SeparationMode.class)
	public final void setSeparation(@Nonnull SeparationMode value)
	{
		this.separation = value;
	}
	
	/**
	 * Lower bound passed to NodeAggregation; the setter rejects values below 1.
	 */
	private int minClusterSize = 5;
	
	@DefaultValue(intValue=5, type=DefaultValue.AttributeType.INT_TYPE)
	public final int getMinClusterSize()
	{
		return this.minClusterSize;
	}
	
	@DefaultValue(intValue=5, type=DefaultValue.AttributeType.INT_TYPE)
	public final void setMinClusterSize(int value)
	{
		// Only the lower bound is checked here; the value is not compared with the maximum cluster
		// size.
		if(value < 1) throw Errors.invalidArgument("Minimum cluster size must be greater or equal to 1.", "value");
		
		this.minClusterSize = value;
	}
	
	private int maxClusterSize = 10;
	
	@DefaultValue(intValue=10, type=DefaultValue.AttributeType.INT_TYPE)
	public final int getMaxClusterSize()
	{
		return this.maxClusterSize;
	}
	
	@DefaultValue(intValue=10, type=DefaultValue.AttributeType.INT_TYPE)
	public final void setMaxClusterSize(int value)
	{
		// A maximum below 2 is rejected, so 1 throws and 2 is accepted.
		if(value < 2) throw Errors.invalidArgument("Maximum cluster size must be greater or equal to 2.", "value");
		
		this.maxClusterSize = value;
	}
	
	/**
	 * Zero means no time limit: buildTree turns it into Long.MAX_VALUE milliseconds.
	 */
	private Duration timeout = Duration.ZERO;
	
	@DefaultValue(stringValue="Zero", classValue=Duration.class)
	@Nonnull
	public final Duration getTimeout()
	{
		return this.timeout;
	}
	
	@DefaultValue(stringValue="Zero", classValue=Duration.class)
	public final void setTimeout(@Nonnull Duration value)
	{
		// Rejects negative durations only; zero and any positive duration are stored as given.
		if(MathUtil.isLessThan(value, Duration.ZERO)) throw Errors.invalidArgument("Duration must not be negative.", "value");
		
		this.timeout = value;
	}
	
	/**
	 * The field starts false; the constructor sets it to true before any build.
	 */
	private boolean ordered;
	
	@DefaultValue(booleanValue=true, type=DefaultValue.AttributeType.BOOLEAN_TYPE)
	public final boolean isOrdered()
	{
		return this.ordered;
	}
	
	@DefaultValue(booleanValue=true, type=DefaultValue.AttributeType.BOOLEAN_TYPE)
	public final void setOrdered(boolean value)
	{
		this.ordered = value;
	}
	
	// #endregion
	
	// #region Constructor / Methods
	
	public HierarchyBuilder()
	{
		// Going through the setters applies their range checks to the starting values as well.
		this.setMode(TreeMode.STRUCTURAL);
		this.setIncludeLeaves(true);
		this.setSeparation(SeparationMode.IGNORE);
		this.setMinClusterSize(5);
		this.setMaxClusterSize(10);
		this.setTimeout(java.time.Duration.ZERO);
		this.setOrdered(true);
	}
	
	@Nonnull
	public final TreeResult build(@Nonnull Graph graph)
	{
		// Each call uses a fresh context, so one builder can be reused across graphs; selection
		// and validation errors surface before any clustering starts.
		BuildContext context = new BuildContext();
		
		populate(graph, context);
		
		return buildTree(graph, context);
	}
	
	@Nonnull
	public final CompletionStage<TreeResult> buildAsync(@Nonnull Graph graph)
	{
		// populate runs on the calling thread, so selection and negative-weight errors are thrown
		// here rather than through the returned stage.
		BuildContext context = new BuildContext();
		
		populate(graph, context);
		
	    // Only the clustering runs inside the supplier; it captures the graph and the already
	    // populated context.
	    return Promise.supply(new Supplier<TreeResult>() {
			@Override
			public TreeResult get() {
				return buildTree(graph, context);
			}
	    });
	}
	
	// #endregion
	
	// #region Implementation
	
	private void populate(app.binding.Graph graph, HierarchyBuilder.BuildContext context)
	{
		// Fills the context's vertices, edges and filter flags from the graph and the two
		// selections; both may be null when never configured.
		context.select(graph, this.nodes, this.edges);
		
		// Each lookup is built over the selected items, so later reads happen only for vertices
		// and edges that passed selection.
		context.nodeWeightFn       = QueryMaps.buildValueMap(Double.class, this.nodeWeights, context.vertices);
		context.edgeWeightFn       = QueryMaps.buildValueMap(Double.class, this.edgeWeights, context.edges);
		context.nodeAttrFn         = QueryMaps.buildValueMap(Object.class, this.nodeAttributes, context.vertices);
		context.nodeFilterFn       = QueryMaps.buildPredicateMap(this.leafNodes, context.vertices);
		context.edgeLengthFn       = QueryMaps.buildValueMap(Double.class, this.edgeLengths, context.edges);

		// Tested on the field, not the getter, so an edge-weight map that was never created skips
		// validation.
		boolean edgeWeights = this.edgeWeights != null;
		if(edgeWeights)
		{
			for(Iterator<Component2> ie = context.edges.iterator(); ie.hasNext();)
			{
				Component2 item = ie.next();
				
				// For example, an edge mapped to -0.5 makes the check below throw "Edge weights
				// must be non-negative." and abort the build before clustering.
				double w = context.edgeWeightFn.get(item);
				try {
				if(w < 0) throw new IllegalStateException("Edge weights must be non-negative.");
				} catch(IllegalStateException ex) { throw rethrow(ex); }
			}
		}
		
		// Same rule for nodes: every selected vertex is read once, and the first negative weight
		// stops the build.
		boolean nodeWeights = this.nodeWeights != null;
		if(nodeWeights)
		{
			for(Iterator<Node2> iv = context.vertices.iterator(); iv.hasNext();)
			{
				Node2 item = iv.next();
				
				double w = context.nodeWeightFn.get(item);
				try {
				if(w < 0) throw new IllegalStateException("Node weights must be non-negative.");
				} catch(IllegalStateException ex) { throw rethrow(ex); }
			}
		}		
	}
	
	private TreeResult buildTree(app.binding.Graph workGraph, HierarchyBuilder.BuildContext context)
	{
		try
		{
			Iterable<Node2> selectedNodes;
			try {
			// Passing null instead of the vertex list appears to let the Evaluator take all nodes
			// when no vertex filter was set; edges at the next line follow the same rule.
			selectedNodes = context.hasVertexFilter ? context.vertices : null;
			} catch(RuntimeException ex) { throw rethrow(ex); }
			// The Evaluator owns the clustering graph and converts between binding nodes and graph
			// nodes in both directions.
			Evaluator builder = new Evaluator( workGraph, selectedNodes, context.hasEdgeFilter ? context.edges : null);
			app.graph2.Graph graph = builder.getGraph();
			
			// Grouping providers go on the clustering graph before the weight and position data
			// are added.
			registerListeners(workGraph, builder);

			
			// Configure the clustering algorithm.
			NodeAggregation outline = new NodeAggregation();
			long timeout;
			try {
			// A timeout of 2 seconds becomes 2000 ms; a timeout of zero becomes Long.MAX_VALUE.
			timeout = Duration.ZERO.equals(this.getTimeout()) ? Long.MAX_VALUE : this.getTimeout().toMillis();
			
			outline.setTimeout(timeout);
			outline.setMaxClusterSize(this.getMaxClusterSize());
			outline.setMinClusterSize(this.getMinClusterSize());
			outline.setIncludeLeaves(this.isIncludeLeaves());
			outline.setOrdered(this.isOrdered());
			
			// Each TreeMode and SeparationMode constant has a matching constant on the clustering
			// side, so the two switches copy the choice across unchanged.
			switch (this.getMode())
			{
				case STRUCTURAL:
					outline.setMode(LayoutKind.STRUCTURAL);
					break;
			
				case GEOMETRIC:
					outline.setMode(LayoutKind.GEOMETRIC);
					break;
			}
			
			switch (this.getSeparation())
			{
				case IGNORE:
					outline.setSeparation(ClusterOption.IGNORE);
					break;

				case SEPARATE_AT_ROOT:
					outline.setSeparation(ClusterOption.SEPARATE_AT_ROOT);
					break;

				case SEPARATE_AT_LEAVES:
					outline.setSeparation(ClusterOption.SEPARATE_AT_LEAVES);
					break;
			}
			
			// Add data to the clustering graph.
			
			if (context.nodeWeightFn != null)
			{
				// A lookup may exist while its map is empty; the provider is registered only when
				// the map actually holds content.
				boolean nodeWeights = this.nodeWeights.hasContent();
				if(nodeWeights)
					graph.addDataProvider(Property.NODE_WEIGHT, builder.createReader(Node2.class, context.nodeWeightFn));
			}
			
			if (context.edgeWeightFn != null)
			{
				boolean edgeWeights = this.edgeWeights.hasContent();
				if(edgeWeights)
					graph.addDataProvider(Property.EDGE_WEIGHT, builder.createReader(Component2.class, context.edgeWeightFn));
			}
			
			if (context.edgeLengthFn != null)
			{
				boolean edgeLengths = this.edgeLengths.hasContent();
				if(edgeLengths)
					graph.addDataProvider(Property.EDGE_LENGTH, builder.createReader(Component2.class, context.edgeLengthFn));
			}
			
			if (context.nodeAttrFn != null)
			{
				boolean anObject = this.nodeAttributes.hasContent();
				if(anObject)
					graph.addDataProvider(Property.NODE_ATTRIBUTE, builder.createReader(Node2.class, context.nodeAttrFn));
			}
			
			if (context.nodeFilterFn != null)
			{
				// Leaf filtering uses hasCriteria rather than hasContent, because a NodeSet holds
				// criteria, not values.
				boolean nodeFilters = this.leafNodes.hasCriteria();
				if(nodeFilters)
					graph.addDataProvider(Property.NODE_FILTER, builder.createReader(Node2.class, context.nodeFilterFn));
			}
			} catch(RuntimeException ex) { throw rethrow(ex); }
			
			// Record the current positions of editable nodes.
			NodeMap positions = graph.createNodeMap();
			// Only vertices still contained in the working graph get a position; the stored point
			// is the centre of the node's rectangle, converted through Mercator.toPoint.
			for (Iterator<Node2> ie = context.vertices.iterator(); ie.hasNext();)
			{
				Node2 node = ie.next();
				
				if(workGraph.containsItem((EditableItem)node))
					positions.set(builder.toGraphNode(node), Mercator.toPoint(Geometry.center(Geometry.toRect(node.getPointView()))));
			}
			
			// Positions are registered last, after the optional providers, just before the
			// clustering runs.
			graph.addDataProvider(Property.POSITIONS, positions);
			
			// NodeAggregation writes one Label per graph node into this map; labels link to their
			// parents, forming the cluster chain.
			NodeMap layers = graph.createNodeMap();
			// Run the clustering.
			outline.attach(graph, layers);
				
			// Rebuild the cluster tree so we can return a tree of nodes rather than the attribute map.
			HashMap<Label, ClusterNode> nodes = new HashMap<Label, HierarchyBuilder.ClusterNode>();
			// Maps each bound node to the ClusterNode of its label; it becomes the tree lookup in
			// the result.
			DefaultValueMap<Node2, ClusterNode> clusters = new DefaultValueMap<Node2, ClusterNode>(ClusterNode.class);
			// Iterates a snapshot array of the clustering graph's nodes, converting each back to
			// its binding node.
			for (java.util.Iterator<app.graph2.Node2> ie = java.util.Arrays.asList(graph.getNodeArray()).iterator(); ie.hasNext();)
			{
				app.graph2.Node2 n = ie.next();
				Node2 node = builder.toNode(n);
				
				// Build a tree of n's from the label holders.
				Label label = (Label)layers.read(n);
				// Nodes without a label get a null cluster and are left out of both the map and
				// the tree.
				ClusterNode cluster = nodeFor(nodes, label);
				try {
				if (cluster != null)
				{
					// If two graph nodes share a label, both map to the same cluster, and the
					// element is the one stored last.
					clusters.put2(node, cluster);
					cluster.setElement(node);
				}
				} catch(RuntimeException ex) { throw rethrow(ex); }
			}

			// Find root (the only ClusterNode with out a parent!).
			ClusterNode root = null;
			// The root is the single cluster whose parent is null; a second such cluster throws
			// "Multiple Roots".
			for (java.util.Iterator<ClusterNode> id = nodes.values().iterator(); id.hasNext();)
			{
				ClusterNode c = id.next();
				
				try {
				if (c.getParent() == null)
					if (root != null)
						throw new IllegalStateException("Multiple Roots");
					else
						root = c;
				} catch(RuntimeException ex) { throw rethrow(ex); }
			}

			try {
			// An empty graph, or one where no node got a label, leaves root null and ends here
			// with "No Root".
			if (root == null)
				throw new IllegalStateException("No Root");
			} catch(RuntimeException ex) { throw rethrow(ex); }

			// Now return the result nodes.
			TreeResult result = new TreeResult(new Binding<>(ClusterNode.class, clusters), root);
			
			return result;
		}
		catch (RuntimeException ex)
		{
			// Every runtime failure above, including the checks in this method, leaves as an
			// IllegalStateException that keeps the original message and cause.
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}
	
	// #region Label adapters.

	final static void registerListeners(final Graph graph, final Evaluator builder)
	{
		// Grouping providers are added only when the input graph has an enlargeable group;
		// otherwise the clustering graph gets no grouping keys.
		if(Bounds.wrap(graph).hasEnlargeableGroup()) {
		
			app.graph2.Graph glf = builder.getGraph();

			glf.addDataProvider(GroupingDataKeys.GROUP_KEY, new NodeFilter(graph, builder));
			glf.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new ValueMapper(graph, builder));
			glf.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new NodeMapper(builder));
		}
	}

	/**
	 * Returns the cluster for a label, creating it and, recursively, all missing ancestors on
	 * first use; a null label yields null.
	 */
	private static ClusterNode nodeFor(HashMap<Label, ClusterNode> nodes, Label label)
	{
		try {
		if (label == null)
			return null;
		} catch(IllegalStateException ex) { throw rethrow(ex); }

		ClusterNode result;
		
		Holder<ClusterNode> holder = new Holder<ClusterNode>();
		// Memoised by label, so every node that carries the same label shares one ClusterNode.
		if (!MapUtils.lookup(nodes, label, holder))
		{
			holder.value = new ClusterNode();
			ClusterNode parent;
			try {
			// The parent is resolved first. For label L3 under root L1, the first call creates C3,
			// recurses to create C1 with no parent, then C1.addChild(C3); a later label L4 under
			// L1 finds C1 already in the map.
			parent = nodeFor(nodes, label.getParent());
			holder.value.setParent(parent);
			
			if(parent != null)
				parent.addChild(holder.value);
			} catch(IllegalStateException ex) { throw rethrow(ex); }

			// Record other useful info.
			holder.value.setCount(label.getCount());
			// Height takes the label's sum and weight its maximum, while count is copied directly.
			holder.value.setHeight(label.getSum());
			holder.value.setWeight(label.getMax());
				
			// The entry is stored after the recursion, so ancestors always enter the map before
			// their descendants.
			nodes.put(label, holder.value);
		}
		result = holder.value;
		
		return result;
	}

	/**
	 * Returns the same exception unchanged, so "throw rethrow(ex)" simply rethrows it.
	 */
	private static RuntimeException rethrow(RuntimeException ex)
	{
		return ex;
	}
	
	/**
	 * One cluster in the result tree, linked to its parent and children and optionally bound to
	 * one input node; package-private setters keep it read-only for callers outside this package.
	 */
	public static class ClusterNode
	{
		// #region Members
		
		private List<ClusterNode> children;
		
		private ClusterNode parent;

		@Nullable
		public final ClusterNode getParent()
		{
			return this.parent;
		}
		
		final void setParent(@Nullable ClusterNode value)
		{
			this.parent = value;
		}
		
		private int count;

		public final int getCount()
		{
			return this.count;
		}
		
		final void setCount(int value)
		{
			this.count = value;
		}
		
		private double height;

		public final double getHeight()
		{
			return this.height;
		}
		
		final void setHeight(double value)
		{
			this.height = value;
		}
		
		private double weight;

		public final double getWeight()
		{
			return this.weight;
		}
		
		final void setWeight(double value)
		{
			this.weight = value;
		}
		
		private Node2 element;
		
		@Nullable
		public final Node2 getElement()
		{
			return this.element;
		}
		
		final void setElement(@Nullable Node2 value)
		{
			this.element = value;
		}
		
		private ListEnumerable<ClusterNode> childSet;
		
		@Nonnull
		public final ListEnumerable<ClusterNode> getChildSet()
		{
			return this.childSet;
		}
		
		private void setChildSet(@Nonnull ListEnumerable<ClusterNode> value)
		{
			this.childSet = value;
		}
		
		// #endregion
		
		// #region Constructor / Methods
		
		ClusterNode()
		{
			// Starts with the shared empty list, so getChildSet is never null even for a leaf
			// cluster.
			this.setChildSet(ListHolder.EMPTY);
		}

		/**
		 * The backing list is allocated on the first child and wrapped once; later children go
		 * into the same list the wrapper sees.
		 */
		final void addChild(ClusterNode child)
		{
			if (this.children == null)
			{
				this.children = new ArrayList<ClusterNode> ();
				this.setChildSet(new ListHolder(this.children));
			}
			this.children.add(child);
		}

		/**
		 * Yields the elements of this cluster and all its descendants, skipping clusters that have
		 * no element.
		 */
		@Nonnull
		public final Iterable<Node2> elements()
		{
			return new NodeIterable(this);
		}
		
		// #endregion
		
		// #region Implementation
		
		private final static class NodeIterable implements QueryIterable<Node2>
		{
			// #region Members
			
			private final ClusterNode node;
			
			// #endregion
			
			// #region Constructor / Methods
			
			public NodeIterable(ClusterNode node) {
				this.node = node;
			}
			
			@Override
			public final Cursor2<Node2> iterator2() {
					 return new NodeIterator(this.node);
			}
			// #endregion
						
			// #region Nested Types
			
			
			private final static class NodeIterator implements Cursor2<Node2>, Iterator<Node2>
			{
				// #region Members
				
				private ClusterNode root;

				/**
				 * current holds the last element found; stack holds the clusters still to visit
				 * and is created on the first move.
				 */
				private Node2 current;
				private ArrayList<ClusterNode> stack;
				
				/**
				 * started records whether the next element has already been fetched; hasMore
				 * caches the result of that fetch.
				 */
				private boolean started;
				private boolean hasMore;

				// #endregion
				// #region Constructor / Methods
				
				public NodeIterator(ClusterNode node) {
					this.root = node;
				}
				
				@Override
				public final void dispose() {
					this.root = null;
					this.stack = null;
				}
				
				@Override
				public final void reset() {
					// Clearing the stack makes the next moveNext start again from the root.
					this.stack = null; 														
				}
				
				@Override
				public final Node2 current() {
					try {
					// Before the first successful move, current is null and reading it throws.
					if(this.current == null) throw new IllegalStateException("Enumerator has no current element.");
					} catch(IllegalStateException ex) { throw unwrap(ex); }
					
					return this.current;
				}
				
				public final Object currentObject() {
					return this.current();
				}
				
				@Override
			    public Node2 next()
			    {
					try {
			    	// Fetches when hasNext was not called first, then clears started so the
			    	// following hasNext or next moves on.
			    	if(!this.started) { this.started = true; this.hasMore = this.moveNext(); }
					} catch(IllegalStateException ex) { throw unwrap(ex); }
			    	
			    	try {
			        if(this.hasMore) { this.started = false; return this.current(); }
			    	} catch(IllegalStateException ex) { throw unwrap(ex); }
			    	
			        throw new NoSuchElementException();
			    }
			    
				@Override
				public boolean hasNext()
			    {
					try {
			    	// Repeated calls without next move only once, because started stays true until
			    	// next consumes the element.
			    	if(!this.started) { this.started = true; this.hasMore = this.moveNext(); }
					} catch(IllegalStateException ex) { throw unwrap(ex); }
					
			        return this.hasMore;
			    }
				
				@Override
			    public void remove() { throw new UnsupportedOperationException(); }

				// Depth-first walk: pops a cluster, pushes its children and yields its element if it has one.
				@Override
				public final boolean moveNext() {
					int count; ClusterNode node;
					
					try {
					// The walk starts by seeding the stack with the root.
					if(this.stack == null) { this.stack = new java.util.ArrayList<ClusterNode> (); this.stack.add(this.root); }
					} catch(IllegalStateException ex) { throw unwrap(ex); }

					boolean result;
					for(; (count = this.stack.size()) > 0; )
					{
						// Pops from the end, and children are appended in order, so the last child
						// is visited first.
						node = this.stack.get(count - 1);
						
						try {
						this.stack.remove(count - 1);
						
						result = CollectionUtils.addAll(this.stack, node.getChildSet());
						
						if(node.getElement() != null) {
							this.current = node.getElement();
							return true;
						}
						} catch(IllegalStateException ex) { throw unwrap(ex); }
					}

					result = false;
					
					return result;
				}

				private static IllegalStateException unwrap(IllegalStateException ex) { return ex; }
				
				// #endregion

			}
			// #endregion

		}
		// #endregion
	}
	
	/**
	 * Result of a build: the root cluster plus a binding from each clustered input node to its
	 * cluster.
	 */
	public static class TreeResult
	{
		// #region Members
		
		private Binding<Node2, ClusterNode> tree;
		
		@Nonnull
		public final Binding<Node2, ClusterNode> getTree()
		{
			return this.tree;
		}
		
		private void setTree(@Nonnull Binding<Node2, ClusterNode> value)
		{
			this.tree = value;
		}
		
		private ClusterNode root;
		
		@Nonnull
		public final ClusterNode getRoot()
		{
			return this.root;
		}
		
		private void setRoot(@Nonnull ClusterNode value)
		{
			this.root = value;
		}
		
		// #endregion
		
		// #region Constructor / Methods
		
		TreeResult(Binding<Node2, ClusterNode> tree, ClusterNode root)
		{
			this.setTree(tree);
			this.setRoot(root);
		}
		
		// #endregion
	}

	/**
	 * Per-build state; vertices, edges and the filter flags come from Frame through select, and
	 * the five lookups are filled in populate.
	 */
	private static final class BuildContext extends Frame
	{
		public KeyValueAccess<Node2, Double> nodeWeightFn;
		public KeyValueAccess<Component2, Double> edgeWeightFn;
		public KeyValueAccess<Node2, Object> nodeAttrFn;
		public KeyValueAccess<Node2, Boolean> nodeFilterFn;
		public KeyValueAccess<Component2, Double> edgeLengthFn;
	}
	
	/**
	 * Serves NODE_ID_KEY: a clustering-graph node is mapped to its binding node, and any other key
	 * is passed through unchanged.
	 */
	private static class NodeMapper extends DefaultReader
	{
		private final Evaluator builder;
		
		public NodeMapper(Evaluator builder)
		{
			this.builder = builder;
		}
		
		@Override public Object read(Object key)
		{
			Object result;
			
			app.graph2.Node2 node = key instanceof app.graph2.Node2 ? (app.graph2.Node2)key : null;
			result = node != null ? builder.toNode(node) : key;

			return result;
		}
	}
	
	/**
	 * Serves PARENT_NODE_ID_KEY by returning the input graph's parent of the bound node; keys that
	 * are not graph nodes give null.
	 */
	private static class ValueMapper extends DefaultReader
	{
		private final app.binding.Graph graph;
		private final Evaluator builder;
		
		public ValueMapper(app.binding.Graph graph, Evaluator builder)
		{
			this.graph = graph;
			this.builder = builder;
		}
		
		@Override public Object read(Object key)
		{
			Object result;
			
			// We return the parent node, to create the grouping hierarchy, for the key node.
			app.graph2.Node2 node = key instanceof app.graph2.Node2 ? (app.graph2.Node2)key : null;
			result = node != null ? this.graph.getParent(builder.toNode(node)) : null;
		
			return result;
		}
	}
	
	/**
	 * Serves GROUP_KEY as a boolean view for clustering-graph nodes.
	 */
	private static final class NodeFilter extends DefaultReader
	{
		private final app.binding.Graph graph;
		private final Evaluator builder;
		
		public NodeFilter(app.binding.Graph graph, Evaluator builder)
		{
			this.graph = graph;
			this.builder = builder;
		}
		
		@Override public Object read(Object key)
		{
			return this.readBoolean(key);
		}
				
		@Override public boolean readBoolean(Object key)
		{
			boolean result;
			
			// Report whether the bound node of the graph node is valid.
			app.graph2.Node2 node = key instanceof app.graph2.Node2 ? (app.graph2.Node2)key : null;
			
			// True only for a clustering-graph node whose bound node is still in the input graph;
			// other keys give false.
			result = (node != null) && graph.containsItem(builder.toNode(node));

			return result;
		}
	}
	
	/**
	 * How clusters are separated; the integer codes 0 to 2 can be converted back through
	 * fromValue.
	 */
	public enum SeparationMode
	{		
		IGNORE(0),
		SEPARATE_AT_ROOT(1),
		SEPARATE_AT_LEAVES(2);
				
		private final int value;
		
		public int getValue()
		{
			return this.value;
		}

		SeparationMode(int value)
		{
			this.value = value;
		}
		
	    /**
	     * Linear search over the constants: fromValue(2) returns SEPARATE_AT_LEAVES, and
	     * fromValue(3) throws IllegalArgumentException.
	     */
	    public final static SeparationMode fromValue(int index)
	    {
	        for (SeparationMode item : SeparationMode.values())
	        	try {
	            if (index == item.getValue())
	                return item;
	        	} catch(IllegalArgumentException ex) { throw rethrow(ex); }
	        
	        throw new IllegalArgumentException("Enum has no value " + index);
	    }

		private static IllegalArgumentException rethrow(IllegalArgumentException ex)
		{
			return ex;
		}

	};

	/**
	 * Clustering mode with codes 0 and 1; fromValue(1) returns GEOMETRIC, and any other code
	 * besides 0 and 1 throws.
	 */
	public enum TreeMode
	{
		STRUCTURAL(0),
		GEOMETRIC(1);
		
		private final int value;
		
		public int getValue()
		{
			return this.value;
		}

		TreeMode(int value)
		{
			this.value = value;
		}
		
	    public final static TreeMode fromValue(int index)
	    {
	        for (TreeMode item : TreeMode.values())
	        	try {
	            if (index == item.getValue())
	                return item;
	        	} catch(IllegalArgumentException ex) { throw rethrow(ex); }
	        
	        throw new IllegalArgumentException("Enum has no value " + index);
	    }

		private static IllegalArgumentException rethrow(IllegalArgumentException ex)
		{
			return ex;
		}

	};
	
	// #endregion
}
