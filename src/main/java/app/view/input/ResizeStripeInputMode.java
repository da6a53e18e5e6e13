/*
 * Drives an interactive resize of stripes by dragging one of their borders. A state machine with
 * start, armed, pressed and dragging states routes pointer events to handler methods, which find
 * the border cell under the pointer, set cursors and run a ResizeStripeBehavior. The behavior
 * resizes the outermost leaf stripe on the dragged side through DragResizer instances over
 * StripeBounds boxes. Depending on flags chosen at drag start, it also resizes the adjacent leaf
 * or moves content beyond the border, clamped so content is not cut off. Per-gesture state lives
 * in fields set on press and drag start and cleared on end or cancel, and listener chains are
 * notified at each phase. attach must run before any event arrives, because the first attach
 * builds the state machine.
 */
package app.view.input;

import app.util.Attributes;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import app.binding.Container2;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.GraphNode;
import app.binding.LabelNode;
import app.binding.Lookup;
import app.binding.Node2;
import app.binding.LabelBuilder;
import app.binding.StyleDescriptor;
import app.binding.TreeUtil;
import app.geometry.Accumulator;
import app.geometry.Bounds;
import app.geometry.Box;
import app.geometry.GeoPoint;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.MutableSized;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.AnchorLocation;
import app.geometry.SizeD;
import app.geometry.SizeUtils;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.CollectionUtils;
import app.util.EventArgs;
import app.util.ListUtils;
import app.util.QueryIterable;
import app.util.Stream2;
import app.util.Symbol;
import app.view.Brush;
import app.view.BrushFactory;
import app.view.Canvas;
import app.view.CanvasObject;
import app.view.CanvasObjectGroup;
import app.view.CanvasLike;
import app.view.EmptyRenderer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The priority reported to the surrounding input system comes from the mode field. The
 * stateMachine helper supplies attach and detach, the cursor sink and the pointer location that
 * every handler reads.
 */
public class ResizeStripeInputMode implements InputMode {
   /**
    * Created in the constructor and never replaced. configureStateMachine adds the states and
    * transitions to its controller on the first attach.
    */
   @Nonnull
   private final StateMachineHelper stateMachine;
   /**
    * Set by attach and cleared by detach. getCanvas, createContext users and the focus lookup at
    * the end of a drag all read it, so they need an attached mode.
    */
   private ToolContext inputContext;
   /**
    * Guards configureStateMachine so the states and transitions are added only once, even across
    * repeated attach calls.
    */
   private boolean initialized;
   /**
    * Returned as the priority. setMode notifies the cursor sink when it changes.
    */
   private int mode;
   private boolean enabled = true;
   /**
    * The border cell found under the pointer at press time. handleBeginDrag requires it, and the
    * end and cancel paths set it back to null.
    */
   private NodeLink currentTarget;
   /**
    * Non-null only between handleBeginDrag and the end or cancellation of that drag.
    * updateDragState checks it before moving anything, so drag events without it only notify
    * listeners.
    */
   private DragListener resizeOperation;
   /**
    * Anchor of the resize operation's layout at drag start. Every new position is this anchor plus
    * the pointer delta since the press.
    */
   private Point startLocation = new Point();
   /**
    * Pointer location captured at press time in handlePrepare and not updated while dragging. The
    * drag delta is measured from it, despite the field's name.
    */
   private Point currentLocation = new Point();
   /**
    * Context created at drag start. The resize operation's attach, update, commit and reset calls
    * and the lazily built drag context holder all share this one instance.
    */
   private ToolContext startContext;
   /**
    * Visual added to the canvas input-mode group while a drag runs and removed again by
    * clearResizeHandle.
    */
   private CanvasObject handle;
   /**
    * Six configurable event predicates. The bind helpers route the guard keys to four of them, and
    * createResizeOperation reads the release and end predicates directly.
    */
   private InputState2 beginPredicate;
   private InputState2 dragPredicate;
   private InputState2 pressPredicate;
   private InputState2 cancelPredicate;
   private InputState2 releasePredicate;
   private InputState2 endPredicate;
   /**
    * Identity keys that the bind helpers compare with == to choose which method an action or guard
    * calls. Only these exact instances dispatch; any other Symbol makes the bound callback throw.
    */
   static final Symbol DISARM_KEY = Symbol.intern("com.yworks.yfiles.view.input.ResizeStripeInputMode#Disarm(com.yworks.yfiles.view.input.State,com.yworks.yfiles.view.input.State)");
   static final Symbol DEACTIVATE_KEY = Symbol.intern("com.yworks.yfiles.view.input.ResizeStripeInputMode#Deactivate(com.yworks.yfiles.view.input.Transition)");
   static final Symbol IS_VALID_BEGIN_KEY = Symbol.intern("com.yworks.yfiles.view.input.ResizeStripeInputMode#IsValidBegin(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
   static final Symbol ARM_KEY = Symbol.intern("com.yworks.yfiles.view.input.ResizeStripeInputMode#Arm(com.yworks.yfiles.view.input.Transition)");
   static final Symbol ACTIVATE_KEY = Symbol.intern("com.yworks.yfiles.view.input.ResizeStripeInputMode#Activate(com.yworks.yfiles.view.input.Transition)");
   static final Symbol IS_VALID_PRESS_KEY = Symbol.intern("com.yworks.yfiles.view.input.ResizeStripeInputMode#IsValidPress(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
   static final Symbol PREPARE_KEY = Symbol.intern("com.yworks.yfiles.view.input.ResizeStripeInputMode#Prepare(com.yworks.yfiles.view.input.Transition)");
   static final Symbol IS_MUTEX_LOST_KEY = Symbol.intern("com.yworks.yfiles.view.input.StateMachineInputModeHelper#IsMutexLostEvent(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
   static final Symbol IS_VALID_CANCEL_KEY = Symbol.intern("com.yworks.yfiles.view.input.ResizeStripeInputMode#IsValidCancel(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
   static final Symbol CANCEL_DRAG_KEY = Symbol.intern("com.yworks.yfiles.view.input.ResizeStripeInputMode#CancelDrag(com.yworks.yfiles.view.input.Transition)");
   static final Symbol IS_VALID_DRAG_KEY = Symbol.intern("com.yworks.yfiles.view.input.ResizeStripeInputMode#IsValidDrag(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
   static final Symbol BEGIN_DRAG_KEY = Symbol.intern("com.yworks.yfiles.view.input.ResizeStripeInputMode#BeginDrag(com.yworks.yfiles.view.input.Transition)");
   static final Symbol IS_VALID_RELEASE_KEY = Symbol.intern("com.yworks.yfiles.view.input.ResizeStripeInputMode#IsValidRelease(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
   static final Symbol ON_DRAG_KEY = Symbol.intern("com.yworks.yfiles.view.input.ResizeStripeInputMode#OnDrag(com.yworks.yfiles.view.input.Transition)");
   static final Symbol END_DRAG_KEY = Symbol.intern("com.yworks.yfiles.view.input.ResizeStripeInputMode#EndDrag(com.yworks.yfiles.view.input.Transition)");
   /**
    * True from the start of a drag until that drag ends or is cancelled, and exposed through
    * isGuardActive.
    */
   private boolean guardActive;
   /**
    * One listener chain per phase. A null field means no listener, which each on* notifier checks
    * before calling.
    */
   private ChangeListener.ListenerChain<ContextHolder> prepareHandlers;
   private ChangeListener.ListenerChain<ContextHolder> finishHandlers;
   private ChangeListener.ListenerChain<ContextHolder> beginHandlers;
   private ChangeListener.ListenerChain<ContextHolder> startHandlers;
   private ChangeListener.ListenerChain<ContextHolder> dragHandlers;
   private ChangeListener.ListenerChain<ContextHolder> dragEndHandlers;
   private ChangeListener.ListenerChain<ContextHolder> cancelHandlers;
   private ChangeListener.ListenerChain<ContextHolder> releaseHandlers;
   /**
    * The graph node whose GraphContext lookup is the same object as the target stripe's. The
    * resize operation and the handle renderer are built relative to it.
    */
   private Node2 resizeItem;
   /**
    * Holder handed to phase listeners. It is built lazily and dropped at each drag start, so it
    * wraps that drag's start context.
    */
   private ContextHolder dragContext;
   /**
    * Cursor fields start from predefined AWT cursor types. Armed and pressed states choose among
    * them by target type and orientation.
    */
   private Cursor stripeCursor = Cursor.getPredefinedCursor(10);
   private Cursor horizontalStripeCursor = Cursor.getPredefinedCursor(10);
   private Cursor verticalStripeCursor = Cursor.getPredefinedCursor(0);
   private Cursor handleCursor = Cursor.getPredefinedCursor(8);
   private Cursor handleHoverCursor = Cursor.getPredefinedCursor(8);
   private Cursor handleDragCursor = Cursor.getPredefinedCursor(0);
   /**
    * The armed state created in configureStateMachine. Cursor setters compare the controller's
    * current state with it to decide whether a new cursor is shown at once.
    */
   private InputState armedState;
   /**
    * Orientation flag. handleArm sets it to true, and during a drag the behavior changes it
    * depending on whether the primary operation reached the requested coordinate.
    */
   private boolean horizontal = true;

   final StateMachineHelper getStateMachine() {
      return this.stateMachine;
   }

   @Override
   public final int getPriority() {
      return this.mode;
   }

   /**
    * Notifies the cursor sink only when the value actually changes, so setting the same priority
    * twice fires nothing.
    */
   public final void setMode(int value) {
      if (this.mode != value) {
         this.mode = value;
         if (this.getCursorSink() != null) {
            this.getCursorSink().fireChange();
         }
      }
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   /**
    * Auto-repaint on the helper follows this flag. The constructor seeds the helper with the
    * default of true before any call here.
    */
   public final void setEnabled(boolean value) {
      if (this.enabled != value) {
         this.enabled = value;
         this.stateMachine.setAutoRepaint(this.enabled);
      }
   }

   @Override
   public void attach(ToolContext context, ConcurrencyController controller) {
      this.inputContext = context;
      // The first attach builds the state machine. Later attaches reuse it and only pass the new
      // context and controller on to the helper.
      if (!this.initialized) {
         this.initialized = true;
         this.configureStateMachine();
      }

      this.stateMachine.attach(context, controller);
   }

   @Override
   public boolean tryBegin() {
      // Reports whether the helper's machine is stopped. Only in that case is the onCommitted hook
      // called before returning true.
      boolean stopped = this.stateMachine.isStopped();
      if (stopped) {
         this.onCommitted();
      }

      return stopped;
   }

   @Override
   public void restart() {
      // Cancels whatever the helper is doing and resets it to its initial state. Handler fields
      // are cleaned up only if a cancel action runs as part of that.
      this.stateMachine.cancelAndReset();
   }

   @Attributes(nullable = false, required = true)
   public boolean isActive() {
      return this.stateMachine.isEnabled();
   }

   @Attributes(nullable = false, required = true)
   public void setActive(boolean value) {
      this.stateMachine.setEnabled(value);
   }

   @Override
   public final ToolContext getContext() {
      return this.inputContext;
   }

   @Nullable
   final Canvas getCanvas() {
      return this.inputContext.getCanvas();
   }

   @Nullable
   protected final ConcurrencyController getCursorSink() {
      // The cursor sink is the helper's canvas-side controller and may be null. setMode,
      // handlePrepare and the cursor setters check it before use.
      return this.stateMachine.getCanvas();
   }

   private void repaintCanvas() {
      // Repaints only while attached to a context that has a canvas, so it can be called from any
      // handler.
      if (this.inputContext != null && this.inputContext.getCanvas() != null) {
         this.inputContext.getCanvas().repaint();
      }
   }

   /**
    * Empty hooks for subclasses. onActivated runs on the activate action, onCommitted from
    * tryBegin, and onCancelled at the end of handleCancelDrag.
    */
   protected void onActivated() {
   }

   protected void resetInteraction() {
      // Runs on deactivation. It removes any drag handle, ends an active helper interaction and
      // clears the cursor, in that order.
      this.clearResizeHandle();
      if (this.stateMachine.isStateMachineActive()) {
         this.stateMachine.endInteraction();
      }

      this.getCursorSink().setCursor((Cursor)null);
   }

   protected void onCommitted() {
   }

   protected void onCancelled() {
   }

   public ResizeStripeInputMode() {
      // The helper's auto-repaint is set from the enabled default of true before the final field
      // is assigned.
      StateMachineHelper controller = new StateMachineHelper();
      controller.setAutoRepaint(this.isEnabled());
      this.stateMachine = controller;
      // Default predicates. The guard keyed as release tests the cancel predicate (a button
      // release), the cancel guard tests the press predicate (Escape or lost capture), and the
      // press guard tests the begin predicate (a button press), as wired in bindStateGuard.
      this.setCancelPredicate(InputMatchers.released());
      this.setPressPredicate(Combinators.or(KeyMatchers.escapePressed(), InputMatchers.lostCapture()));
      this.setDragPredicate(InputMatchers.dragged());
      this.setBeginPredicate(InputMatchers.pressed());
      // The release and end predicates are not state guards. createResizeOperation evaluates them
      // against the mouse state when a drag starts to choose the resize behavior's two flags.
      this.setReleasePredicate(KeyMatchers.keyMatchOne());
      this.setEndPredicate(KeyMatchers.keyMatchThree());
   }

   @Nonnull
   public final InputState2 getBeginPredicate() {
      return this.beginPredicate;
   }

   public final void setBeginPredicate(@Nonnull InputState2 value) {
      this.beginPredicate = value;
   }

   private boolean testBegin(Object sender, EventArgs e) {
      // Each test helper reads its predicate through the getter at call time, so a predicate
      // replaced after attach applies to the next event.
      return this.getBeginPredicate().matches(sender, e);
   }

   @Nonnull
   public final InputState2 getDragPredicate() {
      return this.dragPredicate;
   }

   public final void setDragPredicate(@Nonnull InputState2 value) {
      this.dragPredicate = value;
   }

   private boolean testDrag(Object sender, EventArgs e) {
      return this.getDragPredicate().matches(sender, e);
   }

   @Nonnull
   public final InputState2 getPressPredicate() {
      return this.pressPredicate;
   }

   public final void setPressPredicate(@Nonnull InputState2 value) {
      this.pressPredicate = value;
   }

   private boolean testPress(Object sender, EventArgs e) {
      return this.getPressPredicate().matches(sender, e);
   }

   @Nonnull
   public final InputState2 getCancelPredicate() {
      return this.cancelPredicate;
   }

   public final void setCancelPredicate(@Nonnull InputState2 value) {
      this.cancelPredicate = value;
   }

   private boolean testCancel(Object sender, EventArgs e) {
      return this.getCancelPredicate().matches(sender, e);
   }

   @Nonnull
   public final InputState2 getReleasePredicate() {
      return this.releasePredicate;
   }

   public final void setReleasePredicate(@Nonnull InputState2 value) {
      this.releasePredicate = value;
   }

   @Nonnull
   public final InputState2 getEndPredicate() {
      return this.endPredicate;
   }

   public final void setEndPredicate(@Nonnull InputState2 value) {
      this.endPredicate = value;
   }

   private void configureStateMachine() {
      // States come from the helper's controller. start is the helper's main gesture state, and
      // armed, pressed and dragging are created here.
      SnapSource2 machine = this.stateMachine.getController();
      InputState start = this.stateMachine.getMainGesture();
      InputState armed = machine.createState();
      this.armedState = armed;
      // Listener on the start state that clears the cursor through resetCursor. It is the only use
      // of the disarm key.
      start.addTouchListener(bindTransitionAction(this, DISARM_KEY)::onPair);
      InputState dragging = machine.createState();
      InputState pressed = machine.createState();
      // While idle, a deactivation event loops on start and resets the interaction.
      machine.addTransition(start, start, this.stateMachine.getDeactivatedMatcher(), bindInputAction(this, DEACTIVATE_KEY));
      // Registered ahead of the plain activation loop below. When activation arrives with a border
      // cell under the pointer, the machine activates and arms in one step.
      machine.addTransition(start, armed, Combinators.and(this.stateMachine.getActivatedMatcher(), bindStateGuard(this, IS_VALID_BEGIN_KEY)), Combinators.sequence(bindInputAction(this, ACTIVATE_KEY), bindInputAction(this, ARM_KEY)));
      machine.addTransition(start, start, this.stateMachine.getActivatedMatcher(), bindInputAction(this, ACTIVATE_KEY));
      // Pointer events over a border cell arm the mode and set the hover cursor.
      machine.addTransition(start, armed, bindStateGuard(this, IS_VALID_BEGIN_KEY), bindInputAction(this, ARM_KEY));
      // From armed, the begin predicate (a press by default) moves to pressed and records the
      // target and press point.
      machine.addTransition(armed, pressed, bindStateGuard(this, IS_VALID_PRESS_KEY), bindInputAction(this, PREPARE_KEY));
      // Staying over a border re-runs handleArm, so the cursor follows the type of cell under the
      // pointer.
      machine.addTransition(armed, armed, bindStateGuard(this, IS_VALID_BEGIN_KEY), bindInputAction(this, ARM_KEY));
      // A lost-mutex event keeps the machine armed with no action.
      machine.addTransition(armed, armed, bindMutexGuard(this.stateMachine, IS_MUTEX_LOST_KEY));
      // Catch-all transition back to start, registered after the specific transitions out of
      // armed.
      machine.addTransition(armed, start, InputState2.anyEvent);
      // Escape or lost capture while pressed cancels. No resize operation exists yet, so the
      // cancel action only notifies listeners and clears target state.
      machine.addTransition(pressed, start, bindStateGuard(this, IS_VALID_CANCEL_KEY), bindInputAction(this, CANCEL_DRAG_KEY));
      machine.addTransition(pressed, start, this.stateMachine.getCancelMatcher(), bindInputAction(this, CANCEL_DRAG_KEY));
      // The first drag event after the press starts the resize.
      machine.addTransition(pressed, dragging, bindStateGuard(this, IS_VALID_DRAG_KEY), bindInputAction(this, BEGIN_DRAG_KEY));
      // Releasing without a drag returns to armed through the same cancel action. A plain click
      // therefore fires the release and cancel listeners and onCancelled.
      machine.addTransition(pressed, armed, bindStateGuard(this, IS_VALID_RELEASE_KEY), bindInputAction(this, CANCEL_DRAG_KEY));
      // While dragging, Escape, lost capture or the helper's cancel matcher go through
      // handleCancelDrag, which puts the bounds back at the start.
      machine.addTransition(dragging, start, bindStateGuard(this, IS_VALID_CANCEL_KEY), bindInputAction(this, CANCEL_DRAG_KEY));
      machine.addTransition(dragging, start, this.stateMachine.getCancelMatcher(), bindInputAction(this, CANCEL_DRAG_KEY));
      // Each further drag event updates the preview through handleOnDrag.
      machine.addTransition(dragging, dragging, bindStateGuard(this, IS_VALID_DRAG_KEY), bindInputAction(this, ON_DRAG_KEY));
      // A release with a border still under the pointer commits and goes straight back to armed. A
      // release anywhere else commits through the helper's stop event.
      machine.addTransition(dragging, armed, Combinators.and(bindStateGuard(this, IS_VALID_RELEASE_KEY), bindStateGuard(this, IS_VALID_BEGIN_KEY)), bindInputAction(this, END_DRAG_KEY));
      machine.addTransition(dragging, this.stateMachine.getStopEvent(), bindStateGuard(this, IS_VALID_RELEASE_KEY), bindInputAction(this, END_DRAG_KEY));
   }

   static StatePairListener.StatePairListenerSet bindTransitionAction(ResizeStripeInputMode owner, Symbol key) {
      // Wraps a state-pair callback keyed by a Symbol. A key other than the disarm key throws when
      // the listener fires, not when it is bound.
      return new StatePairListener.StatePairListenerSet(owner, key, new StatePairListener() {
         @Override
         public void onPair(InputState e1, InputState e2) {
            if (key == ResizeStripeInputMode.DISARM_KEY) {
               owner.resetCursor(e1, e2);
            } else {
               throw new IllegalArgumentException();
            }
         }
      });
   }

   static SequenceListener.SequenceListenerMulticast bindInputAction(ResizeStripeInputMode owner, Symbol key) {
      // Creates a multicast action that dispatches to one handler method by key identity. An
      // unknown key throws IllegalArgumentException only when the action runs.
      return new SequenceListener.SequenceListenerMulticast(owner, key, new SequenceListener() {
         @Override
         public void onEvent(SnapArgs event) {
            if (key == ResizeStripeInputMode.END_DRAG_KEY) {
               owner.handleEndDrag(event);
            } else if (key == ResizeStripeInputMode.ON_DRAG_KEY) {
               owner.handleOnDrag(event);
            } else if (key == ResizeStripeInputMode.BEGIN_DRAG_KEY) {
               owner.handleBeginDrag(event);
            } else if (key == ResizeStripeInputMode.CANCEL_DRAG_KEY) {
               owner.handleCancelDrag(event);
            } else if (key == ResizeStripeInputMode.PREPARE_KEY) {
               owner.handlePrepare(event);
            } else if (key == ResizeStripeInputMode.ACTIVATE_KEY) {
               owner.handleActivate(event);
            } else if (key == ResizeStripeInputMode.ARM_KEY) {
               owner.handleArm(event);
            } else if (key == ResizeStripeInputMode.DEACTIVATE_KEY) {
               owner.handleDeactivate(event);
            } else {
               throw new IllegalArgumentException();
            }
         }
      });
   }

   static InputState2 bindStateGuard(ResizeStripeInputMode owner, Symbol key) {
      // Maps each guard key to a test by key, not by name. Release uses the cancel predicate, drag
      // the drag predicate, cancel the press predicate and press the begin predicate. Begin asks
      // whether a border cell lies under the pointer.
      return new InputState2() {
         @Override
         public boolean matches(Object sender, EventArgs e) {
            if (key == ResizeStripeInputMode.IS_VALID_RELEASE_KEY) {
               return owner.testCancel(sender, e);
            } else if (key == ResizeStripeInputMode.IS_VALID_DRAG_KEY) {
               return owner.testDrag(sender, e);
            } else if (key == ResizeStripeInputMode.IS_VALID_CANCEL_KEY) {
               return owner.testPress(sender, e);
            } else if (key == ResizeStripeInputMode.IS_VALID_PRESS_KEY) {
               return owner.testBegin(sender, e);
            } else if (key == ResizeStripeInputMode.IS_VALID_BEGIN_KEY) {
               return owner.isValidBegin(sender, e);
            } else {
               throw new IllegalArgumentException();
            }
         }
      };
   }

   static InputState2 bindMutexGuard(StateMachineHelper owner, Symbol key) {
      // Delegates to the helper's own mutex-lost check, so this guard is bound to the helper
      // rather than to the mode.
      return new InputState2() {
         @Override
         public boolean matches(Object sender, EventArgs e) {
            if (key == ResizeStripeInputMode.IS_MUTEX_LOST_KEY) {
               return owner.isMutexLostEvent(sender, e);
            } else {
               throw new IllegalArgumentException();
            }
         }
      };
   }

   private void handleActivate(SnapArgs object) {
      this.onActivated();
   }

   private void handleDeactivate(SnapArgs object) {
      this.resetInteraction();
   }

   private void handleEndDrag(SnapArgs object) {
      // Applies the final pointer position to the preview before any listener sees it.
      this.updateDragState();
      boolean legacy = FeatureFlags.isLegacy();
      ContextHolder dragContext = this.getOrCreateDragContext();
      // Prepare listeners fire before the helper's interaction ends.
      this.onPrepare(dragContext);
      this.stateMachine.endInteraction();
      DragListener dragListener = this.resizeOperation;
      boolean strict = legacy;
      if (dragListener != null) {
         // The field is cleared before the commit call, so any later updateDragState skips the
         // finished operation.
         this.resizeOperation = null;
         Point currentLocation = this.stateMachine.getLocation();
         // Worked example: startLocation (100, 50), press point (120, 60) and release at (150, 60)
         // give a delta of (30, 0) and a commit at (130, 50).
         Point newLocation = Point.add(this.startLocation, Point.subtract(currentLocation, this.currentLocation));
         dragListener.transformBounds(this.startContext, this.startLocation, newLocation);
      }

      // Teardown order: guard off, handle removed, finish listeners notified, then target and item
      // cleared.
      this.setGuardActive(false);
      this.clearResizeHandle();
      this.onFinish(dragContext);
      this.currentTarget = null;
      this.resizeItem = null;
      // If a focus feature is found it is reset. In legacy mode that also skips the content-bounds
      // update below.
      FocusFeature focusFeature = this.inputContext.lookup(FocusFeature.class);
      if (focusFeature != null) {
         focusFeature.reset();
         if (strict) {
            return;
         }
      }

      // The canvas content bounds are recomputed with zero insets when the canvas is a CanvasLike.
      if (this.getCanvas() instanceof CanvasLike) {
         ((CanvasLike)this.getCanvas()).updateContentBounds(new Insets());
      }
   }

   private void handleCancelDrag(SnapArgs object) {
      // May create a holder when no drag started, as after a release or Escape while only pressed.
      // That holder wraps a fresh context and stays cached until the next drag start.
      ContextHolder dragContext = this.getOrCreateDragContext();
      this.onRelease(dragContext);
      this.stateMachine.endInteraction();
      DragListener dragListener = this.resizeOperation;
      this.resizeOperation = null;
      // attachBounds puts the operation back at the start position and releases its side effects.
      // The repaint then shows the restored layout.
      if (dragListener != null) {
         dragListener.attachBounds(this.startContext, this.startLocation);
         this.repaintCanvas();
      }

      this.setGuardActive(false);
      this.clearResizeHandle();
      this.onCancel(dragContext);
      this.currentTarget = null;
      this.resizeItem = null;
      this.onCancelled();
   }

   protected boolean isValidBegin(@Nonnull Object sender, @Nonnull EventArgs args) {
      // Ignores sender and args. Only whether findResizeTarget finds a border cell at the helper's
      // current location matters.
      return this.findResizeTarget(this.stateMachine.getLocation()) != null;
   }

   private NodeLink findResizeTarget(@Nonnull Point location) {
      // Hit-tests for a handler item at the location. Without one, or without a CellIterable on
      // it, there is no target.
      Node2 resizeItem = this.findResizeItem(location);
      if (resizeItem != null) {
         CellIterable cellIterable = resizeItem.lookup(CellIterable.class);
         if (cellIterable != null) {
            // Takes the first cell there whose owner is the near or far border flag. Other cells,
            // such as stripe interiors, are skipped, and the result is null if none qualifies.
            return Stream2.firstMatchOrNull(ListUtils.toArrayList(cellIterable.cells(this.getContext(), location, resizeItem)), new Function<NodeLink, Boolean>() {
               @Override
               public Boolean apply(NodeLink input) {
                  return CellFlag.FAR_BORDER.equals(input.getOwner()) || CellFlag.NEAR_BORDER.equals(input.getOwner());
               }
            });
         }
      }

      return null;
   }

   private void handleArm(SnapArgs object) {
      // Arming always resets orientation to horizontal, so each new hover starts from the
      // horizontal cursor set.
      this.horizontal = true;
      NodeLink resizeStripe = this.findResizeTarget(this.stateMachine.getLocation());
      if (resizeStripe != null) {
         // LabelBuilder nodes get the stripe cursor and other nodes the handle cursor. With no
         // border under the pointer the cursor is left unchanged.
         this.getCursorSink().setCursor(this.isNodeRecord(resizeStripe) ? this.getStripeCursor() : this.getHandleCursor());
      }
   }

   private void resetCursor(InputState e1, InputState e2) {
      // Both states are ignored. Any transition this listener sees clears the cursor.
      this.getCursorSink().setCursor((Cursor)null);
   }

   private void handlePrepare(SnapArgs object) {
      Point location = this.stateMachine.getLocation();
      // The press point is recorded as the drag-delta reference even when no target is found.
      this.currentLocation = location;
      this.currentTarget = this.findResizeTarget(location);
      if (this.currentTarget == null) {
         return;
      } else {
         GraphContext graphContext = this.currentTarget.getNode().getLookup();
         // Without a graph context the method stops with currentTarget set but resizeItem
         // unchanged. resizeItem is null after any completed or cancelled gesture, so begin-drag
         // then does nothing.
         if (graphContext == null) {
            return;
         } else {
            ConcurrencyController sink = this.getCursorSink();
            if (sink != null) {
               sink.setCursor(this.isNodeRecord(this.currentTarget) ? this.getHorizontalStripeCursor() : this.getHandleHoverCursor());
            }

            // The owning node is found by identity of its GraphContext lookup among all graph
            // nodes. With no graph or no match, resizeItem stays null and handleBeginDrag does
            // nothing.
            this.resizeItem = null;
            if (this.getContext() != null) {
               Graph graph = ControlFlags.findGraph(this.getContext());
               if (graph != null) {
                  this.resizeItem = Stream2.firstMatchOrNull(graph.getNodes(), new Function<Node2, Boolean>() {
                     @Override
                     public Boolean apply(Node2 node) {
                        return node.lookup(GraphContext.class) == graphContext;
                     }
                  });
               }
            }
         }
      }
   }

   private boolean isNodeRecord(NodeLink resizeStripe) {
      // True when the target cell belongs to a LabelBuilder. Callers use it to choose between the
      // stripe and handle cursor families.
      return resizeStripe.getNode() instanceof LabelBuilder;
   }

   private void handleBeginDrag(SnapArgs object) {
      // Needs both a target cell and its owning graph node from handlePrepare. Otherwise drag
      // events only notify listeners.
      if (this.currentTarget != null && this.resizeItem != null) {
         this.stateMachine.repaintIfNeeded();
         LabelNode resizeNode = this.currentTarget.getNode();
         // Dropping the cached holder makes getOrCreateDragContext wrap the new start context
         // rather than an older one.
         this.dragContext = null;
         this.startContext = this.createContext();
         ContextHolder dragContext = this.getOrCreateDragContext();
         this.onBeginDrag(dragContext);
         // The handle is installed before the operation exists. Its renderer is built from
         // resizeItem.
         this.installResizeHandle(resizeNode, this.startContext);
         this.resizeOperation = this.createResizeOperation(resizeNode, this.resizeItem);
         // attach must run before getLayout, because the anchor comes from the primary
         // DragResizer. If attach returned early, getLayout yields a new GeoPoint.
         this.resizeOperation.attach(this.startContext);
         this.startLocation = PointUtils.toPoint(this.resizeOperation.getLayout());
         this.setGuardActive(true);
         this.onDragStart(dragContext);
         // Applies the current pointer position at once, so the preview matches the pointer from
         // the first drag event.
         this.updateDragState();
      }
   }

   private Node2 findResizeItem(@Nonnull Point location) {
      // Delegates hit testing to TableEditorInputMode.findHandler, which may return null.
      return TableEditorInputMode.findHandler(this.getCanvas(), this.getContext(), location);
   }

   private DragListener createResizeOperation(LabelNode outer, Node2 root) {
      // isPrimary comes from the release predicate and includeNeighbors from the negated end
      // predicate, both tested against the mouse state at this moment. Changing a key during the
      // drag has no further effect.
      return new ResizeStripeBehavior(
         outer,
         root,
         this.currentTarget.getOwner(),
         this.getReleasePredicate().matches(this.getCanvas(), this.stateMachine.getMouseState()),
         !this.getEndPredicate().matches(this.getCanvas(), this.stateMachine.getMouseState())
      );
   }

   private void handleOnDrag(SnapArgs object) {
      // Drag listeners fire before the preview update and drag-end listeners after it, on every
      // drag event rather than only at release.
      ContextHolder holder = this.getOrCreateDragContext();
      this.onDrag(holder);
      this.updateDragState();
      this.onDragEnd(holder);
   }

   private ContextHolder getOrCreateDragContext() {
      ContextHolder dragContext;
      // Returns the cached holder if there is one. Otherwise it wraps startContext, or a new
      // context built for this mode when no drag has started.
      if (this.dragContext != null) {
         dragContext = this.dragContext;
      } else {
         ToolContext context = this.startContext != null ? this.startContext : ToolContext.createWithStyle(this, (Lookup)null);
         dragContext = new ContextHolder(context);
         this.dragContext = dragContext;
      }

      return dragContext;
   }

   public final boolean isGuardActive() {
      return this.guardActive;
   }

   private void setGuardActive(boolean value) {
      this.guardActive = value;
   }

   public final void addPrepareHandler(@Nonnull ChangeListener<ContextHolder> value) {
      // Each add and remove combines the single listener into or out of its chain through
      // ArrayUtil. The on* notifiers call whatever chain results.
      this.prepareHandlers = ArrayUtil.add(this.prepareHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void removePrepareHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.prepareHandlers = ArrayUtil.remove(this.prepareHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void addFinishHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.finishHandlers = ArrayUtil.add(this.finishHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void removeFinishHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.finishHandlers = ArrayUtil.remove(this.finishHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void addBeginHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.beginHandlers = ArrayUtil.add(this.beginHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void removeBeginHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.beginHandlers = ArrayUtil.remove(this.beginHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void addStartHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.startHandlers = ArrayUtil.add(this.startHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void removeStartHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.startHandlers = ArrayUtil.remove(this.startHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void addDragHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.dragHandlers = ArrayUtil.add(this.dragHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void removeDragHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.dragHandlers = ArrayUtil.remove(this.dragHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void addDragEndHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.dragEndHandlers = ArrayUtil.add(this.dragEndHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void removeDragEndHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.dragEndHandlers = ArrayUtil.remove(this.dragEndHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void addCancelHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.cancelHandlers = ArrayUtil.add(this.cancelHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void removeCancelHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.cancelHandlers = ArrayUtil.remove(this.cancelHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void addReleaseHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.releaseHandlers = ArrayUtil.add(this.releaseHandlers, ChangeListener.ListenerChain.of(value));
   }

   public final void removeReleaseHandler(@Nonnull ChangeListener<ContextHolder> value) {
      this.releaseHandlers = ArrayUtil.remove(this.releaseHandlers, ChangeListener.ListenerChain.of(value));
   }

   protected void onBeginDrag(@Nonnull ContextHolder value) {
      // Protected notifiers pass this mode as the sender. A subclass that overrides one must call
      // super to keep its listeners informed.
      if (this.beginHandlers != null) {
         this.beginHandlers.onChanged(this, value);
      }
   }

   protected void onDragStart(@Nonnull ContextHolder value) {
      if (this.startHandlers != null) {
         this.startHandlers.onChanged(this, value);
      }
   }

   protected void onDrag(@Nonnull ContextHolder value) {
      if (this.dragHandlers != null) {
         this.dragHandlers.onChanged(this, value);
      }
   }

   protected void onDragEnd(@Nonnull ContextHolder value) {
      if (this.dragEndHandlers != null) {
         this.dragEndHandlers.onChanged(this, value);
      }
   }

   protected void onFinish(@Nonnull ContextHolder value) {
      if (this.finishHandlers != null) {
         this.finishHandlers.onChanged(this, value);
      }
   }

   protected void onPrepare(@Nonnull ContextHolder value) {
      if (this.prepareHandlers != null) {
         this.prepareHandlers.onChanged(this, value);
      }
   }

   protected void onCancel(@Nonnull ContextHolder value) {
      if (this.cancelHandlers != null) {
         this.cancelHandlers.onChanged(this, value);
      }
   }

   protected void onRelease(@Nonnull ContextHolder value) {
      if (this.releaseHandlers != null) {
         this.releaseHandlers.onChanged(this, value);
      }
   }

   private void updateDragState() {
      // Maps the pointer delta since the press onto the operation's start anchor. With anchor
      // (100, 50), press (120, 60) and pointer (110, 75), the operation gets (90, 65).
      Point currentLocation = this.stateMachine.getLocation();
      DragListener operation = this.resizeOperation;
      if (operation != null) {
         Point position = Point.add(this.startLocation, Point.subtract(currentLocation, this.currentLocation));
         operation.updateBounds(this.startContext, this.startLocation, position);
      }

      // Without a running operation neither the update nor the repaint happens.
      if (operation != null) {
         this.repaintCanvas();
      }
   }

   private ToolContext createContext() {
      // A fresh context for this mode with no extra lookup. applyHorizontalCursor looks for this
      // mode as the context's state.
      return ToolContext.createWithStyle(this, (Lookup)null);
   }

   @Override
   public void detach(ToolContext context) {
      // The helper detaches first. Clearing inputContext afterwards makes repaintCanvas a no-op
      // until the next attach.
      this.stateMachine.detach(context);
      this.inputContext = null;
   }

   private void installResizeHandle(LabelNode node, ToolContext context) {
      // Skipped when the context has no canvas. Otherwise the handle is shown in the canvas
      // input-mode group.
      Canvas canvas = context.getCanvas();
      if (canvas == null) {
         return;
      } else {
         Brush renderer = this.createResizeHandler(node, context);
         this.handle = canvas.getInputModeGroup().addObject(renderer, BrushFactory.RADIAL_BRUSH);
         this.handle.setVisible(true);
      }
   }

   private Brush createResizeHandler(LabelNode node, ToolContext context) {
      // Uses the node's PolicyFactory when it has one, with resizeItem as the owner. Without it,
      // an empty renderer is drawn.
      PolicyFactory factory = node.lookup(PolicyFactory.class);
      return factory != null ? factory.create(context, this.resizeItem, Context2.RESIZE) : EmptyRenderer.INSTANCE;
   }

   private void clearResizeHandle() {
      // Removes the handle once and nulls the field, so the end, cancel and deactivation paths can
      // each call it.
      if (this.handle != null) {
         this.handle.removeFromTree();
         this.handle = null;
      }
   }

   @Nullable
   public final Cursor getStripeCursor() {
      return this.stripeCursor;
   }

   /**
    * The new cursor is pushed to the sink only while armed over a LabelBuilder target. It is stored
    * in every case.
    */
   public final void setStripeCursor(@Nullable Cursor value) {
      ConcurrencyController sink = this.getCursorSink();
      if (sink != null && this.isTargetInstanceOf(LabelBuilder.class)) {
         sink.setCursor(value);
      }

      this.stripeCursor = value;
   }

   @Nullable
   public final Cursor getHorizontalStripeCursor() {
      return this.horizontalStripeCursor;
   }

   /**
    * This is applied at once only outside armed/end, in horizontal orientation, with a LabelBuilder
    * as the current target.
    */
   public final void setHorizontalStripeCursor(@Nullable Cursor value) {
      ConcurrencyController sink = this.getCursorSink();
      if (sink != null && this.horizontal && this.isDragTargetInstanceOf(LabelBuilder.class)) {
         sink.setCursor(value);
      }

      this.horizontalStripeCursor = value;
   }

   @Nullable
   public final Cursor getVerticalStripeCursor() {
      return this.verticalStripeCursor;
   }

   public final void setVerticalStripeCursor(@Nullable Cursor value) {
      // Applied at once only in the pressed or dragging state, when not horizontal and the
      // press-time target is a LabelBuilder. The value is stored in every case.
      ConcurrencyController sink = this.getCursorSink();
      if (sink != null && !this.horizontal && this.isDragTargetInstanceOf(LabelBuilder.class)) {
         sink.setCursor(value);
      }

      this.verticalStripeCursor = value;
   }

   @Nullable
   public final Cursor getHandleCursor() {
      return this.handleCursor;
   }

   public final void setHandleCursor(@Nullable Cursor value) {
      // Applied at once only while armed over a Container2 cell under the current pointer. It
      // mirrors setStripeCursor for the other node type.
      ConcurrencyController sink = this.getCursorSink();
      if (sink != null && this.isTargetInstanceOf(Container2.class)) {
         sink.setCursor(value);
      }

      this.handleCursor = value;
   }

   @Nullable
   public final Cursor getHandleHoverCursor() {
      return this.handleHoverCursor;
   }

   public final void setHandleHoverCursor(@Nullable Cursor value) {
      // Applied at once only in the pressed or dragging state, in horizontal orientation, over a
      // Container2 target stored at press time.
      ConcurrencyController sink = this.getCursorSink();
      if (sink != null && this.horizontal && this.isDragTargetInstanceOf(Container2.class)) {
         sink.setCursor(value);
      }

      this.handleHoverCursor = value;
   }

   @Nullable
   public final Cursor getHandleDragCursor() {
      return this.handleDragCursor;
   }

   public final void setHandleDragCursor(@Nullable Cursor value) {
      // Applied at once only in the pressed or dragging state, when not horizontal and over a
      // Container2 target. This is the cursor shown when a limit holds the edge back.
      ConcurrencyController sink = this.getCursorSink();
      if (sink != null && !this.horizontal && this.isDragTargetInstanceOf(Container2.class)) {
         sink.setCursor(value);
      }

      this.handleDragCursor = value;
   }

   private boolean isTargetInstanceOf(Class type) {
      // Re-hit-tests at the current location, so it reflects the cell under the pointer rather
      // than the pressed target. It is false outside the armed state.
      return !this.isAtDragStart() ? false : isInstanceOf(this.findResizeTarget(this.stateMachine.getLocation()), type);
   }

   private boolean isAtDragStart() {
      return this.stateMachine.getController().getCurrent() == this.armedState;
   }

   private boolean isDragTargetInstanceOf(Class type) {
      // Uses the target stored at press time and is false in the root and armed states.
      return !this.isInResizeState() ? false : isInstanceOf(this.currentTarget, type);
   }

   private boolean isInResizeState() {
      SnapSource2 controller = this.stateMachine.getController();
      InputState current = controller.getCurrent();
      // True in any state that is neither the controller's root nor armed, which in this machine
      // means pressed or dragging.
      return current == controller.getRoot() ? false : current != this.armedState;
   }

   private static boolean isInstanceOf(NodeLink link, Class type) {
      // A null link is never an instance. Otherwise the test is on the link's node, not on the
      // link.
      return link == null ? false : type.isInstance(link.getNode());
   }

   private void setHorizontal(boolean value) {
      // Only a change of orientation refreshes the cursors. The behavior can therefore report
      // every drag step without resetting the cursor each time.
      if (this.horizontal != value) {
         this.horizontal = value;
         this.updateCursors(value);
      }
   }

   /**
    * The cursor follows the current target's type and the orientation flag. In legacy mode a
    * LabelBuilder target keeps its stripe cursor.
    */
   private void updateCursors(boolean horizontal) {
      ConcurrencyController sink = this.getCursorSink();
      boolean legacy = FeatureFlags.isLegacy();
      NodeLink currentTarget = this.currentTarget;
      boolean strict = legacy;
      // Does nothing without a sink or a press-time target.
      if (sink != null && currentTarget != null) {
         if (this.isNodeRecord(currentTarget)) {
            // LabelBuilder targets get the horizontal or vertical stripe cursor. Outside legacy
            // mode execution continues, and the handle cursor below is then set on the sink.
            sink.setCursor(horizontal ? this.getHorizontalStripeCursor() : this.getVerticalStripeCursor());
            if (strict) {
               return;
            }
         }

         sink.setCursor(horizontal ? this.getHandleHoverCursor() : this.getHandleDragCursor());
      }
   }

   private static class ResizeStripeBehavior implements DragListener {
      /**
       * When true, the adjacent leaf stripe is resized against the primary one. When false,
       * content beyond the border is collected and moved with the edge within constraints instead.
       */
      private final boolean isPrimary;
      /**
       * Controls whether child nodes along the border are gathered as size limits and whether the
       * selection is collected for moving.
       */
      private final boolean includeNeighbors;
      private final LabelNode primaryTarget;
      private final LabelNode secondaryTarget;
      private final Node2 owner;
      private final CellFlag direction;
      private DragResizer primaryOperation;
      private DragResizer secondaryOperation;
      /**
       * Offset of the neighbour's anchor from the primary anchor at attach. It is added to both
       * points so the neighbour receives the same delta.
       */
      private Point secondaryOffset = new Point();
      private DragHandler dragBatchNode;
      /**
       * Snap rectangle taken from the owner's DragHandler at attach. It is the baseline for the
       * move, commit and reset notifications.
       */
      private Bounds snapRect = new Bounds();
      private GraphContext ownerNode;
      /**
       * Size of the stripe's graph context view at attach. The owner edge movement is the current
       * size minus this.
       */
      private SizeD startCenter = new SizeD();
      private Alignment resizeMode = Alignment.NONE;
      private DragListener nestedOperation;
      private ServiceHook undoUnit;
      private SelectionTool dragBatch;
      /**
       * Maximum displacement per edge. left and top cap positive movement, right and bottom cap
       * negative movement, and the defaults are unbounded.
       */
      private Insets constraints = new Insets();
      private boolean isResizable;
      /**
       * Tolerance in collectNeighbors so items lying exactly on the target's edge still count.
       */
      private static final double EPSILON = 0.001;

      public ResizeStripeBehavior(LabelNode resizeNode, Node2 parentLayout, @Nonnull CellFlag direction, boolean isPrimary, boolean isValid) {
         this.isPrimary = isPrimary;
         this.includeNeighbors = isValid;
         // Resizing always acts on the outermost leaf beneath the pressed stripe on the dragged
         // side.
         this.primaryTarget = findOuterTarget(resizeNode, direction);
         this.isResizable = this.primaryTarget.lookup(MutableSized.class) != null;
         // A neighbour leaf is sought only when isPrimary. Both leaves must expose MutableSized,
         // or every later phase returns at once.
         this.secondaryTarget = isPrimary ? findNeighbor(this.primaryTarget, direction) : null;
         if (this.secondaryTarget != null) {
            this.isResizable &= this.secondaryTarget.lookup(MutableSized.class) != null;
         }

         this.owner = parentLayout;
         this.direction = direction;
      }

      @Override
      public final AnchorLocation getLayout() {
         // Before attach, or when attach returned early, this returns a new GeoPoint.
         return this.primaryOperation != null ? this.primaryOperation.getLayout() : new GeoPoint();
      }

      @Override
      public final void attach(ToolContext context) {
         boolean legacy = FeatureFlags.isLegacy();
         if (!this.isResizable) {
            return;
         }

         // The undo unit and batch are created before the graph-context check, so a return at that
         // check still leaves them set.
         this.undoUnit = new ServiceHook("Resize Stripe", "Resize Stripe");
         this.dragBatch = new SelectionTool();
         if (this.primaryTarget.getLookup() == null) {
            return;
         }

         this.ownerNode = this.primaryTarget.getLookup();
         this.dragBatchNode = this.owner.lookup(DragHandler.class);
         HashSet nodes = new HashSet<>();
         HashSet edges = new HashSet<>();
         HashSet siblings = new HashSet<>();
         ToolContext wrappedContext = wrapContext(context);
         // Starts with unbounded limits: left and top at Double.MAX_VALUE, right and bottom at
         // -Double.MAX_VALUE. No clamp triggers unless real limits are computed below.
         this.constraints = Insets.create(Math.max(0.0, Double.MAX_VALUE), Math.max(0.0, Double.MAX_VALUE), Math.min(0.0, -Double.MAX_VALUE), Math.min(0.0, -Double.MAX_VALUE));
         boolean contains;
         setup: {
            // Only when the neighbour is not resized: stripes beyond the border and, with
            // includeNeighbors, the selection among them are gathered so they can move with the
            // edge.
            if (!this.isPrimary) {
               this.collectSiblings(this.primaryTarget, siblings);
               if (this.includeNeighbors) {
                  SelectionCollector.collectSelection(wrappedContext, siblings, nodes, edges, this.owner);
               }

               boolean hasOutlyingMembers = false;
               Graph graph = ControlFlags.findGraph(wrappedContext);
               if (graph != null) {
                  Accumulator outlyingBounds = new Accumulator(Bounds.EMPTY);
                  ItemPositionProvider provider = this.owner.lookup(ItemPositionProvider.class);

                  // Children of the owner that are not among the collected nodes stay in place.
                  // Their union is the area the moving edge must not run into.
                  for (Node2 node : graph.getChildren(this.owner)) {
                     contains = nodes.contains(node);
                     if (!legacy) {
                        break setup;
                     }

                     if (!contains) {
                        hasOutlyingMembers = true;
                        Geometry.union(outlyingBounds, outlyingBounds, node.getPointView());
                     }

                     if (!legacy) {
                        break;
                     }
                  }

                  Bounds parentOutlyingBounds = Geometry.toRect(outlyingBounds);
                  if (provider != null) {
                     parentOutlyingBounds = Geometry.toRect(outlyingBounds).outset(provider.provide(this.owner));
                  }

                  Bounds parentBounds = Geometry.toRect(this.owner.getPointView());
                  // Example: owner bounds x 0..200, y 0..100 and outlying bounds x 20..150, y
                  // 10..90 give left 20, top 10, right -50 and bottom -10. Without outlying
                  // members the unbounded limits stay.
                  this.constraints = hasOutlyingMembers
                     ? Insets.create(
                        Math.max(0.0, parentOutlyingBounds.getMinX() - parentBounds.getMinX()),
                        Math.max(0.0, parentOutlyingBounds.getMinY() - parentBounds.getMinY()),
                        Math.min(0.0, Geometry.maxX(parentOutlyingBounds) - Geometry.maxX(parentBounds)),
                        Math.min(0.0, Geometry.maxY(parentOutlyingBounds) - Geometry.maxY(parentBounds))
                     )
                     : Insets.create(Math.max(0.0, Double.MAX_VALUE), Math.max(0.0, Double.MAX_VALUE), Math.min(0.0, -Double.MAX_VALUE), Math.min(0.0, -Double.MAX_VALUE));
               }
            }

            // The orientation passed on is whether the primary leaf is a Container2. It selects
            // stripe or handle offsets in updateOperations.
            this.updateOperations(context, this.primaryTarget instanceof Container2);
            this.startCenter = SizeUtils.toSize(this.ownerNode.getPointView().getSize());
            this.primaryOperation.attach(wrappedContext);
            if (this.secondaryOperation != null) {
               // Example: primary anchor (200, 40) and neighbour anchor (200, 140) give an offset
               // of (0, 100). A drag to (200, 60) then moves the neighbour to (200, 160).
               this.secondaryOffset = Point.subtract(PointUtils.toPoint(this.secondaryOperation.getLayout()), PointUtils.toPoint(this.getLayout()));
               this.secondaryOperation.attach(wrappedContext);
            }

            this.undoUnit.attach(wrappedContext);
            contains = this.isPrimary;
         }

         if (!contains) {
            // The composite gathers drag behaviors looked up on the collected nodes and then on
            // the collected edges. It runs inside the installed drag batch as the nested
            // operation.
            KeyedComposite composite = new KeyedComposite<>();
            Iterator iterator = nodes.iterator();
            while (true) {
               if (iterator.hasNext()) {
                  Node2 node = (Node2)iterator.next();
                  composite.addFromLookup(node, node);
                  if (!legacy) {
                     break;
                  }

                  if (legacy) {
                     continue;
                  }
               }

               iterator = edges.iterator();
               break;
            }

            while (true) {
               if (iterator.hasNext()) {
                  GraphNode edge = (GraphNode)iterator.next();
                  composite.addFromLookup(edge, edge);
                  if (!legacy) {
                     break;
                  }

                  if (legacy) {
                     continue;
                  }
               }

               this.nestedOperation = composite;
               this.dragBatch.install(wrappedContext);
               this.nestedOperation.attach(wrappedContext);
               break;
            }

            this.dragBatch.refresh(wrappedContext);
         }

         if (this.dragBatchNode != null) {
            // The snap rectangle is captured after the handler is told about the drag. Later calls
            // outset it by the owner's size change.
            this.dragBatchNode.onAttach(wrappedContext);
            this.snapRect = Geometry.toRect(this.dragBatchNode.getTool());
         }
      }

      // Collects the stripes that lie beyond the resized stripe on its side, walking up to the root.
      private void collectSiblings(LabelNode parentNode, HashSet<LabelNode> siblings) {
         boolean legacy = FeatureFlags.isLegacy();
         // For the far border, the reversed sibling list is read up to this node, which yields the
         // siblings after it. The near-border branch below takes those before it.
         if (CellFlag.FAR_BORDER.equals(this.direction)) {
            Iterator iterator = Stream2.takeWhile(Stream2.reverse(TreeUtil.getSiblings(parentNode)), new Function<LabelNode, Boolean>() {
               @Override
               public Boolean apply(LabelNode input) {
                  return input != parentNode;
               }
            }).iterator();
            while (true) {
               if (iterator.hasNext()) {
                  siblings.add((LabelNode)iterator.next());
                  if (!legacy) {
                     break;
                  }

                  if (legacy) {
                     continue;
                  }
               }

               LabelNode parent = TreeUtil.getParent(parentNode);
               if (!TreeUtil.isRoot(parent)) {
                  this.collectSiblings(parent, siblings);
               }
               break;
            }
         }

         if (CellFlag.NEAR_BORDER.equals(this.direction)) {
            for (Iterator iterator = Stream2.takeWhile(TreeUtil.getSiblings(parentNode), new Function<LabelNode, Boolean>() {
               @Override
               public Boolean apply(LabelNode input) {
                  return input != parentNode;
               }
            }).iterator(); iterator.hasNext();) {
               LabelNode afterSibling = (LabelNode)iterator.next();
               siblings.add(afterSibling);
               if (!legacy) {
                  return;
               }

               if (!legacy) {
                  break;
               }
            }

            LabelNode parent = TreeUtil.getParent(parentNode);
            if (!TreeUtil.isRoot(parent)) {
               this.collectSiblings(parent, siblings);
            }
            return;
         }
      }

      @Override
      public final void updateBounds(ToolContext context, @Nonnull Point initialLocation, @Nonnull Point newLocation) {
         boolean legacy = FeatureFlags.isLegacy();
         // A non-resizable stripe does not move; it only switches the mode to the alternate cursor
         // set.
         if (!this.isResizable) {
            this.applyHorizontalCursor(context, false);
            return;
         }

         // The requested coordinates are kept before clamping, so the cursor logic can tell
         // whether the operation reached them.
         double requestedX = newLocation.x;
         double requestedY = newLocation.y;
         constrain: {
            // Clamping applies only when content moves with the edge. For example, with
            // constraints.left at 20, a left-edge drag from x 100 to 130 is held at 120.
            if (!this.isPrimary) {
               toBottomCheck: {
                  toRightCheck: {
                     switch (this.resizeMode.mask()) {
                        case 2:
                           if (newLocation.y - initialLocation.y > this.constraints.top) {
                              newLocation = new Point(newLocation.x, initialLocation.y + this.constraints.top);
                              if (!legacy) {
                                 break;
                              }
                           }
                           break constrain;
                        case 8:
                           break;
                        case 32:
                           break toRightCheck;
                        case 128:
                           break toBottomCheck;
                        default:
                           break constrain;
                     }

                     if (!(newLocation.x - initialLocation.x > this.constraints.left)) {
                        break constrain;
                     }

                     newLocation = new Point(initialLocation.x + this.constraints.left, newLocation.y);
                     if (legacy) {
                        break constrain;
                     }
                  }

                  if (!(newLocation.x - initialLocation.x < this.constraints.right)) {
                     break constrain;
                  }

                  newLocation = new Point(initialLocation.x + this.constraints.right, newLocation.y);
                  if (legacy) {
                     break constrain;
                  }
               }

               if (newLocation.y - initialLocation.y < this.constraints.bottom) {
                  newLocation = new Point(newLocation.x, initialLocation.y + this.constraints.bottom);
               }
            }
         }

         ToolContext wrappedContext = wrapContext(context);
         // The primary operation runs in the wrapped child context from wrapContext.
         DragResizer operation = this.primaryOperation;
         operation.updateBounds(wrappedContext, initialLocation, newLocation);
         // The orientation flag reports whether the primary operation reached the requested
         // coordinate on its edge's axis. A size limit that holds it back switches the mode to the
         // alternate cursors.
         switch (this.resizeMode.mask()) {
            case 2:
            case 128:
               this.applyHorizontalCursor(context, operation.getLayout().getY() == requestedY);
               if (!legacy) {
                  this.applyHorizontalCursor(context, operation.getLayout().getX() == requestedX);
               }
               break;
            case 8:
            case 32:
               this.applyHorizontalCursor(context, operation.getLayout().getX() == requestedX);
               break;
            default:
               break;
         }

         // The neighbour follows with the same delta, shifted by the offset measured at attach.
         if (this.secondaryOperation != null && this.isPrimary) {
            this.secondaryOperation.updateBounds(wrappedContext, Point.add(initialLocation, this.secondaryOffset), Point.add(newLocation, this.secondaryOffset));
         }

         // Moved content follows the primary operation's actual anchor, so it stops where the
         // clamped edge stops.
         if (!this.isPrimary && this.nestedOperation != null) {
            this.nestedOperation.updateBounds(wrappedContext, initialLocation, PointUtils.toPoint(operation.getLayout()));
         }

         if (this.dragBatchNode != null) {
            SizeD newSize = SizeUtils.toSize(this.ownerNode.getPointView().getSize());
            // The owner's size change since attach becomes insets on the moved side that enlarge
            // the snap rectangle. For example, width from 120 to 150 under the left-edge mask
            // gives a left inset of 30.
            Insets insets = this.computeConstraints(newSize.width - this.startCenter.width, newSize.height - this.startCenter.height);
            this.dragBatchNode.onMove(wrappedContext, this.snapRect, this.snapRect.outset(insets));
         }
      }

      private void applyHorizontalCursor(ToolContext context, boolean horizontal) {
         InputMode state;
         // Only reaches the mode when the context's state is a ResizeStripeInputMode. For any
         // other state nothing happens.
         ResizeStripeInputMode controller = (state = context.getState()) instanceof ResizeStripeInputMode
            ? (ResizeStripeInputMode)state
            : null;
         if (controller != null) {
            controller.setHorizontal(horizontal);
         }
      }

      @Nonnull
      private Insets computeConstraints(double deltaWidth, double deltaHeight) {
         // Returns the insets by which the snap rectangle grows. The mask picks the edge that
         // takes the delta, and any other mask gives zero insets.
         switch (this.resizeMode.mask()) {
            case 2:
               return Insets.create(0.0, deltaHeight, 0.0, 0.0);
            case 8:
               return Insets.create(deltaWidth, 0.0, 0.0, 0.0);
            case 32:
               return Insets.create(0.0, 0.0, deltaWidth, 0.0);
            case 128:
               return Insets.create(0.0, 0.0, 0.0, deltaHeight);
            default:
               return new Insets();
         }
      }

      @Override
      public final void attachBounds(ToolContext context, @Nonnull Point initialLocation) {
         // Cancel path: the operations return to the initial location, the drag batch is cancelled
         // and the undo unit released, then the handler gets the original snap rectangle.
         if (!this.isResizable) {
            return;
         }

         ToolContext wrappedContext = wrapContext(context);
         this.primaryOperation.attachBounds(wrappedContext, initialLocation);
         if (this.secondaryOperation != null && this.isPrimary) {
            this.secondaryOperation.attachBounds(wrappedContext, initialLocation);
         }

         if (!this.isPrimary && this.nestedOperation != null) {
            this.nestedOperation.attachBounds(wrappedContext, initialLocation);
            this.dragBatch.cancel(wrappedContext);
         }

         this.undoUnit.release(wrappedContext);
         this.nestedOperation = null;
         this.undoUnit = null;
         this.dragBatch = null;
         if (this.dragBatchNode != null) {
            this.dragBatchNode.onPress(wrappedContext, this.snapRect);
         }

         // Clearing the handler means a second reset or commit does not notify it again.
         this.dragBatchNode = null;
      }

      @Override
      public final void transformBounds(ToolContext context, @Nonnull Point initialLocation, @Nonnull Point newLocation) {
         // Commit path: the location is clamped by the same edge rules, final positions are
         // applied, the batch is uninstalled and the undo unit detached, and the final snap
         // rectangle is reported.
         boolean strict = FeatureFlags.isStrict();
         if (!this.isResizable) {
            return;
         }

         constrain: {
            if (!this.isPrimary) {
               toBottomCheck: {
                  toRightCheck: {
                     switch (this.resizeMode.mask()) {
                        case 2:
                           if (newLocation.y - initialLocation.y > this.constraints.top) {
                              newLocation = new Point(newLocation.x, initialLocation.y + this.constraints.top);
                              if (strict) {
                                 break;
                              }
                           }
                           break constrain;
                        case 8:
                           break;
                        case 32:
                           break toRightCheck;
                        case 128:
                           break toBottomCheck;
                        default:
                           break constrain;
                     }

                     if (!(newLocation.x - initialLocation.x > this.constraints.left)) {
                        break constrain;
                     }

                     newLocation = new Point(initialLocation.x + this.constraints.left, newLocation.y);
                     if (!strict) {
                        break constrain;
                     }
                  }

                  if (!(newLocation.x - initialLocation.x < this.constraints.right)) {
                     break constrain;
                  }

                  newLocation = new Point(initialLocation.x + this.constraints.right, newLocation.y);
                  if (!strict) {
                     break constrain;
                  }
               }

               if (newLocation.y - initialLocation.y < this.constraints.bottom) {
                  newLocation = new Point(newLocation.x, initialLocation.y + this.constraints.bottom);
               }
            }
         }

         ToolContext wrappedContext = wrapContext(context);
         this.primaryOperation.transformBounds(wrappedContext, initialLocation, newLocation);
         if (this.secondaryOperation != null && this.isPrimary) {
            this.secondaryOperation
               .transformBounds(wrappedContext, Point.add(initialLocation, this.secondaryOffset), Point.add(newLocation, this.secondaryOffset));
         }

         if (!this.isPrimary && this.nestedOperation != null) {
            this.nestedOperation.transformBounds(wrappedContext, initialLocation, PointUtils.toPoint(this.primaryOperation.getLayout()));
            this.dragBatch.uninstall(wrappedContext);
         }

         // The undo unit is null if attach returned at the resizable check, so this detach is
         // skipped then.
         if (this.undoUnit != null) {
            this.undoUnit.detach(wrappedContext);
         }

         this.nestedOperation = null;
         this.undoUnit = null;
         this.dragBatch = null;
         if (this.dragBatchNode != null) {
            SizeD newSize = SizeUtils.toSize(this.ownerNode.getPointView().getSize());
            Insets insets = this.computeConstraints(newSize.width - this.startCenter.width, newSize.height - this.startCenter.height);
            this.dragBatchNode.onDrag(wrappedContext, this.snapRect, this.snapRect.outset(insets));
         }

         this.dragBatchNode = null;
      }

      // Child context that supplies no-op snapping and reparenting services during the stripe resize.
      private static ToolContext wrapContext(ToolContext context) {
         return ToolContext.createChildWithOptions(context.getState(), context, new StyleDescriptor() {
            @Override
            public Object resolve(Object descriptor, Class type) {
               // Requests for any other type get null from this descriptor.
               return type == BoundsWrapper.Sentinel.class
                  ? BoundsWrapper.Sentinel.getInstance()
                  : (type == DropRule.class ? ResizeStripeInputMode.ResizeStripeBehavior.NoOpListener.INSTANCE : null);
            }
         });
      }

      private void updateOperations(ToolContext context, boolean horizontal) {
         boolean legacy = FeatureFlags.isLegacy();
         // The primary operation's edge comes from direction and orientation. The neighbour uses
         // the opposite edge.
         if (horizontal) {
            this.resizeMode = CellFlag.NEAR_BORDER.equals(this.direction) ? Alignment.NORTH : Alignment.SOUTH;
            if (!legacy) {
               this.resizeMode = CellFlag.NEAR_BORDER.equals(this.direction) ? Alignment.WEST : Alignment.EAST;
            }
         } else {
            this.resizeMode = CellFlag.NEAR_BORDER.equals(this.direction) ? Alignment.WEST : Alignment.EAST;
         }

         List primaryNeighbors = new ArrayList<>();
         if (this.includeNeighbors) {
            // Only with includeNeighbors are owner children lying on the dragged edge collected.
            // Their union limits how far the stripe may shrink.
            collectNeighbors(this.primaryTarget, primaryNeighbors, context, this.resizeMode, this.owner);
         }

         Accumulator primaryBounds = new Accumulator();
         for (Node2 neighbor : (List<Node2>)primaryNeighbors) {
            Geometry.union(primaryBounds, primaryBounds, neighbor.getPointView());
            if (!legacy) {
               break;
            }
         }

         List secondaryNeighbors = new ArrayList<>();
         if (this.secondaryTarget != null && this.includeNeighbors) {
            collectNeighbors(
               this.secondaryTarget,
               secondaryNeighbors,
               context,
               horizontal
                  ? (CellFlag.NEAR_BORDER.equals(this.direction) ? Alignment.SOUTH : Alignment.NORTH)
                  : (CellFlag.NEAR_BORDER.equals(this.direction) ? Alignment.EAST : Alignment.WEST),
               this.owner
            );
         }

         Accumulator secondaryBounds = new Accumulator();
         Iterator iterator = secondaryNeighbors.iterator();
         while (true) {
            if (iterator.hasNext()) {
               Geometry.union(secondaryBounds, secondaryBounds, ((Node2)iterator.next()).getPointView());
               if (!legacy) {
                  break;
               }

               if (legacy) {
                  continue;
               }
            }

            if (this.secondaryTarget != null) {
               // The neighbour's bounds grow by the neighbour's own layout insets before they
               // serve as its limit.
               secondaryBounds = new Accumulator(Geometry.toRect(secondaryBounds).outset(this.secondaryTarget.getLayout()));
            }
            break;
         }

         // Padding is computed before the limit is set. The compute methods enlarge primaryBounds
         // in place to cover the stripe area, so the lower limit includes it.
         double primaryPadding = horizontal
            ? this.computeStripeOffset((Container2)this.primaryTarget, context, primaryBounds, false)
            : this.computeHandleOffset((LabelBuilder)this.primaryTarget, context, primaryBounds, false);
         this.primaryOperation = this.createKA(this.resizeMode, this.primaryTarget, context);
         // The primary stripe cannot shrink past the union of its border content and stripe area.
         this.primaryOperation.setLowerLimit(primaryBounds);
         if (this.secondaryTarget != null) {
            if (horizontal) {
               this.secondaryOperation = this.createKA(CellFlag.NEAR_BORDER.equals(this.direction) ? Alignment.SOUTH : Alignment.NORTH, this.secondaryTarget, context);
               if (!legacy) {
                  this.secondaryOperation = this.createKA(CellFlag.NEAR_BORDER.equals(this.direction) ? Alignment.EAST : Alignment.WEST, this.secondaryTarget, context);
               }
            } else {
               this.secondaryOperation = this.createKA(CellFlag.NEAR_BORDER.equals(this.direction) ? Alignment.EAST : Alignment.WEST, this.secondaryTarget, context);
            }

            if (this.isPrimary) {
               double secondaryPadding = horizontal
                  ? this.computeStripeOffset((Container2)this.secondaryTarget, context, secondaryBounds, true)
                  : this.computeHandleOffset((LabelBuilder)this.secondaryTarget, context, secondaryBounds, true);
               // When both leaves resize, each may grow only by the other's free padding. A
               // primary of total size 100 with a neighbour padding of 30 gets a maximum of 130
               // along the resized axis.
               this.primaryOperation
                  .setMaxSize(
                     horizontal
                        ? new SizeD(SizeD.INFINITE.width, TreeUtil.getTotalSize(this.primaryTarget) + secondaryPadding)
                        : new SizeD(TreeUtil.getTotalSize(this.primaryTarget) + secondaryPadding, SizeD.INFINITE.height)
                  );
               this.secondaryOperation.setLowerLimit(secondaryBounds);
               this.secondaryOperation
                  .setMaxSize(
                     horizontal
                        ? new SizeD(SizeD.INFINITE.width, TreeUtil.getTotalSize(this.secondaryTarget) + primaryPadding)
                        : new SizeD(TreeUtil.getTotalSize(this.secondaryTarget) + primaryPadding, SizeD.INFINITE.height)
                  );
               if (legacy) {
                  return;
               }
            }

            // The neighbour may not shrink below its largest extent or below its content plus its
            // own layout insets along the resized axis.
            double minSize = horizontal
               ? Math.max(TreeUtil.getMaxExtent(this.secondaryTarget), secondaryBounds.getHeight() + this.secondaryTarget.getLayout().getHeight())
               : Math.max(TreeUtil.getMaxExtent(this.secondaryTarget), secondaryBounds.getWidth() + this.secondaryTarget.getLayout().getWidth());
            this.secondaryOperation.setMinSize(horizontal ? new SizeD(0.0, minSize) : new SizeD(minSize, 0.0));
            this.secondaryOperation.setMaxSize(SizeD.INFINITE);
            this.primaryOperation.setMaxSize(SizeD.INFINITE);
            if (legacy) {
               return;
            }
         }

         this.primaryOperation.setMaxSize(SizeD.INFINITE);
      }

      private DragResizer createKA(@Nonnull Alignment mode, LabelNode node, ToolContext context) {
         // Builds a DragResizer for the given edge over a StripeBounds box measured relative to
         // the owner.
         Box shape = this.createBox(node, context);
         return new DragResizer(mode, shape);
      }

      private static void collectNeighbors(LabelNode node, Collection<Node2> neighbors, ToolContext context, @Nonnull Alignment mode, Node2 stripeNode) {
         boolean legacy = FeatureFlags.isLegacy();
         Graph graph = ControlFlags.findGraph(context);
         if (graph != null) {
            // The target box is taken relative to the owner and grown by EPSILON, so an item
            // touching the edge is still within range.
            Bounds targetBox = TreeUtil.getBoundsRelativeTo(node, stripeNode, context).inflate(EPSILON);
            Iterator iterator = graph.getChildren(stripeNode).iterator();
            do {
               if (!iterator.hasNext()) {
                  return;
               }

               Node2 item = (Node2)iterator.next();
               boolean intersecting = false;
               decided: {
                  toBottomCheck: {
                     toRightCheck: {
                        // Each mask tests one item edge against the box's span on one axis: mask 2
                        // the item's top, 8 its left, 32 its right and 128 its bottom.
                        switch (mode.mask()) {
                           case 2:
                              break;
                           case 8:
                              intersecting = targetBox.minX <= item.getPointView().getX() && Geometry.maxX(targetBox) >= item.getPointView().getX();
                              if (!legacy) {
                                 break;
                              }
                              break decided;
                           case 32:
                              break toRightCheck;
                           case 128:
                              break toBottomCheck;
                           default:
                              break decided;
                        }

                        intersecting = targetBox.minY <= item.getPointView().getY() && Geometry.maxY(targetBox) >= item.getPointView().getY();
                        if (legacy) {
                           break decided;
                        }
                     }

                     intersecting = targetBox.minX <= Geometry.maxX(item.getPointView()) && Geometry.maxX(targetBox) >= Geometry.maxX(item.getPointView());
                     if (legacy) {
                        break decided;
                     }
                  }

                  intersecting = targetBox.minY <= Geometry.maxY(item.getPointView()) && Geometry.maxY(targetBox) >= Geometry.maxY(item.getPointView());
               }

               if (intersecting) {
                  neighbors.add(item);
               }
            } while (legacy);
         }
      }

      private double computeStripeOffset(Container2 container, ToolContext context, Accumulator nodeBounds, boolean secondary) {
         // Works in owner-relative coordinates. diff is the part of the stripe's height beyond its
         // largest extent, and stripeBounds drops it on the side chosen by direction and role.
         Bounds layout = TreeUtil.getBoundsRelativeTo(container, this.owner, context);
         double diff = layout.height - TreeUtil.getMaxExtent(container);
         Accumulator stripeBounds = this.direction.equals(secondary ? CellFlag.NEAR_BORDER : CellFlag.FAR_BORDER)
            ? new Accumulator(layout.minX, layout.minY, layout.width, layout.height - diff)
            : new Accumulator(layout.minX, layout.minY + diff, layout.width, layout.height - diff);
         double delta1 = Math.max(0.0, nodeBounds.getY() - layout.minY);
         double delta2 = Math.max(0.0, Geometry.maxY(layout) - Geometry.maxY(nodeBounds));
         // The primary role grows the content bounds toward the layout edges by at most the
         // container's top and bottom insets. The neighbour role uses no insets.
         Insets insets = secondary ? new Insets() : Insets.create(0.0, Math.min(container.getLayout().top, delta1), 0.0, Math.min(delta2, container.getLayout().bottom));
         Geometry.union(nodeBounds, Geometry.toRect(nodeBounds).outset(insets), stripeBounds);
         // Example: layout y 0..100, largest extent 80, primary far border, content y 30..60 and
         // insets 10 and 5. The content grows to 20..65, the union with 0..80 gives 0..80, and the
         // result is 100 - 80 = 20.
         return Math.abs(this.direction.equals(secondary ? CellFlag.FAR_BORDER : CellFlag.NEAR_BORDER) ? layout.minY - nodeBounds.getY() : Geometry.bottomRight(layout).y - Geometry.bottomRight(nodeBounds).y);
      }

      private double computeHandleOffset(LabelBuilder record, ToolContext context, Accumulator nodeBounds, boolean secondary) {
         // Same computation on the x axis for record stripes, using the record's left and right
         // insets.
         Bounds layout = TreeUtil.getBoundsRelativeTo(record, this.owner, context);
         double diff = layout.width - TreeUtil.getMaxExtent((LabelNode)record);
         Accumulator stripeBounds = this.direction.equals(secondary ? CellFlag.NEAR_BORDER : CellFlag.FAR_BORDER)
            ? new Accumulator(layout.minX, layout.minY, layout.width - diff, layout.height)
            : new Accumulator(layout.minX + diff, layout.minY, layout.width - diff, layout.height);
         double delta1 = Math.max(0.0, nodeBounds.getX() - layout.minX);
         double delta2 = Math.max(0.0, Geometry.maxX(layout) - Geometry.maxX(nodeBounds));
         Insets insets = secondary ? new Insets() : Insets.create(Math.min(record.getLayout().left, delta1), 0.0, Math.min(delta2, record.getLayout().right), 0.0);
         Geometry.union(nodeBounds, Geometry.toRect(nodeBounds).outset(insets), stripeBounds);
         return Math.abs(this.direction.equals(secondary ? CellFlag.FAR_BORDER : CellFlag.NEAR_BORDER) ? layout.minX - nodeBounds.getX() : Geometry.bottomRight(layout).x - Geometry.bottomRight(nodeBounds).x);
      }

      private Box createBox(LabelNode target, ToolContext context) {
         return new ResizeStripeInputMode.StripeBounds(context, target, this.owner);
      }

      private static LabelNode findOuterTarget(LabelNode topNode, @Nonnull CellFlag direction) {
         // Descends recursively: the first child for the near border and the last child otherwise,
         // until a node without children.
         QueryIterable children = TreeUtil.getChildren(topNode);
         if (!Stream2.any(children)) {
            return topNode;
         } else {
            return CellFlag.NEAR_BORDER.equals(direction)
               ? findOuterTarget((LabelNode)Stream2.first(children), direction)
               : findOuterTarget((LabelNode)Stream2.last(children), direction);
         }
      }

      private static LabelNode findNeighbor(LabelNode node, @Nonnull CellFlag direction) {
         // Position in the root's leaf list decides: the previous leaf for the near border and the
         // next for the far border. The result is null at either end of the list or for any other
         // flag.
         ArrayList result = ListUtils.toArrayList(TreeUtil.getRootLeaves(node));
         if (CellFlag.NEAR_BORDER.equals(direction)) {
            int idx = result.indexOf(node);
            return idx == 0 ? null : (LabelNode)result.get(idx - 1);
         } else if (CellFlag.FAR_BORDER.equals(direction)) {
            int idx = result.indexOf(node);
            return idx == result.size() - 1 ? null : (LabelNode)result.get(idx + 1);
         } else {
            return null;
         }
      }

      private static class NoOpListener implements DropRule {
         /**
          * Supplied through the wrapped context: it refuses every drop and applies nothing.
          */
         public static NoOpListener INSTANCE = new ResizeStripeInputMode.ResizeStripeBehavior.NoOpListener();

         @Override
         public final boolean accepts(ToolContext context, Node2 owner) {
            return false;
         }

         @Override
         public final boolean canDrop(ToolContext context, Node2 owner) {
            return false;
         }

         @Override
         public final boolean canDrop(ToolContext context, Node2 node, Node2 original) {
            return false;
         }

         @Override
         public final void apply(ToolContext context, Node2 node, Node2 newNode) {
         }
      }
   }

   /**
    * Box over a stripe's bounds relative to the owner node, measured once at construction.
    */
   private static class StripeBounds implements Box {
      private final LabelNode node;
      private Accumulator bounds;

      public StripeBounds(ToolContext context, LabelNode node1, Node2 parent) {
         this.node = node1;
         this.bounds = new Accumulator(TreeUtil.getBoundsRelativeTo(node1, parent, context));
      }

      @Override
      public final double getWidth() {
         return this.bounds.getWidth();
      }

      @Override
      public final void setWidth(double value) {
         // Width and height writes also go to the stripe's MutableSized lookup when present. X and
         // Y writes only change the local copy.
         MutableSized resizable = this.node.lookup(MutableSized.class);
         if (resizable != null) {
            resizable.setWidth(value);
         }

         this.bounds.setWidth(value);
      }

      @Override
      public final double getHeight() {
         return this.bounds.getHeight();
      }

      @Override
      public final void setHeight(double value) {
         MutableSized resizable = this.node.lookup(MutableSized.class);
         if (resizable != null) {
            resizable.setHeight(value);
         }

         this.bounds.setHeight(value);
      }

      @Override
      public final double getX() {
         return this.bounds.getX();
      }

      @Override
      public final void setX(double value) {
         this.bounds.setX(value);
      }

      @Override
      public final double getY() {
         return this.bounds.getY();
      }

      @Override
      public final void setY(double value) {
         this.bounds.setY(value);
      }
   }
}
