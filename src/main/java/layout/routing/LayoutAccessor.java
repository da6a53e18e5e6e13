/*
 * Declares index-based access to layers, nodes, edges, weights and layer indices, plus the whole
 * layering and layout.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.ListNode;

interface LayoutAccessor {

  Branch getLayer(int index);

  Branch getNodeAt(int col);

  Branch getEdgeAt(int row);

  double getWeight(int idx);

  int getLayerIndex(int row);

  ElementSet getLayering();

  void setEdgeInfo(Edge edge);

  ListNode getLayout();

}
