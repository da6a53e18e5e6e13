package layout.routing;

import app.graph2.Edge;
import app.graph2.EdgeSet;
import app.graph2.ListNode;

/**
 * Visible only inside this package, so outside callers can neither use nor implement it.
 */
interface LayoutAccessor {

  LayerItem getLayer(int index);

  LayerItem getNodeAt(int col);

  LayerItem getEdgeAt(int row);

  double getWeight(int idx);

  int getLayerIndex(int row);

  EdgeSet getLayering();

  void setEdgeInfo(Edge edge);

  ListNode getLayout();

}
