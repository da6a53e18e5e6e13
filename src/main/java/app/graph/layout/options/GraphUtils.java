package app.graph.layout.options;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.layout.Graph;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.layout.LabelAlignment;

/**
 * Provides utilities on graphs.
 */
class GraphUtils {
  /** Prevent instantiation. */
  private GraphUtils() {
    // nothing to initialize
  }

  /**
   * Collects component starting with given node. Result will contain all nodes, that are reachable
   * from given root node.
   * 
   * @param root start node
   * @return component of given node
   */
  static final NodeList2 collectComponent(Node2 root) {
    // The root is queued first, so it becomes the first node added to done.
    NodeList2 todo = new NodeList2(root);
    boolean lenient = AbstractLayouter.isLenient();
    NodeList2 done = new NodeList2();
    outer:
    while (!todo.isEmpty()) {
      Node2 next = todo.head2();
      // Outside lenient mode the result is empty, without even the root.
      if (!lenient) {
        return done;
      }
      done.add(next);
      EdgeIterator iter = next.outEdges((Edge) null);
      while (iter.hasMore()) {
        // Each neighbour is queued once per edge that reaches it.
        todo.add(iter.currentEdge().getTarget());
        iter.advance();
        if (!lenient) {
          continue outer;
        }
        if (!lenient) {
          break;
        }
      }
      if (!lenient) {
        break;
      }
    }
    return done;
  }

  /**
   * Finds node using reader for key. Null is returned when reader is null or reader does not
   * return true for any node.
   * 
   * @param base base graph
   * @param key key to resolve
   * @return node or null if no node was found
   */
  static final Node2 findNodeAt(Graph base, Object key) {
    // Returns the first node, in iteration order, for which the reader yields true; null when the
    // graph has no reader for the key.
    boolean lenient = AbstractLayouter.isLenient();
    Reader reader = base.getDataProvider(key);
    if (reader != null) {
      NodeIterator iter = base.nodes();
      // An empty graph returns null at the first check. Outside lenient mode only the first node
      // is tested.
      do {
        if (!iter.hasMore()) {
          return null; // no more nodes
        }
        Node2 hit = iter.current2();
        if (reader.readBoolean(hit)) {
          return hit; // return first hit
        }
        iter.advance(); // go to next
      } while (lenient);
    }
    return null; // nothing found
  }

  /**
   * Packs the rectangles, in their order, into rows so that the bounds of the packing come as
   * close as they can to the aspect ratio (width by height). Each rectangle is moved to its place
   * (the first row starts at 0, 0), the rows are aligned on their leading side, their center or
   * their trailing side, and bounds receives the bounds of the packing.
   *
   * @return the number of rows
   */
  static final int placeRects(Rectangle2[] rects, Rectangle2 bounds, double aspectRatio, LabelAlignment alignment) {
    if (rects.length == 0) {
      bounds.setRect(0, 0, 0, 0);
      return 0;
    }
    // every prefix width is a candidate row width; the widest rectangle bounds it from below
    double widest = 0;
    for (Rectangle2 r : rects) {
      widest = Math.max(widest, r.getWidth());
    }
    double bestWidth = widest;
    double bestScore = Double.MAX_VALUE;
    double prefix = 0;
    for (Rectangle2 r : rects) {
      prefix += r.getWidth();
      double limit = Math.max(widest, prefix);
      double[] size = pack(rects, limit, null, 0);
      double score = Math.abs(Math.log((size[0] / Math.max(size[1], 1e-9)) / aspectRatio));
      if (score < bestScore - 1e-12) {
        bestScore = score;
        bestWidth = limit;
      }
    }
    double[] size = pack(rects, bestWidth, alignment, pack(rects, bestWidth, null, 0)[0]);
    bounds.setRect(0, 0, size[0], size[1]);
    return (int) size[2];
  }

  /**
   * Fills rows up to the width limit; returns width, height and row count of the packing. With an
   * alignment, the rectangles are moved to their places, the rows aligned within the given width.
   */
  private static double[] pack(Rectangle2[] rects, double limit, LabelAlignment alignment, double alignWidth) {
    double width = 0;
    double y = 0;
    int rows = 0;
    int start = 0;
    while (start < rects.length) {
      int end = start;
      double rowWidth = 0;
      double rowHeight = 0;
      while (end < rects.length && (end == start || rowWidth + rects[end].getWidth() <= limit + 1e-9)) {
        rowWidth += rects[end].getWidth();
        rowHeight = Math.max(rowHeight, rects[end].getHeight());
        end++;
      }
      if (alignment != null) {
        double x = 0;
        if (alignment == LabelAlignment.CENTER) {
          x = (alignWidth - rowWidth) * 0.5;
        } else if (alignment == LabelAlignment.TRAILING) {
          x = alignWidth - rowWidth;
        }
        for (int i = start; i < end; i++) {
          rects[i].setRect(x, y, rects[i].getWidth(), rects[i].getHeight());
          x += rects[i].getWidth();
        }
      }
      width = Math.max(width, rowWidth);
      y += rowHeight;
      rows++;
      start = end;
    }
    return new double[] {width, y, rows};
  }
}
