package app.graph.layout.options;

import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Extent;
import app.graph2.Factory;
import app.graph2.Graphs;
import app.graph2.LayoutException;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.graph2.PortAssignment;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Shape2;
import app.graph2.TypeKey;
import app.layout.AbstractLayout;
import app.layout.Block;
import app.layout.CollisionIndex;
import app.layout.Graph;
import app.layout.GroupingDataKeys;
import app.layout.Keys;
import app.layout.PathKind;
import app.layout.PointList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The generic tree layout: every node of a directed forest is placed by a node placer
 * ({@link Link}), from the leaves up. A placer arranges the subtree shapes of a node's children
 * ({@link LayoutNode}) around the node's own shape and returns the shape of the whole subtree; the
 * shapes are then applied to the graph from the roots down.
 * <p>
 * The placer of a node is read from the graph's data provider {@link #REGION_KEY} (the core
 * layouter where none is given), the order of a node's children from {@link #COMPARATOR_KEY}
 * (the placer's own comparator where none is given) and a port assignment from
 * {@link #PLACER_KEY}.
 */
public class Layout extends AbstractLayout {

  /** Data key of the node placer ({@link Link}) of each node. */
  @Nonnull
  public static final TypeKey<Link> REGION_KEY =
      new TypeKey<Link>(Link.class, Layout.class, "Layout", "NodePlacerDpKey");

  /** Data key of the comparator that orders the outgoing edges of each node. */
  @Nonnull
  public static final TypeKey<Comparator> COMPARATOR_KEY =
      new TypeKey<Comparator>(Comparator.class, Layout.class, "Layout", "OutEdgeComparatorDpKey");

  /** Data key of the port assignment ({@link NodeCallback}) of each node. */
  @Nonnull
  public static final TypeKey<NodeCallback> PLACER_KEY =
      new TypeKey<NodeCallback>(NodeCallback.class, Layout.class, "Layout", "PortAssignmentDpKey");

  /** Data key of an integer weight per edge that the tree layout data binds; no placer reads it yet. */
  @Nonnull
  public static final TypeKey<Integer> edgeWeightsKey =
      new TypeKey<Integer>(Integer.class, Layout.class, "Layout", "EdgeWeightDpKey");

  /** Data key that marks the root node of a tree for the tree layouts. */
  @Nonnull
  public static final TypeKey<Boolean> ROOT_NODE_OPTION =
      new TypeKey<Boolean>(Boolean.class, Layout.class, "Layout", "RootNodeDpKey");

  /**
   * Data key that marks critical edges: the parent of a critical edge is placed straight over its
   * target (see {@link #isCritical(Node2, Graph)}).
   */
  @Nonnull
  public static final TypeKey<Boolean> CRITICAL_EDGE_KEY =
      new TypeKey<Boolean>(Boolean.class, Layout.class, "Layout", "CriticalEdgeDpKey");

  /**
   * Data key of the bus label context ({@link EdgeRoutingSettings}) that the tree layout hands on
   * to the run while its bus constraints hold.
   */
  @Nonnull
  public static final TypeKey<EdgeRoutingSettings> LABEL_CONTEXT_KEY =
      new TypeKey<EdgeRoutingSettings>(EdgeRoutingSettings.class, Layout.class, "Layout", "BusLabelContextDpKey");

  /**
   * Used for every node that REGION_KEY gives no placer; it can never be set to null.
   */
  private Link coreLayouter = new SpacedPlacer();
  @Nullable
  private PortAssignment edgeLabels;
  // side label placement, off unless set; the run's graph, node shapes, connector sides and the
  // order flags of the edge labels
  private boolean labelPlacement;
  /**
   * The run fields are set by doLayout before any placer runs and cleared in its finally. The
   * accessors below are meant for the placers during a run.
   */
  @Nullable
  private Graph runGraph;
  @Nullable
  private NodeMap runShapes;
  @Nullable
  private NodeMap runSides;
  @Nullable
  private NodeMap runComparators;
  @Nullable
  private EdgeMap labelOrder;
  @Nullable
  private Block labelModel;
  /** The layering of the layered placers, shared by their stages while the layout runs. */
  @Nullable
  LayeredNodePlacer.GraphSetup graphSetup;

  // The tree layout's bus settings. With bus constraints, the parents that share all their
  // parents and children are placed side by side as one bundle (TreeEdgeRouter); the other
  // settings place the forest the same way (the caller places the labels itself).
  private boolean busConstraints;

  public void setBusConstraints(boolean busConstraints) {
    this.busConstraints = busConstraints;
  }

  // A compact run of a grouped graph places each group node around the subtree its members hold
  // (NodeBounds); the node labels (bus routing) and the edge labels (bus edges) of the members
  // then count for the group's bounds.
  private boolean busRouting;
  private boolean busEdges;
  private boolean compact;

  public void setBusRouting(boolean busRouting) {
    this.busRouting = busRouting;
  }

  public void setBusEdges(boolean busEdges) {
    this.busEdges = busEdges;
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  /**
   * The layout of a node, bound to its graph under {@link Spec#NODE_LAYOUT_KEY}; null where the node
   * has none (EdgeRouter2 takes such a node as not laid out).
   */
  @Nullable
  Spec.NodeLayout getNodeLayout(@Nonnull Node2 node) {
    app.graph2.Graph graph = node.getGraph();
    // A node that belongs to no graph has no layout.
    Reader layouts = graph == null ? null : graph.getDataProvider(Spec.NODE_LAYOUT_KEY);
    return layouts == null ? null : (Spec.NodeLayout) layouts.read(node);
  }

  /**
   * Whether the tree layout can place the graph: one directed tree, or, relaxed, a graph that
   * becomes one when the nodes that share all their parents and children stand as one (see
   * {@link TreeEdgeRouter#applyLayout}). A compact run leaves the group nodes of a grouped graph
   * out (they are placed around their members).
   */
  public static boolean isCompatible(@Nonnull Graph graph, boolean compact, boolean relaxed) {
    NodeGroup groupNodes = new NodeGroup(graph);
    CollisionIndex grouping = grouping(graph, compact);
    if (grouping != null) {
      hideGroupNodes(graph, grouping, groupNodes, new HashSet<Object>());
      // The grouping is only needed to find the group nodes, so it is disposed before the check.
      grouping.dispose();
    }
    try {
      return relaxed ? TreeEdgeRouter.applyLayout(graph) : Graphs.isTree(graph);
    } finally {
      // The group nodes are shown again even when the check throws.
      groupNodes.unhideAll();
    }
  }

  /** The grouping of a compact run of a grouped graph that has group nodes with members, or null. */
  @Nullable
  private static CollisionIndex grouping(@Nonnull Graph graph, boolean compact) {
    // Only a compact run of a graph with non-trivial grouping hides group nodes.
    return compact && CollisionIndex.isGrouped(graph) && !CollisionIndex.isTrivial(graph)
        ? new CollisionIndex(graph) : null;
  }

  private static void hideGroupNodes(@Nonnull Graph graph, @Nonnull CollisionIndex grouping,
      @Nonnull NodeGroup groupNodes, @Nonnull HashSet<Object> hidden) {
    for (Node2 v : graph.getNodeArray()) {
      if (grouping.isGroupNode(v)) {
        // The set records the hidden group nodes; wrapGroupRoots reads them from it later.
        hidden.add(v);
        groupNodes.hide(v);
      }
    }
  }

  /**
   * The edges to hide so that, with the nodes that share all their parents and children standing
   * as one, a forest remains: of every other node with several incoming edges, all but the first
   * (firstKept) or all but the last.
   */
  @Nonnull
  public static ElementSet selectEdges(@Nonnull Graph graph, boolean firstKept) {
    ElementSet edges = new ElementSet();
    NodeGroup groups = new NodeGroup(graph);
    TreeEdgeRouter.collectGroups(graph, groups, null);
    for (Node2 v : graph.getNodeArray()) {
      // For a node with one incoming edge, kept is that edge and nothing is added. For a root, the
      // loop does not run.
      Edge kept = firstKept ? v.firstInEdge() : v.lastInEdge();
      for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
        if (e != kept) {
          edges.add(e);
        }
      }
    }
    // The nodes that collectGroups grouped are restored before the set is returned.
    groups.unhideAll();
    return edges;
  }

  /** The placer of the nodes that have none in {@link #REGION_KEY}. */
  public void setCoreLayouter(@Nonnull Link coreLayouter) {
    // The annotation is not enforced at run time, so null is rejected here.
    if (coreLayouter == null) {
      throw new IllegalArgumentException("Node placer must not be null");
    }
    this.coreLayouter = coreLayouter;
  }

  /** The placer of the nodes that have none in {@link #REGION_KEY}. */
  @Nonnull
  public Link getDefaultNodePlacer() {
    return coreLayouter;
  }

  /** Whether the placers put the labels of a node's incoming edge along its side (off by default). */
  public void setLabelPlacement(boolean labelPlacement) {
    this.labelPlacement = labelPlacement;
  }

  public boolean hasSideLabels() {
    return labelPlacement;
  }

  /**
   * The shape of the node alone while the layout runs: the one the layout made for it, or a new
   * one from the node's bounds before the layout has made them.
   */
  @Nonnull
  LayoutNode getLayoutNode(@Nonnull Node2 node) {
    Object shape = runShapes == null ? null : runShapes.read(node);
    // Before the layout has made a shape, each call builds a new one from the node's current
    // bounds, and it is not stored.
    return shape != null ? (LayoutNode) shape : new LayoutNode(runGraph, node);
  }

  /** Orders the outgoing edges of the node by its comparator of this run, if it has one. */
  void prepare(@Nonnull Node2 node) {
    @SuppressWarnings("unchecked")
    Comparator<Object> comparator = runComparators == null ? null : (Comparator<Object>) runComparators.read(node);
    if (comparator != null) {
      // sortPrimary reorders the outgoing edges in place, so firstOutEdge and firstEdge follow the
      // comparator afterwards.
      node.sortPrimary(comparator);
    }
  }

  /** The port assignment of the nodes that have none in {@link #PLACER_KEY}: ports at the node's center. */
  @Nonnull
  NodeCallback getDefaultPortAssignment() {
    // Each call returns a new instance.
    return new ConnectionRouter();
  }

  /** The connector side ({@link Direction} value) that the placers gave each node in this run. */
  @Nonnull
  Reader getSideAssigner() {
    return runSides;
  }

  /** Turns the edge labels for the side they are placed at. */
  @Nonnull
  Block getLabelModel() {
    // Made on first use and kept across runs.
    if (labelModel == null) {
      labelModel = new Block();
    }
    return labelModel;
  }

  /** The edge labels of the graph ({@link PathKind#edgeLabelLayoutKey}), or null. */
  @Nullable
  Reader getWeights() {
    return runGraph.getDataProvider(PathKind.edgeLabelLayoutKey);
  }

  /** Per edge: whether the labels along a side are placed in reverse order (none are unless set). */
  @Nonnull
  EdgeMap getPolicy() {
    return labelOrder;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    // Returns before any map is created, so there is nothing to dispose.
    if (graph.nodeCount() == 0) {
      return;
    }
    // the group nodes are out of the tree until the run ends
    NodeGroup groupNodes = new NodeGroup(graph);
    List<Node2[]> groups = new ArrayList<Node2[]>();
    CollisionIndex grouping = grouping(graph, compact);
    HashSet<Object> hiddenGroups = new HashSet<Object>();
    if (grouping != null) {
      hideGroupNodes(graph, grouping, groupNodes, hiddenGroups);
    }
    // the bundled parents but one of each bundle are hidden until the run ends
    TreeEdgeRouter bundles = busConstraints ? new TreeEdgeRouter(graph) : null;
    NodeList2 order;
    // Until the main try is reached, a failing forest check must undo the bundles and the hidden
    // group nodes itself before rethrowing.
    try {
      order = preorder(graph);
    } catch (RuntimeException e) {
      if (bundles != null) {
        bundles.reset(graph);
      }
      groupNodes.unhideAll();
      if (grouping != null) {
        grouping.dispose();
      }
      throw e;
    }
    Reader placerData = graph.getDataProvider(REGION_KEY);
    Reader comparatorData = graph.getDataProvider(COMPARATOR_KEY);
    Reader portData = graph.getDataProvider(PLACER_KEY);
    NodeMap placers = graph.createNodeMap();
    NodeMap ports = graph.createNodeMap();
    NodeMap comparators = graph.createNodeMap();
    NodeMap sides = graph.createNodeMap();
    // source port constraints that processors give to the edges they add, over the graph's own
    edgeLabels = PortAssignment.forGraph(graph, Keys.SOURCE_PORT_CONSTRAINT_KEY);
    NodeMap nodeShapes = graph.createNodeMap();
    NodeMap subtreeShapes = graph.createNodeMap();
    Node2[] nodes = order.toNodeArray();
    // The run fields must be set before the processors and placers run, because these call back
    // into getLayoutNode, getSideAssigner, getPolicy and getWeights.
    runGraph = graph;
    runShapes = nodeShapes;
    runSides = sides;
    runComparators = comparators;
    labelOrder = graph.createEdgeMap();
    try {
      for (Node2 v : nodes) {
        Object placer = placerData == null ? null : placerData.read(v);
        if (placer == null) {
          placer = coreLayouter;
        }
        placers.set(v, placer);
        ports.set(v, portData == null ? null : portData.read(v));
        Object comparator = comparatorData == null ? null : comparatorData.read(v);
        // A comparator from COMPARATOR_KEY wins over the placer's own.
        if (comparator == null && placer instanceof BoundOrdering) {
          comparator = ((BoundOrdering) placer).comparator();
        }
        comparators.set(v, comparator);
        if (bundles != null) {
          // The placer's comparator is taken before wrapping, so it comes from the unwrapped
          // placer.
          placers.set(v, bundles.wrapPlacer((Link) placer));
        }
      }
      if (grouping != null) {
        // Group roots are wrapped after the bundle wrapping, so a NodeBounds placer wraps the
        // bundle wrapper.
        wrapGroupRoots(graph, grouping, hiddenGroups, placers, subtreeShapes, bundles, groups);
      }
      // The processors may change the placers, port assignments and comparators of the subtrees
      // they handle.
      List<EdgeRouter> processors = new ArrayList<EdgeRouter>();
      for (Node2 v : nodes) {
        // The processors are created in preorder and may rewrite the three maps for the subtrees
        // they handle.
        EdgeRouter processor = ((Link) placers.read(v)).createChildLayout(this, graph, v);
        if (processor != null) {
          processor.place(placers, ports, comparators);
          processors.add(processor);
        }
      }
      // the processors may have added nodes (dummies that stand for groups of children)
      nodes = preorder(graph).toNodeArray();
      for (Node2 v : nodes) {
        // Children are sorted first, then ports are assigned, then the placer runs and writes the
        // node's side.
        prepare(v);
        NodeCallback portAssignment = (NodeCallback) ports.read(v);
        if (portAssignment != null) {
          portAssignment.placeNodes(graph, v);
        }
        ((Link) placers.read(v)).doLayout(v, sides);
        // The node's shape is taken after its placer ran, so it holds the node's bounds as they
        // are now.
        nodeShapes.set(v, new LayoutNode(graph, v));
      }
      // In reverse preorder, every child's subtree shape exists before its parent's is built.
      for (int i = nodes.length - 1; i >= 0; i--) {
        Node2 v = nodes[i];
        // ANY stands where the placer gave the node no side.
        Direction side = sides.read(v) == null ? Direction.ANY : Direction.fromValue(sides.readInt(v));
        LayoutNode shape = ((Link) placers.read(v)).layoutChildren(nodeShapes, subtreeShapes, graph, v, side);
        subtreeShapes.set(v, shape);
      }
      for (Node2 v : nodes) {
        // Only roots are applied, at offset 0, because apply recurses into the children.
        if (v.inDegree() == 0) {
          ((LayoutNode) subtreeShapes.read(v)).apply(0, 0);
        }
      }
      // a group node stands where NodeBounds put it, relative to its subtree's root
      for (Node2[] group : groups) {
        // group[0] is the group node and group[1] its subtree's root. A group left at (-10, -20)
        // with its root ending at (100, 50) moves to (90, 30).
        graph.setLocation(group[0], graph.getX(group[0]) + graph.getX(group[1]),
            graph.getY(group[0]) + graph.getY(group[1]));
      }
      // The processors finish in reverse order of creation.
      for (int i = processors.size() - 1; i >= 0; i--) {
        processors.get(i).finish();
      }
    } finally {
      // The finally restores bundles and group nodes, disposes every map and clears the run
      // fields, even when a placer throws.
      if (bundles != null) {
        bundles.reset(graph);
      }
      groupNodes.unhideAll();
      if (grouping != null) {
        grouping.dispose();
      }
      graph.disposeEdgeMap(labelOrder);
      labelOrder = null;
      runGraph = null;
      runShapes = null;
      runSides = null;
      runComparators = null;
      graphSetup = null;
      edgeLabels.clear();
      edgeLabels = null;
      graph.disposeNodeMap(placers);
      graph.disposeNodeMap(ports);
      graph.disposeNodeMap(comparators);
      graph.disposeNodeMap(sides);
      graph.disposeNodeMap(nodeShapes);
      graph.disposeNodeMap(subtreeShapes);
    }
  }

  /**
   * Gives the root of the subtree that each group node holds a NodeBounds placer around its own:
   * the one node of the group (at any depth) whose parent lies outside it. Inner groups come
   * first, so that an outer group is placed around the inner one. A group around no subtree, or
   * around several, keeps its place.
   */
  private void wrapGroupRoots(@Nonnull Graph graph, @Nonnull CollisionIndex grouping,
      @Nonnull HashSet<Object> hiddenGroups, @Nonnull NodeMap placers, @Nonnull NodeMap subtreeShapes,
      @Nullable TreeEdgeRouter bundles, @Nonnull List<Node2[]> groups) {
    List<Node2> byDepth = new ArrayList<Node2>();
    for (Object group : hiddenGroups) {
      byDepth.add((Node2) group);
    }
    // Deepest groups come first, so an outer group's NodeBounds wraps the inner group's placer at
    // the same root.
    byDepth.sort(Comparator.comparingInt((Node2 group) -> -depth(grouping, group)));
    NodeMap groupRoots = Factory.createSourceReadable();
    Reader insets = graph.getDataProvider(GroupingDataKeys.GROUP_NODE_INSETS_KEY);
    for (Node2 group : byDepth) {
      NodeList2 inside = grouping.getDescendants(group);
      Node2 root = null;
      int roots = 0;
      for (Object item : inside) {
        Node2 v = (Node2) item;
        // A root is a visible, non-group member whose parent, if any, lies outside the group.
        if (!hiddenGroups.contains(v) && v.getGraph() == graph
            && (v.inDegree() == 0 || !inside.contains(v.firstInEdge().source()))) {
          root = v;
          roots++;
        }
      }
      // With zero or several roots the group is not wrapped and keeps its place.
      if (roots == 1) {
        // a bundled parent that the run hides lies in the bounds of its bundle's representative
        NodeList2 members = new NodeList2();
        for (Object item : grouping.getChildren(group)) {
          // Members are the hidden group nodes and the nodes still in the graph. Bundled parents
          // hidden by the run are left out.
          if (hiddenGroups.contains(item) || ((Node2) item).getGraph() == graph) {
            members.add(item);
          }
        }
        placers.set(root, new NodeBounds((Link) placers.read(root), group, members,
            subtreeShapes, groupRoots, null, insets == null ? null : (NodeSpacing) insets.read(group),
            busRouting, busEdges, bundles, hiddenGroups));
        // Kept so that the group can be moved by its root's final location after the layout.
        groups.add(new Node2[] {group, root});
      }
    }
  }

  private static int depth(@Nonnull CollisionIndex grouping, @Nonnull Node2 node) {
    int depth = 0;
    // The depth counts the ancestors, so a top-level group has depth 0.
    for (Node2 p = grouping.getParent(node); p != null; p = grouping.getParent(p)) {
      depth++;
    }
    return depth;
  }

  /**
   * The source port constraints of the edges that processors add while the layout runs; the port
   * assignments read them together with the graph's own.
   */
  @Nonnull
  AttributeMap edgeLabels() {
    return edgeLabels.getMap();
  }

  /**
   * The nodes of the forest, each after its parent: the roots (nodes without incoming edges) in
   * graph order, each followed by its subtree. Throws when the graph is not a directed forest.
   */
  @Nonnull
  private static NodeList2 preorder(@Nonnull Graph graph) {
    NodeList2 order = new NodeList2();
    List<Node2> stack = new ArrayList<Node2>();
    for (Node2 v : graph.getNodeArray()) {
      // A second parent fails at once, before any traversal.
      if (v.inDegree() > 1) {
        throw new LayoutException("Graph is not a forest: node with more than one parent");
      }
      // Only roots start a traversal. A node on a cycle is never reached, and the size check below
      // catches it.
      if (v.inDegree() == 0) {
        stack.add(v);
      }
      while (!stack.isEmpty()) {
        Node2 u = stack.remove(stack.size() - 1);
        order.add(u);
        List<Node2> children = new ArrayList<Node2>();
        for (Edge e = u.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          children.add(e.target());
        }
        // Children are pushed in reverse, so they are popped in outgoing-edge order.
        for (int i = children.size() - 1; i >= 0; i--) {
          stack.add(children.get(i));
        }
      }
    }
    // For example, a three-node cycle has no root, adds nothing and gives 0 against 3.
    if (order.size() != graph.nodeCount()) {
      throw new LayoutException("Graph is not a forest: it has a cycle");
    }
    return order;
  }

  /**
   * The edge that fixes the position of a node over its children: the incoming edge of the only
   * child shape, or null when there are none or several.
   */
  @Nullable
  public static Edge findEdge(@Nonnull Collection<LayoutNode> children, @Nonnull Graph graph) {
    // No child or several children fix nothing.
    if (children.size() != 1) {
      return null;
    }
    return children.iterator().next().getNode().firstInEdge();
  }

  /** The first outgoing edge of the node (the first child in the order of the layout), or null. */
  @Nullable
  public static Edge firstEdge(@Nonnull Node2 node, @Nonnull Graph graph) {
    return node.firstOutEdge();
  }

  /**
   * Whether the first outgoing edge of the node (the one the placers align the node over) is marked
   * critical in the graph's {@link #CRITICAL_EDGE_KEY} data.
   */
  public static boolean isCritical(@Nonnull Node2 node, @Nonnull Graph graph) {
    Reader critical = graph.getDataProvider(CRITICAL_EDGE_KEY);
    Edge first = firstEdge(node, graph);
    // False when there is no critical data or the node has no outgoing edge.
    return critical != null && first != null && critical.readBoolean(first);
  }

  /** A copy of the border with its axis range widened by before at the start and after at the end. */
  @Nonnull
  static Extent widen(@Nonnull Extent border, double before, double after) {
    Extent result = new Extent(border);
    // An empty border is returned as an unchanged copy.
    if (border.isEmpty()) {
      return result;
    }
    Extent.Cursor first = border.first();
    Extent.Cursor last = border.last();
    // The added start piece takes the first segment's value and the end piece the value at the
    // last end. A border over [10, 50] widened by 5 and 8 spans [5, 58].
    result.union(new Extent(first.getStart() - before, first.getStart(), first.getValue()));
    result.union(new Extent(last.getEnd(), last.getEnd() + after, last.valueAt(last.getEnd())));
    return result;
  }

  /**
   * The shape of a subtree: the bounds of its root node, its borders on the four sides, the
   * connector of the edge that leads into its root and the shapes of the child subtrees. Moving a
   * shape moves the whole subtree; the final coordinates are written to the graph by the layout.
   */
  public static class LayoutNode {
    private final Graph graph;
    private final Node2 node;
    // the root node's bounds
    private double x;
    private double y;
    private final double width;
    private final double height;
    // the bounds of the subtree
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    // borders by Direction value: NORTH (min y over x), EAST (max x over y), SOUTH (max y over x),
    // WEST (min x over y)
    private final Extent[] borders = new Extent[4];
    private double movedX;
    private double movedY;
    private final List<LayoutNode> children = new ArrayList<LayoutNode>();
    // the moves of this shape when each child was added
    private final List<double[]> childBases = new ArrayList<double[]>();
    // connector: the port at the root, the end of the port span, the anchor toward the parent
    private Point portStart;
    private Point portEnd;
    private Point anchor;
    @Nullable
    private Point cursor;
    // the bends of the incoming edge that a placer routed, from the parent's port on
    private final List<Point> bends = new ArrayList<Point>();
    @Nullable
    private PointList targetPoints;

    public LayoutNode(@Nonnull Graph graph, @Nonnull Node2 node) {
      this.graph = graph;
      this.node = node;
      this.x = graph.getX(node);
      this.y = graph.getY(node);
      this.width = graph.getWidth(node);
      this.height = graph.getHeight(node);
      this.minX = x;
      this.minY = y;
      this.maxX = x + width;
      this.maxY = y + height;
      // Each Extent is (start, end, value). North and south range over x with y as value; east and
      // west range over y with x as value.
      borders[Direction.NORTH.getValue()] = new Extent(x, x + width, y);
      borders[Direction.EAST.getValue()] = new Extent(y, y + height, x + width);
      borders[Direction.SOUTH.getValue()] = new Extent(x, x + width, y + height);
      borders[Direction.WEST.getValue()] = new Extent(y, y + height, x);
    }

    @Nonnull
    public Node2 getNode() {
      return node;
    }

    /** The x of the root node's center. */
    public double getX() {
      // For example, x 10 and width 30 give a center of 25.
      return x + width * 0.5;
    }

    /** The y of the root node's center. */
    public double getY() {
      return y + height * 0.5;
    }

    public double getLeft() {
      return minX;
    }

    public double getRight() {
      return maxX;
    }

    public double getTop() {
      return minY;
    }

    public double getBottom() {
      return maxY;
    }

    /** The left of the root node (where the subtree's root sits). */
    public double getAnchorX() {
      return x;
    }

    /** The top of the root node. */
    public double getAnchorY() {
      return y;
    }

    /** Makes the rectangle at (x, y) of the given size the bounds of the subtree (a group node around it). */
    public void setBounds(double x, double y, double width, double height) {
      // The rectangle is merged into the borders first. Then the bounds become exactly that
      // rectangle, even where the subtree reached further.
      include(x, y, x + width, y + height);
      minX = x;
      minY = y;
      maxX = x + width;
      maxY = y + height;
    }

    /** The bounds of the root node. */
    @Nonnull
    public NodeBounds getBounds() {
      return new NodeBounds(x, y, width, height);
    }

    /** The border of the subtree on the side of the given Direction value. */
    @Nonnull
    public Extent getExtent(int side) {
      return borders[side];
    }

    @Nonnull
    public List<LayoutNode> getChildren() {
      return children;
    }

    /** Moves the subtree by dx and dy. */
    public void setPosition(double dx, double dy) {
      x += dx;
      y += dy;
      minX += dx;
      maxX += dx;
      minY += dy;
      maxY += dy;
      for (int side = 0; side < 4; side++) {
        boolean horizontal = side == Direction.NORTH.getValue() || side == Direction.SOUTH.getValue();
        borders[side].setStart(horizontal ? dx : dy);
        borders[side].setEnd(horizontal ? dy : dx);
      }
      // The connector points move with the shape, so apply writes them where the shape ends up.
      portStart = moved(portStart, dx, dy);
      portEnd = moved(portEnd, dx, dy);
      anchor = moved(anchor, dx, dy);
      cursor = moved(cursor, dx, dy);
      for (int i = 0; i < bends.size(); i++) {
        bends.set(i, moved(bends.get(i), dx, dy));
      }
      // The moves add up. addChild records the sum, so a child only takes the moves made after it
      // was added.
      movedX += dx;
      movedY += dy;
    }

    @Nullable
    private static Point moved(@Nullable Point p, double dx, double dy) {
      return p == null ? null : new Point(p.x + dx, p.y + dy);
    }

    /** Adds the shape of a child subtree where it stands now; it moves with this shape from now on. */
    public void addChild(@Nonnull LayoutNode child) {
      children.add(child);
      // If the shape moved by 10 before this child was added and by 5 after, the base is 10 and
      // the child gets 15 - 10 = 5.
      childBases.add(new double[] {movedX, movedY});
      minX = Math.min(minX, child.minX);
      minY = Math.min(minY, child.minY);
      maxX = Math.max(maxX, child.maxX);
      maxY = Math.max(maxY, child.maxY);
      // North and west are the min-side borders and south and east the max-side ones, hence the
      // two merge calls.
      borders[Direction.NORTH.getValue()].union(child.borders[Direction.NORTH.getValue()]);
      borders[Direction.WEST.getValue()].union(child.borders[Direction.WEST.getValue()]);
      borders[Direction.SOUTH.getValue()].expandTo(child.borders[Direction.SOUTH.getValue()]);
      borders[Direction.EAST.getValue()].expandTo(child.borders[Direction.EAST.getValue()]);
    }

    /**
     * Where the node stands now when it lies in this subtree (its left and top, with the moves of
     * the shapes above it since they took it in), or null.
     */
    @Nullable
    public Point positionOf(@Nonnull Node2 node) {
      if (this.node == node) {
        return new Point(x, y);
      }
      for (int i = 0; i < children.size(); i++) {
        Point p = children.get(i).positionOf(node);
        if (p != null) {
          double[] base = childBases.get(i);
          // The child's position plus this shape's moves since it took the child in.
          return new Point(p.x + movedX - base[0], p.y + movedY - base[1]);
        }
      }
      return null;
    }

    /** Makes the rectangle (x1, y1, x2, y2) part of the subtree: its bounds and its four borders. */
    public void include(double x1, double y1, double x2, double y2) {
      minX = Math.min(minX, x1);
      minY = Math.min(minY, y1);
      maxX = Math.max(maxX, x2);
      maxY = Math.max(maxY, y2);
      borders[Direction.NORTH.getValue()].union(new Extent(x1, x2, y1));
      borders[Direction.WEST.getValue()].union(new Extent(y1, y2, x1));
      borders[Direction.SOUTH.getValue()].expandTo(new Extent(x1, x2, y2));
      borders[Direction.EAST.getValue()].expandTo(new Extent(y1, y2, x2));
    }

    /** Makes the rectangle at (x, y) of the given size part of the subtree. */
    public void addRect(double x, double y, double width, double height) {
      include(x, y, x + width, y + height);
    }

    /** Makes the bounding box of the shape part of the subtree. */
    public void addShape(@Nonnull Shape2 shape) {
      Rect box = shape.getBoundingBox();
      addRect(box.x, box.y, box.width, box.height);
    }

    /** The point where the connector toward the parent leaves this shape (the node's center until set). */
    public double getCursorX() {
      // Until setCursor is called, the connector leaves from the node's center.
      return cursor != null ? cursor.x : getX();
    }

    public double getCursorY() {
      return cursor != null ? cursor.y : getY();
    }

    public void setCursor(double x, double y) {
      cursor = new Point(x, y);
    }

    /** The connector's span at the root: from the port (x1, y1) to (x2, y2). */
    public void setPortSpan(double x1, double y1, double x2, double y2) {
      portStart = new Point(x1, y1);
      portEnd = new Point(x2, y2);
    }

    /** The bends of the incoming edge (from the parent's port on); they move with the subtree. */
    void setBends(@Nonnull List<Point> points) {
      bends.clear();
      bends.addAll(points);
    }

    /** The end of the connector toward the parent. */
    public void setAnchor(double x, double y) {
      anchor = new Point(x, y);
    }

    /** The point list of the incoming edge that receives the connector's bends. */
    public void setStyle(@Nullable PointList targetPoints) {
      this.targetPoints = targetPoints;
    }

    /** Makes the connector orthogonal: a bend where the port span turns toward the anchor. */
    public void arrangePorts() {
      // The connector is changed only when the port end and the anchor differ in both x and y. A
      // port end at (10, 0) with the anchor at (30, 40) becomes (10, 40).
      if (portEnd != null && anchor != null && portEnd.x != anchor.x && portEnd.y != anchor.y) {
        portEnd = new Point(portEnd.x, anchor.y);
      }
    }

    /**
     * Writes the subtree to the graph: every node is moved by its shape's moves plus dx and dy,
     * and each connector becomes the bends of its edge (the ports stay as the port assignment
     * left them).
     */
    void apply(double dx, double dy) {
      // The location is the left and top of the node, offset by the moves passed down.
      graph.setLocation(node, x + dx, y + dy);
      Edge in = node.firstInEdge();
      // The routed bends are used only where no connector was set.
      if (in != null && portStart == null && anchor == null && !bends.isEmpty()) {
        PointList points = targetPoints != null ? targetPoints : graph.getPointList(in);
        points.clear();
        // the parent is placed: a bend on its source port is no bend
        Point source = graph.getSourcePoint(in);
        for (Point p : bends) {
          // A leading bend within 1e-9 of the source point is dropped; once a point is written,
          // all later ones are kept.
          if (points.getCount() > 0 || Math.abs(p.x + dx - source.x) > 1e-9 || Math.abs(p.y + dy - source.y) > 1e-9) {
            points.addPoint(p.x + dx, p.y + dy);
          }
        }
      }
      if (in != null && (portStart != null || anchor != null)) {
        PointList points = targetPoints != null ? targetPoints : graph.getPointList(in);
        points.clear();
        Point last = null;
        // The anchor comes first, then the port end. A point equal to the one before is skipped,
        // and portStart is never written.
        for (Point p : new Point[] {anchor, portEnd}) {
          if (p != null && (last == null || last.x != p.x || last.y != p.y)) {
            points.addPoint(p.x + dx, p.y + dy);
            last = p;
          }
        }
      }
      for (int i = 0; i < children.size(); i++) {
        double[] base = childBases.get(i);
        // The child's offset is the offset so far plus this shape's moves made after the child was
        // added.
        children.get(i).apply(dx + movedX - base[0], dy + movedY - base[1]);
      }
    }

    /** Bounds of a node in the frame of a shape. */
    public static class NodeBounds {
      private final double left;
      private final double top;
      private final double width;
      private final double height;

      public NodeBounds(double left, double top, double width, double height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
      }

      public double getLeft() {
        return left;
      }

      public double getTop() {
        return top;
      }

      public double getRight() {
        return left + width;
      }

      public double getBottom() {
        return top + height;
      }

      public double getWidth() {
        return width;
      }

      public double getCenterX() {
        return left + width * 0.5;
      }

      public double getCenterY() {
        return top + height * 0.5;
      }

      /** The middle of the bounds along the axis the children are placed on. */
      public double getMedian() {
        // The children lie along x, so the median is the center x.
        return getCenterX();
      }
    }
  }
}
