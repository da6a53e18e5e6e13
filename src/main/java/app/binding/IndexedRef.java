/*
 * Pairs an int index with a ConnectionPair so the pair can serve as a key in hash-based
 * collections. Equality and hashing use both parts. The no-argument constructor gives index 0 with
 * a null target.
 */
package app.binding;

final class IndexedRef implements Cloneable {

  public IndexedRef() {
    this.index = 0;
    this.target = null;
  }

  public IndexedRef(int index, ConnectionPair target) {
    this.index = index;
    this.target = target;
  }

  final int index;
  final ConnectionPair target;


  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    
    if (other == null)
      return false;
    
    if (!(other instanceof IndexedRef))
      return false;
    
    IndexedRef ref = (IndexedRef)other;

    // The target check is null-safe: two null targets match, and a null target never matches a
    // non-null one.
    return this.index == ref.index && (this.target == ref.target || this.target != null && this.target.equals(ref.target));
  }

  @Override
  public int hashCode() {
    // For example, index 2 with a null target hashes to 62.
    return this.index * 31 + (this.target != null ? this.target.hashCode() : 0);
  }

  @Override
  public IndexedRef clone() {
    try {
      // Makes a shallow copy. Both fields are final, so the clone shares the same target object.
      return (IndexedRef)super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }
}
