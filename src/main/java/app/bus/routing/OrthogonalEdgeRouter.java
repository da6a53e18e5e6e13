package app.bus.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Rectangle2;
import app.graph2.Reader;
import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.LayoutAlgorithm;
import app.layout.Layouter;
import app.layout.NodeBounds;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This stage element adapts the behavior of the OrthogonalRouterLayouter in
 * its core layouter chain according to the routing scope set there. For the
 * scopes {@link RoutingScope#ROUTE_AFFECTED_EDGES} and
 * {@link RoutingScope#ROUTE_EDGES_AT_AFFECTED_NODES} on large graphs, routing
 * is restricted to the area around the affected elements.
 */
class OrthogonalEdgeRouter
    extends ChainLink {
 
  /**
   * Creates a new OrthogonalEdgeRouter and links it behind the given
   * coreLayouterAlgorithm.
   * 
   * @param coreLayouterAlgorithm the coreLayouterAlgorithm
   */
  public OrthogonalEdgeRouter(final Layouter coreLayouterAlgorithm) {
    // No core layouter is given, and the wrapped layouter is linked as next. route calls it
    // directly rather than through routeNext.
    super(null);
    setNext(coreLayouterAlgorithm);
  }
  
  /**
   * {@inheritDoc} Depending on the routing scope and the size of the graph,
   * the routing is restricted to the part of the graph around the affected
   * elements.
   * 
   * @param graph {@inheritDoc}
   */
  @Override
  public void layout(@Nonnull final Graph graph) {
    // The OrthogonalRouterLayouter has to be in the core layouter chain,
    // since the routing scope is taken from it.
    final OrthogonalRouterLayouter routingPass =
        findOrthogonalRouter();
    // The scope and both delta keys come from the OrthogonalRouterLayouter, so this stage cannot
    // work without one in the chain.
    if (routingPass == null) {
      throw new IllegalStateException("No OrthogonalEdgeRouter in "
          + "coreLayouter");
    }

    // If we determine that depending on the RoutingScope and the graph size,
    // routing has to be restricted
    if (isRoutingNeeded(graph, routingPass)) {
      // all relevant nodes will be in this list
      final NodeList2 nodes = new NodeList2();
      
      // Only the two restricted scopes add nodes. If the delta provider is missing, nodes stays
      // empty and the bounding box is computed over no nodes.
      if ((byte) routingPass.getScope().code()
          == (byte) RoutingScope.ROUTE_EDGES_AT_AFFECTED_NODES.code()) {
        // every affected node and all of its neighbors are relevant
        final Reader nodeDataMap =
            graph.getDataProvider(routingPass.getAffectedNodesKey());
        if (nodeDataMap != null) {          
          for (final NodeIterator it = graph.nodes();
              it.ok();
              it.next()) {
            if (nodeDataMap.readBoolean(it.node())) {
              // this node is affected and thus all nodes connected to it are
              // relevant
              nodes.add(it.node());
              // Neighbours of an affected node are added as well, so the box also covers the far
              // ends of its edges. A node can be added more than once.
              for (final NodeIterator jt = it.node().neighbors();
                  jt.ok(); jt.next()) {
                nodes.add(jt.node());
              }
            }
          }
        }
      } else if ((byte) routingPass.getScope().code()
                    == (byte) RoutingScope.ROUTE_AFFECTED_EDGES.code()) {
        // for each affected edge, we add both endpoints
        final Reader edgeDataMap =
            graph.getDataProvider(routingPass.getSelectionKey());
        if (edgeDataMap != null) {
          for (final EdgeIterator it = graph.edges();
              it.ok();
              it.next()) {
            if (edgeDataMap.readBoolean(it.edge())) {
              nodes.add(it.edge().source());
              nodes.add(it.edge().target());
            }
          }
        }
      }

      // compute bounding box of all nodes that are relevant
      Rectangle2 boundingBoxOfNodes =
          GraphUtils.collectBounds(graph, nodes.nodes(), new ElementSet().edges(), false);
      
      // add some space: 5 * the grid spacing, but at least 50
      final double spaceToSurround =
          Math.max(5 * routingPass.getGridSpacing(), 50);
      // The box grows by the margin on every side. For example, with a grid spacing of 5 the
      // margin is max(25, 50) = 50, so the box becomes 100 wider and 100 higher.
      boundingBoxOfNodes.setRect(
          boundingBoxOfNodes.getX() - spaceToSurround,
          boundingBoxOfNodes.getY() - spaceToSurround,
          boundingBoxOfNodes.getWidth() + spaceToSurround * 2,
          boundingBoxOfNodes.getHeight() + spaceToSurround * 2);
      
      // the elements outside of the bounding box are collected in this group
      final NodeGroup unmoveableNodes = new NodeGroup(graph);
      final ElementSet outsideEdges = new ElementSet();
      final NodeList2 outsideNodes = new NodeList2();
            
      // enter all nodes that are part of interesting edges into an intermediate
      // set
      final Set interestingNodes = new HashSet();
      for (final EdgeIterator it = graph.edges();
          it.ok();
          it.next()) {
        final Edge edge = it.edge();
        // an edge that meets the bounding box makes both endpoints relevant,
        // any other edge is added to the group
        if (intersects(graph, edge, boundingBoxOfNodes)) {
          interestingNodes.add(edge.source());
          interestingNodes.add(edge.target());
        } else {
          // An edge that does not meet the box is put in the group even if one of its end nodes
          // stays movable.
          outsideEdges.add(edge);
        }
      }

      for (final NodeIterator it = graph.nodes();
          it.ok();
          it.next()) {
        final Node2 node = it.node();
        final NodeBounds nodeModel = graph.getNodeBounds(node);
        // A node stays movable if it lies in the box or ends an edge that meets the box.
        if (!boundingBoxOfNodes.intersects(nodeModel.getX(),
            nodeModel.getY(),
            nodeModel.getWidth(),
            nodeModel.getHeight())
            && !interestingNodes.contains(node)) {
          outsideNodes.add(node);
        }
      }
      // hidden only now, so that the loops above walk the whole graph
      for (final EdgeIterator it = outsideEdges.edges(); it.ok(); it.next()) {
        unmoveableNodes.deleteEdge(it.edge());
      }
      for (final NodeIterator it = outsideNodes.nodes(); it.ok(); it.next()) {
        unmoveableNodes.removeNodeAndEdges(it.node());
      }

      // for routing, four border nodes are added around the bounding box
      final Node2 upRight = graph.createNode();
      // The four helper nodes are 10 thick and form a frame just outside the box, overlapping it
      // by 10 at each corner. They must be created after the node loop so that they are not put in
      // the group.
      graph.setSize(upRight, 10,
          boundingBoxOfNodes.getHeight() + 20);
      graph.setLocation(upRight,
          boundingBoxOfNodes.getX() - 10,
          boundingBoxOfNodes.getY() - 10);

      final Node2 lowRight = graph.createNode();
      graph.setSize(lowRight, 10,
          boundingBoxOfNodes.getHeight() + 20);
      graph.setLocation(lowRight,
          boundingBoxOfNodes.getX()
          + boundingBoxOfNodes.getWidth(),
          boundingBoxOfNodes.getY() - 10);

      final Node2 lowLeft = graph.createNode();
      graph.setSize(lowLeft,
          boundingBoxOfNodes.getWidth() + 20, 10);
      graph.setLocation(lowLeft,
          boundingBoxOfNodes.getX() - 10,
          boundingBoxOfNodes.getY() - 10);

      final Node2 upLeft = graph.createNode();
      graph.setSize(upLeft,
          boundingBoxOfNodes.getWidth() + 20, 10);
      graph.setLocation(upLeft,
          boundingBoxOfNodes.getX() - 10,
          boundingBoxOfNodes.getY()
          + boundingBoxOfNodes.getHeight());

      // calling the routing algorithm
      getNext().layout(graph);

      // finally, we remove the temporary nodes again
      graph.removeNode(upRight);
      // All four helper nodes are removed and the group is released after routing, so the graph
      // returns to its earlier set of nodes.
      graph.removeNode(lowRight);
      graph.removeNode(lowLeft);
      graph.removeNode(upLeft);
      
      unmoveableNodes.unhideAll();
    } else {
      getNext().layout(graph);
    }
  }
  
  /**
   * The number of nodes and edges from which on routing is restricted to the
   * area around the affected elements.
   */
  private int routingThreshold = 200; 

  /**
   * The threshold is compared with the sum of node count and edge count.
   */
  public int getRoutingThreshold() {
    return this.routingThreshold;
  }
  
  public void setRoutingThreshold(final int routingThreshold) {
    this.routingThreshold = routingThreshold;
  }
  
  /**
   * Searches the coreLayouter chain for the OrthogonalRouterLayouter.
   * @return the OrthogonalRouterLayouter or null, if it could not be found
   */
  OrthogonalRouterLayouter findOrthogonalRouter() {
    Layouter tmp = getNext();
    // The search follows parent layouters only while each step is a LayoutAlgorithm, and returns
    // null when the chain ends or leaves that type.
    while (tmp instanceof LayoutAlgorithm) {
      if (tmp instanceof OrthogonalRouterLayouter) {
        return (OrthogonalRouterLayouter) tmp;
      }
      tmp = ((LayoutAlgorithm) tmp).getParent();
    }
    return null;
  }

  /**
   * Determines whether routing has to be restricted to the area around the
   * affected elements.
   *
   * @param graph the graph to route
   * @param routingPass the OrthogonalRouterLayouter providing the scope
   * @return true if the scope is not {@link RoutingScope#ROUTE_ALL_EDGES} and
   * the graph has at least as many nodes and edges as the routing threshold
   */
  boolean isRoutingNeeded(final Graph graph,
      final OrthogonalRouterLayouter routingPass) {
    if ((byte) routingPass.getScope().code()
        == (byte) RoutingScope.ROUTE_ALL_EDGES.code()) {
      return false;
    }
    
    // small graphs are routed as a whole
    final int modifiedEdgeCount = graph.nodeCount()
        + graph.edgeCount();
    // For example, with the default threshold of 200, a graph with 120 nodes and 79 edges (sum
    // 199) is routed as a whole.
    if (modifiedEdgeCount < getRoutingThreshold()) {
      return false;
    }
    
    return true;
  }

  /**
   * Whether the route of the edge, from its source point over its bends to its target point,
   * meets the rectangle.
   */
  private static boolean intersects(final Graph graph, final Edge edge, final Rectangle2 box) {
    final Point[] route = graph.getRoute(edge).toArray();
    for (int i = 1; i < route.length; i++) {
      if (box.intersectsLine(route[i - 1].getX(), route[i - 1].getY(), route[i].getX(), route[i].getY())) {
        return true;
      }
    }
    return route.length == 1 && box.contains(route[0].getX(), route[0].getY());
  }
}
