/*
 * Contract for intersecting given node bounds with the line through two points. The result may be
 * null.
 */
package app.layout;

import app.graph2.Point;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface PointIntersector
{
    @Nullable
    Point intersect(@Nonnull NodeBounds bounds, double x1, double y1, double x2, double y2);
}
