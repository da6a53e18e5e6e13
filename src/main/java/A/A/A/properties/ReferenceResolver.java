package A.A.A.properties;

import app.graph.core.binding.Edge;
import app.binding.Endpoint;
import app.graph.core.binding.GraphNode;
import app.graph.core.binding.Port;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Classes that implement this interface resolve graph elements.
 */
public interface ReferenceResolver {
  /**
   * Provides access to a node.
   * @param context The context for the resolution.
   * @return The requested node.
   */
  @Nonnull
  GraphNode resolveNode(@Nonnull SerializationContext context);

  /**
   * Provides access to the edge between the given nodes and ports.
   * @param context The context for the resolution.
   * @param source The source node of the edge.
   * @param sourcePort The source port of the edge.
   * @param target The target node of the edge.
   * @param targetPort The target port of the edge.
   * @return The edge.
   */
  @Nonnull
  Edge resolveEdge(@Nonnull SerializationContext context, @Nonnull GraphNode source, @Nullable Port sourcePort, @Nonnull GraphNode target, @Nullable Port targetPort);

  /**
   * Provides access to the port given via the {@link Endpoint} interface.
   * @param context The context for the resolution.
   * @param endpoint The endpoint.
   * @return The port.
   */
  @Nonnull
  Port resolveEndpoint(@Nonnull SerializationContext context, @Nonnull Endpoint endpoint);
}
