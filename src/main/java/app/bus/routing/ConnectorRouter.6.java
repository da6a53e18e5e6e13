package app.bus.routing;

import app.layout.ChainLink;
import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Sorting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Routes edges as chains of axis-aligned segments.
 * <p>
 * Segments of already routed paths are kept as sweep events, so that the crossings of a
 * new segment with edges and nodes can be counted along a sweep line and weighted by the
 * edge crossing, node crossing and edge overlap costs.
 * </p>
 */
@SuppressWarnings({"StatementWithEmptyBody", "ConstantConditions"})
public class ConnectorRouter extends ChainLink {

  /**
   * The minimum distance between an edge and an obstacle such as a node or another edge.
   */
  private double minDistance = 10.0d;

  /**
   * Base cost of a single bend.
   */
  private double bendCost = 1.0d;

  /**
   * Cost of a single edge crossing.
   */
  private double crossingPenalty = 5.0d;

  /**
   * Cost of a single node crossing.
   */
  private double nodeCrossingCost = 50.0d;

  /**
   * Whether coordinates of extended paths are snapped to the grid.
   */
  private boolean avoidObstacles;

  /**
   * The origin of the grid.
   */
  private Point gridOrigin;

  /**
   * The spacing of the grid lines.
   * Corresponds to the width and height of the grid blocks.
   *
   * @see #gridOrigin
   */
  private double gridSpacing = 10;

  /**
   * The grid origin that coordinates are snapped to.
   */
  private Point activeGridOrigin;

  // Sweep events of the segments added with their coordinates as given.
  private List<Object> horizontalEvents2;

  /**
   * Sweep events of the segments added with x and y swapped.
   */
  private List<Object> horizontalEvents;

  // Thresholds for splitting long-open objects during a sweep: the total open age, and the event
  // distance an object may stay open.
  private int maxOpenCount = 50;
  private int maxEventDistance = 20;


  private Object affectedKey;
  // The edge overlap cost, 0 by default.
  private double depth = 0.0d;


  // Rounds a coordinate to the grid: up with ceil, down with floor, on x when horizontal and
  // otherwise on y. With origin x 5, spacing 10 and c 23, rounding up gives 25 and rounding down
  // gives 15. Grid values stay unchanged.
  private double snapToGrid(double c, boolean up, boolean horizontal) {

    if (!avoidObstacles) {
      return c;
    }

    if (up) {

      if (horizontal) {
        return Math.ceil((c - activeGridOrigin.x) / gridSpacing) * gridSpacing + activeGridOrigin.x;
      }

      return Math.ceil((c - activeGridOrigin.y) / gridSpacing) * gridSpacing + activeGridOrigin.y;
    }

    if (horizontal) {
      return Math.floor((c - activeGridOrigin.x) / gridSpacing) * gridSpacing + activeGridOrigin.x;
    }

    return Math.floor((c - activeGridOrigin.y) / gridSpacing) * gridSpacing + activeGridOrigin.y;
  }

  private void extendUp(Guard guard, double amount, boolean snapTo) {

    final double x = lastX(guard);
    final double y = lastY(guard);

    // Rounding in the direction of travel keeps a snapped point at least amount away for a
    // non-negative amount. No point is added when the coordinate is unchanged, so the guard never
    // gets a zero-length segment.
    final double ns = snapTo && avoidObstacles ? snapToGrid(y + amount, true, false) : y + amount;
    if (ns != y) {
      guard.add(new Point(x, ns));
    }
  }

  private void extendLeft(Guard guard, double amount, boolean snapTo) {

    final double x = lastX(guard);
    final double y = lastY(guard);

    final double ns = snapTo && avoidObstacles ? snapToGrid(x - amount, false, true) : x - amount;
    if (ns != x) {
      guard.add(new Point(ns, y));
    }
  }

  private void extendRight(Guard guard, double amount, boolean snapTo) {

    final double x = lastX(guard);
    final double y = lastY(guard);

    final double ns = snapTo && avoidObstacles ? snapToGrid(x + amount, true, true) : x + amount;
    if (ns != x) {
      guard.add(new Point(ns, y));
    }
  }

  private void extendDown(Guard guard, double amount, boolean snapTo) {

    final double x = lastX(guard);
    final double y = lastY(guard);

    final double ns = snapTo && avoidObstacles ? snapToGrid(y - amount, false, false) : y - amount;
    if (ns != y) {
      guard.add(new Point(x, ns));
    }
  }

  /**
   * Adds two {@link SweepEvent sweep events} E_1 and E_2 to the given event list.
   * Both E_1 and E_2 are bound together to the same {@link EdgeObject edge} <em>E</em>.
   *
   * @param x1    the x-coordinate of the opening event E_1
   * @param yTo   the y-coordinate describing one end of the edge <em>E</em>
   * @param x2    the x-coordinate of the closing event E_2
   * @param yFrom the y-coordinate describing the other end of the edge <em>E</em>
   */
  private void addEventPair(List<Object> eventList, double x1, double yTo, double x2, double yFrom) {
    // The edge object keeps yTo and yFrom in the given order, while both events carry them as
    // lower and upper.
    final EdgeObject e = new EdgeObject(x1, yTo, x2, yFrom);
    final double ymin = Math.min(yTo, yFrom);
    final double ymax = Math.max(yTo, yFrom);
    final SweepEvent eventBegin = new SweepEvent(true, x1, ymin, ymax, e);
    final SweepEvent eventEnd = new SweepEvent(false, x2, ymin, ymax, e);

    eventList.add(eventBegin);
    eventList.add(eventEnd);
  }



  /**
   * Processes the given events according to a sweep line mechanism.
   * For each event, the total number of open segments is counted.
   * Objects that stayed open for too long are closed and reopened at the current event.
   *
   * @param events a collection of sweep events
   * @see #addEventPair(List, double, double, double, double)
   */
  private void sweepEvents(List<Object> events) {

    // With SweepEvent's natural order, touching segments at the same x are counted as open
    // together.
    Sorting.sortListWith(events, null);

    final SweepState openObjects = new SweepState();

    // Any finite x is greater than this, so the first event always passes the x-advance test.
    double x1 = -Double.MAX_VALUE;

    int numberOfOpenEdges;
    // Each processed event adds the current open count, and each close subtracts the events
    // elapsed since that object's position. The total therefore measures how long the open objects
    // have stayed open, counted in events.
    int totalNumberOfOpenEdges = numberOfOpenEdges = 0;

    for (int i = 0; i < events.size(); i++) {
      final SweepEvent e = (SweepEvent) events.get(i);

      // Splitting runs only when x advances past the previous event, so events at the same x are
      // never separated. It needs the total above maxOpenCount, and then affects only objects open
      // longer than maxEventDistance events.
      if (e.x > x1 && totalNumberOfOpenEdges > maxOpenCount) {

        final List<SweepObject> reopen = new ArrayList<>();
        final Iterator openIt = openObjects.iterator();
        while (openIt.hasNext()) {
          final SweepObject n = (SweepObject) openIt.next();
          final int distance = i - n.position;
          if (distance > maxEventDistance) {
            reopen.add(n);

            final SweepEvent cancel = n.createEvent(false, e.x);

            cancel.openEventCount = --numberOfOpenEdges;
            // Inserting at i shifts the current event right, so i is advanced to keep pointing at
            // it.
            events.add(i, cancel);

            totalNumberOfOpenEdges -= i - e.sweepObject.position;

            i++;
          }
        }

        for (int g = reopen.size() - 1; g >= 0; g--) {
          final SweepObject obj = (SweepObject) reopen.get(g);
          SweepEvent open = obj.createEvent(true, e.x);
          open.openEventCount = ++numberOfOpenEdges;

          events.add(i, open);

          // The reopened object's age restarts at its new open event.
          obj.position = i;

          i++;

          totalNumberOfOpenEdges += numberOfOpenEdges;
        }
      }
      x1 = e.x;

      if (e.open) {
        openObjects.addObject(e.sweepObject);
        e.sweepObject.position = i;
        numberOfOpenEdges++;
      } else {
        openObjects.removeObject(e.sweepObject);

        totalNumberOfOpenEdges -= i - e.sweepObject.position;
        e.sweepObject.position = 0;
        numberOfOpenEdges--;
      }

      totalNumberOfOpenEdges += numberOfOpenEdges;

      e.openEventCount = numberOfOpenEdges;
    }
  }

  /**
   * Creates pairs of sweep events E_1 and E_2 for each segment of the given guard,
   * once with swapped coordinates and once as they are.
   *
   * @param guard the chain of points whose segments are added
   */
  private void addSweepEvents(Guard guard) {

    // Each consecutive pair of points forms one segment, so a guard with fewer than two points
    // adds nothing. The swapped copy lets the same x-based sweep handle segments along the other
    // axis.
    Point last = null;
    final Iterator penIt = guard.iterator();
    while (penIt.hasNext()) {
      final Point point = (Point) penIt.next();
      if (last != null) {
        addSegmentEvents(new Point(point.y, point.x), new Point(last.y, last.x), horizontalEvents);
        addSegmentEvents(point, last, horizontalEvents2);
      }
      last = point;
    }
  }

  // Inserts one segment into an event list kept in sweep order and updates the open counts in
  // place, so the list needs no re-sort or full sweep. Both events take the y of their own
  // endpoint, and SweepEvent orders each range as lower then upper.
  private void addSegmentEvents(Point a, Point b, List<Object> eventStack) {

    Point left, right;
    if (a.x <= b.x) {
      left = a;
      right = b;
    } else {
      left = b;
      right = a;
    }

    final double x1 = left.getX();
    final double y1 = left.getY();
    final double x2 = right.getX();
    final double y2 = right.getY();

    final EdgeObject edgeObject = new EdgeObject(x1, y1, x2, y2);

    final SweepEvent open = new SweepEvent(true, x1, y1, y2, edgeObject);
    final SweepEvent close = new SweepEvent(false, x2, y2, y1, edgeObject);

    final int closeIndex = findInsertIndex(close, eventStack);
    final int openIndex = findInsertIndex(open, eventStack);

    // Read before the loop below raises the counts, so the close event records the count once this
    // segment has closed again. For example, a preceding event showing 2 open rises to 3, and the
    // close event keeps 2. At the front of the list the count is 0.
    final int lastOpenEventCount = closeIndex > 0 && eventStack.size() > closeIndex - 1
            ? ((SweepEvent) eventStack.get(closeIndex - 1)).openEventCount
            : 0;

    close.openEventCount = lastOpenEventCount;

    // Every event between the new open and close now sees this segment open as well.
    for (int i = openIndex; i < closeIndex; i++) {
      final SweepEvent counter = (SweepEvent) eventStack.get(i);
      counter.openEventCount++;
    }

    final int countBefore = openIndex > 0 && eventStack.size() > openIndex - 1
            ? ((SweepEvent) eventStack.get(openIndex - 1)).openEventCount
            : 0;

    open.openEventCount = countBefore + 1;

    // The close event goes in first at the higher index, so inserting the open event afterwards at
    // its lower index does not shift the close event's target.
    eventStack.add(closeIndex, close);
    eventStack.add(openIndex, open);
  }

  // Throws when events are out of x order, or when an event's openEventCount differs from the
  // running count of opens minus closes.
  private void validateEvents(List<Object> events) {
    int openCount = 0;
    for (int i = 1; i < events.size(); i++) {
      final SweepEvent e1 = (SweepEvent) events.get(i - 1);
      final SweepEvent e2 = (SweepEvent) events.get(i);
      if (e1.x > e2.x) {
        throw new RuntimeException("Ah!");
      } else if (e1.compareTo(e2) > 0) {
      }
    }


    for (int i = 0; i < events.size(); i++) {
      final SweepEvent e = (SweepEvent) events.get(i);

      if (e.open) {
        openCount++;
      } else {
        openCount--;
      }

      if (e.openEventCount != openCount) {
        throw new RuntimeException("Uh!");
      }
    }
  }





  @Nonnull
  public Object getDataProviderKey() {
    return affectedKey;
  }

  public void setDataProviderKey(@Nonnull Object key) {
    if (affectedKey == null) {
      throw new IllegalArgumentException("The given data provider key is null.");
    }


    affectedKey = key;
  }

  public double getMinDistance() {
    return minDistance;
  }

  public void setMinDistance(final double mind) {
    if (mind < 0) {
      throw new IllegalArgumentException("Minimum distance must not be negative: " + mind);
    }

    minDistance = mind;
  }

  public double getGridSpacing() {
    return gridSpacing;
  }

  public void setGridSpacing(final double spacing) {
    // Snapping divides by the spacing, so values below 2 are rejected.
    if (spacing < 2) {
      throw new IllegalArgumentException("Grid spacing may not be less than 2 but is " + spacing + ".");
    }
    gridSpacing = spacing;
  }

  @Nonnull
  public Point getGridOrigin() {
    return gridOrigin;
  }

  public void setGridOrigin(@Nonnull Point origin) {

    // @Nonnull is not enforced at runtime, so null is rejected explicitly.
    if (origin == null) {
      throw new IllegalArgumentException("Grid origin must not be null.");
    }

    gridOrigin = origin;
  }

  // This is the flag snapToGrid checks before snapping.
  public boolean isGridEnabled() {
    return avoidObstacles;
  }

  public void setGridEnabled(final boolean enabled) {
    avoidObstacles = enabled;
  }

  public double getEdgeCrossingCost() {
    return crossingPenalty;
  }

  public void setEdgeCrossingCost(double cost) {
    if (cost < 0) {
      throw new IllegalArgumentException("Negative edge crossing cost: " + cost);
    }

    crossingPenalty = cost;
  }

  public double getNodeCrossingCost() {
    return nodeCrossingCost;
  }

  public void setNodeCrossingCost(double cost) {
    if (cost < 0) {
      throw new IllegalArgumentException("Negative node crossing cost: " + cost);
    }

    nodeCrossingCost = cost;
  }

  public double getBendCost() {
    return bendCost;
  }

  public void setBendCost(double cost) {
    if (cost < 0) {
      throw new IllegalArgumentException("Negative bend cost: " + cost);
    }
    bendCost = cost;
  }

  public double getEdgeOverlapCost() {
    return depth;
  }

  public void setEdgeOverlapCost(final double cost) {
    if (cost < 0) {
      throw new IllegalArgumentException("Negative edge overlap cost: " + cost);
    }

    depth = cost;
  }

  /**
   * Returns the given exception unchanged.
   */
  private static IllegalArgumentException passThrough(IllegalArgumentException e) {
    return e;
  }



  private static class SegmentPair {
    private Point p1;
    private Point p2;

    SegmentPair(Point p1, Point p2) {
      this.p1 = p1;
      this.p2 = p2;
    }

    final boolean isVertical() {
      return p1.x == p2.x;
    }

    boolean isIncreasing() {
      return isVertical() && p1.y > p2.y;
    }

    boolean isDecreasing() {
      return isVertical() && p1.y < p2.y;
    }

    boolean isAscendingCrossAxis() {
      return !isVertical() && p1.x < p2.x;
    }

    boolean isDescendingCrossAxis() {
      return !isVertical() && p1.x > p2.x;
    }

    /**
     * A segment with p1 equal to p2 is vertical but neither increasing nor decreasing, and falls
     * through to 3 together with left-to-right horizontal segments.
     */
    int kind() {
      if (isIncreasing()) {
        return 0;
      } else if (isDecreasing()) {
        return 1;
      } else if (isDescendingCrossAxis()) {
        return 2;
      }
      //ascending cross axis
      return 3;
    }
  }





  /**
   * An object stretched along the x-axis of the plane between the
   * x-coordinates of its opening and closing sweep events.
   * Used for determining crossings and their costs.
   */
  static abstract class SweepObject {

    /**
     * Specifies the current position of the sweep event in the event list.
     */
    int position;

    /**
     * Used when splitting a long-open object: the new event takes the given x and the object's own
     * y range.
     */
    abstract SweepEvent createEvent(boolean open, double x);

    /**
     * Determines the cost of a segment at the given x position spanning
     * the given y interval with respect to this sweep object.
     *
     * @param segment      the edge the segment belongs to
     * @param crossAxisPos the segment's x position
     * @param yBegin       the lower y-coordinate of the segment
     * @param yEnd         the upper y-coordinate of the segment
     * @param router       the router providing the costs
     *
     * @return the crossing cost, or 0 if there is no crossing
     */
    abstract double crossingCost(
            Edge segment,
            double crossAxisPos,
            double yBegin,
            double yEnd,
            ConnectorRouter router
    );
  }

  static class NodeObject extends SweepObject {
    private final Node2 node;

    private final double left;
    private final double bottom;
    private final double right;
    private final double top;

    private final Reader keys;
    private final Reader nodeKeys;
    private final Reader flags;

    NodeObject(Node2 node, final double upperLeftX, final double upperLeftY, final double width, final double height, Reader keys, Reader flags, Reader nodeKeys) {
      this.node = node;
      left = upperLeftX;
      bottom = upperLeftY;
      right = upperLeftX + width;
      top = upperLeftY + height;

      this.keys = keys;
      this.flags = flags;
      this.nodeKeys = nodeKeys;
    }


    /**
     * Zero when the node's key matches the key of the segment's source or target (only with all
     * three readers set), or when the node is an endpoint. Otherwise the node cost applies if x
     * lies within the node and the y ranges overlap, with boundaries counting as inside.
     */
    @Override
    double crossingCost(final Edge segment, double x, double y1, double y2, final ConnectorRouter router) {
      final Node2 nsrc = segment.source();
      final Node2 ntrg = segment.target();

      if (keys != null && nodeKeys != null && flags != null) {
        if (flags.readBoolean(node)) {
          final Object k1 = keys.read(node);

          final Object k2 = nodeKeys.read(nsrc);
          final Object k3 = nodeKeys.read(ntrg);

          // && binds tighter than ||, so each key is compared only when non-null.
          if (k2 != null && k2.equals(k1) || k3 != null && k3.equals(k1)) {
            return 0;
          }
        }
      }

      if (node == nsrc || node == ntrg) {
        return 0;
      }

      if (x >= left && x <= right) {
        if (y1 <= top && y2 >= bottom) {
          return router.getNodeCrossingCost();
        }

        return 0;
      }

      // segment is completely outside of node
      return 0;
    }

    @Override
    SweepEvent createEvent(boolean open, double x) {
      return new SweepEvent(open, x, bottom, top, this);
    }

    @Override
    public String toString() {
      return "NodeObject{" +
              "node=" + node +
              '}';
    }
  }






  /**
   * The sweep objects currently open on the sweep line.
   */
  private static class SweepState {

    /**
     * The map from object to list node gives direct unlinking. Adding an object already present
     * and removing one that is absent both do nothing.
     */
    final Map<Object, Object> segmentsByObject;
    final Guard sweepTree;

    SweepState() {
      segmentsByObject = new HashMap<>();
      sweepTree = new Guard();
    }

    void clear() {
      segmentsByObject.clear();
      sweepTree.clear();
    }

    void addObject(Object n) {
      if (!segmentsByObject.containsKey(n)) {
        // New objects go to the front, so iteration visits the most recently opened first.
        ListNode dln = sweepTree.addFirst(n);
        segmentsByObject.put(n, dln);
      }
    }

    void removeObject(Object n) {
      if (segmentsByObject.containsKey(n)) {
        ListNode dln = (ListNode) segmentsByObject.remove(n);
        sweepTree.unlink(dln);
      }
    }


    Iterator iterator() {
      return sweepTree.iterator();
    }

  }





  static class SweepEvent implements Comparable {

    /**
     * If {@code true} then {@link #sweepObject} will be added to the sweep line.
     * Otherwise it will be removed.
     */
    final boolean open;

    /**
     * Along the cross axis, the position of either the beginning or end of {@link #sweepObject}.
     */
    final double x;

    /**
     * The begin position along the main axis.
     * It is guaranteed that
     * {@code yBegin <= yEnd}.
     *
     * @see #yEnd
     */
    final double yBegin;

    /**
     * The end position along the main axis.
     * It is guaranteed that
     * {@code yEnd >= yBegin}.
     *
     * @see #yBegin
     */
    final double yEnd;

    final SweepObject sweepObject;

    /**
     * The number of sweep objects open on the sweep line after this event.
     */
    int openEventCount;

    SweepEvent(boolean open, SweepObject sweepObject) {
      this(open, 0, 0, 0, sweepObject);
    }

    SweepEvent(boolean open, double x, double y0, double y1, SweepObject sweepObject) {
      this.open = open;
      this.sweepObject = sweepObject;

      this.x = x;

      // Normalizes the range so yBegin <= yEnd whatever order the caller passes.
      if (y0 < y1) {
        yBegin = y0;
        yEnd = y1;
      } else {
        yBegin = y1;
        yEnd = y0;
      }
    }

    /**
     * Ordered by x; at equal x, opening events come before closing ones. Two openings or two
     * closings at the same x compare equal.
     */
    @Override
    public int compareTo(Object o) {
      SweepEvent other = (SweepEvent) o;
      final int c1 = Sorting.compareDoubles(x, other.x);
      if (c1 != 0) {
        return c1;
      } else {
        if (open) {
          return other.open ? 0 : -1;
        } else {
          return other.open ? 1 : 0;
        }
      }
    }

    @Override
    public String toString() {
      return "Event{" +
              "open=" + open +
              ", x=" + x +
              ", yBegin=" + yBegin +
              ", yEnd=" + yEnd +
              ", openEventCount=" + openEventCount +
              ", graphicalObject=" + sweepObject +
              '}';
    }
  }





  /**
   * A segment of an already routed edge, stretched along the x-axis
   * between its begin and end point.
   *
   * @see SweepEvent
   */
  static class EdgeObject extends SweepObject {

    /**
     * These fields describe this edge segment in terms of its begin and end point
     */
    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;

    /**
     * Creates an edge object stretching over the edge segment
     * from {@code (x1, ybegin)} to {@code (x2, yend)}.
     *
     * @param ybegin this edge segment's local begin point's y coordinate
     * @param yend this edge segments local end point's y coordinate
     */
    EdgeObject(double x1, double ybegin, double x2, double yend) {
      super();
      this.x1 = x1;
      this.y1 = ybegin;
      this.x2 = x2;
      this.y2 = yend;
    }

    @Override
    public String toString() {
      return "EdgeObject{" + "}";
    }

    @Override
    SweepEvent createEvent(boolean open, double x) {
      return new SweepEvent(open, x, Math.min(y1, y2), Math.max(y1, y2), this);
    }

    /**
     * Returns the edge crossing cost if this segment is crossed by a segment at {@code x}
     * spanning {@code yBegin} to {@code yEnd}, the edge overlap cost if this vertical
     * segment overlaps it, and 0 otherwise.
     *
     * @param x      the position of the other segment
     * @param yBegin the lower y-coordinate of the other segment
     * @param yEnd   the upper y-coordinate of the other segment
     * @param router the router providing the costs
     */
    @Override
    double crossingCost(Edge segment, double x, double yBegin, double yEnd, ConnectorRouter router) {

      // The other segment's y range lies wholly below or wholly above both endpoints, so it can
      // neither cross nor overlap this one.
      if (yEnd < y1 && yEnd < y2) {
        // this situation does not entail an overlap
        return 0.0d;
      } else if (yBegin > y1 && yBegin > y2) {
        // this situation does not entail an overlap
        return 0.0d;
      }

      final double crossCost = router.getEdgeCrossingCost();

      // For a sloped segment, y is interpolated at x. From (0,0) to (10,10) at x 4, y is 4, and
      // the crossing cost applies when 4 lies in [yBegin, yEnd].
      if (x2 != x1) {
        final double slope = (y2 - y1) / (x2 - x1);
        final double y = y1 + slope * (x - x1);
        return y <= yEnd && y >= yBegin ? crossCost : 0.0d;
      }

      // For a vertical segment, an inclusive overlap of the y ranges costs the overlap cost. That
      // cost defaults to 0.
      final double overlaps = router.getEdgeOverlapCost();

      if (y2 > y1) {
        return yBegin <= y2 && yEnd >= y1 ? overlaps : 0.0d;

      }

      return yBegin <= y1 && yEnd >= y2 ? overlaps : 0.0d;
    }
  }

}
