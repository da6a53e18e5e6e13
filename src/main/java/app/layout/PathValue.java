package app.layout;

import javax.annotation.Nonnull;

/**
 * The preferred placement of an edge label: where along the edge and on which side of it the label
 * goes (LabelStyle flags), which way the side is read (FlowPolicy), how the angle is measured
 * (PositionMode), and how labels on the right side are rotated (RotationDirection, Span).
 */
public class PathValue
{
    /**
     * A fresh value allows every place: along holds every ALONG_EDGE bit and side every bit of X
     * outside ALONG_EDGE, so ignoresSide() starts true.
     */
    private int along = LabelStyle.ALONG_EDGE;
    /**
     * The two fields never share bits. along keeps only ALONG_EDGE bits and side only the rest,
     * and of, setStyle and setQuadrant mask their input to keep it so.
     */
    private int side = LabelStyle.X.getValue() & ~LabelStyle.ALONG_EDGE;
    private FlowPolicy flowPolicy = FlowPolicy.RELATIVE_TO_EDGE_FLOW;
    private PositionMode positionMode = PositionMode.RELATIVE_TO_EDGE_FLOW;
    private RotationDirection rotationDirection = RotationDirection.CLOCKWISE;
    private Span span = Span.none;
    private double angle;
    private double margin;

    /**
     * A placement that allows every place.
     */
    public PathValue()
    {
    }

    /**
     * Copies all eight fields one by one, so a field added to the class has to be copied here as
     * well.
     */
    public PathValue(@Nonnull PathValue other)
    {
        this.along = other.along;
        this.side = other.side;
        this.flowPolicy = other.flowPolicy;
        this.positionMode = other.positionMode;
        this.rotationDirection = other.rotationDirection;
        this.span = other.span;
        this.angle = other.angle;
        this.margin = other.margin;
    }

    /**
     * A placement with the places of the given flags; flags for only one of the two aspects leave
     * the other one open.
     */
    @Nonnull
    public static PathValue of(@Nonnull LabelStyle style)
    {
        PathValue result = new PathValue();
        // Each aspect is replaced only when the style carries bits for it, so a style with no bits
        // at all gives the same value as new PathValue().
        if ((style.getValue() & LabelStyle.ALONG_EDGE) != 0)
        {
            result.along = style.getValue() & LabelStyle.ALONG_EDGE;
        }
        if ((style.getValue() & ~LabelStyle.ALONG_EDGE) != 0)
        {
            result.side = style.getValue() & ~LabelStyle.ALONG_EDGE;
        }
        return result;
    }

    /** The side of the edge. */
    @Nonnull
    public LabelStyle getStyle()
    {
        return LabelStyle.fromCode(side);
    }

    public void setStyle(@Nonnull LabelStyle style)
    {
        // Unlike of, a style with no side bits clears side to zero, which allows no side. along is
        // left unchanged.
        this.side = style.getValue() & ~LabelStyle.ALONG_EDGE;
    }

    /** The place along the edge. */
    @Nonnull
    public LabelStyle getQuadrant()
    {
        return LabelStyle.fromCode(along);
    }

    public void setQuadrant(@Nonnull LabelStyle quadrant)
    {
        // A style with no ALONG_EDGE bits clears along to zero, after which isNear, isMiddle and
        // isFar are all false.
        this.along = quadrant.getValue() & LabelStyle.ALONG_EDGE;
    }

    public boolean isNear()
    {
        // Tests for an overlapping bit, so when more than one place is allowed, as by default,
        // several of these tests are true at once.
        return (along & LabelStyle.NEAR.getValue()) != 0;
    }

    public boolean isMiddle()
    {
        return (along & LabelStyle.MIDDLE.getValue()) != 0;
    }

    public boolean isFar()
    {
        return (along & LabelStyle.FAR.getValue()) != 0;
    }

    public boolean isCentered()
    {
        return (side & LabelStyle.ON_EDGE.getValue()) != 0;
    }

    public boolean isOnEdge()
    {
        return isCentered();
    }

    public boolean isLeading()
    {
        return (side & LabelStyle.LEFT_OF_EDGE.getValue()) != 0;
    }

    public boolean isLeftOfEdge()
    {
        return isLeading();
    }

    public boolean isTrailing()
    {
        return (side & LabelStyle.RIGHT_OF_EDGE.getValue()) != 0;
    }

    public boolean isRightOfEdge()
    {
        return isTrailing();
    }

    public boolean isAbove()
    {
        return (side & LabelStyle.ABOVE.getValue()) != 0;
    }

    public boolean isBelow()
    {
        return (side & LabelStyle.BELOW.getValue()) != 0;
    }

    /**
     * Whether every side is allowed, so the side need not be considered.
     */
    public boolean ignoresSide()
    {
        // True only for the exact default mask. Clearing any single side bit makes it false.
        return side == (LabelStyle.X.getValue() & ~LabelStyle.ALONG_EDGE);
    }

    @Nonnull
    public FlowPolicy getFlowPolicy()
    {
        return flowPolicy;
    }

    public void setFlowPolicy(@Nonnull FlowPolicy flowPolicy)
    {
        this.flowPolicy = flowPolicy;
    }

    public boolean isFlowRelative()
    {
        // Compares the codes, not the objects.
        return flowPolicy.getValue() == FlowPolicy.RELATIVE_TO_EDGE_FLOW.getValue();
    }

    public boolean isLeftInNorth()
    {
        return flowPolicy.getValue() == FlowPolicy.ABSOLUTE_WITH_LEFT_IN_NORTH.getValue();
    }

    public boolean isRightInNorth()
    {
        return flowPolicy.getValue() == FlowPolicy.ABSOLUTE_WITH_RIGHT_IN_NORTH.getValue();
    }

    @Nonnull
    public PositionMode getPositionMode()
    {
        return positionMode;
    }

    public void setPositionMode(@Nonnull PositionMode positionMode)
    {
        this.positionMode = positionMode;
    }

    public boolean isPositionRelative()
    {
        return positionMode.getValue() == PositionMode.RELATIVE_TO_EDGE_FLOW.getValue();
    }

    @Nonnull
    public RotationDirection getRotationDirection()
    {
        return rotationDirection;
    }

    public void setRotationDirection(@Nonnull RotationDirection rotationDirection)
    {
        this.rotationDirection = rotationDirection;
    }

    public boolean isClockwise()
    {
        return rotationDirection.getValue() == RotationDirection.CLOCKWISE.getValue();
    }

    @Nonnull
    public Span getSpan()
    {
        return span;
    }

    public void setSpan(@Nonnull Span span)
    {
        this.span = span;
    }

    public boolean hasNoSpan()
    {
        return span.getValue() == Span.none.getValue();
    }

    /** Labels on the right side turn the other way round. */
    public boolean isSideRotationMirrored()
    {
        // True for any rotation direction other than CLOCKWISE.
        return !isClockwise();
    }

    /** Labels on the right side are turned by an extra half turn. */
    public boolean isSideRotationFlipped()
    {
        // True for any span other than none.
        return !hasNoSpan();
    }

    public boolean hasSideRotation()
    {
        return isSideRotationMirrored() || isSideRotationFlipped();
    }

    /** The angle in radians. */
    public double getAngle()
    {
        return angle;
    }

    public void setAngle(double angle)
    {
        // Stored as given, with no normalization to a range.
        this.angle = angle;
    }

    /** The end the label is placed near ({@link LabelSide}): same as {@link #getQuadrant()}. */
    @Nonnull
    public LabelStyle getReference()
    {
        return getQuadrant();
    }

    /** Same as {@link #setQuadrant(LabelStyle)}. */
    public void setReference(@Nonnull LabelStyle reference)
    {
        setQuadrant(reference);
    }

    /** Same as {@link #getStyle()}. */
    @Nonnull
    public LabelStyle getSideOfEdge()
    {
        return getStyle();
    }

    /** Same as {@link #isMiddle()}. */
    public boolean isAtCenter()
    {
        return isMiddle();
    }

    /** Same as {@link #isNear()}. */
    public boolean isAtSource()
    {
        return isNear();
    }

    /** Same as {@link #isNear()}. */
    public boolean usesSourceReference()
    {
        return isNear();
    }

    /** Same as {@link #isFar()}. */
    public boolean usesTargetReference()
    {
        return isFar();
    }

    /** Same as {@link #getMargin()}. */
    public double getDistance()
    {
        return getMargin();
    }

    /** True for a label on its edge, which keeps no distance from it. */
    public boolean isDistanceIgnored()
    {
        // Follows the on-edge bit alone, so a value that allows both on-edge and side places still
        // reports true.
        return isOnEdge();
    }

    /** The distance that a label beside its edge keeps from the edge. */
    public double getMargin()
    {
        return margin;
    }

    public void setMargin(double margin)
    {
        // Stored as given, with no range check.
        this.margin = margin;
    }

    /** Whether the label goes near the source end ({@link #isNear()}). */
    public boolean isSourceSide()
    {
        return isNear();
    }

    /** Whether the label goes near the target end ({@link #isFar()}). */
    public boolean isTargetSide()
    {
        return isFar();
    }

    /** Whether the label goes on the edge itself ({@link #isCentered()}). */
    public boolean isInside()
    {
        return isCentered();
    }

    /** Whether the label goes left of the edge ({@link #isLeftOfEdge()}). */
    public boolean isLeftSide()
    {
        return isLeftOfEdge();
    }

    /** Whether the label's side follows the edge's direction: above or below it. */
    public boolean isAdjustable()
    {
        return isAbove() || isBelow();
    }
}
