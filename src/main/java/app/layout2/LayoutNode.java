package app.layout2;

import app.graph2.Node2;

/**
 * This interface has only getters: it exposes node state to layout steps and offers no way to
 * change it.
 */
interface LayoutNode {
   Vector2D getCenter();

   double getX();

   double getY();

   double getWidth();

   double getHeight();

   double getRadius();

   double getMass();

   Vector2D getVelocity();

   double getCharge();

   double getSpacing();

   double getDistance();

   double getInertia();

   double getDamping();

   Node2 getRefNode();

   boolean isFixed();

   LayoutNode getParent();

   double getPriority();

   double getOffset();

   boolean isCollapsed();

   boolean isHidden();

   boolean isSelected();

   boolean isLocked();

   double getZ();

   /** Whether the node is a group node with nodes inside. */
   boolean isCompound();

   /** Half the size of the box that a group node's children take. */
   double getExtent();

  /** A row band's helper node, which moves along x only. */
  boolean isRowFixed();

  /** A column band's helper node, which moves along y only. */
  boolean isColumnFixed();

  /** The size of the node; for a group, the ideal size a group stage gave it. */
  double getSize();

  default double getLeft() {
    return getX() - getWidth() / 2;
  }

  default double getRight() {
    return getX() + getWidth() / 2;
  }

  default double getTop() {
    return getY() - getHeight() / 2;
  }

  default double getBottom() {
    return getY() + getHeight() / 2;
  }
}
