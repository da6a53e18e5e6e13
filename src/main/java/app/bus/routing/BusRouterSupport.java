/*
 * Builds orthogonal bus routes from edge geometry. It converts an edge route into bend points,
 * checks whether routes keep to horizontal, vertical or 45-degree steps, snaps and rounds
 * coordinates, and does segment geometry. buildBuses groups edges by the bus id in their EdgeData
 * into Bus objects, and each Bus keeps one BusNode per node and endpoint id. SweepRouter takes
 * orthogonal point paths and queues sweep events per row and column; build() turns each event list
 * into graph edges, splits crossing edges and merges straight chains, and route() goes on to a
 * spanning tree, prunes non-terminal leaves and orients it from a root. buildSweepLists drives
 * SweepRouter and returns its horizontal and vertical runs as tracks.
 */
package app.bus.routing;

import app.layout.LayeredGraphImpl;
import app.layout.NodeBounds;
import app.layout.Graph;
import app.layout.EdgeLabel2;
import app.graph2.Reader;
import app.graph2.NodeProvider;
import app.graph2.ElementSet;
import app.graph2.ListNode;
import app.graph2.SpanningTree;
import app.graph2.Point;
import app.graph2.MutablePoint;
import app.graph2.Vector2D;
import app.graph2.EdgeMap;
import app.graph2.NodeList2;
import app.graph2.LineSegment;
import app.graph2.PointPath;
import app.graph2.Geometry;
import app.graph2.Factory;
import app.graph2.SegmentIterator;
import app.graph2.EdgeIterator;
import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.NodeMap;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.graph2.Node2;
import app.graph2.AttributeMap;
import app.graph2.Boundable;
import app.graph2.ClassValueKey;
import app.graph2.Cursor2;
import app.graph2.NodeIterator;
import app.graph2.IndexedPriorityQueue2;
import app.graph2.Sorter;
import app.graph2.Sorting;
import app.util.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

@Deprecated
@Marker
public class BusRouterSupport
{
  static final boolean DEBUG = false;
  /**
   * Key for an optional data provider on the graph; getLevel reads its "LEVEL" int and uses 0 when
   * none is registered.
   */
  static final ClassValueKey<Object> DEBUG_KEY = new ClassValueKey<>(Object.class, BusRouterSupport.class,
      "BusRouterSupport", "DebugInfoDpKey");

  /**
   * Precision arguments passed to DecimalRounding: OFFSET_MIN by the grid rounding helpers,
   * OFFSET_MAX by floorToSecondGrid, which every snap helper uses.
   */
  private static final int OFFSET_MIN = 1;
  private static final int OFFSET_MAX = 3;

  /**
   * 0.1^4 = 0.0001, the tolerance for nearlyEqual, isHorizontal, isVertical, samePoint and
   * dropping repeated route points.
   */
  static final double EPSILON = Math.pow(0.1, 4.0);

  /**
   * Radian values 3π/4, π/2 and π. allBendsAligned also uses EPSILON_ANGLE as the coordinate
   * difference below which a step counts as zero length.
   */
  private static final double ANGLE_135 = 2.356194490192345;
  private static final double ANGLE_90 = 1.5707963267948966;
  private static final double ANGLE_180 = 3.141592653589793;
  private static final double EPSILON_ANGLE = 0.01;

  private BusRouterSupport() { }

  /**
   * Converts the route of the connector into a list of orthogonal bend points.
   * 
   * @param edge the connector
   * @param graph the {@link Graph} instance
   * @return the bend points, or <code>null</code> if the route has no segments
   */
  public static final Guard routeBusPoints(final Edge edge, final Graph graph) {
    // Walks the simplified segments, keeping `last` as the pending bend and isHorizontal as the
    // current direction. When a segment changes direction, last is emitted and replaced by a
    // corner built from one coordinate of last and one of the segment start. A diagonal segment
    // emits last and replaces it with a filler point, then flips the direction.
    final Guard out = new Guard();
    final LineSegment[] segments = collectTracks(edge, graph);

    // collectTracks gives an empty array when the route has fewer than two distinct consecutive
    // points.
    if (segments.length == 0) {
      return null;
    }

    Point last = null;
    boolean isHorizontal = false;
    LineSegment lastSeg = null;
    for (int i = 0; i < segments.length; i++) {
      lastSeg = segments[i];
      if (last == null) {
        // initial values based on the first segment
        last = lastSeg.getStart();
        isHorizontal = isHorizontal(lastSeg);
      } else if (isHorizontal(lastSeg) && !isHorizontal) {
        // the track turns at the start of this segment
        final Point corner = new Point(lastSeg.getStart().getX(), last.getY());
        out.add(last);
        last = corner;

        isHorizontal = !isHorizontal;

      } else if (isVertical(lastSeg) && isHorizontal) {
        // the track turns at the start of this segment
        final Point corner = new Point(last.getX(), lastSeg.getStart().getY());
        out.add(last);
        last = corner;

        isHorizontal = !isHorizontal;

      } else if (!isAxisAligned(lastSeg)) {
        // A diagonal segment gets one filler bend. If the next segment runs across the current
        // direction, the filler takes last's coordinate along the run and the diagonal end's other
        // coordinate; otherwise the bend is offset by half the diagonal's extent.
        final LineSegment nextSegment = i + 1 < segments.length ? segments[i + 1] : null;

        // whether the following segment runs across the current direction
        boolean nextTurns = (nextSegment != null && isHorizontal(nextSegment) != isHorizontal);

        final Point end = lastSeg.getEnd();

        Point filler = null;

        if (nextTurns) {
          if (isHorizontal) {
            filler = new Point(last.getX(), end.getY());
          } else {
            filler = new Point(end.getX(), last.getY());
          }
        } else {
          // turn halfway along the diagonal segment
          if (isHorizontal) {
            filler = new Point(last.getX(), end.getY() - (lastSeg.getDeltaX() / 2));
          } else {
            filler = new Point(end.getX() - (lastSeg.getDeltaY() / 2), last.getY());
          }
        }

        out.add(last);

        final double distance = Math.abs(lastSeg.getStart().getX() - end.getX());
        if (!nextTurns) {
          final double halfDistance = distance / 2;
        }

        last = filler;

        // The direction flips after every diagonal, whichever filler was chosen.
        isHorizontal = !isHorizontal;
      }
    }

    // The pending bend and the route's final point close the list, so one straight segment yields
    // just its start and end.
    out.add(last);
    out.add(lastSeg.getEnd());

    return out;
  }

  /**
   * Reads the edge's route from the graph, removes consecutive duplicate points, and returns one
   * LineSegment for each pair of consecutive points, in route order.
   */
  private static LineSegment[] collectTracks(final Edge edge, final Graph graph) {
    PointPath path = graph.getRoute(edge);
    path = simplify(path);

    if (path.size() <= 1) {
      return new LineSegment[0];
    }

    final SegmentIterator si = path.segmentCursor();
    // The array is sized from the cursor, so the loop fills each slot exactly once.
    final LineSegment[] segments = new LineSegment[si.size()];
    for (int i = 0; si.hasNext(); ++i) {
      segments[i] = si.segment();
      si.advance();
    }

    return segments;
  }

  /**
   * Drops only a point equal (Point.equals, no tolerance) to its immediate predecessor. A, A, B, A
   * becomes A, B, A. Null and paths of at most one point come back unchanged.
   */
  private static PointPath simplify(PointPath path) {
    // eliminating zero-length segments
    if (path == null || path.size() <= 1) {
      return path;
    } else {
      final List<Point> points = new ArrayList<>(path.size());
      Point last = null;
      final NodeProvider it = path.pointCursor();

      while (it.hasNext()) {
        final Point p = (Point) it.current();

        if (last == null || !last.equals(p)) {
          points.add(p);
        }

        last = p;
        it.advance();
      }

      return new PointPath(points.toArray(new Point[points.size()]));
    }
  }

  /**
   * A zero-length segment is both horizontal and vertical. routeBusPoints tests horizontal first.
   */
  private static boolean isHorizontal(final LineSegment segment) {
    return Math.abs(segment.getDeltaY()) < EPSILON;
  }

  private static boolean isVertical(final LineSegment segment) {
    return Math.abs(segment.getDeltaX()) < EPSILON;
  }

  private static boolean isAxisAligned(final LineSegment segment) {
    return isVertical(segment) || isHorizontal(segment);
  }

  /**
   * Returns false at the first consecutive pair differing by more than EPSILON in both x and y. An
   * empty or one-point guard is orthogonal. The loop's update clause stores current before
   * advancing, so last always trails by one point.
   */
  static final boolean isOrthogonal(final Guard stage) {
    Point last = null;

    for (final Cursor2 it = stage.cursor(); it.hasMore(); last = (Point) it.current(), it.advance()) {
      if (last != null && (Math.abs(last.x - ((Point) it.current()).x) > EPSILON)
          && (Math.abs(last.y - ((Point) it.current()).y) > EPSILON)) {
        // neither the first, nor the second coordinate are
        // the same
        return false;
      }
    }

    return true;
  }

  /**
   * Accepts a route whose first and last segments each pass samePoint, so they share an x or a y.
   * Every further step that moves more than EPSILON_ANGLE must be axis-aligned or an exact
   * diagonal (|dx| = |dy| within tolerance). The bend it makes with the previous accepted step
   * must be about 90, 135 or 180 degrees.
   */
  static final boolean allBendsAligned(final Edge edge, final Graph graph) {
    final Point[] points = samePointsOf(edge, graph);

    // Fewer than two distinct points, or slanted end segments, fail immediately.
    if (points.length < 2 || !samePoint(points[0], points[1])
        || !samePoint(points[points.length - 2], points[points.length - 1])) {
      return false;
    }

    double diffX = 0, diffY = 0;
    Vector2D lastSegment = new Vector2D(points[1], points[0]);

    for (int i = 1; i < points.length - 1; i++) {
      diffX = Math.abs(points[i].getX() - points[i + 1].getX());
      diffY = Math.abs(points[i].getY() - points[i + 1].getY());

      // Steps shorter than EPSILON_ANGLE on both axes are skipped, so they neither fail the test
      // nor replace lastSegment.
      if (diffX > EPSILON_ANGLE || diffY > EPSILON_ANGLE) {
        if (diffX > EPSILON_ANGLE && diffY > EPSILON_ANGLE && Math.abs(diffX - diffY) > EPSILON_ANGLE) {
          return false;
        }

        final Vector2D currentSegment = new Vector2D(points[i + 1], points[i]);
        // The bend angle is measured against the reversed previous step and folded to at most π. A
        // straight continuation reads as π, a right-angle turn as π/2, and a 45-degree turn as
        // 3π/4.
        final double angle = angleBetween(lastSegment, currentSegment);

        if (isRightAngle(angle)) {
          // right angle of bends are accepted:
          lastSegment = currentSegment;
        } else if (isDiagonalAngle(angle)) {
          // 45-degrees bends are accepted:
          lastSegment = currentSegment;
        } else if (isStraightAngle(angle)) {
          // allowing points in one line:
          lastSegment = currentSegment;
        } else {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Route points, skipping any point within EPSILON of the raw point just before it. Because last
   * is updated even for skipped points, a chain of tiny steps is dropped as a whole.
   */
  private static Point[] samePointsOf(final Edge edge, final Graph graph) {
    final List<Point> temp = new ArrayList<>();
    Point last = null;
    final NodeProvider it = graph.getRoute(edge).pointCursor();

    while (it.hasNext()) {
      final Point p = (Point) it.current();

      if (last == null || Point.distance(last, p) > EPSILON) {
        // skipping repeated points
        temp.add(p);
      }

      last = p;
      it.advance();
    }

    return temp.toArray(new Point[temp.size()]);
  }

  /**
   * True when the x values OR the y values agree within EPSILON, which means the two points lie on
   * a common horizontal or vertical line.
   */
  static final boolean samePoint(final Point p1, final Point p2) {
    return Math.abs(p1.x - p2.x) < EPSILON || Math.abs(p1.y - p2.y) < EPSILON;
  }

  private static double angleBetween(final Vector2D v1, final Vector2D v2) {
    final double angle = Vector2D.angleBetween(v2, new Vector2D(-v1.getX(), -v1.getY()));

    if (angle > ANGLE_180) {
      return 2 * ANGLE_180 - angle;
    } else {
      return angle;
    }
  }

  private static boolean isRightAngle(final double angle) {
    // Open interval of width 2 × EPSILON_ANGLE around the target angle. The next two methods test
    // the same way.
    return angle - EPSILON_ANGLE < ANGLE_90 && angle + EPSILON_ANGLE > ANGLE_90;
  }

  private static boolean isDiagonalAngle(final double angle) {
    return angle - EPSILON_ANGLE < ANGLE_135 && angle + EPSILON_ANGLE > ANGLE_135;
  }

  private static boolean isStraightAngle(final double angle) {
    return angle - EPSILON_ANGLE < ANGLE_180 && angle + EPSILON_ANGLE > ANGLE_180;
  }

  /**
   * Creates one Bus per distinct bus id, in order of first appearance, and adds every edge to the
   * bus of its id. Edges with no EdgeData, or a null reader, get a fresh Object id, so each forms
   * a bus of its own. The result is sorted by Bus.compareTo: more nodes first.
   */
  public static final Bus[] buildBuses(final Graph graph, final EdgeIterator edges, final Reader data) {
    final Map<Object, Bus> routers = new HashMap<>();
    final List<Bus> result = new ArrayList<>();
    EdgeData edgeData;

    for (edges.toFirst(); edges.hasNext(); edges.advance()) {
      edgeData = data == null || data.read(edges.currentEdge()) == null ? new EdgeData(new Object())
          : (EdgeData) data.read(edges.currentEdge());
      Bus bus = null;

      // Bus ids are HashMap keys, so ids of one bus must agree in equals and hashCode.
      if (routers.containsKey(edgeData.getBusId())) {
        bus = routers.get(edgeData.getBusId());
      } else {
        bus = new Bus(graph, edgeData.getBusId());
        routers.put(edgeData.getBusId(), bus);
        result.add(bus);
      }

      bus.addEdge(edges.currentEdge(), edgeData);
    }

    Sorting.sortList(result);

    return result.toArray(new Bus[result.size()]);
  }

  static final int getLevel(final Graph graph) {
    return graph.getDataProvider(DEBUG_KEY) == null ? 0 : graph.getDataProvider(DEBUG_KEY).getInt("LEVEL");
  }

  static final AttributeMap createBusVisitor(final Graph graph) {
    throw new UnsupportedOperationException();
  }

  static final void resetRouting(final Graph graph) {
    throw new UnsupportedOperationException();
  }

  static final void applyRoutes(final Graph graph, final List<Object> tracks) {
    throw new UnsupportedOperationException();
  }

  /**
   * A null pool array does nothing. Otherwise every pool is appended to points in array order.
   */
  static final void addAllCollections(final Collection<Object> points, final Collection<Object>[] pools) {
    if (pools != null) {
      for (int i = 0; i < pools.length; i++) {
        points.addAll(pools[i]);
      }
    }
  }

  /**
   * Sets true for every element of the guard. reduceToSpanningTree uses this to mark tree edges.
   */
  static final void visitAll(final AttributeMap map, final Guard guard) {
    for (final Cursor2 it = guard.cursor(); it.hasMore(); it.advance()) {
      final Object key = it.current();

      map.set(key, true);
    }
  }

  /**
   * Builds a new array, so the input keeps its order.
   */
  static final Point[] reversePoints(final Point[] points) {
    final Point[] result = new Point[points.length];

    for (int i = 0; i < points.length; i++) {
      result[points.length - 1 - i] = points[i];
    }

    return result;
  }

  /**
   * True only when every consecutive pair of points in every edge route shares an x or a y within
   * EPSILON. It stops at the first slanted pair.
   */
  static final boolean allEdgesAligned(final Graph graph) {
    final EdgeIterator it = graph.edges();

    while (it.hasNext()) {
      final Edge edge = it.currentEdge();
      final Point[] points = graph.getRoute(edge).toArray();

      for (int i = 1; i < points.length; ++i) {
        final Point a = points[i - 1];
        final Point b = points[i];

        if (!nearlyEqual(a.x, b.x) && !nearlyEqual(a.y, b.y)) {
          return false;
        }
      }

      it.advance();
    }

    return true;
  }

  //
  // TOLERANCE
  //
  static final boolean nearlyEqual(final double value1, final double value2) {
    return Math.abs(value1 - value2) < EPSILON;
  }

  static final int compareDoubles(final double value1, final double value2) {
    // Double.compare orders -0.0 before 0.0 and puts NaN above every number.
    return Double.compare(value1, value2);
  }

  //
  // COORDINATE OPERATIONS
  //
  static final double ceilToGrid(final double value) {
    // The three grid helpers round with OFFSET_MIN precision: ceil, half-up and floor.
    return DecimalRounding.ceil(value, OFFSET_MIN);
  }

  static final double roundToGrid(final double value) {
    return DecimalRounding.roundHalfUp(value, OFFSET_MIN);
  }

  static final double floorToGrid(final double value) {
    return DecimalRounding.floor(value, OFFSET_MIN);
  }

  static final double floorToSecondGrid(final double value) {
    return DecimalRounding.floor(value, OFFSET_MAX);
  }

  /**
   * Floors both coordinates, so snapping moves a point toward negative infinity. Snapped points
   * serve as exact-equality keys, for example in pruneLeaves, SweepEdge and Bus fixed positions.
   */
  public static final Point snapPoint(final Point point) {
    return new Point(floorToSecondGrid(point.x), floorToSecondGrid(point.y));
  }

  static final Point snapCoordinate(final Point coordinate) {
    return new Point(floorToSecondGrid(coordinate.getX()), floorToSecondGrid(coordinate.getY()));
  }

  /**
   * Replaces the entries in place and returns the same array, so callers' arrays are changed. Null
   * passes through.
   */
  public static final Point[] snapPoints(final Point[] points) {
    if (points == null) {
      return null;
    } else {
      for (int i = 0; i < points.length; i++) {
        points[i] = snapPoint(points[i]);
      }

      return points;
    }
  }

  static final Guide snapSegment(final Guide segment) {
    return new Guide(floorToSecondGrid(segment.getStartX()), floorToSecondGrid(segment.getStartY()),
        floorToSecondGrid(segment.getEndX()), floorToSecondGrid(segment.getEndY()));
  }

  /**
   * Copies the first two points, or the last and second-to-last in that order. It returns a Guide
   * only when they share x or y exactly (no tolerance), otherwise null. Needs at least two points.
   */
  static final Guide snapSegmentRange(final Point[] points, final boolean firstSegment) {
    Point p1, p2;

    if (firstSegment) {
      // 0, 1 are the first and second points
      p1 = new Point(points[0].getX(), points[0].getY());
      p2 = new Point(points[1].getX(), points[1].getY());
    } else {
      final int xSize1 = points.length - 1;
      final int xSize2 = points.length - 2;
      p1 = new Point(points[xSize1].getX(), points[xSize1].getY());
      p2 = new Point(points[xSize2].getX(), points[xSize2].getY());
    }

    return p1.getX() == p2.getX() || p1.getY() == p2.getY() ? new Guide(p1, p2) : null;
  }

  /**
   * Bounding box grown by tolerance on each side. Segment (0,0)-(10,0) with tolerance 2 gives x
   * -2, y -2, width 14, height 4.
   */
  static final Rectangle2 boundsOfSegment(final Guide segment, final double tolerance) {
    return new Rectangle2(Math.min(segment.getStartX(), segment.getEndX()) - tolerance,
        Math.min(segment.getStartY(), segment.getEndY()) - tolerance,
        Math.abs(segment.getEndX() - segment.getStartX()) + tolerance * 2,
        Math.abs(segment.getEndY() - segment.getStartY()) + tolerance * 2);
  }

  static final Rectangle2 makeBounds(final double x, final double y, final double width, final double height,
      final double tolerance) {
    return new Rectangle2(x - tolerance, y - tolerance, width + tolerance * 2, height + tolerance * 2);
  }

  /**
   * Zero extension keeps the original endpoint order. Otherwise the track is ordered along its
   * axis and stretched by extendedLength at both ends: (5,3)-(1,3) with 2 gives (-1,3)-(7,3). Any
   * track that is not horizontal is treated as vertical, using the source's x.
   */
  static final LineSegment buildTrack(final Point sourcePoint, final Point targetPoint, final double extendedLength) {
    if (nearlyEqual(extendedLength, 0)) {
      return new LineSegment(sourcePoint, targetPoint);
    } else if (nearlyEqual(sourcePoint.getY(), targetPoint.getY())) {
      // horizontal track:
      final double laneX1 = Math.min(sourcePoint.getX(), targetPoint.getX());
      final double laneX2 = Math.max(sourcePoint.getX(), targetPoint.getX());

      return new LineSegment(new Point(laneX1 - extendedLength, sourcePoint.getY()),
          new Point(laneX2 + extendedLength, sourcePoint.getY()));
    } else {
      // vertical track:
      final double laneY1 = Math.min(sourcePoint.getY(), targetPoint.getY());
      final double laneY2 = Math.max(sourcePoint.getY(), targetPoint.getY());

      return new LineSegment(new Point(sourcePoint.getX(), laneY1 - extendedLength),
          new Point(sourcePoint.getX(), laneY2 + extendedLength));
    }
  }

  /**
   * After Guide.intersects, solves the two lines parametrically. d is the cross product of the
   * directions and is zero for parallel segments, giving null. t1 is the position along input.
   * Input (0,0)-(10,0) against (4,-5)-(4,5): ax=10, by=10, d=-100, t1=(10·(0-4))/-100=0.4, point
   * (4,0).
   */
  static final MutablePoint intersectSegments(final Guide input, final Guide segment, final boolean useValidArea) {
    if (input.intersects(segment)) {
      final double ax = input.getEndX() - input.getStartX();
      final double ay = input.getEndY() - input.getStartY();
      final double bx = segment.getEndX() - segment.getStartX();
      final double by = segment.getEndY() - segment.getStartY();
      final double d = bx * ay - by * ax;

      if (d == 0.0d) {
        return null;
      } else {
        final double t1 = (bx * (segment.getStartY() - input.getStartY()) + by * (input.getStartX() - segment.getStartX())) / d;

        // Only the ends of input are tested here, not the ends of segment.
        if (useValidArea && (nearlyEqual(t1, 0d) || nearlyEqual(t1, 1d))) {
          // the intersection is on (or very close to) an end: invalid
          return null;
        } else {
          return new MutablePoint(input.getStartX() + t1 * ax, input.getStartY() + t1 * ay);
        }
      }
    }

    return null;
  }

  /**
   * For a horizontal or vertical track, each axis-aligned collider running across it adds the
   * coordinate of the crossing measured along the track: x for a horizontal track, y for a
   * vertical one. Colliders are passed as input to intersectSegments, so crossings at a collider's
   * own ends are left out. Orientation uses exact equality. A slanted track returns an empty
   * array.
   */
  static final double[] collectOffsets(final Guide track, final Collection<Object> collides) {
    final boolean horizontal = track.getStartY() == track.getEndY();
    final boolean vertical = track.getStartX() == track.getEndX();

    if (!horizontal && !vertical) {
      return new double[0];
    } else {
      final List<Object> offsets = new ArrayList<>();
      MutablePoint p;

      for (final Guide collide : (Collection<Guide>) (Collection) collides) {
        final boolean collideHorizontal = collide.getStartY() == collide.getEndY();
        final boolean collideVertical = collide.getStartX() == collide.getEndX();

        // Slanted colliders and colliders parallel to the track contribute nothing.
        if (!collideHorizontal && !collideVertical || horizontal && collideHorizontal || vertical && collideVertical) {
          continue;
        } else {
          p = intersectSegments(collide, track, true);

          if (p != null) {
            offsets.add(selectIntersectionCoordinate(p, horizontal));
          }
        }
      }

      return toDoubleArray(offsets);
    }
  }

  /**
   * Returns top, right, bottom and left. With non-negative width and height, each edge runs from
   * its smaller coordinate to its larger one.
   */
  static final Guide[] rectangleEdges(final NodeBounds nodes) {
    final Point leftUpper = new Point(nodes.getX(), nodes.getY());
    final Point rightUpper = new Point(nodes.getX() + nodes.getWidth(), nodes.getY());
    final Point rightBottom = new Point(nodes.getX() + nodes.getWidth(), nodes.getY() + nodes.getHeight());
    final Point leftBottom = new Point(nodes.getX(), nodes.getY() + nodes.getHeight());

    return new Guide[] {
        new Guide(leftUpper, rightUpper), new Guide(rightUpper, rightBottom),
        new Guide(leftBottom, rightBottom), new Guide(leftUpper, leftBottom)
    };
  }

  /**
   * Returns end once distance reaches the segment length. Otherwise it scales the vector to the
   * remaining length (length minus distance) and translates end by it.
   */
  static final Point pointAlongSegment(final Point start, final Point end, final double distance) {
    final Vector2D segment = new Vector2D(start, end);

    if (segment.length() <= distance) {
      return end;
    } else {
      segment.scale((segment.length() - distance) / segment.length());
      return Vector2D.translate(end, segment);
    }
  }

  static final double roundToStep(final double v, final int minV, final double step) {
    return roundToStepImpl(v, minV, step, null);
  }

  static final double roundToStepDirected(final double v, final int minV, final double step, final boolean fullUp) {
    return roundToStepImpl(v, minV, step, Boolean.valueOf(fullUp));
  }

  private static double roundToStepImpl(final double v, final int minV, final double step,
      @Nullable final Boolean fullUp) {
    // Snaps v down to the grid anchored at minV with spacing step, then rounds to an integer. For
    // v=20, minV=2, step=5: floor(18/5)=3 gives 17.
    final double next = Math.floor(0.5 + Math.floor((v - minV) / step) * step + minV);

    if (nearlyEqual(v, next)) {
      return next;
    } else {
      // Undirected rounding moves up one step when v is at least half a step above next: v=19
      // stays 17, v=20 becomes 22. Directed rounding with fullUp true always takes next+step; with
      // false it keeps next.
      return fullUp != null ? (fullUp.booleanValue() ? next + step : next)
          : (Math.abs(v - next) < step / 2 ? next : next + step);
    }
  }

  /**
   * Rounds, then shifts at most one step up and one step down to fit [minValue, maxValue]. v=19,
   * minV=2, step=5 with range [18, 30]: 17 becomes 22. With range [18, 20] it goes 22, then 17,
   * then NaN.
   */
  static final double roundToStepRange(final double v, final int minV, final double step, final double minValue,
      final double maxValue) {
    double result = roundToStep(v, minV, step);

    if (result < minValue) {
      result += step;
    }

    if (result > maxValue) {
      result -= step;
    }

    if (result < minValue) {
      return Double.NaN;
    } else {
      return result;
    }
  }

  //
  // MISC
  //
  static final double selectIntersectionCoordinate(final MutablePoint point, final boolean horizontal) {
    return horizontal ? point.getX() : point.getY();
  }

  static final double selectCoordinate(final Point point, final boolean horizontal) {
    return horizontal ? point.getX() : point.getY();
  }

  /**
   * Each element must be a Number, or the cast throws ClassCastException. Values keep the
   * collection's iteration order.
   */
  static final double[] toDoubleArray(final Collection<Object> c) {
    final double[] result = new double[c.size()];
    int i = 0;

    for (final Iterator<Object> it = c.iterator(); it.hasNext(); ++i) {
      result[i] = ((Number) it.next()).doubleValue();
    }

    return result;
  }

  //
  // RECTANGULAR ROUTING
  //
  public static final List<Object>[] buildSweepLists(final List<Object> paths, final double offset) {
    final SweepRouter sr = new SweepRouter();

    // Each path is added in the loop's update clause; the body is empty.
    for (final Iterator<Object> it = paths.iterator(); it.hasNext(); sr.addPath(snapPoints((Point[]) it.next()))) {
      ;
    }

    sr.build();

    final boolean[] rounds = new boolean[] { true, false };
    final List<Object>[] result = new List[rounds.length];

    for (int i = 0; i < rounds.length; ++i) {
      final List<Object> list = sr.collectRuns(rounds[i]);
      result[i] = new ArrayList<>(list.size());

      for (final Iterator<Object> it = list.iterator(); it.hasNext();) {
        final EdgeRun run = (EdgeRun) it.next();
        final Point p1 = sr.getGraph().getCenter(run.getFirst());
        final Point p2 = sr.getGraph().getCenter(run.getLast());

        result[i].add(buildTrack(p1, p2, offset));
      }
    }

    return result;
  }

  static final Point[] orderedPair(final Point pos1, final Point pos2, final boolean horizontal) {
    final double c1 = selectCoordinate(pos1, horizontal), c2 = selectCoordinate(pos2, horizontal);

    // When the two coordinates are equal, pos2 comes first.
    return c1 < c2 ? new Point[] { pos1, pos2 } : new Point[] { pos2, pos1 };
  }

  /**
   * Attribute map that keeps track of the maximal finite value written to it and reports each value relative to
   * that maximum, shifted by a fixed offset.
   */
  private static class PenaltyVisitor implements AttributeMap {
    private final AttributeMap delegate;
    private final double offset;
    /**
     * Starts at -Double.MAX_VALUE so the first finite write becomes the maximum.
     */
    private double maxValue;

    PenaltyVisitor(final AttributeMap delegate, final double offset) {
      this.delegate = delegate;
      this.offset = offset;
      maxValue = -Double.MAX_VALUE;
    }

    public AttributeMap getDelegate() {
      return delegate;
    }

    @Override
    public void set(final Object key, final Object value) {
      // Only Double values are forwarded; Integer or other values are ignored.
      if (value instanceof Double) {
        set(key, ((Number) value).doubleValue());
      }
    }

    @Override
    public void set(final Object key, final double value) {
      // NaN and infinite values are stored but never change the maximum.
      delegate.set(key, value);

      if (!Double.isInfinite(value) && !Double.isNaN(value) && value > maxValue) {
        maxValue = value;
      }
    }

    @Override
    public Object read(final Object key) {
      return readDouble(key);
    }

    @Override
    public double readDouble(final Object key) {
      // Reads return offset plus how far the stored value lies below the maximum written so far.
      // With offset 1 and writes 5 and 12, key 12 reads 1 and key 5 reads 8. NaN or infinite
      // entries read 0, which is lower than any finite entry.
      final double value = delegate.readDouble(key);

      if (Double.isNaN(value) || Double.isInfinite(value)) {
        return 0D;
      } else {
        return offset + Math.max(maxValue - value, 0D);
      }
    }

    /**
     * The raw readers bypass the penalty transformation.
     */
    public Object readRaw(final Object key) {
      return delegate.read(key);
    }

    public double readRawDouble(final Object key) {
      return delegate.readDouble(key);
    }

    @Override
    public void set(final Object key, final int value) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void set(final Object key, final boolean value) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int readInt(final Object key) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean readBoolean(final Object key) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * A two-point edge route as a snapped segment with a bounding box for Sorter. Crossing points
   * found by IntersectionMerger collect in endpoints.
   */
  private static class SweepEdge implements Boundable {
    private final Edge edge;

    private final Guide segment;

    private final Rect bounds;

    private final Set<Object> endpoints;

    SweepEdge(final Edge edge) {
      final Point[] points = snapPoints(((Graph) edge.getGraph()).getRoute(edge).toArray());

      if (points.length != 2) {
        throw new IllegalArgumentException("Edge path length must be equal to 2.");
      }

      // Sorting the two points makes the segment and box independent of the edge's direction.
      Arrays.sort(points);
      this.edge = edge;
      segment = new Guide(points[0].x, points[0].y, points[1].x, points[1].y);
      bounds = new Rect(points[0].x, points[0].y, points[1].x - points[0].x, points[1].y - points[0].y);
      endpoints = new HashSet<>();
    }

    @Override
    public Rect getBox() {
      return bounds;
    }

    Guide getSegment() {
      return segment;
    }

    Edge getEdge() {
      return edge;
    }

    void addEndpoint(final Point p) {
      endpoints.add(p);
    }

    /**
     * Crossing points plus both route ends when not already among them. The set comes from a
     * HashSet, so sorting is needed before createEdges chains the points.
     */
    Guard getNodes() {
      final Guard result = new Guard(endpoints);
      final Point[] points = snapPoints(((Graph) edge.getGraph()).getRoute(edge).toArray());

      if (!endpoints.contains(points[0])) {
        result.add(points[0]);
      }

      if (!endpoints.contains(points[points.length - 1])) {
        result.add(points[points.length - 1]);
      }

      Sorting.sortList(result);

      return result;
    }
  }

  /**
   * The kind constants order ties at one coordinate: START before POINT before END. A segment that
   * starts where another ends is therefore opened before the old one closes, so open stays above
   * zero and processEvents joins both into one path.
   */
  private static class SweepEvent implements Comparable {
    static final int START = 0, POINT = 1, END = 2;

    private final int kind;

    private final Point point;

    private final Point secondPoint;

    private final boolean horizontal;

    private final boolean fixed;

    SweepEvent(final Point point, final boolean horizontal) {
      this(point, null, POINT, horizontal, false);
    }

    SweepEvent(final Point point, final Point secondPoint, final int kind, final boolean horizontal,
        final boolean fixed) {
      this.secondPoint = secondPoint;
      this.kind = kind;
      this.point = point;
      this.horizontal = horizontal;
      this.fixed = fixed;
    }

    final int getKind() {
      return kind;
    }

    private double coordinate() {
      // Position along the event's line: x for horizontal events, y for vertical ones.
      return BusRouterSupport.selectCoordinate(point, horizontal);
    }

    final Point getPoint() {
      return point;
    }

    final boolean isHorizontal() {
      return horizontal;
    }

    public boolean isFixed() {
      return fixed;
    }

    @Override
    public int compareTo(final Object other) {
      final SweepEvent e = (SweepEvent) other;
      final int cc = compareDoubles(coordinate(), e.coordinate());

      if (cc == 0) {
        return Sorting.compareInts(getKind(), e.getKind());
      } else {
        return cc;
      }
    }

    @Override
    public String toString() {
      final StringBuilder builder = new StringBuilder();

      builder.append("SweepEvent [").append(kindName(kind)).append(", horizontal=").append(horizontal).append(", fixed=")
          .append(fixed).append(", ").append(point).append(']');

      return builder.toString();
    }

    private static String kindName(final int kind) {
      final String result;

      switch (kind) {
      case START:
        result = "START";
        break;
      case POINT:
        result = "POINT";
        break;
      case END:
        result = "END";
        break;
      default:
        result = "NONE";
      }

      return result;
    }
  }

  public static class SweepRouter {
    /**
     * Works graph: one node per distinct point, one edge per piece between consecutive points of a
     * line.
     */
    final Graph graph = new LayeredGraphImpl();

    /**
     * Point-to-node cache filled by getNodeFor, keyed by Point equality.
     */
    public final Map<Object, Object> nodesByPoint;

    /**
     * Events keyed by the exact Double of the row y (horizontal) or column x (vertical). Each
     * value is the event list of that line.
     */
    final Map<Object, Object> horizontalEvents = new HashMap<>();

    final Map<Object, Object> verticalEvents = new HashMap<>();

    /**
     * Per graph edge, true when it came from a fixed segment.
     */
    public final EdgeMap fixedEdges;

    /**
     * Points that mergeCollinearEdges, pruneLeaves, reduceToSpanningTree and findRoot must keep as
     * nodes.
     */
    final Set<Object> terminals;

    public SweepRouter() {
      nodesByPoint = new HashMap<>();
      fixedEdges = Factory.createSourceProperty();
      terminals = new HashSet<>();
    }

    /**
     * Order matters. The event lists create all edges first, splitAtIntersections needs every edge
     * to find crossings, and merging then removes straight degree-2 nodes the splits and events
     * left behind.
     */
    public void build() {
      for (final Iterator<Object> it = horizontalEvents.values().iterator(); it.hasNext();
          processEvents((List<Object>) it.next())) {
        ;
      }

      for (final Iterator<Object> it = verticalEvents.values().iterator(); it.hasNext();
          processEvents((List<Object>) it.next())) {
        ;
      }

      splitAtIntersections();

      mergeCollinearEdges();
    }

    /**
     * After building, keeps a spanning tree weighted by run length, drops nodes left without
     * edges, and stops if no edge remains. A lone edge gets a middle node, non-terminal leaves are
     * peeled off, and the tree is oriented outward from a root.
     */
    void route() {
      build();

      reduceToSpanningTree();

      removeIsolatedNodes();

      if (graph.edgeCount() == 0) {
        return;
      }

      splitSingleEdge();

      pruneLeaves();

      orientTree(1, null);
    }

    public Graph getGraph() {
      return graph;
    }

    public void addTerminal(final Point point) {
      terminals.add(point);
    }

    /**
     * Adds each pair of consecutive points as a segment. Zero-length pairs are ignored; slanted
     * pairs throw IllegalStateException from addOrthogonalSegment.
     */
    public void addPath(final Point[] points) {
      Point source = null;

      if (points.length < 1) {
        return;
      }

      source = points[0];

      for (int i = 1; i < points.length; ++i) {
        final Point next = points[i];

        addSegment(source, next);

        source = points[i];
      }
    }

    void addSegment(final Point p1, final Point p2) {
      addOrthogonalSegment(p1, p2, false);
    }

    public void addOrthogonalSegment(final Point p1, final Point p2, final boolean fixed) {
      // A pair within EPSILON on both axes is zero-length and ignored.
      final boolean horizontal = nearlyEqual(p1.getY(), p2.getY());
      final boolean vertical = nearlyEqual(p1.getX(), p2.getX());

      if (horizontal && vertical) {
        return;
      }

      if (! horizontal && !vertical) {
        throw new IllegalStateException("Segment is not orthogonal: " + p1 + " " + p2);
      }

      final Point[] orderedPair = orderedPair(p1, p2, horizontal);

      // Each endpoint also becomes a POINT event on the crossing line through it, so a
      // perpendicular segment passing there gets a break.
      addEvent(new SweepEvent(orderedPair[0], !horizontal));
      addEvent(new SweepEvent(orderedPair[1], !horizontal));

      // START and END carry the other end and the fixed flag on this segment's own line.
      addEvent(new SweepEvent(orderedPair[0], orderedPair[1], SweepEvent.START, horizontal, fixed));
      addEvent(new SweepEvent(orderedPair[1], orderedPair[0], SweepEvent.END, horizontal, fixed));
    }

    private void addEvent(final SweepEvent e) {
      // The key is exact, so rows differing by less than EPSILON get separate lists.
      final Double position = e.isHorizontal() ? Double.valueOf(e.getPoint().getY())
          : Double.valueOf(e.getPoint().getX());
      final Map<Object, Object> events = e.isHorizontal() ? horizontalEvents : verticalEvents;
      List<Object> eventList;

      if (events.containsKey(position)) {
        eventList = (List<Object>) events.get(position);
      } else {
        eventList = new Guard();
        events.put(position, eventList);
      }

      eventList.add(e);
    }

    private List<Object> collectAllRuns() {
      final List<Object> result = new Guard();

      result.addAll(collectRuns(true));
      result.addAll(collectRuns(false));

      return result;
    }

    /**
     * Visits node centers in sorted order. From each node not yet covered it builds the run in
     * increasing x (horizontal) or y, and marks both ends of each run edge as visited so the run
     * is not restarted from its middle.
     */
    List<Object> collectRuns(final boolean horizontal) {
      final List<Object> nodes = new Guard();

      for (final NodeIterator it = graph.nodes(); it.hasNext(); it.advance()) {
        nodes.add(graph.getCenter(it.currentNode()));
      }

      Sorting.sortList(nodes);

      final List<Object> result = new Guard();
      final NodeMap visited = graph.createNodeMap();

      for (final Iterator<Object> pi = nodes.iterator(); pi.hasNext();) {
        final Node2 node = getNodeFor((Point) pi.next());

        if (visited.readBoolean(node)) {
          continue;
        }

        final EdgeRun run = EdgeRun.build(graph, node, horizontal);

        if (run.getEdges().isEmpty()) {
          continue;
        }

        result.add(run);

        for (final EdgeIterator ei = run.getEdges().edges(); ei.hasNext(); ei.advance()) {
          visited.set(ei.currentEdge().source(), true);
          visited.set(ei.currentEdge().target(), true);
        }
      }

      graph.disposeNodeMap(visited);

      return result;
    }

    /**
     * Gets a node for each point in order and creates an edge between each pair of consecutive
     * distinct nodes. A, A, B, C gives A-B and B-C; fewer than two entries give none.
     */
    private Edge[] createEdges(final List<Object> eventList) {
      if (eventList.size() < 2) {
        return new Edge[0];
      }

      Node2 previousNode = null;
      final List<Object> bendEdges = new Guard();

      for (final Iterator<Object> ei = eventList.iterator(); ei.hasNext();) {
        final Node2 node = getNodeFor((Point) ei.next());

        if (previousNode != null && !node.equals(previousNode)) {
          bendEdges.add(graph.createEdge(previousNode, node));
        }

        previousNode = previousNode == null || !node.equals(previousNode) ? node : previousNode;
      }

      return bendEdges.toArray(new Edge[bendEdges.size()]);
    }

    /**
     * New nodes get size 10 × 10, centered on the point, and are cached so repeated points share
     * one node.
     */
    private Node2 getNodeFor(final Point point) {
      if (nodesByPoint.containsKey(point)) {
        return (Node2) nodesByPoint.get(point);
      }

      final Node2 n = graph.newNode();

      graph.setSize(n, 10.0d, 10.0d);
      graph.setCenter(n, point.getX(), point.getY());

      nodesByPoint.put(point, n);

      return n;
    }

    /**
     * Sweeps one row or column. open counts overlapping segments and fixed counts open fixed ones.
     * pathPoints holds the distinct points of the current merged run, and fixedFlags has one flag
     * per point for the edge leaving it. Segments [0,10] and [5,20] on one row give points 0, 5,
     * 10, 20 and edges 0-5, 5-10, 10-20.
     */
    private void processEvents(final List<Object> eventList) {
      // list sorted before application!
      Sorting.sortList(eventList);

      int open = 0, fixed = 0;
      final Guard pathPoints = new Guard(), fixedFlags = new Guard();

      for (final Iterator<Object> ei = eventList.iterator(); ei.hasNext();) {
        final SweepEvent e = (SweepEvent) ei.next();

        switch (e.getKind()) {
        case SweepEvent.START:
          if (e.isFixed()) {
            ++fixed;
          }

          // A start at the current last point, such as where one segment ends and the next begins,
          // updates that point's flag instead of repeating the point.
          if (!pathPoints.isEmpty() && e.getPoint().equals(pathPoints.peekLastValue())) {
            // the path already ends here: merge the fixed state into its flag
            final Boolean wasFixed = (Boolean) fixedFlags.peekLastValue();
            final ListNode cell = fixedFlags.lastCell();

            cell.setValue(Boolean.valueOf(wasFixed || fixed > 0));
          } else {
            pathPoints.add(e.getPoint());
            fixedFlags.add(Boolean.valueOf(fixed > 0));
          }

          ++open;
          break;
        case SweepEvent.END:
          if (pathPoints.isEmpty() || !e.getPoint().equals(pathPoints.peekLastValue())) {
            pathPoints.add(e.getPoint());
            fixedFlags.add(Boolean.valueOf(fixed > 0));
          }

          if (--open == 0) {
            final Edge[] edges = createEdges(pathPoints);

            // One flag per point means one more flag than edges, since consecutive points are
            // distinct.
            if (fixedFlags.size() != edges.length + 1) {
              throw new IllegalStateException("Path list and way edge array size inconsistent.");
            }

            // The last flag belongs to the run's end point, which has no outgoing edge.
            fixedFlags.pop();

            int i = 0;

            for (final Cursor2 it = fixedFlags.cursor(); it.hasMore(); it.advance()) {
              fixedEdges.set(edges[i++], ((Boolean) it.current()).booleanValue());
            }

            pathPoints.clear();
            fixedFlags.clear();
          } else if (open < 0) {
            throw new IllegalStateException("Event list contains too many end events.");
          }

          // fixed drops only after the end point's flag was recorded, so the last piece still
          // counts as fixed.
          if (e.isFixed()) {
            --fixed;
          }
          break;
        default:
          // pathPoints is empty outside an open run, so POINT events break a run only while a
          // segment covers them.
          if (!pathPoints.isEmpty() && !e.getPoint().equals(pathPoints.peekLastValue())) {
            pathPoints.add(e.getPoint());
            fixedFlags.add(Boolean.valueOf(fixed > 0));
          }
        }
      }

      if (open > 0) {
        throw new IllegalStateException("Event list contains too many start events.");
      }
    }

    /**
     * Each edge crossed inside its span is split along its sorted crossing points. createEdges
     * builds the new chain; then the original edge takes the first piece's ends and that piece's
     * duplicate is removed, so the original edge keeps its identity and fixed flag. Pieces of a
     * fixed edge are marked fixed too.
     */
    private void splitAtIntersections() {
      final Guard segments = new Guard();

      for (final EdgeIterator it = graph.edges(); it.hasNext(); it.advance()) {
        segments.add(new SweepEdge(it.currentEdge()));
      }

      Sorter.sort(segments, new IntersectionMerger());

      for (final Cursor2 it = segments.cursor(); it.hasMore(); it.advance()) {
        final SweepEdge we = (SweepEdge) it.current();
        final Guard routePoints = we.getNodes();

        if (routePoints.size() > 2) {
          final Edge[] eq = createEdges(routePoints);

          if (fixedEdges.readBoolean(we.getEdge())) {
            for (int i = 0; i < eq.length; ++i) {
              fixedEdges.set(eq[i], true);
            }
          }

          graph.changeEdge(we.getEdge(), eq[0].source(), eq[0].target());
          graph.removeEdge(eq[0]);
        }
      }
    }

    private void mergeCollinearEdges() {
      // Iterates over a copy because nodes are removed during the loop.
      for (final NodeIterator ni = new NodeList2(graph.nodes()).nodes(); ni.hasNext(); ni.advance()) {
        final Node2 node = ni.currentNode();

        // Only non-terminal nodes with exactly two edges can be dissolved.
        if (node.degree() != 2 || terminals.contains(graph.getCenter(node))) {
          continue;
        }

        final ElementSet adjacentEdges = new ElementSet(node.edges());
        final Edge first = adjacentEdges.firstEdge(), second = adjacentEdges.last();

        if (Geometry.isCollinear(graph.getCenter(first.opposite(node)), graph.getCenter(second.opposite(node)),
            graph.getCenter(node))) {
          // The first edge is stretched to the second edge's far node, keeping its own direction;
          // then the second edge and the middle node go.
          if (first.source().equals(node)) {
            graph.changeEdge(first, second.opposite(node), first.target());
          } else {
            graph.changeEdge(first, first.source(), second.opposite(node));
          }

          graph.removeEdge(second);
          graph.removeNode(node);
          // Drops the cache entry, so getNodeFor would create a new node at that point.
          nodesByPoint.remove(snapPoint(graph.getCenter(node)));
        }
      }
    }

    /**
     * Collects first and removes afterwards, so the node iteration is not changed while it runs.
     */
    private void removeIsolatedNodes() {
      final NodeList2 unconnected = new NodeList2();

      for (final NodeIterator neit = new NodeList2(graph.nodes()).nodes(); neit.hasNext(); neit.advance()) {
        if (neit.currentNode().degree() == 0) {
          unconnected.add(neit.currentNode());
        }
      }

      for (final NodeIterator nit = unconnected.nodes(); nit.hasNext(); nit.advance()) {
        graph.removeNode(nit.currentNode());
      }
    }

    /**
     * route() calls this only when at least one edge remains. A single edge is replaced by two
     * edges from a new midpoint node to its ends, giving the tree a node of degree 2.
     */
    private void splitSingleEdge() {
      Edge e;

      if (graph.edgeCount() > 1) {
        return;
      }

      e = graph.firstEdge();
      graph.removeEdge(e);

      final Node2 node = graph.newNode();

      graph.setCenter(node, Point.midpoint(graph.getCenter(e.source()), graph.getCenter(e.target())));
      graph.createEdge(node, e.source());
      graph.createEdge(node, e.target());
    }

    private void pruneLeaves() {
      // Only non-terminal nodes are queued, keyed by degree, so terminals are never removed and
      // stop the peeling.
      final IndexedPriorityQueue2 queue = new IndexedPriorityQueue2(graph);

      for (final NodeIterator ni = graph.nodes(); ni.hasNext(); ni.advance()) {
        final Node2 node = ni.currentNode();

        if (!terminals.contains(snapPoint(graph.getCenter(node)))) {
          queue.add(node, node.degree());
        }
      }

      final NodeList2 removed = new NodeList2();

      // Repeatedly takes the lowest-degree node while its key is at most 1 and lowers its queued
      // neighbors' keys. With terminal T in chain T-a-b, b goes first, then a. Removal waits until
      // the end, so the queue keys, not the graph, hold current degrees.
      while (!queue.isEmpty() && queue.peekKey() <= 1) {
        final Node2 node = queue.poll();

        for (final NodeIterator ni = node.neighbors(); ni.hasNext(); ni.advance()) {
          final Node2 nn = ni.currentNode();

          if (queue.contains(nn)) {
            queue.updateKey(nn, queue.getKey(nn) - 1);
          }
        }

        removed.add(node);
      }

      for (final NodeIterator ni = removed.nodes(); ni.hasNext(); ni.advance()) {
        final Node2 node = ni.currentNode();

        graph.removeNode(node);
      }
    }

    /**
     * Weights each edge by the length of its horizontal or vertical run, so edges of longer runs
     * read a lower penalty. With skipFixed, fixed edges are written as NaN and read 0, the lowest
     * penalty.
     */
    private PenaltyVisitor createPenaltyVisitor(final boolean skipFixed) {
      final PenaltyVisitor visitor = new PenaltyVisitor(graph.createEdgeMap(), 1.0d);

      for (final Iterator<Object> eit = collectAllRuns().iterator(); eit.hasNext();) {
        final EdgeRun run = (EdgeRun) eit.next();

        for (final EdgeIterator it = run.getEdges().edges(); it.hasNext(); it.advance()) {
          if (skipFixed && fixedEdges.readBoolean(it.currentEdge())) {
            visitor.set(it.currentEdge(), Double.NaN);
          } else {
            visitor.set(it.currentEdge(), run.getLength());
          }
        }
      }

      return visitor;
    }

    /**
     * Keeps the minimum spanning tree's edges. Every other edge is removed, and a non-terminal
     * node left with one edge has that edge queued at the front, so dangling branches are removed
     * back to a terminal or a junction.
     */
    private void reduceToSpanningTree() {
      final PenaltyVisitor visitor = createPenaltyVisitor(true);
      final ElementSet tree = SpanningTree.minimumSpanningTree(graph, visitor);
      final EdgeMap inTree = graph.createEdgeMap();

      visitAll(inTree, tree);

      final ElementSet nvEdges = new ElementSet();

      for (final EdgeIterator it = graph.edges(); it.hasNext(); it.advance()) {
        if (inTree.readBoolean(it.currentEdge())) {
          continue;
        }

        nvEdges.add(it.currentEdge());
      }

      while (!nvEdges.isEmpty()) {
        final Edge edge = (Edge) nvEdges.pollFirst();

        graph.removeEdge(edge);

        final Node2[] nodes = { edge.source(), edge.target() };

        for (int i = 0; i < nodes.length; ++i) {
          final Node2 node = nodes[i];

          // a dangling non-terminal end is removed as well
          if (node.degree() == 1 && !terminals.contains(graph.getCenter(node))) {
            // A degree-1 node has exactly one edge, either outgoing or incoming.
            nvEdges.pushFirst(node.firstOutEdge() != null ? node.firstOutEdge() : node.firstInEdge());
          }
        }
      }

      graph.disposeEdgeMap((EdgeMap) visitor.getDelegate());
    }

    private void verify() {
      throw new UnsupportedOperationException();
    }

    /**
     * Depth-first from findRoot's node. At each node, every incoming edge except the one used to
     * arrive is reversed, then the method recurses along the outgoing edges, so in a tree every
     * edge ends up pointing away from the root.
     */
    private void orientTree(final int level, final Edge previous) {
      final Node2 node = previous == null ? findRoot() : previous.target();

      // turn all incoming edges except the one used to reach this node
      for (final EdgeIterator it = new ElementSet(node.inEdges(null)).edges(); it.hasNext(); it.advance()) {
        if (!it.currentEdge().equals(previous)) {
          graph.reverseEdge(it.currentEdge());
        }
      }

      for (final EdgeIterator it = node.outEdges(null); it.hasNext(); it.advance()) {
        orientTree(level + 1, it.currentEdge());
      }
    }

    /**
     * Returns the last non-terminal node of degree above 1 in node order, or null when there is
     * none.
     */
    private Node2 findRoot() {
      Node2 result = null;

      for (final NodeIterator it = graph.nodes(); it.hasNext(); it.advance()) {
        final Node2 node = it.currentNode();

        if (node.degree() > 1
            && !terminals.contains(graph.getCenter(node))) {
          result = node;
        }
      }

      return result;
    }

    /**
     * Records an inner crossing of two segments (crossings at s1's ends are left out) as a split
     * point on both edges.
     */
    private static final class IntersectionMerger implements Sorter.PairCallback {
      public IntersectionMerger() {
        super();
      }

      @Override
      public final void accept(final Object o1, final Object o2) {
        final SweepEdge s1 = (SweepEdge) o1, s2 = (SweepEdge) o2;
        final MutablePoint p = intersectSegments(s1.getSegment(), s2.getSegment(), true);

        if (p != null) {
          final Point p1 = new Point(p.getX(), p.getY());

          s1.addEndpoint(p1);
          s2.addEndpoint(p1);
        }
      }
    }
  }

  /**
   * A maximal run of edges leading from a start node in one direction. Empty if no edge leaves the start node in
   * that direction.
   */
  static class EdgeRun {
    /**
     * Follows edges whose far node lies at strictly greater x (horizontal) or y (vertical) on the
     * same line within EPSILON, taking the first such edge at each node. The run's length is the
     * straight distance between its first and last node centers.
     */
    static final EdgeRun build(final Graph graph, final Node2 start,
        final boolean horizontal) {
      final ElementSet out = new ElementSet();
      Node2 n = start;
      Edge e = nextEdge(graph, n, horizontal);

      while (e != null) {
        n = e.opposite(n);
        out.add(e);
        e = nextEdge(graph, n, horizontal);
      }

      if (out.isEmpty()) {
        return new EdgeRun();
      } else {
        return new EdgeRun(out, start, n, graph.getCenter(start).distanceTo(graph.getCenter(n)));
      }
    }

    private static Edge nextEdge(final Graph graph, final Node2 from,
        final boolean horizontal) {
      final Point position = graph.getCenter(from);

      for (final EdgeIterator it = from.edges(); it.hasNext(); it.advance()) {
        final Point other = graph.getCenter(it.currentEdge().opposite(from));

        if (horizontal && nearlyEqual(position.getY(), other.getY()) && position.getX() < other.getX()) {
          return it.currentEdge();
        } else if (!horizontal && nearlyEqual(position.getX(), other.getX()) && position.getY() < other.getY()) {
          return it.currentEdge();
        }
      }

      return null;
    }

    private final ElementSet edges;

    private final Node2 first;

    private final Node2 last;

    private final double length;

    private EdgeRun() {
      edges = new ElementSet();
      first = null;
      last = null;
      // An empty run has no end nodes and length negative infinity.
      length = Double.NEGATIVE_INFINITY;
    }

    private EdgeRun(final ElementSet edges, final Node2 first, final Node2 last,
        final double length) {
      this.edges = edges;
      this.first = first;
      this.last = last;
      this.length = length;
    }

    ElementSet getEdges() {
      return edges;
    }

    Node2 getFirst() {
      return first;
    }

    Node2 getLast() {
      return last;
    }

    double getLength() {
      return length;
    }

    @Override
    public String toString() {
      final StringBuilder b = new StringBuilder();

      b.append("[first=").append(first);
      b.append(" last=").append(last);
      b.append(" length=").append(length);
      b.append(']');

      return b.toString();
    }
  }

  /**
   * Insertion-ordered set of keys. Each key's list cell is kept in cells so removal does not
   * search the list. Adding a key twice has no effect.
   */
  private static class PendingSet {
    final Map<Object, Object> cells;

    final Guard items;

    PendingSet() {
      cells = new HashMap<>();
      items = new Guard();
    }

    void clear() {
      cells.clear();
      items.clear();
    }

    void add(final Object key) {
      if (!cells.containsKey(key)) {
        final ListNode node = items.addLast(key);

        cells.put(key, node);
      }
    }

    void remove(final Object key) {
      if (cells.containsKey(key)) {
        final ListNode node = (ListNode) cells.remove(key);

        items.removeCell(node);
      }
    }

    Iterator iterator() {
      return items.iterator();
    }

    int size() {
      return cells.size();
    }
  }

  public static class Bus implements Comparable {
    private final Graph graph;

    private final Object id;

    /**
     * Sum of the truncated x + y of every node's center, used by compareTo to break ties.
     */
    private long positionSum;

    final ElementSet edges;

    final ElementSet fixedEdges;

    final ElementSet freeEdges;

    final NodeList2 nodes;

    /**
     * Per node, a HashMap from endpoint id to that node's BusNode. A null entry means the node is
     * not in this bus.
     */
    private final NodeMap busNodesByNode;

    private final NodeMap labels;

    /**
     * Per edge, the BusNode at its source and its target. containsEdge tests the source map.
     */
    private final EdgeMap sourceBusNodes;

    private final EdgeMap targetBusNodes;

    private final Guard busNodes;

    /**
     * BusNodes without a fixed position, in order of creation.
     */
    private final PendingSet movable;

    Bus(final Graph graph, final Object id) {
      this.graph = graph;
      this.id = id;
      positionSum = 0L;
      edges = new ElementSet();
      fixedEdges = new ElementSet();
      freeEdges = new ElementSet();
      nodes = new NodeList2();
      busNodesByNode = Factory.createSourceReadable();
      labels = Factory.createSourceReadable();
      sourceBusNodes = Factory.createSourceProperty();
      targetBusNodes = Factory.createSourceProperty();
      movable = new PendingSet();
      busNodes = new Guard();
    }

    void addEdge(final Edge edge, final EdgeData data) {
      // Adding the same edge twice throws IllegalArgumentException.
      if (containsEdge(edge)) {
        throw new IllegalArgumentException("Edge is already part of this bus: " + edge);
      }

      edges.add(edge);

      if (data.isFixed()) {
        fixedEdges.add(edge);
      } else {
        freeEdges.add(edge);
      }

      addEndpoint(edge, data, true);
      addEndpoint(edge, data, false);
    }

    private void addEndpoint(final Edge edge, final EdgeData data, final boolean source) {
      Object type;
      Node2 node;

      node = source ? edge.source() : edge.target();
      type = source ? data.getSourceId() : data.getTargetId();
      // addNode must run first so the node's id map exists before getBusNode reads it.
      addNode(node);

      BusNode bn = getBusNode(node, type);

      if (bn == null) {
        bn = new BusNode(node, type);
        ((Map) busNodesByNode.read(node)).put(type, bn);
        busNodes.add(bn);
        movable.add(bn);
      }

      // An endpoint of a fixed edge pins its BusNode at the snapped port point and makes it
      // immovable. A later fixed edge at the same BusNode overwrites the position.
      if (data.isFixed()) {
        movable.remove(bn);
        bn.setPosition(source ? snapPoint(graph.getSourcePoint(edge))
            : snapPoint(graph.getTargetPoint(edge)));
      }

      final EdgeMap addTo = source ? sourceBusNodes : targetBusNodes;

      addTo.set(edge, bn);
      bn.edges.add(edge);

      final Collection candidates = EdgeOrder.collect(graph, edge,
          source);
      final Collection accepted = EdgeOrder.filter(graph, edge, candidates,
          source);

      // The edge order is replaced only when the filter returns a non-empty collection.
      if (accepted != null && !accepted.isEmpty()) {
        bn.edgeOrder = accepted;
      }
    }

    void addNode(final Node2 node) {
      // Nodes from another graph throw IllegalArgumentException.
      if (!graph.contains(node)) {
        throw new IllegalArgumentException("This graph does not contain the node "
            + node.toString());
      }

      if (!containsNode(node)) {
        nodes.add(node);
        busNodesByNode.set(node, new HashMap());

        final Point p = ((Graph) node.getGraph()).getCenter(node);

        // Each coordinate is truncated toward zero before adding: a center at (10.7, 3.2) adds 13.
        positionSum += (long) p.getX() + (long) p.getY();
      }
    }

    /**
     * Makes every edge free, clears every BusNode position, and returns every BusNode to movable.
     * The add in the loop's update clause runs before advancing, and duplicates are ignored.
     */
    void releaseFixedEdges() {
      freeEdges.addAll(fixedEdges);
      fixedEdges.clear();

      for (final Cursor2 it = busNodes.cursor(); it.hasMore(); movable.add(it.current()), it.advance()) {
        final BusNode node = (BusNode) it.current();

        node.setPosition(null);
      }
    }

    void setLabel(final Node2 node, final EdgeLabel2 newLabel) {
      labels.set(node, newLabel);
    }

    /** The bus's edges at the given node, which must be one of the bus's nodes. */
    ElementSet getEdges(final Node2 node) {
      final ElementSet result = new ElementSet();
      for (final Object busNode : getBusNodes(node)) {
        result.addAll(((BusNode) busNode).edges);
      }
      return result;
    }

    NodeMap getLabels() {
      return labels;
    }

    boolean containsEdge(final Edge edge) {
      return sourceBusNodes.read(edge) != null;
    }

    boolean containsNode(final Node2 node) {
      return busNodesByNode.read(node) != null;
    }

    Collection<Object> getBusNodes(final Node2 node) {
      // Reading a node not in this bus gives a null map, and .values() then throws
      // NullPointerException.
      return ((Map) busNodesByNode.read(node)).values();
    }

    BusNode getBusNode(final Node2 node, final Object type) {
      return (BusNode) ((Map) busNodesByNode.read(node)).get(type);
    }

    public BusNode getSourceBusNode(final Edge edge) {
      return (BusNode) sourceBusNodes.read(edge);
    }

    public BusNode getTargetBusNode(final Edge edge) {
      return (BusNode) targetBusNodes.read(edge);
    }

    public Object getId() {
      return id;
    }

    public Graph getGraph() {
      return graph;
    }

    public EdgeIterator getEdges() {
      return edges.edges();
    }

    EdgeIterator getFixedEdges() {
      return fixedEdges.edges();
    }

    public EdgeIterator getFreeEdges() {
      return freeEdges.edges();
    }

    NodeIterator getNodes() {
      return nodes.nodes();
    }

    Collection<Object> getAllBusNodes() {
      return Collections.unmodifiableCollection(busNodes);
    }

    Collection<Object> getMovableBusNodes() {
      return Collections.unmodifiableCollection(movable.items);
    }

    /**
     * More nodes sort first (the arguments are swapped), then smaller positionSum. A bus with 3
     * nodes comes before one with 2.
     */
    @Override
    public int compareTo(final Object other) {
      final Bus g = (Bus) other;
      final int nc = Sorting.compareInts(g.nodes.size(), this.nodes.size());

      if (nc != 0) {
        return nc;
      } else if (positionSum == g.positionSum) {
        return 0;
      } else {
        return positionSum < g.positionSum ? -1 : 1;
      }
    }

    @Override
    public String toString() {
      final StringBuilder b = new StringBuilder();

      b.append("[n=").append(nodes.size());
      b.append(" e=").append(edges.size());
      b.append(" movable=").append(movable.size());
      b.append(']');

      return b.toString();
    }
  }

  /**
   * Edge endpoints of one bus that meet at one node with one endpoint id. assigned and pending
   * share sortEdges' order.
   */
  public static class BusNode {
    private final Node2 node;

    private final Object id;

    private final ElementSet assigned;

    private final ElementSet pending;

    final ElementSet edges;

    Collection<Object> edgeOrder;

    Point position;

    BusNode(final Node2 node, final Object type) {
      this.node = node;
      id = type;
      edges = new ElementSet();
      edgeOrder = null;
      position = null;
      assigned = new ElementSet();
      pending = new ElementSet();
    }

    Object getId() {
      return id;
    }

    Node2 getNode() {
      return node;
    }

    ElementSet getEdges() {
      return edges;
    }

    Collection<Object> getEdgeOrder() {
      return edgeOrder;
    }

    public Point getPosition() {
      return position;
    }

    void setPosition(final Point initialPosition) {
      position = initialPosition;
    }

    EdgeIterator assignedEdges() {
      return assigned.edges();
    }

    EdgeIterator pendingEdges() {
      return pending.edges();
    }

    ElementSet getPending() {
      return pending;
    }

    Edge firstPendingEdge() {
      return pending.firstEdge();
    }

    void sortEdges(final Comparator<Object> order) {
      assigned.sort(order);
      pending.sort(order);
    }

    /**
     * Adds to assigned and puts the edge at the front of pending. The returned cell lets
     * removePending drop it directly.
     */
    ListNode assignEdge(final Edge e) {
      assigned.add(e);

      return pending.pushFirst(e);
    }

    void removePending(final ListNode cell) {
      pending.removeCell(cell);
    }

    /**
     * True when every assigned edge has the same snapped target point. The first assigned edge is
     * the reference, so at least one must be assigned. The loop advances only after the check.
     */
    boolean hasCommonTargetPoint() {
      final Graph graph = (Graph) node.getGraph();
      final Point firstPoint = snapPoint(graph.getTargetPoint(assigned.firstEdge()));

      for (final EdgeIterator it = assigned.edges(); it.hasNext();) {
        if (!firstPoint.equals(snapPoint(graph.getTargetPoint(it.currentEdge())))) {
          return false;
        }

        it.advance();
      }

      return true;
    }

    @Override
    public String toString() {
      final StringBuilder b = new StringBuilder();

      b.append("[node=").append(node);
      b.append(" id=").append(id);
      b.append(']');

      return b.toString();
    }
  }
}
