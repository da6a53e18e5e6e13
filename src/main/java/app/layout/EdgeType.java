package app.layout;

import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.Rect;
import app.graph2.Reader;

import javax.annotation.Nonnull;

/**
 * The halo of a node: free space that layouts keep around the node on each of its four sides.
 * Instances are immutable.
 */
public final class EdgeType
{
    /** The halo of each node, read by the layouts that respect halos. */
    @Nonnull
    public static final Key<EdgeType> KEY =
        new Key<>(EdgeType.class, EdgeType.class, "NodeHalo", "NodeHaloDpKey");

    /** The empty halo, taken for nodes without one. */
    @Nonnull
    public static final EdgeType NONE = new EdgeType(0, 0, 0, 0);

    /**
     * The sides are public but final, so a halo never changes after creation.
     */
    public final double top;
    public final double left;
    public final double bottom;
    public final double right;

    private EdgeType(double top, double left, double bottom, double right)
    {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    /**
     * A negative or undefined side throws.
     */
    @Nonnull
    public static EdgeType create(double top, double left, double bottom, double right)
    {
        // The negated conjunction rejects NaN too, since every comparison with NaN is false.
        if (!(top >= 0 && left >= 0 && bottom >= 0 && right >= 0))
        {
            throw new IllegalArgumentException("Negative halo value");
        }
        return new EdgeType(top, left, bottom, right);
    }

    /**
     * The halo of the node, or NONE when the graph gives it none.
     */
    @Nonnull
    public static EdgeType forNode(@Nonnull Graph graph, @Nonnull Node2 node)
    {
        Reader reader = graph.getReader(KEY);
        Object halo = reader != null ? reader.read(node) : null;
        // A value of another type under the key counts as no halo.
        return halo instanceof EdgeType ? (EdgeType) halo : NONE;
    }

    /**
     * Same as forNode.
     */
    @Nonnull
    public static EdgeType classify(@Nonnull Graph graph, @Nonnull Node2 node)
    {
        return forNode(graph, node);
    }

    /**
     * The bounds of the node together with its halo.
     */
    @Nonnull
    public static Rect boundsOf(@Nonnull Graph graph, @Nonnull Node2 node)
    {
        EdgeType halo = forNode(graph, node);
        NodeBounds b = graph.getNodeBounds(node);
        // Example: a node at (10, 20) of size 30 x 40 with halo top 5, left 2, bottom 1, right 3
        // gives (8, 15, 35, 46).
        return new Rect(b.getX() - halo.left, b.getY() - halo.top,
            b.getWidth() + halo.left + halo.right, b.getHeight() + halo.top + halo.bottom);
    }

    public double getTop()
    {
        return top;
    }

    public double getLeft()
    {
        return left;
    }

    public double getBottom()
    {
        return bottom;
    }

    public double getRight()
    {
        return right;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof EdgeType))
        {
            return false;
        }
        EdgeType h = (EdgeType) o;
        return h.top == top && h.left == left && h.bottom == bottom && h.right == right;
    }

    @Override
    public int hashCode()
    {
        // Combines the four sides in the order top, left, bottom, right with factor 31, matching
        // the fields that equals compares.
        return Double.hashCode(top) * 31 * 31 * 31 + Double.hashCode(left) * 31 * 31 + Double.hashCode(bottom) * 31 + Double.hashCode(right);
    }
}
