package app.layout;

import app.geometry.AnchorLocation;
import app.geometry.PointView;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Rect;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Turns the model graph's geometry values into the layout graph's: point sequences into point
 * paths and views of a box into rectangles.
 */
public final class GeometryConverter
{
    private GeometryConverter()
    {
    }

    /** The points in their order. */
    @Nonnull
    public static PointPath toPointPath(@Nonnull Iterable<? extends AnchorLocation> points)
    {
        List<Point> result = new ArrayList<>();
        for (AnchorLocation p : points)
        {
            // Coordinates are copied into new points, so later changes to the model's points do
            // not reach the path.
            result.add(new Point(p.getX(), p.getY()));
        }
        // No points give an empty path.
        return new PointPath(result.toArray(new Point[0]));
    }

    /** The box of the view: its location and size. */
    @Nonnull
    public static Rect toRect(@Nonnull PointView box)
    {
        return new Rect(box.getX(), box.getY(), box.getWidth(), box.getHeight());
    }
}
