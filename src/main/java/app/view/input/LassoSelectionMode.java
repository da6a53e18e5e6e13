/*
 * Drives a lasso gesture through a state machine: a valid begin and prepare record the pointer
 * location as the anchor and first path point, drags append vertices, and a toggled segment mode
 * keeps one rubber-band vertex following the pointer. A finish region of the lasso radius around
 * the anchor selects the finish cursor and highlight and, when the radius is above zero, lets an
 * end gesture close the lasso. The nested PaintContextProvider repaints a filled shape and the
 * region markers from the shared path, flags and anchor. attach must come before any event, since
 * it adds the canvas object, builds the transitions once and attaches the state helper.
 */
package app.view.input;

import app.util.Attributes;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.AffineMatrix;
import app.geometry.Bounds;
import app.geometry.Path;
import app.geometry.Point;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;
import app.util.Errors;
import app.util.EventArgs;
import app.util.Symbol;
import app.view.Anchor;
import app.view.BrushFactory;
import app.view.Brush;
import app.view.Canvas;
import app.view.CanvasObject;
import app.view.Colour;
import app.view.KindHolder;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.ShapeRenderer;
import app.view.ViewportLimiter;
import app.binding.ControlFlags;

@Attributes(nullable = false, required = true, inherited = false)
public class LassoSelectionMode implements InputMode {

    /**
     * Canvas client property key read by attach when no fill template is set; the value must be a
     * Colour and ends up as the stroke style of the drawn lasso shape.
     */
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor lassoPenKey = new Anchor(LassoSelectionMode.class, "LassoPenKey");

    /**
     * Canvas client property key read by attach when no fill paint is set; the value must be a
     * java.awt.Paint used to fill the lasso shape.
     */
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor lassoFillKey = new Anchor(LassoSelectionMode.class, "LassoFillKey");

    /**
     * Canvas client property key for the pen template; PaintContextProvider draws it around the
     * anchor while the lasso has started and the pointer is outside the finish region.
     */
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor finishRegionTemplateKey = new Anchor(LassoSelectionMode.class, "FinishRegionTemplateKey");

    /**
     * Canvas client property key for the highlight template, drawn around the anchor while the
     * lasso has started and the pointer is inside the finish region.
     */
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor finishRegionHighlightTemplateKey = new Anchor(LassoSelectionMode.class, "FinishRegionHighlightTemplateKey");

    /**
     * Helper providing the controller, the pointer location and the cursor handler; created in the
     * constructor and tied to a context only between attach and detach.
     */
    private final StateMachineHelper state;

    /**
     * Context given to attach; null before the first attach and after detach, so
     * getCanvasComponent and updateLassoPath depend on it being set.
     */
    private ToolContext inputContext;

    /**
     * Event object handed to every listener chain; built on demand by getLassoEvent and dropped on
     * attach and detach so a new one is made for the next context.
     */
    private ViewBoundHandler cachedEvent;

    /**
     * Returned as the priority; setTolerance notifies the cursor handler when it changes.
     */
    private int tolerance;
    /**
     * Mirrors the state helper's auto-repaint flag; both start true from the constructor.
     */
    private boolean enabled = true;

    /**
     * Created by createTransitions on the first attach and null before; the cursor setters compare
     * them with the controller's current state.
     */
    private InputState startState;
    private InputState dragState;
    private InputState endState;

    /**
     * Interned keys that transitionFor and predicateFor compare with ==, so a handler is found
     * only when the same interned instance from these fields is passed.
     */
    static final Symbol deactivateSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#Deactivate(com.yworks.yfiles.view.input.Transition)");
    static final Symbol activateSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#Activate(com.yworks.yfiles.view.input.Transition)");
    static final Symbol isValidBeginSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#IsValidBegin(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol onValidBeginSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#OnValidBegin(com.yworks.yfiles.view.input.Transition)");
    static final Symbol isValidPrepareSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#IsValidPrepare(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol prepareSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#Prepare(com.yworks.yfiles.view.input.Transition)");
    static final Symbol onInvalidBeginSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#OnInvalidBegin(com.yworks.yfiles.view.input.Transition)");
    static final Symbol isValidDragFreeSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#IsValidDragFree(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol beginSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#Begin(com.yworks.yfiles.view.input.Transition)");
    static final Symbol isValidFinishSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#IsValidFinish(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol isValidCancelSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#IsValidCancel(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol cancelSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#CancelLassoSelection(com.yworks.yfiles.view.input.Transition)");
    static final Symbol endSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#End(com.yworks.yfiles.view.input.Transition)");
    static final Symbol isValidStartSegmentSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#IsValidStartSegment(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol toggleModeSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#ToggleMode(com.yworks.yfiles.view.input.Transition)");
    static final Symbol dragSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#Drag(com.yworks.yfiles.view.input.Transition)");
    static final Symbol isValidDragSegmentSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#IsValidDragSegment(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
    static final Symbol isValidEndSegmentSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#IsValidEndSegment(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");

    /**
     * Vertices of the lasso in the same coordinates as the state location, which updateLassoPath
     * converts to view coordinates; cleared by onPrepare and resetLassoState and read by the
     * renderer through getLassoPath.
     */
    private final Path pathBuilder;
    /**
     * Null by default, so onValidBegin leaves the canvas cursor cleared until a normal cursor is
     * set.
     */
    private Cursor normalCursor = null;
    private Cursor lassoCursor = Cursor.getPredefinedCursor(0);
    private Cursor finishCursor = Cursor.getPredefinedCursor(0);

    /**
     * Finish-region radius in view units, never negative; the constructor sets 0, which makes
     * isValidEndLocation always false.
     */
    private double radius;

    /**
     * Canvas object that draws the lasso through PaintContextProvider; hidden on creation and by
     * resetLassoState, shown from onBegin, every drag and every segment start.
     */
    private CanvasObject lassoHandle;
    /**
     * Guards createTransitions so a detach followed by another attach does not add a second set of
     * transitions to the same controller.
     */
    private boolean initialized;
    /**
     * True while in segment mode, from a start-segment transition to the matching end-segment
     * transition; onDrag then replaces the last vertex instead of adding one.
     */
    boolean toggled;

    /**
     * Stays false until a drag lands outside the finish region; the pen and highlight markers are
     * drawn only once it is true.
     */
    private boolean startedLasso;
    /**
     * True when the last drag location was inside the finish region; selects the finish cursor
     * and, once the lasso has started, the highlight marker instead of the pen marker.
     */
    private boolean finishing;
    private Colour fillTemplate;
    private Paint fillPaint;
    private ViewportLimiter penTemplate;
    private ViewportLimiter highlightTemplate;

    /**
     * First point of the current path, set by onPrepare; the finish region is centred on it.
     */
    private Point anchorPoint = new Point();

    /**
     * Matcher combined with the state's cancel matcher in isValidBeginLocation; defaults to escape
     * key, timeout or cancel key.
     */
    private InputState2 activeCondition;
    private InputState2 validBeginCondition;
    private InputState2 validPrepareCondition;
    private InputState2 validDragFreeCondition;
    private InputState2 validDragSegmentCondition;
    private InputState2 validFinishCondition;
    private InputState2 validCancelCondition;
    private InputState2 validStartSegmentCondition;
    private InputState2 validEndCondition;

    static final Symbol isValidEndLocationSymbol = Symbol.intern("com.yworks.yfiles.view.input.LassoSelectionInputMode#IsValidEndLocation(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");


    /**
     * Each chain stays null until its first add, which the fire methods check before notifying.
     */
    private ListenerChain<ViewBoundHandler> beginListeners;
    private ListenerChain<ViewBoundHandler> dragListeners;
    private ListenerChain<ViewBoundHandler> finishListeners;
    private ListenerChain<ViewBoundHandler> cancelListeners;
    private ListenerChain<ViewBoundHandler> startSegmentListeners;
    private ListenerChain<ViewBoundHandler> endSegmentListeners;
    private ListenerChain<ViewBoundHandler> dragSegmentListeners;
    private ListenerChain<ViewBoundHandler> endListeners;

    final StateMachineHelper getStateMachine() {
        return state;
    }

    /**
     * Reports the tolerance value as the input-mode priority.
     */
    @Override
    public final int getPriority() {
        return tolerance;
    }

    /**
     * Only a real change notifies; getCursorHandler returns the state helper's canvas, and the
     * notification is skipped while that is null.
     */
    public final void setTolerance(int value) {
        if (tolerance != value) {
            tolerance = value;
            if (this.getCursorHandler() != null ) {
                this.getCursorHandler().fireChange();
            }
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Switches the helper's auto-repaint together with the flag; setting the current value again
     * does nothing.
     */
    public final void setEnabled(boolean value) {
        if (enabled != value) {
            enabled = value;
            state.setAutoRepaint(enabled);
        }
    }

    /**
     * Succeeds only when the state helper reports it is stopped, and only then calls the
     * onFinished hook.
     */
    @Override
    public boolean tryBegin() {
        boolean result = state.isStopped();
        if (result) {
            onFinished();
        }
        return result;
    }

    @Attributes(nullable = false, required = true)
    public boolean isFinishable() {
        return state.isEnabled();
    }

    @Attributes(nullable = false, required = true)
    public void setFinishable(boolean value) {
        state.setEnabled(value);
    }

    @Override
    public final ToolContext getContext() {
        return inputContext;
    }

    /**
     * Throws NullPointerException when called outside attach and detach, since inputContext is
     * then null.
     */
    @Nullable
    final Canvas getCanvasComponent() {
        return inputContext.getCanvas();
    }

    /**
     * The cursor handlers below call this without a null check, so they rely on being invoked
     * while attached.
     */
    @Nullable
    protected final ConcurrencyController getCursorHandler() {
        return state.getCanvas();
    }

    /**
     * Returns the same instance on every call until attach or detach clears the cache, so all
     * listeners of one gesture receive one event object.
     */
    @Nonnull
    protected ViewBoundHandler getLassoEvent() {
        ViewBoundHandler result;
        if (cachedEvent != null) {
            result = cachedEvent;
        } else {
            cachedEvent = result = new ViewBoundHandler(ToolContext.create(this), this);
        }
        return result;
    }

    @Override
    public void restart() {
        state.cancelAndReset();
    }

    /**
     * The context is stored and the cached event dropped first, templates are resolved before the
     * canvas object is added, and the state helper is attached last, once its controller already
     * has the transitions.
     */
    @Override
    public void attach(ToolContext pContext, ConcurrencyController border) {
        inputContext = pContext;
        cachedEvent = null;
        Colour template;
        // A value set before attach wins; only a null field falls back to the canvas client
        // property, e.g. a fill paint set in code is kept even if lassoFillKey is also present. A
        // property of another type fails the cast with ClassCastException.
        setFillTemplate((template = getFillTemplate()) != null ? template : (Colour) pContext.getCanvas().getClientProperty(lassoPenKey));
        Paint paint;
        setFillPaint((paint = getFillPaint()) != null ? paint : (Paint) pContext.getCanvas().getClientProperty(lassoFillKey));
        ViewportLimiter vl;
        setPenTemplate((vl = getPenTemplate()) != null ? vl : (ViewportLimiter) pContext.getCanvas().getClientProperty(finishRegionTemplateKey));
        ViewportLimiter vl2;
        setHighlightTemplate((vl2 = getHighlightTemplate()) != null ? vl2 : (ViewportLimiter) pContext.getCanvas().getClientProperty(finishRegionHighlightTemplateKey));

        PaintContextProvider provider = new PaintContextProvider(this);

        // Added to the canvas input-mode group with the radial brush and kept hidden until
        // onBegin.
        lassoHandle = pContext.getCanvas().getInputModeGroup().addObject(provider, BrushFactory.RADIAL_BRUSH);
        lassoHandle.setVisible(false);

        // The controller keeps its transitions between attachments, so they are built only the
        // first time.
        if (!initialized) {
            initialized = true;
            this.createTransitions();
        }
        this.state.attach(pContext, border);
    }

    @Override
    public void detach(ToolContext pContext) {
        // The null check lets detach run even when no canvas object was added.
        if (lassoHandle != null) {
            lassoHandle.removeFromTree();
            lassoHandle = null;
        }
        this.state.detach(pContext);
        inputContext = null;
        cachedEvent = null;
    }

    protected void onActivate() {
    }

    /**
     * Clearing the cursor requires getCursorHandler to be non-null, so this hook must run while
     * attached.
     */
    protected void onDeactivate() {
        this.getCursorHandler().setCursor((Cursor) null);
    }

    protected void onFinished() {
    }

    protected void onEndSegment() {
    }

    /**
     * With the routing in predicateFor these defaults mean: any event begins, scroll prepares and
     * also ends a segment, arrow keys drag freely, every event drags a segment, the noEvent
     * matcher starts a segment, a gesture finishes, and escape, timeout, cancel key or the state's
     * cancel matcher cancels. Radius 0 keeps end-location finishing off until a positive radius is
     * set.
     */
    public LassoSelectionMode() {
        StateMachineHelper machine = new StateMachineHelper();
        machine.setAutoRepaint(this.isEnabled());
        state = machine;

        this.pathBuilder = new Path(16);

        setValidBeginCondition(InputState2.anyEvent);
        setValidPrepareCondition(InputState2.scroll);
        setValidDragFreeCondition(InputState2.arrowKey);
        setValidDragSegmentCondition(InputState2.matchesAll);
        setValidFinishCondition(InputState2.noEvent);
        setValidCancelCondition(InputState2.scroll);
        setValidEndCondition(InputState2.gesture);
        setValidStartSegmentCondition(InputState2.gesture);
        setActiveCondition(InputState2.anyOf(InputState2.anyOf(InputState2.escapeKey, InputState2.timeout), InputState2.cancelKey));
        this.setLassoRadius(0.0);
    }

    private void createTransitions() {
        SnapSource2 controller = state.getController();
        InputState idleState = controller.getRoot();
        // startState, dragState and endState go to fields because the cursor setters test them;
        // prepareState is only needed for wiring.
        startState = controller.createState();
        InputState prepareState = controller.createState();
        dragState = controller.createState();
        endState = controller.createState();
        // deactivate transition
        controller.addTransition(idleState, idleState, state.getDeactivatedMatcher(),
                transitionFor(this, deactivateSymbol));
        // activate transition
        controller.addTransition(idleState, idleState, state.getActivatedMatcher(), transitionFor(this, activateSymbol));
        // starting the lasso operation
        controller.addTransition(idleState, startState, predicateFor(this, isValidBeginSymbol),
                transitionFor(this, onValidBeginSymbol));
        // prepare the lasso
        controller.addTransition(startState, prepareState, predicateFor(this, isValidPrepareSymbol),
                transitionFor(this, prepareSymbol));
        // another valid begin keeps waiting for the prepare
        controller.addTransition(startState, startState, predicateFor(this, isValidBeginSymbol));
        // any other event aborts the begin
        controller.addTransition(startState, idleState, InputState2.anyEvent,
                transitionFor(this, onInvalidBeginSymbol));
        // starts the actual drag
        controller.addTransition(prepareState, dragState, predicateFor(this, isValidDragFreeSymbol),
                transitionFor(this, beginSymbol));
        // cancel the prepare, no action required
        controller.addTransition(prepareState, idleState, predicateFor(this, isValidFinishSymbol));
        // cancel the lasso
        controller.addTransition(dragState, idleState, predicateFor(this, isValidCancelSymbol),
                transitionFor(this, cancelSymbol));
        // finish the lasso
        controller.addTransition(dragState, idleState, predicateFor(this, isValidFinishSymbol),
                transitionFor(this, endSymbol));
        // start a segment
        controller.addTransition(dragState, endState, predicateFor(this, isValidStartSegmentSymbol),
                transitionFor(this, toggleModeSymbol));
        // continue dragging
        controller.addTransition(dragState, dragState, predicateFor(this, isValidDragFreeSymbol),
                transitionFor(this, dragSymbol));
        // stop request ends the lasso
        controller.addTransition(dragState, idleState, state.getStopMatcher(), transitionFor(this, endSymbol));
        // cancel the lasso
        controller.addTransition(endState, idleState, predicateFor(this, isValidCancelSymbol),
                transitionFor(this, cancelSymbol));
        // drag the segment
        controller.addTransition(endState, endState, predicateFor(this, isValidDragSegmentSymbol),
                transitionFor(this, dragSymbol));
        // finish the lasso
        controller.addTransition(endState, idleState, predicateFor(this, isValidFinishSymbol),
                transitionFor(this, endSymbol));
        // end the segment
        controller.addTransition(endState, dragState, predicateFor(this, isValidEndSegmentSymbol),
                transitionFor(this, toggleModeSymbol));
        // stop request ends the lasso
        controller.addTransition(endState, idleState, state.getStopMatcher(), transitionFor(this, endSymbol));
    }

    /**
     * Builds a listener that maps a transition symbol to its private handler by identity: drag,
     * toggle, end, cancel, begin, invalid begin, prepare, valid begin, activate and deactivate. A
     * symbol outside these ten throws IllegalArgumentException when the transition fires, not when
     * it is created.
     */
    static SequenceListener.SequenceListenerMulticast transitionFor(LassoSelectionMode owner, Symbol symbol) {
        return new SequenceListener.SequenceListenerMulticast(owner, symbol, new SequenceListener()
        {
            @Override
            public void onEvent(SnapArgs args) {
                try {
                    if (symbol == LassoSelectionMode.dragSymbol) {
                        owner.onDrag(args);
                        return;
                    }
                } catch(IllegalArgumentException e) {
                    // unwrap returns its argument, so an IllegalArgumentException from a handler
                    // propagates unchanged.
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.toggleModeSymbol) {
                        owner.onToggleMode(args);
                        return;
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.endSymbol) {
                        owner.onEnd(args);
                        return;
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.cancelSymbol) {
                        owner.onCancel(args);
                        return;
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.beginSymbol) {
                        owner.onBegin(args);
                        return;
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.onInvalidBeginSymbol) {
                        owner.onInvalidBegin(args);
                        return;
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.prepareSymbol) {
                        owner.onPrepare(args);
                        return;
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.onValidBeginSymbol) {
                        owner.onValidBegin(args);
                        return;
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.activateSymbol) {
                        owner.activate(args);
                        return;
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.deactivateSymbol) {
                        owner.deactivate(args);
                        return;
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                // Reached for any symbol not handled above, e.g. a predicate symbol such as
                // isValidBeginSymbol.
                throw new IllegalArgumentException();
            }
            private static IllegalArgumentException unwrap(IllegalArgumentException e) {
                return e;
            }
        });
    }

    /**
     * Builds a matcher that routes each predicate symbol, by identity, to the private test in its
     * branch; the branch comments trace which condition each symbol ends up checking.
     */
    static InputState2 predicateFor(LassoSelectionMode owner, Symbol symbol) {
        return new InputState2()
        {
            @Override
            public boolean matches(Object item, EventArgs itemArgs) {
                try {
                    // End-location symbol: true only for a positive radius and a KindHolder event
                    // inside the finish region.
                    if (symbol == LassoSelectionMode.isValidEndLocationSymbol) {
                        return owner.isValidEndLocation(item, itemArgs);
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.isValidEndSegmentSymbol) {
                        // End-segment symbol ends up checking validCancelCondition through
                        // isValidEndSegment.
                        return owner.isValidEndSegment(item, itemArgs);
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.isValidDragSegmentSymbol) {
                        // Drag-segment symbol checks validDragSegmentCondition, which matches
                        // every event by default.
                        return owner.isValidDragSegment(item, itemArgs);
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.isValidStartSegmentSymbol) {
                        // Start-segment symbol checks validFinishCondition through
                        // isValidStartSegment.
                        return owner.isValidStartSegment(item, itemArgs);
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.isValidCancelSymbol) {
                        // Cancel symbol is answered by isValidBeginLocation: the state's cancel
                        // matcher or the active condition.
                        return owner.isValidBeginLocation(item, itemArgs);
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.isValidFinishSymbol) {
                        // Finish symbol: validStartSegmentCondition, or validEndCondition together
                        // with a valid end location.
                        return owner.isValidFinish(item, itemArgs);
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.isValidDragFreeSymbol) {
                        // Free-drag symbol checks validDragFreeCondition.
                        return owner.isValidDragFree(item, itemArgs);
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.isValidPrepareSymbol) {
                        // Prepare symbol checks validPrepareCondition through isValidCancel.
                        return owner.isValidCancel(item, itemArgs);
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                try {
                    if (symbol == LassoSelectionMode.isValidBeginSymbol) {
                        // Begin symbol checks validBeginCondition through isValidPrepare.
                        return owner.isValidPrepare(item, itemArgs);
                    }
                } catch(IllegalArgumentException e) {
                    throw unwrap(e);
                }
                // Transition-handler symbols, e.g. dragSymbol, land here and throw.
                throw new IllegalArgumentException();
            }

            private static IllegalArgumentException unwrap(IllegalArgumentException e) {
                return e;
            }
        };
    }

    private void activate(SnapArgs evt) {
        onActivate();
    }

    private void deactivate(SnapArgs evt) {
        onDeactivate();
    }

    /**
     * Entering startState shows the normal cursor, which may be null.
     */
    private void onValidBegin(SnapArgs evt) {
        this.getCursorHandler().setCursor(getNormalCursor());
    }

    /**
     * Any other event in startState returns to idle and clears the cursor.
     */
    private void onInvalidBegin(SnapArgs evt) {
        this.getCursorHandler().setCursor((Cursor) null);
    }

    /**
     * The first point becomes both the path start and the anchor of the finish region, so the
     * region sits wherever the prepare happened.
     */
    private void onPrepare(SnapArgs evt) {
        pathBuilder.clear();
        pathBuilder.moveTo(storeAnchor(this, state.getLocation()));
    }

    /**
     * Returns its argument so the anchor can be stored inside the moveTo call.
     */
    private static Point storeAnchor(LassoSelectionMode owner, Point value) {
        owner.setAnchorPoint(value);
        return value;
    }

    /**
     * Runs on the prepare-to-drag transition: repaints if needed, then notifies two listener
     * chains around switching to the lasso cursor and showing the canvas object.
     */
    private void onBegin(SnapArgs evt) {
        state.repaintIfNeeded();
        this.fireBeginListeners(this.getLassoEvent());
        this.getCursorHandler().setCursor(this.getLassoCursor());
        lassoHandle.setVisible(true);
        this.fireEndListeners(this.getLassoEvent());
    }

    /**
     * Trace with radius 8 and anchor at view (100,50): a move to (103,54) is 5 away, inside, so
     * startedLasso stays false; a move to (120,50) is 20 away, so startedLasso becomes true and
     * finishing false; a later move to (104,50) is 4 away and, with startedLasso set, makes
     * finishing true and shows the finish cursor.
     */
    private void onDrag(SnapArgs evt) {
        // With the pen-layer flag on, finishing is left unchanged until the lasso has started;
        // with it off, finishing follows the region test from the first drag.
        boolean penLayeEnabled = FeatureFlags.isPenLayerEnabled();
        this.fireDragListeners(this.getLassoEvent());
        // While toggled, the last point added by the previous segment step is dropped (the path is
        // rebuilt without it). The segment end then follows the pointer instead of
        // leaving one vertex per move.
        if (toggled) {
            // Example with path [A, B, P] after a segment start: a drag to Q gives [A, B, Q], and
            // a further drag to R gives [A, B, R].
            Path interactionPath = pathBuilder.clone();
            pathBuilder.clear();
            pathBuilder.appendRange(interactionPath, 0, interactionPath.size() - 1, false);
        }
        // The location is appended before the region test, so the vertex stays even when it lies
        // inside the finish region.
        Point location = state.getLocation();
        pathBuilder.lineTo(location);
        boolean inside = updateLassoPath(location);
        if (!startedLasso) {
            startedLasso = !inside;
            if (!penLayeEnabled) {
                finishing = inside;
            }
        } else {
            finishing = inside;
        }
        this.getCursorHandler().setCursor(finishing ? this.getFinishCursor() : this.getLassoCursor());
        this.showLassoHandle();
        this.fireDragSegmentListeners(this.getLassoEvent());
    }

    /**
     * Entering segment mode fixes the current location as a vertex, which the next segment drag
     * replaces; leaving it adds nothing, so the last rubber-band vertex stays in the path.
     */
    private void onToggleMode(SnapArgs evt) {
        if (!toggled) {
            pathBuilder.lineTo(state.getLocation());
            this.showLassoHandle();
        }
        toggled = !toggled;
    }

    /**
     * Listeners notified before resetLassoState can still read the full path through getLassoPath;
     * those notified after see the cleared path and a hidden canvas object.
     */
    private void onEnd(SnapArgs evt) {
        this.fireStartSegmentListeners(this.getLassoEvent());
        this.resetLassoState();
        state.endInteraction();
        this.fireEndSegmentListeners(this.getLassoEvent());
    }

    /**
     * Same order as onEnd, so the first notification sees the cancelled path; the onEndSegment
     * hook runs last, after the interaction has ended.
     */
    private void onCancel(SnapArgs evt) {
        this.fireCancelListeners(this.getLassoEvent());
        this.resetLassoState();
        state.endInteraction();
        this.fireFinishListeners(this.getLassoEvent());
        this.onEndSegment();
    }

    /**
     * Besides showing the canvas object, asks ControlFlags to refresh the owner of the current
     * context.
     */
    private void showLassoHandle() {
        lassoHandle.setVisible(true);
        ControlFlags.refreshOwner(inputContext);
    }

    /**
     * Leaves anchorPoint unchanged; the next onPrepare overwrites it.
     */
    private void resetLassoState() {
        this.getCursorHandler().setCursor((Cursor) null);
        pathBuilder.clear();
        toggled = false;
        startedLasso = false;
        finishing = false;
        lassoHandle.setVisible(false);
    }

    /**
     * The renderer calls this on every create and update of its node.
     */
    @Nonnull
    public final Path getLassoPath() {
        return pathBuilder.clone();
    }

    @Nullable
    public final Colour getFillTemplate() {
        return fillTemplate;
    }

    public final void setFillTemplate(@Nullable Colour value) {
        fillTemplate = value;
    }

    @Nullable
    public final Paint getFillPaint() {
        return fillPaint;
    }

    public final void setFillPaint(@Nullable Paint value) {
        fillPaint = value;
    }

    @Nullable
    public final ViewportLimiter getPenTemplate() {
        return penTemplate;
    }

    public final void setPenTemplate(@Nullable ViewportLimiter value) {
        penTemplate = value;
    }

    @Nullable
    public final ViewportLimiter getHighlightTemplate() {
        return highlightTemplate;
    }

    public final void setHighlightTemplate(@Nullable ViewportLimiter value) {
        highlightTemplate = value;
    }

    @Nonnull
    protected final Point getAnchorPoint() {
        return anchorPoint;
    }

    private final void setAnchorPoint(@Nonnull Point value) {
        anchorPoint = value;
    }

    public final double getLassoRadius() {
        return radius;
    }

    /**
     * Accepts zero and above; a negative value throws the exception built by
     * Errors.invalidArgument and leaves the radius unchanged.
     */
    public final void setLassoRadius(double value) {
        if (value < 0.0) throw Errors.invalidArgument("must be positive", "value");
        radius = value;
    }

    @Nullable
    @Attributes(nullable = false, required = true)
    public final Cursor getNormalCursor() {
        return normalCursor;
    }

    /**
     * Applied at once while waiting in startState, where onValidBegin would have set it.
     */
    @Attributes(nullable = false, required = true)
    public final void setNormalCursor(@Nullable Cursor value) {
        normalCursor = value;
        if (this.getCursorHandler() != null && this.isInState(this.startState)) {
            this.getCursorHandler().setCursor(normalCursor);
        }
    }

    @Nullable
    @Attributes(nullable = false, required = true)
    public final Cursor getLassoCursor() {
        return lassoCursor;
    }

    /**
     * Applied at once only while dragging or in segment mode and outside the finish region,
     * matching the choice made in onDrag.
     */
    @Attributes(nullable = false, required = true)
    public final void setLassoCursor(@Nullable Cursor value) {
        lassoCursor = value;
        if (this.getCursorHandler() != null && (this.isInState(this.dragState) || this.isInState(this.endState)) && !finishing) {
            this.getCursorHandler().setCursor(lassoCursor);
        }
    }

    @Nullable
    @Attributes(nullable = false, required = true)
    public final Cursor getFinishCursor() {
        return finishCursor;
    }

    /**
     * Applied at once only while dragging or in segment mode and inside the finish region.
     */
    @Attributes(nullable = false, required = true)
    public final void setFinishCursor(@Nullable Cursor value) {
        finishCursor = value;
        if (this.getCursorHandler() != null && (this.isInState(this.dragState) || this.isInState(this.endState)) && finishing) {
            this.getCursorHandler().setCursor(finishCursor);
        }
    }

    /**
     * The null check covers calls before the first attach, when the state fields are not yet
     * created.
     */
    private boolean isInState(InputState inputState) {
        return (inputState != null && state.getController().getCurrent() == inputState);
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final InputState2 getActiveCondition() {
        return activeCondition;
    }

    @Attributes(nullable = false, required = true)
    public final void setActiveCondition(@Nonnull InputState2 value) {
        activeCondition = value;
    }

    /**
     * Used for the cancel transitions from dragState and endState.
     */
    private boolean isValidBeginLocation(Object ctx, EventArgs evt) {
        return (state.getCancelMatcher().matches(ctx, evt) || getActiveCondition().matches(ctx, evt));
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final InputState2 getValidBeginCondition() {
        return validBeginCondition;
    }

    @Attributes(nullable = false, required = true)
    public final void setValidBeginCondition(@Nonnull InputState2 value) {
        validBeginCondition = value;
    }

    /**
     * Checks validBeginCondition; predicateFor routes the begin symbol here, for idle to start and
     * the startState self-loop.
     */
    private boolean isValidPrepare(Object ctx, EventArgs evt) {
        return getValidBeginCondition().matches(ctx, evt);
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final InputState2 getValidPrepareCondition() {
        return validPrepareCondition;
    }

    @Attributes(nullable = false, required = true)
    public final void setValidPrepareCondition(@Nonnull InputState2 value) {
        validPrepareCondition = value;
    }

    /**
     * Checks validPrepareCondition; predicateFor routes the prepare symbol here, for the
     * start-to-prepare transition.
     */
    private boolean isValidCancel(Object ctx, EventArgs evt) {
        return getValidPrepareCondition().matches(ctx, evt);
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final InputState2 getValidDragFreeCondition() {
        return validDragFreeCondition;
    }

    @Attributes(nullable = false, required = true)
    public final void setValidDragFreeCondition(@Nonnull InputState2 value) {
        validDragFreeCondition = value;
    }

    private boolean isValidDragFree(Object ctx, EventArgs evt) {
        return getValidDragFreeCondition().matches(ctx, evt);
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final InputState2 getValidDragSegmentCondition() {
        return validDragSegmentCondition;
    }

    @Attributes(nullable = false, required = true)
    public final void setValidDragSegmentCondition(@Nonnull InputState2 value) {
        validDragSegmentCondition = value;
    }

    private boolean isValidDragSegment(Object ctx, EventArgs evt) {
        return getValidDragSegmentCondition().matches(ctx, evt);
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final InputState2 getValidFinishCondition() {
        return validFinishCondition;
    }

    @Attributes(nullable = false, required = true)
    public final void setValidFinishCondition(@Nonnull InputState2 value) {
        validFinishCondition = value;
    }

    /**
     * Checks validFinishCondition; used for the start-segment transition from dragState to
     * endState.
     */
    private boolean isValidStartSegment(Object ctx, EventArgs evt) {
        return getValidFinishCondition().matches(ctx, evt);
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final InputState2 getValidCancelCondition() {
        return validCancelCondition;
    }

    @Attributes(nullable = false, required = true)
    public final void setValidCancelCondition(@Nonnull InputState2 value) {
        validCancelCondition = value;
    }

    /**
     * Checks validCancelCondition; used for the end-segment transition from endState back to
     * dragState.
     */
    private boolean isValidEndSegment(Object ctx, EventArgs evt) {
        return getValidCancelCondition().matches(ctx, evt);
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final InputState2 getValidStartSegmentCondition() {
        return validStartSegmentCondition;
    }

    @Attributes(nullable = false, required = true)
    public final void setValidStartSegmentCondition(@Nonnull InputState2 value) {
        validStartSegmentCondition = value;
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final InputState2 getValidEndCondition() {
        return validEndCondition;
    }

    @Attributes(nullable = false, required = true)
    public final void setValidEndCondition(@Nonnull InputState2 value) {
        validEndCondition = value;
    }

    /**
     * Either operand suffices, and a new combined matcher is built on each call. With the defaults
     * both validStartSegmentCondition and validEndCondition are the gesture matcher, so a gesture
     * matches through the first operand whatever its location; the end-location test only decides
     * once the start-segment condition is changed.
     */
    private boolean isValidFinish(Object ctx, EventArgs evt) {
        return (getValidStartSegmentCondition().matches(ctx, evt) || InputState2.allOf(getValidEndCondition(), predicateFor(this, isValidEndLocationSymbol)).matches(ctx, evt));
    }

    /**
     * A zero radius returns false before any conversion, and events that are not KindHolder carry
     * no location and never count.
     */
    private boolean isValidEndLocation(Object ctx, EventArgs evt) {
        if (getLassoRadius() == 0.0) {
            return false;
        }
        if (evt instanceof KindHolder) {
            return updateLassoPath(((KindHolder) evt).getLocation());
        }
        return false;
    }

    /**
     * Returns true when the location, converted to view coordinates, lies within the lasso radius
     * of the anchor, which is also converted. The distance is compared with <=, so with radius 0
     * only the exact anchor point counts. Returns false when the mode is not installed.
     */
    protected boolean updateLassoPath(@Nonnull Point location) {
        if (this.getContext() == null) {
            return false;
        }
        // Example: anchor at view (100,50) and location at view (106,58) are 10 apart, so radius 8
        // gives false and radius 10 gives true.
        Point viewLocation = this.getContext().getCanvas().toViewCoordinates(location);
        return this.getContext().getCanvas().toViewCoordinates(getAnchorPoint()).distance(viewLocation) <= getLassoRadius();
    }

    /**
     * Each fire method notifies one chain with this mode as the source and skips a chain that is
     * still null.
     */
    protected void fireBeginListeners(@Nonnull ViewBoundHandler event) {
        if (dragSegmentListeners != null) {
            dragSegmentListeners.onChanged(this, event);
        }
    }

    protected void fireEndListeners(@Nonnull ViewBoundHandler event) {
        if (endListeners != null) {
            endListeners.onChanged(this, event);
        }
    }

    protected void fireDragListeners(@Nonnull ViewBoundHandler event) {
        if (beginListeners != null) {
            beginListeners.onChanged(this, event);
        }
    }

    protected void fireDragSegmentListeners(@Nonnull ViewBoundHandler event) {
        if (dragListeners != null) {
            dragListeners.onChanged(this, event);
        }
    }

    protected void fireEndSegmentListeners(@Nonnull ViewBoundHandler event) {
        if (endSegmentListeners != null) {
            endSegmentListeners.onChanged(this, event);
        }
    }

    protected void fireStartSegmentListeners(@Nonnull ViewBoundHandler event) {
        if (startSegmentListeners != null) {
            startSegmentListeners.onChanged(this, event);
        }
    }

    protected void fireFinishListeners(@Nonnull ViewBoundHandler event) {
        if (finishListeners != null) {
            finishListeners.onChanged(this, event);
        }
    }

    protected void fireCancelListeners(@Nonnull ViewBoundHandler event) {
        if (cancelListeners != null) {
            cancelListeners.onChanged(this, event);
        }
    }

    /**
     * Each add or remove reassigns the field with the chain ArrayUtil returns for a
     * single-listener chain of the argument.
     */
    public final void addBeginListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        beginListeners = ArrayUtil.add(beginListeners, ListenerChain.of(listener));
    }

    public final void removeBeginListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        beginListeners = ArrayUtil.remove(beginListeners, ListenerChain.of(listener));
    }

    public final void addDragListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        dragListeners = ArrayUtil.add(dragListeners, ListenerChain.of(listener));
    }

    public final void removeDragListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        dragListeners = ArrayUtil.remove(dragListeners, ListenerChain.of(listener));
    }

    public final void addFinishListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        finishListeners = ArrayUtil.add(finishListeners, ListenerChain.of(listener));
    }

    public final void removeFinishListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        finishListeners = ArrayUtil.remove(finishListeners, ListenerChain.of(listener));
    }

    public final void addCancelListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        cancelListeners = ArrayUtil.add(cancelListeners, ListenerChain.of(listener));
    }

    public final void removeCancelListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        cancelListeners = ArrayUtil.remove(cancelListeners, ListenerChain.of(listener));
    }

    public final void addStartSegmentListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        startSegmentListeners = ArrayUtil.add(startSegmentListeners, ListenerChain.of(listener));
    }

    public final void removeStartSegmentListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        startSegmentListeners = ArrayUtil.remove(startSegmentListeners, ListenerChain.of(listener));
    }

    public final void addEndSegmentListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        endSegmentListeners = ArrayUtil.add(endSegmentListeners, ListenerChain.of(listener));
    }

    public final void removeEndSegmentListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        endSegmentListeners = ArrayUtil.remove(endSegmentListeners, ListenerChain.of(listener));
    }

    public final void addDragSegmentListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        dragSegmentListeners = ArrayUtil.add(dragSegmentListeners, ListenerChain.of(listener));
    }

    public final void removeDragSegmentListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        dragSegmentListeners = ArrayUtil.remove(dragSegmentListeners, ListenerChain.of(listener));
    }

    public final void addEndListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        endListeners = ArrayUtil.add(endListeners, ListenerChain.of(listener));
    }

    public final void removeEndListener(@Nonnull ChangeListener<ViewBoundHandler> listener) {
        endListeners = ArrayUtil.remove(endListeners, ListenerChain.of(listener));
    }


    /**
     * Brush whose node is a RenderGroup with three children in fixed slots: the lasso shape at 0,
     * the pen marker at 1 and the highlight marker at 2. Slot 1 is live while the lasso has
     * started and is not finishing, slot 2 while it has started and is finishing.
     */
    static class PaintContextProvider implements Brush
    {
        private final LassoSelectionMode owner;
        private boolean startedFlag;
        private boolean finishedFlag;

        public PaintContextProvider(LassoSelectionMode owner) {
            this.owner = owner;
        }

        /**
         * Returns null, drawing nothing, when neither a fill template nor a fill paint is set.
         * Children are built in view coordinates, the path through the view transform and the
         * markers through toViewPoint, and the group carries the inverse of that transform.
         */
        @Override
        public final Painter createNode(RenderContext context) {
            if (owner.getFillTemplate() == null && owner.getFillPaint() == null) return null;
            AffineTransform defTransform = context.getViewTransform();
            RenderGroup group = new RenderGroup();
            group.setTransform(invertTransform(defTransform));
            group.addChild(new LassoPaintContext(owner.getLassoPath(), owner.getFillPaint(), owner.getFillTemplate(), defTransform));
            // paintPen appends, so this call order fixes the slots that paintHighlight later
            // replaces by index.
            paintPen(context, group, 1, owner.getPenTemplate(), owner.startedLasso && !owner.finishing);
            paintPen(context, group, 2, owner.getHighlightTemplate(), owner.startedLasso && owner.finishing);
            return group;
        }

        /**
         * Reuses the group only if it has the three-slot layout with the shape first; any other
         * painter, including null, is replaced by a fresh createNode.
         */
        @Override
        public final Painter updateNode(RenderContext context, Painter painter) {
            RenderGroup group = painter instanceof RenderGroup ? (RenderGroup)painter : null;
            if (group != null && group.getChildren().size() >= 3 && group.getChildren().get(0) instanceof LassoPaintContext) {
                AffineTransform defTransform = context.getViewTransform();

                group.setTransform(invertTransform(defTransform));
                ((LassoPaintContext)group.getChildren().get(0)).updateLasso(owner.getLassoPath(), owner.getFillPaint(), owner.getFillTemplate(), defTransform);
                paintHighlight(context, group, 1, owner.getPenTemplate(), owner.startedLasso && !owner.finishing);
                paintHighlight(context, group, 2, owner.getHighlightTemplate(), owner.startedLasso && owner.finishing);
                return group;
            } else {
                return createNode(context);
            }
        }

        /**
         * A missing template or hidden state still appends the shared no-op painter, so the group
         * keeps three children.
         */
        private void paintPen(RenderContext context, RenderGroup group, int index, ViewportLimiter pen, boolean visible) {
            Painter child;
            if (pen == null || !visible) {
                child = NullPaintContext.INSTANCE;
                group.getChildren().add(child);
                return;
            }

            // Finish region example: anchor in view at (100, 50) with radius 8 gives bounds x=92,
            // y=42, width=16, height=16. The radius is used unchanged in view units here, as
            // updateLassoPath compares it.
            Point center = context.toViewPoint(owner.getAnchorPoint());
            Bounds viewBounds = new Bounds(
                    center.getX() - owner.getLassoRadius(),
                    center.getY() - owner.getLassoRadius(),
                    owner.getLassoRadius() * 2,
                    owner.getLassoRadius() * 2);

            // The same view bounds are passed as both bounds arguments of route.
            child = pen.route(context, viewBounds, viewBounds);
            group.getChildren().add(child);
        }

        /**
         * Replaces the child at index in place, keeping the three-slot layout. An existing
         * non-null painter is updated through the template's routeFrom.
         */
        private void paintHighlight(RenderContext context, RenderGroup group, int index, ViewportLimiter highlight, boolean visible) {
            boolean highlightLayerEnabled = FeatureFlags.isHighlightLayerEnabled();

            // The current child is read first so a live painter can be updated through routeFrom
            // instead of rebuilt.
            Painter child = group.getChildren().get(index);
            if (highlight == null || !visible) {
                child = NullPaintContext.INSTANCE;
                // With the highlight-layer flag off, the slot is reset to the no-op painter and
                // nothing more is done.
                if (!highlightLayerEnabled) {
                    group.getChildren().set(index, child);
                    return;
                }
            }

            Point center = context.toViewPoint(owner.getAnchorPoint());
            Bounds viewBounds = new Bounds(
                    center.getX() - owner.getLassoRadius(),
                    center.getY() - owner.getLassoRadius(),
                    owner.getLassoRadius() * 2,
                    owner.getLassoRadius() * 2);

             // A null or placeholder slot gets a fresh painter from route; with the
             // highlight-layer flag on, that painter is also passed once through routeFrom.
             if (child == null || child == NullPaintContext.INSTANCE) {
                 child = highlight.route(context, viewBounds, viewBounds);
                 if(highlightLayerEnabled){
                     child = (highlight.routeFrom(context, child, viewBounds, viewBounds));
                 }
             } else {
                 child = highlight.routeFrom(context, child, viewBounds, viewBounds);
             }
             group.getChildren().set(index, child);
        }

        /**
         * A transform that cannot be inverted, e.g. one with zero scale, yields the identity
         * instead of throwing.
         */
        private static AffineTransform invertTransform(AffineTransform defTransform) {
            try {
                return defTransform.createInverse();
            } catch(NoninvertibleTransformException e) {
                return new AffineTransform();
            }
        }


        /**
         * Shared no-op painter used as a placeholder; paintHighlight compares against INSTANCE by
         * identity, so it must stay a single instance.
         */
        private static final class NullPaintContext implements Painter
        {
            public static final NullPaintContext INSTANCE;



            @Override
            public void paint(RenderContext context, Graphics2D gc) {
            }

            static {
                INSTANCE = new NullPaintContext();
            }
        }


        /**
         * ShapeRenderer whose shape is the lasso path converted with the view transform; keeps the
         * source path and transform to tell when the shape must be recomputed.
         */
        private static class LassoPaintContext extends ShapeRenderer
        {
            Path lassoUnit;
            AffineTransform lassoTransform;

            public LassoPaintContext(Path lassoUnit, Paint fillPaint, Colour stroke, AffineTransform unitTransform) {
                super(lassoUnit.toPath2D(AffineMatrix.fromAffineTransform(unitTransform)), stroke, fillPaint);
                this.lassoUnit = lassoUnit;
                this.lassoTransform = unitTransform;
            }

            /**
             * Fill and stroke are set on every update; the geometry is rewritten into the existing
             * shape only when isSamePath reports a different path or the transform is not equal.
             */
            void updateLasso(Path lassoUnit, Paint fillPaint, Colour stroke, AffineTransform unitTransform) {
                setFillPaint(fillPaint);
                setStrokeStyle(stroke);
                if (!this.lassoUnit.isSamePath(lassoUnit) || !this.lassoTransform.equals(unitTransform)) {
                    this.lassoUnit = lassoUnit;
                    this.lassoTransform = unitTransform;
                    this.lassoUnit.copyTo((Path2D)this.getShape(), AffineMatrix.fromAffineTransform(unitTransform));
                }
            }

        }
    }
}
