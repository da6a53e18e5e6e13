package app.binding;

import app.geometry.AnchorLocation;
import app.geometry.Interactive;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.view.input.Constraint;
import app.view.input.Handle;
import app.view.input.HitEvent;
import app.view.input.ToolContext;

import java.awt.Cursor;

import javax.annotation.Nonnull;

/**
 * A handle that moves a point of an item (a bend, a point of a link ...) by dragging it: the point
 * follows the pointer, goes back to where it was when the drag is canceled and stays where the
 * drag ends.
 */
public class SnapDragHandler<T> implements Handle {
    private final Cursor cursor;
    private final Interactive location;
    private final Constraint constraint;
    private final T item;

    public SnapDragHandler(@Nonnull Cursor cursor, @Nonnull Interactive location, @Nonnull Constraint constraint, T item) {
        this.cursor = cursor;
        this.location = location;
        this.constraint = constraint;
        this.item = item;
    }

    /**
     * The item whose point this handle moves.
     */
    public final T getItem() {
        return item;
    }

    /**
     * The point this handle moves.
     */
    @Nonnull
    public final Interactive getLocation() {
        return location;
    }

    @Nonnull
    @Override
    public final AnchorLocation getLayout() {
        // The handle sits on the very point it moves.
        return location;
    }

    @Nonnull
    @Override
    public final Cursor getCursor() {
        return cursor;
    }

    @Nonnull
    @Override
    public final Constraint getCursorItem() {
        // Goes through the overridable getCursorType so a subclass changes both with one override.
        return getCursorType();
    }

    /**
     * The kind of handle, as the constructor got it; subclasses may report another one.
     */
    @Nonnull
    public Constraint getCursorType() {
        return constraint;
    }

    /**
     * A click on the handle changes nothing.
     */
    @Override
    public void handleHit(@Nonnull HitEvent hit) {
    }

    @Override
    public void attach(@Nonnull ToolContext context) {
        // Each input callback below forwards to one hook: updateBounds to onDrag, attachBounds to
        // onDragCanceled, transformBounds to onDragFinished.
        initialize(context);
    }

    @Override
    public void updateBounds(@Nonnull ToolContext context, @Nonnull Point from, @Nonnull Point to) {
        onDrag(context, from, to);
    }

    @Override
    public void attachBounds(@Nonnull ToolContext context, @Nonnull Point from) {
        onDragCanceled(context, from);
    }

    @Override
    public void transformBounds(@Nonnull ToolContext context, @Nonnull Point from, @Nonnull Point to) {
        onDragFinished(context, from, to);
    }

    /**
     * Called when a drag starts; the point has not moved yet.
     */
    protected void initialize(@Nonnull ToolContext context) {
    }

    /**
     * Moves the point to where the pointer is now.
     */
    protected void onDrag(@Nonnull ToolContext context, @Nonnull Point from, @Nonnull Point to) {
        // The point jumps to the pointer position itself, with no offset from where it was
        // grabbed.
        PointUtils.setLocation(location, to);
    }

    /**
     * Puts the point back where it was when the drag started.
     */
    protected void onDragCanceled(@Nonnull ToolContext context, @Nonnull Point from) {
        // The point is not saved in initialize, so from is the only record of where the drag
        // began.
        PointUtils.setLocation(location, from);
    }

    /**
     * Leaves the point where the drag ends.
     */
    protected void onDragFinished(@Nonnull ToolContext context, @Nonnull Point from, @Nonnull Point to) {
        PointUtils.setLocation(location, to);
    }
}
