package app.graph.style.node;

import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.Lookup;
import app.binding.LabelVisual;
import app.binding.Path;
import app.binding.UserObjectHolder;
import app.geometry.Accumulator;
import app.geometry.Bounds;
import app.geometry.Box;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;
import app.geometry.SizeD;
import app.util.Attributes;
import app.util.Symbol;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.Renderable;
import app.view.Factory;
import app.view.Viewport;
import app.view.input.HitTester2;
import app.view.input.ItemPositionProvider;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.Graphics2D;

import javax.annotation.Nonnull;

class ShapeVisual2 implements VisualHandler, Geometry2, Handler, PopupFilter, HitTester2, Lookup, Brush {

    private final Path visualTree;
    /**
     * Label whose placement is created from the bounds instance. createNode reads the model of its
     * layout parameter to place each new label.
     */
    private final LabelVisual rootVisual;
    /**
     * Inner label rectangle in coordinates local to the layout, which has its origin at the
     * layout's top-left corner. updateBounds rewrites it in place, and updateNode copies it into
     * the cached rectangle.
     */
    private final OrientedRect2 bounds;
    /**
     * The node's label position, assigned only in updateVisual. The hit tests, resolve, createNode
     * and updateNode all read this cached value.
     */
    private OrientedRect layout;
    private NodeLabelStyle context;
    private Binding node;

    /**
     * Compared by reference in guardedRenderable, so only this exact instance unlocks child
     * disposal.
     */
    static final Symbol disposeChildrenKey =
            Symbol.intern("com.yworks.yfiles.view.VisualGroup#DisposeChildren(com.yworks.yfiles.view.IRenderContext,com.yworks.yfiles.view.IVisual,boolean)");

    ShapeVisual2() {
        Path unnamedVisualTree;
        visualTree = unnamedVisualTree = new Path();
        unnamedVisualTree.setGraphModel(new Accumulator());
        bounds = new OrientedRect2();
        app.graph.labels.Painter placementModel = app.graph.labels.Painter.INSTANCE;
        rootVisual = new LabelVisual(null, "", placementModel.createLayoutPlacement(bounds));
    }

    protected final NodeLabelStyle getContext() {
        return context;
    }

    protected final void setContext(NodeLabelStyle value) {
        context = value;
    }

    protected final Binding getNode() {
        return node;
    }

    protected final void setNode(Binding value) {
        node = value;
    }

    /**
     * Binds node and context and refreshes the visual only when the style is a NodeLabelStyle. For
     * any other style it leaves the fields unchanged and returns the empty renderer.
     */
    @Override
    @Attributes(required = true, nullable = false)
    public Brush createEditor(Binding node, NodeView context) {
        NodeLabelStyle ctx = context instanceof NodeLabelStyle ? (NodeLabelStyle)context : null;
        if (ctx != null) {
            setContext(ctx);
            setNode(node);
            updateVisual();
            return this;
        }
        return EmptyRenderer.INSTANCE;
    }

    @Override
    @Attributes(required = true, nullable = false)
    public Geometry2 createHandle(Binding node, NodeView context) {
        NodeLabelStyle ctx = context instanceof NodeLabelStyle ? (NodeLabelStyle)context : null;
        if (ctx != null) {
            setContext(ctx);
            setNode(node);
            updateVisual();
            return this;
        }
        return Geometry2.defaultResolver;
    }

    @Override
    @Attributes(required = true, nullable = false)
    public HitTester2 createMove(Binding node, NodeView context) {
        NodeLabelStyle ctx = context instanceof NodeLabelStyle ? (NodeLabelStyle)context : null;
        if (ctx != null) {
            setContext(ctx);
            setNode(node);
            updateVisual();
            return this;
        }
        return HitTester2.ALWAYS;
    }

    @Override
    @Attributes(required = true, nullable = false)
    public PopupFilter createResize(Binding node, NodeView context) {
        NodeLabelStyle ctx = context instanceof NodeLabelStyle ? (NodeLabelStyle)context : null;
        if (ctx != null) {
            setContext(ctx);
            setNode(node);
            updateVisual();
            return this;
        }
        return PopupFilter.NEVER;
    }

    /**
     * Unlike the factory methods above it, this one does not call updateVisual, so layout and
     * bounds keep the values from the last refresh.
     */
    @Override
    @Attributes(required = true, nullable = false)
    public Handler createDrag(Binding node, NodeView context) {
        NodeLabelStyle ctx = context instanceof NodeLabelStyle ? (NodeLabelStyle)context : null;
        if (ctx != null) {
            setContext(ctx);
            setNode(node);
            return this;
        }
        return Handler.acceptNone;
    }

    /**
     * Like createDrag, this binds without refreshing. The refresh is deferred until lookup finds a
     * type this instance implements.
     */
    @Override
    @Attributes(required = true, nullable = false)
    public Lookup createSelect(Binding node, NodeView context) {
        NodeLabelStyle ctx = context instanceof NodeLabelStyle ? (NodeLabelStyle)context : null;
        if (ctx != null) {
            setContext(ctx);
            setNode(node);
            return this;
        }
        return Lookup.EMPTY;
    }

    /**
     * Refreshes and returns this for any type the instance implements. For example,
     * lookup(Brush.class) yields this, while lookup(String.class) yields null and does not
     * refresh.
     */
    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        if (type.isInstance(this)) {
            updateVisual();
            return (TLookup)this;
        } else {
            return null;
        }
    }

    /**
     * Hit-tests the point against the cached layout rectangle at the current view scale.
     */
    @Override
    @Attributes(required = true, nullable = false)
    public boolean accepts(ToolContext context, @Nonnull Point point) {
        return OrientedRectUtils.containsPoint(layout, point, context.getScale());
    }

    @Override
    @Attributes(required = true, nullable = false)
    public boolean accepts(ToolContext context, @Nonnull Bounds bounds) {
        // Tests whether the box intersects the cached layout, scaled the same way as the point
        // test above.
        return bounds.intersectsLine(layout, context.getScale());
    }

    @Override
    @Nonnull
    @Attributes(required = true, nullable = false)
    public Bounds resolve(Viewport viewport) {
        // Uses the axis-aligned bounds of the possibly rotated cached layout.
        return OrientedRectUtils.getBounds(layout);
    }

    @Override
    @Attributes(required = true, nullable = false)
    public boolean accepts(Viewport viewport, @Nonnull Bounds bounds) {
        // Reads the node's current label position directly instead of the cached layout, and
        // passes a fixed value of 2.0 where the tests above pass the view scale.
        return bounds.intersectsLine(ControlFlags.getLabelPosition(node), 2.0d);
    }

    /**
     * The cast has no guard, so a context that is not a NodeLabelStyle throws ClassCastException
     * here. The fields are bound and refreshed before measuring.
     */
    @Override
    @Nonnull
    public final SizeD measure(Binding node, NodeView context) {
        setNode(node);
        setContext((NodeLabelStyle)context);
        updateVisual();
        return calculateLocation();
    }

    /**
     * Adds insets to the label renderer's preferred size. With a provider, its insets are combined
     * with the label insets through max. For example, with no provider and insets whose getWidth
     * is 4 and getHeight is 4, a preferred size of 40 by 12 measures 44 by 16.
     */
    @Nonnull
    protected SizeD calculateLocation() {
        SizeD preferredSize = context.getLabelStyle().getArrowHead().measure(node, context.getLabelStyle());
        ItemPositionProvider itemPositionProvider = context.getNodeStyle().getViewState()
                .createLookup(visualTree, context.getNodeStyle())
                .lookup(ItemPositionProvider.class);
        if (itemPositionProvider != null) {
            Insets insets = itemPositionProvider.provide(visualTree).max(getLabelInsets());
            return new SizeD(
                    preferredSize.width + insets.getWidth(),
                    preferredSize.height + insets.getHeight());
        }
        Insets insets = getLabelInsets();
        return new SizeD(
                preferredSize.width + insets.getWidth(),
                preferredSize.height + insets.getHeight());
    }

    protected void updateVisual() {
        layout = ControlFlags.getLabelPosition(node);
        visualTree.setViewModel(context.getNodeStyle());
        Geometry.setBounds((Box) visualTree.getPointView(), 0.0d, 0.0d, layout.getWidth(), layout.getHeight());
        configureVisual(rootVisual);
        updateBounds();
    }

    /**
     * Copies style, user object and name onto a label. Clearing the value when there is no
     * UserObjectHolder keeps a reused label from showing a stale object.
     */
    private void configureVisual(LabelVisual label) {
        label.setStyle(context.getLabelStyle());

        UserObjectHolder objectHolder = node.lookup(UserObjectHolder.class);
        if (objectHolder != null) {
            label.setValue(objectHolder.getUserObject());
        } else {
            label.setValue(null);
        }
        label.setLabel(node.getName());
    }

    /**
     * Shrinks the layout by the insets and anchors the result at the left inset and the bottom
     * inset line. For example, combined insets with getWidth 10, getHeight 6, left 5 and bottom 3
     * turn a 100 by 40 layout into a 90 by 34 rectangle anchored at (5, 37).
     */
    private void updateBounds() {
        ItemPositionProvider itemPositionProvider = context.getNodeStyle().getViewState()
                .createLookup(visualTree, context.getNodeStyle())
                .lookup(ItemPositionProvider.class);
        Insets labelInsets = getLabelInsets();
        if (itemPositionProvider != null) {
            Insets insets = itemPositionProvider.provide(visualTree).max(labelInsets);
            bounds.setWidth(layout.getWidth() - insets.getWidth());
            bounds.setHeight(layout.getHeight() - insets.getHeight());
            bounds.setAnchorX(insets.left);
            bounds.setAnchorY(layout.getHeight() - insets.bottom);
        } else {
            bounds.setWidth(layout.getWidth() - labelInsets.getWidth());
            bounds.setHeight(layout.getHeight() - labelInsets.getHeight());
            bounds.setAnchorX(labelInsets.left);
            bounds.setAnchorY(layout.getHeight() - labelInsets.bottom);
        }
    }

    @Nonnull
    protected Insets getLabelInsets() {
        // The insets come from the NodeLabelStyle's model parameter, so they change whenever the
        // bound context changes.
        return context.getModelParameter();
    }

    /** A painter with nothing to paint. */
    private static final class EmptyPainter implements Painter {

        /**
         * Used as a placeholder child so a group always holds exactly two children. updateNode
         * treats this placeholder as a signal to recreate the painter at that index.
         */
        public static EmptyPainter INSTANCE = new EmptyPainter();

        @Override
        public void paint(RenderContext context, Graphics2D g) {

        }
    }

    /**
     * The objects a render group was created from, kept so that
     * {@link ShapeVisual2#updateNode(RenderContext, Painter)} can reuse them.
     */
    private static class CachedState {
        /** The stand-in node rendered with the node style. */
        public Path path;
        /** The label rendered with the label style. */
        public LabelVisual labelVisual;
        /** The layout of the label. */
        public OrientedRect2 rect;
        /** The node style the node painter was created with. */
        public NodeStyle nodeStyle;
        /** The label style the label painter was created with. */
        public NodeView view;

        public CachedState(Path path, LabelVisual labelVisual, OrientedRect2 rect, NodeStyle nodeStyle, NodeView view) {
            this.path = path;
            this.labelVisual = labelVisual;
            this.rect = rect;
            this.nodeStyle = nodeStyle;
            this.view = view;
        }
    }

    /**
     * A {@code RenderGroup} that stores the {@link CachedState} used by {@link ShapeVisual2#updateNode(RenderContext, Painter)}.
     */
    private static final class CachedRenderGroup extends RenderGroup {

        /**
         * Null until setState is called. When updateNode finds null here, it discards the group
         * and builds a new one.
         */
        private CachedState state;

        public CachedState getState() {
            return state;
        }

        public void setState(CachedState state) {
            this.state = state;
        }
    }

    /**
     * Renders the label/node mixture.
     *
     * @param context the context for the rendering request
     *
     * @return a painter to paint on the graphics object, or null for a negative size
     */
    @Override
    public Painter createNode(RenderContext context) {
        // nothing to render for a negative size
        if (this.layout.getWidth() < 0d || this.layout.getHeight() < 0d) {
            // Only negative sizes are skipped. A zero width or height still builds a group.
            return null;
        }

        NodeStyle nodeStyle = this.context.getNodeStyle();
        NodeView labelStyle = this.context.getLabelStyle();

        CachedRenderGroup group = new CachedRenderGroup();

        // render the node style for a stand-in node sized like the label layout
        Path tempVisual = new Path();
        tempVisual.setGraphModel(new Accumulator());
        tempVisual.setViewModel(this.context.getNodeStyle());
        tempVisual.setValue(node.getValue());
        Geometry.setBounds((Box) tempVisual.getPointView(), 0.0d, 0.0d, layout.getWidth(), layout.getHeight());

        Brush nodePainter = nodeStyle.getViewState().createBrush(tempVisual, nodeStyle);
        Painter painter = nodePainter.createNode(context);
        if (painter != null)
            group.addChild(painter);
        else
            group.addChild(EmptyPainter.INSTANCE);

        // now render the label
        OrientedRect2 actualLabelBounds = new OrientedRect2();
        // The shared bounds are copied into a fresh rectangle, so later updates to bounds do not
        // move this group's label until updateNode copies them again.
        actualLabelBounds.setAnchorX(bounds.getX());
        actualLabelBounds.setAnchorY(bounds.getY());
        actualLabelBounds.setWidth(bounds.getWidth());
        actualLabelBounds.setHeight(bounds.getHeight());
        // Assumes the model of rootVisual's label parameter is the free label model; otherwise the cast
        // throws ClassCastException.
        LabelVisual tempLabelVisual = new LabelVisual(null, "", ((app.graph.labels.Painter)this.rootVisual.getLayoutParameter().getModel()).createLayoutPlacement(actualLabelBounds));
        configureVisual(tempLabelVisual);

        // The label style's renderer builds the label brush for the temporary label. Its painter
        // becomes child 1.
        Brush labelPainter = labelStyle.getArrowHead().createEditor(tempLabelVisual, labelStyle);

        Painter labelResult = labelPainter.createNode(context);
        if (labelResult != null)
            group.addChild(labelResult);
        else
            group.addChild(EmptyPainter.INSTANCE);

        boolean highlighted = isHighlighted();

        // The transform places the group at the layout and also depends on the highlight state.
        group.setTransform(TransformUtil.createAffineTransform(context, this.layout, highlighted));

        CachedState state = new CachedState(
                tempVisual,
                tempLabelVisual,
                actualLabelBounds,
                nodeStyle,
                labelStyle
        );
        group.setState(state);
        // Registers a renderable that disposes the group's children through guardedRenderable.
        Factory.fireNodeValueEvent(context, group, guardedRenderable(group, disposeChildrenKey));
        return group;
    }

    /**
     * Gets whether the label is highlighted.
     *
     * @return get whether the label is highlighted
     */
    protected boolean isHighlighted() {
        // Highlighting follows the enabled flag of the bound NodeLabelStyle.
        return this.context.isEnabled();
    }

    /**
     * Updates a painter with label/node mixture style renderer if possible, otherwise creates a new one.
     *
     * Returns null if the layout has a negative size.
     *
     * @param context the context for the rendering request
     * @param oldPainter a painter that has been previously returned by this class
     * @return a cached or new or null painter instance
     */
    @Override
    public Painter updateNode(RenderContext context, Painter oldPainter) {

        // nothing to render for a negative size
        if (this.layout.getWidth() < 0 || this.layout.getHeight() < 0) {
            // The previous painter is passed to fireNodeEvent before null is returned, so it does
            // not linger.
            if (oldPainter != null)
                Factory.fireNodeEvent(context, oldPainter);
            return null;
        }

        // Reuse requires a CachedRenderGroup with exactly two children, because the code below
        // addresses them by index 0 and 1.
        if (!(oldPainter instanceof CachedRenderGroup) || ((CachedRenderGroup) oldPainter).getChildren().size() != 2) {
            Factory.fireNodeEvent(context, oldPainter);
            return createNode(context);
        }

        CachedRenderGroup oldCache = (CachedRenderGroup) oldPainter;
        CachedState stateData = oldCache.getState();

        if (stateData == null) {
            Factory.fireNodeEvent(context, oldPainter);
            return createNode(context);
        }

        Path tempVisual = stateData.path;
        tempVisual.setViewModel(getContext().getNodeStyle());
        tempVisual.setValue(node.getValue());
        Geometry.setBounds((Box) tempVisual.getPointView(), 0.0d, 0.0d, layout.getWidth(), layout.getHeight());


        NodeStyle nodeStyle = this.context.getNodeStyle();
        NodeView labelStyle = this.context.getLabelStyle();

        Brush nodePainter;
        Brush labelPainter;
        Painter resultPainter;
        Painter labelResult;

        nodePainter = nodeStyle.getViewState().createBrush(tempVisual, nodeStyle);
        resultPainter = oldCache.getChildren().get(0);
        // Styles are compared by reference. A new style instance, or a placeholder child, forces a
        // fresh painter instead of an update.
        if (resultPainter instanceof EmptyPainter || nodeStyle != stateData.nodeStyle) {
            stateData.nodeStyle = nodeStyle;
            resultPainter = nodePainter.createNode(context);
        } else
            resultPainter = nodePainter.updateNode(context, resultPainter);

        if (resultPainter == null)
            resultPainter = EmptyPainter.INSTANCE;

        // Only when the child actually changes is it replaced and the old child passed to
        // fireNodeEvent.
        if (resultPainter != oldCache.getChildren().get(0)) {
            Painter oldPainter0 = oldCache.getChildren().get(0);
            (oldCache.getChildren()).set(0, resultPainter);
            Factory.fireNodeEvent(context, oldPainter0);
        }

        {
            LabelVisual label = stateData.labelVisual;

            // This local name shadows the field, so the cached rectangle is written from
            // this.bounds, the shared inner rectangle.
            OrientedRect2 bounds = stateData.rect;
            bounds.setAnchorX(this.bounds.getX());
            bounds.setAnchorY(this.bounds.getY());
            bounds.setWidth(this.bounds.getWidth());
            bounds.setHeight(this.bounds.getHeight());
            configureVisual(label);

            labelPainter = labelStyle.getArrowHead().createEditor(label, labelStyle);
            labelResult = oldCache.getChildren().get(1);
            // recreated when the label painter is empty or the label style changed
            if (labelResult instanceof EmptyPainter || labelStyle != stateData.view) {
                stateData.view = labelStyle;
                labelResult = labelPainter.createNode(context);
            } else
                labelResult = labelPainter.updateNode(context, labelResult);
        }

        if (labelResult == null)
            labelResult = EmptyPainter.INSTANCE;

        // Same replacement rule as child 0, applied to the label painter at index 1.
        if (labelResult != oldCache.getChildren().get(1)) {
            Painter oldPainter1 = oldCache.getChildren().get(1);
            (oldCache.getChildren()).set(1, labelResult);
            Factory.fireNodeEvent(context, oldPainter1);
        }

        boolean highlighted = isHighlighted();

        // The group transform is recomputed on every update, because both the layout and the
        // highlight state may have changed.
        oldCache.setTransform(TransformUtil.createAffineTransform(context, this.layout, highlighted));
        Factory.fireNodeValueEvent(context, oldCache, guardedRenderable(oldCache, disposeChildrenKey));
        return oldCache;
    }

    /**
     * Disposal is delegated to group.disposeChildren only when the given key is the same object as
     * the static symbol. Any other key ends in IllegalArgumentException, and an
     * IllegalArgumentException thrown by disposeChildren is rethrown unchanged.
     */
    static Renderable guardedRenderable(RenderGroup group, Symbol disposeChildrenKey) {
        return new Renderable() {
            @Override
            public Painter dispose(RenderContext context, Painter oldPainter, boolean always) {
                try {
                    if (disposeChildrenKey == ShapeVisual2.disposeChildrenKey) {
                        return group.disposeChildren(context, oldPainter, always);
                    }
                } catch (IllegalArgumentException e) {
                    throw passThrough(e);
                }

                throw new IllegalArgumentException();
            }

            // Returns the same exception object, so the rethrow keeps its original stack trace.
            private static IllegalArgumentException passThrough(IllegalArgumentException e) {
                return e;
            }
        };
    }
}
