package app.layout2;

import app.graph2.Guard;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Geometry;
import app.graph2.Placement;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Builds a triangulation of the plan's cells. Cells are added in x order, and then edges failing
 * the in-circle test are flipped; each link is kept as two directed edges that are partners in an
 * EdgeMap.
 */
class Triangulator {

  private Triangulator() {

  }

  public static final void triangulate(LayoutPlan plan) {

    NodeInfo[] cellArray = plan.getCells();

    int TC[] = Guard.getGuard();

    // Sort the cells by x, then by y. Cells that share an x coordinate
    // get their y nudged so that no two of them coincide.

    Sorting.sortArrayWith(cellArray, new PointComparator());

    // Example: cells (5,2), (5,2), (5,2.05) end with y values 2, 2.1 and 2.2. The third is nudged
    // because 2.05 is not above the already-nudged 2.1.
    double lastX = -Double.MAX_VALUE;
    double lastY = -Double.MAX_VALUE;
    for (int i = 0; i < cellArray.length; i++) {
      NodeInfo cell = cellArray[i];
      double x = cell.getX();
      double y = cell.getY();
      if (lastX == x && y <= lastY) {
        y = lastY + 0.1;
        cell.setY(y);
      }
      lastX = x;
      lastY = y;

      if (TC == null) break;
    }

    Graph g = plan.getContext();

    EdgeMap edgeMap = g.createEdgeMap();

    Edge initial = createInitialTriangle(plan, cellArray, edgeMap);

    // With fewer than two cells no initial triangle is created, and
    // there is nothing to flip.

    if (initial != null) {

      // Otherwise, flip illegal edges.

      flipIllegalEdges(plan, edgeMap, initial);
    }

    g.disposeEdgeMap(edgeMap);

    plan.reset();

    // The edge array is fetched after flipping, so its links are final; every edge is removed here
    // once it has been read.
    Edge[] edgeArray = g.getEdgeArray();

    for (int i = 0; i < edgeArray.length; i++) {
      Edge edge = edgeArray[i];
      // Each edge pair is encountered twice, and we link the cells
      // only on the first encounter.
      if (edge.source().index() < edge.target().index()) {
        plan.connect(plan.nodeInfo(edge.source()),
            plan.nodeInfo(edge.target()));
      }
      g.removeEdge(edge);

      if (TC == null) break;
    }
  }

  /**
   * Edges on the outer ring border only one triangle, so they are marked and never flipped.
   */
  private static void flipIllegalEdges(LayoutPlan plan, EdgeMap edgeMap, Edge initial) {
	  int TC[] = Guard.getGuard();

    if (plan.getCellCount() <= 3) {
      return;
    }

    Graph g = plan.getContext();

    // Marks whether a particular edge is in the ring.
    boolean[] active = new boolean[g.edgeCount()];

    Edge edge = initial;
    do {
      active[edge.index()] = true;
      edge = prevEdge(edge, edgeMap);
    } while (initial != edge);

    do {
      // A triangulation of n points has at most 3n-6 links, or 6n-12 directed edges, so n*6 is
      // enough room.
      ArrayList working = new ArrayList(g.nodeCount() * 6);
      if (TC == null) {
        continue;
      }

      // Load array with all edges of the graph.

      EdgeIterator edgeIter = g.edges();

      while (edgeIter.hasCurrent()) {
        working.add(edgeIter.currentEdge());
        edgeIter.next();

        if (TC == null) return;
      }

      // For each edge pair off the ring, check whether it should be
      // flipped. The edges around a flipped pair are queued again.

      Edge aPrime, bPrime, cPrime, dPrime;

      NodeInfo aNode, bNode, cNode, dNode;

      while (!working.isEmpty()) {

        Edge e = (Edge) working.remove(working.size() - 1);
        Edge et = (Edge) edgeMap.read(e);

        // Skip the pair if either direction lies on the ring.
        if (active[e.index()] || active[et.index()]) {
          continue;
        }

        // Take the four points around the edge pair and test whether
        // the fourth lies in the circle through the other three.

        aPrime = prevEdge(et, edgeMap);
        cPrime = prevEdge(e, edgeMap);

        aNode = plan.nodeInfo(aPrime.source());
        bNode = plan.nodeInfo(aPrime.target());
        cNode = plan.nodeInfo(cPrime.source());
        dNode = plan.nodeInfo(cPrime.target());

        // Both tests require the four points to form a convex quadrilateral; otherwise the new
        // diagonal would cross other edges.
        if (!isCounterClockwise(dNode, aNode, bNode)) {
          if (TC == null) break;
          continue;
        }

        if (!isCounterClockwise(bNode, cNode, dNode)) {
          if (TC == null) break;
          continue;
        }

        int side = inCircle(aNode, bNode, cNode, dNode);
        // Points exactly on the circle give 0 and are left alone, so cocircular points cannot flip
        // back and forth.
        if (side <= 0) {
          if (TC == null) break;
          continue;
        }

        // Flip the edge pair.

        bPrime = prevEdge(aPrime, edgeMap);
        dPrime = prevEdge(cPrime, edgeMap);

        // The four outer edges now face new triangles, so they are tested again.
        working.add(aPrime);
        working.add(bPrime);
        working.add(cPrime);
        working.add(dPrime);

        g.changeEdge(e, bPrime, cPrime,
                          Placement.AFTER, Placement.AFTER);
        g.changeEdge(et, dPrime, aPrime,
                          Placement.AFTER, Placement.AFTER);

        if (TC == null) break;
      }
      // The outer loop body runs only once; re-checks are driven by the work list.
      return;

    } while (true);
  }

  /**
   * Example: for (0,0), (1,0), (0,1), a test point of (0.5,0.5) gives p = 0.5, while (1,1) lies on
   * the circle and gives 0.
   */
  private static int inCircle(NodeInfo p0, NodeInfo p1, NodeInfo p2, NodeInfo test) {

    // The sign of the result tells on which side of the circle through
    // the first three points the test point lies.

    double a0, a1, a2;

    // Acquire the coordinates of the first point.

    double x = p0.getX();
    double y = p0.getY();

    // Displacement to the second point and its squared length.

    double dx1 = p1.getX() - x;
    double dy1 = p1.getY() - y;

    double rss1 = dx1*dx1 + dy1*dy1;

    // Displacement to the third point and its squared length.

    double dx2 = p2.getX() - x;
    double dy2 = p2.getY() - y;

    double rss2 = dx2*dx2 + dy2*dy2;

    a0 = dy2 * rss1 - dy1 * rss2;
    a1 = dx1 * rss2 - dx2 * rss1;
    a2 = dy1 * dx2 - dx1 * dy2;

    double dx = test.getX() - x;
    double dy = test.getY() - y;

    double p = a0 * dx + a1 * dy + a2 * (dx*dx + dy*dy);
    if (p != 0) {
      return p > 0 ? 1 : -1;
    }
    return 0;
  }

  /**
   * Orders by x, then by y. Equal points compare as 0 and are separated by the nudge loop.
   */
  private static final class PointComparator implements Comparator<Object> {

    public PointComparator() {

    }

    @Override
    public final int compare(Object o1, Object o2) {
      NodeInfo p1 = (NodeInfo) o1;
      NodeInfo p2 = (NodeInfo) o2;
      if (p1.getX() < p2.getX()) {
        return -1;
      }
      if (p1.getX() > p2.getX()) {
        return 1;
      }
      if (p1.getY() < p2.getY()) {
        return -1;
      }
      if (p1.getY() > p2.getY()) {
        return 1;
      }
      return 0;
    }
  }

  // ------------------------ geometry utilities -------------------------

  private static Edge createInitialTriangle(LayoutPlan plan,
		NodeInfo[] nodeArray, EdgeMap linkageMap) {

	int TC[] = Guard.getGuard();

	// With fewer than two cells there is no link, and null is returned.
	if (nodeArray.length < 2) return null;

    Graph g = plan.getContext();

    Edge edge;
    Edge reverse;

    Edge ringEdge;

    // Link the first two cells.

    NodeInfo first = nodeArray[0];
    NodeInfo point = nodeArray[1];
    edge = g.createEdge(first.getNode(), point.getNode());
    reverse = g.createEdge(point.getNode(), first.getNode());
    linkageMap.set(edge, reverse);
    linkageMap.set(reverse, edge);

    // For the remaining cells, suspend each from the ring defined by the
    // current triangulation.

    for (int i = 2; i < nodeArray.length; i++) {

      // The previous cell has the largest x so far, so its last out edge touches the ring.
      edge = point.getNode().lastOutEdge();
      if (TC == null) return edge;

      point = nodeArray[i];
      while (true) {

        edge = nextEdge(edge, linkageMap);

        // While this node is on the left side of the edge, keep walking the ring.

        if (isLeftOfEdge(point, edge, plan)) {
          continue;
        }

inner:
        do {
          // Acquire the previous edge of the ring.

          ringEdge = prevEdge(edge, linkageMap);

          // Create two new edges to link this ring node to this
          // external node.

          edge = g.createEdge(ringEdge.source(), ringEdge, point.getNode(),
              null,
              Placement.AFTER,
              Placement.AFTER);
          reverse = g.createEdge(point.getNode(), ringEdge.source());

          // Save both.

          linkageMap.set(edge, reverse);
          linkageMap.set(reverse, edge);

          // Continue from the ring edge just linked.

          edge = ringEdge;

          // If this node is still on the left side of the edge, continue.

          if (isLeftOfEdge(point, edge, plan)) {
            continue;
          }
          break inner;

        } while (TC != null);
        break;
      }
    }

    // Return the first edge of the graph.

    return g.firstEdge();
  }

  /**
   * Gives the partner's preceding out edge, wrapping to its last one.
   */
  private static Edge prevEdge(Edge e, Reader linkageMap) {

    e = (Edge) linkageMap.read(e);

    // Take the out edge before the partner edge, wrapping around to the
    // last out edge of its source.

    Edge ret = e.prevOutEdge();
    if (ret == null) {
      ret = e.source().lastOutEdge();
    }

    return ret;
  }

  /**
   * Gives the partner of the following out edge, wrapping to the first one.
   */
  private static Edge nextEdge(Edge e, Reader linkageMap) {

    Edge ret = e.nextOutEdge();
    if (ret == null) {
      ret = e.source().firstOutEdge();
    }

    ret = (Edge) linkageMap.read(ret);

    return ret;
  }

  private static boolean isCounterClockwise(NodeInfo p0, NodeInfo p1, NodeInfo p2) {

    return Geometry.orientationSign(p0.getX(), p0.getY(), p1.getX(), p1.getY(),
        p2.getX(), p2.getY()) > 0;
  }

  private static boolean isLeftOfEdge(NodeInfo point, Edge edge, LayoutPlan plan) {
    NodeInfo nodeA = plan.nodeInfo(edge.source());
    NodeInfo nodeB = plan.nodeInfo(edge.target());

    // Collinear points count as not left.
    return Geometry.orientationSign(point.getX(), point.getY(), nodeA.getX(), nodeA.getY(),
        nodeB.getX(), nodeB.getY()) > 0;
  }
}
