package app.graph.layout.options;

import app.graph2.TypeKey;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.LayoutException;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Graphs;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.AbstractLayout;
import app.layout.CollisionIndex;
import app.layout.ContextConfig;
import app.layout.EdgeType;
import app.layout.FilterMode;
import app.layout.Graph;
import app.layout.LabelPlacementStage;
import app.layout.LayoutAlgorithm;
import app.layout.PathKind;
import app.layout.PolylineSimplifier;
import app.layout.Graph2;
import app.layout.StackLayout;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TreeLayouter extends AbstractLayout {
  //~ Static fields/initializers -----------------------------------------------

  static final double DEFAULT_BUS_ALIGNMENT = 0.5;
  static final double DEFAULT_VERTICAL_ALIGNMENT = 0.5;

  @Nonnull
  public static final TypeKey<Boolean> BUS_PROPERTY = Layout.ROOT_NODE_OPTION;

  //~ Instance fields ----------------------------------------------------------

  private byte policy = (byte) LeafStackingMode.SIBLINGS_ON_SAME_LAYER.getValue();

  private Comparator<Object> comparator;
  private double minimumBusSegmentDistance;
  private double minimumFirstSegmentLength;
  private double minimumLastSegmentLength;
  private double minimumLayerDistance;
  private double minimumNodeDistance;
  private double verticalAlignment;

  private double verticalBusAlignment;
  private int layoutStyle;
  private int portConstraints;
  private AbstractLayouter.Region alignmentPolicy;
  private boolean busEdgeRouting;
  private boolean busRoutingEnabled;
  private boolean compact;
  private boolean uniformLayerSpacing;


  //~ Constructors -------------------------------------------------------------

  /**
   * Constructs a new TreeLayouter layouter.
   */
  public TreeLayouter() {
    compact = true;
    uniformLayerSpacing = true;
    minimumNodeDistance = 20;
    minimumLayerDistance = 20;
    minimumFirstSegmentLength = 20.0;
    minimumLastSegmentLength = 20.0;
    verticalAlignment = DEFAULT_VERTICAL_ALIGNMENT;
    verticalBusAlignment = DEFAULT_BUS_ALIGNMENT;

    comparator = new NodeComparator();
    alignmentPolicy = AbstractLayouter.Region.IDENTITY;

    {
      LayoutAlgorithm core = getCoreAlgorithm();

      try {
        if (core instanceof Graph2) {
          ((Graph2) core).setTracking(false);
          ((Graph2) core).setLimitToSelection(true);
        }
      } catch (IllegalArgumentException e) {throw unwrap(e);}

      // Replaces whatever core layout the base class provided. It does not lay out edges, because
      // the tree layouters route them.
      StackLayout stackLayout = new StackLayout();
      stackLayout.setLayoutEdges(false);
      setCoreAlgorithm(stackLayout);
    }
  }

  //~ Methods ------------------------------------------------------------------

  private boolean isApplicable(Graph graph) {
    // A graph is accepted if it passes the plain compatibility check, or if it passes only the
    // relaxed check that hasBusConstraints applies.
    if (!(Layout.isCompatible(graph, isCompact(), false) || hasBusConstraints(graph))) {
      return false;
    }

    return true;
  }

  /**
   * Gets the minimum distance between bus segments.
   *
   * @return the minimum distance between bus segments
   */
  public double getMinimumBusSegmentDistance() {
    return minimumBusSegmentDistance;
  }

  /**
   * Sets the minimum distance between bus segments.
   *
   * @param distance the minimum distance between bus segments
   */
  public void setMinimumBusSegmentDistance(double distance) {
    // Zero is accepted and is the initial value.
    if (distance < 0) {
      throw new IllegalArgumentException(
          "Minimum bus segment distance must not be negative.");
    }

    minimumBusSegmentDistance = distance;
  }

  /**
   * Specifies whether or not the same distance between layers is kept. The
   * default value for this option is <code>true</code>.
   *
   * @return <code>true</code> if the same distance between layers is kept
   */
  public boolean isUniformLayerSpacing() {
    return uniformLayerSpacing;
  }

  /**
   * Specifies whether or not the same distance between layers is kept.
   *
   * @param uniformLayerSpacing whether the same distance between layers is kept
   */
  public void setUniformLayerSpacing(boolean uniformLayerSpacing) {
    this.uniformLayerSpacing = uniformLayerSpacing;
  }

  /**
   * Returns the leaf placement policy.
   *
   * @return the leaf placement policy.
   */
  @Nonnull
  public LeafStackingMode getPolicy() {
    return LeafStackingMode.fromValue(policy);
  }

  /**
   * Sets the leaf placement policy.
   *
   * @param policy the leaf placement policy
   */
  public void setPolicy(@Nonnull LeafStackingMode policy) {
    final boolean strict = AbstractLayouter.isStrictMode();

    // Only these six modes are stored. Any other value throws.
    switch (policy) {
      case LEAVES_STACKED: // fall-through
      case LEAVES_STACKED_LEFT: // fall-through
      case LEAVES_STACKED_RIGHT: // fall-through
      case LEAVES_STACKED_LEFT_AND_RIGHT: // fall-through
      case ALL_LEAVES_ON_SAME_LAYER: // fall through
      case SIBLINGS_ON_SAME_LAYER: {
        this.policy = (byte) policy.getValue();

        if (!strict) {
          return;
        }
      }
      default: {
        throw new IllegalArgumentException("Invalid policy: " + (byte) policy.getValue());
      }
    }
  }

  /**
   * Determines the edge style of the bus tree layouter from the layout style.
   *
   * @return the edge style used for edge routing
   */
  private byte computeEdgeStyle() {
    // PLAIN maps to straight edges, and every other accepted style maps to fork edges.
    if (getLayoutStyle().getValue() == EdgeStyle.PLAIN.getValue()) {
      return (byte) EdgeStyle2.STRAIGHT.getValue();
    }

    return (byte) EdgeStyle2.FORK.getValue();
  }

  /**
   * Returns whether or not the result of the layout is output in a compact way.
   *
   * @return <code>true</code> if the result of the layout is output compactly
   */
  public boolean isCompact() {
    return compact;
  }

  /**
   * Specifies whether or not the result of the layout is output in a compact
   * way. The default value for this option is <code>true</code>.
   *
   * @param value whether or not the result of the layout is output compactly
   */
  public void setCompact(boolean value) {
    this.compact = value;
  }

  /**
   * Executes the layout.
   *
   * @param theGraph the graph to be layouted
   */
  @Override
  public void doLayout(@Nonnull Graph theGraph) {
    final boolean strict = AbstractLayouter.isStrictMode();

    if (!isApplicable(theGraph)) {
      throw new LayoutException("Graph is not a tree");
    }

    // When isSimpleTree holds, the bus path replaces the plain tree layout and no polyline
    // simplification runs.
    if (isSimpleTree(theGraph)) {
      layoutWithBuses(theGraph);

      if (!strict) {
        return;
      }
    }

    applyLayout(theGraph);

    new PolylineSimplifier().layout(theGraph);
  }

  /**
   * Wraps the configured comparator in an OrderComparator only if at least one node has a value
   * under nodeTypeKey. Otherwise it returns the configured comparator unchanged, which may be
   * null.
   */
  private Comparator<Object> createChildComparator(Graph graph) {
    Reader reader = graph.getDataProvider(FilterMode.nodeTypeKey);
    final boolean strict = AbstractLayouter.isStrictMode();
    Comparator<Object> comparator = getComparator();

    if (reader != null) {
      boolean nodeTypesFound = false;
      for (NodeIterator nodes = graph.nodeIterator(); nodes.hasMore();) {
        if (reader.read(nodes.current2()) != null) {
          nodeTypesFound = true;

          if (!strict) {
            break;
          }
        }

        nodes.advance();

        if (strict) {
          break;
        }
      }

      if (nodeTypesFound) {
        return new OrderComparator(graph, reader, comparator);
      } else {
        return comparator;
      }
    } else {
      return comparator;
    }
  }

  /**
   * Returns <code>true</code> if the current settings or the graph require the
   * layout with node placers per node instead of the plain tree layout.
   */
  private boolean isSimpleTree(Graph graph) {
    if (alignmentPolicy != AbstractLayouter.Region.IDENTITY) {
      return true;
    }

    if (hasBusConstraints(graph)) {
      return true;
    }

    if (busEdgeRouting) {
      return true;
    }

    if (busRoutingEnabled) {
      return true;
    }

    if (isBusRoutingApplicable(graph)) {
      return true;
    }

    // Exact double comparison: any value other than exactly 0.5 forces the bus path.
    if (verticalAlignment != DEFAULT_VERTICAL_ALIGNMENT) {
      return true;
    }

    if (layoutStyle == EdgeStyle.ORTHOGONAL.getValue()) {
      if (verticalBusAlignment != DEFAULT_BUS_ALIGNMENT) {
        return true;
      }

      // A bus segment distance above 0 forces the bus path only for orthogonal style; the field
      // starts at 0.
      if (getMinimumBusSegmentDistance() > 0.0) {
        return true;
      }
    }

    if ((policy == (byte) LeafStackingMode.LEAVES_STACKED_LEFT_AND_RIGHT.getValue())
        || (policy == (byte) LeafStackingMode.LEAVES_STACKED_LEFT.getValue())
        || (policy == (byte) LeafStackingMode.LEAVES_STACKED_RIGHT.getValue())
        || (policy == (byte) LeafStackingMode.LEAVES_STACKED.getValue())) {
      return true;
    }

    // Siblings on one layer need the bus path only when uniform layer spacing is off.
    if ((policy == (byte) LeafStackingMode.SIBLINGS_ON_SAME_LAYER.getValue())
        && !uniformLayerSpacing) {
      return true;
    }

    if (policy == (byte) LeafStackingMode.ALL_LEAVES_ON_SAME_LAYER.getValue()) {
      return true;
    }

    // The constructor sets both segment lengths to 20, so with defaults this method returns true
    // here. The plain TreeLayouter2 path is only reached when both segment lengths are 0 and every
    // check above also passes.
    if (minimumFirstSegmentLength > 0) {
      return true;
    }

    if (minimumLastSegmentLength > 0) {
      return true;
    }

    // Past this point the result depends only on the graph: a graph without node halos goes to
    // applyLayout (TreeLayouter2 ignores halos), one with halos to the placers.
    if (graph.getDataProvider(EdgeType.KEY) == null) {
      return false;
    }

    return true;
  }

  /**
   * True only when uniform layer spacing is off, leaves are not all forced onto one layer, and the
   * graph fails the plain check but passes the relaxed one.
   */
  private boolean hasBusConstraints(Graph theGraph) {
    if (uniformLayerSpacing) {
      return false;
    }

    if (policy == (byte) LeafStackingMode.ALL_LEAVES_ON_SAME_LAYER.getValue()) {
      return false;
    }

    if (Layout.isCompatible(theGraph, isCompact(), false)) {
      return false;
    }

    return Layout.isCompatible(theGraph, isCompact(), true);
  }

  private boolean isBusRoutingApplicable(Graph graph) {
    if (!isCompact()) {
      return false;
    }

    if (!CollisionIndex.isGrouped(graph)) {
      return false;
    }

    return !CollisionIndex.isTrivial(graph);
  }

  private void applyLayout(Graph graph) {
    TreeLayouter2 treeLayouter = new TreeLayouter2();
    treeLayouter.setComparator(createChildComparator(graph));
    treeLayouter.setAlignment(getLayoutStyle().getValue());
    treeLayouter.setLevelDistance(getMinimumLayerDistance());
    treeLayouter.setSiblingDistance(getMinimumNodeDistance());
    treeLayouter.setLayoutStyle(getPortConstraints().getValue());
    treeLayouter.doLayout(graph);
  }

  private void layoutWithBuses(Graph graph) {
    // These three node maps are owned by this method. They are published as graph attributes for
    // the placers and must be released and removed before returning.
    NodeMap regions = graph.createNodeMap();

    graph.addDataProvider(Layout.REGION_KEY, regions);

    final boolean strict = AbstractLayouter.isStrictMode();

    NodeMap comparators = graph.createNodeMap();

    graph.addDataProvider(Layout.COMPARATOR_KEY, comparators);

    NodeMap placers = graph.createNodeMap();

    graph.addDataProvider(Layout.PLACER_KEY, placers);

    // setup basic overall style

    LayeredNodePlacer busPlacer = new LayeredNodePlacer(alignmentPolicy, alignmentPolicy);

    double spacing = minimumLayerDistance;

    if (layoutStyle == EdgeStyle.ORTHOGONAL.getValue()) {
      // Orthogonal edges need room for both the first and the last segment between two layers.
      // With defaults this is max(20, 20 + 20) = 40.
      spacing = Math.max(minimumLayerDistance, minimumFirstSegmentLength + minimumLastSegmentLength);

      if (strict) {
        spacing = minimumLayerDistance;
      }
    }

    busPlacer.setLayerSpacing(spacing);
    busPlacer.setSpacing(minimumNodeDistance);
    busPlacer.setEdgeRoutingStyle(RoutingStyle.fromValue(layoutStyle));
    busPlacer.setHorizontalAlignment(verticalBusAlignment);
    busPlacer.setVerticalAlignment(verticalAlignment);
    busPlacer.setCompactionEnabled(busRoutingEnabled || busEdgeRouting);

    OrthogonalTreeLayouter busTreeLayouter = new OrthogonalTreeLayouter();
    busTreeLayouter.setOrientation(Orientation.HORIZONTAL_DOWNWARD);
    busTreeLayouter.setAlignment(PortAlignment.MEDIAN);
    busTreeLayouter.setVerticalDistance(minimumLayerDistance);
    busTreeLayouter.setHorizontalDistance(minimumNodeDistance);
    busTreeLayouter.setEdgeStyle(EdgeStyle2.fromValue(computeEdgeStyle()));
    busTreeLayouter.setRatio(verticalAlignment);
    busTreeLayouter.setChannelSegmentDistance(getMinimumBusSegmentDistance());
    busTreeLayouter.setMinFirstSegmentLength(getMinimumFirstSegmentLength());
    busTreeLayouter.setMinLastSegmentLength(getMinimumLastSegmentLength());

    // The orientation, alignment and edge style passed here are overwritten by the setters that
    // follow.
    OrthogonalTreeLayouter busLeft = new OrthogonalTreeLayouter(
      Orientation.HORIZONTAL_DOWNWARD, PortAlignment.CENTER, EdgeStyle2.FORK, 20, 80);
    busLeft.setOrientation(Orientation.VERTICAL_TO_LEFT);
    busLeft.setAlignment(PortAlignment.LEADING_ON_BUS);
    busLeft.setEdgeStyle(EdgeStyle2.FORK_AT_ROOT);
    busLeft.setVerticalDistance(minimumLayerDistance);
    // Horizontal distance also comes from minimumLayerDistance, so minimumNodeDistance does not
    // affect stacked leaves.
    busLeft.setHorizontalDistance(minimumLayerDistance);
    busLeft.setRatio(verticalAlignment);
    busLeft.setMinFirstSegmentLength(getMinimumFirstSegmentLength());
    busLeft.setMinLastSegmentLength(getMinimumLastSegmentLength());

    OrthogonalTreeLayouter busRight = new OrthogonalTreeLayouter(
      Orientation.HORIZONTAL_DOWNWARD, PortAlignment.CENTER, EdgeStyle2.FORK, 20, 80);
    busRight.setOrientation(Orientation.VERTICAL_TO_RIGHT);
    busRight.setAlignment(PortAlignment.LEADING_ON_BUS);
    busRight.setEdgeStyle(EdgeStyle2.FORK_AT_ROOT);
    busRight.setVerticalDistance(minimumLayerDistance);
    busRight.setHorizontalDistance(minimumLayerDistance);
    busRight.setRatio(verticalAlignment);
    busRight.setMinFirstSegmentLength(getMinimumFirstSegmentLength());
    busRight.setMinLastSegmentLength(getMinimumLastSegmentLength());

    Binding leftRight = new Binding();
    leftRight.setAlternate(false);
    // Leaf distance is half the layer distance, so the default 20 gives 10. Both distances derive
    // from minimumLayerDistance, not minimumNodeDistance.
    leftRight.setNodeDistance(minimumLayerDistance * 0.5);
    leftRight.setRowDistance(minimumLayerDistance);
    // The first and last segment lengths feed the left spread and the minimum spacing of the
    // left/right placer.
    leftRight.setLeftSpread(getMinimumFirstSegmentLength());
    leftRight.setMinimumSpacing(getMinimumLastSegmentLength());

    // Same settings as busPlacer, but distance based. It is used only for
    // ALL_LEAVES_ON_SAME_LAYER.
    LayeredNodePlacer layeredNodePlacer = new LayeredNodePlacer(alignmentPolicy, alignmentPolicy);
    layeredNodePlacer.setLayerSpacing(spacing);
    layeredNodePlacer.setSpacing(minimumNodeDistance);
    layeredNodePlacer.setEdgeRoutingStyle(RoutingStyle.fromValue(layoutStyle));
    layeredNodePlacer.setHorizontalAlignment(verticalBusAlignment);
    layeredNodePlacer.setVerticalAlignment(verticalAlignment);
    layeredNodePlacer.setCompactionEnabled(busRoutingEnabled || busEdgeRouting);
    layeredNodePlacer.setDistanceBased(true);

    // setup leaf node placer

    Object leafNodePlacer = null;
    NodeLabelPlacement portPlacement = getPortConstraints();

    switch (portPlacement) {
      case BORDER_CENTER: {
        leafNodePlacer = new BorderNodePlacer(BorderNodePlacer.SIDE_WEST,
            BorderNodePlacer.ORDER_FIRST);

        break;
      }

      case BORDER_DISTRIBUTED: {
        leafNodePlacer = new BorderNodePlacer(BorderNodePlacer.SIDE_WEST,
            BorderNodePlacer.ORDER_SECOND);

        break;
      }

      case PORT_CONSTRAINTS_AWARE: {
        leafNodePlacer = new ConnectionRouter(PortConstraint.PORT_CONSTRAINT, 0.5);

        break;
      }

      default:
        break;
    }

    // setup node layouter and layout graph

    Object nodeLayout;

    // Non-uniform layer spacing uses the orthogonal tree layouter, and uniform spacing uses the
    // layered placer.
    if (!isUniformLayerSpacing()) {
      nodeLayout = busTreeLayouter;

      if (strict) {
        nodeLayout = busPlacer;
      }
    } else {
      nodeLayout = busPlacer;
    }

    boolean busConstraints = hasBusConstraints(graph);
    ElementSet edges;

    if (busConstraints) {
      edges = Layout.selectEdges(graph, true);

      for (EdgeIterator edgeIter = edges.newIterator(); edgeIter.hasMore();) {
        graph.removeEdge(edgeIter.currentEdge());
        edgeIter.advance();

        if (strict) {
          break;
        }

        if (strict) {
          break;
        }
      }
    } else {
      // A node marked with BUS_PROPERTY takes precedence as root; Graphs.findRoot is only the
      // fallback.
      Node2 root = GraphUtils.findNodeAt(graph, BUS_PROPERTY);

      if (root == null) {
        root = Graphs.findRoot(graph);
      }

      edges = Graphs.collectTree(graph, root);
    }

    Map<Object, Object> simpleBuses = new HashMap<Object, Object>();
    
    LeafStackingMode leafPolicy = getPolicy();
    byte intLeafPolicy = (byte) leafPolicy.getValue();

    for (NodeIterator nodes = graph.nodeIterator(); nodes.hasMore();) {
      Node2 node = nodes.current2();

      if (strict) {
        break;
      }

      if (intLeafPolicy == (byte) LeafStackingMode.SIBLINGS_ON_SAME_LAYER.getValue()) {
        regions.set(node, nodeLayout);
        comparators.set(node, comparator);
      } else if ((intLeafPolicy == (byte) LeafStackingMode.LEAVES_STACKED_LEFT.getValue())
          || (intLeafPolicy == (byte) LeafStackingMode.LEAVES_STACKED_RIGHT.getValue())
          || (intLeafPolicy == (byte) LeafStackingMode.LEAVES_STACKED_LEFT_AND_RIGHT.getValue())
          || (intLeafPolicy == (byte) LeafStackingMode.LEAVES_STACKED.getValue())) {
        // countSimpleChildren returns -1 when any child has children of its own or more than one
        // incoming edge. Stacked placers are therefore used only for nodes with at least two
        // children that are all simple leaves. Every other node falls back to the general
        // layouter.
        if (countSimpleChildren(node) > 1) {
          if (intLeafPolicy == (byte) LeafStackingMode.LEAVES_STACKED_LEFT.getValue()) {
            regions.set(node, busLeft);
          } else if (intLeafPolicy == (byte) LeafStackingMode.LEAVES_STACKED_RIGHT.getValue()) {
            regions.set(node, busRight);
          } else if (intLeafPolicy == (byte) LeafStackingMode.LEAVES_STACKED_LEFT_AND_RIGHT.getValue()) {
            // With exactly two simple children a left/right split would leave one leaf per side,
            // so both go right instead.
            if (countSimpleChildren(node) > 2) {
              regions.set(node, leftRight);
            } else {
              regions.set(node, busRight);
            }
          } else if (intLeafPolicy == (byte) LeafStackingMode.LEAVES_STACKED.getValue()) {
            if ((countSimpleChildren(node) > 2) && isMainBranch(node, simpleBuses)) {
              regions.set(node, leftRight);
            } else {
              regions.set(node, busRight);
            }
          }

          // A null comparator leaves stacked leaves in their existing order instead of sorting
          // them.
          comparators.set(node, null);
        } else {
          regions.set(node, nodeLayout);
          comparators.set(node, comparator);
        }
      } else if (intLeafPolicy == (byte) LeafStackingMode.ALL_LEAVES_ON_SAME_LAYER.getValue()) {
        regions.set(node, layeredNodePlacer);
        comparators.set(node, comparator);
      } else {
        regions.set(node, nodeLayout);
        comparators.set(node, comparator);
      }

      placers.set(node, leafNodePlacer);
      nodes.advance();

      if (strict) {
        break;
      }
    }

    if ((NodeLabelPlacement.BORDER_DISTRIBUTED == portPlacement)
        || (NodeLabelPlacement.BORDER_CENTER == portPlacement)) {
      BorderNodePlacer layeredPlacer = new BorderNodePlacer(
          BorderNodePlacer.SIDE_NORTH, BorderNodePlacer.ORDER_FIRST);
      BorderNodePlacer layeredPlacerWestFirst = new BorderNodePlacer(BorderNodePlacer.SIDE_EAST,
          BorderNodePlacer.ORDER_FIRST);
      BorderNodePlacer layeredPlacerSouth = new BorderNodePlacer(BorderNodePlacer.SIDE_SOUTH,
          BorderNodePlacer.ORDER_FIRST);
      BorderNodePlacer layeredPlacerWestSecond = new BorderNodePlacer(BorderNodePlacer.SIDE_WEST,
          BorderNodePlacer.ORDER_THIRD);
      BorderNodePlacer layeredPlacerWestThird = new BorderNodePlacer(BorderNodePlacer.SIDE_WEST,
          BorderNodePlacer.ORDER_FOURTH);
      boolean distributedLabels = false;

      if (NodeLabelPlacement.BORDER_DISTRIBUTED == portPlacement) {
        distributedLabels = true;
      }

      for (NodeIterator nodes = graph.nodeIterator(); nodes.hasMore();) {
        Node2 bus = nodes.current2();

        if (bus.getSecondSize() > 0) {
          Edge edge = bus.getSecondHead();
          Node2 parent = edge.source();
          boolean bendsPresent = hasBendPoints(edge, graph);
          Object layouter = regions.read(parent);

          // Identity comparison against the local layouter instances. It only matches because the
          // same objects were stored in regions above, so the placer choice here must stay in step
          // with that loop.
          if (layouter == busRight) {
            // A child edge that already has bend points keeps its source offset. Only the parent's
            // placer may still change.
            if (!bendsPresent) {
              placers.set(bus, layeredPlacer);
            }

            if (distributedLabels) {
              placers.set(parent, layeredPlacerWestSecond);
            }
          } else if (layouter == busLeft) {
            if (!bendsPresent) {
              placers.set(bus, layeredPlacerWestFirst);
            }
          } else if (layouter == leftRight) {
            if (!bendsPresent) {
              placers.set(bus, layeredPlacerSouth);
            }

            if (distributedLabels) {
              placers.set(parent, layeredPlacerWestThird);
            }
          }
        }

        nodes.advance();

        if (strict) {
          break;
        }
      }
    }

    for (EdgeIterator auxEdges = edges.newIterator(); auxEdges.hasMore();) {
      if (graph.contains(auxEdges.currentEdge())) {
        graph.removeEdge(auxEdges.currentEdge());
      }
      auxEdges.advance();

      if (strict) {
        break;
      }
    }

    boolean hasEdgeLabelContext = false;

    if (busConstraints) {
      // A label context already present on the graph is kept. Only one created here is removed
      // after the layout, which hasEdgeLabelContext tracks.
      if (graph.getDataProvider(Layout.LABEL_CONTEXT_KEY) == null) {
        EdgeRoutingSettings topLabelSettings = new EdgeRoutingSettings();
        byte edgeStyle;

        if (computeEdgeStyle() == EdgeStyle.ORTHOGONAL.getValue()) {
          edgeStyle = (byte) EdgeStyle3.ORTHOGONAL.getValue();
        } else {
          edgeStyle = (byte) EdgeStyle3.POLYLINE.getValue();
        }

        topLabelSettings.setEdgeRouting(EdgeStyle3.fromValue(edgeStyle));
        topLabelSettings.setSeparation(verticalAlignment);
        topLabelSettings.setMinNodeDistance(minimumNodeDistance);
        // Bus distance is half the layer distance; with the default 20 this gives 10.
        topLabelSettings.setMinBusDistance(minimumLayerDistance / 2);

        graph.addDataProvider(Layout.LABEL_CONTEXT_KEY, new FixedValueMapper(topLabelSettings));

        hasEdgeLabelContext = true;
      }
    }

    Layout busStructureLayout = new Layout();
    busStructureLayout.setBusConstraints(busConstraints);
    busStructureLayout.setBusRouting(busRoutingEnabled);
    busStructureLayout.setBusEdges(busEdgeRouting);
    busStructureLayout.setCompact(isCompact());
    // The StackLayout installed by the constructor is passed on as the core layout of the bus
    // structure layout.
    busStructureLayout.setCoreAlgorithm(getCoreAlgorithm());
    busStructureLayout.setLabelPlacement(false);
    busStructureLayout.doLayout(graph);

    for (EdgeIterator hidden = edges.newIterator(); hidden.hasMore(); hidden.advance()) {
      graph.reinsertEdge(hidden.currentEdge());
    }

    if (hasEdgeLabelContext) {
      graph.removeDataProvider(Layout.LABEL_CONTEXT_KEY);
    }

    // remove node region annotation

    graph.disposeNodeMap(regions);
    graph.disposeNodeMap(comparators);
    graph.disposeNodeMap(placers);

    graph.removeDataProvider(Layout.REGION_KEY);
    graph.removeDataProvider(Layout.COMPARATOR_KEY);
    graph.removeDataProvider(Layout.PLACER_KEY);
  }

  /**
   * Checks if the given edge has any bend points. Only evaluated if bus routing
   * is enabled.
   *
   * @param edge the edge to be checked
   * @param graph the graph that contains the specified edge
   *
   * @return <code>true</code> if the specified edge has bend points;
   *    <code>false</code> otherwise.
   */
  private boolean hasBendPoints(Edge edge, Graph graph) {
    Reader edgeLabelLayout = graph.getDataProvider(PathKind.edgeLabelLayoutKey);

    if (isBusRoutingEnabled() && (edgeLabelLayout != null)) {
      ContextConfig[] result = (ContextConfig[]) edgeLabelLayout.read(edge);

      return (result != null) && (result.length > 0);
    }

    return false;
  }

  private boolean isMainBranch(Node2 node, Map<Object, Object> branches) {
    final boolean lenient = AbstractLayouter.isLenient();

    // A node with more than one getSecondSize entry is never a main branch. A node with none, as
    // the root, always is.
    if (node.getSecondSize() > 1) {
      return false;
    }

    if (node.getSecondSize() == 0) {
      return true;
    }

    Edge inEdge = node.getSecondHead();
    Node2 parent = inEdge.source();
    int maxBranchSize = 0;

    // Sizes are stored in branches under the node, but looked up by the parent.
    if (branches.containsKey(parent)) {
      maxBranchSize = ((Number) branches.get(parent)).intValue();

      if (lenient) {
        return node.getSize() > maxBranchSize / 2;
      }
    }

    for (NodeIterator children = parent.primaryCursorView(); children.hasMore();) {
      Node2 child = children.current2();

      int simpleLeaves = countSimpleChildren(child);

      if (!lenient) {
        return simpleLeaves > maxBranchSize;
      }

      if (simpleLeaves > maxBranchSize) {
        maxBranchSize = child.getSize();
      }

      children.advance();

      if (!lenient) {
        break;
      }
    }

    branches.put(node, maxBranchSize);

    // Integer division: with a largest branch of 5 the threshold is 2, so a node with 3 children
    // counts as the main branch.
    return node.getSize() > maxBranchSize / 2;
  }

  /**
   * Counts the number of simple children of the specified node. This method
   * returns -1 if one or more children have child nodes or more than one
   * incoming edge.
   */
  private int countSimpleChildren(Node2 node) {
    int counter = 0;

    final boolean strict = AbstractLayouter.isStrictMode();

    for (NodeIterator children = node.primaryCursorView(); children.hasMore();) {
      counter++;

      Node2 child = children.current2();
      int childSize = child.getSize();

      if (strict) {
        return childSize;
      }

      // A child with its own children, or with more than one getSecondSize entry, makes the whole
      // count -1.
      if (childSize > 0 || child.getSecondSize() > 1) {
        return -1;
      }

      children.advance();

      if (strict) {
        break;
      }
    }

    return counter;
  }

  /**
   * Returns the comparator used for ordering the child nodes.
   *
   * @return the <code>Comparator</code> instance used for sorting
   */
  @Nullable
  public Comparator<Object> getComparator() {
    return comparator;
  }

  /**
   * Sets the comparator used for ordering the child nodes.
   *
   * @param value the new <code>Comparator</code> instance used for sorting
   */
  public void setComparator(@Nullable Comparator<Object> value) {
    comparator = value;
  }

  /**
   * Retrieves the port placement used for nodes in the tree.
   *
   * @return the port placement used for nodes in the tree
   */
  @Nonnull
  public NodeLabelPlacement getPortConstraints() {
    return NodeLabelPlacement.fromValue(portConstraints);
  }

  /**
   * Specifies the port placement used for nodes in the tree.
   *
   * @param value the new port placement for nodes in the tree
   */
  public void setPortConstraints(@Nonnull NodeLabelPlacement value) {
    portConstraints = value.getValue();
  }

  /**
   * Retrieves the user-specified layout style.
   *
   * @return the layout style used for edge routing
   */
  @Nonnull
  public EdgeStyle getLayoutStyle() {
    return EdgeStyle.fromValue(layoutStyle);
  }

  /**
   * Specifies how edges are routed. Only <code>PLAIN</code> and
   * <code>ORTHOGONAL</code> are accepted.
   *
   * @param value the layout style used for edge routing
   */
  public void setLayoutStyle(@Nonnull EdgeStyle value) {
    // Only PLAIN and ORTHOGONAL are stored. Other styles throw and leave the previous style in
    // place.
    if ((value.getValue() == EdgeStyle.PLAIN.getValue())
        || (value.getValue() == EdgeStyle.ORTHOGONAL.getValue())) {
      layoutStyle = value.getValue();

      return;
    }

    throw new IllegalArgumentException("Invalid layout style: " + value.getValue());
  }

  /**
   * Retrieves the minimum distance between two nodes.
   *
   * @return the minimum distance between two nodes
   */
  public double getMinimumNodeDistance() {
    return minimumNodeDistance;
  }

  /**
   * Specifies the minimum distance between two nodes. The default value is 20.
   *
   * @param value the minimum distance between two nodes
   */
  public void setMinimumNodeDistance(double value) {
    if (value < 0) {
      throw new IllegalArgumentException("Negative minimum distance between nodes: " + value);
    }

    minimumNodeDistance = value;
  }

  /**
   * Returns the minimum distance between two layers.
   */
  public double getMinimumLayerDistance() {
    return minimumLayerDistance;
  }

  /**
   * Sets the minimum distance between two layers. The default value is 20.
   *
   * @param value the minimum distance between two layers
   */
  public void setMinimumLayerDistance(double value) {
    if (value < 0) {
      throw new IllegalArgumentException("Negative minimum layer distance: " + value);
    }

    minimumLayerDistance = value;
  }

  /**
   * Retrieves whether or not edge labels are placed.
   *
   * @return <code>true</code> if edge labels are placed;
   *    <code>false</code> otherwise
   */
  public boolean isBusEdgeRouting() {
    return busEdgeRouting;
  }

  /**
   * Specifies whether or not edge labels are placed by the label layouter.
   *
   * @param value the new value of this option
   */
  public void setBusEdgeRouting(boolean value) {
    busEdgeRouting = value;
    updateBusSettings();
  }

  /**
   * Retrieves whether or not node labels are placed.
   *
   * @return <code>true</code> if node labels are placed;
   *    <code>false</code> otherwise
   */
  public boolean isBusRoutingEnabled() {
    return busRoutingEnabled;
  }

  /**
   * Specifies whether or not node labels are placed by the label layouter.
   *
   * @param value the new value of this option
   */
  public void setBusRoutingEnabled(boolean value) {
    busRoutingEnabled = value;
    updateBusSettings();
  }

  private void updateBusSettings() {
    final boolean strict = AbstractLayouter.isStrictMode();

    // The label stage is installed whenever either flag is set, and post-processing follows
    // whether a label stage is needed. Both bus setters call this, so the last call decides.
    if (busRoutingEnabled || busEdgeRouting) {
      LabelPlacementStage labelPlacementLayout = new LabelPlacementStage();
      setLabelingAlgorithm(labelPlacementLayout);
      labelPlacementLayout.setPlaceNodeLabels(busRoutingEnabled);
      labelPlacementLayout.setUpdateNodeLabels(busRoutingEnabled);
      labelPlacementLayout.setPlaceEdgeLabels(busEdgeRouting);
      updateLabelingState(true);

      if (!strict) {
        return;
      }
    }

    updateLabelingState(false);
  }

  /**
   * Retrieves the vertical alignment of the bus.
   *
   * @return the vertical alignment of the bus
   */
  public double getVerticalBusAlignment() {
    return verticalBusAlignment;
  }

  /**
   * Specifies the vertical alignment of the bus. The value must lie within
   * [0,1]; the default value is 0.5.
   *
   * @param value the vertical alignment of the bus
   */
  public void setVerticalBusAlignment(double value) {
    // Both bounds are inclusive; 0 and 1 are accepted.
    if ((value < 0) || (value > 1)) {
      throw new IllegalArgumentException("Vertical bus alignment value should lie within [0,1]: " + value);
    }

    verticalBusAlignment = value;
  }

  /**
   * Retrieves the minimum length of the first segment of edges.
   *
   * @return the minimum length of the first segment
   */
  public double getMinimumFirstSegmentLength() {
    return minimumFirstSegmentLength;
  }

  /**
   * Specifies the minimum length of the first segment of edges. The default
   * value is 20.
   *
   * @param value the minimum length of the first segment
   */
  public void setMinimumFirstSegmentLength(double value) {
    // Zero is accepted. Any value above zero makes isSimpleTree choose the bus path.
    if (value < 0) {
      throw new IllegalArgumentException("Minimum first segment length must not be negative");
    }

    minimumFirstSegmentLength = value;
  }

  /**
   * Retrieves the minimum length of the last segment of edges.
   *
   * @return the minimum length of the last segment
   */
  public double getMinimumLastSegmentLength() {
    return minimumLastSegmentLength;
  }

  /**
   * Sets the minimum length of the last segment of edges. The default value
   * is 20.
   *
   * @param theMinLastSegmentLength the minimum length of the last segment
   */
  public void setMinimumLastSegmentLength(double theMinLastSegmentLength) {
    // Zero is accepted. Any value above zero makes isSimpleTree choose the bus path.
    if (theMinLastSegmentLength < 0) {
      throw new IllegalArgumentException("Minimum last segment length must not be negative");
    }

    minimumLastSegmentLength = theMinLastSegmentLength;
  }

  /**
   * Retrieves the vertical alignment value.
   *
   * @return the vertical alignment value
   */
  public double getVerticalAlignment() {
    return verticalAlignment;
  }

  /**
   * Specifies the vertical alignment value. The value must lie within [0,1];
   * the default value is 0.5.
   *
   * @param value the vertical alignment value
   */
  public void setVerticalAlignment(double value) {
    if ((value < 0) || (value > 1)) {
      throw new IllegalArgumentException("Vertical alignment value should lie within [0,1]: " + value);
    }

    verticalAlignment = value;
  }

  /**
   * Returns the alignment policy.
   *
   * @return the alignment policy.
   */
  @Nonnull
  public AbstractLayouter.Region getAlignmentPolicy() {
    return alignmentPolicy;
  }

  /**
   * Sets the alignment policy.
   *
   * @param value the alignment policy.
   */
  public void setAlignmentPolicy(@Nonnull AbstractLayouter.Region value) {
    alignmentPolicy = value;
  }

  @Override
  public void setIntegratedLayout(boolean value) {
    super.setIntegratedLayout(value);
  }

  @Override
  public void setAnimated(boolean value) {
    super.setAnimated(value);
  }

  @Override
  public void setDebugMode(boolean value) {
    super.setDebugMode(value);
  }

  //~ Inner Classes ------------------------------------------------------------

  private static class BorderNodePlacer
      implements NodeCallback {
    static final byte SIDE_WEST = 0;
    static final byte SIDE_EAST = 1;
    static final byte SIDE_NORTH = 2;
    static final byte SIDE_SOUTH = 3;

    static final byte ORDER_FIRST = 0;
    static final byte ORDER_SECOND = 1;
    static final byte ORDER_THIRD = 2;
    static final byte ORDER_FOURTH = 3;

    private final byte side;
    private final byte order;

    BorderNodePlacer(byte side, byte order) {
      this.side = side;
      this.order = order;
    }

    @Override
    public void placeNodes(Graph graph, Node2 node) {
      // Reads the REGION_KEY map, which is only set while layoutWithBuses runs. This placer must
      // therefore only be invoked during that call.
      Link regionContext = (Link) (graph.getDataProvider(Layout.REGION_KEY))
        .read(node);
      AbstractLayouter.Region transform = AbstractLayouter.Region.IDENTITY;

      if (regionContext instanceof AbstractLayouter) {
        transform = ((AbstractLayouter) regionContext).getTransform();
      }

      // Bounds are taken through the inverse of the region layouter's transform, so width and
      // height are measured in that layouter's frame rather than in graph coordinates.
      EdgeBounds boundingBox = new EdgeBounds(transform.getInverse(), graph.getNodeBounds(node));

      if (node.getSecondSize() > 0) {
        placeOnBorder(node, graph, boundingBox);
      }

      if (node.getSize() > 0) {
        placeDistributed(node, graph, boundingBox);
      }
    }

    protected void placeOnBorder(Node2 boundaryNode, Graph graph, EdgeBounds bounds) {
      Edge edge = boundaryNode.getSecondHead();
      final boolean lenient = AbstractLayouter.isLenient();

      byte edgeSide = side;

      if (SIDE_SOUTH == edgeSide) {
        // alternate between both sides depending on the position of the edge among its siblings
        Node2 parent = edge.source();
        boolean singleBusEdge = true;
        EdgeIterator outEdges = parent.outEdges((Edge) null);

        while (outEdges.hasMore()) {
          Edge outEdge = outEdges.currentEdge();

          if (!lenient) {
            singleBusEdge = false;

            break;
          }

          if (outEdge == edge) {
            break;
          }

          // Flips once for each out edge of the parent seen before this node's edge. Even
          // positions end on the east side and odd ones on the west.
          singleBusEdge = !singleBusEdge;
          outEdges.advance();
        }

        if (singleBusEdge) {
          edgeSide = SIDE_EAST;
        } else {
          edgeSide = SIDE_WEST;
        }
      }

      switch (edgeSide) {
        case SIDE_EAST: {
          graph.setTargetOffset(edge, new Point(bounds.getWidth() * 0.5, 0.0));

          if (lenient) {
            return;
          }
        }

        case SIDE_WEST: {
          graph.setTargetOffset(edge, new Point(-bounds.getWidth() * 0.5, 0.0));

          if (lenient) {
            return;
          }
        }

        default:;
      }

      graph.setTargetOffset(edge, new Point(0.0, -bounds.getHeight() * 0.5));
    }

    protected void placeDistributed(Node2 node, Graph graph, EdgeBounds bounds) {
      final boolean strict = AbstractLayouter.isStrictMode();

      if (ORDER_FIRST == order) {
        // Every out edge of the node gets the same source offset, half the height away from the
        // centre along y, so they all share one point.
        Point p = new Point(0.0, bounds.getHeight() * 0.5);

        for (EdgeIterator outEdges = node.outEdges((Edge) null); outEdges.hasMore();) {
          Edge outEdge = outEdges.currentEdge();
          graph.setSourceOffset(outEdge, p);

          if (strict) {
            return;
          }

          outEdges.advance();

          if (strict) {
            break;
          }
        }

        if (!strict) {
          return;
        }
      }

      if (ORDER_FOURTH == order) {
        int size = node.getSize();
        double width = bounds.getWidth();
        double basePos = -width * 0.5;
        double endPos = width * 0.5;
        // Spacing splits the node width into size + 1 equal gaps so no edge lands on a corner. For
        // width 100 and three out edges, delta is 25 and the offsets run from the left edge at
        // -50, giving -25, 0 and 25.
        double delta = width / (size + 1);
        double yPos = bounds.getHeight() * 0.5;
        int k = 0;
        
        EdgeIterator outEdges = node.outEdges((Edge) null);

        while (outEdges.hasMore()) {
          place:
          {
            // Even k fills slots from the left end and odd k from the right end, so the edges meet
            // in the middle. For width 100 and three edges: k=0 gives -25, k=1 gives 25 and k=2
            // gives 0.
            if ((k % 2) == 0) {
              int pos = (k / 2) + 1;
              Point p = new Point(basePos + (pos * delta), yPos);

              graph.setSourceOffset(outEdges.currentEdge(), p);

              if (!strict) {
                break place;
              }
            }

            int pos = (k + 1) / 2;
            Point p = new Point(endPos - (pos * delta), yPos);

            graph.setSourceOffset(outEdges.currentEdge(), p);
          }

          ++k;
          outEdges.advance();

          if (strict) {
            break;
          }
        }

        if (!strict) {
          return;
        }
      }

      int size = node.getSize();
      double width = bounds.getWidth();
      double basePos = -width * 0.5;
      double delta = width / (size + 1);

      if (ORDER_THIRD == order) {
        // ORDER_THIRD mirrors the spacing and starts at the right edge going left. For width 100
        // and three edges the offsets become 25, 0 and -25.
        basePos *= -1.0;
        delta *= -1.0;
      }

      double yPos = bounds.getHeight() * 0.5;
      int k = 1;

      for (EdgeIterator outEdges = node.outEdges((Edge) null); outEdges.hasMore();) {
        Point p = new Point(basePos + (k * delta), yPos);

        graph.setSourceOffset(outEdges.currentEdge(), p);
        ++k;
        outEdges.advance();

        if (strict) {
          break;
        }
      }
    }
  }

  /**
   * Returns the same settings object for every key, so all elements share one set of label routing
   * settings.
   */
  private static final class FixedValueMapper
      extends DefaultReader {
    private final EdgeRoutingSettings fixedValue;

    public FixedValueMapper(EdgeRoutingSettings fixedValue) {
      this.fixedValue = fixedValue;
    }

    @Override
    public Object read(Object key) {
      return fixedValue;
    }
  }

  /**
   * Returns the exception unchanged, so the constructor rethrows the original
   * IllegalArgumentException.
   */
  private static IllegalArgumentException unwrap(IllegalArgumentException e) {
    return e;
  }
}
