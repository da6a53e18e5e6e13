package app.graph.layout.options;

import app.graph2.TypeKey;
import app.graph2.Bounds;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graphs;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.layout.EdgeStyler;
import app.layout.Graph;
import app.layout.LayoutAlgorithm;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.layout.PointList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Tree component layout algorithm.
 *
 */
public class TreeLayoutAlgorithm implements LayoutAlgorithm {

  /**
   * Key under which the delegate gets told which nodes are virtual nodes.
   */
  public static final
  @Nonnull
  TypeKey<Boolean> dummyNodeKey =
      new TypeKey<>(Boolean.class, TreeLayoutAlgorithm.class,
          "TreeComponentLayout", "DummyNodeDpKey");

  /**
   * Helper data type for components.
   */
  static final class NodeEntry {
    /**
     * The virtual node standing for a partition.
     */
    public Node2 edge;
    /**
     * The edge from the first node of the partition to the virtual node.
     */
    public Edge node;
    /**
     * The old bounding box of the partition.
     */
    public Rectangle2 bounds;
    /**
     * List of nodes in a partition.
     */
    public NodeList2 layoutNode;
    /**
     * The edges of the partition.
     */
    public ElementSet nodeGroup;
  }

  /**
   * This {@link app.graph2.Reader} tells whether a node is one of the
   * virtual nodes.
   */
  static final class VisitedSetProvider implements Reader {

    /**
     * The set of virtual nodes.
     */
    private Set<Object> visited;

    /**
     * Creates a new instance of this class.
     *
     * @param set Set of virtual nodes.
     */
    VisitedSetProvider(Set<Object> set) {
      visited = set;
    }

    /*
     * javadoc copied from super interface.
     */
    @Override
    public final Object read(Object node) {
      // Only boolean reads are answered; every other read type throws.
      throw new UnsupportedOperationException("Objects not supported!");
    }

    /*
     * javadoc copied from super interface.
     */
    @Override
    public final boolean readBoolean(Object node) {
      // A node counts as virtual exactly when it was placed in the set while partitions were
      // collected.
      return this.visited.contains(node);
    }

    /*
     * javadoc copied from super interface.
     */
    @Override
    public final double readDouble(Object node) {
      throw new UnsupportedOperationException("doubles not supported!");
    }

    /*
     * javadoc copied from super interface.
     */
    @Override
    public final int readInt(Object node) {
      throw new UnsupportedOperationException("ints not supported!");
    }
  }

  /**
   * The layouter that arranges the virtual nodes.
   */
  private Layouter delegate;

  /**
   * The core layout algorithm for laying out the components.
   */
  private Layouter coreLayout;

  /**
   * Flag whether the layout may be reversed at the end.
   */
  private boolean reversed;

  /**
   * Flag whether the layout should be mirrored.
   */
  private boolean mirrored;

  /**
   * Creates a new instance of this class with a supplied core layout algorithm.
   *
   * @param layouter core layout algorithm to be applied to the components.
   *                 Must not be null.
   */
  public TreeLayoutAlgorithm(@Nonnull Layouter layouter) {
    // The core layout is required because every path of applyLayout calls it.
    if (layouter == null) {
      throw new IllegalArgumentException("Tree component core layout " +
          "algorithm must not be null!");
    }
    this.coreLayout = layouter;
  }

  /*
   * javadoc copied from super interface.
   */
  @Override
  public void layout(@Nonnull Graph graph) {
    // The set group contains the tree edges of the graph.
    NodeGroup treeGroup = null;

    // Determine the tree of the graph
    for (EdgeIterator edgeIter = graph.edges(); edgeIter.isValid(); 
                                                edgeIter.advance()) {
      Edge edge = edgeIter.currentEdge();
      if (edge.isSelfLoop()) {
        if (treeGroup == null) {
          treeGroup = new NodeGroup(graph);
        }
        treeGroup.hide(edge);
      }
    }

    // In mirrored mode a forest already counts as a tree; otherwise the graph has to be a single
    // tree to skip partitioning.
    boolean isTree = this.mirrored ? Graphs.isForest(graph) : 
                                     Graphs.isTree(graph);
    if (isTree) {
      // Only core layout
      if (null == treeGroup) {
        this.coreLayout.layout(graph);
      } else {
        treeGroup.unhideAll();

        EdgeStyler finalizeLayout = new EdgeStyler(this.coreLayout);
        finalizeLayout.layout(graph);
      }
    } else {
      if (treeGroup != null) {
        treeGroup.unhideAll();
      }

      NodeMap dummies = null;

      NodeList2[] layers;

      if (this.mirrored) {
        layers = Graphs.getLayersMirrored(graph);
        // A node map is created only when none is set, and it is then the only one removed at the
        // end.
        if (graph.getDataProvider(Layout.ROOT_NODE_OPTION) == null) {
          // No node map yet; we have to add one
          dummies = graph.createNodeMap();
          graph.addDataProvider(Layout.ROOT_NODE_OPTION, dummies);
        }
      } else {
        layers = Graphs.getLayers(graph);
      }

      NodeGroup first = new NodeGroup(graph);
      Set<Object> visited = new HashSet<>();
      ElementSet[] groups = Graphs.getLayerEdges(graph, layers);

      final List<NodeEntry> list = new ArrayList<>();
      first.removeAllNodes();
      for (int i = 0; i < layers.length; ++i) {
        NodeList2 layoutNode = layers[i];
        ElementSet group = groups[i];
        // Partitions of at most two nodes are left where the core layout puts them and get no
        // virtual node.
        if (layoutNode.size() <= 2) continue;
        // Group the edges
        NodeGroup.disconnectEdges(graph, group.newIterator());

        Bounds bounds;
        double minx, miny, maxx, maxy;

        bounds = graph.getBoundingBox();

        // Mark the starting node of this component.
        if (dummies != null) dummies.set(layoutNode.firstNode(), true);

        // Apply the layout algorithm
        this.coreLayout.layout(graph);

        // Determine the bounding box of the partition
        minx = Double.MAX_VALUE;
        miny = Double.MAX_VALUE;

        maxx = -Double.MAX_VALUE;
        maxy = -Double.MAX_VALUE;
        NodeIterator nodeIter = layoutNode.nodeIterator();
        // The iterator is advanced once before the first check, so the loop reads from the first
        // node after positioning; nodes and bend points of the partition both widen the box.
        for (nodeIter.advance(); nodeIter.isValid(); nodeIter.advance()) {
          NodeBounds nodeBounds = graph.getBounds(nodeIter.current());
          minx = Math.min(minx, nodeBounds.getX());
          miny = Math.min(miny, nodeBounds.getY());
          maxx = Math.max(maxx, nodeBounds.getX() + nodeBounds.getWidth());
          maxy = Math.max(maxy, nodeBounds.getY() + nodeBounds.getHeight());
        }
        // edge points are important too
        for (EdgeIterator edgeIter = group.newIterator(); edgeIter.isValid();
                                                          edgeIter.advance()) {
          PointList pl = graph.getPointList(edgeIter.currentEdge());
          for (int j = 0; j < pl.getCount(); ++j) {
            final Point p = pl.getPoint(j);
            minx = Math.min(minx, p.x);
            miny = Math.min(miny, p.y);
            maxx = Math.max(maxx, p.x);
            maxy = Math.max(maxy, p.y);
          }
        }

        // The virtual node takes the size of the partition
        Node2 edge = graph.createNode();
        visited.add(edge);
        {
          NodeBounds nodeBounds = graph.getNodeBounds(edge);
          // The virtual node is as large as the partition's box, for example nodes spanning x
          // 10..110 and y 20..70 give a 100 by 50 node.
          nodeBounds.setSize(maxx - minx, maxy - miny);
          nodeBounds.setLocation(bounds.getX(), bounds.getY());
        }

        // This edge ties the virtual node to the first node of the partition; its direction after
        // the delegate runs decides the flips below.
        Edge node = graph.createEdge(layoutNode.firstNode(), edge);
        first.hide(layoutNode);

        first.removeAllNodes();

        // Store in virtual node helper structure
        NodeEntry nodeEntry = new NodeEntry();
        nodeEntry.node = node;
        nodeEntry.edge = edge;
        nodeEntry.bounds = new Rectangle2(minx, miny,
            maxx - minx, maxy - miny);
        nodeEntry.layoutNode = layoutNode;
        nodeEntry.nodeGroup = groups[i];
        list.add(nodeEntry);
      }
      first.unhideAll(); // We're finished working on the first group.

      // Put the nodes of all partitions into the group
      for (int j = 0; j < list.size(); ++j) {
        NodeIterator nodeIter = list.get(j).layoutNode.nodeIterator();
        for (nodeIter.advance(); nodeIter.isValid(); nodeIter.advance()) {
          first.hide(nodeIter.current2());
        }
      }

      // Arrange the virtual nodes
      layoutNodes(graph, new VisitedSetProvider(visited));
      first.unhideAll();

      Rectangle2 recti;
      EdgeIterator edgeIter;
      NodeBounds bounds;
      double minx, miny, cx, cy, x2, y2;
      List<Point> tmp =
          new ArrayList<>(6); // Temporary list for points.
      Point p = null;
      Point rightPoint, oldPoint = null, targetPoint;
      boolean isParallel;

      // Move every partition to the place of its virtual node.
      boolean flipX, flipY;

      // One-element arrays hold the running offsets so they can be updated as mutable totals.
      int[] offsetX = {0}, offsetY = {0};
      for (int j = 0; j < list.size(); ++j) {
        NodeEntry nodeEntry = list.get(j);
        oldPoint = graph.getPointList(nodeEntry.node).getSourceOffset();
        isParallel = false;
        {
          final PointList pl = graph.getPointList(nodeEntry.node);
          if (pl.getCount() > 0) {
            final Point sp = graph.getSourcePoint(nodeEntry.node);
            p = pl.getPoint(0);
            // The first segment of the connecting edge counts as parallel when it runs more
            // horizontally than vertically; this picks which corner the guard point takes.
            isParallel = Math.abs(sp.x - p.x) > Math.abs(sp.y - p.y);
          } else {
            final Point sp = graph.getSourcePoint(nodeEntry.node);
            final Point tp = graph.getTargetPoint(nodeEntry.node);
            isParallel = Math.abs(sp.x - tp.x) > Math.abs(sp.y - tp.y);
          }
        }
        bounds = graph.getNodeBounds(nodeEntry.edge);
        recti = nodeEntry.bounds;
        minx = recti.getX();
        miny = recti.getY();
        // Partition coordinates are taken relative to the old box's top-left corner and placed
        // around the virtual node's centre, so a node centre at minx + 30 lands at cx + 30, or cx
        // - 30 when flipped.
        cx = bounds.getX() + bounds.getWidth() / 2.0;
        cy = bounds.getY() + bounds.getHeight() / 2.0;

        // A flip on an axis applies when the connecting edge runs from the first node toward
        // smaller coordinates on that axis.
        flipX = graph.getTargetPoint(nodeEntry.node).x < 
                graph.getSourcePoint(nodeEntry.node).x;
        flipY = graph.getTargetPoint(nodeEntry.node).y <
                graph.getSourcePoint(nodeEntry.node).y;
        graph.getPointList(nodeEntry.node);
        // The offsets sum partition sizes signed by flip direction; a negative total means most
        // weight points backwards and triggers the mirror pass.
        if (flipX) {
          offsetX[0] -= nodeEntry.layoutNode.size();
        } else {
          offsetX[0] += nodeEntry.layoutNode.size();
        }
        if (flipY) {
          offsetY[0] -= nodeEntry.layoutNode.size();
        } else {
          offsetY[0] += nodeEntry.layoutNode.size();
        }

        // Move all nodes of the partition to their position.
        NodeIterator nodeIter = nodeEntry.layoutNode.nodeIterator();
        for (nodeIter.advance(); nodeIter.isValid(); nodeIter.advance()) {
          bounds = graph.getBounds(nodeIter.current());
          x2 = bounds.getX() + bounds.getWidth() / 2.0;
          y2 = bounds.getY() + bounds.getHeight() / 2.0;

          if (flipX) {
            x2 = cx - (x2 - minx);
          } else {
            x2 = cx + (x2 - minx);
          }

          if (flipY) {
            y2 = cy - (y2 - miny);
          } else {
            y2 = cy + (y2 - miny);
          }
          bounds.setLocation(x2 - bounds.getWidth() / 2.0,
              y2 - bounds.getHeight() / 2.0);
        }

        // Do the same with all group edges.
        for (edgeIter = nodeEntry.nodeGroup.newIterator(); edgeIter.isValid();
                                                           edgeIter.advance()) {
          // New points are collected first and only written back after pl is cleared, so reading
          // and writing the same list never mix.
          tmp.clear();

          Edge current = edgeIter.currentEdge();
          PointList pl = graph.getPointList(current);

          for (int k = 0; k < pl.getCount(); ++k) {
            Point point = pl.getPoint(k);
            x2 = point.x;
            y2 = point.y;
            if (flipX) {
              x2 = cx - (x2 - minx);
            } else {
              x2 = cx + (x2 - minx);
            }
            if (flipY) {
              y2 = cy - (y2 - miny);
            } else {
              y2 = cy + (y2 - miny);
            }
            tmp.add(new Point(x2, y2));
          }
          pl.clear();
          for (int k = 0; k < tmp.size(); ++k) {
            Point point = tmp.get(k);
            pl.addPoint(point.x, point.y);
          }
          // Edges touching the first node get the connecting edge's last point and a guard corner,
          // so the route bends orthogonally toward the moved partition.
          if (current.getSource() == nodeEntry.layoutNode.firstNode()) {
            // The edge starts at the first node of the partition.
            // Mimic reverting transform.
            p = pl.getTargetOffset();
            pl.setTargetOffset(new Point(flipX ? -p.x : p.x, flipY ? -p.y : p.y));
            pl.setSourceOffset(oldPoint);
            targetPoint = graph.getSourcePoint(current);
            rightPoint = pl.getCount() > 0 ?
                         pl.getPoint(0) :
                         graph.getTargetPoint(current);
            Guard guard = graph.getBendPointChain(current);

            if (isParallel) {
              // The corner takes x from the next point and y from the source point when parallel,
              // and the opposite otherwise, giving one right-angle bend.
              guard.addFirst(new Point(rightPoint.x, targetPoint.y));
            } else {
              guard.addFirst(new Point(targetPoint.x, rightPoint.y));
            }
            graph.setBendPoints(current, guard);
          } else if (current.getTarget() ==
                     nodeEntry.layoutNode.firstNode()) {
            // The edge ends at the first node of the partition.
            p = pl.getSourceOffset();
            // Mimic reverting transform.
            pl.setSourceOffset(new Point(flipX ? -p.x : p.x, flipY ? -p.y : p.y));
            pl.setTargetOffset(oldPoint);
            targetPoint = graph.getTargetPoint(current);
            rightPoint = pl.getCount() > 0 ? 
                            pl.getPoint(pl.getCount() - 1) :
                            graph.getSourcePoint(current);
            Guard guard = graph.getBendPointChain(current);
            if (isParallel) {
              guard.addLast(new Point(rightPoint.x, targetPoint.y));
            } else {
              guard.addLast(new Point(targetPoint.x, rightPoint.y));
            }
            graph.setBendPoints(current, guard);
          } else {
            p = pl.getSourceOffset();
            pl.setSourceOffset(new Point(flipX ? -p.x : p.x, flipY ? -p.y : p.y));
            p = pl.getTargetOffset();
            pl.setTargetOffset(new Point(flipX ? -p.x : p.x, flipY ? -p.y : p.y));
          }
        }

        // Delete the virtual node
        graph.removeNode(nodeEntry.edge);
      }

      // Mirror the whole graph if the partitions mostly point backwards.
      if (isReversed() && (offsetX[0] < 0 || offsetY[0] < 0)) {
        Set<Edge> mirroredEdges = new HashSet<>();
        for (NodeIterator nodeIter2 = graph.nodes(); nodeIter2.isValid();
                          nodeIter2.advance()) {
          Node2 node = nodeIter2.current2();
          bounds = graph.getNodeBounds(node);
          // Mirroring x maps a node's left edge to minus its right edge, so a node at x 10 of
          // width 20 moves to x -30.
          if (offsetX[0] < 0) bounds.setLocation(-bounds.getX()
                                                 - bounds.getWidth(), 
                                                 bounds.getY());
          if (offsetY[0] < 0) bounds.setLocation(bounds.getX(),
                                                 -bounds.getY()
                                                 - bounds.getHeight());
          for (EdgeIterator edgeIterator = node.incidentEdges((Edge) null);
                edgeIterator.isValid(); edgeIterator.advance()) {
            Edge current = edgeIterator.currentEdge();
            if (!mirroredEdges.add(current)) continue;
            PointList pl = graph.getPointList(current);
            final Point point = pl.getSourceOffset();
            pl.setSourceOffset(new Point(
                offsetX[0] < 0 ? -point.x : point.x,
                offsetY[0] < 0 ? -point.y : point.y));
            final Point point2 = pl.getTargetOffset();
            pl.setTargetOffset(new Point(offsetX[0] < 0 ? -point2.x : point2.x,
                              offsetY[0] < 0 ? -point2.y : point2.y));
            Guard guard = graph.getBendPointChain(current);
            // Guard points are mirrored in place by replacing each list value, then stored back on
            // the edge.
            for (ListNode listnode = guard.head(); listnode != null;
                          listnode = listnode.getNext()) {
              Point point3 = (Point) listnode.getValue();
              listnode.setValue(new Point(
                  offsetX[0] < 0 ? -point3.x : point3.x, 
                  offsetY[0] < 0 ? -point3.y : point3.y));
            }
            graph.setBendPoints(current, guard);
          }
        }
      }

      // Remove the node map if we added it.
      if (dummies != null) {
        graph.removeDataProvider(Layout.ROOT_NODE_OPTION);
        graph.disposeNodeMap(dummies);
      }

      list.clear();
    }
  }

  /**
   * Layouts the virtual nodes with the delegate.
   *
   * The supplied reader is stored under {@link #dummyNodeKey} while the
   * delegate runs and removed afterwards. Nothing happens if no delegate
   * is set.
   *
   * @param graph    the graph to layout dummy nodes.
   * @param visitMap tells whether a node is a virtual node.
   */
  protected void layoutNodes(@Nonnull Graph graph, @Nonnull Reader visitMap) {
    // The delegate is read once, so the attribute set and removed around the call belong to the
    // same run.
    Layouter l = getParent();
    if (l != null) {
      // The reader is attached only while the delegate runs and is removed right after; an
      // exception from the delegate leaves it attached.
      graph.addDataProvider(dummyNodeKey, visitMap);
      l.layout(graph);
      graph.removeDataProvider(dummyNodeKey);
    }
  }

  /**
   * Returns the layouter for the virtual nodes.
   * @return the delegate.
   */
  @Override
  public Layouter getParent() {
    return delegate;
  }

  /**
   * Sets the layouter for the virtual nodes.
   * @param layouter the delegate.
   */
  @Override
  public void setParent(Layouter layouter) {
    this.delegate = layouter;
  }

  /**
   * Returns the core layout algorithm.
   *
   * @return the core layout algorithm.
   */
  public
  @Nonnull
  Layouter getCoreLayout() {
    return this.coreLayout;
  }

  /**
   * Sets the core layout algorithm.
   *
   * @param layouter the core layout algorithm to be set.
   */
  public void setCoreLayout(@Nonnull Layouter layouter) {
    if (layouter == null) {
      throw new IllegalArgumentException("Tree component core layout must not" +
          " be null!");
    }
    this.coreLayout = layouter;
  }

  /**
   * Returns the flag whether the layout may be reversed.
   * @return the reversed flag.
   */
  public boolean isReversed() {
    return reversed;
  }

  /**
   * Sets the reversed flag
   * @param reversed the reversed flag to set
   */
  public void setReversed(boolean reversed) {
    this.reversed = reversed;
  }

  /**
   * Returns the flag whether the layout should be mirrored.
   * @return true if the layout should be mirrored; false otherwise.
   */
  public boolean isMirrored() {
    return mirrored;
  }

  /**
   * Sets the mirrored flag.
   * @param mirrored flag whether the layout should be mirrored.
   */
  public void setMirrored(boolean mirrored) {
    this.mirrored = mirrored;
  }
}
