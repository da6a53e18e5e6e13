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
}
