/*
 * Gives access to the layout-side objects of a graph's nodes and edges, and to counts, extents and
 * the origin of the layout.
 */
package app.layout2;

import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.Graph;

interface LayoutGraph {
   LayoutNode getNode(Node2 node);

   Bounded getEdge(Edge edge);

   int getNodeCount();

   double getMinX();

   double getMinY();

   double getMaxX();

   double getMaxY();

   double getWidth();

   double getHeight();

   double getDepth();

   double getSpan();

   Vector2D getOrigin();

   int getEdgeCount();

   Graph getGraph();
}
