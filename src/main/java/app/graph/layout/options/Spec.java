package app.graph.layout.options;

import app.graph2.Node2;
import app.graph2.TypeKey;

/**
 * The routing spec of a node for {@link EdgeRouter2}: the spacing around the node, and the node,
 * routing type and port constraint it was derived for.
 */
class Spec {

  /** Data key of the port constraint ({@link Pair}) of each node; EdgeRouter2 writes the routing type back to it. */
  static final TypeKey<Pair> PORT_CONSTRAINT_KEY =
      new TypeKey<Pair>(Pair.class, Spec.class, "Spec", "PortConstraintDpKey");

  /** Data key of the layout ({@link NodeLayout}) of each node; {@link Layout#getNodeLayout} reads it. */
  static final TypeKey<NodeLayout> NODE_LAYOUT_KEY =
      new TypeKey<NodeLayout>(NodeLayout.class, Spec.class, "Spec", "NodeLayoutDpKey");

  private final double spacingX;
  private final double spacingY;
  private Node2 node;
  private int type;
  private boolean constrained;

  /**
   * A spec with no spacing on either axis.
   */
  Spec() {
    this(0, 0);
  }

  Spec(double spacingX, double spacingY) {
    this.spacingX = spacingX;
    this.spacingY = spacingY;
  }

  double getSpacingX() {
    return spacingX;
  }

  double getSpacingY() {
    return spacingY;
  }

  /** A spec with this one's spacing for the node, its routing type and whether its port constraint holds. */
  Spec derive(Node2 node, int type, boolean constrained) {
    // Returns a new spec, leaving this one unchanged; only the spacing is carried over.
    Spec spec = new Spec(spacingX, spacingY);
    spec.node = node;
    spec.type = type;
    spec.constrained = constrained;
    return spec;
  }

  /** A port constraint: the routing type a node keeps. */
  static final class Pair {
    final int value;

    Pair(int value) {
      this.value = value;
    }
  }

  /** The layout of one node: its spec and the label of a routing node. */
  static final class NodeLayout {
    private Spec spec;
    private Label label;

    NodeLayout(Spec spec) {
      this.spec = spec;
    }

    Spec getSpec() {
      return spec;
    }

    /**
     * This replaces the spec in place, so every holder of this layout sees the new one.
     */
    void setLayout(Spec spec) {
      this.spec = spec;
    }

    void setLabel(Label label) {
      this.label = label;
    }
  }
}
