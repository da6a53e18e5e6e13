package app.view;

import app.util.Attributes;

import app.binding.Graph;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.ItemEvent;
import app.util.Symbol;
import app.view.input.InputMode;
import app.view.input.OverviewInputMode;

import java.awt.Cursor;
import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A component that renders an overview of the graph shown by a {@link CanvasLike} control.
 */
@Attributes(nullable = false, required = true, inherited = false)
public class Graph2 extends Canvas
{

  /**
   * The graph being rendered.
   */
  private app.binding.Graph graph;

  /**
   * The control whose graph is shown in this overview.
   */
  private CanvasLike inputMode;
  private CanvasObject modelUpdateHandle;

  /**
   * The renderer that draws the graph.
   */
  private GraphRenderer model;


  /**
   * Returns the renderer that draws the graph.
   */
  @Nullable
  @Attributes(nullable = false, required = true)
  public final GraphRenderer getModel()
  {
    return model;
  }

  /**
   * Replaces the renderer and registers it for drawing.
   * @param newModel
   * The new renderer, may be null
   */
  @Attributes(nullable = false, required = true)
  public final void setModel(@Nullable GraphRenderer newModel)
  {
    // The old canvas object is removed and cleared before the renderer changes, so a later call
    // never uses the same handle twice.
    if (modelUpdateHandle != null) {
      modelUpdateHandle.removeFromTree();
      modelUpdateHandle = null;
    }

    model = newModel;
    if (model != null) {
      // The renderer's canvas object is kept; setModel and setGraph remove it before they
      // replace or drop the renderer.
      modelUpdateHandle = getContentGroup().addObject(model, BrushFactory.LINEAR_BRUSH);
    }
  }

  /**
   * Returns the current input mode if it is an {@link OverviewInputMode}.
   * @return 
   * The overview input mode, or null if the current input mode is none
   */
  @Nullable
  @Attributes(nullable = false, required = true)
  public final OverviewInputMode getActiveMode()
  {
    InputMode mode;
    return (mode = getCurrentInputMode()) instanceof OverviewInputMode ? (OverviewInputMode) mode : null;
  }

  /**
   * Sets the overview input mode as the current input mode.
   * @param overviewMode
   * The mode that enables interaction
   */
  @Attributes(nullable = false, required = true)
  public final void setActiveMode(@Nullable OverviewInputMode overviewMode) throws Throwable
  {
    setCurrentInputMode(overviewMode);
  }

  /**
   * Returns the graph being rendered.
   */
  @Nullable
  @Attributes(nullable = false, required = true)
  public final Graph getGraph()
  {
    return graph;
  }

  /**
   * Changes the graph being rendered, creating the renderer on first use.
   * @param newGraph
   * The graph to render, may be null
   */
  @Attributes(nullable = false, required = true)
  public final void setGraph(@Nullable Graph newGraph)
  {
    boolean legacy = Canvas.isLegacyMode();
    // Passing the graph that is already shown changes nothing and keeps the current handle.
    if (graph != newGraph) {
      if (modelUpdateHandle != null) {
        modelUpdateHandle.removeFromTree();
        modelUpdateHandle = null;
      }

      graph = newGraph;

      // A null graph keeps the renderer but registers nothing. modelUpdateHandle then stays null,
      // so onUpdate and onTimerTick skip refreshing.
      if (graph != null) {
        // On first use the renderer comes from createModel. In legacy mode the graph reaches it
        // only through that call; otherwise setGraph passes it in as well.
        if (model == null) {
          model = createModel(graph);
          if (!legacy) {
            model.setGraph(graph);
          }
        } else {
          model.setGraph(graph);
        }

        modelUpdateHandle = getContentGroup().addObject(model, BrushFactory.LINEAR_BRUSH);
      }
    }
  }

  /**
   * Creates the component with an invalidation timer of 500 milliseconds
   * and a new {@link OverviewInputMode}.
   */
  public Graph2() throws Throwable
  {
    // The 500 ms timer gives a trailing refresh for updates that fall inside the 300 ms window of
    // onUpdate.
    Timer timer = new Timer();
    timer.setDelay(Duration.ofMillis(500L));
    invalidationTimer = timer;
    invalidationTimer.addListener(createTimerHandler(this, timerTickKey));

    // getInputMode() is still null here. setInputMode passes the control to this mode later.
    setActiveMode(new OverviewInputMode());
  }


  /**
   * Creates the component and shows the graph of the given control.
   * @param inputMode
   * The control whose graph is shown
   */
  public Graph2(@Nonnull CanvasLike inputMode) throws Throwable
  {
    // this() has to run first so that the timer and the overview mode exist before setInputMode
    // hands the control to the mode.
    this();

    setInputMode(inputMode);
  }


  /**
   * Creates the renderer for the given graph.
   * <p>
   * Subclasses may override this method if a different visualization is required.
   * </p>
   * @param graph
   * The graph to display
   * @return 
   * A renderer for the given graph
   */
  @Nonnull
  protected GraphRenderer createModel(@Nonnull Graph graph)
  {
    return new GraphRenderer(graph);
  }


  /**
   * Returns the control whose graph is shown.
   */
  @Nullable
  @Attributes(nullable = false, required = true)
  public final CanvasLike getInputMode()
  {
    return inputMode;
  }

  /**
   * Changes the control whose graph is shown and follows its graph changes.
   * @param mode
   * The new control, may be null
   */
  @Attributes(nullable = false, required = true)
  public final void setInputMode(@Nullable CanvasLike mode)
  {
    boolean legacy = Canvas.isLegacyMode();
    if (inputMode != null) {
      // The handler is rebuilt here instead of stored. Removal depends on it matching the one
      // added below, which has the same owner and key.
      inputMode.removeGraphListener(createGraphChangedHandler(this, graphChangedKey));
    }

    this.inputMode = mode;

    // The active mode receives the new control, including null, before the graph is updated.
    if (getActiveMode() != null) {
      getActiveMode().setClientCanvas(mode);
    }

    if (inputMode != null) {
      inputMode.addGraphListener(createGraphChangedHandler(this, graphChangedKey));
      setGraph(inputMode.getGraph());
      if (legacy) {
        return;
      }
    }

    setGraph((Graph)null);
  }

  /**
   * Called when the graph of the observed control has changed.
   * @param sender
   * The source of the event
   * @param evt
   * The event arguments describing the change
   */
  private void onGraphChanged(Object sender, ItemEvent<Graph> evt)
  {
    // Reads the control's current graph instead of the event data.
    setGraph(getInputMode().getGraph());
  }

  /**
   * Whether the image shows the client's view bounds instead of its content bounds.
   */
  public final boolean usesViewBounds()
  {
    return showsViewBounds;
  }

  public final void setUsesViewBounds(boolean value)
  {
    showsViewBounds = value;
    repaint();
  }

  private boolean showsViewBounds;

  @Override
  protected Cursor adjustCursor(Cursor baseCursor)
  {
    return baseCursor;
  }


  @Override
  void onInputModeDetached(InputMode oldMode)
  {
    // Any other kind of mode is detached without further handling.
    OverviewInputMode mode = oldMode instanceof OverviewInputMode ? (OverviewInputMode) oldMode : null;
    if (mode != null) {
      mode.setClientCanvas(null);
    }

    super.onInputModeDetached(oldMode);
  }

  @Override
  void onInputModeAttached(InputMode newMode)
  {
    InputMode current;
    // Reads the current mode instead of newMode, and gives it the observed control.
    OverviewInputMode mode = (current = getCurrentInputMode()) instanceof OverviewInputMode ? (OverviewInputMode) current : null;
    if (mode != null) {
      mode.setClientCanvas(getInputMode());
    }

    super.onInputModeAttached(newMode);
  }

  static final Symbol graphChangedKey = Symbol.intern("com.yworks.yfiles.view.GraphOverviewComponent#graphControl_GraphChanged(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.IGraph>");

  /**
   * Dispatches by key identity. A handler built with any key other than graphChangedKey throws
   * IllegalArgumentException when the event fires.
   */
  static ChangeListener.ListenerChain<ItemEvent<Graph>> createGraphChangedHandler(Graph2 owner, Symbol symbol)
  {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<ItemEvent<Graph>>()
    {
      @Override
      public void onChanged(Object sender, ItemEvent<Graph> args)
      {
        try {
          if (symbol == graphChangedKey) {
            owner.onGraphChanged(sender, args);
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
   * Refreshes the overview when more than 300 milliseconds have passed since the
   * last full update and manages the invalidation timer.
   */
  @Override
  protected void onUpdate()
  {
    super.onUpdate();
    boolean legacy = Canvas.isLegacyMode();

    final long curTick2 = System.currentTimeMillis();

    // Math.abs makes a clock that moved backwards count as elapsed time too. For example, with the
    // last tick at 1000 ms, an update at 1250 ms (difference 250) skips the full refresh, while
    // one at 1400 ms (difference 400) performs it.
    if (Math.abs(curTick2 - lastTickMillis) > 300L) {
      lastTickMillis = curTick2;

      if (modelUpdateHandle != null) {
        modelUpdateHandle.setDirty(true);
        refreshModel();
      }

      // Outside legacy mode the method goes on below and starts the stopped timer again, so
      // another refresh follows one timer delay later.
      invalidationTimer.stop();
      if (legacy) {
        return;
      }
    }

    // The running check keeps each update from starting a countdown that is already running.
    if (!invalidationTimer.isRunning()) {
      invalidationTimer.start();
    }
  }

  private void onTimerTick(Object sender, EventArgs e)
  {
    // Stopping first makes each start of the timer give a single tick.
    invalidationTimer.stop();
    if (modelUpdateHandle != null) {
      refreshModel();
      repaint();
    }
  }

  /**
   * Renders the graph image again.
   */
  private void refreshModel()
  {
    // Needs a non-null model. Both callers check modelUpdateHandle first, and it is only set while
    // a model exists.
    model.renderImage(this);
  }

  static final Symbol timerTickKey = Symbol.intern("com.yworks.yfiles.view.GraphOverviewComponent#invalidationTimer_Tick(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");

  /**
   * The time when the last full update was triggered.
   */
  private long lastTickMillis;
  /**
   * lastTickMillis starts at 0, so the first onUpdate always passes the 300 ms check.
   */
  private Timer invalidationTimer;

  /**
   * Only timerTickKey is dispatched; any other key throws when the timer ticks.
   */
  static ChangeListener.ListenerChain<EventArgs> createTimerHandler(Graph2 owner, Symbol symbol)
  {
    return new ChangeListener.ListenerChain<>(owner, symbol, new ChangeListener<EventArgs>()
    {
      @Override
      public void onChanged(Object sender, EventArgs args)
      {
        try {
          if (symbol == timerTickKey) {
            owner.onTimerTick(sender, args);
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

}
