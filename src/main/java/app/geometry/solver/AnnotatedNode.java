/*
 * Pairs a graph node with its bounding rectangle, which serves as its Boundable box, plus an
 * untyped payload that stays null until setPayload is called.
 */
package app.geometry.solver;

import app.graph2.Boundable;
import app.graph2.Node2;
import app.graph2.Rect;

class AnnotatedNode implements Boundable {
   private Node2 node;
   private Rect bounds;
   private Object payload;

   AnnotatedNode(Node2 node, Rect bounds) {
      this.node = node;
      this.bounds = bounds;
   }

   public Node2 getNode() {
      return this.node;
   }

   @Override
   public Rect getBox() {
      return this.bounds;
   }

   public Object getPayload() {
      return this.payload;
   }

   public void setPayload(Object payload) {
      this.payload = payload;
   }
}
