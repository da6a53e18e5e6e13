/*
 * Stores the source side, target side, routing, spacing and reversed state of one edge, all set
 * once in the constructor. It also holds two keys typed to EdgeSettings, one for the source group
 * and one for the target group.
 */
package app.graph.cluster;

import app.graph2.Key;

/**
 * Holds the side, routing and spacing settings of an edge.
 */
class EdgeSettings {
  public static final Key<EdgeSettings> SOURCE_GROUP_KEY =
      new Key<EdgeSettings>(EdgeSettings.class, EdgeSettings.class, "Group",
          "SourceGroupDpKey");
  public static final Key<EdgeSettings> TARGET_GROUP_KEY =
      new Key<EdgeSettings>(EdgeSettings.class, EdgeSettings.class, "Group",
          "TargetGroupDpKey");
  public static final boolean ENABLED = true;
  public static final boolean DISABLED = false;
  public static final short SIDE_NONE = 0;
  public static final short SIDE_FIRST = 1;
  /**
   * SIDE_SECOND has the same value as SIDE_FIRST, and KIND_THREE the same value as KIND_ONE, so
   * stored values cannot tell these apart.
   */
  public static final short SIDE_SECOND = SIDE_FIRST;
  public static final short SIDE_THIRD = 2;
  public static final short KIND_ONE = 1;
  public static final short KIND_TWO = 2;
  public static final short KIND_ZERO = 0;
  public static final short KIND_THREE = 1;
  private short sourceSide;
  private short targetSide;
  private short routing;
  private short spacing;
  private boolean reversed;

  /**
   * Note the parameter order: routing comes before reversed, and spacing is last.
   */
  public EdgeSettings(short sourceSide, short targetSide, short routing,
      boolean reversed, short spacing) {
    this.sourceSide = sourceSide;
    this.targetSide = targetSide;
    this.routing = routing;
    this.reversed = reversed;
    this.spacing = spacing;
  }

  public short getSourceSide() {
    return sourceSide;
  }

  public short getTargetSide() {
    return targetSide;
  }

  public short getRouting() {
    return routing;
  }

  public boolean isReversed() {
    return reversed;
  }

  public short getSpacing() {
    return spacing;
  }

  /**
   * These three tests compare against EdgeStyles mode values rather than the side constants above.
   * For example, a target side of SIDE_THIRD (2) equals MODE_NONE, so hasTargetSide returns false.
   */
  public boolean hasTargetSide() {
    return targetSide != EdgeStyles.MODE_NONE;
  }

  public boolean isSourceSide() {
    return sourceSide == EdgeStyles.MODE_FIXED;
  }

  public boolean isRoutingFixed() {
    return routing == EdgeStyles.MODE_NONE;
  }
}
