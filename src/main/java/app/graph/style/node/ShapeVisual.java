/*
 * Adapts an AbstractNodeStyle to a node, acting as renderer, hit tester, clipper, geometry, popup
 * filter, handler and lookup from one instance that each factory call rebinds to the latest node
 * and style. Painting asks the style for a Swing component inside a guarded render context and
 * wraps it in a TemplateStyleRenderer, which is refreshed from the node's box on update. The
 * clipper, popup, geometry and hit-test factories first ask the style's descriptor for its own
 * implementation and fall back to this instance. Hit testing and clipping start from the node's
 * rectangular box and refine with the style's outline mapped into that box when one exists.
 * Measuring builds a throwaway component and reads its preferred size.
 */
package app.graph.style.node;

import app.binding.Lookup;
import app.binding.Node2;
import app.binding.StyleDescriptor;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.util.Attributes;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.Factory;
import app.view.ViewTransformContext;
import app.view.Viewport;
import app.view.input.AnchorProvider;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.ItemPositionProvider;
import app.view.input.LinkStyleProvider;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.Dimension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;

/**
 * Node style renderer that shows a component created by an {@link AbstractNodeStyle}
 * and provides hit testing, clipping, bounds and lookup for the node.
 */
public class ShapeVisual implements
    RenderState,
    Clipper,
    Geometry2,
    Handler,
    PopupFilter,
    InputFilter,
    HitTester2,
    Lookup,
    Brush
{
    /**
     * ItemPositionProvider handed out by lookup. Each provide call returns the padding from
     * getLayoutData for the captured style, whatever node is passed in.
     */
    private static final class ContextLookup implements ItemPositionProvider {
        private final ShapeVisual owner;
        private final AbstractNodeStyle style;

        public ContextLookup(ShapeVisual owner, AbstractNodeStyle style) {
            this.owner = owner;
            this.style = style;
        }

        @Nonnull
        @Override
        public final Insets provide(Node2 context) {
            return owner.getLayoutData(style);
        }
    }

    /**
     * Style and node from the most recent factory or measure call. Every query method reads them,
     * so a factory call must come first.
     */
    private AbstractNodeStyle style;
    private Node2 context;

    @Nonnull
    protected final AbstractNodeStyle getStyle() {
        return style;
    }
    protected final void setStyle(@Nonnull AbstractNodeStyle style) {
        this.style = style;
    }

    @Nonnull
    protected final Node2 getContext() {
        return context;
    }
    protected final void setContext(@Nonnull Node2 context) {
        this.context = context;
    }

    /**
     * Hook run after the brush, clipper, popup, geometry, hit-test and measure calls, and after
     * lookup returns this; empty here.
     */
    protected void onStateChanged() {}

    @Override
    @Attributes(nullable = false, required = true)
    public Brush createBrush(Node2 context, NodeStyle nodeStyle)
    {
        // Styles that are not AbstractNodeStyle get the empty renderer, and the stored style and
        // node stay as they were.
        AbstractNodeStyle abstractStyle = nodeStyle instanceof AbstractNodeStyle
            ? (AbstractNodeStyle) nodeStyle
            : null;
        if (abstractStyle != null) {
            setStyle(abstractStyle);
            setContext(context);
            onStateChanged();
            return this;
        } else {
            return EmptyRenderer.INSTANCE;
        }
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Handler createHandler(Node2 context, NodeStyle nodeStyle) {
        AbstractNodeStyle abstractStyle = nodeStyle instanceof AbstractNodeStyle
                ? (AbstractNodeStyle) nodeStyle
                : null;
        if (abstractStyle != null) {
            setStyle(abstractStyle);
            setContext(context);
            return this;
        } else {
            return Handler.acceptNone;
        }
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Lookup createLookup(Node2 context, NodeStyle nodeStyle)
    {
        AbstractNodeStyle abstractStyle = nodeStyle instanceof AbstractNodeStyle
                ? (AbstractNodeStyle) nodeStyle
                : null;
        if (abstractStyle != null) {
            setStyle(abstractStyle);
            setContext(context);
            return this;
        } else {
            return Lookup.EMPTY;
        }
    }

    @Override
    @Attributes(nullable = false, required = true)
    public boolean accepts(Viewport viewport, @Nonnull Bounds rect)
    {
        // Visibility is a plain box intersection; the outline is ignored here.
        return rect.intersects(new Bounds(getPoint()));
    }

    @Override
    @Nonnull
    @Attributes(nullable = false, required = true)
    public Bounds resolve(Viewport viewport)
    {
        return new Bounds(getPoint());
    }

    /**
     * Returns start unchanged when it lies outside the box. Returns null when end lies inside the
     * box. Otherwise returns the crossing point found by clipSegment.
     */
    @Nullable
    private Point clipLine(@Nonnull Point start, @Nonnull Point end) {
        Bounds bounds = Geometry.toRect(getPoint());

        if (!bounds.intersectsCircle(start, 0))
            return start;

        if (bounds.intersectsCircle(end, 0))
            return null;

        return bounds.clipSegment(start, end);
    }

    @Nonnull
    public final PointView getPoint() {
        return context.getPointView();
    }

    @Override
    public Painter createNode(RenderContext context) {
        // The fresh ShadowHolder goes both into the guarded context used to create the component
        // and into the renderer. The registered cleanup calls disposeFromCanvas on the renderer.
        Guard.ShadowHolder holder = new Guard.ShadowHolder();
        JComponent component = getStyle().createComponent(guardContext(context, holder), getContext());

        TemplateStyleRenderer renderer = new TemplateStyleRenderer(holder, component, getContext());

        renderer.updateFromPort(context, getContext().getPointView(), getStyle());
        Factory.fireValueEvent(context, renderer, (ctx, node, flag) -> {
            ((TemplateStyleRenderer)node).disposeFromCanvas(ctx, flag);
            return node;
        });

        return renderer;
    }

    @Override
    public Painter updateNode(RenderContext context, Painter painter) {
        // Only a TemplateStyleRenderer is reused, refreshed from the node's current box and style.
        // Anything else gets a node event and a new painter.
        TemplateStyleRenderer renderer = painter instanceof TemplateStyleRenderer
            ? (TemplateStyleRenderer) painter
            : null;
        if (renderer != null) {
            renderer.updateFromPort(context, getContext().getPointView(), getStyle());
            return renderer;
        } else {
            Factory.fireNodeEvent(context, painter);
            return createNode(context);
        }
    }

    /**
     * Overridable outline hook. A null outline makes the hit tests and clipping below treat the
     * node as its plain box.
     */
    protected Path getGroupBounds(AbstractNodeStyle style) { return style.getOutline(); }

    @Override
    public Clipper createClipper(Node2 context, NodeStyle nodeStyle)
    {
        // A clipper supplied by the style's descriptor takes precedence over this instance.
        Clipper clipper = lookupTyped(Clipper.class, context, nodeStyle);
        if (clipper != null) {
            return clipper;
        }

        AbstractNodeStyle abstractStyle = nodeStyle instanceof AbstractNodeStyle
                ? (AbstractNodeStyle) nodeStyle
                : null;
        if (abstractStyle != null) {
            setStyle(abstractStyle);
            setContext(context);
            onStateChanged();
            return this;
        } else {
            return EmptyClipper.INSTANCE;
        }
    }

    /**
     * Resolves type c from the descriptor of an AbstractNodeStyle. It yields null for other
     * styles, or when the result is not an instance of c, so callers fall back to their own
     * handling.
     */
    private <T> T lookupTyped(Class<T> c, Node2 context, NodeStyle nodeStyle) {
        if (nodeStyle instanceof AbstractNodeStyle) {
            Object found;
            return (c.isInstance(found = getPort((AbstractNodeStyle)nodeStyle).resolve(context, c)))
                ? (T)found
                : null;
        }
        return null;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public PopupFilter createPopupFilter(Node2 context, NodeStyle nodeStyle)
    {
        PopupFilter filter = lookupTyped(PopupFilter.class, context, nodeStyle);
        if (filter != null)
            return filter;

        AbstractNodeStyle abstractStyle = nodeStyle instanceof AbstractNodeStyle
                ? (AbstractNodeStyle) nodeStyle
                : null;
        if (abstractStyle != null) {
            setStyle(abstractStyle);
            setContext(context);
            onStateChanged();
            return this;
        } else {
            return PopupFilter.NEVER;
        }
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Geometry2 createGeometry(Node2 context, NodeStyle nodeStyle)
    {
        Geometry2 geometry = lookupTyped(Geometry2.class, context, nodeStyle);
        if (geometry != null)
            return geometry;

        AbstractNodeStyle abstractStyle = nodeStyle instanceof AbstractNodeStyle
                ? (AbstractNodeStyle) nodeStyle
                : null;
        if (abstractStyle != null) {
            setStyle(abstractStyle);
            setContext(context);
            onStateChanged();
            return this;
        } else {
            return Geometry2.defaultResolver;
        }
    }

    @Override
    @Attributes(nullable = false, required = true)
    public HitTester2 createHitTester(Node2 context, NodeStyle nodeStyle)
    {
        HitTester2 tester = lookupTyped(HitTester2.class, context, nodeStyle);
        if (tester != null) {
            return tester;
        }

        AbstractNodeStyle abstractStyle = nodeStyle instanceof AbstractNodeStyle
                ? (AbstractNodeStyle) nodeStyle
                : null;
        if (abstractStyle != null) {
            setStyle(abstractStyle);
            setContext(context);
            onStateChanged();
            return this;
        } else {
            return HitTester2.ALWAYS;
        }
    }

    @Override
    public boolean accepts(ToolContext toolContext, @Nonnull Point point)
    {
        // Rejects points that isPointNear does not find near the node's box at the view scale,
        // before the costlier outline test.
        if (!Geometry.isPointNear(getPoint().getX(), getPoint().getY(), getPoint().getWidth(), getPoint().getHeight(), point.x, point.y, toolContext.getScale()))
            return false;

        // The outline is mapped into the node's box; a hit is a point inside the outline or near
        // its edge.
        Path path = TransformUtil.transformOrCreate(getGroupBounds(style), context.getPointView());
        if (path != null) {
            return path.containsPointWithin(point, toolContext.getScale()) || path.isNear(point, toolContext.getScale());
        }

        return true;
    }

    @Override
    public boolean accepts(ToolContext toolContext, @Nonnull Bounds rect)
    {
        // Rectangle selection: the box test rejects first, and a style with no outline is accepted
        // on the box alone.
        if (!rect.intersects(Geometry.toRect(getPoint())))
            return false;

        Path path = getGroupBounds(style);
        if (path == null) {
            return true;
        }

        PointView point = getPoint();
        // A rectangle that holds both the top-left and bottom-right corners covers the whole node,
        // so no path test is needed.
        if (rect.intersectsCircle(Geometry.topLeft(point), 0)
                && rect.intersectsCircle(Geometry.bottomRight(point), 0))
            return true;

        Path transformed = TransformUtil.transform(path, context.getPointView());
        if (transformed != null) {
            return transformed.intersectsPath(rect, toolContext.getScale());
        }

        return TransformUtil.transformOrCreate(getGroupBounds(style), context.getPointView()).intersectsPath(rect, toolContext.getScale());
    }

    @Override
    @Attributes(nullable = false, required = true)
    public boolean accept(ToolContext toolContext, Path path) {
        // Same steps as the rectangle test, but the selection region is an arbitrary path.
        Bounds bounds = new Bounds(getPoint());
        if (!path.intersectsPath(bounds, toolContext.getScale()))
            return false;

        Path groupBounds = getGroupBounds(style);
        if (groupBounds == null) {
            return true;
        }

        if (path.containsPoint(Geometry.topLeft(bounds))
                && path.containsPoint(Geometry.bottomRight(bounds)))
            return true;

        return path.intersectsPath(TransformUtil.transformOrCreate(groupBounds, context.getPointView()), toolContext.getScale());
    }

    @Nullable
    @Override
    public Point intersectSegment(@Nonnull Point start, @Nonnull Point end)
    {

        // Without an outline, the segment is clipped against the box only.
        if (getGroupBounds(style) == null) {
            return clipLine(start, end);
        }

        Path path = TransformUtil.transformOrCreate(getGroupBounds(style), context.getPointView());
        if (path != null) {
            // maxDistanceFlat gives a parameter t along start→end, and an infinite t yields null.
            // Example: start (0,0), end (10,0) and t = 0.4 give (4,0).
            double t = path.maxDistanceFlat(start, end, 1);
            if (t < Double.POSITIVE_INFINITY) {
                double x = start.x + (end.x - start.x) * t;
                double y = start.y + (end.y - start.y) * t;

                return new Point(x, y);
            }

            return null;
        } else {
            return clipLine(start, end);
        }
    }

    @Override
    public boolean containsPoint(@Nonnull Point point)
    {
        // Box test first, then the mapped outline is checked with a tolerance of 1; an outline
        // that cannot be mapped counts as a hit.
        if (!Geometry.toRect(getPoint()).intersectsCircle(point, 0))
            return false;

        Path path = getGroupBounds(style);
        if (path != null) {

            PointView transform = getContext().getPointView();
            Path transformed = TransformUtil.transform(path, context.getPointView());
            if (transformed != null)
                return transformed.containsPointWithin(point, 1);
            return true;
        } else {
            return true;
        }
    }

    @Override
    public Path createOutline()
    {
        // When transformOrCreate gives nothing, the outline is a rectangle path around the node's
        // box.
        Path transformed = TransformUtil.transformOrCreate(getGroupBounds(style), context.getPointView());
        if (transformed != null)
            return transformed;

        Path path = new Path(4);
        path.appendRectangle(context.getPointView(), false);
        return path;
    }

    /**
     * Rebinds to the node and style and measures without a render context. The cast throws
     * ClassCastException for styles that are not an AbstractNodeStyle.
     */
    @Nonnull
    public SizeD measureDefault(@Nonnull Node2 node, @Nonnull NodeStyle style)
    {
        setContext(node);
        setStyle((AbstractNodeStyle)style);
        onStateChanged();

        return measureSize(null);
    }

    /**
     * Like measureDefault, but measures in the given context; measureSize handles null.
     */
    @Nonnull
    public SizeD measureSizeIn(@Nullable RenderContext context, @Nonnull Node2 node, @Nonnull NodeStyle style)
    {
        setContext(node);
        setStyle((AbstractNodeStyle)style);
        onStateChanged();

        return measureSize(context);
    }

    /**
     * Overridable hook; the default returns the style's padding.
     */
    @Nonnull
    protected Insets getLayoutData(@Nonnull AbstractNodeStyle style)
    {
        return style.getPadding();
    }

    /**
     * Overridable hook giving the descriptor that the factories and lookup query first.
     */
    @Nonnull
    protected StyleDescriptor getPort(@Nonnull AbstractNodeStyle style)
    {
        return style.getDescriptor();
    }

    /**
     * Lookup order: the descriptor's result, then a new ContextLookup for ItemPositionProvider,
     * then this instance for any implemented interface, then an AnchorProvider from getHandles. If
     * none applies, the result is null.
     */
    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        Object found = getPort(style).resolve(context, type);
        if (found != null) {
            return (TLookup) found;
        }

        if (type == ItemPositionProvider.class) {
            return (TLookup)new ContextLookup(this, style);
        }

        if (type.isInstance(this)) {
            onStateChanged();
            return (TLookup)this;
        }

        // An AnchorProvider is made only when getHandles differs from SizeD.EMPTY; it is built
        // from that size and SizeD.INFINITE with no point view.
        if (type == AnchorProvider.class) {
            SizeD size = getHandles(style);
            if (SizeD.areNotEqual(size, SizeD.EMPTY)) {
                return (TLookup)new LinkStyleProvider(size, SizeD.INFINITE, (PointView) null);
            }
        }

        return null;
    }

    /**
     * Overridable hook; the default returns the style's size.
     */
    @Nonnull
    protected SizeD getHandles(@Nonnull AbstractNodeStyle style)
    {
        return style.getSize();
    }

    @Nonnull
    protected SizeD measureSize(@Nullable RenderContext context)
    {
        // A null context is replaced by a ViewTransformContext built with null, so measuring also
        // works outside a canvas.
        RenderContext resolved = context != null ? context : new ViewTransformContext(null);

        Guard.ShadowHolder holder = new Guard.ShadowHolder();
        Node2 node = getContext();
        JComponent component = style.createComponent(guardContext(resolved, holder), node);

        // Template properties are applied before the preferred size is read, so the size reflects
        // this node and style. The holder then disposes the component, which is not kept.
        TemplateStyleRenderer.applyTemplateProperties(resolved, component, node, getStyle());

        Dimension preferredSize = component.getPreferredSize();
        holder.dispose(resolved, component);

        return new SizeD(preferredSize.getWidth(), preferredSize.getHeight());
    }

    /**
     * Wraps the context with Guard.wrap around the holder; createNode and measureSize both create
     * components through it.
     */
    private static RenderContext guardContext(@Nonnull RenderContext context, @Nonnull Guard.ShadowHolder holder) {
        return Guard.wrap(context, holder);
    }
}
