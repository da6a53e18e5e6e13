package app.graph.cluster;

import app.graph.engine.model.Guard;
import app.graph.engine.model.Node2;
import app.graph2.NodeIterator;
import app.layout.CollisionIndex;
import app.graph.engine.layout.Graph;

class Traversal {
   // Builds the port order tree by a depth-first walk over the index, starting at its root.
   public static final PortOrder traverse(Graph g) {
      // The index keeps track of visited nodes; visit returns true only the first time, so each
      // node is pushed only once.
      CollisionIndex index = new CollisionIndex(g);
      int[] flags = Diagram.flags();
      // The two stacks stay in step: each node is pushed along with the port side that reached it.
      PortOrder ordering = new PortOrder(g);
      Guard porta = new Guard();
      Guard nodea = new Guard();
      ordering.start(null);
      porta.push(ordering.root());
      nodea.push(index.root());

      while(!nodea.isEmpty()) {
         Node2 node = (Node2)nodea.pop();
         PortSide irp = (PortSide)porta.pop();
         if (flags == null) {
            break;
         }

         NodeIterator neighbours = index.adjacentOf(node).nodeIterator();

         while(neighbours.hasNext()) {
            Node2 v = neighbours.current();
            PortSide irp_ = ordering.computePort(irp, null, v);
            // Every neighbour is linked, including ones already visited, but only new ones are
            // walked further.
            irp.link(irp_);
            if (index.visit(v)) {
               porta.push(irp_);
               nodea.push(v);
            }

            neighbours.next();
            if (flags == null) {
               break;
            }
         }
      }

      index.finish();
      return ordering;
   }
}
