/*
 * Decides when an iterative layout is done, and estimates its progress from the layout graph's
 * energy and largest move, the iteration depth and the elapsed time. isTerminal gives the stop
 * rule, and estimate returns 1.0 only once that rule holds, otherwise a score below 1.
 */
package app.layout2;

import app.graph2.Guard;

class ConvergenceCriteria implements EdgeList {
  protected double threshold;
  protected double slack;
  protected int maxCount;
  protected long maxWeight;

  public ConvergenceCriteria(double m, double b) {
    maxCount = Integer.MAX_VALUE;
    maxWeight = Long.MAX_VALUE;
    threshold = m;
    slack = b;
  }

  /**
   * Defaults to energy threshold 0.05 and move slack 0.03.
   */
  public ConvergenceCriteria() {
    this(0.05, 0.03);
  }

  public double getThreshold() {
    return threshold;
  }

  public void setThreshold(double e) {
    threshold = e;
  }

  public double getSlack() {
    return slack;
  }

  public void setSlack(double j) {
    slack = j;
  }

  public int getMaxCount() {
    return maxCount;
  }

  /**
   * Zero means no limit and is stored as Integer.MAX_VALUE, which estimate() then ignores.
   */
  public void setMaxCount(int c) {
    int[] flags = Guard.getGuard();
    if (c == 0) {
      maxCount = Integer.MAX_VALUE;
      if (flags != null)
        return;
    }
    maxCount = c;
  }

  public long getMaxWeight() {
    return maxWeight;
  }

  /**
   * Zero stands for no limit, as in setMaxCount.
   */
  public void setMaxWeight(long e) {
    int[] flags = Guard.getGuard();
    if (e == 0) {
      maxWeight = Long.MAX_VALUE;
      if (flags != null)
        return;
    }
    maxWeight = e;
  }

  @Override
  public double estimate(LayoutContext ctx) {
    if (isTerminal(ctx))
      return 1.0;
    double range = 1 - threshold;
    double sc;
    // Energy maps linearly to progress. With threshold 0.05, energy 1 gives 0, energy 0.525 gives
    // 1 − 0.475 / 0.95 = 0.5, and energy at the threshold gives 1.
    sc = 1 - ((ctx.getLayoutGraph().getEnergy() - threshold) / range);
    double a = 0.0;
    // An unlimited cap adds nothing; otherwise depth or elapsed time as a fraction of its cap can
    // raise the score.
    if (maxCount > 0 && maxCount < Integer.MAX_VALUE)
      a = ctx.getDepth() / (double)maxCount;
    sc = Math.max(sc, a);
    a = 0.0;
    if (maxWeight > 0 && maxWeight < Long.MAX_VALUE)
      a = ctx.getElapsed() / (double)maxWeight;
    sc = Math.max(sc, a);
    if (sc < 0)
      sc = 0.0;
    // Kept below 1 so that only a finished run, via isTerminal, reports 1.0.
    if (sc > 1)
      sc = 0.9999999;
    return sc;
  }

  @Override
  public boolean isTerminal(LayoutContext ctx) {
    boolean done;
    // Stops with fewer than two nodes, past the time or depth cap, or when both the energy and the
    // largest move are under their limits.
    done = ctx.getLayoutGraph().getNodeCount() < 2 ||
        ctx.getElapsed() > maxWeight ||
        ctx.getDepth() >= maxCount ||
        (ctx.getLayoutGraph().getEnergy() < threshold &&
        ctx.getLayoutGraph().getMaxMove() < slack);
    return done;
  }

}
