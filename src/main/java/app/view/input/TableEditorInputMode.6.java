package app.view.input;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Binding;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.ItemCollectionProvider;
import app.binding.Node2;
import app.geometry.Point;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.ItemEvent;
import app.util.Requirement;
import app.view.Bounds;
import app.view.Canvas;
import app.view.CanvasLike;
import app.view.DualListModel;
import app.view.MouseButton;
import app.view.StripeSelection;

/**
 * Input mode that passes hit events on editable items through its listener
 * chains and can drop items onto the canvas.
 */
public class TableEditorInputMode extends FeatureFlags {

    /**
     * Receives the value of each state event in {@link #applyState(Object, ItemEvent)}.
     */
    private CompositeStripeSelection selection;

    /**
     * Cleared on each state event in {@link #applyState(Object, ItemEvent)}; when it
     * is a {@link StripeSelection} it also receives the sender's change set.
     */
    private DualListModel editContext;

    /**
     * Whether dropping an item requires an active {@link FocusFeature}.
     */
    private boolean busy;

    /**
     * Listener chains, installed by the public add/remove methods and notified
     * by the corresponding fire method.
     */
    private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> onClickListeners;
    private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> onDoubleClickListeners;
    private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> captureListeners;
    private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> bubbleListeners;
    private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> focusListeners;
    private ChangeListener.ListenerChain<ModelWithHitTest<EditableItem>> clickListeners;

    // Clear the edit context, hand it the sender's change set when both
    // support it, and pass the event's value on to the selection.
    private void applyState(Object sender, ItemEvent<Graph> e) {
        if (editContext != null) {
            // The edit context is cleared on every state event, even when no change set is applied
            // afterwards.
            editContext.clear();
            StripeSelection stripe = editContext instanceof StripeSelection
                    ? (StripeSelection) editContext : null;
            CanvasLike canvas = sender instanceof CanvasLike
                    ? (CanvasLike) sender : null;
            // The change set is applied only when the edit context is a StripeSelection and the
            // sender is a CanvasLike. Otherwise the context is left empty.
            if (stripe != null && canvas != null) {
                stripe.applyChangeSet(canvas.getChangeSet());
            }
        }
        if (selection != null) {
            // The selection receives the value even when there is no edit context.
            selection.setStripeDescriptor(e.getValue());
        }
    }

    // An item update deletes the current selection.
    private void handleUpdate(Object sender, ModelItem<EditableItem> e) {
        // Both arguments are ignored, so every update deletes the selection whatever the item.
        deleteSelection();
    }

    /*
     * Find the node at the given point, first through the tool context's locator,
     * otherwise by hit-testing the canvas. Only nodes with a GraphContext qualify.
     */
    @Nullable
    static final Node2 findHandler(Canvas canvas, ToolContext toolContext, @Nonnull Point point) {
        if (toolContext != null) {
            final NodeLocator locator = toolContext.getService(NodeObserver.class);
            if (locator != null) {
                Cursor2 it = CollectionUtils.cursorOf(locator.locate(toolContext, point));
                // Only the first located node is considered.
                if (it.moveNext()) {
                    Node2 handler = (Node2) it.current();
                    if (handler.lookup(GraphContext.class) != null) {
                        return (Node2) it.current();
                    }
                }
                // Once a locator service exists, its answer is final. An empty result, or a first
                // node without a GraphContext, yields null and the canvas hit test below is never
                // tried.
                return null;
            }
        }

        /*
         * Try to find the handler using tag information
         */
        if (canvas != null) {
            // Search for a handler matching the hit
            Cursor2 it = CollectionUtils.cursorOf(
                    canvas.findItem(point, canvas.getRoot(), new Predicate<Bounds>() {
                        @Override
                        public boolean test(Bounds item) {
                            Object tag = item.getTag();
                            return tag instanceof Node2;
                        }
                    }));

            // Match with the first hit
            if (it.moveNext()) {
                // Only the first hit is examined. If its node has no GraphContext the result is
                // null, even when a later hit would qualify.
                Object tag = ((Bounds) it.current()).getTag();
                Node2 handler = tag instanceof Node2 ? (Node2) tag : null;
                if (handler != null && handler.lookup(GraphContext.class) != null) {
                    return handler;
                }
            }
        }
        return null;
    }

    /**
     * Whether dropping an item requires an active {@link FocusFeature}.
     */
    @Requirement(nullable = false, required = true)
    public final boolean getEnabled() {
        return busy;
    }


    /**
     * Set whether dropping an item requires an active {@link FocusFeature}.
     */
    @Requirement(nullable = false, required = true)
    public final void setEnabled(boolean val) {
        // True makes drops wait for an active FocusFeature; false lets them through regardless.
        busy = val;
    }

    private boolean shouldDispatch() {
        FocusFeature controller = findController();
        // With the flag set and a FocusFeature present but inactive, this yields false. With the
        // flag cleared, or with no FocusFeature registered, it yields true.
        return !getEnabled() || controller == null || controller.isActive();
    }


    protected void dispatch(@Nonnull HitResult hr, @Nonnull HitEvent event) {
        ModelWithHitTest<EditableItem> tte = new ModelWithHitTest<>(hr.getItem(),
                hr.getHandler(), hr.getSource(), event.getPosition(),
                event.getClickCount(), event.getHit(),
                event.getButtonStates(), event.getModifiers());
        // Listeners see a copy built from the hit result and the event. Their handled flag reaches
        // the original event only through this check.
        if (tryDispatch(hr, tte)) {
            event.setHandled(true);
        }
        // A drop is attempted only when no listener handled the copy and the event was not already
        // handled on entry. It also needs the left button, shouldDispatch, and an item that is an
        // ItemCollectionProvider or a Binding.
        if (!event.isHandled() && canClick(hr)) {
            EditableItem item = hr.getItem();
            boolean dispatch = MouseButton.LEFT.equals(event.getButtonStates().get(MouseButton.LEFT))
                    && shouldDispatch() && (item instanceof ItemCollectionProvider || item instanceof Binding);
            if (dispatch) {
                // A false result from processEvent leaves the event unhandled.
                event.setHandled(processEvent(item));
            }
        }
    }

    private boolean tryDispatch(HitResult hr, @Nonnull ModelWithHitTest<EditableItem> tte) {
        boolean legacy = isLegacyDispatch();
        if (canClick(hr)) {
            boolean left = MouseButton.LEFT.equals(tte.getButtonStates().get(MouseButton.LEFT));
            if (left) {
                // Focus listeners run before click and bubble listeners. If a focus listener
                // handles the event, both later chains return at once without calling anyone.
                fireFocusListeners(tte);
            }

            // After a left press the right button is only checked in legacy mode
            if ((!left || legacy)
                    && MouseButton.RIGHT.equals(tte.getButtonStates().get(MouseButton.RIGHT))) {
                fireClickListeners(tte);
            }
            // Bubble listeners run for every clickable hit, whatever the buttons, unless an
            // earlier chain already handled the event.
            fireBubbleListeners(tte);
        }
        // The result reflects only the copy's handled flag, not the original event's.
        return tte.isHandled();
    }

    protected boolean processEvent(@Nonnull EditableItem linker) {
        Canvas canvas = getContext().getCanvas();
        CanvasLike context = canvas instanceof CanvasLike ? (CanvasLike) canvas : null;

        // add new data into the context
        if (context == null || !ItemDropRunner.INSTANCE.accepts(linker, context)) {
            // Nothing is dropped unless the canvas is a CanvasLike and the runner accepts the
            // item. accepts is always asked before drop.
            return false;
        }
        ItemDropRunner.INSTANCE.drop(linker, context);
        return true;
    }

    private FocusFeature findController() {
        // Without a context there is no controller, and shouldDispatch then permits the drop.
        return getContext() == null ? null : getContext().getService(FocusFeature.class);
    }

    /**
     * Notifies the pre listeners, newest first, while the event is unhandled.
     *
     * @param e Associated event.
     */
    protected void firePreListeners(@Nonnull ModelWithHitTest<EditableItem> e) {
        boolean legacy = isLegacyNotify();
        if (onClickListeners != null) {
            ArrayUtil[] listeners = onClickListeners.getListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                // The handled flag is checked before each call, so an event that is already
                // handled on entry reaches no listener.
                if (e.isHandled()) {
                    return;
                }
                ((ChangeListener) listeners[i]).onChanged(this, e);
                // Outside legacy-notify mode the loop stops after the last array entry, so only
                // that listener is called. In legacy-notify mode it continues down the array until
                // a listener marks the event handled.
                if (!legacy) {
                    break;
                }
            }
        }
    }

    /**
     * Notifies the post listeners, newest first, while the event is unhandled.
     *
     * @param e Associated event.
     */
    protected void firePostListeners(@Nonnull ModelWithHitTest<EditableItem> e) {
        boolean legacy = isLegacyNotify();
        if (onDoubleClickListeners != null) {
            ArrayUtil[] listeners = onDoubleClickListeners.getListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                if (e.isHandled()) {
                    return;
                }
                ((ChangeListener) listeners[i]).onChanged(this, e);
                // As in firePreListeners, only the last listener is called unless legacy-notify
                // mode is on.
                if (!legacy) {
                    break;
                }
            }
        }
    }

    /**
     * Notifies the capture listeners, newest first, while the event is unhandled.
     *
     * @param e Associated event.
     */
    protected void fireCaptureListeners(@Nonnull ModelWithHitTest<EditableItem> e) {
        boolean legacy = isLegacyDispatch();
        if (captureListeners != null) {
            ArrayUtil[] listeners = captureListeners.getListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                if (e.isHandled()) {
                    return;
                }
                ((ChangeListener) listeners[i]).onChanged(this, e);
                // This is the reverse of the pre, post and click chains. In legacy-dispatch mode
                // only the last listener is called; otherwise every listener runs, last to first,
                // until one handles the event.
                if (legacy) {
                    break;
                }
            }
        }
    }

    /**
     * Notifies the bubble listeners, newest first, while the event is unhandled.
     *
     * @param e Associated event.
     */
    protected void fireBubbleListeners(@Nonnull ModelWithHitTest<EditableItem> e) {
        boolean legacy = isLegacyDispatch();
        if (bubbleListeners != null) {
            ArrayUtil[] listeners = bubbleListeners.getListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                if (e.isHandled()) {
                    return;
                }
                ((ChangeListener) listeners[i]).onChanged(this, e);
                // As with capture, legacy-dispatch mode stops after the last listener. Otherwise
                // the walk continues until the event is handled.
                if (legacy) {
                    break;
                }
            }
        }
    }

    /**
     * Notifies the focus listeners, newest first, while the event is unhandled.
     *
     * @param e Associated event.
     */
    protected void fireFocusListeners(@Nonnull ModelWithHitTest<EditableItem> e) {
        boolean legacy = isLegacyDispatch();
        if (focusListeners != null) {
            ArrayUtil[] listeners = focusListeners.getListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                if (e.isHandled()) {
                    return;
                }
                ((ChangeListener) listeners[i]).onChanged(this, e);
                // As with capture, legacy-dispatch mode stops after the last listener. Otherwise
                // the walk continues until the event is handled.
                if (legacy) {
                    break;
                }
            }
        }
    }

    /**
     * Notifies the click listeners, newest first, while the event is unhandled.
     *
     * @param e Associated event.
     */
    protected void fireClickListeners(@Nonnull ModelWithHitTest<EditableItem> e) {
        boolean legacy = isLegacyNotify();
        if (clickListeners != null) {
            ArrayUtil[] listeners = clickListeners.getListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                if (e.isHandled()) {
                    return;
                }
                ((ChangeListener) listeners[i]).onChanged(this, e);
                // As in firePreListeners, only the last listener is called unless legacy-notify
                // mode is on.
                if (!legacy) {
                    break;
                }
            }
        }
    }

    /**
     * Register handler to receive {@link #firePreListeners(ModelWithHitTest)} events.
     */
    @Requirement(nullable = false, required = true)
    public final void addPreListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        // The chain field stays null until the first add, and every fire method skips a null
        // chain.
        this.onClickListeners = ArrayUtil.merge(onClickListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Remove previously registered {@link #addPreListener(ChangeListener)} handler.
     */
    @Requirement(nullable = false, required = true)
    public final void removePreListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        // The field takes whatever ArrayUtil.remove returns, and the pre fire method skips it when
        // that is null.
        this.onClickListeners = ArrayUtil.remove(onClickListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Register handler to receive {@link #firePostListeners(ModelWithHitTest)} events.
     */
    @Requirement(nullable = false, required = true)
    public final void addPostListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.onDoubleClickListeners = ArrayUtil.merge(onDoubleClickListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Remove previously registered {@link #addPostListener(ChangeListener)} handler.
     */
    @Requirement(nullable = false, required = true)
    public final void removePostListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.onDoubleClickListeners = ArrayUtil.remove(onDoubleClickListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Register handler to receive {@link #fireCaptureListeners(ModelWithHitTest)} events.
     */
    @Requirement(nullable = false, required = true)
    public final void addCaptureListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.captureListeners = ArrayUtil.merge(captureListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Remove previously registered {@link #addCaptureListener(ChangeListener)} handler.
     */
    @Requirement(nullable = false, required = true)
    public final void removeCaptureListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.captureListeners = ArrayUtil.remove(captureListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Register handler to receive {@link #fireBubbleListeners(ModelWithHitTest)} events.
     */
    @Requirement(nullable = false, required = true)
    public final void addBubbleListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.bubbleListeners = ArrayUtil.merge(bubbleListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Remove previously registered {@link #addBubbleListener(ChangeListener)} handler.
     */
    @Requirement(nullable = false, required = true)
    public final void removeBubbleListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.bubbleListeners = ArrayUtil.remove(bubbleListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Register handler to receive {@link #fireFocusListeners(ModelWithHitTest)} events.
     */
    @Requirement(nullable = false, required = true)
    public final void addFocusListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.focusListeners = ArrayUtil.merge(focusListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Remove previously registered {@link #addFocusListener(ChangeListener)} handler.
     */
    @Requirement(nullable = false, required = true)
    public final void removeFocusListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.focusListeners = ArrayUtil.remove(focusListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Register handler to receive {@link #fireClickListeners(ModelWithHitTest)} events.
     */
    @Requirement(nullable = false, required = true)
    public final void addClickListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.clickListeners = ArrayUtil.merge(clickListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Remove previously registered {@link #addClickListener(ChangeListener)} handler.
     */
    @Requirement(nullable = false, required = true)
    public final void removeClickListener(@Nonnull ChangeListener<ModelWithHitTest<EditableItem>> listener) {
        this.clickListeners = ArrayUtil.remove(clickListeners,
                ChangeListener.ListenerChain.of(listener));
    }

    // Returns the given exception unchanged.
    private static UnsupportedOperationException passThrough(UnsupportedOperationException e) {
        return e;
    }
}
