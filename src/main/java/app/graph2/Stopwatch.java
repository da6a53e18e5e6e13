package app.graph2;

/**
 * Measures the time passed since it was made or last reset, in milliseconds.
 */
public class Stopwatch {

  /**
   * Wall-clock time: if the system clock is changed, a duration can jump or go negative.
   */
  private long start = System.currentTimeMillis();

  /** Starts the measurement again from now. */
  public void reset() {
    start = System.currentTimeMillis();
  }

  /** Milliseconds since the start. */
  public long getDuration() {
    return System.currentTimeMillis() - start;
  }

  /** Same as {@link #getDuration()}. */
  public long elapsed() {
    return getDuration();
  }
}
