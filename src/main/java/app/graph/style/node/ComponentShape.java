/*
 * Shows a Swing component as a node and answers hit tests against it. Every create method and
 * resolve store the holder and anchor in shared fields and return this same instance, so all roles
 * read one state and the latest binding wins. Most of them then call updateBounds, which turns the
 * anchor's port location plus content size and offset into the bounds used for painting,
 * visibility and hit tests. createNode and updateNode wrap a freshly built component in a
 * TemplateStyleRenderer, and initialize with measureContent report the component's preferred size.
 * The context and anchor must be bound before anything computes the bounds.
 */
package app.graph.style.node;

import app.view.input.PopupFilter;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.ToolContext;
import app.view.RenderContext;
import app.view.ViewTransformContext;
import app.view.EmptyRenderer;
import app.view.Brush;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.Viewport;
import app.view.Factory;
import app.binding.Endpoint2;
import app.binding.Lookup;
import app.binding.ControlFlags;
import app.geometry.Bounds;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.util.Attributes;

import java.awt.Dimension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;

/**
 * Node style that hosts a Swing component built by the AbstractLabelStyle context. It is centred on the anchor's
 * location, shifted by the context's content offset and sized to its content size.
 */
public class ComponentShape implements Tool, Geometry2, Handler, PopupFilter, InputFilter, HitTester2, Lookup, Brush {
    /**
     * Port location from the latest updateBounds; the bounds are laid out around it.
     */
    private Point origin = new Point();
    /**
     * Starts as a default Bounds and is replaced, not mutated, on each updateBounds; painting and
     * the hit tests read it as last computed.
     */
    private Bounds bounds = new Bounds();
    /**
     * Null until an attach method, setEditorContext or initialize runs; updateBounds,
     * getContentSize and getContentOffset dereference it.
     */
    private AbstractLabelStyle editorContext;
    private Endpoint2 anchor;

    @Nonnull
    protected final Point getOrigin() {
        return origin;
    }

    @Nonnull
    protected final AbstractLabelStyle getEditorContext() {
        return editorContext;
    }

    protected final void setEditorContext(@Nonnull AbstractLabelStyle rect) {
        editorContext = rect;
    }

    @Nonnull
    protected final Endpoint2 getAnchor() {
        return anchor;
    }

    protected final void setAnchor(@Nonnull Endpoint2 probe) {
        anchor = probe;
    }

    /**
     * Each attach method binds only when the holder is a AbstractLabelStyle. Any other holder gets the
     * interface's empty or default object, so the caller never receives null.
     */
    @Override
    @Attributes(nullable = false, required = true)
    public Brush createBrush(Endpoint2 probe, ShapeHolder shapeHolder) {
        AbstractLabelStyle rect = shapeHolder instanceof AbstractLabelStyle ? (AbstractLabelStyle) shapeHolder : null;
        if (rect != null) {
            setEditorContext(rect);
            setAnchor(probe);
            updateBounds();
            return this;
        }
        return EmptyRenderer.INSTANCE;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Geometry2 createGeometry(Endpoint2 probe, ShapeHolder shapeHolder) {
        AbstractLabelStyle rect = shapeHolder instanceof AbstractLabelStyle ? (AbstractLabelStyle) shapeHolder : null;
        if (rect != null) {
            setEditorContext(rect);
            setAnchor(probe);
            updateBounds();
            return this;
        }
        return Geometry2.emptyResolver;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public HitTester2 createHitTester(Endpoint2 probe, ShapeHolder shapeHolder) {
        AbstractLabelStyle rect = shapeHolder instanceof AbstractLabelStyle ? (AbstractLabelStyle) shapeHolder : null;
        if (rect != null) {
            setEditorContext(rect);
            setAnchor(probe);
            updateBounds();
            return this;
        }
        // A non-AbstractLabelStyle holder yields ALWAYS rather than an empty tester, so hit tests on it pass
        // rather than fail.
        return HitTester2.ALWAYS;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public PopupFilter createPopupFilter(Endpoint2 probe, ShapeHolder shapeHolder) {
        AbstractLabelStyle rect = shapeHolder instanceof AbstractLabelStyle ? (AbstractLabelStyle) shapeHolder : null;
        if (rect != null) {
            setEditorContext(rect);
            setAnchor(probe);
            updateBounds();
            return this;
        }
        return PopupFilter.NEVER;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Handler createHandler(Endpoint2 probe, ShapeHolder shapeHolder) {
        AbstractLabelStyle rect = shapeHolder instanceof AbstractLabelStyle ? (AbstractLabelStyle) shapeHolder : null;
        if (rect != null) {
            setEditorContext(rect);
            setAnchor(probe);
            return this;
        }
        return Handler.acceptNone;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Lookup resolve(Endpoint2 probe, ShapeHolder shapeHolder) {
        AbstractLabelStyle rect = shapeHolder instanceof AbstractLabelStyle ? (AbstractLabelStyle) shapeHolder : null;
        if (rect != null) {
            setEditorContext(rect);
            setAnchor(probe);
            return this;
        }
        return Lookup.EMPTY;
    }

    /**
     * Returns this for any type the class implements, refreshing the bounds first; other types
     * give null.
     */
    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        if (type.isInstance(this)) {
            updateBounds();
            return (TLookup) this;
        }
        return null;
    }

    /**
     * Recomputes the bounds before intersecting so a moved anchor is reflected even if no factory
     * ran since.
     */
    @Override
    @Attributes(nullable = false, required = true)
    public boolean accepts(Viewport viewport, @Nonnull Bounds area) {
        updateBounds();
        return area.intersects(resolve(viewport));
    }

    /**
     * Builds a painter only when the bounds have non-negative size, else null. The ShadowHolder
     * passed through the wrapped context to createComponent also goes to the renderer, and the
     * callback registered with Factory.fireValueEvent routes disposal to disposeFromCanvas on that
     * renderer.
     */
    @Override
    public Painter createNode(RenderContext cell) {
        Bounds area = bounds;
        if (area.getWidth() >= 0 && area.getHeight() >= 0) {
            Guard.ShadowHolder spec = new Guard.ShadowHolder();
            JComponent component = getEditorContext().createComponent(wrap(cell, spec), getAnchor());
            TemplateStyleRenderer renderer = new TemplateStyleRenderer(spec, component, getAnchor());
            renderer.updateFromPort(cell, area, getEditorContext());
            Factory.fireValueEvent(cell, renderer, (gridCell, node, flag) -> {
                ((TemplateStyleRenderer) node).disposeFromCanvas(gridCell, flag);
                return node;
            });
            return renderer;
        }
        return null;
    }


    @Override
    public boolean accepts(ToolContext context, @Nonnull Point point) {
        // Inflating by the scale gives a cheap rectangular pre-test; points outside it are
        // rejected without touching the outline.
        if (bounds.inflate(context.getScale()).containsPoint(point)) {
            Path path = getCollision(editorContext);
            // No outline means the inflated rectangle alone decides. With an outline, a null
            // fitted path accepts; otherwise the point must lie inside it or near it within the
            // scale tolerance.
            if (path != null) {
                Path path1 = Helper.fitClosedToBounds(path, bounds);
                return path1 == null || path1.containsPointWithin(point, context.getScale()) || path1.isNear(point, context.getScale());
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean accepts(ToolContext context, @Nonnull Bounds area) {
        return bounds.intersects(area);
    }

    @Override
    public final boolean accept(ToolContext context, Path path) {
        return path.intersectsPath((PointView) bounds, context.getScale());
    }

    @Override
    @Nonnull
    public Bounds resolve(Viewport viewport) {
        return bounds;
    }

    /**
     * Centres a box of content size on the port location, then shifts it by the content offset.
     * Example: port (100, 50), size 40 x 20, offset (5, 0) gives x = 100 - 20 + 5 = 85 and y = 50
     * - 10 + 0 = 40, so bounds (85, 40, 40, 20).
     */
    protected void updateBounds() {
        origin = ControlFlags.getPortLocation(anchor);
        SizeD size = getContentSize();
        Point offset = getContentOffset();
        double x = origin.x - size.width * 0.5 + offset.x;
        double y = origin.y - size.height * 0.5 + offset.y;
        bounds = new Bounds(x, y, size.width, size.height);
    }

    /**
     * Overridable hook; the default takes the size from the editor context, and updateBounds sizes
     * the bounds with it.
     */
    @Nonnull
    protected SizeD getContentSize() {
        return editorContext.getSize();
    }

    @Nonnull
    protected Point getContentOffset() {
        return editorContext.getOffset();
    }


    /**
     * Keeps an existing TemplateStyleRenderer and refreshes it in place; any other painter is
     * reported through Factory.fireNodeEvent and replaced by a new one from createNode. A negative
     * bounds size yields null.
     */
    @Override
    public Painter updateNode(@Nullable RenderContext cell, @Nonnull Painter painter) {
        Bounds area = bounds;
        if (area.getWidth() >= 0 && area.getHeight() >= 0) {
            TemplateStyleRenderer renderer = painter instanceof TemplateStyleRenderer ? (TemplateStyleRenderer) painter : null;
            if (renderer != null) {
                renderer.updateFromPort(cell, area, getEditorContext());
                return renderer;
            }
            Factory.fireNodeEvent(cell, painter);
            return createNode(cell);
        }
        return null;
    }


    @Nullable
    protected Object resolveService(@Nonnull AbstractLabelStyle rect, @Nonnull Endpoint2 probe, @Nonnull Class type) {
        return rect.getDescriptor().resolve(probe, type);
    }

    /**
     * Outline used by the point hit test; returning null leaves hit testing to the inflated
     * bounds.
     */
    @Nullable
    protected Path getCollision(@Nonnull AbstractLabelStyle rect) {
        return rect.getOutline();
    }

    /**
     * Both fields are bound before updateBounds because it reads the anchor and the context; the
     * returned size comes from measureContent, not from the bounds.
     */
    @Nonnull
    public SizeD initialize(@Nullable RenderContext cell, @Nonnull Endpoint2 probe, @Nonnull AbstractLabelStyle rect) {
        setAnchor(probe);
        setEditorContext(rect);
        updateBounds();
        return measureContent(cell);
    }

    /**
     * Builds a throwaway component with template properties applied so the preferred size reflects
     * them, disposes it through the same ShadowHolder and returns that size; a preferred size of
     * 120 x 30 gives SizeD(120, 30). A null context is replaced by a ViewTransformContext built
     * with null.
     */
    @Nonnull
    protected SizeD measureContent(@Nullable RenderContext cell) {
        if (cell == null) {
            cell = new ViewTransformContext(null);
        }
        Guard.ShadowHolder spec = new Guard.ShadowHolder();
        Endpoint2 probe = getAnchor();
        JComponent component = editorContext.createComponent(wrap(cell, spec), probe);
        TemplateStyleRenderer.applyTemplateProperties(cell, component, probe, getEditorContext());
        Dimension preferredSize = component.getPreferredSize();
        spec.dispose(cell, component);
        return new SizeD(preferredSize.getWidth(), preferredSize.getHeight());
    }

    private static RenderContext wrap(@Nonnull RenderContext cell, @Nonnull Guard.ShadowHolder spec) {
        return Guard.wrap(cell, spec);
    }
}
