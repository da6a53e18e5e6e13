/*
 * Base type for snap results that carry a priority and an optional payload and create a Brush to
 * draw themselves. Instances sort by priority through compareTo, and the static creators hand off
 * to OperationFactory. By default an operation cannot execute and execute does nothing. empty()
 * returns one shared instance, created on first use, whose brush is EmptyRenderer.INSTANCE.
 */
package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.graph.labels.Appearance;
import app.geometry.Point;
import app.geometry.PointView;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.RenderContext;

public abstract class PrioritizedOperation implements Comparable<PrioritizedOperation>
{
    /**
     * Created on the first call to empty() and reused after that.
     */
    private static PrioritizedOperation cachedEmpty;
    private double priority;
    private Object payload;

    public final double getPriority()
    {
        return this.priority;
    }

    protected final void setPriority(double value)
    {
        this.priority = value;
    }

    @Nullable
    public final Object getPayload()
    {
        return this.payload;
    }

    protected final void setPayload(@Nullable Object value)
    {
        this.payload = value;
    }

    @Nonnull
    public static final PrioritizedOperation empty()
    {
        // The first call creates the instance, and every later call returns that same object.
        return cachedEmpty != null ? cachedEmpty : (cachedEmpty = new EmptyOperation());
    }

    @Nonnull
    public abstract Brush create(RenderContext g);

    /**
     * Sorts in ascending priority, so an operation at 0.5 comes before one at 2.0. Double.compare
     * also places NaN after every other value and −0.0 before 0.0.
     */
    @Override
    public final int compareTo(PrioritizedOperation param)
    {
        return Double.compare(this.getPriority(), param.getPriority());
    }

    public void execute(@Nonnull Point initialPoint, @Nonnull SnapLocation intersection)
    {
    }

    /**
     * Returns false unless a subclass overrides it, so a plain operation is never run.
     */
    public boolean canExecute(@Nonnull Point initialPoint, @Nonnull SnapLocation intersection)
    {
        return false;
    }

    public static PrioritizedOperation createSimple(Point coordinate, double distance, Object data, Brush r, SnapType zone)
    {
        return OperationFactory.createSimple(coordinate, distance, data, r, zone);
    }

    public static final PrioritizedOperation createLinked(double priority,
                                                          Point target, Object userData, Candidate direction,
                                                          Point guide, Object guideObject)
    {
        // Uses SnapType.SNAPPED_XY when the caller gives no zone.
        return createLinkedWithZone(priority, target, userData, direction, guide, guideObject, SnapType.SNAPPED_XY);
    }

    /**
     * Lets the caller choose the snap type that createLinked fixes to SNAPPED_XY.
     */
    public static PrioritizedOperation createLinkedWithZone(double priority, Point target, Object userData,
                                                            Candidate direction, Point guide, Object guideObject, SnapType zone)
    {
        return OperationFactory.createLinked(priority, target, userData, direction, guide, guideObject, zone);
    }

    public static PrioritizedOperation createSpread(double priority, Point start,  Object data, Iterable<PointView> tap, double distance,
                                  boolean bIsHorizontal)
    {
        return OperationFactory.createSpread(priority, start, data, tap, distance, bIsHorizontal);
    }

    public static PrioritizedOperation createTyped( Appearance lineShape, double priority,Point target, Object payload, Candidate direction , Point guide,  Object guideObject)
    {
        return OperationFactory.createTyped(lineShape, priority, target, payload, direction, guide, guideObject);
    }


    private static final class EmptyOperation extends PrioritizedOperation
    {
        @Override
        public Brush create(RenderContext g)
        {
            return EmptyRenderer.INSTANCE;
        }
    }
}
