/*
 * Draws, measures and hit-tests a graph node as one of several box shapes chosen by its BoxStyle.
 * Each create* factory checks that the given style is a BoxStyle, stores it and the node in this
 * instance's fields and returns this same object in the requested role, or a shared no-op object
 * otherwise. The other methods therefore only work after a factory call, and every role sees the
 * most recent style and node. Rectangles, rounded rectangles, ellipses and pills are built
 * directly from java.awt.geom shapes and the node's bounds. Every other shape is forwarded to an
 * internal PathStyle delegate, which updateStyle loads with a unit path, paints and an aspect
 * ratio. When the style asks for it, toBounds narrows the node frame to the shape's aspect ratio,
 * and most geometric answers go through it.
 */
package app.graph.style.node;

import app.binding.Lookup;
import app.binding.Node2;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;

import app.util.Attributes;
import app.util.ImageFilters;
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

import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ShapeNode implements RenderState, Clipper, Geometry2, Handler, PopupFilter, HitTester2, Lookup, Brush, InputFilter
{
    /**
     * Style of the last node passed to a factory method. Shape, paint and aspect queries all read
     * it, so it must be set before any of them runs.
     */
    private BoxStyle style;

    /**
     * Node whose frame gives the position and size. It is also handed to the delegate's view
     * state, so the path shapes are laid out on the same node.
     */
    private Node2 target;

    /**
     * Width-to-height ratio that getAspectRatio returns for TRIANGLE, TRIANGLE2 and HEXAGON when
     * the aspect is kept.
     */
    private static final double TRIANGLE_SCALE = 1.1547;

    private static final double TRIANGLE_SCALE_ALT = 1.1547;

    /**
     * Aspect ratio used for HEXAGON2 when the aspect is kept.
     */
    private static final double HEXAGON_SCALE2 = 0.8660258075690656;

    /**
     * Aspect ratio used for STAR5 and STAR5_UP when the aspect is kept.
     */
    private static final double STAR5_SCALE = 1.0514622;

    /**
     * Aspect ratio used for STAR6 when the aspect is kept.
     */
    private static final double STAR6_SCALE = 0.8660254;

    /**
     * Draws every path-based shape. It starts with a placeholder path and no paint or border, and
     * updateStyle replaces all of these whenever a path shape is active.
     */
    private final PathStyle delegate = configure(new PathStyle(ShapeFactory.ribbon, null));

    /**
     * Radius, not diameter, of the ROUND_RECTANGLE corners. createNode doubles it because
     * RoundRectangle2D takes arc sizes, so the default 10 gives arcs of 20.
     */
    private double cornerRadius = 10;

    @Nonnull
    protected final BoxStyle getStyle()
    {
        return style;
    }

    protected final void setStyle(@Nonnull final BoxStyle style)
    {
        this.style = style;
    }

    @Nonnull
    protected final Node2 getTarget()
    {
        return target;
    }

    protected final void setTarget(@Nonnull final Node2 target)
    {
        this.target = target;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Brush createBrush(final Node2 node, final NodeStyle renderNode)
    {
        // A style that is not a BoxStyle gets the shared empty renderer and leaves this instance's
        // fields untouched. For a BoxStyle the delegate is synced at once, so createNode can
        // forward to it.
        final BoxStyle e = renderNode instanceof BoxStyle element1 ? element1 : null;

        if (e != null) {
            setStyle(e);
            setTarget(node);
            updateStyle();

            return this;
        }

        return EmptyRenderer.INSTANCE;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Geometry2 createGeometry(final Node2 node, final NodeStyle renderNode)
    {
        // Same pattern as createBrush. The returned geometry answers resolve and the visibility
        // tests from the new style's bounds.
        final BoxStyle e = renderNode instanceof BoxStyle element ? element : null;

        if (e != null) {
            setStyle(e);
            setTarget(node);
            updateStyle();

            return this;
        }

        return Geometry2.emptyResolver;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public HitTester2 createHitTester(final Node2 node, final NodeStyle renderNode)
    {
        // Falls back to HitTester2.ALWAYS, so a node without a BoxStyle accepts every hit test.
        final BoxStyle e = renderNode instanceof BoxStyle element ? element : null;

        if (e != null) {
            setStyle(e);
            setTarget(node);
            updateStyle();

            return this;
        }

        return HitTester2.ALWAYS;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public PopupFilter createPopupFilter(final Node2 node, final NodeStyle renderNode)
    {
        // Same scheme as the other factories, with PopupFilter.ALWAYS as the fallback.
        final BoxStyle e = renderNode instanceof BoxStyle element ? element : null;

        if (e != null) {
            setStyle(e);
            setTarget(node);
            updateStyle();

            return this;
        }

        return PopupFilter.ALWAYS;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Handler createHandler(final Node2 node, final NodeStyle renderNode)
    {
        // Does not call updateStyle, so the delegate keeps its previous path until another factory
        // or lookup syncs it.
        final BoxStyle e = renderNode instanceof BoxStyle element ? element : null;

        if (e != null) {
            setStyle(e);
            setTarget(node);
            return this;
        }

        return Handler.acceptNone;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Lookup createLookup(final Node2 node, final NodeStyle renderNode)
    {
        // Also skips updateStyle. Instead, lookup resyncs the delegate on each successful request.
        final BoxStyle e = renderNode instanceof BoxStyle element ? element : null;

        if (e != null) {
            setStyle(e);
            setTarget(node);
            return this;
        }

        return Lookup.EMPTY;
    }

    @Override
    @Nullable public <TLookup> TLookup lookup(final Class<TLookup> target)
    {
        // Any interface this class implements is served by this instance itself, after the
        // delegate is resynced with the current style. Any other type yields null.
        if (target.isInstance(this)) {
            updateStyle();
            return target.cast(this);
        }

        return null;
    }

    @Attributes(nullable = false, required = true)
    @Override
    public boolean accepts(final ToolContext context, @Nonnull final Bounds bounds)
    {
        // Tests the aspect-adjusted bounds rather than the raw frame. With the aspect kept, a
        // region that only covers the empty margin of the frame therefore misses the node.
        return bounds.intersects(toBounds(getFrame()));
    }

    @Override
    @Attributes(nullable = false, required = true)
    public boolean accepts(final Viewport viewport, @Nonnull final Bounds bounds)
    {
        // Same intersection test as the tool-context overload, applied to a viewport region.
        return bounds.intersects(toBounds(getFrame()));
    }

    @Attributes(nullable = false, required = true)
    @Nonnull
    @Override
    public Bounds resolve(final Viewport context)
    {
        // The reported bounds are the aspect-adjusted box, for example 115.47 by 100 for a
        // kept-aspect TRIANGLE in a 200 by 100 frame.
        return toBounds(getFrame());
    }

    @Override public Clipper createClipper(final Node2 node, final NodeStyle renderState)
    {
        // Falls back to EmptyClipper.INSTANCE. For a BoxStyle the delegate is synced, so the
        // forwarding in intersectSegment, containsPoint and createOutline sees the right path.
        final BoxStyle e = renderState instanceof BoxStyle element ? element : null;

        if (e != null) {
            setStyle(e);
            setTarget(node);
            updateStyle();

            return this;
        }

        return EmptyClipper.INSTANCE;
    }

    @Nonnull
    public final PointView getFrame()
    {
        // Raw node frame. Callers pass it through toBounds before drawing or testing.
        return getTarget().getPointView();
    }

    // region Customization

    private static PathStyle configure(final PathStyle renderer)
    {
        // Clears paint and border, so the new delegate draws nothing until updateStyle assigns
        // them.
        renderer.setPaint(null);
        renderer.setBorder(null);
        return renderer;
    }

    public double getCornerRadius()
    {
        return this.cornerRadius;
    }

    public void setCornerRadius(final double cornerRadius)
    {
        this.cornerRadius = cornerRadius;
    }

    @Override public Painter createNode(final RenderContext ctx)
    {
        // Always builds a fresh painter. updateNode later reuses that painter's shape object while
        // the type still matches.
        final BoxShape shapeType = getShapeType();

        final Bounds bounds = toBounds(getFrame());

        switch (shapeType) {
            case ROUND_RECTANGLE: {
                // The arc sizes are twice the radius because RoundRectangle2D expects arc width
                // and height.
                final RoundRectangle2D.Double rect = new RoundRectangle2D.Double(
                        bounds.getX(),
                        bounds.getY(),
                        bounds.getWidth(),
                        bounds.getHeight(),
                        getCornerRadius() * 2,
                        getCornerRadius() * 2
                );
                return new ShapeRenderer(rect, getFill(), resolvePaint(bounds));
            }
            case ELLIPSE: {
                final Ellipse2D.Double ellipse = new Ellipse2D.Double(
                        bounds.getX(),
                        bounds.getY(),
                        bounds.getWidth(),
                        bounds.getHeight()
                );
                return new ShapeRenderer(ellipse, getFill(), resolvePaint(bounds));
            }
            case PILL: {
                final double w = bounds.width;
                final double h = bounds.height;
                // The arcs equal the shorter side, so the short ends become half circles. A 120 by
                // 40 box gives r = 20 and arcs of 40.
                final double r = Math.min(w, h) * 0.5;

                final RoundRectangle2D.Double pill = new RoundRectangle2D.Double(
                        bounds.getX(), bounds.getY(), w, h,
                        r * 2, r * 2
                );
                return new ShapeRenderer(pill, getFill(), resolvePaint(bounds));

            }
            case TRIANGLE:
            case TRIANGLE2:

            case SHEARED_RECTANGLE:
            case SHEARED_RECTANGLE2:
            case TRAPEZ:
            case TRAPEZ2:
            case FAT_ARROW:
            case FAT_ARROW2:

            case STAR5:
            case STAR5_UP:
            case STAR6:
            case STAR8:

            case HEXAGON:
            case HEXAGON2:
            case OCTAGON:
            case DIAMOND:

                // Relies on the factory's updateStyle call having loaded the delegate with this
                // type's path. The cast expects the delegate's brush to yield a ShapeRenderer.
                return (ShapeRenderer) delegate.getViewState()
                        .createBrush(getTarget(), delegate)
                        .createNode(ctx);

            case RECTANGLE:
            default:
                // Also handles any shape value not named above.
                final Rectangle2D.Double rect = new Rectangle2D.Double(
                        bounds.getX(),
                        bounds.getY(),
                        bounds.getWidth(),
                        bounds.getHeight()
                );
                return new ShapeRenderer(rect, getFill(), resolvePaint(bounds));
        }
    }

    @Override public Painter updateNode(final RenderContext ctx, final Painter painter)
    {
        // A painter of another kind cannot be reused and is rebuilt. Below, a reused painter whose
        // shape class does not match the current type is rebuilt as well.
        if (!(painter instanceof ShapeRenderer)) {
            return createNode(ctx);
        }

        final BoxShape shapeType = getShapeType();

        final Bounds bounds = toBounds(getFrame());

        final ShapeRenderer delegate = (ShapeRenderer) painter;

        // The stroke colour is refreshed before the type check. If a rebuild follows, createNode
        // sets it again.
        delegate.setStrokeStyle(getFill());

        switch (shapeType) {
            case RECTANGLE: {
                // A shape is updated in place only when it has exactly this class. A painter left
                // over from another type, such as an ellipse, is replaced.
                if (!(delegate.getShape() instanceof Rectangle2D.Double rectShape)) {
                    return createNode(ctx);
                }
                rectShape.setRect(
                        bounds.getX(),
                        bounds.getY(),
                        bounds.getWidth(),
                        bounds.getHeight()
                );
                delegate.setFillPaint(resolvePaint(bounds));
                return delegate;
            }
            case ROUND_RECTANGLE: {
                // PILL also uses RoundRectangle2D.Double, so switching between PILL and
                // ROUND_RECTANGLE reuses the painter and only resets the arcs.
                if (!(delegate.getShape() instanceof RoundRectangle2D.Double roundShape)) {
                    return createNode(ctx);
                }
                roundShape.setRoundRect(
                        bounds.getX(),
                        bounds.getY(),
                        bounds.getWidth(),
                        bounds.getHeight(),
                        getCornerRadius() * 2,
                        getCornerRadius() * 2
                );
                delegate.setFillPaint(resolvePaint(bounds));
                return delegate;
            }
            case ELLIPSE: {
                if (!(delegate.getShape() instanceof Ellipse2D.Double ellipseShape)) {
                    return createNode(ctx);
                }
                ellipseShape.setFrame(
                        bounds.getX(),
                        bounds.getY(),
                        bounds.getWidth(),
                        bounds.getHeight()
                );
                delegate.setFillPaint(resolvePaint(bounds));
                return delegate;

            }

            case PILL: {
                final double w = bounds.width;
                final double h = bounds.height;
                final double r = Math.min(w, h) * 0.5;

                if (!(delegate.getShape() instanceof RoundRectangle2D.Double pillShape)) {
                    return createNode(ctx);
                }
                pillShape.setRoundRect(
                        bounds.getX(), bounds.getY(), w, h,
                        r * 2, r * 2
                );

                delegate.setFillPaint(resolvePaint(bounds));

                return delegate;

            }

            case TRIANGLE:
            case TRIANGLE2:

            case SHEARED_RECTANGLE:
            case SHEARED_RECTANGLE2:
            case TRAPEZ:
            case TRAPEZ2:
            case FAT_ARROW:
            case FAT_ARROW2:

            case STAR5:
            case STAR5_UP:
            case STAR6:
            case STAR8:

            case HEXAGON:
            case HEXAGON2:
            case OCTAGON:
            case DIAMOND:

                // Hands the existing painter to the delegate's brush, which decides whether it can
                // reuse it.
                return ShapeNode.this.delegate.getViewState()
                        .createBrush(getTarget(), ShapeNode.this.delegate)
                        .updateNode(ctx, painter);

            default:
                // Any other shape value always gets a fresh painter.
                return createNode(ctx);

        }
    }

    private Paint resolvePaint(final PointView bounds)
    {
        // The style's stroke paint becomes the fill, while its fill colour becomes the stroke
        // style.
        final Paint paint = getStroke();

        // A gradient is remapped to the shape's bounds only when the style is filled. updateStyle
        // sets the delegate's gradient-relative flag from the same condition, so both drawing
        // paths agree.
        if (style.isFilled() && paint instanceof MultipleGradientPaint s) {
            return ImageFilters.transformGradient(s, bounds);
        } else {
            return paint;
        }
    }

    // endregion

    // region Input Filter
    @Override
    public boolean accepts(final ToolContext context, final @Nonnull Point point)
    {
        // Point hit test whose tolerance comes from the tool context's scale.
        final PointView frame = getFrame();

        switch (getShapeType()) {
            case RECTANGLE: {
                final Bounds bounds = toBounds(frame);

                return Geometry.isPointNear(
                        bounds.minX,
                        bounds.minY,
                        bounds.width,
                        bounds.height,
                        point.x,
                        point.y,
                        context.getScale()
                );
            }
            case ROUND_RECTANGLE: {
                return app.geometry.Geometry2.pointNearRectTolerance(point, toBounds(frame), getCornerRadius(), context.getScale());
            }
            case ELLIPSE:
                return app.geometry.Geometry2.ellipseContains(toBounds(frame), point, context.getScale());
            case PILL: {

                final Bounds bounds = toBounds(frame);

                // The pill radius matches createNode: half the shorter side.
                return app.geometry.Geometry2.pointNearRectTolerance(point, bounds, Math.min(bounds.width, bounds.height) * 0.5,
                        context.getScale()
                );

            }

            case TRIANGLE:
            case TRIANGLE2:

            case SHEARED_RECTANGLE:
            case SHEARED_RECTANGLE2:
            case TRAPEZ:
            case TRAPEZ2:
            case FAT_ARROW:
            case FAT_ARROW2:

            case STAR5:
            case STAR5_UP:
            case STAR6:
            case STAR8:

            case HEXAGON:
            case HEXAGON2:
            case OCTAGON:
            case DIAMOND:

                // Path shapes are hit-tested by a tester built from the delegate's view state
                // against its current path.
                return delegate.getViewState()
                        .createHitTester(getTarget(), ShapeNode.this.delegate)
                        .accepts(context, point);

            default:
                // Any other shape value is tested against the raw frame, without the aspect
                // adjustment used elsewhere.
                return Geometry.isPointNear(
                        frame.getX(),
                        frame.getY(),
                        frame.getWidth(),
                        frame.getHeight(),
                        point.x,
                        point.y,
                        context.getScale()
                );
        }
    }

    @Override public boolean accept(final @Nonnull ToolContext ctx, final @Nonnull Path region)
    {
        final PointView frame = getFrame();

        switch (getShapeType()) {
            case RECTANGLE:
                // A rectangle compares the region with the adjusted bounds directly, without
                // building an outline.
                return region.intersectsPath(toBounds(frame), ctx.getScale());
            case TRIANGLE:
            case TRIANGLE2:

            case SHEARED_RECTANGLE:
            case SHEARED_RECTANGLE2:
            case TRAPEZ:
            case TRAPEZ2:
            case FAT_ARROW:
            case FAT_ARROW2:

            case STAR5:
            case STAR5_UP:
            case STAR6:
            case STAR8:

            case HEXAGON:
            case HEXAGON2:
            case OCTAGON:
            case DIAMOND:

                // Reaches the delegate's input filter through lookup, which syncs the delegate
                // first. This assumes lookup never yields null for InputFilter.
                return delegate.getViewState()
                        .createLookup(getTarget(), ShapeNode.this.delegate)
                        .<InputFilter>lookup(InputFilter.class)
                        .accept(ctx, region);

            default:
                // Rounded rectangles, ellipses, pills and any other value are tested against the
                // path from createOutline.
                return region.intersectsPath(createOutline(), ctx.getScale());
        }
    }

    // endregion

    @Override
    @Nullable
    public Point intersectSegment(@Nonnull final Point lineStart, @Nonnull final Point lineEnd)
    {
        // Returns the point where the segment from lineStart to lineEnd meets the shape border, or
        // null when none is found.
        switch (getShapeType()) {
            case ROUND_RECTANGLE:
                return app.geometry.Geometry2.roundedRectHit(lineStart, lineEnd, toBounds(getFrame()), getCornerRadius());
            case ELLIPSE:
                final Bounds ellipseBounds = toBounds(getFrame());
                return app.geometry.Geometry2.ellipseSegmentHit(ellipseBounds, lineStart, lineEnd);
            case PILL: {
                final Bounds bounds = toBounds(getFrame());
                // Uses the same half-shorter-side radius as drawing.
                return app.geometry.Geometry2.roundedRectHit(lineStart, lineEnd, bounds, Math.min(bounds.width, bounds.height) * 0.5);
            }

            case TRIANGLE:
            case TRIANGLE2:

            case SHEARED_RECTANGLE:
            case SHEARED_RECTANGLE2:
            case TRAPEZ:
            case TRAPEZ2:
            case FAT_ARROW:
            case FAT_ARROW2:

            case STAR5:
            case STAR5_UP:
            case STAR6:
            case STAR8:

            case HEXAGON:
            case HEXAGON2:
            case OCTAGON:
            case DIAMOND:

                return delegate.getViewState()
                        .createClipper(getTarget(), ShapeNode.this.delegate)
                        .intersectSegment(lineStart, lineEnd);

            case RECTANGLE:
            default:
                // Rectangles and any other value clip the segment against the adjusted bounds.
                return toBounds(getFrame()).clipSegment(lineStart, lineEnd);
        }
    }

    @Override
    public boolean containsPoint(@Nonnull final Point point)
    {
        // Exact containment with no scale tolerance, unlike the hit tests in accepts.
        switch (getShapeType()) {
            case ROUND_RECTANGLE:
                return app.geometry.Geometry2.pointNearRect(point, toBounds(getFrame()), getCornerRadius());
            case ELLIPSE:
                // Converts the bounds with Geometry.toRect and passes a zero tolerance, so only
                // points within the ellipse count.
                return app.geometry.Geometry2.ellipseContains(Geometry.toRect(toBounds(getFrame())), point, 0);
            case PILL: {

                final Bounds bounds = toBounds(getFrame());

                return app.geometry.Geometry2.pointNearRect(point, bounds, Math.min(bounds.width, bounds.height) * 0.5);

            }

            case TRIANGLE:
            case TRIANGLE2:

            case SHEARED_RECTANGLE:
            case SHEARED_RECTANGLE2:
            case TRAPEZ:
            case TRAPEZ2:
            case FAT_ARROW:
            case FAT_ARROW2:

            case STAR5:
            case STAR5_UP:
            case STAR6:
            case STAR8:

            case HEXAGON:
            case HEXAGON2:
            case OCTAGON:
            case DIAMOND:

                return delegate.getViewState()
                        .createClipper(getTarget(), ShapeNode.this.delegate)
                        .containsPoint(point);

            case RECTANGLE:
            default:
                return toBounds(getFrame()).containsPoint(point);
        }
    }

    // region State Accessors

    @Nonnull
    protected BoxShape getShapeType()
    {
        // Every shape choice comes from the current style. This throws if no factory call has set
        // the style yet.
        return style.getShape();
    }

    @Nullable
    protected Paint getStroke()
    {
        return style.getStroke();
    }

    @Nullable
    protected Colour getFill()
    {
        return style.getFill();
    }

    protected boolean isKeepAspect()
    {
        // Aspect keeping is read from the style's rounded flag. It controls toBounds, the
        // delegate's aspect ratio and which star paths are chosen.
        return style.isRounded();
    }

    protected double getAspectRatio()
    {
        // Width divided by height that toBounds enforces. Shapes not listed, including RECTANGLE,
        // ELLIPSE, STAR8, OCTAGON and DIAMOND, use a square box of ratio 1.
        switch (getShapeType()) {
            case TRAPEZ:
            case TRAPEZ2:

            case PILL:

            case SHEARED_RECTANGLE:
            case SHEARED_RECTANGLE2:
                return 2;

            case FAT_ARROW:
            case FAT_ARROW2:

                return 2;

            case TRIANGLE:
            case TRIANGLE2:

                return TRIANGLE_SCALE;
            case STAR5:
            case STAR5_UP:

                return STAR5_SCALE;

            case STAR6:
                return STAR6_SCALE;
            case HEXAGON: {
                return TRIANGLE_SCALE;
            }

            case HEXAGON2:
                return HEXAGON_SCALE2;

            default:
                return 1;
        }
    }
    // endregion

    protected void updateStyle()
    {
        // Only the path-based shapes are drawn through the delegate.
        switch (getShapeType()) {
            case TRIANGLE -> delegate.setPath(ShapeFactory.unitHalfRoundLeft);
            case TRIANGLE2 -> delegate.setPath(ShapeFactory.unitHalfRoundRight);

            case SHEARED_RECTANGLE -> delegate.setPath(ShapeFactory.unitCornerTabLeft);
            case SHEARED_RECTANGLE2 -> delegate.setPath(ShapeFactory.unitCornerTabRight);

            case TRAPEZ -> delegate.setPath(ShapeFactory.unitBottomTab);
            case TRAPEZ2 -> delegate.setPath(ShapeFactory.unitTopTab);

            case FAT_ARROW -> delegate.setPath(ShapeFactory.arrowRight);
            case FAT_ARROW2 -> delegate.setPath(ShapeFactory.notchedRight);

            // With the aspect kept, the star shapes switch to their built variants, so the chosen
            // path depends on the rounded flag as well as the shape.
            case STAR5 -> delegate.setPath(isKeepAspect() ? ShapeFactory.builtFivePetals :
                    ShapeFactory.fivePetals);
            case STAR5_UP -> delegate.setPath(isKeepAspect() ? ShapeFactory.builtFivePetalsRotated :
                    ShapeFactory.fivePetalsRotated);

            case STAR6 -> delegate.setPath(isKeepAspect() ? ShapeFactory.builtSixPetals : ShapeFactory.sixPetals);

            case STAR8 -> delegate.setPath(ShapeFactory.eightPetals);

            case HEXAGON -> delegate.setPath(ShapeFactory.unitTabShape);
            case HEXAGON2 -> delegate.setPath(ShapeFactory.unitWideTabShape);
            case OCTAGON -> delegate.setPath(ShapeFactory.unitNotchedRect);

            case DIAMOND -> delegate.setPath(ShapeFactory.unitSquareNotchShape);

            default -> {
                // The shapes drawn directly return before touching the delegate, which keeps
                // whatever path and paints the last path shape left.
                return;
            }
        }

        delegate.setPaint(getStroke());
        delegate.setBorder(getFill());

        // Passes zero when the aspect is not kept, and otherwise the same ratio toBounds uses.
        delegate.setAspectRatio(isKeepAspect() ? getAspectRatio() : 0);
        delegate.setGradientRelative(style.isFilled());
    }

    @Override
    public Path createOutline()
    {
        final BoxShape shapeType = getShapeType();

        switch (shapeType) {
            case ROUND_RECTANGLE: {
                final Bounds bounds = toBounds(getFrame());
                // Path.createRoundRect takes the radius itself, whereas createNode doubles it for
                // the AWT arc.
                return Path.createRoundRect(
                        bounds.minX,
                        bounds.minY,
                        bounds.width,
                        bounds.height,
                        getCornerRadius()
                );

            }
            case ELLIPSE: {
                final Bounds bounds = toBounds(getFrame());
                final Path shape = new Path(13);

                shape.appendEllipse(bounds, false);

                return shape;
            }

            case PILL: {
                final Bounds bounds = toBounds(getFrame());

                final double w = bounds.width;
                final double h = bounds.height;
                final double r = Math.min(w, h) * 0.5;

                return Path.createRoundRect(bounds.minX, bounds.minY, w, h, r);
            }

            case TRIANGLE:
            case TRIANGLE2:

            case SHEARED_RECTANGLE:
            case SHEARED_RECTANGLE2:
            case TRAPEZ:
            case TRAPEZ2:
            case FAT_ARROW:
            case FAT_ARROW2:

            case STAR5:
            case STAR5_UP:
            case STAR6:
            case STAR8:

            case HEXAGON:
            case HEXAGON2:
            case OCTAGON:
            case DIAMOND:

                // Path shapes return the delegate's outline, built from the path set in
                // updateStyle.
                return delegate.getViewState()
                        .createClipper(getTarget(), ShapeNode.this.delegate)
                        .createOutline();

            case RECTANGLE:
            default:

                final Path shape = new Path(4);

                shape.appendRectangle(toBounds(getFrame()), false);

                return shape;
        }
    }

    @Nonnull private Bounds toBounds(final PointView frame)
    {

        // Without a kept aspect the frame is used as it is.
        if (!isKeepAspect()) {
            return Geometry.toRect(frame);
        }

        final double w = frame.getWidth();
        final double h = frame.getHeight();

        // r is the frame's ratio and k the target, and whichever side is too long shrinks. For a
        // 200 by 100 TRIANGLE frame, r = 2 exceeds k = 1.1547, so the width becomes 115.47. For a
        // 50 by 100 PILL frame, r = 0.5, so the height becomes 25. A zero height makes r infinite,
        // so the width becomes k times 0.
        final double r = w / h;
        final double k = getAspectRatio();

        final double w2 = (r > k) ? (k * h) : w;
        final double h2 = (r > k) ? h : (w / k);

        // Centres the reduced box in the frame: an inset of 42.265 on each side in the triangle
        // example, and 37.5 above and below in the pill example.
        final double x = frame.getX() + (w - w2) * 0.5;
        final double y = frame.getY() + (h - h2) * 0.5;

        return new Bounds(x, y, w2, h2);
    }
}
