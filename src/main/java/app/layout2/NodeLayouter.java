package app.layout2;

import app.graph2.Guard;
import app.graph2.PointSource;
import app.layout.Graph;
import app.layout.NodeBounds;
import app.layout.NodeCopier;
import app.layout.NodeDataProvider;

import java.util.Iterator;

/**
 * Base class for steps that move the bounds of the nodes in a layout graph
 * to the node positions found by a layouter.
 * <p>
 * The following subclasses are available:
 * <ul>
 * <li>{@link Centering}: centers each node on its position</li>
 * <li>{@link Relaxing}: moves each node a limited distance towards its position</li>
 * </ul>
 */
abstract class NodeLayouter {
  /**
   * Supplies the target positions. Nodes for which findNode returns null are skipped and keep
   * their bounds.
   */
  protected ElementFinder layouter;

  protected Graph layoutGraph;

  /**
   * Constructs a new instance of this class.
   * @param layouter the {@link ElementFinder} instance that provides the node positions.
   * @param layoutGraph the graph whose node bounds are updated.
   */
  protected NodeLayouter(ElementFinder layouter,
    Graph layoutGraph) {
    // Both references are checked here, so subclasses use them without null checks. The graph is
    // checked first, so if both are null the message names LayoutGraph.
    if (layoutGraph == null) {
      throw new IllegalArgumentException("LayoutGraph must not be null");
    }
    if (layouter == null) {
      throw new IllegalArgumentException("Layouter must not be null");
    }
    this.layouter = layouter;
    this.layoutGraph = layoutGraph;
  }

  /**
   * Moves each node's box so that its center lies exactly on the position found by the layouter.
   */
  public static class Centering extends NodeLayouter {
    public Centering(ElementFinder layouter, Graph groupLayoutGraph) {
      super(layouter, groupLayoutGraph);
    }

    public void alignNodes() throws Exception {
      final int[] trace = Guard.getGuard();
      // a copied graph provides its own node ids and node data
      PointSource nids;
      NodeDataProvider ni;
      if (layoutGraph instanceof NodeCopier) {
        nids = ((NodeCopier)layoutGraph).getSource();
        ni = ((NodeCopier)layoutGraph).getCanvas();
        if (trace == null) {
          nids = null;
          ni = layoutGraph;
        }
      } else {
        nids = null;
        ni = layoutGraph;
      }
      // Iterates the copier's own node ids when they are used, otherwise the graph's node objects.
      // Either way, bounds come from the matching provider ni.
      for (Iterator it = nids != null ? nids.vertices().iterator() : layoutGraph.getNodes().iterator();it.hasNext();) {
        Object id = it.next();
        LayoutNode currentNode = layouter.findNode(id);
        if (currentNode == null) {
          continue;
        }
        NodeBounds currentBox = ni.getBounds(id);
        double z = currentBox.getHeight();
        double w = currentBox.getWidth();
        // The position is the box center, so half the size is subtracted to get the top-left
        // corner. For example, position (100, 40) and a 30x20 box give (85, 30).
        double x = currentNode.getX() - w / 2;
        double y = currentNode.getY() - z / 2;
        currentBox.setLocation(x, y);
        if (trace == null) {
          break;
        }
      }
    }
  }

  /**
   * Moves each node's box center towards its position by a limited step instead of jumping there.
   */
  public static class Relaxing extends NodeLayouter {
    public Relaxing(ElementFinder layouter, Graph groupLayoutGraph) {
      super(layouter, groupLayoutGraph);
    }

    /**
     * Returns the largest step taken, or 0.0 if no node moved, so callers can compare it against a
     * threshold to stop relaxing.
     */
    public double relaxNodes(double phi, double epsilon) throws Exception {
      final int[] trace = Guard.getGuard();
      // a copied graph provides its own node ids and node data
      PointSource nids;
      NodeDataProvider ni;
      if (layoutGraph instanceof NodeCopier) {
        nids = ((NodeCopier)layoutGraph).getSource();
        ni = ((NodeCopier)layoutGraph).getCanvas();
        if (trace == null) {
          nids = null;
          ni = layoutGraph;
        }
      } else {
        nids = null;
        ni = layoutGraph;
      }
      double ret = 0.0;
      for (Iterator it = nids != null ? nids.vertices().iterator() : layoutGraph.getNodes().iterator();it.hasNext();) {
        Object id = it.next();
        LayoutNode currentNode = layouter.findNode(id);
        if (currentNode == null) {
          continue;
        }
        NodeBounds currentBox = ni.getBounds(id);
        double cx = currentBox.getX() + currentBox.getWidth() / 2;
        double cy = currentBox.getY() + currentBox.getHeight() / 2;
        double x1 = currentNode.getX();
        double y1 = currentNode.getY();
        double dx = x1 - cx;
        double dy = y1 - cy;
        double abs = Math.sqrt(dx * dx + dy * dy);
        // Nodes within 1.5 of their position are left alone. This also keeps abs well above zero
        // for the divisions below.
        if (abs > 1.5) {
          // The step is epsilon times the distance, capped at phi. With phi 10 and epsilon 0.5, a
          // distance of 8 gives a step of 4, and a distance of 40 gives 10.
          double delta = Math.min(phi, abs * epsilon);
          ret = Math.max(ret, delta);
          cx += delta * dx / abs;
          cy += delta * dy / abs;
          // Turns the moved center back into a top-left corner, matching the convention used by
          // Centering.
          cx -= currentBox.getWidth() / 2;
          cy -= currentBox.getHeight() / 2;
          currentBox.setLocation(cx, cy);
        }
        if (trace == null) {
          break;
        }
      }
      return ret;
    }
  }
}
