package layout.routing;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Factory;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.layout.Block;
import app.layout.EdgeRoute;
import app.layout.EdgeRouter;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Direction;

import java.util.ArrayList;
import java.util.HashSet;

import javax.annotation.Nonnull;

/**
 * Represents a group of nodes that is replaced by a single root node during edge routing
 */
class LayoutGroup {
  private final Node2 root; //< Node standing in for the group
  LayoutOptions options; //< Layout options of this component
  private final NodeList2 nodes; //< All nodes in the group
  private EdgeMap edgeMap; //< Mapping of redirected edges back to their original endpoint nodes
  private Point anchorPoint; //< Recorded position of the root or reference node
  Rectangle2 frame; //< Frame encapsulating all nodes (in original coordinates)
  private Rect bounds; //< Bounding box of the group

  private ArrayList incoming; //< List of incoming edges of the group
  private ArrayList outgoing; //< List of outgoing edges of the group

  private Node2 referenceNode; //< Node used for edge routing
  private Rectangle2 box; //< Bounding box of the graph used for routing
  private EdgeRoute[] routes; //< Routes for all edges adjacent to the reference node

  private ArrayList subEdges; //< Child edges whose nodes move along with the group
  private int blockType; //< Internal type of the component

  Point offset; //< Target position of the reference node
  private Point[] anchors;

  LayoutGroup(LayoutOptions options, Graph g, NodeList2 nodes, boolean computeAnchors)
  {
    // An empty group is rejected because placeEdges reads the first node and anchors[0].
    if (nodes == null || nodes.isEmpty())
      throw new IllegalArgumentException("List of nodes is null or empty.");
    this.nodes = nodes;
    this.options = options;
    root = g.createNode();
    // Without computeAnchors, anchors and frame stay null and the root keeps the graph's default
    // size and position; applyAnchors then does nothing.
    if (computeAnchors)
    {
      // One slot per group node, filled in iteration order of nodes; applyAnchors and placeEdges
      // rely on that same order, so anchors[0] belongs to nodes.firstNode().
      anchors = new Point[nodes.size()];
      int i = 0;
      for (NodeIterator it = nodes.nodes(); it.ok(); it.next())
      {
        anchors[i++] = g.getLocation(it.node());
      }
      // Size the root node and center it on the bounds of the group
      frame = GraphUtils.collectBounds(g, nodes.nodes(), new ElementSet().edges(), false);
      g.setSize(root, 1, 1);
      g.setCenter(root, frame.getCenterX(), frame.getCenterY());
    }
  }

  NodeList2 getNodes()
  {
    return nodes;
  }

  Node2 getRoot()
  {
    return root;
  }

  Rect getBounds()
  {
    return bounds;
  }

  void setBounds(Rect bounds)
  {
    this.bounds = bounds;
  }

  void addIncoming(RoutingOptions.ChildEdge edge)
  {
    if (incoming == null)
      incoming = new ArrayList();
    incoming.add(edge);
  }

  void addOutgoing(RoutingOptions.ChildEdge edge)
  {
    if (outgoing == null)
      outgoing = new ArrayList();
    outgoing.add(edge);
  }

  ArrayList getIncoming()
  {
    return incoming;
  }

  ArrayList getOutgoing()
  {
    return outgoing;
  }

  Node2 getReferenceNode()
  {
    return referenceNode;
  }

  void setReferenceNode(Node2 node)
  {
    referenceNode = node;
  }

  @Nonnull
  PlacementPolicy getBlockType()
  {
    return PlacementPolicy.fromCode(blockType);
  }

  void setBlockType(@Nonnull PlacementPolicy type)
  {
    blockType = type.getCode();
  }

  ArrayList getSubEdges()
  {
    return subEdges;
  }

  void setSubEdges(ArrayList subEdges)
  {
    this.subEdges = subEdges;
  }

  NodeList2 collectIncomingNodes()
  {
    if (incoming != null)
    {
      NodeList2 list = new NodeList2();
      for (Object o : incoming)
      {
        RoutingOptions.ChildEdge edge = (RoutingOptions.ChildEdge) o;
        list.add(edge.getSourceNode());
      }
      return list;
    }
    return null;
  }

  NodeList2 collectOutgoingNodes()
  {
    if (outgoing != null)
    {
      NodeList2 list = new NodeList2();
      for (Object o : outgoing)
      {
        RoutingOptions.ChildEdge edge = (RoutingOptions.ChildEdge) o;
        list.add(edge.getTargetNode());
      }
      return list;
    }
    return null;
  }

  void applyAnchors(Graph g)
  {
    int i = 0;
    if (anchors != null)
    {
      // Index i advances with the iterator, so the node list must not change between construction
      // and this call or positions land on the wrong nodes.
      for (NodeIterator it = nodes.nodes(); it.ok(); it.next(), i++)
        g.setLocation(it.node(), anchors[i]);
      // The reference node is placed after the group nodes, so if it is also a group node the
      // offset wins over its recorded anchor.
      if (offset != null && referenceNode != null)
      {
        // Place the reference node at the stored offset
        g.setLocation(referenceNode, offset);
      }
    }
  }

  void placeEdges(Graph g, byte dir, double align)
  {
    // Move the group back to the stored position of its first node.
    if (anchors != null)
    {
      // The shift is taken from the first node only; the whole group, plus the outside ends of
      // incoming and outgoing edges, moves by that same delta.
      moveAll(g, anchors[0].getX() - g.getX(nodes.firstNode()), anchors[0].getY() - g.getY(nodes.firstNode()));
    }

    Rectangle2 grp = GraphUtils.collectBounds(g, g.nodes(), g.edges(), true);
    double x = 0, y = 0;

    // Place the root node according to alignment parameter
    if (dir == (byte) Direction.TOP_TO_BOTTOM.getCode() || dir == (byte) Direction.BOTTOM_TO_TOP.getCode())
    {
      g.setSize(root, grp.getWidth(), 1);
      x = grp.getX();
      if (dir == (byte) Direction.TOP_TO_BOTTOM.getCode())
      {
        y = grp.getY() + grp.getHeight() * align;
      }
      else
      {
        y = grp.getY() + grp.getHeight() * (1 - align);
      }
    }
    else
    {
      // For horizontal directions the root is a vertical bar as tall as the bounds, and align is
      // measured from the left for left to right and from the right otherwise.
      g.setSize(root, 1, grp.getHeight());
      y = grp.getY();
      if (dir == (byte) Direction.LEFT_TO_RIGHT.getCode())
      {
        x = grp.getX() + grp.getWidth() * align;
      }
      else
      {
        x = grp.getX() + grp.getWidth() * (1 - align);
      }
    }

    g.setLocation(root, x, y);
    // Recorded so moveContents can later measure how far the root was moved.
    anchorPoint = new Point(x, y);

    // Route edges
    RouteBuilder router = new RouteBuilder();
    router.route(g, root, grp);
  }

  /**
   * Routes the edges connected to the reference node.
   *
   * @param g          Graph
   */
  void routeReference(Graph g)
  {
    // Move reference node.
    g.setLocation(referenceNode, anchorPoint);

    // Generate routes
    RouteBuilder routeBuilder = new RouteBuilder();
    routes = routeBuilder.route(g, referenceNode, box);

    // Reset the bounding box
    box = null;
  }

  /**
   * Moves the group to the stored offset and records the bounding box and
   * the position of the reference node.
   *
   * @param g Destination graph to work on
   */
  void initPositions(Graph g)
  {
    if (offset != null)
    {
      // Relocate contents of the group to match the offset
      // Get current offset
      double dx = offset.getX() - g.getX(referenceNode);
      double dy = offset.getY() - g.getY(referenceNode);
      // dx and dy come from the reference node before it moves; moving it first would make them
      // zero for everything after.
      moveAll(g, dx, dy);

      // Move the reference node
      // Move all child components of the group
      g.translate(referenceNode, dx, dy);
      shiftChildren(g, dx, dy);
    }
    // Compute the required bounding box for the component
    box = GraphUtils.collectBounds(g, g.nodes(), g.edges(),
      true);

    // Taken after the move, so moveContents measures only later displacement.
    anchorPoint = new Point(g.getX(referenceNode), g.getY(referenceNode));
  }

  void updateEdgeEnds(Graph g)
  {
    edgeMap = Factory.createSourceProperty();
    // Connect the edges of outside nodes to the root node, keeping the other end point
    NodeList2 incomingNodes = collectIncomingNodes();
    if (incomingNodes != null)
    {
      int i = 0;
      for (NodeIterator it = incomingNodes.nodes(); it.ok(); it.next())
      {
        Node2 n = it.node();
        // The incoming edge recorded for each outside node is redirected; the original source is
        // stored so redirectEdges can undo it.
        Edge e = ((RoutingOptions.ChildEdge) incoming.get(i++)).getEdge();

        edgeMap.set(e, n);
        // The far endpoint's port is saved and restored because changeEdge may reset it.
        Point target = g.getTargetPoint(e);
        g.changeEdge(e, root, e.target());
        g.setTargetPoint(e, target);
      }
    }
    NodeList2 outgoingNodes = collectOutgoingNodes();
    if (outgoingNodes != null)
    {
      int i = 0;
      for (NodeIterator it = outgoingNodes.nodes(); it.ok(); it.next())
      {
        Node2 n = it.node();
        // Same as above for the outgoing edge recorded for each outside target node.
        Edge e = ((RoutingOptions.ChildEdge) outgoing.get(i++)).getEdge();

        edgeMap.set(e, n);
        Point source = g.getSourcePoint(e);
        g.changeEdge(e, e.source(), root);
        g.setSourcePoint(e, source);
      }
    }
  }

  void redirectEdges(Graph g)
  {
    // With a reference node the edges are left attached to the root.
    if (referenceNode != null)
      return;

    if (edgeMap == null || root == null)
      throw new IllegalStateException("No reference node or original endpoint information for redirecting edges found");

    // Each changeEdge removes the edge from the root, so re-reading firstOutEdge ends the loop; a
    // missing map entry throws rather than looping forever.
    while (root.firstOutEdge() != null)
    {
      Edge e = root.firstOutEdge();
      Node2 source = (Node2) edgeMap.get(e);
      if (source == null)
        throw new IllegalStateException("Did not find original source for edge " + e);
      g.changeEdge(e, source, e.target());
    }
    while (root.firstInEdge() != null)
    {
      Edge e = root.firstInEdge();
      Node2 target = (Node2) edgeMap.get(e);
      if (target == null)
        throw new IllegalStateException("Did not find original target for edge" + e);
      g.changeEdge(e, e.source(), target);
    }
  }

  /**
   * Moves all nodes in the component by the distance the reference node
   * (or, without one, the root node) moved away from the anchor point.
   *
   * @param g Graph containing the component
   */
  void moveContents(Graph g)
  {
    if (root == null || anchorPoint == null)
      throw new IllegalStateException("No reference node/location to base movement of content nodes on");
    Node2 ref = root;
    double dx, dy;

    // With a reference node, sub-edge children move along; without one only the group nodes and
    // their edge ends move, following the root.
    if (referenceNode != null)
    {
      // Shift the other nodes of the component
      dx = g.getX(referenceNode) - anchorPoint.getX();
      dy = g.getY(referenceNode) - anchorPoint.getY();
      shiftChildren(g, dx, dy);
    }
    else
    {
      dx = g.getX(ref) - anchorPoint.getX();
      dy = g.getY(ref) - anchorPoint.getY();
    }
    // Move the group nodes into place
    moveAll(g, dx, dy);
  }

  private void shiftChildren(Graph g, double dx, double dy)
  {
    // Move the other nodes of the component.
    for (int i = 0; i < subEdges.size(); i++)
    {
      RoutingOptions.ChildEdge edge = (RoutingOptions.ChildEdge) subEdges.get(i);
      g.translate(edge.getChildNode(), dx, dy);
    }
  }

  /**
   * Check, whether the layout group has to be kept isolated
   */
  boolean isIsolated()
  {
    // Codes are compared as bytes, so only the low eight bits of each policy code count.
    return (byte) options.getPlacement().getCode() == (byte) PlacementPolicy.ISOLATED.getCode();
  }

  /**
   * Check, whether the policy for the layout group is automatic
   */
  boolean isAutomatic()
  {
    return (byte) options.getPlacement().getCode() == (byte) PlacementPolicy.AUTOMATIC.getCode();
  }

  /**
   * Check, whether the layout group has to stay integrated.
   *
   * @return true if the layout group stays integrated, false otherwise
   */
  boolean isAlwaysIntegrated()
  {
    return (byte) options.getPlacement().getCode() == (byte) PlacementPolicy.ALWAYS_INTEGRATED.getCode();
  }

  private void moveAll(Graph g, double dx, double dy)
  {
    // A copy is built so the group's own node list is not extended by the outside nodes.
    NodeList2 list = new NodeList2();
    HashSet<Node2> seen = new HashSet<Node2>();
    addNew(list, seen, nodes);
    NodeList2 incoming = collectIncomingNodes();
    if (incoming != null)
      addNew(list, seen, incoming);

    NodeList2 outgoing = collectOutgoingNodes();
    if (outgoing != null)
      addNew(list, seen, outgoing);

    GraphUtils.translateNodes(g, list.nodes(), dx, dy);
  }

  private static void addNew(NodeList2 list, HashSet<Node2> seen, NodeList2 from)
  {
    for (NodeIterator it = from.nodes(); it.ok(); it.next())
    {
      if (seen.add(it.node()))
        list.add(it.node());
    }
  }

  public void applyRoutes(Graph g)
  {
    // Only groups routed through a reference node with computed routes apply them; others return
    // without change.
    if (referenceNode == null || routes == null)
      return;

    EdgeRouter router = GraphUtils.getEdgeRouter(g);

    // Apply the routes
    for (int i = 0; i < routes.length; i++)
    {
      router.setPosition(referenceNode, routes[i]);
    }
  }
}
