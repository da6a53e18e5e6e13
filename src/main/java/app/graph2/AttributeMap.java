package app.graph2;

import javax.annotation.Nullable;

/**
 * A map from the elements of a graph to values: it reads like a {@link Reader} and writes like an
 * {@link EntryStore}.
 */
public interface AttributeMap extends Reader, EntryStore {

  /**
   * The four set overloads are redeclared from EntryStore; in each, the key may be null.
   */
  @Override
  void set(@Nullable Object key, @Nullable Object value);

  @Override
  void set(@Nullable Object key, int value);

  @Override
  void set(@Nullable Object key, double value);

  @Override
  void set(@Nullable Object key, boolean value);
}
