package A.A.A.properties;

import app.binding.Component2;
import app.binding.Endpoint;
import app.binding.Node2;
import app.binding.Endpoint2;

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
  Node2 resolveNode(@Nonnull SerializationContext context);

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
  Component2 resolveEdge(@Nonnull SerializationContext context, @Nonnull Node2 source, @Nullable Endpoint2 sourcePort, @Nonnull Node2 target, @Nullable Endpoint2 targetPort);

  /**
   * Provides access to the port given via the {@link Endpoint} interface.
   * @param context The context for the resolution.
   * @param endpoint The endpoint.
   * @return The port.
   */
  @Nonnull
  Endpoint2 resolveEndpoint(@Nonnull SerializationContext context, @Nonnull Endpoint endpoint);
}
