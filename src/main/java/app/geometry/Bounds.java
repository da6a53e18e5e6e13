package app.geometry;

import app.graph2.Rect;
import A.A.A.properties.AccessMode;
import app.properties.Binding;
import app.util.CollectionUtils;
import app.util.Attributes;
import app.util.Cursor2;
import app.util.Marker;
import app.util.NumberUtils;
import app.util.Rectangular;
import app.util.Strings;

import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An immutable rectangle given by its minimum corner, its width and its height.
 * A negative width or height marks the rectangle as empty.
 */
@Binding(name = "RectD", converter = SizeDConverter.class)
@Attributes(nullable = false, required = true, deprecated = false)
public final class Bounds
    implements Rectangular, PointView
{

  /**
   * Width and height of -1 make isEmpty true, so every method that checks for a negative size
   * returns early for this instance.
   */
  @Binding(name = "Empty")
  @Attributes(required = true, nullable = false)
  public final static Bounds EMPTY = new Bounds(0, 0, -1, -1);

  /**
   * With +infinity as its size, isValid is false, so intersects and intersectsLine return true for
   * any non-empty partner, while getCenterX and getCenterY return NaN.
   */
  @Binding(name = "Infinite")
  @Attributes(required = true, nullable = false)
  public final static Bounds INFINITE = new Bounds(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

  @Attributes(required = true, nullable = false)
  public final double width;

  @Attributes(required = true, nullable = false)
  public final double height;

  @Attributes(required = true, nullable = false)
  public final double minX;

  @Attributes(required = true, nullable = false)
  public final double minY;

  /**
   * A zero-size rectangle at the origin is not empty, because only a negative width or height
   * counts as empty.
   */
  public Bounds() {
    this.minX = 0;
    this.minY = 0;
    this.width = 0;
    this.height = 0;
  }

  /**
   * Gets the horizontal center coordinate of the {@link Bounds} instance.
   */
  @Attributes(required = true, nullable = false)
  public final double getCenterX() {
    // An infinite width has no finite center. Without this check, minX of -infinity plus half of
    // +infinity would also give NaN, only by accident.
    if (Double.isInfinite(this.width))
      return Double.NaN;
    // A non-positive width puts the center at minX, so empty and zero-width rectangles report
    // their minimum x. For example, minX 10 and width 4 give 12.
    return (this.width > 0) ? (this.minX + this.width * 0.5) : this.minX;
  }

  /**
   * Gets the vertical center coordinate of the {@link Bounds} instance.
   */
  @Attributes(required = true, nullable = false)
  public final double getCenterY() {
    if (Double.isInfinite(this.height))
      return Double.NaN;
    return (this.height > 0) ? (this.minY + this.height * 0.5) : this.minY;
  }

  /**
   * Enumerates the maximum horizontal coordinate of the {@link Bounds} instance.
   */
  @Override
  @Binding(access = AccessMode.HIDDEN)
  public final double getLength() {
    // Returns +infinity directly because -infinity + +infinity would be NaN, as in INFINITE.
    if (Double.isInfinite(this.width))
      return Double.POSITIVE_INFINITY;
    // Returns minX + width, the maximum x. A non-positive width collapses it to minX, so an empty
    // rectangle never reports a maximum below its minimum.
    return (this.width > 0) ? (this.minX + this.width) : this.minX;
  }

  /**
   * Enumerates the maximum vertical coordinate of the {@link Bounds} instance.
   */
  @Override
  @Binding(access = AccessMode.HIDDEN)
  public final double getAngle() {
    if (Double.isInfinite(this.height))
      return Double.POSITIVE_INFINITY;
    // Same rule as getLength on the vertical axis: minY + height, or minY when the height is not
    // positive.
    return (this.height > 0) ? (this.minY + this.height) : this.minY;
  }


  /**
   * Enumerates the minimum horizontal coordinate of the {@link Bounds} instance.
   */
  @Binding(access = AccessMode.HIDDEN)
  public final double getMinX() {
    return this.minX;
  }


  /**
   * Enumerates the minimum vertical coordinate of the {@link Bounds} instance.
   */
  @Binding(access = AccessMode.HIDDEN)
  public final double getMinY() {
    return this.minY;
  }





  /**
   * Initializes a new instance of this class.
   * 
   * @param minX   The minimum x-coordinate of the {@link Bounds} instance.
   * @param minY   The minimum y-coordinate of the {@link Bounds} instance.
   * @param width  The width of the bounds rectangle.
   * @param height The height of the bounds rectangle.
   */
  public Bounds(double minX, double minY, double width, double height) {
    this.minX = minX;
    this.minY = minY;
    this.width = width;
    this.height = height;
  }

  @Override
  public Point toDoublePoint() {
    return new Point(this.minX, this.minY);
  }

  @Override
  public Bounds getQuadrant() {
    // Returns the instance itself. No field can change after construction, so callers share it.
    return this;
  }

  /**
   * getX3/getY3 return the minimum corner and getX2/getY2 the size. The PointView constructor
   * reads them back in that order.
   */
  @Override
  public final double getX() {
    return this.minX;
  }

  @Override
  public final double getY() {
    return this.minY;
  }

  @Override
  public final double getWidth() {
    return this.width;
  }

  @Override
  public final double getHeight() {
    return this.height;
  }

  public SizeD toSize() {
    return new SizeD(this.width, this.height);
  }

  /**
   * Initializes a new instance of this class.
   * 
   * @param r The rectangle to copy.
   */
  public Bounds(final @Nonnull PointView r) {
    this(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  /**
   * Initializes a new instance of this class.
   * 
   * @param p1 First corner of the bounds rectangle.
   * @param p2 Second corner of the bounds rectangle opposite to p1.
   */
  public Bounds(final @Nonnull Point p1, final @Nonnull Point p2) {
    // Orders each axis so the width and height are never negative. For example, p1 (5,1) and p2
    // (2,4) give minX 2, width 3, minY 1, height 3.
    if (p1.x <= p2.x) {
      this.minX = p1.x;
      this.width = p2.x - p1.x;
    } else {
      this.minX = p2.x;
      this.width = p1.x - p2.x;
    }
    if (p1.y <= p2.y) {
      this.minY = p1.y;
      this.height = p2.y - p1.y;
    } else {
      this.minY = p2.y;
      this.height = p1.y - p2.y;
    }
  }

  /**
   * Initializes a new instance of this class.
   * 
   * @param location  The minimum point of the bounds rectangle.
   * @param size      The size of the bounds rectangle.
   */
  public Bounds(final @Nonnull Point location, final @Nonnull SizeD size) {
    // The size is taken as given, so a negative width or height yields an empty rectangle.
    this.minX = location.x;
    this.minY = location.y;
    this.width = size.width;
    this.height = size.height;
  }

  /**
   * Enumerates a flag value indicating if the bounds field is empty.
   * 
   * @return True if the width or the height is negative.
   */
  @Override
  public final boolean isEmpty() {
    // A zero width or height is not empty, so a line or a single point still counts as a
    // rectangle.
    return this.width < 0 || this.height < 0;
  }

  /**
   * Converts the bounds into a {@link Accumulator}.
   * 
   * @return A representation of the bounds as a {@link Accumulator}.
   */
  public final @Nonnull Accumulator toRectF() {
    return new Accumulator(this.minX, this.minY, this.width, this.height);
  }

  /**
   * Enumerates a flag value indicating if the bounds field allows drawing.
   * 
   * @return True if the bounds are not empty and {@link NumberUtils#isPositiveInfinity(double)} holds for neither width nor height.
   */
  public final boolean isValid() {
    // Only +infinity is checked here, because a size of -infinity already makes the rectangle
    // empty.
    return !this.isEmpty() && !NumberUtils.isPositiveInfinity(this.width) && !NumberUtils.isPositiveInfinity(this.height);
  }

  public boolean containsPoint(final @Nonnull Point location) {
    // All four edges count as inside.
    if (this.width < 0 || this.height < 0)
      return false;
    if (location.x < this.minX || location.y < this.minY)
      return false;
    if (location.x > this.minX + this.width || location.y > this.minY + this.height)
      return false;
    return true;
  }

  /**
   * Determines if a circle intersects the bounds rectangle.
   * 
   * @param center The center of the circle.
   * @param radius The radius of the circle.
   */
  public final boolean intersectsCircle(final @Nonnull Point center, double radius) {
    return Geometry.isPointNear(this.minX, this.minY, this.width, this.height, center.x, center.y, radius);
  }

  /**
   * Determines if a {@link OrientedRect} intersects the bounds rectangle.
   * 
   * @param line The rectangle to test for intersection.
   * @param tolerance The tolerance value to add to the bounds rectangle.
   * @return True if the given rectangle and the bounds rectangle inflated by the tolerance value overlap.
   */
  public final boolean intersectsLine(final @Nonnull OrientedRect line, double tolerance) {
    // Empty shapes never intersect. A non-empty rectangle with an infinite size always does, and
    // that case is answered before any arithmetic runs on the infinities.
    if (this.width < 0 || this.height < 0)
      return false;
    double w = line.getWidth();
    double h = line.getHeight();
    if (w < 0 || h < 0)
      return false;
    if (!this.isValid() || NumberUtils.isPositiveInfinity(line.getWidth()) || NumberUtils.isPositiveInfinity(line.getHeight()))
      return true;
    double x = line.getAnchorX();
    double y = line.getAnchorY();
    // The anchor point lying within tolerance of the bounds is enough on its own.
    if (Geometry.isPointNear(this.minX, this.minY, this.width, this.height, x, y, tolerance)) // anchor point
      return true;
    double c = line.getCos();
    double s = line.getSin();
    // With cos 0 and sin -1, the rectangle spans x..x+w and y-h..y, so a plain rectangle test
    // suffices.
    if (c == 0 && s == -1) // axis-aligned
      return Geometry.rectIntersectsRect(minX - tolerance, minY - tolerance, width + tolerance + tolerance, height + tolerance + tolerance, x, y - h, w, h);
    // horizontal extent of the oriented rectangle against the inflated bounds
    double offsetX = -s * w;
    double x1 = x + c * h;
    double x2 = x1 + offsetX;
    double x3 = x + offsetX;
    double left = minX - tolerance;
    double extentX = width + 2.0 * tolerance;
    if (!overlapsInterval(left, left + extentX, x, x1, x2, x3))
      return false;
    // vertical extent of the oriented rectangle against the inflated bounds
    double offsetY = c * w;
    double y1 = y + s * h;
    double y2 = y1 + offsetY;
    double y3 = y + offsetY;
    double top = minY - tolerance;
    double extentY = height + 2.0 * tolerance;
    if (!overlapsInterval(top, top + extentY, y, y1, y2, y3))
      return false;
    // inflated bounds projected onto the axes of the oriented rectangle
    double x0 = left - x;
    double y0 = top - y;
    // Projects the inflated bounds onto the oriented rectangle's width direction (-s, c), along
    // which that rectangle spans 0..w.
    double left3 = y0 * c - x0 * s;
    if (!overlapsInterval(0.0, w, left3, left3 - extentX * s, left3 - extentX * s + extentY * c, left3 + extentY * c))
      return false;
    // Projects onto the direction (-c, -s), along which the oriented rectangle spans -h..0.
    double top3 = -x0 * c - y0 * s;
    if (!overlapsInterval(-h, 0.0, top3, top3 - extentX * c, top3 - extentX * c - extentY * s, top3 - extentY * s))
      return false;
    return true;
  }

  // Determines if [minA, maxA] overlaps the range spanned by a0 to a3.
  private static boolean overlapsInterval(double minA, double maxA, double a0, double a1, double a2, double a3) {
    // Works whatever the order of a0..a3. If a0 is at or below minA, the span overlaps when any
    // point reaches minA. Otherwise it overlaps when any point is at or below maxA. For [0,10]
    // with points 12 and -3 the second branch returns true.
    if (minA >= a0) {
      if (minA == a0)
        return true;
      if (minA <= a1)
        return true;
      if (minA <= a2)
        return true;
      if (minA <= a3)
        return true;
    } else {
      if (maxA >= a0)
        return true;
      if (maxA >= a1)
        return true;
      if (maxA >= a2)
        return true;
      if (maxA >= a3)
        return true;
    }
    return false;
  }

  /**
   * Determines if a line segment intersects the bounds rectangle.
   * 
   * @param p1 The start point of the line segment.
   * @param p2 The end point of the line segment.
   * @return True if either the p1 or the p2 point lies within the boundaries of the rectangle or if the line segment intersects any edge of the rectangle.
   */
  public final boolean intersectsSegment(final @Nonnull Point p1, final @Nonnull Point p2) {
    // Empty or infinite-size rectangles report no intersection.
    if (this.isEmpty() || !this.isValid())
      return false;
    double xMin = this.minX;
    double yMin = this.minY;
    double xMax = this.minX + this.width;
    double yMax = this.minY + this.height;
    int outcode1 = Geometry.computeOutcode(xMin, yMin, xMax, yMax, p1.x, p1.y);
    if (outcode1 == 0)
      return true;
    double x0 = p1.x;
    double y0 = p1.y;
    double x1 = p2.x;
    double y1 = p2.y;
    int outcode2 = Geometry.computeOutcode(xMin, yMin, xMax, yMax, p2.x, p2.y);
    if (outcode2 == 0)
      return true;
    // Only p1 is moved. Each pass slides it along the segment onto the edge it lies beyond, until
    // it lands inside or both ends share an outside side.
    while (outcode1 != 0) {
      int state = outcode1 & outcode2;
      if (state != 0)
        return false;
      // Bits 0x1/0x2 select the x edges, with 0x2 meaning beyond xMax. Bits 0x4/0x8 select the y
      // edges, with 0x8 meaning beyond yMax.
      if ((outcode1 & 0x3) != 0) {
        double edge = xMin;
        if ((outcode1 & 0x2) != 0)
          edge = xMax;
        // The shared-bit test above places p2 on the far side of this edge from p1, so x1 - x0 is
        // never zero here.
        y0 += (edge - x0) * (y1 - y0) / (x1 - x0);
        x0 = edge;
      } else {
        double edge = yMin;
        if ((outcode1 & 0x8) != 0)
          edge = yMax;
        x0 += (edge - y0) * (x1 - x0) / (y1 - y0);
        y0 = edge;
      }
      outcode1 = Geometry.computeOutcode(xMin, yMin, xMax, yMax, x0, y0);
    }
    return true;
  }


  /**
   * Determines if a path intersects the rectangle.
   * 
   * @param segments The path segments.
   * @return True if any of the segments intersect with the rectangle.
   */
  public final boolean intersectsPath(final @Nonnull Iterable<AnchorLocation> segments) {
    if (this.isEmpty() || !this.isValid())
      return false;
    // Fewer than two anchors form no segment, so the result is false. Consecutive anchors are
    // tested as segments in order.
    Cursor2 enumerator = CollectionUtils.cursorOf(segments);
    if (!enumerator.moveNext())
      return false;
    AnchorLocation prev = (AnchorLocation)enumerator.current();
    while (enumerator.moveNext()) {
      AnchorLocation next = (AnchorLocation)enumerator.current();
      Point p1 = PointUtils.toPoint(prev);
      Point p2 = PointUtils.toPoint(next);
      if (this.intersectsSegment(p1, p2))
        return true;
      prev = next;
    }
    return false;
  }

  /**
   * Gets the intersection between a rectangle and a line segment.
   * 
   * @param p1 The starting point of the line segment.
   * @param p2 The end point of the line segment.
   * @return The point where the segment leaves the rectangle, or null if p1 lies outside or p2 lies inside the rectangle.
   */
  public final @Nullable Point clipSegment(final @Nonnull Point p1, final @Nonnull Point p2) {
    if (this.isEmpty() || !this.isValid())
      return null;
    double xMin = this.minX;
    double xMax = this.minX + this.width;
    double yMin = this.minY;
    double yMax = this.minY + this.height;
    // Both checks must pass: p2 outside and p1 inside. Only then does the segment leave the
    // rectangle exactly once.
    int outcode = Geometry.computeOutcode(xMin, yMin, xMax, yMax, p2.x, p2.y);
    if (outcode == 0)
      return null;
    outcode = Geometry.computeOutcode(xMin, yMin, xMax, yMax, p1.x, p1.y);
    if (outcode != 0)
      return null;
    double dx = p2.x - p1.x;
    double dy = p2.y - p1.y;
    if (dx > 0) {
      // For a horizontal segment, -(width * 0) is -0.0, which compares equal to 0, so the top and
      // bottom edges are skipped.
      if (-(width * dy) != 0) {
        if (dy > 0) {
          // edge at maxY
          double oMax = (dx * (p1.y - yMax) - dy * (p1.x - xMin)) / -(width * dy);
          // oMax is the crossing's fraction along the edge from xMin. Outside 0..1, the crossing
          // lies on the side edge instead.
          if (oMax >= 0 && oMax <= 1)
            return new Point(xMin + oMax * width, yMax);
        } else {
          // edge at minY
          double oMin = (dx * (p1.y - yMin) - dy * (p1.x - xMin)) / -(width * dy);
          if (oMin >= 0 && oMin <= 1)
            return new Point(xMin + oMin * width, yMin);
        }
      }
      // edge at maxX
      if (height * dx != 0) {
        // Intersection with x = xMax, expressed as a fraction of the height. For bounds
        // (0,0,10,10), p1 (5,5) and p2 (15,5), calc is 0.5, giving (10,5).
        double calc = (dx * (p1.y - yMin) - dy * (p1.x - xMax)) / (height * dx);
        return new Point(xMax, yMin + height * calc);
      }
      // With a zero height no side crossing is computed, and p1 itself is returned.
      return p1;
    }
    if (-(width * dy) != 0) {
      if (dy > 0) {
        // edge at maxY
        double calc = (dx * (p1.y - yMax) - dy * (p1.x - xMin)) / -(width * dy);
        if (calc >= 0 && calc <= 1)
          return new Point(xMin + calc * width, yMax);
      } else {
        // edge at minY
        double calc = (dx * (p1.y - yMin) - dy * (p1.x - xMin)) / -(width * dy);
        if (calc >= 0 && calc <= 1)
          return new Point(xMin + calc * width, yMin);
      }
    }
    // edge at minX
    if (height * dx != 0) {
      double calc = (dx * (p1.y - yMin) - dy * (p1.x - xMin)) / (height * dx);
      return new Point(xMin, yMin + height * calc);
    }
    return p1;
  }

  private boolean sameAs(final @Nonnull Bounds other) {
    // Exact double comparison: 0.0 equals -0.0, and a NaN field makes an instance unequal to
    // itself.
    if (other.minX != this.minX)
      return false;
    if (other.minY != this.minY)
      return false;
    if (other.width != this.width)
      return false;
    if (other.height != this.height)
      return false;
    return true;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null)
      return false;
    if (obj.getClass() != Bounds.class)
      return false;
    return this.sameAs((Bounds)obj);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares.
    return Accumulator.hashCoords(this.minX, this.minY, this.width, this.height);
  }

  @Override
  public String toString() {
    return Strings.format("RectD [X: {0}, Y: {1}, Width: {2}, Height: {3}]", new Object[]{this.minX, this.minY, this.width, this.height});
  }

  /**
   * True when the point lies in this rectangle grown by eps on every side.
   */
  public final boolean isNear(final @Nonnull Point point, double eps) {
    return !isEmpty() && point.x >= minX - eps && point.y >= minY - eps && point.x <= minX + width + eps
        && point.y <= minY + height + eps;
  }

  /**
   * True when the other rectangle lies completely inside this one; an empty one is in none.
   */
  public final boolean contains(final @Nonnull Bounds other) {
    return !isEmpty() && !other.isEmpty() && other.minX >= minX && other.minY >= minY
        && other.minX + other.width <= minX + width && other.minY + other.height <= minY + height;
  }

  /**
   * Gets a copy of the {@link Bounds} inflated by a value.
   * 
   * @param value The value to add to the maximum bounds values, and subtract from the minimum values.
   * @return The inflated copy of the bounds rectangle.
   */
  public final @Nonnull Bounds inflate(double value) {
    // Empty rectangles are returned unchanged, so they are never grown into non-empty ones. For
    // example, (0,0,10,4) inflated by 1 gives (-1,-1,12,6).
    if (this.width < 0 || this.height < 0)
      return this;
    return new Bounds(this.minX - value, this.minY - value, this.width + value * 2.0, this.height + value * 2.0);
  }

  /**
   * Gets a copy of the {@link Bounds} deflated by a value.
   * 
   * @param value The value to subtract from the maximum bounds values, and add to the minimum values.
   * @return The deflated copy of the bounds rectangle.
   */
  public final @Nonnull Bounds deflate(double value) {
    // Deflating can drive the size negative and make the result empty. For example, 10x4 deflated
    // by 3 gives width 4 and height -2.
    if (this.width < 0 || this.height < 0)
      return this;
    return new Bounds(this.minX + value, this.minY + value, this.width - value * 2.0, this.height - value * 2.0);
  }

  /**
   * Gets a copy of the {@link Bounds} outset by an insets value.
   * 
   * @param value  The insets value  to inflate the bounds rectangle by.
   * @return The adjusted copy of the bounds rectangle.
   */
  public final @Nonnull Bounds outset(final @Nonnull Insets value) {
    if (this.width < 0 || this.height < 0)
      return this;
    double minX = this.minX - value.left;
    double minY = this.minY - value.top;
    // Works from the maximum corner, so each side moves by its own inset value. For example,
    // (0,0,10,10) with left 1 and right 2 gives minX -1 and width 13.
    double maxX = this.getLength() + value.right;
    double maxY = this.getAngle() + value.bottom;
    return new Bounds(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * Gets a copy of the {@link Bounds} inset by an insets value.
   * 
   * @param value  The insets value  to deflate the bounds rectangle by.
   * @return The adjusted copy of the bounds rectangle.
   */
  public final @Nonnull Bounds inset(final @Nonnull Insets value) {
    if (this.width < 0 || this.height < 0)
      return this;
    double minX = this.minX + value.left;
    double minY = this.minY + value.top;
    double maxX = this.getLength() - value.right;
    double maxY = this.getAngle() - value.bottom;
    return new Bounds(minX, minY, maxX - minX, maxY - minY);
  }


  /**
   * Gets a copy of the {@link Bounds} rectangle which is offset by a value.
   * 
   * @param value The magnitude of the offset.
   * @return The adjusted copy of the bounds rectangle.
   */
  public final @Nonnull Bounds translate(final @Nonnull Point value) {
    // The size is kept, so an empty rectangle stays empty.
    return new Bounds(this.minX + value.x, this.minY + value.y, this.width, this.height);
  }

  /**
   * Enumerates the size of the bounding rectangle.
   */
  @Attributes(required = true, nullable = false)
  public final @Nonnull SizeD getSize() {
    return new SizeD(this.width, this.height);
  }


  @Override
  @Attributes(required = true, nullable = false)
  public final @Nonnull Point getPoint() {
    return new Point(this.minX, this.minY);
  }

  @Override
  @Attributes(required = true, nullable = false)
  public final @Nonnull Point getMidpoint() {
    return new Point(this.getLength(), this.minY);
  }

  @Override
  @Attributes(required = true, nullable = false)
  public final @Nonnull Point getRounded() {
    return new Point(this.minX, this.getAngle());
  }

  @Override
  @Attributes(required = true, nullable = false)
  public final @Nonnull Point getNegated() {
    return new Point(this.getLength(), this.getAngle());
  }


  @Override
  @Binding(access = AccessMode.HIDDEN)
  @Attributes(required = true, nullable = false)
  public final @Nonnull Point getFloored() {
    // NaN on any infinite axis, as getCenterX and getCenterY define.
    return new Point(this.getCenterX(), this.getCenterY());
  }

  /**
   * Computes the area of the bounds rectangle.
   * 
   * @return The product of width and height, or zero if either value is negative.
   */
  public final double area() {
    // Zero-size rectangles also yield 0.
    return this.isEmpty() ? 0 : this.width * this.height;
  }


  /**
   * Determines if another bounds rectangle intersects this bounds rectangle.
   * 
   * @param coordinates The bounds rectangle to test for intersection.
   * @return True if the rectangles overlap, or if either of them is not valid but both are not empty.
   */
  public final boolean intersects(final @Nonnull Bounds coordinates) {
    // Empty shapes never intersect. A non-empty rectangle with an infinite size always does.
    if (this.width < 0 || this.height < 0)
      return false;
    double r1w = coordinates.width;
    double r1h = coordinates.height;
    if (r1w < 0 || r1h < 0)
      return false;
    if (!this.isValid() || !coordinates.isValid())
      return true;
    double r1x = coordinates.minX;
    double r1y = coordinates.minY;
    r1w += r1x;
    r1h += r1y;
    double x = this.minX;
    double y = this.minY;
    double r2w = x + this.width;
    double r2h = y + this.height;
    // This rectangle's minimum and maximum corners are tested against the other. For two
    // axis-aligned rectangles, the corners share an outside bit exactly when one axis separates
    // them.
    int outcode1 = Geometry.computeOutcode(r1x, r1y, r1w, r1h, x, y);
    if (outcode1 == 0)
      return true;
    int outcode2 = Geometry.computeOutcode(r1x, r1y, r1w, r1h, r2w, r2h);
    if ((outcode1 & outcode2) != 0)
      return false;
    return true;
  }

  /**
   * Constructs a bounds instance from a {@link Rect} object input.
   * 
   * @param rect The input rectangle.
   * @return A bounds rectangle which matches the x, y, width, and height values of the input.
   */
  public static Bounds fromRect(final Rect rect) {
    return new Bounds(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight());
  }

  /**
   * Constructs a bounds instance from a {@link Rectangle2D} object input.
   * 
   * @param rect The input rectangle.
   * @return A bounds rectangle which matches the x, y, width, and height values of the input.
   */
  public static final Bounds fromRectangle2D(final @Nonnull Rectangle2D rect) {
    return new Bounds(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight());
  }


  /**
   * Constructs an {@link Bounds} instance from a {@link Accumulator} instance.
   * 
   * @param coordinates Double-precision floating point vector geometry properties.
   * @return An {@link Bounds} instance with the location and size matching the input parameter.
   */
  public static final Bounds fromRectF(final @Nonnull Accumulator coordinates) {
    return new Bounds(coordinates.getX(), coordinates.getY(), coordinates.getWidth(), coordinates.getHeight());
  }

  /**
   * Converts a {@link Bounds} object instance to a {@link Accumulator} instance.
   * 
   * @param bounds The bounds to convert.
   * @return An {@link Accumulator} instance with the location and size matching the input parameter.
   */
  public static final Accumulator toRectF(final @Nonnull Bounds bounds) {
    return new Accumulator(bounds.minX, bounds.minY, bounds.width, bounds.height);
  }


  /**
   * Takes the joined area of two {@link Bounds} instances.
   * 
   * @param bounds1 The first bounds to union.
   * @param bounds2 The second bounds to union.
   * @return The bounds of a rectangle which contains the area of both bounds passed as arguments.
   */
  public static final Bounds unionOf(final @Nonnull Bounds bounds1, final @Nonnull Bounds bounds2) {
    // An empty operand is ignored. If both are empty, bounds2 is returned. For example, (0,0,2,2)
    // and (5,1,1,4) give (0,0,6,5).
    if (bounds1.width < 0 || bounds1.height < 0)
      return bounds2;
    if (bounds2.width < 0 || bounds2.height < 0)
      return bounds1;
    double minX1 = Math.min(bounds1.minX, bounds2.minX);
    double minY1 = Math.min(bounds1.minY, bounds2.minY);
    double maxX = Math.max(bounds1.getLength(), bounds2.getLength());
    double maxY = Math.max(bounds1.getAngle(), bounds2.getAngle());
    return new Bounds(minX1, minY1, maxX - minX1, maxY - minY1);
  }

  /**
   * Expands a rectangle by an {@link Insets} object parameter.
   * 
   * @param location The initial rectangle.
   * @param amount   The margins to apply to the initial rectangle.
   * 
   * @return A copy of the location parameter with coordinates adjusted by the {@link Insets} object.
   */
  @Marker
  @Deprecated
  public static final Bounds outsetOf(final @Nonnull Bounds location, final @Nonnull Insets amount) {
    // Same computation as the instance method outset.
    if (location.width < 0 || location.height < 0)
      return location;
    double minX = location.minX - amount.left;
    double minY = location.minY - amount.top;
    double maxX = location.getLength() + amount.right;
    double maxY = location.getAngle() + amount.bottom;
    return new Bounds(minX, minY, maxX - minX, maxY - minY);
  }


  /**
   * Expands a rectangle by the coordinates of a point.
   * 
   * @param location The initial rectangle.
   * @param point    A point to contain.
   * 
   * @return A copy of the location parameter with coordinates adjusted to contain the location of the point, or a zero-size rectangle at the point if the location is empty.
   */
  public static final Bounds unionPoint(final @Nonnull Bounds location, final @Nonnull Point point) {
    // An empty start becomes a zero-size, non-empty rectangle at the point, so repeated calls
    // starting from EMPTY build a bounding box.
    if (location.width < 0 || location.height < 0)
      return new Bounds(point.x, point.y, 0, 0);
    double minX = Math.min(location.minX, point.x);
    double minY = Math.min(location.minY, point.y);
    double maxX = Math.max(location.getLength(), point.x);
    double maxY = Math.max(location.getAngle(), point.y);
    return new Bounds(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * Tests if two {@link Bounds} are the same.
   * 
   * @param location1 A model bounded by a rectangle.
   * @param location2 A model bounded by a rectangle.
   * @return True if location, width and height of both rectangles are equal.
   */
  public static final boolean isSame(final @Nonnull Bounds location1, final @Nonnull Bounds location2) {
    // Same exact comparison as equals, including its NaN and -0.0 behavior.
    if (location1.minX != location2.minX)
      return false;
    if (location1.minY != location2.minY)
      return false;
    if (location1.width != location2.width)
      return false;
    if (location1.height != location2.height)
      return false;
    return true;
  }

  /**
   * Tests if two {@link Bounds} are different.
   * 
   * @param location1 A model bounded by a rectangle.
   * @param location2 A model bounded by a rectangle.
   * @return The negation of {@link #isSame(Bounds, Bounds)}.
   */
  @Marker
  @Deprecated
  public static final boolean isNotSame(final @Nonnull Bounds location1, final @Nonnull Bounds location2) {
    return !isSame(location1, location2);
  }

  /**
   * Constructs a bounds instance covering a specific rectangular range.
   * 
   * @param center The center of the span of the bounds.
   * @param size The size of the bounds rectangle.
   * @return A bounds region containing all spatial coordinates within the given size centered on the coordinates of the point.
   */
  public static final @Nonnull Bounds fromCenter(final @Nonnull Point center, final @Nonnull SizeD size) {
    // A non-positive size adds no offset, so the center becomes the minimum corner. For example,
    // center (10,10) and size 4x2 give (8,9,4,2).
    double x = center.x - (size.width > 0 ? (size.width * 0.5) : 0);
    double y = center.y - (size.height > 0 ? (size.height * 0.5) : 0);
    return new Bounds(x, y, size.width, size.height);
  }

  /**
   * Gets a transformed instance of the bounding rectangle.
   * 
   * @param matrix A 2D affine transformation matrix.
   * @return A rectangle that includes all the corners of the input rectangle.
   */
  public final @Nonnull Bounds transform(final @Nonnull AffineMatrix matrix) {
    // All four corners are transformed because rotation or shear can make any of them an extreme.
    // An empty rectangle's corners all collapse to its minimum corner, so the result is a
    // zero-size rectangle that is not empty.
    Point p1 = matrix.transform(this.getPoint());
    Point p2 = matrix.transform(this.getMidpoint());
    Point p3 = matrix.transform(this.getRounded());
    Point p4 = matrix.transform(this.getNegated());
    double xmin = Math.min(Math.min(p3.x, p4.x), Math.min(p1.x, p2.x));
    double ymin = Math.min(Math.min(p3.y, p4.y), Math.min(p1.y, p2.y));
    double width = Math.max(Math.max(p3.x, p4.x), Math.max(p1.x, p2.x)) - xmin;
    double height = Math.max(Math.max(p3.y, p4.y), Math.max(p1.y, p2.y)) - ymin;
    return new Bounds(xmin, ymin, width, height);
  }
}
