package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An oriented box (a label's box): a rectangle of width and height, turned so that its up vector
 * points from its anchor (the lower left corner of the unturned box) along its left side. The up
 * vector (0, -1) gives the unturned box. Corners run anchor, upper left, upper right, lower right.
 */
public class Shape2 {

  private double anchorX;
  private double anchorY;
  private double width;
  private double height;
  private double upX;
  private double upY;

  /** An unturned box with its anchor (lower left corner) at (anchorX, anchorY). */
  public Shape2(double anchorX, double anchorY, double width, double height) {
    // The up vector (0, -1) points to smaller y, so y grows downward and the upper corners have
    // smaller y.
    this(anchorX, anchorY, width, height, 0, -1);
  }

  /** A box with its anchor at (anchorX, anchorY), turned so that its up vector is (upX, upY). */
  public Shape2(double anchorX, double anchorY, double width, double height, double upX,
      double upY) {
    this.anchorX = anchorX;
    this.anchorY = anchorY;
    this.width = width;
    this.height = height;
    setUpVector(upX, upY);
  }

  /** An unturned box with its anchor at anchor. */
  public Shape2(@Nonnull Point anchor, @Nonnull NodeSize size) {
    this(anchor.x, anchor.y, size.width, size.height);
  }

  /** A box with its anchor at anchor, of the given size and up vector. */
  public Shape2(@Nonnull Point anchor, @Nonnull NodeSize size, @Nonnull Vector2D up) {
    this(anchor.x, anchor.y, size.width, size.height, up.getX(), up.getY());
  }

  /** The unturned box that covers rect. */
  public Shape2(@Nonnull Rect rect) {
    // With y growing downward, the lower left corner is (minX, minY + height); rect (10, 20, 30,
    // 40) gives anchor (10, 60).
    this(rect.minX, rect.minY + rect.height, rect.width, rect.height);
  }

  /** A copy of other. */
  public Shape2(@Nonnull Shape2 other) {
    this(other.anchorX, other.anchorY, other.width, other.height, other.upX, other.upY);
  }

  public final double getAnchorX() {
    return anchorX;
  }

  public final double getAnchorY() {
    return anchorY;
  }

  @Nonnull
  public final Point getAnchor() {
    return new Point(anchorX, anchorY);
  }

  public final double getWidth() {
    return width;
  }

  public final double getHeight() {
    return height;
  }

  @Nonnull
  public final NodeSize getSize() {
    return new NodeSize(width, height);
  }

  public final double getUpX() {
    return upX;
  }

  public final double getUpY() {
    return upY;
  }

  /** Same as {@link #getUpX()}. */
  public final double getDirectionX() {
    return upX;
  }

  /** Same as {@link #getUpY()}. */
  public final double getDirectionY() {
    return upY;
  }

  /** Same as {@link #getUpX()}: the up vector is a unit vector. */
  public final double getCos() {
    return upX;
  }

  /** Same as {@link #getUpY()}: the up vector is a unit vector. */
  public final double getSin() {
    return upY;
  }

  /** The angle of the box: 0 for the unturned box (up vector (0, -1)). */
  public final double getAngle() {
    // Example: up (0, -1) gives atan2(0, 1) = 0, and up (-1, 0) gives pi/2.
    return Math.atan2(-upX, -upY);
  }

  /** Same as {@link #getAnchorX()}. */
  public final double getOffsetX() {
    return anchorX;
  }

  /** Same as {@link #getAnchorY()}. */
  public final double getOffsetY() {
    return anchorY;
  }

  /** Turns the box to the angle (the inverse of {@link #getAngle()}). */
  public final void setAngle(double angle) {
    // Example: angle 0 gives (-0, -1), the unturned box.
    setUpVector(-Math.sin(angle), -Math.cos(angle));
  }

  /** Sets the up vector; it is normalized, and a zero vector is refused. */
  public final void setUpVector(double upX, double upY) {
    // Example: (0, -2) is stored as (0, -1). Every getter relies on the unit length, which getCos
    // and getSin assume.
    double len = Math.sqrt(upX * upX + upY * upY);
    if (len == 0) {
      throw new IllegalArgumentException("up vector (0, 0)");
    }
    this.upX = upX / len;
    this.upY = upY / len;
  }

  /** Moves the anchor to (x, y). */
  public final void setAnchor(double x, double y) {
    this.anchorX = x;
    this.anchorY = y;
  }

  /** Same as {@link #setAnchor(double, double)}. */
  public final void setPosition(double x, double y) {
    setAnchor(x, y);
  }

  public final void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }

  /** Moves the box by (dx, dy). */
  public final void translate(double dx, double dy) {
    anchorX += dx;
    anchorY += dy;
  }

  /** Moves the box so that its center is at the point. */
  public final void setCenter(@Nonnull Point center) {
    setCenter(center.x, center.y);
  }

  /** Moves the box so that its center is at (x, y). */
  public final void setCenter(double x, double y) {
    Point c = getCenter();
    translate(x - c.x, y - c.y);
  }

  @Nonnull
  public final Point getCenter() {
    // (rx, ry) is the up vector turned a quarter, pointing along the bottom side; up (0, -1) gives
    // (1, 0). Example: anchor (0, 10), width 4, height 2 gives center (2, 9).
    double rx = -upY;
    double ry = upX;
    return new Point(anchorX + (upX * height + rx * width) / 2,
        anchorY + (upY * height + ry * width) / 2);
  }

  /** The corners: anchor, upper left, upper right, lower right. */
  @Nonnull
  public final Point[] getCorners() {
    // Example: anchor (0, 10), width 4, height 2, unturned, gives corners (0, 10), (0, 8), (4, 8),
    // (4, 10).
    double rx = -upY * width;
    double ry = upX * width;
    double ux = upX * height;
    double uy = upY * height;
    return new Point[] {new Point(anchorX, anchorY), new Point(anchorX + ux, anchorY + uy),
        new Point(anchorX + ux + rx, anchorY + uy + ry), new Point(anchorX + rx, anchorY + ry)};
  }

  /** The smallest unturned rectangle that holds the box. */
  @Nonnull
  public final Rect getBoundingBox() {
    Point[] c = getCorners();
    double minX = c[0].x;
    double minY = c[0].y;
    double maxX = c[0].x;
    double maxY = c[0].y;
    for (int i = 1; i < 4; i++) {
      minX = Math.min(minX, c[i].x);
      minY = Math.min(minY, c[i].y);
      maxX = Math.max(maxX, c[i].x);
      maxY = Math.max(maxY, c[i].y);
    }
    return new Rect(minX, minY, maxX - minX, maxY - minY);
  }

  /** Same as {@link #getBoundingBox()}. */
  @Nonnull
  public final Rect getBounds() {
    return getBoundingBox();
  }

  /** Same as {@link #getBoundingBox()}. */
  @Nonnull
  public final Rect getBox() {
    return getBoundingBox();
  }

  // ---- static tests

  @Nonnull
  public static Point[] getCorners(@Nonnull Shape2 shape) {
    return shape.getCorners();
  }

  /** Same as {@link #getCorners(Shape2)}. */
  @Nonnull
  public static Point[] corners(@Nonnull Shape2 shape) {
    return shape.getCorners();
  }

  /** Same as {@link #getCorners(Shape2)}. */
  @Nonnull
  public static Point[] cornersOf(@Nonnull Shape2 shape) {
    return shape.getCorners();
  }

  /**
   * True when p lies in the box or within eps of it (a negative eps asks for p to lie that far
   * inside).
   */
  public static boolean contains(@Nonnull Shape2 shape, @Nonnull Point p, double eps) {
    double dx = p.x - shape.anchorX;
    double dy = p.y - shape.anchorY;
    // In the box's own axes the box spans 0 to width along its bottom side and 0 to height up.
    double along = dx * -shape.upY + dy * shape.upX;
    double up = dx * shape.upX + dy * shape.upY;
    return along >= -eps && along <= shape.width + eps && up >= -eps && up <= shape.height + eps;
  }

  /**
   * The point of the segment nearest to its start that lies in the box or within eps of it; null
   * where the segment does not meet the box.
   */
  @Nullable
  public static Point nearestPoint(@Nonnull Shape2 shape, @Nonnull LineSegment segment, double eps) {
    Point start = segment.getStart();
    double dx = start.x - shape.anchorX;
    double dy = start.y - shape.anchorY;
    double ex = segment.getEnd().x - start.x;
    double ey = segment.getEnd().y - start.y;
    // start and direction in the box's own axes (along its bottom side, and up)
    double[] from = {dx * -shape.upY + dy * shape.upX, dx * shape.upX + dy * shape.upY};
    double[] step = {ex * -shape.upY + ey * shape.upX, ex * shape.upX + ey * shape.upY};
    double[] size = {shape.width, shape.height};
    // Clipping by parameter t from 0 at the start to 1 at the end. When the start lies inside,
    // enter stays 0 and the start itself is returned.
    double enter = 0.0;
    double leave = 1.0;
    for (int axis = 0; axis < 2; axis++) {
      // The range of t where the segment stays within eps of this axis's slab.
      double low = -eps - from[axis];
      double high = size[axis] + eps - from[axis];
      // A direction this close to 0 is treated as parallel to the slab, to avoid dividing by it.
      // The segment then meets the box only if its start lies in the slab.
      if (Math.abs(step[axis]) < 1.0E-12) {
        if (low > 0.0 || high < 0.0) {
          return null;
        }
      } else {
        double t1 = low / step[axis];
        double t2 = high / step[axis];
        enter = Math.max(enter, Math.min(t1, t2));
        leave = Math.min(leave, Math.max(t1, t2));
      }
    }
    return enter <= leave ? new Point(start.x + enter * ex, start.y + enter * ey) : null;
  }

  /** Same as {@link #contains(Shape2, Point, double)}. */
  public static boolean containsPoint(@Nonnull Shape2 shape, @Nonnull Point p, double eps) {
    return contains(shape, p, eps);
  }

  /** Same as {@link #contains(Shape2, Point, double)}. */
  public static boolean isNear(@Nonnull Shape2 shape, @Nonnull Point p, double eps) {
    return contains(shape, p, eps);
  }

  /** True when every corner of inner lies in outer, within eps. */
  public static boolean containsWithin(@Nonnull Shape2 outer, @Nonnull Shape2 inner, double eps) {
    for (Point p : inner.getCorners()) {
      if (!contains(outer, p, eps)) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when the two boxes come closer than eps: they overlap or touch for eps 0, they may stand
   * up to eps apart for a positive eps, and they must overlap by more than -eps for a negative
   * one.
   */
  public static boolean overlaps(@Nonnull Shape2 a, @Nonnull Shape2 b, double eps) {
    // For two rectangles the side directions of both are enough separating axes: a's up and right,
    // and b's up and its normal.
    return closeAlong(a.getCorners(), b.getCorners(), axesOf(a, b.upX, b.upY), eps);
  }

  /** Same as {@link #overlaps(Shape2, Shape2, double)}. */
  public static boolean intersects(@Nonnull Shape2 a, @Nonnull Shape2 b, double eps) {
    return overlaps(a, b, eps);
  }

  /** True when the box and the rectangle come closer than eps, as in overlaps. */
  public static boolean intersectsRect(@Nonnull Shape2 shape, @Nonnull Rect rect, double eps) {
    return overlaps(shape, new Shape2(rect), eps);
  }

  /** True when the segment from p to q comes closer to the box than eps, as in overlaps. */
  public static boolean intersectsSegment(@Nonnull Shape2 shape, @Nonnull Point p,
      @Nonnull Point q, double eps) {
    double dx = q.x - p.x;
    double dy = q.y - p.y;
    // A zero-length segment has no direction, so the box's own axes are used twice and the test
    // becomes a point test.
    double[][] axes = dx == 0 && dy == 0 ? axesOf(shape, shape.upX, shape.upY)
        : axesOf(shape, dx, dy);
    return closeAlong(shape.getCorners(), new Point[] {p, q}, axes, eps);
  }

  /** Same as {@link #intersectsSegment(Shape2, Point, Point, double)}. */
  public static boolean intersectsSegment(@Nonnull Shape2 shape, @Nonnull LineSegment segment,
      double eps) {
    return intersectsSegment(shape, segment.getStart(), segment.getEnd(), eps);
  }

  /** Same as {@link #intersectsSegment(Shape2, Point, Point, double)}. */
  public static boolean intersectsLine(@Nonnull Shape2 shape, @Nonnull Point p, @Nonnull Point q,
      double eps) {
    return intersectsSegment(shape, p, q, eps);
  }

  /** Same as {@link #intersectsSegment(Shape2, LineSegment, double)}. */
  public static boolean isNearSegment(@Nonnull Shape2 shape, @Nonnull LineSegment segment,
      double eps) {
    return intersectsSegment(shape, segment, eps);
  }

  /** True when the two boxes are the same box, each corner within eps of the other's. */
  public static boolean matchesWithin(@Nonnull Shape2 a, @Nonnull Shape2 b, double eps) {
    Point[] ca = a.getCorners();
    Point[] cb = b.getCorners();
    for (int i = 0; i < 4; i++) {
      // Corners are paired by their place in the list, so boxes covering the same area with a
      // different anchor or up vector do not match.
      if (ca[i].distanceTo(cb[i]) > eps) {
        return false;
      }
    }
    return true;
  }

  /**
   * The first point where the ray (from its start towards its end, as far as its end) meets the
   * border of the box, or null when it does not.
   */
  @Nullable
  public static Point intersectRay(@Nonnull Shape2 shape, @Nonnull LineSegment ray, double eps) {
    Point[] c = shape.getCorners();
    Point best = null;
    double bestDist = Double.POSITIVE_INFINITY;
    for (int i = 0; i < 4; i++) {
      // Sides run from each corner to the next, the last back to the anchor.
      Point hit = LineSegment.intersection(ray, new LineSegment(c[i], c[(i + 1) % 4]));
      if (hit != null) {
        double d = ray.getStart().distanceTo(hit);
        // A later hit replaces the kept one only when nearer by more than eps, so near ties keep
        // the side found first.
        if (d < bestDist - eps || best == null) {
          best = hit;
          bestDist = d;
        }
      }
    }
    return best;
  }

  private static double[][] axesOf(Shape2 a, double dx, double dy) {
    // The axes are not normalized here; closeAlong normalizes each one.
    return new double[][] {{a.upX, a.upY}, {-a.upY, a.upX}, {dx, dy}, {-dy, dx}};
  }

  /** Separating axes: the point sets come closer than eps when no axis separates them by more. */
  private static boolean closeAlong(Point[] a, Point[] b, double[][] axes, double eps) {
    for (double[] axis : axes) {
      double len = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1]);
      // A zero axis projects every point to 0 and would divide by zero, so it is skipped.
      if (len == 0) {
        continue;
      }
      double ax = axis[0] / len;
      double ay = axis[1] / len;
      double minA = Double.POSITIVE_INFINITY;
      double maxA = Double.NEGATIVE_INFINITY;
      double minB = Double.POSITIVE_INFINITY;
      double maxB = Double.NEGATIVE_INFINITY;
      for (Point p : a) {
        double v = p.x * ax + p.y * ay;
        minA = Math.min(minA, v);
        maxA = Math.max(maxA, v);
      }
      for (Point p : b) {
        double v = p.x * ax + p.y * ay;
        minB = Math.min(minB, v);
        maxB = Math.max(maxB, v);
      }
      // A positive gap is the distance between the projections; a negative one is the overlap
      // depth. Example: [0, 2] and [3, 5] give 1, so they count as close only for eps >= 1.
      double gap = Math.max(minA, minB) - Math.min(maxA, maxB);
      if (gap > eps) {
        return false;
      }
    }
    return true;
  }

  @Override
  @Nonnull
  public String toString() {
    return "Shape2[anchor=(" + anchorX + ", " + anchorY + "), size=" + width + " x " + height
        + ", up=(" + upX + ", " + upY + ")]";
  }
}
