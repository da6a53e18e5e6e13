/*
 * Moves labels of edges at nodes that the group model reports through isEdgeRepresentedByGroup, so
 * they sit just above or below a group node, then undoes each move that ends in a collision.
 * resolve first records, per group node, a y limit above and below its bounds, then calls tryPlace
 * in both directions for each qualifying node. tryPlace shifts matching labels toward a chosen
 * route segment and records each move as a Shift plus a Probe built from the pre-move shape.
 * resolve then passes nodes, route segments, unmoved labels, shifts and probes to Sorter with a
 * ShiftCollector, and reverts colliding shifts through applyShift until no further revert occurs.
 * The two NodeMaps are taken in resolve and are released on each return path.
 */
package layout.routing;

import app.graph2.Boundable;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.SegmentIterator;
import app.graph2.Shape2;
import app.graph2.Sorter;
import app.layout.ContextConfig;
import app.layout.CollisionIndex;
import app.layout.EdgeType;
import app.layout.Graph;
import app.layout.PathValue;
import app.layout.NodeBounds;
import app.layout.PathKind;

import java.util.ArrayList;
import java.util.HashSet;

final class OverlapResolver {

  private static final double EPSILON = 0.01;
  private static final double NEAR_LIMIT = 0.99;

  private final Graph layout;

  /**
   * Supplies the group list, the represented-by-group test and the representative node whose
   * bounds tryPlace aims at.
   */
  private final TabularGroupSupport model;

  private final HashSet movable;

  /**
   * Answers the group-node and descendant queries the collector uses when a shifted label meets a
   * node.
   */
  private final CollisionIndex context;

  OverlapResolver(Graph layout, TabularGroupSupport model, CollisionIndex context) {
    this.layout = layout;
    this.model = model;
    // Starts with every layout node, so labels become candidates for moving only once passed to
    // addMovable; tryPlace checks label membership here.
    this.movable = new HashSet<>(java.util.Arrays.asList(layout.getNodeArray()));
    this.context = context;
  }

  /**
   * Marks a label as one tryPlace may move, so it has effect only when called before resolve.
   */
  final void addMovable(ContextConfig node) {
    movable.add(node);
  }

  final void resolve(Lookup lookup) {
    Reader labelReader = layout.getReader(PathKind.edgeLabelLayoutKey);
    boolean enabled = LayoutFlags.enabled();
    Reader typeReader = layout.getReader(EdgeType.KEY);
    Guard items = new Guard();
    // Holds every layout node plus each label that tryPlace moves; labels outside it are later
    // entered as fixed Probes.
    HashSet placed = new HashSet<>(java.util.Arrays.asList(layout.getNodeArray()));
    NodeMap upperLimits = layout.newNodeMap();
    NodeMap lowerLimits = layout.newNodeMap();
    int changed = 0;
    int index = 0;
    // For each group node, the upper limit is 1 unit above its top less the EdgeType top space,
    // and the lower limit is 1 unit below its bottom plus the bottom space; e.g. y 100, height 40,
    // top 5, bottom 3 gives 94 and 144. With enabled clear, only the first group is recorded.
    while (index < model.groups.length) {
      Node2 vertex = model.groups[index].node;
      NodeBounds bounds = layout.getNodeBounds(vertex);
      EdgeType type = EdgeType.forNode(layout, vertex);
      upperLimits.set(vertex, bounds.getY() - type.top - 1.0);
      lowerLimits.set(vertex, bounds.getY() + bounds.getHeight() + type.bottom + 1.0);
      index++;
      if (!enabled) {
        changed = index;
        break;
      }
    }
    NodeIterator nodeIter = layout.nodeIterator();
    int state;
    while (true) {
      if (nodeIter.hasMore()) {
        Node2 vertex = nodeIter.current2();
        NodeInfo2 info = lookup.stateOf(vertex);
        state = (byte) info.getPlacement().code();
        if (!enabled) {
          break;
        }
        // Only nodes whose placement code matches NORMAL and that the model reports as represented
        // by a group are tried, in both directions; the bitwise ors make both tryPlace calls run
        // even after the first succeeds, and changed turns nonzero if either moved a label.
        if (state == (byte) LayoutFlags.NORMAL.code() && model.isEdgeRepresentedByGroup(vertex, info)) {
          changed = changed | (tryPlace(vertex, true, labelReader, placed, upperLimits, lowerLimits, items) ? 1 : 0)
              | (tryPlace(vertex, false, labelReader, placed, upperLimits, lowerLimits, items) ? 1 : 0);
        }
        // Every node, tried or not, becomes a NodeItem obstacle for the collision pass.
        items.add(new NodeItem(vertex, layout.getBounds(vertex)));
        nodeIter.advance();
        continue;
      }
      state = changed;
      break;
    }
    // Nothing moved, so there is nothing to check, and the maps are released here because the
    // other exit is far below.
    if (state == 0) {
      layout.releaseNodeMap(lowerLimits);
      layout.releaseNodeMap(upperLimits);
      return;
    }
    EdgeIterator edges = layout.edgeIterator();
    edgeLoop:
    while (true) {
      boolean more = edges.hasMore();
      labelLoop:
      while (more) {
        Edge edge = edges.currentEdge();
        // Each segment of every edge route becomes an EdgeItem, so moved labels can be tested
        // against other edges.
        SegmentIterator segs = layout.getRoute(edge).segmentCursor();
        while (segs.hasMore()) {
          LineSegment seg = segs.segment();
          items.add(new EdgeItem(edge, seg));
          segs.advance();
          if (!enabled) {
            continue edgeLoop;
          }
        }
        // Labels that were not moved enter as Probes with no Shift; they stay fixed, and any shift
        // overlapping them is reverted.
        ContextConfig[] labels = (ContextConfig[]) labelReader.read(edge);
        if (labels != null) {
          int j = 0;
          do {
            if (j >= labels.length) {
              break;
            }
            ContextConfig node = labels[j];
            more = placed.contains(node);
            if (!enabled) {
              continue labelLoop;
            }
            if (!more) {
              items.add(new Probe(node, node.getShape(), null));
            }
            j++;
          } while (enabled);
        }
        edges.advance();
        if (enabled) {
          continue edgeLoop;
        }
        break;
      }
      // Sorter.sort hands pairs of items to the collector, which files shifts into its three
      // lists; the lists are filled before any shift is applied, so every test sees the moved
      // positions.
      ShiftCollector collector = new ShiftCollector(context);
      Sorter.sort(items, collector);
      int cursor = 0;
      while (true) {
        // Each shift that hits a node, a foreign edge segment or a fixed label is reverted; a
        // shift listed twice is reverted once, because applyShift zeroes its offsets.
        if (cursor < collector.overlaps.size()) {
          applyShift((Shift) collector.overlaps.get(cursor));
          cursor++;
          if (!enabled) {
            break;
          }
          continue;
        }
        cursor = 0;
        break;
      }
      while (true) {
        int firstMoved = 0;
        int pendingPass;
        // For two moved labels that overlap each other, only the first is reverted, and only if
        // neither was reverted yet, so one label of the pair keeps its new place.
        if (cursor < collector.crossings.size()) {
          ShiftPair pair = (ShiftPair) collector.crossings.get(cursor);
          firstMoved = pair.first.moved ? 1 : 0;
          if (enabled) {
            if (firstMoved == 0 && !pair.second.moved) {
              applyShift(pair.first);
            }
            cursor++;
            continue;
          }
          pendingPass = 1;
        } else {
          pendingPass = 0;
        }
        // repeats the pass over the pending pairs until it applies no further shift
        pendingLoop:
        while (true) {
          if (pendingPass != 0) {
            int pendingIndex = firstMoved;
            while (true) {
              int flag = 0;
              int finished;
              // A pending pair links a moved label to the old spot of another moved label; once
              // that other label is reverted it is back in that spot, so the first must be
              // reverted too. cursor is set to 1 to note that this pass reverted something.
              if (pendingIndex < collector.pending.size()) {
                ShiftPair pair = (ShiftPair) collector.pending.get(pendingIndex);
                flag = pair.second.moved ? 1 : 0;
                if (enabled) {
                  if (flag != 0 && !pair.first.moved) {
                    applyShift(pair.first);
                    cursor = 1;
                  }
                  pendingIndex++;
                  continue;
                }
                finished = 1;
              } else {
                finished = 0;
              }
              while (true) {
                // After a pass, flag takes cursor: zero ends resolve with the maps released;
                // otherwise cursor is reset and another pass runs, since one revert can make more
                // pending pairs apply. The passes stop because each revert sets moved for good.
                if (finished != 0) {
                  if (flag == 0) {
                    layout.releaseNodeMap(lowerLimits);
                    layout.releaseNodeMap(upperLimits);
                    if (enabled) {
                      return;
                    }
                    finished = 0;
                    continue;
                  }
                  pendingPass = 0;
                  continue pendingLoop;
                }
                flag = cursor;
                finished = 1;
              }
            }
          }
          cursor = 0;
          firstMoved = 0;
          pendingPass = 1;
        }
      }
    }
  }

  /**
   * Reverses the move tryPlace made by subtracting the stored offsets, then zeroes them so a
   * repeat call changes nothing, and sets moved, which the crossing and pending passes read.
   */
  private void applyShift(Shift shift) {
    if ((shift.dx != 0.0) || (shift.dy != 0.0)) {
      ContextConfig node = shift.node;
      node.setLocation((node.getX() - shift.dx), (node.getY() - shift.dy));
      shift.dx = 0.0;
      shift.dy = 0.0;
      shift.moved = true;
    }
  }

  /**
   * Returns true if at least one label was moved onto the chosen segment. For each edge it gathers
   * movable labels of the matching side, picks a nearly vertical route part crossing the top or
   * bottom of the representative's bounds, and shifts the gathered labels past the stored limit; a
   * label that lands off the chosen segment is put back.
   */
  private boolean tryPlace(Node2 vertex, boolean forward, Reader labelReader, HashSet placed, NodeMap upperLimits,
      NodeMap lowerLimits, Guard items) {
    boolean active = LayoutFlags.active();
    if (forward && vertex.getSize() == 0 || !forward && vertex.getSecondSize() == 0) {
      return false;
    }
    boolean placedAny = false;
    Node2 representative = model.getRepresentative(vertex);
    EdgeIterator edges = forward ? vertex.backwardCursorFrom((Edge) null) : vertex.forwardCursorFrom((Edge) null);
    while (true) {
      boolean more = edges.hasMore();
      edgeLoop:
      while (true) {
        if (more) {
          Edge edge = edges.currentEdge();
          ContextConfig[] labels = (ContextConfig[]) labelReader.read(edge);
          if (labels != null) {
            Point[] points = layout.getRoute(edge).toArray();
            ArrayList candidates = new ArrayList<>(labels.length);
            int segIndex = -1;
            int li = 0;
            while (true) {
              int count;
              collect:
              {
                if (li < labels.length) {
                  ContextConfig node = labels[li];
                  count = movable.contains(node) ? 1 : 0;
                  if (!active) {
                    if (count != 0) {
                      PathValue style = node.getDescriptor();
                      // Forward takes labels left or right of the edge, backward takes labels
                      // above or below; any other label is passed over and does not block the
                      // edge.
                      if (forward && (style.isLeftOfEdge() || style.isRightOfEdge())
                          || !forward && (style.isAbove() || style.isBelow())) {
                        // All gathered labels must lie on one segment; a matching label with no
                        // segment (-1) empties the list as well, which skips this edge.
                        int seg = findSegment(points, node);
                        if (seg >= 0 && (segIndex == -1 || segIndex == seg)) {
                          segIndex = seg;
                          candidates.add(node);
                        } else {
                          // labels on different segments are not moved together
                          candidates.clear();
                          count = candidates.size();
                          break collect;
                        }
                      }
                    }
                    li++;
                    continue;
                  }
                } else {
                  count = candidates.size();
                }
              }
              if (count == 0) {
                break;
              }
              LineSegment chosen = null;
              int chosenIdx = -1;
              // A route of two points has a single segment, which is used whole.
              if (points.length == 2) {
                chosenIdx = 0;
                chosen = new LineSegment(points[0], points[1]);
              } else {
                // Otherwise the first nearly vertical segment that crosses the top side, else the
                // bottom side, of the representative's bounds is chosen.
                NodeBounds bounds = layout.getNodeBounds(representative);
                Point topLeft = new Point(bounds.getX(), bounds.getY());
                Point topRight = new Point((bounds.getX() + bounds.getWidth()), bounds.getY());
                Point bottomLeft = new Point(bounds.getX(), (bounds.getY() + bounds.getHeight()));
                Point bottomRight = new Point((bounds.getX() + bounds.getWidth()), (bounds.getY() + bounds.getHeight()));
                for (int i2 = 0; i2 < (points.length - 1); i2++) {
                  Point segStart = points[i2];
                  Point segEnd = points[(i2 + 1)];
                  more = isNearlyFlat(segStart, segEnd);
                  if (active) {
                    continue edgeLoop;
                  }
                  if (more) {
                    Point hit = crossingPoint(topLeft, topRight, segStart, segEnd);
                    Point chosenPoint = null;
                    if (hit != null) {
                      chosenPoint = hit;
                    }
                    if (chosenPoint == null) {
                      Point bottomHit = crossingPoint(bottomLeft, bottomRight, segStart, segEnd);
                      if (bottomHit != null) {
                        chosenPoint = bottomHit;
                      }
                    }
                    if (chosenPoint != null) {
                      chosenIdx = i2;
                      // Forward keeps the part from the crossing to the segment end, backward the
                      // part from the segment start to the crossing.
                      if (forward) {
                        chosen = new LineSegment(chosenPoint, segEnd);
                        break;
                      }
                      chosen = new LineSegment(segStart, chosenPoint);
                      break;
                    }
                  }
                }
              }
              if (chosen == null) {
                break;
              }
              // direction is true when the chosen part runs toward larger y.
              boolean direction = chosen.getDeltaY() > 0.0;
              Rect box = unionBounds(candidates);
              int current = segIndex;
              int target = chosenIdx;
              shiftLoop:
              while (true) {
                boolean sameSegment = current == target;
                // When the labels sit on a segment other than the chosen one, they are moved only
                // if their union box fits within the chosen part's height and their own segment
                // runs the same y way; e.g. a box 30 high against a chosen part 20 long is left
                // alone.
                if (!sameSegment && (box.getHeight() > Math.abs(chosen.getDeltaY())
                    || (points[segIndex + 1].y - points[segIndex].y > 0.0) != direction)) {
                  break;
                }
                // The x offset carries the labels from their segment's start x to the chosen
                // part's start x; on the same segment no x move is made.
                double dx = sameSegment ? 0.0 : chosen.getStart().x - points[segIndex].x;
                double dy;
                // When direction and forward differ, the box bottom is put on the upper limit;
                // e.g. limit 94 with box y 120 and height 10 gives dy -36. Otherwise the box top
                // is put on the lower limit.
                if (direction && !forward || !direction && forward) {
                  dy = upperLimits.readDouble(representative) - (box.getMinY() + box.getHeight());
                  if (active) {
                    dy = lowerLimits.readDouble(representative) - box.getMinY();
                  }
                } else {
                  dy = lowerLimits.readDouble(representative) - box.getMinY();
                }
                int n = 0;
                do {
                  if (n >= candidates.size()) {
                    break;
                  }
                  ContextConfig node = (ContextConfig) candidates.get(n);
                  // The Shift keeps the offsets so applyShift can undo them; the Probe gets a new
                  // Shape2 built from the shape before setLocation moves the label.
                  Shift shift = new Shift(edge, node, vertex, dx, dy);
                  Probe probe = new Probe(node, new Shape2(node.getShape()), shift);
                  node.setLocation((node.getX() + dx), (node.getY() + dy));
                  current = findSegment(points, node);
                  target = chosenIdx;
                  if (active) {
                    continue shiftLoop;
                  }
                  // Only a label that still lies on the chosen segment after the move counts as
                  // placed and joins the collision pass.
                  if (current == target) {
                    placed.add(node);
                    items.add(shift);
                    items.add(probe);
                    placedAny = true;
                    if (active) {
                      node.setLocation((node.getX() - dx), (node.getY() - dy));
                    }
                  } else {
                    // the moved label left its segment, so the move is undone
                    node.setLocation((node.getX() - dx), (node.getY() - dy));
                  }
                  n++;
                } while (!active);
                break;
              }
              break;
            }
          }
          edges.advance();
          if (!active) {
            break;
          }
        }
        return placedAny;
      }
    }
  }

  /**
   * Returns the index of the first nearly vertical route segment the label is attached to, or -1.
   * A segment counts when an on-edge label meets it and its center touches it, or when the label
   * spans the segment's y range and its distance fits: under 0.01 for on-edge labels or a negative
   * margin, else within 0.01 of the margin.
   */
  private int findSegment(Point[] points, ContextConfig node) {
    Shape2 shape = node.getShape();
    Rect box = shape.getBox();
    boolean repeat = LayoutFlags.enabled();
    PathValue style = node.getDescriptor();
    int i = 0;
    while (i < (points.length - 1)) {
      Point p = points[i];
      Point q = points[i + 1];
      boolean flat = isNearlyFlat(p, q);
      if (!repeat) {
        return flat ? 1 : 0;
      }
      if (flat) {
        double d = segmentDistance(shape, p, q);
        if (d == 0.0 && style.isOnEdge() && touchesSegment(p, q, shape.getCenter())) {
          return i;
        }
        double minY = Math.min(p.y, q.y);
        double maxY = Math.max(p.y, q.y);
        // Tests whether the box and segment y ranges overlap; e.g. box 10..20 against segment
        // 15..40 gives 10 < 15 and 20 >= 15, so true.
        boolean spansSegment = box.getMinY() < minY ? box.getMinY() + box.getHeight() >= minY : maxY > box.getMinY();
        if (spansSegment) {
          if (style.isOnEdge() && d < 0.01) {
            return i;
          }
          double offset = style.getMargin();
          if (offset < 0.0 && Math.abs(d) < 0.01) {
            return i;
          }
          if (Math.abs(d - offset) < 0.01) {
            return i;
          }
        }
      }
      i++;
    }
    return -1;
  }

  /**
   * Treats the segment as vertical at segStart.x and the line as horizontal at lineStart.y,
   * returning where they meet, or null; e.g. line (0,10)-(20,10) and segment (5,0)-(5,30) give
   * (5,10).
   */
  private static Point crossingPoint(Point lineStart, Point lineEnd, Point segStart, Point segEnd) {
    if (segStart.getX() >= Math.min(lineStart.x, lineEnd.x) && segStart.getX() <= Math.max(lineStart.x, lineEnd.x) && lineStart.getY() >= Math.min(segStart.y, segEnd.y) && lineStart.getY() <= Math.max(segStart.y, segEnd.y)) {
      return new Point(segStart.x, lineStart.y);
    }
    return null;
  }

  /**
   * Counts a segment as nearly vertical when its x ends differ by less than 0.99; e.g.
   * (3,0)-(3.5,50) passes.
   */
  private static boolean isNearlyFlat(Point p, Point q) {
    return Math.abs(p.getX() - q.getX()) < 0.99;
  }

  /**
   * Tests whether a 0.02 square at the point meets the segment, using LineSegment.clipSegment.
   */
  private static boolean touchesSegment(Point lineStart, Point lineEnd, Point point) {
    return LineSegment.clipSegment(point.x, point.y, point.x + 0.02, point.y + 0.02, lineStart.x, lineStart.y, lineEnd.x, lineEnd.y);
  }

  /**
   * Returns 0 when the shape meets the segment, else the least distance from the four corners of
   * the rotated shape to the line through p and q.
   */
  private double segmentDistance(Shape2 shape, Point p, Point q) {
    if (Shape2.intersectsSegment(shape, p, q, 0.0)) {
      return 0.0;
    }
    double width = shape.getWidth();
    double height = shape.getHeight();
    double cosine = shape.getCos();
    double sine = shape.getSin();
    double originX = shape.getAnchorX();
    double originY = shape.getAnchorY();
    // The corners are the anchor, the anchor plus height along (cos, sin), that point plus width
    // along (-sin, cos), and the anchor plus width along (-sin, cos).
    return Math.min(Math.min(Math.min(pointDistance(p, q, originX, originY), pointDistance(p, q, (originX + (height * cosine)), (originY + (height * sine)))), pointDistance(p, q, ((originX + (height * cosine)) - (width * sine)), ((originY + (height * sine)) + (width * cosine)))), pointDistance(p, q, (originX - (width * sine)), (originY + (width * cosine))));
  }

  /**
   * Gives the perpendicular distance from (x, y) to the infinite line through p and q by
   * subtracting the squared projection from the squared length; e.g. p (0,0), q (0,10), point
   * (3,4) gives 25 - 1600/100 = 9, so 3. Rounding can make sq slightly negative, hence the clamp.
   */
  private double pointDistance(Point p, Point q, double x, double y) {
    double dx = q.x - p.x;
    double dy = q.y - p.y;
    double ox = x - p.x;
    double oy = y - p.y;
    double dot = ox * dx + oy * dy;
    double sq = ox * ox + oy * oy - dot * dot / (dx * dx + dy * dy);
    if (sq < 0.0) {
      sq = 0.0;
    }
    return Math.sqrt(sq);
  }

  /**
   * Builds the smallest rectangle holding every label box; tryPlace calls it only with a nonempty
   * list.
   */
  private Rect unionBounds(ArrayList list) {
    double minY = Double.MAX_VALUE;
    boolean repeat = LayoutFlags.active();
    double maxY = -Double.MAX_VALUE;
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    int i = 0;
    while (i < list.size()) {
      Rect box = ((ContextConfig) list.get(i)).getShape().getBox();
      if (repeat) {
        return box;
      }
      Rect b = box;
      minY = Math.min(minY, b.getMinY());
      maxY = Math.max(maxY, (b.getMinY() + b.getHeight()));
      minX = Math.min(minX, b.getMinX());
      maxX = Math.max(maxX, (b.getMinX() + b.getWidth()));
      i++;
    }
    return new Rect(minX, minY, (maxX - minX), (maxY - minY));
  }

  /**
   * Wraps a node's bounds as an obstacle; the field named edge holds the node, so the collector
   * can run the group tests on it.
   */
  private final static class NodeItem
          implements Boundable {

    final Node2 edge;

    private final Rect bounds;

    NodeItem(Node2 vertex, Rect bounds) {
      this.edge = vertex;
      this.bounds = bounds;
    }

    @Override
    public final Rect getBox() {
      return bounds;
    }
  }

  /**
   * Wraps one route segment's bounds with its edge, so a shifted label is not counted as hitting
   * its own edge.
   */
  private final static class EdgeItem
          implements Boundable {

    private final Rect bounds;

    final Edge owner;

    EdgeItem(Edge edge, LineSegment seg) {
      this.owner = edge;
      this.bounds = seg.getBounds();
    }

    @Override
    public final Rect getBox() {
      return bounds;
    }
  }

  /**
   * Records a label moved by tryPlace; its box is the label's current shape, so the collision pass
   * tests the new position. dx and dy hold the move until applyShift undoes it, and edge holds the
   * vertex whose edge carries the label.
   */
  private final static class Shift
          implements Boundable {

    final Edge owner;

    final ContextConfig node;

    final Node2 edge;

    double dx;

    double dy;

    boolean moved;

    Shift(Edge owner, ContextConfig node, Node2 edge, double dx, double dy) {
      this.owner = owner;
      this.node = node;
      this.edge = edge;
      this.dx = dx;
      this.dy = dy;
    }

    @Override
    public final Rect getBox() {
      return node.getShape().getBox();
    }
  }

  /**
   * Links two shifts whose labels interact, for both the crossing and the pending checks.
   */
  private final static class ShiftPair {

    final Shift first;

    final Shift second;

    ShiftPair(Shift first, Shift second) {
      this.first = first;
      this.second = second;
    }
  }

  /**
   * Files each reported pair involving at least one Shift into overlaps (revert outright),
   * crossings (two moved labels meet) or pending (a moved label meets another moved label's old
   * spot); pairs without a Shift are ignored.
   */
  private final static class ShiftCollector
          implements Sorter.PairCallback {

    private final CollisionIndex context;

    final ArrayList overlaps;

    final ArrayList pending;

    final ArrayList crossings;

    ShiftCollector(CollisionIndex context) {
      this.context = context;
      this.overlaps = new ArrayList<>(20);
      this.pending = new ArrayList<>(20);
      this.crossings = new ArrayList<>(20);
    }

    @Override
    public final void accept(Object first, Object second) {
      boolean firstIsShift = first instanceof Shift;
      boolean active = LayoutFlags.active();
      boolean secondIsShift = second instanceof Shift;
      if (firstIsShift || secondIsShift) {
        if (firstIsShift && secondIsShift) {
          // Two shifts form a crossing only when Shape2.overlaps confirms that the label shapes
          // meet, not just their boxes.
          if (!Shape2.overlaps(((Shift) first).node.getShape(), ((Shift) second).node.getShape(), 0.0)) {
            return;
          }
          crossings.add(new ShiftPair((Shift) first, (Shift) second));
          if (!active) {
            return;
          }
        }
        Shift shift = (Shift) (firstIsShift ? first : second);
        Object other = firstIsShift ? second : first;
        if (other instanceof NodeItem) {
          Node2 vertex = ((NodeItem) other).edge;
          // When the node is a group node, hitting it counts only if the group does not hold the
          // label's node.
          if (context.isGroupNode(vertex)) {
            if (!context.isDescendant(shift.edge, vertex)) {
              overlaps.add(shift);
              if (active) {
                overlaps.add(shift);
              }
            }
          } else {
            overlaps.add(shift);
          }
          if (!active) {
            return;
          }
        }
        if (other instanceof EdgeItem) {
          // Segments of the label's own edge are ignored.
          if (((EdgeItem) other).owner == shift.owner) {
            return;
          }
          overlaps.add(shift);
          if (!active) {
            return;
          }
        }
        if (other instanceof Probe) {
          Probe probe = (Probe) other;
          // A probe of the same label is ignored. A fixed probe makes the shift revert at once,
          // while a moved label's probe only links the pair in pending, to be settled once the
          // other label's fate is known.
          if (probe.node != shift.node && Shape2.overlaps(shift.node.getShape(), probe.box, 0.0)) {
            if (probe.shift != null) {
              pending.add(new ShiftPair(shift, probe.shift));
              if (!active) {
                return;
              }
            }
            overlaps.add(shift);
          }
        }
      }
    }
  }

  /**
   * Wraps a label shape as an obstacle: with no shift it is an unmoved label, with a shift it is
   * the shape built before that label moved.
   */
  private final static class Probe
          implements Boundable {

    final ContextConfig node;

    final Shape2 box;

    final Shift shift;

    Probe(ContextConfig node, Shape2 box, Shift shift) {
      this.node = node;
      this.box = box;
      this.shift = shift;
    }

    @Override
    public final Rect getBox() {
      return box.getBox();
    }
  }
}
