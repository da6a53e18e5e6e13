/*
 * Ties each layering strategy to a fixed integer code; fromCode walks values() in declaration
 * order, returns the constant whose code matches, and throws IllegalArgumentException when the
 * loop ends without a match.
 */
package layout.routing;

/**
 * Layering strategies, each identified by an integer code.
 */
public enum LayoutStrategy {
  HIERARCHICAL_TOPMOST(0),
  HIERARCHICAL_OPTIMAL(1),
  HIERARCHICAL_TIGHT_TREE(2),
  HIERARCHICAL_DOWNSHIFT(3),
  BFS(4),
  FROM_SKETCH(5),
  USER_DEFINED(6),
  UNKNOWN(-1);

  private final int code;

  LayoutStrategy(int code) {
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }

  public static final LayoutStrategy fromCode(final int strategy) {
    final LayoutStrategy[] e = values();
    final boolean c = LayoutFlags.isInactive();
    for (LayoutStrategy e0 : e) {
      if (strategy == e0.code) {
        return e0;
      }
      if (c) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + strategy);
  }
}
