package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A map paired with the reader it overlays: a key reads the map's value where the map holds one,
 * and the underlying reader's value elsewhere. Writes go to the map ({@link #getMap()}).
 */
public class PortAssignment implements Reader {

  private final AttributeMap map;

  @Nullable
  private final Reader fallback;

  /** The graph and key it is installed under by {@link #forGraph}, else null. */
  private Graph graph;

  private Object key;

  public PortAssignment(@Nonnull AttributeMap map, @Nullable Reader fallback) {
    this.map = map;
    this.fallback = fallback;
  }

  /**
   * Installs under key on graph a new overlay of a fresh map over the reader registered there
   * (if any), and returns it.
   */
  @Nonnull
  public static PortAssignment forGraph(@Nonnull Graph graph, @Nonnull Object key) {
    PortAssignment overlay =
        new PortAssignment(Factory.createHashMapWritable(), graph.getDataProvider(key));
    overlay.graph = graph;
    overlay.key = key;
    graph.addDataProvider(key, overlay);
    return overlay;
  }

  /** Takes an installed overlay off: the reader it overlays goes back under its key, if any. */
  public void clear() {
    if (graph == null) {
      return;
    }
    if (fallback != null) {
      graph.addDataProvider(key, fallback);
    } else {
      graph.removeDataProvider(key);
    }
    // graph is set to null so that a second clear does nothing.
    graph = null;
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
    // A null value in the map falls through to the fallback reader.
    return value != null || fallback == null ? value : fallback.read(key);
  }

  @Override
  public boolean readBoolean(@Nullable Object key) {
    Object value = map.read(key);
    // A map value that is not a Boolean falls through to the fallback; with no fallback the result
    // is false.
    return value instanceof Boolean ? (Boolean) value : fallback != null && fallback.readBoolean(key);
  }

  @Override
  public double readDouble(@Nullable Object key) {
    Object value = map.read(key);
    return value instanceof Number ? ((Number) value).doubleValue()
        : fallback != null ? fallback.readDouble(key) : 0;
  }

  @Override
  public int readInt(@Nullable Object key) {
    Object value = map.read(key);
    // intValue truncates toward zero. For example, 2.7 reads as 2.
    return value instanceof Number ? ((Number) value).intValue()
        : fallback != null ? fallback.readInt(key) : 0;
  }
}
