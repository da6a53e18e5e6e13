/*
 * Holds an immutable pair of a cost and an index, ordered by cost first and by index to break
 * ties.
 */
package layout.routing;

class CostPair {

  private final double cost;
  private final int index;

  /**
   * Creates a new instance of CostPair.
   */
  CostPair() {
    // Starts at the largest values, so any pair with a lower cost, or the same cost and a lower
    // index, compares less.
    this(Double.MAX_VALUE, Integer.MAX_VALUE);
  }

  /**
   * Creates a new instance of CostPair.
   */
  CostPair(double cost, int index) {
    this.cost = cost;
    this.index = index;
  }

  double getCost() {
    return cost;
  }

  int getIndex() {
    return index;
  }

  boolean isLessThan(CostPair query) {
    if (cost < query.cost) {
      return true;
    }
    if (cost == query.cost && index < query.index) {
      return true;
    }
    return false;
  }

  /**
   * Counts as positive when either part is above zero, so cost 0 with index 1 is positive.
   */
  boolean isPositive() {
    return cost > 0 || index > 0;
  }
}
