/*
 * Exact geometry backed by ExactPoint values. Implementations convert points to and from doubles
 * and the graph's Point type, and supply ordering comparators by x, y, slope and lexicographic
 * order. They also answer orientation and side-of-segment tests, build ExactSegment instances and
 * report whether a point lies beyond an edge. Every reference parameter and most results are
 * marked non-null.
 */
package app.graph.cluster;

import java.util.Comparator;

import javax.annotation.Nonnull;

import app.graph2.Point;

interface GeometryFactory {

    double getX(@Nonnull ExactPoint p);

    double getY(@Nonnull ExactPoint p);

    @Nonnull
    Point toRational(@Nonnull ExactPoint point);

    @Nonnull
    ExactPoint fromDoubles(double x, double y);

    @Nonnull
    ExactPoint fromRational(@Nonnull Point p);

    /**
     * The comparators are typed on Object, so callers must pass values the implementation can
     * compare.
     */
    @Nonnull
    Comparator<Object> xComparator();

    @Nonnull
    Comparator<Object> yComparator();

    @Nonnull
    Comparator<Object> slopeComparator();

    int orientation(@Nonnull ExactPoint newCenter,
          @Nonnull ExactPoint from,
          @Nonnull ExactPoint to);

    int sideOfSegment(@Nonnull ExactSegment s,
          @Nonnull ExactPoint p0);

    boolean isCounterClockwise(@Nonnull ExactPoint a,
              @Nonnull ExactPoint b,
              @Nonnull ExactPoint c);

    boolean isClockwise(@Nonnull ExactPoint a,
              @Nonnull ExactPoint b,
              @Nonnull ExactPoint c);

    boolean isCollinear(@Nonnull ExactPoint p,
              @Nonnull ExactPoint a,
              @Nonnull ExactPoint b);

    @Nonnull
    ExactSegment createSegment(@Nonnull ExactPoint a,
                   @Nonnull ExactPoint b);

    @Nonnull
    Comparator<Object> lexicographicComparator();

    /**
     * Here the edge is an array of points rather than an ExactSegment.
     */
    boolean isBeyond(@Nonnull ExactPoint[] edge,
              @Nonnull ExactPoint ep);

}
