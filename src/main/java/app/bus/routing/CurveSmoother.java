/*
 * Bends the straight edges of a graph into smooth, bundled curves: after hiding self-loops, edges
 * whose descriptor disables snapping, and edges whose end centers coincide, it turns each
 * remaining edge into a polyline and repeatedly moves the inner points. Each move combines a pull
 * toward the two neighbouring points on the same edge with a pull toward the point of equal index
 * on every compatible edge. Compatibility is scored once on the straight edges. The shared
 * segments and neighbors arrays carry state across stages, which double the subdivision while
 * shrinking step and iteration count. Finally, the polylines become simplified bend points.
 */
package app.bus.routing;

import app.graph2.CachedState;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Geometry;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.MutablePoint;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Stopwatch;
import app.layout.ChainLink;
import app.layout.Dimensions;
import app.layout.Graph;
import app.layout.Keys;
import app.layout.LayoutAlgorithm;
import app.layout.LayoutFlags;
import app.layout.PolylineSimplifier;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Smooths edge curves with an iterative force-based algorithm that keeps each edge smooth
 * while pulling the subdivision points of compatible edges toward each other.
 */
public class CurveSmoother extends ChainLink {
    //----------- VARIABLES -----------

    private Stopwatch timer; // Controls max duration

    // External data structures managed throughout algorithm
    private MutablePoint[][] segments;  // Segment points for each edge (core algorithm data)
    private int[][] neighbors;          // Indices of the compatible edges for each edge

    /**
     * Compared with timer.elapsed() after each iteration; the default Integer.MAX_VALUE, widened
     * to long, acts as a very large limit, and the neighbor search stops once elapsed time passes
     * 80% of it.
     */
    private long maxDuration = Integer.MAX_VALUE;

    /**
     * Strength and quality read by layout; a zero in either makes layout skip smoothing entirely.
     */
    private Keys params = new Keys(0.4, 1.0);
    //----------- CONSTANTS -----------


    private static final int MAX_OUTER_PASSES = 6;
    private static final int INITIAL_DEPTH = 1;           // Starting: 2 segments
    private static final int MAX_INNER_PASSES = 90;       //Max iterations per stage
    private static final double SHRINK_FACTOR = 0.6666667; // Iteration decay per stage
    private static final int DEFAULT_DEGREE = 2;

    private static final double STEP_FRACTION = 0.1;      //Movement step size
    private static final double EPSILON = 1e-6;           // Minimum segment/distance to avoid division by zero


    public CurveSmoother() {
        this((LayoutAlgorithm)null);
    }

    public CurveSmoother(@Nullable LayoutAlgorithm algorithm) {
        super(algorithm);
        // The default descriptor has snapping on, so edges without a descriptor of their own take
        // part in smoothing.
        params.getDefaultDescriptor().setSnapping(true);
    }


    public long getMaxDuration() {
        return this.maxDuration;
    }

    /**
     * Zero is accepted and makes every time check pass as soon as any time has elapsed.
     */
    public void setMaxDuration( long maxDuration) {
        if (maxDuration < 0L) {
            throw new IllegalArgumentException("Negative maximum duration: " + maxDuration);
        } else {
            this.maxDuration = maxDuration;
        }
    }

    //-----------SMOOTHING ENTRY POINT -----------

    public @Nonnull Keys getParams() { return params; }

    /**
     * Runs the steps in a fixed order: filter edges, sample start and end centers, build
     * three-point polylines and the neighbor table, run the staged smoothing, then turn the
     * polylines into bend points and post-process them.
     */
    @Override
    public void layout( @Nonnull Graph chain) {
        propagate(chain);
        if (params.getStrength() != 0 && params.getQuality() != 0) {

            // Hide edges that take no part in smoothing and edges whose end points coincide
            NodeGroup gh = new NodeGroup(chain);
            // May be null; resolveState then falls back to the default descriptor for every edge.
            Reader bendInspector = chain.getReader(Keys.EDGE_BUNDLE_DESCRIPTOR_KEY);
            EdgeIterator ei = chain.edgeIterator();

            while(ei.ok()) {
                Edge edge = ei.edge();
                if (edge.isSelfLoop()) {
                    gh.deleteEdge(edge);
                } else {
                    LayoutFlags descriptor = this.resolveState(edge, bendInspector);
                    Node2 source = edge.source();
                    Node2 target = edge.target();
                    if (!descriptor.isSnapping()) {
                        gh.deleteEdge(edge);
                    } else {
                        // Centers that coincide within EPSILON would give a zero-length edge,
                        // which projectPoint divides by when scoring compatibility.
                        boolean sameX = Math.abs(chain.getCenterX(source) - chain.getCenterX(target)) < EPSILON;
                        if (sameX && Math.abs(chain.getCenterY(source) - chain.getCenterY(target)) < EPSILON) {
                            gh.deleteEdge(edge);
                        }
                    }
                }
                ei.next();
            }

            // Init
            double topForce = MAX_INNER_PASSES;
            // Step scales with quality; quality 1.0 gives 0.1 in the first stage, then 0.05, 0.025
            // and so on as stages halve it.
            double alpha = STEP_FRACTION * this.params.getQuality();
            int degree = INITIAL_DEPTH;

            // Initialize segments
            Edge[] edges = chain.getEdgeArray();
            // Filled through segmentLength, so every entry is at least EPSILON; these lengths are
            // divisors in angleFactor and computeDerivatives.
            double[] lengths = new double[edges.length];
            Point[] starts = new Point[edges.length];
            Point[] ends = new Point[edges.length];

            for(int i = 0; i < edges.length; ++i) {
                starts[i] = chain.getCenter(edges[i].source());
                ends[i] = chain.getCenter(edges[i].target());
                lengths[i] = segmentLength(starts[i], ends[i]);
            }

            // Started after sampling, so the budget covers the neighbor search and the smoothing
            // loop.
            this.timer = new Stopwatch();
            CachedState cachedState = CachedState.of(chain);
            // degree is 1 here, which makes each edge start as its start center, midpoint and end
            // center.
            this.buildSegments(degree, starts, ends);
            // Compatibility is judged once on the straight edges and reused unchanged in every
            // stage.
            this.buildNeighbors(edges, lengths, starts, ends, cachedState);
            // Core Smoothing
            double[][] dx = new double[edges.length][];
            double[][] dy = new double[edges.length][];
            MutablePoint point = new MutablePoint();

            int outerIter;
            for(outerIter = 0; outerIter < MAX_OUTER_PASSES; ++outerIter) {
                for(int iteration = 0; iteration < topForce; ++iteration) {
                    for(int edgeIndex = 0; edgeIndex < edges.length; ++edgeIndex) {
                        point.set(0.0D, 0.0D);
                        // Fresh arrays each iteration, sized degree + 1; slot 0 is never written
                        // by computeDerivatives and stays 0.
                        dx[edgeIndex] = new double[degree + 1];
                        dy[edgeIndex] = new double[degree + 1];
                        // Border points don't move
                        this.computeDerivatives(edgeIndex, degree, alpha, point, dx, dy, lengths);
                    }

                    // All offsets were computed in the loop above before any point moves here, so
                    // every edge reacts to the same positions from the previous iteration,
                    // whatever the edge order.
                    for(int edgeIndex = 0; edgeIndex < edges.length; ++edgeIndex) {
                        for(int pointIndex = 0; pointIndex < degree + 1; ++pointIndex) {
                            MutablePoint p = this.segments[edgeIndex][pointIndex];
                            double offsetX = pointIndex != 0 && pointIndex != degree + 1 ? dx[edgeIndex][pointIndex] : 0.0D;
                            double offsetY = pointIndex != 0 && pointIndex != degree + 1 ? dy[edgeIndex][pointIndex] : 0.0D;
                            p.set(p.getX() + offsetX, p.getY() + offsetY);
                        }
                    }

                    // Checked after a full iteration, so a time-out or stop request leaves every
                    // edge moved the same number of times in this stage.
                    if (this.timer.elapsed() > this.maxDuration || cachedState.isStopRequested()) {
                        break;
                    }
                }

                // Leaving here skips the resampling below, so the points of the current
                // subdivision are the ones converted to bends.
                if (this.timer.elapsed() > this.maxDuration || cachedState.isStopRequested()) {
                    break;
                }

                // Halve the step size and double the subdivision
                alpha /= 2.0D;
                degree *= 2;
                // topForce is fractional and the inner loop runs while its integer counter is
                // below it, so starting from 90 each stage gets fewer iterations on a finer
                // polyline.
                topForce *= SHRINK_FACTOR;
                // Resamples the current curved polylines rather than the straight edges, so the
                // shape from earlier stages carries over; degree runs 1, 2, 4, 8 and onward.
                this.buildSegments(degree, starts, ends);
            }

            // Convert the simplified polylines into bend points

            for(int i = 0; i < edges.length; ++i) {
                MutablePoint[] segment = this.segments[i];
                Edge edge = edges[i];
                // Interior points within 1.0 of the chord between kept points are dropped.
                ArrayList<MutablePoint> simplifiedPoints = simplify(segment, 0, segment.length - 1, 1.0F);
                Node2 target = edge.target();
                double tX = chain.getCenterX(target);
                double tY = chain.getCenterY(target);
                double closestDist = Double.MAX_VALUE;
                Guard bendPlacementPoints = new Guard();

                // A point is kept only if strictly closer to the target than every point kept
                // before; the first point is always kept because closestDist starts at
                // Double.MAX_VALUE. Distances 50, 30, 35, 30, 0 keep 50, 30 and 0, and the split
                // point that simplify lists twice is not added twice.
                for(int pointIndex = 0; pointIndex < simplifiedPoints.size(); ++pointIndex) {
                    MutablePoint p = simplifiedPoints.get(pointIndex);
                    double dist = p.distanceTo(tX, tY);
                    if (dist < closestDist) {
                        closestDist = dist;
                        bendPlacementPoints.add(new Point(p.getX(), p.getY()));
                    }
                }

                chain.setBendPoints(edge, bendPlacementPoints);
            }

            (new PolylineSimplifier()).layout(chain);
            // Reads descriptors again, so it needs the same reader used for filtering.
            this.storeResults(chain, bendInspector);
            gh.flushPendingEdges();
        }
    }

    /**
     * Collects edges whose descriptor is marked reversed into a boolean EdgeMap and runs a
     * Dimensions layout with that map registered under the key Dimensions reports for selected
     * edges. The reader is removed afterwards so the map does not stay on the graph, and with no
     * reversed edges nothing runs.
     */
    private void storeResults(Graph chain, Reader bendInspector) {
        Dimensions cp = new Dimensions((LayoutAlgorithm)null);
        Object dpKey = cp.getSelectedEdgesDpKey();
        EdgeMap reversedEdges = chain.createEdgeMap();
        boolean anyReversed = false;
        EdgeIterator ei = chain.edgeIterator();

        while(ei.ok()) {
            Edge edge = ei.edge();
            LayoutFlags descriptor = this.resolveState(edge, bendInspector);
            if (descriptor.isReversed()) {
                reversedEdges.setBool(edge, true);
                anyReversed = true;
            }

            ei.next();
        }

        if (anyReversed) {
            chain.addReader(dpKey, reversedEdges);
            cp.layout(chain);
            chain.removeReader(dpKey);
        }

    }

    //HULPFUNCIES

    private void buildSegments(int degree, Point[] starts, Point[] ends) {
        // Degree 1 starts fresh from the straight edges; any other degree resamples the polylines
        // already held in segments, so the first call must use degree 1.
        if (degree == 1) {
            this.segments = new MutablePoint[starts.length][];
        }

        ArrayList<MutablePoint> tmp = new ArrayList();

        for(int i = 0; i < starts.length; ++i) {
            Point t = starts[i];
            Point s = ends[i];
            if (degree == 1) {
                this.segments[i] = new MutablePoint[3];
                this.segments[i][0] = new MutablePoint(t.x, t.y);
                this.segments[i][1] = new MutablePoint((t.x + s.x) / 2.0D, (t.y + s.y) / 2.0D);
                this.segments[i][2] = new MutablePoint(s.x, s.y);
            } else {
                double totalLength = 0.0D;

                for(int j = 1; j < this.segments[i].length; ++j) {
                    totalLength += this.segments[i][j].distanceTo(this.segments[i][j - 1].getX(), this.segments[i][j - 1].getY());
                }

                // Divides the current arc length into degree + 1 equal pieces. Example: a straight
                // edge of length 12 held as 0, 6, 12 with degree 2 gives spacing 4; the walk emits
                // points at 4 and 8, then the end at 12, which makes degree + 2 points.
                double spacing = totalLength / (double)(degree + 1);
                double remainingLength = spacing;
                tmp.clear();
                tmp.add(new MutablePoint(t.x, t.y));

                for(int j = 1; j < this.segments[i].length; ++j) {
                    double prevX = this.segments[i][j - 1].getX();
                    double prevY = this.segments[i][j - 1].getY();
                    double w = this.segments[i][j].distanceTo(prevX, prevY);

                    // remainingLength is the distance still needed before the next sample and
                    // carries over between pieces; with the strict comparison a sample that lands
                    // exactly on a joint is emitted at the start of the next piece with ratio 0.
                    while(w > remainingLength) {
                        double ratio = remainingLength / w;
                        double newX = prevX + ratio * (this.segments[i][j].getX() - prevX);
                        double newY = prevY + ratio * (this.segments[i][j].getY() - prevY);
                        tmp.add(new MutablePoint(newX, newY));
                        prevX = newX;
                        prevY = newY;
                        w -= remainingLength;
                        remainingLength = spacing;
                    }

                    remainingLength -= w;
                }

                // The end is appended from ends rather than from the walk, so the last point is
                // exact regardless of rounding in the spacing.
                tmp.add(new MutablePoint(s.x, s.y));
                this.segments[i] = tmp.toArray(new MutablePoint[tmp.size()]);
            }
        }
    }


    /**
     * Multiplies four factors that are each at most 1 and compares with 1 - strength; strength 0.4
     * needs a score of 0.6, and strength 1.0 lowers the threshold to 0, which any non-negative
     * score meets.
     */
    private boolean shouldMerge(int i, int j, Point[] starts, Point[] ends, double[] lengths) {
        Point t1 = starts[i];
        Point s1 = ends[i];
        Point t2 = starts[j];
        Point s2 = ends[j];
        double l1 = lengths[i];
        double l2 = lengths[j];
        double angleScore = angleFactor(t1, s1, t2, s2, l1, l2);
        double lengthScore = harmonicMean(l1, l2);
        double distanceScore = distanceFactor(t1, s1, t2, s2, l1, l2);
        double overlapScore = overlapScore(t1, s1, t2, s2);
        double score = angleScore * lengthScore * distanceScore * overlapScore;
        double threshold = 1.0D - this.params.getStrength();
        return score >= threshold;
    }

    /**
     * Uses the absolute cosine, so direction does not matter: parallel or opposite edges give 1
     * and perpendicular edges give 0.
     */
    private double angleFactor(Point t1, Point s1, Point t2, Point s2, double l1, double l2) {
        double deltaX1 = s1.x - t1.x;
        double deltaY1 = s1.y - t1.y;
        double deltaX2 = s2.x - t2.x;
        double deltaY2 = s2.y - t2.y;
        double dotProduct = deltaX1 * deltaX2 + deltaY1 * deltaY2;
        double cosAngle = dotProduct / (l1 * l2);
        return Math.abs(cosAngle);
    }

    /**
     * Equal lengths give 1; lengths 1 and 3 give arithmetic mean 2 and 2 / (2/1 + 3/2), about
     * 0.571.
     */
    private double harmonicMean(double l1, double l2) {
        double arithmeticMean = (l1 + l2) / 2.0D;
        return 2.0D / (arithmeticMean / Math.min(l1, l2) + Math.max(l1, l2) / arithmeticMean);
    }

    /**
     * Two edges of length 10 whose midpoints are 10 apart score 10 / (10 + 10) = 0.5; coinciding
     * midpoints score 1.
     */
    private double distanceFactor(Point t1, Point s1, Point t2, Point s2, double l1, double l2) {
        Point mid1 = new Point((t1.x + s1.x) / 2.0D, (t1.y + s1.y) / 2.0D);
        Point mid2 = new Point((t2.x + s2.x) / 2.0D, (t2.y + s2.y) / 2.0D);
        double avgLength = (l1 + l2) / 2.0D;
        double midpointDist = mid1.distanceTo(mid2);
        return avgLength / (avgLength + midpointDist);
    }

    /**
     * Taking the minimum means both edges must overlap when each is projected onto the other.
     */
    private double overlapScore(Point t1, Point s1, Point t2, Point s2) {
        double overlap1 = this.halfOverlap(t1, s1, t2, s2);
        double overlap2 = this.halfOverlap(t2, s2, t1, s1);
        return Math.min(overlap1, overlap2);
    }

    /**
     * Projects the second edge onto the line through the first; the score is 1 when the projected
     * midpoint meets the first edge's midpoint and reaches 0 once the offset is half the projected
     * length. Example: first (0,0)-(10,0), second (10,1)-(16,1) projects to 10..16, midpoint
     * offset 8, and 1 - 16/6 clamps to 0.
     */
    private double halfOverlap(Point t1, Point s1, Point t2, Point s2) {
        Point projT2 = this.projectPoint(t1, s1, t2);
        Point projS2 = this.projectPoint(t1, s1, s2);
        Point mid1 = new Point((projT2.x + projS2.x) / 2.0D, (projT2.y + projS2.y) / 2.0D);
        Point mid2 = new Point((t1.x + s1.x) / 2.0D, (t1.y + s1.y) / 2.0D);
        double projDist = mid2.distanceTo(mid1);
        double lineLen = projT2.distanceTo(projS2);
        return Math.max(0.0D, 1.0D - 2.0D * projDist / lineLen);
    }

    /**
     * r is the dot product of (point - t) and (s - t) over the squared length, written with
     * sign-flipped factors; the projection is onto the infinite line, so r may fall outside 0..1.
     * Example: t (0,0), s (10,0), point (3,4) gives r 0.3 and (3,0). Needs t and s distinct.
     */
    private Point projectPoint(Point t, Point s, Point point) {
        double t_x = t.x;
        double t_y = t.y;
        double s_x = s.x;
        double s_y = s.y;
        double vecLen = Math.sqrt((s_x - t_x) * (s_x - t_x) + (s_y - t_y) * (s_y - t_y));
        double r = ((t_y - point.y) * (t_y - s_y) - (t_x - point.x) * (s_x - t_x)) / (vecLen * vecLen);
        double x = t_x + r * (s_x - t_x);
        double y = t_y + r * (s_y - t_y);
        return new Point(x, y);
    }

    /**
     * The bendInspector parameter here carries the edge lengths passed on to shouldMerge. Each
     * pair is tested once with j > i and recorded on both sides, so the relation is symmetric; a
     * stop leaves later edges with only the pairs found so far, but every neighbors entry is still
     * filled, possibly empty.
     */
    private void buildNeighbors(Edge[] edges, double[] bendInspector, Point[] starts, Point[] ends, CachedState cachedState) {
        ElementSet[] sets = new ElementSet[edges.length];

        int outerIter;
        for(outerIter = 0; outerIter < edges.length; ++outerIter) {
            sets[outerIter] = new ElementSet();
        }

        this.neighbors = new int[edges.length][];

        int i;
        for(i = 0; i < edges.length - 1; ++i) {
            if (this.timer.elapsed() > this.maxDuration * 0.8 || cachedState.isStopRequested()) {
                break;
            }

            Edge e1 = edges[i];

            for(int j = i + 1; j < edges.length; ++j) {

                if (this.shouldMerge(i, j, starts, ends, bendInspector)){
                    sets[i].add(edges[j]);
                    sets[j].add(e1);
                }

            }
        }

        for(i = 0; i < sets.length; ++i) {
            ElementSet nc = sets[i];
            if (nc != null) {
                outerIter = 0;
                int[] neighbors = new int[nc.size()];
                ListNode ft = nc.head();

                while(ft != null) {
                    // Values come from Edge.index() and later index segments, so they must equal
                    // positions in the edges array.
                    neighbors[outerIter++] = ((Edge)ft.getValue()).index();
                    ft = ft.getPrev();
                }

                this.neighbors[i] = neighbors;
            }
        }

    }

    /**
     * The step shrinks with edge length and subdivision: length 100 at degree 1 gives 0.1 / 200 =
     * 0.0005. Only inner indices 1 to degree get offsets, and applySmoothing must run first
     * because it overwrites point while applyRepulsion adds to it.
     */
    private void computeDerivatives(int i, int degree, double alpha, MutablePoint point, double[][] dx, double[][] dy, double[] segmentLengths) {
        double effectiveAlpha = STEP_FRACTION / (segmentLengths[i] * (double)(degree + 1));

        for(int j = 1; j < degree + 1; ++j) {
            point.set(0.0D, 0.0D);
            this.applySmoothing(i, j, effectiveAlpha, alpha, point);
            this.applyRepulsion(i, j, alpha, point);
            dx[i][j] = point.getX();
            dy[i][j] = point.getY();
        }

    }

    /**
     * Sums the vectors to both neighbours, which is zero when the point sits at their midpoint.
     * Example: prev (0,0), point (5,3), next (10,0) give (0,-6), a pull back toward the chord,
     * then scaled by both factors.
     */
    private void applySmoothing(int i, int j, double alpha, double alpha2, MutablePoint point) {
        MutablePoint pi_prev = this.segments[i][j - 1];
        MutablePoint pi = this.segments[i][j];
        MutablePoint pi_next = this.segments[i][j + 1];
        double smoothX = pi_prev.getX() - pi.getX() + pi_next.getX() - pi.getX();
        double smoothY = pi_prev.getY() - pi.getY() + pi_next.getY() - pi.getY();
        point.set(alpha2 * (smoothX * alpha), alpha2 * (smoothY * alpha));
    }

    /**
     * Adds, for each compatible edge k, a unit vector from this point toward point j of edge k, so
     * n neighbours move the point by at most n times alpha. Requires segments[k] to have an index
     * j; points within EPSILON on both axes are skipped so the distance never is zero.
     */
    private void applyRepulsion(int i, int j, double alpha, MutablePoint point) {
        MutablePoint piPrime = this.segments[i][j];
        double fkRepulsiveX = 0.0D;
        double fkRepulsiveY = 0.0D;
        int[] edgeNeighbors = this.neighbors[i];
        int neighborCount = edgeNeighbors.length;

        for(int n = 0; n < neighborCount; ++n) {
            int k = edgeNeighbors[n];
            if (i != k) {
                MutablePoint pkPrime = this.segments[k][j];
                double deltaX = pkPrime.getX() - piPrime.getX();
                double deltaY = pkPrime.getY() - piPrime.getY();
                if (Math.abs(deltaX) > EPSILON || Math.abs(deltaY) > EPSILON) {
                    double distSq = piPrime.distanceTo(pkPrime.getX(), pkPrime.getY());
                    double distInv = 1.0D / distSq;
                    fkRepulsiveX += deltaX * distInv;
                    fkRepulsiveY += deltaY * distInv;
                }
            }
        }

        point.set(point.getX() + alpha * fkRepulsiveX, point.getY() + alpha * fkRepulsiveY);
    }

    // ========== Utilities ==========

    private static double segmentLength(Point a, Point b) {
        // Keeps lengths positive since they are used as divisors.
        return Math.max(a.distanceTo(b), EPSILON);
    }

    /**
     * Splits recursively at the point farthest from the chord start-end while that distance
     * exceeds tolerance; the split point appears twice, last in the left part and first in the
     * right. A range without interior points returns its two ends, and the list holds the same
     * MutablePoint objects as the input array.
     */
    private static ArrayList<MutablePoint> simplify(MutablePoint[] points, int start, int end, float tolerance) {
        float maxDistance = 0.0F;
        int farthest = start;
        ArrayList<MutablePoint> result = new ArrayList();

        for(int i = start + 1; i < end; ++i) {
            float dist = (float)Geometry.distanceToSegment(points[i].getX(), points[i].getY(), points[start].getX(), points[start].getY(), points[end].getX(), points[end].getY());
            if (dist > maxDistance) {
                farthest = i;
                maxDistance = dist;
            }
        }

        if (maxDistance > tolerance) {
            ArrayList<MutablePoint> leftPart = simplify(points, start, farthest, tolerance);
            ArrayList<MutablePoint> rightPart = simplify(points, farthest, end, tolerance);
            result.addAll(leftPart);
            result.addAll(rightPart);
        } else {
            result.add(points[start]);
            result.add(points[end]);
        }

        return result;
    }

    private LayoutFlags resolveState(Edge edge, Reader bendInspector) {
        // Falls back to the default descriptor when there is no reader or it has no value for this
        // edge.
        return bendInspector != null && bendInspector.read(edge) != null ? (LayoutFlags)bendInspector.read(edge) : this.getParams().getDefaultDescriptor();
    }

}
