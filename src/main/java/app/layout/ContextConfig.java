package app.layout;

import app.graph2.Rect;
import app.graph2.Shape2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The layout data of one label while a layout runs: its box and its preferred placement. The box
 * is in the coordinates that the stage which made it uses (LabelPlacementStage: relative to the
 * center of the label's owner).
 */
public class ContextConfig
{
    @Nonnull
    private Shape2 box;
    @Nullable
    private PathValue descriptor;

    public ContextConfig(@Nonnull Shape2 box, @Nullable PathValue descriptor)
    {
        this.box = box;
        this.descriptor = descriptor;
    }

    /**
     * An unplaced label of the given size, with its upper left corner at the origin.
     */
    public ContextConfig(double width, double height)
    {
        // The descriptor stays null, so the label has no preferred placement yet.
        this(new Shape2(0, height, width, height, 0, -1), null);
    }

    @Nonnull
    public Shape2 getBox()
    {
        // Returns the live box: a move through translate or setLocation shows in every holder of
        // it.
        return box;
    }

    @Nonnull
    public Shape2 getShape()
    {
        return box;
    }

    /** Same as {@link #getShape()}. */
    public Shape2 getLayout()
    {
        return box;
    }

    public void setShape(@Nonnull Shape2 box)
    {
        this.box = box;
    }

    @Nullable
    public PathValue getDescriptor()
    {
        return descriptor;
    }

    public void setDescriptor(@Nullable PathValue descriptor)
    {
        this.descriptor = descriptor;
    }

    /** The left side of the box's bounding rectangle. */
    public double getX()
    {
        // For a turned box this is the corner of its bounding rectangle, not of the box itself.
        return box.getBoundingBox().getMinX();
    }

    /** The top side of the box's bounding rectangle. */
    public double getY()
    {
        return box.getBoundingBox().getMinY();
    }

    public double getWidth()
    {
        return box.getWidth();
    }

    public double getHeight()
    {
        return box.getHeight();
    }

    /**
     * Moves the box so that the upper left corner of its bounding rectangle lies at (x, y).
     */
    public void setLocation(double x, double y)
    {
        Rect bounds = box.getBoundingBox();
        // Example: bounding rectangle at (10, 5), target (4, 5): the box moves by (-6, 0).
        box.translate(x - bounds.getMinX(), y - bounds.getMinY());
    }

    public void translate(double dx, double dy)
    {
        box.translate(dx, dy);
    }

    /** Same as {@link #getDescriptor()}. */
    @Nullable
    public PathValue getInfo()
    {
        return getDescriptor();
    }
}
