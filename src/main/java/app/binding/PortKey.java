package app.binding;

import java.util.Objects;

/**
 * Value key of one label of a folded edge state: the label's index and the state's edge reference.
 */
final class PortKey {
  final int index;
  final ItemRef ref;

  /**
   * Index 0 with a null reference; equals and hashCode both accept a null reference.
   */
  public PortKey() {
    this(0, null);
  }

  public PortKey(int index, ItemRef ref) {
    this.index = index;
    this.ref = ref;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof PortKey)) return false;
    PortKey that = (PortKey) other;
    return index == that.index && Objects.equals(ref, that.ref);
  }

  @Override
  public int hashCode() {
    // Equal keys hash alike, since both fields feed the hash; a null reference contributes 0.
    return 31 * index + Objects.hashCode(ref);
  }
}
