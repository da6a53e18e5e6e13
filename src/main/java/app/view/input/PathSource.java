package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Endpoint;
import diagram.editor.core.model.Node2;

/**
 * Supplies snap points along a path for a tool context; the static methods forward to
 * PathSourceSupport.
 */
public interface PathSource {

  /**
   * The hint variants take a reference snap point in addition to the context.
   */
  @Nonnull
  Iterable<SnapPoint> pointsAlong(@Nonnull ToolContext item, @Nonnull SnapPoint hint);

  @Nonnull
  Iterable<SnapPoint> segmentsAlong(@Nonnull ToolContext item, @Nonnull SnapPoint hint);

  @Nonnull
  Iterable<SnapPoint> points(@Nonnull ToolContext item);

  @Nonnull
  Iterable<SnapPoint> segments(@Nonnull ToolContext item);

  /**
   * Shared default instance, created once when the interface is initialised.
   */
  PathSource FACTORY = PathSourceSupport.defaultSource();

  static PathSource fromQuery(Endpoint item) { return PathSourceSupport.fromQuery(item); }
  static KeyConstants wrapValues(Endpoint endpoint, double... items) { return PathSourceSupport.wrapValues(endpoint, items); }
  static KeyConstants wrapValuesWith(Endpoint endpoint, boolean plus, double first, double... items) { return PathSourceSupport.wrapValuesWith(endpoint, plus, first, items); }
  /**
   * Merges several sources into one; combineAll is the varargs form.
   */
  static PathSource combine(Iterable<PathSource> item) { return PathSourceSupport.combine(item); }
  static PathSource combineAll(PathSource... items) { return PathSourceSupport.combineAll(items); }
  static PathSource of(Endpoint item) { return PathSourceSupport.of(item); }
  static PathSource ofQuery(Endpoint item) { return PathSourceSupport.ofQuery(item); }
  static KeyConstants fromItem(Node2 item) { return PathSourceSupport.fromItem(item); }
  /**
   * Wraps the given snap points; ofIterable takes an Iterable instead of an array.
   */
  static KeyConstants ofEdges(SnapPoint... items) { return PathSourceSupport.ofEdges(items); }
  static KeyConstants ofIterable(Iterable<SnapPoint> item) { return PathSourceSupport.ofIterable(item); }
}
