package app.layout2;

import app.graph2.Node2;
import app.graph2.SafeRandom;
import app.graph2.TaskRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Randomly reorders the nodes of a snapshot and applies the renderers to their specs.
 */
class Shuffler extends SideResolver {
  private double probability;
  private Node2[] nodes;
  private int nodesVersion;
  private ConversionContext randomSource;
  private boolean windowed;
  private int windowSize;

  Shuffler() {
    this(false);
  }

  Shuffler(boolean windowed) {
    // The probability defaults to 0.25; with maxSize scale s, the windowed swap threshold is then
    // s times 1.75.
    this.probability = 0.25d;
    this.randomSource = new DefaultConversionContext();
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
  public void reset() {
    this.nodes = null;
    // A version of -1 together with null nodes forces loadNodes on the next apply.
    this.nodesVersion = -1;
  }

  @Override
  public void apply(HandleSource p) {
    Snapshot tb = p.snapshot();

    // The node order is reloaded only when the snapshot version changes, so swaps made by earlier
    // calls carry over between calls on the same version.
    if (nodes == null || nodesVersion != tb.version()) {
      nodes = loadNodes(tb);
    }

    if (p.options().isParallel()) {
      List<ShuffleTask> pending = new ArrayList<>(nodes.length);
      // Nodes are handled in windows of windowSize; the last window is cut at the array end
      // through max.
      for (int i = 0; i < nodes.length; i += windowSize) {
        pending.clear();
        int max = Math.min(i + windowSize - 1, nodes.length - 1);
        for (int j = i; j <= max; j++) {
          Snapshot.Spec n = tb.spec(nodes[j]);
          // Specs whose value is exactly 1 are cleared and re-measured directly instead of being
          // run through the renderers.
          if (n.value() == 1d) {
            n.clear();
            n.setValue(Sizes.measure(n, p));
          } else {
            pending.add(new ShuffleTask(this, n, p));
          }
        }

        int total = pending.size();
        TaskRunner executor;
        // Batches of fewer than 10 tasks run on the small-batch runner; larger batches use the
        // large-batch runner.
        if (total < 10) {
          executor = p.smallBatch();
        } else {
          executor = p.largeBatch();
        }

        executor.run(pending);

        // Refinement happens only after the whole batch has run, on the calling thread.
        for (ShuffleTask t : pending) {
          refineNode(t.getNode(), p);
        }
        
        perturbRange(i, max, p);
      }

      return;
    }

    // In the serial path every spec is rendered first; refinement and perturbation follow in a
    // second pass.
    for (int i = 0; i < nodes.length; i++) {
      Snapshot.Spec s = tb.spec(nodes[i]);
      if (s.value() == 1d) {
        s.clear();
        s.setValue(Sizes.measure(s, p));
      } else {
        applyOperators(s, p);
      }
    }

    for (int i = 0; i < nodes.length; i++) {
      Snapshot.Spec s = tb.spec(nodes[i]);
      if (s.value() != 1d) {
        refineNode(s, p);
        perturbRange(i, i, p);
      }
    }
  }

  private void perturbRange(int start, int end, HandleSource p) {
    Metrics metrics = p.metrics();
    double maxSize = metrics.getScale();
    if (windowed) {
      int windowLength = end - start + 1;
      int nearby = start;
      while (nearby <= end) {
        double measure = metrics.measure(nodes[nearby]).value();
        if (measure > maxSize * (2.0d - probability)) {
          // Swaps with the node one window length ahead, wrapping around the end of the array.
          swap(nearby, (nearby + windowLength) % nodes.length);
        }
        nearby++;
      }

      if (nodes.length > 2) {
        for (int i = start; i <= end; i++) {
          // Draws from 0 to 2; assuming the upper bound is exclusive, only a draw of 1 triggers a
          // random swap beyond the window.
          int type = p.random().nextInt(0, 2);
          switch (type) {
            case 1:
              int next1 = p.random().nextInt(end + 1, end + windowSize) % nodes.length;
              int next2 = p.random().nextInt(end + 1, end + windowSize) % nodes.length;
              swap(next1, next2);
              break;
          }
        }
      }

      return;
    }

    for (int i = start; i <= end; i++) {
      // Swaps position i with a random index below i + 1, which may be i itself, in which case
      // swap does nothing.
      swap(i, p.random().nextInt(i + 1));
    }
  }

  protected void applyOperators(Snapshot.Spec s, HandleSource p) {
    s.clear();
    // Each renderer gets the context freshly reset before it runs.
    ConversionContext context = new DefaultConversionContext();
    for (int i = 0; i < renderers.size(); i++) {
      RendererHolder sr = (RendererHolder) renderers.get(i);
      context.reset();
      onNodeVisit(s);
      double nc = sr.apply(s, p, context);
      s.updateValue(nc);
      onOperator(sr);
    }
  }

  protected void onNodeVisit(Snapshot.Spec n) {}

  protected void onOperator(RendererHolder sr) {}

  private void refineNode(Snapshot.Spec n, HandleSource p) {
    n.setValue(Sizes.measure(n, p));

    randomSource.reset();
    mutator.mutate(n, p, randomSource);
  }

  private Node2[] loadNodes(Snapshot tb) {
    this.nodesVersion = tb.version();
    // For example, a layout of size 10 gives a window of 10 / 3 + 1 = 4; the + 1 keeps the window
    // at least 1 so the parallel loop always advances.
    this.windowSize = tb.layout().size() / 3 + 1;
    return tb.layout().nodes();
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

  static class ShuffleTask implements Runnable {
    private HandleSource individual;
    private Snapshot.Spec node;
    private final Shuffler owner;

    ShuffleTask(Shuffler shuffler, Snapshot.Spec s, HandleSource p) {
      this.owner = shuffler;
      this.node = s;
      // Each task gets its own random source, seeded from the shared one when the task is created,
      // so parallel tasks do not draw from the same generator.
      this.individual = new ForwardingIndividual(p);
    }

    public Snapshot.Spec getNode() {
      return node;
    }

    @Override
    public void run() {
      owner.applyOperators(node, individual);
    }
  }

  static class ForwardingIndividual extends HandleSource {
    private final HandleSource delegate;
    private SafeRandom rng;

    ForwardingIndividual(HandleSource p) {
      this.delegate = p;
      // Seeding happens when the task is created, which is on the calling thread, not inside run.
      this.rng = new SafeRandom(p.random().nextInt());
    }

    @Override
    RoutingOptions options() {
      return delegate.options();
    }

    @Override
    public long ticks() {
      return delegate.ticks();
    }

    @Override
    public double progress() {
      return delegate.progress();
    }

    @Override
    void setProgress(double progress) {
      delegate.setProgress(progress);
    }

    @Override
    public Metrics metrics() {
      return delegate.metrics();
    }

    @Override
    void setSnapshot(Snapshot tb) {
      delegate.setSnapshot(tb);
    }

    @Override
    public int iteration() {
      return delegate.iteration();
    }

    @Override
    void setIteration(int it) {
      delegate.setIteration(it);
    }

    @Override
    public SafeRandom random() {
      return rng;
    }

    @Override
    public long startTime() {
      return delegate.startTime();
    }

    @Override
    Snapshot snapshot() {
      return delegate.snapshot();
    }

    @Override
    public double temperature() {
      return delegate.temperature();
    }

    @Override
    public double energy() {
      return delegate.energy();
    }

    @Override
    TaskRunner smallBatch() {
      return delegate.smallBatch();
    }

    @Override
    TaskRunner largeBatch() {
      return delegate.largeBatch();
    }

    @Override
    void finish() {
      delegate.finish();
    }

  }

}
