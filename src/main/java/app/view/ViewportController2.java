/*
 * Moves and zooms a Canvas view, either at once or through a TweenAnimation run by an Animator.
 * scrollBy, zoomTo and moveTo compute a target top-left offset and zoom and pass them through the
 * canvas constrainer unless the canvas enforces its bounds. Each then starts an animation when the
 * computed duration is non-zero, or applies the view directly. mode records which kind of
 * animation is running, so consecutive scrolls or zooms build on the stored offset and zoom
 * instead of rereading the canvas. stopAnimation, called before any new animation starts, cancels
 * the old one, resets mode to NONE and notifies listeners.
 */
package app.view;

import java.time.Duration;
import java.util.concurrent.CompletionStage;

import javax.annotation.Nonnull;

import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.SizeD;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.Durations;
import app.util.EventArgs;
import app.util.Marker;

@Deprecated
@Marker
public class ViewportController2 {
    /**
     * Numeric values 0 to 3 follow declaration order.
     */
    enum Mode {
        NONE(0),
        SCROLL(1),
        ZOOM(2),
        UNKNOWN(3);
        private final int value;

        Mode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Throws IllegalArgumentException for a value that no constant matches.
         */
        public static final Mode fromValue(int value) {
            boolean strict = Canvas.isStrict();
            for (Mode e : Mode.values()) {
                try {
                    if (value == e.value) {
                        return e;
                    }
                    if (!strict) {
                        break;
                    }
                } catch (IllegalArgumentException ex) {
                    throw passThrough(ex);
                }
            }
            throw new IllegalArgumentException("Enum has no value " + value);
        }

        private static IllegalArgumentException passThrough(IllegalArgumentException ex0) {
            return ex0;
        }
    }

    final Canvas canvasControl;
    /**
     * Set by startAnimation and cleared by stopAnimation.
     */
    TweenAnimation currentAnimation;
    /**
     * NONE outside an animation; scrollBy and zoomTo reread the canvas offset or zoom whenever
     * mode differs from their own kind.
     */
    Mode mode = Mode.NONE;
    private double progress;

    final double getProgress() {
        return progress;
    }

    final void setProgress(double value) {
        progress = value;
    }

    public ViewportController2(@Nonnull Canvas canvas) {
        canvasControl = canvas;
        Animator GestureHandler_ = new Animator(canvas);
        GestureHandler_.setInteractive(true);
        gestureHandler = GestureHandler_;
        // Progress starts at 0.5, so startAnimation passes 1 - 0.5 = 0.5 as the pivot to
        // Layer.withPivot.
        setProgress(0.5);
    }

    /**
     * Runs every animation that startAnimation begins.
     */
    private final Animator gestureHandler;

    @Nonnull
    public final Point getOffset() {
        return offset;
    }

    public final void setOffset(@Nonnull Point value) {
        offset = value;
    }

    /**
     * Target top-left in world coordinates, which scrollBy keeps adding to while mode stays
     * SCROLL.
     */
    private Point offset = new Point();

    public final double getZoom() {
        return zoom;
    }

    public final void setZoom(double value) {
        zoom = value;
    }

    /**
     * Target zoom, read from the canvas first whenever mode is not ZOOM and then multiplied by
     * each zoomTo factor.
     */
    private double zoom;

    /**
     * Scrolls by a world-space delta, optionally keeps the view inside the view bounds for SCROLL_BAR
     * alignment, then animates or applies the offset directly.
     */
    public final void scrollBy(double deltaX, double deltaY, boolean animate, @Nonnull Alignment2 alignment) {
        final boolean strict = Canvas.isRestricted();
        // Outside a running scroll the stored offset is resynced with the canvas; during one the
        // stored value is kept, so consecutive scrolls add up.
        if (mode != Mode.SCROLL) {
            setOffset(canvasControl.getViewPoint());
        }
        // Subtracting the world image of the view origin cancels the translation of the view,
        // leaving only the scaled delta.
        Point p = canvasControl.toWorldCoordinates(new Point(deltaX, deltaY));
        Point p1 = canvasControl.toWorldCoordinates(Point.ORIGIN);

        Point delta = Point.subtract(p, p1);

        // The world-space delta is added to the stored offset, not to the canvas's current view
        // point.
        setOffset(Point.add(getOffset(), delta));

        if (Alignment2.SCROLL_BAR.equals(alignment)) {
            Bounds vbr = canvasControl.viewBounds;
            double z = canvasControl.getZoom();
            double w = canvasControl.getViewSize().width / z;
            double h = canvasControl.getViewSize().height / z;
            // The allowed area for the top-left corner is the view bounds shrunk by the view's
            // world size, so clamping keeps the whole view inside: bounds 1000 wide and a view 400
            // pixels wide at zoom 2 give w = 200 and 800 units of travel.
            vbr = new Bounds(vbr.minX, vbr.minY, vbr.width - w,
                    vbr.height - h);
            Point trueOffset = getOffset();
            // With enforced bounds the offset is clamped in view coordinates and converted back to
            // world coordinates afterwards.
            if (canvasControl.isBoundsEnforced())
                trueOffset = canvasControl.toViewCoordinates(trueOffset);

            Point offset2 = trueOffset.clampTo(vbr);
            if (Point.notEqualTo(offset2, trueOffset)) {
                if (canvasControl.isBoundsEnforced()) {
                    setOffset(canvasControl.toWorldCoordinates(offset2));
                    if (strict)
                        setOffset(offset2);
                } else {
                    setOffset(offset2);
                }
            }
        }
        // Without enforced bounds the constrainer corrects the viewport rectangle, and the offset
        // moves by the same amount its corner moved.
        if (!canvasControl.isBoundsEnforced()) {
            Bounds viewport = new Bounds(getOffset(), canvasControl.getViewport().getSize());
            Bounds correctedVisibility = canvasControl.getConstrainer().constrain(canvasControl, viewport, false);
            setOffset(Point.add(getOffset(),
                    Point.subtract(correctedVisibility.getPoint(), viewport.getPoint())));
        }

        stopAnimation();
        if (animate) {
            // The current view point plus the target offset, scaled by the current zoom, is the
            // origin from which computeDuration works out the animation length.
            Point origin = Point.multiply(Point.add(canvasControl.getViewPoint(), getOffset()), canvasControl.getZoom());
            Duration d = canvasControl.computeDuration(origin, canvasControl.getZoom(), alignment);
            // A zero duration falls through to setting the view point immediately.
            if (Durations.differs(d, Duration.ZERO)) {
                startAnimation(new TweenAnimation(this, getOffset(), canvasControl.getZoom(), d), Mode.SCROLL);
                return;
            }
        }
        canvasControl.setViewPoint(getOffset());
    }

    public final void zoomTo(@Nonnull Point location, double factor, boolean animate, @Nonnull Alignment2 alignment) {
        if (mode != Mode.ZOOM) {
            setZoom(canvasControl.getZoom());
        }
        // The product is clamped to the canvas zoom range: with limits 0.5 and 8, zoom 6 and
        // factor 2 give 12, clamped to 8.
        setZoom(Math.max(canvasControl.getMinimumZoom(), Math.min(canvasControl.getMaximumZoom(),
                getZoom() * factor)));

        Point p = canvasControl.computeOffset(location, Point.ORIGIN, getZoom());
        Point destOffset = Point.subtract(canvasControl.toWorldCoordinates(location), p);
        // The target rectangle keeps the world point under location fixed on screen: its top-left
        // is that world point minus location / zoom and its size is the view size / zoom, so
        // location (100, 50), zoom 2 and world point (300, 200) give corner (250, 175).
        Bounds destRect = new Bounds(Point.subtract(canvasControl.toWorldCoordinates(location), Point.divide(location, getZoom())),
                SizeD.scale(canvasControl.getViewSize(), 1.0 / getZoom()));

        if (!canvasControl.isBoundsEnforced()) {
            destRect = canvasControl.getConstrainer().constrain(canvasControl, destRect, false);
            destOffset = destRect.getPoint();
            // Once the constrainer has changed the rectangle, zoom becomes the smaller of the two
            // view-to-rectangle ratios so the whole corrected rectangle fits.
            double minZoom = Math.min(canvasControl.getViewSize().width / destRect.width,
                    canvasControl.getViewSize().height / destRect.height);
            setZoom(minZoom);
        }

        // A target whose size matches the current viewport within a pixel returns here, before any
        // running animation is stopped.
        if (isSameView(canvasControl.getViewport(), destRect))
            return;

        stopAnimation();
        if (animate) {
            Point origin = Point.multiply(Point.add(canvasControl.getViewPoint(), destOffset), canvasControl.getZoom());
            Duration d = canvasControl.computeDuration(origin, getZoom(),
                    alignment);
            if (Durations.differs(d, Duration.ZERO)) {
                startAnimation(new TweenAnimation(this, destOffset, getZoom(), d), Mode.ZOOM);
                return;
            }
        }
        // Without animation, the corner passed to applyView comes from computeOffset of the view
        // centre relative to destOffset at the new zoom.
        Point corner = canvasControl.computeOffset(new Point(canvasControl.getViewSize().width / 2.0, canvasControl.getViewSize().height / 2.0), destOffset,
                getZoom());
        canvasControl.applyView(corner, getZoom());
    }

    /**
     Returns whether both areas have the same size, or sizes that differ by
     no more than one pixel in each direction at the current zoom level.
     @param a Visible area.
     @param b Visible area.
     */
    private boolean isSameView(@Nonnull Bounds a, @Nonnull Bounds b) {
        SizeD s1 = a.getSize();
        SizeD s2 = b.getSize();
        if (SizeD.areEqual(s1, s2))
            return true;
        // Differences are measured in pixels at the current zoom: widths 100 and 100.4 at zoom 2
        // differ by 0.8 pixels and count as the same.
        if (Math.abs(s1.width - s2.width) * canvasControl.getZoom() > 1)
            return false;
        if (Math.abs(s1.height - s2.height) * canvasControl.getZoom() > 1)
            return false;
        return true;
    }

    /**
     * Unlike the other methods, this always starts an animation, even with zero duration, and
     * returns its completion stage; mode becomes UNKNOWN.
     */
    final CompletionStage animateTo(@Nonnull Point leftTop, double zoom, @Nonnull Alignment2 alignment) {
        stopAnimation();
        Point origin = Point.multiply(Point.add(canvasControl.getViewPoint(), leftTop), canvasControl.getZoom());
        Duration d = canvasControl.computeDuration(origin, zoom,
                alignment);
        return startAnimation(new TweenAnimation(this, leftTop, zoom, d), Mode.UNKNOWN);
    }

    final void moveTo(@Nonnull Point leftTop, double zoom, @Nonnull Alignment2 alignment,
                      boolean animate, boolean constrain) {
        final boolean strict = Canvas.isStrict();
        stopAnimation();
        // When constrain is set and the canvas does not enforce its bounds, both the corner and
        // the zoom are replaced from the corrected rectangle, the zoom by the smaller
        // view-to-rectangle ratio.
        if (!canvasControl.isBoundsEnforced() && constrain) {
            Bounds bounds = new Bounds(leftTop, SizeD.divide(canvasControl.getViewSize(), zoom));
            Bounds correctedBounds = canvasControl.getConstrainer().constrain(canvasControl, bounds, false);
            leftTop = correctedBounds.getPoint();
            zoom = Math.min(canvasControl.getViewSize().width / correctedBounds.width,
                    canvasControl.getViewSize().height / correctedBounds.height);
        }
        Point origin = Point.multiply(Point.add(canvasControl.getViewPoint(), leftTop), canvasControl.getZoom());
        Duration duration = canvasControl.computeDuration(origin, zoom,
                alignment);
        if (animate && Durations.differs(duration, Duration.ZERO)) {
            startAnimation(new TweenAnimation(this, leftTop, zoom, duration), Mode.UNKNOWN);
            if (strict)
                return;
        }
        Point p0 = canvasControl.computeOffset(Point.ORIGIN, null, zoom);
        Point c1 = new Point(canvasControl.getViewSize().width / 2.0, canvasControl.getViewSize().height / 2.0);
        // The corner is leftTop shifted by the difference between the offsets computeOffset gives
        // for the view centre and for the origin at the target zoom.
        Point corner = Point.subtract(
                Point.add(leftTop, canvasControl.computeOffset(c1, null, zoom)), p0);
        canvasControl.applyView(corner, zoom);
    }

    /**
     * Mode and the current animation are recorded before the Animator starts, and the animation is
     * wrapped with pivot 0 and 1 - progress.
     */
    private CompletionStage startAnimation(TweenAnimation rg, @Nonnull Mode mode_) {
        mode = mode_;
        currentAnimation = rg;
        return gestureHandler.animate(Layer.withPivot(rg, 0, 1 - getProgress()));
    }

    /**
     Registers a listener that is notified whenever the current animation is stopped.
     */
    @Deprecated
    @Marker
    public final void addListener(@Nonnull ChangeListener u) {
        listeners = ArrayUtil.add(listeners, ChangeListener.ListenerChain.of(u));
    }

    @Deprecated
    @Marker
    public final void removeListener(@Nonnull ChangeListener u) {
        listeners = ArrayUtil.remove(listeners, ChangeListener.ListenerChain.of(u));
    }

    /**
     * Null until a listener is added; stopAnimation checks for null before notifying.
     */
    private ChangeListener.ListenerChain listeners;

    /**
     * Listeners are notified on every call, even when no animation was running.
     */
    private void stopAnimation() {
        if (currentAnimation != null)
            currentAnimation.cancelAnimation();
        mode = Mode.NONE;
        currentAnimation = null;
        if (listeners != null)
            listeners.onChanged(this, EventArgs.EMPTY);
    }
}
