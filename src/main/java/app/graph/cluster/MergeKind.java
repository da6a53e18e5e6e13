/*
 * Pairs each merge kind with an int code, UNIFY 1 and SPLIT 0; fromValue maps codes back and
 * rejects others, e.g. 2.
 */
package app.graph.cluster;

enum MergeKind {
  UNIFY(1), SPLIT(0);
  private final int value;

  private MergeKind(int v) {
    value = v;
  }

  public int getValue() {
    return value;
  }

  public final static MergeKind fromValue(int v) {
    for (MergeKind item : MergeKind.values()) {
      if (v == item.value)
        return item;
    }
    throw new IllegalArgumentException("Enum has no value " + v);
  }
}
