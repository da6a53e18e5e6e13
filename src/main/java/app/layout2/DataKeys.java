package app.layout2;

import app.graph2.TypeKey;

/**
 * Keys of the maps in which the node group layouts record the proxy nodes that they put in place
 * of a group while the rest of the graph is laid out.
 */
final class DataKeys {
  /** A writable node map that takes the parent id of each proxy node (that of its group). */
  static final TypeKey<Object> NODE_MAP_KEY = new TypeKey<>(Object.class, DataKeys.class, "DataKeys", "ProxyParentIdDpKey");

  /** A writable node map that marks each proxy node with true. */
  static final TypeKey<Boolean> ATTRIBUTE_MAP_KEY = new TypeKey<>(Boolean.class, DataKeys.class, "DataKeys", "ProxyNodeDpKey");

  /**
   * Only holds keys; the private constructor keeps it from being instantiated.
   */
  private DataKeys() {
  }
}
