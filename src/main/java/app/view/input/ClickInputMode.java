/*
 * Turns pointer press, release and click events into click notifications that carry a count, 1 for
 * a single click and 2 for a double click. The state machine held by StateMachineHelper is wired
 * once by buildStateMachine on the first attach. Its predicates come from createEventPredicate and
 * its actions from createActionBinding, both of which map symbol keys onto this class's methods.
 * Each firing path ends in beginClick or onDoubleClickStart, which call the notify methods and
 * their listener chains. ClickMode decides whether a released click is held until a double-click
 * timer runs out, reported at once and again before the double click, or reported at once with
 * only the double click after it. attach must run first, because it stores the context that
 * getCanvasContext reads and registers the pointer handlers that detach removes.
 */
package app.view.input;

import app.view.PointerEventType;

import app.util.Attributes;
import app.properties.DefaultValue;

import app.binding.Lookup;
import app.binding.StyleDescriptor;
import app.geometry.AnchorLocation;
import app.geometry.GeoPoint;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.SizeD;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.Holder;
import app.util.Symbol;
import app.view.Canvas;
import app.view.Key;
import app.view.KindHolder;
import app.view.PointerEventType;
import app.view.MouseButton;

import java.awt.Cursor;
import java.time.Duration;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ClickInputMode implements InputMode {
  /**
   * Owns the state machine, the timers, the current mouse state and the cursor context that every
   * action and predicate reads.
   */
  private final StateMachineHelper helper;
  private ToolContext context;
  /**
   * Returned by getPriority. setClickCount notifies the cursor context whenever the value changes.
   */
  private int clickCount;
  private boolean enabled = true;
  /**
   * Mutable anchor that resetClickState overwrites on each press. pressLocation is pointed at this
   * same object, so it follows later presses.
   */
  private final GeoPoint pressAnchor;
  /**
   * Null until a firing action points it at pressAnchor. resetClickState clears it on every press.
   */
  private AnchorLocation pressLocation;
  /**
   * Modifier keys of the event being reported. It is reset to NONE on each press and read back
   * through getClickType.
   */
  private Key clickType = Key.NONE;
  @Nonnull
  private HitTester2 snapContext = HitTester2.ALWAYS;
  private boolean pressEnabled = true;
  /**
   * Set by markPending from a listener and cleared by beginClick and consumePending. A set flag
   * stops the repeat-click transitions from firing the count-2 event.
   */
  private boolean pendingClick = false;
  /**
   * Cursor that was showing before updateHoverCursor applied the hover cursor; it is put back when
   * the pointer leaves the accepted area.
   */
  private Cursor savedCursor;

  private Cursor hoverCursor;
  /**
   * True while updateHoverCursor's hover cursor is showing. It keeps the saved cursor from being
   * overwritten and lets setHoverCursor swap the visible cursor at once.
   */
  private boolean cursorApplied = false;
  /**
   * One chain per notification kind. Each stays null until its first add, and the notify methods
   * return early on null.
   */
  private ChangeListener.ListenerChain<ClickEvent> clickedListeners;
  private ChangeListener.ListenerChain<ClickEvent> doubleClickedListeners;
  private ChangeListener.ListenerChain<ClickEvent> pressedListeners;
  private ChangeListener.ListenerChain<ClickEvent> releasedListeners;
  private ChangeListener.ListenerChain<ClickEvent> cancelledListeners;
  private ChangeListener.ListenerChain<ClickEvent> invalidListeners;
  /**
   * Read by the released-state predicates at match time, so a change affects the next release.
   * setClickMode also resets a running machine.
   */
  private ClickMode clickMode = ClickMode.BOTH_SINGLE_CLICKS_AND_DOUBLE_CLICK;
  /**
   * Timer id for the double-click wait, kept apart from id 1, which buildStateMachine uses for the
   * 100 ms focus wait.
   */
  private static final int CLICK_TIMER_ID = 2;

  /**
   * These symbols are dispatch keys. createActionBinding and createEventPredicate compare them by
   * reference with == to pick the method to run, and an unknown key throws
   * IllegalArgumentException.
   */
  static final Symbol DEACTIVATE = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#Deactivate(com.yworks.yfiles.view.input.Transition)");
  static final Symbol ACTIVATE = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#Activate(com.yworks.yfiles.view.input.Transition)");
  static final Symbol FOCUS_GAINED = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#FocusGained(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  static final Symbol CANCEL = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#Cancel(com.yworks.yfiles.view.input.Transition)");
  static final Symbol BEGIN = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#Begin(com.yworks.yfiles.view.input.Transition)");
  static final Symbol START_DOUBLE_CLICK_TIMER = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#StartDoubleClickTimer(com.yworks.yfiles.view.input.Transition)");
  static final Symbol END_DOUBLE_CLICK = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#EndDoubleClick(com.yworks.yfiles.view.input.Transition)");
  static final Symbol MOUSE_MOVED_FAR_AWAY = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#MouseMovedFarAway(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  static final Symbol END_INVALID_DOUBLE_CLICK = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#EndInvalidDoubleClick(com.yworks.yfiles.view.input.Transition)");
  static final Symbol CANCEL_DOUBLE_CLICK = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#CancelDoubleClick(com.yworks.yfiles.view.input.Transition)");
  static final Symbol FIRE_DOUBLE_CLICK_ONLY = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#FireDoubleClickOnly(com.yworks.yfiles.view.input.Transition)");
  static final Symbol FIRE_SINGLE_CLICK = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#FireSingleClick(com.yworks.yfiles.view.input.Transition)");
  static final Symbol FIRE_SINGLE_AND_DOUBLE_CLICK = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#FireSingleAndDoubleClick(com.yworks.yfiles.view.input.Transition)");
  static final Symbol IS_INVALID_PRESS = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#IsInvalidPress(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  static final Symbol FIRE_DOUBLE_CLICK = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#FireDoubleClick(com.yworks.yfiles.view.input.Transition)");
  /**
   * Clicks held back in DOUBLE_CLICK_ONLY mode. Entries are only added by startDoubleClickTimer,
   * which runs after a clear or after removing index 0, so the list holds at most one record.
   */
  private final ArrayList<ClickRecord> pendingClicks = new ArrayList<>();
  /**
   * Makes attach build the state machine only once, however often the mode is attached again.
   */
  private boolean installed;
  static final Symbol CANVAS_ON_ENTER = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#Canvas_OnEnter(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");
  static final Symbol ON_MOUSE_MOVED = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#OnMouseMoved(java.lang.Object,com.yworks.yfiles.view.Mouse2DEventArgs)yWorks.Controls.Mouse2DEventArgs");
  // Sentinel event dispatched when the focused canvas is entered.
  private static final EventArgs clickEvent = EventArgs.EMPTY;
  /**
   * When true, the focus-gained predicate can match and divert idle and pending states into the
   * 100 ms focus wait.
   */
  private boolean suppressed;

  private MouseButton clickButton = MouseButton.LEFT;
  static final Symbol IS_VALID_CLICK = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#IsValidClick(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  static final Symbol IS_VALID_RELEASE = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#IsValidRelease(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");

  static final Symbol IS_VALID_PRESS = Symbol.intern("com.yworks.yfiles.view.input.ClickInputMode#IsValidPress(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");

  /**
   * Package-level access to the helper for code outside this class.
   */
  final StateMachineHelper getClickHelper() {
    return helper;
  }

  /**
   * Uses clickCount as the priority, so setClickCount changes this mode's priority.
   */
  @Override
  public final int getPriority() {
    return clickCount;
  }

  /**
   * The change is fired only when the value differs and a cursor context is present, for example
   * before attach none exists.
   */
  public final void setClickCount(int clickCount) {
    if (this.clickCount != clickCount) {
      this.clickCount = clickCount;
      if (getCursorContext() != null) {
        getCursorContext().fireChange();
      }
    }
  }

  public final boolean isEnabled() {
    return enabled;
  }

  /**
   * Auto-repaint follows the enabled flag and is set only on an actual change. The constructor
   * sets its starting value.
   */
  public final void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      helper.setAutoRepaint(this.enabled);
    }
  }

  /**
   * Reports success only when the helper's machine is stopped, and runs the onClickConsumed hook
   * in that case alone.
   */
  @Override
  public boolean tryBegin() {
    boolean consumed = helper.isStopped();
    if (consumed) {
      onClickConsumed();
    }
    return consumed;
  }

  /**
   * Delegates to the helper, which cancels whatever gesture is running and returns the machine to
   * its start.
   */
  @Override
  public void restart() {
    helper.cancelAndReset();
  }

  /**
   * Reads the helper's enabled state, so isSnapping and setSnapping share one flag with the
   * helper.
   */
  @Attributes(nullable = false, required = true)
  public boolean isSnapping() {
    return helper.isEnabled();
  }

  @Attributes(nullable = false, required = true)
  public void setSnapping(boolean snapping) {
    helper.setEnabled(snapping);
  }

  @Override
  public final ToolContext getContext() {
    return context;
  }

  /**
   * Dereferences context, so calling it before attach or after detach throws instead of returning
   * null.
   */
  @Nullable
  final Canvas getCanvasContext() {
    return context.getCanvas();
  }

  /**
   * Cursor context from the helper. It is null until the helper has one, and callers check for
   * null before use.
   */
  @Nullable
  protected final ConcurrencyController getCursorContext() {
    return helper.getCanvas();
  }

  // Context whose lookup answers with this mode and with the context itself.
  @Nonnull
  private ToolContext createClickContext() {
    // The holder lets the lookup return the context that is still being built. holder.value is
    // null until createWithOptions returns, so a ToolContext lookup made during construction
    // resolves to null.
    Holder holder = new Holder(null);
    // Answers InputMode with this mode and ToolContext with the new context; every other type
    // resolves to null.
    StyleDescriptor serviceProvider = new StyleDescriptor() {
      @Override
      public Object resolve(Object key, Class c) {
        if (c == InputMode.class) {
          return ClickInputMode.this;
        }
        return (c == ToolContext.class) ? holder.value : null;
      }
    };
    
    // A fresh context is built on each call. Hit tests on every move and press therefore allocate
    // a new one.
    holder.value = ToolContext.createWithOptions(this, serviceProvider);
    return (ToolContext) holder.value;
  }

  /**
   * Hook run by tryBegin when the helper's machine is stopped. It does nothing here.
   */
  protected void onClickConsumed() {}

  /**
   * Hook reached through the CANCEL action and ignoreInvalidPress. It does nothing here.
   */
  protected void onCancelled() {}

  /**
   * The machine is not built here. That happens on the first attach, once a context exists.
   */
  public ClickInputMode() {
    this.pressAnchor = new GeoPoint(0.0D, 0.0D);
    this.helper = new StateMachineHelper();
    this.helper.setAutoRepaint(isEnabled());
  }

  /**
   * Each add or remove wraps the listener in a new chain element. Removal therefore depends on
   * that element matching the one that was added.
   */
  public final void addClickedListener(@Nonnull ChangeListener<ClickEvent> listener) {
    clickedListeners = ArrayUtil.add(clickedListeners, ChangeListener.ListenerChain.<ClickEvent>of(listener));
  }

  public final void removeClickedListener(@Nonnull ChangeListener<ClickEvent> listener) {
    clickedListeners = ArrayUtil.remove(clickedListeners, ChangeListener.ListenerChain.<ClickEvent>of(listener));
  }

  public final void addDoubleClickedListener(@Nonnull ChangeListener<ClickEvent> listener) {
    doubleClickedListeners = ArrayUtil.add(doubleClickedListeners, ChangeListener.ListenerChain.<ClickEvent>of(listener));
  }

  public final void removeDoubleClickedListener(@Nonnull ChangeListener<ClickEvent> listener) {
    doubleClickedListeners = ArrayUtil.remove(doubleClickedListeners, ChangeListener.ListenerChain.<ClickEvent>of(listener));
  }

  public final void addPressedListener(@Nonnull ChangeListener<ClickEvent> listener) {
    pressedListeners = ArrayUtil.add(pressedListeners, ChangeListener.ListenerChain.<ClickEvent>of(listener));
  }

  public final void removePressedListener(@Nonnull ChangeListener<ClickEvent> listener) {
    pressedListeners = ArrayUtil.remove(pressedListeners, ChangeListener.ListenerChain.<ClickEvent>of(listener));
  }

  public final void addReleasedListener(@Nonnull ChangeListener<ClickEvent> listener) {
    releasedListeners = ArrayUtil.add(releasedListeners, ChangeListener.ListenerChain.<ClickEvent>of(listener));
  }

  public final void removeReleasedListener(@Nonnull ChangeListener<ClickEvent> listener) {
    releasedListeners = ArrayUtil.remove(releasedListeners, ChangeListener.ListenerChain.<ClickEvent>of(listener));
  }

  public final void addCancelledListener(@Nonnull ChangeListener<ClickEvent> listener) {
    cancelledListeners = ArrayUtil.add(cancelledListeners, ChangeListener.ListenerChain.<ClickEvent>of(listener));
  }

  public final void removeCancelledListener(@Nonnull ChangeListener<ClickEvent> listener) {
    cancelledListeners = ArrayUtil.remove(cancelledListeners, ChangeListener.ListenerChain.<ClickEvent>of(listener));
  }

  public final void addInvalidListener(@Nonnull ChangeListener<ClickEvent> listener) {
    invalidListeners = ArrayUtil.add(invalidListeners, ChangeListener.ListenerChain.<ClickEvent>of(listener));
  }

  public final void removeInvalidListener(@Nonnull ChangeListener<ClickEvent> listener) {
    invalidListeners = ArrayUtil.remove(invalidListeners, ChangeListener.ListenerChain.<ClickEvent>of(listener));
  }

  @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ClickMode.class, stringValue = "BOTH_SINGLE_CLICKS_AND_DOUBLE_CLICK")
  @Nonnull
  public final ClickMode getClickMode() {
    return this.clickMode;
  }

  /**
   * Resetting a running machine drops any half-finished gesture, so a held click is not completed
   * under the new mode.
   */
  @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ClickMode.class, stringValue = "BOTH_SINGLE_CLICKS_AND_DOUBLE_CLICK")
  public final void setClickMode(@Nonnull ClickMode clickMode) {
    if (this.clickMode != clickMode) {
      this.clickMode = clickMode;
      if (this.helper.hasCanvas()) {
        this.helper.resetIfRunning();
      }
    }
  }

  @Nonnull
  public final HitTester2 getSnapContext() {
    return this.snapContext;
  }

  /**
   * Read on each press, release check and pointer move. A new value takes effect with the next
   * event.
   */
  public final void setSnapContext(@Nonnull HitTester2 snapContext) {
    this.snapContext = snapContext;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isPressEnabled() {
    return this.pressEnabled;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setPressEnabled(boolean pressEnabled) {
    this.pressEnabled = pressEnabled;
  }

  @Nullable
  public final Cursor getHoverCursor() {
    return this.hoverCursor;
  }

  /**
   * The visible cursor is replaced only when the hover cursor is currently applied. Otherwise the
   * new cursor shows on the next accepted move.
   */
  public final void setHoverCursor(@Nullable Cursor hoverCursor) {
    ConcurrencyController border = getCursorContext();
    if (border != null && this.cursorApplied) {
      border.setCursor(hoverCursor);
    }
    this.hoverCursor = hoverCursor;
  }

  @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = MouseButton.class, stringValue = "LEFT")
  @Nonnull
  public final MouseButton getClickButton() {
    return this.clickButton;
  }

  @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = MouseButton.class, stringValue = "LEFT")
  public final void setClickButton(@Nonnull MouseButton button) {
    this.clickButton = button;
  }

  
  // Wires idle, pressed, released, the double-click wait and the two pending-click states.
  private void buildStateMachine() {
    // Transitions whose predicates both match the same event rely on the machine's own ordering.
    // Adding or reordering transitions can therefore change which one fires.
    final SnapSource2 machine = this.helper.getController();
    final InputState cancelState = this.helper.getCancelEvent();
    final InputState idle = this.helper.getMainGesture();
    final InputState pressed = machine.createState();
    final InputState released = machine.createState();
    final InputState doubleClickTimer = machine.createState();
    final InputState2 pressPredicate = createPressPredicate();
    final InputState2 releasePredicate = createReleasePredicate();
    final InputState2 validClick = createValidClickPredicate();
    final InputState2 pressedClick = createPressedClickPredicate();
    final InputState2 secondClick = createSecondClickPredicate();
    InputState focusWait = machine.createState();
    // Activation and deactivation keep the machine in idle and only show or clear the hover
    // cursor.
    machine.addTransition(idle, idle, this.helper.getDeactivatedMatcher(), createActionBinding(this, DEACTIVATE));
    machine.addTransition(idle, idle, this.helper.getActivatedMatcher(), createActionBinding(this, ACTIVATE));
    // The focus-gained predicate matches only the sentinel that restoreFocusedClick dispatches
    // while suppressed. It starts timer 1, so the next events are absorbed for 100 ms.
    machine.addTransition(idle, focusWait, createEventPredicate(this, FOCUS_GAINED), this.helper.startTimer(Duration.ofMillis(100), 1));
    // No action is attached: the wait ends on timer 1 or on any other event, and the machine
    // returns to idle.
    machine.addTransition(focusWait, idle, this.helper.matchesTimer(1), null);
    machine.addTransition(focusWait, idle, InputState2.matchesAny);
    machine.addTransition(focusWait, cancelState, this.helper.getCancelMatcher(), createActionBinding(this, CANCEL));
    
    // BEGIN runs resetClickState, which clears held clicks and moves pressAnchor to the press
    // point before anything is fired.
    machine.addTransition(idle, pressed, pressPredicate, createActionBinding(this, BEGIN));
    machine.addTransition(pressed, released, releasePredicate);
    machine.addTransition(pressed, pressed, pressPredicate, createActionBinding(this, BEGIN));
    // A press with no matching release, for example one followed by a move or a timeout, abandons
    // the gesture without notifying anyone.
    machine.addTransition(pressed, idle, InputState2.timeout);
    machine.addTransition(pressed, idle, InputState2.matchesAny);
    
    // In DOUBLE_CLICK_ONLY mode nothing fires on release. resetAndStartClick stores the click and
    // starts the double-click timer.
    machine.addTransition(released, doubleClickTimer, new InputState2() {
          @Override
          public boolean matches(Object source, EventArgs evt) {
            return
                (validClick.matches(source, evt) &&
                ClickInputMode.this.getClickMode() == ClickMode.DOUBLE_CLICK_ONLY);
          }
        },
        createActionBinding(this, START_DOUBLE_CLICK_TIMER));
    // Timer expiry, a confirm key, a move beyond the click threshold or a stop all run
    // fireSingleClick, which reports the held click with count 1.
    machine.addTransition(doubleClickTimer, idle, this.helper.matchesTimer(CLICK_TIMER_ID),
                              createActionBinding(this, END_DOUBLE_CLICK));
    machine.addTransition(doubleClickTimer, idle, InputState2.confirmKey,
                              createActionBinding(this, END_DOUBLE_CLICK));
    machine.addTransition(doubleClickTimer, idle, createEventPredicate(this, MOUSE_MOVED_FAR_AWAY),
                              createActionBinding(this, END_DOUBLE_CLICK));
    machine.addTransition(doubleClickTimer, idle, this.helper.getStopMatcher(),
                              createActionBinding(this, END_DOUBLE_CLICK));
    
    // A further click with a different button from the held one re-enters the wait through the
    // END_INVALID_DOUBLE_CLICK action.
    machine.addTransition(doubleClickTimer, doubleClickTimer, secondClick,
                              createActionBinding(this, END_INVALID_DOUBLE_CLICK));
    // Cancelling drops the held click without reporting it and runs the onCancelled hook.
    machine.addTransition(doubleClickTimer, cancelState, this.helper.getCancelMatcher(),
                              createActionBinding(this, CANCEL_DOUBLE_CLICK));
    // A second click with the held click's button runs onReleaseTimeout. It discards the held
    // click, so only the count-2 event fires.
    machine.addTransition(doubleClickTimer, idle, pressedClick,
                              createActionBinding(this, FIRE_DOUBLE_CLICK_ONLY));
    
    // BOTH_SINGLE_CLICKS_AND_DOUBLE_CLICK path: startClickAtPress reports the first click at once,
    // and the machine then waits here for a repeat.
    InputState bothPending = machine.createState();
    // The three released transitions differ only in the mode test. Exactly one mode matches at a
    // time, so a valid click takes exactly one of them.
    machine.addTransition(released, bothPending, new InputState2() {
        @Override
        public boolean matches(Object source, EventArgs evt) {
          return
          (validClick.matches(source, evt) &&
          ClickInputMode.this.getClickMode() ==
          ClickMode.BOTH_SINGLE_CLICKS_AND_DOUBLE_CLICK);
        }
      },
      createActionBinding(this, FIRE_SINGLE_CLICK));
    InputState initialPending = machine.createState();
    // INITIAL_SINGLE_AND_DOUBLE_CLICK path: the first click is reported at once, as in the BOTH
    // path, but a repeat later fires only the count-2 event.
    machine.addTransition(released, initialPending, new InputState2() {
        @Override
        public boolean matches(Object source, EventArgs evt) {
          return (
          validClick.matches(source, evt) && ClickInputMode.this.getClickMode() ==
          ClickMode.INITIAL_SINGLE_AND_DOUBLE_CLICK);
        }
      }, 
      createActionBinding(this, FIRE_SINGLE_CLICK));
    // A new press right after a release restarts from the pressed state with a fresh anchor.
    machine.addTransition(released, pressed, pressPredicate, 
      createActionBinding(this, BEGIN));
    machine.addTransition(released, idle, InputState2.matchesAny);
    
    
    // consumePending both tests and clears the flag. If a listener called markPending during the
    // first click, this match fails once and the repeat falls to the other transitions.
    machine.addTransition(bothPending, this.helper.getMainGesture(), new InputState2() {
          @Override
          public boolean matches(Object source, EventArgs evt) {
            return Combinators.and(validClick, InputState2.repeat)
                    .matches(source, evt) && !ClickInputMode.this.consumePending();
          }
        },
        createActionBinding(this, FIRE_SINGLE_AND_DOUBLE_CLICK));
    // From a pending state the focus sentinel also leads to the 100 ms wait, which drops the
    // pending double click.
    machine.addTransition(bothPending, focusWait, createEventPredicate(this, FOCUS_GAINED), 
        this.helper.startTimer(Duration.ofMillis(100), 1));
    final InputState bothSecondPress = machine.createState();
    // A second press is tracked in its own state so that its release returns to bothPending, where
    // the repeat test can match.
    machine.addTransition(bothPending, bothSecondPress, pressPredicate, 
      createActionBinding(this, BEGIN));
    // A release seen directly in the pending state, with no press tracked first, ends the gesture
    // through onCancelled.
    machine.addTransition(bothPending, idle, releasePredicate, 
      createActionBinding(this, CANCEL));
    // A held-type click reports another single click and stays pending.
    machine.addTransition(bothPending, bothPending, Combinators.and(validClick, InputState2.hold),
      createActionBinding(this, FIRE_SINGLE_CLICK));
    machine.addTransition(bothPending, idle, InputState2.confirmKey, null);
    // A press with the click button that the snap context rejects ends the pending gesture
    // silently.
    machine.addTransition(bothPending, idle, createEventPredicate(this, IS_INVALID_PRESS), 
      null);
    machine.addTransition(bothPending, idle, this.helper.getCancelMatcher(), 
      createActionBinding(this, CANCEL));
    machine.addTransition(bothPending, idle, this.helper.getStopMatcher(), null);
    
    
    // The release returns to bothPending without firing; the click event that follows is what
    // triggers the double-click action.
    machine.addTransition(bothSecondPress, bothPending, releasePredicate);
    
    machine.addTransition(bothSecondPress, bothSecondPress, pressPredicate, 
      createActionBinding(this, BEGIN));
    machine.addTransition(bothSecondPress, idle, InputState2.timeout);
    machine.addTransition(bothSecondPress, idle, InputState2.matchesAny);
    machine.addTransition(bothSecondPress, idle, this.helper.getCancelMatcher(), 
      createActionBinding(this, CANCEL));
    
    
    // Runs onDoubleClickStart directly. Unlike the BOTH path, no second single click is reported
    // before the count-2 event.
    machine.addTransition(initialPending, this.helper.getMainGesture(), new InputState2() {
          @Override
          public boolean matches(Object source, EventArgs evt) {
            return Combinators.and(validClick, InputState2.repeat)
                    .matches(source, evt) && !ClickInputMode.this.consumePending();
          }
        },
        createActionBinding(this, FIRE_DOUBLE_CLICK));
    machine.addTransition(initialPending, focusWait, createEventPredicate(this, FOCUS_GAINED), 
                              this.helper.startTimer(Duration.ofMillis(100), 1));
    // Same single-click repeat for held clicks as in the BOTH path.
    machine.addTransition(initialPending, initialPending, Combinators.and(validClick, InputState2.hold),
                              createActionBinding(this, FIRE_SINGLE_CLICK));
    final InputState initialSecondPress = machine.createState();
    machine.addTransition(initialPending, initialSecondPress, pressPredicate, 
                              createActionBinding(this, BEGIN));
    machine.addTransition(initialPending, idle, releasePredicate, 
                              createActionBinding(this, CANCEL));
    machine.addTransition(initialPending, idle, InputState2.confirmKey, null);
    
    // This self-loop uses the same press predicate as the move to initialSecondPress just above,
    // so which one fires depends on the machine's ordering.
    machine.addTransition(initialPending, initialPending, pressPredicate, 
                              createActionBinding(this, BEGIN));
    machine.addTransition(initialPending, idle, createEventPredicate(this, IS_INVALID_PRESS),
                              null);
    machine.addTransition(initialPending, idle, this.helper.getCancelMatcher(), 
                              createActionBinding(this, CANCEL));
    machine.addTransition(initialPending, idle, this.helper.getStopMatcher(), null);
    
    
    // As in the BOTH path, the release goes back to pending and the following click event
    // completes the double click.
    machine.addTransition(initialSecondPress, initialPending, releasePredicate);
    machine.addTransition(initialSecondPress, initialSecondPress, pressPredicate, 
                              createActionBinding(this, BEGIN));
    machine.addTransition(initialSecondPress, idle, InputState2.timeout);
    machine.addTransition(initialSecondPress, idle, InputState2.matchesAny);
    machine.addTransition(initialSecondPress, idle, this.helper.getCancelMatcher(), 
      createActionBinding(this, CANCEL));
  }

  /**
   * Binds a symbol to one private action. The multicast carries owner and symbol, so two bindings
   * made for the same pair describe the same action.
   */
  static SequenceListener.SequenceListenerMulticast createActionBinding(final ClickInputMode owner, final Symbol symbol) {
    return new SequenceListener.SequenceListenerMulticast(owner, symbol, new SequenceListener() {
      @Override
      public void onEvent(SnapArgs args) {
        
        // Mapping as coded: FIRE_DOUBLE_CLICK to onDoubleClickStart, FIRE_SINGLE_AND_DOUBLE_CLICK
        // to onPressStart, FIRE_SINGLE_CLICK to startClickAtPress, FIRE_DOUBLE_CLICK_ONLY to
        // onReleaseTimeout, CANCEL_DOUBLE_CLICK to ignoreInvalidPress, END_INVALID_DOUBLE_CLICK to
        // fireSingleAndDoubleClick, END_DOUBLE_CLICK to fireSingleClick, START_DOUBLE_CLICK_TIMER
        // to resetAndStartClick, BEGIN to resetClickState, CANCEL to onCancelTimeout, ACTIVATE to
        // onHoverEnter, and DEACTIVATE to onHoverExit.
        if (symbol == ClickInputMode.FIRE_DOUBLE_CLICK) { owner.onDoubleClickStart(args); return; } if (symbol == ClickInputMode.FIRE_SINGLE_AND_DOUBLE_CLICK) { owner.onPressStart(args); return; } if (symbol == ClickInputMode.FIRE_SINGLE_CLICK) { owner.startClickAtPress(args); return; } if (symbol == ClickInputMode.FIRE_DOUBLE_CLICK_ONLY) { owner.onReleaseTimeout(args); return; } if (symbol == ClickInputMode.CANCEL_DOUBLE_CLICK) { owner.ignoreInvalidPress(args); return; } if (symbol == ClickInputMode.END_INVALID_DOUBLE_CLICK) { owner.fireSingleAndDoubleClick(args); return; } if (symbol == ClickInputMode.END_DOUBLE_CLICK) { owner.fireSingleClick(args); return; } if (symbol == ClickInputMode.START_DOUBLE_CLICK_TIMER) { owner.resetAndStartClick(args); return; } if (symbol == ClickInputMode.BEGIN) { owner.resetClickState(args); return; } if (symbol == ClickInputMode.CANCEL) { owner.onCancelTimeout(args); return; } if (symbol == ClickInputMode.ACTIVATE) { owner.onHoverEnter(args); return; } if (symbol == ClickInputMode.DEACTIVATE) { owner.onHoverExit(args); return; } throw new IllegalArgumentException();
      }
    });
  }





  
  /**
   * Predicate factory that is resolved on every match, so an overriding canFirePress,
   * canFireRelease or canFireClick takes effect.
   */
  static InputState2 createEventPredicate(final ClickInputMode owner, final Symbol symbol) {
    return new InputState2() {
      @Override
      public boolean matches(Object source, EventArgs evt) {
        
        // Mapping as coded: IS_VALID_PRESS to canFirePress, IS_VALID_RELEASE to canFireRelease,
        // IS_VALID_CLICK to canFireClick, IS_INVALID_PRESS to canPressOutside,
        // MOUSE_MOVED_FAR_AWAY to isMovedFar, and FOCUS_GAINED to isCanvasClickSuppressed.
        if (symbol == ClickInputMode.IS_VALID_PRESS) return owner.canFirePress(source, evt); if (symbol == ClickInputMode.IS_VALID_RELEASE) return owner.canFireRelease(source, evt); if (symbol == ClickInputMode.IS_VALID_CLICK) return owner.canFireClick(source, evt); if (symbol == ClickInputMode.IS_INVALID_PRESS) return owner.canPressOutside(source, evt); if (symbol == ClickInputMode.MOUSE_MOVED_FAR_AWAY) return owner.isMovedFar(source, evt); if (symbol == ClickInputMode.FOCUS_GAINED) return owner.isCanvasClickSuppressed(source, evt); throw new IllegalArgumentException();
      }
    };
  }



  private void onHoverEnter(SnapArgs args) {
    showHoverCursor();
  }

  private void onHoverExit(SnapArgs args) {
    clearHoverCursor();
  }

  
  /**
   * Tests the canvas but sets the cursor on the cursor context. Unlike updateHoverCursor, it
   * leaves cursorApplied and savedCursor as they are.
   */
  protected void showHoverCursor() {
    if (getCanvasContext() != null) {
      getCursorContext().setCursor(getHoverCursor());
    }
  }

  
  /**
   * Sets no cursor rather than the saved one, and marks the hover cursor as no longer applied.
   */
  protected void clearHoverCursor() {
    getCursorContext().setCursor((Cursor)null);
    this.cursorApplied = false;
  }

  
  /**
   * Shared by the CANCEL action and ignoreInvalidPress, so the onCancelled hook runs on either
   * path.
   */
  private void onCancelTimeout(SnapArgs args) {
    onCancelled();
  }

  
  /**
   * Measures the distance from pressAnchor to the event in view units and compares it with the
   * canvas click threshold. It ends the double-click wait once the pointer has strayed.
   */
  private boolean isMovedFar(Object s, EventArgs evt) {
    boolean legacy = FeatureFlags.isLegacyOrder();
    
    if (!(evt instanceof KindHolder)) {
      return false;
    }
    
    // Only pointer events carry a location, which is why any other event returned false above.
    Point location = ((KindHolder)evt).getLocation();
    
    Point delta;
    // With a non-identity projection, both points are converted to view coordinates before
    // subtracting, so the zoom is already included.
    if (getCanvasContext() != null && !getCanvasContext().getProjection().isIdentity()) {
      delta = Point.subtract(getCanvasContext().toViewCoordinates(location),
                            getCanvasContext().toViewCoordinates(PointUtils.toPoint(this.pressAnchor)));
    } 
    else {
      // Legacy path: the view delta is scaled by zoom. For example, a view delta of (6, 1) at zoom
      // 2 becomes (12, 2), and 12 > 10 exceeds a 10×10 tolerance. Without the legacy flag the
      // value is replaced by the difference of the view points, which needs a canvas.
      delta = Point.multiply(
              Point.subtract(location, PointUtils.toPoint(this.pressAnchor)), 
              (getCanvasContext() != null) ? getCanvasContext().getZoom() : 1.0D);
      if (!legacy) {
        delta = Point.subtract(getCanvasContext().toViewCoordinates(location), 
                                 getCanvasContext().toViewCoordinates(PointUtils.toPoint(this.pressAnchor)));
      }
    } 
    // Either axis over its limit counts. For example, a delta of (3, 11) against 10×10 is far,
    // while (10, 10) is not, because the test is strictly greater.
    SizeD tolerance = (getCanvasContext() != null) ? getCanvasContext().getClickThreshold() : new SizeD(10.0D, 10.0D);
    return (Math.abs(delta.x) > tolerance.width || Math.abs(delta.y) > tolerance.height);
  }

  
  /**
   * Clearing first keeps at most one held click, so a new wait never fires a stale record.
   */
  private void resetAndStartClick(SnapArgs args) {
    this.pendingClicks.clear();
    startDoubleClickTimer(args);
  }

  
  /**
   * Records the click together with the current mouse state, so the buttons and modifiers can be
   * reported when the timer ends.
   */
  private void startDoubleClickTimer(SnapArgs args) {
    this.pressLocation = this.pressAnchor;
    // The timer uses the canvas's double-click time, or 500 ms without a canvas, under id 2, which
    // the wait state's timer transition matches.
    this.pendingClicks.add(0, new ClickRecord(this.helper.getMouseState(), getPressLocation()));
    (this.helper.startTimer(
      (getCanvasContext() != null) ? getCanvasContext().getDoubleClickTime() : Duration.ofMillis(500), CLICK_TIMER_ID))
      .onEvent(args);
  }

  
  /**
   * Stops the timer before reporting. If the list is empty, as after a cancel, only the timer
   * stops.
   */
  private void fireSingleClick(SnapArgs args) {
    (this.helper.stopTimer(CLICK_TIMER_ID)).onEvent(args);
    if (this.pendingClicks.size() > 0) {
      ClickRecord record = this.pendingClicks.get(0);
      beginClick(record.location, record.event);
      this.pendingClicks.remove(0);
    } 
  }

  
  /**
   * A click with another button: the held click is reported as a single click, then this click
   * becomes the held one and the timer starts again.
   */
  private void fireSingleAndDoubleClick(SnapArgs args) {
    (this.helper.stopTimer(CLICK_TIMER_ID)).onEvent(args);
    if (this.pendingClicks.size() > 0) {
      ClickRecord record = this.pendingClicks.get(0);
      beginClick(record.location, record.event);
      this.pendingClicks.remove(0);
    } 
    startDoubleClickTimer(args);
  }

  
  /**
   * Drops the held click without reporting it. The double-click timer is not stopped here.
   */
  private void ignoreInvalidPress(SnapArgs args) {
    if (this.pendingClicks.size() > 0) {
      this.pendingClicks.remove(0);
    }
    
    onCancelTimeout(args);
  }

  
  @Override
  public void attach(ToolContext context, ConcurrencyController border) {
    // Stored first, because buildStateMachine and the canvas checks below read the context through
    // getCanvasContext.
    this.context = context;
    if (!this.installed) {
      this.installed = true;
      buildStateMachine();
    } 
    // The helper attaches after the machine exists, so it starts with every transition in place.
    this.helper.attach(context, border);
    
    // Enter events drive the focus sentinel, and move events drive the hover cursor. Without a
    // canvas, neither is registered.
    if (getCanvasContext() != null) {
      getCanvasContext().addPointerListener(PointerEventType.ENTERED, createEnterHandler(this, CANVAS_ON_ENTER));
      getCanvasContext().addPointerListener(PointerEventType.MOVED, createMoveHandler(this, ON_MOUSE_MOVED));
    } 
  }

  /**
   * Enter handler keyed by owner and symbol. detach builds a new one with the same pair to remove
   * the registration.
   */
  static ChangeListener.ListenerChain<KindHolder> createEnterHandler(final ClickInputMode owner, final Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<KindHolder>() {
          @Override
          public void onChanged(Object sender, KindHolder event) {
            
            if (symbol == ClickInputMode.CANVAS_ON_ENTER) { owner.restoreFocusedClick(sender, event); return; } throw new IllegalArgumentException();
          }
        });
  }




  static ChangeListener.ListenerChain<KindHolder> createMoveHandler(final ClickInputMode owner, final Symbol symbol) {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<KindHolder>() {
          @Override
          public void onChanged(Object sender, KindHolder event) {
            
            if (symbol == ClickInputMode.ON_MOUSE_MOVED) { owner.onMouseMoved(sender, event); return; } throw new IllegalArgumentException();
          }
        });
  }



  /**
   * Only a focused canvas dispatches the sentinel. The FOCUS_GAINED predicate then matches it by
   * identity, and only while suppressed is set.
   */
  private void restoreFocusedClick(Object sender, EventArgs evt) {
    if (getCanvasContext() != null && getCanvasContext().hasFocus())
      this.helper.dispatchEvent(sender, clickEvent); 
  }
  
  @Override
  public void detach(ToolContext context) {
    // Listeners are removed before context is cleared, because getCanvasContext dereferences
    // context and would throw afterwards.
    if (getCanvasContext() != null) {
      getCanvasContext().removePointerListener(PointerEventType.ENTERED, createEnterHandler(this, CANVAS_ON_ENTER));
      getCanvasContext().removePointerListener(PointerEventType.MOVED, createMoveHandler(this, ON_MOUSE_MOVED));
    } 
    
    // The helper detaches before context is cleared, mirroring attach, where it attached after
    // context was stored.
    this.helper.detach(context);
    this.context = null;
  }
  
  private void onMouseMoved(Object sender, KindHolder evt) {
    updateHoverCursor(evt.getLocation());
  }
  
  
  /**
   * Shows the hover cursor while the snap context accepts the point and restores the saved cursor
   * once it no longer does.
   */
  private void updateHoverCursor(@Nonnull Point p) {
    boolean reverse = FeatureFlags.isReverseOrder();
    
    // Without a hover cursor there is nothing to show, so no cursor state is touched.
    if (getHoverCursor() == null || getSnapContext() == null) {
      return;
    }
    
    
    // Repeated accepted moves return early, so savedCursor keeps the cursor from before the first
    // accepted move.
    if (getSnapContext().accepts(createClickContext(), p)) {
      if (this.cursorApplied) {
        return;
      }
      
      // The cursor is saved before it is replaced, so that leaving the area can put it back.
      this.savedCursor = getCursorContext().getCursor();
      getCursorContext().setCursor(getHoverCursor());
      this.cursorApplied = true;
      if (!reverse) {
        return;
      }
    } 
    
    // Reached on a move the snap context rejects. The saved cursor returns only if the hover
    // cursor had been applied.
    if (this.cursorApplied) {
      getCursorContext().setCursor(this.savedCursor);
      this.cursorApplied = false;
    } 
  }

  
  /**
   * All three conditions must hold. The reference comparison with the sentinel means that only
   * restoreFocusedClick's dispatch can match.
   */
  private boolean isCanvasClickSuppressed(Object sender, EventArgs e) {
    return (isSuppressed() && sender == getCanvasContext() && e == clickEvent);
  }




  
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
  public final boolean isSuppressed() {
    return this.suppressed;
  }



  
  /**
   * Turning suppression off resets a running machine, so a wait entered through the focus sentinel
   * ends at once.
   */
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
  public final void setSuppressed(boolean suppressed) {
    this.suppressed = suppressed;
    if (!suppressed && this.helper.hasCanvas()) {
      this.helper.resetIfRunning();
    }
  }


  
  @Nonnull
  protected InputState2 createValidClickPredicate() {
    return createEventPredicate(this, IS_VALID_CLICK);
  }

  /**
   * A valid click is a CLICKED event whose changed buttons include the configured click button.
   */
  protected boolean canFireClick(@Nonnull Object source, @Nonnull EventArgs evt) {
    return matchesClick(evt, PointerEventType.CLICKED, getClickButton());
  }

  
  /**
   * With a held click, a repeat counts only if its buttons overlap those of the held click.
   * Otherwise it falls back to the configured button.
   */
  private InputState2 createPressedClickPredicate() {
    return new InputState2() {
      @Override
      public boolean matches(Object source, EventArgs evt) {
        if (ClickInputMode.this.pendingClicks.size() > 0) {
          // The held record's changed buttons serve as the button mask, so a second click with a
          // different button does not match.
          return ClickInputMode.matchesClick(evt, PointerEventType.CLICKED, ClickInputMode.this.pendingClicks.get(0).event.getChangedButtons());
        }
        return matchesClick(evt, PointerEventType.CLICKED, ClickInputMode.this.getClickButton());
      }
    };
  }

  
  private InputState2 createSecondClickPredicate() {
    return new InputState2() {
      @Override
      public boolean matches(Object source, EventArgs evt) {
        if (ClickInputMode.this.pendingClicks.size() > 0) {
          // Only a click with a button other than the held one matches. With nothing held this never matches.
          return evt instanceof KindHolder && ((KindHolder) evt).getType() == PointerEventType.CLICKED
              && !ClickInputMode.matchesClick(evt, PointerEventType.CLICKED, ClickInputMode.this.pendingClicks.get(0).event.getChangedButtons());
        }
        
        return false;
      }
    };
  }







  
  @Nonnull
  protected InputState2 createReleasePredicate() {
    return createEventPredicate(this, IS_VALID_RELEASE);
  }

  /**
   * A release needs only the configured button; unlike a press, the snap context is not consulted.
   */
  protected boolean canFireRelease(@Nonnull Object source, @Nonnull EventArgs evt) {
    return matchesClick(evt, PointerEventType.RELEASED, getClickButton());
  }

  
  @Nonnull
  protected InputState2 createPressPredicate() {
    return createEventPredicate(this, IS_VALID_PRESS);
  }

  /**
   * Needs both a PRESSED event with the click button and an accepting snap context at the helper's
   * current location.
   */
  protected boolean canFirePress(@Nonnull Object source, @Nonnull EventArgs evt) {
    return (matchesClick(evt, PointerEventType.PRESSED, getClickButton()) && (this.snapContext
      
      .accepts(createClickContext(), this.helper
        .getLocation())));
  }

  /**
   * Mirror of canFirePress for the same button: it matches presses where the snap context refuses.
   * It reads the location from the mouse state rather than from the helper.
   */
  protected boolean canPressOutside(@Nonnull Object source, @Nonnull EventArgs evt) {
    return (matchesClick(evt, PointerEventType.PRESSED, getClickButton()) && !(this.snapContext
      
      .accepts(createClickContext(), this.helper
        .getMouseState().getLocation())));
  }

  
  /**
   * Run by BEGIN on every accepted press. It wipes the previous gesture's held click and modifiers
   * before the new anchor is taken.
   */
  private void resetClickState(SnapArgs args) {
    this.pressLocation = null;
    this.pendingClicks.clear();
    this.clickType = Key.NONE;
    // Copies the location into the existing anchor object rather than replacing it, so
    // pressLocation, which may alias it, sees the new value.
    PointUtils.setLocation(this.pressAnchor, this.helper.getLocation());
  }

  @Nonnull
  public final Point getPressLocation() {
    // Before any press has been recorded this returns Point.ORIGIN, never null.
    return (this.pressLocation != null) ? PointUtils.toPoint(this.pressLocation) : Point.ORIGIN;
  }



  
  private void onDoubleClickCancel(SnapArgs args) {
    (this.helper.stopTimer(CLICK_TIMER_ID)).onEvent(args);
    startClickAtPress(args);
  }

  
  private void startClickAtPress(SnapArgs args) {
    this.pressLocation = this.pressAnchor;
    beginClick(getPressLocation(), this.helper.getMouseState());
  }

  
  /**
   * Reports a count-1 click. A click is reported, but further notifications depend on the buttons
   * and the reverse flag.
   */
  private void beginClick(Point location, KindHolder event) {
    boolean reverse = FeatureFlags.isReverseOrder();
    // Modifiers come from the given event. For a held record that is the state saved when the
    // timer started, not the current one.
    this.clickType = event.getModifiers();
    // When press handling is enabled and the helper is waiting for an update, it repaints and ends
    // the interaction before any listener runs.
    if (this.pressEnabled && this.helper.isWaitingForUpdate()) {
      this.helper.repaintIfNeeded();
      this.helper.endInteraction();
    } 
    
    // The click event gets a fresh context with no lookup, the location passed in, the stored
    // modifiers, the event's changed buttons and a count of 1.
    ClickEvent clickArgs = new ClickEvent(ToolContext.createWithStyle(this, (Lookup) null), location, this.clickType, event
        .getChangedButtons(), 1);
    // Clears any earlier markPending, so only a mark made by this click's listeners can stop the
    // double click that follows.
    this.pendingClick = false;
    
    // A click including the left button goes to the double-clicked chain first and, without the
    // reverse flag, then to the clicked chain and returns.
    if (MouseButton.LEFT.equals(clickArgs.getButton().and(MouseButton.LEFT))) {
      
      notifyDoubleClicked(clickArgs);
      if (!reverse) {
        
        notifyClicked(clickArgs);
        return;
      } 
    } 
    // A right-button click goes to the pressed chain before the clicked chain. This is also
    // reached by a left click when the reverse flag is set.
    if (MouseButton.RIGHT.equals(clickArgs.getButton().and(MouseButton.RIGHT))) {
      
      notifyPressed(clickArgs);
    } 
      
    notifyClicked(clickArgs);
  }

  
  /**
   * Used by the BOTH path on a repeat. The repeat is reported as another single click, then as a
   * count-2 click.
   */
  private void onPressStart(SnapArgs args) {
    this.pressLocation = this.pressAnchor;
    this.clickType = this.helper.getMouseState().getModifiers();
    
    // Stops the double-click timer and fires the single click. That clears pendingClick, so only a
    // markPending made by its listeners can set it again.
    onDoubleClickCancel(args);
    // If a listener marked the click pending, the count-2 event is skipped and the flag is
    // consumed here.
    if (!consumePending()) {
      onDoubleClickStart(args);
    }
  }

  
  /**
   * Discards the held click so that the fired double click is the only report for the pair.
   */
  private void onReleaseTimeout(SnapArgs args) {
    if (this.pendingClicks.size() > 0) {
      this.pendingClicks.remove(0);
    }
    
    onDoubleClickStart(args);
  }

  
  /**
   * Reports a count-2 click at the press location with the current mouse state's modifiers and
   * buttons.
   */
  private void onDoubleClickStart(SnapArgs args) {
    this.pressLocation = this.pressAnchor;
    boolean legacy = FeatureFlags.isLegacyOrder();
    
    this.clickType = this.helper.getMouseState().getModifiers();
    boolean legacyCopy = legacy;
    // Same repaint and end-interaction step as in beginClick, done before the listeners run.
    if (this.pressEnabled && this.helper.isWaitingForUpdate()) {
      this.helper.repaintIfNeeded();
      this.helper.endInteraction();
    } 
    
    // Unlike beginClick, this does not clear pendingClick, so a mark made earlier survives the
    // double click.
    ClickEvent clickArgs = new ClickEvent(ToolContext.createWithStyle(this, (Lookup) null), getPressLocation(), this.clickType, this.helper
        .getMouseState().getChangedButtons(), 2);
    
    // Left-button double clicks go to the cancelled chain. With the legacy flag they then go to
    // the released chain only; without it, the right-button check below also runs.
    if (MouseButton.LEFT.equals(clickArgs.getButton().and(MouseButton.LEFT))) {
      
      notifyCancelled(clickArgs);
      if (legacyCopy) {
        notifyReleased(clickArgs);
        return;
      } 
    } 
    // A right-button double click notifies the invalid chain before the released chain, which
    // every path through this method reaches.
    if (MouseButton.RIGHT.equals(clickArgs.getButton().and(MouseButton.RIGHT))) {
      notifyInvalid(clickArgs);
    }
    notifyReleased(clickArgs);
  }
  
  @Nonnull
  public final Key getClickType() {
    return this.clickType;
  }

  
  /**
   * Walks the listener array from its end toward its start and stops once the event is consumed.
   * With the reverse flag, only the last listener is called.
   */
  protected void notifyClicked(@Nonnull ClickEvent clickArgs) {
    boolean reverse = FeatureFlags.isReverseOrder();
    
    if (this.clickedListeners == null) {
      return;
    }
    ChangeListener<ClickEvent>[] listeners = this.clickedListeners.getListeners();
    
    // Consumption is checked before each call, so a listener that consumes the event stops every
    // listener that comes before it in the array.
    for (int i = listeners.length - 1; i >= 0 && !clickArgs.isConsumed(); i--) {
      ((ChangeListener)listeners[i]).onChanged(this, clickArgs);
      if (reverse) {
        break;
      }
    } 
  }

  
  /**
   * The opposite of notifyClicked: without the legacy flag, only the last listener in the array is
   * called. With it, the walk continues until the event is consumed.
   */
  protected void notifyDoubleClicked(@Nonnull ClickEvent clickArgs) {
    boolean legacy = FeatureFlags.isLegacyOrder();
    
    if (this.doubleClickedListeners == null) {
      return;
    }
    ChangeListener<ClickEvent>[] listeners = this.doubleClickedListeners.getListeners();
    
    // Listeners run from the last index toward the first.
    for (int i = listeners.length - 1; i >= 0 && !clickArgs.isConsumed(); i--) {
      ((ChangeListener)listeners[i]).onChanged(this, clickArgs);
      if (!legacy) {
        break;
      }
    } 
  }

  
  /**
   * Behaves like notifyClicked: all listeners unless the event is consumed or the reverse flag
   * limits the walk to the last one.
   */
  protected void notifyPressed(@Nonnull ClickEvent clickArgs) {
    boolean reverse = FeatureFlags.isReverseOrder();

    
    if (this.pressedListeners == null) {
      return;
    }
    ChangeListener<ClickEvent>[] listeners = this.pressedListeners.getListeners();
    
    for (int i = listeners.length - 1; i >= 0 && !clickArgs.isConsumed(); i--) {
      ((ChangeListener)listeners[i]).onChanged(this, clickArgs);
      if (reverse) {
        break;
      }
    } 
  }

  
  /**
   * Behaves like notifyDoubleClicked: only the last listener unless the legacy flag is set.
   */
  protected void notifyReleased(@Nonnull ClickEvent clickArgs) {
    boolean legacy = FeatureFlags.isLegacyOrder();
    
    if (this.releasedListeners == null) {
      return;
    }
    ChangeListener<ClickEvent>[] listeners = this.releasedListeners.getListeners();
    
    // The loop ends after one call unless the legacy flag is set, and on consumption in either
    // case.
    for (int i = listeners.length - 1; i >= 0 && !clickArgs.isConsumed(); i--) {
      ((ChangeListener)listeners[i]).onChanged(this, clickArgs);
      if (!legacy) {
        break;
      }
    } 
  }

  
  /**
   * Same single-listener rule under the legacy flag as notifyReleased.
   */
  protected void notifyCancelled(@Nonnull ClickEvent clickArgs) {
    boolean legacy = FeatureFlags.isLegacyOrder();
    
    if (this.cancelledListeners == null) {
      return;
    }
    ChangeListener<ClickEvent>[] listeners = this.cancelledListeners.getListeners();
    
    for (int i = listeners.length - 1; i >= 0 && !clickArgs.isConsumed(); i--) {
      ((ChangeListener)listeners[i]).onChanged(this, clickArgs);
      if (!legacy) {
        break;
      }
    } 
  }

  
  /**
   * Same walk as notifyPressed, where the reverse flag limits the call to the last listener.
   */
  protected void notifyInvalid(@Nonnull ClickEvent clickArgs) {
    boolean reverse = FeatureFlags.isReverseOrder();
    
    if (this.invalidListeners == null) {
      return;
    }
    ChangeListener<ClickEvent>[] listeners = this.invalidListeners.getListeners();
    
    for (int i = listeners.length - 1; i >= 0 && !clickArgs.isConsumed(); i--) {
      ((ChangeListener)listeners[i]).onChanged(this, clickArgs);
      if (reverse) {
        break;
      }
    } 
  }

  /**
   * Meant to be called by a listener during a single-click notification. It makes the next repeat
   * check skip the double click once.
   */
  public final void markPending() {
    this.pendingClick = true;
  }

  /**
   * Reads and clears the flag in one step, so each markPending suppresses at most one double
   * click.
   */
  protected boolean consumePending() {
    if (!this.pendingClick) {
      return false;
    }
    this.pendingClick = false;
    return true;
  }
  
  /**
   * The button test checks for any overlap, so an event whose changed buttons include the
   * requested one matches even if other buttons changed with it.
   */
  private static boolean matchesClick(EventArgs source, @Nonnull PointerEventType action, @Nonnull MouseButton button) {
    KindHolder event = (source instanceof KindHolder) ? (KindHolder)source : null;
    // Non-mouse events, other actions, and buttons other than the given one never match.
    return (event != null && event.getType() == action &&
        !MouseButton.NONE.equals(event.getChangedButtons().and(button)));
  }

  // A click held back while the double-click timer runs.
  private static final class ClickRecord implements Cloneable {
    /**
     * Mouse state saved when the click was held. Its buttons and modifiers are reported when the
     * click is finally fired.
     */
    public final KindHolder event;
    public final Point location;
    
    public ClickRecord() {
      this.event = null;
      this.location = new Point();
    }
    
    /**
     * Used by clone: the copy shares the event and location objects with the original.
     */
    private ClickRecord(ClickRecord other) {
      this.event = other.event;
      this.location = other.location;
    }
    @Override
    public ClickRecord clone() {
      return new ClickRecord(this);
    }

    
    public ClickRecord(KindHolder event, @Nonnull Point location) {
      this.event = event;
      this.location = location;
    }
    
    /**
     * Records are equal when both event and location are equal. A null event equals only another
     * null event.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true; 
      if (obj == null || !(obj instanceof ClickRecord)) {
        return false;
      }
      
      ClickRecord other = (ClickRecord)obj;
      return ((this.event == other.event || (
        this.event != null && this.event.equals(other.event))) && (this.location == other.location || this.location
        .equals(other.location)));
    }
    
    /**
     * Combines the two fields with multiplier 31 and uses 0 for a null event, matching equals. The
     * location is required to be non-null.
     */
    @Override
    public int hashCode() {
      return ((this.event != null) ? this.event.hashCode() : 0) * 31 + this.location.hashCode();
    }
  }
}
