/*
 * Pans the canvas viewport while the pointer is dragged and can keep it gliding after release with
 * a velocity that decays over a set time. A StateMachineHelper owns the state machine, which is
 * built once on the first attach. Its transitions reach this class through bindings keyed by
 * Symbol that dispatch to private predicates and handlers. Pointer events come in through the
 * helper's mouse listener and dispatchChange, then move the machine from idle through validBegin,
 * mousePrepared and mouseDragging, and optionally into inertia. Drag steps and inertia frames both
 * end in applyOffset, where the updating flag blocks events that would re-enter it. resetState
 * restores the canvas auto-drag setting and the cursor on the release, stop and cancel paths.
 */
package app.view.input;

import app.util.Attributes;

import java.awt.Cursor;
import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.properties.DefaultValue;
import app.geometry.Bounds;
import app.geometry.Point;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.MathUtil;
import app.util.Symbol;
import app.view.Canvas;
import app.view.KindHolder;
import app.view.ProgressListener;
import app.view.Animator;
import app.view.Layer;

/**
 * An input mode that allows for moving the viewport within the view by dragging,
 * optionally followed by an inertial movement.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public class MoveViewportInputMode implements InputMode {

  // ---------------------------------------------------------------------------
  // The underlying controller that contains the state machine and the input methods
  // ---------------------------------------------------------------------------
  private final StateMachineHelper controller;

  /**
   * Gives code in the same package the helper that owns the state machine, its matchers and the
   * pointer state.
   */
  final StateMachineHelper getController() {
    return controller;
  }

  /**
   * Gets the current state of this mode.
   */
  @Override
  public final int getPriority() {
    // Returns the mode field that setMode maintains, one of the MODE_ constants.
    return mode;
  }

  /**
   * Gets the context for this mode.
   */
  @Override
  public final ToolContext getContext() {
    return context;
  }

  /**
   * Set in attach and cleared in detach. getView dereferences it, so any path that reaches getView
   * must run while the mode is attached.
   */
  private ToolContext context;

  /**
   * Attaches this instance to the specified context and controller.
   */
  @Override
  public void attach(ToolContext context, ConcurrencyController controller) {
    this.context = context;
    // Takes a snapshot of the canvas auto-drag flag. startDrag overwrites it before resetState
    // reads it back.
    savedAllowed = context.getCanvas().isAutoDragEnabled();

    // The machine is built only once, so reattaching reuses the same states and validBeginState
    // stays the one the cursor setters compare against.
    if (!initialized) {

      initialized = true;

      buildStateMachine();
    }

    // Runs after buildStateMachine so the helper is attached with all transitions already in
    // place.
    this.controller.attach(context, controller);

    if (context.getCanvas() != null) {
      // Any viewport change reported by the canvas calls handleAnimationCanceled, which stops a
      // running inertia animation.
      context.getCanvas().addViewportChangedListener(createViewportBinding(this, MoveViewportInputMode.ON_VIEWPORT_ANIMATION_CANCELED));
    }
  }

  /**
   * Detaches the instance from the specified context and controller.
   */
  @Override
  public void detach(ToolContext context) {
    if (context.getCanvas() != null) {
      // Removal passes a newly built binding with the same owner and symbol as the one added in
      // attach.
      context.getCanvas().removeViewportChangedListener(createViewportBinding(this, MoveViewportInputMode.ON_VIEWPORT_ANIMATION_CANCELED));
    }
    controller.detach(context);
    // From here until the next attach, getView and every handler that uses it would throw.
    this.context = null;
  }

  /**
   * Mode values passed to handleModeChange. That method records a velocity sample for every value
   * except PRESSED and DRAG, and handleDrag passes MODE_START.
   */
  private static final int MODE_START = 0;
  private static final int MODE_PRESSED = 1;
  private static final int MODE_DRAG = 2;
  /**
   * The currently active state.
   */
  private int mode;
  /**
   * Mirrored into the helper's auto-repaint setting by the constructor and by setEnabled.
   */
  private boolean enabled = true;
  /**
   * Pointer location recorded when a drag is prepared. Each drag step moves the viewport by this
   * location minus the current pointer location, so it is not advanced during the drag.
   */
  private Point lastOffset = new Point();

  /**
   * Sets the current state and notifies the cursor handler of the change.
   */
  public final void setMode(int newMode) {
    // Change notifications go out only on a real change, so setting the same mode again fires
    // nothing.
    if (mode != newMode) {
      mode = newMode;
      // The helper's canvas serves as the cursor handler and can be null before attach.
      ConcurrencyController cursorHandler = getCursorHandler();
      if (cursorHandler != null) {
        cursorHandler.fireChange();
      }
    }
  }

  /**
   * Gets the current state of whether this input mode is enabled or not.
   */
  public final boolean isEnabled() {

    return enabled;
  }

  /**
   * Sets whether this input mode is enabled or not.
   */
  public final void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      // Keeps the helper's auto-repaint equal to this flag. The guard above skips the call when
      // the value does not change.
      controller.setAutoRepaint(this.enabled);
    }
  }

  /**
   * Asks the controller to stop and returns whether it did.
   * On success {@link #onMoved()} is called.
   */
  @Override
  public boolean tryBegin() {
    // Succeeds only if the helper reports it is stopped. The inertia progress callback calls
    // restart when this returns false.
    if (controller.isStopped()) {
      onMoved();
      return true;
    }
    return false;
  }

  /**
   * Returns whether the controller is enabled.
   */
  @Attributes(nullable = false, required = true)
  public boolean isAllowed() {
    // Reads the helper's own enabled flag, which is separate from the enabled field of this class.
    return controller.isEnabled();
  }

  /**
   * Sets whether the controller is enabled.
   */
  @Attributes(nullable = false, required = true)
  public void setAllowed(boolean value) {
    controller.setEnabled(value);
  }

  /**
   * Gets the canvas instance from the context of this instance.
   */
  @Nullable
  final Canvas getView() {

    // Throws when detached, because context is null then.
    return context.getCanvas();
  }

  /**
   * Gets the cursor handler to use for this instance.
   */
  @Nullable
  protected final ConcurrencyController getCursorHandler() {
    // The helper's canvas doubles as the cursor handler. Callers that skip the null check rely on
    // being attached.
    return controller.getCanvas();
  }

  /**
   * One ContextHolder is created lazily and passed to every listener notification.
   */
  private ContextHolder cachedState;

  @Nonnull
  private ContextHolder getOrCreateState() {

    // Creates the holder on the first call and caches it, so all later events share the same
    // instance.
    return cachedState != null ? cachedState : (cachedState = new ContextHolder(ToolContext.create(this)));
  }

  /**
   * May be overridden in subclasses to react to activate events. By default, no action is taken.
   */
  protected void onActivate() {
  }

  /**
   * May be overridden in subclasses to react to deactivate events. By default, the cursor is reset.
   */
  protected void onDeactivate() {

    // Reached through the deactivate self-transition on idle. It dereferences the handler without
    // a null check, so it relies on an attached canvas.
    getCursorHandler().setCursor(null);
  }

  /**
   * May be overridden in subclasses; called when {@link #tryBegin()} succeeds. By default, no action is taken.
   */
  protected void onMoved() {
  }

  /**
   * May be overridden in subclasses to react to stopped events. By default, no action is taken.
   */
  protected void onStopped() {
  }

  // ---------------------------------------------------------------------------
  // Viewport moving behavior
  // ---------------------------------------------------------------------------
  private boolean updating;
  /**
   * True only between startDrag and resetState, so the saved auto-drag value is restored once per
   * drag.
   */
  private boolean hasSavedAllowed;
  private boolean savedAllowed;
  /**
   * Guards buildStateMachine in attach.
   */
  private boolean initialized;

  // ---------------------------------------------------------------------------
  // Inertia
  // ---------------------------------------------------------------------------


  /**
   * The current velocity of the viewport.
   */
  private Point velocity = new Point();
  /**
   * Starts at Instant.MIN. resetInertiaTracking and startInertia set it to the current time, and
   * updateInertia advances it after each applied frame.
   */
  private Instant lastTime = Instant.MIN;
  /**
   * Non-null only while an inertia animator exists. stopInertia stops it and clears the reference.
   */
  private Animator inertiaAnimation;
  /**
   * Set by applyOffset: true when a step's translation is 0.1 or less on both axes, false when it
   * moves the view. The below-threshold predicate and the inertia progress callback both read it.
   */
  private boolean moved;

  /**
   * Gets the duration inertia should last. The default is 1500 ms.
   */
  @Nonnull
  public final Duration getInertiaDuration() {
    // Read on every inertia frame, both as the animator length and as the easing duration.
    return inertiaDuration;
  }

  /**
   * Sets the duration inertia should last.
   */
  public final void setInertiaDuration(@Nonnull Duration duration) {
    // Takes effect for the next inertia started. A running animation keeps the duration it was
    // created with.
    inertiaDuration = duration;
  }

  /**
   * Set to 1500 ms by the constructor.
   */
  private Duration inertiaDuration;

  /**
   * Gets whether the viewport keeps moving with inertia after a drag is released.
   */
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE)
  public final boolean isInertiaEnabled() {
    // When false, isValidRelease depends on the release predicate alone.
    return inertiaEnabled;
  }

  /**
   * Sets whether the viewport keeps moving with inertia after a drag is released.
   */
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE)
  public final void setInertiaEnabled(boolean inertiaEnabled) {
    this.inertiaEnabled = inertiaEnabled;
  }

  /**
   * Set to false by the constructor.
   */
  private boolean inertiaEnabled;


  // ---------------------------------------------------------------------------
  // Event members for customizing
  // ---------------------------------------------------------------------------

  static final Symbol OVERRIDE_MOUSE_EVENT = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#OverrideMouseEvent(java.lang.Object,com.yworks.yfiles.view.Mouse2DEventArgs)yWorks.Controls.Mouse2DEventArgs");
  /**
   * Forwards each mouse event from the helper to dispatchChange. An unknown symbol throws only
   * when an event arrives, not when the binding is created.
   */
  static ChangeListener.ListenerChain<KindHolder> createDragBinding(final MoveViewportInputMode owner, final Symbol symbol) {

    return new ChangeListener.ListenerChain<KindHolder>(owner, symbol, new ChangeListener<KindHolder>() {
      @Override
      public void onChanged(Object source, KindHolder parameter) {

        // Symbols are interned static constants, so comparing references is enough to identify the
        // binding.
        if (symbol == MoveViewportInputMode.OVERRIDE_MOUSE_EVENT) {
          owner.dispatchChange(source, parameter);
        } else {
          throw new IllegalArgumentException();
        }
      }
    });
  }

  /**
   * Creates a new instance with default settings.
   */
  public MoveViewportInputMode() {


    // create the state machine
    StateMachineHelper controller = new StateMachineHelper();
    // enabled is already true here, because field initializers run before the constructor body.
    controller.setAutoRepaint(isEnabled());
    this.controller = controller;

    // add generic listeners to the element to forward the events to
    this.controller.addMouseListener(createDragBinding(this, MoveViewportInputMode.OVERRIDE_MOUSE_EVENT));

    // configure the properties and initialize them with default-values
    this.setIdleCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // The four predicates drive the transitions: press enters validBegin, click prepares a drag,
    // drag recognizes each drag step, and release ends a drag.
    setPressPredicate(InputState2.anyEvent);
    setReleasePredicate(Combinators.or(InputState2.gesture, InputState2.timeout));
    setDragPredicate(InputState2.confirmKey);
    setClickPredicate(InputState2.scroll);
    // Inertia starts disabled with a 1500 ms glide.
    setInertiaEnabled(false);
    setInertiaDuration(Duration.ofMillis(1500));
  }

  // ---------------------------------------------------------------------------
  // Commonly used properties for interface based customizing
  // ---------------------------------------------------------------------------

  /**
   * Gets the {@link Cursor} to display while the "validBegin" state is active.
   */
  @Nullable
  @Attributes(nullable = false, required = true)
  public final Cursor getDragCursor() {

    return dragCursor;
  }

  /**
   * Sets the {@link Cursor} to display while the "validBegin" state is active.
   */
  @Attributes(nullable = false, required = true)
  public final void setDragCursor(@Nullable Cursor dragCursor) {

    this.dragCursor = dragCursor;
    if (getCursorHandler() != null) {
      // The new cursor is shown at once only while validBegin is active. Otherwise applyDragCursor
      // uses it the next time that state is entered.
      if (isActiveState(validBeginState)) {
        getCursorHandler().setCursor(this.dragCursor);
      }
    }
  }

  /**
   * Gets the {@link Cursor} to display once a drag has been prepared.
   */
  @Nullable
  @Attributes(nullable = false, required = true)
  public final Cursor getIdleCursor() {

    return idleCursor;
  }

  /**
   * Sets the {@link Cursor} to display once a drag has been prepared.
   */
  @Attributes(nullable = false, required = true)
  public final void setIdleCursor(@Nullable Cursor idleCursor) {

    this.idleCursor = idleCursor;
    // Read before the handler check. It is null until the machine has a current state.
    InputState current = controller.getController().getCurrent();
    if (getCursorHandler() != null) {
      // Applied at once in mousePrepared, mouseDragging or inertia. idle and validBegin are
      // excluded because they show no cursor or the drag cursor.
      if (current != null && current != controller.getMainGesture() && current != validBeginState) {
        getCursorHandler().setCursor(this.idleCursor);
      }
    }
  }

  /**
   * Determines whether the specified state is the active state of the state machine.
   */
  private boolean isActiveState(InputState state) {
    // The null check covers calls made before buildStateMachine has created validBeginState.
    return state != null && controller.getController().getCurrent() == state;
  }

  private Cursor dragCursor;
  private Cursor idleCursor;

  /**
   * Gets the recognizer that determines whether an event lets the gesture begin.
   */
  @Nonnull
  @Attributes(nullable = false, required = true)
  public final InputState2 getPressPredicate() {

    return pressPredicate;
  }

  /**
   * Sets the recognizer that determines whether an event lets the gesture begin.
   */
  @Attributes(nullable = false, required = true)
  public final void setPressPredicate(@Nonnull InputState2 value) {
    pressPredicate = value;
  }

  private boolean pressAccepts(Object context, EventArgs eventArgs) {
    // The predicate is read at match time, so replacing it with the setter takes effect on the
    // next event without rebuilding the machine.
    return getPressPredicate().matches(context, eventArgs);
  }

  private InputState2 pressPredicate;

  /**
   * Gets the recognizer that determines whether an event is a press that prepares a drag.
   */
  @Nonnull
  @Attributes(nullable = false, required = true)
  public final InputState2 getClickPredicate() {

    return clickPredicate;
  }

  /**
   * Sets the recognizer that determines whether an event is a press that prepares a drag.
   */
  @Attributes(nullable = false, required = true)
  public final void setClickPredicate(@Nonnull InputState2 value) {
    clickPredicate = value;
  }

  private boolean clickAccepts(Object context, EventArgs eventArgs) {
    // Used by the IS_VALID_PRESS binding, both from validBegin and from inertia.
    return getClickPredicate().matches(context, eventArgs);
  }

  private InputState2 clickPredicate;

  /**
   * Gets the recognizer that determines whether an event is a drag step.
   */
  @Nonnull
  @Attributes(nullable = false, required = true)
  public final InputState2 getDragPredicate() {

    return dragPredicate;
  }

  /**
   * Sets the recognizer that determines whether an event is a drag step.
   */
  @Attributes(nullable = false, required = true)
  public final void setDragPredicate(@Nonnull InputState2 value) {
    dragPredicate = value;
  }

  private boolean dragAccepts(Object context, EventArgs eventArgs) {
    // Used by the IS_VALID_DRAG binding for the first drag step and for every later one.
    return getDragPredicate().matches(context, eventArgs);
  }

  private InputState2 dragPredicate;

  /**
   * Gets the recognizer that determines whether an event releases the gesture.
   */
  @Nonnull
  @Attributes(nullable = false, required = true)
  public final InputState2 getReleasePredicate() {

    return releasePredicate;
  }

  /**
   * Sets the recognizer that determines whether an event releases the gesture.
   */
  @Attributes(nullable = false, required = true)
  public final void setReleasePredicate(@Nonnull InputState2 value) {
    releasePredicate = value;
  }

  private boolean releaseAccepts(Object context, EventArgs eventArgs) {
    // Used both directly and inside isValidRelease, so the release predicate decides both
    // transitions out of mouseDragging that a release can trigger.
    return getReleasePredicate().matches(context, eventArgs);
  }

  private InputState2 releasePredicate;


  // ---------------------------------------------------------------------------
  // The mode state machine
  // ---------------------------------------------------------------------------
  private InputState validBeginState;

  /**
   * Builds the state machine with the states idle (main), validBegin, mousePrepared,
   * mouseDragging and inertia.
   * <p/>
   * "validBegin" is entered from "idle" when the press predicate accepts an event.
   * A valid press leads to "mousePrepared", a drag from there to "mouseDragging".
   * Releasing the drag either returns to "idle" or starts "inertia", in which the viewport
   * keeps moving; a new press during inertia prepares another drag.
   * Cancel and stop events lead back to "idle".
   */
  private void buildStateMachine() {

    // States and transitions are registered on the helper's graph. idle is the helper's main
    // gesture, not a state created here.
    final SnapSource2 g = controller.getController();
    final InputState idle = controller.getMainGesture();
    // Kept in a field because the cursor setters and isActiveState compare against it.
    validBeginState = g.createState();
    InputState m_inertiaState = g.createState();
    final InputState m_mousePrepared = g.createState();
    final InputState m_mouseDragging = g.createState();

    // Labels identify the states. Transitions refer to the state objects, not to these strings.
    validBeginState.setValue("validBegin");
    m_inertiaState.setValue("inertia");
    m_mousePrepared.setValue("mousePrepared");
    m_mouseDragging.setValue("mouseDragging");

    // add the transitions to the start state
    g.addTransition(idle, idle, controller.getDeactivatedMatcher(), createActionBinding(this, MoveViewportInputMode.DEACTIVATE));
    g.addTransition(idle, idle, controller.getActivatedMatcher(), createActionBinding(this, MoveViewportInputMode.ACTIVATE));

    // add the transitions for viewport moving
    g.addTransition(idle, validBeginState, createPredicateBinding(this, MoveViewportInputMode.IS_VALID_BEGIN), createActionBinding(this, MoveViewportInputMode.ON_VALID_BEGIN));
    g.addTransition(validBeginState, m_mousePrepared, createPredicateBinding(this, MoveViewportInputMode.IS_VALID_PRESS), createActionBinding(this, MoveViewportInputMode.PREPARE));
    // A further event accepted by the press predicate keeps validBegin active and triggers no
    // action.
    g.addTransition(validBeginState, validBeginState, createPredicateBinding(this, MoveViewportInputMode.IS_VALID_BEGIN));
    // Any other event returns to idle and clears the cursor.
    g.addTransition(validBeginState, idle, InputState2.anyEvent, createActionBinding(this, MoveViewportInputMode.ON_INVALID_BEGIN));
    // The first accepted drag step saves and disables canvas auto-drag and clears the velocity
    // samples.
    g.addTransition(m_mousePrepared, m_mouseDragging, createPredicateBinding(this, MoveViewportInputMode.IS_VALID_DRAG), createActionBinding(this, MoveViewportInputMode.BEGIN));
    // A release before any drag only resets state, so no drag or inertia listeners are notified.
    g.addTransition(m_mousePrepared, idle, createPredicateBinding(this, MoveViewportInputMode.IS_VALID_RELEASE), createActionBinding(this, MoveViewportInputMode.CLEANUP));

    g.addTransition(m_mousePrepared, idle, controller.getCancelMatcher(), createActionBinding(this, MoveViewportInputMode.CANCEL));
    g.addTransition(m_mouseDragging, m_mouseDragging, createPredicateBinding(this, MoveViewportInputMode.IS_VALID_DRAG), createActionBinding(this, MoveViewportInputMode.DRAG));
    // Takes the isValidRelease test, which adds the inertia check to the release predicate. It
    // ends the drag through handleStopInteraction.
    g.addTransition(m_mouseDragging, idle, createPredicateBinding(this, MoveViewportInputMode.MOUSE_RELEASED_WITHOUT_INERTIA), createActionBinding(this, MoveViewportInputMode.END));
    // Tests only the release predicate and starts the glide from the predicted pointer velocity.
    g.addTransition(m_mouseDragging, m_inertiaState, createPredicateBinding(this, MoveViewportInputMode.IS_VALID_RELEASE), new SequenceListener() {
      @Override
      public void onEvent(SnapArgs e) {
        startInertia(true, false);
      }
    });
    g.addTransition(m_mouseDragging, idle, controller.getCancelMatcher(), createActionBinding(this, MoveViewportInputMode.CANCEL_DRAG));
    g.addTransition(m_mouseDragging, idle, controller.getStopMatcher(), createActionBinding(this, MoveViewportInputMode.END));
    g.addTransition(m_inertiaState, idle, controller.getCancelMatcher(), createActionBinding(this, MoveViewportInputMode.CANCEL_INERTIA));
    g.addTransition(m_inertiaState, idle, controller.getStopMatcher(), createActionBinding(this, MoveViewportInputMode.RELEASE_INERTIA));
    // A press during inertia stops the glide and prepares a new drag from the current pointer
    // location.
    g.addTransition(m_inertiaState, m_mousePrepared, createPredicateBinding(this, MoveViewportInputMode.IS_VALID_PRESS), createActionBinding(this, MoveViewportInputMode.CANCEL_INERTIA_MOUSE));
    // Ends inertia once the moved flag shows that steps have dropped to 0.1 or less.
    g.addTransition(m_inertiaState, idle, createPredicateBinding(this, MoveViewportInputMode.INERTIA_IS_BELOW_THRESHOLD), createActionBinding(this, MoveViewportInputMode.RELEASE_INERTIA));

  }

  /**
   * Turns each action symbol into a call to its handler. Several handlers have names that differ
   * from their symbols, for example PREPARE calls handleStartInertia and CLEANUP calls handleMove.
   */
  static SequenceListener.SequenceListenerMulticast createActionBinding(final MoveViewportInputMode owner, final Symbol symbol) {

    return new SequenceListener.SequenceListenerMulticast(owner, symbol, new SequenceListener() {
      @Override
      public void onEvent(SnapArgs context) {
        if (symbol == MoveViewportInputMode.CANCEL_INERTIA_MOUSE) {
          owner.handleCancelInertiaMouse(context);
        } else
        if (symbol == MoveViewportInputMode.RELEASE_INERTIA) {
          owner.handleRelease(context);
        } else
        if (symbol == MoveViewportInputMode.CANCEL_INERTIA) {
          owner.handleCancelInertia(context);
        } else
        if (symbol == MoveViewportInputMode.CANCEL_DRAG) {
          owner.handleCancel(context);
        } else
        if (symbol == MoveViewportInputMode.END) {
          owner.handleStopInteraction(context);
        } else
        if (symbol == MoveViewportInputMode.DRAG) {
          owner.handleDrag(context);
        } else
        if (symbol == MoveViewportInputMode.CANCEL) {
          owner.handleCancelAll(context);
        } else
        if (symbol == MoveViewportInputMode.CLEANUP) {
          owner.handleMove(context);
        } else
        if (symbol == MoveViewportInputMode.BEGIN) {
          owner.handleBegin(context);
        } else
        if (symbol == MoveViewportInputMode.ON_INVALID_BEGIN) {
          owner.clearCursor(context);
        } else
        if (symbol == MoveViewportInputMode.PREPARE) {
          owner.handleStartInertia(context);
        } else
        if (symbol == MoveViewportInputMode.ON_VALID_BEGIN) {
          owner.applyDragCursor(context);
        } else
        if (symbol == MoveViewportInputMode.ACTIVATE) {
          owner.handleActivate(context);
        } else
        if (symbol == MoveViewportInputMode.DEACTIVATE) {
          owner.handleDeactivate(context);
        } else {
          throw new IllegalArgumentException();
        }
      }
    });
  }

  /**
   * Turns each predicate symbol into a test. INERTIA_IS_BELOW_THRESHOLD reads the moved flag, and
   * MOUSE_RELEASED_WITHOUT_INERTIA calls isValidRelease.
   */
  static InputState2 createPredicateBinding(final MoveViewportInputMode owner, final Symbol symbol) {

    return new InputState2() {
      @Override
      public boolean matches(Object context, EventArgs eventArgs) {
        if (symbol == MoveViewportInputMode.INERTIA_IS_BELOW_THRESHOLD) {
          return owner.isViewportMoved(context, eventArgs);
        } else
        if (symbol == MoveViewportInputMode.MOUSE_RELEASED_WITHOUT_INERTIA) {
          return owner.isValidRelease(context, eventArgs);
        } else
        if (symbol == MoveViewportInputMode.IS_VALID_RELEASE) {
          return owner.releaseAccepts(context, eventArgs);
        } else
        if (symbol == MoveViewportInputMode.IS_VALID_DRAG) {
          return owner.dragAccepts(context, eventArgs);
        } else
        if (symbol == MoveViewportInputMode.IS_VALID_PRESS) {
          return owner.clickAccepts(context, eventArgs);
        } else
        if (symbol == MoveViewportInputMode.IS_VALID_BEGIN) {
          return owner.pressAccepts(context, eventArgs);
        } else {
          throw new IllegalArgumentException();
        }
      }
    };
  }

  static final Symbol DEACTIVATE = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#Deactivate(com.yworks.yfiles.view.input.Transition)");
  /**
   * Bound to ACTIVATE and run by the idle self-transition on the helper's activated matcher.
   */
  private void handleActivate(SnapArgs e) {
    onActivate();
  }

  static final Symbol ACTIVATE = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#Activate(com.yworks.yfiles.view.input.Transition)");
  /**
   * Bound to DEACTIVATE and run by the idle self-transition on the helper's deactivated matcher.
   */
  private void handleDeactivate(SnapArgs e) {
    onDeactivate();
  }

  static final Symbol IS_VALID_BEGIN = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#IsValidBegin(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  static final Symbol ON_VALID_BEGIN = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#OnValidBegin(com.yworks.yfiles.view.input.Transition)");
  /**
   * Action for ON_VALID_BEGIN. It runs on every entry into validBegin from idle.
   */
  private void applyDragCursor(SnapArgs e) {

    getCursorHandler().setCursor(getDragCursor());
  }

  static final Symbol IS_VALID_PRESS = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#IsValidPress(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  static final Symbol PREPARE = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#Prepare(com.yworks.yfiles.view.input.Transition)");
  static final Symbol ON_INVALID_BEGIN = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#OnInvalidBegin(com.yworks.yfiles.view.input.Transition)");
  /**
   * Action for ON_INVALID_BEGIN, run on the catch-all return from validBegin to idle.
   */
  private void clearCursor(SnapArgs e) {

    getCursorHandler().setCursor(null);
  }

  static final Symbol IS_VALID_DRAG = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#IsValidDrag(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  static final Symbol BEGIN = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#Begin(com.yworks.yfiles.view.input.Transition)");
  static final Symbol IS_VALID_RELEASE = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#IsValidRelease(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  static final Symbol CLEANUP = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#Cleanup(com.yworks.yfiles.view.input.Transition)");
  static final Symbol CANCEL = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#Cancel(com.yworks.yfiles.view.input.Transition)");
  /**
   * Bound to CANCEL_DRAG from mouseDragging. Listeners get inertia-ended before the reset and
   * inertia-canceled after it, so both kinds of listener see the drag ending.
   */
  private void handleCancel(SnapArgs e) {
    onInertiaEnded(getOrCreateState());
    finishInteraction();
    onInertiaCanceled(getOrCreateState());
  }

  static final Symbol DRAG = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#Drag(com.yworks.yfiles.view.input.Transition)");
  static final Symbol MOUSE_RELEASED_WITHOUT_INERTIA = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#MouseReleasedWithoutInertia(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  static final Symbol END = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#End(com.yworks.yfiles.view.input.Transition)");
  static final Symbol CANCEL_DRAG = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#CancelDrag(com.yworks.yfiles.view.input.Transition)");
  static final Symbol CANCEL_INERTIA = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#CancelInertia(com.yworks.yfiles.view.input.Transition)");
  /**
   * Cancel while gliding. resetState runs twice, once through handleRelease and once through
   * finishInteraction. The second run finds nothing saved and no animator, so it only repeats the
   * cursor reset and the interaction-end check before onStopped.
   */
  private void handleCancelInertia(SnapArgs e) {
    handleRelease(e);
    finishInteraction();
  }

  static final Symbol RELEASE_INERTIA = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#ReleaseInertia(com.yworks.yfiles.view.input.Transition)");
  static final Symbol CANCEL_INERTIA_MOUSE = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#CancelInertiaMouse(com.yworks.yfiles.view.input.Transition)");
  static final Symbol INERTIA_IS_BELOW_THRESHOLD = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#InertiaIsBelowThreshold(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  /**
   * Holds pointer samples for the current drag. computeVelocity and shouldContinueInertia query
   * it, and resetInertiaTracking clears it when a drag begins.
   */
  private final MotionTracker velocityTracker = new MotionTracker(40);
  /**
   * Bound to CANCEL from mousePrepared, where no drag or inertia has started, so no listener is
   * notified.
   */
  private void handleCancelAll(SnapArgs e) {
    finishInteraction();
  }

  /**
   * Resets state and then calls the onStopped hook.
   */
  private void finishInteraction() {
    resetState();
    onStopped();
  }

  /**
   * If inertia is off, this matches whenever the release predicate does. If inertia is on,
   * shouldContinueInertia must also return true.
   */
  private boolean isValidRelease(Object context, EventArgs eventargs) {
    return releaseAccepts(context, eventargs)
        && (!isInertiaEnabled() || shouldContinueInertia(true, false, true));
  }

  /**
   * Called when a drag begins so that velocity reflects only the samples of this drag. lastTime
   * becomes the drag start.
   */
  private void resetInertiaTracking() {
    velocity = Point.ORIGIN;
    velocityTracker.reset();
    lastTime = Instant.now();
  }

  /**
   * The absolute and stopWatch arguments pass through to computeVelocity as usePredictedVelocity
   * and useTimeFrame.
   */
  private void startInertia(boolean absolute, boolean stopWatch) {
    // Computed before the null-canvas return, so velocity is updated even when no animation
    // starts.
    velocity = computeVelocity(absolute, stopWatch);
    moved = false;
    // Stops any earlier animator so that only one glide drives the viewport at a time.
    stopInertia();
    final Canvas canvas = getView();
    if (canvas == null) {
      return;
    }
    // Kept as the starting point for easing, while the velocity field holds the current, decayed
    // value.
    final Point startVelocity = velocity;
    Instant startTime = Instant.now();

    Animator animation = new Animator(canvas);
    animation.setInteractive(true);
    inertiaAnimation = animation;
    // The first frame measures its time step from the animation start.
    lastTime = startTime;
    inertiaAnimation.animate(Layer.fromTarget(new ProgressListener() {
      @Override
      public void onProgress(double value) {
        updateInertia(startVelocity, startTime);
        // Once a frame's step was too small to move the view, the glide ends through tryBegin. If
        // the helper is not stopped, restart cancels and resets it.
        if (isViewportMoved(null, null)) {
          if (!tryBegin()) {
            restart();
          }
        }
      }
    }, getInertiaDuration()));
  }

  /**
   * Bound to RELEASE_INERTIA and also used by handleCancelInertia. It ends the interaction with
   * the stop notifications.
   */
  private void handleRelease(SnapArgs e) {

    handleStopInteraction(e);
  }

  /**
   * Bound to CANCEL_INERTIA_MOUSE. The listeners run around stopping the animator, then the new
   * press is recorded exactly as on the PREPARE transition.
   */
  private void handleCancelInertiaMouse(SnapArgs e) {
    onInertiaEnded(getOrCreateState());
    stopInertia();
    onInertiaCanceled(getOrCreateState());
    handleStartInertia(e);
  }

  /**
   * Safe to call repeatedly: it does nothing once the reference is cleared.
   */
  private void stopInertia() {

    if (inertiaAnimation != null) {
      inertiaAnimation.stop();
      inertiaAnimation = null;
    }
  }

  /**
   * Applies one frame of glide, then decays velocity toward zero along a cubic curve measured from
   * startTime.
   */
  private void updateInertia(@Nonnull Point previousVelocity, @Nonnull Instant startTime) {

    Instant current = Instant.now();
    Duration dt = MathUtil.between(current, lastTime);
    // Frames less than 5 ms apart are skipped without touching lastTime, so the next frame covers
    // the skipped time as well.
    if (dt.toMillis() < 5) {
      return;
    }
    // The step is velocity times elapsed seconds, for example (200, 0) per second over 20 ms gives
    // (4, 0).
    Point delta = Point.multiply(velocity, MathUtil.toSeconds(dt));
    applyOffset(delta);
    double startElapsedTime = MathUtil.toSeconds(MathUtil.between(current, startTime));
    // The decay is computed per axis from the starting velocity, not from the previous frame's
    // velocity.
    velocity = new Point(easeOutCubic(startElapsedTime, MathUtil.toSeconds(getInertiaDuration()), previousVelocity.x), easeOutCubic(startElapsedTime, MathUtil.toSeconds(getInertiaDuration()), previousVelocity.y));
    lastTime = current;
  }

  /**
   * Falls from b at t = 0 to 0 at t = d. For example, with b = 800, d = 1.5 and t = 0.75: p =
   * -0.5, p³ + 1 = 0.875, and the result is 800 - 700 = 100.
   */
  private static double easeOutCubic(double t, double d, double b) {
    double p = (t / d) - 1;
    return -b * (p * p * p + 1) + b;
  }

  /**
   * Both arguments are ignored, so the inertia progress callback can pass nulls.
   */
  private boolean isViewportMoved(Object context, EventArgs eventargs) {

    return moved;
  }

  /**
   * Decides, when inertia is enabled, whether a release may take the plain end transition instead
   * of gliding.
   */
  private boolean shouldContinueInertia(boolean usePredictedVelocity, boolean useTimeFrame, boolean ignoreTrackedVelocity) {
    final double timeInSeconds = 0.1;
    // getSeconds keeps only whole seconds. For example, 0.4 s since lastTime gives 0 - 0.1 = -0.1.
    double time = Duration.between(lastTime, Instant.now()).getSeconds() - timeInSeconds;
    Point offset = getView().getLastEventLocation();
    // The tracker's proximity test is asked first, and a positive answer settles it without
    // computing a velocity.
    if (velocityTracker.isNear(time, offset)) {
      return true;
    }
    // The limit grows with zoom, for example 6 at zoom 2. computeVelocity returns zero for speeds
    // of 50 or less, so those releases always pass.
    return computeVelocity(usePredictedVelocity, useTimeFrame).length() <= 3.0 * (getView() != null ? getView().getZoom() : 1.0);
  }

  /**
   * Events are dropped while applyOffset is changing the viewport, so viewport updates caused by
   * the mode do not feed back into the state machine.
   */
  private void dispatchChange(Object sender, KindHolder args) {
    if (!updating) {
      controller.dispatchEvent(sender, args);
    }
  }

  /**
   * The updating flag makes nested calls do nothing. The finally block clears it even if a canvas
   * call throws.
   */
  private void applyOffset(@Nonnull Point delta) {
    if (!updating) {
      updating = true;
      try {
        // For a non-identity projection the size of the step is measured in world coordinates.
        // Otherwise the delta is scaled by zoom.
        Point translate = !getView().getProjection().isIdentity()
            ? Point.subtract(getView().toWorldCoordinates(Point.ORIGIN), getView().toWorldCoordinates(delta))
            : Point.multiply(delta, getView().getZoom());

        // For example, delta (0.04, 0) at zoom 2 gives 0.08 on x, so nothing moves and moved
        // becomes true.
        if (Math.abs(translate.x) > 0.1 || Math.abs(translate.y) > 0.1) {
          moved = false;
          // With a non-identity projection the view point is shifted directly and the constrainer
          // is not consulted.
          if (!getView().getProjection().isIdentity()) {
            // simple application of offset for rotated case
            getView().setViewPoint(Point.add(getView().getViewPoint(), delta));
            // In the rotated case, the offset is set without clamping, and moved stays false.
            return;
          }
          Bounds newVisible = getView().getViewport().translate(delta);
          // Asks the canvas constrainer where the shifted viewport may lie.
          Bounds clamped = getView().getConstrainer().constrain(getView(), newVisible, false);
          // If the constrainer changed the area, zoomTo shows the clamped bounds instead of
          // applying the raw shift.
          if (Bounds.isNotSame(clamped, newVisible)) {
            // clamp the visible area
            getView().zoomTo(clamped);
          } else {
            // simple application of offset
            getView().setViewPoint(Point.add(getView().getViewPoint(), delta));
          }
        } else {
          // A step this small marks the glide as spent. The below-threshold transition and the
          // progress callback act on this flag.
          moved = true;
        }
      } finally {
        updating = false;
      }
    }
  }

  private void handleModeChange(int newMode) {
    FeatureFlags.isDebugEnabled();
    // No samples are recorded while the viewport is updating or while inertia is off.
    if (updating || !isInertiaEnabled()) {
      return;
    }
    switch (newMode) {
      case MODE_PRESSED:
      case MODE_DRAG:
        break;
      default:
        // record the current pointer location as a velocity sample
        velocityTracker.addSample(getView().getLastEventLocation());
        break;
    }
  }

  /**
   * Derives the glide velocity from the tracker's prediction, with a dead zone, a cap, and scaling
   * by zoom.
   */
  @Nonnull
  private Point computeVelocity(boolean usePredictedVelocity, boolean useTimeFrame) {
    double time = 0.1;
    double maxTime = 0.3;
    final Point[] prediction = velocityTracker.predict(time, maxTime);
    // Uses the second prediction entry only when the caller asks for it and the tracker has one.
    // Otherwise it falls back to zero.
    Point predictedVelocity = usePredictedVelocity && prediction != null ? prediction[1] : Point.ORIGIN;
    double length = predictedVelocity.length();
    double zoom = getView() != null ? getView().getZoom() : 1d;
    // Speeds of 50 or less give no glide at all.
    if (length > 50) {
      double maximumVelocity = 3000;
      if (length > maximumVelocity) {
        // Scales the velocity down to length 3000 while keeping its direction. For example, (4000,
        // 0) becomes (3000, 0).
        predictedVelocity = Point.multiply(predictedVelocity, maximumVelocity / length);
      }
      // Negated to match the drag offsets, which are press location minus current location. At
      // zoom 2, (3000, 0) becomes (-1500, 0).
      return Point.multiply(predictedVelocity, -1 / zoom);
    }
    return Point.ORIGIN;
  }

  @Override
  public void restart() {
    // Called from the inertia callback when tryBegin fails. It cancels and resets the helper's
    // state machine.
    controller.cancelAndReset();
  }

  /**
   * Restores auto-drag, stops the glide, clears the cursor and ends the helper's interaction if
   * one is active. A repeated call only repeats the last two steps.
   */
  private void resetState() {
    if (hasSavedAllowed) {
      // Restores the value saved in startDrag and clears the marker so a later reset does not
      // restore it again.
      getView().setAutoDragEnabled(savedAllowed);
      hasSavedAllowed = false;
    }
    stopInertia();
    resetCursor();
    if (controller.isStateMachineActive()) {
      controller.endInteraction();
    }
  }

  /**
   * Disables canvas auto-drag for the duration of the drag. Listener notifications come before and
   * after the save.
   */
  private void startDrag() {
    onDragCanceled(getOrCreateState());
    controller.repaintIfNeeded();
    // Saved after the first notification, so hasSavedAllowed is set only once the value is
    // captured.
    savedAllowed = getView().isAutoDragEnabled();
    hasSavedAllowed = true;
    getView().setAutoDragEnabled(false);
    onDragEnded(getOrCreateState());
  }

  /**
   * Action for PREPARE, and also the final step after a press interrupts inertia. It fixes the
   * reference point that drag offsets are measured from.
   */
  private void handleStartInertia(SnapArgs e) {
    lastOffset = controller.getMouseState().getLocation();
    applyIdleCursor();
  }

  /**
   * Dereferences the cursor handler without a null check, so it relies on being attached.
   */
  protected void applyIdleCursor() {
    getCursorHandler().setCursor(getIdleCursor());
  }

  protected void resetCursor() {
    getCursorHandler().setCursor(null);
  }

  /**
   * Runs on the first accepted drag step only. Later steps go to handleDrag.
   */
  private void handleBegin(SnapArgs e) {
    startDrag();
    resetInertiaTracking();
  }

  /**
   * Runs on each drag step after the first: notifies listeners, records a velocity sample, moves
   * the viewport, then notifies again.
   */
  private void handleDrag(SnapArgs e) {
    onDragStarted(getOrCreateState());
    handleModeChange(MODE_START);
    applyRemainingOffset();
    onInertiaStarted(getOrCreateState());
  }

  /**
   * Each listener chain stays null until the first add, and the matching on... method skips
   * notification while it is null.
   */
  private ChangeListener.ListenerChain<ContextHolder> inertiaStartedListeners;

  /**
   * Fired by handleDrag after each offset has been applied.
   */
  protected void onInertiaStarted(@Nonnull ContextHolder context) {
    if (inertiaStartedListeners != null) {
      inertiaStartedListeners.onChanged(MoveViewportInputMode.this, context);
    }
  }

  private ChangeListener.ListenerChain<ContextHolder> dragStartedListeners;

  /**
   * Fired by handleDrag before each offset is applied.
   */
  protected void onDragStarted(@Nonnull ContextHolder context) {

    if (dragStartedListeners != null) {
      dragStartedListeners.onChanged(MoveViewportInputMode.this, context);
    }
  }

  /**
   * Each add wraps the listener with ListenerChain.of and merges it into the field through
   * ArrayUtil. The remove methods do the same with a newly wrapped listener.
   */
  public final void addDragStartedListener(@Nonnull ChangeListener<ContextHolder> evt) {
    dragStartedListeners = ArrayUtil.add(dragStartedListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void removeDragStartedListener(@Nonnull ChangeListener<ContextHolder> evt) {
    dragStartedListeners = ArrayUtil.remove(dragStartedListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void addInertiaStartedListener(@Nonnull ChangeListener<ContextHolder> evt) {
    inertiaStartedListeners = ArrayUtil.add(inertiaStartedListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void removeInertiaStartedListener(@Nonnull ChangeListener<ContextHolder> evt) {
    inertiaStartedListeners = ArrayUtil.remove(inertiaStartedListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void addInertiaFinishedListener(@Nonnull ChangeListener<ContextHolder> evt) {
    inertiaFinishedListeners = ArrayUtil.add(inertiaFinishedListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void removeInertiaFinishedListener(@Nonnull ChangeListener<ContextHolder> evt) {
    inertiaFinishedListeners = ArrayUtil.remove(inertiaFinishedListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void addDragReleasedListener(@Nonnull ChangeListener<ContextHolder> evt) {
    dragReleasedListeners = ArrayUtil.add(dragReleasedListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void removeDragReleasedListener(@Nonnull ChangeListener<ContextHolder> evt) {
    dragReleasedListeners = ArrayUtil.remove(dragReleasedListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void addDragCanceledListener(@Nonnull ChangeListener<ContextHolder> evt) {
    dragCanceledListeners = ArrayUtil.add(dragCanceledListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void removeDragCanceledListener(@Nonnull ChangeListener<ContextHolder> evt) {
    dragCanceledListeners = ArrayUtil.remove(dragCanceledListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void addDragEndedListener(@Nonnull ChangeListener<ContextHolder> evt) {
    dragEndedListeners = ArrayUtil.add(dragEndedListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void removeDragEndedListener(@Nonnull ChangeListener<ContextHolder> evt) {
    dragEndedListeners = ArrayUtil.remove(dragEndedListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void addInertiaCanceledListener(@Nonnull ChangeListener<ContextHolder> evt) {
    inertiaCanceledListeners = ArrayUtil.add(inertiaCanceledListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void removeInertiaCanceledListener(@Nonnull ChangeListener<ContextHolder> evt) {
    inertiaCanceledListeners = ArrayUtil.remove(inertiaCanceledListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void addInertiaEndedListener(@Nonnull ChangeListener<ContextHolder> evt) {
    inertiaEndedListeners = ArrayUtil.add(inertiaEndedListeners, ChangeListener.ListenerChain.of(evt));
  }

  public final void removeInertiaEndedListener(@Nonnull ChangeListener<ContextHolder> evt) {
    inertiaEndedListeners = ArrayUtil.remove(inertiaEndedListeners, ChangeListener.ListenerChain.of(evt));
  }

  private ChangeListener.ListenerChain<ContextHolder> dragReleasedListeners;

  /**
   * Fired first in startDrag, on the first drag step.
   */
  protected void onDragCanceled(@Nonnull ContextHolder context) {
    if (dragCanceledListeners != null) {
      dragCanceledListeners.onChanged(MoveViewportInputMode.this, context);
    }
  }

  private ChangeListener.ListenerChain<ContextHolder> dragCanceledListeners;

  /**
   * Fired last in startDrag, after auto-drag has been disabled.
   */
  protected void onDragEnded(@Nonnull ContextHolder context) {
    if (dragEndedListeners != null) {
      dragEndedListeners.onChanged(MoveViewportInputMode.this, context);
    }
  }

  private ChangeListener.ListenerChain<ContextHolder> dragEndedListeners;

  /**
   * Fired by handleStopInteraction after resetState has run.
   */
  protected void onDragReleased(@Nonnull ContextHolder context) {
    if (dragReleasedListeners != null) {
      dragReleasedListeners.onChanged(MoveViewportInputMode.this, context);
    }
  }

  private ChangeListener.ListenerChain<ContextHolder> inertiaFinishedListeners;

  /**
   * Fired by handleStopInteraction before resetState runs.
   */
  protected void onInertiaFinished(@Nonnull ContextHolder context) {
    if (inertiaFinishedListeners != null) {
      inertiaFinishedListeners.onChanged(MoveViewportInputMode.this, context);
    }
  }

  /**
   * Fired by handleCancel and handleCancelInertiaMouse after the glide or drag state has been torn
   * down.
   */
  protected void onInertiaCanceled(@Nonnull ContextHolder context) {
    if (inertiaCanceledListeners != null) {
      inertiaCanceledListeners.onChanged(MoveViewportInputMode.this, context);
    }
  }

  private ChangeListener.ListenerChain<ContextHolder> inertiaCanceledListeners;

  /**
   * Fired by handleCancel and handleCancelInertiaMouse before any teardown.
   */
  protected void onInertiaEnded(@Nonnull ContextHolder context) {
    if (inertiaEndedListeners != null) {
      inertiaEndedListeners.onChanged(MoveViewportInputMode.this, context);
    }
  }

  private ChangeListener.ListenerChain<ContextHolder> inertiaEndedListeners;

  /**
   * For example, a press at (100, 50) with the pointer now at (130, 40) applies (-30, 10).
   */
  private void applyRemainingOffset() {
    if (!updating) {
      applyOffset(Point.subtract(lastOffset, controller.getMouseState().getLocation()));
    }
  }

  /**
   * Bound to CLEANUP: a release in mousePrepared before any drag step.
   */
  private void handleMove(SnapArgs e) {
    resetState();
  }

  /**
   * Bound to END and RELEASE_INERTIA, and used by handleRelease. The two notifications come before
   * and after the reset.
   */
  private void handleStopInteraction(SnapArgs eventArgs) {
    onInertiaFinished(getOrCreateState());
    resetState();
    onDragReleased(getOrCreateState());
  }

  static final Symbol ON_VIEWPORT_ANIMATION_CANCELED = Symbol.intern("com.yworks.yfiles.view.input.MoveViewportInputMode#OnViewportAnimationCanceled(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  /**
   * Builds the canvas viewport listener used by attach and detach. Any symbol other than the
   * animation-canceled one throws when an event arrives.
   */
  static ChangeListener.ListenerChain createViewportBinding(final MoveViewportInputMode owner, final Symbol symbol) {

    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<EventArgs>() {
      @Override
      public void onChanged(Object source, EventArgs parameter) {
        if (symbol == MoveViewportInputMode.ON_VIEWPORT_ANIMATION_CANCELED) {
          owner.handleAnimationCanceled(source, parameter);
        } else {
          throw new IllegalArgumentException();
        }
      }
    });
  }

  /**
   * Only the animator is stopped. The state machine stays in its current state.
   */
  private void handleAnimationCanceled(Object source, EventArgs args) {

    stopInertia();
  }
}
