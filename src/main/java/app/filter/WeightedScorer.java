/*
 * Scores each placed label with one number that blends weighted penalty terms and preference
 * terms. The constructor gives every label of every placement step a slot index, sizes the
 * per-label arrays to the label count, and fills the proximity and route terms from the graph.
 * Outside code then calls the add methods to sum overlap measures into those arrays, and after
 * that it calls measure. measure reads the label's slot, applies a weight to each term, divides by
 * the total weight and can mix in a fallback metric. Each label passed to measure or to an add
 * method must have been in the constructor's steps, because its slot is read from a map and
 * unboxed.
 */
package app.filter;

import app.layout.Label;
import app.layout.SpanProvider;
import app.layout.PathValue;
import app.layout.EdgeType;
import app.layout.LabelState;
import app.layout.Metric;
import app.layout.Graph;
import app.layout.EdgeRoute;
import app.layout.GraphUtils;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.SlotNode;
import app.graph2.NodeProvider;
import app.graph2.Cursor2;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.Shape2;
import app.graph2.Vector2D;
import app.graph2.PointPath;
import app.graph2.Geometry;
import app.graph2.SegmentIterator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class WeightedScorer implements Metric
{
  /**
   * A label whose distance to an end node's rectangle is at most this gets a distanceScore of 1.0
   * right away.
   */
  static final double NODE_TOLERANCE = 10.0;
  /**
   * The distance over which proximityScore falls linearly from 1 to 0; a deviation of 100 or more
   * scores 0.
   */
  static final double PROXIMITY_RANGE = 100.0;
  static final double HALF_RANGE = 50.0;
  /**
   * A label whose distance to the first or last point of the computed path is within this gets a
   * distanceScore of 1.0 right away.
   */
  static final double END_TOLERANCE = 5.0;
  /**
   * Upper cap on the result of pathCost.
   */
  private static final double MAX_COST = 800.0;
  /**
   * Per-edge arrays of at least four costs, which pathCost reads at indices 0 to 3.
   */
  private final EdgeMap edgeDistances;
  private double weightDistance = 3.0;
  private double weightAngle = 3.0;
  private double weightSpeed;
  private double weightLength;
  private double weightCurvature;
  private double weightHeading;
  private double weightPenalty;
  private double weightTurn;
  private double weightLoad;
  private double weightDelay;
  private double weightSignal;
  private double weightCost;
  /**
   * Share of the fallback metric in measure; the setter keeps it within 0 to 1.
   */
  private double blendRatio;
  /**
   * Used as a tolerance in degrees in isAligned and as a coordinate tolerance in intersects and
   * isCompatible.
   */
  private static final double ALIGN_EPSILON = 0.51;
  /**
   * Distance limit in angleScore when the placement margin is negative.
   */
  private static final int DEFAULT_LIMIT = 40;
  /**
   * Maps each label to its slot in the parallel arrays below; slots follow step order and then
   * cursor order.
   */
  private Map<Object, Object> indexByItem;
  /**
   * Maps each label to the step that holds it; measure uses this to get that step's result size.
   */
  private Map<Object, Object> stepByItem;
  /**
   * Parallel arrays, one entry per slot. The overlap sums fed by the add methods go into measure
   * as 1 - value when the value is at most 1, and as 0 above that.
   */
  private double[] speedSamples;
  private double[] deltas;
  private double[] turns;
  private double[] loads;
  private double[] distances;
  private double[] curvatures;
  private double[] penalties;
  /**
   * Largest width times height among all labels, used to normalise the area term in measure.
   */
  private double maxArea;
  private double[] proximities;
  private double[] routes;
  private Metric fallbackScorer;
  /**
   * Lower bound for the middle cost in pathCost.
   */
  private static final double MIN_MIDDLE_COST = 100.0;
  
  public double getBlendRatio()
  {
    return blendRatio;
  }
  
  /**
   * Values outside the range are clamped, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
   */
  public void setBlendRatio(double value)
  {
    int[] trace = LoopGuard.getTraceState();
    if (value < 0.0)
    {
      blendRatio = 0.0;
      if (trace == null) {
        return;
      }
    }
    if (value > 1.0)
    {
      blendRatio = 1.0;
      if (trace == null) {
        return;
      }
    }
    blendRatio = value;
  }
  
  public WeightedScorer(PlacementStep[] steps, Graph graph, EdgeMap distances)
  {
    int[] trace = LoopGuard.getTraceState();
    weightSpeed = 1.5;
    weightLength = 1.0;
    weightCurvature = 1.0;
    weightHeading = 1.0;
    weightPenalty = 1.0;
    weightTurn = 1.0;
    weightLoad = 2.0;
    weightDelay = 1.0;
    weightSignal = 1.0;
    weightCost = 1.0;
    blendRatio = 0.1;
    edgeDistances = distances;
    indexByItem = new HashMap();
    stepByItem = new HashMap();
    // The largest area is found before any other setup, because measure divides each label's area
    // by it.
    maxArea = maxLength(steps);
    
    // Slots must be assigned before the arrays are sized, because the count is the number of
    // labels over all steps. A label that appears in two steps keeps the later slot and the later
    // step.
    int count = indexNodes(steps);
    speedSamples = new double[count];
    deltas = new double[count];
    turns = new double[count];
    loads = new double[count];
    proximities = new double[count];
    this.distances = new double[count];
    curvatures = new double[count];
    penalties = new double[count];
    routes = new double[count];
    
    // This runs after the arrays are created because it writes the proximity and route entries.
    accumulateWeights(steps, graph);
    
    if (SlotNode.isDisabled()) {
      LoopGuard.setTraceState(new int[4]);
    }
  }
  
  public double getWeightDistance() {
    return weightDistance;
  }
  
  public void setWeightDistance(double weightDistance) {
    this.weightDistance = weightDistance;
  }
  
  public double getWeightSignal() {
    return weightSignal;
  }
  
  public void setWeightSignal(double weightSignal) {
    this.weightSignal = weightSignal;
  }
  
  public double getWeightSpeed() {
    return weightSpeed;
  }
  
  public void setWeightSpeed(double weightSpeed) {
    this.weightSpeed = weightSpeed;
  }
  
  public double getWeightTurn() {
    return weightTurn;
  }
  
  public void setWeightTurn(double weightTurn) {
    this.weightTurn = weightTurn;
  }
  
  public double getWeightLoad() {
    return weightLoad;
  }
  
  public void setWeightLoad(double weightLoad) {
    this.weightLoad = weightLoad;
  }
  
  public double getWeightDelay() {
    return weightDelay;
  }
  
  public void setWeightDelay(double weightDelay) {
    this.weightDelay = weightDelay;
  }
  
  public double getWeightCost() {
    return weightCost;
  }
  
  public void setWeightCost(double weightCost) {
    this.weightCost = weightCost;
  }
  
  public double getWeightAngle() {
    return weightAngle;
  }
  
  public void setWeightAngle(double angle) {
    weightAngle = angle;
  }
  
  public double getWeightLength() {
    return weightLength;
  }
  
  public void setWeightLength(double length) {
    weightLength = length;
  }
  
  public double getWeightCurvature() {
    return weightCurvature;
  }
  
  public void setWeightCurvature(double curvature) {
    weightCurvature = curvature;
  }
  
  public double getWeightHeading() {
    return weightHeading;
  }
  
  public void setWeightHeading(double heading) {
    weightHeading = heading;
  }
  
  public double getWeightPenalty() {
    return weightPenalty;
  }
  
  public void setWeightPenalty(double weightPenalty) {
    this.weightPenalty = weightPenalty;
  }
  
  @Override
  public double measure(Label item)
  {
    // Sum of every weight, with the distance and speed weights scaled by the label's offsets. Each
    // term below adds at most its own weight (progress aside), so dividing by this sum gives 1
    // when every term is at its best.
    double total = 
      weightDistance * item.getStartOffset() + weightSpeed * 
      item.getEndOffset() + weightDelay + 
      weightLoad + weightTurn + weightSignal + weightCost + weightAngle + 
      weightLength + 
      getWeightCurvature() + 
      getWeightHeading() + 
      getWeightPenalty();
    
    // A zero weight total would make the division below undefined, so the score is 0.
    if (total == 0.0) {
      return 0.0;
    }
    
    double score = 
      item.getProgress() * weightCost;
    // A label missing from the index makes this unboxing fail.
    int index = ((Number)indexByItem.get(item)).intValue();
    score = score + routes[index] * weightDelay + proximities[index] * weightSignal;
    // The turn sum pairs with the speed weight and the end offset, and the speed-sample sum pairs
    // with the distance weight and the start offset.
    score += 
      (turns[index] > 1.0 ? 0.0 : 1.0 - turns[index]) * weightSpeed * 
      item.getEndOffset();
    
    score += 
      (speedSamples[index] > 1.0 ? 0.0 : 1.0 - speedSamples[index]) * weightDistance * 
      item.getStartOffset();
    
    score += 
      (deltas[index] > 1.0 ? 0.0 : 1.0 - deltas[index]) * weightAngle;
    
    score += 
      (loads[index] > 1.0 ? 0.0 : 1.0 - loads[index]) * weightLength;
    
    score += 
      (distances[index] > 1.0 ? 0.0 : 1.0 - distances[index]) * getWeightCurvature();
    
    score += 
      (curvatures[index] > 1.0 ? 0.0 : 1.0 - curvatures[index]) * getWeightHeading();
    
    score += 
      (penalties[index] > 1.0 ? 0.0 : 1.0 - penalties[index]) * getWeightPenalty();
    
    // Labels in smaller steps score higher: in a step with 4 labels this adds 0.25 times the load
    // weight.
    score += 
      1.0 / ((PlacementStep)stepByItem.get(item)).getResult().size() * weightLoad;
    
    // A label with half the largest area adds 0.5 times the turn weight.
    score += 
      item.getBounds().getWidth() * item.getBounds().getHeight() / maxArea * weightTurn;
    
    score /= total;
    
    // Example: score 0.8, fallback 0.4 and ratio 0.1 give 0.8 × 0.9 + 0.4 × 0.1 = 0.76.
    if ((fallbackScorer != null) && (blendRatio > 0.0))
    {
      score = 
        score * (1.0 - blendRatio) + fallbackScorer.measure(item) * blendRatio;
    }
    
    return score;
  }
  
  /**
   * Finds the smallest distance from any of the label's corners to any segment of its edge's
   * route, then measures how far that is from the wanted margin, with a negative margin treated as
   * 0. Example: a distance of 30 with a margin of 10 gives a deviation of 20, so the score is 0.8.
   * Labels whose state is not a SpanProvider score 0.
   */
  private double proximityScore(Graph graph, Label item)
  {
    int[] trace = LoopGuard.getTraceState();
    LabelState place = item.getState();
    if (!(place instanceof SpanProvider)) {
      return 0.0;
    }
    
    Shape2 bounds = item.getBounds();
    Point[] corners = Shape2.corners(bounds);
    double minDistance = Double.MAX_VALUE;
    
    Edge edge = edgeOf(place, graph);
    PointPath route = graph.getRoute(edge);
    
    NodeProvider cursor = route.pointCursor();
    // The cursor first reads the route's first point; each later point then closes one segment
    // with the point before it.
    Point previous = cursor.findNode();
    cursor.advance();
    
    while (cursor.hasMore())
    {
      LineSegment segment = new LineSegment(previous, cursor.findNode());
      for (int i = 0; i < corners.length; i++)
      {
        double distance = GeometryDistances.segmentToPointDistance(segment, corners[i]);
        if (distance < minDistance) {
          minDistance = distance;
        }
        if (trace != null) {
          break;
        }
      }
      previous = cursor.findNode();
      cursor.advance();
      if (trace != null) {
        break;
      }
    }
    
    // A route with a single point leaves the minimum at Double.MAX_VALUE, so the deviation passes
    // the range and the result is 0.
    double deviation = Math.abs(minDistance - Math.max(0.0, ((SpanProvider)place).getEnd().getMargin()));
    
    if (deviation > PROXIMITY_RANGE) {
      return 0.0;
    }
    
    return 1.0 - deviation / PROXIMITY_RANGE;
  }
  
  private static Edge edgeOf(LabelState state, Graph graph)
  {
    return graph.getEdge((SpanProvider)state);
  }
  
  /**
   * Picks an end cost from the edge's distance array: d[1] when near is set, d[3] when only far is
   * set, and the larger of the two when both are set. When middle is set, a middle cost of 0.3
   * times the summed label lengths, at least 100, competes with it. The result is the larger of
   * the two, capped at 800. Example: near with d[1] = 250 and summed lengths of 200 gives max(250,
   * 100) = 250.
   */
  static final double pathCost(Graph graph, Edge edge, PathValue style, EdgeMap distances)
  {
    int[] trace = LoopGuard.getTraceState();
    
    double[] d = (double[])distances.get(edge);
    
    // Each edge scored here must have an entry in the distance map.
    if (d == null) {
      throw new IllegalStateException("No distances found!");
    }
    
    double endCost = 0.0;
    computed:
    {
      if ((style.isNear() && !style.isNear())
        || (style.isFar() && !style.isFar()))
      {
        if ((style.isNear()) && (style.isFar())) {
          endCost = Math.max(d[0], d[2]);
          if (trace == null) {
            break computed;
          }
        }
        if (style.isNear()) {
          endCost = d[0];
          if (trace == null) {
            break computed;
          }
        }
        endCost = d[2];
        if (trace == null) {
          break computed;
        }
      }
      
      // With neither near nor far set, the end cost stays 0, so only the middle cost can count.
      if ((!style.isNear()) && (!style.isFar())) {
        break computed;
      }
      if ((style.isNear()) && (style.isFar())) {
        endCost = Math.max(d[1], d[3]);
        if (trace == null) {
          break computed;
        }
      }
      if (style.isNear()) {
        endCost = d[1];
        if (trace == null) {
          break computed;
        }
      }
      endCost = d[3];
    }
    
    double middleCost = 0.0;
    if (style.isMiddle())
    {
      middleCost = Math.max(LoopGuard.sumLabelLengths(graph, edge) * 0.3, MIN_MIDDLE_COST);
    }
    
    return Math.min(Math.max(endCost, middleCost), MAX_COST);
  }
  
  /**
   * Distance preference counts when at least one of near, middle and far is set but not all three.
   * Angle preference counts when at least one of left, right and on-edge is set but not all three.
   * When both count, the angle score has twice the weight: 0.6 and 1.0 give (0.6 + 2.0) / 3 ≈
   * 0.867. When neither counts, the label scores 1.0.
   */
  private double routeScore(Graph graph, Label item)
  {
    LabelState state = item.getState();
    if (!(state instanceof SpanProvider)) {
      return 0.0;
    }
    
    PathValue pathValue = ((SpanProvider)state).getEnd();
    Edge edge = edgeOf(state, graph);
    
    boolean useDistance = !((pathValue.isNear()) && (pathValue.isMiddle()) && (pathValue.isFar()))
      && ((pathValue.isNear()) || (pathValue.isMiddle()) || (pathValue.isFar())
        || (pathValue.isNear()) || (pathValue.isFar()));
    
    boolean useAngle = !((pathValue.isLeftOfEdge()) && (pathValue.isRightOfEdge()) && (pathValue.isOnEdge()))
      && ((pathValue.isLeftOfEdge()) || (pathValue.isRightOfEdge()) || (pathValue.isOnEdge()));
    
    if (useDistance && useAngle) {
      return (distanceScore(graph, edge, item, pathValue) + 2.0 * 
        angleScore(graph, edge, item, pathValue)) / 3.0;
    }
    if (useDistance) {
      return distanceScore(graph, edge, item, pathValue);
    }
    if (useAngle) {
      return angleScore(graph, edge, item, pathValue);
    }
    
    return 1.0;
  }
  
  /**
   * Starts a factor at 1 and, for each wanted anchor the label is closer to than pathCost,
   * multiplies it by distance over that cost; the score is 1 - factor. Being within tolerance of
   * an end point or end node returns 1 at once. Example: a cost of 250 with distances of 50 and
   * 100 gives factor 0.2 × 0.4 = 0.08, so the score is 0.92. Distances at or above the cost leave
   * the factor unchanged.
   */
  private double distanceScore(Graph graph, Edge edge, Label item, PathValue value)
  {
    double factor = 1.0;
    double nodeTolerance = NODE_TOLERANCE;
    double d2 = 0.0;
    double maxCost = pathCost(graph, edge, value, edgeDistances);
    
    Shape2 bounds = item.getBounds();
    
    if (value.isNear())
    {
      PointPath path = GraphUtils.computePath(
        graph.getPadding((Object) edge), graph
        .getNodeBounds(edge.getSource()), graph
        .getNodeBounds(edge.getTarget()), 0.0);
      
      // Uses the first point of the computed path, or the edge's source point when the path is
      // empty.
      Point anchor = path.size() > 0 ? path.first() : 
        graph.getSourcePoint(edge);
      
      d2 = 
        GeometryDistances.distanceToPoint(bounds, anchor);
      
      if (Math.abs(d2) <= END_TOLERANCE) return 1.0;
      if (d2 < maxCost) { factor *= d2 / maxCost;
      }
    }
    if (value.isFar())
    {
      PointPath path = GraphUtils.computePath(
        graph.getPadding((Object) edge), graph
        .getNodeBounds(edge.getSource()), graph
        .getNodeBounds(edge.getTarget()), 0.0);
      
      // Uses the last point of the computed path, or the edge's target point when the path is
      // empty.
      Point anchor = path.size() > 0 ? path.last() : 
        graph.getTargetPoint(edge);
      
      d2 = GeometryDistances.distanceToPoint(bounds, anchor);
      
      if (Math.abs(d2) <= END_TOLERANCE) return 1.0;
      if (d2 < maxCost) { factor *= d2 / maxCost;
      }
    }
    if (value.isNear())
    {
      d2 = GeometryDistances.distanceToRect(
        EdgeType.boundsOf(graph, edge.getSource()), bounds);
      
      if (d2 <= nodeTolerance) return 1.0;
      if (d2 < maxCost) { factor *= d2 / maxCost;
      }
    }
    if (value.isFar())
    {
      d2 = GeometryDistances.distanceToRect(
        EdgeType.boundsOf(graph, edge.getTarget()), bounds);
      
      if (d2 <= nodeTolerance) return 1.0;
      if (d2 < maxCost) { factor *= d2 / maxCost;
      }
    }
    if (value.isMiddle())
    {
      PointPath route = graph.getRoute(edge);
      // Takes the segment at floor((size - 1) / 2), so a route of 5 points uses segment 2.
      LineSegment middle = route.segmentAt(
        (int)Math.floor((route.size() - 1) * 0.5));
      
      d2 = 
        GeometryDistances.distanceToPoint(bounds, Point.midpoint(middle
        .getStart(), middle.getEnd()));
      
      if (d2 < maxCost) { factor *= d2 / maxCost;
      }
    }
    return 1.0 - factor;
  }
  
  /**
   * On routes whose last index is above 1, the best match over all segments wins. A segment counts
   * only when it lies within the distance limit, meets the label's box and fits the side rules; it
   * scores 1.0 when aligned with the label and 0.5 otherwise. Shorter routes score 1 or 0 from the
   * side rules alone.
   */
  private double angleScore(Graph graph, Edge edge, Label item, PathValue value)
  {
    int[] trace = LoopGuard.getTraceState();
    PointPath path = graph.getRoute(edge);
    
    if (path.lastIndex() > 1)
    {
      double best = 0.0;
      // Example: a margin of 3 gives a limit of 4.02; a negative margin gives 40.
      double limit = value.getMargin() < 0.0 ? DEFAULT_LIMIT : value.getMargin() + 1.02;
      
      SegmentIterator lineCursor = path.segmentCursor();
      
      while (lineCursor.hasNext())
      {
        LineSegment segment = lineCursor.segment();
        double d3 = GeometryDistances.distanceToEdges(item.getBounds(), segment);
        if (trace != null) {
          return d3;
        }
        
        if ((d3 < limit) && (intersects(item.getBox(), segment)) && 
          isCompatible(item, segment)) {
          best = Math.max(best, isAligned(segment, item) ? 1.0 : 0.5);
        }
        
        lineCursor.advance();
        if (trace != null) {
          break;
        }
      }
      return best;
    }
    
    return isCompatible(item, path.segmentAt(0)) ? 1.0 : 0.0;
  }
  
  /**
   * Tests whether the rectangle and the segment's bounds overlap on each axis. Edges that touch
   * count only when the rectangle starts first. For a nearly vertical segment only the y overlap
   * matters, for a nearly horizontal one only the x overlap, and for any other either axis is
   * enough.
   */
  private static boolean intersects(Rect rect, LineSegment segment)
  {
    Rect bounds = segment.getBounds();
    
    boolean flag1 = rect.getMinY() < bounds.getMinY() ? 
      (rect.getMinY() + rect.getHeight() >= bounds.getMinY()) : 
      (bounds.getMinY() + bounds.getHeight() > rect.getMinY());
    
    boolean flag2 = rect.getMinX() < bounds.getMinX() ? 
      (rect.getMinX() + rect.getWidth() >= bounds.getMinX()) : 
      (bounds.getMinX() + bounds.getWidth() > rect.getMinX());
    
    if (bounds.getWidth() < ALIGN_EPSILON) return flag1;
    if (bounds.getHeight() < ALIGN_EPSILON) return flag2;
    return (flag1) || (flag2);
  }
  
  /**
   * A label direction of exactly (-1, 0) counts as aligned. Otherwise the angle between the
   * segment and the label direction with its x flipped must be within 0.51 degrees of 0, 180 or
   * 360.
   */
  private static boolean isAligned(LineSegment segment, Label item)
  {
    Shape2 bounds = item.getBounds();
    if ((bounds.getDirectionY() == 0.0) && (bounds.getDirectionX() == -1.0)) {
      return true;
    }
    
    double angle = 
      Geometry.toDegrees(Vector2D.angleBetween(segment.getDirection(), new Vector2D(-bounds
      .getDirectionX(), bounds.getDirectionY())));
    
    return (angle < ALIGN_EPSILON) || (Math.abs(angle - 180.0) < ALIGN_EPSILON) || (Math.abs(angle - 360.0) < ALIGN_EPSILON);
  }
  
  /**
   * Checks whether the label's side of the segment matches its span end's left, right or on-edge
   * flags. A label that is not a span fits any segment. A label lying on the segment fits only
   * when on-edge is allowed.
   */
  private static boolean isCompatible(Label item, LineSegment segment)
  {
    if (!(item.getState() instanceof SpanProvider)) { return true;
    }
    
    PathValue pathValue = ((SpanProvider)item.getState()).getEnd();
    Shape2 bounds = item.getBounds();
    Point center = bounds.getCenter();
    boolean leftward = segment.getDeltaX() < 0.0;
    boolean rightward = segment.getDeltaX() > 0.0;
    boolean upward = segment.getDeltaY() < -ALIGN_EPSILON;
    boolean downward = segment.getDeltaY() > ALIGN_EPSILON;
    boolean horizontal = (!upward) && (!downward);
    
    boolean startBend = pathValue.isFlowRelative();
    boolean startLeft = pathValue.isLeftInNorth();
    boolean startRight = pathValue.isRightInNorth();
    boolean startEntry = pathValue.isLeftOfEdge();
    boolean endEntry = pathValue.isRightOfEdge();
    boolean allowsStraight = pathValue.isOnEdge();
    
    if (Shape2.isNearSegment(bounds, segment, -1.02)) {
      return allowsStraight;
    }
    
    // For horizontal segments the side is chosen by comparing the label centre's y with the
    // segment's y. Relative flags also use the direction of travel: a left-of-edge label with
    // relative flags must be below the line when the segment runs rightward.
    if (horizontal)
    {
      double lineY = segment.getStart().getY();
      double centerY = center.getY();
      
      return ((startEntry) && (startLeft) && (centerY < lineY)) || ((startEntry) && (startRight) && (centerY > lineY)) || ((startEntry) && (startBend) && (rightward) && (centerY < lineY)) || ((startEntry) && (startBend) && (leftward) && (centerY > lineY)) || ((endEntry) && (startLeft) && (centerY > lineY)) || ((endEntry) && (startRight) && (centerY < lineY)) || ((endEntry) && (startBend) && (rightward) && (centerY > lineY)) || ((endEntry) && (startBend) && (leftward) && (centerY < lineY));
    }
    
    // Non-horizontal segments are always walked toward decreasing y: start to end when upward, end
    // to start otherwise. This makes the orientation sign mean the same side either way.
    Point from;
    if (upward) {
      from = segment.getStart();
    } else {
      from = segment.getEnd();
    }
    
    Point to = upward ? segment.getEnd() : segment.getStart();
    
    boolean flag1 = orientation(from.x, from.y, to.x, to.y, center.x, center.y) > 0; boolean flag2;
    if (flag1)
    {
      flag2 = ((!startLeft) || (!startEntry)) && ((!startRight) || (!startEntry)) && ((!startBend) || (!upward) || (!startEntry)) && ((!startBend) || (!downward) || (!endEntry));
    }
    else
    {
      flag2 = ((!startLeft) || (!endEntry)) && ((!startRight) || (!endEntry)) && ((!startBend) || (!upward) || (!endEntry)) && ((!startBend) || (!downward) || (!startEntry));
    }
    
    // True when at least one flag combination matches the side the centre lies on.
    return !flag2;
  }
  
  // Side of (x3, y3) relative to the line through (x1, y1) and (x2, y2); collinear points are ordered along it.
  static final int orientation(double x1, double y1, double x2, double y2, double x3, double y3)
  {
    double px = x3 - x1;
    double py = y3 - y1;
    double dx = x2 - x1;
    double dy = y2 - y1;
    
    // Cross product sign. Example: line (0,0) to (1,0) with point (0,1) gives 0·0 - 1·1 = -1.
    double result = px * dy - py * dx;
    
    // For collinear points the dot product places the point: before the start gives -1, between
    // the ends 0, past the end 1. With (0,0), (2,0): x = 3 gives 1, x = 1 gives 0, x = -1 gives
    // -1.
    if (result == 0.0) {
      result = px * dx + py * dy;
      if (result > 0.0) {
        result = (px - dx) * dx + (py - dy) * dy;
        if (result < 0.0) {
          result = 0.0;
        }
      }
    }
    return result < 0.0 ? -1 : result > 0.0 ? 1 : 0;
  }
  
  /**
   * Fills the proximity and route terms for each label. Labels of steps marked done get the best
   * value, 1.0, without any geometry work.
   */
  private void accumulateWeights(PlacementStep[] steps, Graph graph)
  {
    int[] trace = LoopGuard.getTraceState();
    for (int i1 = 0; i1 < steps.length; i1++)
    {
      PlacementStep step = steps[i1];
      boolean flag1 = step.isDone();
      Cursor2 itemCursor = step.getResult().cursor();
      while (itemCursor.hasMore())
      {
        Label item = (Label)itemCursor.current();
        int index = ((Number)indexByItem.get(item)).intValue();
        if (flag1)
        {
          proximities[index] = 1.0;
          routes[index] = 1.0;
        }
        else
        {
          proximities[index] = proximityScore(graph, item);
          routes[index] = routeScore(graph, item);
        }
        
        itemCursor.advance(); if (trace != null) {
          return;
        }
      }
    }
  }
  
  /**
   * Gives out consecutive slots from 0 and records each label's step, then returns the number of
   * slots used.
   */
  private int indexNodes(PlacementStep[] steps)
  {
    int i1 = 0;
    int[] trace = LoopGuard.getTraceState();
    for (int i2 = 0; i2 < steps.length; i2++)
    {
      PlacementStep step = steps[i2];
      Cursor2 itemCursor = step.getResult().cursor();
      while (itemCursor.hasMore())
      {
        Label item = (Label)itemCursor.current();
        
        indexByItem.put(item, Integer.valueOf(i1++));
        stepByItem.put(item, step);
        
        itemCursor.advance(); if (trace != null) {
          break;
        }
      }
      
      if (trace != null)
      {
        return i1;
      }
    }
    return i1;
  }
  
  /**
   * Each add method below sums an OverlapMeasure value into the label's slot. measure later reads
   * these sums, and they cost the label more as they grow.
   */
  void addSpeedSample(Label item, Node2 node, Rect bounds)
  {
    int index = ((Number)indexByItem.get(item)).intValue();
    double d1 = OverlapMeasure.measureTo(item.getBounds(), bounds);
    
    speedSamples[index] += d1;
  }
  
  /**
   * Measures the given bounds rather than the label's own, and adds the result to the load sum.
   */
  void addLoadSample(Label item, Shape2 bounds, Rect rect)
  {
    int index = ((Number)indexByItem.get(item)).intValue();
    double d1 = OverlapMeasure.measureTo(bounds, rect);
    
    loads[index] += d1;
  }
  
  /**
   * Adds the change in overlap between the two rectangles, so the sum can go down when the second
   * overlaps less.
   */
  void addDelta(Label item, Node2 node, Rect p1, Rect p2)
  {
    int index = ((Number)indexByItem.get(item)).intValue();
    Shape2 bounds2 = item.getBounds();
    
    double d1 = OverlapMeasure.measureTo(bounds2, p1);
    double d2 = OverlapMeasure.measureTo(bounds2, p2);
    
    deltas[index] += d2 - d1;
  }
  
  void addDistance(Label item, LineSegment segment)
  {
    int index = ((Number)indexByItem.get(item)).intValue();
    double d1 = OverlapMeasure.measureTo(item.getBounds(), segment);
    
    distances[index] += d1;
  }
  
  void addCurvature(Label item, Rect rect)
  {
    int index = ((Number)indexByItem.get(item)).intValue();
    double d1 = OverlapMeasure.measureTo(item.getBounds(), rect);
    
    curvatures[index] += d1;
  }
  
  void addPenalty(Label item, Rect rect)
  {
    int index = ((Number)indexByItem.get(item)).intValue();
    double d1 = OverlapMeasure.measureTo(item.getBounds(), rect);
    
    penalties[index] += d1;
  }
  
  /**
   * Overlap with a segment of the label's own edge counts half.
   */
  void addTurn(Label item, Edge edge, LineSegment segment)
  {
    int index = ((Number)indexByItem.get(item)).intValue();
    double d1 = OverlapMeasure.measureTo(item.getBounds(), segment);
    
    if ((item.getState() != null) && ((item.getState() instanceof SpanProvider)))
    {
      SpanProvider span = (SpanProvider)item.getState();
      
      if ((edge.getGraph() != null) && ((edge.getGraph() instanceof Graph)) && 
        (edge.equals(((Graph)edge.getGraph()).getEdge(span))))
      {
        d1 /= 2.0;
      }
    }
    
    turns[index] += d1;
  }
  
  /**
   * Goes into the load sum as well: in full for span labels and at one third for EdgeRoute labels.
   */
  void addHeading(Label item, Shape2 bounds, LineSegment segment)
  {
    double d1 = OverlapMeasure.measureTo(bounds, segment);
    int[] trace = LoopGuard.getTraceState();
    int index = ((Number)indexByItem.get(item)).intValue();
    
    if ((item.getState() instanceof SpanProvider))
    {
      loads[index] += d1; if (trace == null) {
        return;
      }
    }
    if ((item.getState() instanceof EdgeRoute))
    {
      loads[index] += d1 * 0.33; }
  }
  
  /**
   * Distances above 0.5 add 0.1 to both labels' load sums; a distance of exactly 0.5 adds nothing.
   */
  void boostPair(Label first, Label second, double distance)
  {
    if (distance > 0.5)
    {
      loads[((Number)indexByItem.get(first)).intValue()] += 0.1;
      loads[((Number)indexByItem.get(second)).intValue()] += 0.1;
    }
  }
  
  /**
   * Returns the largest width times height over all labels, or 0 when there are none.
   */
  private double maxLength(PlacementStep[] steps)
  {
    double d1 = 0.0;
    int[] trace = LoopGuard.getTraceState();
    for (int i1 = 0; i1 < steps.length; i1++)
    {
      Guard items = steps[i1].getResult();
      if (!items.isEmpty()) {
        Iterator iterator = items.iterator();
        
        while (iterator.hasNext())
        {
          Label item = (Label)iterator.next();
          double d2 = item.getBounds().getWidth() * item.getBounds().getHeight();
          if (d2 > d1) {
            d1 = d2;
          }
        }
      }
      if (trace != null)
        return d1;
    }
    return d1;
  }
  
  /**
   * measure uses this scorer only when it is non-null and the blend ratio is above 0.
   */
  public void setFallbackScorer(Metric scorer) {
    fallbackScorer = scorer;
  }
}
