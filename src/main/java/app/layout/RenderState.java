package app.layout;

import app.graph2.Guard;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Shape2;

import javax.annotation.Nonnull;

/**
 * An edge label model with nine fixed places: near the source, in the middle or near the target of
 * the edge path (at 5 %, 50 % and 95 % of its length), each on the left side of the path (the
 * positions 1, 2, 4), on its right side (8, 16, 32) or centered on it (64, 128, 256). A mask of
 * these bits names the places a label may take.
 */
public class RenderState implements LabelFactory
{
    /** All nine places. */
    public static final int ALL = 511;

    private static final double[] RATIOS = {0.05, 0.5, 0.95};

    /**
     * The tag of a label of this model: the place it takes.
     */
    public static final class Spec
    {
        private final int position;

        public Spec(int position)
        {
            this.position = position;
        }

        public int getPosition()
        {
            return position;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Spec && ((Spec) o).position == position;
        }

        @Override
        public int hashCode()
        {
            return position;
        }
    }

    private final int mask;
    private double distance = 2.0;
    private double rotation;
    private boolean reverse;

    public RenderState()
    {
        this(ALL);
    }

    /**
     * A mask without any of the nine bits throws.
     */
    public RenderState(int mask)
    {
        if ((mask & ALL) == 0)
        {
            throw new IllegalArgumentException("No label position in mask " + mask);
        }
        this.mask = mask & ALL;
    }

    public int getMask()
    {
        return mask;
    }

    /** The gap between a label beside the path and the path. */
    public double getDistance()
    {
        return distance;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    /** Adds to the angle (radians, 0 at first) by which the boxes are turned. */
    public void addRotation(double radians)
    {
        rotation += radians;
    }

    /** Whether the places are measured from the target end of the path (walking it backwards). */
    public void setReverse(boolean reverse)
    {
        this.reverse = reverse;
    }

    /** The lowest place of the mask. */
    @Override
    @Nonnull
    public Object newLabelTag()
    {
        return new Spec(Integer.lowestOneBit(mask));
    }

    @Override
    @Nonnull
    public Shape2 createBounds(@Nonnull NodeSize size, @Nonnull PointList segment, @Nonnull NodeBounds start, @Nonnull NodeBounds end, @Nonnull Object tag)
    {
        return createBounds(size, GraphUtils.computePath(segment, start, end, 0), tag);
    }

    /** The box of the tag's place on the given edge path. */
    private Shape2 createBounds(NodeSize size, PointPath path, Object tag)
    {
        int position = ((Spec) tag).getPosition();
        int index = Integer.numberOfTrailingZeros(position);
        Point[] pointAndDirection = pointAt(path, RATIOS[index % 3], reverse);
        Point p = pointAndDirection[0];
        Point d = pointAndDirection[1];
        int side = index / 3;
        double offset = 0;
        if (side < 2)
        {
            // beside the path: half the label's extent across the path plus the gap
            double across = Math.abs(d.getX()) >= Math.abs(d.getY()) ? size.getHeight() : size.getWidth();
            offset = (side == 0 ? 1 : -1) * (across / 2 + distance);
        }
        // (d.y, -d.x) points to the left of the path
        double cx = p.getX() + offset * d.getY();
        double cy = p.getY() - offset * d.getX();
        Shape2 box = new Shape2(0, size.getHeight(), size.getWidth(), size.getHeight());
        if (rotation != 0)
        {
            GraphUtils.setRotation(box, rotation);
        }
        box.setCenter(cx, cy);
        return box;
    }

    @Override
    @Nonnull
    public Guard createPlacement(@Nonnull SpanProvider label, @Nonnull PointList segment, @Nonnull NodeBounds start, @Nonnull NodeBounds end)
    {
        Guard result = new Guard();
        NodeSize size = label.getBox().getSize();
        PointPath path = GraphUtils.computePath(segment, start, end, 0);
        for (int bit = 1; bit <= ALL; bit <<= 1)
        {
            if ((mask & bit) != 0)
            {
                Spec spec = new Spec(bit);
                result.add(new LabelSlot(createBounds(size, path, spec), spec, label, false));
            }
        }
        return result;
    }

    /**
     * The place of the mask whose box center lies nearest to the center of the given box.
     */
    @Override
    @Nonnull
    public Object createTag(@Nonnull Shape2 bounds, @Nonnull PointList segment, @Nonnull NodeBounds start, @Nonnull NodeBounds end)
    {
        Point center = bounds.getCenter();
        Spec best = null;
        double bestDistance = Double.MAX_VALUE;
        PointPath path = GraphUtils.computePath(segment, start, end, 0);
        for (int bit = 1; bit <= ALL; bit <<= 1)
        {
            if ((mask & bit) != 0)
            {
                Spec spec = new Spec(bit);
                double dist = Point.distance(center, createBounds(bounds.getSize(), path, spec).getCenter());
                if (dist < bestDistance)
                {
                    bestDistance = dist;
                    best = spec;
                }
            }
        }
        return best;
    }

    /**
     * The point at the given share of the path's length and the unit direction of the path there
     * ((1, 0) where the path has no length), the path walked backwards when reverse is set.
     */
    private static Point[] pointAt(PointPath path, double ratio, boolean reverse)
    {
        Point[] points = path.toArray();
        if (reverse)
        {
            java.util.Collections.reverse(java.util.Arrays.asList(points));
        }
        double total = 0;
        for (int i = 1; i < points.length; i++)
        {
            total += Point.distance(points[i - 1], points[i]);
        }
        double rest = total * ratio;
        for (int i = 1; i < points.length; i++)
        {
            double length = Point.distance(points[i - 1], points[i]);
            if (length > 0 && (rest <= length || i == points.length - 1))
            {
                double f = Math.min(1, rest / length);
                double dx = (points[i].getX() - points[i - 1].getX()) / length;
                double dy = (points[i].getY() - points[i - 1].getY()) / length;
                return new Point[] {
                    new Point(points[i - 1].getX() + dx * f * length, points[i - 1].getY() + dy * f * length),
                    new Point(dx, dy)};
            }
            rest -= length;
        }
        return new Point[] {points[0], new Point(1, 0)};
    }
}
