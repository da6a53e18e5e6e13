package app.graph.cluster;

import java.util.Comparator;

import javax.annotation.Nonnull;

import app.graph2.Point;

interface GeometryFactory {

    double getX(@Nonnull ExactPoint p);

    double getY(@Nonnull ExactPoint p);

    @Nonnull
    Point toPoint(@Nonnull ExactPoint point);

    @Nonnull
    ExactPoint createPoint(double x, double y);

    @Nonnull
    ExactPoint toExactPoint(@Nonnull Point p);

    @Nonnull
    Comparator<Object> getXComparator();

    @Nonnull
    Comparator<Object> getYComparator();

    @Nonnull
    Comparator<Object> getSegmentComparator();

    int orientation(@Nonnull ExactPoint newCenter,
          @Nonnull ExactPoint from,
          @Nonnull ExactPoint to);

    int sideOf(@Nonnull ExactSegment s,
          @Nonnull ExactPoint p0);

    boolean isLeftTurn(@Nonnull ExactPoint a,
              @Nonnull ExactPoint b,
              @Nonnull ExactPoint c);

    boolean isRightTurn(@Nonnull ExactPoint a,
              @Nonnull ExactPoint b,
              @Nonnull ExactPoint c);

    boolean isOnSegment(@Nonnull ExactPoint p,
              @Nonnull ExactPoint a,
              @Nonnull ExactPoint b);

    @Nonnull
    ExactSegment createSegment(@Nonnull ExactPoint a,
                   @Nonnull ExactPoint b);

    @Nonnull
    Comparator<Object> getAngleComparator();

    boolean isEndPoint(@Nonnull ExactPoint[] edge,
              @Nonnull ExactPoint ep);

}
