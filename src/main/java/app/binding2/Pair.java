package app.binding2;

import app.util.Marker;

import java.util.Objects;

/**
 * A generic 2-tuple.
 * @param <T1> The type to hold at index 1 of the tuple.
 * @param <T2> The type to hold at index 2 of the tuple.
 */
@Marker @Deprecated
public class Pair<T1, T2> {
  private final T1 first;
  private final T2 second;

  public Pair(T1 first, T2 second) {
    this.first = first;
    this.second = second;
  }

  public T1 getFirst() {
    return first;
  }

  public T2 getSecond() {
    return second;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses getClass, so a subclass instance never equals a plain Pair. Null elements are allowed
    // in both equals and hashCode.
    if (o == null || getClass() != o.getClass()) return false;
    Pair<?, ?> pair = (Pair<?, ?>) o;
    return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
  }

  @Override
  public int hashCode() {
    return Objects.hash(first, second);
  }
}
