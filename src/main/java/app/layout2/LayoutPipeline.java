package app.layout2;

import app.graph2.Guard;
import app.graph2.CachedState;
import app.graph2.DefaultReader;
import app.graph2.Reader;
import app.layout.AbstractLayout;
import app.layout.GraphUtils;
import app.layout.Graph;
import app.layout.GroupingDataKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Iterative layout that runs registered stages before, during and after a
 * loop which ends once the stop criterion is met.
 */
class LayoutPipeline extends AbstractLayout {

  public static final Object NO_VALUE = ClassicOrganicLayout.preferredEdgeLengthKey;

  /**
   * The default value for the minimum distance setting
   */
  public static final double DEFAULT_MIN_DISTANCE = 50;

  /**
   * The default value for the maximum distance setting
   */
  public static final double DEFAULT_MAX_DISTANCE = 50;

  /**
   * Handed to the sequencer as graph visitor
   */
  private Anchor nodeOrderer;

  /**
   * The list of registered layout handlers
   */
  private List<Object> handlers;

  /**
   * The list of pre stages (these are executed once before the sequencer is set up)
   */
  private List<Object> preStages;

  /**
   * The list of step factories handed to the sequencer
   */
  private List<Object> postStages;

  /**
   * Handed to the sequencer as cell visitor
   */
  private NodeVisitor edgeRouter;

  /**
   * The termination criterion algorithm
   */
  private EdgeList stopCriterion;

  /**
   * The sequencer algorithm
   */
  private ElementVisitor sequencer;

  /**
   * Flag handed to the layout context of each run
   */
  private boolean enabled = true;

  /**
   * The layout context of the current run
   */
  protected LayoutContext currentLayerer;

  /**
   * The local layout graph used for the current run
   */
  private GraphView currentGraph;

  /**
   * The list of main stages (these are executed on each iteration)
   */
  private List<Object> mainStages;

  /**
   * The list of late stages (these are executed when the iteration
   * loop is finished)
   */
  private List<Object> lateStages;

  /**
   * The list of final stages (these are executed once after the sequencer
   * has been set up)
   */
  private List<Object> finalStages;

  /**
   * The pre stages that the default stages module added
   */
  private List<Object> defaultStages;

  /**
   * The minimum distance
   */
  private double minDistance = DEFAULT_MIN_DISTANCE;

  /**
   * The maximum distance
   */
  private double maxDistance = DEFAULT_MAX_DISTANCE;

  /**
   * Indicator that the layout run is currently in progress
   */
  private boolean running;

  /**
   * The original node id mappings
   */
  private Reader externalKeys;

  /**
   * The list of installed pipeline modules
   */
  private List<Object> listeners;

  /**
   * Flag handed to the layout context of each run.
   */
  private boolean dirty;

  private boolean smoothing = true;

  /**
   * If not set, a node does not move onto another node.
   */
  private boolean allowOverlap = true;

  public boolean isAllowOverlap()
  {
    return allowOverlap;
  }

  public void setAllowOverlap(boolean allowOverlap)
  {
    this.allowOverlap = allowOverlap;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  public void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }

  /**
   * If set, the source graph is prepared with {@link GraphUtils} before the
   * layout runs.
   */
  public boolean isSmoothing()
  {
    return smoothing;
  }

  public void setSmoothing(boolean smoothing)
  {
    this.smoothing = smoothing;
  }

  /**
   * Creates a new instance of LayoutPipeline including the default handlers.
   */
  public LayoutPipeline() {
    this(true);
  }

  /**
   * Creates a new instance of LayoutPipeline; the default handlers are only
   * added if the flag is set.
   */
  public LayoutPipeline(boolean flag) {
    // All lists exist before any module is installed, because install receives this partly built
    // object and addListener appends to listeners.
    handlers = new ArrayList<Object>();
    preStages = new ArrayList<Object>();
    postStages = new ArrayList<Object>();
    nodeOrderer = new LabelContext();
    edgeRouter = new ForceScaler();
    stopCriterion = new CostEstimator();
    sequencer = new Shuffler(false);
    mainStages = new ArrayList<Object>();
    lateStages = new ArrayList<Object>();
    finalStages = new ArrayList<Object>();
    listeners = new ArrayList<Object>();
    // Preprocessing is off and postprocessing is on by default.
    setOrientationEnabled(false);
    updateLabelingState(true);
    if (flag) {
      addDefaultHandlers();
    }
    // The default value stage and the default stages are added whatever the flag is. Only the
    // settings module depends on it.
    addPreStage(new DefaultValueApplier(this));
    int before = preStages.size();
    addDefaultStages();
    defaultStages = new ArrayList<Object>(preStages.subList(before, preStages.size()));
  }

  /**
   * Adds the default {@link PipelineModule} for the settings.
   * Can be overridden by subclasses.
   */
  protected void addDefaultHandlers() {
    addListener(new ForceLayoutSettings());
  }

  /**
   * Adds the default {@link PipelineModule} for the stages.
   * Can be overridden by subclasses.
   */
  protected void addDefaultStages() {
    addListener(new RadialStage());
  }

  // LISTENERS

  /**
   * Installs the given module on this layout and adds it to the list of
   * registered modules.
   */
  public void addListener(PipelineModule listener) {
    // install runs before the module is listed, so a module whose install throws is not
    // registered.
    listener.install(this);
    listeners.add(listener);
  }

  /**
   * Returns an immutable view of the list of registered modules
   * ({@link PipelineModule}).
   */
  public List<Object> getListeners() {
    // The view reflects later additions, and mutating it throws UnsupportedOperationException.
    return Collections.unmodifiableList(listeners);
  }

  @Override
  protected void doLayout(Graph graph) {
    // Order matters: finish writes the result back to graph and restores the id provider replaced
    // in prepare.
    prepare(graph);
    runLoop(0);
    finish(graph);
  }

  protected void prepare(Graph graph) {
    // Handlers run on the source before the view exists. The view is created before the context,
    // because createLayerer passes currentGraph to it. Pre stages run before sequencing and final
    // stages after it.
    initHandlers(graph);
    currentGraph = createGraph(graph);
    currentLayerer = createLayerer();
    runPreStages();
    sequenceStages();
    runFinalStages();
  }

  /**
   * Each iteration first asks the stop criterion, then ends if the graph state differs from the
   * snapshot taken before the loop. A step sets depth and limit, then the sequencer, main stages
   * and afterStep hook run in that order.
   */
  protected int runLoop(int depth) {
    running = true;
    final int[] trace = Guard.getGuard();
    // Taken once, so every check compares against the state at loop start, not the previous
    // iteration.
    CachedState snapshot = CachedState.of(currentGraph.getState());
    int result;
    // iterate until the stop criterion is met
    while (!isDone()) {
      result = snapshot.isStopRequested() ? 1 : 0;
      if (trace == null) {
        return result;
      }
      if (result != 0) {
        break;
      }
      // Execute a single step of the algorithm
      step(depth);
      sequencer.visitContext(currentLayerer);
      runMainStages();
      afterStep();
      depth++;
      if (trace == null) {
        break;
      }
    }
    return depth;
  }

  protected void finish(Graph source) {
    // Late stages run while the current graph and context still exist, before cleanup and release.
    runLateStages();
    cleanupGraph();
    release(source);
    currentLayerer.release();
    afterLayout(source);
    // Restores the id provider that initHandlers replaced with a KeyReader. If none existed,
    // nothing was replaced.
    if (externalKeys != null) {
      source.addDataProvider(GroupingDataKeys.NODE_ID_KEY, externalKeys);
    }
    running = false;
  }

  protected void release(Graph target) {
    // After release, getGraph and getGraphInternal return null until the next run.
    currentGraph.writeTo(target);
    currentGraph = null;
  }

  protected void step(int depth) {
    currentLayerer.setDepth(depth);
    // The limit is recomputed every iteration, after the depth is set, so the criterion sees the
    // current depth.
    currentLayerer.setScale(stopCriterion.estimate(currentLayerer));
  }

  /**
   * This method is called after each step i.e. equals one iteration. It is a
   * hook for the use of subclasses
   */
  protected void afterStep() {
  }

  /**
   * Execute all stages which are listed to take place on each iteration.
   */
  private void runMainStages() {
    final int[] trace = Guard.getGuard();
    for (int i = 0; i < mainStages.size(); i++) {
      Visitor stage = (Visitor) mainStages.get(i);
      stage.apply(currentLayerer, currentGraph);
      if (trace == null) {
        break;
      }
    }
  }

  /**
   * Execute all stages which are listed to take place once iteration loop has ended.
   */
  private void runLateStages() {
    final int[] trace = Guard.getGuard();
    for (int i = 0; i < lateStages.size(); i++) {
      Visitor stage = (Visitor) lateStages.get(i);
      stage.apply(currentLayerer, currentGraph);
      if (trace == null) {
        break;
      }
    }
  }

  /**
   * Execute the final stages once the sequencer has been set up.
   */
  private void runFinalStages() {
    final int[] trace = Guard.getGuard();
    for (int i = 0; i < finalStages.size(); i++) {
      Visitor stage = (Visitor) finalStages.get(i);
      stage.apply(currentLayerer, currentGraph);
      if (trace == null) {
        break;
      }
    }
  }

  protected boolean isDone() {
    return stopCriterion.isTerminal(currentLayerer);
  }

  /**
   * Hands the post stages, the node orderer and the edge router to the
   * sequencer.
   */
  protected void sequenceStages() {
    // Post stages are handed over first, then the orderer and router, and finish is called last.
    sequencer.visitList(postStages);
    sequencer.visitGraph(nodeOrderer);
    sequencer.visitCell(edgeRouter);
    sequencer.finish();
  }

  protected void initHandlers(Graph source) {
    beforeLayout(source);
    // The original id provider is kept in externalKeys and wrapped, so ids without an original
    // mapping map to themselves.
    externalKeys = source.getDataProvider(GroupingDataKeys.NODE_ID_KEY);
    if (externalKeys != null) {
      source.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new KeyReader(this));
    }
    if (smoothing) {
      GraphUtils.resetPaths(source, true);
    }
  }

  public LayoutContext getLayerer() {
    return currentLayerer;
  }

  LayoutContext layererInternal() {
    return currentLayerer;
  }

  /**
   * For internal use only. Sets the layout context.
   */
  void setLayerer(LayoutContext layerer) {
    currentLayerer = layerer;
  }

  protected void cleanupGraph() {
    currentGraph.dispose();
  }

  /**
   * Creates the graph view for the current layout process. Can be
   * overridden by subclasses.
   */
  public GraphView createGraph(Graph source) {
    return new GraphView(source);
  }

  /**
   * Runs all registered pre stages.
   */
  protected void runPreStages() {
    final int[] trace = Guard.getGuard();
    for (int i = 0; i < preStages.size(); i++) {
      Visitor stage = (Visitor) preStages.get(i);
      stage.apply(currentLayerer, currentGraph);
      if (trace == null) {
        break;
      }
    }
  }

  /**
   * Runs all registered LabelBuilder instances before the layout starts.
   */
  protected void beforeLayout(Graph source) {
    final int[] trace = Guard.getGuard();
    for (int i = 0; i < handlers.size(); i++) {
      LabelBuilder handler = (LabelBuilder) handlers.get(i);
      handler.beforeLayout(source);
      if (trace == null) {
        break;
      }
    }
  }

  /**
   * Runs all registered LabelBuilder instances once the layout has finished.
   */
  protected void afterLayout(Graph source) {
    final int[] trace = Guard.getGuard();
    for (int i = 0; i < handlers.size(); i++) {
      LabelBuilder handler = (LabelBuilder) handlers.get(i);
      handler.afterLayout(source);
      if (trace == null) {
        break;
      }
    }
  }

  /**
   * Creates the layout context used during the current run of this layout
   * algorithm.
   */
  protected LayoutContext createLayerer() {
    // enabled and dirty are read when the context is created. Changing them during a run does not
    // affect that run.
    return new LayoutContext(currentGraph, this, enabled, dirty);
  }

  /**
   * Returns the currently set minimum distance.
   */
  public double getMinDistance() {
    return minDistance;
  }


  /**
   * Sets the minimum distance. The default value is DEFAULT_MIN_DISTANCE.
   */
  public void setMinDistance(double d) {
    minDistance = d;
  }

  /**
   * Returns the currently set maximum distance.
   */
  public double getMaxDistance() {
    return maxDistance;
  }

  /**
   * Sets the maximum distance. The default value is DEFAULT_MAX_DISTANCE.
   */
  public void setMaxDistance(double d) {
    maxDistance = d;
  }

  /**
   * Returns the flag handed to the layout context. Default value is true.
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Sets the flag handed to the layout context. Default value is true.
   */
  public void setEnabled(boolean autoMass) {
    this.enabled = autoMass;
  }

  // STAGE MANIPULATION

  /**
   * Whether the pre stages of the default stages module run; a module that sets up the node
   * states itself turns them off.
   */
  public void setUseDefaultStages(boolean use) {
    preStages.removeAll(defaultStages);
    if (use) {
      preStages.addAll(defaultStages);
    }
  }

  /**
   * Adds the given force to the post stages, before the forces of lower priority at their end: the
   * sequencer sums it for each node in each step.
   */
  public void addForce(Direction3 force) {
    int i = postStages.size();
    while (i > 0 && postStages.get(i - 1) instanceof Direction3 && ((Direction3) postStages.get(i - 1)).getPriority() < force.getPriority()) {
      i--;
    }
    postStages.add(i, force);
  }

  /**
   * Adds the given step factory to the list of post stages, which are handed
   * to the sequencer.
   */
  public void addPostStage(StepFactory factory) {
    postStages.add(factory);
  }

  /**
   * Returns an immutable view on the list of currently registered post stages.
   */
  public List<Object> getPostStages() {
    return Collections.unmodifiableList(postStages);
  }

  /**
   * Removes the specified instance from the list of registered post stages.
   */
  public void removePostStage(StepFactory stage) {
    // Removes only the first equal entry. Removing an absent stage does nothing.
    int idx = postStages.indexOf(stage);
    if (idx < 0) {
      return;
    }
    postStages.remove(idx);
  }

  /**
   * Adds the given stage to the list of registered final stages, which are
   * run once after the sequencer has been set up.
   */
  public void addFinalStage(Visitor stage) {
    finalStages.add(stage);
  }

  /**
   * Removes the specified instance from the list of registered final stages.
   */
  public void removeFinalStage(Visitor stage) {
    int idx = finalStages.indexOf(stage);
    if (idx < 0) {
      return;
    }
    finalStages.remove(idx);
  }

  /**
   * Returns an immutable view on the list of currently registered final stages.
   */
  public List<Object> getFinalStages() {
    return Collections.unmodifiableList(finalStages);
  }

  /**
   * Adds the given stage to the list of registered late stages, which are
   * run once the iterative execution of this layout algorithm is finished.
   */
  public void addLateStage(Visitor stage) {
    lateStages.add(stage);
  }

  /**
   * Removes the specified instance from the list of registered late stages.
   */
  public void removeLateStage(Visitor stage) {
    int idx = lateStages.indexOf(stage);
    if (idx < 0) {
      return;
    }
    lateStages.remove(idx);
  }

  /**
   * Returns an immutable view on the list of currently registered late stages.
   */
  public List<Object> getLateStages() {
    return Collections.unmodifiableList(lateStages);
  }

  /**
   * Adds the given stage to the list of registered main stages, which are
   * run on each iteration of this layout algorithm.
   */
  public void addMainStage(Visitor stage) {
    mainStages.add(stage);
  }

  /**
   * Removes the specified instance from the list of registered main stages.
   */
  public void removeMainStage(Visitor stage) {
    int idx = mainStages.indexOf(stage);
    if (idx < 0) {
      return;
    }
    mainStages.remove(idx);
  }

  /**
   * Returns an immutable view on the list of currently registered main stages.
   */
  public List<Object> getMainStages() {
    return Collections.unmodifiableList(mainStages);
  }

  /**
   * Flag indicating whether the layout process is currently in progress.
   */
  public boolean isRunning() {
    return running;
  }

  /**
   * Marks a run as begun outside runLoop, for a run that is driven step by step.
   */
  void setRunning(boolean running) {
    this.running = running;
  }

  /**
   * Returns the current layout graph instance
   */
  public LayoutGraph getGraph() {
    return currentGraph;
  }

  public GraphView getGraphInternal() {
    return currentGraph;
  }

  /**
   * Returns the edge router handed to the sequencer.
   */
  NodeVisitor getEdgeRouter() {
    return edgeRouter;
  }

  void setEdgeRouter(NodeVisitor so) {
    edgeRouter = so;
  }

  /**
   * Returns the current criterion algorithm in use.
   */
  public EdgeList getStopCriterion() {
    return stopCriterion;
  }

  /**
   * Sets the criterion algorithm that decides when the iteration loop ends.
   * It is queried once per iteration of the layout algorithm.
   */
  public void setStopCriterion(EdgeList stopCriterion) {
    this.stopCriterion = stopCriterion;
  }

  /**
   * The sequencer that receives the stages of this layout.
   */
  ElementVisitor getSequencer() {
    return sequencer;
  }

  void setSequencer(ElementVisitor seq) {
    this.sequencer = seq;
  }

  Anchor getNodeOrderer() {
    return nodeOrderer;
  }

  void setNodeOrderer(Anchor nodeOrderer) {
    this.nodeOrderer = nodeOrderer;
  }

  /**
   * Adds the given stage to the list of registered pre stages, which are
   * run before the sequencer is set up.
   */
  public void addPreStage(Visitor stage) {
    preStages.add(stage);
  }

  /**
   * Removes the specified instance from the list of registered pre stages.
   */
  public void removePreStage(Visitor stage) {
    int idx = preStages.indexOf(stage);
    if (idx < 0) {
      return;
    }
    preStages.remove(idx);
  }

  /**
   * Adds the given LabelBuilder instance to the list of registered instances.
   */
  public void addHandler(LabelBuilder handler) {
    handlers.add(handler);
  }

  /**
   * Removes the given LabelBuilder instance from the list of registered instances.
   */
  public void removeHandler(LabelBuilder handler) {
    int idx = handlers.indexOf(handler);
    if (idx < 0) {
      return;
    }
    handlers.remove(idx);
  }

  // PRIVATE CLASSES

  /**
   * Maps a key through the original node id mapping, falling back to the key.
   */
  private static final class KeyReader
          extends DefaultReader {
    private final LayoutPipeline owner;


    public KeyReader(LayoutPipeline owner) {
      this.owner = owner;
    }

    @Override
    public Object read(Object dpKey) {
      Object ret = owner.externalKeys.read(dpKey);
      // Falls back to the key itself when the original provider has no entry for it.
      return ret != null ? ret : dpKey;
    }
  }
}
