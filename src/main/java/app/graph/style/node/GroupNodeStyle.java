package app.graph.style.node;

import app.binding.Container2;
import app.binding.GraphContext;
import app.binding.LabelNode;
import app.binding.Lookup;
import app.binding.ObjectLookup;
import app.binding.StyleDescriptor;
import app.binding.Node2;
import app.binding.TableLayouts;
import app.binding.Options;
import app.geometry.Accumulator;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.SizeD;
import app.util.CollectionUtils;
import app.util.ListHolder;
import app.util.QueryIterable;
import app.util.Stream2;
import app.util.Symbol;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.Renderable;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.Viewport;
import app.view.Factory;
import app.view.input.HitTester2;
import app.view.input.ItemPositionProvider;
import app.view.input.CellIterable;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.geom.AffineTransform;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node style that renders the rows and columns of a table on top of the visual of the
 * context's render node.
 */
public class GroupNodeStyle implements RenderState, Clipper, Geometry2, Handler, PopupFilter, HitTester2, Lookup, Brush {
    /**
     * Stays unset until one of the bind methods receives a render node that is a Flags3, so the
     * accessors that read it assume a successful bind has already happened.
     */
    private Flags3 context;

    @Nonnull
    protected final Flags3 getContext() {
        return context;
    }

    protected final void setContext(@Nonnull Flags3 flags) {
        context = flags;
    }

    /**
     * This is the node from the most recent successful bind. Each bind overwrites it, so a
     * returned `this` only reflects the node it was bound for until the next bind call.
     */
    private Node2 node;

    @Nonnull
    protected final Node2 getNode() {
        return node;
    }

    protected final void setNode(@Nonnull Node2 n) {
        node = n;
    }

    /**
     * A single reusable node is handed to the item's renderer in place of the real node. It is
     * filled by prepareLayout and emptied again by restoreCachedLayout around every use.
     */
    private app.binding.Path cachedLayout;

    /**
     * Invoked whenever the style has been looked up (with a valid result) and is about to be
     * used.
     * Subclasses can override this method to prepare for use.
     */
    protected void onUpdate() {
    }

    /**
     * Every bind method follows the same pattern. It binds only when the render node is a Flags3;
     * otherwise it returns an inert fallback, so callers never get null back.
     */
    @Override
    public Brush createBrush(Node2 n, NodeStyle renderNode) {
        // A render node of any other type, including null, takes the fallback branch.
        Flags3 flags = renderNode instanceof Flags3 ? (Flags3) renderNode : null;

        if (flags != null) {
            setContext(flags);
            setNode(n);

            // Runs only after both context and node are set, so overrides can read either of them.
            onUpdate();

            return this;
        } else {
            return EmptyRenderer.INSTANCE;
        }
    }

    @Override
    public Geometry2 createGeometry(Node2 n, NodeStyle renderNode) {
        Flags3 flags = renderNode instanceof Flags3 ? (Flags3) renderNode : null;

        if (flags != null) {
            setContext(flags);
            setNode(n);

            onUpdate();

            return this;
        } else {
            return Geometry2.emptyResolver;
        }
    }

    @Override
    public HitTester2 createHitTester(Node2 n, NodeStyle renderNode) {
        Flags3 flags = renderNode instanceof Flags3 ? (Flags3) renderNode : null;

        if (flags != null) {
            setContext(flags);
            setNode(n);

            onUpdate();

            return this;
        } else {
            return HitTester2.ALWAYS;
        }
    }

    @Override
    public PopupFilter createPopupFilter(Node2 n, NodeStyle renderNode) {
        Flags3 flags = renderNode instanceof Flags3 ? (Flags3) renderNode : null;

        if (flags != null) {
            setContext(flags);
            setNode(n);

            onUpdate();

            return this;
        } else {
            return PopupFilter.ALWAYS;
        }
    }

    /**
     * Unlike most bind methods, this one does not call onUpdate.
     */
    @Override
    public Handler createHandler(Node2 n, NodeStyle renderNode) {
        Flags3 flags = renderNode instanceof Flags3 ? (Flags3) renderNode : null;

        if (flags != null) {
            setContext(flags);
            setNode(n);

            return this;
        } else {
            return Handler.acceptNone;
        }
    }

    @Override
    public Clipper createClipper(Node2 n, NodeStyle renderNode) {
        Flags3 flags = renderNode instanceof Flags3 ? (Flags3) renderNode : null;

        if (flags != null) {
            setContext(flags);
            setNode(n);

            onUpdate();

            return this;
        } else {
            return EmptyClipper.INSTANCE;
        }
    }

    /**
     * This bind also skips onUpdate. The hook runs later, if getLookup hands out this instance.
     */
    @Override
    public Lookup createLookup(Node2 n, NodeStyle renderNode) {
        Flags3 flags = renderNode instanceof Flags3 ? (Flags3) renderNode : null;

        if (flags != null) {
            setContext(flags);
            setNode(n);

            return this;
        } else {
            return Lookup.EMPTY;
        }
    }

    /**
     * Returns the bounds of the rendered group.
     *
     * @return the bounds
     */
    @Override
    @Nonnull
    public Bounds resolve(Viewport viewport) {
        // The viewport plays no part; the bounds always come from the node's layout rectangle.
        return Geometry.toRect(node.getPointView());
    }

    /**
     * Returns whether bounds intersect the node.
     *
     * @param viewport the viewport
     * @param bounds   the bounds
     * @return true if the bounds intersect the node
     */
    @Override
    public boolean accepts(Viewport viewport, @Nonnull Bounds bounds) {
        // This is intersection, not containment: a rectangle that only partly overlaps the node
        // counts as visible.
        return resolve(viewport).intersects(bounds);
    }

    @Override
    public boolean accepts(ToolContext toolContext, @Nonnull Point point) {
        // While getHitPath returns null, the rectangle branch is the one taken.
        Path path = createOutline();
        if (path == null) {
            // The rectangle is scaled by the tool's scale and the point must lie on or within it,
            // since the tolerance is 0.
            return Geometry.toRect(node.getPointView()).inflate(toolContext.getScale()).isNear(point, 0);
        } else {
            // Points just outside the path still hit when they are within a distance equal to the
            // tool's scale.
            return path.containsPoint(point) || path.isNear(point, toolContext.getScale());
        }
    }

    /**
     * Returns whether bounds are contained.
     *
     * @param toolContext the tool context
     * @param bounds      the bounds
     * @return true if the bounds are contained
     */
    @Override
    public boolean accepts(ToolContext toolContext, @Nonnull Bounds bounds) {
        return bounds.contains(resolve(toolContext));
    }

    /**
     * Returns the point where segment p2→p1 crosses the outline. It returns null when there is no
     * crossing.
     */
    @Override
    @Nullable
    public Point intersectSegment(@Nonnull Point p1, @Nonnull Point p2) {
        Path path = createOutline();
        if (path == null) {
            return Geometry.toRect(node.getPointView()).clipSegment(p1, p2);
        } else {
            // The result is a fraction along the segment from p2 toward p1, and infinity means no
            // crossing. Example: p2=(0,0), p1=(10,0), d=0.3 gives (3,0).
            double d = path.findRayIntersection(p2, p1, 0.5d);
            if (d < Double.POSITIVE_INFINITY) {
                return Point.add(p2, Point.scale(d, Point.subtract(p1, p2)));
            }
            return null;
        }
    }

    /**
     * Returns whether a point is inside the shape.
     *
     * @param point the point
     * @return true if the point is inside
     */
    @Override
    public boolean containsPoint(@Nonnull Point point) {
        Path path = createOutline();
        if (path == null) {
            // With no path, the layout rectangle is the shape, and its border counts as inside.
            return Geometry.toRect(node.getPointView()).isNear(point, 0d);
        }
        return path.containsPoint(point);
    }

    /**
     * Obtains the path used for hit testing; the node's layout rectangle is used when there is none.
     *
     * @return a null path
     */
    @Override
    public Path createOutline() {
        // Returning null sends every hit test above to the layout-rectangle branch. Subclasses can
        // supply a real outline here.
        return null;
    }

    /**
     * Gets the graph context.
     *
     * @return The graph context
     */
    @Nullable
    protected GraphContext getGraphModel() {
        // Reads the context without a null check, so this must only be called after a successful
        // bind.
        return getContext().getGraphContext();
    }

    /**
     * Gets the orientation.
     *
     * @return The mode
     */
    @Nonnull
    protected FlowDirection getOrientation() {
        return context.getMode();
    }

    /**
     * Gets the item.
     *
     * @return The render node
     */
    @Nullable
    protected NodeStyle getItem() {
        return context.getRenderNode();
    }

    /**
     * Creates the visual for the given render context.
     *
     * @param renderContext The context to create the visual at
     * @return A painter for the given node.
     */
    @Override
    public Painter createNode(RenderContext renderContext) {
        // This may be null. The container is still built, but no row or column visuals are added.
        GraphContext graphContext = getGraphModel();

        // Child order is fixed: index 0 holds the item's visual and index 1 holds the group of row
        // and column visuals. updateVisual reads both by these positions.
        GroupLayoutContainer container = new GroupLayoutContainer();
        String[] guard = StringTable.getStrings();
        // This records version, group, owner and orientation, which isOutdated later compares. It
        // records nothing when the context has no Options (table stamp).
        configure(container, graphContext);
        String[] guardCopy = guard;

        // Children are drawn in node-local coordinates. The whole container is shifted to the
        // layout's top-left corner.
        container.setTransform(AffineTransform.getTranslateInstance(node.getPointView().getX(), node.getPointView().getY()));
        // When there is no item this adds null, which still fills index 0 so the group stays at
        // index 1.
        container.addChild(layoutChildren(renderContext));

        RenderGroup group = new RenderGroup();
        container.addChild(group);

        if (graphContext != null) {
            // Counts the visuals added so far. It ends equal to the number of items that supplied
            // a Brush.
            int index = 0;
            Iterator iterator = null;

            // The orientation decides whether the column tree or the row tree comes first. The
            // same order must be used in updateVisual, or the visuals end up matched to the wrong
            // items by index.
            switch (getOrientation()) {
                case COLUMNS_FIRST:
                    iterator = graphContext.getLabelBuilder().getChildren().iterator();
                    while (true) {
                        if (iterator.hasNext()) {
                            LabelNode column = (LabelNode) iterator.next();
                            index = layoutRowChildren(column, group, renderContext, index);
                            if (guardCopy != null) {
                                break;
                            }
                            continue;
                        }
                        iterator = graphContext.getContainer().getChildren().iterator();
                        break;
                    }
                    while (iterator.hasNext()) {
                        Container2 row = (Container2) iterator.next();
                        index = layoutRowChildren(row, group, renderContext, index);
                        if (guardCopy != null) {
                            return container;
                        }
                    }
                    if (guardCopy == null) {
                        break;
                    }
                    // continues with the rows-first traversal
                case ROWS_FIRST:
                    iterator = graphContext.getContainer().getChildren().iterator();
                    while (true) {
                        if (iterator.hasNext()) {
                            Container2 row = (Container2) iterator.next();
                            index = layoutRowChildren(row, group, renderContext, index);
                            if (guardCopy != null) {
                                break;
                            }
                            continue;
                        }
                        iterator = graphContext.getLabelBuilder().getChildren().iterator();
                        break;
                    }
                    while (iterator.hasNext()) {
                        LabelNode column = (LabelNode) iterator.next();
                        index = layoutRowChildren(column, group, renderContext, index);
                        if (guardCopy != null) {
                            return container;
                        }
                    }
                    break;
            }
        }
        // Both the group and the container get a renderable that only answers the
        // children-disposal key, so their children are disposed along with them.
        Factory.fireValueEvent(renderContext, group, wrapChildren(group, GroupNodeStyle.disposeChildrenKey));
        Factory.fireValueEvent(renderContext, container, wrapChildren(container, GroupNodeStyle.disposeChildrenKey));
        return container;
    }

    /**
     * Creates a renderable that forwards to the group's children handling for the given key.
     */
    static Renderable wrapChildren(RenderGroup group, Symbol key) {
        // Any key other than disposeChildrenKey is rejected with IllegalArgumentException.
        return (renderContext, current, recurse) -> {
            if (key == GroupNodeStyle.disposeChildrenKey) {
                return group.disposeChildren(renderContext, current, recurse);
            }
            throw new IllegalArgumentException();
        };
    }

    /**
     * Updates the visual to match the given style and node.
     *
     * @param renderContext The context to update the painter at
     * @param current       The current visual for the node
     * @return An updated painter for the given node.
     */
    @Override
    public Painter updateNode(RenderContext renderContext, Painter current) {
        // Reuses the existing visual where possible. It rebuilds from scratch when there is no
        // context, when the visual is not a container from createVisual, or when the recorded
        // state differs.
        String[] guard = StringTable.getStrings();

        GraphContext graphContext = getGraphModel();

        GroupLayoutContainer container = current instanceof GroupLayoutContainer ? (GroupLayoutContainer) current : null;

        if (graphContext == null || container == null || isOutdated(container, graphContext)) {
            // The old visual is disposed before the new one is built, so none of its children are
            // left undisposed.
            Factory.fireNodeEvent(renderContext, current);

            return createNode(renderContext);
        } else {
            // Index 0 is the item's visual, as placed by createVisual.
            Painter painter = container.getChildren().get(0);
            Painter newChild = layoutAndApply(renderContext, painter);
            // A replaced item visual is swapped in at the same index and the old one is disposed.
            // An unchanged one is left in place.
            if (newChild != painter) {
                int index = container.getChildren().indexOf(painter);

                container.getChildren().set(index, newChild);

                Factory.fireNodeEvent(renderContext, painter);
            }
            // Index 1 is the group of row and column visuals. Their count and order must match the
            // traversal in createVisual.
            RenderGroup group = (RenderGroup) container.getChildren().get(1);
            int index = 0;
            Iterator iterator = null;

            // This must walk rows and columns in the same order as createVisual. Each item's
            // visual is found by a running index, not by identity.
            switch (getOrientation()) {
                case COLUMNS_FIRST:
                    iterator = graphContext.getLabelBuilder().getChildren().iterator();
                    while (true) {
                        if (iterator.hasNext()) {
                            LabelNode column = (LabelNode) iterator.next();
                            index = layoutColumnChildren(column, group, renderContext, index);
                            if (guard != null) {
                                break;
                            }
                            continue;
                        }
                        iterator = graphContext.getContainer().getChildren().iterator();
                        break;
                    }
                    while (iterator.hasNext()) {
                        Container2 row = (Container2) iterator.next();
                        index = layoutColumnChildren(row, group, renderContext, index);
                        if (guard != null) {
                            return container;
                        }
                    }
                    if (guard == null) {
                        break;
                    }
                    // continues with the rows-first traversal
                case ROWS_FIRST:
                    iterator = graphContext.getContainer().getChildren().iterator();
                    while (true) {
                        if (iterator.hasNext()) {
                            Container2 row = (Container2) iterator.next();
                            index = layoutColumnChildren(row, group, renderContext, index);
                            if (guard != null) {
                                break;
                            }
                            continue;
                        }
                        iterator = graphContext.getLabelBuilder().getChildren().iterator();
                        break;
                    }
                    while (iterator.hasNext()) {
                        LabelNode column = (LabelNode) iterator.next();
                        index = layoutColumnChildren(column, group, renderContext, index);
                        if (guard != null) {
                            return container;
                        }
                    }
                    break;
            }
            // The translation is refreshed on every update because the node may have moved without
            // the visual being rebuilt.
            container.setTransform(AffineTransform.getTranslateInstance(node.getPointView().getX(), node.getPointView().getY()));
            Factory.fireValueEvent(renderContext, group, wrapChildren(group, GroupNodeStyle.disposeChildrenKey));
            Factory.fireValueEvent(renderContext, container, wrapChildren(container, GroupNodeStyle.disposeChildrenKey));
            return container;
        }
    }

    private void configure(GroupLayoutContainer container, GraphContext graphContext) {
        // Without an Options (table stamp) lookup nothing is recorded, and the container keeps its default
        // orientation and null group.
        Options versioned = graphContext != null ? graphContext.lookup(Options.class) : null;

        if (versioned != null) {
            container.setVersion(versioned.getStamp());
            container.setGroup(graphContext);
            container.setOwner(getItem());
            container.setOrientation(getOrientation());
        }
    }

    /**
     * Whether the current style doesn't match the given visual
     *
     * @param container    The visual
     * @param graphContext The group
     * @return Whether the visual is out of date
     */
    private boolean isOutdated(GroupLayoutContainer container, GraphContext graphContext) {
        // This is only called from updateVisual after graphContext has been checked for null.
        Options versioned = graphContext.lookup(Options.class);

        // The visual is stale if any of these differ: orientation, version, or table group (a
        // recorded null group always counts as stale). The owner is also compared, and two null
        // owners count as equal.
        return versioned == null || !container.getOrientation().equals(getOrientation()) || container.getVersion() != versioned.getStamp() || container.getGroup() == null || !container.getGroup().equals(graphContext) || (container.getOwner() != null || getItem() != null) && (container.getOwner() == null || !container.getOwner().equals(getItem()));
    }

    /**
     * Adds the visuals for the item and its descendants.
     *
     * @param row     The item
     * @param group   The render group
     * @param context The render context
     * @param index   The current index
     * @return The increased index
     */
    private int layoutRowChildren(LabelNode row, RenderGroup group, RenderContext context, int index) {
        // This is a pre-order walk: the item's own visual comes first, then each child subtree.
        // The returned index is the count of visuals added so far.
        int next = addVisualChild(row, group, context, index);

        String[] guard = StringTable.getStrings();
        Iterator iterator = row.getAncestors().iterator();
        String[] guardCopy = guard;

        while (iterator.hasNext()) {
            LabelNode child = (LabelNode) iterator.next();
            int result = layoutRowChildren(child, group, context, next);
            if (guardCopy != null) {
                return result;
            }
            next = result;
        }
        return next;
    }

    /**
     * Updates the visuals for the item and its descendants.
     *
     * @param column  The item
     * @param group   The render group
     * @param context The render context
     * @param index   The current index
     * @return The increased index
     */
    private int layoutColumnChildren(LabelNode column, RenderGroup group, RenderContext context, int index) {
        // This must visit items in the same pre-order as layoutRowChildren so that each index
        // points at that item's visual.
        int next = updateChildAt(column, group, context, index);

        String[] guard = StringTable.getStrings();
        Iterator iterator = column.getAncestors().iterator();
        String[] guardCopy = guard;

        while (iterator.hasNext()) {
            LabelNode child = (LabelNode) iterator.next();
            int result = layoutColumnChildren(child, group, context, next);
            if (guardCopy != null) {
                return result;
            }
            next = result;
        }
        return next;
    }

    /**
     * Adds the visual for child.
     *
     * @param row     The item
     * @param group   The render group
     * @param context The render context
     * @param index   The current index
     * @return The increased index
     */
    private int addVisualChild(LabelNode row, RenderGroup group, RenderContext context, int index) {
        // Items without a Brush get no visual and do not advance the index.
        Brush brush = row.lookup(Brush.class);
        if (brush != null) {
            group.addChild(brush.createNode(context));
            index++;
        }
        return index;
    }

    /**
     * Gets an existing visual and applies the item's style to it.
     *
     * @param row     The item
     * @param group   The render group
     * @param context The render context
     * @param index   The current index
     * @return The increased index
     */
    private int updateChildAt(LabelNode row, RenderGroup group, RenderContext context, int index) {
        // The child at this index is read only for items that supply a Brush. This relies on the
        // group holding at least as many children as the items visited so far that supplied a Brush.
        Brush brush = row.lookup(Brush.class);
        if (brush != null) {
            Painter painter = group.getChildren().get(index);
            // A replaced visual takes the old one's place and the old one is disposed, which keeps
            // later indices aligned.
            Painter painter2 = brush.updateNode(context, painter);
            if (painter2 != painter) {
                group.getChildren().set(index, painter2);
                Factory.fireNodeEvent(context, painter);
            }
            index++;
        }
        return index;
    }

    /**
     * Creates the visual of the item's style for the node.
     *
     * @param renderContext The context to create the painter at
     * @return The created painter, or null if there is no item.
     */
    private Painter layoutChildren(RenderContext renderContext) {
        // With no item there is no visual, and null is placed at container index 0.
        NodeStyle item = getItem();
        if (item != null) {
            prepareLayout(item);
            // The item's renderer is given the cached node instead of the real one. That node is
            // sized like the real node but sits at the origin, which matches the container's
            // translation.
            Painter painter = item.getViewState().createBrush(cachedLayout, item).createNode(renderContext);
            // Cleared right after use so the cached node does not keep references to this node's
            // tag, ports or labels.
            restoreCachedLayout();
            return painter;
        }
        return null;
    }

    /**
     * Configures the cached node for use.
     *
     * @param item The current rendered instance
     */
    private void prepareLayout(NodeStyle item) {
        // Created once and reused for every later render of this style instance.
        if (cachedLayout == null) {
            app.binding.Path p = new app.binding.Path();
            // The layout's location stays at Point.ZERO, and only its size is updated on each use.
            p.setGraphModel(new Accumulator(Point.ORIGIN, SizeD.EMPTY));
            cachedLayout = p;
            cachedLayout.setParent(new ObjectLookup(new StyleDescriptor() {
                /**
                 * Looks up the requested type
                 *
                 * @param item    The item to return the lookup for
                 * @param service The type to resolve
                 * @return The resolved service
                 */
                @Override
                public Object resolve(Object item, Class service) {
                    // The cached node can only resolve a GraphContext, which comes from the
                    // current binding. Every other type resolves to null.
                    return service == GraphContext.class ? getGraphModel() : null;
                }
            }, cachedLayout));
        }

        ((Accumulator) cachedLayout.getPointView()).setSize(Geometry.sizeOf(node.getPointView()));
        cachedLayout.setValue(node.getValue());
        cachedLayout.setViewModel(item);
        cachedLayout.setBindings(node.getBindings());
        cachedLayout.setActions(node.getItems());
    }

    /**
     * Restores the cached layout.
     */
    private void restoreCachedLayout() {
        // Resets the cached node to an empty state: no tag, VoidNodeStyle2 as render node, and
        // empty ports and labels.
        cachedLayout.setValue(null);
        cachedLayout.setViewModel(VoidNodeStyle2.INSTANCE);
        cachedLayout.setBindings(ListHolder.EMPTY);
        cachedLayout.setActions(ListHolder.EMPTY);
    }

    /**
     * Updates the visual of the item's style for the node.
     *
     * @param renderContext The render context
     * @param current       The current visual
     * @return The updated painter, or null if there is no item
     */
    private Painter layoutAndApply(RenderContext renderContext, Painter current) {
        NodeStyle item = getItem();
        if (item != null) {
            prepareLayout(item);
            Painter painter = item.getViewState().createBrush(cachedLayout, item).updateNode(renderContext, current);
            restoreCachedLayout();
            return painter;
        }
        return null;
    }

    /**
     * An interned key, compared by identity in wrapChildren, that selects the children-disposal
     * behaviour.
     */
    static final Symbol disposeChildrenKey = Symbol.intern("com.yworks.yfiles.view.VisualGroup#DisposeChildren(com.yworks.yfiles.view.IRenderContext,com.yworks.yfiles.view.IVisual,boolean)");

    /**
     * Looks up the type
     *
     * @param service The type to lookup
     * @return The instance or service of the given type
     */
    @Override
    public <TLookup> TLookup lookup(Class<TLookup> service) {
        // Handing out this instance counts as a use, so onUpdate runs first.
        if (service.isInstance(this)) {
            onUpdate();
            return (TLookup) this;
        }
        if (service == GraphContext.class) {
            return (TLookup) getGraphModel();
        }
        // Returns null when no graph context is bound.
        if (service == CellIterable.class) {
            GraphContext graphContext = getGraphModel();
            if (graphContext != null) {
                return (TLookup) new CellIterable(graphContext, getOrientation());
            }
        }
        if (service == ItemPositionProvider.class) {
            // A new provider is created for each lookup. It reads the table from the node passed
            // to provide, not from this style's binding.
            return (TLookup) new TableBoundsProvider();
        }
        return null;
    }

    /**
     * Records the state a visual was built for, so updateVisual can decide whether to reuse it or
     * rebuild.
     */
    private static class GroupLayoutContainer extends RenderGroup {
        private long version;

        public final long getVersion() {
            return version;
        }

        public final void setVersion(long l) {
            version = l;
        }

        private GraphContext group;

        public final GraphContext getGroup() {
            return group;
        }

        public final void setGroup(GraphContext graphContext) {
            group = graphContext;
        }

        private NodeStyle owner;

        public final NodeStyle getOwner() {
            return owner;
        }

        public final void setOwner(NodeStyle item) {
            owner = item;
        }

        /**
         * This default applies whenever configure recorded nothing.
         */
        private FlowDirection orientation = FlowDirection.COLUMNS_FIRST;

        @Nonnull
        public final FlowDirection getOrientation() {
            return orientation;
        }

        public final void setOrientation(@Nonnull FlowDirection mode) {
            orientation = mode;
        }

        @Override
        public boolean equals(Object o) {
            GroupLayoutContainer other = o instanceof GroupLayoutContainer ? (GroupLayoutContainer) o : null;
            if (other == null) {
                return false;
            }
            // Equal when orientation, version, group and owner all match. Group and owner count as
            // equal when both are null.
            return getOrientation().equals(other.getOrientation()) && getVersion() == other.getVersion() && (((other.getGroup() == null) && (getGroup() == null)) || ((getGroup() != null) && getGroup().equals(other.getGroup()))) && (((other.getOwner() == null) && (getOwner() == null)) || ((other.getOwner() != null) && (other.getOwner().equals(getOwner()))));
        }
    }

    /**
     * Computes the insets of the table area as the table's own insets plus the paddings along its
     * outermost rows and columns.
     */
    private static class TableBoundsProvider implements ItemPositionProvider {
        @Override
        @Nonnull
        public final Insets provide(Node2 node) {
            String[] guard = StringTable.getStrings();

            // Without a graph context on the node, the insets are empty.
            GraphContext graphContext = node.lookup(GraphContext.class);
            if (graphContext != null) {
                QueryIterable rows = graphContext.getContainer().getChildren();

                QueryIterable columns = graphContext.getLabelBuilder().getChildren();
                // Both rows and columns must be non-empty; otherwise the first and last lookups
                // below would have nothing to read.
                if (Stream2.any(rows) && Stream2.any(columns)) {
                    Insets insets = graphContext.getInsets();

                    Container2 firstRow = (Container2) Stream2.first(rows);
                    Container2 lastRow = (Container2) Stream2.last(rows);
                    // The top offset starts with the first row's top padding and adds the top
                    // padding of each nested first row.
                    double offsetTop = firstRow.getLayout().top;
                    QueryIterable childCursor = firstRow.getChildren();
                    Container2 bottomRow;

                    // descends along the first child rows
                    while (true) {
                        Container2 child = (Container2) Stream2.firstOrNull(childCursor);
                        if (child != null) {
                            offsetTop += child.getLayout().top;
                            bottomRow = child;
                            if (guard != null) {
                                break;
                            }
                            childCursor = bottomRow.getChildren();
                            continue;
                        }
                        bottomRow = lastRow;
                        break;
                    }
                    // The bottom offset starts from bottomRow and adds bottom paddings while
                    // descending through the last rows.
                    double offsetBottom = bottomRow.getLayout().bottom;
                    QueryIterable lastChildCursor = lastRow.getChildren();
                    QueryIterable columnCursor;

                    // descends along the last child rows
                    while (true) {
                        Container2 child = (Container2) Stream2.lastOrNull(lastChildCursor);
                        if (child != null) {
                            offsetBottom += child.getLayout().bottom;
                            columnCursor = child.getChildren();
                            if (guard != null) {
                                break;
                            }
                            lastChildCursor = columnCursor;
                            continue;
                        }
                        columnCursor = columns;
                        break;
                    }
                    LabelNode firstColumn = (LabelNode) Stream2.first(columnCursor);
                    LabelNode lastColumn = (LabelNode) Stream2.last(columnCursor);
                    // The left offset adds left paddings down the chain of first child columns.
                    double offsetLeft = firstColumn.getLayout().left;
                    QueryIterable columnChildCursor = firstColumn.getAncestors();
                    LabelNode rightColumn;

                    // descends along the first child columns
                    while (true) {
                        LabelNode child = (LabelNode) Stream2.firstOrNull(columnChildCursor);
                        if (child != null) {
                            offsetLeft += child.getLayout().left;
                            rightColumn = child;
                            if (guard != null) {
                                break;
                            }
                            columnChildCursor = rightColumn.getAncestors();
                            continue;
                        }
                        rightColumn = lastColumn;
                        break;
                    }
                    // The right offset starts from rightColumn and adds right paddings of nested
                    // last columns.
                    double offsetRight = rightColumn.getLayout().right;
                    QueryIterable lastColumnCursor = lastColumn.getAncestors();
                    LabelNode column;

                    // descends along the last child columns
                    while ((column = (LabelNode) Stream2.lastOrNull(lastColumnCursor)) != null) {
                        offsetRight += column.getLayout().right;
                        lastColumnCursor = column.getAncestors();
                        if (guard != null) {
                            break;
                        }
                    }
                    // Example: table insets (5,5,5,5) and a first row with top padding 2 give a
                    // top value of 7.
                    return insets.add(Insets.create(offsetLeft, offsetTop, offsetRight, offsetBottom));
                }
                return Insets.EMPTY;
            }
            return Insets.EMPTY;
        }
    }
}
