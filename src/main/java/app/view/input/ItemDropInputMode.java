package app.view.input;

import app.properties.DefaultValue;

import java.awt.EventQueue;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.ItemCollectionProvider;
import app.binding.LabelVisual;
import app.binding.Node2;
import app.geometry.Geometry;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.graph.labels.Appearance;
import app.graph.labels.FreeNodeLabelModel;
import app.graph.labels.LabelPlacer;
import app.graph.labels.Painter;
import app.graph.style.node.VoidNodeStyle2;
import app.util.ItemEvent;
import app.util.Stream2;
import app.view.Canvas;
import app.view.DragContext;

/**
 * Input mode that drops {@link Binding} items onto {@link ItemCollectionProvider} items found at the drop location.
 * <p>
 * While dragging, a preview of the dropped binding is shown in the drag graph.
 * </p>
 * <ul>
 * <li>{@link #getValueProvider}: callback that creates the new binding.</li>
 * <li>{@link #getItemFilter}: predicate that determines the valid drop targets.</li>
 * </ul>
 *
 * @see ValueProvider
 */
public class ItemDropInputMode extends AbstractDropInputMode<Binding> {
    private Binding binding;
    private OrientedRect2 rect;
    private Predicate<ItemCollectionProvider> itemFilter;
    private boolean snapEnabled;
    private boolean dropTaskEnabled;

    /**
     * Creates a new instance of this class.
     */
    public ItemDropInputMode() {
        // The default flavor is a local flavor for Binding, so the dropped data is expected to be
        // a Binding.
        this(createLocalFlavor(Binding.class));
    }

    protected ItemDropInputMode(@Nonnull final DataFlavor flavor) {
        super(flavor);
        // Snapping starts disabled, so resolveAppearance returns the template's style unless
        // setSnapEnabled(true) is called.
        setSnapEnabled(false);
        setValueProvider(new ValueProvider<Binding>() {
            @Override
            public Binding provide(final ToolContext context, final Graph graph, final Binding item, final EditableItem itemCollectionProvider, final Point hotSpot) {
                // Without a dropped binding nothing is created. A target that is not an
                // ItemCollectionProvider becomes null for both calls, so createBinding returns
                // null.
                if (item != null) {
                    return createBinding(context, graph, item, itemCollectionProvider instanceof ItemCollectionProvider ? (ItemCollectionProvider) itemCollectionProvider : null, resolveAppearance(itemCollectionProvider instanceof ItemCollectionProvider ? (ItemCollectionProvider) itemCollectionProvider : null, item, hotSpot));
                }
                return null;
            }
        });

        setItemFilter(new Predicate<ItemCollectionProvider>() {
            @Override
            public boolean test(ItemCollectionProvider provider) {
                // findItemAt calls this filter only after checking that the drop binding is
                // non-null, which isItemValid requires.
                return isItemValid(provider, getDropBinding());
            }
        });
    }

    @Override
    protected void initGraph(final Graph graph) {
        Binding dropBinding = getDropBinding();
        if (dropBinding != null) {
            // The preview binding is attached to a placeholder node at the origin. Its label
            // parameter is computed relative to that node's bounds.
            final Node2 node = ControlFlags.createNode(graph, Point.ORIGIN, VoidNodeStyle2.INSTANCE, null);
            binding = graph.createLabel(node, dropBinding.getName(),
                    FreeNodeLabelModel.INSTANCE.createParameterForLayoutAt(Geometry.toRect(node.getPointView()), getRect(PointUtils.toPoint(getLocation())), null),
                    dropBinding.getStyle(), dropBinding.getPreferredSize(), dropBinding.getValue());

        }
    }

    @Override
    protected void fireDragEnter(DropTargetDragEvent event) {
        super.fireDragEnter(event);
        // The rectangle is rebuilt on every drag enter so that each drag uses the label position
        // of its own binding.
        rect = new OrientedRect2(ControlFlags.getLabelPosition(getDropBinding()));
    }

    /**
     * Moves the preview {@link #binding} so that its {@link #getRect rectangle} is centered at the given location.
     */
    @Override
    protected void updateBindingLayout(final Graph graph, @Nonnull final Point hotSpot) {
        if (binding != null) {
            // getRect moves and returns the shared rect instance rather than a new one.
            OrientedRect labelRect = getRect(hotSpot);
            // The cast holds because initGraph attached the preview binding to a Node2.
            graph.setLabelAppearance(binding, FreeNodeLabelModel.INSTANCE.createParameterForLayoutAt(Geometry.toRect(((Node2) binding.getOwner()).getPointView()), labelRect, null));
            final Canvas c = getCanvas();
            if (c != null) {
                c.repaint();
            }
        }
    }

    /**
     * Gets the rectangle of the label to drop, centered at the given point.
     * <p>
     * The rectangle is created lazily from the dropped binding and reused.
     * </p>
     */
    @Nonnull
    protected OrientedRect getRect(@Nonnull final Point center) {
        if (this.rect == null) {
            this.rect = new OrientedRect2(ControlFlags.getLabelPosition(getDropBinding()));
        }
        // Callers share this one mutable rectangle, so each call moves it for every holder.
        OrientedRectUtils.setCenter(rect, center);
        return rect;
    }

    @Override
    protected void disposeDragContext() {
        super.disposeDragContext();
        // super.disposeDragContext has already removed every element of the drag graph, so only
        // the stale reference remains to be cleared.
        binding = null;
    }

    /**
     * Creates a new binding for the given item in the given graph.
     * <p>
     * Returns null if there is no graph or item, or if an element visitor of the item pins the state.
     * </p>
     */
    @Nullable
    protected Binding createBinding(@Nonnull final ToolContext context, @Nullable final Graph graph, @Nonnull final Binding template, @Nullable final ItemCollectionProvider item, @Nullable final Appearance label) {
        if (graph != null && item != null) {
            // An ElementVisitor may veto the drop by pinning the state. It may also override the
            // border style, renderer, style and tag; each override left null falls back to the
            // label or template value.
            final ElementVisitor visitor = item.lookup(ElementVisitor.class);
            if (visitor != null) {
                final SelectionState2 state = new SelectionState2(getContext(), item, template);
                visitor.onElementRemoved(state);
                return state.isPinned() ? null : graph.createLabel(item, template.getName(),
                        state.getAppearance() != null ? state.getAppearance() : label,
                        state.getRenderer() != null ? state.getRenderer() : template.getStyle(),
                        state.getSize() != null ? state.getSize() : template.getPreferredSize(),
                        state.getTag() != null ? state.getTag() : template.getValue());
            }
            return graph.createLabel(item, template.getName(), label, template.getStyle(), template.getPreferredSize(), template.getValue());
        }
        return null;
    }

    /**
     * Resolves the appearance of the binding at the given item.
     * <p>
     * Returns null if the template's style does not accept a binding at the item. If snapping is enabled,
     * a {@link LabelPlacer} from the style's lookup is used when available.
     * </p>
     */
    @Nullable
    protected Appearance resolveAppearance(@Nullable final ItemCollectionProvider item, @Nonnull final Binding newBinding, @Nonnull final Point hotSpot) {
        if (item == null) {
            return null;
        }

        LabelVisual source = new LabelVisual(item, newBinding.getName(), Painter.INSTANCE.createDefaultPosition());
        source.setStyle(newBinding.getStyle());
        source.setValue(newBinding.getValue());
        source.setLayout(newBinding.getPreferredSize());
        // Returns null when the template's style rejects a probe label built from the template's
        // layout, tag and placement at this item.
        if (!newBinding.getLayoutParameter().accepts(source)) {
            return null;
        }
        if (!isSnapEnabled()) {
            return newBinding.getLayoutParameter();
        }

        LabelPlacer placer = newBinding.getLayoutParameter().getModel().lookup(LabelPlacer.class);
        // The placer positions the label at the shared rect centered on the hot spot. Without a
        // placer the style itself is used.
        return placer != null ? placer.placeLabel(source, newBinding.getLayoutParameter().getModel(), getRect(hotSpot)) : newBinding.getLayoutParameter();
    }

    @Override
    @Nullable
    protected EditableItem findItemAt(@Nonnull final Point hotSpot) {
        if (getDropBinding() == null) {
            return null;
        }
        final Graph graph = ControlFlags.findGraph(getContext());
        // Drags whose drop action is ACTION_NONE get no target. A null current event counts as
        // having an action.
        if (graph != null && hasDropAction(getCurrentEvent())) {
            ItemCollectionProvider provider = findItemProvider(hotSpot);
            // A provider rejected by the filter is reported as no target, so it is neither
            // highlighted nor accepted in fireDragOver.
            if (provider != null && !getItemFilter().test(provider)) {
                provider = null;
            }
            return provider;
        }
        return null;
    }

    /**
     * Gets a predicate that determines whether an item collection provider is a valid target for this drop operation.
     * <p>
     * The predicate is used by {@link #findItemAt(Point)} to determine whether a found item is a valid target item
     * for this drop operation.
     * </p>
     */
    @Nonnull
    public final Predicate<ItemCollectionProvider> getItemFilter() {
        return itemFilter;
    }

    public final void setItemFilter(@Nonnull Predicate<ItemCollectionProvider> value) {
        itemFilter = value;
    }

    /**
     * Gets whether the appearance of the dropped binding is resolved with the {@link LabelPlacer} of the
     * template's style. Disabled by default.
     */
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public final boolean isSnapEnabled() {
        return this.snapEnabled;
    }

    /**
     * Enables or disables resolving the appearance with the label placer.
     */
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public final void setSnapEnabled(boolean value) {
        snapEnabled = value;
    }

    /**
     * Finds the first item collection provider located at the given point in the {@link DragContext}.
     */
    private ItemCollectionProvider findItemProvider(@Nonnull Point p) {
        if (getContext() != null) {
            final DragContext dragContext = getContext().lookup(DragContext.class);
            if (dragContext != null) {
                EditableItem item = Stream2.firstMatchOrNull(dragContext.getItemsAt(p), new Function<EditableItem, Boolean>() {
                    @Override
                    public Boolean apply(EditableItem t) {
                        return t instanceof ItemCollectionProvider;
                    }
                });
                return item instanceof ItemCollectionProvider ? (ItemCollectionProvider) item : null;
            }
        }
        return null;
    }

    /**
     * Returns whether the given item collection provider is a valid target for this drop operation.
     */
    protected boolean isItemValid(@Nullable final ItemCollectionProvider item, @Nonnull final Binding binding) {
        // Uses the current location, not a passed point. A null item makes resolveAppearance
        // return null, so the lookup below never runs on null.
        Appearance appearance = resolveAppearance(item, binding, PointUtils.toPoint(getLocation()));
        if (appearance == null) {
            return false;
        }
        // This is the same pinned check that createBinding applies, so a target accepted here is
        // also tested by the visitor.
        final ElementVisitor visitor = item.lookup(ElementVisitor.class);
        if (visitor != null) {
            final SelectionState2 state = new SelectionState2(getContext(), item, binding);
            visitor.onElementRemoved(state);
            if (state.isPinned()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void notifyChanged(final ItemEvent<Binding> event) {
        super.notifyChanged(event);
        // A pending drop task is kept only when the task is enabled, a binding was created, a
        // canvas exists and the primary flag is unset. In every other case it is cleared.
        boolean flag = FeatureFlags.isPrimarySet();
        final Binding dropBinding = event.getValue();
        Canvas c = getCanvas();
        if (isDropTaskEnabled() && dropBinding != null && c != null) {
            pendingDrop = new ItemDropTask(dropBinding, c);
            if (!flag) {
                return;
            }
        }
        pendingDrop = null;
    }

    /**
     * Specifies whether a task that drops the newly created binding is run after the drop has been handled.
     */
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public final boolean isDropTaskEnabled() {
        return this.dropTaskEnabled;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public final void setDropTaskEnabled(boolean value) {
        dropTaskEnabled = value;
    }

    private Runnable pendingDrop;

    @Override
    protected void cleanup() {
        super.cleanup();
        rect = null;
    }

    @Override
    protected void fireDragOver(final DropTargetDragEvent event) {
        super.fireDragOver(event);
        // super has already refreshed the current item. With no valid target at the location, the
        // drag is refused.
        if (findItemAt(getLocation()) == null) {
            event.acceptDrag(DnDConstants.ACTION_NONE);
        }
    }

    @Override
    protected void fireDrop(final DropTargetDropEvent event) {
        // Discards any stale task before super.fireDrop, which may call notifyChanged and store a
        // new one.
        takePendingDrop();
        super.fireDrop(event);

        // The task is queued on the event thread, so it runs after this drop has been fully
        // handled.
        Runnable c = takePendingDrop();
        if (c != null) {
            EventQueue.invokeLater(c);
        }
    }

    private Runnable takePendingDrop() {
        final Runnable c = pendingDrop;
        pendingDrop = null;
        return c;
    }

    private Canvas getCanvas() {
        ToolContext c = getContext();
        return c == null ? null : c.getCanvas();
    }

    private static final class ItemDropTask implements Runnable {
        /**
         * The {@link Binding} that has been dropped.
         */
        private final Binding binding;
        /**
         * The canvas the binding was dropped on.
         */
        private final Canvas canvas;

        ItemDropTask(Binding binding, Canvas c) {
            this.binding = binding;
            this.canvas = c;
        }

        @Override
        public void run() {
            // Whether the drop is allowed is checked again when the task runs, not when it was
            // queued.
            if (ContextUtil.EDIT_CLICK.canExecute(binding, canvas)) {
                ContextUtil.EDIT_CLICK.execute(binding, canvas);
            }
        }
    }

}
