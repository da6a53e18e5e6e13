/*
 * Runs a pointer-driven move gesture as a small state machine. Hovering over a location the snap
 * policy accepts arms the mode and shows the hover cursor. A press records the start location, a
 * drag begins the move, and a release or cancel ends it. installTransitions links states to
 * predicates from createPredicate, whose tests read the replaceable filters, and to actions from
 * createAction, which dispatch to the private handlers. During a drag the attached context is
 * parked in installedContext and replaced by a child context that exposes the highlights
 * collector, and every end path restores it. startMove starts a drag from code and returns a
 * future that completes with the highlighted items, or with null on cancel.
 */
package app.view.input;

import app.util.Attributes;

import java.awt.Cursor;
import java.util.concurrent.CompletionStage;

import app.binding.EditableItem;
import app.binding.Lookup;
import app.binding.StyleDescriptor;
import app.geometry.AnchorLocation;
import app.geometry.GeoPoint;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.NullSafeSet;
import app.util.Promise;
import app.util.QueryIterable;
import app.util.Symbol;
import app.view.Canvas;
import app.view.PointerEventType;
import app.view.Key;
import app.view.KindHolder;
import app.view.MouseButton;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MoveInputMode implements InputMode {
    /**
     * Holds the state controller, the current pointer location, the mouse state and the canvas
     * handle that every handler below reads; built in the constructor before any filter is set.
     */
    private final StateMachineHelper machine;
    private int priority;
    private boolean enabled = true;
    /**
     * Both cursors default to the move cursor. The hover cursor is shown while armed in the start
     * state; the move cursor is shown from a press until the drag ends.
     */
    private Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    private Cursor hoverCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    /**
     * Fallback handle for a drag when no starting listener flags its HandleBinding; if this is
     * also null, a fresh GeoPointHandle is used.
     */
    private FigureHandle snapHandler;
    /**
     * Checked by isHovering through isSnappingAllowed, so the policy decides where the mode can
     * arm at all.
     */
    private HitTester2 snapPolicy = HitTester2.ALWAYS;
    /**
     * Press location, captured by onPrepare from the machine. It is the origin passed to every
     * handle update, and onCancelDrag sends the handle back to it.
     */
    private Point location = new Point();
    /**
     * Exposed to drag participants as the ItemVisitor of the drag context. Its items form the
     * result of startMove's future; it is emptied when a drag context is created, when a drag ends
     * and when it is cancelled.
     */
    private final ElementCollector highlights = new ElementCollector(new NullSafeSet<EditableItem>());
    
    /**
     * Context in use: the attached one, or, while a drag runs, the child built by createContext.
     */
    @Nullable
    private ToolContext context;
    
    /**
     * Set by startMove only; each end or cancel path completes it once and then clears it, so a
     * drag started by the pointer completes nothing.
     */
    private Promise<Iterable<EditableItem>> completion;

    /**
     * Context saved by onBeginDrag before the drag context replaces it; non-null only while a drag
     * context is installed.
     */
    @Nullable
    private ToolContext installedContext;

    
    final StateMachineHelper getMachine() { return machine; }

    @Override
    public boolean tryBegin() {
        boolean started = machine.isStopped();
        if (started) {
            onStarted();
        }
        return started;
    }

    @Override
    public void restart() {
        machine.cancelAndReset();
    }

    @Attributes(nullable = false, required = true)
    public boolean canStartMove() {
        return machine.isEnabled();
    }

    @Attributes(nullable = false, required = true)
    public void setMoveEnabled(boolean value) {
        machine.setEnabled(value);
    }
    
    @Override
    public final ToolContext getContext() { return context; }

    /**
     * Needs an attached context, because context is null before attach and after detach.
     */
    final Canvas getContextView() { return context.getCanvas(); }
    
    @Override
    public void attach(ToolContext context, ConcurrencyController border) {
        this.context = context;
        
        if (!installed) {
            installed = true;
            
            installTransitions();
        }
        
        machine.attach(context, border);
    }

    @Override
    public void detach(ToolContext context) {
        machine.detach(context);
        this.context = null;
        installedContext = null;
    }

    @Nullable
    protected final ConcurrencyController getCurrentHandle() { return machine.getCanvas(); }
    
    @Override
    public final int getPriority() { return priority; }
    /**
     * Notifies the handle only on a real change and only if a handle exists.
     */
    public final void setPriority(int value) {
        if (priority != value) {
            priority = value;
            if (getCurrentHandle() != null) {
                getCurrentHandle().fireChange();
            }
        }
    }
    
    public final boolean isEnabled() { return enabled; }
    /**
     * Mirrors the flag into the machine's auto-repaint setting; the constructor applies the
     * initial true value the same way.
     */
    public final void setEnabled(boolean value) {
        if (enabled != value) {
            enabled = value;
            machine.setAutoRepaint(enabled);
        }
    }

    protected void onActivated() {
    }

    /**
     * Reached through the deactivate action on the root-to-root transition, so the cursor is
     * cleared whenever the machine reports deactivation.
     */
    protected void onDeactivated() {
        getCurrentHandle().setCursor(null);
    }

    protected void onStarted() {
    }

    /**
     * Overridable hook; in the handlers below it is called from onCancelDrag, not from onEndDrag.
     */
    protected void onFinished() {
    }

    /**
     * Builds a predicate that picks its test by comparing symbol identities at match time. For
     * example, isValidPressKey calls testPress, which asks the current pressFilter. An
     * unrecognised symbol throws IllegalArgumentException only when matches is called, not when
     * the predicate is built.
     */
    static InputState2 createPredicate(final MoveInputMode owner,
                                       final Symbol symbol) {
        return new InputState2() {
            @Override
            public boolean matches(Object context, EventArgs args) {
                if (symbol == isValidEnableSnappingKey) {
                    return owner.testEnableSnapping(context, args);
                }
                if (symbol == isValidCancelKey) {
                    return owner.testCancel(context, args);
                }
                if (symbol == isValidDisableSnappingKey) {
                    return owner.testDisableSnapping(context, args);
                }
                if (symbol == isValidReleaseKey) {
                    return owner.testRelease(context, args);
                }
                if (symbol == isValidDragKey) {
                    return owner.testDrag(context, args);
                }
                if (symbol == ignoreShiftKey) {
                    return owner.testIgnoreShiftKeys(context, args);
                }
                if (symbol == isValidPressKey) {
                    return owner.testPress(context, args);
                }
                if (symbol == isValidHoverKey) {
                    return owner.testHover(context, args);
                }
                if (symbol == hoverKey) {
                    return owner.isHovering(context, args);
                }
                throw new IllegalArgumentException();
            }
        };
    }
    
    public MoveInputMode() {
        // The machine must exist before the filter setters run and before auto repaint is set from
        // isEnabled, which is true by default.
        StateMachineHelper machine = new StateMachineHelper();
        machine.setAutoRepaint(isEnabled());
        this.machine = machine;

        // Default filters: release uses gesture, cancel uses escape or timeout, drag uses
        // confirmKey, press uses scroll, enable snapping uses enterKey and disable snapping uses
        // spaceKey. The hover default routes to isHovering.
        setReleaseFilter(InputState2.gesture);
        setCancelFilter(Combinators.or(InputState2.escapeKey, InputState2.timeout));
        setDragFilter(InputState2.confirmKey);
        setPressFilter(InputState2.scroll);
        setEnableSnappingFilter(InputState2.enterKey);
        setDisableSnappingFilter(InputState2.spaceKey);
        // Hovering is a pointer move while a view exists and the snap policy accepts the current
        // location, so arming depends on the policy.
        setHoverFilter(createPredicate(this, hoverKey));
    }
    
    /**
     * Each filter is read through its getter when a predicate is tested, so replacing a filter
     * after the transitions are installed still takes effect on the next event.
     */
    private InputState2 disableSnappingFilter;
    
    @Nonnull
    public final InputState2 getDisableSnappingFilter() { 
        return disableSnappingFilter;
    }

    public final void setDisableSnappingFilter(@Nonnull InputState2 value) {
        disableSnappingFilter = value;
    }

    private boolean testDisableSnapping(Object context, EventArgs args) {
        return getDisableSnappingFilter().matches(context, args);
    }
    
    private InputState2 enableSnappingFilter;
    
    @Nonnull
    public final InputState2 getEnableSnappingFilter() { 
        return enableSnappingFilter;
    }

    public final void setEnableSnappingFilter(@Nonnull InputState2 value) {
        enableSnappingFilter = value;
    }

    private boolean testEnableSnapping(Object context, EventArgs args) {
        return getEnableSnappingFilter().matches(context, args);
    }
    
    private InputState2 pressFilter;
    
    @Nonnull
    public final InputState2 getPressFilter() { 
        return pressFilter;
    }

    public final void setPressFilter(@Nonnull InputState2 value) {
        pressFilter = value;
    }

    private boolean testPress(Object context, EventArgs args) {
        return getPressFilter().matches(context, args);
    }
    
    private InputState2 hoverFilter;
    
    @Nonnull
    public final InputState2 getHoverFilter() { 
        return hoverFilter;
    }

    public final void setHoverFilter(@Nonnull InputState2 value) {
        hoverFilter = value;
    }

    private boolean testHover(Object context, EventArgs args) {
        return getHoverFilter().matches(context, args);
    }
    
    private InputState2 dragFilter;
    
    @Nonnull
    public final InputState2 getDragFilter() { 
        return dragFilter;
    }

    public final void setDragFilter(@Nonnull InputState2 value) {
        dragFilter = value;
    }

    private boolean testDrag(Object context, EventArgs args) {
        return getDragFilter().matches(context, args);
    }
    
    private InputState2 cancelFilter;
    
    @Nonnull
    public final InputState2 getCancelFilter() { 
        return cancelFilter;
    }

    public final void setCancelFilter(@Nonnull InputState2 value) {
        cancelFilter = value;
    }

    /**
     * A machine-level cancel event always counts, so replacing the cancel filter only adds
     * conditions and never removes that one.
     */
    private boolean testCancel(Object context, EventArgs args) {
        return machine.isCancelEvent(context, args) ||
            getCancelFilter().matches(context, args);
    }
    
    private InputState2 releaseFilter;
    
    @Nonnull
    public final InputState2 getReleaseFilter() { 
        return releaseFilter;
    }

    public final void setReleaseFilter(@Nonnull InputState2 value) {
        releaseFilter = value;
    }

    private boolean testRelease(Object context, EventArgs args) {
        return getReleaseFilter().matches(context, args);
    }
    
    /**
     * Interned keys that are only compared by reference in createPredicate, createAction and
     * createMutexPredicate; their text serves only as a unique key.
     */
    static final Symbol hoverKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#IsHovering(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol ignoreShiftKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#IgnoreKeyEventsForShift(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol mutexLostKey = Symbol
        .intern("com.yworks.yfiles.view.input.StateMachineInputModeHelper#IsMutexLostEvent(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol activateKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#Activate(com.yworks.yfiles.view.input.Transition)");
    static final Symbol deactivateKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#Deactivate(com.yworks.yfiles.view.input.Transition)");
    static final Symbol armKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#Arm(com.yworks.yfiles.view.input.Transition)");
    static final Symbol disarmKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#Disarm(com.yworks.yfiles.view.input.Transition)");
    static final Symbol prepareKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#Prepare(com.yworks.yfiles.view.input.Transition)");
    static final Symbol beginDragKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#BeginDrag(com.yworks.yfiles.view.input.Transition)");
    static final Symbol dragKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#OnDrag(com.yworks.yfiles.view.input.Transition)");
    static final Symbol disableSnappingKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#OnDisableSnapping(com.yworks.yfiles.view.input.Transition)");
    static final Symbol reenableSnappingKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#OnReenableSnapping(com.yworks.yfiles.view.input.Transition)");
    static final Symbol endDragStayArmedKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#EndDragAndStayArmed(com.yworks.yfiles.view.input.Transition)");
    static final Symbol endDragDisarmKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#EndDragAndDisarm(com.yworks.yfiles.view.input.Transition)");
    static final Symbol cancelDragKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#CancelDrag(com.yworks.yfiles.view.input.Transition)");
    static final Symbol isValidPressKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#IsValidPress(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol isValidHoverKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#IsValidHover(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol isValidReleaseKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#IsValidRelease(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol isValidDragKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#IsValidDrag(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol isValidCancelKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#IsValidCancel(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol isValidEnableSnappingKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#IsValidEnableSnapping(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol isValidDisableSnappingKey = Symbol
        .intern("com.yworks.yfiles.view.input.MoveInputMode#IsValidDisableSnapping(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    
    /**
     * Helper found by findStateHandler when a drag begins. It supplies snapping and item updates
     * and is set to null when the drag ends or is cancelled.
     */
    private AbstractInputMode2 activeState;
    /**
     * True while the machine is in the snapping-disabled state; it is passed to getSnapResult and
     * finishSnapping.
     */
    private boolean alternateMode;
    
    /**
     * startNode is the armed state that the cursor checks compare against; restartNode is the
     * dragging state that startMove jumps straight into.
     */
    private InputState startNode;
    private InputState restartNode;
    
    /**
     * Event payload created lazily by getMoveState and reset at each drag start, so all events of
     * one drag share one holder.
     */
    private ContextHolder moveState;
    
    private AbstractInputMode2 parentState;
    
    @Nullable
    public final AbstractInputMode2 getParentState() { 
        return parentState;
    }

    public final void setParentState(@Nullable AbstractInputMode2 value) {
        parentState = value;
    }

    /**
     * Listeners here may flag the HandleBinding and supply, through its label, the handle that
     * onBeginDrag will use.
     */
    private ChangeListener.ListenerChain<HandleBinding> startingEvent;
    
    public final void addStartingListener(@Nonnull ChangeListener<HandleBinding> listener) {
        startingEvent = ArrayUtil.add(startingEvent, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeStartingListener(@Nonnull ChangeListener<HandleBinding> listener) {
        startingEvent = ArrayUtil.remove(startingEvent, ChangeListener.ListenerChain.of(listener));
    }

    protected void raiseStarting(@Nonnull HandleBinding args) {
        if (startingEvent != null) {
            startingEvent.onChanged(this, args);
        }
    }
    
    /**
     * Non-null only between onBeginDrag and the end or cancel of that drag; isActive relies on
     * this.
     */
    private FigureHandle activeHandler;
    
    /**
     * Prefers the explicit parent state and otherwise looks one up in the context. A disabled
     * result counts as none; for example, a disabled parent makes this return null even if the
     * lookup would find an enabled one.
     */
    AbstractInputMode2 findStateHandler() {
        AbstractInputMode2 result = getParentState();
        if (result == null && getContext() != null) {
            result = getContext().lookup(AbstractInputMode2.class);
        }
        return result != null && result.isEnabled() ? result : null;
    }

    public final boolean isActive() { return activeHandler != null; }
    
    /**
     * Empties the highlights, then builds a child context whose resolver returns the highlights
     * collector for ItemVisitor.class and null for any other type. If a state handler is active it
     * may wrap the result.
     */
    @Nonnull
    protected ToolContext createContext() {
        highlights.getItems().clear();
        ToolContext result = ToolContext.createChildWithOptions(
            this, getContext(), new StyleDescriptor() {
                @Override
                public Object resolve(Object source, Class type) {
                        return type == ItemVisitor.class ? highlights : null;
                }
            });
            return activeState != null ?
                activeState.wrapContext(result) : result;
    }

    @Nonnull
    public final Point getInputLocation() { 
        return location;
    }
    
    @Nullable
    public final FigureHandle getSnapHandler() { 
        return snapHandler;
    }

    public final void setSnapHandler(@Nullable FigureHandle value) {
        snapHandler = value;
    }

    @Nonnull
    public final HitTester2 getSnapPolicy() { 
        return snapPolicy;
    }

    public final void setSnapPolicy(@Nonnull HitTester2 value) {
        snapPolicy = value;
    }
    
    /**
     * Each check builds a new snap context, so the policy sees the current context but an empty
     * lookup.
     */
    protected boolean isSnappingAllowed(@Nonnull Point location) {
        return snapPolicy != null && snapPolicy.accepts(createSnapContext(), location);
    }

    final ToolContext createSnapContext() {
        return ToolContext.createChild(this, context, Lookup.EMPTY);
    }

    @Nullable
    public final Cursor getHoverCursor() { 
        return hoverCursor;
    }

    /**
     * The handle's cursor changes at once only while the machine is in the armed start state;
     * otherwise the new value is just stored until the next arm.
     */
    public final void setHoverCursor(@Nullable Cursor value) {
        ConcurrencyController handle = getCurrentHandle();
        if (handle != null && isHoverCursorActive()) {
            handle.setCursor(value);
        }
        hoverCursor = value;
    }

    private boolean isHoverCursorActive() {
        SnapSource2 mic =
            machine.getController();
        return mic.getCurrent() == startNode;
    }
    
    @Nullable
    public final Cursor getMoveCursor() { 
        return moveCursor;
    }

    public final void setMoveCursor(@Nullable Cursor value) {
        // Applied at once only while pressed, dragging or in the snapping-disabled state, which
        // are the states where the move cursor is shown.
        ConcurrencyController handle = getCurrentHandle();
        if (handle != null && isMoveCursorActive()) {
            handle.setCursor(value);
        }
        moveCursor = value;
    }

    private boolean isMoveCursorActive() {
        SnapSource2 engine =
            machine.getController();
        InputState theState = engine.getCurrent();
        return theState != engine.getRoot() && theState != startNode;
    }

    private boolean installed;
    
    /**
     * Creates four states beside the root: start (armed), restart (dragging), snappingDisabled and
     * pressed. Their transitions model hover, then press, then drag, then release or cancel.
     */
    private void installTransitions() {
        SnapSource2 controller = machine.getController();
        InputState start =
            startNode = controller.createState();
        InputState restart =
            restartNode = controller.createState();
        InputState snappingDisabled = controller.createState();
        InputState pressed = controller.createState();        

        // Deactivation is handled at the root and only clears the cursor through onDeactivated.
        controller.addTransition(controller.getRoot(), controller.getRoot(), machine.getDeactivatedMatcher(), 
            createAction(this, deactivateKey));
        // When activation comes with a valid hover, a single transition runs activate and then
        // arm. The two that follow cover activation alone and hover alone.
        controller.addTransition(controller.getRoot(), start, Combinators.and(
            machine.getActivatedMatcher(), 
            createPredicate(this, isValidHoverKey)), 
            Combinators.sequence(createAction(this, activateKey), createAction(this, armKey)));
        controller.addTransition(controller.getRoot(), controller.getRoot(), machine.getActivatedMatcher(), 
            createAction(this, activateKey));
        controller.addTransition(controller.getRoot(), start, createPredicate(this, isValidHoverKey), 
            createAction(this, armKey));
        // A press while armed records the press location and switches to the move cursor.
        controller.addTransition(start, pressed, createPredicate(this, isValidPressKey), createAction(this, prepareKey));
        // Hover, swallowed click or press events, and mutex loss all keep the mode armed without
        // any action.
        controller.addTransition(start, start, createPredicate(this, isValidHoverKey));
        controller.addTransition(start, start, createPredicate(this, ignoreShiftKey));
        controller.addTransition(start, start, createMutexPredicate(machine, mutexLostKey));
        // Catch-all for the armed state, added after its other transitions: any remaining event
        // disarms and clears the cursor.
        controller.addTransition(start, controller.getRoot(), InputState2.anyEvent, 
            createAction(this, disarmKey));
        // The first valid drag after a press runs onBeginDrag and enters the dragging state; a
        // release before that just returns to armed.
        controller.addTransition(pressed, restart, createPredicate(this, isValidDragKey), 
            createAction(this, beginDragKey));
        controller.addTransition(pressed, start, createPredicate(this, isValidReleaseKey));
        // Disabling snapping sets alternateMode and re-runs the move. The snapping-disabled
        // transitions below mirror the dragging ones, and enabling snapping returns to restart.
        controller.addTransition(restart, snappingDisabled, createPredicate(this, isValidDisableSnappingKey), 
            createAction(this, disableSnappingKey));
        controller.addTransition(restart, restart, createPredicate(this, isValidDragKey), 
            createAction(this, dragKey));
        // Cancel goes back to the root through onCancelDrag, which sends the handle back to the
        // press location.
        controller.addTransition(restart, controller.getRoot(), createPredicate(this, isValidCancelKey), 
            createAction(this, cancelDragKey));
        // A release while hovering ends the drag and stays armed with the hover cursor. The
        // release-to-end transition below uses the same release predicate and is added after this
        // one.
        controller.addTransition(restart, start, Combinators.and(
            createPredicate(this, isValidReleaseKey), createPredicate(this, isValidHoverKey)), 
            createAction(this, endDragStayArmedKey));
        // A release without a valid hover ends the drag, clears the cursor and disarms.
        controller.addTransition(restart, controller.getRoot(), createPredicate(this, isValidReleaseKey), 
            createAction(this, endDragDisarmKey));
        controller.addTransition(snappingDisabled, restart, createPredicate(this, isValidEnableSnappingKey), 
            createAction(this, reenableSnappingKey));
        controller.addTransition(snappingDisabled, snappingDisabled, createPredicate(this, isValidDragKey), 
            createAction(this, dragKey));
        controller.addTransition(snappingDisabled, controller.getRoot(), createPredicate(this, isValidCancelKey), 
            createAction(this, cancelDragKey));
        controller.addTransition(snappingDisabled, start, Combinators.and(
            createPredicate(this, isValidReleaseKey), createPredicate(this, isValidHoverKey)), 
            createAction(this, endDragStayArmedKey));
        controller.addTransition(snappingDisabled, controller.getRoot(), createPredicate(this, isValidReleaseKey), 
            createAction(this, endDragDisarmKey));
    }

    /**
     * Wraps a listener that dispatches on symbol identity to the handlers below, in the same way
     * createPredicate does for tests. An unknown symbol throws IllegalArgumentException when the
     * event fires.
     */
    static SequenceListener.SequenceListenerMulticast createAction(final MoveInputMode owner, final Symbol symbol)
    { 
        return new SequenceListener.SequenceListenerMulticast(owner, symbol, new SequenceListener() {
            @Override
            public void onEvent(SnapArgs context) {
                if (symbol == reenableSnappingKey) {
                    owner.onEnableSnapping(context);
                    return;
                }
                if (symbol == endDragDisarmKey) {
                    owner.onAbort(context);
                    return;
                }
                if (symbol == endDragStayArmedKey) {
                    owner.onFinish(context);
                    return;
                }
                if (symbol == cancelDragKey) {
                    owner.onCancelDrag(context);
                    return;
                }
                if (symbol == dragKey) {
                    owner.onMoveEvent(context);
                    return;
                }
                if (symbol == disableSnappingKey) {
                    owner.onDisableSnapping(context);
                    return;
                }
                if (symbol == beginDragKey) {
                    owner.onBeginDrag(context);
                    return;
                }
                if (symbol == disarmKey) {
                    owner.onHideCursor(context);
                    return;
                }
                if (symbol == prepareKey) {
                    owner.onPrepare(context);
                    return;
                }
                if (symbol == activateKey) {
                    owner.onActivateEvent(context);
                    return;
                }
                if (symbol == armKey) {
                    owner.onApplyHoverCursor(context);
                    return;
                }
                if (symbol == deactivateKey) {
                    owner.onDeactivateEvent(context);
                    return;
                }
                throw new IllegalArgumentException();
            }
        });
    }
    
    /**
     * Supports only mutexLostKey, which it forwards to the machine's mutex-lost test.
     */
    static InputState2 createMutexPredicate(final StateMachineHelper owner, final Symbol symbol) {
        return new InputState2() {
            @Override
            public boolean matches(Object context, EventArgs args) {
                if (symbol == mutexLostKey) {
                    return owner.isMutexLostEvent(context, args);
                }
                throw new IllegalArgumentException();
            }
        };
    }
    
    private void onActivateEvent(SnapArgs context)
    {
        onActivated();
    }
    
    private void onDeactivateEvent(SnapArgs context)
    {
        onDeactivated();
    }

    // Events matched here are swallowed while the mode is armed.
    private boolean testIgnoreShiftKeys(Object context, EventArgs args) {
        return InputState2.clickCount.matches(context, args)
            || InputState2.pressed.matches(context, args);
    }
    
    /**
     * Used by startMove with a null argument. The hover cursor is applied first and onPrepare then
     * replaces it with the move cursor while it records the location.
     */
    private void onIgnoreShiftKeys(SnapArgs context) {
        onApplyHoverCursor(context);
        onPrepare(context);
    }
    
    /**
     * Clears alternateMode and re-runs the move at once, so the item moves to its snapped position
     * without waiting for the pointer to move; nothing is re-run without an enabled state handler.
     */
    private void onEnableSnapping(SnapArgs context) {
        alternateMode = false;
        if (activeState == null) {
            return;
        }
        if (activeState.isEnabled()) {
            onMoveEvent(context);
        }
    }
    
    private void onDisableSnapping(SnapArgs context) {
        // Same as onEnableSnapping with alternateMode set, so the next snap query asks for the
        // alternate result.
        alternateMode = true;
        if (activeState == null) {
            return;
        }
        if (activeState.isEnabled()) {
            onMoveEvent(context);
        }
    }
    
    private void onCancelDrag(SnapArgs context) {
        // The order here is stopping event, end of the interaction, cursor cleared, handle reset,
        // state cancelled, repaint, aborted event, future completed with null, onFinished, and
        // finally cleanup of highlights and context.
        fireDragStopping(getMoveState());
        machine.endInteraction();
        onHideCursor(context);
        
        FigureHandle handler = activeHandler;
        activeHandler = null;
        if (handler != null) {
            // attachBounds gets the press location; for GeoPointHandle this puts the point back
            // where the drag began.
            handler.attachBounds(this.context, location);
        }
        if (activeState != null) {
            activeState.cancel();
            activeState = null;
        }
        machine.repaintView();
        fireDragAborted(getMoveState());
        if (completion != null) {
            completion.complete(null);
            completion = null;
        }
        onFinished();
        
        highlights.getItems().clear();
        restoreInstalledContext();
    }

    /**
     * Puts back the context parked at drag start; it does nothing when no drag context is
     * installed.
     */
    private void restoreInstalledContext() {
        if (installedContext != null) {
            this.context = installedContext;
            installedContext = null;
        }
    }
    
    private void onPrepare(SnapArgs context) {
        // Resets alternateMode for the new gesture and captures the press location that later
        // moves are measured from.
        alternateMode = false;
        location = machine.getLocation();
        
        ConcurrencyController handle = getCurrentHandle();
        
        if (handle != null) {
            handle.setCursor(getMoveCursor());
        }
    }
    
    private boolean isHovering(@Nonnull Object context, @Nonnull EventArgs args) {
        // Hovering needs a view and a location the snap policy accepts, so the mode does not arm
        // where snapping is refused.
        return InputState2.matchesAll.matches(context, args) && machine.getView() != null && isSnappingAllowed(machine.getLocation());
    }
    
    private void onApplyHoverCursor(SnapArgs context) {
        applyHoverCursor();
    }
    
    /**
     * Overridable; it sets the handle's cursor to whatever getHoverCursor returns, which may be
     * null.
     */
    protected void applyHoverCursor() {
        getCurrentHandle().setCursor(getHoverCursor());
    }
    
    private void onHideCursor(SnapArgs context) {
        clearCursor();
    }
    
    protected void clearCursor() {
        getCurrentHandle().setCursor(null);
    }
    
    /**
     * Release path for the disarming transition: it finishes the drag normally, then clears the
     * cursor.
     */
    private void onAbort(SnapArgs context) {
        onEndDrag(context);
        onHideCursor(context);
    }
    
    /**
     * Release path while still hovering: it finishes the drag, then restores the hover cursor
     * because the machine returns to the armed state.
     */
    private void onFinish(SnapArgs context) {
        onEndDrag(context);
        onApplyHoverCursor(context);
    }
    
    private void onBeginDrag(SnapArgs context)
    {
        // The handler is chosen before the context swap, so findStateHandler looks it up in the
        // attached context rather than the drag context.
        machine.repaintIfNeeded();
        
        activeState = findStateHandler();
        moveState = null;
        // Restoring first means a drag context left over from an earlier drag is never parked as
        // if it were the attached one.
        restoreInstalledContext();
        installedContext = this.context;
        this.context = createContext();
        // dragStarted fires once the drag context is installed but before any handle exists;
        // dragPrepared fires only after the handle is attached.
        fireDragStarted(getMoveState());
        
        if (activeState != null) {
            activeState.initialize(this.context, location);
        }
        
        HandleBinding args = new HandleBinding(this.context, location);
        raiseStarting(args);
        // A flagged binding's label becomes the handle. Otherwise the configured snapHandler is
        // used, or a new GeoPointHandle if that is null.
        if (args.isFlagged()) {
            activeHandler = args.getLabel();
        }
        if (activeHandler == null) {
            activeHandler = snapHandler != null ? snapHandler : new GeoPointHandle();
        }
        activeHandler.attach(this.context);
        fireDragPrepared(getMoveState());
        
        if (activeState != null) {
            activeState.activate();
        }
        
        // An initial move step places the handle at the current pointer location right away,
        // before any drag event arrives.
        onMoveEvent(context);
    }
    
    private ContextHolder getMoveState() {
        // Created with a fresh context for this mode on first use after each drag start, because
        // onBeginDrag resets moveState to null.
        return moveState != null ? moveState : (moveState = new ContextHolder(ToolContext.create(this)));
    }
    
    /**
     * Firing order: dragStarted and dragPrepared at begin; moveUpdated at the start and dragEnded
     * at the end of every move step; dragReleased then dragCancelled in onEndDrag; dragStopping
     * then dragAborted in onCancelDrag.
     */
    private ChangeListener.ListenerChain<ContextHolder> dragReleasedEvent;
    
    public final void addDragReleasedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        dragReleasedEvent = ArrayUtil.add(dragReleasedEvent, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeDragReleasedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        dragReleasedEvent = ArrayUtil.remove(dragReleasedEvent, ChangeListener.ListenerChain.of(listener));
    }

    private ChangeListener.ListenerChain<ContextHolder> dragCancelledEvent;
    
    public final void addDragCancelledListener(@Nonnull ChangeListener<ContextHolder> listener) {
        dragCancelledEvent = ArrayUtil.add(dragCancelledEvent, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeDragCancelledListener(@Nonnull ChangeListener<ContextHolder> listener) {
        dragCancelledEvent = ArrayUtil.remove(dragCancelledEvent, ChangeListener.ListenerChain.of(listener));
    }

    private ChangeListener.ListenerChain<ContextHolder> dragStartedEvent;
    
    public final void addDragStartedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        dragStartedEvent = ArrayUtil.add(dragStartedEvent, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeDragStartedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        dragStartedEvent = ArrayUtil.remove(dragStartedEvent, ChangeListener.ListenerChain.of(listener));
    }

    private ChangeListener.ListenerChain<ContextHolder> dragPreparedEvent;
    
    public final void addDragPreparedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        dragPreparedEvent = ArrayUtil.add(dragPreparedEvent, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeDragPreparedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        dragPreparedEvent = ArrayUtil.remove(dragPreparedEvent, ChangeListener.ListenerChain.of(listener));
    }

    private ChangeListener.ListenerChain<ContextHolder> moveUpdatedEvent;
    
    public final void addMoveUpdatedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        moveUpdatedEvent = ArrayUtil.add(moveUpdatedEvent, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeMoveUpdatedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        moveUpdatedEvent = ArrayUtil.remove(moveUpdatedEvent, ChangeListener.ListenerChain.of(listener));
    }

    private ChangeListener.ListenerChain<ContextHolder> dragEndedEvent;
    
    public final void addDragEndedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        dragEndedEvent = ArrayUtil.add(dragEndedEvent, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeDragEndedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        dragEndedEvent = ArrayUtil.remove(dragEndedEvent, ChangeListener.ListenerChain.of(listener));
    }

    private ChangeListener.ListenerChain<ContextHolder> dragAbortedEvent;
    
    public final void addDragAbortedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        dragAbortedEvent = ArrayUtil.add(dragAbortedEvent, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeDragAbortedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        dragAbortedEvent = ArrayUtil.remove(dragAbortedEvent, ChangeListener.ListenerChain.of(listener));
    }

    private ChangeListener.ListenerChain<ContextHolder> dragStoppingEvent;
    
    public final void addDragStoppingListener(@Nonnull ChangeListener<ContextHolder> listener) {
        dragStoppingEvent = ArrayUtil.add(dragStoppingEvent, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeDragStoppingListener(@Nonnull ChangeListener<ContextHolder> listener) {
        dragStoppingEvent = ArrayUtil.remove(dragStoppingEvent, ChangeListener.ListenerChain.of(listener));
    }

    protected void fireMoveUpdated(@Nonnull ContextHolder event) {
        if (moveUpdatedEvent != null) {
            moveUpdatedEvent.onChanged(this, event);
        }
    }
    
    protected void fireDragPrepared(@Nonnull ContextHolder event) {
        if (dragPreparedEvent != null) {
            dragPreparedEvent.onChanged(this, event);
        }
    }
    
    protected void fireDragStarted(@Nonnull ContextHolder event) {
        if (dragStartedEvent != null) {
            dragStartedEvent.onChanged(this, event);
        }
    }

    protected void fireDragStopping(@Nonnull ContextHolder event) {
        if (dragStoppingEvent != null) {
            dragStoppingEvent.onChanged(this, event);
        }
    }

    protected void fireDragCancelled(@Nonnull ContextHolder event) {
        if (dragCancelledEvent != null) {
            dragCancelledEvent.onChanged(this, event);
        }
    }

    protected void fireDragReleased(@Nonnull ContextHolder event) {
        if (dragReleasedEvent != null) {
            dragReleasedEvent.onChanged(this, event);
        }
    }
    
    protected void fireDragAborted(@Nonnull ContextHolder event) {
        if (dragAbortedEvent != null) {
            dragAbortedEvent.onChanged(this, event);
        }
    }

    protected void fireDragEnded(@Nonnull ContextHolder event) {
        if (dragEndedEvent != null) {
            dragEndedEvent.onChanged(this, event);
        }
    }
    
    private void onMoveEvent(SnapArgs args) {
        // The unsnapped pointer location can be replaced by the state handler's snap result. For
        // example, with a press at (10,10) and the pointer at (25,14) and no handler, the handle
        // moves from (10,10) to (25,14); GeoPointHandle then stores (25,14).
        fireMoveUpdated(getMoveState());
        SnapLocation snap = new SnapLocation(machine.getLocation(), SnapType.NOT_SNAPPED);
        
        if (activeState != null) {
            snap = activeState.getSnapResult(snap.getLocation(), alternateMode);
        }
        if (activeHandler != null) {
            activeHandler.updateBounds(context, location, snap.getLocation());
        }
        if (activeState != null) {
            // The state handler receives both the raw pointer location and the snap result, so it
            // can tell what was snapped.
            activeState.updateItems(machine.getLocation(), snap);
        }
        machine.repaintView();
        fireDragEnded(getMoveState());
    }
    
    private void onEndDrag(SnapArgs args) {
        // The final position is the pointer location, or the state handler's finishing snap result
        // if a handler exists; the handler is cleared right after being asked.
        fireDragReleased(getMoveState());
        Point position = machine.getLocation();
        
        if (activeState != null) {
            SnapLocation result = activeState.finishSnapping(position, alternateMode);
            activeState = null;
            
            position = result.getLocation();
        }
        FigureHandle handler = activeHandler;
        
        if (handler != null) {
            // The handle gets a last update and then the transform with the same press origin and
            // final position, and is then released so isActive turns false.
            handler.updateBounds(context, location, position);
            handler.transformBounds(context, location, position);
            activeHandler = null;
        }
        machine.endInteraction();
        fireDragCancelled(getMoveState());
        if (completion != null)
        {
            // The future, if any, completes with the highlighted items before the highlights are
            // emptied a few steps later.
            completion.complete(getHighlightedItems());
            completion = null;
        }
        
        highlights.getItems().clear();
        restoreInstalledContext();
        machine.repaintView();
    }
    
    @Nonnull
    public final QueryIterable<EditableItem> getHighlightedItems() {
        return QueryIterable.from(highlights.getItems());
    }
    
    // Default handle used when neither a listener nor a snap handler supplies one.
    static private final class GeoPointHandle implements FigureHandle {
        /**
         * The point that getLayout exposes; attach does nothing, so this handle just follows
         * whatever positions it is given.
         */
        private final GeoPoint point = new GeoPoint();

        @Override
        public final AnchorLocation getLayout() { return point; }
        
        @Override
        public final void attach(ToolContext context) { }

        @Override
        public final void updateBounds(ToolContext context, @Nonnull Point location, @Nonnull Point target) {
            PointUtils.setLocation(point, target);
        }

        @Override
        public final void attachBounds(ToolContext context, @Nonnull Point location) {
            PointUtils.setLocation(point, location);
        }

        @Override
        public final void transformBounds(ToolContext context, @Nonnull Point location, @Nonnull Point target) {
            PointUtils.setLocation(point, target);
        }
    }
    
    @Nonnull
    public CompletionStage<Iterable<EditableItem>> startMove(@Nonnull Point location)
    {
        // Needs an attached context and an enabled machine; otherwise IllegalStateException is
        // thrown before any state changes.
        if (context == null || !canStartMove())
        {
            throw new IllegalStateException("Cannot start move in uninstalled or disabled mode!");
        }
        // After the reset, the machine must be waiting for an update, which startMove reads as a
        // granted mutex; otherwise the move is refused.
        restart();
        if (!machine.isWaitingForUpdate())
        {
            throw new IllegalStateException("Cannot request mutex to start move!");
        }
        // A synthetic press with no buttons or keys at the given location, so onPrepare and the
        // move steps read this point as the pointer location.
        machine.setMouseState(new KindHolder(PointerEventType.PRESSED, location, MouseButton.NONE, Key.NONE, MouseButton.NONE, Key.NONE, false));
        machine.setLocation(location);
    
        // Runs the arm and prepare steps directly, then begins the drag without the usual press
        // and drag events.
        onIgnoreShiftKeys(null);
        machine.repaintIfNeeded();
         
        onBeginDrag(null);    
        // Jumping to the dragging state means later drag, release and cancel events follow the
        // normal drag transitions.
        machine.getController().setCurrent(restartNode);
        // The promise is created after onBeginDrag's first move step, so that step cannot complete
        // it.
        completion = new Promise<Iterable<EditableItem>>();
        return completion.getFuture();
    }
}
