/*
 * Drives an input state machine from canvas pointer and key events, queueing each event and
 * feeding it one at a time to a controller (SnapSource2) whose root, cancel and stop states are
 * created lazily. Pointer and key events arrive through listeners put on the view in attach, pass
 * through optional external listener chains, then enter dispatchEvent, which gates them on the
 * ConcurrencyController's activation and drains the queue. Synthetic StateEvent singletons signal
 * cancel, stop, reset, run, mutex and activation changes, and eventCount acts as a generation
 * counter so delayed timer events are dropped once one of those occurs. attach must run before
 * events flow, and detach undoes it in reverse order.
 */
package app.view.input;

import app.geometry.Point;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.Holder;
import app.util.MapUtils;
import app.util.Symbol;
import app.view.Canvas;
import app.view.Key;
import app.view.KeyInput;
import app.view.PointerEventType;
import app.view.MouseButton;
import app.view.KindHolder;
import app.view.Timer;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fields are plain, unsynchronized state changed from listener callbacks and public calls alike.
 */
class StateMachineHelper {
    private final SelectionTracker tracker = new SelectionTracker();
    /**
     * location and lastLocation are both overwritten from each pointer event through
     * setMouseState; setLocation and setLastLocation change them independently only until the next
     * pointer event arrives.
     */
    private Point location = Point.ORIGIN;
    /**
     * Placeholder pointer state with no event type, no buttons or keys and location (-1, -1), so
     * getMouseState returns a usable value before the first pointer event.
     */
    private KindHolder mouseState = new KindHolder(PointerEventType.NONE, new Point(-1.0, -1.0), MouseButton.NONE, Key.NONE, MouseButton.NONE, Key.NONE, false);

    /**
     * Lazily caches the controller's root state; the cancel and stop states are attached under it,
     * and isStopped compares the controller's current state with it to decide whether the machine
     * is back at rest.
     */
    public final InputState getMainGesture() {
        if (mainEvent == null) {
            mainEvent = getController().getRoot();
        }
        return mainEvent;
    }

    public final KindHolder getMouseState() {
        return mouseState;
    }

    /**
     * Both location fields are set to the event's location, so right after each pointer event they
     * are equal; code that wants a movement delta has to read lastLocation before this runs.
     */
    public final void setMouseState(KindHolder mouseState) {
        this.mouseState = mouseState;
        this.location = this.lastLocation = mouseState.getLocation();
    }

    /**
     * Created on the first getController call and not reassigned afterwards.
     */
    private SnapSource2 controller;
    /**
     * Built once in the constructor and registered for all eight pointer event types in
     * registerViewListeners.
     */
    private final ChangeListener<KindHolder> mouseListener;
    private final KeyListener keyListener;
    /**
     * mainEvent caches the controller root; cancelEvent and stopEvent are separate states created
     * on demand and attached under that root.
     */
    private InputState mainEvent;
    private InputState cancelEvent;
    private InputState stopEvent;
    /**
     * Set before the cancel and stop listeners are wired so the nested getController calls made by
     * getCancelEvent, getStopEvent and getMainGesture skip the wiring block instead of running it
     * again.
     */
    private boolean initialized;
    /**
     * Concurrency controller whose activation state gates dispatch and whose lock marks a running
     * interaction; while it is null, dispatchEvent drops every event.
     */
    private ConcurrencyController canvas;
    /**
     * First-in first-out buffer of events waiting while another event is being handled; a cancel
     * event empties it before being appended.
     */
    private final ArrayList<EventEntry> queue = new ArrayList<>();

    private Point lastLocation = new Point();

    /**
     * Predicate tested against each pointer event in dispatchMouseEvent; a match copies the
     * event's active flag into autoRepaint.
     */
    private InputState2 currentState;

    /**
     * Interned keys passed to the wrapper factories; each wrapper compares its key by identity to
     * pick which helper method it forwards to, and a key it does not handle makes the wrapper
     * throw IllegalArgumentException.
     */
    static final Symbol handleMouseEventKey = Symbol.intern("com.yworks.yfiles.view.input.StateMachineInputModeHelper#HandleMouseEvent(java.lang.Object,com.yworks.yfiles.view.Mouse2DEventArgs)yWorks.Controls.Mouse2DEventArgs");
    static final Symbol isCancelEventKey = Symbol.intern("com.yworks.yfiles.view.input.StateMachineInputModeHelper#IsCancelEvent(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol isActivatedEventKey = Symbol.intern("com.yworks.yfiles.view.input.StateMachineInputModeHelper#IsActivatedEvent(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol isDeactivatedEventKey = Symbol.intern("com.yworks.yfiles.view.input.StateMachineInputModeHelper#IsDeactivatedEvent(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol isStopEventKey = Symbol.intern("com.yworks.yfiles.view.input.StateMachineInputModeHelper#IsStopEvent(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    /**
     * Running timers keyed by the int key given to startTimer; an entry is removed when its timer
     * fires or when stopTimer runs for that key.
     */
    private final HashMap<Integer, Timer> pendingTimers = new HashMap<>();

    /**
     * External listener chains, null until the first add; when present they receive each pointer
     * or key event first, and unless the strict path flag is on, the event goes no further.
     */
    private ChangeListener.ListenerChain<KindHolder> mouseHandler;
    private ChangeListener.ListenerChain<KeyInput> keyHandler;
    /**
     * Last forwarded modifier key press, used to drop auto-repeated presses of the same modifier;
     * set back to null by any other key event.
     */
    private KeyInput lastKeyEvent;
    /**
     * Re-entrancy guard: true while dispatchEvent drains the queue, so nested dispatchEvent calls
     * made by handlers only enqueue.
     */
    private boolean dispatching;
    /**
     * Set after each handled event when the canvas is gone or no longer activated; while set, new
     * events are rejected at the gate and queued non-state events are skipped.
     */
    private boolean flushing;

    /**
     * Both start true; a change is pushed to the canvas as shared mode (enabled) or mutex
     * enablement (autoRepaint).
     */
    private boolean enabled = true;
    private boolean autoRepaint = true;

    static final Symbol onCancelStateEnteredKey = Symbol.intern("com.yworks.yfiles.view.input.StateMachineInputModeHelper#OnCancelStateEntered(com.yworks.yfiles.view.input.State,com.yworks.yfiles.view.input.State)");
    static final Symbol onStopStateEnteredKey = Symbol.intern("com.yworks.yfiles.view.input.StateMachineInputModeHelper#OnStopStateEntered(com.yworks.yfiles.view.input.State,com.yworks.yfiles.view.input.State)");
    /**
     * Generation counter raised by reset, cancel, successful stop, mutex loss, cancel or stop
     * state listeners and detach; a timer dispatches its event only if the count is unchanged
     * since the timer was started.
     */
    private int eventCount;
    /**
     * Tool context set by attach and cleared by detach; the view is reached through it, and shared
     * mode is enabled only while it is non-null.
     */
    private ToolContext mode;

    static final Symbol onConcurrencyActiveKey = Symbol.intern("com.yworks.yfiles.view.input.StateMachineInputModeHelper#OnConcurrencyControllerActiveChanged(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");
    static final Symbol onMutexObtainedKey = Symbol.intern("com.yworks.yfiles.view.input.StateMachineInputModeHelper#OnConcurrencyControllerMutexObtained(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");
    static final Symbol onMutexReleasedKey = Symbol.intern("com.yworks.yfiles.view.input.StateMachineInputModeHelper#OnConcurrencyControllerMutexReleased(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");
    /**
     * True only inside onDeactivated, letting its cancel, reset and deactivation events through
     * the dispatchEvent gate even though the canvas reports itself as not activated.
     */
    private boolean resetPending;

                                        /**
                                         * Creates a new controller state on the first call and
                                         * attaches it under the main gesture; later calls return
                                         * that same instance.
                                         */
                                        public final InputState getCancelEvent() {
                                            if (this.cancelEvent == null) {
                                                InputState state = this.getController().createState();
                                                this.getController().attachState(state, this.getMainGesture());
                                                this.cancelEvent = state;
                                            }

                                            return this.cancelEvent;
                                        }

                                        /**
                                         * Same lazy pattern as getCancelEvent but with its own
                                         * state instance, so cancel and stop can carry different
                                         * listeners.
                                         */
                                        public final InputState getStopEvent() {
                                            if (this.stopEvent == null) {
                                                InputState state = this.getController().createState();
                                                this.getController().attachState(state, this.getMainGesture());
                                                this.stopEvent = state;
                                            }

                                            return this.stopEvent;
                                        }

                                        /**
                                         * Returns a chain entry built from this helper and key;
                                         * only handleMouseEventKey is routed (to
                                         * dispatchMouseEvent), and any other key makes onChanged
                                         * throw IllegalArgumentException.
                                         */
                                        static ChangeListener.ListenerChain<KindHolder> wrapMouseListener(final StateMachineHelper helper, final Symbol key) {
                                            return new ChangeListener.ListenerChain<>(helper, key, new ChangeListener<KindHolder>() {
                                                @Override
                                                public void onChanged(Object source, KindHolder event) {
                                                    try {
                                                        if(key == handleMouseEventKey) {
                                                            helper.dispatchMouseEvent(source, event);
                                                            return;
                                                        }
                                                    } catch (IllegalArgumentException e) {
                                                        // unwrap returns its argument, so the caught
                                                        // exception is rethrown unchanged.
                                                        throw unwrap(e);
                                                    }

                                                    throw new IllegalArgumentException();
                                                }

                                                private static IllegalArgumentException unwrap(IllegalArgumentException e) {
                                                    return e;
                                                }
                                            });
                                        }

                                        /**
                                         * Listeners are created here but put on a view only in
                                         * attach. The default current-state matcher accepts events
                                         * that match either InputState2.matchesAll or
                                         * InputState2.confirmKey.
                                         */
                                        public StateMachineHelper() {
                                            this.mouseListener = wrapMouseListener(this, handleMouseEventKey);
                                            this.keyListener = this.createKeyListener();
                                            this.setCurrentState(InputState2.anyOf(new InputState2[]{InputState2.matchesAll, InputState2.confirmKey}));
                                        }

                                        /**
                                         * Exposes the latest pointer state as a plain EventArgs
                                         * for callers in this package.
                                         */
                                        final EventArgs getMouseEvent() {
                                            return this.mouseState;
                                        }

                                        @Nonnull
                                        public final Point getLocation() {
                                            return this.location;
                                        }

                                        public final void setLocation(@Nonnull Point location) {
                                            this.location = location;
                                        }

                                        @Nonnull
                                        public final Point getLastLocation() {
                                            return this.lastLocation;
                                        }

                                        public final void setLastLocation(@Nonnull Point lastLocation) {
                                            this.lastLocation = lastLocation;
                                        }

                                        @Nonnull
                                        public final InputState2 getCurrentState() {
                                            return this.currentState;
                                        }

                                        /**
                                         * Replaces the predicate used by dispatchMouseEvent; it is
                                         * dereferenced on every pointer event, so it has to stay
                                         * non-null.
                                         */
                                        public final void setCurrentState(@Nonnull InputState2 currentState) {
                                            this.currentState = currentState;
                                        }

                                        /**
                                         * Builds a predicate that forwards to isStopEvent,
                                         * isDeactivatedEvent, isActivatedEvent or isCancelEvent,
                                         * chosen by key identity; any other key still builds a
                                         * matcher, but its first matches call throws
                                         * IllegalArgumentException.
                                         */
                                        static InputState2 createEventMatcher(final StateMachineHelper helper, final Symbol key) {
                                            return new InputState2() {
                                                @Override
                                                public boolean matches(Object source, EventArgs event) {
                                                    try {
                                                        if(key == StateMachineHelper.isStopEventKey) {
                                                            return helper.isStopEvent(source, event);
                                                        }
                                                    } catch (IllegalArgumentException e) {
                                                        throw unwrap(e);
                                                    }

                                                    try {
                                                        if(key == StateMachineHelper.isDeactivatedEventKey) {
                                                            return helper.isDeactivatedEvent(source, event);
                                                        }
                                                    } catch (IllegalArgumentException e) {
                                                        throw unwrap(e);
                                                    }

                                                    try {
                                                        if(key == StateMachineHelper.isActivatedEventKey) {
                                                            return helper.isActivatedEvent(source, event);
                                                        }
                                                    } catch (IllegalArgumentException e) {
                                                        throw unwrap(e);
                                                    }

                                                    try {
                                                        if(key == StateMachineHelper.isCancelEventKey) {
                                                            return helper.isCancelEvent(source, event);
                                                        }
                                                    } catch (IllegalArgumentException e) {
                                                        throw unwrap(e);
                                                    }

                                                    throw new IllegalArgumentException();
                                                }

                                                private static IllegalArgumentException unwrap(IllegalArgumentException e) {
                                                    return e;
                                                }
                                            };
                                        }

                                        /**
                                         * Each of these getters builds a fresh matcher, so two
                                         * calls return distinct objects that behave the same.
                                         */
                                        @Nonnull
                                        public final InputState2 getCancelMatcher() {
                                            return createEventMatcher(this, isCancelEventKey);
                                        }

                                        @Nonnull
                                        public final InputState2 getActivatedMatcher() {
                                            return createEventMatcher(this, isActivatedEventKey);
                                        }

                                        @Nonnull
                                        public final InputState2 getDeactivatedMatcher() {
                                            return createEventMatcher(this, isDeactivatedEventKey);
                                        }

                                        @Nonnull
                                        public final InputState2 getStopMatcher() {
                                            return createEventMatcher(this, isStopEventKey);
                                        }

                                        @Nonnull
                                        public final SequenceListener startTimer(@Nonnull final Duration delay, final int key) {
                                            return new SequenceListener() {
                                                @Override
                                                public void onEvent(SnapArgs args) {
                                                    boolean legacyPath = FeatureFlags.useLegacyPath();
                                                    Holder timerHolder = new Holder();
                                                    // If a timer already exists for key it gets the new
                                                    // delay and is reset; on the legacy path that timer
                                                    // is reused, otherwise a new timer replaces it in
                                                    // the map.
                                                    created: {
                                                        if(StateMachineHelper.this.pendingTimers.containsKey(key)) {
                                                            timerHolder.value = StateMachineHelper.this.pendingTimers.get(key);
                                                            ((Timer)timerHolder.value).setDelay(delay);
                                                            ((Timer)timerHolder.value).reset();
                                                            if(legacyPath) {
                                                                break created;
                                                            }
                                                        }

                                                        Timer timer = new Timer();
                                                        timer.setDelay(delay);
                                                        timerHolder.value = timer;
                                                        StateMachineHelper.this.pendingTimers.put(key, (Timer)timerHolder.value);
                                                    }

                                                    // Snapshot of the generation counter. Example:
                                                    // started with eventCount 7, if cancelAndReset
                                                    // raises it to 8 before the delay elapses, the map
                                                    // entry is removed but no TimerEvent is dispatched.
                                                    final int startCount = StateMachineHelper.this.eventCount;
                                                    ((Timer)timerHolder.value).addListener(new ChangeListener<EventArgs>() {
                                                        @Override
                                                        public void onChanged(Object source, EventArgs event) {
                                                            ((Timer)timerHolder.value).reset();
                                                            // The entry is removed whether or not the event is
                                                            // dispatched, leaving the key free for a later
                                                            // startTimer.
                                                            StateMachineHelper.this.pendingTimers.remove(Integer.valueOf(key));
                                                            // only fire if no other event was handled since the timer started
                                                            if(startCount == StateMachineHelper.this.eventCount) {
                                                                TimerEvent timerEvent = new TimerEvent();
                                                                timerEvent.setKey(key);
                                                                StateMachineHelper.this.dispatchEvent(StateMachineHelper.this, timerEvent);
                                                            }

                                                        }
                                                    });
                                                    ((Timer)timerHolder.value).start();
                                                }
                                            };
                                        }

                                        @Nonnull
                                        public final SequenceListener stopTimer(final int key) {
                                            return new SequenceListener() {
                                                @Override
                                                public void onEvent(SnapArgs args) {
                                                    Holder timerHolder = new Holder();
                                                    if(MapUtils.lookup(StateMachineHelper.this.pendingTimers, Integer.valueOf(key), timerHolder)) {
                                                        ((Timer)timerHolder.value).reset();
                                                        StateMachineHelper.this.pendingTimers.remove(Integer.valueOf(key));
                                                    }

                                                }
                                            };
                                        }

                                        @Nonnull
                                        public final InputState2 matchesTimer(final int key) {
                                            return new InputState2() {
                                                @Override
                                                public boolean matches(Object source, EventArgs event) {
                                                    return source == StateMachineHelper.this && event instanceof TimerEvent?((TimerEvent)event).getKey() == key:false;
                                                }
                                            };
                                        }

                                        /**
                                         * Each of these tests is true only for a StateEvent of the
                                         * named type; a null event or any other EventArgs yields
                                         * false because the instanceof check fails.
                                         */
                                        public final boolean isCancelEvent(Object source, EventArgs event) {
                                            return event instanceof StateMachineHelper.StateEvent?(event instanceof StateMachineHelper.StateEvent?(StateMachineHelper.StateEvent)event:null).getType() == StateMachineHelper.StateEventType.CANCEL:false;
                                        }

                                        public final boolean isStopEvent(Object source, EventArgs event) {
                                            return event instanceof StateMachineHelper.StateEvent?((StateMachineHelper.StateEvent)event).getType() == StateMachineHelper.StateEventType.STOP:false;
                                        }

                                        public final boolean isActivatedEvent(Object source, EventArgs event) {
                                            return event instanceof StateMachineHelper.StateEvent?((StateMachineHelper.StateEvent)event).getType() == StateMachineHelper.StateEventType.ACTIVATED:false;
                                        }

                                        public final boolean isDeactivatedEvent(Object source, EventArgs event) {
                                            return event instanceof StateMachineHelper.StateEvent?((StateMachineHelper.StateEvent)event).getType() == StateMachineHelper.StateEventType.DEACTIVATED:false;
                                        }

                                        public final boolean isMutexLostEvent(Object source, EventArgs event) {
                                            return event instanceof StateMachineHelper.StateEvent?((StateMachineHelper.StateEvent)event).getType() == StateMachineHelper.StateEventType.MUTEX_LOST:false;
                                        }

                                        public final boolean isMutexObtainedEvent(Object source, EventArgs event) {
                                            return event instanceof StateMachineHelper.StateEvent?((StateMachineHelper.StateEvent)event).getType() == StateMachineHelper.StateEventType.MUTEX_OBTAINED:false;
                                        }

                                        /**
                                         * ArrayUtil.add combines the existing chain, which is null
                                         * at first, with a new entry, and the result replaces the
                                         * field.
                                         */
                                        public final void addMouseListener(@Nonnull ChangeListener<KindHolder> mouseListener) {
                                            this.mouseHandler = ArrayUtil.add(this.mouseHandler, ChangeListener.ListenerChain.of(mouseListener));
                                        }

                                        public final void removeMouseListener(@Nonnull ChangeListener<KindHolder> mouseListener) {
                                            this.mouseHandler = ArrayUtil.remove(this.mouseHandler, ChangeListener.ListenerChain.of(mouseListener));
                                        }

                                        /**
                                         * The current-state matcher is applied first, so
                                         * autoRepaint follows the event's active flag even when an
                                         * external listener then consumes the event.
                                         */
                                        private void dispatchMouseEvent(Object source, KindHolder event) {
                                            boolean strictPath = FeatureFlags.useStrictPath();
                                            if(this.getCurrentState().matches(source, event)) {
                                                this.setAutoRepaint(event.isActive());
                                            }

                                            // With external listeners present and the strict path
                                            // off, the event stops here and reaches neither the
                                            // state machine nor mouseState.
                                            if(this.mouseHandler != null) {
                                                this.mouseHandler.onChanged(source, event);
                                                if(!strictPath) {
                                                    return;
                                                }
                                            }

                                            this.dispatchEvent(source, (EventArgs)event);
                                        }

                                        public final void addKeyListener(@Nonnull ChangeListener<KeyInput> keyListener) {
                                            this.keyHandler = ArrayUtil.add(this.keyHandler, ChangeListener.ListenerChain.of(keyListener));
                                        }

                                        public final void removeKeyListener(@Nonnull ChangeListener<KeyInput> keyListener) {
                                            this.keyHandler = ArrayUtil.remove(this.keyHandler, ChangeListener.ListenerChain.of(keyListener));
                                        }

                                        /**
                                         * Wraps the raw AWT event in KeyInput and keeps the AWT
                                         * event's own source.
                                         */
                                        private void onKeyEvent(KeyEvent keyEvent) {
                                            this.dispatchKeyEvent(keyEvent.getSource(), new KeyInput(keyEvent));
                                        }

                                        private void dispatchKeyEvent(Object source, KeyInput keyInput) {
                                            boolean strictPath = FeatureFlags.useStrictPath();
                                            if(this.keyHandler != null) {
                                                this.keyHandler.onChanged(source, keyInput);
                                                if(!strictPath) {
                                                    return;
                                                }
                                            }

                                            KeyEvent keyEvent = keyInput.getEvent();
                                            // a held modifier key (shift, alt, ctrl, alt graph, meta) is forwarded only once while it repeats
                                            boolean modifierPressed = keyEvent.getID() == 401 && (keyEvent.getKeyCode() == 16 || keyEvent.getKeyCode() == 18 || keyEvent.getKeyCode() == 17 || keyEvent.getKeyCode() == 65406 || keyEvent.getKeyCode() == 157) && this.getView().isKeyTrackingEnabled();
                                            // Example: holding Shift produces repeated presses
                                            // with code 16; the first is forwarded and remembered,
                                            // later ones with the same code and equal key data are
                                            // dropped, and any other key event clears lastKeyEvent
                                            // so the next Shift press is forwarded again.
                                            boolean forward = !modifierPressed || this.lastKeyEvent == null || keyEvent.getKeyCode() != this.lastKeyEvent.getEvent().getKeyCode() || !this.lastKeyEvent.getKeyData().equals(keyInput.getKeyData());
                                            if(forward) {
                                                this.dispatchEvent(source, (EventArgs)keyInput);
                                            }

                                            // Only modifier presses are remembered; storing null
                                            // for everything else ends a suppression run.
                                            this.lastKeyEvent = modifierPressed?keyInput:null;
                                        }

                                        /**
                                         * Central entry for real and synthetic events. With no
                                         * canvas every event is dropped; otherwise an event passes
                                         * a gate and goes onto the queue, and the outermost call
                                         * drains the queue so events raised by handlers are
                                         * handled after the current one, in arrival order.
                                         */
                                        public void dispatchEvent(Object source, EventArgs event) {
                                            boolean legacyPath = FeatureFlags.useLegacyPath();
                                            if(this.canvas != null) {
                                                // Gate: when the canvas is not activated and no
                                                // deactivation sequence is running, or the queue is
                                                // flushing, pointer events still refresh mouseState
                                                // and enabled so the position stays current, and all
                                                // other events are dropped.
                                                if(!this.canvas.isActivated() && !this.resetPending || this.flushing) {
                                                    if(event instanceof KindHolder) {
                                                        this.setMouseState((KindHolder)event);
                                                        this.setEnabled(this.getMouseState().isActive());
                                                        return;
                                                    }

                                                    return;
                                                }

                                                // A cancel discards events still waiting, so nothing
                                                // queued before it is handled after it.
                                                if(this.isCancelEvent(source, event)) {
                                                    this.queue.clear();
                                                }

                                                // events raised while dispatching are queued and handled in order
                                                this.queue.add(new StateMachineHelper.EventEntry(source, event));
                                                // Only the outermost call drains; a nested call
                                                // returns right after enqueueing.
                                                if(!this.dispatching) {
                                                    drain: {
                                                        try {
                                                            this.dispatching = true;

                                                            do {
                                                                if(this.queue.size() <= 0) {
                                                                    break drain;
                                                                }

                                                                // Entries are taken from the front, which keeps
                                                                // first-in first-out order.
                                                                StateMachineHelper.EventEntry entry = this.queue.get(0);
                                                                this.queue.remove(0);
                                                                EventArgs queuedEvent = entry.event;
                                                                Object queuedSource = entry.source;
                                                                if(!legacyPath) {
                                                                    return;
                                                                }

                                                                // Pointer state is updated before the controller
                                                                // sees the event, so predicates and handlers read
                                                                // the new location and active flag.
                                                                if(queuedEvent instanceof KindHolder) {
                                                                    this.setMouseState((KindHolder)queuedEvent);
                                                                    this.setEnabled(this.getMouseState().isActive());
                                                                }

                                                                if(queuedEvent instanceof KeyInput) {
                                                                }

                                                                handled: {
                                                                    // A reset is skipped when the controller is already
                                                                    // at its root; otherwise the controller is reset,
                                                                    // and on the legacy path the reset event itself is
                                                                    // not passed on to it.
                                                                    if(queuedEvent instanceof StateMachineHelper.StateEvent && ((StateMachineHelper.StateEvent)queuedEvent).getType() == StateMachineHelper.StateEventType.RESET) {
                                                                        if(this.getController().getCurrent() == this.getController().getRoot()) {
                                                                            break handled;
                                                                        }

                                                                        this.getController().reset();
                                                                        if(legacyPath) {
                                                                            break handled;
                                                                        }
                                                                    }

                                                                    // While flushing, only StateEvents reach the
                                                                    // controller; leftover pointer and key events are
                                                                    // discarded.
                                                                    if(!this.flushing || queuedEvent instanceof StateMachineHelper.StateEvent) {
                                                                        this.getController().dispatch(queuedSource, queuedEvent);
                                                                    }
                                                                }

                                                                // Recomputed after each event because a handler can
                                                                // detach or deactivate the canvas while the event is
                                                                // being handled.
                                                                this.flushing = this.canvas == null || !this.canvas.isActivated();
                                                            } while(legacyPath);
                                                        } catch (Throwable e) {
                                                            // Flags are cleared before rethrowing so that a
                                                            // failing handler does not leave every later
                                                            // dispatchEvent call merely enqueueing.
                                                            this.dispatching = false;
                                                            this.flushing = false;
                                                            throw e;
                                                        }
                                                    }

                                                    this.dispatching = false;
                                                    this.flushing = false;
                                                }
                                            }
                                        }

                                        public final boolean isEnabled() {
                                            return this.enabled;
                                        }

                                        /**
                                         * Pushes a change to the canvas only when the value
                                         * actually changes; shared mode requires both an attached
                                         * tool context and enabled. dispatchEvent calls this with
                                         * each pointer event's active flag.
                                         */
                                        public final void setEnabled(boolean enabled) {
                                            if(this.enabled != enabled) {
                                                this.enabled = enabled;
                                                if(this.canvas != null) {
                                                    this.canvas.setSharedMode(this.mode != null && enabled);
                                                }
                                            }

                                        }

                                        public final boolean isAutoRepaint() {
                                            return this.autoRepaint;
                                        }

                                        /**
                                         * Mirrors autoRepaint into the canvas's mutex enablement
                                         * on change; setCanvas applies the current value when a
                                         * canvas is attached.
                                         */
                                        public final void setAutoRepaint(boolean autoRepaint) {
                                            if(this.autoRepaint != autoRepaint) {
                                                this.autoRepaint = autoRepaint;
                                                if(this.getCanvas() != null) {
                                                    this.getCanvas().setMutexEnabled(this.autoRepaint);
                                                }
                                            }

                                        }

                                        /**
                                         * Builds a state-pair listener routed by key:
                                         * onStopStateEnteredKey calls onExit and
                                         * onCancelStateEnteredKey calls onEntry; any other key
                                         * throws IllegalArgumentException.
                                         */
                                        static PairListener.Multicast wrapStateListener(final StateMachineHelper helper, final Symbol key) {
                                            return new PairListener.Multicast(helper, key, new PairListener() {
                                                @Override
                                                public void accept(InputState from, InputState to) {
                                                    try {
                                                        if(key == StateMachineHelper.onStopStateEnteredKey) {
                                                            helper.onExit(from, to);
                                                            return;
                                                        }
                                                    } catch (IllegalArgumentException e) {
                                                        throw unwrap(e);
                                                    }

                                                    try {
                                                        if(key == StateMachineHelper.onCancelStateEnteredKey) {
                                                            helper.onEntry(from, to);
                                                            return;
                                                        }
                                                    } catch (IllegalArgumentException e) {
                                                        throw unwrap(e);
                                                    }

                                                    throw new IllegalArgumentException();
                                                }

                                                private static IllegalArgumentException unwrap(IllegalArgumentException e) {
                                                    return e;
                                                }
                                            });
                                        }

                                        /**
                                         * Lazily creates the controller; the first call also
                                         * registers onEntry on the cancel state and onExit on the
                                         * stop state, and initialized is set beforehand so the
                                         * nested getController calls skip this block.
                                         */
                                        public final SnapSource2 getController() {
                                            if(this.controller == null) {
                                                this.controller = new SnapSource2(null, null);
                                            }

                                            if(!this.initialized) {
                                                this.initialized = true;
                                                this.getCancelEvent().addTouchListener(wrapStateListener(this, onCancelStateEnteredKey));
                                                this.getStopEvent().addTouchListener(wrapStateListener(this, onStopStateEnteredKey));
                                            }

                                            return this.controller;
                                        }

                                        /**
                                         * Order matters: mode must be set before
                                         * registerViewListeners, which finds the view through it,
                                         * and before setCanvas, which enables shared mode only
                                         * when mode is non-null.
                                         */
                                        public final void attach(ToolContext context, ConcurrencyController border) {
                                            this.mode = context;
                                            ToolContext.setCurrent(context);
                                            this.registerViewListeners();
                                            this.setCanvas(border);
                                        }

                                        /**
                                         * Raises the generation so pending timers are dropped,
                                         * then queues a reset; nothing happens unless an activated
                                         * canvas is attached.
                                         */
                                        public void resetIfRunning() {
                                            if(this.hasCanvas()) {
                                                ++this.eventCount;
                                                this.dispatchEvent(this, StateMachineHelper.StateEvent.RESET_EVENT);
                                            }

                                        }

                                        /**
                                         * Listener on the cancel state: queues a run event,
                                         * invalidates pending timers, and unlocks the canvas if it
                                         * is locked.
                                         */
                                        private void onEntry(InputState from, InputState to) {
                                            this.dispatchEvent(this, StateMachineHelper.StateEvent.RUN_EVENT);
                                            ++this.eventCount;
                                            this.endInteraction();
                                        }

                                        /**
                                         * Listener on the stop state: invalidates timers before
                                         * queueing the run event and leaves the canvas lock as it
                                         * is.
                                         */
                                        private void onExit(InputState from, InputState to) {
                                            ++this.eventCount;
                                            this.dispatchEvent(this, StateMachineHelper.StateEvent.RUN_EVENT);
                                        }

                                        /**
                                         * Not a pure query: it dispatches a stop event first and
                                         * then reports whether the controller sits on its root
                                         * state; only in that case are timers invalidated and the
                                         * canvas unlocked.
                                         */
                                        public final boolean isStopped() {
                                            this.dispatchEvent(this, StateMachineHelper.StateEvent.STOP_EVENT);
                                            boolean stopped = this.getController().getCurrent() == this.getMainGesture();
                                            if(stopped) {
                                                ++this.eventCount;
                                                this.endInteraction();
                                            }

                                            return stopped;
                                        }

                                        /**
                                         * The cancel event empties the queue, the reset then
                                         * returns the controller to its root unless it is already
                                         * there, and finally the lock is released.
                                         */
                                        public final void cancelAndReset() {
                                            ++this.eventCount;
                                            this.dispatchEvent(this, StateMachineHelper.StateEvent.CANCEL_EVENT);
                                            this.dispatchEvent(this, StateMachineHelper.StateEvent.RESET_EVENT);
                                            this.endInteraction();
                                        }

                                        /**
                                         * Active means a canvas is attached and currently locked;
                                         * endInteraction and repaintIfNeeded release and take that
                                         * lock.
                                         */
                                        public final boolean isStateMachineActive() {
                                            return this.canvas != null && this.canvas.isLocked();
                                        }

                                        /**
                                         * Releases the lock only when it is held, so calling this
                                         * with no lock held does nothing.
                                         */
                                        public final void endInteraction() {
                                            if(this.isStateMachineActive()) {
                                                this.canvas.unlock();
                                            }

                                        }

                                        /**
                                         * Reached through the canvas unlock listener; invalidates
                                         * timers before telling the state machine the mutex is
                                         * gone.
                                         */
                                        private void onMutexLost(Object source, EventArgs event) {
                                            ++this.eventCount;
                                            this.dispatchEvent(this, StateMachineHelper.StateEvent.MUTEX_LOST_EVENT);
                                        }

                                        /**
                                         * True when a canvas is attached and reports that it can
                                         * be locked.
                                         */
                                        public final boolean isWaitingForUpdate() {
                                            return this.canvas != null && this.canvas.isLockable();
                                        }

                                        /**
                                         * Takes the canvas lock when a canvas is attached and not
                                         * already locked; a second call while locked does nothing.
                                         */
                                        public final void repaintIfNeeded() {
                                            if(this.canvas != null && !this.canvas.isLocked()) {
                                                this.canvas.lock();
                                            }

                                        }

                                        /**
                                         * Reached through the canvas lock listener; unlike
                                         * onMutexLost it leaves eventCount unchanged, so pending
                                         * timers survive.
                                         */
                                        private void onMutexObtained(Object source, EventArgs event) {
                                            this.dispatchEvent(this, StateMachineHelper.StateEvent.MUTEX_OBTAINED_EVENT);
                                        }

                                        /**
                                         * Reverse of attach: invalidates timers, clears the
                                         * current context, detaches the canvas, then removes view
                                         * listeners while mode still leads to the view, and only
                                         * then clears mode.
                                         */
                                        public final void detach(ToolContext context) {
                                            ++this.eventCount;
                                            ToolContext.setCurrent(null);
                                            this.setCanvas((ConcurrencyController)null);
                                            this.unregisterViewListeners();
                                            this.mode = null;
                                        }

                                        /**
                                         * Builds a canvas listener routed by key: the released key
                                         * calls onMutexLost, the obtained key calls
                                         * onMutexObtained and the activation key calls
                                         * onDeactivated; any other key throws
                                         * IllegalArgumentException.
                                         */
                                        static ChangeListener.ListenerChain<EventArgs> wrapMutexListener(final StateMachineHelper helper, final Symbol key) {
                                            return new ChangeListener.ListenerChain<>(helper, key, new ChangeListener<EventArgs>() {
                                                @Override
                                                public void onChanged(Object source, EventArgs event) {
                                                    try {
                                                        if(key == StateMachineHelper.onMutexReleasedKey) {
                                                            helper.onMutexLost(source, event);
                                                            return;
                                                        }
                                                    } catch (IllegalArgumentException e) {
                                                        throw unwrap(e);
                                                    }

                                                    try {
                                                        if(key == StateMachineHelper.onMutexObtainedKey) {
                                                            helper.onMutexObtained(source, event);
                                                            return;
                                                        }
                                                    } catch (IllegalArgumentException e) {
                                                        throw unwrap(e);
                                                    }

                                                    try {
                                                        if(key == StateMachineHelper.onConcurrencyActiveKey) {
                                                            helper.onDeactivated(source, event);
                                                            return;
                                                        }
                                                    } catch (IllegalArgumentException e) {
                                                        throw unwrap(e);
                                                    }

                                                    throw new IllegalArgumentException();
                                                }

                                                private static IllegalArgumentException unwrap(IllegalArgumentException e) {
                                                    return e;
                                                }
                                            });
                                        }

                                        @Nullable
                                        public final ConcurrencyController getCanvas() {
                                            return this.canvas;
                                        }

                                        /**
                                         * Does nothing when the same controller is passed. The old
                                         * controller has shared mode turned off and its three
                                         * listeners removed using freshly built wrappers with the
                                         * same helper and key; the new one gets the three
                                         * listeners plus the current autoRepaint and shared-mode
                                         * values.
                                         */
                                        private final void setCanvas(@Nullable ConcurrencyController border) {
                                            if(this.canvas != border) {
                                                if(this.canvas != null) {
                                                    this.canvas.setSharedMode(false);
                                                    this.canvas.removeActivationListener(wrapMutexListener(this, onConcurrencyActiveKey));
                                                    this.canvas.removeLockListener(wrapMutexListener(this, onMutexObtainedKey));
                                                    this.canvas.removeUnlockListener(wrapMutexListener(this, onMutexReleasedKey));
                                                }

                                                this.canvas = border;
                                                if(this.canvas != null) {
                                                    this.canvas.addActivationListener(wrapMutexListener(this, onConcurrencyActiveKey));
                                                    this.canvas.addLockListener(wrapMutexListener(this, onMutexObtainedKey));
                                                    this.canvas.addUnlockListener(wrapMutexListener(this, onMutexReleasedKey));
                                                    this.canvas.setMutexEnabled(this.isAutoRepaint());
                                                    this.canvas.setSharedMode(this.mode != null && this.isEnabled());
                                                }
                                            }

                                        }

                                        /**
                                         * Runs on each activation change. On activation the
                                         * machine is reset and told it was activated; on
                                         * deactivation, and also after an activation when the
                                         * strict path is on, resetPending opens the dispatch gate
                                         * so cancel, reset and deactivation events reach the
                                         * controller although the canvas is inactive.
                                         */
                                        private void onDeactivated(Object source, EventArgs event) {
                                            boolean strictPath = FeatureFlags.useStrictPath();
                                            if(this.canvas.isActivated()) {
                                                this.resetIfRunning();
                                                this.dispatchEvent(this, StateMachineHelper.StateEvent.ACTIVATED_EVENT);
                                                if(!strictPath) {
                                                    return;
                                                }
                                            }

                                            this.resetPending = true;
                                            this.cancelAndReset();
                                            this.dispatchEvent(this, StateMachineHelper.StateEvent.DEACTIVATED_EVENT);
                                            this.resetPending = false;
                                        }

                                        /**
                                         * True only when a canvas is attached and activated.
                                         */
                                        final boolean hasCanvas() {
                                            return this.getCanvas() != null && this.getCanvas().isActivated();
                                        }

                                        @Nullable
                                        final Canvas getView() {
                                            // Null while detached, since the view is reached
                                            // through the tool context.
                                            return this.mode != null?this.mode.getCanvas():null;
                                        }

                                        /**
                                         * Repaints only when a view is reachable; does nothing
                                         * while detached.
                                         */
                                        public final void repaintView() {
                                            if(this.getView() != null) {
                                                this.getView().repaint();
                                            }

                                        }

                                        /**
                                         * Registers the one pointer listener for each of eight
                                         * pointer event types plus the key listener; does nothing
                                         * when there is no view.
                                         */
                                        private void registerViewListeners() {
                                            Canvas view = this.getView();
                                            if(view != null) {
                                                if(this.mouseListener != null) {
                                                    view.addPointerListener(PointerEventType.PRESSED, this.mouseListener);
                                                    view.addPointerListener(PointerEventType.DRAGGED, this.mouseListener);
                                                    view.addPointerListener(PointerEventType.RELEASED, this.mouseListener);
                                                    view.addPointerListener(PointerEventType.MOVED, this.mouseListener);
                                                    view.addPointerListener(PointerEventType.WHEEL_TURNED, this.mouseListener);
                                                    view.addPointerListener(PointerEventType.ENTERED, this.mouseListener);
                                                    view.addPointerListener(PointerEventType.EXITED, this.mouseListener);
                                                    view.addPointerListener(PointerEventType.CLICKED, this.mouseListener);
                                                }

                                                if(this.keyListener != null) {
                                                    view.addKeyListener(this.keyListener);
                                                }
                                            }

                                        }

                                        /**
                                         * Removes the listeners that registerViewListeners added;
                                         * the view is read through mode, so mode must still be set
                                         * when this runs.
                                         */
                                        private void unregisterViewListeners() {
                                            Canvas view = this.getView();
                                            if(this.mouseListener != null) {
                                                view.removePointerListener(PointerEventType.PRESSED, this.mouseListener);
                                                view.removePointerListener(PointerEventType.DRAGGED, this.mouseListener);
                                                view.removePointerListener(PointerEventType.RELEASED, this.mouseListener);
                                                view.removePointerListener(PointerEventType.MOVED, this.mouseListener);
                                                view.removePointerListener(PointerEventType.WHEEL_TURNED, this.mouseListener);
                                                view.removePointerListener(PointerEventType.ENTERED, this.mouseListener);
                                                view.removePointerListener(PointerEventType.EXITED, this.mouseListener);
                                                view.removePointerListener(PointerEventType.CLICKED, this.mouseListener);
                                            }

                                            if(this.keyListener != null) {
                                                view.removeKeyListener(this.keyListener);
                                            }

                                        }

                                        /**
                                         * All three AWT key callbacks take the same path, so
                                         * typed, pressed and released events are told apart later
                                         * by the event ID.
                                         */
                                        KeyListener createKeyListener() {
                                            return new KeyListener() {
                                                @Override
                                                public void keyTyped(KeyEvent keyEvent) {
                                                    StateMachineHelper.this.onKeyEvent(keyEvent);
                                                }

                                                @Override
                                                public void keyPressed(KeyEvent keyEvent) {
                                                    StateMachineHelper.this.onKeyEvent(keyEvent);
                                                }

                                                @Override
                                                public void keyReleased(KeyEvent keyEvent) {
                                                    StateMachineHelper.this.onKeyEvent(keyEvent);
                                                }
                                            };
                                        }

                                        /**
                                         * Synthetic events the helper sends through its own queue;
                                         * the constructor is private, so each type has one shared
                                         * instance, and tests compare by getType.
                                         */
                                        static final class StateEvent implements EventArgs {
                                            static final StateMachineHelper.StateEvent RUN_EVENT = new StateMachineHelper.StateEvent(StateMachineHelper.StateEventType.RUN);
                                            static final StateMachineHelper.StateEvent STOP_EVENT = new StateMachineHelper.StateEvent(StateMachineHelper.StateEventType.STOP);
                                            static final StateMachineHelper.StateEvent CANCEL_EVENT = new StateMachineHelper.StateEvent(StateMachineHelper.StateEventType.CANCEL);
                                            static final StateMachineHelper.StateEvent RESET_EVENT = new StateMachineHelper.StateEvent(StateMachineHelper.StateEventType.RESET);
                                            static final StateMachineHelper.StateEvent MUTEX_LOST_EVENT = new StateMachineHelper.StateEvent(StateMachineHelper.StateEventType.MUTEX_LOST);
                                            static final StateMachineHelper.StateEvent MUTEX_OBTAINED_EVENT = new StateMachineHelper.StateEvent(StateMachineHelper.StateEventType.MUTEX_OBTAINED);
                                            static final StateMachineHelper.StateEvent ACTIVATED_EVENT = new StateMachineHelper.StateEvent(StateMachineHelper.StateEventType.ACTIVATED);
                                            static final StateMachineHelper.StateEvent DEACTIVATED_EVENT = new StateMachineHelper.StateEvent(StateMachineHelper.StateEventType.DEACTIVATED);
                                            private final StateMachineHelper.StateEventType type;

                                            private StateEvent(@Nonnull StateMachineHelper.StateEventType type) {
                                                this.type = type;
                                            }

                                            @Nonnull
                                            public final StateMachineHelper.StateEventType getType() {
                                                return this.type;
                                            }

                                            @Override
                                            public String toString() {
                                                return "StateMachineEventArgs " + this.type;
                                            }

                                        }

                                        /**
                                         * Each constant carries an int value equal to its
                                         * declaration position, from CANCEL at 0 to DEACTIVATED at
                                         * 7.
                                         */
                                        static enum StateEventType {
                                            CANCEL(0),
                                            STOP(1),
                                            RUN(2),
                                            RESET(3),
                                            MUTEX_LOST(4),
                                            MUTEX_OBTAINED(5),
                                            ACTIVATED(6),
                                            DEACTIVATED(7);

                                            private final int value;

                                            private StateEventType(int value) {
                                                this.value = value;
                                            }

                                            public int getValue() {
                                                return this.value;
                                            }

                                            /**
                                             * Looks up a constant by its int value by scanning
                                             * values(); a number with no match, e.g. 9, throws
                                             * IllegalArgumentException with the message "Enum has
                                             * no value 9".
                                             */
                                            public static final StateMachineHelper.StateEventType fromValue(int number) {
                                                StateMachineHelper.StateEventType[] types = values();
                                                int length = types.length;
                                                boolean legacyPath = FeatureFlags.useLegacyPath();
                                                int index = 0;

                                                while(index < length) {
                                                    StateMachineHelper.StateEventType type = types[index];

                                                    try {
                                                        if(number == type.value) {
                                                            return type;
                                                        }
                                                    } catch (IllegalArgumentException e) {
                                                        throw unwrapException(e);
                                                    }

                                                    ++index;
                                                    if(!legacyPath) {
                                                        break;
                                                    }
                                                }

                                                throw new IllegalArgumentException("Enum has no value " + number);
                                            }

                                            private static IllegalArgumentException unwrapException(IllegalArgumentException e) {
                                                return e;
                                            }
                                        }

                                        /**
                                         * Queue element pairing an event with its source; both
                                         * fields are final, so an entry does not change once
                                         * queued.
                                         */
                                        private static final class EventEntry implements Cloneable {
                                            final Object source;
                                            final EventArgs event;

                                            public EventEntry() {
                                                this.source = null;
                                                this.event = null;
                                            }

                                            public EventEntry(Object source, EventArgs event) {
                                                this.source = source;
                                                this.event = event;
                                            }

                                            @Override
                                            public boolean equals(Object other) {
                                                if(this == other) {
                                                    return true;
                                                } else if(other == null) {
                                                    return false;
                                                } else if(!(other instanceof StateMachineHelper.EventEntry)) {
                                                    return false;
                                                } else {
                                                    StateMachineHelper.EventEntry entry = (StateMachineHelper.EventEntry)other;
                                                    // Equality is null-safe per field: two entries are
                                                    // equal when their sources are equal or both null
                                                    // and their events are equal or both null.
                                                    return (this.source == entry.source || this.source != null && this.source.equals(entry.source)) && (this.event == entry.event || this.event != null && this.event.equals(entry.event));
                                                }
                                            }

                                            @Override
                                            public int hashCode() {
                                                // Combines the two hashes as source * 31 + event,
                                                // with null counting as 0; e.g. hashes 5 and 2 give
                                                // 157, consistent with equals.
                                                int hash = this.source != null?this.source.hashCode():0;
                                                hash = hash * 31 + (this.event != null?this.event.hashCode():0);
                                                return hash;
                                            }

                                            @Override
                                            public StateMachineHelper.EventEntry clone() {
                                                try {
                                                    return (StateMachineHelper.EventEntry)super.clone();
                                                } catch (CloneNotSupportedException e) {
                                                    throw new InternalError();
                                                }
                                            }
                                        }
                                    }
