/*
 * Moves or resizes a label's layout bounds to fit a preferred region held in lastBounds. place
 * runs computePlacement, which returns the layout unchanged when there is no preferred region or
 * both checked points of the layout lie inside it. Otherwise placeFallback builds a fallback: it
 * shifts the layout inside the region, or rescales it when it is too large. That fallback is the
 * result for virtual calls and under the STRICT policy. Under any other policy computeAdjusted
 * grows or shrinks the layout around the crossing point of the context's last layout and the new
 * layout. Snapping and the Canvas flow flags decide which dimensions adapt and whether placement
 * stops after the first edge clamp.
 */
package app.view;

import app.properties.DefaultValue;
import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.SizeD;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Computes label placements with respect to preferred bounds.
 */
public class LabelPlacer {
    
    /**
     * Relative tolerance for nearlyEqual: two values match when 1 - d1/d2 is within 1e-10 in
     * absolute value, so the test scales with the size of the values.
     */
    static final double EPSILON = 1e-10;
    
    private boolean snapping;
    /**
     * Preferred region returned by the default preparePlacement; while it is null,
     * computePlacement hands back every layout untouched.
     */
    private Bounds lastBounds;
    /**
     * The STRICT initializer is overwritten in the constructor, so a new placer adapts towards the
     * preferred bounds instead of always taking the fallback.
     */
    private SnapMode layerPolicy = SnapMode.STRICT;

    /**
     * These defaults match the DefaultValue annotations on the accessors: snapping on and
     * TOWARDS_LIMIT.
     */
    public LabelPlacer() {
        setSnapping(true);
        setLayerPolicy(SnapMode.TOWARDS_LIMIT);
    }
    

    @Nonnull
    public final Bounds place(@Nonnull PlacementContext context, @Nonnull Bounds layout) {
        // Passes virtual as false, so under a non-STRICT policy the result can come from
        // computeAdjusted.
        return computePlacement(context, layout, false);
    }

    @Nonnull
    public Bounds computePlacement(@Nonnull PlacementContext context, @Nonnull Bounds layout, boolean virtual) {
        // No adjustment without preferred bounds or if the layout already lies inside them
        Bounds preferredPlacement = preparePlacement(context, layout);
        // The early return needs both layout.getPoint() and layout.getNegated() to pass
        // containsPoint; if either fails, adjustment goes on.
        if(preferredPlacement == null || (preferredPlacement.containsPoint(layout.getPoint()) &&
                preferredPlacement.containsPoint(layout.getNegated()))) {
            return layout;
        }
        
        // Nothing to do if the fallback keeps the layout
        Bounds fallbackAtPreferredPlace = placeFallback(context, layout);
        if(Bounds.isSame(layout, fallbackAtPreferredPlace)) {
            return layout;
        }
        
        // Placement mode is strict or placement is virtual. Use fallback
        if(virtual || getLayerPolicy() == SnapMode.STRICT) {
            return fallbackAtPreferredPlace;
        }
        
        // Adapt size and position towards the preferred bounds
        return computeAdjusted(context, layout, fallbackAtPreferredPlace, preferredPlacement);
    }

    /**
     * Pulls at onto an edge of [min, max] only when y1 < min and y2 > max differ and at lies
     * strictly between min and max. Example: at 5, y1 -1, y2 8, min 0, max 10 gives 0. With y1 -1
     * and y2 12, both tests are true and 5 comes back.
     */
    private static double clampCrossing(double at, double y1, double y2, double min, double max) {
        // If the line is not crossing the range
        // or if the value lies outside of it then return unaltered given value
        if((y1 < min) == (y2 > max) || at <= min || at >= max) {
            return at;
        }
        
        return y1 < min ? min : max;
    }
    
    private static double clamp(double val, double min, double max) {
        // The lower limit is tested first, so if min exceeds max, any val below min returns min.
        // Example: clamp(12, 0, 10) is 10.
        return val < min ? min : (val > max ? max : val);
    }

    @Nonnull
    private Bounds computeAdjusted(PlacementContext context, @Nonnull Bounds bounds, @Nonnull Bounds fallbackBounds,
            @Nonnull Bounds preferredBounds) {
        // The previous layout serves as the reference for the scale ratios and for the anchor that
        // the new bounds grow or shrink around.
        final Bounds lastLayout = context.getLayout();
        // When true, snapping no longer forces both axes to adapt, and matching aspect ratios no
        // longer do either; the ratio comparison alone picks one axis.
        final boolean adaptThroughRotation = Canvas.isAlternateFlow();
        // The min values take the smaller minX/minY of the last layout and the preferred bounds,
        // and the max values take the larger getLength()/getAngle(). The result limits both
        // positions and scaled sizes.
        final double relevantMinX = Math.min(lastLayout.getMinX(), preferredBounds.getMinX());
        final double relevantMaxX = Math.max(lastLayout.getLength(), preferredBounds.getLength());
        final double relevantMinY = Math.min(lastLayout.getMinY(), preferredBounds.getMinY());
        final double relevantMaxY = Math.max(lastLayout.getAngle(), preferredBounds.getAngle());

        // Suppress adaptive resize for same sizes.
        if(nearlyEqual(lastLayout.width, bounds.width) && nearlyEqual(lastLayout.height, bounds.height)) {
            // Same size: only the position is clamped. Example: minX 95, width 10, range 0..100
            // gives x = clamp(95, 0, 90) = 90.
            final double x = clamp(bounds.minX, relevantMinX, relevantMaxX - bounds.width);
            final double y = clamp(bounds.minY, relevantMinY, relevantMaxY - bounds.height);
            return new Bounds(x, y, bounds.width, bounds.height);
        }
        
        // Compute the intersection point between the old and the new reference bounds
        final Point anchor = findIntersection(lastLayout, bounds);
        // No crossing on one of the axes means there is no anchor to scale around, so the plain
        // fallback is used.
        if(anchor == null) {
            return fallbackBounds;
        }
        
        // Compute new constants for the adaptive dimension
        final double newScaleArea = bounds.width / lastLayout.width * (bounds.height / lastLayout.height);
        final double newWidth = bounds.width;
        final double newHeight = bounds.height;
        if(newScaleArea < 1) {
            // Shrinking: keep the new size at its relative position to the anchor
            final Point diff = anchor.clampTo(preferredBounds);
            // Relative position of the clamped anchor in the last layout, reused so it keeps that
            // fraction in the new size. Example: minX 0, width 10, anchor x 4 gives ratio 0.4; new
            // width 5 then puts x at 4 - 2 = 2.
            final double ratioBoundsX = (diff.x - lastLayout.minX) / lastLayout.width;
            final double ratioBoundsY = (diff.y - lastLayout.minY) / lastLayout.height;
            
            return new Bounds(
                    diff.x - ratioBoundsX * newWidth,
                    diff.y - ratioBoundsY * newHeight,
                    newWidth,
                    newHeight);
        } else {
            // Choose the dimensions to adapt
            final boolean adjustVertically;
            final boolean adjustHorizontally;
            
            // Snapping without alternate flow always adapts both axes; otherwise the content and
            // preferred aspect ratios decide.
            if(isSnapping() && !adaptThroughRotation) {
                adjustHorizontally = true;
                adjustVertically = true;
            } else {
                final SizeD contentSize = context.getContentSize();
                final double refAspectRatio = preferredBounds.width / preferredBounds.height;
                final double labelAspectRatio = contentSize.width / contentSize.height;
                // Example: preferred 100x50 has ratio 2 and content 300x100 has ratio 3; content
                // is relatively wider, so adjustVertically is true and horizontal adjustment is
                // off.
                if(!adaptThroughRotation && nearlyEqual(refAspectRatio, labelAspectRatio)) {
                    // No preference when the aspect ratios match
                    adjustHorizontally = adjustVertically = true;
                } else {
                    // Adapt the side in which the content is relatively larger
                    adjustVertically = labelAspectRatio > refAspectRatio;
                    adjustHorizontally = !adjustVertically;
                }
            }
    
            // A size can never exceed the relevant span. Example: new width 40 with span 30 gives
            // maxWidth 30.
            final double maxWidth = Math.min(newWidth, relevantMaxX - relevantMinX);
            final double maxHeight = Math.min(newHeight, relevantMaxY - relevantMinY);
            // Each step is the fraction of the new side that fits, at most 1. Example: width 40 in
            // span 30 gives 0.75, and height 20 in span 50 gives 1.
            final double maxStep = Math.min(newWidth, maxWidth) / newWidth;
            final double maxStep2 = Math.min(newHeight, maxHeight) / newHeight;
            
            // Limit scaling to reference bounds if required
            final double adaptToClampedRef;
            // A single factor scales both sides, so the aspect ratio is kept. With both axes
            // adapting, the tighter step wins: 0.75 turns 40x20 into 30x15.
            if(adjustVertically && adjustHorizontally) {
                adaptToClampedRef = Math.min(maxStep, maxStep2);
            } else if(adjustVertically) {
                adaptToClampedRef = maxStep2;
            } else {
                adaptToClampedRef = maxStep;
            }
            
            final double scaledWidth = newWidth * adaptToClampedRef;
            final double scaledHeight = newHeight * adaptToClampedRef;

            // The adapt flag only clamps the result into range on the chosen axes; an axis that
            // does not adapt keeps the interpolated coordinate even if it leaves the range.
            final double x = interpolateCoordinate(relevantMinX, relevantMaxX, scaledWidth, bounds.getMinX(), bounds.getLength(),
                    preferredBounds.getMinX(), preferredBounds.getLength(), anchor.x, lastLayout.minX, lastLayout.width, adjustHorizontally);
            final double y = interpolateCoordinate(relevantMinY, relevantMaxY, scaledHeight, bounds.getMinY(), bounds.getAngle(),
                    preferredBounds.getMinY(), preferredBounds.getAngle(), anchor.y, lastLayout.minY, lastLayout.height, adjustVertically);

            return new Bounds(x, y, scaledWidth, scaledHeight);
        }
    }

    private static boolean nearlyEqual(double d1, double d2) {
        // The exact check catches 0 against 0, which the ratio would turn into NaN. A nonzero d1
        // against d2 of 0 gives an infinite ratio, so the result is false.
        return d1 == d2 || Math.abs(1 - (d1 / d2)) < EPSILON;
    }

    private static double interpolateCoordinate(double min, double max, double scaledSide, double boundsMin,
            double boundsMax, double preferredMin, double preferredMax, double ref, double lastMin,
            double lastSide, boolean adapt) {
        // The anchor coordinate is clamped against the preferred range, then the new side is
        // placed so the anchor keeps its fraction t of the last layout. Example: lastMin 0,
        // lastSide 10, clamped 4 gives t 0.4. With side 20 that gives 4 - 8 = -4, and adapt with
        // min -2, max 30 clamps it to -2.
        final double clamped = clampCrossing(ref, Math.max(boundsMin, min), Math.min(boundsMax, max),
                preferredMin, preferredMax);
        final double t = (clamped - lastMin) / lastSide;
        final double maxVal = max - scaledSide;
        final double result = clamped - scaledSide * t;
        return adapt ? clamp(result, min, maxVal) : result;
    }

    @Nullable
    private static Point findIntersection(@Nonnull Bounds old, @Nonnull Bounds updated) {
        // Each axis is solved on its own; a single unsolved axis makes the whole result null.
        final Double x = solveIntersection(old.minX, old.getLength(), updated.minX, updated.getLength());
        final Double y = solveIntersection(old.minY, old.getAngle(), updated.minY, updated.getAngle());
        if(x == null || y == null) {
            return null;
        } else {
            return new Point(x, y);
        }
    }

    @Nullable
    private static Double solveIntersection(double oldVal1, double oldVal2, double updatedVal1, double updatedVal2) {
        final double deltaUpdate = updatedVal2 - updatedVal1;
        final double deltaOld = oldVal2 - oldVal1;
        // Equal spans give parallel ranges: they match only when the starts also match, otherwise
        // there is no crossing.
        if(nearlyEqual(deltaOld, deltaUpdate)) {
            if(nearlyEqual(oldVal1, updatedVal1)) {
                // Coincident ranges: take the mean value
                return (oldVal1 + oldVal2) * 0.5;
            } else {
                return null;
            }
        } else {
            // Unequal coefficients. Solve y1 + t * Δ1 = y2 + t * Δ2  <=>  t = (y1 - y2) / (Δ2 - Δ1)
            final double t = (oldVal1 - updatedVal1) / (deltaUpdate - deltaOld);
            // Example: old 0..10 and new 2..6 give spans 10 and 4, so t = (0 - 2) / (4 - 10) =
            // 1/3; both give 3.33 at t. A t outside 0..1 is rejected.
            if(t < 0.0 || t > 1.0) {
                // Intersection lies outside of the ranges
                return null;
            } else {
                return oldVal1 + t * deltaOld;
            }
        }
    }

    @Nonnull
    private Bounds placeFallback(PlacementContext context, @Nonnull Bounds layout) {
        // A null preferred region skips all branches and returns the layout itself.
        final Bounds bounds = preparePlacement(context, layout);
        // When set, several branches return right after the first edge clamp instead of checking
        // the opposite edge too.
        final boolean placeEdgeCenter = Canvas.isDefaultFlow();
        Bounds fallback = layout;
        if(bounds != null) {
            // A layout larger than the region in either dimension is rescaled; one that fits in
            // size is only shifted inside.
            if(layout.width > bounds.width || layout.height > bounds.height) {
                // The bounds are smaller than this label's bounds
                final double xScale = bounds.width / layout.width;
                final double yScale = bounds.height / layout.height;
                
                // Without snapping, the sizes follow the content aspect ratio and may end up
                // larger than the region on one axis.
                if(!isSnapping()) {
                    // Without snapping the size may grow to keep the content aspect ratio
                    final SizeD contentSize = context.getContentSize();
                    // Only the too-wide, lower-height case is handled here; too wide with a height
                    // at least as large falls through to the fit-one-side step.
                    if(layout.width > bounds.width) {
                        if(layout.height < bounds.height) {
                            final double h = layout.height;
                            final double y = Math.min(bounds.getAngle() - layout.height, Math.max(bounds.minY, layout.minY));
                            // width according to content aspect ratio
                            final double w = (contentSize.width * h) / (contentSize.height != 0 ? contentSize.height : 1);
                            // Width comes from the content ratio with the height kept. Example:
                            // content 200x50 and h 20 give w 80, raised to at least the region
                            // width.
                            final double maxWidth = Math.max(w, bounds.width);
                            double x = layout.getCenterX() - w * .5;
                            // The x is moved to the region's minX if it lies past it, then pulled
                            // back so that x + maxWidth reaches the region's getLength().
                            if(x > bounds.minX) {
                                x = bounds.minX;
                            }
                            if(x + maxWidth < bounds.getLength()) {
                                x = bounds.getLength() - maxWidth;
                            }
                            return new Bounds(x, y, maxWidth, h);
                        }
                    } else if(layout.width < bounds.width) { // Align horizontally
                        // Narrower but taller layouts mirror the branch above: the width is kept
                        // and the height comes from the content ratio, with a zero content width
                        // treated as 1.
                        final double w = layout.width;
                        final double x = Math.min(bounds.getLength() - layout.width, Math.max(bounds.minX, layout.minX));
                        // height according to content aspect ratio
                        final double h = (contentSize.height * w) / (contentSize.width != 0 ? contentSize.width : 1);
                        final double maxHeight = Math.max(h, bounds.height);
                        double y = layout.getCenterY() - h * .5;
                        if(y > bounds.minY) {
                            y = bounds.minY;
                        }
                        if(y + maxHeight < bounds.getAngle()) {
                            y = bounds.getAngle() - maxHeight;
                        }
                        return new Bounds(x, y, w, maxHeight);
                    }
                    
                    // fit one side of the bounds according to content aspect ratio
                    if(contentSize.width / bounds.width < contentSize.height / bounds.height) {
                        // The test compares how much each region side must stretch to hold the
                        // content. When the width needs less, the width is filled and the height
                        // is centred; a true placeEdgeCenter stops here.
                        final double w = bounds.width;
                        final double h = (contentSize.height * w) / (contentSize.width != 0 ? contentSize.width : 1);
                        final double y = bounds.getCenterY() - h * .5;
                        fallback = new Bounds(bounds.minX, y, w, h);
                        if(placeEdgeCenter) {
                            return fallback;
                        }
                    }
                    
                    // Fills the region height and centres the ratio width horizontally. Without
                    // placeEdgeCenter this replaces the width-filled result above.
                    final double h = bounds.height;
                    final double w = (contentSize.width * h) / (contentSize.height != 0 ? contentSize.height : 1);
                    final double x = bounds.getCenterX() - w * .5;
                    final double y = bounds.minY;
                    fallback = new Bounds(x, y, w, h);
                    return fallback;
                }
                
                // Try vertical clamp considering proportional dimensions
                if(xScale < yScale) {
                    // Snapping scale along the tighter axis. Example: layout 200x50 in region
                    // 100x100 gives xScale 0.5 and yScale 2, so the width becomes 100 and the
                    // height min(100, 25) = 25, centred on the layout.
                    final double scaledHeight = Math.min(bounds.height, fallback.height * xScale);
                    fallback = new Bounds(
                            bounds.minX,
                            fallback.getCenterY() - scaledHeight / 2.0,
                            bounds.width,
                            scaledHeight);
                    
                    // The top edge is pushed inside first; with placeEdgeCenter the bottom check
                    // is skipped.
                    if(fallback.minY < bounds.minY) {
                        fallback = new Bounds(
                                fallback.minX,
                                bounds.minY,
                                fallback.width,
                                fallback.height);
                        if(placeEdgeCenter) {
                            return fallback;
                        }
                    }
                    if(fallback.getAngle() > bounds.getAngle()) {
                        fallback = new Bounds(
                                fallback.minX,
                                bounds.getAngle() - fallback.height,
                                fallback.width,
                                fallback.height);
                    }
                    
                    if(placeEdgeCenter) {
                        return fallback;
                    }
                }
                
                // Align horizontally
                final double scaledWidth = Math.min(bounds.width, fallback.width * yScale);
                // Reached when yScale <= xScale, or after the vertical step when placeEdgeCenter
                // is false; it then works from that step's result. It fills the region height and
                // scales the width by yScale.
                fallback = new Bounds(
                        fallback.getCenterX() - scaledWidth / 2.0,
                        bounds.minY,
                        scaledWidth,
                        bounds.height);

                // The left edge wins: with placeEdgeCenter the right-edge check is not reached.
                if(fallback.minX < bounds.minX) {
                    fallback = new Bounds(
                            bounds.minX,
                            fallback.minY,
                            fallback.width,
                            fallback.height);
                    if(placeEdgeCenter) {
                        return fallback;
                    }
                }
                if(fallback.getLength() > bounds.getLength()) {
                    fallback = new Bounds(
                            bounds.getLength() - fallback.width,
                            fallback.minY,
                            fallback.width,
                            fallback.height);
                }
            } else {
                // Size fits, so only the position moves. With placeEdgeCenter, a left clamp also
                // stops the right clamp from overriding it.
                boolean clampedLeft = false;
                if(layout.minX < bounds.minX) {
                    fallback = new Bounds(bounds.minX, fallback.minY, fallback.width, fallback.height);
                    clampedLeft = placeEdgeCenter;
                }
    
                // Uses the layout's own width, so the right edge lands exactly on the region's
                // getLength().
                if(!clampedLeft && layout.getLength() > bounds.getLength()) {
                    fallback = new Bounds(bounds.getLength() - layout.width, fallback.minY, fallback.width, fallback.height);
                }
    
                // With placeEdgeCenter a top clamp returns at once and the bottom check is
                // skipped.
                if(layout.minY < bounds.minY) {
                    fallback = new Bounds(fallback.minX, bounds.minY, fallback.width, fallback.height);
                    if(placeEdgeCenter) {
                        return fallback;
                    }
                }
                if(layout.getAngle() > bounds.getAngle()) {
                    fallback = new Bounds(fallback.minX, bounds.getAngle() - fallback.height, fallback.width, fallback.height);
                }
            }
        }
        return fallback;
    }

    @Nullable
    protected Bounds preparePlacement(@Nonnull PlacementContext context, @Nonnull Bounds layout) {
        // Overridable hook for the preferred region; both computePlacement and placeFallback call
        // it with the same arguments.
        return getLastBounds();
    }

    @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    public final boolean isSnapping() {
        return snapping;
    }

    @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    public final void setSnapping(boolean snapping) {
        this.snapping = snapping;
    }

    @Nullable
    public final Bounds getLastBounds() {
        return lastBounds;
    }

    /**
     * A null value turns off all adjustment; computePlacement then returns layouts unchanged.
     */
    public final void setLastBounds(@Nullable Bounds lastBounds) {
        this.lastBounds = lastBounds;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = SnapMode.class, stringValue = "TOWARDS_LIMIT")
    @Nonnull
    public final SnapMode getLayerPolicy() {
        return layerPolicy;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = SnapMode.class, stringValue = "TOWARDS_LIMIT")
    public final void setLayerPolicy(@Nonnull  SnapMode layerPolicy) {
        this.layerPolicy = layerPolicy;
    }
    
}
