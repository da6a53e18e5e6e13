package A.A.A.C.L.penalty;

import app.graph2.Rect;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An area that paths of the search must heed (a node, a label, a group), with the element it
 * stands for.
 */
public class PathNode {

    private final Rect bounds;
    private final Object payload;
    /**
     * The penalty stays 0 until setPenalty is called.
     */
    private double penalty;

    public PathNode(@Nonnull Rect bounds, @Nullable Object payload) {
        this.bounds = bounds;
        this.payload = payload;
    }

    @Nonnull
    public Rect getBounds() {
        return bounds;
    }

    /**
     * The element the area stands for.
     */
    @Nullable
    public Object getPayload() {
        return payload;
    }

    /**
     * The element the area stands for; the node, where the area is a node's.
     */
    @Nullable
    public Object getNode() {
        // Returns the same value as getPayload. ObstacleRegistry treats an area as a node's only
        // when this value is a Node2.
        return payload;
    }

    /**
     * The cost of entering the area: 0, unless {@link EdgeLabelPlacer} gave its fixed end point
     * one.
     */
    public double getPenalty() {
        return penalty;
    }

    /**
     * Package-private, so only classes of this package can give an area a cost.
     */
    void setPenalty(double penalty) {
        this.penalty = penalty;
    }
}
