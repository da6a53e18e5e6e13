/*
 * Bundles edges during layout by building a helper structure of dummy nodes and extra edges on the
 * layout graph, routing each edge through it, and then restoring the graph. `layout` reads the
 * configuration and the edge selection from `dataProvider`. It then calls the helper steps in a
 * fixed order, and they share state through fields: `context`, `sentinel`, `dummyNodes` and
 * `straightEdges`. `computeRoute` reads these fields, so it only works while that state from
 * `layout` is in place. Each route is built from the parent links and from the down, up and left
 * links set on the nodes.
 */
package app.graph;

import app.graph2.Guard;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graphs;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.NodeList2;
import app.graph2.NodeIterator;
import app.graph2.Vector2D;
import app.graph2.Reader;
import app.graph2.EdgeIterator;
import app.layout.Graph;
import app.layout.Keys;
import app.layout.LayoutFlags;
import app.graph.layout.options.ComponentPortal;

import java.util.ArrayList;
import java.util.HashSet;

import javax.annotation.Nonnull;

class EdgeBundler2 extends EdgeBundler {
  /**
   * Per-edge boolean read by `filterEdges`; edges marked true are routed as straight edges in
   * `computeRoute`.
   */
  static final Key<Boolean> BUNDLE_KEY = ComponentPortal.BUNDLE_ENABLED;
  private Node2 sentinel;
  private HashSet straightEdges;
  private ElementSet dummyNodes;
  private Graph dataProvider;
  private EdgeMap filter;
  /** The graph's state before the dummy nodes and edges, put back at the end of a layout. */
  private Object savedState;
  /**
   * Only stores the two inputs; `layoutConfig` stays unset until `layout` reads it from the data
   * provider.
   */
  EdgeBundler2(Graph dataProvider, EdgeMap filter){
    this.dataProvider=dataProvider;
    this.filter=filter;

  }

  /**
   * Returns an empty set when no data provider is registered under `BUNDLE_KEY`; otherwise it
   * collects each edge whose boolean is true.
   */
  private static HashSet filterEdges(app.graph2.Graph graph) {
    HashSet edges = new HashSet();
    int[] guard = Guard.getGuard();
    Reader provider = graph.getDataProvider(BUNDLE_KEY);
    if (provider == null) {
      return edges;
    }
    EdgeIterator cursor = graph.edges();
    while (cursor.ok()) {
      Edge edge = cursor.edge();
      if (provider.getBool(edge)) {
        edges.add(edge);
      }

      cursor.next();
      // When Guard.getGuard() returns null, the loop stops after the first edge. The other loops in
      // this class follow the same rule.
      if (guard == null) {
        break;
      }
    }

    return edges;
  }

  /**
   * Returns edges, not nodes: an edge is kept when its descriptor, or the default one, is enabled.
   * A null `filter` excludes nothing.
   */
  private ElementSet selectNodes(app.graph2.Graph graph) {
    LayoutFlags defaultFlags = this.layoutConfig.getDefaultDescriptor();
    int[] guard = Guard.getGuard();
    Reader descriptors = graph.getDataProvider(Keys.EDGE_BUNDLE_DESCRIPTOR_KEY);
    ElementSet selected = new ElementSet();
    EdgeIterator cursor = graph.edges();

    while (cursor.ok()) {
      Edge edge = cursor.edge();
      LayoutFlags flags = this.getBundleOrDefault(edge, descriptors, defaultFlags);
      // Edges marked in the filter map are left out
      if (flags.isEnabled() && (this.filter == null || !this.filter.getBool(edge))) {
        selected.add(edge);
      }

      cursor.next();
      if (guard == null) {
        break;
      }
    }

    return selected;
  }

  /**
   * Falls back to the default both when no descriptor map is registered and when the map holds
   * nothing for this edge.
   */
  private LayoutFlags getBundleOrDefault(Edge edge, Reader descriptors, LayoutFlags defaultFlags) {
    if (descriptors == null) {
      return defaultFlags;
    } else {
      LayoutFlags flags = (LayoutFlags)descriptors.get(edge);
      return flags != null ? flags : defaultFlags;
    }
  }

  /**
   * Rotates the vector built from `detour` and `center` by a quarter of pi and scales it to
   * `radius`, giving a point near the node. The result is true when `point` lies closer to
   * `detour` than that point does. For example, if the rotated point is 30 from the detour and the
   * terminal is 20 away, it returns true.
   */
  private static boolean isOutsideCurve(Point point, Point center, Point detour, double radius) {
    Vector2D offset = (new Vector2D(detour, center)).rotate(0.7853981633974483D);
    offset.normalize();
    offset.scale(radius);
    double limit = detour.distanceTo(center.x + offset.getX(), center.y + offset.getY());
    return point.distanceTo(detour) < limit;
  }

  @Override
  public void layout(@Nonnull Graph graph) {
    // The configuration must be a `Keys` instance, or the else branch throws. If no edge is
    // selected, the method returns before touching `graph`.
    Reader provider = this.dataProvider.getDataProvider(BUNDLE_LAYOUT_KEY);
    if (provider != null && provider.get(this.dataProvider) instanceof Keys) {
      this.layoutConfig = (Keys)provider.get(this.dataProvider);
      // This cast requires the data provider graph to also be an `app.graph2.Graph`.
      ElementSet edges = this.selectNodes((app.graph2.Graph)this.dataProvider);
      if (edges.isEmpty()) {
        return;
      }

      this.context = graph;
      this.graph = graph.createNodeMap();
      this.savedState = graph.getState();
      this.straightEdges = filterEdges(graph);
      // The order matters. `linkSentinel` sets parent links from the original edges before any
      // helper edges exist. `createDummyNodes` sets the left, down and up links that
      // `reorderNeighbors` reads. The dummies are removed before `bundleAll` runs.
      this.initNodes();
      this.linkSentinel();
      this.createDummyNodes();
      this.reorderNeighbors();
      this.applyBundles(this.dataProvider, edges);
      this.removeDummyNodes();
      this.bundleAll(this.dataProvider, edges.edgeCursor(), 4.0D);
      graph.setState(this.savedState);
    } else {
      throw new IllegalStateException("No DataProvider holding EdgeBundling instance registered");
    }
  }

  /**
   * Removes each node recorded by `createDummyNodes`, including every sentinel it created.
   */
  private void removeDummyNodes() {
    int[] guard = Guard.getGuard();
    int i = 0;

    while (i < this.dummyNodes.size()) {
      this.context.removeNode((Node2)this.dummyNodes.get(i));
      ++i;
      if (guard == null) {
        break;
      }
    }

  }

  /**
   * Builds a path of structure nodes from source to target through a common node, turns it into
   * control points, and smooths them.
   */
  @Override
  protected Point[] computeRoute(Edge edge, double smoothing, boolean directed) {
    Node2 source = edge.source();
    Node2 target = edge.target();
    int[] guard = Guard.getGuard();
    // The cast requires `context` to be a `PartitionGraph`; representatives map the edge ends onto
    // structure nodes.
    PartitionGraph partition = (PartitionGraph)this.context;
    Node2 sourceParent = this.getLinks(partition.representativeOf(source)).getLeftNode();
    Node2 targetParent = this.getLinks(partition.representativeOf(target)).getLeftNode();
    // Directed edges start in mode 0 and undirected edges in mode 2. A straight directed edge
    // becomes mode 1, and a straight undirected edge stays in mode 2.
    int mode = directed ? 0 : 2;
    if (this.straightEdges.contains(edge)) {
      if (mode == 0) {
        mode = 1;
        if (guard == null) {
          mode = 2;
        }
      } else {
        mode = 2;
      }
    }

    // Mode 0 moves the target side to its down node and mode 1 moves the source side; mode 2 moves
    // both to their up nodes.
    if (mode == 0) {
      targetParent = this.getLinks(targetParent).getDownNode();
    } else if (mode == 1) {
      sourceParent = this.getLinks(sourceParent).getDownNode();
    }

    if (mode == 2 || guard == null) {
      targetParent = this.getLinks(targetParent).getUpNode();
      sourceParent = this.getLinks(sourceParent).getUpNode();
    }

    Node2 common = this.findCommonNode(sourceParent, targetParent, (byte)mode);
    NodeList2 path = this.walkBetween(sourceParent, common, mode == 0 ? (byte)0 : (byte)2);
    // In mode 0 the target walk stops one step below the common node, except when the common node
    // is the sentinel.
    NodeList2 targetPath = this.walkBetween(targetParent, mode == 0 && common != this.sentinel ? this.getLinks(common).getDownNode() : common, mode == 0 ? (byte)1 : (byte)2);
    HashSet visited = new HashSet(path);
    Node2[] targetNodes = targetPath.toNodeArray();

    // Walks the target path backwards, so it is appended running from the common node toward the
    // target. Nodes whose down node is already on the source path are skipped.
    for(int i = targetNodes.length - 1; i >= 0; --i) {
      Node2 node = targetNodes[i];
      NodeLinks links = this.getLinks(node);
      if (!visited.contains(links.getDownNode())) {
        path.add(node);
      }

      if (guard == null) {
        break;
      }
    }

    ArrayList points = new ArrayList();
    points.add(this.dataProvider.getCenter(source));

    for(int i = 0; i < path.size(); ++i) {
      Node2 node = (Node2)path.get(i);
      Node2 parent = this.getLinks(node).getLeftNode();
      double width = this.context.getSize(parent).getWidth();
      double height = this.context.getSize(parent).getHeight();
      // Radius is half the larger side of the node's left node; for example, a 40 by 20 box gives
      // 20.
      double radius = Math.max(width, height) / 2.0D;
      Point center = partition.getCenter(node);
      if (guard == null) {
        return smoothPoints(points, smoothing);
      }

      if (i != 0 && i != path.size() - 1) {
        // Inner node: place a point on the bisector of the corner
        Node2 previous = (Node2)path.get(i - 1);
        Node2 next = (Node2)path.get(i + 1);
        Point previousCenter = partition.getCenter(previous);
        Point current = partition.getCenter(node);
        Point nextCenter = partition.getCenter(next);
        Vector2D toPrevious = new Vector2D(previousCenter, current);
        Vector2D toNext = new Vector2D(nextCenter, current);
        double angle;
        Vector2D base;
        // Uses whichever ordering has an angle of at most pi, so rotating by half of it lands on
        // the bisector of the corner. The point is placed 1.3 radii out, which is 26 for radius
        // 20.
        if (Vector2D.angleBetween(toPrevious, toNext) <= 3.141592653589793D) {
          angle = Vector2D.angleBetween(toPrevious, toNext);
          base = toPrevious;
        } else {
          angle = Vector2D.angleBetween(toNext, toPrevious);
          base = toNext;
        }

        Vector2D offset = base.rotate(angle / 2.0D);
        offset.normalize();
        offset.scale(1.3D * radius);
        points.add(new Point(current.x + offset.getX(), current.y + offset.getY()));
      } else {
        // First or last node: add a detour point when there is enough room
        Node2 neighbor;
        Node2 terminal;
        if (i == 0) {
          neighbor = (Node2)path.get(i + 1);
          terminal = source;
        } else {
          neighbor = (Node2)path.get(i - 1);
          terminal = target;
        }

        Node2 neighborParent = this.getLinks(neighbor).getLeftNode();
        double neighborRadius = Math.max(this.context.getSize(neighborParent).getWidth(), this.context.getSize(neighborParent).getHeight()) / 2.0D;
        double gap = this.context.getCenter(node).distanceTo(this.context.getCenter(neighbor)) - radius - neighborRadius;
        // Gap 200 with radius 20 gives a distance of 50; gap 60 gives 15, which is below the
        // radius, so 20.2 is used instead.
        double detourDistance = gap / 4.0D > radius ? gap / 4.0D : 1.01D * radius;
        Point detour = offsetPoint(this.context, node, neighbor, width, height, detourDistance);
        if (isOutsideCurve(this.dataProvider.getCenter(terminal), this.context.getCenter(node), detour, radius)) {
          // A detour is added only when more than 50 units separate the two node boxes.
          if (gap > 50.0D) {
            points.add(detour);
          }
        } else if (i == 0) {
          points.add(center);
          if (gap > 50.0D) {
            points.add(detour);
          }
        } else {
          if (gap > 50.0D) {
            points.add(detour);
          }

          points.add(center);
        }
      }

      // Between consecutive nodes, the midpoint is used unless it falls inside either radius. For
      // centers 100 apart with radii 60 and 20, the midpoint is 50 from the center, which is
      // within 60. The gap is then 20, and the point is placed 60 + 10 = 70 toward the next node.
      if (i != path.size() - 1) {
        Node2 next = (Node2)path.get(i + 1);
        Point nextCenter = this.context.getCenter(next);
        Point midpoint = new Point((center.x + nextCenter.x) / 2.0D, (center.y + nextCenter.y) / 2.0D);
        Node2 nextParent = this.getLinks(next).getLeftNode();
        double nextRadius = Math.max(this.context.getSize(nextParent).getWidth(), this.context.getSize(nextParent).getHeight()) / 2.0D;
        if (midpoint.distanceTo(center) <= radius || midpoint.distanceTo(center) <= nextRadius) {
          double gap = center.distanceTo(nextCenter) - radius - nextRadius;
          points.add(offsetPoint(this.context, node, next, width, height, radius + gap * 0.5D));
        } else {
          points.add(midpoint);
        }
      }
    }

    // The route ends at the target's center in the data provider graph, just as it began at the
    // source's center.
    points.add(this.dataProvider.getCenter(edge.target()));
    return smoothPoints(points, smoothing);
  }

  /**
   * The node array is taken before any dummies are created, so new dummies are not visited
   * themselves.
   */
  private void createDummyNodes() {
    this.dummyNodes = new ElementSet();
    int[] guard = Guard.getGuard();
    Node2[] nodes = this.context.getNodeArray();
    int i = 0;

    while (i < nodes.length) {
      Node2 node = nodes[i];
      double x = this.context.getCenterX(node);
      double y = this.context.getCenterY(node);
      NodeLinks links = this.getLinks(node);
      boolean split = links.getLeftNeighbor() != null;
      // A node with a left neighbor gets three dummies. The first and second point down at each
      // other and up to the hub; the hub points to itself; and all three point left to the node,
      // whose own left link becomes the first dummy.
      if (split) {
        Node2 firstDummy = this.context.createNode();
        Node2 secondDummy = this.context.createNode();
        Node2 hubDummy = this.context.createNode();
        this.dummyNodes.add(firstDummy);
        this.dummyNodes.add(secondDummy);
        this.dummyNodes.add(hubDummy);
        NodeLinks firstLinks = new NodeLinks(0);
        firstLinks.setDownNode(secondDummy);
        firstLinks.setUpNode(hubDummy);
        firstLinks.setLeftNode(node);
        links.setLeftNode(firstDummy);
        NodeLinks secondLinks = new NodeLinks(0);
        secondLinks.setDownNode(firstDummy);
        secondLinks.setUpNode(hubDummy);
        secondLinks.setLeftNode(node);
        NodeLinks hubLinks = new NodeLinks(0);
        hubLinks.setDownNode(hubDummy);
        hubLinks.setUpNode(hubDummy);
        hubLinks.setLeftNode(node);
        this.setLinks(firstDummy, firstLinks);
        this.setLinks(secondDummy, secondLinks);
        this.setLinks(hubDummy, hubLinks);
        double offset = 10.0D;
        this.context.setCenter(hubDummy, new Point(x, y));
        this.context.setCenter(firstDummy, new Point(x - offset, y - offset));
        this.context.setCenter(secondDummy, new Point(x + offset, y + offset));
      }

      // A node without a left neighbor gets its own sentinel, whose down and up links are itself.
      // The `sentinel` field keeps only the last one created, replacing the root set by
      // `linkSentinel`.
      if (!split || guard == null) {
        this.sentinel = this.context.createNode();
        this.dummyNodes.add(this.sentinel);
        NodeLinks sentinelLinks = new NodeLinks(0);
        sentinelLinks.setDownNode(this.sentinel);
        sentinelLinks.setUpNode(this.sentinel);
        sentinelLinks.setLeftNode(node);
        links.setLeftNode(this.sentinel);
        this.setLinks(this.sentinel, sentinelLinks);
        this.context.setCenter(this.sentinel, new Point(x, y));
      }

      ++i;
      if (guard == null) {
        break;
      }
    }

  }

  /**
   * Each edge makes its source the parent of its target, and a node targeted by several edges
   * keeps the source of the last one. The root found first has its parent cleared.
   */
  private void linkSentinel() {
    this.sentinel = Graphs.findRoot(this.context);
    int[] guard = Guard.getGuard();
    EdgeIterator cursor = this.context.edges();

    while(cursor.ok()) {
      Edge edge = cursor.edge();
      Node2 source = edge.source();
      Node2 target = edge.target();
      this.getLinks(target).setParentNode(source);
      cursor.next();
      if (guard == null) {
        return;
      }
    }

    this.getLinks(this.sentinel).setParentNode(null);
  }

  /**
   * For each non-leaf node with a left neighbor, this joins the node's first dummy to the
   * neighbor's left node with a right link and an edge. It also makes the second dummies neighbors
   * and the hubs neighbors, each with an edge. A neighbor holding a sentinel supplies that
   * sentinel for all three roles, since its down and up links point to itself.
   */
  private void reorderNeighbors() {
    int[] guard = Guard.getGuard();
    NodeIterator cursor = this.context.nodes();

    while(cursor.ok()) {
      Node2 node = cursor.node();
      if (!this.isLeaf(node)) {
        NodeLinks links = this.getLinks(node);
        Node2 neighbor = links.getLeftNeighbor();
        if (neighbor != null) {
          Node2 neighborParent = this.getLinks(neighbor).getLeftNode();
          NodeLinks neighborLinks = this.getLinks(neighborParent);
          Node2 neighborLeft = neighborLinks.getDownNode();
          Node2 neighborRight = neighborLinks.getUpNode();
          Node2 parent = links.getLeftNode();
          NodeLinks parentLinks = this.getLinks(parent);
          Node2 parentLeft = parentLinks.getDownNode();
          Node2 parentRight = parentLinks.getUpNode();
          parentLinks.setRightNode(neighborParent);
          this.getLinks(parentLeft).setLeftNeighbor(neighborLeft);
          this.getLinks(parentRight).setRightNeighbor(neighborRight);
          this.context.createEdge(parent, neighborParent);
          this.context.createEdge(neighborLeft, parentLeft);
          this.context.createEdge(parentRight, neighborRight);
        }
      }

      cursor.next();
      if (guard == null) {
        break;
      }
    }

  }


}
