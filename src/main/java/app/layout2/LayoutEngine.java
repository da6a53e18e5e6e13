package app.layout2;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Graph;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * The engine of the interactive force layout: a LayoutPipeline whose forces are a node repulsion
 * and one spring an edge (of the edge's strength), whose nodes take the inertia, mass, stress,
 * speed and largest move that its Controller holds for them, and whose loop runs the tasks queued
 * on the controller between its steps. In daemon mode a settled loop waits for new work instead
 * of ending, until it is disposed.
 */
class LayoutEngine extends LayoutPipeline {
  private final Controller controller = new Controller();
  private Border timer = new Border();
  private StressModel stressModel;
  private DefaultAdapter adapter = new DefaultAdapter();
  /**
   * Written by dispose and read by the loop, possibly from another thread.
   */
  private volatile boolean daemonMode;
  private volatile boolean disposed;
  /**
   * 0 means no time slice is running, and isDone then ignores the clock.
   */
  private volatile long sliceEnd;
  private double workingRatio = 1;
  private long stepStart;
  private long elapsed;

  LayoutEngine(boolean flag) {
    super(flag);
    setNodeOrderer(new Mover());
    // Values set before the run reach the nodes before the first step.
    addPreStage(new Visitor() {
      @Override
      public void apply(LayoutContext context, GraphView view) {
        applyControls();
      }
    });
    addForce(new Direction3(new RepulsionForce2(), Direction3.STANDARD_MODE, 0, 50, 1));
    addForce(new Direction3(new Spring(), Direction3.STANDARD_MODE, 0, 50, 1));
  }

  /**
   * Forgets the values set for nodes and edges and the queued tasks, and takes back a dispose.
   */
  void reset() {
    controller.clear();
    disposed = false;
  }

  void setTimer(Border timer) {
    this.timer = timer;
  }

  /**
   * The stress model runs once a run, after the sequencer is set up and before the first step.
   */
  void setStressModel(StressModel model) {
    if (stressModel != null) {
      // The old model is removed first, so only one stress stage runs.
      removeFinalStage(stressModel);
    }
    stressModel = model;
    addFinalStage(model);
  }

  void setAdapter(DefaultAdapter adapter) {
    this.adapter = adapter;
  }

  void setDaemonMode(boolean daemonMode) {
    this.daemonMode = daemonMode;
  }

  Controller getController() {
    return controller;
  }

  /**
   * The share of the time the loop works; it rests for the rest after each step.
   */
  void setWorkingRatio(double ratio) {
    workingRatio = ratio;
  }

  double getWorkingRatio() {
    return workingRatio;
  }

  void setPreferredEdgeLength(double length) {
    setMinDistance(length);
  }

  double getPreferredEdgeLength() {
    return getMinDistance();
  }

  void setPreferredNodeDistance(double distance) {
    setMaxDistance(distance);
  }

  /**
   * Sets up a run on graph and returns its handle: each onProgress runs steps for that many
   * milliseconds (or until the layout is done), onComplete ends the run and writes the result.
   */
  ForceDirectedLayout.ProgressListener startLayout(final Graph graph) {
    prepare(graph);
    setRunning(true);
    return new ForceDirectedLayout.ProgressListener() {
      private int depth;

      @Override
      public void onProgress(long value) {
        // Calls before a run or after it has stopped do nothing.
        if (!isRunning()) {
          return;
        }
        sliceEnd = System.currentTimeMillis() + value;
        try {
          // The depth carries over to the next slice, so a paused run goes on where it stopped.
          depth = runLoop(depth);
        } finally {
          // Cleared even on failure, so a later loop outside a slice does not end at an old
          // deadline.
          sliceEnd = 0;
        }
      }

      @Override
      public void onComplete() {
        if (isRunning()) {
          finish(graph);
        }
      }
    };
  }

  @Override
  protected void prepare(Graph graph) {
    super.prepare(graph);
    // The first rest measures from here.
    stepStart = System.currentTimeMillis();
  }

  /**
   * The queued tasks run and the values set meanwhile reach the nodes before each step.
   */
  @Override
  protected void step(int depth) {
    // Tasks run first, so values they set reach the nodes in this same step.
    processQueue();
    applyControls();
    super.step(depth);
  }

  @Override
  protected void finish(Graph source) {
    // Kept before the run ends, so getElapsedTime still answers once there is no context.
    elapsed = getElapsedTime();
    super.finish(source);
  }

  /**
   * Done without a run, once disposed, at the end of a time slice, and, out of daemon mode, once
   * the layout has settled.
   */
  @Override
  protected boolean isDone() {
    if (getLayerer() == null || disposed) {
      return true;
    }
    if (sliceEnd != 0 && System.currentTimeMillis() > sliceEnd) {
      return true;
    }
    // In daemon mode settling does not end the loop; afterStep waits for work instead.
    return !daemonMode && isSettled();
  }

  /**
   * The stop criterion is met or the timer has run out.
   */
  private boolean isSettled() {
    LayoutContext context = getLayerer();
    return super.isDone() || timer.isExpired(context.getElapsed());
  }

  boolean isStable() {
    return getLayerer() == null || isSettled();
  }

  /**
   * The mean of the nodes' last moves, each a share of the largest move a step allows.
   */
  double getEnergy() {
    GraphView view = getGraphInternal();
    return view == null ? 0 : view.getEnergy();
  }

  long getElapsedTime() {
    LayoutContext context = getLayerer();
    return context == null ? elapsed : context.getElapsed();
  }

  /**
   * Wakes every node, so that a settled layout moves again; the timer starts anew.
   */
  void resume() {
    controller.wake(true);
  }

  /**
   * Ends the run at its next step; a waiting daemon loop ends at once.
   */
  void dispose() {
    disposed = true;
    controller.wake(false);
  }

  /**
   * Runs the queued tasks in the calling thread, each under the engine's lock.
   */
  void processQueue() {
    Runnable task;
    while ((task = controller.poll()) != null) {
      // The lock is the one the adapter update and the graph handles take, so a task never runs
      // while positions are written. The controller is not locked while a task runs, so a task may
      // enqueue more, and this loop runs those too.
      synchronized (this) {
        task.run();
      }
    }
  }

  /**
   * The layout state of the node in the current run, or null.
   */
  GraphView.ScratchPool getNodeInfo(Node2 node) {
    GraphView view = getGraphInternal();
    return view == null ? null : view.getNode(node);
  }

  /**
   * The center of the node in the current run, or null.
   */
  Point getPosition(Node2 node) {
    GraphView.ScratchPool p = getNodeInfo(node);
    return p == null ? null : new Point(p.getX(), p.getY());
  }

  /**
   * After a step: the adapter hands the positions on, the loop rests for its working ratio, and a
   * settled daemon loop waits for work.
   */
  @Override
  protected void afterStep() {
    synchronized (this) {
      adapter.update(getGraphInternal().getGraph());
    }
    long now = System.currentTimeMillis();
    if (workingRatio < 1) {
      // Ratio 0.25 and a 30 ms step give a rest of 30 * 0.75 / 0.25 = 90 ms, a quarter of the time
      // spent working.
      pause((long) ((now - stepStart) * (1 - workingRatio) / workingRatio));
    }
    if (daemonMode && !disposed && isSettled()) {
      boolean resumed = controller.await();
      // Only wake, setPosition and setStress resume: the run gets a new context, which restarts
      // its timer. A bare enqueue only lets the loop run the task.
      if (resumed) {
        LayoutContext old = getLayerer();
        setLayerer(createLayerer());
        // The old context is released only after its replacement is in place.
        old.release();
      }
    }
    // Reset after any wait, so the next rest measures only the next step.
    stepStart = System.currentTimeMillis();
  }

  private static void pause(long ms) {
    if (ms <= 0) {
      return;
    }
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // The interrupt flag is kept; the rest is just cut short.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Hands the inertia, stress and positions set through the controller to the nodes of the run.
   */
  private void applyControls() {
    GraphView view = getGraphInternal();
    if (view == null) {
      return;
    }
    // Setters on other threads block meanwhile, so no map changes during the hand-over.
    synchronized (controller) {
      // Inertia is never cleared here, so it is applied again at every step and holds.
      for (Map.Entry<Node2, Double> e : controller.inertia.entrySet()) {
        GraphView.ScratchPool p = view.getNode(e.getKey());
        if (p != null) {
          p.setWeight(e.getValue());
        }
      }
      boolean woken = controller.wakeAll;
      for (Node2 n : view.getGraph().getNodeArray()) {
        GraphView.ScratchPool p = view.getNode(n);
        Double stress = controller.stress.get(n);
        if (woken || stress != null) {
          // A wake sets distance 1; stress only raises it. Distance 0.2 with stress 0.5 gives 0.5,
          // with stress 0.1 it stays 0.2.
          p.setDistance(woken ? 1 : Math.max(p.getDistance(), stress));
        }
        double[] at = controller.positions.get(n);
        if (at != null) {
          p.setX(at[0]);
          p.setY(at[1]);
        }
      }
      // Wakes, stress and positions apply once; inertia stays.
      controller.wakeAll = false;
      controller.stress.clear();
      controller.positions.clear();
    }
  }

  /**
   * The values set for single nodes and edges while the layout runs, and the queue of tasks that
   * the loop runs between its steps.
   */
  static final class Controller {
    private final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
    private final Map<Edge, Double> strength = new HashMap<Edge, Double>();
    private final Map<Node2, Double> inertia = new HashMap<Node2, Double>();
    private final Map<Node2, Double> mass = new HashMap<Node2, Double>();
    private final Map<Node2, Double> speed = new HashMap<Node2, Double>();
    private final Map<Node2, Double> maxMove = new HashMap<Node2, Double>();
    private final Map<Node2, Double> stress = new HashMap<Node2, Double>();
    private final Map<Node2, double[]> positions = new HashMap<Node2, double[]>();
    private boolean wakeAll;
    private boolean signalled;
    private boolean resumed;

    synchronized void enqueue(Runnable task) {
      queue.add(task);
      // Wakes a waiting loop to run the task without asking the layout to move again.
      signal(false);
    }

    synchronized Runnable poll() {
      return queue.poll();
    }

    synchronized void setEdgeStrength(Edge edge, double value) {
      strength.put(edge, value);
    }

    /**
     * 1 holds the node where it is, 0 lets it move freely.
     */
    synchronized void setInertia(Node2 node, double value) {
      inertia.put(node, value);
    }

    /**
     * Moves the node there at the next step, and wakes the layout.
     */
    synchronized void setPosition(Node2 node, double x, double y) {
      positions.put(node, new double[] {x, y});
      signal(true);
    }

    /**
     * A heavier node moves less under the same force.
     */
    synchronized void setMass(Node2 node, double value) {
      mass.put(node, value);
    }

    /**
     * How far from settled the node counts at the next step (a share of the largest move); it
     * wakes the layout.
     */
    synchronized void setStress(Node2 node, double value) {
      stress.put(node, value);
      signal(true);
    }

    /**
     * A factor on the node's moves.
     */
    synchronized void setSpeed(Node2 node, double value) {
      speed.put(node, value);
    }

    /**
     * The longest move of the node in one step.
     */
    synchronized void setMaxMove(Node2 node, double value) {
      maxMove.put(node, value);
    }

    synchronized double strength(Edge edge) {
      Double v = strength.get(edge);
      return v == null ? 1 : v;
    }

    synchronized double mass(Node2 node) {
      Double v = mass.get(node);
      return v == null ? 1 : v;
    }

    synchronized double speed(Node2 node) {
      Double v = speed.get(node);
      return v == null ? 1 : v;
    }

    synchronized double maxMove(Node2 node) {
      Double v = maxMove.get(node);
      // No cap unless one is set.
      return v == null ? Double.MAX_VALUE : v;
    }

    synchronized void clear() {
      queue.clear();
      strength.clear();
      inertia.clear();
      mass.clear();
      speed.clear();
      maxMove.clear();
      stress.clear();
      positions.clear();
    }

    synchronized void wake(boolean all) {
      // OR, so wake(false) never cancels a pending wake(true).
      wakeAll |= all;
      signal(true);
    }

    private void signal(boolean resume) {
      signalled = true;
      resumed |= resume;
      // Every caller holds this lock, as notifyAll requires.
      notifyAll();
    }

    /**
     * Waits until work comes; whether it asks the layout to move again.
     */
    synchronized boolean await() {
      while (!signalled) {
        try {
          // The timeout only makes the loop look at the flag again.
          wait(100);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          // An interrupt ends the wait, and the resume flag is returned as it stands, possibly
          // false.
          break;
        }
      }
      boolean r = resumed;
      // Both flags are cleared, so each signal answers one await.
      signalled = false;
      resumed = false;
      return r;
    }
  }

  /**
   * The default node mover, with each node's speed and mass, the timer's cooling and the node's
   * largest move applied to its force first. A node whose move turns back against its last one
   * halves its own heat (the share of its force it follows), and warms again while it keeps its
   * course.
   */
  private final class Mover extends LabelContext {
    private final Map<Node2, Double> heat = new HashMap<Node2, Double>();

    @Override
    public double measure(GraphView.ScratchPool node, LayoutContext context) {
      Point3F move = new Point3F(node.takeMove());
      // The scaled move is put back as the force that super.measure takes.
      node.clearForce();
      Node2 n = node.getRefNode();
      Double h = heat.get(n);
      // Heat starts at 1 in a run's first step and for a node not seen before.
      if (context.getDepth() == 0 || h == null) {
        h = 1.0;
      } else {
        // Heat 0.5 becomes 0.6 while the course holds and 0.25 when the move turns back; it never
        // passes 1.
        h = move.dot(node.getVelocity()) < 0 ? h * 0.5 : Math.min(1, h * 1.2);
      }
      heat.put(n, h);
      // Speed 2 and mass 4 halve the move.
      move.scale(h * controller.speed(n) / controller.mass(n) * timer.heat(context.getElapsed()));
      double max = controller.maxMove(n);
      if (move.length() > max) {
        move.setLength(max);
      }
      node.addForce(move);
      return super.measure(node, context);
    }
  }

  /**
   * Pulls a node toward the other end of each of its edges that is longer than the edge's
   * preferred length, and pushes it off where it is shorter, in proportion to the difference and
   * the edge's strength.
   */
  private final class Spring implements StepFactory {
    @Override
    public Vector2D create(LayoutNode node, LayoutContext context, ForceAccumulator acc) {
      acc.reset();
      Node2 n = node.getRefNode();
      GraphView view = context.getLayoutGraph();
      for (EdgeIterator it = n.edges(); it.hasNext(); it.advance()) {
        Edge e = it.currentEdge();
        Node2 other = e.otherEnd(n);
        // Self-loops give no force.
        if (other == n) {
          continue;
        }
        Vector2D to = view.getNode(other).getCenter();
        double dx = to.getX() - node.getX();
        double dy = to.getY() - node.getY();
        double d = Math.sqrt(dx * dx + dy * dy);
        // Ends at one point give no direction.
        if (d < 0.001) {
          continue;
        }
        // Strength 1, preferred length 100 and distance 150 give a pull of 0.5 * 50 = 25; shorter
        // edges give a negative factor and push apart.
        double f = 0.5 * controller.strength(e) * (d - view.getEdge(e).getValue()) / d;
        acc.add(dx * f, dy * f, 0);
      }
      return acc;
    }
  }
}
