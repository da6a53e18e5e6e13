/*
 * Keeps an ordered list of bounds, each a box spanned by one or two points and a margin, and turns
 * chosen bound coordinates into points on a Box router. Each move or align call picks one
 * coordinate of a bound, optionally widened by OFFSET, and pairs it with the router's x or y
 * spacing through addPoint. PairBounds builds one bound from a given box and one from the router's
 * own corners. TargetBound builds a single-point bound at a transformed source point and adds its
 * cleared target list to the router at most once, starting and finishing routes around it.
 */
package app.graph.layout.options;

import app.layout.PointList;
import app.layout.Graph;
import app.graph2.Edge;
import app.graph2.Extent;
import app.graph2.Point;

import java.util.ArrayList;
import java.util.List;

abstract class RoutingBoundList {
  /**
   * The margin a bound copy receives when a scaled move passes offset as true.
   */
  static final double OFFSET = 20;

  static final int INDEX_FIRST = 0;
  static final int INDEX_SECOND = 1;
  static final int INDEX_THIRD = 2;
  static final int INDEX_FOURTH = 3;


  /**
   * addBound admits only bounds with point0 set, and the index used by the getters is the
   * insertion order.
   */
  protected List<RoutingBoundList.RoutingBound> bounds = new ArrayList<>();
  /**
   * Null when the no-argument PairBounds constructor is used, so calls that add points or read
   * spacing need a router there.
   */
  protected Box router;

  protected RoutingBoundList(Box router) {
    this.router = router;
  }


  void addBound(RoutingBoundList.RoutingBound bound) {
    if (!bound.isComplete()) {
      throw new IllegalArgumentException("RoutingBound is not complete " + bound);
    }
    bounds.add(bound);
  }

  RoutingBoundList.RoutingBound getBound(int i) {
    return bounds.get(i);
  }

  /**
   * With offset the stored bound is left unchanged and a copy with margin OFFSET is returned; the
   * copy's margin replaces the old one rather than adding to it.
   */
  private RoutingBoundList.RoutingBound getScaledBound(int i, boolean offset) {
    RoutingBoundList.RoutingBound b = getBound(i);
    if(offset) {
      b = b.expand(OFFSET);
    }
    return b;
  }

  int boundCount() {
    return bounds.size();
  }

  public Extent getXSegment(int i) {
    return xSegmentOf(getBound(i));
  }

  private Extent xSegmentOf(RoutingBoundList.RoutingBound b) {
    // Pairs the bound's lowest y, margin included, with the router's y and x spacing.
    return new Extent(b.getMinY(), getSpacingY(), getSpacingX());
  }


  public Extent getYSegment(int i) {
    return ySegmentOf(getBound(i));
  }

  private Extent ySegmentOf(RoutingBoundList.RoutingBound b) {
    // Pairs the router's y spacing with the bound's highest y, margin included, and the router's x
    // spacing.
    return new Extent(getSpacingY(), b.getMaxY(), getSpacingX());
  }

  void moveToMinX(int i) {
    alignToMinY(getScaledBound(i, false));
  }

  void moveToMaxXScaled(int i, boolean offset) {
    alignToMinY(getScaledBound(i, offset));
  }

  /**
   * Adds a router point at the bound's largest x and the router's y spacing.
   */
  void alignToMinY(RoutingBoundList.RoutingBound bound) {
    shiftY(bound.getMaxX());
  }

  void moveToMinY(int i) {
    alignToMaxX(getScaledBound(i, false));
  }

  void moveToMaxX(int i) {
    alignToMinX(getScaledBound(i, false));
  }

  void moveToMinXScaled(int i, boolean offset) {
    alignToMinX(getScaledBound(i, offset));
  }

  void moveToMinYScaled(int i, boolean offset) {
    alignToMaxY(getScaledBound(i, offset));
  }

  /**
   * Adds a router point at the router's x spacing and the bound's largest y.
   */
  void alignToMaxY(RoutingBoundList.RoutingBound bound) {
    shiftX(bound.getMaxY());
  }

  void moveToMaxY(int i) {
    alignToMaxY(getScaledBound(i, false));
  }

  void alignToMinYScaled(int i, boolean offset) {
    alignToMaxX(getScaledBound(i, offset));
  }

  /**
   * Adds a router point at the bound's smallest x and the router's y spacing; alignToMinX below
   * uses the bound's smallest y with the x spacing.
   */
  void alignToMaxX(RoutingBoundList.RoutingBound bound) {
    shiftY(bound.getMinX());
  }
  void alignToMinX(RoutingBoundList.RoutingBound bound) {
    shiftX(bound.getMinY());
  }

  /**
   * shiftX takes a y and fixes x to the spacing; shiftY takes an x and fixes y to the spacing.
   */
  private void shiftX(double y) {
    router.addPoint(getSpacingX(), y);
  }

  private void shiftY(double x) {
    router.addPoint(x, getSpacingY());
  }

  protected double getSpacingX() {
    return router.getSpacingX();
  }

  protected double getSpacingY() {
    return router.getSpacingY();
  }

  static class PairBounds extends RoutingBoundList {
    PairBounds() {
      super(null);
    }

    PairBounds(Box boundsOf, Box router) {
      super(router);
      // Bound 0 spans the given box's corners and bound 1 spans the router's corners.
      RoutingBoundList.RoutingBound bound = new RoutingBoundList.RoutingBound();
      Point p1 = new Point(boundsOf.getX1(), boundsOf.getY1());
      Point p2 = new Point(boundsOf.getX2(), boundsOf.getY2());
      bound.setPoint(p1);
      // If both corners are equal points, setPoint ignores the second and the bound holds one
      // point.
      bound.setPoint(p2);
      addBound(bound);
      bound = new RoutingBoundList.RoutingBound();
      p1 = new Point(router.getX1(), router.getY1());
      p2 = new Point(router.getX2(), router.getY2());
      bound.setPoint(p1);
      bound.setPoint(p2);
      addBound(bound);
    }
  }

  static class TargetBound extends RoutingBoundList {

    private PointList targetPoints;
    private Point endPoints;
    private boolean appended;

    TargetBound(AbstractLayouter.Region region, Graph delegate, Edge edge, Box router, Point sourcePoint) {
      super(router);
      targetPoints = delegate.getPadding((Object) edge);
      // The edge's padding point list is emptied here, before appendTargets adds it to the router.
      targetPoints.clear();
      endPoints = AbstractLayouter.transformBounds(region, sourcePoint);
      // The bound holds a fresh point copied from the transformed end point, so it has no margin
      // and zero size.
      RoutingBoundList.RoutingBound bound = new RoutingBoundList.RoutingBound();
      bound.setPoint(new Point(endPoints.getX(), endPoints.getY()));
      addBound(bound);
    }

    Point getEndPoints() {
      return endPoints;
    }

    /**
     * Can run only once per instance; a second call throws before touching the router.
     */
    void appendTargets() {
      if (appended) {
        throw new IllegalStateException("TargetPoints already have beend appended");
      }
      router.getTargets().add(targetPoints);
      router.startRoute();
      appended = true;
    }

    public void routeEndPoints() {
      router.addPoint(endPoints.getX(), endPoints.getY());
    }

      /**
       * Adds the end point, then the targets, then closes the route and opens a new one. Because
       * appendTargets runs each time, finish can be called only once and not after appendTargets.
       */
      public void finish() {
          routeEndPoints();
          appendTargets();
          router.finishRoute();
          router.startRoute();

      }
  }

  static class RoutingBound {

    private Point point0;
    private Point point1;

    private double margin;

    RoutingBound() {

    }

    /**
     * Shares the source's points rather than copying them and sets the margin to the given value.
     */
    RoutingBound(RoutingBoundList.RoutingBound bound, double margin) {
      this.margin = margin;
      point0 = bound.point0;
      point1 = bound.point1;
    }

    RoutingBound(Point node, Point node1) {
      point0 = node;
      point1 = node1;
    }
    RoutingBound(Point node) {
      point0 = node;

    }
    /**
     * The first call sets point0 and a point equal to point0 is ignored. Any other point fills
     * point1, and a later distinct point throws. Repeating point1 also throws, since only point0
     * is checked. For example A, A, B leaves {A, B}, and then C throws.
     */
    void setPoint(Point point) {
      if (point0 == null) {
        point0 = point;
        return;
      }
      else if(point0.equals(point)) {
        return;
      }
      if (point1 != null) {
        throw new IllegalStateException("RoutingBound still has two points assigned");
      }
      point1 = point;
    }

    /**
     * Returns a new bound and leaves this one unchanged.
     */
    RoutingBoundList.RoutingBound expand(double margin) {
      return new RoutingBoundList.RoutingBound(this, margin);
    }

    boolean isComplete() {
      // Only point0 is needed for a bound to count as complete.
      return point0 != null;
    }

    double getMargin() {
      return margin;
    }

    double getWidth() {
      return getMaxX() - getMinX();
    }

    double getMaxX() {
      // With one point the box is that point widened by margin on each side. With points (2,8) and
      // (6,1) and margin 20, x runs from -18 to 26 (width 44) and y from -19 to 28.
      if(point1 == null) return point0.getX() + margin;
      return Math.max(point0.getX() + margin, point1.getX() + margin);
    }

    double getMinX() {
      if(point1 == null) return point0.getX() - margin;
      return Math.min(point0.getX() - margin, point1.getX() - margin);
    }

    double getHeight() {
      return getMaxY() - getMinY();
    }

    double getMaxY() {
      if(point1 == null) return point0.getY() + margin;
      return Math.max(point0.getY() + margin, point1.getY() + margin);
    }

    double getMinY() {
      if(point1 == null) return point0.getY() - margin;
      return Math.min(point0.getY() - margin, point1.getY() - margin);
    }

    Point getPoint1() {
      return point1;
    }

    Point getPoint0() {
      return point0;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o){
        return true;
      }
      if (o == null || getClass() != o.getClass()){
        return false;
      }

      RoutingBoundList.RoutingBound bound = (RoutingBoundList.RoutingBound) o;

      // Equality compares only the two points and ignores margin, so an expanded copy equals its
      // source.
      if ((point0 != null) ? !point0.equals(bound.point0) : (bound.point0 != null)){
        return false;
      }
      if ((point1 != null) ? !point1.equals(bound.point1) : (bound.point1 != null)){
        return false;
      }

      return true;
    }

    @Override
    public int hashCode() {
      int result = (point0 != null) ? point0.hashCode() : 0;
      // Combines both point hashes with multiplier 29, matching equals in leaving the margin out.
      result = 29 * result + ((point1 != null) ? point1.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "RoutingBound{"
          + "point0=" + point0
          + ", point1=" + point1
          + " | width=" + this.getWidth()
          + ", height=" + this.getHeight()
          + "}";
    }
  }
}
