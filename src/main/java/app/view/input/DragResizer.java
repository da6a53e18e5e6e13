/*
 * Resizes a box by dragging one of its handles. The handle's position is an anchor point on the
 * box, and moving it through setX, setY, moveTo or the drag callbacks turns the pointer offset
 * into a shift that goes to translate. translate uses the handle's flag value to choose which
 * edges move. Helper methods compute x, y, width and height deltas and clamp them to the minimum
 * and maximum size and to the lower and upper limit rectangles, and translate then writes the
 * result back through Geometry.setBounds. The constructor picks the cursor and the drag constraint
 * from the same flags.
 */
package app.view.input;

import java.awt.Cursor;

import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.Box;
import app.geometry.Dimension2;
import app.geometry.Geometry;
import app.geometry.Interactive;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.util.Errors;
import app.util.MutableDouble;

import javax.annotation.Nonnull;

public class DragResizer implements Interactive, Handle {

    private Cursor cursor;
    /**
     * A single flag value that selects the branch in translate; a value outside the listed cases
     * leaves the box unchanged.
     */
    private Alignment handleFlags;
    private AnchorLocation geometry;
    private Box bounds;
    /**
     * Caps a shrinking width or height; a negative component turns that cap off, and in legacy
     * mode the cap is not applied.
     */
    @Nonnull
    private Dimension2 minSize;
    /**
     * Caps a growing width or height; a component of Double.MAX_VALUE or more turns that cap off.
     */
    @Nonnull
    private Dimension2 maxSize;
    /**
     * A rectangle the box may not shrink away from: a shrinking left or top edge stops at its x or
     * y, and a shrinking right or bottom edge stops at its right or bottom side. It is only
     * checked when its width or height is non-negative.
     */
    @Nonnull
    private PointView lowerLimit;
    /**
     * A rectangle the box may not grow beyond: a growing left or top edge stops at its x or y, and
     * a growing right or bottom edge stops at its right or bottom side. It is only checked when
     * its width or height is below positive infinity.
     */
    @Nonnull
    private PointView upperLimit;
    /**
     * The drag constraint built from the handle flags by DirectionFilter; getCursorItem returns
     * it.
     */
    private Constraint listener;

    @Nonnull
    protected final Alignment getHandleFlags() {
        return this.handleFlags;
    }

    private final void setHandleFlags(@Nonnull Alignment handleFlags) {
        this.handleFlags = handleFlags;
    }

    @Nonnull
    protected final Box getBounds() {
        return this.bounds;
    }

    private final void setBounds(@Nonnull Box bounds) {
        this.bounds = bounds;
    }

    @Nonnull
    public final Dimension2 getMinSize() {
        return this.minSize;
    }

    public final void setMinSize(@Nonnull Dimension2 minSize) {
        this.minSize = minSize;
    }

    @Nonnull
    public final PointView getLowerLimit() {
        return this.lowerLimit;
    }

    public final void setLowerLimit(@Nonnull PointView lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    @Nonnull
    public final PointView getUpperLimit() {
        return this.upperLimit;
    }

    /**
     * Unlike the other setters, this one rejects null with the exception from Errors.nullArgument.
     */
    public final void setUpperLimit(@Nonnull PointView upperLimit) {
        if (upperLimit == null) {
            throw Errors.nullArgument();
        } else {
            this.upperLimit = upperLimit;
        }
    }

    @Nonnull
    public final Dimension2 getMaxSize() {
        return this.maxSize;
    }

    public final void setMaxSize(@Nonnull Dimension2 maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Starts from the ZERO minimum size, INFINITE maximum size, EMPTY lower limit and INFINITE
     * upper limit; the public setters replace these after construction.
     */
    public DragResizer(@Nonnull Alignment handleFlags, @Nonnull Box bounds) {
        // Strict mode is read once here, so changing it later does not change the cursor of a
        // handle that already exists.
        boolean strict = FeatureFlags.isStrict();
        this.handleFlags = Alignment.NONE;
        this.minSize = SizeD.ZERO;
        this.maxSize = SizeD.INFINITE;
        this.lowerLimit = Bounds.EMPTY;
        this.upperLimit = Bounds.INFINITE;
        this.setHandleFlags(handleFlags);
        // The handle position is derived once from the box and the flags; getX/getY read it
        // afterwards, so it follows later changes to the box only if Geometry.anchorPoint tracks
        // them.
        this.geometry = Geometry.anchorPoint(bounds, handleFlags);
        this.setBounds(bounds);
        this.listener = DirectionFilter.filterDirections(handleFlags, Constraint.ANY);
        // Each listed flag value maps to its own predefined AWT cursor; value 16 and any unlisted
        // value share cursor 13, the same one that strict mode forces.
        switch(handleFlags.getValue()) {
        case 1:
            this.cursor = Cursor.getPredefinedCursor(6);
            break;
        case 2:
            this.cursor = Cursor.getPredefinedCursor(8);
            break;
        case 4:
            this.cursor = Cursor.getPredefinedCursor(7);
            break;
        case 8:
            this.cursor = Cursor.getPredefinedCursor(10);
            break;
        case 16:
        default:
            this.cursor = Cursor.getPredefinedCursor(13);
            break;
        case 32:
            this.cursor = Cursor.getPredefinedCursor(11);
            break;
        case 64:
            this.cursor = Cursor.getPredefinedCursor(4);
            break;
        case 128:
            this.cursor = Cursor.getPredefinedCursor(9);
            break;
        case 256:
            this.cursor = Cursor.getPredefinedCursor(5);
        }
        // In strict mode every handle ends up with the move cursor.
        if (strict) {
            this.cursor = Cursor.getPredefinedCursor(13);
        }

    }

    /**
     * Returns the resizer itself, so its layout position is the anchor read by getX and getY, and
     * writes to it go through setX, setY and translate.
     */
    @Override
    public final AnchorLocation getLayout() {
        return this;
    }

    @Override
    @Nonnull
    public final Constraint getCursorItem() {
        return this.listener;
    }

    public final void setListener(@Nonnull Constraint dragListener) {
        this.listener = dragListener;
    }

    @Override
    public final Cursor getCursor() {
        return this.cursor;
    }

    public final void setCursor(Cursor newCursor) {
        this.cursor = newCursor;
    }

    @Override
    public void handleHit(HitEvent t) {
    }

    @Override
    public void attach(ToolContext c) {
    }

    @Override
    public final double getX() {
        return this.geometry.getX();
    }

    /**
     * Moves only horizontally, by the distance from the current anchor x; for example, anchor 40
     * and newX 55 give a shift of (15, 0) before clamping.
     */
    @Override
    public final void setX(double newX) {
        this.translate(new Point(newX - this.geometry.getX(), 0.0D));
    }

    @Override
    public final double getY() {
        return this.geometry.getY();
    }

    @Override
    public final void setY(double newY) {
        this.translate(new Point(0.0D, newY - this.geometry.getY()));
    }
    
    /**
     * Computes position and size deltas per handle and writes the box only when at least one is
     * non-zero. With the legacy flag off, each case stops after its own adjustments; with it on,
     * cases without a break fall through into the following cases, so one handle can apply several.
     */
    public void translate(@Nonnull Point shift) {
        boolean lgc = FeatureFlags.isLegacy();
        // Returns before any delta is computed when no box is set.
        if (this.getBounds() == null) {
            return;
        }

        // Each helper assigns its delta rather than adding to it, and leaves the delta untouched
        // when the shift on its axis is zero, so an axis that did not move stays at 0.
        MutableDouble x = new MutableDouble(0.0D);
        MutableDouble y = new MutableDouble(0.0D);
        MutableDouble width = new MutableDouble(0.0D);
        MutableDouble height = new MutableDouble(0.0D);
        switch(this.getHandleFlags().getValue()) {
        // Moves the left and top edges: x and y follow the pointer while width and height change
        // by the opposite amount.
        case 1:
            this.resizeHorizontally(shift.x, x, width);
            this.resizeVertically(shift.y, y, height);
            if (!lgc) {
                break;
            }
        // Moves the top edge only.
        case 2:
            this.resizeVertically(shift.y, y, height);
            if (!lgc) {
                break;
            }
        // Moves the top edge and the right edge; the right edge changes only the width.
        case 4:
            this.resizeVertically(shift.y, y, height);
            this.clampHorizontalMove(shift.x, width);
            if (!lgc) {
                break;
            }
        // In legacy mode this ends the method early, so any deltas collected here are never
        // written to the box.
        case 8:
            this.resizeHorizontally(shift.x, x, width);
            if (lgc) {
                return;
            }
            break;
        // This value never changes the box, in either mode.
        case 16:
            return;
        // Moves the right edge only; in legacy mode it falls through the 64, 128 and 256 cases,
        // and each of them overwrites the deltas set before it on the same axis.
        case 32:
            this.clampHorizontalMove(shift.x, width);
            if (!lgc) {
                break;
            }
        // Moves the left edge and the bottom edge.
        case 64:
            this.resizeHorizontally(shift.x, x, width);
            this.clampVerticalMove(shift.y, height);
            if (!lgc) {
                break;
            }
        // Moves the bottom edge only.
        case 128:
            this.clampVerticalMove(shift.y, height);
            if (!lgc) {
                break;
            }
        // Moves the right and bottom edges; this is the last case, so nothing falls past it.
        case 256:
            this.clampHorizontalMove(shift.x, width);
            this.clampVerticalMove(shift.y, height);
        }

        // Skips the write when all deltas are zero. Otherwise, for example, x 10 and width 100
        // with deltas x 70 and width -70 become x 80 and width 30, which keeps the right side at
        // 110.
        if (width.value != 0.0D || height.value != 0.0D || x.value != 0.0D || y.value != 0.0D) {
            Geometry.setBounds(this.getBounds(), this.getBounds().getX() + x.value,
                    this.getBounds().getY() + y.value, this.getBounds().getWidth() + width.value,
                    this.getBounds().getHeight() + height.value);
        }
    }

    /**
     * Moves the bottom edge by setting only the height delta. A negative dy shrinks the box,
     * capped by the minSize height and the lower limit's bottom side; a positive dy grows it,
     * capped by the maxSize height and the upper limit's bottom side.
     */
    private void clampVerticalMove(double dy, MutableDouble currentChange) {
        boolean lgc = FeatureFlags.isLegacy();
        double limit;
        if (dy < 0.0D) {
            limit = this.minSize.getHeight();
            if (limit >= 0.0D && this.getBounds().getHeight() + dy < limit) {
                currentChange.value = limit - this.getBounds().getHeight();
                // Legacy mode discards the minimum-size cap and keeps the raw shift, but the
                // lower-limit check below still runs.
                if (lgc) {
                    currentChange.value = dy;
                }
            } else {
                currentChange.value = dy;
            }

            // Keeps the bottom edge from rising above the lower limit's bottom: with box y 0,
            // height 100 and a lower limit at y 0 with height 80, a change of -40 is cut to -20.
            if (this.lowerLimit.getHeight() >= 0.0D && this.getBounds().getY() + this.getBounds().getHeight()
                    + currentChange.value < this.lowerLimit.getY() + this.lowerLimit.getHeight()) {
                currentChange.value =
                        this.lowerLimit.getY() + this.lowerLimit.getHeight() - (this.getBounds().getY()
                                                                                + this.getBounds().getHeight());
            }
            if (lgc) {
                return;
            }
        }

        if (dy > 0.0D) {
            limit = this.maxSize.getHeight();
            if (limit < Double.MAX_VALUE && this.getBounds().getHeight() + dy > limit) {
                currentChange.value = limit - this.getBounds().getHeight();
                if (lgc) {
                    currentChange.value = dy;
                }
            } else {
                currentChange.value = dy;
            }

            if (this.upperLimit.getHeight() < Double.POSITIVE_INFINITY && this.getBounds().getY()
                    + this.getBounds().getHeight() + currentChange.value > this.upperLimit.getY()
                                                                           + this.upperLimit.getHeight()) {
                currentChange.value =
                        this.upperLimit.getY() + this.upperLimit.getHeight() - (this.getBounds().getY()
                                                                                + this.getBounds().getHeight());
            }
        }

    }

    /**
     * Does the same for the right edge, setting only the width delta: minSize and lowerLimit cap a
     * shrink, while maxSize and upperLimit cap a growth.
     */
    private void clampHorizontalMove(double dx, MutableDouble currentChange) {
        boolean lgc = FeatureFlags.isLegacy();
        double limit;
        if (dx < 0.0D) {
            limit = this.minSize.getWidth();
            if (limit >= 0.0D && this.getBounds().getWidth() + dx < limit) {
                currentChange.value = limit - this.getBounds().getWidth();
                if (lgc) {
                    currentChange.value = dx;
                }
            } else {
                currentChange.value = dx;
            }

            if (this.lowerLimit.getWidth() >= 0.0D && this.getBounds().getX() + this.getBounds().getWidth()
                    + currentChange.value < this.lowerLimit.getX() + this.lowerLimit.getWidth()) {
                currentChange.value =
                        this.lowerLimit.getX() + this.lowerLimit.getWidth() - (this.getBounds().getX()
                                                                               + this.getBounds().getWidth());
            }
            if (lgc) {
                return;
            }
        }

        if (dx > 0.0D) {
            limit = this.maxSize.getWidth();
            // Example: width 100, maxSize width 150 and dx 70 give a change of 50, so the width
            // stops at 150.
            if (limit < Double.MAX_VALUE && this.getBounds().getWidth() + dx > limit) {
                currentChange.value = limit - this.getBounds().getWidth();
                if (lgc) {
                    currentChange.value = dx;
                }
            } else {
                currentChange.value = dx;
            }

            if (this.upperLimit.getWidth() < Double.POSITIVE_INFINITY && this.getBounds().getX()
                    + this.getBounds().getWidth() + currentChange.value > this.upperLimit.getX()
                                                                          + this.upperLimit.getWidth()) {
                currentChange.value =
                        this.upperLimit.getX() + this.upperLimit.getWidth() - (this.getBounds().getX()
                                                                               + this.getBounds().getWidth());
            }
        }

    }

    /**
     * Moves the left edge while the right edge stays put: x takes the shift and width takes its
     * negative. A positive dx shrinks the box, capped by the minSize width and the lower limit's
     * x; a negative dx grows it, capped by the maxSize width and the upper limit's x.
     */
    private void resizeHorizontally(double dx, MutableDouble x, MutableDouble width) {
        boolean lgc = FeatureFlags.isLegacy();
        double limit;
        if (dx > 0.0D) {
            limit = this.minSize.getWidth();
            // Example: x 10, width 100, minSize width 30 and dx 80. A width of 20 would be below
            // 30, so width changes by -70 and x by 70, giving x 80 and width 30.
            if (limit >= 0.0D && this.getBounds().getWidth() - dx < limit) {
                width.value = limit - this.getBounds().getWidth();
                x.value = -width.value;
                if (lgc) {
                    width.value = -dx;
                    x.value = dx;
                }
            } else {
                width.value = -dx;
                x.value = dx;
            }

            // Stops the left edge at the lower limit's x; width mirrors the corrected x so the
            // right edge still stays fixed.
            if (this.lowerLimit.getWidth() >= 0.0D && this.getBounds().getX() + x.value > this.lowerLimit.getX()) {
                x.value = this.lowerLimit.getX() - this.getBounds().getX();
                width.value = -x.value;
            }
            if (lgc) {
                return;
            }
        }

        if (dx < 0.0D) {
            limit = this.maxSize.getWidth();
            if (limit < Double.MAX_VALUE && this.getBounds().getWidth() - dx > limit) {
                width.value = limit - this.getBounds().getWidth();
                x.value = -width.value;
                if (lgc) {
                    x.value = dx;
                    width.value = -dx;
                }
            } else {
                x.value = dx;
                width.value = -dx;
            }

            // Stops the growing left edge at the upper limit's x: with box x 10, upper limit x 0
            // and dx -30, x changes by -10 and width by 10.
            if (this.upperLimit.getWidth() < Double.POSITIVE_INFINITY && this.getBounds().getX() + x.value < this.upperLimit
                    .getX()) {
                x.value = this.upperLimit.getX() - this.getBounds().getX();
                width.value = -x.value;
            }
        }

    }

    /**
     * Works like resizeHorizontally for the top edge: y takes the shift and height its negative.
     * The minSize height and the lower limit's y cap a downward move, and the maxSize height and
     * the upper limit's y cap an upward one.
     */
    private void resizeVertically(double dy, MutableDouble y, MutableDouble height) {
        boolean lgc = FeatureFlags.isLegacy();
        double limit;
        if (dy > 0.0D) {
            limit = this.minSize.getHeight();
            if (limit >= 0.0D && this.getBounds().getHeight() - dy < limit) {
                height.value = limit - this.getBounds().getHeight();
                y.value = -height.value;
                if (lgc) {
                    height.value = -dy;
                    y.value = dy;
                }
            } else {
                height.value = -dy;
                y.value = dy;
            }

            if (this.lowerLimit.getHeight() >= 0.0D && this.getBounds().getY() + y.value > this.lowerLimit.getY()) {
                y.value = this.lowerLimit.getY() - this.getBounds().getY();
                height.value = -y.value;
            }
            if (lgc) {
                return;
            }
        }

        if (dy < 0.0D) {
            limit = this.maxSize.getHeight();
            if (limit < Double.MAX_VALUE && this.getBounds().getHeight() - dy > limit) {
                height.value = limit - this.getBounds().getHeight();
                y.value = -height.value;
                if (lgc) {
                    y.value = dy;
                    height.value = -dy;
                }
            } else {
                y.value = dy;
                height.value = -dy;
            }

            if (this.upperLimit.getHeight() < Double.POSITIVE_INFINITY && this.getBounds().getY() + y.value < this.upperLimit
                    .getY()) {
                y.value = this.upperLimit.getY() - this.getBounds().getY();
                height.value = -y.value;
            }
        }

    }

    /**
     * Turns an absolute target for the anchor into a shift from the current anchor; the anchor can
     * land short of the target when clamping cuts the shift.
     */
    public void moveTo(double newX, double newY) {
        this.translate(new Point(newX - this.getX(), newY - this.getY()));
    }

    /**
     * Follows the current pointer and ignores startPos, so each update is absolute rather than
     * relative to where the drag started.
     */
    @Override
    public void updateBounds(ToolContext dc, @Nonnull Point startPos, @Nonnull Point curPos) {
        this.moveTo(curPos.x, curPos.y);
    }

    @Override
    public void attachBounds(ToolContext dc, @Nonnull Point pos) {
        this.moveTo(pos.x, pos.y);
    }

    /**
     * Does nothing at the end of the drag; updateBounds has already written the box.
     */
    @Override
    public void transformBounds(ToolContext dc, @Nonnull Point startPos, @Nonnull Point endPos) {
    }

}
