/*
 * Static helpers that read and rewrite axis-aligned rectangles held in Box and PointView objects.
 * They cover setting bounds, centering, growing to cover another rectangle or point, unions,
 * corner and center points, distances and hit tests. A negative width or height marks an empty
 * rectangle, and an infinite width or height marks an unbounded one; most methods check these two
 * cases first and return early. Every write to a Box goes through setBounds, either directly or
 * through setFromBounds. The Cohen-Sutherland outcode bits are shared by computeOutcode,
 * rectIntersectsRect and lineIntersectsRect.
 */
package app.geometry;

import app.util.Marker;
import app.view.input.Alignment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static java.lang.Double.isInfinite;

@Deprecated
@Marker public final class Geometry {


  private Geometry(){}

  //Cohen-Sutherland outcode bits
  private static final int INSIDE = 0;
  /**
   * Each side has its own bit, so codes can be ORed for a point beyond a corner and ANDed to test
   * whether two points lie beyond the same side.
   */
  private static final int LEFT = 1;
  private static final int RIGHT = 2;
  private static final int TOP = 4;
  private static final int BOTTOM = 8;


  //base operations
  public final static void setBounds(@Nonnull Box to, double x, double y, double width, double height){
    to.setX(x);
    to.setY(y);
    to.setWidth(width);
    to.setHeight(height);
  }


  public final static void setFromBounds(@Nonnull Box to, @Nonnull PointView b){
    setBounds(to, b.getX(), b.getY(), b.getWidth(), b.getHeight());
  }


  public final static void setFromRect(@Nonnull Box to, @Nonnull Bounds b){
    setBounds(to, b.minX, b.minY, b.width, b.height);
  }

  public final static void setPositionAndSize(@Nonnull Box to, @Nonnull AnchorLocation p, @Nonnull Dimension2 dim){
    setBounds(to, p.getX(), p.getY(), dim.getWidth(), dim.getHeight());
  }


  /**
   * An empty or unbounded box is not centered but moved so its top left sits at p, keeping its
   * size. Otherwise, width 10 and height 4 centered at (5,5) give x 0 and y 3.
   */
  public final static void centerAt(@Nonnull Box b, @Nonnull Point p){
    if(isEmpty(b) || hasInfinite(b)){
      setBounds(b, p.x, p.y, b.getWidth(), b.getHeight());
      return;
    }
    double width = b.getWidth();
    double height = b.getHeight();
    // A NaN size fails the > 0 test and is treated as a half of zero.
    double halfWidth = width > 0 ? width / 2.0 : 0.0;
    double halfHeight = height > 0 ? height / 2.0 : 0.0;
    setBounds(b, p.x - halfWidth, p.y - halfHeight, b.getWidth(), b.getHeight());
  }

  public final static void setSize(@Nonnull Box b, @Nonnull SizeD size){
    setBounds(b, b.getX(), b.getY(), size.width, size.height);
  }

  @Deprecated @Marker
  public final static boolean hasNaN(@Nonnull Bounds b){
    return Double.isNaN(b.minX) ||
           Double.isNaN(b.minY) ||
           Double.isNaN(b.width) ||
           Double.isNaN(b.height);
  }


  /**
   * Grows to so it covers both itself and a. An empty a or an unbounded to leaves to unchanged,
   * while an empty to or an unbounded a replaces to with a. For example, to (0,0,10,10) and a
   * (5,5,10,2) give width max(10,15)-0=15 and height max(10,7)-0=10.
   */
  public final static void expandTo(@Nonnull Box to, @Nonnull PointView a){

    double aWidth = a.getWidth();
    double aHeight = a.getHeight();

    if(aWidth < 0 || aHeight < 0 || hasInfinite(to)){
      return;
    }

    double myWidth = to.getWidth();
    double myHeight = to.getHeight();
    double aY = a.getY();
    double aX = a.getX();

    if(myWidth < 0 || myHeight < 0 || hasInfinite(a)){
      setBounds(to, aX, aY, aWidth, aHeight);
      return;
    }

    double toX = to.getX();
    double newX = Math.min(toX, aX);
    double toY = to.getY();
    double newY = Math.min(toY, aY);

    setBounds(to,
      newX, newY,
      Math.max(toX + myWidth, aX + aWidth) - newX,
      Math.max(toY + myHeight, aY + aHeight) - newY
    );
  }



  //helpers
  public final static @Nonnull SizeD sizeOf(@Nonnull PointView of){
    return new SizeD(of.getWidth(), of.getHeight());
  }

  /**
   * The anchor's coordinates are recomputed from b on each read.
   */
  public final static @Deprecated @Marker AnchorLocation anchorPoint(@Nonnull PointView b, @Nonnull Alignment a){
    return AlignedAnchorPoint.create(a,b);
  }

  //hit testing
  public static final boolean containsPosition(@Nonnull PointView b, @Nonnull AnchorLocation p){
    return rectContainsPoint(b.getX(), b.getY(), b.getWidth(), b.getHeight(), p.getX(), p.getY());
  }

  public final static boolean containsPoint(@Nonnull PointView b, @Nonnull Point p){
    return rectContainsPoint(b.getX(), b.getY(), b.getWidth(), b.getHeight(), p.x, p.y);
  }

  /**
   * Writes the union into target, or into a new Accumulator that starts empty (width and height
   * -1) when target is null. An unbounded input wins outright.
   */
  public final static void union(@Nullable Box target, @Nonnull PointView a, @Nonnull PointView b){
    Box t = target != null ? target : new Accumulator(0,0,-1,-1);
    if(hasInfinite(a)){
      setFromBounds(t, a);
      return;
    }

    if(hasInfinite(b)){
      setFromBounds(t, b);
      return;
    }

    // When t is not b, a is copied in first and then grown by b. When t is b it already holds b,
    // so only a is folded in, and b is never overwritten before it is read.
    if(t != b){
      setFromBounds(t, a);
      if(t.getWidth() < 0 || t.getHeight() < 0){
        setFromBounds(t, b);
        return;
      }
      // The negated >= tests also treat NaN sizes as empty, so such a b is ignored.
      if(!(b.getWidth() >= 0) || !(b.getHeight() >= 0)){
        return;
      }
      expandTo(t, b);
      return;
    }

    if(t.getWidth() < 0 || t.getHeight() < 0){
      setFromBounds(t, a);
      return;
    }

    if(!(a.getWidth() >= 0) || !(a.getHeight() >= 0)){
      return;
    }
    expandTo(t, a);
  }


  public static final @Nonnull Bounds toRect(@Nonnull PointView b){
    return new Bounds(b.getX(), b.getY(), b.getWidth(), b.getHeight());
  }

  /**
   * The outline of the rectangle as a closed path, clockwise from its top left corner.
   */
  public static final @Nonnull Path toRectPath(@Nonnull PointView b){
    final Path path = new Path(5);
    path.appendRectangle(b, false);
    return path;
  }

  public static final @Nonnull Point topLeft(@Nonnull PointView b){
    return new Point(b.getX(), b.getY());
  }

  public static final @Nonnull Point topRight(@Nonnull PointView b){
    return new Point(maxX(b), b.getY());
  }

  public static final @Nonnull Point bottomLeft(@Nonnull PointView b){
    return new Point(b.getX(), maxY(b));
  }

  public static final @Nonnull Point bottomRight(@Nonnull PointView b){
    return new Point(maxX(b), maxY(b));
  }

  /**
   * Zero width or height still counts as non-empty; only negative sizes are empty.
   */
  public final static boolean isEmpty(@Nonnull PointView b){
    return b.getWidth() < 0 || b.getHeight() < 0;
  }

  private final static boolean hasInfinite(@Nonnull PointView b){
    return isInfinite(b.getWidth()) ||
           isInfinite(b.getHeight());
  }

  /**
   * Unbounded boxes give a NaN center, and empty ones fall back to their top left corner.
   */
  public final static @Nonnull  Point center(@Nonnull PointView b){
    double width = b.getWidth();
    double height = b.getHeight();
    return hasInfinite(b) ?
      new Point(Double.NaN, Double.NaN) :
      !(width < 0) && !(height < 0) ?
        new Point(b.getX() + width * 0.5, b.getY() + height * 0.5) :
        new Point(b.getX(), b.getY());
  }

  /**
   * A non-positive width, including an empty box, gives x itself. An infinite width of either sign
   * gives positive infinity.
   */
  public final static double maxX(@Nonnull PointView b){
    double width = b.getWidth();
    if(isInfinite(width)){
      return Double.POSITIVE_INFINITY;
    }
    return width > 0 ? b.getX() + width : b.getX();
  }

  public final static double maxY(@Nonnull PointView b){
    double height = b.getHeight();
    if(isInfinite(height)){
      return Double.POSITIVE_INFINITY;
    }
    return height > 0 ? b.getY() + height : b.getY();
  }

  /**
   * Euclidean gap between two rectangles, or zero when either is unbounded or they intersect. For
   * example, a (0,0,1,1) and b (4,5,1,1) give dx 3 and dy 4, so the distance is 5.
   */
  public final static @Deprecated @Marker double distance(@Nonnull Bounds a, @Nonnull Bounds b){
    if(hasInfinite(a) || hasInfinite(b) || a.intersects(b)){
      return 0;
    }
    double dy = axisDistance(a,b,false);
    double dx = axisDistance(a,b,true);
    return Math.sqrt(dy * dy + dx * dx);
  }

  private final static double axisDistance(@Nonnull Bounds a, @Nonnull Bounds b, boolean x){
    double elemStart = x ? a.minX : a.minY;
    double elemEnd = x ? Geometry.maxX(a) : Geometry.maxY(a);
    double targetStart = x ? b.minX : b.minY;
    double targetEnd = x ? Geometry.maxX(b) : Geometry.maxY(b);



    // The gap is negative when b lies before a, but distance only squares it. Overlapping spans
    // give zero.
    if(targetEnd < elemStart){
      return targetEnd - elemStart;
    }

    if(elemEnd < targetStart){
      return targetStart - elemEnd;
    }
    return 0;

  }



  /**
   * Widens the rectangle by margin on every side before the containment test, so (0,0,10,10) with
   * margin 2 accepts x from -2 to 12.
   */
  public final static @Deprecated @Marker boolean isPointNear(double x0, double y0, double w, double h, double x, double y, double margin){
    if(w < 0 || h < 0){
      return false;
    }
    if(isInfinite(w) || isInfinite(h)){
      return true;
    }
    return rectContainsPoint(x0 - margin, y0 - margin, w + margin + margin, h + margin + margin, x, y);
  }

  /**
   * Edges are inclusive. Empty rectangles contain nothing, and unbounded ones contain every point.
   */
  static final boolean rectContainsPoint(double x0, double y0, double w, double h, double x, double y){
    if(w < 0 || h < 0){
      return false;
    }
    if(isInfinite(w) || isInfinite(h)){
      return true;
    }
    return x >= x0 &&
           y >= y0 &&
           x <= x0 + w &&
           y <= y0 + h;
  }

  /**
   * The x1 and y1 arguments act as width and height: their signs select the empty and unbounded
   * cases, and they are added to the origins to get the far corners.
   */
  @Deprecated @Marker
  public static final boolean rectIntersectsRect(double r1x0, double r1y0, double r1x1, double r1y1, double r2x0, double r2y0, double r2x1, double r2y1){
    if(r2x1 < 0 || r2y1 < 0 || r1x1 < 0 || r1y1 < 0){
      return false;
    }

    if(isInfinite(r2x1) || isInfinite(r2y1) || isInfinite(r1x1) || isInfinite(r1y1)){
      return true;
    }


    double r1x0i = r1x0 + r1x1;
    double r1y0i = r1y0 + r1y1;
    double r2x0i = r2x0 + r2x1;
    double r2y0i = r2y0 + r2y1;

    // Classifies r1's top left and bottom right corners against r2. An overlap is reported when
    // the first corner is inside r2 or the two corners share no outside side.
    int outcode0 = computeOutcode(r2x0, r2y0, r2x0i, r2y0i, r1x0, r1y0);
    if(outcode0 == 0){//inside
      return true;
    }

    int outcode1 = computeOutcode(r2x0, r2y0, r2x0i, r2y0i, r1x0i, r1y0i);
    return (outcode0 & outcode1) == 0;

  }

  /**
   * Clips the segment (x1,y1)-(x2,y2) against the rectangle with Cohen-Sutherland. Unlike the
   * other tests, an unbounded rectangle returns false here.
   */
  @Deprecated @Marker
  public static final boolean lineIntersectsRect(double x, double y, double w, double h, double x1, double y1, double x2, double y2){
    if(w < 0 || h < 0) {
      return false;
    }
    if(isInfinite(w) || isInfinite(h)){
      return false;
    }

    // From here w and h hold the right and bottom edges, which is the form computeOutcode expects.
    w += x;
    h += y;


    int outcode1 = computeOutcode(x, y, w, h, x1, y1);
    if(outcode1 == 0) {
      return true;
    }

    int outcode2 = computeOutcode(x, y, w, h, x2, y2);
    if(outcode2 == 0) {
      return true;
    }

    // Each pass slides the first endpoint along the line onto the edge it lies beyond, then
    // recomputes its code. Sharing an outside bit with the second endpoint means the segment
    // misses the rectangle.
    while (outcode1 != 0) {

      int outcodeOut = outcode1 & outcode2;
      if (outcodeOut != 0) {
        return false;
      }

      final double cx, cy;

      // x2 - x1 is nonzero here: point 1 is beyond a vertical edge and point 2 is not beyond the
      // same edge, so their x values differ.
      if ((outcode1 & (LEFT | RIGHT)) != 0) {
        cx = (outcode1 & RIGHT) != 0 ? w : x;
        y1 = y1 + ((cx - x1) * (y2 - y1) / (x2 - x1));
        x1 = cx;
      } else {
        cy = (outcode1 & BOTTOM) != 0 ? h : y;
        x1 = x1 + ((cy - y1) * (x2 - x1) / (y2 - y1));
        y1 = cy;
      }

      outcode1 = computeOutcode(x, y, w, h, x1, y1);
    }
    return true;
  }

  /**
   * x0,y0 is the top left corner and x1,y1 the bottom right, and a point on an edge counts as
   * inside. Against (0,0)-(10,10), the point (-1,12) gives LEFT|BOTTOM = 9.
   */
  static final int computeOutcode(double x0, double y0, double x1, double y1, double x, double y){
    int code = INSIDE;
    if(x < x0){
      code |= LEFT;
    } else if(x > x1){
      code |= RIGHT;
    }
    if(y < y0){
      code |= TOP;
    } else if(y > y1){
      code |= BOTTOM;
    }
    return code;
  }

  /**
   * Tests whether the segment passes within margin of the box by widening the box by margin on
   * each side. x1r and y1r are passed as width and height.
   */
  static final boolean containsWithMargin(double x1, double y1, double x2, double y2, double x0, double y0, double x1r, double y1r, double margin){
    return lineIntersectsRect(x0 - margin, y0 - margin, x1r + margin + margin, y1r + margin + margin, x1, y1, x2, y2);
  }

  public static final void expandTo(@Nonnull Box b, @Nonnull AnchorLocation p){
    expandTo(b, p.getX(), p.getY());
  }

  /**
   * An empty box becomes a zero-size box at the point, so repeated calls build a bounding box.
   * Empty, then (2,3), then (5,1) gives (2,1,3,2).
   */
  static final void expandTo(@Nonnull Box to, double tempX, double tempY){

    if(hasInfinite(to)){
      return;
    }

    double myHeight = to.getHeight();
    double myWidth = to.getWidth();

    if(myWidth < 0 || myHeight < 0){
      setBounds(to, tempX, tempY, 0, 0);
      return;
    }

    double toX = to.getX();
    double newX = Math.min(toX, tempX);
    double toY = to.getY();
    double newY = Math.min(toY, tempY);

    setBounds(to,
      newX, newY,
      Math.max(toX + myWidth, tempX) - newX,
      Math.max(toY + myHeight, tempY) - newY
    );
  }


  //alignment flags form a 3x3 grid: 1,2,4 top row; 8,16,32 middle row; 64,128,256 bottom row
  private static final class AlignedAnchorPoint implements AnchorLocation {
    /**
     * Left-column flags 1, 8 and 64 give the left edge, and right-column flags 4, 32 and 256 give
     * the right edge. Any other value gives the horizontal middle.
     */
    @Override
    public final double getX(){
      switch(alignment.getValue()){
        case 1:
        case 8:
        case 64:
          return bounds.getX();
        case 4:
        case 32:
        case 256:
          return bounds.getX() + bounds.getWidth();
        default:
          return bounds.getX() + bounds.getWidth() * 0.5;
      }
    }


    @Override
    public final double getY(){
      // The top row gives the top edge and the bottom row the bottom edge. Any other value,
      // including the middle row, gives the vertical middle.
      switch(this.alignment.getValue()){
        case 1:
        case 2:
        case 4:
          return bounds.getY();
        case 64:
        case 128:
        case 256:
          return bounds.getY() + bounds.getHeight();
        default:
          return bounds.getY() + bounds.getHeight() * 0.5;
      }
    }

    public final static AlignedAnchorPoint create(@Nonnull Alignment align, PointView layout){
      return new AlignedAnchorPoint(align, layout);
    }

    /**
     * The rectangle itself is stored rather than its values, so both getters read its current
     * coordinates on every call.
     */
    private AlignedAnchorPoint( @Nonnull Alignment alignment, PointView layout){
      this.alignment = alignment;
      this.bounds = layout;
    }

    private final Alignment alignment;

    private final PointView bounds;

  }


}
