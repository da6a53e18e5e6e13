package app.graph.layout.options;

import app.graph2.Factory;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.layout.Graph;

/**
 * Creates the routing state of {@link EdgeRouter2}: the context takes the given subtree roots as
 * laid out and answers the routing type of every node from the priorities.
 */
class LayoutRouter {

  /**
   * Only the given roots are marked as laid out; every other node is left unset in the map.
   */
  RoutingContext createContext(Graph graph, NodeList2 roots, Reader routingNodes, Reader priorities,
      Layout layout) {
    NodeMap laidOut = Factory.createSourceReadable();
    for (NodeIterator it = roots.nodes(); it.hasNext(); it.advance()) {
      laidOut.setBoolean(it.current2(), true);
    }
    RoutingContext context = new RoutingContext(graph, laidOut, layout);
    // The routing types of the nodes come from the priorities.
    context.setIndices(priorities);
    return context;
  }
}
