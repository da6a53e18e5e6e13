/*
 * Two queries take a hint SnapPoint besides the context; the other two take the context alone. The
 * static helpers build sources, or AreaSection values, from endpoints, nodes, weights or candidate
 * points. combine and combineAll merge several sources into one. Each helper is a single call
 * whose result is returned unchanged.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Endpoint;
import app.binding.Node2;

/**
 * Supplies snap points along a path for a tool context; the static methods forward to
 * StyleFactory.
 */
public interface PathSource {

  @Nonnull
  Iterable<SnapPoint> pointsAlong(@Nonnull ToolContext item, @Nonnull SnapPoint hint);

  @Nonnull
  Iterable<SnapPoint> segmentsAlong(@Nonnull ToolContext item, @Nonnull SnapPoint hint);

  @Nonnull
  Iterable<SnapPoint> points(@Nonnull ToolContext item);

  @Nonnull
  Iterable<SnapPoint> segments(@Nonnull ToolContext item);

  /**
   * Evaluated once when the interface is initialized and shared by every use of
   * PathSource.FACTORY.
   */
  PathSource FACTORY = StyleFactory.empty();

  static PathSource fromQuery(Endpoint item) { return StyleFactory.forOwner(item); }
  static AreaSection wrapValues(Endpoint endpoint, double... items) { return StyleFactory.ofWeighted(endpoint, items); }
  static AreaSection wrapValuesWith(Endpoint endpoint, boolean plus, double first, double... items) { return StyleFactory.withOptions(endpoint, plus, first, items); }
  static PathSource combine(Iterable<PathSource> item) { return StyleFactory.combine(item); }
  static PathSource combineAll(PathSource... items) { return StyleFactory.combineAll(items); }
  static PathSource of(Endpoint item) { return StyleFactory.sizedFor(item); }
  static PathSource ofQuery(Endpoint item) { return StyleFactory.positionedFor(item); }
  static AreaSection fromItem(Node2 item) { return StyleFactory.forNode(item); }
  static AreaSection ofEdges(SnapPoint... items) { return StyleFactory.ofCandidates(items); }
  static AreaSection ofIterable(Iterable<SnapPoint> item) { return StyleFactory.collectCandidates(item); }
}
