package A.A.A.properties;

import app.binding.Graph;
import app.binding.Lookup;
import app.util.ListEnumerable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Node;

/**
 * Provides access to objects managed by a serialization mechanism.
 */
public interface SerializationContext extends Lookup {
  /**
   * Provides access to the graph associated with this context.
   * @return the graph which is associated with this context.
   */
  @Nonnull
  Graph getFormat();

  /**
   * Provides access to a special object registry per serialization or deserialization task.
   *
   * @return The special object registry
   */
  @Nonnull
  ListEnumerable<Object> getSharedRegistry();

  /**
   * Provides access to a property associated with this context.
   * @param key the key of the property to obtain.
   * @param <T> the property's type.
   * @return the value held by the requested property in this context.
   */
  <T> T getProperty(@Nonnull TypedKey<T> key);

  /**
   * Attempts to find an instance with the specified type.
   * @param type The type of instance to look for.
   * @param <T> The type of the instance.
   * @return Null or an instance of the specified type.
   */
  @Nullable
  <T> T findInstance(Class<T> type);

  /**
   * Provides shortcut access to the settings associated with this context.
   * @return the settings which are associated with this context.
   */
  @Nonnull
  ReadEventHub getSettings();

  <T> T parseNode(Class<T> sourceType, @Nonnull SerializationContext context, @Nonnull Node sourceNode);

  /**
   * Delegates to NodeLoader.load with this context, so callers need not pass the context separately.
   */
  default <T> T parseNode(Class<T> sourceType, Node sourceNode) {
    return NodeLoader.load(sourceType, this, sourceNode);
  }
}
