/*
 * Gives each registered span a row so that overlapping spans land on different rows, then maps
 * rows to evenly spaced positions between a minimum and a maximum. Callers register spans with add
 * or addToGroup, call layout, then query getRow, getRowOfKey or getPosition; reset clears
 * everything. layout first merges each group into one spanning interval, sorts all intervals with
 * IntervalComparator by where their ends lie against the midpoint, and then places them one at a
 * time on a skyline of Bounds holding the highest row used from each x onward. A group member's
 * key resolves to its group's row through aliasKeys.
 */
package app.bus.routing;

import app.graph.layout.options.Orientation2;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.MutablePoint;
import app.graph2.Point;
import app.graph2.Sorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/** Assigns intervals to rows between a minimum and a maximum position. */
public class IntervalLayout {

  /**
   * When true, placeInterval puts any interval whose x extent is below tolerance on row 0 without
   * touching the skyline.
   */
  private boolean compact = true;

  private double minValue;
  private double maxValue;
  /**
   * Threshold on y that Interval.classify compares both ends against; it drives sorting, group
   * merging and the leftSide flags.
   */
  private double midpoint;
  private byte orientation;

  /**
   * Maps a group member's key to the Guard of its group, so getInterval can fall back to the
   * group's merged interval.
   */
  private Map<Object, Object> aliasKeys;
  private Map<Object, Object> groupsByKey;
  private List<Object> groups;
  /**
   * Group member keys join this set only when layout runs stackGroups, so containsKey reports them
   * only after layout.
   */
  private Set<Object> keys;

  private Map<Object, Object> intervalsByKey;
  private List<Object> intervals;

  private double tolerance = .5;

  public IntervalLayout(double min, double max) {
    this(min, max, Orientation2.HORIZONTAL);
  }

  public IntervalLayout(double min, double max, @Nonnull Orientation2 orientation) {

    groupsByKey = new HashMap();
    groups = new ArrayList();
    aliasKeys = new HashMap();
    keys = new HashSet();

    intervalsByKey = new HashMap(11);
    intervals = new ArrayList(62);

    reset(min, max, orientation);
  }

  final public void setRange(double min, double max) {
    reset(min, max, Orientation2.HORIZONTAL);
  }

  /**
   * Drops all intervals and groups and sets maxRow to -1, so getRowCount returns 0 until layout
   * places something. For example min 100, max 0 still gives minValue 0, maxValue 100 and midpoint
   * 50.
   */
  public void reset(double min, double max, @Nonnull Orientation2 orientation) {
    keys.clear();
    aliasKeys.clear();
    groups.clear();
    groupsByKey.clear();

    minValue = Math.min(min, max);
    maxValue = Math.max(min, max);
    midpoint = (min + max) / 2;
    this.orientation = (byte) orientation.getValue();

    intervalsByKey.clear();
    intervals.clear();
    maxRow = -1;
  }

  public void add(
      @Nonnull Object key, @Nonnull Point start, @Nonnull Point end) {
    // In vertical mode both points go through Point.swap, so the rest of the class can measure
    // extent along x and compare y against the midpoint.
    if (orientation == (byte) Orientation2.VERTICAL.getValue()) {
      start = Point.swap(start);
      end = Point.swap(end);
    }

    Interval interval;
    // Normalizes the span so start.x is never greater than end.x; placement and comparison rely on
    // this.
    if (start.x > end.x) {
      interval = new Interval(key, end, start);
    } else {
      interval = new Interval(key, start, end);
    }
    intervalsByKey.put(key, interval);

    intervals.add(interval);
    keys.add(key);
  }

  public void addToGroup(
      @Nonnull Object key,
      @Nonnull Object groupKey,
      @Nonnull Point start,
      @Nonnull Point end) {
    if (orientation == (byte) Orientation2.VERTICAL.getValue()) {
      start = Point.swap(start);
      end = Point.swap(end);
    }

    // Members are collected per group here and are not added to intervals; stackGroups later turns
    // each group into a single interval keyed by the Guard itself.
    Guard group = (Guard) groupsByKey.get(groupKey);
    if (group == null) {
      group = new Guard();
      groupsByKey.put(groupKey, group);
      groups.add(group);
    }

    if (start.x > end.x) {
      group.add(new Interval(key, end, start));
    } else {
      group.add(new Interval(key, start, end));
    }

    aliasKeys.put(key, group);
  }

  Iterator keyIterator() {
    return keys.iterator();
  }

  public boolean containsKey(@Nonnull Object key) {
    return keys.contains(key);
  }

  public boolean hasInterval(@Nonnull Object groupKey) {
    Object key = groupsByKey.get(groupKey);
    // True only after layout, because the group's Guard enters intervalsByKey only in stackGroups.
    return key != null && intervalsByKey.containsKey(key);
  }

  public void layout() {
    if (groupsByKey.size() > 0) {
      stackGroups();
    }

    Interval[] sortedIntervals = new Interval[intervals.size()];

    double minX = java.lang.Double.MAX_VALUE;
    double maxX = -java.lang.Double.MAX_VALUE;

    // Each interval is copied to the same index, so the reverse loop does not change order; it
    // also gathers the overall x range for the sentinels.
    for (int i = intervals.size() - 1; i >= 0; i--) {
      Interval interval = (Interval) intervals.get(i);
      sortedIntervals[i] = interval;
      maxX = Math.max(maxX, interval.end.x);
      minX = Math.min(minX, interval.start.x);
    }

    Sorting.sortArrayWith(sortedIntervals, new IntervalComparator(this));
    Guard sorted = new Guard();
    // Two sentinel bounds at the extreme x values with height -1 give the skyline walk a bound at
    // both ends, so the first interval placed gets row 0.
    sorted.addFirst(new Bounds(minX, -1));
    sorted.addLast(new Bounds(maxX, -1));
    for (int i = 0; i < sortedIntervals.length; i++) {
      Interval interval = sortedIntervals[i];
      placeInterval(sorted, interval);
    }
  }

  // Replaces every group by one interval that spans all of its members.
  private void stackGroups() {
    for (int groupIdx = groups.size() - 1; groupIdx >= 0; groupIdx--) {
      double minY = java.lang.Double.MAX_VALUE;
      double maxY = -java.lang.Double.MAX_VALUE;
      double minX = java.lang.Double.MAX_VALUE;
      double maxX = -java.lang.Double.MAX_VALUE;
      // Each member's y values widen the group's y range. Start and end of the merged interval
      // take minY or maxY depending on whether the member with the smallest start.x had its start
      // below the midpoint, and whether the member with the largest end.x had its end below it.
      // Example with midpoint 50: members (0,10)-(20,80) and (5,30)-(40,20) give minY 10, maxY 80
      // and a merged interval (0,10)-(40,10).
      boolean xMinIsMinY = true;
      boolean xMaxIsMinY = true;
      Guard inGroup = (Guard) groups.get(groupIdx);
      ListNode member = inGroup.head();
      while (member != null) {
        Interval interval = (Interval) member.getValue();

        if (interval.start.y < minY) minY = interval.start.y;
        if (interval.end.y < minY) minY = interval.end.y;
        if (interval.start.y > maxY) maxY = interval.start.y;
        if (interval.end.y > maxY) maxY = interval.end.y;
        if (interval.start.x < minX) {
          minX = interval.start.x;
          byte orientation = interval.classify(midpoint);
          xMinIsMinY = orientation == 1 || orientation == 0;
        }
        if (interval.end.x > maxX) {
          maxX = interval.end.x;
          byte orientation = interval.classify(midpoint);
          xMaxIsMinY = orientation == 2 || orientation == 0;
        }
        // Member keys are recorded here, making them visible to containsKey and keyIterator.
        keys.add(interval.key);
        member = member.getPrev();
      }

      Point start = new Point(minX, xMinIsMinY ? minY : maxY);
      Point end = new Point(maxX, xMaxIsMinY ? minY : maxY);

      Interval groupInterval = new Interval(inGroup, start, end);
      intervalsByKey.put(inGroup, groupInterval);
      intervals.add(groupInterval);
    }
  }

  public double getPosition(@Nonnull Object key) {
    // With a single row every key sits midway between min and max instead of dividing by zero.
    if (maxRow == 0) {
      return (minValue + maxValue) * .5;
    }
    // Linear spacing: with min 0, max 100 and maxRow 4, row 1 maps to 25.
    return minValue + (double) getRow(key) / maxRow * (maxValue - minValue);
  }

  public int getRowCount() {
    return maxRow + 1;
  }

  private int maxRow;

  public int getRow(@Nonnull Object key) {
    Interval interval = getInterval(key);
    return interval.row;
  }

  public int getRowOfKey(@Nonnull Object groupKey) {
    // An unknown groupKey yields null, which getInterval rejects with IllegalArgumentException.
    return getRow(groupsByKey.get(groupKey));
  }

  // Puts the interval on the lowest row above all bounds it covers and updates the skyline.
  private void placeInterval(Guard sorted, Interval interval) {
    // Example with tolerance .5: a span from 10 to 10.3 goes straight to row 0.
    if (compact && Math.abs(interval.start.x - interval.end.x) < tolerance) {
      interval.row = 0;
      maxRow = Math.max(maxRow, 0);
      return;
    }

    byte orientation = interval.classify(midpoint);

    Bounds start =
        new Bounds(
            interval.start.getX(),
            interval.start.getY(),
            orientation == 0 || orientation == 1);

    Bounds end =
        new Bounds(
            interval.end.getX(),
            interval.end.getY(),
            orientation == 2 || orientation == 0);

    ListNode node = sorted.head();
    Bounds next = (Bounds) node.getValue();
    // While walking, maxOfFailedTests holds the height of the last bound whose x is below start.x,
    // which is the skyline height where the interval begins.
    double maxOfFailedTests = next.getY();
    while (start.getX() > next.getX()) {
      maxOfFailedTests = next.getY();
      node = node.getPrev();
      next = (Bounds) node.getValue();
    }

    ListNode startNode = sorted.insertBefore(start, node);
    double maxY = maxOfFailedTests;
    // Every bound between the new start and end is covered by the interval, so it is unlinked;
    // maxOfFailedTests becomes the highest row underneath, and maxY keeps the height of the last
    // covered bound to restore past end.x.
    while (end.getX() >= next.getX()) {
      maxY = next.getY();
      maxOfFailedTests = Math.max(maxY, maxOfFailedTests);
      sorted.unlink(node);
      node = node.getPrev();
      if (node == null) {
        break;
      }
      next = (Bounds) node.getValue();
    }

    if (startNode.getNext() != null) {
      Bounds other = (Bounds) startNode.getNext().getValue();
      // A neighbouring bound within 5 units whose leftSide differs from this end also raises the
      // interval, so ends on opposite sides of the midpoint that nearly touch don't share a row.
      if ((other.getX() + 5 > start.getX())
          && other.leftSide != start.leftSide) {
        if (startNode.getNext().getNext() != null) {
          maxOfFailedTests =
              Math.max(
                  maxOfFailedTests,
                  ((Bounds) startNode.getNext().getNext().getValue()).getY());
        }
      }
    }

    if (startNode.getPrev() != null) {
      Bounds other = (Bounds) startNode.getPrev().getValue();
      if ((other.getX() - 5.0 < end.getX())
          && other.leftSide != end.leftSide) {
        maxOfFailedTests = Math.max(maxOfFailedTests, other.getY());
      }
    }

    // The interval sits one above the highest covered row: over the empty skyline (height -1) it
    // gets row 0, and one overlapping it then gets row 1. The new end bound restores the previous
    // height beyond end.x.
    startNode.setValue(new Bounds(interval.start.getX(), maxOfFailedTests + 1, start.leftSide));
    sorted.insertAfter(new Bounds(interval.end.getX(), maxY, end.leftSide), startNode);
    interval.row = (int) Math.round(maxOfFailedTests + 1);
    maxRow = Math.max(maxRow, interval.row);
  }

  /**
   * Direct keys are tried first, then group member keys via their group; a key found in neither
   * map throws IllegalArgumentException.
   */
  private Interval getInterval(Object key) {
    Interval interval = (Interval) intervalsByKey.get(key);
    if (interval == null) {
      key = aliasKeys.get(key);
      if (key == null) {
        throw new IllegalArgumentException("No such key registered!");
      }
      interval = (Interval) intervalsByKey.get(key);
    }
    return interval;
  }

  public boolean isCompact() {
    return compact;
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  public double getTolerance() {
    return this.tolerance;
  }

  public void setTolerance(double tolerance) {
    this.tolerance = tolerance;
  }

  /**
   * Holds one span with start.x not greater than end.x and the row assigned during layout.
   */
  static class Interval {
    static final byte BOTH_BELOW = 0;
    static final byte CROSSES_UP = 1;
    static final byte CROSSES_DOWN = 2;

    static final byte BOTH_ABOVE = 3;
    Point start;
    Object key;
    Point end;
    int row;

    Interval(Object key, Point start, Point end) {
      this.key = key;
      this.start = start;
      this.end = end;
    }

    /**
     * Reports where both ends lie against position, where below means y < position; the constant
     * values also set the sort order of the four classes.
     */
    byte classify(double position) {
      return start.y < position
          ? (end.y < position ? BOTH_BELOW : CROSSES_UP)
          : (end.y < position ? CROSSES_DOWN : BOTH_ABOVE);
    }
  }

  private static IllegalArgumentException unwrap(IllegalArgumentException runtimeException) {
    return runtimeException;
  }

  /**
   * One skyline breakpoint: y is the highest row used from x onward, and leftSide is true when the
   * end it came from lies below the midpoint.
   */
  private static class Bounds extends MutablePoint {

    boolean leftSide;

    public Bounds(double x, double y) {
      this(x, y, true);
    }

    Bounds(double x, double y, boolean leftSide) {
      super(x, y);
      this.leftSide = leftSide;
    }
  }

  private static class IntervalComparator
      implements Comparator<Object>, Sorting.NaturalMarker {

    private final IntervalLayout owner;

    @Override
    public int compare(Object o1, Object o2) {
      Interval interval = (Interval) o1;
      Interval other = (Interval) o2;

      byte first = interval.classify(owner.midpoint);
      byte second = other.classify(owner.midpoint);
      int firstCompare = 0;
      int secondCompare = 0;

      // Intervals of different classes sort by class: both below, crossing up, crossing down, both
      // above.
      if (first != second) return Sorting.compareInts(first, second);

      switch (first) {
        case 0:
          // Both below: an interval strictly inside another comes first, so inner spans get lower
          // rows; for example [2,5] before [0,10]. Disjoint spans sort left to right.
          if ((interval.start.x > other.start.x)
              && (interval.end.x < other.end.x)) return -1;

          if ((other.start.x > interval.start.x)
              && (other.end.x < interval.end.x)) return 1;

          if (interval.end.x < other.start.x) return -1;
          if (other.end.x < interval.start.x) return 1;
          break;

        case 1:
          // Crossing up: the span with both the larger start and the larger end comes first, and
          // ties on one end are settled by the other end, larger first.
          if ((interval.start.x > other.start.x)
              && (interval.end.x > other.end.x)) return -1;

          if ((other.start.x > interval.start.x)
              && (other.end.x > interval.end.x)) return 1;

          if (interval.start.x == other.start.x)
            return interval.end.x > other.end.x ? -1 : 1;
          if (interval.end.x == other.end.x)
            return interval.start.x > other.start.x ? -1 : 1;

          return interval.start.x <= other.start.x ? -1 : 1;

        case 2:
          // Crossing down mirrors the crossing-up case: smaller starts and ends come first.
          if ((interval.start.x < other.start.x)
              && (interval.end.x < other.end.x)) return -1;

          if ((other.start.x < interval.start.x)
              && (other.end.x < interval.end.x)) return 1;

          if (interval.start.x == other.start.x)
            return interval.end.x < other.end.x ? -1 : 1;
          if (interval.end.x == other.end.x)
            return interval.start.x < other.start.x ? -1 : 1;

          return interval.start.x >= other.start.x ? -1 : 1;

        case 3:
          // Both above: an enclosing span comes first, so outer spans get lower rows.
          if ((interval.start.x < other.start.x)
              && (interval.end.x > other.end.x)) return -1;

          if ((other.start.x < interval.start.x)
              && (other.end.x > interval.end.x)) return 1;

          if (interval.end.x < other.start.x) return -1;
          if (other.end.x < interval.start.x) return 1;
          break;

        default:
          break;
      }

      // Remaining overlaps sort by start.x; with equal starts by end.x, and with equal ends by
      // start.x reversed.
      firstCompare = Sorting.compareDoubles(interval.start.x, other.start.x);
      secondCompare = Sorting.compareDoubles(interval.end.x, other.end.x);

      if (firstCompare == 0) return secondCompare;
      if (secondCompare == 0) return -firstCompare;
      return firstCompare;
    }

    IntervalComparator(IntervalLayout owner) {
      this.owner = owner;
    }
  }
}
