/*
 * A snap candidate for a segment from an anchor point to a center point on a component. The
 * constructor passes the segment's midpoint to the Candidate base with GuideStyle.BOTH and
 * edgeSegmentKey. It stores both endpoints, the unit direction from start to end, a spacing length
 * and an index. Priority starts at -1. Snap and last points are the only publicly settable state
 * and stay null until set.
 */
package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Component2;
import app.geometry.Point;

public class DragGesture extends Candidate {
    private Component2 source;
    private Point direction = new Point();
    private double length;
    private int index;
    private int priority;
    private Point startPoint = new Point();
    private Point endPoint = new Point();
    private Point snapPoint;
    private Point lastPoint;

    /**
     * Not read by the constructors, whose unitScale parameter hides this field.
     */
    static final double unitScale = 1d;

    @Nonnull
    public final Component2 getSource() {
        return source;
    }

    private void setSource(@Nonnull final Component2 value) {
        source = value;
    }

    @Nonnull
    public final Point getDirection() {
        return direction;
    }

    private void setDirection(@Nonnull final Point value) {
        direction = value;
    }

    public final double getLength() {
        return length;
    }

    private void setLength(final double value) {
        length = value;
    }

    public final int getIndex() {
        return index;
    }

    private void setIndex(final int value) {
        index = value;
    }

    final int getPriority() {
        return priority;
    }

    final void setPriority(final int value) {
        priority = value;
    }

    @Nonnull
    public final Point getStartPoint() {
        return startPoint;
    }

    private void setStartPoint(@Nonnull final Point value) {
        startPoint = value;
    }

    @Nonnull
    public final Point getEndPoint() {
        return endPoint;
    }

    private void setEndPoint(@Nonnull final Point value) {
        endPoint = value;
    }

    @Nullable
    public final Point getSnapPoint() {
        return snapPoint;
    }

    public final void setSnapPoint(@Nullable final Point value) {
        snapPoint = value;
    }

    @Nullable
    public final Point getLastPoint() {
        return lastPoint;
    }

    public final void setLastPoint(@Nullable final Point value) {
        lastPoint = value;
    }

    public DragGesture(@Nonnull final Component2 component, @Nonnull final Point outerAnchor, @Nonnull final Point entryPoint, final double spacing, final int index) {
        // Uses the outer anchor and entry point also as segment endpoints, with no owner and a
        // scale of 1.0.
        this(component, outerAnchor, entryPoint, outerAnchor, entryPoint, spacing, index, null, 1.0);
    }

    public DragGesture(@Nonnull final Component2 component, @Nonnull final Point outerAnchor, @Nonnull final Point entryPoint, @Nonnull final Point anchorPoint, @Nonnull final Point centerPoint, final double spacing, final int index, @Nullable final Object owner, final double unitScale) {
        // The base location is the midpoint: anchor (0,0) and center (10,4) give (5,2).
        super(GuideStyle.BOTH, Candidate.edgeSegmentKey, Point.divide(Point.add(anchorPoint, centerPoint), 2.0), outerAnchor, entryPoint, owner, unitScale);
        setSource(component);
        setStartPoint(anchorPoint);
        setEndPoint(centerPoint);

        final Point difference = Point.subtract(centerPoint, anchorPoint);
        // The vector is scaled to unit length, so a difference of (3,4) becomes (0.6,0.8); the
        // distance itself is not kept, and length holds the spacing instead.
        final Point normalized = difference.normalize();
        setDirection(normalized);

        setLength(spacing);
        setIndex(index);
        setPriority(-1);
    }
}
