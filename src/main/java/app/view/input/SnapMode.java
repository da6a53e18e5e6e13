package app.view.input;

import app.util.Attributes;
import app.properties.DefaultValue;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.binding.GraphNode;
import app.binding.ItemBinding;
import app.binding.StyleDescriptor;
import app.geometry.GeoPoint;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.ArrayUtil;
import app.util.CollectionUtils;
import app.util.ChangeListener;
import app.util.Cursor2;
import app.util.EventArgs;
import app.util.Holder;
import app.util.Stream2;
import app.util.Symbol;
import app.view.Canvas;

import java.awt.Cursor;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Input mode that adds bends to existing edges.
 * 
 * <p>
 * After a bend has been determined, the bend-created listeners are notified.
 * </p>
 */
public class SnapMode implements InputMode
{

  private final StateMachineHelper context;
  private ToolContext currentInputContext;

  private int clickCount;
  private boolean enabled = true;
  private boolean initialized;

  private ContextHolder bendState;
  private GraphNode candidate;

  private ChangeListener.ListenerChain<ItemBinding> bendCreatedListeners;
  /**
   * Predefined cursor 12 is Cursor.HAND_CURSOR.
   */
  private Cursor cursor = Cursor.getPredefinedCursor(12);

  private InputState pressedState;

  private InputState dragState;

  private final GeoPoint bendLocation;

  private InputState2 beginFilter;

  private InputState2 dragFilter;

  private InputState2 releaseFilter;

  private HitTester2 bendValidator;

  private ChangeListener.ListenerChain<ContextHolder> beginListeners;

  private ChangeListener.ListenerChain<ContextHolder> endListeners;

  private ChangeListener.ListenerChain<ContextHolder> changedListeners;

  private InputState2 hitFilter;

  private boolean suppressed;

  private boolean preferCustomBends;
  private boolean orthogonal = true;

  /**
   * Returns the state machine helper used by this mode.
   */
  final StateMachineHelper getStateMachineHelper()
  {
    return context;
  }


  @Override
  public final int getPriority()
  {
    return clickCount;
  }


  /**
   * Sets the value returned by {@link #getPriority()} and notifies the controller when it changes.
   * @param clickCount
   * The new value
   */
  public final void setClickCount(int clickCount)
  {
    // Setting the same value again fires nothing.
    if (this.clickCount != clickCount) {
      this.clickCount = clickCount;
      if (getCursorHandler() != null) {
        getCursorHandler().fireChange();
      }
    }
  }


  /**
   * Returns whether this instance is enabled.
   */
  public final boolean isEnabled()
  {
    return enabled;
  }


  /**
   * Enables or disables this instance.
   * @param enabled
   * <code>true</code> to enable this instance
   */
  public final void setEnabled(boolean enabled)
  {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      // Automatic repaint follows the enabled flag.
      context.setAutoRepaint(this.enabled);
    }
  }

  @Override
  public boolean tryBegin()
  {
    // Reports success only when the state machine is stopped, and only then calls onDeactivated.
    boolean isSleeping = context.isStopped();
    if (isSleeping) {
      onDeactivated();
    }

    return isSleeping;
  }

  @Override
  public void restart()
  {
    // Cancelling and resetting happen before onStop runs.
    context.cancelAndReset();
    onStop();
  }


  /**
   * Attaches this mode to the given context; the state machine is set up on first use.
   * @param inputContext
   * The context
   */
  @Override
  public void attach(ToolContext inputContext, ConcurrencyController controller)
  {
    currentInputContext = inputContext;
    // States are built once, on the first attach, after the constructor has set the filters. Later
    // attaches reuse them.
    if (!initialized) {
      initialized = true;
      initializeStates();
    }

    context.attach(inputContext, controller);
  }


  /**
   * Detaches this mode from the given context.
   * @param inputContext
   * The context
   */
  @Override
  public void detach(ToolContext inputContext)
  {
    context.detach(inputContext);
    currentInputContext = null;
  }


  /**
   * Returns whether the state machine is enabled.
   */
  @Attributes(nullable = false, required = true)
  public boolean isStateMachineEnabled()
  {
    return context.isEnabled();
  }


  /**
   * Enables or disables the state machine.
   */
  @Attributes(nullable = false, required = true)
  public void setStateMachineEnabled(boolean isStateMachineEnabled)
  {
    context.setEnabled(isStateMachineEnabled);
  }


  /**
   * The input context that this instance is currently attached with.
   */
  @Override
  public final ToolContext getContext()
  {
    return currentInputContext;
  }


  /**
   * The canvas of the input context that this instance is currently attached with.
   */
  @Nullable
  final Canvas getCanvas()
  {
    return currentInputContext.getCanvas();
  }


  @Nullable
  protected final ConcurrencyController getCursorHandler()
  {
    return context.getCanvas();
  }


  /**
   * Creates an input context that resolves this mode and the context itself.
   */
  @Nonnull
  final ToolContext createInputContext()
  {
    // The resolver must return the context that is still being built. The holder is filled only
    // after createWithOptions returns, so a resolve during creation gets null.
    Holder<ToolContext> holder = new Holder<>(null);
    return holder.value = ToolContext.createWithOptions(this, new StyleDescriptor()
    {
      @Override
      public Object resolve(Object context, Class descriptor)
      {
        if (descriptor == InputMode.class) {
          return SnapMode.this;
        }
        if (descriptor == ToolContext.class) {
          return holder.value;
        }

        return null;
      }
    });
  }

  private ContextHolder getOrCreateBendState()
  {
    ContextHolder holder;

    if (bendState != null) {
      holder = bendState;
    } else {
      // Created once and reused, so the begun, ended and changed listeners all receive the same
      // holder.
      holder = bendState = new ContextHolder(ToolContext.create(this));
    }

    return holder;
  }

  /**
   * Invoked on the activate transition.
   */
  protected void onActivated()
  {
  }

  /**
   * Invoked on the deactivate transition; clears the cursor.
   */
  protected void onCancel()
  {
    getCursorHandler().setCursor((Cursor)null);
  }

  /**
   * Invoked when {@link #tryBegin()} succeeds.
   */
  protected void onDeactivated()
  {
  }

  /**
   * Invoked when this mode is restarted.
   */
  protected void onStop()
  {
  }

  /**
   * Adds a listener that will be called after a bend has been added.
   * @param listener
   * Listener to add
   */
  public final void addBendCreatedListener(@Nonnull ChangeListener<ItemBinding> listener)
  {
    // Listener chains start as null. Each fire method checks for null before notifying.
    bendCreatedListeners = ArrayUtil.add(bendCreatedListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Removes a previously added listener.
   * @param listener
   * Listener to remove
   */
  public final void removeBendCreatedListener(@Nonnull ChangeListener<ItemBinding> listener)
  {
    bendCreatedListeners = ArrayUtil.remove(bendCreatedListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Creates a new instance with the default filters and bend validator.
   */
  public SnapMode()
  {
    StateMachineHelper helper = new StateMachineHelper();
    // The enabled field starts as true, so automatic repaint starts on.
    helper.setAutoRepaint(isEnabled());

    this.context = helper;
    setReleaseFilter(InputState2.gesture);
    setDragFilter(InputState2.confirmKey);
    setBeginFilter(InputState2.scroll);
    setBendValidator(new BendValidator(this));
    // The point is changed in place by handleMove. getBendPoint converts it on each call.
    this.bendLocation = new GeoPoint(0.0, 0.0);
    setHitFilter(InputState2.keyUp);
    setPreferCustomBends(true);
  }

  /**
   * Returns the cursor that this mode uses while pressed or dragging.
   */
  @Nullable
  public final Cursor getCursor()
  {
    return cursor;
  }

  /**
   * Sets the cursor that this mode uses while pressed or dragging; it is applied at once
   * if the mode is in one of these states.
   * @param value
   * The cursor to use
   */
  public final void setCursor(@Nullable Cursor value)
  {
    ConcurrencyController handler = getCursorHandler();
    // The new cursor is applied at once only in the pressed or drag state. Otherwise it is stored
    // and resetCursor applies it later.
    if (handler != null && isInPressedState()) {
      handler.setCursor(value);
    }

    this.cursor = value;
  }

  private boolean isInPressedState()
  {
    InputState state = context.getController().getCurrent();
    return state == pressedState || state == dragState;
  }

  /**
   * Returns the filter that events must match to leave the pressed state towards the drag state.
   * Defaults to {@link InputState2#scroll}.
   */
  @Nonnull
  public final InputState2 getBeginFilter()
  {
    return beginFilter;
  }

  /**
   * Sets the filter that events must match to leave the pressed state towards the drag state.
   * @param beginFilter
   * The new filter
   */
  public final void setBeginFilter(@Nonnull InputState2 beginFilter)
  {
    this.beginFilter = beginFilter;
  }

  private boolean isValidBegin(Object sender, EventArgs evt)
  {
    return getBeginFilter().matches(sender, evt);
  }

  /**
   * Returns the filter that events must match to add the bend.
   * Defaults to {@link InputState2#confirmKey}.
   */
  @Nonnull
  public final InputState2 getDragFilter()
  {
    return dragFilter;
  }

  /**
   * Sets the filter that events must match to add the bend.
   * @param dragFilter
   * The new filter
   */
  public final void setDragFilter(@Nonnull InputState2 dragFilter)
  {
    this.dragFilter = dragFilter;
  }

  private boolean isValidDrag(Object sender, EventArgs evt)
  {
    return getDragFilter().matches(sender, evt);
  }

  /**
   * Returns the filter that events must match to return from the drag state to the pressed state.
   * Defaults to {@link InputState2#gesture}.
   */
  @Nonnull
  public final InputState2 getReleaseFilter()
  {
    return releaseFilter;
  }

  /**
   * Sets the filter that events must match to return from the drag state to the pressed state.
   * @param releaseFilter
   * The new filter
   */
  public final void setReleaseFilter(@Nonnull InputState2 releaseFilter)
  {
    this.releaseFilter = releaseFilter;
  }

  private boolean isValidRelease(Object sender, EventArgs evt)
  {
    return getReleaseFilter().matches(sender, evt);
  }

  /**
   * Returns the validator that decides whether a gesture may start at the current location.
   */
  @Nonnull
  public final HitTester2 getBendValidator()
  {
    return bendValidator;
  }

  /**
   * Sets the validator that decides whether a gesture may start at the current location.
   */
  public final void setBendValidator(@Nonnull HitTester2 validator)
  {
    bendValidator = validator;
  }

  /**
   * Returns the location recorded when the gesture was prepared.
   */
  @Nonnull
  public final Point getBendPoint()
  {
    return PointUtils.toPoint(bendLocation);
  }

  /**
   * Returns the graph of the current input context, or null if this mode is not attached.
   */
  @Nullable
  public final Graph getGraph()
  {
    return getContext() != null ? ControlFlags.findGraph(getContext()) : null;
  }

  /**
   * Returns whether the given bend is the one currently being reported.
   */
  final boolean isBendCandidate(@Nonnull GraphNode bend)
  {
    return bend == candidate;
  }

  /**
   * Returns whether the hit filter matched while the current bend was being determined.
   */
  public final boolean isSuppressed()
  {
    return suppressed;
  }

  protected final void setSuppressed(boolean suppressed)
  {
    this.suppressed = suppressed;
  }


  /**
   * Determines the bend of the given edge at the given location.
   * If {@link #isPreferCustomBends()} is set, a {@link CellLookup} of the edge is asked first;
   * otherwise, or if it finds nothing, the edge's {@link HitTester} yields the bend index.
   */
  @Nullable
  protected GraphNode chooseCandidate(@Nonnull Component2 edge, @Nonnull Point bendLocation)
  {
    // The custom lookup is asked only while a canvas is present.
    GraphNode candidate2 = null;
    if (isPreferCustomBends()) {
      CellLookup cellLookup = edge.lookup(CellLookup.class);
      if (cellLookup != null && getCanvas() != null) {
        candidate2 = cellLookup.cellAt(createInputContext(), bendLocation);
      }

      if (candidate2 != null) {
        return candidate2;
      }
    }

    HitTester hitTester = edge.lookup(HitTester.class);
    if (hitTester != null) {
      int index2 = hitTester.hitTest(createContext(), getGraph(), edge, bendLocation);
      // A negative index means no bend was hit. Any other value indexes into the edge's children.
      if (index2 >= 0) {
        candidate2 = edge.getChildren().getAt(index2);
      }
    }

    return candidate2;
  }

  /**
   * Notifies the bend-created listeners.
   */
  protected void fireBendCreated(@Nonnull ItemBinding bend)
  {
    if (bendCreatedListeners != null) {
      bendCreatedListeners.onChanged(this, bend);
    }
  }

  /**
   * Returns whether a {@link CellLookup} of the edge is asked before the standard hit testing.
   */
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isPreferCustomBends()
  {
    return preferCustomBends;
  }

  /**
   * Sets whether a {@link CellLookup} of the edge is asked before the standard hit testing.
   */
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setPreferCustomBends(boolean preferCustomBends)
  {
    this.preferCustomBends = preferCustomBends;
  }

  /**
   * Returns whether a bend created on a segment of an orthogonally edited edge splits the segment
   * with two bends, so that the edge stays orthogonal.
   */
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isOrthogonal()
  {
    return orthogonal;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setOrthogonal(boolean orthogonal)
  {
    this.orthogonal = orthogonal;
  }

  static final Symbol DEACTIVATE = Symbol.intern("com.yworks.yfiles.view.input.CreateBendInputMode#Deactivate(com.yworks.yfiles.view.input.Transition)");
  static final Symbol IS_VALID_BEGIN = Symbol.intern("com.yworks.yfiles.view.input.CreateBendInputMode#IsValidBegin(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  static final Symbol ARM_VALID_BEGIN = Symbol.intern("com.yworks.yfiles.view.input.CreateBendInputMode#ArmValidBegin(com.yworks.yfiles.view.input.Transition)");
  static final Symbol ACTIVATE = Symbol.intern("com.yworks.yfiles.view.input.CreateBendInputMode#Activate(com.yworks.yfiles.view.input.Transition)");
  static final Symbol CANCEL = Symbol.intern("com.yworks.yfiles.view.input.CreateBendInputMode#Cancel(com.yworks.yfiles.view.input.Transition)");
  static final Symbol IS_VALID_PRESS = Symbol.intern("com.yworks.yfiles.view.input.CreateBendInputMode#IsValidPress(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  static final Symbol PREPARE = Symbol.intern("com.yworks.yfiles.view.input.CreateBendInputMode#Prepare(com.yworks.yfiles.view.input.Transition)");
  static final Symbol DISARM_VALID_BEGIN = Symbol.intern("com.yworks.yfiles.view.input.CreateBendInputMode#DisarmValidBegin(com.yworks.yfiles.view.input.Transition)");
  static final Symbol IS_VALID_DRAG = Symbol.intern("com.yworks.yfiles.view.input.CreateBendInputMode#IsValidDrag(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  static final Symbol DRAG_SEGMENT = Symbol.intern("com.yworks.yfiles.view.input.CreateBendInputMode#DragSegment(com.yworks.yfiles.view.input.Transition)");
  static final Symbol IS_VALID_RELEASE = Symbol.intern("com.yworks.yfiles.view.input.CreateBendInputMode#IsValidRelease(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");

  /**
   * Builds the states and transitions of this mode's state machine.
   */
  private void initializeStates()
  {
    // Flow: idle (the main state) goes to pressed when isValidTarget accepts, pressed goes to drag
    // when the begin filter matches, and drag goes back to idle when the drag filter matches,
    // which adds the bend. Cancel or timeout from pressed or drag leads to the cancel state.
    SnapSource2 controller = context.getController();

    InputState mainState = context.getMainGesture();
    InputState cancelState = context.getCancelEvent();
    InputState idleState = mainState;
    pressedState = controller.createState();
    dragState = controller.createState();

    controller.addTransition(mainState, mainState, context.getDeactivatedMatcher(), createStateAction(this, DEACTIVATE));
    // Added before the activate-only transition from the same state. When an event matches both,
    // the order of addition decides between them.
    controller.addTransition(mainState, pressedState, Combinators.and(context.getActivatedMatcher(), createPredicate(this, IS_VALID_BEGIN)), Combinators.sequence(createStateAction(this, ACTIVATE), createStateAction(this, ARM_VALID_BEGIN)));
    controller.addTransition(mainState, mainState, context.getActivatedMatcher(), createStateAction(this, ACTIVATE));
    controller.addTransition(mainState, pressedState, createPredicate(this, IS_VALID_BEGIN), createStateAction(this, ARM_VALID_BEGIN));
    controller.addTransition(pressedState, cancelState, context.getCancelMatcher(), createStateAction(this, CANCEL));
    controller.addTransition(pressedState, cancelState, InputState2.timeout, createStateAction(this, CANCEL));
    controller.addTransition(pressedState, dragState, createPredicate(this, IS_VALID_PRESS), createStateAction(this, PREPARE));
    // The self-loop keeps pressed while the target stays valid, and it runs no action.
    controller.addTransition(pressedState, pressedState, createPredicate(this, IS_VALID_BEGIN));
    // Catch-all added last. Any event that matches none of the earlier pressed transitions returns
    // to idle and clears the cursor.
    controller.addTransition(pressedState, idleState, InputState2.anyEvent, createStateAction(this, DISARM_VALID_BEGIN));

    controller.addTransition(dragState, cancelState, context.getCancelMatcher(), createStateAction(this, CANCEL));
    controller.addTransition(dragState, cancelState, InputState2.timeout, createStateAction(this, CANCEL));
    controller.addTransition(dragState, mainState, createPredicate(this, IS_VALID_DRAG), createStateAction(this, DRAG_SEGMENT));
    // This return to pressed has no action, so the recorded bend point keeps the earlier location.
    controller.addTransition(dragState, pressedState, createPredicate(this, IS_VALID_RELEASE));
  }

  /**
   * Action names and handlers do not line up: DRAG_SEGMENT runs handleRelease, PREPARE runs
   * handleMove, CANCEL runs handleDeactivate, DEACTIVATE runs handleCancel, ARM_VALID_BEGIN runs
   * handleResetCursor and DISARM_VALID_BEGIN runs handleClearCursor. Any other symbol throws
   * IllegalArgumentException.
   */
  static SequenceListener.SequenceListenerMulticast createStateAction(SnapMode mode, Symbol symbol)
  {
    return new SequenceListener.SequenceListenerMulticast(mode, symbol, new SequenceListener()
    {
      @Override
      public void onEvent(SnapArgs ctx)
      {
        try {
          if (symbol == DRAG_SEGMENT) {
            mode.handleRelease(ctx);
            return;
          }
        } catch (IllegalArgumentException ex) {
          throw unwrap(ex);
        }

        try {
          if (symbol == DISARM_VALID_BEGIN) {
            mode.handleClearCursor(ctx);
            return;
          }
        } catch (IllegalArgumentException ex) {
          throw unwrap(ex);
        }

        try {
          if (symbol == PREPARE) {
            mode.handleMove(ctx);
            return;
          }
        } catch (IllegalArgumentException ex) {
          throw unwrap(ex);
        }

        try {
          if (symbol == CANCEL) {
            mode.handleDeactivate(ctx);
            return;
          }
        } catch (IllegalArgumentException ex) {
          throw unwrap(ex);
        }

        try {
          if (symbol == ACTIVATE) {
            mode.handleActivate(ctx);
            return;
          }
        } catch (IllegalArgumentException ex) {
          throw unwrap(ex);
        }

        try {
          if (symbol == ARM_VALID_BEGIN) {
            mode.handleResetCursor(ctx);
            return;
          }
        } catch (IllegalArgumentException ex) {
          throw unwrap(ex);
        }

        try {
          if (symbol == DEACTIVATE) {
            mode.handleCancel(ctx);
            return;
          }
        } catch (IllegalArgumentException ex) {
          throw unwrap(ex);
        }

        throw new IllegalArgumentException();
      }

      private static IllegalArgumentException unwrap(IllegalArgumentException ex)
      {
        return ex;
      }
    });
  }

  /**
   * IS_VALID_BEGIN checks isValidTarget, while IS_VALID_PRESS checks isValidBegin, which is the
   * begin filter. Any other symbol throws.
   */
  static InputState2 createPredicate(SnapMode mode, Symbol symbol)
  {
    return new InputState2()
    {
      @Override
      public boolean matches(Object sender, EventArgs evt)
      {
        try {
          if (symbol == IS_VALID_RELEASE) {
            return mode.isValidRelease(sender, evt);
          }
        } catch (IllegalArgumentException ex) {
          throw unwrap(ex);
        }

        try {
          if (symbol == IS_VALID_DRAG) {
            return mode.isValidDrag(sender, evt);
          }
        } catch (IllegalArgumentException ex) {
          throw unwrap(ex);
        }

        try {
          if (symbol == IS_VALID_PRESS) {
            return mode.isValidBegin(sender, evt);
          }
        } catch (IllegalArgumentException ex) {
          throw unwrap(ex);
        }

        try {
          if (symbol == IS_VALID_BEGIN) {
            return mode.isValidTarget(sender, evt);
          }
        } catch (IllegalArgumentException ex) {
          throw unwrap(ex);
        }

        throw new IllegalArgumentException();
      }

      private static IllegalArgumentException unwrap(IllegalArgumentException ex)
      {
        return ex;
      }
    };
  }

  private void handleActivate(SnapArgs e)
  {
    onActivated();
  }

  private void handleCancel(SnapArgs e)
  {
    onCancel();
  }

  private void handleDeactivate(SnapArgs e)
  {
    // Reached through the CANCEL symbol. It clears the cursor and notifies the bend-changed
    // listeners with the shared holder.
    getCursorHandler().setCursor((Cursor)null);

    fireBendChanged(getOrCreateBendState());
  }

  private void handleFinish(SnapArgs e)
  {
    handleResetCursor(e);
    handleMove(e);
  }

  private void handleRelease(SnapArgs e)
  {
    // Works only while the helper is waiting for an update. It repaints and ends the interaction
    // before reading the stored point.
    if (context.isWaitingForUpdate()) {
      context.repaintIfNeeded();
      context.endInteraction();

      Point location = getBendPoint();
      Component2 item = findHitItem(location);
      if (item != null) {
        ContextHolder ctx = getOrCreateBendState();
        // The same state holder goes to both begun and ended, and those two events surround
        // createBend.
        fireBendBegun(ctx);
        createBend(item, location);
        fireBendEnded(ctx);
      }
    }

    // The cursor is cleared whether or not a bend was created.
    getCursorHandler().setCursor((Cursor)null);
  }

  /**
   * Notifies the bend-ended listeners.
   */
  protected void fireBendEnded(@Nonnull ContextHolder ctx)
  {
    if (endListeners != null) {
      endListeners.onChanged(this, ctx);
    }
  }

  /**
   * Notifies the bend-begun listeners.
   */
  protected void fireBendBegun(@Nonnull ContextHolder ctx)
  {
    if (beginListeners != null) {
      beginListeners.onChanged(this, ctx);
    }
  }

  public final void addBendBegunListener(@Nonnull ChangeListener<ContextHolder> listener)
  {
    beginListeners = ArrayUtil.add(beginListeners, ChangeListener.ListenerChain.of(listener));
  }

  public final void removeBendBegunListener(@Nonnull ChangeListener<ContextHolder> listener)
  {
    beginListeners = ArrayUtil.remove(beginListeners, ChangeListener.ListenerChain.of(listener));
  }

  public final void addBendEndedListener(@Nonnull ChangeListener<ContextHolder> listener)
  {
    endListeners = ArrayUtil.add(endListeners, ChangeListener.ListenerChain.of(listener));
  }

  public final void removeBendEndedListener(@Nonnull ChangeListener<ContextHolder> listener)
  {
    endListeners = ArrayUtil.remove(endListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Notifies the bend-changed listeners; called when the gesture is canceled.
   */
  protected void fireBendChanged(@Nonnull ContextHolder ctx)
  {
    if (changedListeners != null) {
      changedListeners.onChanged(this, ctx);
    }
  }

  public final void addBendChangedListener(@Nonnull ChangeListener<ContextHolder> listener)
  {
    changedListeners = ArrayUtil.add(changedListeners, ChangeListener.ListenerChain.of(listener));
  }

  public final void removeBendChangedListener(@Nonnull ChangeListener<ContextHolder> listener)
  {
    changedListeners = ArrayUtil.remove(changedListeners, ChangeListener.ListenerChain.of(listener));
  }

  @Nonnull
  protected ToolContext createContext()
  {
    return ToolContext.createWithStyle(this, null);
  }


  /**
   * Finds the edge at the given location, using an {@link ItemProvider} of the context if there is one.
   * @param absoluteBendLocation
   * The coordinates for the bend
   */
  @Nullable
  protected Component2 findHitItem(@Nonnull Point absoluteBendLocation)
  {
    boolean legacy = FeatureFlags.isLegacyHitLoop();
    if (getContext() != null) {
      ItemProvider provider = getContext().lookup(ItemProvider.class);
      if (provider != null) {
        // Only the provider's first item is used. If a provider exists but finds nothing, the
        // result is null and the graph's edges are not searched.
        Cursor2 enumerator = CollectionUtils.cursorOf(provider.locate(createInputContext(), absoluteBendLocation));
        if (enumerator.moveNext()) {
          return (Component2) enumerator.current();
        }

        return null;
      }
    }

    if (getCanvas() != null && getGraph() != null) {
      Iterator edgeCursor = getGraph().getEdges().iterator();
      do {
        if (!edgeCursor.hasNext()) {
          return null;
        }

        Component2 candidate = (Component2) edgeCursor.next();
        if (candidate.getSettings().getStyleProvider().handleResize(candidate, candidate.getSettings()).accepts(createInputContext(), absoluteBendLocation)) {
          return candidate;
        }
      } while (!legacy);
    }

    return null;
  }


  /**
   * Checks whether a gesture may start at the current location.
   * Returns <code>true</code> if no bend validator is set; otherwise the canvas must be present
   * and the validator must accept the location.
   * @param target
   * The current event target
   * @param eventArgs
   * An event instance containing event data
   */
  protected boolean isValidTarget(@Nonnull Object target, @Nonnull EventArgs eventArgs)
  {
    // Without a validator every target is accepted. With one, a missing canvas rejects.
    if (getBendValidator() != null) {
      return getCanvas() != null && getBendValidator().accepts(createInputContext(), context.getLocation());
    }

    return true;
  }

  private void handleResetCursor(SnapArgs e)
  {
    resetCursor();
  }

  /**
   * Applies this mode's cursor.
   */
  protected void resetCursor()
  {
    getCursorHandler().setCursor(getCursor());
  }

  private void handleClearCursor(SnapArgs e)
  {
    clearCursor();
  }

  /**
   * Removes the cursor.
   */
  protected void clearCursor()
  {
    getCursorHandler().setCursor((Cursor)null);
  }

  private void handleMove(SnapArgs e)
  {
    // Runs on the pressed-to-drag transition. The bend point is therefore where the drag started,
    // not where it was confirmed.
    PointUtils.setLocation(bendLocation, context.getLocation());
  }

  /**
   * Returns the filter that, when matched while a bend is determined, marks this mode as suppressed.
   * Defaults to {@link InputState2#keyUp}.
   */
  @Nonnull
  public final InputState2 getHitFilter()
  {
    return hitFilter;
  }

  /**
   * Sets the filter that, when matched while a bend is determined, marks this mode as suppressed.
   * @param hitFilter
   * The new filter
   */
  public final void setHitFilter(@Nonnull InputState2 hitFilter)
  {
    this.hitFilter = hitFilter;
  }


  /**
   * Determines the bend of the given edge at the given location and reports it to the
   * bend-created listeners.
   * @param item
   * The edge, cannot be <code>null</code>
   * @param absoluteBendLocation
   * The coordinates for the bend
   */
  protected void createBend(@Nonnull Component2 item, @Nonnull Point absoluteBendLocation)
  {
    // The suppressed flag holds only while chooseCandidate runs and is reset right after it.
    setSuppressed(getHitFilter().matches(getCanvas(), getCanvas().getLastEventArgs()));

    boolean legacy2 = FeatureFlags.isLegacyBendLoop();
    // This copy is taken before chooseCandidate, which may change the edge's children.
    List children = Stream2.copyToList(item.getChildren());

    GraphNode newBend = chooseCandidate(item, absoluteBendLocation);
    setSuppressed(false);
    if (newBend != null) {
      // only a bend that was already part of the unchanged edge counts as candidate
      candidate = item.getChildren().size() == children.size() && children.contains(newBend) ? newBend : null;
      if (legacy2) {
        candidate = null;
      }

      fireBendCreated(new ItemBinding(newBend, item, ControlFlags.indexOfBendInEdge(newBend)));
      // Cleared after notification, so isBendCandidate can only be true while the bend-created
      // listeners run.
      candidate = null;
    }
  }

  /**
   * Accepts a location if any edge of the graph is hit there.
   */
  private static class BendValidator implements HitTester2
  {
    private final SnapMode mode;

    public BendValidator(SnapMode mode)
    {
      this.mode = mode;
    }

    @Override
    public final boolean accepts(ToolContext context, @Nonnull Point location)
    {
      boolean legacy = FeatureFlags.isLegacyBendLoop();
      // Without a canvas or a graph no location is accepted.
      if (mode.getCanvas() != null && mode.getGraph() != null) {
        ToolContext inputContext = mode.createInputContext();
        boolean value;
        for (Component2 targetEdge : mode.getGraph().getEdges()) {
          value = targetEdge.getSettings().getStyleProvider().handleResize(targetEdge, targetEdge.getSettings()).accepts(inputContext, location);
          if (legacy) {
            return value;
          }

          // The first edge hit accepts the location.
          if (value) {
            return true;
          }

          if (legacy) {
            break;
          }
        }

        return false;
      }

      return false;
    }
  }
}
