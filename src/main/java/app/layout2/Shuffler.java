/*
 * Reorders a snapshot of the graph's nodes while computing each node's force and distance. The
 * node array is reloaded whenever the graph version changes. In dirty mode, nodes are handled in
 * windows of windowSize. Unit-weight nodes only get their force cleared and their distance
 * measured; the others become ShuffleTasks that run through an executor and are then refined,
 * after which the window is perturbed. Otherwise all operators run serially, and each weighted
 * node is then refined and perturbed on its own.
 */
package app.layout2;

import app.graph2.Node2;
import app.graph2.SafeRandom;
import app.graph2.Executor;

import java.util.ArrayList;
import java.util.List;

/**
 * Randomly reorders the nodes of a snapshot and applies the renderers to their specs.
 */
class Shuffler extends AbstractLayoutItem {
  /**
   * probability defaults to 0.25 and lowers the swap threshold scale × (2 − probability); a scale
   * of 10 gives a threshold of 17.5.
   */
  private double probability;
  private Node2[] nodes;
  /**
   * A value of -1 after finish forces the next visit to reload the nodes.
   */
  private int nodesVersion;
  private ForceAccumulator randomSource;
  private boolean windowed;
  /**
   * windowSize is set in loadNodes as nodeCount / 3 + 1, so 10 nodes give windows of 4.
   */
  private int windowSize;

  Shuffler() {
    this(false);
  }

  Shuffler(boolean windowed) {
    this.probability = 0.25d;
    this.randomSource = new Point3F();
    this.windowed = windowed;
  }

  public double getProbability() {
    return probability;
  }

  public void setProbability(double probability) {
    this.probability = probability;
  }

  public boolean isWindowed() {
    return windowed;
  }

  public void setWindowed(boolean windowed) {
    this.windowed = windowed;
  }

  @Override
  public void finish() {
    this.nodes = null;
    this.nodesVersion = -1;
  }

  @Override
  public void visitContext(LayoutContext p) {
    GraphView tb = p.getLayoutGraph();

    if (nodes == null || nodesVersion != tb.version()) {
      nodes = loadNodes(tb);
    }

    if (p.getConfig().isDirty()) {
      List<ShuffleTask> pending = new ArrayList<>(nodes.length);
      // With 10 nodes and windows of 4, the ranges are 0..3, 4..7 and 8..9, because max is clamped
      // to the last index.
      for (int i = 0; i < nodes.length; i += windowSize) {
        pending.clear();
        int max = Math.min(i + windowSize - 1, nodes.length - 1);
        for (int j = i; j <= max; j++) {
          GraphView.ScratchPool n = tb.getNode(nodes[j]);
          if (n.getWeight() == 1d) {
            n.clearForce();
            n.setDistance(bounds.measure(n, p));
          } else {
            pending.add(new ShuffleTask(this, n, p));
          }
        }

        int total = pending.size();
        Executor executor;
        // Windows with fewer than 10 weighted nodes use the executor from getRngA, and larger ones
        // use getRngB.
        if (total < 10) {
          executor = p.getRngA();
        } else {
          executor = p.getRngB();
        }

        executor.execute((List) pending);

        // Refinement runs on the calling thread after execute returns, in the order the tasks were
        // queued.
        for (ShuffleTask t : pending) {
          refineNode(t.getNode(), p);
        }
        
        perturbRange(i, max, p);
      }

      return;
    }

    // The first pass computes every node's force, and only then does the second pass refine and
    // perturb each weighted node.
    for (int i = 0; i < nodes.length; i++) {
      GraphView.ScratchPool s = tb.getNode(nodes[i]);
      if (s.getWeight() == 1d) {
        s.clearForce();
        s.setDistance(bounds.measure(s, p));
      } else {
        applyOperators(s, p);
      }
    }

    for (int i = 0; i < nodes.length; i++) {
      GraphView.ScratchPool s = tb.getNode(nodes[i]);
      if (s.getWeight() != 1d) {
        refineNode(s, p);
        perturbRange(i, i, p);
      }
    }
  }

  /**
   * In windowed mode, a node whose distance exceeds the threshold is swapped with the node one
   * window length ahead, wrapping around; with 10 nodes, start 8 and end 9, it swaps 8 with 0 and
   * 9 with 1. Random swaps inside the following window run only when there are more than two
   * nodes. In non-windowed mode, each index is swapped with a random index drawn from nextInt(i +
   * 1).
   */
  private void perturbRange(int start, int end, LayoutContext p) {
    LayoutGraph metrics = p.getGraph();
    double maxSize = p.getScale();
    if (windowed) {
      int windowLength = end - start + 1;
      int nearby = start;
      while (nearby <= end) {
        double measure = metrics.getNode(nodes[nearby]).getDistance();
        if (measure > maxSize * (2.0d - probability)) {
          swap(nearby, (nearby + windowLength) % nodes.length);
        }
        nearby++;
      }

      if (nodes.length > 2) {
        for (int i = start; i <= end; i++) {
          int type = p.getRandom().nextInt(0, 2);
          switch (type) {
            case 1:
              int next1 = p.getRandom().nextInt(end + 1, end + windowSize) % nodes.length;
              int next2 = p.getRandom().nextInt(end + 1, end + windowSize) % nodes.length;
              swap(next1, next2);
              break;
          }
        }
      }

      return;
    }

    for (int i = start; i <= end; i++) {
      swap(i, p.getRandom().nextInt(i + 1));
    }
  }

  /**
   * The force is cleared once and then accumulates one vector from each StepFactory item in order,
   * and the scratch context is reset before each item.
   */
  protected void applyOperators(GraphView.ScratchPool s, LayoutContext p) {
    s.clearForce();
    ForceAccumulator context = new Point3F();
    for (int i = 0; i < items.size(); i++) {
      StepFactory sr = (StepFactory) items.get(i);
      context.reset();
      onNodeVisit(s);
      Vector2D nc = sr.create(s, p, context);
      s.addForce(nc);
      onOperator(sr);
    }
  }

  /**
   * Hooks that do nothing here and that subclasses can override to observe each node and operator.
   */
  protected void onNodeVisit(GraphView.ScratchPool n) {}

  protected void onOperator(StepFactory sr) {}

  /**
   * The distance is measured again after the forces change, and the shared randomSource is reset
   * before the viewport visit.
   */
  private void refineNode(GraphView.ScratchPool n, LayoutContext p) {
    n.setDistance(bounds.measure(n, p));

    randomSource.reset();
    viewport.visit(n, p, randomSource);
  }

  private Node2[] loadNodes(GraphView tb) {
    this.nodesVersion = tb.version();
    this.windowSize = tb.getGraph().nodeCount() / 3 + 1;
    return tb.getGraph().getNodeArray();
  }

  private void swap(int i, int j) {
    // No swap necessary
    if (i == j) {
      return;
    }

    Node2 dummy = nodes[j];
    nodes[j] = nodes[i];
    nodes[i] = dummy;
  }

  /**
   * Runs the owner's operators against its own ForwardingIndividual, so each task gets its own
   * random generator.
   */
  static class ShuffleTask implements Runnable {
    private LayoutContext individual;
    private GraphView.ScratchPool node;
    private final Shuffler owner;

    ShuffleTask(Shuffler shuffler, GraphView.ScratchPool s, LayoutContext p) {
      this.owner = shuffler;
      this.node = s;
      this.individual = new ForwardingIndividual(p);
    }

    public GraphView.ScratchPool getNode() {
      return node;
    }

    @Override
    public void run() {
      owner.applyOperators(node, individual);
    }
  }

  /**
   * Forwards every call to the wrapped context except getRandom, which returns a generator seeded
   * once from the wrapped context's random when the task is created.
   */
  static class ForwardingIndividual extends LayoutContext {
    private final LayoutContext delegate;
    private SafeRandom rng;

    ForwardingIndividual(LayoutContext p) {
      this.delegate = p;
      this.rng = new SafeRandom(p.getRandom().nextInt());
    }

    @Override
    LayoutPipeline getConfig() {
      return delegate.getConfig();
    }

    @Override
    public long getElapsed() {
      return delegate.getElapsed();
    }

    @Override
    public double getScale() {
      return delegate.getScale();
    }

    @Override
    void setScale(double progress) {
      delegate.setScale(progress);
    }

    @Override
    public LayoutGraph getGraph() {
      return delegate.getGraph();
    }

    @Override
    void setGraph(GraphView tb) {
      delegate.setGraph(tb);
    }

    @Override
    public int getDepth() {
      return delegate.getDepth();
    }

    @Override
    void setDepth(int it) {
      delegate.setDepth(it);
    }

    @Override
    public SafeRandom getRandom() {
      return rng;
    }

    @Override
    public long getStartTime() {
      return delegate.getStartTime();
    }

    @Override
    GraphView getLayoutGraph() {
      return delegate.getLayoutGraph();
    }

    @Override
    public double getNodeSpacing() {
      return delegate.getNodeSpacing();
    }

    @Override
    public double getEdgeSpacing() {
      return delegate.getEdgeSpacing();
    }

    @Override
    Executor getRngA() {
      return delegate.getRngA();
    }

    @Override
    Executor getRngB() {
      return delegate.getRngB();
    }

    @Override
    void release() {
      delegate.release();
    }

  }

}
