package A.A.A.properties;

import javax.annotation.Nonnull;

import org.w3c.dom.Node;

final class NodeLoader {
  private NodeLoader() {}

  /**
   * Parses the specified node using the given serialization context.
   */
  public static final <T> T load(Class<T> targetType, @Nonnull SerializationContext rootContext, @Nonnull Node node) {
    // The root context is both the receiver and the context passed down for the parse.
    return rootContext.parseNode(targetType, rootContext, node);
  }
}
