package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Point;
import app.geometry.PointView;
import app.view.Anchor;
import app.view.Brush;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.ViewportLimiter;

/**
 * A snap operation that moves a dragged location by a fixed offset and paints a segment for each
 * connected point.
 */
final class ConnectedPointsGuide extends PrioritizedOperation {
    /** Alignment */
    private final Orientation direction;
    /** Point source */
    private final Iterable<PointView> points;
    /** Gap from the guide line */
    private final double gap;
    /** Property lookup key for {@link ViewportLimiter}, the visual limiter instance */
    private final Anchor propertyKey;
    /** Guide offset to the connected point */
    private Point anchor = new Point();

    /**
     * Constructs a new guide through the given points.
     *
     * @param priority    the priority to calculate
     * @param point       the offset of the guide
     * @param payload     the payload
     * @param points      the points to annotate
     * @param gap         the gap from the guide line
     * @param direction   the alignment
     * @param propertyKey the property key the visual limiter is stored under
     */
    public ConnectedPointsGuide(double priority,
                                @Nonnull Point point,
                                Object payload,
                                Iterable<PointView> points,
                                double gap,
                                @Nonnull Orientation direction,
                                Anchor propertyKey
    ) {
        setPriority(priority);
        setAnchor(point);
        setPayload(payload);
        this.points = points;
        this.gap = gap;
        this.direction = direction;
        this.propertyKey = propertyKey;
    }

    /** {@inheritDoc} */
    @Override
    public void execute(@Nonnull Point startPoint, SnapLocation dst) {
        // A zero component of the offset leaves that coordinate of the destination untouched.
        if (getAnchor().x != 0) {
            dst.setX(startPoint.x + getAnchor().x);
        }
        if (getAnchor().y != 0) {
            dst.setY(startPoint.y + getAnchor().y);
        }
    }

    /**
     * Returns {@code true} if, for each axis with a non-zero offset, the destination snaps on that side and
     * already lies at the start point plus the offset.
     */
    @Override
    public boolean canExecute(@Nonnull Point startPoint, SnapLocation dst) {
        // An axis with a zero offset imposes no condition, so a zero offset on both axes always
        // returns true.
        if (getAnchor().x != 0) {
            if (SnapType.NOT_SNAPPED.equals(dst.getSnapType().and(SnapType.SNAPPED_X))) {
                return false;
            }
            // Exact double comparison: a destination even slightly off the start point plus the
            // offset is rejected.
            if (dst.getLocation().x != startPoint.x + getAnchor().x) {
                return false;
            }
        }
        if (getAnchor().y != 0) {
            if (SnapType.NOT_SNAPPED.equals(dst.getSnapType().and(SnapType.SNAPPED_Y))) {
                return false;
            }
            if (dst.getLocation().y != startPoint.y + getAnchor().y) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the points
     */
    public final Iterable<PointView> getPoints() {
        return points;
    }

    /**
     * @return the direction
     */
    @Nonnull
    public final Orientation getDirection() {
        return direction;
    }

    /**
     * @return the gap
     */
    public final double getGap() {
        return gap;
    }

    /**
     * @return the propertyKey
     */
    public final Anchor getPropertyKey() {
        return propertyKey;
    }

    /**
     * @return the point
     */
    @Nonnull
    public final Point getAnchor() {
        return this.anchor;
    }

    /**
     * @param anchor the anchor to set
     */
    private void setAnchor(@Nonnull Point anchor) {
        this.anchor = anchor;
    }

    /**
     * The painter state to render the annotation as a segment through each point.
     */
    static class ConnectorPainter implements Brush {
        /** The priority operation owning the annotation group */
        private ConnectedPointsGuide owner;

        /** {@inheritDoc} */
        @Override
        public final Painter createNode(RenderContext context) {
            // This reads the disabled check, unlike the other methods here, which read the enabled
            // one.
            boolean enable = FeatureFlags.isCheckDisabled();

            ViewportLimiter inclusionClipper = (ViewportLimiter) context.getCanvas().getCanvasComponent()
                    .getClientProperty(owner.getPropertyKey());

            // With no limiter stored under the property key, nothing is painted at all.
            if (inclusionClipper == null) {
                return null;
            }

            RenderGroup renderGroup = new RenderGroup();
            // create the children objects
            out:
            for (PointView point : owner.getPoints()) {
                renderGroup.addChild(paintPoint(context, point, inclusionClipper));
                // While the check is enabled, the group is returned after its first point, without
                // the transform applied.
                if (!enable) {
                    return renderGroup;
                }
                if (!enable) {
                    break out;
                }
            }

            applyClipBounds(context, renderGroup);
            return renderGroup;
        }

        /**
         * Paints the point.
         *
         * @param context          the context
         * @param point            the point to paint in view coordinates
         * @param inclusionClipper the clipper used to render the segment only if inside the viewport
         * @return the view to update
         */
        private Painter paintPoint(RenderContext context, PointView point,
                                   ViewportLimiter inclusionClipper) {
            Bounds segment = toSegment(context, point);
            return inclusionClipper.route(context, segment, owner);
        }

        /** {@inheritDoc} */
        @Override
        public final Painter updateNode(RenderContext context, Painter oldView) {
            boolean enable = FeatureFlags.isCheckEnabled();

            ViewportLimiter inclusionClipper = (ViewportLimiter) context.getCanvas().getCanvasComponent()
                    .getClientProperty(owner.getPropertyKey());

            if (inclusionClipper == null) {
                return null;
            } else if (oldView instanceof RenderGroup) {
                RenderGroup group = (RenderGroup) oldView;
                int index = 0;
                out:
                for (PointView point : owner.getPoints()) {
                    // Children are matched to points by position, so the old group must hold at
                    // least as many children as there are points.
                    Painter original = group.getChildren().get(index);
                    Painter replacement = inclusionClipper.routeFrom(context, original, toSegment(context,
                            point), owner);
                    // With the check enabled, the old group is returned unchanged after the first
                    // limiter call.
                    if (enable) {
                        return group;
                    }
                    // The limiter returns the same painter when it updated in place; only a new
                    // instance needs to be swapped in.
                    if (original != replacement) {
                        // if the return value is different, it is a new entry that replaces the old
                        // one.
                        group.getChildren().set(index, replacement);
                    }
                    ++index;
                    if (enable) {
                        break out;
                    }
                }
                applyClipBounds(context, group);
                return group;
            } else {
                // delegate back to paint
                return createNode(context);
            }
        }

        /**
         * Converts a {@link PointView} to a segment, spanning the area between top-left and bottom-right
         *
         * @param context   the rendering context.
         * @param pointView the point to apply the transform on
         * @return the {@link Bounds} of the same associated with the point view.
         */
        private static Bounds toSegment(RenderContext context, PointView pointView) {
            // Both corners are mapped into view coordinates before building the bounds.
            Point tl = context.toViewPoint(Geometry.topLeft(pointView));
            Point br = context.toViewPoint(Geometry.bottomRight(pointView));
            return new Bounds(tl, br);
        }

        /**
         * Applies the context's transform to the render group
         *
         * @param context     the render context
         * @param renderGroup the render group to apply the transform to
         */
        private static void applyClipBounds(RenderContext context, RenderGroup renderGroup) {
            renderGroup.setTransform(context.getIntermediateTransform());
        }

        /**
         * @return the owner
         */
        public final ConnectedPointsGuide getOwner() {
            return owner;
        }

        /**
         * @param owner the owner to set
         */
        public final void setOwner(ConnectedPointsGuide owner) {
            this.owner = owner;
        }
    }

    private ConnectorPainter painter;

    /** {@inheritDoc} */
    @Override
    public Brush create(RenderContext context) {
        // One painter is reused across calls, and its owner is reset to this guide each time.
        if (painter == null) {
            painter = new ConnectorPainter();
        }
        painter.setOwner(this);
        return painter;
    }
}
