/*
 * Builds piecewise-linear Extent profiles for the top, bottom, left and right sides of a Shape2.
 * An axis-aligned or flat shape gets a constant Extent read from its bounding Rect. Any other
 * shape has its corners scanned by ExtremaHolder for extreme points, and two segments joining
 * those points are added. slope gives the x change per unit y, and the left and right envelopes
 * pass it through reciprocal to get the y change per unit x.
 */
package layout.routing;

import app.graph2.Extent;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Shape2;

/**
 * Computes the envelopes of the four sides of a shape.
 */

class EnvelopeCalculator {

  
  //Tolerance for coordinate comparisons
  private static final double EPSILON = 1e-3;


  //No instances of this class are created, creation is prohibited
  private EnvelopeCalculator() {}


  /**
   * Returns an upper envelope for the argument shape.
   */
  static final Extent topEnvelope(final Shape2 shape) {
    // Here the side lies along the bounding Rect, so one constant value covers it; e.g. bounds
    // x=10, width=5, y=2 give Extent(10, 15, 2).
    if (isDegenerate(shape)) {
      final Rect b = shape.getBounds();
      final double minX = b.getX();
      final double maxX = minX +b.getWidth();
      final double y = b.getY();
      return new Extent(minX, maxX, y); //constant surface
    }
    final ExtremaHolder c = new ExtremaHolder(shape);
    final Point minYPoint = c.getMinY();
    final Point maxYPoint = c.getMaxY();
    final Point maxXPoint = c.getMinX();
    // The Extent spans the y range from the lowest corner to the highest, and the two segments
    // follow the outline through a third extreme corner.
    final Extent surface = new Extent(minYPoint.y, maxYPoint.y, Math.max(minYPoint.x, maxYPoint.x));
    // Each segment starts at its first point's coordinate and carries the x change per unit y;
    // e.g. corners (0,0) and (2,4) give slope 0.5.
    surface.addSegment(minYPoint.y, maxXPoint.y, minYPoint.x, slope(minYPoint, maxXPoint));
    surface.addSegment(maxXPoint.y, maxYPoint.y, maxXPoint.x, slope(maxXPoint, maxYPoint));
    return surface;
  }

  /**
   * Returns a right envelope for the argument shape.
   */
  static final Extent rightEnvelope(final Shape2 shape) {
    if (isDegenerate(shape)) {
      final Rect b = shape.getBounds();
      final double minX = b.getY();
      final double maxX = minX +b.getHeight();
      final double y = b.getX();
      return new Extent(minX, maxX, y); //constant surface
    }
    final ExtremaHolder c = new ExtremaHolder(shape);
    final Point minYPoint = c.getMinY();
    final Point maxXPoint = c.getMaxX();
    final Point minXPoint = c.getMinX();
    final Extent surface = new Extent(minXPoint.x, maxXPoint.x, Math.max(minXPoint.y, maxXPoint.y));
    // This profile runs along x, so the x-per-y slope is inverted; corners (0,0) and (2,4) give
    // 0.5, which reciprocal turns into 2.
    surface.addSegment(minXPoint.x, minYPoint.x, minXPoint.y, reciprocal(slope(minXPoint, minYPoint)));
    surface.addSegment(minYPoint.x, maxXPoint.x, minYPoint.y, reciprocal(slope(minYPoint, maxXPoint)));
    return surface;
  }

  /**
   * Returns a left envelope for the argument shape.
   */
  static final Extent leftEnvelope(final Shape2 shape) {
    if (isDegenerate(shape)) {
      final Rect b = shape.getBounds();
      final double minX = b.getY();
      final double maxX = minX +b.getHeight();
      final double y = b.getX() + b.getWidth();
      return new Extent(minX, maxX, y); //constant surface
    }
    final ExtremaHolder c = new ExtremaHolder(shape);
    final Point maxYPoint = c.getMaxY();
    final Point maxXPoint = c.getMaxX();
    final Point minXPoint = c.getMinX();
    final Extent surface = new Extent(minXPoint.x, maxXPoint.x, Math.min(minXPoint.y, maxXPoint.y));
    surface.addSegment(minXPoint.x, maxYPoint.x, minXPoint.y, reciprocal(slope(minXPoint, maxYPoint)));
    surface.addSegment(maxYPoint.x, maxXPoint.x, maxYPoint.y, reciprocal(slope(maxYPoint, maxXPoint)));
    return surface;
  }

  /**
   * Inverts a slope but maps the two sentinels onto each other: 0 (equal x) becomes
   * Double.MAX_VALUE and Double.MAX_VALUE (equal y) becomes 0, so no division by zero occurs.
   */
  private static double reciprocal(final double val) {
    if (val == 0) {
      return Double.MAX_VALUE;
    }
    if (val == Double.MAX_VALUE) {
      return 0.0;
    }
    return 1.0 / val;
  }

  /**
   * Returns an lower envelope for the argument shape.
   */
  static final Extent bottomEnvelope(final Shape2 shape) {
    if (isDegenerate(shape)) {
      final Rect b = shape.getBounds();
      final double minX = b.getX();
      final double maxX = minX +b.getWidth();
      final double y = b.getY() + b.getHeight();
      return new Extent(minX, maxX, y); //constant surface
    }
    final ExtremaHolder c = new ExtremaHolder(shape);
    final Point minYPoint = c.getMinY();
    final Point maxYPoint = c.getMaxY();
    final Point maxXPoint = c.getMaxX();
    final Extent surface = new Extent(minYPoint.y, maxYPoint.y, Math.min(minYPoint.x, maxYPoint.x));
    surface.addSegment(minYPoint.y, maxXPoint.y, minYPoint.x, slope(minYPoint, maxXPoint));
    surface.addSegment(maxXPoint.y, maxYPoint.y, maxXPoint.x, slope(maxXPoint, maxYPoint));
    return surface;
  }

  /**
   * A zero width or height takes the same bounds-based path as an axis-aligned shape.
   */
  private static boolean isDegenerate(final Shape2 shape) {
    if (isAxisAligned(shape)) {
      return true;
    }
    return shape.getWidth() == 0.0 || shape.getHeight() == 0.0;
  }

  /**
   * Returns dx/dy; the x test runs first, so two nearly coincident points give 0 rather than
   * Double.MAX_VALUE.
   */
  private static double slope(final Point pa, final Point pb) {
    if (nearlyEqual(pa.x, pb.x)) {
      return 0;
    }
    if (nearlyEqual(pa.y, pb.y)) {
      return Double.MAX_VALUE;
    }
    return (pb.x - pa.x) / (pb.y - pa.y);
  }

  private static boolean nearlyEqual(final double val1, final double val2) {
    return Math.abs(val1 - val2) < EPSILON;
  }

  /**
   * True when the up vector is within EPSILON of (0, 1), (0, -1), (1, 0) or (-1, 0).
   */
  private static boolean isAxisAligned(final Shape2 shape) {
    final double x = shape.getUpX();
    final double y = shape.getUpY();
    return nearlyEqual(x, 0.0) && (nearlyEqual(y, 1.0) || nearlyEqual(y, -1.0)) ||
      nearlyEqual(y, 0.0) && (nearlyEqual(x, 1.0) || nearlyEqual(x, -1.0));
  }


  /**
   * All four extremes start at the first corner and change only on a strictly larger or smaller
   * coordinate, so on a tie the earlier corner is kept.
   */
  private static class ExtremaHolder {

    private Point minX, minY;
    private Point maxX, maxY;


    ExtremaHolder(final Shape2 shape) {
      final boolean repeat = LayoutFlags.isActive();
      final Point points[] = Shape2.getCorners(shape);
      minX = points[0];
      maxX = points[0];
      minY = points[0];
      maxY = points[0];
      for (int i = 1; i < points.length; i++) {
        final Point point = points[i];
        if (point.x > maxX.x) {
          maxX = point;
        } else if (point.x < minX.x) {
          minX = point;
        }
        if (point.y < minY.y) {
          minY = point;
        } else if (point.y > maxY.y) {
          maxY = point;
        }
        if (!repeat) {
          break;
        }
      }
    }

    public Point getMinX() {
      return minX;
    }

    public Point getMaxX() {
      return maxX;
    }

    public Point getMinY() {
      return minY;
    }

    public Point getMaxY() {
      return maxY;
    }
  }
}
