/*
 * Paints and hit-tests an arrow-shaped graph node described by an ArrowStyle. Each create* factory
 * binds the style and node into this one shared instance, so every returned object reflects
 * whichever node was bound last; all but createHandler and createLookup also rebuild the outline.
 * The outline is built in a local frame where the arrow points along +x, with length along that
 * axis and breadth across it. buildTransform then centres, flips and rotates that frame into world
 * coordinates for hit tests, segment intersection and createOutline. Painting goes through
 * ArrowPathNode, which caches an ArrowGeometry so that updateNode rebuilds the path only when a
 * shape-affecting value changes.
 */
package app.graph.style.node;

import app.geometry.AffineMatrix;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.ConcatOrder;
import app.binding.Lookup;
import app.binding.Node2;
import app.util.ImageFilters;
import app.util.Attributes;
import app.view.Brush;
import app.view.Colour;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.ShapeRenderer;
import app.view.Viewport;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shape descriptor and instance painter for the Arrow node model.
 */
// Renders and evaluates geometry of an ArrowStyle: creates painters (ArrowPathNode = ShapeRenderer),
// accepts hit tests for point, segment, and containers, computes bounds, and provides the outline path.
public class ArrowShape implements RenderState, Clipper, Geometry2, Handler, PopupFilter, InputFilter, HitTester2, Lookup, Brush {

    /**
     * Local-frame outline that drawOutline clears and refills on each updateGeometry; hit testing
     * and painting both read it.
     */
    private final Path outline = new Path(0x11);
    /**
     * Extent along the pointing axis; breadth is the extent across it, both taken from the node
     * bounds by updateGeometry.
     */
    private double length;
    private double breadth;
    /**
     * Result of headLength for the current style; inverted records whether the clamped angle
     * stayed negative, which moves the head geometry to the other end in drawOutline.
     */
    private double headLength;
    private boolean inverted;

    /**
     * Set together by the factory methods; every other method reads them, so none may run before a
     * factory has bound this instance.
     */
    private ArrowStyle params;
    private Node2 context;

    @Nonnull
    protected final ArrowStyle getParams() { return this.params; }

    protected final void setParams(@Nonnull ArrowStyle arrowStyle) { this.params = arrowStyle; }

    @Nonnull
    protected final Node2 getContext() { return this.context; }

    protected final void setContext(@Nonnull Node2 node) { this.context = node; }

    @Nonnull
    public final PointView getBounds() {
        return getContext().getPointView();
    }

    @Nonnull
    protected ArrowStyle2 getArrowType() {
        return getParams().getArrowHead();
    }

    @Nonnull
    protected Direction getDirection() {
        return getParams().getArrowSide();
    }

    protected double getAngle() {
        return getParams().getAngle();
    }

    protected double getTailFraction() {
        return getParams().getRatio();
    }

    @Nullable
    protected Paint getStrokePaint() {
        return getParams().getStroke();
    }

    @Nullable
    private Paint resolvePaint(@Nonnull PointView p) {
        final Paint paint = getStrokePaint();
        if (isGradientFill() && paint instanceof MultipleGradientPaint) {
            return ImageFilters.transformGradient((MultipleGradientPaint)paint,
                0.0D, 0.0D, p.getWidth(), p.getHeight());
        }

        return paint;
    }

    @Nullable
    protected Colour getFill() {
        return getParams().getFill();
    }

    @Override
    @Attributes(nullable = true)
    public Brush createBrush(Node2 node, NodeStyle renderNode) {

        final ArrowStyle arrowStyle = renderNode instanceof ArrowStyle ? (ArrowStyle)renderNode : null;
        if (arrowStyle != null) {
            setParams(arrowStyle);
            setContext(node);
            updateGeometry();
            return this;
        }

        return EmptyRenderer.INSTANCE;
    }

    @Override
    @Attributes(nullable = true)
    public Geometry2 createGeometry(Node2 node, NodeStyle renderNode) {

        final ArrowStyle arrowStyle = renderNode instanceof ArrowStyle ? (ArrowStyle)renderNode : null;
        if (arrowStyle != null) {
            setParams(arrowStyle);
            setContext(node);
            updateGeometry();
            return this;
        }

        return Geometry2.emptyResolver;
    }

    @Override
    @Attributes(nullable = true)
    public HitTester2 createHitTester(Node2 node, NodeStyle renderNode) {

        final ArrowStyle arrowStyle = renderNode instanceof ArrowStyle ? (ArrowStyle)renderNode : null;
        if (arrowStyle != null) {
            setParams(arrowStyle);
            setContext(node);
            updateGeometry();
            return this;
        }

        return HitTester2.ALWAYS;
    }

    @Override
    @Attributes(nullable = true)
    public PopupFilter createPopupFilter(Node2 node, NodeStyle renderNode) {

        final ArrowStyle arrowStyle = renderNode instanceof ArrowStyle ? (ArrowStyle)renderNode : null;
        if (arrowStyle != null) {
            setParams(arrowStyle);
            setContext(node);
            updateGeometry();
            return this;
        }

        return PopupFilter.ALWAYS;
    }

    @Override
    @Attributes(nullable = true)
    public Handler createHandler(Node2 node, NodeStyle renderNode) {

        final ArrowStyle arrowStyle = renderNode instanceof ArrowStyle ? (ArrowStyle)renderNode : null;
        if (arrowStyle != null) {
            setParams(arrowStyle);
            setContext(node);
            return this;
        }

        return Handler.acceptNone;
    }

    @Override
    @Attributes(nullable = true)
    public Lookup createLookup(Node2 node, NodeStyle renderNode) {

        final ArrowStyle arrowStyle = renderNode instanceof ArrowStyle ? (ArrowStyle)renderNode : null;
        if (arrowStyle != null) {
            setParams(arrowStyle);
            setContext(node);
            return this;
        }

        return Lookup.EMPTY;
    }

    @Override
    public Clipper createClipper(Node2 node, NodeStyle renderNode) {

        final ArrowStyle arrowStyle = renderNode instanceof ArrowStyle ? (ArrowStyle)renderNode : null;
        if (arrowStyle != null) {
            setParams(arrowStyle);
            setContext(node);
            updateGeometry();
            return this;
        }

        return EmptyClipper.INSTANCE;
    }

    protected void updateGeometry() {
        // Left and right arrows use width as length and height as breadth; up and down arrows use
        // height as length, since the outline is drawn along x and then rotated a quarter or three
        // quarters of a turn. For example, a 100 by 40 node pointing up gets length 40 and breadth
        // 100.
        final Direction direction = getDirection();
        final String[] options = StringTable.getStrings();
        final PointView bounds = getBounds();
        if (direction == Direction.UP || direction == Direction.DOWN) {
            this.length = bounds.getHeight();
            this.breadth = bounds.getWidth();
            if (options != null) {
                this.length = bounds.getWidth();
                this.breadth = bounds.getHeight();
            }
        } else {
            this.length = bounds.getWidth();
            this.breadth = bounds.getHeight();
        }

        final ArrowStyle2 arrowType = getArrowType();
        // The angle is capped at a right angle; headLength clamps the result by length anyway, so
        // the large tangent near that cap cannot overshoot.
        double effectiveAngle = Math.min(Math.PI * 0.5D, getAngle());
        // Negative angles are only kept for full-width tails, parallelograms and trapezoids
        if (effectiveAngle < 0.0D) {
            // A negative angle survives only for a full-width tail (fraction at least 1), a
            // parallelogram or a trapezoid; it is then floored at minus a right angle, and every
            // other negative case becomes zero.
            if (!(getTailFraction() >= 1.0D) && arrowType != ArrowStyle2.PARALLELOGRAM
                && arrowType != ArrowStyle2.TRAPEZOID) {
                effectiveAngle = 0.0D;
            } else {
                effectiveAngle = Math.max(-Math.PI * 0.5D, effectiveAngle);
                if (options != null) {
                    effectiveAngle = 0.0D;
                }
            }
        }

        this.inverted = effectiveAngle < 0.0D;
        this.headLength = headLength(arrowType, effectiveAngle, this.length, this.breadth);
        drawOutline(this.outline);
    }

    private static double headLength(@Nonnull ArrowStyle2 arrowType, double angle, double length, double breadth) {
        // The sign is dropped here because inverted already records the direction of the slope.
        final double scale = Math.tan(Math.abs(angle));

        // Worked example with angle π/4, breadth 40 and length 100: the tangent is 1, so an arrow
        // gets min(20, 100) = 20, a parallelogram min(40, 100) = 40, a trapezoid min(40, 50) = 40,
        // and a double arrow min(20, 50) = 20. The trapezoid and the double arrow cap at half the
        // length because both ends carry a slope.
        switch (arrowType) {
            case PARALLELOGRAM:
                return Math.min(scale * breadth, length);
            case TRAPEZOID:
                return Math.min(scale * breadth, length * 0.5D);
            case DOUBLE_ARROW:
                return Math.min(scale * breadth * 0.5D, length * 0.5D);
            default:
                return Math.min(scale * breadth * 0.5D, length);
        }
    }

    @Override
    @Attributes(nullable = true)
    public boolean accepts(ToolContext ctx, @Nonnull Bounds bounds) {

        // Maps the two rectangle points into the local frame and tests the outline against the box
        // they span, using the view scale as tolerance. Every rotation is a multiple of a quarter
        // turn and the flip is a ±1 scale, so that box stays axis-aligned.
        final AffineMatrix m = buildTransform(new AffineMatrix(), getBounds(), getDirection(), getArrowType());
        m.invert();
        final Point p1 = m.transform(bounds.getPoint());
        final Point p2 = m.transform(bounds.getNegated());
        return this.outline.intersectsPath(new Bounds(p1, p2), ctx.getScale());
    }

    @Override
    public boolean accept(ToolContext ctx, Path path) {
        // Here the outline is moved into world coordinates instead of the path being moved into
        // the local frame.
        return path.intersectsPath(this.outline.createTransformed(
                buildTransform(new AffineMatrix(), getBounds(), getDirection(), getArrowType())),
            ctx.getScale());
    }

    @Override
    @Attributes(nullable = true)
    public boolean accepts(Viewport viewport, @Nonnull Bounds bounds) {

        // Viewport visibility only compares the node's bounding box, not the outline.
        return bounds.intersects(new Bounds(getBounds()));
    }

    @Nonnull
    @Override
    @Attributes(nullable = true)
    public Bounds resolve(Viewport viewport) {

        return new Bounds(getBounds());
    }

    @Override
    public boolean accepts(ToolContext ctx, @Nonnull Point point) {

        return hitsPoint(point, ctx.getScale());
    }

    @Nullable
    @Override
    public Point intersectSegment(@Nonnull Point p1, @Nonnull Point p2) {

        final AffineMatrix m = buildTransform(new AffineMatrix(), getBounds(), getDirection(), getArrowType());
        final AffineMatrix inverse = m.clone();
        inverse.invert();
        final Point q1 = inverse.transform(p1);
        final Point q2 = inverse.transform(p2);
        // The tolerance is relative to the larger side, so a 200 by 50 node searches with 0.005, a
        // fraction of the segment rather than a distance.
        final double tolerance = 1.0D / Math.max(getBounds().getWidth(), getBounds().getHeight());
        final double fraction = this.outline.findRayIntersection(q1, q2, tolerance);
        // findRayIntersection reports no hit as positive infinity; any finite value is the fraction
        // along q1 to q2, mapped back to world coordinates.
        if (fraction < Double.POSITIVE_INFINITY) {
            return m.transform(Point.add(q1, Point.scale(
                fraction, Point.subtract(q2, q1))));
        }

        return null;
    }

    @Override
    public boolean containsPoint(@Nonnull Point point) {
        // A zero margin means only points strictly within the outline or on its edge count.
        return hitsPoint(point, 0.0D);
    }

    @Override
    public Path createOutline() {
        final AffineMatrix m = buildTransform(new AffineMatrix(), getBounds(), getDirection(), getArrowType());
        return outline.createTransformed(m);
    }

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        if (type.isInstance(this)) {
            updateGeometry();
            return (TLookup) this;
        }

        return null;
    }

    private boolean hitsPoint(@Nonnull Point p, double margin) {
        // The point is brought into the local frame; it hits when it lies inside the outline or
        // within margin of its edge.
        final AffineMatrix m = buildTransform(new AffineMatrix(), getBounds(), getDirection(), getArrowType());
        m.invert();
        final Point local = m.transform(p);
        return this.outline.containsPointWithin(local, margin) || this.outline.isNear(local, margin);
    }

    @Override
    public Painter createNode(RenderContext renderContext) {
        // Nothing is painted for a zero or negative size, or when neither paint is available, so
        // null is returned.
        final PointView p = getBounds();
        final Paint stroke = resolvePaint(p);
        final Colour fill = getFill();
        if (p.getWidth() > 0.0D && p.getHeight() > 0.0D && (stroke != null || fill != null)) {
            final ArrowGeometry geometry = new ArrowGeometry();
            // The tail fraction is clamped to [0, 1] before it enters the cached geometry,
            // matching the clamp in drawOutline.
            final double tailFraction = Math.max(0.0, Math.min(1.0D, getTailFraction()));
            final Direction direction = getDirection();
            final ArrowStyle2 arrowType = getArrowType();
            // A fresh matrix is handed in, and createPath fills it with the node-local transform
            // centred at half width and height; node position and rotation are applied later in
            // ArrowPathNode.paint.
            geometry.update(new AffineMatrix(), p, headLength, inverted, tailFraction, direction, arrowType);

            final ArrowPathNode node = new ArrowPathNode();
            this.outline.appendTransformed((Path2D)node.getShape(), geometry.createPath(this));
            // The pivot is the node centre in node-local coordinates, because paint translates to
            // the node position before rotating.
            node.setRotation(getRotationAngle(direction), p);
            node.setFillPaint(stroke);
            node.setStrokeStyle(fill);
            node.setTranslation(p.getX(), p.getY());
            node.setGeometry(geometry);
            return node;
        }

        return null;
    }

    @Override
    public Painter updateNode(RenderContext renderContext, Painter painter) {
        final String[] guardOptions = StringTable.getStrings();
        final ArrowPathNode node = painter instanceof ArrowPathNode ? (ArrowPathNode)painter : null;
        if (node != null) {
            final PointView p = getBounds();
            final Paint stroke = resolvePaint(p);
            final Colour fill = getFill();
            if (!(p.getWidth() > 0.0D) || !(p.getHeight() > 0.0D) || stroke == null && fill == null) {
                return null;
            }

            final ArrowGeometry geometry = node.getGeometry();
            if (geometry != null) {
                final double tailFraction = Math.max(0.0D, Math.min(1.0D, getTailFraction()));
                final Direction direction = getDirection();
                final ArrowStyle2 arrowType = getArrowType();
                // Paints are not part of the cache key, so they are reapplied on both branches;
                // only a change in size, head length, inversion, tail fraction, direction or type
                // rebuilds the shape.
                if (geometry.differsFrom(p, headLength, inverted, tailFraction, direction, arrowType)) {
                    geometry.update(geometry.path, p, headLength, inverted, tailFraction, direction, arrowType);
                    ((Path2D)node.getShape()).reset();
                    this.outline.appendTransformed((Path2D)node.getShape(), geometry.createPath(this));
                    node.setRotation(getRotationAngle(direction), p);
                    node.setFillPaint(stroke);
                    node.setStrokeStyle(fill);
                    if (guardOptions != null) {
                        node.setFillPaint(stroke);
                        node.setStrokeStyle(fill);
                    }
                } else {
                    node.setFillPaint(stroke);
                    node.setStrokeStyle(fill);
                }

                // Translation is refreshed every time, so moving a node without resizing it never
                // rebuilds the path.
                node.setTranslation(p.getX(), p.getY());
                return node;
            }

            if (guardOptions != null) {
                return null;
            }
        }

        return createNode(renderContext);
    }

    // Builds the outline in local coordinates, pointing along +x, before rotation and flipping
    private void drawOutline(Path path) {
        final double l = this.length;
        final String[] options = StringTable.getStrings();
        final double b = this.breadth;
        final String[] options1 = options;
        // Worked example with breadth 40 and tail fraction 0.5: innerWidth is 20 and inset is 10,
        // so the shaft spans y from 10 to 30.
        final double tailFraction = Math.max(0.0, Math.min(1.0D, getTailFraction()));
        final double innerWidth = this.breadth * tailFraction;
        final double inset = (this.breadth - innerWidth) * 0.5D;
        // Exactly one of these two equals headLength and the other is zero, which decides which
        // end the slanted or pointed geometry sits on.
        final double headLengthInverted = !this.inverted ? 0.0D : this.headLength;
        final double headLengthNormal = this.inverted ? 0.0D : this.headLength;
        final double x = l - headLengthInverted;
        final double baseX = l - headLengthNormal;
        path.clear();
        final ArrowStyle2 arrowType = getArrowType();
        // With head length h and inverted false the parallelogram is (l,0), (l−h,b), (0,b), (h,0);
        // when inverted, each x offset moves to the other side, so the slant reverses.
        if (arrowType == ArrowStyle2.PARALLELOGRAM) {
            path.moveTo(x, 0.0D);
            path.lineTo(baseX, b);
            path.lineTo(headLengthInverted, b);
            path.lineTo(headLengthNormal, 0.0D);
            path.close();
        } else if (arrowType == ArrowStyle2.TRAPEZOID) {
            path.moveTo(baseX, 0.0D);
            path.lineTo(x, b);
            path.lineTo(headLengthInverted, b);
            path.lineTo(headLengthNormal, 0.0D);
            path.close();
        } else {
            // Worked example with length 100, breadth 40, head length 20 and inset 10, not
            // inverted: the head runs (80,10), (80,0), (100,20), (80,40), (80,30), and a plain
            // arrow then closes through (0,30) and (0,10).
            final double yMin = inset;
            final double yMax = b - inset;
            final double centerY = this.breadth * 0.5D;
            path.moveTo(baseX, inset);
            path.lineTo(baseX, 0.0D);
            path.lineTo(x, centerY);
            path.lineTo(baseX, this.breadth);
            path.lineTo(baseX, yMax);
            if (arrowType == ArrowStyle2.ARROW) {
                path.lineTo(0.0D, yMax);
                path.lineTo(0.0D, yMin);
                path.close();
                if (options1 == null) {
                    return;
                }
            }

            // A double arrow mirrors the head at the tail end; with the same numbers the back half
            // runs (20,30), (20,40), (0,20), (20,0), (20,10).
            if (arrowType == ArrowStyle2.DOUBLE_ARROW) {
                path.lineTo(headLengthNormal, yMax);
                path.lineTo(headLengthNormal, this.breadth);
                path.lineTo(headLengthInverted, centerY);
                path.lineTo(headLengthNormal, 0.0D);
                path.lineTo(headLengthNormal, yMin);
                path.close();
                if (options1 == null) {
                    return;
                }
            }

            // The notch depth scales with the tail fraction: a head length of 20 and a fraction of
            // 0.5 put the notch point at (10, centerY).
            if (arrowType == ArrowStyle2.NOTCHED_ARROW) {
                path.lineTo(headLengthInverted, yMax);
                path.lineTo(headLengthNormal * tailFraction, centerY);
                path.lineTo(headLengthInverted, yMin);
                path.close();
            }
        }
    }

    private AffineMatrix buildTransform(
        AffineMatrix m, PointView p, @Nonnull Direction direction, @Nonnull ArrowStyle2 arrowType) {
        // The outline is turned to face the direction as painting turns it (ArrowPathNode.paint).
        applyTransform(m, Geometry.center(p), direction, arrowType).rotate(getRotationAngle(direction), Geometry.center(p), ConcatOrder.APPEND);
        return m;
    }

    private AffineMatrix applyTransform(
        AffineMatrix m, Point center, @Nonnull Direction direction, @Nonnull ArrowStyle2 arrowType) {
        // The matrix is reset first, so a reused matrix (such as the cached one in ArrowGeometry)
        // carries nothing from its previous use.
        m.setToIdentity();
        m.translate(new Point(-this.length * 0.5D, -this.breadth * 0.5D), ConcatOrder.APPEND);
        // The flip happens while the outline is centred on the origin, so it mirrors about the
        // arrow's own middle rather than about the local x = 0 edge.
        m.scale(getFlipSign(direction, arrowType), 1.0D, ConcatOrder.APPEND);
        m.translate(center, ConcatOrder.APPEND);
        return m;
    }

    private static double getFlipSign(@Nonnull Direction direction, @Nonnull ArrowStyle2 arrowType) {
        // Only parallelograms are mirrored, and only for left and down arrows; all other
        // combinations keep scale 1.
        return arrowType == ArrowStyle2.PARALLELOGRAM && (direction == Direction.LEFT || direction == Direction.DOWN) ? -1.0D : 1.0D;
    }

    private static double getRotationAngle(@Nonnull Direction direction) {
        // In Java2D's y-down space a quarter turn maps +x to +y, so down uses π/2, left π and up
        // 3π/2; right and any other value stay at 0.
        switch (direction) {
            case LEFT:
                return Math.PI;
            case UP:
                return Math.PI * 1.5D;
            default:
                return 0.0D;
            case DOWN:
                return Math.PI * 0.5D;
        }
    }

    protected boolean isGradientFill() {
        return getParams().isFilled();
    }

    /**
     * Holds the shape in node-local coordinates; paint translates and rotates the graphics, then
     * restores the saved transform so later painters are unaffected.
     */
    private static final class ArrowPathNode extends ShapeRenderer {
        ArrowGeometry geometry;
        AffineTransform transform;
        double rotation;
        double pivotX;
        double pivotY;
        double translateX;
        double translateY;

        ArrowPathNode() {
            super(new Path2D.Double());
        }

        @Override
        public void paint(RenderContext renderContext, Graphics2D g) {
            final AffineTransform transform = g.getTransform();
            g.translate(this.translateX, this.translateY);
            g.rotate(this.rotation, this.pivotX, this.pivotY);
            super.paint(renderContext, g);
            g.setTransform(transform);
        }

        void setGeometry(ArrowGeometry g) {
            this.geometry = g;
        }

        ArrowGeometry getGeometry() {
            return this.geometry;
        }

        void setRotation(double rotation, PointView p) {
            this.rotation = rotation;
            this.pivotX = p.getWidth() * 0.5D;
            this.pivotY = p.getHeight() * 0.5D;
        }

        void setTranslation(double x, double y) {
            this.translateX = x;
            this.translateY = y;
        }
    }

    /**
     * Cache key of the last built path plus the matrix used to place it. Its callers pass the head
     * length into the angle parameter, so the angle field stores a length.
     */
    private static final class ArrowGeometry {
        private double width;
        private double height;
        private double tailRatio;
        private double angle;
        private boolean inverted;
        private Direction direction = Direction.LEFT;
        private ArrowStyle2 arrowType = ArrowStyle2.ARROW;
        AffineMatrix path;

        final void update(
            AffineMatrix m,
            PointView p,
            double angle,
            boolean inverted,
            double tailRatio,
            @Nonnull Direction direction,
            @Nonnull ArrowStyle2 arrowType) {

            this.width = p.getWidth();
            this.height = p.getHeight();
            this.angle = angle;
            this.inverted = inverted;
            this.tailRatio = tailRatio;
            this.direction = direction;
            this.arrowType = arrowType;
            this.path = m;
        }

        final boolean differsFrom(
            PointView p,
            double angle,
            boolean inverted,
            double tailRatio,
            @Nonnull Direction direction,
            @Nonnull ArrowStyle2 arrowType) {

            return this.width != p.getWidth() || this.height != p.getHeight()
                || this.angle != angle
                || this.inverted != inverted
                || this.tailRatio != tailRatio
                || this.direction != direction
                || this.arrowType != arrowType;
        }

        /**
         * Refills the stored matrix in place around the centre of the cached size, so updateNode
         * can rebuild the path without allocating a new matrix.
         */
        AffineMatrix createPath(ArrowShape shape) {
            return shape.applyTransform(
                this.path,
                new Point(this.width * 0.5D, this.height * 0.5D),
                this.direction,
                this.arrowType);
        }
    }
}
