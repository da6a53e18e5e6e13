/*
 * Holds the routing options and per-graph scratch maps that a series-parallel layout reads while
 * routing, and hands out per-node and per-edge settings that fall back to layout defaults. The
 * constructor copies option values from the SeriesParallelLayout and creates node and edge maps on
 * the graph. It takes the port constraint maps when the graph provides them. It also replaces the
 * graph's edge-layout-descriptor provider with a RouteLookup that tries the earlier provider first
 * and then routeCache. applyEdgeRoute writes per-edge SegmentLengths into routeCache, and
 * getRouteOf reads them back through that installed provider. finishLayout comes last: it disposes
 * the grid calculator, clears the port maps, reinstalls or removes the descriptor provider and
 * disposes the maps the constructor created.
 */
package A.A.A.C.I;

import app.layout.Block;
import app.layout.EdgeType;
import app.layout.Graph;
import app.layout.ports.ForkPortAssignment;
import app.layout.Keys;
import app.layout.LabelStyle;
import app.layout.PathValue;
import app.graph2.AttributeMap;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.EntryStore;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.PortAssignment;
import app.graph2.Factory;
import app.graph2.Reader;

import java.util.Comparator;

class OrthogonalRouter {

   //~ Static fields/initializers -----------------------------------------------------------

   private static final double SQRT_TWO = Math.sqrt(2.0);

   //~ Instance fields ----------------------------------------------------------------------

   private final NodeMap routes;
   /**
    * Port constraints read from the graph's SOURCE_PORT_CONSTRAINT_KEY provider. The field is null
    * when the graph has no such provider, and getSourceSides then returns null as well.
    */
   private PortAssignment sourcePorts;
   private PortAssignment targetPorts;
   private final Graph context;
   private final NodeMap nodeNumbering;
   private final EdgeMap edgeData;
   /**
    * Style that getStyleOf returns for nodes without their own entry under portAssignmentKey.
    */
   private final LayoutStep defaultStyle;
   /**
    * Fallback used by getComparatorOf when a node has no comparer of its own.
    */
   private final Comparator<Object> comparator;
   private final Block edgeRouter;
   /**
    * Set to 2 in the constructor and not changed afterwards.
    */
   private final double defaultDistance;
   /**
    * An edge map, created on the graph in the constructor and disposed in finishLayout. It is only
    * handed out through getNodeData.
    */
   private final EdgeMap nodeData;
   /**
    * Fallback descriptor returned by getRouteOf when no provider yields one for the edge.
    */
   private final SegmentLengths defaultRoute;
   private final double edgeSpacing;
   private final double nodeDistance;
   private final double portSpacing;
   private final boolean compact;
   private final double bendCost;
   private final OrthogonalEdgeRouter2 gridCalculator;
   private final boolean nodeSideRouting;
   /**
    * The routing style value narrowed to a byte, so isOctilinear compares it against a narrowed
    * RouteStyle value.
    */
   private final byte styleCode;
   private final double edgeSpace;
   /**
    * Bend spacing from the layout. It is used only to derive getCornerRadius.
    */
   private final double cellSize;
   private final double layerHeight;
   /**
    * Provider that was registered under edgeLayoutDescriptorKey before this router replaced it, or
    * null. RouteLookup checks it before routeCache, and finishLayout puts it back.
    */
   private final Reader routeOverrides;
   /**
    * Descriptors written by setRouteOf. RouteLookup reads them when the earlier provider has no
    * value for the edge.
    */
   private final EdgeMap routeCache;
   /**
    * Holds whatever reader setCurrentRoutes last stored, and is null until then.
    */
   private Reader currentRoutes;

   //~ Constructors -------------------------------------------------------------------------

   public OrthogonalRouter(final Graph graph, final SeriesParallelLayout context)
   {
      this.context = graph;
      nodeData = graph.createEdgeMap();
      routes = graph.createNodeMap();
      nodeNumbering = graph.createNodeMap();
      edgeData = graph.createEdgeMap();

      final boolean debug = SegmentLengths.needsInitialization();
      defaultDistance = 2;
      edgeRouter = new PortSideAdjuster();

      // Built with a reference back to this router; finishLayout disposes it first.
      this.gridCalculator = new OrthogonalEdgeRouter2(graph, this);

      // reads options
      this.defaultStyle = context.getDefaultPortAssignment();
      this.comparator = context.getOutEdgeComparer();
      this.styleCode = (byte) context.getEdgeRoutingStyle().getValue();
      this.edgeSpace = context.getMinimumDistance();
      this.layerHeight = context.getSpacingFactor();
      this.cellSize = context.getBendSpacing();

      // port assignments stored on the graph are used if present
      if (graph.getDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY) != null) {
         this.sourcePorts = PortAssignment.forGraph(graph, Keys.SOURCE_PORT_CONSTRAINT_KEY);

         if (debug) {
            this.sourcePorts = null;
         }
      }
      else {
         this.sourcePorts = null;
      }

      if (graph.getDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY) != null) {
         this.targetPorts = PortAssignment.forGraph(graph, Keys.TARGET_PORT_CONSTRAINT_KEY);

         if (debug) {
            this.targetPorts = null;
         }
      }
      else {
         this.targetPorts = null;
      }

      // The existing provider must be captured before the RouteLookup replaces it. Otherwise
      // RouteLookup could not prefer its values and finishLayout could not reinstall it.
      this.routeOverrides = graph.getDataProvider(SeriesParallelLayout.edgeLayoutDescriptorKey);
      this.routeCache = Factory.createSourceProperty();
      // From here on getRouteOf reads through RouteLookup, so descriptors stored by setRouteOf
      // become visible to it.
      graph.addDataProvider(SeriesParallelLayout.edgeLayoutDescriptorKey, new RouteLookup(this));
      this.defaultRoute = context.getDefaultEdgeLayoutDescriptor();

      this.edgeSpacing = context.getLabelSpacing();
      this.nodeDistance = context.getNodeDistance();
      this.portSpacing = context.getPortDistance();
      this.bendCost = context.getPortRatio();
      this.nodeSideRouting = context.isConsiderNodeLabels();
      this.compact = context.isReverseEdges();
   }

   //~ Methods ------------------------------------------------------------------------------

   public Edge computeEdgeRouting(final Edge edge) {
      // Delegates to the grid calculator to map an edge back to its original edge.
      return getGridCalculator().getOriginalEdge(edge);
   }

   /**
    * Starts a Region from the node's bounds. EdgeLabelPlacer adds label bounds to it when node
    * labels are considered, and node label bounds when the graph has an EdgeType.KEY reader.
    */
   public Region computeRoutes(final Node2 node) {
      final Graph g2 = getContext();

      final Region box = new Region();
      box.setBox(g2.getBounds(node));

      final EdgeLabelPlacer epl = new EdgeLabelPlacer(node, g2, getNodeNumbering(), getEdgeData());

      if (this.isNodeSideRouting()) {
         epl.addLabelBounds(box);
      }

      if (g2.getReader(EdgeType.KEY) != null) {
         epl.addNodeLabelBounds(box);
      }

      return box;
   }

   /**
    * A Region stored by storeRoutes wins. Otherwise the node's PortPair under decompositionKey is
    * consulted, so such a node must carry one. Side 0 yields a Region around the edge between the
    * pair's two nodes, and any other side yields an empty Region.
    */
   public Region loadRoutes(final Node2 node) {
      final Region orthoBox = (Region) routes.read(node);

      if (orthoBox != null) {
         return orthoBox;
      }

      final PortPair routeInfo = (PortPair) node.getGraph().getDataProvider(SeriesParallelChecker.decompositionKey).read(node);

      if (0 == routeInfo.getSide()) {
         final Edge e = routeInfo.getFirst().findEntry(routeInfo.getSecond());

         return new Region(getContext(), e);
      }

      return new Region();
   }

   public void storeRoutes(final Node2 node, final Region routeData) {
      routes.set(node, routeData);
   }

   /**
    * The descriptor provider is handled before the maps are disposed. This leaves the graph with
    * its earlier provider, or with none, rather than with the RouteLookup installed by the
    * constructor.
    */
   public void finishLayout() {
      final boolean debug = SegmentLengths.isInitialized();

      gridCalculator.dispose();

      if (sourcePorts != null) {
         sourcePorts.clear();
      }

      if (targetPorts != null) {
         targetPorts.clear();
      }

      if (this.routeOverrides != null) {
         context.addDataProvider(SeriesParallelLayout.edgeLayoutDescriptorKey, this.routeOverrides);

         if (!debug) {
            context.removeDataProvider(SeriesParallelLayout.edgeLayoutDescriptorKey);
         }
      }
      else {
         // No provider existed before construction, so removing the key leaves the graph as it was
         // found.
         context.removeDataProvider(SeriesParallelLayout.edgeLayoutDescriptorKey);
      }

      // Disposes each of the four maps the constructor created on the graph. routeCache came from
      // Factory and is not disposed here.
      context.disposeNodeMap(routes);
      context.disposeNodeMap(nodeNumbering);
      context.disposeEdgeMap(edgeData);
      context.disposeEdgeMap(nodeData);
   }

   public Graph getContext() {
      return this.context;
   }

   public NodeMap getNodeNumbering() {
      return this.nodeNumbering;
   }

   public EdgeMap getEdgeData() {
      return this.edgeData;
   }

   /**
    * Per-node override under portAssignmentKey, else defaultStyle. The provider is looked up anew
    * on every call, so changes to it take effect immediately.
    */
   public LayoutStep getStyleOf(final Node2 node) {
      final Reader assignments = context.getDataProvider(SeriesParallelLayout.portAssignmentKey);

      return ((assignments == null) || (assignments.read(node) == null)) ? this.defaultStyle
                                                                             : (LayoutStep) assignments.read(node);
   }

   public Block getEdgeRouter() {
      return this.edgeRouter;
   }

   public double getDefaultDistance() {
      return defaultDistance;
   }

   public EntryStore getSourceSides() {
      return (this.sourcePorts != null) ? this.sourcePorts.getMap() : null;
   }

   public EntryStore getTargetSides() {
      return (this.targetPorts != null) ? this.targetPorts.getMap() : null;
   }

   public EdgeMap getNodeData() {
      return this.nodeData;
   }

   /**
    * With RouteLookup installed, the lookup order is: the earlier provider, then routeCache, then
    * defaultRoute. An edge with none of these gets the shared default instance.
    */
   public SegmentLengths getRouteOf(final Edge edge) {
      final Reader descriptors = context.getDataProvider(SeriesParallelLayout.edgeLayoutDescriptorKey);

      return ((descriptors == null) || (descriptors.read(edge) == null)) ? this.defaultRoute
                                                                             : (SegmentLengths) descriptors.read(edge);
   }

   public void setRouteOf(final Edge edge, final SegmentLengths descriptor) {
      this.routeCache.set(edge, descriptor);
   }

   /**
    * Same fallback pattern as getStyleOf; the unchecked cast trusts whatever the comparer provider
    * stores.
    */
   public Comparator<Object> getComparatorOf(final Node2 node) {
      final Reader comparers = context.getDataProvider(SeriesParallelLayout.outEdgeComparerKey);

      return ((comparers == null) || (comparers.read(node) == null)) ? comparator : (Comparator<Object>) comparers
                 .read(node);
   }

   public double getEdgeSpacing() {
      return this.edgeSpacing;
   }

   public double getNodeMargin() {
      return this.nodeDistance;
   }

   public double getPortSpacing() {
      return this.portSpacing;
   }

   public boolean isCompact() {
      return this.compact;
   }

   public double getBendCost() {
      return this.bendCost;
   }

   public OrthogonalEdgeRouter2 getGridCalculator() {
      return this.gridCalculator;
   }

   public boolean isNodeSideRouting() {
      return this.nodeSideRouting;
   }

   public byte getStyleCode() {
      return this.styleCode;
   }

   public double getEdgeSpace() {
      return this.edgeSpace;
   }

   /**
    * Half the bend spacing times the square root of two, which is half the diagonal of a square
    * whose side is the bend spacing. For example, bend spacing 10 gives 5 * 1.414, about 7.07.
    */
   public double getCornerRadius() {
      return (cellSize / 2.0) * SQRT_TWO;
   }

   public double getLayerHeight() {
      return this.layerHeight;
   }

   public boolean isOctilinear() {
      return getStyleCode() == (byte) RouteStyle.OCTILINEAR.getValue();
   }

   public boolean isDistributed(final Node2 node) {
      final LayoutStep style = getStyleOf(node);
      // Any style that is not a ForkPortAssignment counts as distributed; a ForkPortAssignment counts only when
      // its mode equals DISTRIBUTED.
      final boolean orthogonalDistribution = !(style instanceof ForkPortAssignment)
                                             || ((byte) ((ForkPortAssignment) style).getMode().getValue()
                                                 == (byte) LabelSpacing.DISTRIBUTED.getValue());

      return orthogonalDistribution;
   }

   /**
    * False whenever the node's style is not a ForkPortAssignment, including when the default style
    * is not one.
    */
   public boolean isAtNodeRoute(final Node2 node) {
      final LayoutStep style = getStyleOf(node);

      return style instanceof ForkPortAssignment && isAtNode((ForkPortAssignment) style);
   }

   public boolean isAtNode(final ForkPortAssignment style) {
      return (byte) style.getForkStyle().getValue() == (byte) LabelPosition.AT_NODE.getValue();
   }

   /**
    * Gives edges taken from component's iterator their own descriptor derived from e's, through
    * applyEdgeRoute.
    */
   public void routeEdges(final Edge e, final ElementSet component) {
      final SegmentLengths descriptor = getRouteOf(e);

      final boolean debug = SegmentLengths.isInitialized();
      EdgeIterator elements = component.newIterator();

      while (elements.hasMore()) {
         applyEdgeRoute(e, descriptor, elements.currentEdge());
         elements.advance();

         if (!debug) {
            break;
         }
      }
   }

   /**
    * Derives one edge's descriptor from e's. The minimum first segment is kept only where edge
    * starts at e's source, or at a node the grid calculator reports as mirrored whose
    * getSecondSize is 2. The minimum last segment is kept only where edge ends at e's target, or
    * at a self-loop node whose getSize is 2. Other ends get 0. Example: with first 20 and last 15,
    * an inner edge matching neither case stores 0 and 0.
    */
   public void applyEdgeRoute(final Edge e, final SegmentLengths descriptor, final Edge edge) {
      final Node2 tree = edge.getSource();

      final boolean debug = SegmentLengths.isInitialized();
      final Node2 tree3 = edge.getTarget();
      double firstSegmentDistance = 0;

      if (tree.equals(e.getSource())
             || (gridCalculator.isMirrored(tree) && (tree.getSecondSize() == 2))) {
         firstSegmentDistance = descriptor.getMinFirstSegment();

         if (!debug) {
            firstSegmentDistance = 0.0;
         }
      }

      double lastSegmentDistance = 0;

      if (tree3.equals(e.getTarget())
             || (gridCalculator.isSelfLoop(tree3) && (tree3.getSize() == 2))) {
         lastSegmentDistance = descriptor.getMinLastSegment();

         if (!debug) {
            lastSegmentDistance = 0.0;
         }
      }

      // A copy is stored so that e's descriptor, which may be the shared default, keeps its own
      // segment values.
      final SegmentLengths descriptor2 = descriptor.copy();
      descriptor2.setMinFirstSegment(firstSegmentDistance);
      descriptor2.setMinLastSegment(lastSegmentDistance);
      setRouteOf(edge, descriptor2);
   }

   void setCurrentRoutes(Reader reader){
      currentRoutes = reader;
   }

   Reader getCurrentRoutes() {
      return currentRoutes;
   }

   //~ Inner Classes ------------------------------------------------------------------------

   private static class PortSideAdjuster extends Block {

      /**
       * Turns vertical placements into sides. A result reporting isAbove gets LEFT_OF_EDGE, and
       * one reporting isBelow gets RIGHT_OF_EDGE. Other results keep what the superclass produced.
       */
      @Override
      protected PathValue normalizeDescriptor(final PathValue descriptor) {
         final boolean debug = SegmentLengths.needsInitialization();
         final PathValue result = super.normalizeDescriptor(descriptor);

         if (result.isAbove()) {
            result.setStyle(LabelStyle.LEFT_OF_EDGE);

            if (!debug) {
               return result;
            }
         }

         if (result.isBelow()) {
            result.setStyle(LabelStyle.RIGHT_OF_EDGE);
         }

         return result;
      }
   }

   // prefers the previously installed descriptors, falls back to the computed routes
   private static final class RouteLookup extends DefaultReader {

      private final OrthogonalRouter owner;

      public RouteLookup(OrthogonalRouter owner) {
         this.owner = owner;
      }

      /**
       * A non-null value from the earlier provider takes precedence over routeCache. A null from
       * it falls through, so edges it does not cover get the computed descriptors.
       */
      @Override
      public Object read(Object key) {
         if (owner.routeOverrides != null && owner.routeOverrides.read(key) != null) {
            return owner.routeOverrides.read(key);
         }

         return owner.routeCache.read(key);
      }
   }
}
