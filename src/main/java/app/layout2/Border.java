package app.layout2;

/**
 * The timer of the interactive force layout: a run lasts at most the maximum duration, and after
 * the ratio's share of it the nodes' moves cool down, to none at the maximum duration.
 */
class Border {
  private long maximumDuration = 30000L;
  private double ratio = 1;

  long getMaximumDuration() {
    return maximumDuration;
  }

  void setMaximumDuration(long duration) {
    this.maximumDuration = duration;
  }

  double getRatio() {
    return ratio;
  }

  void setRatio(double ratio) {
    this.ratio = ratio;
  }

  boolean isExpired(long elapsed) {
    return elapsed >= maximumDuration;
  }

  /**
   * The factor of the moves after elapsed milliseconds: 1 up to the ratio's share of the maximum
   * duration, then falling evenly to 0 at the maximum duration.
   */
  double heat(long elapsed) {
    double full = maximumDuration * ratio;
    if (elapsed <= full) {
      return 1;
    }
    // Example: maximum 30000, ratio 0.5: full is 15000 and at 22500 the factor is 7500 / 15000 =
    // 0.5. With ratio 1 every later time gives 0.
    return Math.max(0, (maximumDuration - elapsed) / (maximumDuration - full));
  }
}
