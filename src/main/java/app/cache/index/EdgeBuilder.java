/*
 * Declares how edges and helper nodes are created inside a GraphIndex. Edges are made between two
 * given nodes, with or without an original element and direction handling. New nodes are made for
 * connectors, proxies and groups from a key object. SimpleEdgeBuilder below implements it.
 */
package app.cache.index;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.Node2;

public interface EdgeBuilder {
   Edge routeEdge(GraphIndex index, Node2 first, Node2 second, Object original, boolean preserveDirection);

   Node2 connectNodes(GraphIndex index, Guard guard, Object key);

   Node2 createProxyEdge(GraphIndex index, Object key);

   Node2 createGroupEdge(GraphIndex index, Object key);

   Edge routeEdgeDirected(GraphIndex index, Node2 source, Node2 target, Object key);

   Edge routeEdgeWithData(GraphIndex index, Node2 source, Node2 target, Object element, Object data);
}
