package app.layout;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeProvider;
import app.graph2.Point;
import app.graph2.PointPath;

import javax.annotation.Nonnull;

/**
 * This layout step checks all nodes and edges in the graph and removes them from
 * the graph, if one of their coordinates contains the "NaN" value.
 */
public class NaNChecker extends ChainLink {

   /**
    * A null Layouter is passed to the superclass.
    */
   public NaNChecker () {
      super ((Layouter) null);
   }

   @Override
   public void layout (@Nonnull Graph graph) {
      NodeGroup cutter = new NodeGroup (graph);
      // Make a pass over all nodes in the graph and check each coordinate.
      for (NodeIterator ni = graph.nodeIterator(); ni.hasNext(); ni.next()) {
         Node2 node = ni.current2();
         Point loc = graph.getLocation(node);
         // Only NaN is removed. Infinite coordinates pass this test.
         if (Double.isNaN(loc.getX()) || Double.isNaN(loc.getY())) {
            cutter.removeNodeAndEdges(node);
         }
      }
      // Make a pass over all edges, checking each point of their routes.
      for (EdgeIterator ei = graph
         .edgeIterator(); ei.hasNext(); ei.next()) {
         Edge edge = ei.currentEdge();
         PointPath route = graph.getRoute(edge);
         for (NodeProvider edgePointer = route.pointCursor(); edgePointer
            .hasNext(); edgePointer.next()) {
            // A single NaN point on the route is enough to drop the whole edge.
            Point loc = edgePointer.findNode();
            if (Double.isNaN (loc.getX()) || Double.isNaN (loc.getY())) {
               // This edge is damaged -- delete it!
               cutter.deleteEdge(edge);
               // No sense in making further tests for this edge.
               break;
            }
         }
      }
      // The graph is passed on after the NaN nodes and edges have been handed to cutter.
      // cutter.flushPending() runs only after propagate returns.
      propagate (graph);
      cutter.flushPending();
   }

}
