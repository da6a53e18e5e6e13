package app.graph.layout.options;

import app.graph2.Extent;
import app.graph2.Point;
import app.layout.PointList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A subtree shape seen in the frame of a node placer: the placer works as if its children lay
 * below the node, and the box turns its coordinates through the placer's {@link
 * AbstractLayouter.Region} into those of the layout. Moving the box along its x axis (its offset)
 * moves the shape. The box also builds connector routes: points in its frame that are written to
 * the point lists of the edges it routes.
 */
class Box {
  private final AbstractLayouter.Region region;
  private final Layout.LayoutNode shape;
  private double offset;
  private double offsetY;
  /**
   * Point lists of the edges the current route is written to; cleared each time a route is
   * written.
   */
  private final List<Object> targets = new ArrayList<>();
  private List<Point> route;

  Box(@Nonnull AbstractLayouter.Region region, @Nonnull Layout.LayoutNode shape) {
    this.region = region;
    this.shape = shape;
  }

  @Nonnull
  Layout.LayoutNode getLayoutNode() {
    return shape;
  }

  /** Adds the shape of a child's box to this box's shape. */
  void add(@Nonnull Box child) {
    shape.addChild(child.shape);
  }

  @Nonnull
  AbstractLayouter.Region getRegion() {
    return region;
  }

  /** A point of the layout seen in this box's frame. */
  private Point toBox(double x, double y) {
    return AbstractLayouter.transformBounds(region, new Point(x, y));
  }

  /** A point of this box's frame in the layout. */
  private Point toLayout(double x, double y) {
    return AbstractLayouter.transformBounds(region.getInverse(), new Point(x, y));
  }

  /** The last layout rectangle and its result, for the node (0) and the subtree (1). */
  private final double[][] lastRect = new double[2][];
  private final double[][] lastResult = new double[2][];

  /**
   * The rectangle (x1, y1, x2, y2) of the layout seen in this box's frame; turned again only when
   * it differs from the last one of its kind.
   */
  private double[] rect(int kind, double x1, double y1, double x2, double y2) {
    double[] r = {x1, y1, x2, y2};
    // On the first call lastRect[kind] is null, so the rectangle is always turned once.
    if (!java.util.Arrays.equals(r, lastRect[kind])) {
      Point a = toBox(x1, y1);
      Point b = toBox(x2, y2);
      lastRect[kind] = r;
      // min and max keep x1 <= x2 and y1 <= y2 whatever order the turn leaves the corners in.
      lastResult[kind] = new double[] {Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)};
    }
    return lastResult[kind];
  }

  private double[] nodeRect() {
    Layout.LayoutNode.NodeBounds b = shape.getBounds();
    return rect(0, b.getLeft(), b.getTop(), b.getRight(), b.getBottom());
  }

  private double[] subtreeRect() {
    return rect(1, shape.getLeft(), shape.getTop(), shape.getRight(), shape.getBottom());
  }

  /** The bounds of the root node in this box's frame. */
  @Nonnull
  Layout.LayoutNode.NodeBounds getBounds() {
    double[] r = nodeRect();
    // Width and height come from the ordered corners, so they are never negative.
    return new Layout.LayoutNode.NodeBounds(r[0], r[1], r[2] - r[0], r[3] - r[1]);
  }

  double getLeft() {
    return nodeRect()[0];
  }

  double getTop() {
    return nodeRect()[1];
  }

  double getRight() {
    return nodeRect()[2];
  }

  double getBottom() {
    return nodeRect()[3];
  }

  /** The width of the root node in this box's frame. */
  double getWidth() {
    return getBounds().getWidth();
  }

  /** The height of the root node in this box's frame. */
  double getHeight() {
    return getBottom() - getTop();
  }

  double getCenterX() {
    return getBounds().getCenterX();
  }

  double getCenterY() {
    return getBounds().getCenterY();
  }

  double getX1() {
    return nodeRect()[0];
  }

  double getY1() {
    return nodeRect()[1];
  }

  double getX2() {
    return nodeRect()[2];
  }

  double getY2() {
    return nodeRect()[3];
  }

  double getMinX() {
    return subtreeRect()[0];
  }

  double getMinY() {
    return subtreeRect()[1];
  }

  double getMaxX() {
    return subtreeRect()[2];
  }

  double getMaxY() {
    return subtreeRect()[3];
  }

  double getOffset() {
    return offset;
  }

  /** Moves the box along its x axis so that its offset becomes the given one. */
  void setOffset(double offset) {
    // Only the change is applied. Going from offset 10 to 25 moves the shape 15 along the box's x
    // axis, turned into the layout.
    Point delta = toLayout(offset - this.offset, 0);
    shape.setPosition(delta.x, delta.y);
    this.offset = offset;
  }

  /** Adds the shapes of the given boxes that this box's shape does not hold yet. */
  void addAll(@Nonnull List<Object> boxes) {
    for (Object item : boxes) {
      Box child = (Box) item;
      // The recursive check keeps a shape from being added twice, even when it already sits deeper
      // in the tree.
      if (!holds(shape, child.shape)) {
        add(child);
      }
    }
  }

  /** Whether the shape is the root or one of the shapes below it. */
  private static boolean holds(@Nonnull Layout.LayoutNode root, @Nonnull Layout.LayoutNode shape) {
    if (root == shape) {
      return true;
    }
    for (Layout.LayoutNode child : root.getChildren()) {
      if (holds(child, shape)) {
        return true;
      }
    }
    return false;
  }

  /** Moves the box along its y axis so that its y offset becomes the given one. */
  void setY(double offsetY) {
    Point delta = toLayout(0, offsetY - this.offsetY);
    shape.setPosition(delta.x, delta.y);
    this.offsetY = offsetY;
  }

  /** Moves the box along its y axis so that its subtree's top lies spacing below the line's highest value. */
  void moveBelow(@Nonnull Extent line, double spacing) {
    // With line max 40, spacing 10, minY 25 and offsetY 0, this calls setY(25), which moves the
    // subtree's top to 50.
    setY(offsetY + line.max() + spacing - getMinY());
  }

  /** Moves the box along its x axis so that its subtree's left side lies at x. */
  void moveLeftTo(double x) {
    setOffset(offset + x - getMinX());
  }

  /**
   * Makes the segments of the border (in this box's frame: from start to end along x at the value's
   * y) part of the subtree, for example a bus that connects the children.
   */
  void setBounds(@Nonnull Extent border) {
    for (Extent.Cursor c = border.first(); c != null; c = border.next(c)) {
      Point a = toLayout(c.getStart(), c.getValue());
      // The end takes the extent's value at the segment's end, so a segment whose value changes is
      // covered by its bounding box.
      Point b = toLayout(c.getEnd(), c.valueAt(c.getEnd()));
      shape.include(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
    }
  }

  /** Moves the box along its y axis so that its subtree's bottom lies spacing above the line's lowest value. */
  void moveAbove(@Nonnull Extent line, double spacing) {
    // With line min 100, spacing 10, maxY 80 and offsetY 0, this calls setY(10), which moves the
    // subtree's bottom to 90.
    setY(offsetY + line.min() - spacing - getMaxY());
  }

  /**
   * Makes the segments of the extent (in this box's frame: from start to end along y at the value's
   * x) part of the subtree, for example a bus that runs down beside the children.
   */
  void addExtent(@Nonnull Extent extent) {
    for (Extent.Cursor c = extent.first(); c != null; c = extent.next(c)) {
      Point a = toLayout(c.getValue(), c.getStart());
      Point b = toLayout(c.valueAt(c.getEnd()), c.getEnd());
      shape.include(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
    }
  }

  /** Makes the subtree of the other box part of this box's subtree (as bounds, not as a child). */
  void merge(@Nonnull Box other) {
    // The other shape's bounds are already in layout coordinates, so they are not turned.
    shape.include(other.shape.getLeft(), other.shape.getTop(), other.shape.getRight(), other.shape.getBottom());
  }

  /** Makes the segment from (x1, y1) to (x2, y2) of this box's frame part of the subtree. */
  void addLine(double x1, double y1, double x2, double y2) {
    Point a = toLayout(x1, y1);
    Point b = toLayout(x2, y2);
    shape.include(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
  }

  /** The extent of the subtree along this box's y axis (the flow). */
  double getSize() {
    return getMaxY() - getMinY();
  }

  /** The point of this box's frame where the connector toward the parent leaves the subtree. */
  void setConnector(double x, double y) {
    Point p = toLayout(x, y);
    shape.setCursor(p.x, p.y);
  }

  /** The point lists that receive the current route. */
  @Nonnull
  List<Object> getTargets() {
    return targets;
  }

  /**
   * Starts a new route; a route still open is written first where it has targets, and kept for
   * the targets that come next where it has none.
   */
  void startRoute() {
    // An open route is written only when it has both points and targets. Otherwise it stays, and
    // later points are added to it.
    if (route != null && !route.isEmpty() && !targets.isEmpty()) {
      finishRoute();
    }
    if (route == null) {
      route = new ArrayList<>();
    }
  }

  void addPoint(double x, double y) {
    if (route == null) {
      route = new ArrayList<>();
    }
    route.add(new Point(x, y));
  }

  /** The x of the route's last point, or of the root node's center when the route is empty. */
  double getSpacingX() {
    // Connectors continue from the route's last point, so a new leg starts where the previous one
    // ended.
    return route == null || route.isEmpty() ? getBounds().getCenterX() : route.get(route.size() - 1).x;
  }

  /** The y of the route's last point, or of the root node's center when the route is empty. */
  double getSpacingY() {
    return route == null || route.isEmpty() ? getBounds().getCenterY() : route.get(route.size() - 1).y;
  }

  /** Hands the route, in layout coordinates, to the shape as the bends of its incoming edge and clears the targets. */
  void finishRoute() {
    if (targets.isEmpty()) {
      // no edge to route yet: the route waits for the target that comes next
      return;
    }
    if (route != null && !route.isEmpty()) {
      // The route runs from the box toward the parent's port; the shape keeps it as the bends of
      // its incoming edge, from the port on, and moves them with the subtree until the layout
      // writes them.
      List<Point> bends = new ArrayList<>();
      // The points are walked backward, so the bends run from the parent's port toward the box.
      for (int i = route.size() - 1; i >= 0; i--) {
        Point q = toLayout(route.get(i).x, route.get(i).y);
        // A point equal to the one before it after turning is dropped, so repeated points give no
        // zero-length segments.
        if (bends.isEmpty() || !bends.get(bends.size() - 1).equals(q)) {
          bends.add(q);
        }
      }
      shape.setBends(bends);
    }
    // Targets and route are cleared only after a route was handed over; the early return above
    // keeps both.
    targets.clear();
    route = null;
  }

  /** Writes the route still open, so that the shape can be handed back to the layout. */
  void prepare() {
    // finishRoute still keeps the route when there are no targets, so it may stay open after this
    // call.
    if (route != null) {
      finishRoute();
    }
  }
}
