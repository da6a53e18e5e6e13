package app.view.input;

import java.util.ArrayDeque;
import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * A least squares line through the latest samples of a motion: each sample is a point of some
 * dimensions at a time, and the fit gives, per dimension, the intercept and the slope (the
 * velocity) of the position over time. Only the given number of latest samples is kept.
 */
final class MotionFit {

  private final int dimensions;
  private final int capacity;
  /** Each entry is [time, value 0, value 1, ...], oldest first. */
  private final ArrayDeque<double[]> samples = new ArrayDeque<>();

  /**
   * A capacity of zero or less keeps no samples, so every fit returns null.
   */
  MotionFit(int dimensions, int capacity) {
    this.dimensions = dimensions;
    this.capacity = capacity;
  }

  void clear() {
    samples.clear();
  }

  void add(double[] values, double time) {
    final double[] sample = new double[dimensions + 1];
    sample[0] = time;
    // values needs at least dimensions entries, or arraycopy throws. Entries past that are
    // ignored.
    System.arraycopy(values, 0, sample, 1, dimensions);
    samples.addLast(sample);
    while (samples.size() > capacity) {
      samples.removeFirst();
    }
  }

  /** The latest sample as [time, values...], or null without samples. */
  @Nullable
  double[] latest() {
    // A copy, so callers cannot change a kept sample.
    return samples.isEmpty() ? null : samples.peekLast().clone();
  }

  /**
   * The fit of the samples taken from the start time to the end time, as {intercepts, slopes};
   * null unless at least two samples there span the given minimum time.
   */
  @Nullable
  double[][] fit(double start, double end, double minimumSpan) {
    return fitSamples(start, end, minimumSpan);
  }

  /** The fit of all kept samples, or null with fewer than two samples at different times. */
  @Nullable
  double[][] fitAll() {
    return fitSamples(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0);
  }

  @Nullable
  private double[][] fitSamples(double start, double end, double minimumSpan) {
    final java.util.ArrayList<double[]> used = new java.util.ArrayList<>();
    for (Iterator<double[]> it = samples.iterator(); it.hasNext();) {
      final double[] sample = it.next();
      // Both ends are inclusive. The span below is measured from the first to the last kept sample
      // in insertion order, so times are expected to be added in nondecreasing order.
      if (sample[0] >= start && sample[0] <= end) {
        used.add(sample);
      }
    }
    if (used.size() < 2 || used.get(used.size() - 1)[0] - used.get(0)[0] < minimumSpan) {
      return null;
    }
    // centred sums keep the precision when the times are large
    double meanT = 0;
    final double[] meanV = new double[dimensions];
    for (double[] sample : used) {
      meanT += sample[0];
      for (int d = 0; d < dimensions; d++) {
        meanV[d] += sample[d + 1];
      }
    }
    meanT /= used.size();
    for (int d = 0; d < dimensions; d++) {
      meanV[d] /= used.size();
    }
    double sumTT = 0;
    final double[] sumTV = new double[dimensions];
    for (double[] sample : used) {
      final double dt = sample[0] - meanT;
      sumTT += dt * dt;
      for (int d = 0; d < dimensions; d++) {
        sumTV[d] += dt * (sample[d + 1] - meanV[d]);
      }
    }
    // All used samples share one time, so there is no slope. fitAll relies on this check, since
    // its minimum span of 0 lets equal times through.
    if (sumTT == 0) {
      return null;
    }
    final double[] intercepts = new double[dimensions];
    final double[] slopes = new double[dimensions];
    for (int d = 0; d < dimensions; d++) {
      // Example: (t 0, x 0), (t 1, x 2), (t 2, x 4) gives meanT 1, meanV 2, sumTT 2 and sumTV 4,
      // so the slope is 2 and the intercept is 2 - 2·1 = 0.
      slopes[d] = sumTV[d] / sumTT;
      intercepts[d] = meanV[d] - slopes[d] * meanT;
    }
    return new double[][] {intercepts, slopes};
  }
}
