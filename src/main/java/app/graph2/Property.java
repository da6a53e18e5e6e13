package app.graph2;

/**
 * Keys under which a graph keeps the data ({@link Reader}s) that its analysis and grouping
 * algorithms read: register a reader with {@link Graph#addDataProvider} under one of these keys.
 */
public final class Property {

  private Property() {
  }

  /** Edge weights, for example the strength of a relation. */
  public static final TypeKey<Reader> WEIGHT = key("Weight");
  /** Edge weights that may be negative (a negative weight marks a repelling relation). */
  public static final TypeKey<Reader> SIGNED_WEIGHT = key("SignedWeight");
  public static final TypeKey<Reader> NODE_WEIGHT = key("NodeWeight");
  /**
   * NodeAggregation's Louvain stage reads edge weights under this key, not under WEIGHT.
   */
  public static final TypeKey<Reader> EDGE_WEIGHT = key("EdgeWeight");
  public static final TypeKey<Reader> EDGE_LENGTH = key("EdgeLength");
  public static final TypeKey<Reader> EDGE_COST = key("EdgeCost");
  public static final TypeKey<Reader> NODE_COST = key("NodeCost");
  /** The group (an object) each node belongs to. */
  public static final TypeKey<Reader> NODE_GROUP = key("NodeGroup");
  /** Nodes marked true are kept in place. */
  public static final TypeKey<Reader> NODE_MARK = key("NodeMark");
  public static final TypeKey<Reader> NODE_LABEL = key("NodeLabel");
  public static final TypeKey<Reader> EDGE_LABEL = key("EdgeLabel");
  public static final TypeKey<Reader> NODE_TYPE = key("NodeType");
  /**
   * For a NodeAggregation run this reader is also registered under NODE_TYPE and NODE_GROUP.
   */
  public static final TypeKey<Reader> NODE_ATTRIBUTE = key("NodeAttribute");
  /** Nodes marked false are left out. */
  public static final TypeKey<Reader> NODE_FILTER = key("NodeFilter");
  public static final TypeKey<Reader> POSITIONS = key("Positions");

  private static TypeKey<Reader> key(String name) {
    // Each key is built once, as a static constant; readers are registered and looked up with
    // these same objects.
    return new TypeKey<Reader>(Reader.class, Property.class, name);
  }
}
