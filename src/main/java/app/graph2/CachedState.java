package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The stop and cancel requests for the algorithms that run on a graph. A graph's handler is kept
 * as data of the graph under {@link #KEY}; the algorithms ask it at their checkpoints whether to
 * stop early (finish quickly with what they have) or to cancel (throw).
 */
public class CachedState {

  /** The key under which a graph keeps its handler. */
  public static final TypeKey<CachedState> KEY =
      new TypeKey<CachedState>(CachedState.class, CachedState.class, "CachedState");

  /**
   * Volatile, so a request made on another thread is seen at the algorithm's next check.
   */
  private volatile boolean stopRequested;
  private volatile boolean cancelRequested;
  /**
   * A duration of 0, the default, turns the timed stop or cancel off.
   */
  private long stopDuration;
  private long cancelDuration;
  /**
   * The durations count from construction or the last reset, not from the moment they are set.
   */
  private long start = System.currentTimeMillis();

  public CachedState() {
  }

  /** The handler of graph; a new one is attached when it has none. */
  @Nonnull
  public static CachedState of(@Nonnull Graph graph) {
    // A missing provider, or one that reads anything other than a CachedState, counts as no
    // handler.
    Reader r = graph.getDataProvider(KEY);
    Object handler = r != null ? r.read(graph) : null;
    if (handler instanceof CachedState) {
      return (CachedState) handler;
    }
    CachedState created = new CachedState();
    // The new handler is stored as a constant, so later calls on this graph return the same
    // instance.
    graph.addDataProvider(KEY, Accessors.constant(created));
    return created;
  }

  /** Same as {@link #of(Graph)}. */
  @Nonnull
  public static CachedState forGraph(@Nonnull Graph graph) {
    return of(graph);
  }

  /** Same as {@link #of(Graph)}. */
  @Nonnull
  public static CachedState create(@Nonnull Graph graph) {
    return of(graph);
  }

  /** True when graph has a handler. */
  public static boolean isCached(@Nonnull Graph graph) {
    Reader r = graph.getDataProvider(KEY);
    return r != null && r.read(graph) instanceof CachedState;
  }

  /** Lets other (a graph derived from graph) share graph's handler. */
  public static void attach(@Nonnull Graph graph, @Nonnull Graph other) {
    // of(graph) runs first, so graph gets a handler if it had none; both graphs then hold the same
    // instance.
    other.addDataProvider(KEY, Accessors.constant(of(graph)));
  }

  /** Takes the handler off graph. */
  public static void detach(@Nonnull Graph graph) {
    // Only this graph's key is removed; a graph attached to the same handler keeps it.
    graph.removeDataProvider(KEY);
  }

  /** Asks the algorithms to finish early. */
  public void requestStop() {
    stopRequested = true;
  }

  /** Asks the algorithms to give up: the next check throws. */
  public void cancel() {
    cancelRequested = true;
  }

  /** Clears the requests and restarts the clock of the durations. */
  public void reset() {
    stopRequested = false;
    cancelRequested = false;
    // Example: after a reset with a stop duration of 500, isStopRequested turns true 500 ms later.
    start = System.currentTimeMillis();
  }

  /** After this many milliseconds a stop counts as requested; 0 or less means never. */
  public void setStopDuration(long millis) {
    stopDuration = millis;
  }

  /** After this many milliseconds a cancel counts as requested; 0 or less means never. */
  public void setCancelDuration(long millis) {
    cancelDuration = millis;
  }

  /** True when a stop was asked for or its duration has passed. */
  public boolean isStopRequested() {
    // && binds tighter than ||, so an explicit request wins and otherwise the elapsed time
    // decides. Example: a duration of 200 and 250 ms since start give true.
    return stopRequested || stopDuration > 0 && System.currentTimeMillis() - start >= stopDuration;
  }

  /** Same as {@link #isStopRequested()}. */
  public boolean shouldStop() {
    return isStopRequested();
  }

  /** Same as {@link #isStopRequested()}. */
  public boolean isStopped() {
    return isStopRequested();
  }

  /** Same as {@link #isStopRequested()}: the time of the run is used up. */
  public boolean isExhausted() {
    return isStopRequested();
  }

  /** True when a cancel was asked for or its duration has passed. */
  public boolean isCancelled() {
    // Same rule as isStopRequested, but with the cancel flag and the cancel duration.
    return cancelRequested
        || cancelDuration > 0 && System.currentTimeMillis() - start >= cancelDuration;
  }

  /** Throws when the run is to be cancelled; the caller's work is lost. */
  public void check() {
    if (isCancelled()) {
      // Only a cancel throws here; a stop request never does.
      throw new GraphException("the algorithm was cancelled");
    }
  }

  /** Same as {@link #check()}. */
  public void checkTimeout() {
    check();
  }

  /** Same as {@link #check()}. */
  public void checkpoint() {
    check();
  }

  @Override
  @Nullable
  public String toString() {
    // Reads the clock, so the text can change between calls even when no request is made.
    return "CachedState[stop=" + isStopRequested() + ", cancel=" + isCancelled() + "]";
  }
}
