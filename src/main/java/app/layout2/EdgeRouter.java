/*
 * Repairs a grid layout so that each node lies within its grid cell, either by recomputing column
 * and row boundaries or by moving nodes. route first checks the current boundaries and changes
 * nothing when they already hold. Otherwise routeAxis solves each axis as an integer constraint
 * graph, in which extent boundaries are chained nodes and the occupied span of each extent is
 * pinned to a hub node, and it writes the solved positions and sizes back through the Extent
 * adapters. When that fails and selected nodes are given, route retries with only unselected nodes
 * constraining the grid and then clamps the selected nodes into their cell bounds. Without a
 * selection, it widens columns and rows to fit the node groups of each cell and translates each
 * group to its cell center. LayoutState builds the shared Extent arrays and each node's cell key
 * once, and the CollisionIndex is disposed on every return path after it is created.
 */
package app.layout2;

import app.graph2.Cursor2;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Accessors;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.CostCalculator;
import app.graph2.CycleDetector;
import app.layout.ColumnInfo;
import app.layout.Connector;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Analysis;
import app.layout.PathNode;
import app.layout.CollisionIndex;
import app.layout.Port;
import app.layout.PortKeys;

import java.util.HashMap;
import java.util.Map;

class EdgeRouter {

  /**
   * Tolerance used by the validity checks when comparing positions and sizes, so rounding error
   * from double arithmetic does not count as a gap or an overlap.
   */
  private static final double EPSILON = 1E-6d;

  private EdgeRouter() {
  }

  /**
   * Adapts the columns and rows of the grid to the nodes or, if that is not possible,
   * moves the nodes into their cells.
   *
   * @param graph the graph
   * @param layout whether the selected nodes may be moved into their cells
   * @param afterNodes optional data that is applied to the graph before and after moving nodes
   * @param selectedEdges optional node sizes used instead of the node bounds
   */
  public static final void route(final Graph graph, final boolean layout,
                                 final PathNode afterNodes,
                                 final Reader selectedEdges) {

    if (Analysis.fromContext(graph) == null) {
      // no grid, nothing to do
      return;
    }

    // groupFitter is created disabled and applied only when afterNodes is given: once before any
    // change, and again at the end of the selected-nodes branch; the other return paths do not
    // apply it a second time.
    final PortKeys groupFitter = new PortKeys(null, afterNodes);
    groupFitter.setEnabled(false);

    if (afterNodes != null) {
      groupFitter.apply(graph);
    }

    // LayoutState reads the grid here and computes every node's cell key from the node positions
    // as they are now; later passes change the extents but not these keys.
    final CollisionIndex pathRouter = new CollisionIndex(graph);
    final LayoutState state = new LayoutState(graph, pathRouter);

    // isValid checks both axes with insets and minimum sizes respected.
    if (state.isValid()) {
      pathRouter.dispose();
      // layout is fine
      return;
    }

    final RoutingContext context = new RoutingContext(graph, pathRouter, state);
    // First pass: validity is checked with insets and minimum sizes, and any failing axis is
    // re-solved with hard lengths taken from each extent's minimum size, counting every node.
    if (tryRoute(context, null, true, false, null)) {
      pathRouter.dispose();
      return;
    }

    final Reader selectedPseudo = graph.getDataProvider(LayoutKeys.SELECTED_NODES_KEY);
    // The selection branch runs only when moving is allowed and a selection provider exists, and
    // it ends the method whatever the routing result.
    if (layout && selectedPseudo != null) {
      // Second attempt lets only unselected nodes constrain the boundaries, with soft lengths that
      // keep each extent near the larger of its minimum and current size.
      final boolean pseudoRoutable =
          tryRoute(context, Accessors.negate(selectedPseudo), false, true, null);
      // If that fails, the EdgeFilter also drops group nodes, and selectedEdges supplies node
      // sizes to the span providers.
      if (!pseudoRoutable) {
        tryRoute(context,
            new EdgeFilter(pathRouter, selectedPseudo), false, true, selectedEdges);
      }

      // Selected nodes are then clamped into their cell rectangles; the overridden sizes are used
      // for their desired bounds only when the third attempt was needed.
      alignNodes(context, selectedPseudo, !pseudoRoutable ? selectedEdges : null);

      if (afterNodes != null) {
        groupFitter.apply(graph);
      }

      pathRouter.dispose();
      return;
    }

    // Fallback: nodes are grouped by cell, column widths and row heights grow to fit each group,
    // positions are packed end to end, and each group is shifted as a whole so the center of its
    // padded box lands on its cell center.
    final Guard groups = groupEdges(context);
    computeOffsets(context, groups);
    final Cursor2 i = groups.cursor();
    while (i.ok()) {
      final EdgeGroup group = (EdgeGroup) i.current();
      // groupCenter reads the column and row values that computeOffsets has just written, so the
      // two calls must stay in this order.
      final Point center = groupCenter(group);

      GraphUtils.translateNodes(graph, group.getNodes().iterator4(),
          center.getX() - group.getCenterX(),
          center.getY() - group.getCenterY());

      i.next();
    }

    pathRouter.dispose();
  }

  /**
   * Each extent's size becomes the larger of its minimum size and the padded size of every group
   * in it, and positions are then packed from 0. Example: widths 30, 50 and 20 give positions 0,
   * 30 and 80. Group column and row indices index these arrays directly, so they must lie within
   * the grid.
   */
  private static void computeOffsets(final RoutingContext context,
                                     final Guard groups) {

    final LayoutState state = context.getState();

    final Extent[] columns = state.getColumns();
    final Extent[] rows = state.getRows();

    final double[] columnWidths = new double[columns.length];
    final double[] rowHeights = new double[rows.length];

    for (int i = 0; i < rows.length; ++i) {
      rowHeights[i] = rows[i].getMinSize();
    }
    for (int i = 0; i < columns.length; ++i) {
      columnWidths[i] = columns[i].getMinSize();
    }

    // calculate column widths and row heights
    for (Cursor2 i = groups.cursor(); i.ok(); i.next()) {
      final EdgeGroup k = (EdgeGroup) i.current();
      final int level = k.getColumnIndex();
      columnWidths[level] = Math.max(columnWidths[level], k.getWidth());
      final int rank = k.getRowIndex();
      rowHeights[rank] = Math.max(rowHeights[rank], k.getHeight());
    }

    // update the model
    for (int i = 0; i < columnWidths.length; ++i) {
      columns[i].setSize(columnWidths[i]);
      if (i == 0) {
        columns[i].setTrailingMargin(0d);
      } else {
        // Reads the position set one iteration earlier, so positions accumulate; setTrailingMargin
        // writes the extent's position.
        columns[i].setTrailingMargin(columns[i - 1].getPosition()
            + columnWidths[i - 1]);
      }
    }
    for (int i = 0; i < rowHeights.length; ++i) {
      rows[i].setSize(rowHeights[i]);
      if (i == 0) {
        rows[0].setTrailingMargin(0d);
      } else {
        rows[i].setTrailingMargin(rows[i - 1].getPosition()
            + rowHeights[i - 1]);
      }
    }
  }

  /**
   * Cell center: column weight plus half the computed width, and row originalWidth plus half the
   * computed height.
   */
  private static Point groupCenter(final EdgeGroup k) {
    final CellKey v = k.getKey();
    final Port vc = v.getColumn();
    final ColumnInfo vr = v.getRow();
    return new Point(vc.getWeight() + vc.getComputedWidth() / 2d,
        vr.getOriginalWidth() + vr.getComputedHeight() / 2d);
  }

  /**
   * firstPass controls both the validity check (insets and minimum sizes when true) and the
   * minimize mode of routeAxis; recomputeNeeded makes routeAxis use the current size as a lower
   * bound for its target. Both axes are always attempted, even when the columns fail, so rows may
   * change even when the result is false.
   */
  private static boolean tryRoute(
      final RoutingContext context,
      final Reader pseudoSelection,
      final boolean firstPass, boolean recomputeNeeded,
      final Reader routedOverrides) {

    final Graph graph = context.getGraph();
    final LayoutState state = context.getState();

    boolean columnsOk = state.areColumnsValid(firstPass);
    if (!columnsOk) {
      columnsOk = routeAxis(
          state.getColumns(),
          new ColumnSpanProvider(context, routedOverrides), graph, pseudoSelection,
          firstPass, recomputeNeeded);
    }

    boolean rowsOk = state.areRowsValid(firstPass);
    if (!rowsOk) {
      rowsOk = routeAxis(
          state.getRows(),
          new RowSpanProvider(context, routedOverrides), graph, pseudoSelection,
          firstPass, recomputeNeeded);
    }

    return columnsOk && rowsOk;
  }

  /**
   * Returns false, leaving the extents unchanged, when no node counts, when spans overlap, when
   * the constraint graph has a cycle, or when the solution moves any node span. With minimize,
   * each extent and margin edge carries its length directly; otherwise each length goes on a side
   * edge to an extra neighbour node, which the boundary node is tied to with weight 1.
   */
  private static boolean routeAxis(final Extent[] extents, final SpanProvider spans,
                                   final Graph graph, final Reader selectedPseudo,
                                   final boolean minimize, boolean routeSizes) {

    final double[] spanMinimum = new double[extents.length];
    final double[] spanMaximum = new double[extents.length];

    boolean anyOnAxis = false;

    // Sentinels mark extents with no counted node; the later checks test spanMinimum against
    // MAX_VALUE.
    for (int i = 0; i < extents.length; ++i) {
      spanMinimum[i] = Double.MAX_VALUE;
      spanMaximum[i] = -Double.MAX_VALUE;
    }

    NodeIterator j = graph.nodes();
    while (j.ok()) {
      final Node2 node = j.node();
      // A null selection counts every node. Each counted node widens the span of the extent given
      // by its column level or row rank.
      if (selectedPseudo == null
          || selectedPseudo.readBoolean(node)) {
        final int i = spans.getIndex(node);
        spanMinimum[i] =
            Math.min(spanMinimum[i], spans.getStart(node));
        spanMaximum[i] =
            Math.max(spanMaximum[i], spans.getEnd(node));
        anyOnAxis = true;
      }
      j.next();
    }

    if (!anyOnAxis) {
      return false;
    }

    // From the second extent on, each occupied extent must start at or after the end of the
    // previous occupied extent's span; an overlap means no boundary can separate them, so the axis
    // fails before the graph is built.
    double last = -Double.MAX_VALUE;
    for (int i = 1; i < extents.length; ++i) {
      if (spanMinimum[i] < Double.MAX_VALUE) {
        if (last > spanMinimum[i]) {
          return false;
        }
        last = spanMaximum[i];
      }
    }

    // Constraint graph: boundary nodes chained by one edge per extent, plus a hub that fixes
    // absolute coordinates; bounds holds integer edge lengths and tension holds edge weights for
    // the solver.
    final app.graph2.Graph layered = new app.graph2.Graph();
    final EdgeMap bounds = Factory.createSourceProperty();
    final EdgeMap tension = Factory.createSourceProperty();
    int minLength = 1;
    int highTension = 1;

    // hub stands for coordinate 0; its layer value is subtracted from every boundary at the end.
    final Node2 hub = layered.createNode();
    final Edge[] extentEdges = new Edge[extents.length];

    // previous starts as the leading boundary of extent 0, and each iteration's current becomes
    // the next extent's leading boundary, so adjacent extents share a node and stay contiguous.
    Node2 previous = layered.createNode();
    Node2 current;
    for (int i = 0; i < extents.length; ++i, previous = current) {
      final Extent extent = extents[i];
      current = layered.createNode();

      final Edge extentEdge = layered.createEdge(previous, current);
      extentEdges[i] = extentEdge;

      // Lengths are rounded up to integers, and with routeSizes the extent keeps at least its
      // current size. Example: minimum 12.2 and size 30.5 give 31 with routeSizes and 13 without.
      final int targetLength = (int) Math.ceil(routeSizes
          ? Math.max(extent.getMinSize(), extent.getSize())
          : extent.getMinSize());

      if (minimize) {
        bounds.setInt(extentEdge, targetLength);
      } else {
        // Soft variant: the length sits on previous->neighbour, and current is tied to neighbour
        // with weight highTension. minLength sums every soft length, and that sum later becomes
        // the weight of the hub edges.
        Node2 neighbour = layered.createNode();
        final Edge righty = layered.createEdge(previous, neighbour);
        bounds.setInt(righty, targetLength);
        minLength += bounds.readInt(righty);
        tension.setInt(layered.createEdge(current, neighbour), highTension);
      }

      // Only occupied extents pin their node span: outLeft and outRight are placed at the span's
      // start and end relative to hub, and the margins tie them to the extent's boundaries.
      if (spanMinimum[i] < Double.MAX_VALUE) {
        // outer left border
        Node2 outLeft = layered.createNode();
        // Lengths must be non-negative, so a negative coordinate reverses the edge. Example:
        // spanMinimum -12.4 gives outLeft->hub with length 12, and 37.8 gives hub->outLeft with
        // length 37.
        bounds.setInt(spanMinimum[i] >= 0 ? layered.createEdge(hub, outLeft)
            : layered.createEdge(outLeft, hub), (int) Math.floor(Math.abs(spanMinimum[i])));
        Edge outLeftEdge = layered.createEdge(previous, outLeft);

        if (minimize) {
          // Leading margin (left or top inset) between the extent's start and the start of the
          // span.
          bounds.setInt(outLeftEdge, (int) Math.ceil(extent.getLeadingMargin()));
        } else {
          Node2 neighbour = layered.createNode();
          Edge edge = layered.createEdge(previous, neighbour);
          bounds.setInt(edge, (int) Math.ceil(extent.getLeadingMargin()));
          minLength += bounds.readInt(edge);
          tension.setInt(layered.createEdge(outLeft, neighbour), highTension);
        }

        // outer right border
        Node2 outRight = layered.createNode();
        // The span end is rounded up; for example, spanMaximum 52.1 gives hub->outRight with
        // length 53.
        bounds.setInt(spanMaximum[i] >= 0 ? layered.createEdge(hub, outRight)
            : layered.createEdge(outRight, hub), (int) Math.ceil(Math.abs(spanMaximum[i])));

        Edge outRightEdge = layered.createEdge(outRight, current);
        if (minimize) {
          // Trailing margin (right or bottom inset) between the end of the span and the extent's
          // end.
          bounds.setInt(outRightEdge, (int) Math.ceil(extent.getTrailingMargin()));
        } else {
          Node2 neighbour = layered.createNode();
          Edge edge = layered.createEdge(outRight, neighbour);
          bounds.setInt(edge, (int) Math.ceil(extent.getTrailingMargin()));
          minLength += bounds.readInt(edge);
          tension.setInt(layered.createEdge(current, neighbour), highTension);
        }
      }
    }

    // The solver only runs without a directed cycle. Otherwise the axis fails with the extents
    // unchanged.
    if (CycleDetector.hasCycle(layered)) {
      return false;
    }

    // Hub edges get weight minLength, which stays 1 in minimize mode and is otherwise 1 plus all
    // soft lengths. Example: two soft extents of 40 and 30, one of them occupied with margins 5
    // and 5, give 81.
    EdgeIterator e = hub.headCursor();
    while (e.ok()) {
      tension.setInt(e.edge(), minLength);
      e.next();
    }

    final NodeMap layers = Factory.createSourceReadable();
    // Fills layers with an integer value per constraint node, computed from the graph and the
    // tension and bounds maps.
    CostCalculator.measure(layered, layers, tension, bounds, Long.MAX_VALUE);

    // The solution is rejected unless every hub edge has exactly its length, which means every
    // pinned span stays where its nodes are.
    e = hub.headCursor();
    while (e.ok()) {
      if (!matchesSpan(e.edge(), layers, bounds)) {
        return false;
      }
      e.next();
    }

    // Coordinates are taken relative to hub; each extent's position is its leading boundary and
    // its size is the distance to its trailing boundary.
    final int zero = layers.readInt(hub);
    for (int i = 0; i < extents.length; ++i) {
      final Extent extent = extents[i];
      final Edge extentEdge = extentEdges[i];

      final int begin = layers.readInt(extentEdge.source()) - zero;
      extent.setTrailingMargin(begin);

      final int end = layers.readInt(extentEdge.target()) - zero;
      extent.setSize(end - begin);
    }

    return true;
  }

  /**
   * True when the edge's length equals the target's value minus the source's value.
   */
  private static boolean matchesSpan(final Edge extentEdge, final Reader layers,
                                     final Reader bounds) {

    return bounds.readInt(extentEdge) == layers.readInt(extentEdge.target())
        - layers.readInt(extentEdge.source());
  }

  /**
   * A NodeSize from spans replaces the node's size while keeping its current center; without one,
   * or with a null spans reader, the graph bounds are used.
   */
  private static Rect nodeBounds(final Node2 node, final Graph graph,
                                 final Reader spans) {
    final NodeSize dim = spans == null ? null : (NodeSize) spans.read(node);
    if (dim == null) {
      return graph.getBounds(node);
    } else {
      final Point center = graph.getCenter(node);
      return new Rect(center.getX() - dim.getWidth() / 2d, center.getY() - dim.getHeight() / 2d,
          dim.getWidth(), dim.getHeight());
    }
  }

  /**
   * Moves each selected non-group node, axis by axis, by the smallest amount needed to fit its
   * desired rectangle into its cell rectangle, or into the whole grid rectangle when the node has
   * no cell; a node larger than the target on an axis is centered there. Only the center is
   * written, so the node keeps its size.
   */
  private static void alignNodes(final RoutingContext context,
                                 final Reader selectedPseudo,
                                 final Reader nodeSizes) {

    final Graph graph = context.getGraph();
    final CollisionIndex pathRouter = context.getRouter();

    final LayoutState state = context.getState();
    final Rect allocation = state.getBounds();

    for (NodeIterator j = graph.nodes(); j.ok(); j.next()) {
      final Node2 node = j.node();

      if (!pathRouter.isGroupNode(node)
          && (selectedPseudo == null
            || selectedPseudo.readBoolean(node))) {

        final Rect desiredBounds = nodeBounds(node, graph, nodeSizes);
        final Rect routedBounds = state.getCellBounds(node);
        // Nodes without a cell are kept inside the overall bounds of the grid instead.
        final Rect actualRect = routedBounds == null ? allocation : routedBounds;

        if (actualRect == null || actualRect.containsBox(desiredBounds)) {
          // stay put
        } else {
          // Example: a cell at x 100 with width 50 and a node at x 80 with width 20 give centerX
          // 110, so the node then spans 100 to 120.
          final double halfWidth = desiredBounds.getWidth() / 2d;
          double centerX = desiredBounds.getX() + halfWidth;
          if (actualRect.getWidth() < desiredBounds.getWidth()) {
            // doesn't fit
            centerX = actualRect.getX() + actualRect.getWidth() / 2d;
          } else if (actualRect.getX() > desiredBounds.getX()) {
            // too far left
            centerX = actualRect.getX() + halfWidth;
          } else if (actualRect.getX() + actualRect.getWidth() <
              desiredBounds.getX() + desiredBounds.getWidth()) {
            // too far right
            centerX = actualRect.getX() + actualRect.getWidth() - halfWidth;
          }

          // Same three cases as on the horizontal axis.
          final double halfHeight = desiredBounds.getHeight() / 2d;
          double centerY = desiredBounds.getY() + halfHeight;
          if (actualRect.getHeight() < desiredBounds.getHeight()) {
            // too tall
            centerY = actualRect.getY() + actualRect.getHeight() / 2d;
          } else if (actualRect.getY() > desiredBounds.getY()) {
            // too high
            centerY = actualRect.getY() + halfHeight;
          } else if (actualRect.getY() + actualRect.getHeight() <
              desiredBounds.getY() + desiredBounds.getHeight()) {
            // too low
            centerY = actualRect.getY() + actualRect.getHeight() - halfHeight;
          }

          graph.setCenter(node, centerX, centerY);
        }
      } // of selected
    }
  }

  /**
   * Buckets every node, group nodes included, by the cell key computed in LayoutState; equal keys
   * share one EdgeGroup through CellKey equality, and groups enter the Guard in the order their
   * first node is met, so no group is ever empty.
   */
  private static Guard groupEdges(final RoutingContext context) {
    final LayoutState state = context.getState();
    final Graph graph = context.getGraph();

    final Guard groups = new Guard();
    final Map<CellKey, EdgeGroup> keyToGroup = new HashMap<CellKey, EdgeGroup>();
    for (NodeIterator i = graph.nodes(); i.ok(); i.next()) {
      final Node2 node = i.node();
      final CellKey key = state.getKey(node);
      EdgeGroup group = keyToGroup.get(key);
      if (group == null) {
        group = new EdgeGroup(key, graph);
        keyToGroup.put(key, group);
        groups.add(group);
      }
      group.add(node);
    }

    return groups;
  }

  /**
   * Provider for partition bounds.
   */
  private static interface SpanProvider {

    /**
     * Get the queried start position.
     */
    double getStart(Node2 node);

    /**
     * Get the queried end position.
     */
    double getEnd(Node2 node);

    /**
     * Get the queried index.
     */
    int getIndex(Node2 node);
  }

  /**
   * Span provider for columns.
   */
  private static class ColumnSpanProvider implements SpanProvider {

    private final RoutingContext context;
    /**
     * filter supplies optional NodeSize overrides, not a selection: when it yields a size, the
     * span is that width centered on the node's current center.
     */
    private final Reader filter;
    ColumnSpanProvider(final RoutingContext context, final Reader filter) {
      this.context = context;
      this.filter = filter;
    }

    /**
     * The index is the column level of the node's stored key, which matches the extents array
     * built by level.
     */
    public int getIndex(final Node2 node) {
      return context.getState().getKey(node).getColumn().getLevel();
    }

    public double getStart(final Node2 node) {
      NodeSize c =
          filter == null ? null : (NodeSize) filter.read(node);
      if (c != null) {
        return context.getGraph().getCenterX(node) - c.getWidth() / 2d;
      } else {
        return context.getGraph().getX(node);
      }
    }

    public double getEnd(final Node2 node) {
      NodeSize c =
          filter == null ? null : (NodeSize) filter.read(node);
      if (c != null) {
        return context.getGraph().getCenterX(node) + c.getWidth() / 2d;
      } else {
        return context.getGraph().getX(node) + context.getGraph().getWidth(node);
      }
    }
  }

  /**
   * Span provider for row positions.
   */
  private static class RowSpanProvider implements SpanProvider {

    private final RoutingContext context;
    /**
     * Works like the column provider, on the y axis with heights and row rank.
     */
    private final Reader filter;

    RowSpanProvider(final RoutingContext context, final Reader filter) {
      this.context = context;
      this.filter = filter;
    }

    public int getIndex(final Node2 node) {
      return context.getState().getKey(node).getRow().getRank();
    }

    public double getStart(final Node2 node) {
      NodeSize c =
          filter == null ? null : (NodeSize) filter.read(node);
      if (c != null) {
        return context.getGraph().getCenterY(node) - c.getHeight() / 2d;
      } else {
        return context.getGraph().getY(node);
      }
    }

    public double getEnd(final Node2 node) {
      NodeSize c =
          filter == null ? null : (NodeSize) filter.read(node);
      if (c != null) {
        return context.getGraph().getCenterY(node) + c.getHeight() / 2d;
      } else {
        return context.getGraph().getY(node) + context.getGraph().getHeight(node);
      }
    }
  }

  /**
   * Bundles the graph, the router and the layout state that every pass of one route call shares.
   */
  private static class RoutingContext {

    private final Graph graph;
    private final LayoutState state;
    private final CollisionIndex router;

    RoutingContext(final Graph graph, final CollisionIndex router,
                   final LayoutState state) {
      this.graph = graph;
      this.state = state;
      this.router = router;
    }

    public Graph getGraph() {
      return graph;
    }

    public LayoutState getState() {
      return state;
    }

    public CollisionIndex getRouter() {
      return router;
    }
  }

  /**
   * Lightweight mapping of cells.
   */
  private static class CellKey {

    /**
     * A cell is identified by its column and row objects; equals and hashCode both use exactly
     * these two, with nulls allowed, so keys built from a Connector and from findCell match when
     * column and row are equal.
     */
    private final Port column;
    private final ColumnInfo row;

    /**
     * Constructor.
     */
    CellKey(final Connector cell) {
      this.column = cell.getColumn();
      this.row = cell.getRow();
    }

    /**
     * Constructor.
     */
    CellKey(final Port column, final ColumnInfo row) {
      this.column = column;
      this.row = row;
    }

    public Port getColumn() {
      return column;
    }

    public ColumnInfo getRow() {
      return row;
    }

    @Override
    public boolean equals(final Object other) {
      if (this == other) {
        return true;
      }
      if (other == null || getClass() != other.getClass()) {
        return false;
      }

      final CellKey h = (CellKey) other;

      if (column != null ? !column.equals(h.column) : h.column != null) {
        return false;
      }
      if (row != null ? !row.equals(h.row) : h.row != null) {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode() {
      int result = 0;
      // Combines the parts with the multiplier 31; null parts hash to 0.
      result = 31 * result + (column != null ? column.hashCode() : 0);
      result = 31 * result + (row != null ? row.hashCode() : 0);
      return result;
    }
  }

  /**
   * Group of nodes associated with a certain cell.
   */
  private static class EdgeGroup {

    private final CellKey key;
    private final NodeList2 edges;
    private final Graph graph;

    /**
     * Bounding box of the added nodes' graph bounds; it starts inverted so the first add sets it.
     */
    private double minX = Double.MAX_VALUE;
    private double maxX = -Double.MAX_VALUE;
    private double minY = Double.MAX_VALUE;
    private double maxY = -Double.MAX_VALUE;

    EdgeGroup(final CellKey key, final Graph graph) {
      this.key = key;
      this.edges = new NodeList2();
      this.graph = graph;
    }

    public CellKey getKey() {
      return key;
    }

    public NodeList2 getNodes() {
      return edges;
    }

    /**
     * Bounds are read at the moment of adding, so later moves of the node are not reflected in the
     * box.
     */
    public void add(Node2 node) {
      edges.add(node);
      final Rect nodeBounds = graph.getBounds(node);
      minX = Math.min(minX, nodeBounds.getX());
      maxX = Math.max(maxX, nodeBounds.getX() + nodeBounds.getWidth());
      minY = Math.min(minY, nodeBounds.getY());
      maxY = Math.max(maxY, nodeBounds.getY() + nodeBounds.getHeight());
    }

    public int getColumnIndex() {
      return key.getColumn().getLevel();
    }

    public int getRowIndex() {
      return key.getRow().getRank();
    }

    /**
     * Padded width: the node box plus the column's left and right insets.
     */
    public double getWidth() {
      final Port column = key.getColumn();
      return maxX - minX + column.getLeftInset() + column.getRightInset();
    }

    public double getHeight() {
      final ColumnInfo row = key.getRow();
      return maxY - minY + row.getTopInset() + row.getBottomInset();
    }

    /**
     * Center of the padded box, which starts leftInset before minX. Example: nodes spanning x 10
     * to 50 with insets 5 and 15 give width 60 and centerX 35.
     */
    public double getCenterX() {
      final Port column = key.getColumn();
      return minX - column.getLeftInset() + getWidth() / 2d;
    }

    public double getCenterY() {
      final ColumnInfo row = key.getRow();
      return minY - row.getTopInset() + getHeight() / 2d;
    }
  }

  /**
   * Common interface for dimension and position.
   */
  private static interface Extent {
    /**
     * Adapts a column or a row to one interface so routeAxis and computeOffsets treat both axes
     * alike; in both implementations setTrailingMargin writes the position.
     */
    double getPosition();
    double getLeadingMargin();
    double getTrailingMargin();

    void setTrailingMargin(double trailingMargin);
    double getMinSize();
    void setSize(double width);
    double getSize();
  }

  /**
   * Extent implementation based on column.
   */
  private static class NodeExtent implements Extent {

    /**
     * Column mapping: position is weight, the margins are the left and right insets, size is the
     * computed width and the minimum is the min width.
     */
    private final Port node;

    NodeExtent(final Port node) {
      this.node = node;
    }

    public double getPosition() {
      return node.getWeight();
    }

    public double getLeadingMargin() {
      return node.getLeftInset();
    }

    public double getTrailingMargin() {
      return node.getRightInset();
    }

    public void setTrailingMargin(final double startPosition) {
      node.setWeight(startPosition);
    }

    public double getMinSize() {
      return node.getMinWidth();
    }

    public void setSize(final double width) {
      node.setComputedWidth(width);
    }

    public double getSize() {
      return node.getComputedWidth();
    }
  }

  /**
   * Extent implementation based on row.
   */
  private static class LaneExtent implements Extent {

    /**
     * Row mapping: position is originalWidth, the margins are the top and bottom insets, size is
     * the computed height and the minimum is the min height.
     */
    private final ColumnInfo lane;

    LaneExtent(final ColumnInfo lane) {
      this.lane = lane;
    }

    public double getPosition() {
      return lane.getOriginalWidth();
    }

    public double getLeadingMargin() {
      return lane.getTopInset();
    }

    public double getTrailingMargin() {
      return lane.getBottomInset();
    }

    public void setTrailingMargin(final double startPosition) {
      lane.setOriginalWidth(startPosition);
    }

    public double getMinSize() {
      return lane.getMinHeight();
    }

    public void setSize(final double height) {
      lane.setComputedHeight(height);
    }

    public double getSize() {
      return lane.getComputedHeight();
    }
  }

  /**
   * State of the grid's columns and rows and of the cells of the nodes.
   */
  private static class LayoutState {

    /**
     * The current graph instance.
     */
    private final Graph graph;
    /**
     * The grid is read from the graph again; route returns earlier when it is null.
     */
    private final Analysis grid;
    /**
     * Gives each node its Connector cell, or null when the node has none.
     */
    private final Reader cellMap;

    /**
     * Indexed by column level and row rank, so levels and ranks must run from 0 to count minus 1
     * without gaps.
     */
    private final Extent[] columns;
    private final Extent[] rows;
    /**
     * Cell key per node, computed once in the constructor and never refreshed.
     */
    private final NodeMap keys;

    private final CollisionIndex router;

    /**
     * Constructor.
     */
    LayoutState(final Graph graph, final CollisionIndex router) {
      this.graph = graph;
      this.grid = Analysis.fromContext(graph);
      this.router = router;
      this.cellMap = graph.getDataProvider(Analysis.partitionCellIdKey);

      Guard vcolumns = grid.getColumnList();
      columns = new Extent[vcolumns.size()];
      for (Cursor2 i = vcolumns.cursor(); i.ok(); i.next()) {
        final Port column = (Port) i.current();
        columns[column.getLevel()] = new NodeExtent(column);
      }
      Guard vrows = grid.getRowList();
      rows = new Extent[vrows.size()];
      for (Cursor2 j = vrows.cursor(); j.ok(); j.next()) {
        final ColumnInfo row = (ColumnInfo) j.current();
        rows[row.getRank()] = new LaneExtent(row);
      }

      // Keys are computed from the group membership and positions at this moment.
      keys = Factory.createSourceReadable();
      for (NodeIterator i = graph.nodes(); i.ok(); i.next()) {
        final Node2 node = i.node();
        keys.set(node, computeEdgeKey(node));
      }
    }

    public Extent[] getColumns() {
      return columns;
    }

    public Extent[] getRows() {
      return rows;
    }

    /**
     * Union of all columns and rows from their positions and sizes; null only when no grid exists.
     */
    public Rect getBounds() {
      if (grid == null) {
        return null;
      }

      double minX = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double minY = Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;

      for (int i = 0; i < columns.length; ++i) {
        final Extent column = columns[i];
        minX = Math.min(minX, column.getPosition());
        maxX = Math.max(maxX, column.getPosition() + column.getSize());
      }
      for (int i = 0; i < rows.length; ++i) {
        final Extent row = rows[i];
        minY = Math.min(minY, row.getPosition());
        maxY = Math.max(maxY, row.getPosition() + row.getSize());
      }

      return new Rect(minX, minY, maxX - minX, maxY - minY);
    }

    // tests whether p.x is included in [column.weight, column.weight + column.computedWidth)
    private static boolean coversColumn(final Port column, final Point p) {
      return p.x >= column.getWeight()
          && p.x < column.getWeight() + column.getComputedWidth();
    }

    // tests whether p.y is included in [row.originalWidth, row.originalWidth + row.computedHeight)
    private static boolean coversRow(final ColumnInfo row, final Point p) {
      return p.y >= row.getOriginalWidth()
          && p.y < row.getOriginalWidth() + row.getComputedHeight();
    }

    /**
     * Takes the first column and the first row that contain the point; when none does,
     * getColumn(0) and getRow(0) are used instead.
     */
    private static CellKey findCell(final Point p, final Analysis gridStructure) {
      Port column = gridStructure.getColumn(0);
      for (Cursor2 i = gridStructure.getColumnList().cursor(); i.ok(); i.next()) {
        Port candidate = (Port) i.current();
        if (LayoutState.coversColumn(candidate, p)) {
          column = candidate;
          break;
        }
      }

      ColumnInfo row = gridStructure.getRow(0);
      for (Cursor2 j = gridStructure.getRowList().cursor(); j.ok(); j.next()) {
        ColumnInfo candidate = (ColumnInfo) j.current();
        if (LayoutState.coversRow(candidate, p)) {
          row = candidate;
          break;
        }
      }

      return new CellKey(column, row);
    }

    public CellKey getKey(final Node2 node) {
      return (CellKey) keys.read(node);
    }

    /**
     * A group node takes the cell of its first child when that child has one; otherwise the node's
     * own cell is used, and failing that the cell containing its center.
     */
    private CellKey computeEdgeKey(final Node2 node) {
      if (router.isGroupNode(node)) {
        NodeList2 endpoints = router.getChildren(node);
        if (!endpoints.isEmpty() && cellMap.read(endpoints.first()) != null) {
          Connector cell = (Connector) cellMap.read(endpoints.first());
          return new CellKey(cell);
        }
      }

      Connector cell = (Connector) cellMap.read(node);
      if (cell != null) {
        return new CellKey(cell);
      }

      return findCell(graph.getCenter(node), grid);
    }

    /**
     * Inner rectangle of the node's cell, meaning the column and row minus their insets. When the
     * insets leave no room, the zero-width side is placed in proportion to the insets. Example:
     * weight 0, width 10 and insets 8 and 12 give width 0 and x = 0.4 × 10 = 4.
     */
    public Rect getCellBounds(final Node2 node) {

      if (cellMap == null || cellMap.read(node) == null) {
        return null;
      }

      Connector cell = (Connector) cellMap.read(node);

      final Port column = cell.getColumn();
      final ColumnInfo row = cell.getRow();

      double cellWidth =
          Math.max(0d, column.getComputedWidth() - column.getLeftInset()
              - column.getRightInset());
      double cellHeight =
          Math.max(0d, row.getComputedHeight() - row.getTopInset()
              - row.getBottomInset());
      double cellX = column.getWeight() + column.getLeftInset();
      if (cellWidth == 0d) {
        final double alpha = column.getLeftInset()
            / (column.getLeftInset() + column.getRightInset());
        cellX = column.getWeight() + alpha * column.getComputedWidth();
      }
      double cellY = row.getOriginalWidth() + row.getTopInset();
      if (cellHeight == 0d) {
        final double alpha = row.getTopInset()
            / (row.getTopInset() + row.getBottomInset());
        cellY = row.getOriginalWidth() + alpha * row.getComputedHeight();
      }

      return new Rect(cellX, cellY, cellWidth, cellHeight);
    }

    /**
     * Tests whether the current rows are contiguous and contain the nodes of their cells.
     *
     * @param insets whether node insets should be respected
     * @return whether the current rows are ok
     */
    public boolean areRowsValid(final boolean insets) {

      if (grid == null) {
        return true;
      }

      // Minimum heights are checked only when insets are respected.
      if (insets) {
        for (int i = 0; i < rows.length; ++i) {
          final Extent row = rows[i];
          if (row.getSize() + EPSILON < row.getMinSize()) {
            return false;
          }
        }
      }

      // Rows must touch end to end: each starts where the previous one ends, within EPSILON.
      for (int i = 1; i < rows.length; ++i) {
        final double position = rows[i].getPosition();
        final double lastPosition = rows[i - 1].getPosition();
        final double lastExtent = rows[i - 1].getSize();

        if (position + EPSILON < lastPosition
            || Math.abs((position - lastPosition) - lastExtent) > EPSILON) {
          return false;
        }
      }

      // Reads the cell provider again; nodes without a cell are not checked.
      final Reader cellScan = graph.getDataProvider(Analysis.partitionCellIdKey);

      final NodeIterator i = graph.nodes();
      while (i.ok()) {
        final Node2 node = i.node();
        final Connector cell = (Connector) cellScan.read(node);
        if (cell != null) {
          final ColumnInfo row = cell.getRow();
          final double y = graph.getY(node);
          final double originY = row.getOriginalWidth();
          final double topInset = insets ? row.getTopInset() : 0d;
          final double bottomInset = insets ? row.getBottomInset() : 0d;

          // Example: a row at 100 with height 40 and insets 5 and 5 holds nodes with y from 105 to
          // 135; a node at y 104 fails the top test.
          if (originY + topInset > y + EPSILON
              || originY + row.getComputedHeight()
                  - bottomInset + EPSILON < y + graph.getHeight(node)) {
            return false;
          }
        }
        i.next();
      }
      return true;
    }

    /**
     * Tests whether the current columns are contiguous and contain the nodes of their cells.
     *
     * @param insets whether the insets should be taken in account
     * @return whether the current columns are ok
     */
    public boolean areColumnsValid(final boolean insets) {

      if (grid == null) {
        return true;
      }

      if (insets) {
        for (int i = 0; i < columns.length; ++i) {
          final Extent column = columns[i];
          if (column.getSize() + EPSILON < column.getMinSize()) {
            return false;
          }
        }
      }

      // Same contiguity rule as for rows, applied to positions and widths.
      for (int i = 1; i < columns.length; ++i) {
        final double position = columns[i].getPosition();
        final double lastPosition = columns[i - 1].getPosition();
        final double lastExtent = columns[i - 1].getSize();

        if (position + EPSILON < lastPosition
            || Math.abs((position - lastPosition) - lastExtent) > EPSILON) {
          return false;
        }
      }

      final Reader cellScan = graph.getDataProvider(Analysis.partitionCellIdKey);

      final NodeIterator i = graph.nodes();
      while (i.ok()) {
        final Node2 node = i.node();
        final Connector cell = (Connector) cellScan.read(node);
        if (cell != null) {
          final Port column = cell.getColumn();
          final double x = graph.getX(node);
          final double originX = column.getWeight();
          final double leftInset = insets ? column.getLeftInset() : 0d;
          final double rightInset = insets ? column.getRightInset() : 0d;

          // The node must lie between weight plus left inset and weight plus computed width minus
          // right inset, with EPSILON of slack.
          if (originX + leftInset > x + EPSILON
              || originX + column.getComputedWidth()
                  - rightInset + EPSILON < x + graph.getWidth(node)) {
            return false;
          }
        }
        i.next();
      }
      return true;
    }

    /**
     * Tests whether the layout is already ok.
     *
     * @return whether the layout is already ok
     */
    public boolean isValid() {
      // Both axes are checked with insets and minimum sizes; rows are checked only when the
      // columns pass.
      return areColumnsValid(true) && areRowsValid(true);
    }
  }

  /**
   * Selection for the last routing attempt: counts a node only when it is not a group node and the
   * wrapped selection reads false for it; the input must be a Node2.
   */
  private static final class EdgeFilter extends DefaultReader {

    private final CollisionIndex routed;
    private final Reader excluded;

    public EdgeFilter(CollisionIndex routed, Reader selectedPseudo) {
      this.routed = routed;
      this.excluded = selectedPseudo;
    }

    @Override
    public boolean readBoolean(final Object o) {
      return !routed.isGroupNode((Node2) o) && !excluded.readBoolean(o);
    }
  }
}
