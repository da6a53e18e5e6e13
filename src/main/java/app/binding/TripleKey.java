/*
 * Immutable key combining two objects with a ValueMapper, compared by value so it can index
 * hash-based maps. equals and hashCode both treat a null member as matching only null, which keeps
 * them consistent.
 */
package app.binding;

final class TripleKey implements Cloneable {

  public final Object first;
  public final Object second;
  public final ValueMapper third;

  public TripleKey() {
    super();
    this.first = null;
    this.second = null;
    this.third = null;
  }

  /**
   * The mapper comes first in the parameter list but is stored in the third field.
   */
  public TripleKey(ValueMapper mapper, Object first, Object second) {
    super();
    this.first = first;
    this.second = second;
    this.third = mapper;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof TripleKey)) {
      return false;
    }
    TripleKey that = (TripleKey) obj;
    return (this.first == that.first || this.first != null && this.first.equals(that.first))
      && (this.second == that.second || this.second != null && this.second.equals(that.second))
      && (this.third == that.third || this.third != null && this.third.equals(that.third)
    );
  }

  @Override
  public int hashCode() {
    // Combines the hashes as first*31*31 + second*31 + third. For example, hashes 1, 2 and 3 give
    // 961 + 62 + 3 = 1026. Overflow simply wraps around.
    return (first != null ? first.hashCode() : 0) * 31 * 31 +
      (second != null ? second.hashCode() : 0) * 31 +
      (third != null ? third.hashCode() : 0);
  }

  @Override
  public TripleKey clone() {
    try {
      // The shallow copy refers to the same three member objects as the original.
      return (TripleKey) super.clone();
    } catch (CloneNotSupportedException e) {
      // This cannot happen, because the class implements Cloneable and clone is expected to be
      // supported.
      throw new InternalError();
    }
  }
}
