package layout.routing;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.ColumnInfo;
import app.layout.Graph;
import app.layout.PointList;

/**
 * Splits edges that span more than one layer into chains of dummy nodes and joins such chains
 * again afterwards.
 */
final class EdgeRouter3 {
  /**
   * Creates a dummy node chain for each edge of the graph that spans more than one layer.
   *
   * @param graph the graph
   * @param grid  the grid
   */
  public final void routeAllEdges(Graph graph, EdgeSection grid,
                                  Lookup lookup, GraphEditor edits) {
    //region Edges
    Edge[] edgeArray = graph.getEdgeArray();
    boolean guard = LayoutFlags.isInactive();
    for (int index = 0; index < edgeArray.length; index++) {
      Edge edge = edgeArray[index];

      // Obtain the vertices of the edge chain to split.
      NodeInfo2 left = lookup.stateOf(edge.getSource());
      NodeInfo2 right =
          lookup.stateOf(edge.getTarget());

      // Only edges spanning more than one layer get a chain. For example, source layer 2 and
      // target layer 5 give dummies in layers 3 and 4, while 2 and 3 give none.
      if (right.getIndex() - left.getIndex() > 1) {
        createDummyChain(graph, edge, grid, lookup, edits, false);
      }

      if (guard) break;
    }
    //endregion
  }

  /**
   * Collects the points of each bend dummy chain into its original edge and removes the bend
   * dummies afterwards.
   *
   * @param graph the graph to process
   */
  public final void assignEdgeBends(Graph graph, Lookup lookup, OrthogonalEdgeRouter router) {

    boolean guard = LayoutFlags.isChecking();

    NodeIterator iter = graph.nodes();

    while (iter.hasMore()) {
      Node2 v = iter.current2();

      NodeInfo2 ninfo = lookup.stateOf(v);
      // Placements are compared after narrowing both sides to byte, the same way throughout this
      // class.
      byte placement = (byte) ninfo.getPlacement().getValue();
      byte bend = (byte) LayoutFlags.BEND.getValue();

      if (!guard) {
        // without the flag only the current node is removed, if it is a bend dummy
        if (placement == bend) {
          graph.removeNode(iter.current2());
        }
        iter.advance();
        return;
      }

      // The chain is handled only from a bend dummy whose original edge has no bends yet. Once
      // points are set, later dummies of the same chain are skipped.
      if (placement == bend
          && graph.getPointList(ninfo.getPortOfNode()).getCount() == 0) {
        // walk back to the first bend dummy of the chain
        for (Node2 nhi = v.getSecondHead().getSource();
             (byte) lookup.stateOf(nhi).getPlacement().getValue()
                 == (byte) LayoutFlags.BEND.getValue();) {
          // Steps back along incoming edges until the predecessor is no longer a bend dummy, so v
          // becomes the first dummy of the chain.
          v = nhi;
          nhi = v.getSecondHead().getSource();
          if (!guard) break;
          if (guard) continue;
        }

        // The original edge the chain stands for. All points collected below are assigned to it.
        Edge inEdge = ninfo.getPortOfNode();

        graph.getPointList(inEdge).clear();

        Edge anchported = null;

        if (router.isAnchorsEnabled()) {
          Edge candidate = Anchor.findTopmost(inEdge, lookup);
          if (router.isAnchorValid(candidate)) anchported = candidate;
        }

        // enlist every edge of the chain
        Edge e = v.getSecondHead();
        // Collects the points of every chain edge in order, from the chain start towards the real
        // target.
        Guard g = new Guard();
        for (; ;) {
          if ((byte) lookup.stateOf(e.getTarget())
              .getPlacement().getValue()
              == (byte) LayoutFlags.BEND.getValue()) {
            addBendPoints(graph, anchported, e, g, router);

            // retrieve the next edge.
            e = e.getTarget().getHead();

            if (!guard) break;
            if (guard) continue;
          } else {
            addBendPoints(graph, anchported, e, g, router);
            break;
          }
        }

        // Points are assigned only after the whole chain has been walked.
        graph.setRoute(inEdge, g);
      }

      iter.advance();

      if (!guard) break;
    }

    // the dummies can be removed now.
    iter = graph.nodes();
    // Dummies are removed in a separate pass, so the chain walk above can still follow their
    // edges.
    while (iter.hasMore()) {
      Node2 node = iter.current2();
      NodeInfo2 info = lookup.stateOf(node);
      if ((byte) info.getPlacement().getValue()
          == (byte) LayoutFlags.BEND.getValue()) {
        graph.removeNode(iter.current2());
      }

      iter.advance();
    }
  }

  private void addBendPoints(Graph graph,
                             Edge anchported, Edge e, Guard g,
                             OrthogonalEdgeRouter router) {
    Point p0 = graph.getSourcePoint(e);

    NodeMap cost = router.getCachedRoutes();

    // put the first point, unless the part before ended there
    if (g.isEmpty() || !p0.equals(g.peekLastValue())) g.add(p0);

    // enlist the bend points of the edge.
    g.addFromCursor(graph.getBendPointChain(e).cursor());

    // last point...
    Point fin = graph.getTargetPoint(e);
    // A zero-length segment adds neither an end point nor anchor bends. Its start point is already
    // in g.
    if (!fin.equals(p0)) {
      // add anchor points, if possible.
      if (anchported != null
          && cost != null
          && cost.readDouble(e.getTarget()) > 0) {
        // Worked example: a cost of 50 gives overheat 20 and epsilon 10, so the anchor bends go to
        // fin.y - 10 and fin.y + 10. A cost between 0 and 30 makes epsilon negative, which swaps
        // the two bends.
        double overheat = cost.readDouble(e.getTarget()) - 30.0d;

        // half of the remaining value above and below the target point.
        double epsilon = overheat * 0.5d;

        router.addAnchorBend(anchported,
                new Point(fin.x, fin.y - epsilon));
        router.addAnchorBend(anchported,
                new Point(fin.x, fin.y + epsilon));
      }

      g.add(fin);
    }
  }

  /**
   * Joins the incoming and the outgoing edge of the given dummy node into the incoming edge and
   * removes the outgoing edge and the dummy node.
   *
   * @param graph the graph to modify
   * @param grid  the current grid
   * @param vi    the dummy node to remove
   */
  public final void rerouteEdge(Graph graph,
                                EdgeSection grid,
                                Node2 vi,
                                Lookup lookup,
                                GraphEditor edits) {
    Edge ihead, hhead;
    ihead = vi.getSecondHead();
    boolean guard = LayoutFlags.isChecking();
    hhead = vi.getHead();

    Node2 srcNode, tgtNode;

    PointList epadding =
        graph.getPadding(
            (Object)
                ihead);
    PointList hpadding =
        graph.getPadding(
            (Object)
                hhead);

    // The incoming edge's end point is always added. The outgoing edge's start point is added only
    // when it differs, so no point is doubled.
    Point pend = graph.getTargetPoint(ihead);
    epadding.addPoint(pend.x, pend.y);
    Point pstart = graph.getSourcePoint(hhead);
    if (pstart.x != pend.x
        || pstart.y != pend.y)
      epadding.addPoint(pstart.x, pstart.y);
    for (int i = 0; i < hpadding.getCount(); i++) {
      Point p = hpadding.getPoint(i);
      epadding.addPoint(p.x, p.y);
      if (!guard) return;
    }

    epadding.setTargetOffset(hpadding.getTargetOffset());

    // Both endpoints are read before relinking and removing, because vi's edges are gone
    // afterwards.
    srcNode = ihead.getSource();
    tgtNode = hhead.getTarget();

    // re-route the incoming edge.
    graph.changeEdge(ihead, srcNode, tgtNode);

    // remove the old out-edge from the graph.
    graph.removeEdge(hhead);

    // vi is removed last, after its edges have been relinked or removed.
    graph.removeNode(vi);

  }

  private static LayoutNode selectBendEndpoint(Edge
      edge, EdgeSection layout, Lookup lookup) {
    // get the information from the node map.
    NodeInfo2 p =
        lookup.stateOf(edge.getSource());
    NodeInfo2 q =
        lookup.stateOf(edge.getTarget());

    IndexRange vi = getPortCandidate(p,
        layout);
    IndexRange vj = getPortCandidate(q,
        layout);

    // both measures are needed and at least one of them must be inverted
    if ((vi != null && vj != null)
        && (EdgeRouter3.isInverted(vi) || EdgeRouter3.isInverted(vj))) {
      // Returns the row of the endpoint whose measure has the larger minimum. A tie goes to the
      // source.
      return vi.getMin() < vj.getMin()
          ? q.getRowInfo()
          : p.getRowInfo();
    } else
      return null;
  }

  private static boolean isInverted(IndexRange testee) {
    return testee.getMax() < testee.getMin();
  }

  private static IndexRange getPortCandidate(NodeInfo2 port,
                                                     EdgeSection layout) {
    // With no row info or no column there is no measure, and selectBendEndpoint then yields null.
    if (port == null || port.getRowInfo() == null)
      return null;
    ColumnInfo column = layout.getNode(port.getIndex())
        .getDepth();
    if (column == null) return null;

    return port.getRowInfo().measureFor(column);
  }

  public final ElementSet createDummyChain(Graph graph,
                                        Edge edge, EdgeSection grid,
                                        Lookup lookup, GraphEditor edits, boolean create) {
    // endpoints of the specified edge.
    NodeInfo2 ni =
        lookup.stateOf(edge.getSource()),
        nj = null;
    boolean guard = LayoutFlags.isInactive();
    nj = lookup.stateOf(edge.getTarget());

    // Also returns null for edges whose target is in the same layer as the source or in an earlier
    // layer, so only forward spans of two or more layers are split.
    if (ni.getIndex() + 1 >= nj.getIndex()) return null;

    // holds the list of new dummy edges.
    ElementSet newEdges = null;

    // create a new collection only if requested.
    if (create) newEdges = new ElementSet();

    // this will begin with the old edge...
    Node2 prev, node;
    prev = edge.getSource();
    Node2 last = null;

    LayoutNode targetRow = chooseEndpoint(edge, graph,
        lookup, grid);
    // create a dummy node for each layer between the endpoints.
    for (int i = ni.getIndex() + 1;
         i < nj.getIndex(); i++) {
      // One dummy is made for each layer strictly between the endpoints, each placed in the grid
      // node of that layer.
      node = edits.addPort(grid.getNode(i), edge, targetRow);
      if (guard) {
        last = node;
        break;
      }

      // Only the first dummy edge is rebound, since only then is prev still the original source.
      boolean rebind = prev == edge.getSource();

      // create a corresponding dummy edge.
      Edge e = edits.moveEdge(prev, node, edge,
          rebind, false);
      if (newEdges != null) {
        newEdges.add(e);
      }

      // advance to the next cell.
      prev = node;
    }
    // Without an early break, the chain ends at the original target.
    if (last == null) last = edge.getTarget();

    // connect the last node of the chain.
    Edge e = edits.moveEdge(prev, last, edge, false, true);
    if (newEdges != null) {
      newEdges.add(e);
    }

    // The original edge's bends are cleared because the dummy chain now carries its route.
    if (graph.getPointList(edge).getCount() > 0) graph.getPointList(edge).clear();

    return newEdges;
  }

  final static LayoutNode chooseEndpoint(Edge edge, Graph graph,
                                                Lookup lookup, EdgeSection grid) {
    if (edge == null) return null;
    // When this property is absent, the endpoint is chosen from the row measures instead.
    Reader assignToSource =
        graph.getProperty(
            "com.yworks.yfiles.bpmn.layout.BpmnLayouter.ASSIGN_DUMMIES_TO_SOURCE_LANE");

    PortGroupIndex idx = PortGroupIndex.of(graph);
    Edge model = lookup.lookupAttr(edge).getChild();
    boolean anchor = idx != null && idx.contains(model);

    // A recursive-dummy endpoint wins over the lane preference. If none is found, the code falls
    // through to the other rules.
    if (anchor) {
      LayoutNode anchorTo = findRecursiveEndpoint(edge, lookup);

      if (anchorTo != null) return anchorTo;
    }

    // use the source lane preference if provided.
    if (assignToSource != null) {
      EdgeLayout edgeLayout = lookup.lookupAttr(edge);

      NodeInfo2 top = lookup.stateOf(edge.getSource());
      NodeInfo2 bot =
          lookup.stateOf(edge.getTarget());

      // Visibility flips the choice. A true value with a visible edge picks the target row, and
      // with a hidden edge picks the source row.
      if (assignToSource.readBoolean(edge)) {
        return edgeLayout.isReversed()
            ? bot.getRowInfo()
            : top.getRowInfo();
      } else {
        return edgeLayout.isReversed()
            ? top.getRowInfo()
            : bot.getRowInfo();
      }
    }
    else
      return selectBendEndpoint(edge, grid, lookup);
  }

  private static LayoutNode findRecursiveEndpoint(Edge edge,
                                                         Lookup lookup) {
    // prefer the endpoints that are recursive edge dummies, if at least one is available.
    Node2 src = edge.getSource();
    boolean guard = LayoutFlags.isChecking();
    Node2 tgt = edge.getTarget();

    NodeInfo2 sli = lookup.stateOf(src);
    NodeInfo2 tli =
        lookup.stateOf(tgt);

    LayoutNode anchor = null;

    // Applies when either endpoint is a recursive edge dummy. Otherwise the method returns null.
    if ((byte) sli.getPlacement().getValue()
        == (byte) LayoutFlags.RECURSIVE_EDGE_DUMMY.getValue()
        || (byte) tli.getPlacement().getValue()
        == (byte) LayoutFlags.RECURSIVE_EDGE_DUMMY.getValue()) {
      if ((byte) sli.getPlacement().getValue()
          == (byte) LayoutFlags.RECURSIVE_EDGE_DUMMY.getValue()) {
        anchor = sli.getRowInfo();
        if (!guard) anchor = tli.getRowInfo();
      } else {
        anchor = tli.getRowInfo();
      }
      if (anchor != null) return anchor;
    }

    return null;
  }
}
