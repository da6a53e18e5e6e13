package app.layout;

import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.GraphNode;
import app.binding.KeyValueAccess;
import app.binding.Lifecycle;
import app.binding.PositionHandler;
import app.binding.Registration;
import app.binding.Registry;
import app.geometry.InsetsD;
import app.geometry.PointD;
import app.geometry.RectD;
import app.geometry.Rects;
import app.geometry.Transforms;
import app.graph2.BoundsProvider;
import app.graph2.CachedState;
import app.graph2.CanceledException;
import app.graph2.ConstantReader;
import app.graph2.Edge2;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointCursor;
import app.graph2.Reader;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.Holder;
import app.util.Internal;
import app.util.Lists;
import app.util.ObjectUtil;
import app.util.Promise;
import app.util.Symbol;
import app.view.Animation;
import app.view.Animator;
import app.view.BoundsFilter;
import app.view.Dispatcher;
import app.view.GraphView;
import app.view.ItemSelection;
import app.view.NodeAnimation;
import app.view.ViewportAnimation;
import app.view.input.AbstractInputMode;

import java.awt.geom.AffineTransform;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LayoutExecutor {

    private GraphView graphContext;

    /**
     * The layout configuration.
     */
    private final Layouter layout;

    private Duration timeLimit;

    /**
     * The actual layout context during layout run.
     */
    private NodeCopier layoutContext;

    /**
     * The graph that will be layed out.
     */
    private final Graph graphHierarchy;

    private boolean incremental;

    private boolean preserveSize;

    private boolean centered;

    private InsetsD alignment;

    private boolean routing;

    private boolean cancellable;

    private boolean enabled;

    @Nullable
    private Bindings configurator;

    private CachedState layoutInfo;

    private TableLayouter drawState;

    /**
     * The thread event dispatcher.
     */
    private final Dispatcher dispatcher = Dispatcher.INSTANCE;

    private Lifecycle progressReporter;

    private boolean deterministic;

    private boolean twoPhase;

    private boolean suspended;

    private CapacityMap<Binding, NodeStyle> labelTypes;

    private boolean labelsVisible;

    private LengthenPolicy repaintPolicy = LengthenPolicy.NEVER;

    private boolean scheduled;

    private ChangeListener.ListenerChain<EventArgs> finishedListeners;

    static final Symbol threadStartKey = Symbol.intern("com.yworks.yfiles.layout.LayoutExecutor#ThreadStart()");

    static final Symbol doneHandlerKey = Symbol.intern("com.yworks.yfiles.layout.LayoutExecutor#DoneHandler(java.lang.Object,com.yworks.yfiles.layout.LayoutEventArgs)yWorks.Layout.LayoutEventArgs");

    static final Symbol exceptionHandlerKey = Symbol.intern("com.yworks.yfiles.layout.LayoutExecutor#ExceptionHandler(java.lang.Object,com.yworks.yfiles.layout.LayoutEventArgs)yWorks.Layout.LayoutEventArgs");

    /**
     * Created lazily through createLayoutInfo on first access, then reused for every run.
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
     * Prefers the CachedState published in the current layout context. It falls back to the lazily
     * created own instance when there is no context or none is published.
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
     * Created lazily through createDrawState and shared across runs.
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
    public final InsetsD getAlignment() {
        return alignment;
    }

    public final void setAlignment(@Nonnull final InsetsD value) {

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
    public final CapacityMap<Binding, NodeStyle> getLabelTypes() {
        return labelTypes;
    }

    public final void setLabelTypes(@Nonnull final CapacityMap<Binding, NodeStyle> labelTypes) {

        this.labelTypes = labelTypes;
    }

    /**
     * These overloads change the mapping inside the existing CapacityMap rather than replacing the
     * map.
     */
    public final void setLabelTypes(@Nullable final Function<Binding, ? extends NodeStyle> typeMapping) {
        getLabelTypes().setFunction((Function<Binding, NodeStyle>) typeMapping);
    }

    public final void setLabelTypes(@Nonnull final KeyValueAccess<Binding, ? extends NodeStyle> typeMapping) {
        getLabelTypes().setAccess((KeyValueAccess<Binding, NodeStyle>) typeMapping);
    }

    public final void setLabelTypes(@Nullable final NodeStyle typeMapping) {
        getLabelTypes().setConstant(typeMapping);
    }

    public final void setLabelTypes(@Nullable final Map<Binding, ? extends NodeStyle> typeMapping) {
        getLabelTypes().setMap((Map<Binding, NodeStyle>) typeMapping);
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

    public LayoutExecutor(@Nonnull final GraphView context, @Nonnull final Layouter layout) {
        this(context, context.getGraph(), layout);
    }

    public LayoutExecutor(@Nonnull final GraphView context, @Nonnull final Graph graph, @Nonnull final Layouter layout) {
        this(graph, layout);
        this.graphContext = context;
    }

    @Internal
    @Deprecated
    public LayoutExecutor(@Nonnull final Graph graphHierarchy, @Nonnull final Layouter layout) {
        // Defaults: deterministic, cancellable, scheduled and routing are on; the time limit is
        // zero (no animation); alignment is empty; every label type is NODE_LABEL; the repaint
        // policy is NEVER.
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
        this.alignment = InsetsD.EMPTY;
        this.routing = true;
        final CapacityMap<Binding, NodeStyle> map = new CapacityMap<>(NodeStyle.class);
        map.setConstant(NodeStyle.NODE_LABEL);
        this.setLabelTypes(map);
        this.setLabelsVisible(false);
        this.setRepaintPolicy(LengthenPolicy.NEVER);

    }

    private boolean running;
    private Promise<Object> completion;
    private GuardedProgress runToken;
    private Animator asyncTask;
    /**
     * Resets awaitingResult so a stop request from an earlier run does not suppress animation in
     * this one.
     */
    private void beginLayout() {
        // Only start the layout if currently inactive.
        if (!this.running) {
            this.awaitingResult = false;
            this.running = true;
            this.startWhenReady();
        }
    }

    @Nonnull
    public CompletionStage start2() {

        if (!this.running) {
            this.completion = new Promise<>();
            this.beginLayout();
        }
        return this.completion.getFuture();

    }

    private void startWhenReady() {
        // Queuing applies only with a view and while scheduled. Without a view, the layout starts
        // at once.
        if (this.graphContext != null && this.isScheduled()) {

            // Wait until another executor of the same view has finished.
            final LayoutExecutor other = this.graphContext.lookup(LayoutExecutor.class);
            // If another executor registered in the view is still running and scheduled, this one
            // defers itself. When that one finishes, startWhenReady runs again, so a third
            // executor found then is waited for in turn.
            if (other != null && !(other == (LayoutExecutor) this)) {
                if (other.tryAddFinishedListener(new ChangeListener<EventArgs>() {
                    @Override
                    public void onEvent(final Object sender, final EventArgs e) {
                        LayoutExecutor.this.startWhenReady();
                    }
                })) {
                    // Deferred; doLayout runs later from the other executor's finish.
                    return;
                }
            }
        }

        this.doLayout();
    }

    private boolean tryAddFinishedListener(final ChangeListener<EventArgs> listener) {
        // The listener is added only while this executor is running and scheduled. Otherwise the
        // caller must start immediately, because finish would never fire.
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


        this.finishedListeners = ArrayUtil.combine(this.finishedListeners, ChangeListener.ListenerChain.of(listener));
    }

    private void removeFinishedListener(@Nonnull final ChangeListener<EventArgs> listener) {
        this.finishedListeners = ArrayUtil.remove(finishedListeners,ChangeListener.ListenerChain.of(listener));
    }

    private boolean awaitingResult;

    /**
     * Asks the running layout to stop and use what it has. awaitingResult makes doneHandler skip
     * the animation and apply results directly. It does nothing when idle.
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
     * Same as applyLayout, but it requests cancellation instead of a stop.
     */
    public final void applyLayoutDeferred() {
        if (!this.isRunning()) {
            return;
        }
        this.releaseRunToken();
        this.awaitingResult = true;
        this.resolveLayoutInfo().requestCancel();
    }

    /**
     * Ends a running animation early at its final state and stops the animator. It does nothing
     * when no animation is in progress.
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
        // The progress reporter is created per run; exceptionHandler calls onStart, and the
        // animation finishing path calls onStop.
        this.progressReporter = ControlFlags.begin(this.graphHierarchy, "Layout", "Layout");
        this.registerProgressHandle();

        // Configure the draw state if enabled.
        if (this.requiresLayoutUpdate()) {
            this.applyGraphSettings();
        }

        // Populate the layout settings from configuration.
        final Output layoutSettings = this.createLayoutSettings();

        // Create the layout copy.
        this.layoutContext = new NodeCopier(layoutSettings,layoutSettings,false);

        // Apply advanced layout configuration defined by bindings to settings.
        if (this.configurator != null) {
            this.configurator.configure(layoutSettings, this.layout, this.layoutContext);
        }

        // The layout info is reset after preparation, so stop or cancel flags from a previous run
        // do not carry over.
        layoutContext.prepare(Output.DEFAULT);
        final CachedState layoutInfo = this.resolveLayoutInfo();
        layoutInfo.reset();

        this.runAsync(createLayoutRunnable(this, threadStartKey));
    }

    /**
     * Dispatches on the symbol; any key other than threadStartKey throws IllegalArgumentException.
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
        final Output layoutSettings = new Output();

        layoutSettings.setCancellable(this.isCancellable());
        layoutSettings.setDeterministic(this.isDeterministic());
        layoutSettings.setTwoPhase(this.isTwoPhase());
        layoutSettings.setLabelsVisible(this.isLabelsVisible());
        layoutSettings.setLabelTypes(this.getLabelTypes());
        layoutSettings.setRepaintPolicy(this.getRepaintPolicy());
        layoutSettings.setGraph(graphHierarchy);

        // The view's selection becomes the result handle only when none is set, a view exists, and
        // the laid-out graph is the view's own graph.
        if (this.getResultHandle() != null || this.graphContext == null || graphHierarchy != this.graphContext.getGraph()) {
            layoutSettings.setResultHandle(this.getResultHandle());
        } else {
            layoutSettings.setResultHandle(this.graphContext.getSelection());
        }

        return layoutSettings;
    }

    /**
     * The executor is registered in the view's registry only when scheduled. This is how other
     * executors find it through lookup and wait for it.
     */
    private void registerProgressHandle() {

        if (this.graphContext == null || !this.isScheduled()) {
            return;
        }

        final Registry queue = this.graphContext.lookup(Registry.class);
        if (queue != null) {
            this.progressHandle = Registration.create(LayoutExecutor.class,this);
            queue.add(this.progressHandle);
        }

    }

    /**
     * This must run on every finish, or later executors of the view would keep finding this one.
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
    public final ItemSelection<EditableItem> getResultHandle() {
        return resultHandle;
    }

    public final void setResultHandle(@Nullable final ItemSelection<EditableItem> resultHandle) {
        this.resultHandle = resultHandle;
    }

    private ItemSelection<EditableItem> resultHandle;
    private Registration progressHandle;

    /**
     * Prepares the draw state for the graph.
     */
    protected void applyGraphSettings() {
        // For a composite layouter with an enabled oriented core, the draw state takes that core's
        // orientation before preparing.
        if (this.layout instanceof CompositeLayouter) {
            final CompositeLayouter nodeLayout = (CompositeLayouter)this.layout;
            if (nodeLayout.getCore() instanceof OrientedLayouter && nodeLayout.isCoreEnabled()) {
                final OrientedLayouter settings = (OrientedLayouter)nodeLayout.getCore();
                final TableLayouter state = this.getDrawState();

                state.setOrientation(settings.getOrientation());
            }
        }
        final TableLayouter state2 = this.getDrawState();

        state2.prepare(this.graphHierarchy);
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
     * This is false when the executor is disabled or the graph's layout mode is DISABLED. In that
     * case the draw state is not prepared.
     */
    private boolean requiresLayoutUpdate() {
        if (!this.isEnabled()) {
            return false;
        }
        return !ObjectUtil.areEqual(this.graphHierarchy.getSettings().getMode(), LayoutMode.DISABLED);
    }

    /**
     * Runs the given task on a new thread if this executor is cancellable, otherwise on the calling thread.
     */
    protected void runAsync(@Nonnull final Runnable taskToRun) {
      if (isCancellable()) {
          new Thread(taskToRun).start();
      } else {
          taskToRun.run();
      }
    }

    /**
     * Runs on the layout thread when cancellable, otherwise on the caller's thread. All done and
     * exception notifications are routed back to the dispatch thread.
     */
    private void threadStart() {
        ChangeListener.ListenerChain<ErrorState> doneListener = createEventListener(this, doneHandlerKey);
        ChangeListener.ListenerChain<ErrorState> exceptionListener = createEventListener(this, exceptionHandlerKey);
        try {
            final AbstractInputMode inputMode = this.graphContext != null ? this.graphContext.lookup(AbstractInputMode.class) : null;

            // While the layout runs, the view's input mode is activated and deactivated again in
            // either outcome. The handlers are replaced so both paths call setActive(false).
            if (!this.isSuspended() && inputMode != null && !inputMode.isActive()) {

                // Input mode state must be changed on the dispatch thread, so it is marshalled
                // there when this runs on the layout thread.
                if (!this.dispatcher.isDispatchThread()) {
                    this.dispatcher.invokeLater(new Runnable(){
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

                doneListener = ChangeListener.ListenerChain.of(new ChangeListener<ErrorState>() {
                          @Override
                          public void onEvent(Object sender, ErrorState e) {
                           inputMode.setActive(false);
                           LayoutExecutor.this.doneHandler(LayoutExecutor.this, e);
                          }
                });
                exceptionListener = ChangeListener.ListenerChain.of(new ChangeListener<ErrorState>() {
                          @Override
                          public void onEvent(Object sender, ErrorState e) {
                           inputMode.setActive(false);
                           LayoutExecutor.this.exceptionHandler(LayoutExecutor.this, e);
                          }
                });

            }

            final Reader creator = this.layoutContext.getDataProvider(CachedState.KEY);
            final Object state = creator != null ? creator.get(this.layoutContext) : null;
            final CachedState reusable = state instanceof CachedState ? (CachedState) state : null;

            // An existing CachedState in the layout context is reused. Otherwise this executor's
            // own instance is exposed so resolveLayoutInfo and the layouter share one object.
            if (reusable == null) {
                this.layoutContext.addDataProvider(CachedState.KEY, ConstantReader.of(this.getLayoutInfo()));
            }

            // Any repaint policy other than NEVER wraps the configured layouter in a
            // ProgressiveLayouter that delegates to it.
            final Layouter layouter = getRepaintPolicy() != LengthenPolicy.NEVER ?
                    attachLayout(new ProgressiveLayouter((Layouter) null), this.layout) : this.layout;

                layouter.applyLayout(this.layoutContext);

                // A stop requested during the run is processed again here, after the algorithm has
                // returned.
                if (this.resolveLayoutInfo().isStopRequested()) {
                    this.applyLayout();
                }


            if (this.dispatcher.isDispatchThread()) {
                doneListener.fire(this, new ErrorState());
            } else {
                dispatchLayoutEvent(this.dispatcher,doneListener,this, new ErrorState());
            }
        } catch (final ThreadDeath tdex) {


            if (this.dispatcher.isDispatchThread()) {
                doneListener.fire(this, new ErrorState(new RuntimeException(tdex)));
            } else {
                this.dispatcher.dispatch(doneListener, this, new ErrorState(new RuntimeException(tdex)));
            }
        } catch (final RuntimeException ex) {

            final ErrorState iaex = new ErrorState(ex);
            if (this.dispatcher.isDispatchThread()) {

                exceptionListener.fire(this, iaex);
            } else {
                dispatchLayoutEvent(this.dispatcher,exceptionListener,this, iaex);
            }
        }
    }

    /**
     * Routes to exceptionHandler or doneHandler by key; an unknown key throws
     * IllegalArgumentException.
     */
    static ChangeListener.ListenerChain<ErrorState> createEventListener(final LayoutExecutor layoutExecutor, final Symbol symbol) {
        return new ChangeListener.ListenerChain<ErrorState>(layoutExecutor, symbol, new ChangeListener<ErrorState>() {
            @Override
            public void onEvent(Object sender, ErrorState e) {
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

    private static ProgressiveLayouter attachLayout(final ProgressiveLayouter progressiveLayouter, final Layouter layout) {
        progressiveLayouter.setCoreLayouter(layout);
        return progressiveLayouter;
    }

    /**
     * Posts the handler to the dispatch thread when called from another thread, otherwise invokes
     * it directly.
     */
    private static void dispatchLayoutEvent(final Dispatcher dispatcher, final ArrayUtil handler, final Object... params) {
        if (!dispatcher.isDispatchThread()) {
            dispatcher.post(handler,params);
        } else {
            handler.invoke(params);
        }
    }

    private ChangeListener.ListenerChain<ErrorState> listeners;

    /**
     * The finally block ensures the state is reset and waiters are released even if a
     * layout-finished listener throws.
     */
    private void finish(ErrorState e) {
        try {
            this.notifyListeners(e);
        } finally {
            this.awaitingResult = false;
            // running is cleared before the finished listeners fire, so a waiting executor that
            // re-checks sees this one as idle.
            this.running = false;
            this.completion.complete(true);

            this.unregisterProgressHandle();

            // Release other listeners waiting for this layout to finish.
            if (this.finishedListeners != null) {
                // Each waiting listener fires once; the chain is dropped so a later run does not
                // re-trigger them.
                this.finishedListeners.fire(this,e);
                this.finishedListeners = null;
            }
        }
    }

    /**
     * Events without an exception are ignored. A CanceledException additionally cancels the
     * completion before it is failed. The draw state is restored so the graph keeps its pre-layout
     * look.
     */
    private void exceptionHandler(Object sender, ErrorState e) {
        if (e.getException() == null) {
            return;
        }
        if (e.getException() instanceof CanceledException) {
            this.completion.cancel();
        }
        this.progressReporter.onStart();
        this.completion.fail(e.getException());

        this.getDrawState().restore(this.getGraphHierarchy());

        this.running = false;
        this.finish(e);
    }

    /**
     * An already handled event is ignored. Otherwise the copy is finished before the results are
     * animated or applied.
     */
    private void doneHandler(Object sender, ErrorState e) {
        if (e.isHandled()) {
            return;
        }
        layoutContext.finishLayout();

        final ErrorState options = e;
        final ChangeListener listener = new ChangeListener<EventArgs>() {
            @Override
            public void onEvent(final Object sender, final EventArgs e) {
                try {
                    LayoutExecutor.this.progressReporter.onStop();
                    LayoutExecutor.this.graphHierarchy.onStop2();
                }
                finally {
                    LayoutExecutor.this.running = false;
                    LayoutExecutor.this.finish(options);
                }
            }
        };

        // The animated path runs only with a view, a positive time limit and no pending
        // applyLayout or applyLayoutDeferred request. With the default limit of Duration.ZERO the
        // results are always written at once.
        if (this.graphContext != null && this.timeLimit.compareTo(Duration.ZERO) > 0 && !this.awaitingResult) {
            if (this.routing) {
                if (this.graphContext.isAutoUpdateContentRect()) {
                    this.graphContext.contentRect = this.computeGraphBounds();
                }
                this.graphContext.setViewportBounds(this.computeViewport());
            }
            this.runToken = new GuardedProgress(this.createAnimation());
            // The draw state is restored before animating, so the morph starts from the graph's
            // previous appearance rather than the prepared one.
            this.getDrawState().restore(this.getGraphHierarchy());

            final Animator animator = new Animator(this.graphContext);
            animator.setInteractive(this.isSuspended());
            this.asyncTask = animator;
            // The finishing listener runs only after the animator's stage completes. Until then
            // isRunning stays true and other executors of the view keep waiting.
            this.asyncTask.animate(this.runToken).thenAccept(new Consumer<CompletionStage>() {
                @Override
                public void accept(CompletionStage completionStage) {
                    listener.onEvent(LayoutExecutor.this, EventArgs.EMPTY);
                }
            });
        } else {
            // Update the results.
            this.layoutContext.applyToGraph();

            this.applyDrawState();

            if (this.graphContext != null && this.isRouting()) {
                this.graphContext.updateContentRect(this.alignment, (BoundsFilter) null);

                if (this.graphContext.isAutoUpdateContentRect()) {
                    this.graphContext.contentRect = this.computeGraphBounds();

                    if (this.incremental) {
                        this.graphContext.zoomTo(this.graphContext.contentRect, this.graphContext.getViewportInsets(), false);
                    }
                }
                else if (this.incremental) {
                    this.graphContext.fitGraphBounds(false);
                }
            }

            // The finishing listener runs synchronously here, so running is false and finish has
            // fired before doneHandler returns.
            listener.onEvent(null, null);
        }
    }

    @Nonnull
    protected RectD computeViewport() {
        return RectD.withInsets(Conversions.toRect(GraphBounds.compute(this.getLayoutGraphContext(),this.getLayoutGraphContext().getNodeList(),this.getLayoutGraphContext().getEdgeList(),true)), this.getAlignment());
    }

    @Nonnull
    private RectD computeGraphBounds() {
        final Holder<RectD> bounds = new Holder<>(RectD.EMPTY);
        // Label and node corners are mapped through the view transform, so the result is in view
        // coordinates, not graph coordinates.
        final AffineTransform transform = getGraphContext().getViewTransform();
        // Adds the four corners of an oriented label box. The up vector is normalized and its
        // perpendicular (-y, x) gives the width direction. For example, up (0, -1) gives min (0,
        // -1) and max (1, 0), so the corners are the anchor, the anchor moved up by the height,
        // the anchor moved right by the width, and both together.
        final Consumer<BoundsProvider> addBounds = new Consumer<BoundsProvider>() {
            @Override
            public void accept(BoundsProvider item) {
                final PointD size = Conversions.toPoint(item.getAnchor());
                final PointD corner = new PointD(item.getUpX(), item.getUpY());
                final PointD min = corner.normalized();
                final PointD max = new PointD(-min.y, min.x);
                bounds.value = RectD.add(bounds.value, Transforms.transform(transform, size));
                bounds.value = RectD.add(bounds.value, Transforms.transform(transform, PointD.add(size, PointD.multiply(min, item.getHeight()))));
                bounds.value = RectD.add(bounds.value, Transforms.transform(transform, PointD.add(size, PointD.multiply(max, item.getWidth()))));
                bounds.value = RectD.add(bounds.value, Transforms.transform(transform, PointD.add(PointD.add(size, PointD.multiply(max, item.getWidth())), PointD.multiply(min, item.getHeight()))));
            }
        };

        // Every node adds its four rectangle corners. A rotated view transform therefore still
        // yields a box that covers the whole node.
        for (final Node2 node : this.layoutContext.getNodes()) {
            final NodeBounds nodeBounds = this.getLayoutGraphContext().getNodeBounds(node);
            final RectD nodeRect = new RectD(nodeBounds.getX(), nodeBounds.getY(), nodeBounds.getWidth(), nodeBounds.getHeight());
            bounds.value = RectD.add(bounds.value, Transforms.transform(transform, nodeRect.getTopLeft()));
            bounds.value = RectD.add(bounds.value, Transforms.transform(transform, nodeRect.getTopRight()));
            bounds.value = RectD.add(bounds.value, Transforms.transform(transform, nodeRect.getBottomLeft()));
            bounds.value = RectD.add(bounds.value, Transforms.transform(transform, nodeRect.getBottomRight()));
            final NodeLabelLayout[] nodeLabels = this.getLayoutGraphContext().getNodeLabels((Object) node);
            for (final NodeLabelLayout label : nodeLabels) {
                final BoundsProvider bp = label.getModel().getGeometry(label.getBox().getSize(), nodeBounds, label.getParameter());
                addBounds.accept(bp);
            }
        }

        for (final Edge2 edge : this.layoutContext.getEdges()) {
            // Each bend point of an edge's path is included; edge labels follow with the same
            // corner logic.
            for (PointCursor path = (PointCursor) this.getLayoutGraphContext().getEdgePath(edge).points(); path.isValid(); path.next()) {
                final Point pt = path.current();
                bounds.value = RectD.add(bounds.value, Transforms.transform(transform, PointD.from(pt)));
            }
            final SpanProvider[] labels = this.getLayoutGraphContext().getEdgeLabels((Object) edge);
            for (final SpanProvider label2 : labels) {
                final BoundsProvider bp2 = label2.getModel().getGeometry(label2.getBox().getSize(), this.getLayoutGraphContext().getEdgeLayout((Object) edge), this.getLayoutGraphContext().getNodeBounds(edge.source()), this.getLayoutGraphContext().getNodeBounds(edge.target()), label2.getParameter());
                addBounds.accept(bp2);
            }
        }
        // The alignment insets widen the final bounds on every side.
        bounds.value = RectD.withInsets(bounds.value, this.getAlignment());
        return bounds.value;
    }

    private void notifyListeners(ErrorState e) {
        if (this.listeners != null) {
            this.listeners.fire(this, e);
        }
    }

    public final void addLayoutFinishedListener(@Nonnull final ChangeListener<ErrorState> listener) {
        this.listeners = ArrayUtil.combine(this.listeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeLayoutFinishedListener(@Nonnull final ChangeListener<ErrorState> listener) {
        this.listeners = ArrayUtil.remove(this.listeners, ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Applies the draw state to the graph when no animation is run.
     */
    protected void applyDrawState() {
        this.getDrawState().apply(this.getGraphHierarchy());
    }

    /**
     * Creates the animation that is run after the layout has been calculated.
     */
    @Nonnull
    protected Animation createAnimation() {
        // The graph morph always runs. Node animations run in parallel, and a viewport animation
        // is added only for incremental runs.
        final Animation fallbackTask = this.createFallbackTask();

        Animation animationTask;
        if (this.incremental) {
            final Animation viewportTask;
            // With auto-updated content bounds, the target viewport is centered on the graph
            // bounds converted back to world coordinates, keeping their size.
            if (this.graphContext.isAutoUpdateContentRect()) {
                final RectD graphBounds = this.computeGraphBounds();
                viewportTask = this.createAnimationTask(RectD.fromCenter(this.graphContext.toWorldCoordinates(Rects.getCenter(graphBounds)), graphBounds.getSize()));
            } else {
                viewportTask = this.createAnimationTask(this.computeViewport());
            }
            animationTask = Animation.createParallel(Lists.asList(new Animation[] { fallbackTask, this.createNodeAnimations(), viewportTask }), true);
        } else {
            animationTask = Animation.createParallel(Lists.asList(new Animation[] { fallbackTask, this.createNodeAnimations() }), true);
        }
        // When centered, the combined animation is eased at both ends with factors of 0.5.
        if (this.centered) {
            animationTask = Animation.createEased(animationTask, 0.5, 0.5);
        }
        return animationTask;
    }

    @Nonnull
    protected Animation createNodeAnimations() {
        // Only top-level group nodes with a PositionHandler are animated, and only if the draw
        // state enables animation. Otherwise an empty parallel animation is returned.
        final List parts = new ArrayList<>();
        if (this.getDrawState().isAnimationEnabled()) {
            for (final GraphNode node : this.getGraphHierarchy().getChildren((GraphNode) null)) {
                if (this.getGraphHierarchy().isGroupNode(node)) {
                    final PositionHandler positionHandler = node.lookup(PositionHandler.class);
                    if (positionHandler != null) {
                        final NodeBounds nb = this.layoutContext.getNodeBounds(this.layoutContext.getCopy(node));
                        final double[] source = this.getDrawState().getSourceValues(positionHandler, new RectD(nb.getX(), nb.getY(), nb.getWidth(), nb.getHeight()));
                        final double[] target = this.getDrawState().getTargetValues(positionHandler, new RectD(nb.getX(), nb.getY(), nb.getWidth(), nb.getHeight()));
                        parts.add(new NodeAnimation(positionHandler, source, target));
                    }
                }
            }
        }
        return Animation.createParallel(parts, true);
    }

    @Nonnull
    protected final NodeCopier getLayoutGraphContext() {
        return this.layoutContext;
    }

    @Nonnull
    protected final GraphView getGraphContext() {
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
    protected Animation createAnimationTask(@Nonnull RectD viewport) {
        final ViewportAnimation animator = new ViewportAnimation(this.graphContext,viewport,this.timeLimit);
        // A fixed-zoom view animates to zoom 1.0; otherwise the current zoom is kept.
        animator.setTargetZoom(this.graphContext.isFixedZoom() ? 1.0 : this.graphContext.getZoom());
        animator.setViewportLimiter(this.graphContext.getViewportLimiter());
        animator.setPreserveSize(this.isPreserveSize());
        return animator;
    }

    /**
     * Creates the animation of the graph for the calculated layout, running for this executor's time limit.
     */
    @Nonnull
    protected Animation createFallbackTask() {
        return new GraphMorphAnimation(graphHierarchy,layoutContext,timeLimit);
    }

    /**
     * Wraps an animation so it can be cut short exactly once. After finish or complete, further
     * start, setProgress and finish calls are ignored.
     */
    private static class GuardedProgress implements Animation
    {
        private final Animation delegate;
        private boolean finished;
        private boolean started;

        public GuardedProgress(final Animation delegate) {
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
        public final void setProgress(final double progress) {
            if (!this.finished) {
                this.delegate.setProgress(progress);
            }
        }

        @Override
        public final void finish() {
            if (!this.finished) {
                this.finished = true;
                this.delegate.finish();
            }
        }

        /**
         * Jumps to the end state: it sets progress to 1.0 and finishes, but only if the animation
         * was started. An unstarted animation is just marked finished, so it never begins.
         */
        public final void complete() {
            if (!this.finished) {
                this.finished = true;
                if (this.started) {
                    this.delegate.setProgress(1.0);
                    this.delegate.finish();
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
