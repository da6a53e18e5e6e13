/*
 * Declares routing of a single edge and arranging of edge lists; computeRoute may return null, and
 * arrangeEdgesCloned may throw CloneNotSupportedException.
 */
package app.binding;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface EdgeRouter {

  /**
   * Callers must handle a null result, since the return value is marked Nullable.
   */
  @Nullable
  public Component2 computeRoute(@Nonnull ElementConnector capRouter, @Nonnull GraphEditorContext edgeParameter,
                                   @Nonnull Component2 edgeRouter, @Nonnull Node2 node, boolean port,
                                   @Nonnull Node2 b, boolean routePoints);


  public void arrangeEdges(@Nonnull ViewState graph, @Nonnull GraphEditorContext layoutResult,
                             @Nonnull Component2 edge, @Nonnull List<Component2> edges);

  public void arrangeEdgesCloned(@Nonnull ViewState graph, @Nonnull GraphEditorContext layoutResult,
                             @Nonnull Component2 edge, @Nonnull List<Component2> edges)
          throws CloneNotSupportedException;

}
