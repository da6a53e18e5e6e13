package layout.routing;

/**
 * An object with a rank that can be read and assigned.
 */

public interface Ranked {

  /**
   * Returns the rank.
   */
  int getRank();

  /**
   * Sets the rank.
   */
  void setRank(int v);
}
