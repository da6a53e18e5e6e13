/*
 * Shows draggable handles on a canvas and turns pointer input into press, click, drag, snapping
 * and cancel actions on those handles. registerStates builds a state graph (root, armed, prepared,
 * dragging, draggingSnapDisabled, dragEnded) whose matchers and callbacks are created by factory
 * methods that route to private members through interned Symbol keys. A drag shares its state
 * across beginDrag, onDrag, endDrag and cancelDrag through activeHandle, originLocation,
 * startLocation, pathFinder and pendingResult; endDrag and cancelDrag unlock the canvas, complete
 * the pending future and clear the item collector. For drawing, attach adds a canvas object built
 * by HandleListener, whose HandleLayer keeps one HandleSlot per handle and gets painters from
 * HandleFactory, a table indexed by a handle's constraint variant and type. attach must run before
 * any hit test or drag, since the canvas, the state graph and the layer exist only after it.
 */
package app.view.input;

import app.util.Attributes;
import app.properties.DefaultValue;

import java.awt.Cursor;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletionStage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.EditableItem;
import app.binding.Lookup;
import app.geometry.Bounds;
import app.geometry.Interactive;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeObservable;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.CursorCollection;
import app.util.EventArgs;
import app.util.ItemEvent;
import app.util.ObservableCollection;
import app.util.QueryIterable;
import app.util.Symbol;
import app.view.Anchor;
import app.view.BrushFactory;
import app.view.Canvas;
import app.view.CanvasObject;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Key;
import app.view.KindHolder;
import app.view.MouseButton;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.Viewport;
import app.view.ViewportLimiter;
import app.view.VisualTemplates;
import app.view.Brush;
import app.view.Factory;
import app.binding.StyleDescriptor;
import java.util.concurrent.CompletableFuture;

/**
 * An input mode that shows handles on items that may be dragged by the user.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public class HandleInputMode implements InputMode {
    /**
     * Owns the state graph, the canvas controller and the last pointer location; assigned at the
     * end of the constructor, so nothing the constructor calls before that may touch it.
     */
    private final StateMachineHelper stateMachine;
    private ToolContext toolContext;
    private ContextHolder contextHolder;
    /**
     * Backs getPriority and setPriority; the name does not affect how the value is used.
     */
    private int handleSize;
    /**
     * Mirrored into the state machine's auto-repaint setting, both at construction and whenever it
     * changes.
     */
    private boolean handlesVisible = true;
    /**
     * Selects the coordinate space for drawing: true draws handles with the intermediate
     * transform, false with the view transform, in both HandleLayer.update and
     * HandleFactory.computeOffset.
     */
    private boolean handleFlag = false;
    /**
     * Canvas object created in attach and removed in detach; null while detached, which makes
     * updateView and setEnabledFlag skip it.
     */
    private CanvasObject handleLayer;
    /**
     * Live handle collection; setHandles keeps the add and remove listeners on whichever
     * collection is current, so edits repaint the layer.
     */
    private ChangeObservable<Handle> handles;
    /**
     * Handle under the pointer as found by updateHandleAt, or the handle forced by activateHandle;
     * may be null.
     */
    private Handle currentHandle;
    /**
     * True only while beginDrag runs up to its first onDrag call; stops onHandleRemoved from
     * restarting the mode during that span.
     */
    private boolean beginningDrag = false;
    /**
     * True only while endDrag commits the handle's final position, with the same guard role as
     * beginningDrag.
     */
    private boolean endingDrag = false;
    /**
     * Layout of the dragged handle when the drag began; every move adds the pointer offset to it,
     * and cancelDrag puts the handle back here.
     */
    private Point originLocation = new Point();
    /**
     * The states are created once in registerStates; activateHandle compares the current state
     * against them to drive the graph by hand.
     */
    private InputState armedState;
    private InputState draggingState;
    private InputState preparedState;
    /**
     * Pointer location the drag offset is measured from; beginDrag copies it from pressLocation.
     */
    private Point startLocation = new Point();
    /**
     * Future handed out by activateHandle: endDrag completes it with true, cancelDrag or a later
     * activateHandle call with false, and it is cleared afterwards.
     */
    private CompletableFuture<Boolean> pendingResult;
    /**
     * Item visitor handed to handles through the context from getOwnerContext; cleared whenever a
     * new context is built and after each drag, and exposed by getItems.
     */
    private final ElementCollector collector = new ElementCollector(new HashSet<>());
    /**
     * Client property key read by HandleFactory for the cell at row 0, column 0 of its painter
     * table.
     */
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor HANDLE_DRAWING_DEFAULT_KEY = new Anchor(HandleInputMode.class, "HandleDrawingDefaultKey");
    /**
     * In these KEY constants the two digits do not give the table cell; HandleFactory places each
     * key by its own keys array, e.g. KEY_3_2 (WARP) at row 0, column 5 and KEY_0_4 (INVISIBLE) at
     * row 0, column 6.
     */
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_0_0 = new Anchor(HandleInputMode.class, Constraint.MOVE);
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_0_1 = new Anchor(HandleInputMode.class, Constraint.RESIZE);
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_0_2 = new Anchor(HandleInputMode.class, Constraint.ROTATE);
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_0_3 = new Anchor(HandleInputMode.class, Constraint.SHEAR);
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_0_4 = new Anchor(HandleInputMode.class, Constraint.INVISIBLE);
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_0_5 = new Anchor(HandleInputMode.class, Constraint.INVISIBLE.combine(Constraint.VARIANT1));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_0_6 = new Anchor(HandleInputMode.class, Constraint.INVISIBLE.combine(Constraint.VARIANT2));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_1_0 = new Anchor(HandleInputMode.class, Constraint.INVISIBLE.combine(Constraint.VARIANT3));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_1_1 = new Anchor(HandleInputMode.class, Constraint.DEFAULT.combine(Constraint.VARIANT1));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_1_2 = new Anchor(HandleInputMode.class, Constraint.MOVE.combine(Constraint.VARIANT1));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_1_3 = new Anchor(HandleInputMode.class, Constraint.RESIZE.combine(Constraint.VARIANT1));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_1_4 = new Anchor(HandleInputMode.class, Constraint.ROTATE.combine(Constraint.VARIANT1));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_1_5 = new Anchor(HandleInputMode.class, Constraint.SHEAR.combine(Constraint.VARIANT1));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_1_6 = new Anchor(HandleInputMode.class, Constraint.DEFAULT.combine(Constraint.VARIANT2));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_2_0 = new Anchor(HandleInputMode.class, Constraint.MOVE.combine(Constraint.VARIANT2));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_2_1 = new Anchor(HandleInputMode.class, Constraint.RESIZE.combine(Constraint.VARIANT2));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_2_2 = new Anchor(HandleInputMode.class, Constraint.ROTATE.combine(Constraint.VARIANT2));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_2_3 = new Anchor(HandleInputMode.class, Constraint.SHEAR.combine(Constraint.VARIANT2));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_2_4 = new Anchor(HandleInputMode.class, Constraint.DEFAULT.combine(Constraint.VARIANT3));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_2_5 = new Anchor(HandleInputMode.class, Constraint.MOVE.combine(Constraint.VARIANT3));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_2_6 = new Anchor(HandleInputMode.class, Constraint.RESIZE.combine(Constraint.VARIANT3));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_3_0 = new Anchor(HandleInputMode.class, Constraint.ROTATE.combine(Constraint.VARIANT3));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_3_1 = new Anchor(HandleInputMode.class, Constraint.SHEAR.combine(Constraint.VARIANT3));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_3_2 = new Anchor(HandleInputMode.class, Constraint.WARP);
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_3_3 = new Anchor(HandleInputMode.class, Constraint.WARP.combine(Constraint.VARIANT1));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_3_4 = new Anchor(HandleInputMode.class, Constraint.WARP.combine(Constraint.VARIANT2));
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor KEY_3_5 = new Anchor(HandleInputMode.class, Constraint.WARP.combine(Constraint.VARIANT3));
    /**
     * Event matchers for each user action; the constructor sets the defaults, and the setters may
     * replace them at any time because the graph reads them through the test methods on each
     * event.
     */
    private InputState2 disableSnappingPredicate;
    private InputState2 enableSnappingPredicate;
    private InputState2 pressPredicate;
    private InputState2 dragPredicate;
    private InputState2 cancelPredicate;
    private InputState2 releasePredicate;
    private InputState2 clickPredicate;
    /**
     * Dispatch keys for the handle collection listeners; createHandleListener compares them by
     * identity, so only these two instances are valid.
     */
    static final Symbol HANDLE_ITEM_ADDED = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#handles_ItemAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Controls.Input.IHandle>");
    static final Symbol HANDLE_ITEM_REMOVED = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#handles_ItemRemoved(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Controls.Input.IHandle>");
    /**
     * Drives canvas locking: when true onValidPress locks at press time, when false beginDrag
     * locks at drag start. Separate from isEnabledFlag, which is the state machine's own enabled
     * state.
     */
    private boolean enabledFlag;
    /**
     * Dispatch keys for the state, transition and predicate factories below; each factory compares
     * its key by identity and throws IllegalArgumentException for any key it does not handle.
     */
    static final Symbol ARM = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#Arm(com.yworks.yfiles.view.input.State,com.yworks.yfiles.view.input.State)");
    static final Symbol DISARM = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#Disarm(com.yworks.yfiles.view.input.State,com.yworks.yfiles.view.input.State)");
    static final Symbol DEACTIVATE = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#Deactivate(com.yworks.yfiles.view.input.Transition)");
    static final Symbol IS_HOVERING = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#IsHovering(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol ACTIVATE = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#Activate(com.yworks.yfiles.view.input.Transition)");
    static final Symbol ON_VALID_PRESS = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#OnValidPress(com.yworks.yfiles.view.input.Transition)");
    static final Symbol IS_VALID_CLICK = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#IsValidClick(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol ON_HANDLE_CLICK = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#OnHandleClick(com.yworks.yfiles.view.input.Transition)");
    /**
     * The one key routed to the state machine helper, not to this mode, via createMutexPredicate.
     */
    static final Symbol IS_MUTEX_LOST = Symbol.intern("com.yworks.yfiles.view.input.StateMachineInputModeHelper#IsMutexLostEvent(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol ON_RELEASE_AFTER_PRESS = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#OnReleaseAfterPress(com.yworks.yfiles.view.input.Transition)");
    static final Symbol IS_VALID_DRAG = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#IsValidDrag(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol BEGIN_DRAG = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#BeginDrag(com.yworks.yfiles.view.input.Transition)");
    static final Symbol IS_VALID_RELEASE = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#IsValidRelease(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol IS_VALID_CANCEL = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#IsValidCancel(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol IS_VALID_DISABLE_SNAPPING = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#IsValidDisableSnapping(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol ON_DISABLE_SNAPPING = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#OnDisableSnapping(com.yworks.yfiles.view.input.Transition)");
    static final Symbol ON_DRAG = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#OnDrag(com.yworks.yfiles.view.input.Transition)");
    static final Symbol CANCEL_DRAG = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#CancelDrag(com.yworks.yfiles.view.input.Transition)");
    static final Symbol END_DRAG_AND_CONTINUE = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#EndDragAndContinue(com.yworks.yfiles.view.input.Transition)");
    static final Symbol IS_VALID_ENABLE_SNAPPING = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#IsValidEnableSnapping(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol ON_REENABLE_SNAPPING = Symbol.intern("com.yworks.yfiles.view.input.HandleInputMode#OnReenableSnapping(com.yworks.yfiles.view.input.Transition)");
    /**
     * Makes registerStates run only on the first attach, so attaching again does not add duplicate
     * states and transitions.
     */
    private boolean initialized;
    /**
     * Context handed to the dragged handle; beginDrag rebuilds it for each drag, and findHandleAt
     * builds one lazily if none exists yet.
     */
    private ToolContext handleContext;
    /**
     * Handle being dragged, set in beginDrag and cleared by endDrag or cancelDrag; null outside a
     * drag.
     */
    private Handle activeHandle;
    /**
     * Snapping helper that takes precedence over the one found by context lookup in
     * resolveAbstractInputMode2.
     */
    private AbstractInputMode2 focusHandle;
    /**
     * True from drag start until the drag ends or is canceled; read through isActive.
     */
    private boolean activeFlag;
    /**
     * Listeners given the first chance to pick a handle in findHandleAt.
     */
    private ChangeListener.ListenerChain<QualifiedName> candidateListeners;
    /**
     * Snapping helper for the current drag, resolved in beginDrag; null when none is enabled and
     * reset to null when the drag ends or is canceled.
     */
    private AbstractInputMode2 pathFinder;
    /**
     * Passed to the snapping helper as its disable switch; set by the draggingSnapDisabled
     * transitions and reset whenever armed is entered.
     */
    private boolean snappingDisabled;
    /**
     * Painter table built lazily by getFactory; attach resets it so a new canvas's client
     * properties are read again.
     */
    private HandleFactory factory;
    /**
     * Pointer location recorded by onValidPress and later used as the drag's start location.
     */
    private Point pressLocation = new Point();

    final StateMachineHelper getStateMachine() {
        return stateMachine;
    }

    @Override
    public final int getPriority() {
        // Returns the stored handleSize value.
        return handleSize;
    }

    public final void setPriority(int value) {
        // Fires a canvas change only when the value really changes and the mode is attached, since
        // the component is null before attach.
        if (handleSize != value) {
            handleSize = value;
            if (getCanvasComponent() != null) {
                getCanvasComponent().fireChange();
            }
        }
    }

    public final boolean isHandlesVisible() {
        return handlesVisible;
    }

    public final void setHandlesVisible(boolean value) {
        if (handlesVisible != value) {
            handlesVisible = value;
            // Auto-repaint is only wanted while handles are shown.
            stateMachine.setAutoRepaint(handlesVisible);
        }
    }

    @Override
    public boolean tryBegin() {
        // The stop check comes from the state machine; on success the onDeactivate hook runs
        // before true is returned, and false means the mode refused to stop.
        boolean stopped = stateMachine.isStopped();
        if (stopped) {
            onDeactivate();
        }
        return stopped;
    }

    @Override
    public void restart() {
        // Cancels the current state and returns the graph to its root; resetState then finishes
        // any drag.
        stateMachine.cancelAndReset();
    }

    @Attributes(nullable = false, required = true)
    public boolean isEnabledFlag() {
        // Delegates to the state machine rather than reading enabledFlag.
        return getStateMachine().isEnabled();
    }

    @Attributes(nullable = false, required = true)
    public void setEnabledFlag(boolean value) {
        getStateMachine().setEnabled(value);
        // Hides the drawn handles together with disabling input; before attach there is no layer,
        // and attach applies the flag later.
        if (handleLayer != null) {
            handleLayer.setVisible(value);
        }
    }

    @Override
    public final ToolContext getContext() {
        return toolContext;
    }

    @Nullable
    final Canvas getCanvas() {
        return toolContext.getCanvas();
    }

    @Nullable
    protected final ConcurrencyController getCanvasComponent() {
        return stateMachine.getCanvas();
    }

    @Nonnull
    protected ContextHolder getContextHolder() {
        // Created once on first use and then reused, so every drag listener call receives the same
        // holder.
        return contextHolder != null ? contextHolder : (contextHolder = new ContextHolder(ToolContext.create(this)));
    }

    protected void onHandleUnused() {
    }

    protected void resetCursor() {
        // Assumes the mode is attached, since getCanvasComponent is null otherwise.
        getCanvasComponent().setCursor((Cursor) null);
    }

    protected void onDeactivate() {
    }

    protected void onReset() {
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public final boolean isHandlesEnabled() {
        return handleFlag;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public final void setHandlesEnabled(final boolean value) {
        if (handleFlag != value) {
            // updateView makes the layer redraw so HandleLayer picks the transform that fits the
            // new value.
            this.handleFlag = value;
            this.updateView();
        }
    }

    public HandleInputMode() {
        // Default matchers: release ends a drag, Escape or lost capture cancels, and the Control
        // key pressed or released toggles snapping off and on.
        setReleasePredicate(InputMatchers.released());
        setCancelPredicate(InputState2.anyOf(KeyMatchers.escapePressed(), InputMatchers.lostCapture()));
        setDragPredicate(InputMatchers.dragged());
        setPressPredicate(InputMatchers.pressed());
        setEnableSnappingPredicate(KeyMatchers.controlReleased());
        setDisableSnappingPredicate(KeyMatchers.controlPressed());
        setClickPredicate(InputMatchers.clicked());
        // Runs before stateMachine exists; setHandles only subscribes listeners here because
        // handleLayer is still null.
        setHandles(new ObservableCollection<Handle>());
        setEnabled(true);
        final StateMachineHelper stateMachine = new StateMachineHelper();
        stateMachine.setAutoRepaint(this.isHandlesVisible());
        this.stateMachine = stateMachine;
    }

    @Nonnull
    public final InputState2 getDisableSnappingPredicate() {
        return disableSnappingPredicate;
    }

    public final void setDisableSnappingPredicate(@Nonnull final InputState2 value) {
        this.disableSnappingPredicate = value;
    }

    /**
     * Each test method fetches the current predicate at call time, which is why a predicate
     * replaced after registerStates still takes effect.
     */
    private boolean testDisableSnapping(final Object input, final EventArgs eventArgs) {
        return getDisableSnappingPredicate().matches(input, eventArgs);
    }

    @Nonnull
    public final InputState2 getEnableSnappingPredicate() {
        return enableSnappingPredicate;
    }

    public final void setEnableSnappingPredicate(@Nonnull final InputState2 value) {
        this.enableSnappingPredicate = value;
    }

    private boolean testEnableSnapping(final Object input, final EventArgs eventArgs) {
        return getEnableSnappingPredicate().matches(input, eventArgs);
    }

    private void onHandleRemoved(final Object obj, final ItemEvent<Handle> eventArgs) {
        // Restarts only when the removed handle is the one being dragged and neither beginDrag nor
        // endDrag is running; any other removal only repaints.
        if (eventArgs.getValue() == activeHandle && activeHandle != null && !beginningDrag && !endingDrag) {
            this.restart();
        }
        updateView();
    }

    private void onHandleAdded(final Object obj, final ItemEvent<Handle> eventArgs) {
        updateView();
    }

    protected final void updateView() {
        // Both steps skip when detached: no layer to mark and no context to repaint.
        if (handleLayer != null) {
            handleLayer.setDirty(true);
        }
        if (toolContext != null) {
            toolContext.getCanvas().repaint();
        }
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final InputState2 getPressPredicate() {
        return pressPredicate;
    }

    @Attributes(nullable = false, required = true)
    public final void setPressPredicate(@Nonnull final InputState2 value) {
        this.pressPredicate = value;
    }

    private boolean testPress(final Object input, final EventArgs eventArgs) {
        return getPressPredicate().matches(input, eventArgs);
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final InputState2 getDragPredicate() {
        return dragPredicate;
    }

    @Attributes(nullable = false, required = true)
    public final void setDragPredicate(@Nonnull final InputState2 value) {
        this.dragPredicate = value;
    }

    private boolean testDrag(final Object input, final EventArgs eventArgs) {
        return getDragPredicate().matches(input, eventArgs);
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final InputState2 getCancelPredicate() {
        return cancelPredicate;
    }

    @Attributes(nullable = false, required = true)
    public final void setCancelPredicate(@Nonnull final InputState2 value) {
        this.cancelPredicate = value;
    }

    private boolean testCancel(final Object input, final EventArgs eventArgs) {
        return getCancelPredicate().matches(input, eventArgs);
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final InputState2 getReleasePredicate() {
        return releasePredicate;
    }

    @Attributes(nullable = false, required = true)
    public final void setReleasePredicate(@Nonnull final InputState2 value) {
        this.releasePredicate = value;
    }

    private boolean testRelease(final Object input, final EventArgs eventArgs) {
        return getReleasePredicate().matches(input, eventArgs);
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final InputState2 getClickPredicate() {
        return clickPredicate;
    }

    @Attributes(nullable = false, required = true)
    public final void setClickPredicate(@Nonnull final InputState2 value) {
        this.clickPredicate = value;
    }

    private boolean testClick(final Object input, final EventArgs eventArgs) {
        return getClickPredicate().matches(input, eventArgs);
    }

    /**
     * Builds a listener bound to this owner and key; the removal calls in setHandles build a fresh
     * chain with the same owner and key pair.
     */
    static ChangeListener.ListenerChain<ItemEvent<Handle>> createHandleListener(final HandleInputMode owner, final Symbol tmpSymbol) {
        return new ChangeListener.ListenerChain<ItemEvent<Handle>>(owner, tmpSymbol, new ChangeListener<ItemEvent<Handle>>() {
            @Override
            public void onChanged(final Object input, final ItemEvent<Handle> eventArgs) {
                if (tmpSymbol == HANDLE_ITEM_REMOVED) {
                    owner.onHandleRemoved(input, eventArgs);
                    return;
                }
                if (tmpSymbol == HANDLE_ITEM_ADDED) {
                    owner.onHandleAdded(input, eventArgs);
                    return;
                }
                throw new IllegalArgumentException();
            }
        });
    }

    @Nonnull
    public final ChangeObservable<Handle> getHandles() {
        return handles;
    }

    public final void setHandles(@Nonnull final ChangeObservable<Handle> value) {
        // Identity check, so setting the same collection again keeps its listeners as they are.
        if (handles != value) {
            if (handles != null) {
                // Unsubscribes from the outgoing collection before the field changes so it no
                // longer triggers repaints here.
                handles.removeItemAddedHandler(createHandleListener(this, HANDLE_ITEM_ADDED));
                handles.removeItemRemovedHandler(createHandleListener(this, HANDLE_ITEM_REMOVED));
            }
            handles = value;
            // When attached, the layer gets the new collection as its data and redraws at once.
            if (handleLayer != null) {
                handleLayer.setData(value);
                updateView();
            }
            if (handles != null) {
                handles.addItemAddedHandler(createHandleListener(this, HANDLE_ITEM_ADDED));
                handles.addItemRemovedHandler(createHandleListener(this, HANDLE_ITEM_REMOVED));
            }
        }
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public final boolean isEnabled() {
        return enabledFlag;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public final void setEnabled(final boolean value) {
        enabledFlag = value;
    }

    private void registerStates() {
        // States are created first, then transitions; the string values only label the states.
        final SnapSource2 stateGraph = stateMachine.getController();
        this.armedState = stateGraph.createState();
        // armedState fires onArmed when touched and the root fires onDisarmed, which manages the
        // hover cursor.
        this.armedState.addTouchListener(createStateListener(this, ARM));
        stateGraph.getRoot().addTouchListener(createStateListener(this, DISARM));
        this.draggingState = stateGraph.createState();
        final InputState draggingSnapDisabled = stateGraph.createState();
        this.preparedState = stateGraph.createState();
        final InputState dragEnded = stateGraph.createState();
        this.armedState.setValue("armed");
        this.draggingState.setValue("dragging");
        this.preparedState.setValue("prepared");
        draggingSnapDisabled.setValue("draggingSnapDisabled");
        dragEnded.setValue("dragEnded");

        // Deactivating while at root resets the cursor without leaving root.
        stateGraph.addTransition(stateGraph.getRoot(),
                stateGraph.getRoot(),
                stateMachine.getDeactivatedMatcher(),
                createModeListener(this, DEACTIVATE));

        // The activation transition combined with hovering is added before the plain one, and goes
        // to armed rather than staying at root.
        stateGraph.addTransition(stateGraph.getRoot(),
                armedState,
                InputState2.allOf(stateMachine.getActivatedMatcher(), createPredicate(this, IS_HOVERING)),
                createModeListener(this, ACTIVATE));

        stateGraph.addTransition(stateGraph.getRoot(),
                stateGraph.getRoot(),
                stateMachine.getActivatedMatcher(),
                createModeListener(this, ACTIVATE));

        // Plain hovering arms the mode; updateHandleAt also sets currentHandle and the cursor as a
        // side effect.
        stateGraph.addTransition(stateGraph.getRoot(), armedState, createPredicate(this, IS_HOVERING));

        // A press only counts when a handle is under the pointer, because the matcher requires
        // updateHandleAt to succeed too.
        stateGraph.addTransition(armedState,
                preparedState,
                new InputState2() {
                    @Override
                    public boolean matches(final Object input, final EventArgs eventArgs) {
                        return testPress(input, eventArgs) && updateHandleAt(input, eventArgs);
                    }
                },
                createModeListener(this, ON_VALID_PRESS));

        // A click on the armed handle runs onHandleClick and stays armed unless that callback
        // moves the graph on.
        stateGraph.addTransition(armedState,
                armedState,
                createPredicate(this, IS_VALID_CLICK),
                createModeListener(this, ON_HANDLE_CLICK));

        stateGraph.addTransition(armedState, armedState, createPredicate(this, IS_HOVERING));

        // Losing the mutex leaves the graph in armed instead of falling through to the catch-all
        // below.
        stateGraph.addTransition(armedState, armedState, createMutexPredicate(stateMachine, IS_MUTEX_LOST));

        // Any other event leaves armed for root, for example when the pointer no longer hovers a
        // handle.
        stateGraph.addTransition(armedState, stateGraph.getRoot(), InputState2.anyEvent);

        // Whether cancelled, released or escaped before dragging, the prepared state runs
        // onReleaseAfterPress, which undoes the press-time lock.
        stateGraph.addTransition(preparedState,
                stateGraph.getRoot(),
                stateMachine.getCancelMatcher(),
                createModeListener(this, ON_RELEASE_AFTER_PRESS));

        // The first qualifying drag event starts the drag; beginDrag also applies that event's
        // move.
        stateGraph.addTransition(preparedState,
                draggingState,
                createPredicate(this, IS_VALID_DRAG),
                createModeListener(this, BEGIN_DRAG));

        stateGraph.addTransition(preparedState,
                armedState,
                createPredicate(this, IS_VALID_RELEASE),
                createModeListener(this, ON_RELEASE_AFTER_PRESS));

        stateGraph.addTransition(preparedState,
                stateGraph.getRoot(),
                createPredicate(this, IS_VALID_CANCEL),
                createModeListener(this, ON_RELEASE_AFTER_PRESS));

        // The draggingSnapDisabled state mirrors dragging's transitions, differing only in the
        // snapping flag and the way back via the enable-snapping matcher.
        stateGraph.addTransition(draggingState,
                draggingSnapDisabled,
                createPredicate(this, IS_VALID_DISABLE_SNAPPING),
                createModeListener(this, ON_DISABLE_SNAPPING));

        stateGraph.addTransition(draggingState,
                draggingState,
                createPredicate(this, IS_VALID_DRAG),
                createModeListener(this, ON_DRAG));

        stateGraph.addTransition(draggingState,
                stateGraph.getRoot(),
                createPredicate(this, IS_VALID_CANCEL),
                createModeListener(this, CANCEL_DRAG));

        stateGraph.addTransition(draggingState,
                stateGraph.getRoot(),
                stateMachine.getCancelMatcher(),
                createModeListener(this, CANCEL_DRAG));

        // Release commits the drag and lands in dragEnded, which endDragAndContinue resolves at
        // once with an empty event.
        stateGraph.addTransition(draggingState,
                dragEnded,
                createPredicate(this, IS_VALID_RELEASE),
                createModeListener(this, END_DRAG_AND_CONTINUE));

        // Right after a drag ends, the graph rearms if a handle is still under the pointer,
        // otherwise it goes back to root.
        stateGraph.addTransition(dragEnded, armedState, createPredicate(this, IS_HOVERING));

        stateGraph.addTransition(dragEnded, stateGraph.getRoot(), InputState2.anyEvent);

        stateGraph.addTransition(draggingSnapDisabled,
                draggingState,
                createPredicate(this, IS_VALID_ENABLE_SNAPPING),
                createModeListener(this, ON_REENABLE_SNAPPING));

        stateGraph.addTransition(draggingSnapDisabled,
                draggingSnapDisabled,
                createPredicate(this, IS_VALID_DRAG),
                createModeListener(this, ON_DRAG));

        stateGraph.addTransition(draggingSnapDisabled,
                stateGraph.getRoot(),
                createPredicate(this, IS_VALID_CANCEL),
                createModeListener(this, CANCEL_DRAG));

        stateGraph.addTransition(draggingSnapDisabled,
                stateGraph.getRoot(),
                stateMachine.getCancelMatcher(),
                createModeListener(this, CANCEL_DRAG));

        stateGraph.addTransition(draggingSnapDisabled,
                dragEnded,
                createPredicate(this, IS_VALID_RELEASE),
                createModeListener(this, END_DRAG_AND_CONTINUE));
    }

    /**
     * Builds the enter listener for armed or root; only ARM and DISARM are valid keys.
     */
    static PairListener.Multicast createStateListener(final HandleInputMode owner, final Symbol tmpSymbol) {
        return new PairListener.Multicast(owner, tmpSymbol, new PairListener() {
            @Override
            public void accept(final InputState sourceState, final InputState targetState) {
                if (tmpSymbol == DISARM) {
                    owner.onDisarmed(sourceState, targetState);
                    return;
                }
                if (tmpSymbol == ARM) {
                    owner.onArmed(sourceState, targetState);
                    return;
                }
                throw new IllegalArgumentException();
            }
        });
    }

    /**
     * Builds a transition callback that forwards to the private member named by the key.
     */
    static SequenceListener.SequenceListenerMulticast createModeListener(final HandleInputMode owner, final Symbol tmpSymbol) {
        return new SequenceListener.SequenceListenerMulticast(owner, tmpSymbol, new SequenceListener() {
            @Override
            public void onEvent(final SnapArgs transition) {
                if (tmpSymbol == ON_REENABLE_SNAPPING) {
                    owner.onReenableSnapping(transition);
                    return;
                }
                if (tmpSymbol == END_DRAG_AND_CONTINUE) {
                    owner.endDragAndContinue(transition);
                    return;
                }
                if (tmpSymbol == CANCEL_DRAG) {
                    owner.cancelDrag(transition);
                    return;
                }
                if (tmpSymbol == ON_DRAG) {
                    owner.onDrag(transition);
                    return;
                }
                if (tmpSymbol == ON_DISABLE_SNAPPING) {
                    owner.onDisableSnapping(transition);
                    return;
                }
                if (tmpSymbol == BEGIN_DRAG) {
                    owner.beginDrag(transition);
                    return;
                }
                if (tmpSymbol == ON_RELEASE_AFTER_PRESS) {
                    owner.onReleaseAfterPress(transition);
                    return;
                }
                if (tmpSymbol == ON_HANDLE_CLICK) {
                    owner.onHandleClick(transition);
                    return;
                }
                if (tmpSymbol == ON_VALID_PRESS) {
                    owner.onValidPress(transition);
                    return;
                }
                if (tmpSymbol == ACTIVATE) {
                    owner.activate(transition);
                    return;
                }
                if (tmpSymbol == DEACTIVATE) {
                    owner.deactivate(transition);
                    return;
                }
                throw new IllegalArgumentException();
            }
        });
    }

    /**
     * Builds a matcher for the key; IS_HOVERING maps to updateHandleAt, which changes
     * currentHandle and the cursor as well as answering.
     */
    static InputState2 createPredicate(final HandleInputMode owner, final Symbol tmpSymbol) {
        return new InputState2() {
            @Override
            public boolean matches(final Object input, final EventArgs eventArgs) {
                if (tmpSymbol == IS_VALID_ENABLE_SNAPPING) {
                    return owner.testEnableSnapping(input, eventArgs);
                }
                if (tmpSymbol == IS_VALID_DISABLE_SNAPPING) {
                    return owner.testDisableSnapping(input, eventArgs);
                }
                if (tmpSymbol == IS_VALID_CANCEL) {
                    return owner.testCancel(input, eventArgs);
                }
                if (tmpSymbol == IS_VALID_RELEASE) {
                    return owner.testRelease(input, eventArgs);
                }
                if (tmpSymbol == IS_VALID_DRAG) {
                    return owner.testDrag(input, eventArgs);
                }
                if (tmpSymbol == IS_VALID_CLICK) {
                    return owner.testClick(input, eventArgs);
                }
                if (tmpSymbol == IS_HOVERING) {
                    return owner.updateHandleAt(input, eventArgs);
                }
                throw new IllegalArgumentException();
            }
        };
    }

    /**
     * Same scheme as createPredicate, but the target is the state machine helper.
     */
    static InputState2 createMutexPredicate(final StateMachineHelper owner, final Symbol tmpSymbol) {
        return new InputState2() {
            @Override
            public boolean matches(final Object input, final EventArgs eventArgs) {
                if (tmpSymbol == IS_MUTEX_LOST) {
                    return owner.isMutexLostEvent(input, eventArgs);
                }
                throw new IllegalArgumentException();
            }
        };
    }

    private void onHandleClick(final SnapArgs args) {
        // Runs only for a handle under the pointer; with none, the click is ignored.
        if (currentHandle != null) {
            // Building the context clears the item collector, so the click starts with no
            // collected items.
            final ToolContext handleContext = getOwnerContext();
            final Canvas canvas = getCanvas();
            final EventArgs trigger = canvas.getLastEventArgs();
            // When the last event does not carry pointer details, defaults are no modifiers, no
            // buttons and a click count of 1.
            final KindHolder eventArgs = trigger instanceof KindHolder ? (KindHolder) trigger : null;
            final Key key = eventArgs != null ? eventArgs.getModifiers() : Key.NONE;
            final MouseButton buttons = eventArgs != null ? eventArgs.getButtons() : MouseButton.NONE;
            final int clickCount = eventArgs != null ? eventArgs.getClickCount() : 1;
            final Point location = canvas.getLastEventLocation();
            final HitEvent eventArgs2 = new HitEvent(handleContext, location, key, buttons, clickCount);
            // The handle reacts first through the overridable hook, then the click listeners run
            // with the same event.
            onHitEvent(handleContext, eventArgs2, currentHandle);
            onHandleClicked(eventArgs2);
            getCanvasComponent().setCursor(currentHandle.getCursor());
            // The click may have moved or removed handles, so hit-test again; with nothing
            // hovered, the transition to root is run directly.
            final boolean hovering = updateHandleAt(getCanvas(), getCanvas().getLastEventArgs());
            if (!hovering) {
                final SnapSource2 stateGraph = stateMachine.getController();
                stateGraph.runTransition(stateGraph.getTransition(stateGraph.getCurrent(), stateGraph.getRoot()));
            }
            updateView();
        }
    }

    protected void onHitEvent(@Nonnull final ToolContext context, @Nonnull final HitEvent eventArgs, @Nonnull final Handle handle) {
        // Default reaction; an override that skips this call stops the handle from seeing the
        // click.
        handle.handleHit(eventArgs);
    }

    private void endDragAndContinue(final SnapArgs args) {
        endDrag(args);
        // The empty event drives dragEnded on to armed or root at once, without waiting for the
        // next real input.
        stateMachine.dispatchEvent(this, EventArgs.EMPTY);
    }

    private void activate(final SnapArgs args) {
        // Only calls the onHandleUnused hook, which does nothing by default.
        onHandleUnused();
    }

    private void deactivate(final SnapArgs args) {
        resetCursor();
    }

    private void onReenableSnapping(final SnapArgs args) {
        // Reapplies the current pointer position with snapping on, so the handle moves at once,
        // not on the next move; skipped without an enabled snapping helper.
        snappingDisabled = false;
        if (pathFinder != null && pathFinder.isEnabled()) {
            onDrag(args);
        }
    }

    private void onDisableSnapping(final SnapArgs args) {
        // Same as onReenableSnapping, but with snapping turned off.
        snappingDisabled = true;
        if (pathFinder != null && pathFinder.isEnabled()) {
            onDrag(args);
        }
    }

    final void resetState() {
        // Restarts the graph, then runs the full cancel path even with no active drag, so cancel
        // listeners fire and any pending future completes with false.
        this.restart();
        this.cancelDrag(null);
    }

    /**
     * A null argument is accepted, as resetState shows. Listeners get canceling before and
     * canceled after the handle is reset to its original location.
     */
    private void cancelDrag(final SnapArgs args) {
        final ContextHolder context = getContextHolder();
        // The canceling listeners run before anything is undone, so they still see the dragged
        // handle at its current place.
        onDragCanceling(context);
        final Handle handle = activeHandle;
        if (handle != null) {
            // Puts the handle back at the layout it had when the drag began.
            handle.attachBounds(handleContext, originLocation);
            updateView();
        }
        // The snapping helper is told to cancel and dropped, so the next drag resolves a new one.
        if (pathFinder != null) {
            pathFinder.cancel();
            pathFinder = null;
        }
        this.setActiveFlag(false);
        this.stateMachine.getCanvas().unlock();
        // A caller waiting on activateHandle learns the drag did not complete.
        if (pendingResult != null) {
            pendingResult.complete(false);
            pendingResult = null;
        }
        onDragCanceled(context);
        onReset();
        // Compared with the handle captured above, so a different active handle set by a listener
        // during cancel is kept.
        if (handle == activeHandle) {
            activeHandle = null;
        }
        // Cleared after the listeners ran, so they could still read getItems.
        collector.getItems().clear();
    }

    @Override
    public void attach(final ToolContext context, final ConcurrencyController controller) {
        toolContext = context;
        // Dropped so the next render builds a painter table from the new canvas's client
        // properties.
        factory = null;
        if (context.getCanvas() != null) {
            // The layer draws the handle collection with HandleListener as its visual factory;
            // without a canvas there is no layer.
            handleLayer = context.getCanvas().getInputModeGroup().addObject(handles, new HandleListener(this));
        }
        if (handleLayer != null) {
            handleLayer.setVisible(isEnabledFlag());
        }
        // The graph is built only once, as it outlives detach and later attach calls.
        if (!initialized) {
            initialized = true;
            registerStates();
        }
        // The state machine attaches last, once the graph and the layer are ready.
        stateMachine.attach(context, controller);
    }

    @Override
    public void detach(final ToolContext context) {
        // Reverse of attach: the state machine detaches first, then the layer leaves the canvas
        // tree and the context is cleared.
        stateMachine.detach(context);
        if (handleLayer != null) {
            handleLayer.removeFromTree();
            handleLayer = null;
        }
        toolContext = null;
    }

    @Nonnull
    public CompletionStage<Boolean> activateHandle(@Nonnull final Handle handle) {
        // Drives the graph step by step from its current state toward dragging, running the same
        // transitions a user's press and drag would run.
        final SnapSource2 mainGraph = stateMachine.getController();
        mainGraph.update();
        // Locks before any transition so the whole sequence counts as one locked interaction.
        stateMachine.getCanvas().lock();
        // Saved so the drag step can use the real pointer position after the hit tests below ran
        // at the handle's own position.
        final Point location = stateMachine.getLastLocation();
        InputState mainState = mainGraph.getCurrent();
        if (mainState == mainGraph.getRoot()) {
            // currentHandle is set before and after each transition because hover and arm
            // callbacks may overwrite it during the transition.
            currentHandle = handle;
            // Points the hit test at the handle itself so arming and pressing find it.
            stateMachine.setLastLocation(PointUtils.toPoint(handle.getLayout()));
            mainGraph.runTransition(mainGraph.getTransition(mainState, armedState));
            currentHandle = handle;
        }
        mainState = mainGraph.getCurrent();
        if (mainState == armedState) {
            currentHandle = handle;
            stateMachine.setLastLocation(PointUtils.toPoint(handle.getLayout()));
            mainGraph.runTransition(mainGraph.getTransition(mainState, preparedState));
            currentHandle = handle;
        }
        mainState = mainGraph.getCurrent();
        if (mainState == preparedState) {
            currentHandle = handle;
            // With the press recorded at the handle's layout, restoring the saved location moves
            // the handle to the pointer: a handle at (10,10) with the pointer at (40,25) gets
            // offset (30,15) and lands at (40,25).
            stateMachine.setLastLocation(location);
            mainGraph.runTransition(mainGraph.getTransition(mainState, draggingState));
            currentHandle = handle;
        }
        mainState = mainGraph.getCurrent();
        if (mainState == draggingState) {
            currentHandle = handle;
        }
        // An earlier call's future completes with false before it is replaced.
        if (pendingResult != null) {
            pendingResult.complete(false);
        }
        pendingResult = new CompletableFuture<Boolean>();
        return pendingResult;
    }

    private boolean updateHandleAt(@Nonnull final Object input, @Nonnull final EventArgs eventArgs) {
        // Hit-tests only when a canvas component exists and is lockable; otherwise reports no
        // hover and leaves currentHandle as it was.
        if (getCanvasComponent() != null && getCanvasComponent().isLockable()) {
            final Handle handle = findHandleAt(stateMachine.getLastLocation());
            // The cursor changes only when a different handle becomes current; moving off all
            // handles keeps the last cursor.
            if (handle != currentHandle) {
                currentHandle = handle;
                if (currentHandle != null) {
                    getCanvasComponent().setCursor(currentHandle.getCursor());
                }
            }
            return currentHandle != null;
        }
        return false;
    }

    private void onArmed(final InputState sourceState, final InputState targetState) {
        // Every arm starts with snapping on, even if the previous drag ended with it off.
        snappingDisabled = false;
        applyHandleCursor(currentHandle);
    }

    protected void applyHandleCursor(@Nullable final Handle handle) {
        if (handle != null) {
            getCanvasComponent().setCursor(handle.getCursor());
        }
    }

    private void onDisarmed(final InputState sourceState, final InputState targetState) {
        // Root is touched on every return to it, so the hover cursor is cleared each time.
        clearCursor();
    }

    protected void clearCursor() {
        // Assumes the mode is attached.
        getCanvasComponent().setCursor((Cursor) null);
    }

    @Nullable
    public final AbstractInputMode2 getFocusHandle() {
        return focusHandle;
    }

    public final void setFocusHandle(@Nullable final AbstractInputMode2 value) {
        this.focusHandle = value;
    }

    @Nullable
    public final Handle getPressedHandle() {
        // Prefers the dragged handle and falls back to the hovered one.
        return activeHandle != null ? activeHandle : currentHandle;
    }

    private AbstractInputMode2 resolveAbstractInputMode2() {
        // The explicit focus handle wins over the one found in the context; a disabled helper
        // yields null.
        AbstractInputMode2 finder = getFocusHandle();
        if (finder == null && getContext() != null) {
            finder = getContext().lookup(AbstractInputMode2.class);
        }
        return finder != null && finder.isEnabled() ? finder : null;
    }

    private void onValidPress(final SnapArgs args) {
        if (isEnabled()) {
            // Locks at press time only when isEnabled is true; when false, beginDrag locks
            // instead.
            stateMachine.getCanvas().lock();
        }
        // Becomes startLocation if the press turns into a drag.
        pressLocation = stateMachine.getLastLocation();
    }

    private void onReleaseAfterPress(final SnapArgs args) {
        // Unlocks only if locked, since the press may not have locked.
        if (stateMachine.getCanvas().isLocked()) {
            stateMachine.getCanvas().unlock();
        }
    }

    private void beginDrag(final SnapArgs args) {
        final boolean flag = FeatureFlags.isSecondarySet();
        beginningDrag = true;
        // A drag can start without a prior hover result, so the handle is looked up at the last
        // location.
        if (currentHandle == null && getCanvas() != null) {
            updateHandleAt(getCanvas(), getCanvas().getLastEventArgs());
        }
        if (!isEnabled()) {
            stateMachine.getCanvas().lock();
        }
        if (currentHandle != null) {
            // The snapping helper must be resolved before getOwnerContext below, which wraps the
            // context with it.
            pathFinder = resolveAbstractInputMode2();
        }
        // Building the context clears the item collector, so each drag starts with no items.
        handleContext = getOwnerContext();
        final ContextHolder context = getContextHolder();
        onDragStarting(context);
        if (currentHandle != null) {
            activeHandle = currentHandle;
            startLocation = pressLocation;
            // The handle's layout at drag start is the base that every move adds the pointer
            // offset to.
            originLocation = PointUtils.toPoint(activeHandle.getLayout());
            if (pathFinder != null) {
                // The helper is initialized before the handle is attached to the context.
                pathFinder.initialize(handleContext, originLocation);
            }
            // After attaching the handle, the cursor, active flag and started listeners follow in
            // that order.
            activeHandle.attach(handleContext);
            getCanvasComponent().setCursor(activeHandle.getCursor());
            this.setActiveFlag(true);
            onDragStarted(context);

            if (pathFinder != null) {
                pathFinder.activate();
                if (flag) {
                    this.setActiveFlag(true);
                    onDragStarted(context);
                }
            }

        } else {
            // Without a handle the drag still starts: the flag is set and the started listeners
            // run.
            setActiveFlag(true);
            onDragStarted(context);
        }

        // Cleared before the first move so a removal of the handle during onDrag restarts the mode
        // as usual.
        beginningDrag = false;
        onDrag(args);
    }

    @Nonnull
    protected ToolContext getOwnerContext() {
        // Each new context starts with an empty collector, since the collector is shared by every
        // context built here.
        collector.getItems().clear();

        final ToolContext ctx = ToolContext.createChildWithOptions(this,
                getContext(),
                new StyleDescriptor() {
                    @Override
                    public Object resolve(final Object item, final Class type) {
                        // Only ItemVisitor lookups are answered here, with the shared collector.
                        // Every other type falls through to the parent context.
                        return type == ItemVisitor.class ? collector : null;
                    }
                });
        // When a snapping helper exists, handles see its wrapped context, which must therefore be
        // resolved first.
        if (pathFinder != null) {
            return pathFinder.wrapContext(ctx);
        } else {
            return ctx;
        }
    }

    private void updateHandleLocation() {
        // The last location is read fresh, so the callers and the snapping toggles all apply the
        // current pointer position.
        final Point value = stateMachine.getLastLocation();
        final Handle handle = activeHandle;
        if (handle != null) {
            // Example: origin (100,50), start (105,55), pointer (120,60) gives offset (15,5) and
            // target (115,55).
            final Point offset = Point.subtract(value, startLocation);
            final Point location = Point.add(originLocation, offset);

            // Without a snapping helper the raw target is used unchanged and marked as not
            // snapped.
            SnapLocation estimate = new SnapLocation(location, SnapType.NOT_SNAPPED);

            if (pathFinder != null) {
                estimate = pathFinder.getSnapResult(location, snappingDisabled);
            }

            // The handle gets its origin and the snapped target; the helper then sees both the raw
            // and the snapped position.
            handle.updateBounds(handleContext, originLocation, estimate.getLocation());
            if (pathFinder != null) {
                pathFinder.updateItems(location, estimate);
            }
            getCanvasComponent().setCursor(handle.getCursor());
        }
        if (handle != null) {
            updateView();
        }
    }

    private void onDrag(final SnapArgs args) {
        // Listener order per move: dragging, then the handle moves, then dragged.
        final ContextHolder context = getContextHolder();
        onDragging(context);
        updateHandleLocation();
        onDragged(context);
    }

    private void endDrag(final SnapArgs args) {
        final ContextHolder context = getContextHolder();
        onDragFinishing(context);
        // The latest move is applied first, so the final snap works from the handle's current
        // position.
        updateHandleLocation();
        final Handle handle = activeHandle;

        if (handle != null) {
            // Shields onHandleRemoved while the handle commits its final position.
            endingDrag = true;
            final Point value = stateMachine.getLastLocation();
            final Point offset = Point.subtract(value, startLocation);
            Point location = Point.add(originLocation, offset);

            if (pathFinder != null) {
                // The final position comes from the snapping helper's finish step, which ends
                // snapping; the helper is then dropped for this drag.
                final SnapLocation estimate = pathFinder.finishSnapping(location, snappingDisabled);
                location = estimate.getLocation();
                pathFinder = null;
            }

            // Commits the move from the origin to the final location.
            handle.transformBounds(handleContext, originLocation, location);
            getCanvasComponent().setCursor(handle.getCursor());
            endingDrag = false;
        }
        // Unlocked whichever state the press left the lock in.
        setActiveFlag(false);
        stateMachine.getCanvas().unlock();
        if (pendingResult != null) {
            pendingResult.complete(true);
            pendingResult = null;
        }
        // Finished listeners run before the collector is cleared, so they can still read getItems.
        onDragFinished(context);
        // Cleared only if no listener replaced the active handle.
        if (handle == activeHandle) {
            activeHandle = null;
        }
        collector.getItems().clear();
    }

    @Nonnull
    public final QueryIterable<EditableItem> getItems() {
        // Wraps the shared collector, so the contents shift with it and are empty after a drag
        // ends or is canceled.
        return QueryIterable.from(collector.getItems());
    }

    public final boolean isActive() {
        return activeFlag;
    }

    private final void setActiveFlag(final boolean value) {
        this.activeFlag = value;
    }

    protected boolean isCloseEnough(@Nonnull final Handle handle, @Nonnull final Point p, @Nonnull final Point location) {
        // location holds per-axis distances; with a hit radius of 3 the tolerance is 4.5, so (4,2)
        // is close enough and (5,0) is not.
        final double tolerance = getCanvas() != null ? getCanvas().getHitTestRadius() + 1.5 : 3.0;
        return location.x <= tolerance && location.y <= tolerance;
    }

    @Nullable
    protected Handle findHandleAt(@Nonnull final Point p) {
        // Reuses the drag context if one exists; otherwise builds one, which also clears the item
        // collector.
        handleContext = handleContext != null ? handleContext : getOwnerContext();

        final QualifiedName descriptor = new QualifiedName(handleContext, p);
        // Candidate listeners may claim the hit, and a claimed result is returned even when its
        // handle is null.
        fireHandleCandidates(descriptor);
        if (descriptor.isHandled()) {
            return descriptor.getHandle();
        }

        return findNearestHandle(p);
    }

    @Nullable
    protected Handle findNearestHandle(@Nonnull final Point p) {
        double minDistance = Double.MAX_VALUE;
        boolean z = FeatureFlags.isLoopEnabled();
        Handle discoveredHandle = null;

        // Pointer and handle positions are compared in intermediate coordinates.
        final Point transformed = getCanvas().worldToIntermediateCoordinates(p);

        for (final Handle handle : handles) {
            if (!z) {
                return handle;
            }
            // The line width of the handle drawings is not considered here.
            final Point offset = computeHandleOffset(handle,
                    transformed,
                    false);
            // Use Manhattan distance
            final double distanceX = Math.abs(offset.x);
            final double distanceY = Math.abs(offset.y);
            final double distance = distanceX + distanceY;

            // Strictly smaller, so on equal Manhattan distance the earlier handle in the
            // collection wins; an empty collection gives null.
            if (distance < minDistance && isCloseEnough(handle, transformed, new Point(distanceX, distanceY))) {
                discoveredHandle = handle;
                minDistance = distance;
            }
            if (!z) {
                break;
            }
        }
        return discoveredHandle;
    }

    @Nonnull
    private Point computeHandleOffset(final Handle handle, @Nonnull final Point p, final boolean addLineWidth) {
        // Handle layout goes to view coordinates, gets the same direction shift used for drawing,
        // then goes to intermediate coordinates to match the pointer.
        Point origin = PointUtils.toPoint(handle.getLayout());
        origin = getCanvas().toViewCoordinates(origin);
        Point offset = computeOffset(handle, addLineWidth);
        origin = Point.add(origin, offset);
        origin = getCanvas().viewToIntermediateCoordinates(origin);
        return Point.subtract(p, origin);
    }

    @Nonnull
    private Point computeOffset(final Handle handle, final boolean addLineWidth) {
        // Shift size: 3, or the hit radius plus 3 when asked to add the line width.
        final double width = addLineWidth ? getCanvas().getHitTestRadius() + 3.0 : 3.0;
        final Constraint direction = handle.getCursorItem().and(Constraint.DIRECTION_MASK);
        double outcomeX = 0;
        double outcomeY = 0;

        // Directions add up: NORTH with EAST and width 3 gives (2,-3); east and south shifts are
        // one less than west and north.
        if (Constraint.NORTH.equals(direction.and(Constraint.NORTH))) {
            outcomeY -= width;
        }

        if (Constraint.EAST.equals(direction.and(Constraint.EAST))) {
            outcomeX += width - 1;
        }

        if (Constraint.SOUTH.equals(direction.and(Constraint.SOUTH))) {
            outcomeY += width - 1;
        }

        if (Constraint.WEST.equals(direction.and(Constraint.WEST))) {
            outcomeX -= width;
        }

        return new Point(outcomeX, outcomeY);
    }

    public final void addHandleCandidatesListener(@Nonnull final ChangeListener<QualifiedName> value) {
        // Candidate listeners are kept as a chain extended by ArrayUtil.add and shrunk by
        // ArrayUtil.remove.
        this.candidateListeners = ArrayUtil.add(this.candidateListeners, ChangeListener.ListenerChain.of(value));
    }

    public final void removeHandleCandidatesListener(@Nonnull final ChangeListener<QualifiedName> value) {
        this.candidateListeners = ArrayUtil.remove(this.candidateListeners, ChangeListener.ListenerChain.of(value));
    }

    protected void fireHandleCandidates(@Nonnull final QualifiedName n) {
        // Without listeners nothing fires and findHandleAt falls back to the nearest handle.
        if (candidateListeners != null) {
            candidateListeners.onChanged(this, n);
        }
    }

    @Nonnull
    public final Handle createHandle(@Nonnull final Interactive handleLocation, @Nullable final Cursor cursor) {
        // Both short forms use Constraint.DEFAULT; the two-argument form also passes no cursor.
        return createHandle(handleLocation, cursor, Constraint.DEFAULT);
    }

    @Nonnull
    public final Handle createHandle(@Nonnull final Interactive handleLocation) {
        return createHandle(handleLocation, (Cursor) null, Constraint.DEFAULT);
    }

    @Nonnull
    public final Handle createHandle(@Nonnull final Interactive handleLocation, @Nullable final Cursor cursor, @Nonnull final Constraint kind) {
        // The new handle is added to this mode at once and then returned.
        final Handle handle = new app.binding.SnapDragHandler<Object>(cursor, handleLocation, kind, null);
        addHandle(handle);
        return handle;
    }

    public final void addHandle(@Nonnull final Handle handle) {
        // Duplicates are ignored, so adding a handle twice leaves one entry.
        if (!handles.contains(handle)) {
            handles.add(handle);
            updateView();
        }
    }

    public final void removeHandle(@Nonnull final Handle handle) {
        // Repaints only when the collection actually held the handle.
        if (handles.remove(handle)) {
            updateView();
        }
    }

    /**
     * Drag listeners run in this order: starting and started at drag start, dragging and dragged
     * on each move, then finishing and finished or canceling and canceled.
     */
    private ChangeListener.ListenerChain<ContextHolder> dragFinishingListeners;

    public final void addDragFinishingListener(@Nonnull final ChangeListener<ContextHolder> value) {
        dragFinishingListeners = ArrayUtil.add(dragFinishingListeners, ChangeListener.ListenerChain.of(value));
    }

    public final void removeDragFinishingListener(@Nonnull final ChangeListener<ContextHolder> value) {
        dragFinishingListeners = ArrayUtil.remove(dragFinishingListeners, ChangeListener.ListenerChain.of(value));
    }

    private ChangeListener.ListenerChain<ContextHolder> dragFinishedListeners;

    public final void addDragFinishedListener(@Nonnull final ChangeListener<ContextHolder> value) {
        dragFinishedListeners = ArrayUtil.add(dragFinishedListeners, ChangeListener.ListenerChain.of(value));
    }

    public final void removeDragFinishedListener(@Nonnull final ChangeListener<ContextHolder> value) {
        dragFinishedListeners = ArrayUtil.remove(dragFinishedListeners, ChangeListener.ListenerChain.of(value));
    }

    private ChangeListener.ListenerChain<ContextHolder> dragStartingListeners;

    public final void addDragStartingListener(@Nonnull final ChangeListener<ContextHolder> value) {
        dragStartingListeners = ArrayUtil.add(dragStartingListeners, ChangeListener.ListenerChain.of(value));
    }

    public final void removeDragStartingListener(@Nonnull final ChangeListener<ContextHolder> value) {
        dragStartingListeners = ArrayUtil.remove(dragStartingListeners, ChangeListener.ListenerChain.of(value));
    }

    private ChangeListener.ListenerChain<ContextHolder> dragStartedListeners;

    public final void addDragStartedListener(@Nonnull final ChangeListener<ContextHolder> value) {
        dragStartedListeners = ArrayUtil.add(dragStartedListeners, ChangeListener.ListenerChain.of(value));
    }

    public final void removeDragStartedListener(@Nonnull final ChangeListener<ContextHolder> value) {
        dragStartedListeners = ArrayUtil.remove(dragStartedListeners, ChangeListener.ListenerChain.of(value));
    }

    private ChangeListener.ListenerChain<ContextHolder> draggingListeners;

    public final void addDraggingListener(@Nonnull final ChangeListener<ContextHolder> value) {
        draggingListeners = ArrayUtil.add(draggingListeners, ChangeListener.ListenerChain.of(value));
    }

    public final void removeDraggingListener(@Nonnull final ChangeListener<ContextHolder> value) {
        draggingListeners = ArrayUtil.remove(draggingListeners, ChangeListener.ListenerChain.of(value));
    }

    private ChangeListener.ListenerChain<ContextHolder> draggedListeners;

    public final void addDraggedListener(@Nonnull final ChangeListener<ContextHolder> value) {
        draggedListeners = ArrayUtil.add(draggedListeners, ChangeListener.ListenerChain.of(value));
    }

    public final void removeDraggedListener(@Nonnull final ChangeListener<ContextHolder> value) {
        draggedListeners = ArrayUtil.remove(draggedListeners, ChangeListener.ListenerChain.of(value));
    }

    private ChangeListener.ListenerChain<ContextHolder> dragCanceledListeners;

    public final void addDragCanceledListener(@Nonnull final ChangeListener<ContextHolder> value) {
        dragCanceledListeners = ArrayUtil.add(dragCanceledListeners, ChangeListener.ListenerChain.of(value));
    }

    public final void removeDragCanceledListener(@Nonnull final ChangeListener<ContextHolder> value) {
        dragCanceledListeners = ArrayUtil.remove(dragCanceledListeners, ChangeListener.ListenerChain.of(value));
    }

    private ChangeListener.ListenerChain<ContextHolder> dragCancelingListeners;

    public final void addDragCancelingListener(@Nonnull final ChangeListener<ContextHolder> value) {
        dragCancelingListeners = ArrayUtil.add(dragCancelingListeners, ChangeListener.ListenerChain.of(value));
    }

    public final void removeDragCancelingListener(@Nonnull final ChangeListener<ContextHolder> value) {
        dragCancelingListeners = ArrayUtil.remove(dragCancelingListeners, ChangeListener.ListenerChain.of(value));
    }

    private ChangeListener.ListenerChain<HitEvent> handleClickedListeners;

    public final void addHandleClickedListener(@Nonnull final ChangeListener<HitEvent> value) {
        handleClickedListeners = ArrayUtil.add(this.handleClickedListeners, ChangeListener.ListenerChain.of(value));
    }

    public final void removeHandleClickedListener(@Nonnull final ChangeListener<HitEvent> value) {
        handleClickedListeners = ArrayUtil.remove(this.handleClickedListeners, ChangeListener.ListenerChain.of(value));
    }

    /**
     * These hooks are what fire the listeners, so an override that skips the base call silences
     * them.
     */
    protected void onDragStarting(@Nonnull final ContextHolder context) {
        if (dragStartingListeners != null) {
            dragStartingListeners.onChanged(this, context);
        }
    }

    protected void onDragStarted(@Nonnull final ContextHolder context) {
        if (dragStartedListeners != null) {
            dragStartedListeners.onChanged(this, context);
        }
    }

    protected void onDragging(@Nonnull final ContextHolder context) {
        if (draggingListeners != null) {
            draggingListeners.onChanged(this, context);
        }
    }

    protected void onDragged(@Nonnull final ContextHolder context) {
        if (draggedListeners != null) {
            draggedListeners.onChanged(this, context);
        }
    }

    protected void onDragFinished(@Nonnull final ContextHolder context) {
        if (dragFinishedListeners != null) {
            dragFinishedListeners.onChanged(this, context);
        }
    }

    protected void onDragFinishing(@Nonnull final ContextHolder context) {
        if (dragFinishingListeners != null) {
            dragFinishingListeners.onChanged(this, context);
        }
    }

    protected void onDragCanceled(@Nonnull final ContextHolder context) {
        if (dragCanceledListeners != null) {
            dragCanceledListeners.onChanged(this, context);
        }
    }

    protected void onDragCanceling(@Nonnull final ContextHolder context) {
        if (dragCancelingListeners != null) {
            dragCancelingListeners.onChanged(this, context);
        }
    }

    protected void onHandleClicked(@Nonnull final HitEvent eventArgs) {
        if (handleClickedListeners != null) {
            handleClickedListeners.onChanged(this, eventArgs);
        }
    }

    protected Painter createPainter(final RenderContext context, final Handle handle) {
        // The painter table is built the first time a handle is drawn after attach.
        return getFactory(context).create(handle, context);
    }

    private HandleFactory getFactory(final RenderContext context) {
        // Built once per attach, so client properties the canvas gets later are not seen until the
        // next attach.
        if (factory == null) {
            factory = new HandleFactory(context, this);
        }
        return factory;
    }

    /**
     * Render group holding one slot, and so at most one painter, per handle, in the collection's
     * order.
     */
    private static class HandleLayer extends RenderGroup {
        private static final Collection<Handle> emptyHandles = CursorCollection.EMPTY;
        private final ArrayList<HandleSlot> slots = new ArrayList<HandleSlot>();
        /**
         * Cached so setTransform runs only when the chosen transform object changes.
         */
        private AffineTransform transform = getTransform();

        HandleLayer() {
        }

        final void update(final RenderContext context, final Collection<Handle> handles, final HandleInputMode owner) {
            boolean z = FeatureFlags.isLoopEnabled();
            // The transform is compared by reference, so an equal but new transform object is
            // applied again.
            final AffineTransform t = owner.isHandlesEnabled() ? context.getIntermediateTransform() : context.getViewTransform();
            if (t != transform) {
                transform = t;
                setTransform(t);
            }
            // A null collection draws as empty, removing every slot's painter.
            final Collection<Handle> handleList = (handles != null) ? handles : emptyHandles;
            final int count = handleList.size();
            final int slotCount = slots.size();
            int slotIndex = 0;
            // With no more handles than slots, e.g. 3 handles and 5 slots, slots 0 to 2 are
            // updated, the painters of slots 3 and 4 leave the group and the list is cut to 3.
            if (count <= slotCount) {
                for (final Handle handle : handleList) {
                    slots.get(slotIndex).update(handle, context, owner, this);
                    slotIndex++;
                    if (!z) break;
                }
                // Clear remaining slots
                final int firstUnused = slotIndex;
                while (true) {
                    if (slotIndex < slotCount) {
                        // Painter is cleared from render group as well.
                        final HandleSlot slot = slots.get(slotIndex);
                        slots.set(slotIndex, null);
                        getChildren().remove(slot.painter);
                        slotIndex++;
                        if (!z) break;
                        if (z) continue;
                    }
                    if (firstUnused < slots.size()) {
                        slots.subList(firstUnused, slots.size()).clear();
                    }
                    break;
                }
                if (z) {
                    return;
                }
            }

            // With more handles than slots, e.g. 4 handles and 2 slots, the cursor updates both
            // slots with the first two handles and then continues from there to build two new
            // slots.
            final Cursor2 cursor = CollectionUtils.cursorOf(handleList);
            slotIndex = 0;
            while (true) {
                if (slotIndex < slotCount) {
                    cursor.moveNext();
                    final Handle handle = (Handle) cursor.current();
                    slots.get(slotIndex).update(handle, context, owner, this);
                    slotIndex++;
                    if (!z) break;
                    if (z) continue;
                }
                // Room for the new slots plus five spare before they are appended.
                slots.ensureCapacity(count + 5);
                break;
            }
            do {
                if (!cursor.moveNext()) {
                    break;
                }
                final Handle handle = (Handle) cursor.current();
                final HandleSlot slot = new HandleSlot();
                slot.update(handle, context, owner, this);
                slots.add(slot);
            } while (z);
        }

        /**
         * Pairs one handle with its painter and the constraint the painter was made for; a new
         * slot whose handle is INVISIBLE makes no painter, as its kind already matches the start
         * value.
         */
        private static class HandleSlot {
            private Constraint kind = Constraint.INVISIBLE;
            Painter painter;

            public final void update(final Handle handle, final RenderContext context, final HandleInputMode owner, final HandleLayer parent) {
                boolean z = FeatureFlags.isLoopEnabled();
                final List<Painter> parentChildren = parent.getChildren();

                // A changed kind means a different table cell, so the old painter is removed and a
                // new one is made.
                if (!handle.getCursorItem().equals(kind)) {
                    if (painter != null) {
                        parentChildren.remove(painter);
                    }
                    kind = handle.getCursorItem();
                    painter = owner.createPainter(context, handle);
                    // A cell without a painter leaves the slot empty; later updates skip it until
                    // the handle's kind changes.
                    if (painter == null) {
                        return;
                    }
                    parentChildren.add(painter);
                    if (z) {
                        return;
                    }
                }
                // The factory may reuse the painter or return another; a different one replaces
                // the old in the group.
                if (painter != null) {
                    final Painter updated = owner.getFactory(context).update(handle, context, painter);
                    if (painter != updated) {
                        // A new painter was created
                        parentChildren.remove(painter);
                        painter = updated;
                        if (painter != null) {
                            parentChildren.add(painter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Visual factory given to the canvas for the handle layer; creates and refreshes a HandleLayer
     * for the data set through wrapBrush.
     */
    private static final class HandleListener implements BrushFactory, Brush {
        private Collection<Handle> handles;
        private final HandleInputMode owner;

        public HandleListener(final HandleInputMode owner) {
            this.owner = owner;
        }

        @Override
        public final Brush wrapBrush(final Object value) {
            // Data that is not a collection becomes null, which HandleLayer draws as empty.
            handles = value instanceof Collection ? (Collection) value : null;
            return this;
        }

        @Override
        public final boolean accepts(final Viewport viewport, final CanvasObject canvasObject) {
            return true;
        }

        @Override
        public final Geometry2 createGradient(final Object value) {
            return Geometry2.defaultResolver;
        }

        @Override
        public final Handler createPattern(final Object value) {
            return Handler.acceptAll;
        }

        @Override
        public final HitTester2 createTexture(final Object value) {
            return HitTester2.NEVER;
        }

        @Override
        public final Painter createNode(final RenderContext context) {
            HandleLayer result = new HandleLayer();
            result.update(context, handles, owner);
            return result;
        }

        @Override
        public final Painter updateNode(final RenderContext context, final Painter handlePainter) {
            // An existing HandleLayer is refreshed in place; any other painter is reported through
            // Factory.fireNodeEvent and replaced by a new layer.
            final HandleLayer handleLayer = handlePainter instanceof HandleLayer ? (HandleLayer) handlePainter : null;
            if (handleLayer != null) {
                handleLayer.update(context, handles, owner);
                return handleLayer;
            } else {
                Factory.fireNodeEvent(context, handlePainter);
                return createNode(context);
            }
        }
    }

    /**
     * Painter table indexed [row][column]: row from the constraint's variant bits, column from its
     * type bits.
     */
    private static class HandleFactory {
        private final HandleInputMode owner;
        private final ViewportLimiter[][] limiters;

        /**
         * Masked type values 0, 2, 4, 8, 16 and 32 map to columns 0, 2, 3, 4, 5 and 6; any other
         * value, including 1, maps to column 1.
         */
        private static int columnIndex(@Nonnull final Constraint kind) {
            switch (kind.and(Constraint.TYPE_MASK).getValue()) {
                case 0:
                    return 0;
                case 2:
                    return 2;
                case 4:
                    return 3;
                case 8:
                    return 4;
                case 16:
                    return 5;
                case 32:
                    return 6;
                default:
                    return 1;
            }
        }

        /**
         * Masked variant values 256, 512 and 768 map to rows 1, 2 and 3; any other value maps to
         * row 0.
         */
        private static int rowIndex(@Nonnull final Constraint kind) {
            switch (kind.and(Constraint.VARIANT_MASK).getValue()) {
                case 256:
                    return 1;
                case 512:
                    return 2;
                case 768:
                    return 3;
                default:
                    return 0;
            }
        }

        public HandleFactory(final RenderContext context, final HandleInputMode owner) {
            final boolean flag = FeatureFlags.isLoopEnabled();
            this.owner = owner;

            final Constraint[] columns = {Constraint.DEFAULT, Constraint.MOVE, Constraint.RESIZE, Constraint.ROTATE, Constraint.SHEAR, Constraint.WARP, Constraint.INVISIBLE};
            boolean z = flag;
            final Constraint[] rows = {Constraint.NO_VARIANT, Constraint.VARIANT1, Constraint.VARIANT2, Constraint.VARIANT3};
            limiters = new ViewportLimiter[rows.length][columns.length];

            final Anchor[][] keys = {
                    {HANDLE_DRAWING_DEFAULT_KEY, KEY_0_0, KEY_0_1, KEY_0_2, KEY_0_3, KEY_3_2, KEY_0_4},
                    {KEY_1_1, KEY_1_2, KEY_1_3, KEY_1_4, KEY_1_5, KEY_3_3, KEY_0_5},
                    {KEY_1_6, KEY_2_0, KEY_2_1, KEY_2_2, KEY_2_3, KEY_3_4, KEY_0_6},
                    {KEY_2_4, KEY_2_5, KEY_2_6, KEY_3_0, KEY_3_1, KEY_3_5, KEY_1_0}
            };

            // Without a context there is no canvas, so every cell gets the default drawing.
            final Canvas canvas = (context != null) ? context.getCanvas() : null;
            int rowIndex = 0;
            for (final Constraint row : rows) {
                // Reset for each row, so fallback to an earlier cell never crosses rows.
                ViewportLimiter defaultLimiter = null;
                int columnIndex = 0;
                for (final Constraint column : columns) {
                    final Constraint candidate = column.combine(row);
                    if (!z) {
                        break;
                    }
                    ViewportLimiter limiter = null;
                    if (canvas != null) {
                        // Each cell's custom drawing is the canvas client property under the key
                        // at the same spot in keys.
                        Object canvasLimiter = canvas.getClientProperty(keys[rowIndex][columnIndex]);
                        limiter = canvasLimiter instanceof ViewportLimiter ? (ViewportLimiter) canvasLimiter : null;
                    }
                    // If no drawing was found, use the previous one.
                    if (limiter == null) {
                        limiter = defaultLimiter;
                    }
                    // If no first drawing was found, use the default drawing.
                    if (limiter == null) {
                        limiter = defaultLimiter(candidate);
                    }

                    // Stored at the position derived from the combined constraint's bits, and kept
                    // as the fallback for the next column. If only the row 0, column 0 key is set,
                    // all of row 0 inherits it while rows 1 to 3 use the default.
                    defaultLimiter = limiters[rowIndex(candidate)][columnIndex(candidate)] = limiter;
                    ++columnIndex;
                }

                ++rowIndex;
                if (!z) {
                    return;
                }
            }
        }

        private ViewportLimiter defaultLimiter(@Nonnull final Constraint kind) {
            // Every cell falls back to the one template stored under this class's "Drawing"
            // anchor; null when that entry is missing or not a ViewportLimiter.
            final Object key = VisualTemplates.getDefaults().get(new Anchor(HandleInputMode.class, "Drawing"));

            return key instanceof ViewportLimiter ? (ViewportLimiter) key : null;
        }

        public final Painter create(final Handle handle, final RenderContext context) {
            final Constraint kind = handle.getCursorItem();
            // Looked up by the handle's current kind, the same way HandleSlot decides when to make
            // a new painter.
            final ViewportLimiter painter = limiters[rowIndex(kind)][columnIndex(kind)];
            final Point offset = computeOffset(handle, context, owner);

            // Each handle is drawn in a 6 by 6 box at the computed offset; a cell without a
            // drawing gives no painter.
            return painter != null ? painter.route(context,
                    new Bounds(offset.x, offset.y, 6.0, 6.0),
                    handle) : null;
        }

        public final Painter update(final Handle handle, final RenderContext context, final Painter oldPainter) {
            final Constraint kind = handle.getCursorItem();
            final ViewportLimiter painter = limiters[rowIndex(kind)][columnIndex(kind)];
            final Point offset = computeOffset(handle, context, owner);

            // Same cell and box as create, but passes the old painter so the drawing can reuse it.
            return painter != null ? painter.routeFrom(context,
                    oldPainter,
                    new Bounds(offset.x, offset.y, 6.0, 6.0),
                    handle) : null;
        }

        @Nonnull
        private Point computeOffset(final Handle handle, final RenderContext context, final HandleInputMode owner) {
            final Point handleLocation = PointUtils.toPoint(handle.getLayout());
            // Handle layout in view coordinates, shifted by the owner's direction offset so
            // drawing and hit testing use the same place.
            Point location = Point.add(context.toViewPoint(handleLocation), owner.computeOffset(handle, false));

            // Converted only when handles use the intermediate transform, matching the transform
            // HandleLayer.update picked.
            if (owner.isHandlesEnabled()) {
                location = context.getCanvas().viewToIntermediateCoordinates(location);
            }
            return new Point(location.x, location.y);
        }
    }
}
