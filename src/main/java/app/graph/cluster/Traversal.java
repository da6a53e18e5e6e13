/*
 * Builds a RouteSolver whose handles mirror the child structure of a CollisionIndex built over the
 * graph. Two Guard containers are filled and drained together, one holding index nodes still to
 * expand and the other the handle created for each, so a taken node is paired with its own handle.
 */
package app.graph.cluster;

import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.layout.CollisionIndex;
import app.layout.Graph;

class Traversal {
   // Builds the port order tree by a depth-first walk over the index, starting at its root.
   public static final RouteSolver traverse(Graph g) {
      CollisionIndex index = new CollisionIndex(g);
      int[] flags = Diagram.flags();
      RouteSolver ordering = new RouteSolver(g);
      Guard porta = new Guard();
      Guard nodea = new Guard();
      ordering.setHead(null);
      porta.pushFirst(ordering.root());
      nodea.pushFirst(index.getRoot());

      while(!nodea.isEmpty()) {
         Node2 node = (Node2)nodea.pop();
         ElementHandle irp = (ElementHandle)porta.pop();
         if (flags == null) {
            break;
         }

         NodeIterator neighbours = index.getChildren(node).nodeIterator();

         while(neighbours.hasNext()) {
            Node2 v = neighbours.current2();
            ElementHandle irp_ = ordering.createHandle(irp, null, v);
            irp.link(irp_);
            // Every child gets a handle linked under its parent's handle, but only a child for
            // which visit returns true is queued and expanded later.
            if (index.visit(v)) {
               porta.pushFirst(irp_);
               nodea.pushFirst(v);
            }

            neighbours.next();
            if (flags == null) {
               break;
            }
         }
      }

      index.dispose();
      return ordering;
   }
}
