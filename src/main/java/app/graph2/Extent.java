package app.graph2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A border line: a piecewise linear function over parts of an axis, kept as sorted segments that
 * do not overlap (the axis may have gaps). It describes the outline of shapes along one side, for
 * example the lowest y of a group of boxes over x, and answers how far two outlines are apart.
 */
public class Extent {

  /** A segment of the border: from start to end, with the value at start and a slope. */
  public static final class Cursor {
    /**
     * The fields are package-visible and mutable. setStart and setEnd shift segments in place, so
     * a Cursor from first() or next() sees the change.
     */
    double start;
    double end;
    double value;
    double slope;

    Cursor(double start, double end, double value, double slope) {
      this.start = start;
      this.end = end;
      this.value = value;
      this.slope = slope;
    }

    public double getStart() {
      return start;
    }

    public double getEnd() {
      return end;
    }

    /** The value at x (which should lie in the segment). */
    public double valueAt(double x) {
      // The zero-slope shortcut keeps a whole-axis segment finite, since 0 * (infinity - start)
      // would be NaN.
      return slope == 0 ? value : value + slope * (x - start);
    }

    public double getValue() {
      return value;
    }

    public double getSlope() {
      return slope;
    }

    /**
     * A segment is linear, so its extremes lie at its ends.
     */
    double max() {
      return Math.max(valueAt(start), valueAt(end));
    }

    double min() {
      return Math.min(valueAt(start), valueAt(end));
    }
  }

  private final List<Cursor> segments = new ArrayList<Cursor>();

  /** An empty border. */
  public Extent() {
  }

  /** A border of one value over the whole axis. */
  public Extent(double value) {
    segments.add(new Cursor(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, value, 0));
  }

  /** A border of one value over [start, end]. */
  public Extent(double start, double end, double value) {
    set(start, end, value);
  }

  /** A copy of other. */
  public Extent(@Nonnull Extent other) {
    for (Cursor c : other.segments) {
      segments.add(new Cursor(c.start, c.end, c.value, c.slope));
    }
  }

  /** Makes the border one value over [start, end] and nothing elsewhere. */
  public void set(double start, double end, double value) {
    segments.clear();
    // start > end leaves the border empty, while start == end keeps a single point.
    if (start <= end) {
      segments.add(new Cursor(start, end, value, 0));
    }
  }

  /** Sets the border to value over [start, end], replacing what was there. */
  public void put(double start, double end, double value) {
    addSegment(start, end, value, 0);
  }

  /** Same as {@link #put(double, double, double)}. */
  public void insert(double start, double end, double value) {
    addSegment(start, end, value, 0);
  }

  /**
   * Sets the border over [start, end] to the line that has value at start and rises by slope per
   * unit, replacing what was there.
   */
  public void addSegment(double start, double end, double value, double slope) {
    if (start > end) {
      return;
    }
    // Cutting first leaves nothing over [start, end], so the new segment cannot overlap another.
    cut(start, end);
    Cursor seg = new Cursor(start, end, value, slope);
    int i = 0;
    // Inserting before the first segment that starts at or after start keeps the list sorted by
    // start.
    while (i < segments.size() && segments.get(i).start < start) {
      i++;
    }
    segments.add(i, seg);
  }

  /** Removes the border over [start, end], splitting the segments that reach into it. */
  private void cut(double start, double end) {
    List<Cursor> kept = new ArrayList<Cursor>();
    for (Cursor c : segments) {
      // A segment that only touches the range at one end is kept whole.
      if (c.end <= start || c.start >= end) {
        kept.add(c);
        continue;
      }
      if (c.start < start) {
        kept.add(new Cursor(c.start, start, c.value, c.slope));
      }
      if (c.end > end) {
        // The right remainder starts at end, so its value is taken there to keep the same line.
        kept.add(new Cursor(end, c.end, c.valueAt(end), c.slope));
      }
    }
    segments.clear();
    segments.addAll(kept);
  }

  /** Lowers the border to at most value over [start, end]; where there was none, it is value. */
  public void setVertical(double start, double end, double value) {
    mergeConstant(start, end, value, false);
  }

  /** Raises the border to at least value over [start, end]; where there was none, it is value. */
  public void setHorizontal(double start, double end, double value) {
    mergeConstant(start, end, value, true);
  }

  /** Same as {@link #setHorizontal(double, double, double)}. */
  public void merge(double start, double end, double value) {
    mergeConstant(start, end, value, true);
  }

  private void mergeConstant(double start, double end, double value, boolean upper) {
    Extent other = new Extent(start, end, value);
    mergeWith(other, upper);
  }

  /** Lowers the border to other where other is lower, and takes other where there was none. */
  public void union(@Nonnull Extent other) {
    mergeWith(other, false);
  }

  /** Raises the border to other where other is higher, and takes other where there was none. */
  public void expandTo(@Nonnull Extent other) {
    mergeWith(other, true);
  }

  /**
   * Merges other in: over the axis parts that either covers, the new border is the upper (or
   * lower) of the two. Linear pieces that cross are split at their crossing.
   */
  private void mergeWith(Extent other, boolean upper) {
    // Every end point of either border is a cut. Between two consecutive cuts each border has at
    // most one covering segment, so each piece compares just two lines.
    List<Double> cuts = new ArrayList<Double>();
    for (Cursor c : segments) {
      cuts.add(c.start);
      cuts.add(c.end);
    }
    for (Cursor c : other.segments) {
      cuts.add(c.start);
      cuts.add(c.end);
    }
    java.util.Collections.sort(cuts);
    List<Cursor> merged = new ArrayList<Cursor>();
    for (int i = 0; i + 1 < cuts.size(); i++) {
      double a = cuts.get(i);
      double b = cuts.get(i + 1);
      // Equal cuts from shared end points give empty pieces, which are skipped.
      if (!(a < b)) {
        continue;
      }
      Cursor p = segmentOver(a, b);
      Cursor q = other.segmentOver(a, b);
      if (p == null && q == null) {
        continue;
      }
      if (p == null || q == null) {
        Cursor s = p != null ? p : q;
        merged.add(new Cursor(a, b, s.valueAt(a), s.slope));
        continue;
      }
      double pa = p.valueAt(a);
      double qa = q.valueAt(a);
      double pb = p.valueAt(b);
      double qb = q.valueAt(b);
      // Opposite signs at the two ends mean the lines cross strictly inside. Infinite ends are
      // excluded because the crossing formula needs finite ones.
      if ((pa - qa) * (pb - qb) < 0 && !Double.isInfinite(a) && !Double.isInfinite(b)) {
        // The two lines cross inside: split there.
        double t = (pa - qa) / ((pa - qa) - (pb - qb));
        double x = a + t * (b - a);
        // Before the crossing, an upper merge takes the line that is higher at a, and a lower
        // merge the other.
        Cursor first = (pa > qa) == upper ? p : q;
        Cursor second = first == p ? q : p;
        merged.add(new Cursor(a, x, first.valueAt(a), first.slope));
        merged.add(new Cursor(x, b, second.valueAt(x), second.slope));
      } else {
        // Without a crossing one line stays on its side, so the sums of end values decide. On a
        // tie this border's segment wins.
        boolean takeP = upper ? pa + pb >= qa + qb : pa + pb <= qa + qb;
        // Values at an infinite end can be infinite, so only the finite end is compared.
        if (Double.isInfinite(a) || Double.isInfinite(b)) {
          double pm = p.valueAt(Double.isInfinite(a) ? b : a);
          double qm = q.valueAt(Double.isInfinite(a) ? b : a);
          takeP = upper ? pm >= qm : pm <= qm;
        }
        Cursor s = takeP ? p : q;
        merged.add(new Cursor(a, b, s.valueAt(a), s.slope));
      }
    }
    // Point segments (start == end) fall into no piece between cuts and would be lost. One is put
    // back when no merged segment covers it, or when it beats every one that does.
    for (Extent e : new Extent[] {this, other}) {
      for (Cursor c : e.segments) {
        boolean better = c.start == c.end;
        for (Cursor m : merged) {
          if (better && m.start <= c.start && c.start <= m.end) {
            better = upper ? c.value > m.valueAt(c.start) : c.value < m.valueAt(c.start);
          }
        }
        if (better) {
          merged.add(new Cursor(c.start, c.end, c.value, 0));
        }
      }
    }
    // This restores order by start, and a point sorts before a segment starting at the same place.
    merged.sort(java.util.Comparator.<Cursor>comparingDouble(c -> c.start).thenComparingDouble(c -> c.end));
    segments.clear();
    segments.addAll(merged);
  }

  /**
   * Widens the border along its axis: the upper (or lower) border of every copy of it moved by
   * -before up to +after. Each finite segment adds its copies moved by -before and by +after and
   * its end values over [end - before, end + after].
   */
  public void extend(double before, double after, boolean upper) {
    List<Cursor> pieces = new ArrayList<Cursor>();
    for (Cursor c : segments) {
      boolean finite = !Double.isInfinite(c.start) && !Double.isInfinite(c.end);
      // Only sloped segments need shifted copies. A constant one is covered by itself plus its two
      // end pieces.
      if (finite && c.slope != 0) {
        pieces.add(new Cursor(c.start - before, c.end - before, c.value, c.slope));
        pieces.add(new Cursor(c.start + after, c.end + after, c.value, c.slope));
      }
      // An infinite end has no end value, so it adds no piece.
      if (!Double.isInfinite(c.start)) {
        pieces.add(new Cursor(c.start - before, c.start + after, c.valueAt(c.start), 0));
      }
      if (!Double.isInfinite(c.end)) {
        pieces.add(new Cursor(c.end - before, c.end + after, c.valueAt(c.end), 0));
      }
    }
    // The pieces are gathered first because mergeWith replaces the segment list being read. Each
    // merge then builds on the previous one.
    for (Cursor p : pieces) {
      Extent piece = new Extent();
      piece.addSegment(p.start, p.end, p.value, p.slope);
      mergeWith(piece, upper);
    }
  }

  /** The largest value of the border over [from, to], or -infinity where it has none. */
  public double maxWithin(double from, double to) {
    double m = Double.NEGATIVE_INFINITY;
    for (Cursor c : segments) {
      // Ranges that only touch count. The clipped segment is linear, so its clipped ends give the
      // extreme.
      if (c.end >= from && c.start <= to) {
        m = Math.max(m, Math.max(c.valueAt(Math.max(c.start, from)), c.valueAt(Math.min(c.end, to))));
      }
    }
    return m;
  }

  /** The smallest value of the border over [from, to], or +infinity where it has none. */
  public double minWithin(double from, double to) {
    double m = Double.POSITIVE_INFINITY;
    for (Cursor c : segments) {
      if (c.end >= from && c.start <= to) {
        m = Math.min(m, Math.min(c.valueAt(Math.max(c.start, from)), c.valueAt(Math.min(c.end, to))));
      }
    }
    return m;
  }

  /** The segment that covers the open interval (a, b), or null. */
  @Nullable
  private Cursor segmentOver(double a, double b) {
    for (Cursor c : segments) {
      if (c.start <= a && c.end >= b) {
        return c;
      }
    }
    return null;
  }

  /** Moves the border along its axis by delta. */
  public void setStart(double delta) {
    // Values are stored at each segment's start, so moving the start needs no value change.
    for (Cursor c : segments) {
      c.start += delta;
      c.end += delta;
    }
  }

  /** Moves the border's values by delta. */
  public void setEnd(double delta) {
    for (Cursor c : segments) {
      // Adding to the start value with the slope unchanged shifts the whole line.
      c.value += delta;
    }
  }

  /** Same as {@link #setEnd(double)}. */
  public void shift(double delta) {
    setEnd(delta);
  }

  /** Same as {@link #setEnd(double)}: for an angular border, turns it by theta. */
  public void rotate(double theta) {
    setEnd(theta);
  }

  /** The smallest value of the border, or +infinity when it is empty. */
  public double min() {
    double m = Double.POSITIVE_INFINITY;
    for (Cursor c : segments) {
      m = Math.min(m, c.min());
    }
    return m;
  }

  /** The largest value of the border, or -infinity when it is empty. */
  public double max() {
    double m = Double.NEGATIVE_INFINITY;
    for (Cursor c : segments) {
      m = Math.max(m, c.max());
    }
    return m;
  }

  /** Same as {@link #min()}. */
  public double start() {
    return min();
  }

  /** Same as {@link #max()}. */
  public double end() {
    return max();
  }

  public double getMin() {
    return min();
  }

  public double getMax() {
    return max();
  }

  /**
   * The smallest difference other - this over the axis parts that both cover, or
   * {@link Double#MAX_VALUE} when they share none.
   */
  public double gapTo(@Nonnull Extent other) {
    double gap = Double.MAX_VALUE;
    for (Cursor p : segments) {
      for (Cursor q : other.segments) {
        double a = Math.max(p.start, q.start);
        double b = Math.min(p.end, q.end);
        // An overlap of a single point (a == b) still counts.
        if (a > b) {
          continue;
        }
        if (Double.isInfinite(a) || Double.isInfinite(b)) {
          if (p.slope == 0 && q.slope == 0) {
            gap = Math.min(gap, q.value - p.value);
          } else {
            // With a sloped line, the difference is taken at the finite end only.
            double x = Double.isInfinite(a) ? b : a;
            gap = Math.min(gap, q.valueAt(x) - p.valueAt(x));
          }
          continue;
        }
        // other - this is linear over [a, b], so its smallest value lies at an end.
        gap = Math.min(gap, Math.min(q.valueAt(a) - p.valueAt(a), q.valueAt(b) - p.valueAt(b)));
      }
    }
    return gap;
  }

  /** Same as {@link #gapTo(Extent)}. */
  public double distanceTo(@Nonnull Extent other) {
    return gapTo(other);
  }

  /**
   * A copy, mirrored along the axis (x becomes -x) when mirrorAxis is set, and with negated values
   * when negateValues is set.
   */
  @Nonnull
  public Extent copy(boolean mirrorAxis, boolean negateValues) {
    Extent result = new Extent();
    for (Cursor c : segments) {
      double start = c.start;
      double end = c.end;
      double value = c.value;
      double slope = c.slope;
      if (mirrorAxis) {
        // The mirrored segment starts at the old end, so the old end value becomes its value. For
        // example, [1, 3] from 2 with slope 1 becomes [-3, -1] from 4 with slope -1.
        double v = c.valueAt(end);
        start = -c.end;
        end = -c.start;
        value = v;
        slope = -slope;
      }
      if (negateValues) {
        value = -value;
        slope = -slope;
      }
      result.segments.add(new Cursor(start, end, value, slope));
    }
    if (mirrorAxis) {
      // Mirroring makes the starts descend, and reversing restores ascending order.
      java.util.Collections.reverse(result.segments);
    }
    return result;
  }

  /** Same as {@link #copy(boolean, boolean)}. */
  @Nonnull
  public Extent clamped(boolean mirrorAxis, boolean negateValues) {
    return copy(mirrorAxis, negateValues);
  }

  /** The first segment, or null when the border is empty. */
  @Nullable
  public Cursor first() {
    return segments.isEmpty() ? null : segments.get(0);
  }

  /** The last segment, or null when the border is empty. */
  @Nullable
  public Cursor last() {
    return segments.isEmpty() ? null : segments.get(segments.size() - 1);
  }

  /** The segment after c, or null. */
  @Nullable
  public Cursor next(@Nonnull Cursor c) {
    // Cursor keeps Object.equals, so lookup is by identity. mergeWith replaces every segment with
    // a new Cursor, so a cursor held across a merge gives null.
    int i = segments.indexOf(c);
    return i >= 0 && i + 1 < segments.size() ? segments.get(i + 1) : null;
  }

  /** The segment before c, or null. */
  @Nullable
  public Cursor prev(@Nonnull Cursor c) {
    int i = segments.indexOf(c);
    return i > 0 ? segments.get(i - 1) : null;
  }

  /** The end of segment c on the axis. */
  public double getBound(@Nonnull Cursor c) {
    return c.end;
  }

  /** The value of the border at x, or NaN where it has none. */
  public double valueAt(double x) {
    for (Cursor c : segments) {
      // At a shared end point the earlier segment answers.
      if (c.start <= x && x <= c.end) {
        return c.valueAt(x);
      }
    }
    return Double.NaN;
  }

  public boolean isEmpty() {
    return segments.isEmpty();
  }

  @Override
  @Nonnull
  public String toString() {
    StringBuilder sb = new StringBuilder("Extent[");
    for (Cursor c : segments) {
      sb.append(" [").append(c.start).append(", ").append(c.end).append("]: ").append(c.value);
      if (c.slope != 0) {
        sb.append(" + ").append(c.slope).append("x");
      }
    }
    return sb.append(" ]").toString();
  }
}
