/*
 * Takes part in connector routing only when some directed edge's layout asks for path- or
 * segments-as-needed bus routing, and afterwards hides chosen edges from the bus descriptor
 * lookup. initialize copies the settings into the inherited router flags and grid fields, scans
 * the edges, and on success stores the graph's bus descriptor reader as both the current and the
 * base filter. shareSameChannel compares descriptors through the current filter. postProcess
 * splits each bus group into matched and unmatched edges, asks computeNudgeSet which edges to
 * ignore, and installs an ExcludingFilter that reads null for them and defers to the base reader
 * otherwise.
 */
package A.A.A.C.L.penalty;

import app.graph2.Boundable;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.SegmentIterator;
import app.graph2.SlotNode;
import app.graph2.Sorter;
import app.layout.Graph;
import app.layout.Layouter;
import app.bus.routing.ConnectorRouter2;
import app.bus.routing.RouteMode;
import app.bus.routing.RoutingConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Connector router for as-needed bus routing. It is only active when an edge requests such
 * routing and, after routing, excludes selected edges from the shared bus descriptor lookup.
 */
class GridRouteFilter
    extends ConnectorRouter2 {
  /**
   * Endpoint kinds returned by getEndpointKind; any routing style other than octilinear or curved
   * maps to the default kind.
   */
  static final int KIND_DEFAULT = 0;
  static final int KIND_OCTILINEAR = 1;
  static final int KIND_CURVED = 2;

  private final Settings options;

  /**
   * blockedFilter is the reader used for channel sharing and installed on the graph, while
   * baseFilter keeps the graph's own descriptor reader that every ExcludingFilter delegates to;
   * both stay null until initialize finds a qualifying edge.
   */
  private Reader blockedFilter, baseFilter;

  GridRouteFilter(final Settings options) {
    super();

    this.options = options;
    this.tolerance = 1.0e-6;
  }

  boolean isEnabled() {
    return changed;
  }

  @Override
  protected boolean initialize(
      final Graph graph,
      final Layouter layouter,
      final Reader directedGetter) {
    SlotNode[] runtimeBuffers = SearchStage.getSharedBuffers();

    // Automatic routing is off only when neither rerouting of affected edges nor polyline
    // simplification is requested.
    this.noAutoRoute = !this.options.isRerouteAffected() && !this.options.isSimplifyPolylines();
    this.fixedOnly = !options.isRemoveNonAxisEdges();
    this.skipRouting = false;
    this.allowNudge = options.isSimplifyPolylines();

    this.blocked = (this.options.getMaximumDuration() < 1000);

    if (runtimeBuffers != null) {
      this.blocked = false;
    }

    // See if the grid is set
    Grid grid = this.options.getLabelCalculator();

    // Grid keeps its spacing at least 1, and its even and odd offsets become the x and y of the
    // routing origin; with no grid the spacing is 0.
    if (grid != null) {
      this.gridSpacing = grid.getSpacing();
      this.origin = new Point(grid.getEvenOffset(), grid.getOddOffset());

      if (runtimeBuffers != null) {
        this.gridSpacing = 0;
      }

    } else {
      this.gridSpacing = 0;
    }

    boolean hasDirected = false;

    final EdgeIterator iterator = graph.edges();

    // See if bus routing mode is to be enabled
    for (;;) {
      if (!iterator.hasMore()) {
        break;
      }

      final Edge edge = iterator.currentEdge();

      // The directed reader is consulted for every edge, but the layout settings are looked up
      // only for directed ones.
      final boolean directed = directedGetter.readBoolean(edge);

      if (runtimeBuffers != null) {
        hasDirected = directed;
        break;
      }

      if (directed) {
        final NodeState state = this.options.lookupLayout(edge);

        // Stop scanning once an edge requests as-needed bus routing
        if (((byte) state.getRoutingPolicy().getValue() == (byte) RouteMode.PATH_AS_NEEDED.getValue())
            || ((byte) state.getRoutingPolicy().getValue()
                == (byte) RouteMode.SEGMENTS_AS_NEEDED.getValue())) {
          hasDirected = true;
          break;
        }
      }

      iterator.advance();
    }

    // With no qualifying edge initialize reports false and leaves both filters null, so
    // shareSameChannel then always answers false.
    if (!hasDirected) {
      return false;
    }

    // Start with the bus descriptors of the graph as the channel lookup
    this.blockedFilter = graph.getProperty(Settings.BUS_DESCRIPTOR_KEY);
    this.baseFilter = blockedFilter;

    return true;
  }

  @Override
  protected double getMinClearance() {
    return this.options.getMinNodeEdgeDistance();
  }

  @Override
  protected RoutingConfig createNodeState(
      final Reader directedGetter,
      final Edge edge) {
    return new RoutingSettingsView(
        this.options.lookupLayout(edge), directedGetter.readBoolean(edge));
  }

  @Override
  protected RoutingConfig getNodeState(final Edge edge) {
    return (RoutingSettingsView) super.getNodeState(edge);
  }

  @Override
  protected int getEndpointKind(final Edge link) {
    // The cast holds because createNodeState builds a RoutingSettingsView for every edge.
    final byte attachment = (byte) ((RoutingSettingsView) getNodeState(link)).getOptions()
        .getRoutingStyle().getValue();

    if (attachment == (byte) RoutingStyle.OCTILINEAR.getValue()) {
      return KIND_OCTILINEAR;
    } else if (attachment == (byte) RoutingStyle.CURVED.getValue()) {
      return KIND_CURVED;
    } else {
      return KIND_DEFAULT;
    }
  }

  @Override
  protected boolean shareSameChannel(final Edge first, final Edge second) {
    // Two edges share a channel only when the first has a non-null descriptor equal to the
    // second's; an edge hidden by an ExcludingFilter reads null and so never shares.
    return (this.blockedFilter != null)
        && (this.blockedFilter.read(first) != null)
        && this.blockedFilter.read(first).equals(this.blockedFilter.read(second));
  }

  @Override
  protected void postProcess(final Graph graph) {
    final HashMap edgeSets = new HashMap();
    SlotNode[] runtimeBuffers = SearchStage.getSharedBuffers();

    // findBusEdges fills edgeSets with one ElementSet per descriptor; an empty list means there
    // are no bus groups to process.
    final List routingTypes = BusEdgeRouter.findBusEdges(graph, edgeSets);

    if (routingTypes.isEmpty()) {
      return;
    }

    for (final Iterator iter = routingTypes.iterator();;) {
      if (!iter.hasNext()) {
        return;
      }

      final RoutingOptions routeDescriptor = (RoutingOptions) iter.next();

      final ElementSet currentSet = (ElementSet) edgeSets.get(routeDescriptor);
      // The descriptor's first path is the reference route; when it is null every affected,
      // unrouted edge without bends counts as matched.
      final PointPath toBeMatched = routeDescriptor.getFirst();
      final ElementSet unmatched = new ElementSet();
      final ElementSet matched = new ElementSet();

      final EdgeIterator elIter = currentSet.newIterator();

      for (;;) {
        if (!elIter.hasMore()) {
          break;
        }

        final Edge edge = elIter.currentEdge();

        final RoutingSettingsView state = (RoutingSettingsView) getNodeState(edge);

        boolean unneeded = state.isRouted();

        if (runtimeBuffers != null) {
          break;
        }

        // Edges already routed or carrying bends are marked routed, unaffected edges become
        // unmatched, affected ones whose route shares an axis-aligned segment pair with the
        // reference become matched, and the rest are marked routed.
        if (unneeded || (state.getBends() != null)) {
          state.setRouted(true);
        } else if (!state.isOriginallyAffected()) {
          unmatched.add(edge);
        } else if ((toBeMatched == null) || sameBoundary(graph.getRoute(edge), toBeMatched)) {
          matched.add(edge);

          if (runtimeBuffers != null) {
            state.setRouted(true);
          }
        } else {
          state.setRouted(true);
        }

        elIter.advance();
      }

      final HashSet ignoredEdges = computeNudgeSet(graph, unmatched, matched);

      if ((ignoredEdges != null) && !ignoredEdges.isEmpty()) {
        // Each new filter delegates to the original base lookup and also carries the exclusions
        // of earlier groups with ignored edges.
        if (this.blockedFilter instanceof ExcludingFilter) {
          // Because each filter reads through baseFilter rather than the previous filter, earlier
          // exclusions are merged into the new set: a group ignoring e1 followed by one ignoring
          // e2 yields a filter that excludes both.
          ignoredEdges.addAll(((ExcludingFilter) this.blockedFilter).excluded);
        }
        this.blockedFilter = new ExcludingFilter(this, ignoredEdges);

        // The graph now serves descriptors through the new filter, so later groups and channel
        // checks see the exclusions.
        graph.addDataProvider(Settings.BUS_DESCRIPTOR_KEY, blockedFilter);
      }

      if (runtimeBuffers != null) {
        break;
      }
    }
  }

  /**
   * Checks whether the sorter reports a pair of segments, one from each path, that are both
   * near-vertical or both near-horizontal.
   */
  private static boolean sameBoundary(
      final PointPath unchangedEdge,
      final PointPath reroutedEdge) {
    // Segments of both paths are tagged p1 or p2 so the checker can reject pairs drawn from the
    // same path.
    final Guard s = new Guard();
    SlotNode[] runtimeBuffers = SearchStage.getSharedBuffers();

    for (final SegmentIterator segs
        = unchangedEdge.segmentCursor();;) {

      if (!segs.hasMore()) {
        break;
      }

      s.add(new Item(segs.segment(), "p1"));
      segs.advance();

      if (runtimeBuffers != null) {
        break;
      }
    }

    for (final SegmentIterator segs
        = reroutedEdge.segmentCursor();;) {
      if (!segs.hasMore()) {
        break;
      }

      s.add(new Item(segs.segment(), "p2"));

      segs.advance();

      if (runtimeBuffers != null) {
        break;
      }
    }

    final Checker checker = new Checker();

    // Sorter.sort passes pairs of items to the checker, which records whether any reported pair
    // runs along the same axis.
    Sorter.sort(s, checker);

    return checker.hasFound();
  }

  final static boolean isNearVertical(final LineSegment segment) {
    // A segment whose ends differ in x by less than 0.51 counts as vertical, e.g. (0,0) to
    // (0.5,10); a segment shorter than 0.51 on both axes counts as both vertical and horizontal.
    return (Math.abs(segment.getStart().getX() - segment.getEnd().getX()) < 0.51);
  }

  final static boolean isNearHorizontal(final LineSegment segment) {
    return (Math.abs(segment.getStart().getY() - segment.getEnd().getY()) < 0.51);
  }

  /**
   * Wraps a segment with the tag of the path it came from; its box is the segment's bounds.
   */
  private static class Item
      implements Boundable
  {
    private final LineSegment point;
    private final Object tag;

    Item(final LineSegment point, final Object tag) {
      super();

      this.point = point;
      this.tag = tag;
    }

    @Override
    public Rect getBox() {
      return this.point.getBounds();
    }

    boolean sameAxis(final Item other) {
      return (isNearVertical(this.point) && isNearVertical(other.point))
          || (isNearHorizontal(this.point) && isNearHorizontal(other.point));
    }

    boolean differentTag(final Item other) {
      return !this.tag.equals(other.tag);
    }
  }

  private static class Checker
      implements Sorter.PairCallback
  {
    /**
     * Once set, found stays true; a fresh Checker is created for each sameBoundary call.
     */
    private boolean found;

    @Override
    public void accept(final Object o1, final Object o2) {
      final Item i1 = (Item) o1;
      final Item i2 = (Item) o2;

      if (i1.sameAxis(i2) && i1.differentTag(i2)) {
        this.found = true;
      }
    }

    boolean hasFound() {
      return this.found;
    }
  }

  private final static class ExcludingFilter
      extends DefaultReader
  {
    private final HashSet excluded;
    private final GridRouteFilter owner;

    public ExcludingFilter(final GridRouteFilter owner, final HashSet obstacles) {
      super();

      this.owner = owner;
      this.excluded = obstacles;
    }

    @Override
    public Object read(final Object element) {
      // Excluded edges read null, and every other element is read from the base descriptor reader.
      if (this.excluded.contains(element)) {
        return null;
      }

      return this.owner.baseFilter.read(element);
    }
  }
}
