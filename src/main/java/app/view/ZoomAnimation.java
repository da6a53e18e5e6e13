/*
 * Animates a Canvas from its current zoom and view point to a target rectangle. start saves the
 * canvas's precision settings and wheel mode, applies its own precisions with the wheel disabled,
 * and records the start zoom and view point. It then fits the target into the view and computes
 * end values in updateViewport. seek(p) sets the zoom by interpolating its base-2 exponent
 * linearly and moves the view point between the start and end offsets, recomputing end values when
 * the view size changes. reset restores the saved settings; finish does so and then sets finished,
 * after which seek and reset do nothing.
 */
package app.view;

import java.time.Duration;

import javax.annotation.Nonnull;

import app.properties.DefaultValue;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.SizeD;
import app.util.Errors;

public class ZoomAnimation implements Layer {
    private final Canvas control;

    public ZoomAnimation(@Nonnull Canvas canvasControl, @Nonnull Bounds targetBounds, @Nonnull Duration duration) {
        if (canvasControl == null)
            throw Errors.invalidArgument("canvasControl cannot be null!", "canvas");

        setHorizontalPrecision(DEFAULT_HORIZONTAL_PRECISION);
        setVerticalPrecision(DEFAULT_VERTICAL_PRECISION);

        control = canvasControl;
        targetRect = targetBounds;
        this.duration = duration;
        // Positive infinity leaves the fitted zoom in start uncapped, since Math.min then picks
        // the fitted value.
        setTargetZoom(Double.POSITIVE_INFINITY);
    }

    @Nonnull
    public final Bounds getTargetRect() {
        return targetRect;
    }

    public final void setTargetRect(@Nonnull Bounds value) {
        targetRect = value;
    }

    /**
     * Read only by start, so changing it while an animation runs has no effect on that run.
     */
    private Bounds targetRect;

    /**
     If set, the target bounds are passed through the canvas constrainer
     unless the canvas enforces its bounds itself.
     */
    public final boolean isFitInside() {
        return fitInside;
    }

    public final void setFitInside(boolean value) {
        fitInside = value;
    }

    private boolean fitInside;

    @Override
    @Nonnull
    public final Duration getDuration() {
        return duration;
    }

    public final void setDuration(@Nonnull Duration value) {
        duration = value;
    }

    private Duration duration;

    /**
     Gets the upper limit for the zoom level at the end of animation.
     */
    public final double getTargetZoom() {
        return targetZoom;
    }

    /**
     Sets the upper limit for the zoom level at the end of animation.
     */
    public final void setTargetZoom(double value) {
        targetZoom = value;
    }

    private double targetZoom;

    @Override
    public void start() {
        // Saved before being overwritten so reset can put them back.
        savedHorizontalPrecision = control.getHorizontalPrecision();
        savedVerticalPrecision = control.getVerticalPrecision();
        final boolean strict = Canvas.isRestricted();

        savedMode = control.getWheelMode();
        control.setHorizontalPrecision(getHorizontalPrecision());
        control.setWheelMode(WheelMode.NONE);
        control.setVerticalPrecision(getVerticalPrecision());
        startZoom = control.getZoom();
        startOffset = control.getViewPoint();
        logStartZoom = Math.log(startZoom);
        startExponent = logStartZoom / LOG2;
        SizeD canvasSize = control.getViewSize();
        // Each extent is at least 0.1, so a zero-size target still yields a finite fit zoom.
        SizeD size = new SizeD(
                Math.max(targetRect.width, 0.1),
                Math.max(targetRect.height, 0.1));
        Bounds targetRectangle = Bounds.fromCenter(Geometry.center(targetRect), size);

        // With a view of 800 by 600, no insets and a 200 by 100 target, the fit zoom is min(800 /
        // 200, 600 / 100) = 4.
        double percent = computeMinScale(size, canvasSize, getBoundsPolicy());
        double targetZoom = Math.min(getTargetZoom(), percent);

        targetRectangle = Canvas.clampBounds(
                targetRectangle, canvasSize, getBoundsPolicy(), targetZoom);
        // The constrainer runs only when fitInside is set and the canvas does not enforce its
        // bounds itself.
        if (isFitInside() && !control.isBoundsEnforced()) {
            currentRect = control.getConstrainer().constrain(control, targetRectangle, true);
            if (strict)
                currentRect = targetRectangle;
        } else {
            currentRect = targetRectangle;
        }
        updateViewport(canvasSize);
        // The end offset is the top-left of the final rectangle, the point seek blends toward.
        endOffset = currentRect.getPoint();
    }

    /**
     Computes the zoom at which the given size fits into the view size
     reduced by the policy insets; 1 if any extent is not positive.
     */
    private double computeMinScale(SizeD size, SizeD viewSize, Insets policy) {
        if (viewSize.height > 0 && viewSize.width > 0 && size.width > 0 && size.height > 0) {
            Insets policy1 = policy;
            // Each available extent is at least one pixel, so insets larger than the view still
            // give a positive zoom.
            double w = Math.max(1, viewSize.width - policy1.getWidth());
            double h = Math.max(1, viewSize.height - policy1.getHeight());
            return Math.min(w / size.width, h / size.height);
        }
        return 1;
    }

    private void updateViewport(@Nonnull SizeD viewSize) {
        double endZoom;
        // A rectangle with zero width or height keeps the start zoom; otherwise the end zoom is
        // the smaller ratio so the whole rectangle fits.
        if (currentRect.width == 0 || currentRect.height == 0)
            endZoom = startZoom;
        else
            endZoom = Math.min(
                    viewSize.width / currentRect.width,
                    viewSize.height / currentRect.height);
        logEndZoom = Math.log(endZoom);
        // Exponents are base-2 logarithms of the zooms, the values seek interpolates.
        endExponent = logEndZoom / LOG2;
        lastSize = viewSize;
        // zoomBase and zoomSpan let seek rescale interpolateZoom(p) so that p = 0 gives 0 and p =
        // 1 gives 1 for the offset blend.
        zoomBase = interpolateZoom(0);
        zoomSpan = interpolateZoom(1) - zoomBase;
        // Start and end zooms closer than 1E-08 count as equal, and seek then blends the view
        // point linearly in p.
        reachedStartZoom = Math.abs(startZoom - endZoom) < 1E-08;
    }

    private WheelMode savedMode = WheelMode.NONE;

    @DefaultValue(type = DefaultValue.AttributeType.INT_TYPE, intValue = DEFAULT_HORIZONTAL_PRECISION)
    public final int getHorizontalPrecision() {
        return horizontalPrecision;
    }

    @DefaultValue(type = DefaultValue.AttributeType.INT_TYPE, intValue = DEFAULT_HORIZONTAL_PRECISION)
    public final void setHorizontalPrecision(int value) {
        horizontalPrecision = value;
    }

    @DefaultValue(type = DefaultValue.AttributeType.INT_TYPE, intValue = DEFAULT_VERTICAL_PRECISION)
    public final int getVerticalPrecision() {
        return verticalPrecision;
    }

    @DefaultValue(type = DefaultValue.AttributeType.INT_TYPE, intValue = DEFAULT_VERTICAL_PRECISION)
    public final void setVerticalPrecision(int value) {
        verticalPrecision = value;
    }

    private int horizontalPrecision = DEFAULT_HORIZONTAL_PRECISION;

    private int verticalPrecision = DEFAULT_VERTICAL_PRECISION;

    private static final int DEFAULT_VERTICAL_PRECISION = 21;
    private static final int DEFAULT_HORIZONTAL_PRECISION = 31;

    /**
     * Insets taken off the view when fitting the target rectangle.
     */
    @DefaultValue(stringValue = "0", classValue = Insets.class)
    @Nonnull
    public final Insets getBoundsPolicy() {
        return boundsPolicy;
    }

    @DefaultValue(stringValue = "0", classValue = Insets.class)
    public final void setBoundsPolicy(@Nonnull Insets value) {
        boundsPolicy = value;
    }

    private Insets boundsPolicy = new Insets();

    /**
     * View size last used by updateViewport; seek compares it with the current size to detect a
     * resize.
     */
    private SizeD lastSize = new SizeD();
    private boolean reachedStartZoom;
    /**
     * Set only by finish; once true, seek and reset do nothing.
     */
    private boolean finished;

    private double interpolateZoom(double t) {
        double logZoom = (startExponent - endExponent) * t - startExponent;
        return Math.pow(2, logZoom) / (logStartZoom - logEndZoom);
    }

    private static final double LOG2 = Math.log(2);
    private Bounds currentRect = new Bounds();
    private Point startOffset = new Point();
    private double startZoom;
    private double logStartZoom;
    private double startExponent;
    private double logEndZoom;
    private double endExponent;
    private Point endOffset = new Point();

    private double zoomBase;
    private double zoomSpan;

    @Override
    public void seek(double p) {
        final boolean strict = Canvas.isStrict();

        if (!finished) {
            SizeD size_ = control.getViewSize();
            if (SizeD.areNotEqual(lastSize, size_)) {
                updateViewport(size_);
            }
            // The zoom moves geometrically: from 1 to 4 the exponents are 0 and 2, so p = 0.5
            // gives 2^1 = 2, not 2.5.
            double z = Math.pow(2, (1 - p) * startExponent + p * endExponent);
            applyZoom(z);
            if (reachedStartZoom) {
                applyCenter(Point.add(Point.scale(1 - p, startOffset), Point.scale(p, endOffset)));
                if (strict)
                    return;
            }
            // The offset blend follows p2, the rescaled interpolateZoom value, rather than p
            // itself.
            double p2 = (interpolateZoom(p) - zoomBase) / zoomSpan;
            applyCenter(Point.add(Point.scale(1 - p2, startOffset), Point.scale(p2, endOffset)));
        }
    }

    /**
     * These hooks are protected so subclasses can change how offset, centre and zoom reach the
     * canvas; applyOffset and applyCenter both set the view point.
     */
    protected void applyOffset(@Nonnull Point value) {
        control.setViewPoint(value);
    }

    protected void applyCenter(@Nonnull Point value) {
        control.setViewPoint(value);
    }

    protected void applyZoom(double value) {
        control.setZoom(value);
    }

    /**
     * reset must run before finished is set, because it does nothing once finished.
     */
    public void finish() {
        reset();
        finished = true;
    }

    @Override
    public void reset() {
        if (!finished) {
            // Only settings that differ from the saved ones are written back, and the wheel mode
            // only when the saved mode was not NONE.
            if (getHorizontalPrecision() != savedHorizontalPrecision)
                control.setHorizontalPrecision(savedHorizontalPrecision);
            if (getVerticalPrecision() != savedVerticalPrecision)
                control.setVerticalPrecision(savedVerticalPrecision);
            if (!WheelMode.NONE.equals(savedMode))
                control.setWheelMode(savedMode);
        }
    }

    /**
     * Hold the defaults until start replaces them with the canvas values.
     */
    private int savedHorizontalPrecision = DEFAULT_HORIZONTAL_PRECISION;
    private int savedVerticalPrecision = DEFAULT_VERTICAL_PRECISION;
}
