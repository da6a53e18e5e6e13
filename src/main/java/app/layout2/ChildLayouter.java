/*
 * Lays out a node group with a ring step whose radius comes from the context spacing, then rotates
 * the result about a pivot. collectNodes takes the first edge of edges and picks its end inside
 * the collected set as lowerSide and the other end as upperSide. After the ring step copies the
 * graph, SideOffsetNode.afterCopy stores lowerSide's center as sideOffset. onLayoutComplete then
 * measures the angle between that vector and the current one and rotates by it, so collectNodes
 * and afterCopy must run first.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.Vector2D;
import app.layout.Graph;

import java.util.Comparator;
import java.util.HashSet;

/**
* Layout that places the nodes with a ring step and afterwards rotates the
* result around the given pivot.
*/
class ChildLayouter extends BaseLayout {
  private Node2 lowerSide;
  private Node2 upperSide;
  private final double spacing;
  private Vector2D sideOffset;

  ChildLayouter(NodeList2 layout, Graph layoutGraph,
                 Attribute context) {
    super(layout, layoutGraph);
    // The ring radius is the larger of the two, e.g. minimum 10 and computed 25 give 25.
    this.spacing = Math.max(GeometryUtil.getMinimumSize(context),
                            GeometryUtil.computeSpacing(context,
                                                layoutGraph, layout, true));
    // The mode values are compared after a cast to byte, so ready is true only for the nested
    // circular mode.
    this.ready = (byte) context.getMode().getValue() == (byte) CircularMode.CIRCULAR_NESTED.getValue();

  }

  @Override
  AbstractGraphCopier createStep() {
    // The step gets this layouter so its afterCopy can write sideOffset.
    RingNode o = new SideOffsetNode(this);
    o.setRadius(spacing);
    o.setComparator((Comparator) null);
    return o;
  }

  @Override
  protected HashSet collectNodes() {
    final int[] trace = Guard.getGuard();
    HashSet ret = super.collectNodes();
    // Without edges, both sides and sideOffset stay unset and onLayoutComplete does nothing.
    if (edges != null) {
      Edge edge = edges.firstEdge();
      if (ret.contains(edge.source())) {
        lowerSide = edge.source();
        upperSide = edge.target();
        if (trace != null) {
          return ret;
        }
      }
      // Used when the first edge's source is not in the collected set.
      lowerSide = edge.target();
      upperSide = edge.source();
    }
    return ret;
  }

  @Override
  protected void onLayoutComplete(NodeGroup rev, Point offset) {
    // Null when there are no edges or afterCopy has not run, so no rotation is done.
    if (sideOffset == null) {
      return;
    }
    Point p1 = context.getCenter(lowerSide);
    Point p2 = new Point(p1.getX() - sideOffset.getX(),
                          p1.getY() - sideOffset.getY());

    Vector2D currentOffset = GeometryUtil.fromPoints(
                    context.getCenter(upperSide), p2);

    double a = Vector2D.angleBetween(sideOffset, currentOffset);

    RotatedNode nc = new RotatedNode();
    nc.setAngle(a);
    nc.setPivot(offset);
    nc.layoutGraph(this);
  }

  private static class SideOffsetNode extends RingNode {
    private final ChildLayouter owner;

    @Override
    void afterCopy(final BaseLayout u, final Graph a, final Graph a1) {
      super.afterCopy(u, a, a1);
      if (owner.edges != null) {
        // Taken from the copied graph a, so it records where lowerSide sat before the ring step
        // moved it.
        owner.sideOffset = GeometryUtil.fromPoint(a.getCenter(owner.lowerSide));
      }
    }

    SideOffsetNode(ChildLayouter owner) {
      this.owner = owner;
    }
  }
}
