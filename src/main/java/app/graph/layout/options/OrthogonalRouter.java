package app.graph.layout.options;

import app.layout.EdgeLabel;
import app.layout.Graph;
import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layouter that chains the placements of a node's children and applies port settings depending
 * on the placement direction.
 */
public class OrthogonalRouter extends AbstractLayouter {
  /** Creates new instance. */
  public OrthogonalRouter() {
    super(Region.IDENTITY);
  }

  @Override
  @Nonnull
  protected Direction directionOf(@Nonnull Node2 node) {
    // Every node reports Direction.NONE, so no direction is ever derived from the node itself.
    return Direction.NONE;
  }

  @Override
  @Nonnull
  protected Box placeNode(@Nonnull Node2 node, @Nonnull Direction dir) {
    // Read once so the mode cannot change between edges of the same node.
    boolean strict = isStrictMode();
    Box start = createSecondaryPlacement(node);
    // A node of size zero skips the edge loop and goes straight to port application.
    if (node.getSize() != 0) {
      EdgeIterator iter = node.outEdges((Edge) null); // create edge iterator without starting edge
      while (iter.hasMore()) {
        Edge e = iter.currentEdge(); // get current edge
        Node2 n = e.getTarget(); // get node of edge
        Box child = createPrimaryPlacement(n); // create primary placement for node
        start.add(child); // append child to list
        // The router index is set before the child is closed, and targets are appended only after
        // it is closed.
        RoutingBoundList.TargetBound set = createEdgeRouter(e, child);
        set.moveToMaxX(0);
        child.prepare();
        set.appendTargets();
        iter.advance(); // move to next edge in iteration
        // In strict mode only the first edge is placed, and the node's ports are never applied.
        if (strict) {
          return start; // ports are not applied in strict mode
        }
        if (strict) {
          break;
        }
      }
    }
    applyPorts(node, dir, start);
    return start;
  }

  /**
   * Returns without closing start when the node has no second head.
   */
  private void applyPorts(Node2 node, Direction dir, Box start) {
    boolean lenient = isLenient();
    if (node.getSecondHead() == null) {
      return; // nothing to apply
    }
    EdgeLabel context = findDirection(node);
    RoutingBoundList.PairBounds pair = createNodeRouter(node, start);
    // unless lenient, every step falls through into the next one
    switch (dir) { // check placement direction
      case NORTH:
        switch (context.getSide()) {
          default:
            if (lenient) break;
            // fall through
          case EAST:
            pair.moveToMaxXScaled(0, true);
            if (lenient) break;
            // fall through
          case SOUTH:
            pair.moveToMinYScaled(0, true);
            pair.alignToMinYScaled(0, true);
            if (lenient) break;
            // fall through
          case WEST:
            pair.alignToMinYScaled(0, true);
        }
        // In non-lenient mode this is followed by the EAST, SOUTH and WEST steps, so all four
        // close calls run for NORTH.
        pair.moveToMaxX(1);
        if (lenient) break;
        // fall through
      case EAST:
        switch (context.getSide()) {
          case NORTH:
            pair.moveToMinXScaled(1, true);
            // fall through
          default:
            if (lenient) break;
            // fall through
          case SOUTH:
            pair.moveToMinYScaled(0, true);
            if (lenient) break;
            // fall through
          case WEST:
            pair.alignToMinYScaled(0, true);
            pair.moveToMinXScaled(1, true);
        }
        pair.moveToMinX(1);
        if (lenient) break;
        // fall through
      case SOUTH:
        switch (context.getSide()) {
          case NORTH:
            pair.moveToMinXScaled(0, true);
            pair.alignToMinYScaled(1, true);
            if (lenient) break;
            // fall through
          case EAST:
            pair.moveToMaxXScaled(0, true);
            // fall through
          default:
            if (lenient) break;
            // fall through
          case WEST:
            pair.alignToMinYScaled(1, true);
        }
        pair.moveToMaxY(1);
        if (lenient) break;
        // fall through
      case WEST:
        switch (context.getSide()) {
          case NORTH:
            pair.moveToMinXScaled(0, true);
            if (lenient) break;
            // fall through
          case EAST:
            pair.moveToMaxXScaled(0, true);
            pair.moveToMinXScaled(1, true);
            if (lenient) break;
            // fall through
          case SOUTH:
            pair.moveToMinYScaled(0, true);
        }
        // WEST closes only the cross slot; NORTH, EAST and SOUTH reach this line in non-lenient
        // mode.
        pair.moveToMinY(1);
        break;
      // Any other direction, including NONE, sets no port flags, but start is still closed below.
      default:
        break;
    }
    start.prepare();
  }

  @Override @Nullable
  public EdgeRouter createChildLayout(@Nonnull Layout pass, @Nonnull Graph base, @Nonnull Node2 node) {
    // Each call creates a new visitor bound to this router and the given node.
    return new RouteVisitor(this, node);
  }

  private static final class RouteVisitor implements EdgeRouter {
    private final Node2 node;
    private final OrthogonalRouter router;

    public RouteVisitor(OrthogonalRouter owner, Node2 node) {
      this.router = owner;
      this.node = node;
    }

    @Override
    public final void place(AttributeMap base, AttributeMap parent, AttributeMap node) {
      // Uses the node given at creation; the parameter named node is not read.
      visitEdges(this.node, base); // visit all edges from manipulated node
    }

    @Override
    public final void finish() {
      // nothing to do
    }

    /**
     * Depth first: each child is visited, then its own children, then the next sibling. Outside
     * lenient mode only the first edge at each level is followed.
     */
    final void visitEdges(Node2 node, AttributeMap visitor) {
      boolean lenient = isLenient();
      Edge e = node.getHead(); // get first edge of parent
      while (e != null) { // visit next edge segment
        visitor.set(e.getTarget(), this.router); // apply visitor to current node
        visitEdges(e.getTarget(), visitor); // visit all child edges of current edge
        e = e.getNext(); // get next edge of parent
        if (!lenient) {
          break;
        }
      }
    }
  }
}
