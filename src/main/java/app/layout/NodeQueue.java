package app.layout;

import app.graph2.Point;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The default edge layout of LayeredGraphImpl: the source and target points, stored relative to
 * the centers of their nodes, and the bend points in between.
 */
public class NodeQueue implements PointList
{
    /**
     * Both offsets start at (0, 0), the node centers, until they are set.
     */
    private Point source = new Point(0, 0);
    private Point target = new Point(0, 0);
    private final List<Point> points = new ArrayList<>();

    public NodeQueue()
    {
    }

    /** A copy of other: its source and target points and its bends. */
    public NodeQueue(@Nonnull PointList other)
    {
        // The bends keep the order of other. This queue gets its own list, so adding to or
        // clearing it later leaves other unchanged.
        source = other.getSourceOffset();
        target = other.getTargetOffset();
        for (int i = 0; i < other.getCount(); i++)
        {
            points.add(other.getPoint(i));
        }
    }

    /** The source point. */
    @Override
    @Nonnull
    public Point getSourceOffset()
    {
        return source;
    }

    /** Sets the source point. */
    @Override
    public void setSourceOffset(@Nonnull Point point)
    {
        source = point;
    }

    /** The target point. */
    @Override
    @Nonnull
    public Point getTargetOffset()
    {
        return target;
    }

    /** Sets the target point. */
    @Override
    public void setTargetOffset(@Nonnull Point point)
    {
        target = point;
    }

    @Override
    public int getCount()
    {
        return points.size();
    }

    @Override
    @Nonnull
    public Point getPoint(int index)
    {
        return points.get(index);
    }

    @Override
    public void setPoint(int index, double x, double y)
    {
        // The index must lie in 0 to getCount() - 1, or ArrayList.set throws; the point is
        // replaced, not appended.
        points.set(index, new Point(x, y));
    }

    /** Appends a bend point. */
    @Override
    public void addPoint(double x, double y)
    {
        points.add(new Point(x, y));
    }

    @Override
    public void clear()
    {
        // Only the bends are dropped; the source and target offsets stay as they are.
        points.clear();
    }
}
