/*
 * Declares operations for adding and removing nodes, edges and blocks, and for reading a placement
 * list, a weight, column info and an owner key, which is marked never null.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.layout.ColumnInfo;

import javax.annotation.Nonnull;

public interface Branch {

  void addNode(Node2 target);

  void addEdge(Edge edge);

  Guard getTargetEdge();

  void removeNode(Node2 v);

  void getValue();

  NodeList2 getPlacement();

  void addBlock(Guard blk);

  @Nonnull
  LayoutKey getOwnerEdge();

  int getWeight();

  ColumnInfo getDepth();

  void setSettings(ColumnInfo column);
}
