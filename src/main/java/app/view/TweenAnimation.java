package app.view;

import java.time.Duration;

import javax.annotation.Nonnull;

import app.geometry.Point;
import app.geometry.SizeD;

/**
 * Provides a layer for viewport animation that allows for the scale
 * and location to tween between two different states
 */
final class TweenAnimation implements Layer {
    private static final double LN2 = Math.log(2);
    private final ViewportController2 owner;
    private double       startZoom, logStartZoom;
    private double       startLogRatio;
    private double       logEndZoom;
    private double       endLogRatio;
    private double       startBlend;
    private double       blendRange;
    private boolean      linearTween;
    private boolean      cancelled;
    private SizeD startPoint    = new SizeD();
    private Point        startState = new Point();
    private Point        lastState;
    private Double       lastZoom;
    private Point        endState;
    private Duration     duration;
    private double       endZoom;

    /**
     * Instantiates a new zoom animation through the end state, zoom and duration
     * @param control Viewport control to modify
     * @param endState End state for the animation
     * @param endZoom End zoom to raise the state to
     * @param duration Duration of the animation
     */
    public TweenAnimation (ViewportController2 control, @Nonnull Point endState, double endZoom, @Nonnull Duration duration) {
        // The constructor stores the given end state object itself rather than a copy, through
        // setEndState.
        this.endState = new Point();
        owner = control;
        setEndState(endState);
        setEndZoom(endZoom);
        setDuration(duration);
    }

    /**
     * Gets the end state of the animation translation.
     */
    @Nonnull
    public final Point getEndState () {
        return endState;
    }

    public final void setEndState (@Nonnull Point value) {
        this.endState = value;
    }

    @Nonnull
    @Override
    public final Duration getDuration () {
        return duration;
    }

    public final void setDuration (@Nonnull Duration value) {
        this.duration = value;
    }

    /**
     * Gets the end zoom scale to achieve during the animation
     */
    public final double getEndZoom () {
        return endZoom;
    }

    public final void setEndZoom (double value) {
        this.endZoom = value;
    }

    /**
     * Captures the current zoom and view point of the canvas
     * as the start state of the animation.
     */
    @Override
    public final void start () {
        Canvas control = owner.canvasControl;
        this.startZoom = control.getZoom();
        // Zooms are handled as base-2 logarithms; a start zoom of 4 gives a start ratio of 2.
        logStartZoom = Math.log(startZoom);
        startLogRatio = logStartZoom / LN2;
        updateRange(control.getViewport().getSize());
        startState = control.getViewPoint();
    }

    /**
     * Updates the intermediate values configured to handle interpolated tweening
     * at each step
     * @param plotBounds Visible size of the view
     */
    private void updateRange (@Nonnull SizeD plotBounds) {
        double targetZoom = getEndZoom();
        logEndZoom = Math.log(targetZoom);
        endLogRatio = logEndZoom / LN2;
        startPoint = plotBounds;
        startBlend = logZoomAt(0);
        double endBlend = logZoomAt(1);
        blendRange = endBlend - startBlend;
        // With start and end zoom equal within 1e-8, logZoomAt divides by zero, so seek
        // interpolates the focus linearly.
        linearTween = Math.abs(startZoom - targetZoom) < 0.00000001;
    }

    /**
     * Applies the exponential relation between the ratios and scales over time
     * @param relative Fraction of the animation
     * @return Exponential
     */
    private double logZoomAt (double relative) {
        double fracRange = startLogRatio - endLogRatio;
        double fracAt = (fracRange * relative) - startLogRatio;
        // The result is divided by the difference of the natural logarithms of the start and end
        // zoom.
        return Math.pow(2, fracAt) / (logStartZoom - logEndZoom);
    }

    /**
     * Moves the canvas to the state at the given position of the animation
     * @param t Position between going from start to end state as a fraction
     */
    @Override
    public final void seek (double t) {
        boolean flag = Canvas.isFlowInverted();
        if (!cancelled) {
            Canvas control = owner.canvasControl;            
            // If the view point or zoom differs from what the last frame applied, something else
            // has moved the view; the animation resets and cancels itself.
            if (lastState != null && Point.notEqualTo(lastState, control.getViewPoint()) || (lastZoom != null && lastZoom.doubleValue() != control.getZoom())) {
                reset();
                this.cancelled = true;
                return;
            }
            SizeD visibleRange = control.getViewport().getSize();
            // The blend range is recomputed whenever the viewport size changes during the
            // animation.
            if (SizeD.areNotEqual(startPoint, visibleRange)) {
                updateRange(visibleRange);
            }
            double t1 = 1 - t;
            // The zoom moves linearly in log2 space: from zoom 1 to 4, t = 0.5 gives 2^1 = 2,
            // before limitZoom clamps it.
            double lg = t1 * startLogRatio + t * endLogRatio;
            double nextScale = control.limitZoom(Math.pow(2, lg));
            Point nextFocus;
            if (!linearTween || flag) {
                double power;
                // Normalized so power is 0 at t = 0 and 1 at t = 1, since startBlend and
                // blendRange come from logZoomAt(0) and logZoomAt(1).
                power = (logZoomAt(t) - startBlend) / blendRange;
                nextFocus = Point.add(Point.scale(1 - power, startState),
                        Point.scale(power, getEndState()));
            } else {
                nextFocus = Point.add(Point.scale(t1, startState),
                        Point.scale(t, getEndState()));
            }
            // The animating flag is raised only around the two setters; finally clears it and
            // fires the view change even if a setter throws.
            try {
                control.animating = true;
                control.setZoom(nextScale);
                control.setViewPoint(nextFocus);
            } finally {
                control.animating = false;
                control.fireViewChanged(Canvas.VIEW_CHANGED);
                // Only the exact final frame, t == 1, clears the current key.
                if (t == 1) {
                    owner.currentAnimation = null;
                }
            }
            // The applied values are remembered so the next frame can detect outside changes to
            // the view.
            lastZoom = nextScale;
            lastState = nextFocus;

        }
    }


    /**
     * Cancels the animation and stops any pending frame updates
     * from occurring
     */
    public final void cancelAnimation () {
        this.cancelled = true;
        owner.currentAnimation = null;
    }

    /**
     * Clears the owner's current animation unless this animation
     * was cancelled.
     */
    @Override
    public final void reset () {
        // Once cancelled, reset leaves the owner's mode and current animation untouched.
        if (!cancelled) {
            owner.mode = ViewportController2.Mode.NONE;
            owner.currentAnimation = null;
        }
    }


}
