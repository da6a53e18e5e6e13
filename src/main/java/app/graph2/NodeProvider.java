package app.graph2;

import javax.annotation.Nullable;

/**
 * A Cursor providing a Point
 */
public interface NodeProvider extends Cursor2 {
/**
 * @return The point currently reached by this cursor, or null.
 */
  @Nullable
  public Point findNode();

}  // NodeProvider
