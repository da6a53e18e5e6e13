/*
 * Declares the callbacks a layout run reports to: start and finish notifications with their status
 * queries, and a way to run tasks. It also has setters that push node position, size, speed, mass
 * and vector and edge weight, plus node removal and attaching or detaching a GraphView under a
 * key.
 */
package app.layout2;

import app.graph2.Edge;
import app.graph2.Node2;

interface LayoutListener {
   void onStart(LayoutContext ctx);
   
   boolean isRunning();
   
   void runTask(Runnable task);
   
   void onFinish(LayoutContext ctx);
   
   boolean isDone();
   
   void setNodeX(Node2 node, double x);
   
   void setNodeY(Node2 node, double y);
   
   void setNodePosition(Node2 node, double x, double y);
   
   void setNodeWidth(Node2 node, double w);
   
   void setNodeHeight(Node2 node, double h);
   
   void setEdgeWeight(Edge edge, double weight);
   
   void setNodeVector(Node2 node, app.layout2.Vector2D speed);
   
   void setNodeSpeed(Node2 node, double weight);
   
   void setNodeMass(Node2 node, double weight);
   
   void removeNode(Node2 node);
   
   GraphView.Handle attach(GraphView view, Object key);
   
   GraphView.ScratchPool detach(GraphView view, Object key);
}
