package app.graph2;

import javax.annotation.Nullable;

/**
 * The key of the data that a graph publishes for its elements under a name: a {@link Key} named
 * by its owner's scope and its own name.
 */
public class AttributeKey<TValue> extends Key<TValue> {

  /**
   * Silences deprecation warnings raised in this constructor, such as from the Key constructor it
   * calls.
   */
  @SuppressWarnings("deprecation")
  public AttributeKey(Class<TValue> valueClass, @Nullable Class ownerType, String scope, @Nullable String name) {
    super(valueClass, ownerType, scope, name);
  }
}
