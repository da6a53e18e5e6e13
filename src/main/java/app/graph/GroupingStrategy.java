/*
 * Lists four grouping strategies, each with a fixed int code, and maps codes back to constants.
 */
package app.graph;

import app.graph2.Guard;

public enum GroupingStrategy {
  BCC_COMPACT(0),
  BCC_ISOLATED(1),
  CUSTOM_GROUPS(2),
  SINGLE_CYCLE(3);

  private final int code;

  private GroupingStrategy(int code) {
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }

  /**
   * Searches the constants in order; for example, 2 gives `CUSTOM_GROUPS` and 7 throws
   * `IllegalArgumentException`.
   */
  public static final GroupingStrategy fromCode(int code) {
    GroupingStrategy[] strategies = values();
    int[] guard = Guard.getGuard();
    int length = strategies.length;

    int i = 0;

    while (i < length) {
      GroupingStrategy strategy = strategies[i];
      if (code == strategy.code) {
        return strategy;
      }

      ++i;
      if (guard == null) {
        break;
      }
    }

    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
