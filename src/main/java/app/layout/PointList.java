package app.layout;

import app.graph2.Point;

import javax.annotation.Nonnull;

/**
 * Ordered point sequence; getFirst and getLast never return null.
 */
public interface PointList {

    @Nonnull Point getLast();

    int getCount();

    @Nonnull Point getPoint(int index);

    void add(@Nonnull Point point);

    void setPoint(int index, double x, double y);

    void translate(double dx, double dy);

    void clear();

    @Nonnull Point getFirst();

    void remove(@Nonnull Point point);
}
