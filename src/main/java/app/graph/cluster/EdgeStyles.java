/*
 * Groups short constants for edge kind, role, mode, scope and order, each group starting with its
 * default at 0; EdgeSettings compares its sides and routing against the mode values.
 */
package app.graph.cluster;

/**
 * Specifies constants for edges.
 */
final class EdgeStyles {
  public static final short KIND_DEFAULT = 0;
  public static final short KIND_FIRST = 1;
  public static final short KIND_THIRD = 2;
  public static final short KIND_FOURTH = 3;
  public static final short KIND_FIFTH = 4;
  public static final short ROLE_DEFAULT = 0;
  public static final short ROLE_ALTERNATE = 1;
  public static final short MODE_DEFAULT = 0;
  public static final short MODE_FIXED = 1;
  public static final short MODE_NONE = 2;
  public static final short SCOPE_DEFAULT = 0;
  public static final short SCOPE_OTHER = 1;
  public static final short ORDER_DEFAULT = 0;
  public static final short ORDER_SECOND = 1;
  public static final short ORDER_THIRD = 2;
  public static final short ORDER_FOURTH = 3;

  /**
   * The private constructor keeps the class from being instantiated.
   */
  private EdgeStyles() {
  }
}
