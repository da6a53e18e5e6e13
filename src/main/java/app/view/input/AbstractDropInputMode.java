/*
 * Base drop input mode that, while a drag of the accepted data flavor is over the canvas, tracks a
 * possibly snapped drop location, keeps the target item under the pointer highlighted and can show
 * a preview graph in a drag context. Drag enter sets up snapping, the preview and the first
 * target. Drag over and hot spot changes update the location, the preview and the target. A drop
 * asks the value provider for a result and notifies the change listeners. Exit, drop and uninstall
 * tear everything down through cleanup. Subclasses supply initGraph, updateBindingLayout and
 * findItemAt.
 */
package app.view.input;

import app.properties.DefaultValue;

import java.awt.EventQueue;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.ControlFlags;
import app.binding.DefaultGraphContext;
import app.binding.EditableItem;
import app.binding.Graph;
import app.geometry.Point;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ItemEvent;
import app.util.Symbol;
import app.view.Canvas;
import app.view.CanvasLike;
import app.view.CanvasObjectGroup;
import app.view.DragContext;
import app.view.HighlightIndicatorManager;

public class AbstractDropInputMode<T> extends DropInputMode {
    /**
     * Preview context built in initDragContext and cleared in disposeDragContext; null while no
     * drag is in progress or the drag context is disabled.
     */
    private DragContext dragContext;
    /**
     * Canvas group that renders the preview; it is detached from its tree when the drag context is
     * disposed.
     */
    private CanvasObjectGroup canvasGroup;
    /**
     * Target item under the pointer, kept highlighted when highlighting is on; it is changed only
     * through applyItem.
     */
    private EditableItem currentItem;
    /**
     * Snap context used for the current drag; null when none was found, when it was disabled, or
     * when it was already initialized.
     */
    private AbstractInputMode2 activeSnapContext;
    private boolean highlightEnabled = true;
    private boolean snappingEnabled = true;
    private boolean dragContextEnabled = true;
    /**
     * Listeners told when a drop produced a non-null value; null until the first listener is
     * added.
     */
    private ChangeListener.ListenerChain<ItemEvent<T>> changeListeners;
    /**
     * Drop location after snapping, replaced in setHotSpot; it starts as a new Point, so
     * initSnapContext has a value before the first hot spot arrives.
     */
    private Point location = new Point();
    private ValueProvider<T> valueProvider;

    public final void addChangeListener(@Nonnull ChangeListener<ItemEvent<T>> value) {
        changeListeners = ArrayUtil.add(changeListeners, ChangeListener.ListenerChain.of(value));
    }

    public final void removeChangeListener(@Nonnull ChangeListener<ItemEvent<T>> value) {
        changeListeners = ArrayUtil.remove(changeListeners, ChangeListener.ListenerChain.of(value));
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public final boolean isDragContextEnabled() {
        return dragContextEnabled;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public final void setDragContextEnabled(boolean value) {
        dragContextEnabled = value;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public final boolean isSnappingEnabled() {
        return snappingEnabled;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public final void setSnappingEnabled(boolean value) {
        snappingEnabled = value;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public final boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public final void setHighlightEnabled(boolean value) {
        highlightEnabled = value;
    }

    /**
     * Explicitly configured snap context; when null, findSnapContext looks one up in the context
     * instead.
     */
    @Nullable
    private AbstractInputMode2 snapContext;
    
    @Nullable
    public final AbstractInputMode2 getSnapContext() {
        return snapContext;
    }

    public final void setSnapContext(@Nullable AbstractInputMode2 value) {
        snapContext = value;
    }
    
    @Nonnull
    public final Point getLocation() {
        return location;
    }

    private final void setLocation(@Nonnull Point p) {
        this.location = p;
    }

    @Nullable
    public final EditableItem getCurrentItem() {
        return currentItem;
    }

    protected final void updateItem(@Nullable EditableItem value) {
        applyItem(value);
    }

    /**
     * Unchecked cast of the dragged data to T; a value of the wrong type fails only where it is
     * used as T.
     */
    @Nullable
    protected T getDropBinding() {
        return (T) getDropData();
    }

    @Nullable
    public final ValueProvider<T> getValueProvider() {
        return valueProvider;
    }

    public final void setValueProvider(@Nullable ValueProvider<T> value) {
        valueProvider = value;
    }

    protected AbstractDropInputMode(@Nonnull final DataFlavor flavor) {
        super(flavor);
    }

    @Override
    protected void fireDragEnter(@Nonnull DropTargetDragEvent event) {
        super.fireDragEnter(event);
        initSnapContext(event);
        initDragContext(event);
        refreshItem(event);
    }

    /**
     * Prefers the configured snap context and otherwise looks one up; in either case, a disabled
     * context yields null.
     */
    private AbstractInputMode2 findSnapContext() {
        AbstractInputMode2 c = getSnapContext();
        if (c == null) {
            c = getContext() != null ? getContext().lookup(AbstractInputMode2.class) : null;
        }
        return c != null && c.isEnabled() ? c : null;
    }

    /**
     * Initializes and activates the snap context for this drop operation.
     * <p>
     * The configured {@link #getSnapContext() snap context} or the one found in the context lookup is used if it is
     * enabled and not yet initialized. It is initialized with the {@link #getLocation() current drop location}.
     * </p>
     */
    protected void initSnapContext(DropTargetDragEvent event) {
        activeSnapContext = findSnapContext();
        // An already initialized context is skipped, so this drag then runs without snapping.
        if (activeSnapContext != null && activeSnapContext.isInitialized()) {
            activeSnapContext = null;
        }
        if (activeSnapContext != null) {
            // The moved listener forwards snap results to handleChange; the context is initialized
            // at the current location before it is activated.
            activeSnapContext.addMovedListener(createListener(this, SNAP_RESULTS_KEY));
            activeSnapContext.initialize(ToolContext.createWithStyle(this, null), getLocation());
            activeSnapContext.activate();
        }
    }

    static final Symbol SNAP_RESULTS_KEY = Symbol.intern("com.yworks.yfiles.view.input.ItemDropInputMode#CollectSnapResults(java.lang.Object,com.yworks.yfiles.view.input.CollectSnapResultsEventArgs)"
            + "yWorks.Controls.Input.CollectSnapResultsEventArgs");

    /**
     * Builds a listener keyed by the symbol; only SNAP_RESULTS_KEY reaches handleChange, and any
     * other symbol makes each notification throw IllegalArgumentException, which is rethrown
     * unchanged.
     */
    static <T> ChangeListener.ListenerChain<SnapHost> createListener(final AbstractDropInputMode<T> owner, final Symbol symbol) {
        return new ChangeListener.ListenerChain<SnapHost>(owner, symbol, new ChangeListener<SnapHost>() {
            @Override
            public void onChanged(Object source, SnapHost value) {
                try {
                    if (symbol == SNAP_RESULTS_KEY) {
                        owner.handleChange(source, value);
                    } else {
                        throw new IllegalArgumentException();
                    }
                } catch (IllegalArgumentException e) {
                    throw unwrap(e);
                }
            }

            private IllegalArgumentException unwrap(final IllegalArgumentException e) {
                return e;
            }
        });
    }

    protected void initDragContext(DropTargetDragEvent event) {
        boolean flag = FeatureFlags.isPrimarySet();
        // When disabled, no preview is built and the dragContext field is left untouched.
        if (isDragContextEnabled()) {
            dragContext = null;

            // The preview group is added under the canvas's overlay or content group and becomes
            // the drag context's rendering target.
            if (getCanvasComponent() instanceof CanvasLike) {
                canvasGroup = getCanvasComponent().getOverlayGroup().addGroup();
                if (flag) {
                    canvasGroup = getCanvasComponent().getContentGroup().addGroup();
                }
            } else {
                canvasGroup = getCanvasComponent().getContentGroup().addGroup();
            }

            dragContext = new DragContext(getCanvasComponent(), canvasGroup);
            dragContext.setGraphContext(new DefaultGraphContext());

            // Subclasses add preview elements first; those elements are then placed at the current
            // location.
            initGraph(dragContext.getGraph());

            updateBindingLayout(dragContext.getGraph(), getLocation());
        }
    }

    protected void refreshItem(DropTargetDragEvent event) {
        updateItemAt(getLocation());
    }

    @Nullable
    protected final Graph getDragGraph() {
        return dragContext != null ? dragContext.getGraph() : null;
    }

    protected void initGraph(@Nonnull Graph graph) {
        // empty
    }

    protected void updateBindingLayout(@Nonnull final Graph graph, @Nonnull final Point location) {
        // empty
    }

    /**
     * The base findItemAt returns null, so without an override the target stays null and no item
     * is highlighted.
     */
    protected void updateItemAt(@Nonnull Point location) {
        updateItem(findItemAt(location));
    }

    /**
     * Does nothing when the item is unchanged. With highlighting on, the old item is deselected
     * and the new one selected in the context's HighlightIndicatorManager. If both items are set
     * and no manager is found, highlighting is left as it was. Without the secondary feature flag,
     * the both-set case falls through and repeats the deselect and select. currentItem is updated
     * whether or not highlighting ran.
     */
    private void applyItem(EditableItem item) {
        boolean flag = FeatureFlags.isSecondarySet();
        if (currentItem != item) {
            highlight:
            {
                if (isHighlightEnabled()) {
                    HighlightIndicatorManager highlightManager = null;
                    if (getContext() != null) {
                        highlightManager = getContext().lookup(HighlightIndicatorManager.class);
                    }
                    if (currentItem != null && item != null) {
                        if (highlightManager == null) {
                            break highlight;
                        }
                        highlightManager.deselectItem(currentItem);
                        highlightManager.selectItem(item);
                        if (flag) {
                            break highlight;
                        }
                    }

                    if (currentItem != null && highlightManager != null) {
                        highlightManager.deselectItem(currentItem);
                    }
                    if (item != null && highlightManager != null) {
                        highlightManager.selectItem(item);
                    }
                }
            }
            currentItem = item;
        }
    }

    @Nullable
    protected EditableItem findItemAt(@Nonnull Point location) {
        return null;
    }

    @Override
    protected void fireDragOver(DropTargetDragEvent event) {
        super.fireDragOver(event);
        updateItemAt(getLocation());
    }

    @Override
    protected void fireDragExit(DropTargetEvent event) {
        super.fireDragExit(event);
        cleanup();
    }

    @Override
    protected void fireDrop(DropTargetDropEvent event) {
        super.fireDrop(event);

        // Without a graph in the context or a value provider, nothing is created, but cleanup
        // still runs below.
        final Graph graph = ControlFlags.findGraph(getContext());
        if (graph != null) {
            if (getValueProvider() != null) {
                // The provider gets the current target item and the possibly snapped location, not
                // the raw hot spot; a null result notifies no listener.
                T node = getValueProvider().provide(createContext(), graph, getDropBinding(), getCurrentItem(), getLocation());
                if (node != null) {
                    notifyChanged(new ItemEvent<T>(node));
                }

                Canvas c = getCanvasComponent();
                if (c != null) {
                    // Focus is requested later on the event dispatch thread, after the drop
                    // handling has returned.
                    EventQueue.invokeLater(new FocusRequest(c));
                }
            }
        }
        // Runs after each drop, so the snap context, the preview and the highlight do not outlast
        // the drag.
        cleanup();
    }

    @Override
    ToolContext createContext() {
        return ToolContext.createWithStyle(this, null);
    }

    protected void notifyChanged(@Nonnull ItemEvent<T> args) {
        if (changeListeners != null) {
            changeListeners.onChanged(this, args);
        }
    }

    protected void handleChange(@Nonnull Object sender, @Nonnull SnapHost value) {
        // empty
    }

    @Override
    protected void setHotSpot(@Nonnull Point hotSpot) {
        boolean flag = FeatureFlags.isPrimarySet();
        SnapLocation result;
        snap:
        {
            // When snapping is active and enabled, the snap result is kept. Otherwise, or when the
            // primary feature flag is set, the block falls through and the location becomes the
            // unsnapped hot spot.
            if (activeSnapContext != null && isSnappingEnabled()) {
                result = activeSnapContext.getSnapResult(hotSpot, false);
                if (!flag) {
                    break snap;
                }
            }
            result = new SnapLocation(hotSpot, SnapType.NOT_SNAPPED);
        }
        // The chosen location drives the preview layout below, while super receives the raw hot
        // spot.
        setLocation(result.getLocation());
        super.setHotSpot(hotSpot);

        if (isDragContextEnabled() && getDragGraph() != null) {
            updateBindingLayout(getDragGraph(), getLocation());
        }
        if (activeSnapContext != null && isSnappingEnabled()) {
            // The snap context receives the raw hot spot together with the chosen result.
            activeSnapContext.updateItems(hotSpot, result);
        }
    }

    @Override
    protected void onUninstall() {
        cleanup();
        super.onUninstall();
    }

    /**
     * Finishes snapping at the last location, empties and detaches the preview, then clears the
     * highlight; each step checks for null, so a second call changes nothing.
     */
    protected void cleanup() {
        disposeSnapContext();
        disposeDragContext();
        clearItem();
    }

    protected void disposeSnapContext() {
        if (activeSnapContext != null) {
            activeSnapContext.removeMovedListener(createListener(this, SNAP_RESULTS_KEY));
            // Snapping finishes at the last stored location; clearing the field makes a later
            // cleanup skip this block.
            activeSnapContext.finishSnapping(getLocation(), true);
            activeSnapContext = null;
        }
    }

    protected void disposeDragContext() {
        if (dragContext != null) {
            // Preview elements are removed from the drag graph before its canvas group is
            // detached.
            ControlFlags.removeAllElements(dragContext.getGraph());

            if (canvasGroup != null){
                canvasGroup.removeFromTree();
            }
            dragContext= null;
        }
    }

    protected void clearItem() {
        updateItem((EditableItem) null);
    }

    /**
     * True when a drag or drop event carries an action other than ACTION_NONE; a null event also
     * gives true, and any other event type gives false.
     */
    static boolean hasDropAction(final DropTargetEvent event) {
        if (event instanceof DropTargetDragEvent) {
            return ((DropTargetDragEvent) event).getDropAction() != DnDConstants.ACTION_NONE;
        }
        if (event instanceof DropTargetDropEvent) {
            return ((DropTargetDropEvent) event).getDropAction() != DnDConstants.ACTION_NONE;
        }
        return event == null;
    }

    /**
     * Defers the focus request to the canvas until the queued events ahead of it have run.
     */
    private static final class FocusRequest implements Runnable {
        private final Canvas canvas;

        FocusRequest(Canvas canvas) {
            this.canvas = canvas;
        }

        @Override
        public void run() {
            canvas.requestFocusInWindow();
        }
    }
}
