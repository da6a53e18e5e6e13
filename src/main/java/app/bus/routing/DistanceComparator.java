/*
 * Orders segments by their distance from an anchor point along one axis. setAnchor lets the same
 * comparator be reused for another anchor between sorts.
 */
package app.bus.routing;

import app.graph2.Point;

import java.util.Comparator;

class DistanceComparator implements Comparator<Object> {
  private Point anchor;

  public DistanceComparator(Point anchor) {
    this.anchor = anchor;
  }

  public void setAnchor(Point anchor) {
    this.anchor = anchor;
  }

  /**
   * Nulls sort before any segment. Otherwise each key is the center-to-anchor gap: Y for
   * horizontal segments, and X for vertical ones when RoutingScope.token() is non-null. For
   * example, centers at y=10 and y=4 against anchor y=6 give 4 and 2, so the second sorts first.
   */
  @Override
  public int compare(Object o1, Object o2) {
    Bar segment1 = (Bar) o1;
    String flag = RoutingScope.token();
    Bar segment2 = (Bar) o2;
    if (segment1 == null && segment2 == null) {
      return 0;
    }
    if (segment1 == null) {
      return -1;
    }
    if (segment2 == null) {
      return 1;
    }
    double a1 = 0d;
    if (segment1.isVertical()) {
      a1 = Math.abs(segment1.getCenterX() - this.anchor.x);
      if (flag == null) {
        a1 = Math.abs(segment1.getCenterY() - this.anchor.y);
      }
    } else {
      a1 = Math.abs(segment1.getCenterY() - this.anchor.y);
    }
    double a2 = 0d;
    if (segment2.isVertical()) {
      a2 = Math.abs(segment2.getCenterX() - this.anchor.x);
      if (flag == null) {
        a2 = Math.abs(segment2.getCenterY() - this.anchor.y);
      }
    } else {
      a2 = Math.abs(segment2.getCenterY() - this.anchor.y);
    }
    if (a1 < a2) {
      return -1;
    } else {
      if (a1 > a2) {
        return 1;
      } else {
        return 0;
      }
    }
  }
}
