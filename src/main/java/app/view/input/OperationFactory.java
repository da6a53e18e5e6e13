/*
 * Builds the concrete PrioritizedOperation subclasses behind PrioritizedOperation's static factory
 * methods; each method passes its arguments straight to one constructor.
 */
package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.graph.labels.Appearance;
import app.geometry.Point;
import app.geometry.PointView;
import app.view.Brush;

final class OperationFactory
{
    /**
     * The constructor is private and every member is static, so this class is never instantiated.
     */
    private OperationFactory()
    {
        // Utility class
    }


    @Nonnull
    static final PrioritizedOperation createSimple(@Nonnull Point target,
        double priority, @Nullable Object payload, @Nonnull Brush renderer, @Nonnull SnapType side)
    {
        return new SelectionStrategy(target, priority, payload, renderer, side);
    }

    /**
     * The snap type passed on is the caller's choice; the shorter createLinked overload in
     * PrioritizedOperation supplies SNAPPED_XY.
     */
    @Nonnull
    static final PrioritizedOperation createLinked(double priority,
        @Nonnull Point target, @Nullable Object userData, @Nullable Candidate direction,
        @Nonnull Point guide, @Nullable Object guideObject, @Nonnull SnapType side)
    {
        return new EdgeLabelModelParameter(priority, target, userData, direction, guide, guideObject, side);
    }

    @Nonnull
    static final PrioritizedOperation createSpread(double priority,
        @Nonnull Point p, @Nullable Object data, @Nonnull Iterable<PointView> guide, double spacing,
        boolean horizontal)
    {
        // A single flag selects both the orientation and the size key, so the two always match.
        return new ConnectedPointsGuide(priority, p, data, guide, spacing, horizontal ? Orientation.HORIZONTAL : Orientation.VERTICAL, horizontal ? Candidate.equalWidthKey : Candidate.equalHeightKey);
    }

    /**
     * Takes the same arguments as createLinked plus an Appearance, but no snap type.
     */
    @Nonnull
    static final PrioritizedOperation createTyped(@Nonnull Appearance lineShape,
        double priority, @Nonnull Point target, @Nullable Object payload, @Nullable Candidate direction, @Nonnull Point guide, @Nullable Object guideObject)
    {
        return new PortedEdge(lineShape, priority, target, payload, direction, guide, guideObject);
    }

}
