/*
 * Draws, hit-tests and outlines a node as a box whose corners are either rounded with curves or
 * cut with straight chamfers, reading its settings from a LineStyle. Each create method stores the
 * node and style on this one instance, recomputes the corner radii and returns the instance
 * itself, so every role it hands out shares that state and follows the latest call. updateRadii
 * turns the style's radius into four corner radii, which appendRoundedRect, containsPoint and
 * intersectSegment then read. createNode builds a translated render group holding one shape, and
 * updateNode reshapes that shape in place while the corner category stays the same.
 */
package app.graph.style.node;

import app.binding.Lookup;
import app.binding.Node2;
import app.geometry.AffineMatrix;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.util.ImageFilters;
import app.util.Attributes;
import app.view.Brush;
import app.view.Colour;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.ShapeRenderer;
import app.view.Viewport;
import app.view.input.HitTester2;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

public class RoundedBoxPainter implements RenderState, Clipper, Geometry2, Handler, PopupFilter, HitTester2, Lookup, Brush {

    /**
     * Scratch outline reused by createNode, updateNode and intersectSegment. appendRoundedRect
     * clears it before each rebuild, so its content lasts only until the next such call.
     */
    private final Path path = new Path(17);
    private LineStyle attributes;
    private Node2 node;
    /**
     * Per-corner radii set by updateRadii: each is either the shared radius below or 0 for a
     * square corner.
     */
    private double topLeftRadius;
    private double topRightRadius;
    private double bottomLeftRadius;
    private double bottomRightRadius;
    /**
     * Radius shared by every rounded corner; 0 makes containsPoint and intersectSegment treat the
     * node as a plain rectangle.
     */
    private double radius;

    @Nonnull
    protected final LineStyle getAttributes() {
        return attributes;
    }

    protected final void setAttributes(@Nonnull LineStyle attributes) {
        this.attributes = attributes;
    }

    @Nonnull
    protected final Node2 getNode() {
        return node;
    }

    protected final void setNode(@Nonnull Node2 node) {
        this.node = node;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Brush createBrush(Node2 node, NodeStyle decorator) {
        // Only a LineStyle configures this painter. Any other decorator gets the empty renderer
        // and leaves the stored node and style untouched.
        LineStyle borderStyle = decorator instanceof LineStyle ? (LineStyle)decorator : null;
        if (borderStyle != null){
            setAttributes(borderStyle);
            setNode(node);
            updateRadii();
            return this;
        }
        return EmptyRenderer.INSTANCE;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Geometry2 createGeometry(Node2 node, NodeStyle decorator) {
        LineStyle borderStyle = decorator instanceof LineStyle ? (LineStyle)decorator : null;
        if (borderStyle != null) {
            setAttributes(borderStyle);
            setNode(node);
            updateRadii();
            return this;
        }
        return Geometry2.emptyResolver;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public HitTester2 createHitTester(Node2 node, NodeStyle decorator) {
        LineStyle borderStyle = decorator instanceof LineStyle ? (LineStyle)decorator : null;
        if (borderStyle != null) {
            setAttributes(borderStyle);
            setNode(node);
            updateRadii();
            return this;
        }
        return HitTester2.ALWAYS;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public PopupFilter createPopupFilter(Node2 node, NodeStyle decorator) {
        LineStyle borderStyle = decorator instanceof LineStyle ? (LineStyle) decorator : null;
        if (borderStyle != null) {
            setAttributes(borderStyle);
            setNode(node);
            updateRadii();
            return this;
        }
        return PopupFilter.ALWAYS;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Handler createHandler(Node2 node, NodeStyle decorator) {
        LineStyle borderStyle = decorator instanceof LineStyle ? (LineStyle) decorator : null;
        if (borderStyle != null) {
            setAttributes(borderStyle);
            setNode(node);
            updateRadii();
            return this;
        }
        return Handler.acceptAll;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Lookup createLookup(Node2 node, NodeStyle decorator) {
        // Unlike the other create methods this skips updateRadii; lookup recomputes the radii when
        // it hands out this instance.
        LineStyle borderStyle = decorator instanceof LineStyle ? (LineStyle)decorator : null;
        if (borderStyle != null) {
            setAttributes(borderStyle);
            setNode(node);
            return this;
        }
        return Lookup.EMPTY;
    }

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        // Returns this instance for any type it implements, refreshing the radii first so that
        // role reads current corner sizes; any other type yields null.
        if (type.isInstance(this)) {
            updateRadii();
            return type.cast(this);
        }
        return null;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public boolean accepts(ToolContext context, @Nonnull Bounds r) {
        // Marquee test: true when the node's box overlaps the given bounds. Corners are ignored
        // here, so a cut-away corner still counts.
        return intersects(getNodeSize(), r);
    }

    @Override
    @Attributes(nullable = false, required = true)
    public boolean accepts(Viewport v, @Nonnull Bounds r) {
        return intersects(getNodeSize(), r);
    }

    @Override
    @Nonnull
    @Attributes(nullable = false, required = true)
    public Bounds resolve(Viewport v) {
        return new Bounds(getNodeSize());
    }

    @Override
    public Clipper createClipper(Node2 node, NodeStyle decorator) {
        LineStyle borderStyle = decorator instanceof LineStyle ? (LineStyle)decorator : null;
        if (borderStyle != null) {
            setAttributes(borderStyle);
            setNode(node);
            updateRadii();
            return this;
        }
        return EmptyClipper.INSTANCE;
    }

    @Nonnull
    public final PointView getNodeSize() {
        return getNode().getPointView();
    }

    @Override
    public Painter createNode(RenderContext context) {
        PointView size = getNodeSize();
        Paint resolvedPaint = resolvePaint(size);
        Colour stroke = getStroke();
        Object brush;
        // Nothing is drawn, and null is returned, when the width or height is zero or negative or
        // when neither fill nor stroke is set.
        if (size.getWidth() > 0 && size.getHeight() > 0 && (resolvedPaint != null || stroke != null)) {
            boolean uniform = isUniformCorners();
            boolean round = isRoundCorners();
            ShapeState state = new ShapeState();
            state.update(size, radius, getGradientMode(), getLineJoin(), uniform, round);
            Shape shape;
            // Uniform means no rounding, so a plain rectangle is enough. Four round corners use
            // RoundRectangle2D, whose arc size is a diameter, hence radius*2. Any other mix needs
            // the custom path.
            if (uniform) {
                shape = new Rectangle2D.Double(0, 0, size.getWidth(), size.getHeight());
            } else if (round) {
                shape = new RoundRectangle2D.Double(0, 0, size.getWidth(), size.getHeight(), radius*2, radius*2);
            } else {
                Path path = this.path;
                // The path is built at the origin because the group transform below moves it to
                // the node's position.
                appendRoundedRect(path, 0, 0);
                shape = path.toShape((AffineMatrix) null);
            }
            ShapeRenderer shapeRenderer = new ShapeRenderer(shape, stroke, resolvedPaint);
            ShapeNode renderGroup = new ShapeNode();
            renderGroup.addChild(shapeRenderer);
            renderGroup.setTransform(AffineTransform.getTranslateInstance(size.getX(), size.getY()));
            // The state records the geometry so that updateNode can tell whether the shape must be
            // rebuilt.
            renderGroup.setState(state);
            brush = renderGroup;
        } else {
            brush = null;
        }
        return (Painter)brush;
    }

    @Override
    public Painter updateNode(RenderContext context, Painter painter) {
        // Only painters this class created carry a ShapeState; anything else is replaced by a
        // fresh painter.
        ShapeNode shapeNode = painter instanceof ShapeNode ? (ShapeNode)painter : null;
        if (shapeNode != null) {
            // Attempt update:
            PointView size = getNodeSize();
            Paint paint = resolvePaint(size);
            Colour stroke = getStroke();
            // Same emptiness rule as createNode. Returning null lets the caller drop the painter.
            if (!(size.getWidth() > 0 && size.getHeight() > 0 && (paint != null || stroke != null))) {
                return null; // Remove painter.
            }

            ShapeState state = shapeNode.getState();
            if (state == null) {
                return createNode(context);
            }
            boolean uniform = isUniformCorners();
            boolean round = isRoundCorners();
            // The shape's Java class depends on the corner category, so a switch between
            // rectangle, round rectangle and path cannot be patched in place.
            if (uniform != state.uniformCorners || round != state.roundCorners) {
                return createNode(context); // Corner style has changed, so recreate.
            }

            // Check for update
            double radius = this.radius;
            CornerSet mode = getGradientMode();
            CornerType lineJoin = getLineJoin();

            // createNode added the ShapeRenderer as the group's first and only child.
            ShapeRenderer renderer = (ShapeRenderer) shapeNode.getChildren().get(0);

            // Geometry is rebuilt only when size, radius, corner set or join differ from the
            // stored state. The casts below hold because the category matched the one the shape
            // was built for.
            if (state.isChanged(size, radius, mode, lineJoin)) {
                if (uniform) {
                    ((Rectangle2D)renderer.getShape()).setRect(0, 0, size.getWidth(), size.getHeight());
                } else if (round) {
                    ((RoundRectangle2D)renderer.getShape()).setRoundRect(0, 0, size.getWidth(), size.getHeight(), radius*2, radius*2);
                } else {
                    Path path = this.path;
                    appendRoundedRect(path, 0, 0);
                    path.copyTo((Path2D) renderer.getShape(), null);
                }
                state.update(size, radius, mode, lineJoin, uniform, round);
            }
            // Paint, stroke and position are reapplied on every update because the state check
            // does not cover them.
            renderer.setFillPaint(paint);
            renderer.setStrokeStyle(stroke);
            shapeNode.getTransform().setToTranslation(size.getX(), size.getY());
            return shapeNode;
        }
        return createNode(context);
    }

    @Override
    public boolean accepts(ToolContext context, @Nonnull Point p) {
        // The context's scale is passed as the hit margin that is added to each corner radius.
        return containsPoint(p, context.getScale());
    }

    @Override
    @Nullable
    public Point intersectSegment(@Nonnull Point lineStart, @Nonnull Point lineEnd) {
        final double margin = 0; // No margin for precise intersection calculation.
        PointView size = getNodeSize();
        // A quick clip against the plain box rejects segments that miss the node. When the radius
        // is 0, this clip point is the answer.
        Point p = Geometry.toRect(size).clipSegment(lineStart, lineEnd);
        if (p == null) return null;
        if (this.radius > 0) {
            Path path = this.path;
            // The path is built at the node's real position here, since the segment is in those
            // same coordinates and no transform applies.
            appendRoundedRect(path, size.getX(), size.getY());
            double t = path.findRayIntersection(lineStart, lineEnd, margin);
            // t is the fraction along the segment: start (0,0), end (10,0) and t = 0.3 give (3,0).
            // An infinite t means the segment crosses the box but misses the rounded outline.
            return Double.isInfinite(t) ? null : Point.add(lineStart, Point.scale(t, Point.subtract(lineEnd, lineStart)));
        } else {
            return p;
        }
    }

    @Override
    public boolean containsPoint(@Nonnull Point point) {
        return containsPoint(point, 0);
    }

    @Nonnull
    protected CornerType getLineJoin() {
        return getAttributes().getCapStyle();
    }

    protected double getCornerRadius() {
        // Corner radius is read from the style's width. It is absolute, or, when isRelativeRadius
        // holds, a fraction of the shorter side.
        return getAttributes().getWidth();
    }

    protected boolean isRelativeRadius() {
        return getAttributes().isDashed();
    }

    @Nonnull
    protected CornerSet getGradientMode() {
        return getAttributes().getConversion();
    }

    @Nullable
    protected Paint getPaint() {
        return getAttributes().getPaint();
    }

    @Nullable
    private Paint resolvePaint(PointView size) {
        Paint paint = getPaint();
        // Only when isAntiAliased holds are gradients mapped onto the box from (0,0) to width and
        // height. This matches the local coordinates the shape is drawn in.
        if (isAntiAliased() && paint instanceof MultipleGradientPaint) {
            MultipleGradientPaint gradientPaint = (MultipleGradientPaint)paint;
            return ImageFilters.transformGradient(gradientPaint, 0.0, 0.0, size.getWidth(), size.getHeight());
        }
        return paint;
    }

    @Nullable
    protected Colour getStroke() {
        return getAttributes().getFill();
    }

    protected void updateRadii() {
        // With no corners selected or no positive radius, every radius is 0.
        if (isUniformCorners()) {
            radius = 0;
            topLeftRadius = 0;
            topRightRadius = 0;
            bottomLeftRadius = 0;
            bottomRightRadius = 0;
            return;
        }
        PointView size = getNode().getPointView();
        double minSize = min(size.getWidth(), size.getHeight());
        double baseRadius;
        if (isRelativeRadius()) {
            // A relative radius scales the shorter side: a 100 by 40 node with 0.25 gets 10.
            baseRadius = minSize * getCornerRadius();
        } else {
            baseRadius = getCornerRadius();
        }

        CornerSet parts = getGradientMode();
        // A corner is rounded when its flag survives masking the corner set with that corner.
        boolean roundNW = CornerSet.TOP_LEFT.equals(parts.and(CornerSet.TOP_LEFT));
        boolean roundNE = CornerSet.TOP_RIGHT.equals(parts.and(CornerSet.TOP_RIGHT));
        boolean roundSE = CornerSet.BOTTOM_RIGHT.equals(parts.and(CornerSet.BOTTOM_RIGHT));
        boolean roundSW = CornerSet.BOTTOM_LEFT.equals(parts.and(CornerSet.BOTTOM_LEFT));

        // The upper bound starts at the shorter side, so a lone rounded corner may use all of it.
        double r = minSize;
        // Keep rounded corners on the same side from overlapping.
        if ((roundNW && roundNE) || (roundSW && roundSE)) {
            r = min(r, size.getWidth() * 0.5);
        }
        if ((roundNW && roundSW) || (roundNE && roundSE)) {
            r = min(r, size.getHeight() * 0.5);
        }
        // Clamp to the requested radius and to zero. Example: a 100 by 40 box with every corner
        // rounded and an absolute radius of 30 gives 40, then min with 50 stays 40, then min with
        // 20 gives 20, so each corner gets 20.
        r = max(0, min(r, baseRadius));
        radius = r;
        topLeftRadius = roundNW ? r : 0.0;
        topRightRadius = roundNE ? r : 0.0;
        bottomLeftRadius = roundSW ? r : 0.0;
        bottomRightRadius = roundSE ? r : 0.0;
    }

    private void appendRoundedRect(Path path, double x, double y) {
        PointView size = this.getNodeSize();
        // These hold the right and bottom coordinates, x plus width and y plus height.
        double width = x + size.getWidth();
        double height = y + size.getHeight();

        boolean round = CornerType.ROUND == this.getLineJoin();
        // Bezier control points sit this far from the corner point along each of its two edges.
        double topLeftA = topLeftRadius * KAPPA;
        double topRightA = topRightRadius * KAPPA;
        double bottomRightA = bottomRightRadius * KAPPA;
        double bottomLeftA = bottomLeftRadius * KAPPA;

        // Clockwise path, starting from the NW corner.
        path.clear();
        // Starts where the left edge meets the top-left corner, or at the corner itself when that
        // corner is square.
        path.moveTo(x, y + topLeftRadius);

        if (topLeftRadius > 0) {
            // ROUND joins draw a cubic curve; any other join cuts the corner with a straight
            // chamfer.
            if (round) {
                path.cubicTo(x, y + topLeftA, x + topLeftA, y, x + topLeftRadius, y);
            } else {
                path.lineTo(x + topLeftRadius, y);
            }
        }
        // An edge segment is drawn only when the two corner radii leave a gap. With two radii of
        // 20 on a 40 wide side, the corners join directly.
        boolean topHorizontalExtends = topLeftRadius + topRightRadius < size.getWidth();
        if (topHorizontalExtends) {
            path.lineTo(width - topRightRadius, y);
        }
        if (topRightRadius > 0) {
            if (round) {
                path.cubicTo(width - topRightA, y, width, y + topRightA, width, y + topRightRadius);
            } else {
                path.lineTo(width, y + topRightRadius);
            }
        }
        boolean rightVerticalExtends = topRightRadius + bottomRightRadius < size.getHeight();
        if (rightVerticalExtends) {
            path.lineTo(width, height - bottomRightRadius);
        }
        if (bottomRightRadius > 0) {
            if (round) {
                path.cubicTo(width, height - bottomRightA, width - bottomRightA, height, width - bottomRightRadius, height);
            } else {
                path.lineTo(width - bottomRightRadius, height);
            }
        }
        boolean bottomHorizontalExtends = bottomLeftRadius + bottomRightRadius < size.getWidth();
        if (bottomHorizontalExtends) {
            path.lineTo(x + bottomLeftRadius, height);
        }
        if (bottomLeftRadius > 0) {
            if (round) {
                path.cubicTo(x + bottomLeftA, height, x, height - bottomLeftA, x, height - bottomLeftRadius);
            } else {
                path.lineTo(x, height - bottomLeftRadius);
            }
        }

        // There is no explicit left edge: closing the path draws the line back to the start point.
        path.close();
    }

    @Override
    public Path createOutline() {
        // Uses a fresh Path at the node's real position rather than the shared scratch path, so
        // the caller can keep the result.
        PointView size = getNodeSize();
        Path path = new Path(17);
        this.appendRoundedRect(path, size.getX(), size.getY());
        return path;
    }

    private boolean isUniformCorners() {
        // A non-positive radius counts as uniform whatever corners are set.
        return CornerSet.NONE.equals(getGradientMode()) || getCornerRadius() <= 0;
    }

    private boolean isRoundCorners() {
        // Only when all four corners are curved can the built-in RoundRectangle2D shape be used.
        return CornerSet.ALL.equals(this.getGradientMode()) && CornerType.ROUND == getLineJoin();
    }

    private boolean containsPoint(@Nonnull Point point, double margin) {
        PointView size = getNodeSize();
        if (isNearPoint(size, point, margin)) {
            if (this.radius > 0) {
                double r1 = this.topLeftRadius;
                double r2 = this.topRightRadius;
                double r3 = this.bottomLeftRadius;
                double r4 = this.bottomRightRadius;
                double left = size.getX();
                double right = left + size.getWidth();

                // A point inside the central band between the widest left and right corner radii
                // is in the box, with no corner test needed. The vertical band below works the
                // same way.
                double horizontalLeft = left + max(r1, r3);
                double horizontalRight = right - max(r2, r4);
                if (horizontalLeft <= point.x && point.x <= horizontalRight) return true;

                double top = size.getY();
                double bottom = top + size.getHeight();

                double verticalTop = top + max(r1, r2);
                double verticalBottom = bottom - max(r3, r4);
                if (verticalTop <= point.y && point.y <= verticalBottom) return true;

                boolean round = CornerType.ROUND == this.getLineJoin();
                if (r1 > 0) { // NW corner
                    double centreX = left + r1, centreY = top + r1;
                    // Only points in the corner's quadrant beyond its centre can fall in the
                    // cut-away region.
                    if (point.x < centreX && point.y < centreY) {
                        if (isOutsideCorner(point, centreX, centreY, r1 + margin, round)) return false;
                    }
                }
                if (r2 > 0) { // NE corner
                    double centreX = right - r2, centreY = top + r2;
                    if (centreX < point.x && point.y < centreY) {
                        if (isOutsideCorner(point, centreX, centreY, r2 + margin, round)) return false;
                    }
                }
                if (r3 > 0) { // SW corner
                    double centreX = left + r3, centreY = bottom - r3;
                    if (point.x < centreX && centreY < point.y) {
                        if (isOutsideCorner(point, centreX, centreY, r3 + margin, round)) return false;
                    }
                }
                if (r4 > 0) { // SE corner
                    double centreX = right - r4, centreY = bottom - r4;
                    if (centreX < point.x && centreY < point.y) {
                        if (isOutsideCorner(point, centreX, centreY, r4 + margin, round)) return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private static boolean isOutsideCorner(@Nonnull Point point, double centreX, double centreY, double radius, boolean round) {
        double dx = point.x - centreX, dy = point.y - centreY;
        if (round) { // Euclidean distance
            // Example with centre (10,10) and radius 10: point (2,2) gives 128 > 100, so it is
            // outside; point (5,5) gives 50, so it is inside.
            return dx * dx + dy * dy > radius * radius;
        } else { // "Taxicab" distance
            // Taxicab distance traces the straight chamfer. For (5,5) it is 10, which lies on the
            // cut line and counts as inside; for (2,2) it is 16, which is outside.
            return abs(dx) + abs(dy) > radius;
        }
    }

    private static boolean intersects(PointView size, @Nonnull Bounds r) {
        return Geometry.rectIntersectsRect(size.getX(), size.getY(), size.getWidth(), size.getHeight(), r.minX, r.minY, r.width, r.height);
    }

    private static boolean isNearPoint(PointView size, @Nonnull Point point, double r) {
        return Geometry.isPointNear(size.getX(), size.getY(), size.getWidth(), size.getHeight(), point.x, point.y, r);
    }

    protected boolean isAntiAliased() {
        return getAttributes().isEnabled();
    }

    private final static double KAPPA = 0.447715250169206;

    /**Stores state information for a {@link ShapeRenderer}.**/
    private static final class ShapeState {
        /**
         * Geometry last applied to the shape. The defaults matter only until update runs, which
         * createNode calls at once.
         */
        double width;
        double height;
        double radius;
        CornerSet gradientMode = CornerSet.NONE;
        CornerType lineJoin = CornerType.ROUND;
        /**
         * Corner category the shape was built for. updateNode checks it apart from isChanged
         * because a change here needs a new shape.
         */
        private boolean uniformCorners;
        private boolean roundCorners;

        /**Updates all state values.**/
        final void update(PointView size, double radius, @Nonnull CornerSet gradientMode, @Nonnull CornerType lineJoin, boolean uniform, boolean rounded) {
            this.width = size.getWidth();
            this.height = size.getHeight();
            this.radius = radius;
            this.gradientMode = gradientMode;
            this.lineJoin = lineJoin;
            this.uniformCorners = uniform;
            this.roundCorners = rounded;
        }

        final boolean isChanged(PointView size, double radius, @Nonnull CornerSet gradientMode, @Nonnull CornerType lineJoin) {
            // Doubles are compared exactly, so any change in size or radius, however small,
            // triggers a rebuild.
            return this.width != size.getWidth() || this.height != size.getHeight() || this.radius != radius
                    || !this.gradientMode.equals(gradientMode) || this.lineJoin != lineJoin;
        }
    }

    /**
     * Marks painters made by createNode and carries their state, so updateNode can recognise and
     * reuse them.
     */
    private static final class ShapeNode extends RenderGroup {
        ShapeState state;

        public void setState(ShapeState state) {
            this.state = state;
        }

        public ShapeState getState() {
            return this.state;
        }
    }

}
