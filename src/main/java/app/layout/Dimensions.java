package app.layout;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Geometry;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.ListNode;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Vector2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layout stage which fits Bezier curves to a layout's edge routes. Routes are
 * split into runs of collinear points, which become straight curve segments,
 * and the remaining points, through which Bezier curves are fitted.
 * <p/>
 * The edges to process can be selected by a DataProvider key, see
 * #setSelectedEdgesDpKey(Object).
 */
public class Dimensions extends ChainLink {

    @Nonnull
    public final static Key<Boolean> affectedEdgesKey = new Key<>(
            Boolean.class, Dimensions.class,
            "CurveFittingLayoutStage", "DefaultAffectedEdgesDpKey");
    private static final int maxIterations = 5;
    private static final double epsilon = 0.000001d;
    private static final double one = 1d;
    private static final double[] xBuffer = new double[4];
    private static final double[] yBuffer = new double[4];
    // Maximum distance of curve points to their original points, measured in pixels.
    private double maxError = 4d;
    private Object selectedEdgesDpKey;
    // Minimal allowed ratio of straight line handles and edge length.
    private double ratio = 0.33d;

    /**
     * Creates an instance with a maximum error of 4 pixel and no core layouter.
     */
    public Dimensions() {
        this(null);
    }

    /**
     * Creates an instance of the edge curve fitting layout stage for the given
     * core layouter.
     */
    public Dimensions(@Nullable Layouter coreLayouter) {
        super(coreLayouter);
        // The default key is set here, so getSelectedEdgesDpKey never returns null.
        selectedEdgesDpKey = affectedEdgesKey;
    }

    /**
     * Returns the maximum allowed deviation from the orginal line points, measured in pixels.
     *
     * @return The maximum position error.
     */
    public double getMaxError() {
        return maxError;
    }

    /**
     * Configures the maximum allowed deviation from the orginal line points,
     * measured in pixels.
     *
     * @param error The maximum deviation, the minimum is 0d.
     */
    public void setMaxError(double error) {
        if (error < 0.0d) {
            throw new IllegalArgumentException(
                    "Maximum allowed error may not be negative.");
        }
        // With 0, no deviation is ever below the limit and the squared limit is 0. Every part is
        // then split down to single point pairs, one cubic each.
        maxError = error;
    }

    /**
     * Returns the minimal ratio of the straight line handles in comparison to
     * edge length. By setting this value to 0.5d, the stage will place handles
     * at 50% and 50% of the line length forward or backwards.
     *
     * @return The ratio, in range of [0.0, 0.5].
     */
    public double getRatio() {
        return ratio;
    }

    /**
     * Sets the minimal ratio of the straight line handles in comparison to
     * edge length.
     *
     * @param ratio The ratio, in range of [0.0, 0.5].
     */
    public void setRatio(double ratio) {
        if (ratio < 0.0d || ratio > 0.5) {
            throw new IllegalArgumentException(
                    "Ratio must be within [0.0, 0.5]");
        }
        this.ratio = ratio;
    }

    @Nonnull
    public Object getSelectedEdgesDpKey() {
        return selectedEdgesDpKey;
    }

    public void setSelectedEdgesDpKey(@Nonnull Object selectedEdgesDpKey) {
        // The check is kept despite @Nonnull, since that annotation is not enforced at run time.
        if (selectedEdgesDpKey == null) {
            throw new IllegalArgumentException(
                    "Selected Edges DataProvider key may not be null");
        }
        this.selectedEdgesDpKey = selectedEdgesDpKey;
    }

    @Override
    public void layout(@Nonnull Graph graph) {
        // Propagation happens before any route is read below.
        if (getNext() != null) propagate(graph);
        Reader selected = graph.getReader(getSelectedEdgesDpKey());
        for (EdgeIterator ei = graph.edgeIterator(); ei.hasNext(); ei.next()) {
            Edge edge = ei.currentEdge();
            if (selected != null) {
                // Without a reader for the key every edge is processed; with one, only edges
                // reading true are processed.
                if (!selected.readBoolean(edge)) continue;
            }
            Guard bp = graph
                    .getRouteChain(edge);
            // Route has no bend points.
            if (bp.size() <= 2) continue;
            // If edge is bendable and has a single bend point, we're done.
            if (edge.isSelfLoop() && bp.size() == 3) continue;
            collapseNearPoints(bp);
            Guard newBendPoints = new Guard();
            for (Cursor2 ci = splitIntoSegments(bp)
                    .cursor(); ci.hasMore(); ci.advance()) {
                CurveSegment segment = (CurveSegment) ci.current();
                Point[] points = segment.points;
                // Consecutive segments share their joint point: an open slice ends on the index
                // where the next closed slice starts, and the other way round. Dropping the
                // current tail before appending keeps that joint from appearing twice.
                if (!newBendPoints.isEmpty())
                    newBendPoints.unlink(newBendPoints.tail());

                Guard fittedPoints;
                if (segment.closed) {
                    fittedPoints = createLinePath(points);
                } else {
                    fittedPoints = fitCurve(points);
                    adjustHandles(fittedPoints);
                }
                newBendPoints.addAll(fittedPoints);
            }
            graph.setBendPoints(edge, newBendPoints);
        }
    }

    /**
     * Fits Bezier curves through <code>points</code>.
     *
     * @param points Line to be fitted
     * @return Bezier curve path
     */
    private Guard fitCurve(Point[] points) {
        // resultPath is replaced on every call and filled by appendPoints during the recursion, so
        // it holds only this part's curve.
        this.resultPath = new Guard();
        int first = 0;
        int last = points.length - 1;
        // The end tangents need a neighbour point, so points must hold at least two entries.
        Vector2D tan1 = forwardTangent(points, first);
        Vector2D tan2 = backwardTangent(points, last);
        fitSegment(points, first, last, tan1, tan2);
        return resultPath;
    }

    // The Bezier curve which is the result of the fitting.
    private Guard resultPath;

    /**
     * Fits Bezier curves through <code>points</code>.
     *
     * @param points Line to be fitted
     * @param start  Start index
     * @param end    End index
     * @param tan1   Tangent vector of the first point
     * @param tan2   Tangent vector of the last point
     */
    private void fitSegment(Point[] points, int start, int end, Vector2D tan1,
                            Vector2D tan2) {
        // Is it a line?
        if ((end - start + 1) == 2) {
            // Two points leave nothing to fit, so the handles go a third of the chord along each
            // tangent.
            double distance = Point.distance(points[end], points[start]) / 3.0d;
            Point[] bezCurve = new Point[4];
            bezCurve[0] = points[start];
            bezCurve[3] = points[end];
            bezCurve[1] = new Point(bezCurve[0].x + tan1.getX() * distance,
                    bezCurve[0].y + tan1.getY() * distance);
            bezCurve[2] = new Point(bezCurve[3].x + tan2.getX() * distance,
                    bezCurve[3].y + tan2.getY() * distance);
            appendPoints(bezCurve);
            return;
        }
        // Parameterize points by their chord lengths.
        double[] parameters = cumulativeChordLengths(points, start, end);
        Point[] bezierCurve = estimateControlPoints(points, start, end,
                parameters, tan1, tan2);
        double[] maxAndIndex = findMaxDeviation(points, start, end, parameters,
                bezierCurve);
        if (maxAndIndex[0] < maxError) {
            appendPoints(bezierCurve);
            return;
        }
        int splitPoint = (int) maxAndIndex[1];
        // If error not too large, try some reparameterization and iteration.
        if (maxAndIndex[0] < (maxError * maxError)) {
            for (int i = 0; i < maxIterations; i++) {
                reparameterize(points, start, end, parameters, bezierCurve);
                bezierCurve = estimateControlPoints(points, start, end,
                        parameters, tan1, tan2);
                maxAndIndex = findMaxDeviation(points, start, end, parameters,
                        bezierCurve);
                if (maxAndIndex[0] < maxError) {
                    appendPoints(bezierCurve);
                    return;
                }
            }
            splitPoint = (int) maxAndIndex[1];
        }

        Vector2D centerTan = centerTangent(points, splitPoint);
        fitSegment(points, start, splitPoint, tan1, centerTan);
        // This must come after the first recursive call, because the same vector object is reused.
        // The right-hand half needs the split point's tangent pointing the other way.
        centerTan.scale(-1.0d);
        fitSegment(points, splitPoint, end, centerTan, tan2);
    }

    /**
     * Appends <code>points</code> to the result curve.
     *
     * @param points The Bezier curve points to append
     */
    private void appendPoints(Point[] points) {
        if (resultPath == null) resultPath = new Guard();
        for (int i = 0; i < points.length; i++) {
            // Adjacent cubic pieces share an end point, so the first piece adds all four points
            // and each later piece adds three. A path of k pieces therefore has 3k + 1 points,
            // which adjustHandles relies on when it steps three nodes at a time.
            if (!resultPath.isEmpty() && (i == 0)) // Don't append first.
                continue;
            resultPath.add(points[i]);
        }
    }

    /**
     * Fixes Bezier handles: places the handles of collinear curve segments
     * at the configured ratio, see #getRatio().
     *
     * @param curveWithDirs Bezier curve to adjust
     */
    private void adjustHandles(Guard curveWithDirs) {
        // This walks one cubic piece at a time: start, two handles, end, with the end reused as
        // the next piece's start. Only pieces whose four points are all collinear get their
        // handles moved, placed as in createLinePath.
        ListNode node = curveWithDirs.head();
        while (node != null && node.getPrev() != null
                && node.getPrev().getPrev() != null
                && node.getPrev().getPrev().getPrev() != null) {
            Point p1 = (Point) node.getValue();
            Point p2 = (Point) node.getPrev().getValue();
            Point p3 = (Point) node.getPrev().getPrev().getValue();
            Point p4 = (Point) node.getPrev().getPrev().getPrev().getValue();

            if (Geometry.isCollinear(p1, p2, p3)) {
                if (Geometry.isCollinear(p1, p2, p4)) {
                    node.getPrev().setValue(new Point(
                            p1.x + (p4.x - p1.x) * ratio,
                            p1.y + (p4.y - p1.y) * ratio));
                    node.getPrev().getPrev().setValue(new Point(
                            p1.x + (p4.x - p1.x) * (one - ratio),
                            p1.y + (p4.y - p1.y) * (one - ratio)));
                }
            }

            node = node.getPrev().getPrev().getPrev();
        }

    }

    /**
     * Fits a line between first and last point, with handles being placed
     * at long and short line ratios, see #getRatio()
     *
     * @param line Line to turn into a curve
     * @return The curve representation
     */
    private Guard createLinePath(Point[] line) {
        Guard path = new Guard();
        Point p0 = line[0];
        Point p3 = line[line.length - 1];
        // With ratio 0.33 from (0,0) to (100,0), the handles go to (33,0) and (67,0). Ratio 0.5
        // puts both at (50,0).
        Point p1 = new Point(p0.x + (p3.x - p0.x) * ratio,
                p0.y + (p3.y - p0.y) * ratio);
        Point p2 = new Point(p0.x + (p3.x - p0.x) * (one - ratio),
                p0.y + (p3.y - p0.y) * (one - ratio));
        path.add(p0);
        path.add(p1);
        path.add(p2);
        path.add(p3);
        return path;
    }

    /**
     * Container class for segment type marking.
     */
    private static class CurveSegment {

        public CurveSegment(Point[] points, boolean closed) {
            this.points = points;
            this.closed = closed;
        }

        Point[] points;
        boolean closed;
    }

    /**
     * Splits and marks <code>chain</code> into <code>CurveSegment</code> units.
     *
     * @param chain        The circuit to be splitted
     * @return A chain of <code>CurveSegment</code>
     */
    private Guard splitIntoSegments(Guard chain) {
        Guard segments = new Guard();

        Point[] pointArray = new Point[chain.size()];
        int index = 0;
        for (Cursor2 rc = chain.cursor(); rc.hasMore(); rc.advance()) {
            pointArray[index++] = (Point) rc.current();
        }
        boolean lineOpen = false; // If a run of non-collinear points is open, its start index is here.
        int lineStart = 0;
        int trinity = 3;
        int i = 0;
        // The window needs four points, so i stops at length - 4. A window counts as straight when
        // both the third and the fourth point lie on the line through the first two.
        while (i < pointArray.length - trinity) {
            Point p1 = pointArray[i];
            Point p2 = pointArray[i + 1];
            Point p3 = pointArray[i + 2];
            Point p4 = pointArray[i + 3];

            if (!Geometry.isCollinear(p1, p2, p3)
                    || !Geometry.isCollinear(p1, p2, p4)) {
                if (!lineOpen) {
                    lineOpen = true;
                    lineStart = i;
                }
                i++;
            } else {
                if (lineOpen) {
                    lineOpen = false;
                    // The open slice ends at i + 1, the first point of the closed slice added
                    // next, so the two share a joint point.
                    segments.add(sliceSegment(pointArray, lineStart, i + 1,
                            false));
                }
                // The run is extended while later points stay on the line through p1 and p2. When
                // a non-collinear point follows, or the run reaches the last point, arcEnd becomes
                // the last collinear index. The closed slice runs from arcStart + 1, or from 0 when
                // the route starts with the run, to arcEnd - 1, and scanning resumes at
                // arcEnd - 1 so the next slice starts on that joint.
                int arcStart = i;
                int arcEnd = i + 3;
                int j = i + 4;
                while (j < pointArray.length) {
                    Point p5 = pointArray[j];
                    if (Geometry.isCollinear(p1, p2, p5)) {
                        j++;
                    } else {
                        arcEnd = j - 1;
                        break;
                    }
                }
                if (j == pointArray.length) arcEnd = j - 1;
                CurveSegment s = sliceSegment(pointArray,
                        arcStart == 0 ? arcStart : arcStart + 1,
                        arcEnd - 1, true);
                segments.add(s);
                i = arcEnd - 1;
                // With fewer than four points left no window fits, so the rest, from i to the last
                // point, becomes one open segment.
                if (i >= pointArray.length - trinity) {
                    segments.add(sliceSegment(pointArray, i, pointArray.length - 1,
                            false));
                    return segments;
                }
            }
        }

        // No straight run was found, or the route has fewer than four points, so the whole route
        // is fitted as a single curve.
        if (segments.isEmpty()) {
            segments.add(new CurveSegment(pointArray, false));
            return segments;
        }
        if (lineOpen) {
            segments.add(sliceSegment(pointArray, lineStart,
                    pointArray.length - 1, false));
        }
        return segments;
    }

    /**
     * Computes the backward tangent vector for line <code>points</code> at index <code>index</code>.
     *
     * @param points Line
     * @param index  Index of point
     * @return Backward tangent vector
     */
    private static Vector2D backwardTangent(Point[] points, int index) {
        Vector2D t = new Vector2D(points[index - 1], points[index]);
        t.normalize();
        return t;
    }

    /**
     * Computes the forward tangent vector for line <code>points</code> at
     * index <code>index</code>.
     *
     * @param points Line
     * @param index  Index of point
     * @return Forward tangent vector
     */
    private static Vector2D forwardTangent(Point[] points, int index) {
        Vector2D t = new Vector2D(points[index + 1], points[index]);
        t.normalize();
        return t;
    }

    /**
     * Computes the tangent vector for line <code>points</code> at index
     * <code>index</code>.
     *
     * @param points Line
     * @param index  Index of point
     * @return Tangent vector
     */
    private static Vector2D centerTangent(Point[] points, int index) {
        // This is a central difference from the previous to the next point, so index needs a
        // neighbour on both sides.
        double x = (points[index - 1].x - points[index + 1].x) / 2.0d;
        double y = (points[index - 1].y - points[index + 1].y) / 2.0d;
        Vector2D center = new Vector2D(x, y);
        center.normalize();
        return center;
    }

    /**
     * Improves each parameter's approximation by a Newton-Raphson step.
     *
     * @param points   The original line
     * @param start    The line part's starting point
     * @param end      The line part's end point
     * @param u        Current parameters
     * @param bezCurve Current Bezier curve
     */
    private static void reparameterize(Point[] points, int start, int end,
                                       double[] u, Point[] bezCurve) {
        for (int i = start; i <= end; i++) {
            // u is indexed relative to start, and each parameter is refined once per call.
            u[i - start] = refineParameter(points[i], bezCurve, u[i - start]);
        }
    }

    /**
     * Performs a newton raphson iteration on a parameter.
     *
     * @param p  Point to project
     * @param c  Curve to project on
     * @param u0 Guess of parameter (i.e. result of chord length) to refine
     * @return The new parameter
     */
    private static double refineParameter(Point p, Point[] c, double u0) {
        // This is a Newton step on f(u) = (Q(u) - P) · Q'(u). subControl1 holds the control points
        // of the first derivative Q' and subControl2 those of the second derivative Q''.
        Point[] subControl1 = new Point[3];
        subControl1[0] = new Point(3.0d * (c[1].x - c[0].x),
                3.0d * (c[1].y - c[0].y));
        subControl1[1] = new Point(3.0d * (c[2].x - c[1].x),
                3.0d * (c[2].y - c[1].y));
        subControl1[2] = new Point(3.0d * (c[3].x - c[2].x),
                3.0d * (c[3].y - c[2].y));

        Point[] subControl2 = new Point[2];
        subControl2[0] = new Point(2.0d * (subControl1[1].x - subControl1[0].x),
                2.0d * (subControl1[1].y - subControl1[0].y));
        subControl2[1] = new Point(2.0d * (subControl1[2].x - subControl1[1].x),
                2.0d * (subControl1[2].y - subControl1[1].y));

        Point pointOnCurve = evaluateBezier(subControl1, u0);
        Point accelerationOnCurve = evaluateBezier(subControl2, u0);

        Point cu = evaluateBezier(c, u0);

        // This is f(u0).
        double deviationProjection = ((cu.x - p.x) * pointOnCurve.x + (cu.y - p.y)
                * pointOnCurve.y);
        // This is f'(u0) = Q' · Q' + (Q - P) · Q''.
        double curve2HypotenuseSquare = ((pointOnCurve.x * pointOnCurve.x) + (pointOnCurve.y * pointOnCurve.y))
                + ((cu.x - p.x) * accelerationOnCurve.x)
                + ((cu.y - p.y) * accelerationOnCurve.y);

        // A zero denominator would divide by zero, so the guess is returned unchanged.
        if (curve2HypotenuseSquare == 0.0d) return u0;

        // If we are going bad, do some corrections.
        if (curve2HypotenuseSquare < 0.0d) {
            curve2HypotenuseSquare = 0.98d;
            deviationProjection = (deviationProjection > 0.0d ? 0.01d : -0.3d);
        }
        return (u0 - (deviationProjection / curve2HypotenuseSquare));
    }

    /**
     * Finds the point with the maximum distance from <code>points</code> and
     * <code>bezCurve</code>
     *
     * @param points   The line part
     * @param first    The part's beginning
     * @param last     The part's ending
     * @param u        Point parameters
     * @param bezCurve The Bezier curve
     * @return The maximum distance and its corresponding index
     */
    private static double[] findMaxDeviation(Point[] points, int first,
                                             int last, double[] u, Point[] bezCurve) {
        int index = (last - first + 1) / 2;
        double maxDist = 0.0d;
        // Only interior points are scanned, and the >= test records a point on the first pass even
        // at distance 0. So whenever there is an interior point, the returned index lies strictly
        // between first and last. That keeps both recursive halves smaller and gives centerTangent
        // a neighbour on each side. Ties go to the later index.
        for (int i = first + 1; i < last; i++) {
            Point p = evaluateBezier(bezCurve, u[i - first]);
            double dist = Point.distance(p, points[i]);
            if (dist >= maxDist) {
                maxDist = dist;
                index = i;
            }
        }
        return new double[]{maxDist, index};
    }

    /**
     * Makes a best guess at bezier control points, using chord lengths and tangents.
     *
     * @param points  The line part
     * @param first   Its inclusive starting index
     * @param last    Its inclusive ending index
     * @param u       Parameters
     * @param tHat1   Start tangent
     * @param tHat2   End tangent
     * @return Array of calculated  Bezier curve
     */
    private static Point[] estimateControlPoints(Point[] points, int first,
                                                 int last, double[] u, Vector2D tHat1, Vector2D tHat2) {
        Point[] bezCurve = new Point[4]; // Bezier curve ctl pnts

        bezCurve[0] = points[first];
        bezCurve[3] = points[last];

        /* Compute the A's */
        double[][] aMat = {new double[2], new double[2]};
        double[] cMat = new double[2];
        // u[i] belongs to points[first + i], since u is indexed from 0 for this part. aMat is
        // symmetric, so [1][0] only mirrors [0][1]. tmp is the point minus the curve built from
        // the two end points alone.
        for (int i = 0; i < last - first + 1; i++) {
            double b0 = bernsteinB0(u[i]);
            double b1 = bernsteinB1(u[i]);
            double b2 = bernsteinB2(u[i]);
            double b3 = bernsteinB3(u[i]);
            double a1X = tHat1.getX() * b1;
            double a1Y = tHat1.getY() * b1;
            double a2X = tHat2.getX() * b2;
            double a2Y = tHat2.getY() * b2;

            aMat[0][0] += dot(a1X, a1Y, a1X, a1Y);
            aMat[1][1] += dot(a2X, a2Y, a2X, a2Y);
            aMat[0][1] += dot(a1X, a1Y, a2X, a2Y);
            aMat[1][0] = aMat[0][1];

            double tmpX = points[first + i].x
                    - (points[last].x * (b3 + b2) + points[first].x * (b1 + b0));
            double tmpY = points[first + i].y
                    - (points[last].y * (b3 + b2) + points[first].y * (b1 + b0));

            cMat[0] += dot(a1X, a1Y, tmpX, tmpY);
            cMat[1] += dot(a2X, a2Y, tmpX, tmpY);
        }
        // Compute the determinants of C and X
        double detAMat = aMat[0][0] * aMat[1][1] - aMat[1][0] * aMat[0][1];
        double detC0AMat = cMat[0] * aMat[1][1] - cMat[1] * aMat[0][1];

        double alpha0;
        double alpha1;
        // The alphas are the handle lengths along tHat1 and tHat2. They solve the 2x2 system aMat
        // · alpha = cMat by Cramer's rule, and a zero determinant falls back to one shared alpha.
        if (detAMat != 0) {
            double detAC1Mat = aMat[0][0] * cMat[1] - aMat[1][0] * cMat[0];
            alpha0 = detC0AMat / detAMat;
            alpha1 = detAC1Mat / detAMat;
        } else {
            // The matrix is under-determined, try to get a solution.
            double c0Divisor = aMat[0][0] + aMat[0][1];
            double c1Divisor = aMat[1][0] + aMat[1][1];
            if (c0Divisor != 0.0d) {
                alpha0 = alpha1 = cMat[0] / c0Divisor;
            } else if (c1Divisor != 0.0d) {
                alpha0 = alpha1 = cMat[1] / c1Divisor;
            } else { // Nothing else works.
                alpha0 = alpha1 = 0.0d;
            }
        }
        // If alpha is too small, place the handles at a third of the distance.
        if (alpha0 < epsilon || alpha1 < epsilon) {
            double dist = Point.distance(points[first], points[last]) / 3.0d;
            bezCurve[1] = new Point(bezCurve[0].getX() + tHat1.getX() * dist,
                    bezCurve[0].getY() + tHat1.getY() * dist);
            bezCurve[2] = new Point(bezCurve[3].getX() + tHat2.getX() * dist,
                    bezCurve[3].getY() + tHat2.getY() * dist);
            return bezCurve;
        }
        // First control point is on end point tangent, given by alpha0s.
        bezCurve[1] = new Point(bezCurve[0].getX() + tHat1.getX() * alpha0,
                bezCurve[0].getY() + tHat1.getY() * alpha0);
        // Second control point is on second end point tangent, given by alpha1s.
        bezCurve[2] = new Point(bezCurve[3].getX() + tHat2.getX() * alpha1,
                bezCurve[3].getY() + tHat2.getY() * alpha1);
        // Bezier Handles to far away from the end points.
        if (Point.distance(bezCurve[0], bezCurve[1]) > Point.distance(
                bezCurve[3], bezCurve[1])
                || Point.distance(bezCurve[3], bezCurve[2]) > Point.distance(
                bezCurve[0], bezCurve[2])) {
            // This is reached when a handle lies farther from its own end point than from the
            // opposite one, that is, past the perpendicular bisector of the end points. Both
            // handles are then reset to a third of the chord.
            double dist = Point.distance(points[first], points[last]) / 3.0d;
            bezCurve[1] = new Point(bezCurve[0].getX() + tHat1.getX() * dist,
                    bezCurve[0].getY() + tHat1.getY() * dist);
            bezCurve[2] = new Point(bezCurve[3].getX() + tHat2.getX() * dist,
                    bezCurve[3].getY() + tHat2.getY() * dist);
        }
        return bezCurve;
    }

    /**
     * Assigns parameter values to successive points of line, using the relative of
     * each point in distance to the total length of line.
     *
     * @param points The line to parameterize
     * @param first  It's starting point's index
     * @param last   It's end point's index
     * @return Array with each point's parameter.
     */
    private static double[] cumulativeChordLengths(Point[] points, int first,
                                                   int last) {
        double[] u = new double[last - first + 1];
        u[0] = 0.0d;
        // Example: three points with gaps 3 and 1 give u = [0, 0.75, 1].
        for (int i = first + 1; i <= last; i++) {
            u[i - first] = u[i - first - 1]
                    + Point.distance(points[i], points[i - 1]);
        }
        double totalDistance = u[last - first];
        // When all points coincide the total is 0, and the parameters stay 0 instead of becoming
        // NaN.
        if (totalDistance > 0.0d) {
            for (int i = first + 1; i <= last; i++) {
                u[i - first] /= totalDistance;
            }
        }
        return u;
    }

    /**
     * Calculates the <code>bezierCurve</code> point at parameter <code>t</code>
     * by repeated linear interpolation.
     *
     * @param bezierCurve The Bezier curve control points
     * @param t           The parameter
     * @return The point at <code>t</code>
     */
    private static Point evaluateBezier(Point[] bezierCurve, double t) {
        /* How many points are there / what degree is the curve. */
        int degree = bezierCurve.length - 1;
        double[] xVals = degree + 1 > xBuffer.length ? xBuffer
                : new double[degree + 1];
        double[] yVals = degree + 1 > yBuffer.length ? yBuffer
                : new double[degree + 1];
        for (int i = 0; i <= degree; i++) {
            xVals[i] = bezierCurve[i].x;
            yVals[i] = bezierCurve[i].y;
        }
        double tDiff = one - t;
        // Each pass replaces entry i with the interpolation of entries i and i + 1 at t, and after
        // degree passes entry 0 is the point. For (0,0) and (2,0) at t = 0.5 that is (1,0).
        for (int j = 1; j <= degree; j++) {
            for (int i = 0; i <= degree - j; i++) {
                xVals[i] = (tDiff * xVals[i]) + (t * xVals[i + 1]);
                yVals[i] = (tDiff * yVals[i]) + (t * yVals[i + 1]);
            }
        }

        return new Point(xVals[0], yVals[0]);
    }

    /**
     * Utility function for segment slicing.
     *
     * @param points      The points to slice
     * @param startIndex  The line's start index
     * @param endIndex    Its end index
     * @param closed      If segment is linear
     * @return The point slice
     */
    private static CurveSegment sliceSegment(Point[] points, int startIndex,
                                             int endIndex, boolean closed) {
        Point[] pointArray = new Point[endIndex - startIndex + 1];
        int index = 0;
        for (int i = startIndex; i <= endIndex; i++) {
            pointArray[index] = points[i];
            index++;
        }
        return new CurveSegment(pointArray, closed);
    }

    private static double dot(double x1, double y1, double x2, double y2) {
        return ((x1 * x2) + (y1 * y2));
    }

    /**
     * This is the Bernstein polynomial for n=3, i=0.
     * <p/>
     * t: Parameter
     *
     * @return The value
     */
    private static double bernsteinB0(double t) {
        return (1.0d - t) * (1.0d - t) * (1.0d - t);
    }

    /**
     * Bernstein polynomial for n = 3, i = 1.
     * <p/>
     * t Parameter
     * returns Bernsteins value
     */
    private static double bernsteinB1(double t) {
        return 3.0d * t * (1.0d - t) * (1.0d - t);
    }

    /*
    * Bernstein polynomial for n = 3, i = 2: return the value for t
    */
    private static double bernsteinB2(double t) {
        return 3.0d * t * t * (1.0d - t);
    }

    /**
     * Bernstein polynomial for n = 3, i = 3: return the value for t
     *
     * @return Bersteins values
     */
    private static double bernsteinB3(double t) {
        return t * t * t;
    }

    // removes redundant points
    private static void collapseNearPoints(Guard points) {
        // At least one point besides the two ends is needed; smaller routes are left as they are.
        if (points.size() <= 2) return;
        ListNode pStart = points.head();
        ListNode pEnd = points.tail();
        // The end points are detached so the pass below can never remove them, and they are linked
        // back at the end.
        points.unlink(pStart);
        points.unlink(pEnd);
        ListNode it = points.head();
        Point p1 = (Point) it.getValue();
        ListNode p1It = it;
        it = it.getPrev();
        while (it != null) {
            Point p2 = (Point) it.getValue();
            // Each point is compared with the last kept point, not its original neighbour: points
            // at x = 0, 0.6 and 1.2 keep 0 and 1.2.
            if (Point.distance(p1, p2) < 1.0d) {
                points.unlink(it);
            } else {
                p1It = it;
                p1 = p2;
            }
            it = it.getPrev();
        }
        it = points.head();
        Point p2 = (Point) it.getValue();
        ListNode p2It = it;
        it = points.tail();
        Point p3 = (Point) it.getValue();
        ListNode p3It = it;
        // Interior points within 1 pixel of the source or target point are dropped as well.
        if (Point.distance(p2, (Point) pStart.getValue()) < 1.0d)
            points.unlink(p2It);
        // With one interior point left, head and tail are the same node and must not be unlinked
        // twice.
        if (p2It != p3It && Point.distance(p3, (Point) pEnd.getValue()) < 1.0d)
            points.unlink(p3It);
        points.linkFirst(pStart);
        points.linkLast(pEnd);
    }

}
