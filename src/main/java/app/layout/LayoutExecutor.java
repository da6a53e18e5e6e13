/*
 * Runs a layout algorithm on a graph and then brings the result into the graph and an optional
 * view, either at once or as an animation. A call to start2 marks the executor running and, when
 * another scheduled executor of the same view is still running, waits for it to finish. doLayout
 * then builds a layout copy and settings and runs threadStart, on a new thread when cancellable.
 * The done or exception handler is then run through the event dispatcher, and finish completes the
 * returned future and releases any waiting executors. The running, awaitingResult, runToken and
 * asyncTask fields are shared by this path and by applyLayout/applyLayoutDeferred, which cut a run
 * short.
 */
package app.layout;

import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.KeyValueAccess;
import app.binding.Lifecycle;
import app.binding.Registration;
import app.binding.Registry;
import app.geometry.Bounds;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.Transform;
import app.graph2.CachedState;
import app.graph2.Accessors;
import app.graph2.GraphException;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.graph2.Shape2;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.Holder;
import app.util.Marker;
import app.util.Promise;
import app.util.Symbol;
import app.view.AnimationSequence;
import app.view.Animator;
import app.view.CanvasLike;
import app.view.ElementModel;
import app.view.Layer;
import app.view.Side2;
import app.view.ZoomAnimation;
import app.view.input.AbstractInputMode;

import java.awt.geom.AffineTransform;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LayoutExecutor {

    /**
     * View the executor works in; it stays null with the graph-only constructor, and every
     * view-related step (queueing behind other executors, input mode, zooming, animation) is then
     * skipped.
     */
    private CanvasLike graphContext;

    /**
     * The layout configuration.
     */
    private final Layouter layout;

    /**
     * Length of the result animation; the constructor sets zero, and doneHandler animates only
     * when this is strictly positive, so by default results are applied immediately.
     */
    private Duration timeLimit;

    /**
     * The actual layout context during layout run.
     */
    private NodeCopier layoutContext;

    /**
     * The graph that will be layed out.
     */
    private final Graph graphHierarchy;

    /**
     * When true, the animation also moves the viewport, and the immediate path zooms to or fits
     * the new content.
     */
    private boolean incremental;

    /**
     * Passed to ZoomAnimation as its fit-inside flag when the viewport is animated.
     */
    private boolean preserveSize;

    /**
     * When true, the combined animation is wrapped with a pivot of 0.5, 0.5.
     */
    private boolean centered;

    /**
     * Insets added around computed viewports and graph bounds, and passed to updateContentBounds;
     * the constructor sets Insets.EMPTY.
     */
    private Insets alignment;

    /**
     * Gates the content-bounds and zoom updates after a layout, in both the animated and the
     * immediate path.
     */
    private boolean routing;

    /**
     * Copied into the layout settings and also chooses in runAsync whether the algorithm runs on a
     * new thread (true) or on the calling thread.
     */
    private boolean cancellable;

    /**
     * Read through requiresLayoutUpdate; when false, doLayout skips preparing the draw state.
     */
    private boolean enabled;

    /**
     * Optional hook that may further adjust the settings and layout copy before the algorithm
     * runs; null means no adjustment.
     */
    @Nullable
    private Bindings configurator;

    /**
     * Lazily created fallback state; resolveLayoutInfo prefers a state registered on the layout
     * copy and uses this one otherwise.
     */
    private CachedState layoutInfo;

    /**
     * Lazily created through createDrawState; prepared before the run when enabled, and undone or
     * cleaned up when the run ends.
     */
    private TableLayouter drawState;

    /**
     * The thread event dispatcher.
     */
    private final Side2 dispatcher = Side2.EVENT_DISPATCH;

    /**
     * Undoable edit created at the start of each doLayout; it is stopped after a successful apply
     * and notified in the exception handler.
     */
    private Lifecycle progressReporter;

    /**
     * Copied into the layout settings; the constructor sets true.
     */
    private boolean deterministic;

    /**
     * Copied into the layout settings; the constructor sets false.
     */
    private boolean twoPhase;

    /**
     * When false, threadStart activates the view's input mode for the run if it is inactive; the
     * value also sets whether the result animator is interactive.
     */
    private boolean suspended;

    /**
     * Shared map from bindings to label placements; the constructor gives it the default value
     * NODE_LABEL, and the setLabelTypes overloads other than the map setter change this map in
     * place instead of replacing it.
     */
    private CapacityMap<Binding, LabelPlacement2> labelTypes;

    private boolean labelsVisible;

    /**
     * Anything other than NEVER wraps the layout in a ProgressiveLayouter with this policy before
     * it runs.
     */
    private LengthenPolicy repaintPolicy = LengthenPolicy.NEVER;

    /**
     * When false, the executor neither queues behind other executors of the view nor registers
     * itself for them to find.
     */
    private boolean scheduled;

    /**
     * Other executors waiting for this run; each registered callback restarts their
     * startWhenReady, and the chain is fired once and cleared in finish.
     */
    private ChangeListener.ListenerChain<EventArgs> finishedListeners;

    /**
     * Symbols compared by identity so the shared factory methods can tell which handler a runnable
     * or listener stands for.
     */
    static final Symbol threadStartKey = Symbol.intern("com.yworks.yfiles.layout.LayoutExecutor#ThreadStart()");

    static final Symbol doneHandlerKey = Symbol.intern("com.yworks.yfiles.layout.LayoutExecutor#DoneHandler(java.lang.Object,com.yworks.yfiles.layout.LayoutEventArgs)yWorks.Layout.LayoutEventArgs");

    static final Symbol exceptionHandlerKey = Symbol.intern("com.yworks.yfiles.layout.LayoutExecutor#ExceptionHandler(java.lang.Object,com.yworks.yfiles.layout.LayoutEventArgs)yWorks.Layout.LayoutEventArgs");

    /**
     * Creates the state through the overridable createLayoutInfo on first use and keeps it for
     * later calls.
     */
    @Nonnull
    public final CachedState getLayoutInfo() {
        if (layoutInfo != null) {
            return layoutInfo;
        }
        this.layoutInfo = createLayoutInfo();
        return layoutInfo;
    }

    /**
     * Looks for a CachedState that the layout copy provides under CachedState.KEY; if there is no
     * copy yet, no provider, or the value is of another type, the executor's own state is used.
     * threadStart registers the own state when the copy has none, so both lookups then agree.
     */
    private CachedState resolveLayoutInfo() {
        CachedState layoutInfo;
        if (layoutContext != null) {
            final Reader stateConnector = layoutContext.getDataProvider(CachedState.KEY);
            final Object state = stateConnector != null ? stateConnector.get(layoutContext) : null;
            layoutInfo = state instanceof CachedState ? (CachedState) state : null;
            if (layoutInfo != null) {
                return layoutInfo;
            }
        }
        return getLayoutInfo();
    }

    /**
     * Creates the draw state through the overridable createDrawState on first use and keeps it.
     */
    @Nonnull
    public final TableLayouter getDrawState() {
        if (drawState != null) {
            return drawState;
        }
        this.drawState = createDrawState();
        return drawState;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Nonnull
    public final Duration getTimeLimit() {
        return timeLimit;
    }

    public final void setTimeLimit(@Nonnull final Duration value) {

        this.timeLimit = value;
    }

    public final boolean isCancellable() {
        return cancellable;
    }

    public final void setCancellable(final boolean cancellable) {
        this.cancellable = cancellable;
    }

    public final boolean isDeterministic() {
        return deterministic;
    }

    public final void setDeterministic(final boolean deterministic) {
        this.deterministic = deterministic;
    }

    public final boolean isTwoPhase() {
        return twoPhase;
    }

    public final void setTwoPhase(final boolean twoPhase) {
        this.twoPhase = twoPhase;
    }

    public final boolean isIncremental() {
        return incremental;
    }

    public final void setIncremental(final boolean incremental) {
        this.incremental = incremental;
    }

    public final boolean isPreserveSize() {
        return preserveSize;
    }

    public final void setPreserveSize(final boolean preserveSize) {
        this.preserveSize = preserveSize;
    }

    public final boolean isCentered() {
        return centered;
    }

    public final void setCentered(final boolean centered) {
        this.centered = centered;
    }

    @Nonnull
    public final Insets getAlignment() {
        return alignment;
    }

    public final void setAlignment(@Nonnull final Insets value) {

        this.alignment = value;
    }

    public final boolean isRouting() {
        return routing;
    }

    public final void setRouting(final boolean perform) {
        this.routing = perform;
    }

    public final boolean isSuspended() {
        return suspended;
    }

    public final void setSuspended(final boolean suspended) {
        this.suspended = suspended;
    }

    public final boolean isRunning() {
        return running;
    }

    @Nullable
    public final Bindings getConfigurator() {
        return configurator;
    }

    public final void setConfigurator(@Nullable final Bindings b) {
        this.configurator = b;
    }

    @Nonnull
    public final CapacityMap<Binding, LabelPlacement2> getLabelTypes() {
        return labelTypes;
    }

    /**
     * Replaces the whole map; the other overloads act on whatever map this stores, so it must not
     * be null before they are called.
     */
    public final void setLabelTypes(@Nonnull final CapacityMap<Binding, LabelPlacement2> labelTypes) {

        this.labelTypes = labelTypes;
    }

    /**
     * Each overload passes the mapping to the map returned by getLabelTypes, using the cast to
     * drop the wildcard on the value type.
     */
    public final void setLabelTypes(@Nullable final Function<Binding, ? extends LabelPlacement2> typeMapping) {
        getLabelTypes().setFunction((Function<Binding, LabelPlacement2>) typeMapping);
    }

    public final void setLabelTypes(@Nonnull final KeyValueAccess<Binding, ? extends LabelPlacement2> typeMapping) {
        getLabelTypes().setMapper((KeyValueAccess<Binding, LabelPlacement2>) typeMapping);
    }

    public final void setLabelTypes(@Nullable final LabelPlacement2 typeMapping) {
        getLabelTypes().setValue(typeMapping);
    }

    public final void setLabelTypes(@Nullable final Map<Binding, ? extends LabelPlacement2> typeMapping) {
        getLabelTypes().setMap((Map<Binding, LabelPlacement2>) typeMapping);
    }

    public final boolean isLabelsVisible() {
        return labelsVisible;
    }

    public final void setLabelsVisible(final boolean visible) {
        this.labelsVisible = visible;
    }

    @Nonnull
    public final LengthenPolicy getRepaintPolicy() {
        return repaintPolicy;
    }

    public final void setRepaintPolicy(@Nonnull final LengthenPolicy repaintPolicy) {

        this.repaintPolicy = repaintPolicy;
    }

    /**
     * Uses the view's own graph as the graph to lay out.
     */
    public LayoutExecutor(@Nonnull final CanvasLike context, @Nonnull final Layouter layout) {
        this(context, context.getGraph(), layout);
    }

    /**
     * Lays out the given graph while using the given view for scheduling, input mode and
     * animation; the graph may differ from the view's graph, which createLayoutSettings takes into
     * account.
     */
    public LayoutExecutor(@Nonnull final CanvasLike context, @Nonnull final Graph graph, @Nonnull final Layouter layout) {
        this(graph, layout);
        this.graphContext = context;
    }

    @Marker
    @Deprecated
    public LayoutExecutor(@Nonnull final Graph graphHierarchy, @Nonnull final Layouter layout) {
        super();
        this.graphHierarchy = graphHierarchy;
        this.layout = layout;
        this.incremental = false;
        this.setSuspended(false);
        this.setDeterministic(true);
        this.enabled = true;
        this.timeLimit = Duration.ZERO;
        this.centered = false;
        this.setTwoPhase(false);
        this.cancellable = true;
        this.setScheduled(true);
        this.alignment = Insets.EMPTY;
        this.routing = true;
        final CapacityMap<Binding, LabelPlacement2> map = new CapacityMap<>(LabelPlacement2.class);
        map.setValue(LabelPlacement2.NODE_LABEL);
        this.setLabelTypes(map);
        this.setLabelsVisible(false);
        this.setRepaintPolicy(LengthenPolicy.NEVER);

    }

    /**
     * True from start2 until finish or a handler clears it; while true, start2 returns the pending
     * future instead of starting again.
     */
    private boolean running;
    /**
     * Future source created anew by each start2 that starts a run; completed in finish, or
     * exceptionally in exceptionHandler.
     */
    private Promise<Object> completion;
    /**
     * Guarded wrapper around the running result animation, kept so applyLayout can jump it to its
     * end; null when no animation runs.
     */
    private GuardedProgress runToken;
    /**
     * Animator driving runToken; stopped and cleared together with it.
     */
    private Animator asyncTask;
    /**
     * Clears awaitingResult so that a new run may animate again, then marks the executor running
     * before scheduling.
     */
    private void beginLayout() {
        // Only start the layout if currently inactive.
        if (!this.running) {
            this.awaitingResult = false;
            this.running = true;
            this.startWhenReady();
        }
    }

    /**
     * Returns the future of the current run if one is active, so repeated calls during a run share
     * one future and do not start a second layout.
     */
    @Nonnull
    public CompletionStage start2() {

        if (!this.running) {
            this.completion = new Promise<>();
            this.beginLayout();
        }
        return this.completion.getFuture();

    }

    /**
     * When another scheduled executor of the same view is running, this one registers a callback
     * on it and returns; the callback calls this method again after the other finishes, so a chain
     * of executors runs one at a time. Otherwise, or when the other is idle, the layout starts at
     * once.
     */
    private void startWhenReady() {
        if (this.graphContext != null && this.isScheduled()) {

            // Wait until another executor of the same view has finished.
            final LayoutExecutor other = this.graphContext.lookup(LayoutExecutor.class);
            // The self check avoids waiting on itself, since this executor may already be
            // registered in the view's lookup.
            if (other != null && !(other == this)) {
                if (other.tryAddFinishedListener(new ChangeListener<EventArgs>() {
                    @Override
                    public void onChanged(final Object sender, final EventArgs e) {
                        LayoutExecutor.this.startWhenReady();
                    }
                })) {
                    return;
                }
            }
        }

        this.doLayout();
    }

    /**
     * Only a running, scheduled executor accepts waiters; a false return tells the caller to start
     * immediately instead of waiting for a finish that will not come.
     */
    private boolean tryAddFinishedListener(final ChangeListener<EventArgs> listener) {
        if (this.running && this.isScheduled()) {
            this.addFinishedListener(listener);
            return true;
        } else {
            return false;
        }
    }

    public final boolean isScheduled() {
        return scheduled;
    }

    public final void setScheduled(final boolean scheduled) {
        this.scheduled = scheduled;
    }

    private void addFinishedListener(@Nonnull final ChangeListener<EventArgs> listener) {


        // Appends to the chain held in the field; a null field stands for no waiters.
        this.finishedListeners = ArrayUtil.add(this.finishedListeners, ChangeListener.ListenerChain.of(listener));
    }

    private void removeFinishedListener(@Nonnull final ChangeListener<EventArgs> listener) {
        this.finishedListeners = ArrayUtil.remove(finishedListeners,ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Set by applyLayout and applyLayoutDeferred; when true, doneHandler skips the animation and
     * applies the result immediately.
     */
    private boolean awaitingResult;

    /**
     * Has effect only while running: ends any running result animation at its final state and asks
     * the layout state to stop, so the run ends early and its result is applied without animation.
     */
    public final void applyLayout() {
        if (!this.isRunning()) {
            return;
        }
        this.releaseRunToken();
        this.awaitingResult = true;
        this.resolveLayoutInfo().requestStop();
    }

    /**
     * Like applyLayout, but calls cancel on the layout state instead of requesting a stop.
     */
    public final void applyLayoutDeferred() {
        if (!this.isRunning()) {
            return;
        }
        this.releaseRunToken();
        this.awaitingResult = true;
        this.resolveLayoutInfo().cancel();
    }

    /**
     * Acts only when both an animation wrapper and its animator exist; complete jumps the wrapper
     * to its end before the animator is stopped.
     */
    private void releaseRunToken() {
        if (this.runToken != null && this.asyncTask != null) {
            this.runToken.complete();
            this.asyncTask.stop();
            this.runToken = null;
            this.asyncTask = null;
        }
    }

    /**
     * Starts the layout run using the given configuration.
     * A new thread may be started for the layout algorithm.
     */
    private void doLayout() {
        // A new undoable edit for each run, closed in doneHandler or notified in exceptionHandler.
        this.progressReporter = ControlFlags.createUndoableEdit(this.graphHierarchy, "Layout", "Layout");
        // Registered before the run so other executors of the same view can wait for this one.
        this.registerProgressHandle();

        // Configure the draw state if enabled.
        if (this.requiresLayoutUpdate()) {
            this.applyGraphSettings();
        }

        // Populate the layout settings from configuration.
        final Output layoutSettings = this.createLayoutSettings();

        // Create the layout copy.
        this.layoutContext = new NodeCopier(layoutSettings,layoutSettings.getLayout(),false);

        // Apply advanced layout configuration defined by bindings to settings.
        if (this.configurator != null) {
            this.configurator.configure(layoutSettings, this.layout, this.layoutContext);
        }

        // Preparation and the state reset happen on the calling thread, before the algorithm may
        // move to another thread.
        layoutContext.prepare(Output.DEFAULT);
        final CachedState layoutInfo = this.resolveLayoutInfo();
        layoutInfo.reset();

        this.runAsync(createLayoutRunnable(this, threadStartKey));
    }

    /**
     * Builds the runnable shared with runAsync; only threadStartKey is accepted, any other symbol
     * makes run throw IllegalArgumentException.
     */
    static Runnable createLayoutRunnable(LayoutExecutor layoutExecutor, Symbol symbol) {
        return new Runnable() {

            @Override
            public void run() {
                if (symbol == threadStartKey) {
                    layoutExecutor.threadStart();
                    return;
                }
                throw new IllegalArgumentException();
            }

        };
    }

    /**
     * Creates the layout settings from this configuration.
     */
    @Nonnull
    protected Output createLayoutSettings() {
        // Copies the executor's settings into a fresh settings object each run, so later setter
        // calls do not affect a run already started.
        final Output layoutSettings = new Output();

        layoutSettings.setCancellable(this.isCancellable());
        layoutSettings.setDeterministic(this.isDeterministic());
        layoutSettings.setTwoPhase(this.isTwoPhase());
        layoutSettings.setLabelsVisible(this.isLabelsVisible());
        layoutSettings.setLabelTypes(this.getLabelTypes());
        layoutSettings.setRepaintPolicy(this.getRepaintPolicy());
        layoutSettings.setGraph(graphHierarchy);

        // The view's element model is used only when no handle was set explicitly and the view
        // shows the very graph being laid out; for example, with the graph-only constructor the
        // explicit handle, possibly null, is passed on.
        if (this.getResultHandle() != null || this.graphContext == null || graphHierarchy != this.graphContext.getGraph()) {
            layoutSettings.setResultHandle(this.getResultHandle());
        } else {
            layoutSettings.setResultHandle(this.graphContext.getElementModel());
        }

        return layoutSettings;
    }

    /**
     * Pushes a registration of this executor under the LayoutExecutor type into the view's
     * registry, if the view offers one.
     */
    private void registerProgressHandle() {

        if (this.graphContext == null || !this.isScheduled()) {
            return;
        }

        final Registry queue = this.graphContext.lookup(Registry.class);
        if (queue != null) {
            this.progressHandle = Registration.fromTypedValue(LayoutExecutor.class,this);
            queue.push(this.progressHandle);
        }

    }

    /**
     * Removes the registration pushed by registerProgressHandle and forgets it; without a registry
     * the handle is kept.
     */
    private void unregisterProgressHandle() {

        if (this.graphContext == null || this.progressHandle == null) {
            return;
        }

        final Registry queue = this.graphContext.lookup(Registry.class);
        if (queue != null) {
            queue.remove(this.progressHandle);
            this.progressHandle = null;
        }

    }

    @Nullable
    public final ElementModel getResultHandle() {
        return resultHandle;
    }

    public final void setResultHandle(@Nullable final ElementModel resultHandle) {
        this.resultHandle = resultHandle;
    }

    private ElementModel resultHandle;
    private Registration progressHandle;

    /**
     * Prepares the draw state for the graph.
     */
    protected void applyGraphSettings() {
        // The draw state is stretched only for an orientation-enabled AbstractLayout whose core
        // algorithm is a StackLayout; the stretch flag follows that layout's horizontal setting.
        if (this.layout instanceof AbstractLayout) {
            final AbstractLayout nodeLayout = (AbstractLayout)this.layout;
            if (nodeLayout.getCoreAlgorithm() instanceof StackLayout && nodeLayout.isOrientationEnabled()) {
                final StackLayout settings = (StackLayout)nodeLayout.getCoreAlgorithm();
                final TableLayouter state = this.getDrawState();

                state.setStretched(settings.isHorizontal());
            }
        }
        // In every case the draw state then records the graph, so the animation and undo steps can
        // read it after the run.
        final TableLayouter state2 = this.getDrawState();

        state2.layoutGraph(this.graphHierarchy);
    }

    /**
     * Factory method for creating an instance for storing and manipulating the state of this layout executor.
     */
    @Nonnull
    protected CachedState createLayoutInfo() {
        return new CachedState();
    }

    /**
     * Factory method for creating an instance for storing and manipulating the drawing state of this layout executor.
     */
    @Nonnull
    protected TableLayouter createDrawState() {
        return new TableLayouter();
    }

    /**
     * This is false when the executor is disabled. In that case the draw state is not prepared.
     * (The model graph has no layout mode to check besides.)
     */
    private boolean requiresLayoutUpdate() {
        return this.isEnabled();
    }

    /**
     * Runs the given task on a new thread if this executor is cancellable, otherwise on the calling thread.
     */
    protected void runAsync(@Nonnull final Runnable taskToRun) {
      // Because the constructor sets cancellable to true, a run goes to a new thread by default;
      // the non-cancellable path blocks the caller until threadStart returns.
      if (isCancellable()) {
          new Thread(taskToRun).start();
      } else {
          taskToRun.run();
      }
    }

    /**
     * Runs the algorithm on the layout copy and reports the outcome through a done or exception
     * listener on the dispatcher. The defaults call doneHandler and exceptionHandler directly.
     */
    private void threadStart() {
        ChangeListener.ListenerChain<ErrorState> doneListener = createEventListener(this, doneHandlerKey);
        ChangeListener.ListenerChain<ErrorState> exceptionListener = createEventListener(this, exceptionHandlerKey);
        try {
            final AbstractInputMode inputMode = this.graphContext != null ? this.graphContext.lookup(AbstractInputMode.class) : null;

            // The input mode is switched on only when the run is not suspended and the mode is
            // currently inactive, and through the dispatcher when off its thread.
            if (!this.isSuspended() && inputMode != null && !inputMode.isActive()) {

                if (!this.dispatcher.isCurrent()) {
                    this.dispatcher.post(new Runnable(){
                        @Override
                        public void run() {
                                if (inputMode.isActivatable()) {
                                    inputMode.setActive(true);
                                }
                        }
                    });
                } else if (inputMode.isActivatable()) {
                    inputMode.setActive(true);
                }

                // The replacement listeners switch the input mode off again before handing on, so
                // it is released on success and on failure.
                doneListener = ChangeListener.ListenerChain.of(new ChangeListener<ErrorState>() {
                          @Override
                          public void onChanged(Object sender, ErrorState e) {
                           inputMode.setActive(false);
                           LayoutExecutor.this.doneHandler(LayoutExecutor.this, e);
                          }
                });
                exceptionListener = ChangeListener.ListenerChain.of(new ChangeListener<ErrorState>() {
                          @Override
                          public void onChanged(Object sender, ErrorState e) {
                           inputMode.setActive(false);
                           LayoutExecutor.this.exceptionHandler(LayoutExecutor.this, e);
                          }
                });

            }

            final Reader creator = this.layoutContext.getDataProvider(CachedState.KEY);
            final Object state = creator != null ? creator.get(this.layoutContext) : null;
            final CachedState reusable = state instanceof CachedState ? (CachedState) state : null;

            // Registering the executor's own state when the copy has none makes the algorithm and
            // resolveLayoutInfo share one state object.
            if (reusable == null) {
                this.layoutContext.addDataProvider(CachedState.KEY, Accessors.constant(this.getLayoutInfo()));
            }

            // For any policy other than NEVER, the layout is wrapped; for example, with NEVER the
            // configured layout runs unwrapped.
            final Layouter layouter = getRepaintPolicy() != LengthenPolicy.NEVER ?
                    attachLayout(new ProgressiveLayouter((Layouter) null), this.layout, getRepaintPolicy()) : this.layout;

                layouter.layout(this.layoutContext);

                // A stop request raised during the run is turned into applyLayout, which marks
                // awaitingResult so the result is applied without animation.
                if (this.resolveLayoutInfo().isStopRequested()) {
                    this.applyLayout();
                }


            // Listeners always run on the dispatcher thread; from a worker thread they are posted.
            if (this.dispatcher.isCurrent()) {
                doneListener.onChanged(this, new ErrorState());
            } else {
                dispatchLayoutEvent(this.dispatcher,doneListener,this, new ErrorState());
            }
        } catch (final ThreadDeath tdex) {


            // ThreadDeath is reported to the done listener, wrapped in a RuntimeException inside
            // the ErrorState.
            if (this.dispatcher.isCurrent()) {
                doneListener.onChanged(this, new ErrorState(new RuntimeException(tdex)));
            } else {
                dispatchLayoutEvent(this.dispatcher,doneListener,this, new ErrorState(new RuntimeException(tdex)));
            }
        } catch (final RuntimeException ex) {

            // Runtime failures of the algorithm go to the exception listener, wrapped in an
            // ErrorState.
            final ErrorState iaex = new ErrorState(ex);
            if (this.dispatcher.isCurrent()) {

                exceptionListener.onChanged(this, iaex);
            } else {
                dispatchLayoutEvent(this.dispatcher,exceptionListener,this, iaex);
            }
        }
    }

    /**
     * Routes a listener call to exceptionHandler or doneHandler by comparing the symbol by
     * identity; any other symbol makes it throw IllegalArgumentException.
     */
    static ChangeListener.ListenerChain<ErrorState> createEventListener(final LayoutExecutor layoutExecutor, final Symbol symbol) {
        return new ChangeListener.ListenerChain<ErrorState>(layoutExecutor, symbol, new ChangeListener<ErrorState>() {
            @Override
            public void onChanged(Object sender, ErrorState e) {
                if (symbol == exceptionHandlerKey) {
                    layoutExecutor.exceptionHandler(sender, e);
                    return;
                }
                if (symbol == doneHandlerKey) {
                    layoutExecutor.doneHandler(sender, e);
                    return;
                }
                throw new IllegalArgumentException();
            }
        });
    }

    /**
     * Chains the configured layout behind the progressive wrapper and hands it the repaint policy.
     */
    private static ProgressiveLayouter attachLayout(final ProgressiveLayouter progressiveLayouter, final Layouter layout, final LengthenPolicy policy) {
        progressiveLayouter.setNext(layout);
        progressiveLayouter.setPolicy(policy);
        return progressiveLayouter;
    }

    /**
     * Calls the handler with the parameters directly when already on the dispatcher thread,
     * otherwise posts the call there.
     */
    private static void dispatchLayoutEvent(final Side2 dispatcher, final ArrayUtil handler, final Object... params) {
        if (!dispatcher.isCurrent()) {
            dispatcher.post(() -> handler.apply(params));
        } else {
            handler.apply(params);
        }
    }

    /**
     * Public finish listeners, notified with the run's ErrorState before waiting executors are
     * released.
     */
    private ChangeListener.ListenerChain<ErrorState> listeners;

    /**
     * The finally block resets the run flags, completes the future, unregisters the executor and
     * releases waiters even when a public listener throws; waiting executors thus restart only
     * after this one is no longer running.
     */
    private void finish(ErrorState e) {
        try {
            this.notifyListeners(e);
        } finally {
            this.awaitingResult = false;
            this.running = false;
            this.completion.complete(true);

            this.unregisterProgressHandle();

            // Release other listeners waiting for this layout to finish.
            if (this.finishedListeners != null) {
                this.finishedListeners.onChanged(this,e);
                this.finishedListeners = null;
            }
        }
    }

    /**
     * Returns without action when the state carries no error. A GraphException also cancels the
     * future before it is completed exceptionally; the draw state is cleaned up before finish
     * notifies listeners.
     */
    private void exceptionHandler(Object sender, ErrorState e) {
        if (e.getError() == null) {
            return;
        }
        if (e.getError() instanceof GraphException) {
            this.completion.cancel();
        }
        this.progressReporter.onStart();
        this.completion.completeExceptionally(e.getError());

        this.getDrawState().cleanup(this.getGraphHierarchy());

        this.running = false;
        this.finish(e);
    }

    /**
     * Applies a finished run unless the state is already handled. The shared listener stops the
     * undoable edit, invalidates displays and finally calls finish, on both the animated and the
     * immediate path.
     */
    private void doneHandler(Object sender, ErrorState e) {
        if (e.isHandled()) {
            return;
        }
        layoutContext.finishLayout();

        final ErrorState options = e;
        final ChangeListener listener = new ChangeListener<EventArgs>() {
            @Override
            public void onChanged(final Object sender, final EventArgs e) {
                try {
                    LayoutExecutor.this.progressReporter.onStop();
                    LayoutExecutor.this.graphHierarchy.invalidateDisplays();
                }
                finally {
                    LayoutExecutor.this.running = false;
                    LayoutExecutor.this.finish(options);
                }
            }
        };

        // Animation needs a view, a positive time limit and no pending applyLayout; for example,
        // with the default zero time limit the else branch applies the result immediately.
        if (this.graphContext != null && this.timeLimit.compareTo(Duration.ZERO) > 0 && !this.awaitingResult) {
            if (this.routing) {
                if (this.graphContext.isAutoUpdateContentBounds()) {
                    this.graphContext.setContentBounds(this.computeGraphBounds());
                }
                this.graphContext.zoomTo(this.computeViewport());
            }
            // The guarded wrapper lets applyLayout jump the animation to its end; the listener
            // fires when the animator's future completes.
            this.runToken = new GuardedProgress(this.createAnimation());
            this.getDrawState().cleanup(this.getGraphHierarchy());

            final Animator animator = new Animator(this.graphContext);
            animator.setInteractive(this.isSuspended());
            this.asyncTask = animator;
            this.asyncTask.animate(this.runToken).thenAccept(new Consumer<Void>() {
                @Override
                public void accept(Void completionStage) {
                    listener.onChanged(LayoutExecutor.this, EventArgs.EMPTY);
                }
            });
        } else {
            // Update the results.
            this.layoutContext.applyToGraph();

            this.applyDrawState();

            // With auto-updated content bounds the new graph bounds are set and, when incremental,
            // zoomed to; otherwise an incremental run refreshes the content bounds and fits the
            // view to them.
            if (this.graphContext != null && this.isRouting()) {
                this.graphContext.updateContentBounds(this.alignment);

                if (this.graphContext.isAutoUpdateContentBounds()) {
                    this.graphContext.setContentBounds(this.computeGraphBounds());

                    if (this.incremental) {
                        this.graphContext.zoomTo(this.graphContext.getContentBounds());
                    }
                }
                else if (this.incremental) {
                    this.graphContext.updateContentBounds();
                    this.graphContext.fitContent();
                }
            }

            listener.onChanged(null, null);
        }
    }

    /**
     * Collects the bounds of every node and edge of the layout copy and adds the alignment insets
     * around them.
     */
    @Nonnull
    protected Bounds computeViewport() {
        final Rectangle2 box = GraphUtils.collectBounds(this.getLayoutGraphContext(),this.getLayoutGraphContext().nodes(),this.getLayoutGraphContext().edges(),true);
        return Bounds.outsetOf(new Bounds(box.originX, box.originY, box.width, box.height), this.getAlignment());
    }

    /**
     * Builds the union of node corners, label corners, edge route points and edge-attached box
     * corners, all in graph coordinates, then adds the alignment insets; starting from
     * Bounds.EMPTY, an empty graph unions no points.
     */
    @Nonnull
    private Bounds computeGraphBounds() {
        final Holder<Bounds> bounds = new Holder<>(Bounds.EMPTY);
        // Label and node corners are mapped through an identity transform, so the result is in
        // graph (world) coordinates, not view coordinates.
        final AffineTransform transform = new AffineTransform();
        // A label box is spanned from its anchor by the unit up vector times the height and by the
        // perpendicular (-y, x) times the width. For example, anchor (10, 20), up (0, -1), width
        // 30 and height 8 give the corners (10, 20), (10, 12), (40, 20) and (40, 12).
        final Consumer<Shape2> addBounds = new Consumer<Shape2>() {
            @Override
            public void accept(Shape2 item) {
                final Point size = Point.fromBounds(item.getAnchor());
                final Point corner = new Point(item.getUpX(), item.getUpY());
                final Point min = corner.normalize();
                final Point max = new Point(-min.getY(), min.getX());
                bounds.value = Bounds.unionPoint(bounds.value, Transform.transform(transform, size));
                bounds.value = Bounds.unionPoint(bounds.value, Transform.transform(transform, Point.add(size, Point.multiply(min, item.getHeight()))));
                bounds.value = Bounds.unionPoint(bounds.value, Transform.transform(transform, Point.add(size, Point.multiply(max, item.getWidth()))));
                bounds.value = Bounds.unionPoint(bounds.value, Transform.transform(transform, Point.add(Point.add(size, Point.multiply(max, item.getWidth())), Point.multiply(min, item.getHeight()))));
            }
        };

        // Each node's rectangle contributes its four corners, then each of its labels.
        for (final Node2 node : this.layoutContext.getNodeArray()) {
            final NodeBounds nodeBounds = this.getLayoutGraphContext().getNodeBounds(node);
            final Bounds nodeRect = new Bounds(nodeBounds.getX(), nodeBounds.getY(), nodeBounds.getWidth(), nodeBounds.getHeight());
            bounds.value = Bounds.unionPoint(bounds.value, Transform.transform(transform, new Point(nodeRect.getX(), nodeRect.getY())));
            bounds.value = Bounds.unionPoint(bounds.value, Transform.transform(transform, new Point(nodeRect.getX() + nodeRect.getWidth(), nodeRect.getY())));
            bounds.value = Bounds.unionPoint(bounds.value, Transform.transform(transform, new Point(nodeRect.getX(), nodeRect.getY() + nodeRect.getHeight())));
            bounds.value = Bounds.unionPoint(bounds.value, Transform.transform(transform, new Point(nodeRect.getX() + nodeRect.getWidth(), nodeRect.getY() + nodeRect.getHeight())));
            final EdgeRoute[] nodeLabels = this.getLayoutGraphContext().getLabels((Object) node);
            for (final EdgeRoute label : nodeLabels) {
                final Shape2 bp = label.getBox();
                addBounds.accept(bp);
            }
        }

        for (final Edge edge : this.layoutContext.getEdgeArray()) {
            // Each point of an edge's path is included; edge labels follow with the same
            // corner logic.
            for (final app.graph2.Point pt : this.getLayoutGraphContext().getRoute(edge).toArray()) {
                bounds.value = Bounds.unionPoint(bounds.value, Transform.transform(transform, Point.fromBounds(pt)));
            }
            final SpanProvider[] labels = this.getLayoutGraphContext().getPorts((Object) edge);
            for (final SpanProvider label2 : labels) {
                final Shape2 bp2 = label2.getBox();
                addBounds.accept(bp2);
            }
        }
        // The insets are added after the union, so they surround the whole drawing once rather
        // than each element.
        bounds.value = Bounds.outsetOf(bounds.value, this.getAlignment());
        return bounds.value;
    }

    private void notifyListeners(ErrorState e) {
        if (this.listeners != null) {
            this.listeners.onChanged(this, e);
        }
    }

    /**
     * Listeners receive the run's ErrorState in finish, on success and on failure.
     */
    public final void addLayoutFinishedListener(@Nonnull final ChangeListener<ErrorState> listener) {
        this.listeners = ArrayUtil.add(this.listeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeLayoutFinishedListener(@Nonnull final ChangeListener<ErrorState> listener) {
        this.listeners = ArrayUtil.remove(this.listeners, ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Applies the draw state to the graph when no animation is run.
     */
    protected void applyDrawState() {
        // Undoes the draw state against the graph; used only on the immediate path, while the
        // animated path cleans the draw state up instead.
        this.getDrawState().undo(this.getGraphHierarchy());
    }

    /**
     * Creates the animation that is run after the layout has been calculated.
     */
    @Nonnull
    protected Layer createAnimation() {
        // The graph animation always runs; the draw-state animations run in parallel with it, and
        // when incremental the viewport animation as well. An incremental run is animated only
        // when a view exists, so the view is non-null here.
        final Layer fallbackTask = this.createFallbackTask();

        Layer animationTask;
        if (this.incremental) {
            final Layer viewportTask;
            // With auto-updated content bounds, the target viewport is the graph bounds in world
            // coordinates.
            if (this.graphContext.isAutoUpdateContentBounds()) {
                final Bounds graphBounds = this.computeGraphBounds();
                viewportTask = this.createAnimationTask(graphBounds);
            } else {
                viewportTask = this.createAnimationTask(this.computeViewport());
            }
            animationTask = Layer.parallelLooping(Arrays.asList(new Layer[] { fallbackTask, this.createNodeAnimations(), viewportTask }), true);
        } else {
            animationTask = Layer.parallelLooping(Arrays.asList(new Layer[] { fallbackTask, this.createNodeAnimations() }), true);
        }
        if (this.centered) {
            animationTask = Layer.withPivot(animationTask, 0.5, 0.5);
        }
        return animationTask;
    }

    /**
     * Builds one animation for each group with a GraphContext among the children returned for a
     * null parent, moving its column widths to its row heights taken for the group's bounds in the
     * layout copy; with an unprepared draw state, the result is an empty parallel animation.
     */
    @Nonnull
    protected Layer createNodeAnimations() {
        final List parts = new ArrayList<>();
        if (this.getDrawState().isPrepared()) {
            for (final app.binding.Node2 node : this.getGraphHierarchy().getChildren((app.binding.Node2) null)) {
                if (this.getGraphHierarchy().isGroup(node)) {
                    final GraphContext positionHandler = node.lookup(GraphContext.class);
                    if (positionHandler != null) {
                        // The group's bounds come from its copy in the layout graph, so the
                        // animation targets the computed position rather than the current one.
                        final NodeBounds nb = this.layoutContext.getNodeBounds((Node2) this.layoutContext.getCopy(node));
                        final double[] source = this.getDrawState().getColumnWidths(positionHandler, new Bounds(nb.getX(), nb.getY(), nb.getWidth(), nb.getHeight()));
                        final double[] target = this.getDrawState().getRowHeights(positionHandler, new Bounds(nb.getX(), nb.getY(), nb.getWidth(), nb.getHeight()));
                        parts.add(new AnimationSequence(positionHandler, source, target));
                    }
                }
            }
        }
        return Layer.parallelLooping(parts, true);
    }

    @Nonnull
    protected final NodeCopier getLayoutGraphContext() {
        return this.layoutContext;
    }

    @Nonnull
    protected final CanvasLike getGraphContext() {
        return this.graphContext;
    }

    @Nonnull
    protected final Layouter getLayout() {
        return layout;
    }

    @Nonnull
    protected final Graph getGraphHierarchy() {
        return graphHierarchy;
    }

    /**
     * Creates an animation of the view towards the given viewport, running for this executor's time limit.
     */
    @Nonnull
    protected Layer createAnimationTask(@Nonnull Bounds viewport) {
        final ZoomAnimation animator = new ZoomAnimation(this.graphContext,viewport,this.timeLimit);
        // A fixed-zoom view (minimum and maximum zoom equal) animates to zoom 1.0; otherwise the
        // current zoom is kept. The canvas constrainer limits the target viewport.
        animator.setTargetZoom(this.graphContext.getMinimumZoom() == this.graphContext.getMaximumZoom() ? 1.0 : this.graphContext.getZoom());
        animator.setFitInside(this.isPreserveSize());
        return animator;
    }

    /**
     * Creates the animation of the graph for the calculated layout, running for this executor's time limit.
     */
    @Nonnull
    protected Layer createFallbackTask() {
        // Animates the graph from its current state toward the layout copy over the configured
        // time limit.
        return new ProxyLayer(graphHierarchy,layoutContext,timeLimit);
    }

    /**
     * Wraps an animation so it can be cut short exactly once. After finish or complete, further
     * start, seek and reset calls are ignored.
     */
    private static class GuardedProgress implements Layer
    {
        private final Layer delegate;
        private boolean finished;
        private boolean started;

        public GuardedProgress(final Layer delegate) {
            super();
            this.delegate = delegate;
        }

        @Override
        public final void start() {
            if (!this.finished) {
                this.started = true;
                this.delegate.start();
            }
        }

        @Override
        public final void seek(final double progress) {
            if (!this.finished) {
                this.delegate.seek(progress);
            }
        }

        /**
         * Resetting also counts as finishing, so a later complete does nothing.
         */
        @Override
        public final void reset() {
            if (!this.finished) {
                this.finished = true;
                this.delegate.reset();
            }
        }

        /**
         * Seeks to 1.0 before reset so that, if the animation was started, it ends in its final
         * state rather than its initial one.
         */
        public final void complete() {
            if (!this.finished) {
                this.finished = true;
                if (this.started) {
                    this.delegate.seek(1.0);
                    this.delegate.reset();
                }
            }
        }

        @Override
        @Nonnull
        public final Duration getDuration() {
            return this.delegate.getDuration();
        }
    }
}
