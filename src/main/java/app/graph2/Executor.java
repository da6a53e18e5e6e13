package app.graph2;

import java.util.List;

/**
 * Runs a batch of tasks (each a {@link Runnable}) and returns when all have run.
 */
public interface Executor {

  /**
   * Each element is used as a Runnable, and the call blocks until the whole batch is done.
   */
  void execute(List<Object> tasks);

  /** Frees the executor's threads; it runs no more tasks afterwards. */
  void close();
}
