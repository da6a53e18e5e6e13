package app.layout2;

import app.cache.index.NodeType;
import app.graph2.TypeKey;

/**
 * Settings of the node group layouts (rings, nested circles): the minimum node distance, the
 * default edge length and the circular mode, read by the group layouts as they are made.
 */
class Attribute {
  /** Edge lengths that override the default edge length for the edges they hold. */
  static final TypeKey<Double> WEIGHT_KEY = new TypeKey<>(Double.class, Attribute.class, "Attribute", "EdgeLengthDpKey");

  /** Edges whose value is not 0 count as directed (from source to target) for the group layouts. */
  static final TypeKey<Double> WEIGHT = new TypeKey<>(Double.class, Attribute.class, "Attribute", "EdgeDirectednessDpKey");

  /** Nodes that the group layouts leave out unless the settings are strict. */
  static final TypeKey<Boolean> HIDDEN = new TypeKey<>(Boolean.class, Attribute.class, "Attribute", "HiddenNodeDpKey");

  /** Nodes that the group layouts always leave out. */
  static final TypeKey<Boolean> MANDATORY_FILTER = new TypeKey<>(Boolean.class, Attribute.class, "Attribute", "ExcludedNodeDpKey");

  // The next eight keys are those under which the layout data NodeLayoutConfig binds its node and
  // edge maps; no layout of this package reads them yet.

  /** The nodes that the layout data selects. */
  static final TypeKey<Boolean> nodesKey = new TypeKey<>(Boolean.class, Attribute.class, "Attribute", "NodesDpKey");

  /** A type of each node ({@link NodeType}). */
  static final TypeKey<NodeType> nodeTypesKey = new TypeKey<>(NodeType.class, Attribute.class, "Attribute", "NodeTypeDpKey");

  /** A weight of each node. */
  static final TypeKey<Double> nodeWeightsKey = new TypeKey<>(Double.class, Attribute.class, "Attribute", "NodeWeightDpKey");

  /** A radius of each node. */
  static final TypeKey<Double> nodeRadiiKey = new TypeKey<>(Double.class, Attribute.class, "Attribute", "NodeRadiusDpKey");

  /** Any data of each node. */
  static final TypeKey<Object> nodeDataKey = new TypeKey<>(Object.class, Attribute.class, "Attribute", "NodeDataDpKey");

  /** A number of each node that the layout data reads through one mapping. */
  static final TypeKey<Double> nodeMappingKey = new TypeKey<>(Double.class, Attribute.class, "Attribute", "NodeMappingDpKey");

  /** A scale of each edge. */
  static final TypeKey<Double> xScalesKey = new TypeKey<>(Double.class, Attribute.class, "Attribute", "EdgeScaleDpKey");

  /** An offset of each edge. */
  static final TypeKey<Double> xOffsetsKey = new TypeKey<>(Double.class, Attribute.class, "Attribute", "EdgeOffsetDpKey");

  /** The nodes of the subset (true) from which SubsetLayout measures the distances of the others. */
  static final TypeKey<Boolean> SUBSET_DATA_KEY = new TypeKey<>(Boolean.class, Attribute.class, "Attribute", "SubsetNodesDpKey");

  /** A weight of each node that FilterApplier takes instead of one from the subset distance. */
  static final TypeKey<Double> LOWER_BOUND_KEY = new TypeKey<>(Double.class, Attribute.class, "Attribute", "NodeLowerBoundDpKey");

  /** A factor of each node that FilterApplier takes instead of one from the subset distance. */
  static final TypeKey<Double> UPPER_BOUND_KEY = new TypeKey<>(Double.class, Attribute.class, "Attribute", "NodeUpperBoundDpKey");

  /** Nodes (true) that the group stage of group nodes leaves out: a NodeMap under this key. */
  static final TypeKey<Boolean> NODE_MAP = new TypeKey<>(Boolean.class, Attribute.class, "Attribute", "GroupStageExcludedNodeDpKey");

  /**
   * size backs getSize, getFirstSize and getThirdSize alike, so changing it moves the node
   * distance and two of the three subset lengths together.
   */
  private double size = 10.0;
  /**
   * With the defaults the subset spacing is the largest of 10, 40 and 10, that is 40, so the edge
   * length alone decides it.
   */
  private double baseValue = 40.0;
  private CircularMode mode = CircularMode.CIRCULAR;
  /**
   * False by default, so hidden nodes are left out of the group layouts unless strict is set.
   */
  private boolean strict;
  private Flags2 layoutType = Flags2.RADIAL;
  private int minChildCount = 4;
  /**
   * True by default, so leaves of different node types go in separate groups unless it is cleared.
   */
  private boolean enabled = true;
  private int minGroupSize = 3;
  private PlacementMode placementMode = PlacementMode.RADIAL;
  /**
   * A cycle of 3 nodes is below this default and is not laid out as a ring.
   */
  private int minSize = 4;
  private int minLength = 3;
  private LayoutStyle style = LayoutStyle.RADIAL;
  /**
   * By default a group node needs at least 2 children before the group stage lays them out as one
   * group.
   */
  private int minChainLength = 2;
  private Heuristic groupMode = Heuristic.ALL_GROUPS;
  private double cacheScale = 1.0;
  /**
   * By default a chain needs at least 3 nodes before the chain stage lays it out as one chain.
   */
  private int minSegmentSize = 3;
  private NodeShape chainStyle = NodeShape.STRAIGHT_LINE;

  /** The minimum distance between the nodes of a group. */
  double getSize() {
    return size;
  }

  /** The default edge length of a group's edges. */
  double getBaseValue() {
    return baseValue;
  }

  /** The first of the three lengths whose largest sets the subset spacing: the node distance. */
  double getFirstSize() {
    // Returns the same field as getSize; the first length is the node distance, not a separate
    // setting.
    return size;
  }

  /** The second of the three lengths: the default edge length. */
  double getSecondSize() {
    return baseValue;
  }

  /** The third of the three lengths; the settings keep no other length, so the node distance. */
  double getThirdSize() {
    // Repeating the node distance here cannot change the largest of the three lengths, since it
    // already counts as the first.
    return size;
  }

  /** How the circular groups are laid out. */
  CircularMode getMode() {
    return mode;
  }

  /** Whether the group layouts take the hidden nodes too. */
  boolean isStrict() {
    return strict;
  }

  /** The smallest cycle that is laid out as a ring. */
  int getMinSize() {
    return minSize;
  }

  /** The least number of nodes of a tree that is laid out as a tree group. */
  int getMinLength() {
    return minLength;
  }

  /** How the tree groups are laid out. */
  LayoutStyle getStyle() {
    return style;
  }

  /** How the groups of leaves around a node are laid out. */
  Flags2 getLayoutType() {
    return layoutType;
  }

  /** The least number of leaves (with their node) that make a group. */
  int getMinChildCount() {
    return minChildCount;
  }

  /** Whether leaves of different node types go in different groups. */
  boolean isEnabled() {
    return enabled;
  }

  /** The least number of nodes between the same two end nodes that make a group. */
  int getMinGroupSize() {
    return minGroupSize;
  }

  /** The least number of children of a group node that the group stage lays out as one group. */
  int getMinChainLength() {
    return minChainLength;
  }

  /** The least number of nodes of a chain that the chain stage lays out as one chain. */
  int getMinSegmentSize() {
    return minSegmentSize;
  }

  /** How the chains are laid out. */
  NodeShape getChainStyle() {
    return chainStyle;
  }

  /** Which group nodes the group stage takes. */
  Heuristic getGroupMode() {
    return groupMode;
  }

  /** The scale of the layout that a group node's children get from the group stage. */
  double getCacheScale() {
    return cacheScale;
  }

  /** How the groups of nodes between two end nodes are laid out. */
  PlacementMode getPlacementMode() {
    return placementMode;
  }
}
