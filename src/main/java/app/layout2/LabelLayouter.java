/*
 * Lays out the nodes between fromNode and toNode with either a container step or a rectangular
 * step, then rotates the result about a pivot. During the copy, beforeCopy registers a node
 * mapping under the step's key, and afterCopy adds a helper edge from fromNode to toNode with
 * storeKey. layout can write that edge's length, and the lengths of the root's edges, into the
 * edge map. finish removes the edge and, if anything changed, moves the edge points of each label
 * group.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.EdgeIterator;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.Rectangle2;
import app.graph2.Reader;
import app.graph2.Vector2D;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.PointList;

import java.util.Comparator;
import java.util.List;

/**
 * Layout between two nodes that uses either a container step or a
 * rectangular step and can store edge lengths in an edge map.
 */
class LabelLayouter extends NodePairLayout {
  /**
   * Picks the step type and the scale used in placeLabels.
   */
  private final boolean useContainer;
  /**
   * May be null; then layout writes no lengths.
   */
  private final EdgeMap lengths;
  /**
   * Created by storeKey during the copy and removed in finish, so it exists only between them.
   */
  private Edge edge;
  private final boolean extendEdges;

  LabelLayouter(Node2 source, Node2 target, NodeList2 layout, Graph layoutGraph,
                       Attribute context, final EdgeMap edgeLengths,
                       boolean useContainer, boolean extendEdges) {
    super(source, target, layout, layoutGraph, context);
    this.lengths = edgeLengths;
    this.useContainer = useContainer;
    this.extendEdges = extendEdges;
  }

  @Override
  AbstractGraphCopier createStep() {
    // Used as the container's minimum distance or the rectangular step's row spacing.
    double adjusted = GeometryUtil.getMinimumSize(context);
    Comparator comp = AbstractGraphCopier.createComparator(this);
    AbstractGraphCopier gc;
    if (useContainer) {
      Container2 o = new ContainerNode(this);
      o.setComparator(comp);
      o.setMinimumDistance(adjusted);
      gc = o;
    } else {
      RectangularLayouter o = new RectangularNode(this);
      o.setComparator(comp);
      o.rowLeft(adjusted);
      gc = o;
    }
    return gc;
  }

  @Override
  public void layout(NodeGroup center) {
    // Spacing is computed before super.layout, so it reflects the node positions before that
    // call.
    double spacing = GeometryUtil.computeSpacing(context, layoutGraph, graph, false);
    final int[] trace = Guard.getGuard();
    super.layout(center);
    if (lengths != null) {
      // Example: minimum 10 and spacing 30 give max 30; a root distance of 100 gives radius 160,
      // and extended edges get max(30, 52.8) = 52.8.
      double max = Math.max(GeometryUtil.getMinimumSize(context), spacing);
      double radius = GeometryUtil.distanceFromCenter(layoutGraph, root) + 2 * max;
      // edge is set only if super.layout ran the step's afterCopy.
      lengths.setDouble(edge, radius);
      if (extendEdges) {
        EdgeIterator er = root.headCursor();
        while (er.ok()) {
          lengths.setDouble(er.currentEdge(), Math.max(max, radius * 0.33));
          er.next();
          if (trace == null) {
            break;
          }
        }
      }
    }
  }

  @Override
  public void finish(NodeGroup center) {
    super.finish(center);
    // The helper edge is removed after super.finish, so it is present for the whole layout.
    layoutGraph.removeEdge(edge);
    if (changed) {
      // Secondary pairs are placed before primary pairs.
      placeLabels(secondaryPairs);
      placeLabels(primaryPairs);
    }
  }

  private void placeLabels(List<Object> labelList) {
    final int[] trace = Guard.getGuard();
    // Each element must be an EdgeGroup, or the cast fails.
    for (EdgeGroup od : (List<EdgeGroup>) (List) labelList) {
      if (NOT_FOUND.equals(od.getOwner())) {
        continue;
      }
      // Takes the bounds of the group's nodes with an empty edge set, so edge points do not count.
      Rectangle2 bounds = GraphUtils.collectBounds(layoutGraph, od.iterateNodes(), new ElementSet().edges(), false);
      Point center = new Point(bounds.getCenterX(), bounds.getCenterY());
      Vector2D delta;
      delta = new Vector2D(layoutGraph.getCenter(od.getRefNode()), center);
      delta.normalize();
      // Moves the center away from the reference node by a quarter of width plus height, e.g. 40
      // by 20 gives 15.
      delta.scale((bounds.getWidth() + bounds.getHeight()) / 4);
      center = Vector2D.translate(center, delta);
      delta = new Vector2D(layoutGraph.getCenter(od.getRefNode()), center);
      // Moves it further by a share of its new distance from the reference node: 0.66 for
      // containers with more than one group, else 0.33, e.g. 30 at 0.33 gives 9.9.
      delta.scale(useContainer && labelList.size() > 1 ? 0.66 : 0.33);
      center = Vector2D.translate(center, delta);
      EdgeIterator ec = od.getEdges();
      while (true) {
        if (ec.ok()) {
          PointList pc = layoutGraph.getPadding((Object) ec.currentEdge());
          // Each edge's point list is replaced by the single label point.
          pc.clear();
          pc.addPoint(center.getX(), center.getY());
          ec.next();
          if (trace == null) {
            break;
          }
          continue;
        }
        if (trace == null) {
          return;
        }
        break;
      }
    }
  }

  @Override
  protected void onLayoutComplete(NodeGroup base, Point offset) {
    Point sp = layoutGraph.getCenter(fromNode);
    Point tp = layoutGraph.getCenter(toNode);

    // The angle runs from the x axis to the normal of the fromNode-to-toNode line.
    Vector2D diff = Vector2D.perpendicular(GeometryUtil.fromPoints(sp, tp));
    double a = Vector2D.angleBetween(new Vector2D(1, 0), diff);

    RotatedNode nc = new RotatedNode();
    nc.setAngle(a);
    nc.setPivot(offset);
    nc.layoutGraph(this);
  }

  /**
   * Drops any provider left under the key after the copy.
   */
  final void storeKey(Graph g, Object key) {
    edge = g.createEdge(fromNode, toNode);
    if (g.getDataProvider(key) != null) {
      g.removeDataProvider(key);
    }
  }

  /**
   * Nothing is added when no node mapping can be resolved.
   */
  final void applyKey(BaseLayout b, Graph g, Object key) {
    Reader m = GeometryUtil.resolveNodeMapping(b);
    if (m != null) {
      g.addDataProvider(key, m);
    }
  }

  /**
   * beforeCopy registers the mapping before the parent's copy, and afterCopy adds the edge after
   * it.
   */
  private static class RectangularNode extends RectangularLayouter {
    private final LabelLayouter labelLayouter;

    @Override
    void afterCopy(BaseLayout u, Graph a, Graph a1) {
      super.afterCopy(u, a, a1);
      labelLayouter.storeKey(a, RectangularLayouter.swimlaneIdKey);
    }

    @Override
    void beforeCopy(BaseLayout u, Graph a) {
      labelLayouter.applyKey(u, a, RectangularLayouter.swimlaneIdKey);
      super.beforeCopy(u, a);
    }

    RectangularNode(LabelLayouter labelLayouter) {
      this.labelLayouter = labelLayouter;
    }
  }

  /**
   * Works like RectangularNode but with the container's hub key.
   */
  private static class ContainerNode extends Container2 {
    private final LabelLayouter owner;

    @Override
    void afterCopy(BaseLayout u, Graph a, Graph a1) {
      super.afterCopy(u, a, a1);
      owner.storeKey(a, Container2.HUB_KEY);
    }

    @Override
    void beforeCopy(BaseLayout u, Graph a) {
      owner.applyKey(u, a, Container2.HUB_KEY);
      super.beforeCopy(u, a);
    }

    ContainerNode(LabelLayouter owner) {
      this.owner = owner;
    }
  }
}
