package app.graph2;

import javax.annotation.Nullable;

/**
 * Read access to data stored for the elements of a graph (nodes, edges or other keys), as
 * object, boolean, double or int values.
 */
public interface Reader {

  /**
   * Keys may be null, as the annotations allow. The typed reads and the aliases below all take the
   * same key.
   */
  @Nullable
  Object read(@Nullable Object key);

  boolean readBoolean(@Nullable Object key);

  double readDouble(@Nullable Object key);

  int readInt(@Nullable Object key);

  /** Same as {@link #read(Object)}. */
  @Nullable
  default Object get(@Nullable Object key) {
    return read(key);
  }

  /** Same as {@link #readInt(Object)}. */
  default int getInt(@Nullable Object key) {
    return readInt(key);
  }

  /** Same as {@link #readDouble(Object)}. */
  default double getDouble(@Nullable Object key) {
    return readDouble(key);
  }

  /** Same as {@link #readBoolean(Object)}. */
  default boolean getBoolean(@Nullable Object key) {
    return readBoolean(key);
  }

  /** Same as {@link #readBoolean(Object)}. */
  default boolean getFlag(@Nullable Object key) {
    return readBoolean(key);
  }

  /** Same as {@link #readBoolean(Object)}. */
  default boolean getBool(@Nullable Object key) {
    return readBoolean(key);
  }
}
