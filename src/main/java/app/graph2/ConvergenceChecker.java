package app.graph2;

import javax.annotation.Nonnull;

/**
 * Tests whether ranks form a distribution: none negative, and their sum within tolerance of 1.
 */
final class ConvergenceChecker {

  private ConvergenceChecker() {
  }

  static boolean check(@Nonnull Graph graph, @Nonnull NodeMap ranks, double tolerance) {
    double sum = 0;
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      double r = ranks.readDouble(it.node());
      // One negative rank fails the check at once, whatever the sum.
      if (r < 0) {
        return false;
      }
      sum += r;
    }
    // Example: ranks 0.5, 0.25 and 0.25 sum to 1 and pass at any tolerance of 0 or more. An empty
    // graph sums to 0 and passes only with a tolerance of 1 or more.
    return Math.abs(sum - 1) <= tolerance;
  }
}
