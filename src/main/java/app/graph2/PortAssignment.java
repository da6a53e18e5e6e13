package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A map paired with the reader it overlays: a key reads the map's value where the map holds one,
 * and the underlying reader's value elsewhere. Writes go to the map ({@link #getMap()}).
 */
public class PortAssignment implements Reader {

  private final AttributeMap map;

  private final Reader fallback;

  public PortAssignment(@Nonnull AttributeMap map, @Nonnull Reader fallback) {
    this.map = map;
    this.fallback = fallback;
  }

  /** The map that holds the values written over the underlying reader. */
  @Nonnull
  public AttributeMap getMap() {
    return map;
  }

  @Override
  @Nullable
  public Object read(@Nullable Object key) {
    Object value = map.read(key);
    return value != null ? value : fallback.read(key);
  }

  @Override
  public boolean readBoolean(@Nullable Object key) {
    Object value = map.read(key);
    return value instanceof Boolean ? (Boolean) value : fallback.readBoolean(key);
  }

  @Override
  public double readDouble(@Nullable Object key) {
    Object value = map.read(key);
    return value instanceof Number ? ((Number) value).doubleValue() : fallback.readDouble(key);
  }

  @Override
  public int readInt(@Nullable Object key) {
    Object value = map.read(key);
    return value instanceof Number ? ((Number) value).intValue() : fallback.readInt(key);
  }
}
