/*
 * Holds one candidate placement for a label: its possibly rotated shape, the tag that produced it
 * and the LabelState it will be written to. Position and size queries go through an axis-aligned
 * rect derived from the shape, exact for the four axis-aligned up vectors and the shape's bounding
 * box otherwise. Progress and offsets are range-checked values kept for other code, and apply
 * copies the tag and shape into the state and marks the label as applied.
 */
package app.layout;

import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Shape2;
import app.graph2.Boundable;
import app.graph2.NodeSize;

import javax.annotation.Nonnull;

/**
 * Represents a label with its bounds, tag and state.
 */
public class Label implements Boundable
{
    private Shape2 bounds;
    /**
     * Axis-aligned rect of the bounds, computed on first use.
     */
    private Rect location;
    private Object tag;
    private LabelState state;
    private boolean applied = false;

    private double startOffset = 1;
    private double endOffset = 1;
    private double progress = 0;
    private boolean reversed = false;

    /**
     * Create a new label with its own tag.
     */
    public Label(@Nonnull Point pos, @Nonnull NodeSize metrics, @Nonnull Object tag, @Nonnull LabelState state)
    {
        this(pos, metrics, tag, state, false);
    }

    /**
     * Create a new label with its own tag
     * @param pos Origin
     * @param metrics Size
     * @param tag Tag
     * @param state State
     * @param reversed Whether the label is reversed.
     */
    public Label(@Nonnull Point pos, @Nonnull NodeSize metrics, @Nonnull Object tag, @Nonnull LabelState state, boolean reversed)
    {
        // The anchor sits at pos.y + height; for example pos (10,20) with size 30x5 gives anchor
        // (10,25), which toRect maps back to a rect at (10,20) when the shape's up vector is
        // (0,-1).
        bounds = new Shape2(pos.x, pos.y + metrics.height, metrics.width, metrics.height);
        this.tag = tag;
        this.state = state;
        this.reversed = reversed;
    }

    /**
     * Create a new label with its own tag.
     */
    public Label(@Nonnull Shape2 bounds, @Nonnull Object tag, @Nonnull LabelState state)
    {
        this(bounds, tag, state, false);
    }

    public Label(@Nonnull Shape2 bounds, @Nonnull Object tag, @Nonnull LabelState state, boolean reversed)
    {
        this.bounds = bounds;
        this.tag = tag;
        this.state = state;
        this.reversed = reversed;
    }

    /**
     * The progress of this label, a value between 0 and 1.
     */
    public double getProgress()
    {
        return progress;
    }

    /**
     * Set the progress of this label; the value must lie in [0,1].
     */
    public void setProgress(double value)
    {
        if ((value < 0) || (value > 1))
        {
            throw new IllegalArgumentException("Value does not lie in interval [0,1]");
        }
        progress = value;
    }

    @Nonnull
    public Object getTag()
    {
        return tag;
    }

    @Nonnull
    public Point getOrigin()
    {
        // Recomputed on every call rather than read from the cached box.
        Rect rc = toRect(bounds);
        if (rc != null)
        {
            return rc.getMinPoint();
        }
        return bounds.getBoundingBox().getMinPoint();
    }

    @Nonnull
    public NodeSize getMetrics()
    {
        // The size of the axis-aligned box, so for an up vector of (1,0) or (-1,0) width and
        // height are swapped relative to the shape.
        return getBox();
    }

    public double getOriginX()
    {
        return getOrigin().getX();
    }

    public double getOriginY()
    {
        return getOrigin().getY();
    }

    public double getWidth()
    {
        return getMetrics().getWidth();
    }

    public double getHeight()
    {
        return getMetrics().getHeight();
    }

    @Override
    @Nonnull
    public Rect getBox()
    {
        // The cache is kept for the label's lifetime because bounds is only assigned in the
        // constructors.
        if (location == null)
        {
            Rect rc = toRect(bounds);
            if (rc != null)
                location = rc;
            else
                location = bounds.getBoundingBox();
        }
        return location;
    }

    @Nonnull
    public Shape2 getBounds()
    {
        return bounds;
    }

    /**
     * Converts a shape whose up vector is axis-aligned into a rect; null otherwise.
     */
    private static Rect toRect(Shape2 shape)
    {
        // Exact double comparison, so only exactly axis-aligned up vectors match. For up (-1,0)
        // with anchor (0,0), width 4 and height 2 the result is a 2x4 rect at (-2,-4); up (1,0) or
        // (-1,0) swaps width and height.
        if (shape.getUpX() == 0 && shape.getUpY() == -1)
            return new Rect(shape.getAnchorX(), shape.getAnchorY() - shape.getHeight(), shape.getWidth(), shape.getHeight());
        if (shape.getUpX() == 0 && shape.getUpY() == 1)
            return new Rect(shape.getAnchorX() - shape.getWidth(), shape.getAnchorY(), shape.getWidth(), shape.getHeight());
        if (shape.getUpX() == 1 && shape.getUpY() == 0)
            return new Rect(shape.getAnchorX(), shape.getAnchorY(), shape.getHeight(), shape.getWidth());
        if (shape.getUpX() == -1 && shape.getUpY() == 0)
            return new Rect(shape.getAnchorX() - shape.getHeight(), shape.getAnchorY() - shape.getWidth(), shape.getHeight(), shape.getWidth());
        // Callers fall back to the shape's bounding box on null.
        return null;
    }

    @Nonnull
    public LabelState getState()
    {
        return state;
    }

    public boolean isReversed()
    {
        return reversed;
    }

    public void apply()
    {
        // The applied flag is set last, so it stays false if either write throws; nothing in this
        // class resets it.
        state.setValue(tag);
        GraphUtils.setFrom(state.getBox(), bounds);
        applied = true;
    }

    public double getStartOffset()
    {
        return startOffset;
    }

    public void setStartOffset(double value)
    {
        if ((value < 0) || (value > 1))
        {
            throw new IllegalArgumentException();
        }
        startOffset = value;
    }

    public double getEndOffset()
    {
        return endOffset;
    }

    public void setEndOffset(double value)
    {
        if ((value < 0) || (value > 1))
        {
            throw new IllegalArgumentException();
        }
        endOffset = value;
    }

    public double getTotalOffset()
    {
        // Each offset lies in [0,1], so the sum lies in [0,2]; both default to 1, giving 2.
        return (startOffset + endOffset);
    }

    public boolean isApplied()
    {
        return applied;
    }

    @Override
    public String toString()
    {
        return "Label: " + state.toString() + " Location: " + getOrigin().toString();
    }
}
