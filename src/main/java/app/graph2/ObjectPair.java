/*
 * Holds two references in final fields and gives pairs value semantics: equals compares both slots
 * null-safely, hashCode mixes the two hashes unevenly, and toString prints "[first:second]". The
 * ofNested factories chain pairs to the right, so ofNested3(a, b, c) is [a:[b:c]] and equals
 * another chain only if every slot matches.
 */
package app.graph2;

import app.util.Marker;

@Deprecated
@Marker
public final class ObjectPair {
  public final Object first;
  public final Object second;

  public ObjectPair(final Object first, final Object second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public final boolean equals(final Object object) {
    if (object == this) {
      return true;
    }
    // Only ObjectPair instances can match, and because the class is final no subclass can make
    // equals asymmetric.
    if (object instanceof ObjectPair) {
      final ObjectPair intPair = (ObjectPair) object;
      return (this.first != null
          ? this.first.equals(intPair.first)
          : intPair.first == null) && (this.second != null
              ? this.second.equals(intPair.second)
              : intPair.second == null);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    if (this.first != null) {
      if (this.second != null) {
        // Shifting the second hash keeps the mix uneven, so (a, b) and (b, a) usually hash apart
        // and equal halves don't cancel to zero: hashes 6 and 6 give 6 ^ 3 = 5.
        return this.first.hashCode() ^ ((this.second.hashCode()) >>> 1);
      }
      // this.second == null
      return this.first.hashCode();
    }
    // this.first == null
    if (this.second != null) {
      return (this.second.hashCode() >>> 1);
    }
    // this.second == null
    return 666;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder(50);
    builder.append('[');
    builder.append(this.first);
    builder.append(':');
    builder.append(this.second);
    builder.append(']');
    return builder.toString();
  }

  /**
   * Declared to return Object, so callers must cast to reach first and second.
   */
  public static final Object of(final Object first, final Object second) {
    return new ObjectPair(first, second);
  }

  public static final Object ofNested3(final Object first, final Object second,
      final Object third) {
    return new ObjectPair(first, new ObjectPair(second, third));
  }

  public static final Object ofNested4(final Object first, final Object second, final Object third,
      final Object fourth) {
    return new ObjectPair(first, new ObjectPair(second, new ObjectPair(third, fourth)));
  }

  public static final Object ofNested5(final Object first, final Object second, final Object third,
      final Object fourth, final Object fifth) {
    return new ObjectPair(first,
        new ObjectPair(second, new ObjectPair(third, new ObjectPair(fourth, fifth))));
  }
}
