package app.layout;

import app.graph2.Point;

import javax.annotation.Nonnull;

/**
 * An edge's points: its source and target offsets, never null, and its bend points.
 */
public interface PointList {

    @Nonnull Point getSourceOffset();

    int getCount();

    @Nonnull Point getPoint(int index);

    void setSourceOffset(@Nonnull Point point);

    void setPoint(int index, double x, double y);

    void addPoint(double x, double y);

    void clear();

    @Nonnull Point getTargetOffset();

    void setTargetOffset(@Nonnull Point point);
}
