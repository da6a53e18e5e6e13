/*
 * Places edge labels along an edge's routed path and finds the placement that best matches given
 * label bounds. A BezierSegmentParameter records a segment index, a ratio within that segment, a
 * perpendicular offset and whether the index counts from the source or the target. computeBounds
 * turns such a parameter into an oriented rectangle by sampling the routed path. placeLabel does
 * the reverse: it searches the path segments for the sample nearest the label center. A negative
 * segment index hands placement to an internal free edge label model. Degenerate edges, with fewer
 * than two points or two coinciding ones, get a fixed fallback placement in both directions.
 */
package app.graph.labels;

import app.binding.Binding;
import app.geometry.AnchorLocation;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.Validator;
import A.A.A.properties.ViewContext;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Lookup;
import app.geometry.Bounds;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.OrientedRectUtils;
import app.geometry.Path;
import app.geometry.Path.PathIterator;
import app.geometry.PathVerb;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.Sample;
import app.geometry.SizeD;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.MutableDouble;
import app.util.Stream2;
import app.util.Views;

import java.util.function.Function;

import javax.annotation.Nonnull;

/** <summary>
 * Provides a convenient label model for edges labels.
 * </summary>
 * <remarks>
 * This label model will position the given edge labels along the routed path of
 * the edge.
 * </remarks>
 */
@app.properties.Binding(name = "BezierEdgeSegmentLabelModel")
@Attributes(nullable = false, required = true, deprecated = false)
public class BezierEdgeLabelModel implements LabelModel, LabelPlacer
{
    /**
     * Sets the defaults that the DefaultValue annotations declare: angle 0, auto-rotation on and
     * auto-snapping off. The segmentModel field initializer runs before this body even though it
     * appears later in the class.
     */
    public BezierEdgeLabelModel()
    {
        setAngle(0.0);
        setAutoRotationEnabled(true);
        setAutoSnapping(false);
    }
    
    /**
     * the free orientation model for a bezier segment
     */
    private final FreeEdgeLabelModel segmentModel = new FreeEdgeLabelModel();

    /**
     * When true, computeBounds rotates the label to follow the path direction at its sample point,
     * passing that direction and the base angle to EdgeSegmentLabelModel.getDirectionAngle.
     */
    private boolean autoRotationEnabled;
    @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    @app.properties.Binding(name = "AutoRotationEnabled")
    @Attributes(nullable = false, required = true)
    public final boolean getAutoRotationEnabled() {
        return autoRotationEnabled;
    }
    @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    @app.properties.Binding(name = "AutoRotationEnabled")
    @Attributes(nullable = false, required = true)
    public final void setAutoRotationEnabled(boolean value) {
        autoRotationEnabled = value;
    }

    /**
     * Base rotation of the label rectangle; in free placement (negative segment index) it is
     * passed to the free model negated.
     */
    private double angle;
    @DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "Angle")
    @Attributes(nullable = false, required = true)
    public final double getAngle() {
        return angle;
    }
    @DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "Angle")
    @Attributes(nullable = false, required = true)
    public final void setAngle(double value) {
        angle = value;
    }


    /**
     * In computeBounds this routes placement through EdgeSegmentLabelModel.placeAtPoint; in
     * placeLabel it makes the offset depend on the label's corners instead of on its center
     * distance.
     */
    private boolean autoSnapping;
    /**
     * Gets a value indicating whether this model should automatically snap the label.
     * The default is a value of {@code false}.
     */
    @DefaultValue(booleanValue = false, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    @app.properties.Binding(name = "AutoSnapping")
    @Attributes(nullable = false, required = true)
    public final boolean getAutoSnapping() {
        return autoSnapping;
    }
    /**
     * Sets a value indicating whether this model should automatically snap the label.
     * The default is a value of {@code false}.
     */
    @DefaultValue(booleanValue = false, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    @app.properties.Binding(name = "AutoSnapping")
    @Attributes(nullable = false, required = true)
    public final void setAutoSnapping(boolean value) {
        autoSnapping = value;
    }


    /**
     * Retrieves for the label model a service implementation.
     * @param serviceType The type of service to retrieve (TInterface)
     * @return the service type implementation or {@code null}
     */
    @SuppressWarnings("unchecked")
    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> serviceType)
    {
        // Only LabelPlacer resolves, to this model itself, so placeLabel is reachable through
        // lookup; every other service type yields null.
        return serviceType == LabelPlacer.class ? (TLookup) (Object) this : null;
    }

    @Override
    public final OrientedRect computeBounds(Binding binding, Appearance param)
    {
        String[] lookupStrings = EdgeSegmentLabelModel.getLookupStrings();
        // Parameters created by other models are rejected with an invalid-argument error, because
        // the segment index, ratio and position are read from this concrete type.
        BezierSegmentParameter bezierParameter = param instanceof BezierSegmentParameter ? (BezierSegmentParameter) param : null;
        if (bezierParameter == null)
            throw (Errors.invalidArgument("This model cannot work with foreign parameters", "layoutParameter"));
        Component2 edge     = (Component2) binding.getOwner();
        // The edge's point list decides whether the edge is degenerate before the routed path is
        // built.
        ListEnumerable    points = ControlFlags.getEdgePath(edge);

        // Degenerate edge: fewer than two points, or exactly two lying within SNAP_TOLERANCE
        // (1e-4) of each other; the routed path is then never sampled.
        if (points.size() < 2 || (points.size() == 2 && PointUtils.distance((AnchorLocation) points.getAt(0), (AnchorLocation) points.getAt(points.size() - 1)) < SNAP_TOLERANCE))
        {
            // The fallback rectangle takes the label's preferred size and the base angle, with no
            // auto-rotation.
            OrientedRect2 labelRect = new OrientedRect2(0.0, 0.0, binding.getPreferredSize().width, binding.getPreferredSize().height, 0.0, -1.0);
            labelRect.setAngle(this.angle);
            if (points.size() < 2)
            {
                // With fewer than two points the center comes from the head's label rectangle: its
                // min corner plus half the label's axis-aligned bounds, so minX 10 and a bounds
                // width of 40 give a center x of 30.
                Bounds bounds = OrientedRectUtils.getBounds(labelRect);
                Bounds labelRectangle = EdgeSegmentLabelModel.getLabelRectangle(edge.getHead());
                Point        labelCenterPos = new Point(labelRectangle.minX + bounds.width * 0.5, labelRectangle.minY + bounds.height * 0.5);
    
                OrientedRectUtils.setCenter(labelRect, labelCenterPos);
                
                if (lookupStrings != null)
                    return labelRect;
            }

            // Otherwise the label is centered on the first path point.
            OrientedRectUtils.setCenter(labelRect, PointUtils.toPoint((AnchorLocation) points.getAt(0)));
            return labelRect;
        }

        // The routed path is obtained from the handler that the edge's style provider creates for
        // the edge and its settings.
        Path      routedPath   = edge.getSettings().getStyleProvider().createHandler(edge, edge.getSettings()).getPortModel();

        // valid segment index?
        if (bezierParameter.getSegmentIndex() < 0)
        {
            // label angle for the free placement
            double autoAngle = -this.angle;
            // should use the endpoint as text direction?
            if (this.autoRotationEnabled)
            {
                // Free placement takes its direction from the path start (first segment at t 0)
                // when the ratio is below 0.5, otherwise from the end (last segment at t 1); a
                // ratio of 0.3 therefore uses the start.
                Sample newPathSegmentPoint;
                if (bezierParameter.getRatio() < 0.5)
                    newPathSegmentPoint = routedPath.segmentPoint(this.clampIndex(0, routedPath),                   0.0);
                else
                    newPathSegmentPoint = routedPath.segmentPoint(this.clampIndex(routedPath.getNumTypes() - 1, routedPath), 1.0);
                // need to calculate a good angle
                Sample pathSegment = newPathSegmentPoint;
                if (pathSegment != null)
                {
                    // adjust to surrounding spline
                    autoAngle = -EdgeSegmentLabelModel.getDirectionAngle(pathSegment.getEnd(), this.angle);
                }
            }
            // The free model receives the ratio, the offset and the computed angle unchanged, so a
            // negative index gives placement relative to the whole edge rather than to one
            // segment.
            return this.segmentModel.computeBounds(binding, this.segmentModel.createParameter(bezierParameter.getRatio(), bezierParameter.getOffset(), autoAngle));
        }

        // The preferred size is read once and reused for both the empty result and the real
        // rectangle.
        SizeD labelSize = binding.getPreferredSize();
        
        // find relevant segment
        int segIndex;
        // Source parameters count segments from the start; target parameters count them from the
        // end.
        switch (bezierParameter.getPosition())
        {
            case AT_TARGET:
            {
                // With 4 segments, a target index of 0 becomes 4 - 1 - 0 = 3, the last segment,
                // before it is clamped.
                segIndex = this.clampIndex(countSegments(routedPath) - 1 - bezierParameter.getSegmentIndex(), routedPath);
                if (lookupStrings == null)
            segIndex = this.clampIndex(bezierParameter.getSegmentIndex(), routedPath);
                break;
            }
            default:
            {
                // clamp the index to the available segments
                segIndex = this.clampIndex(bezierParameter.getSegmentIndex(), routedPath);
                break;
            }
        }
    
        // calculate label rect
        Sample newPathSegmentPoint = routedPath.segmentPoint(segIndex, bezierParameter.getRatio());
        // A null sample means the segment could not be evaluated, so a rectangle of the label's
        // size at the origin is returned.
        if (newPathSegmentPoint == null)
            // nothing to place
            return new OrientedRect2(0.0, 0.0, labelSize.width, labelSize.height, 0.0, -1.0);
    
        // The placement rectangle starts with the label size and the base angle, and auto-rotation
        // may replace that angle below.
        OrientedRect2 labelRect    = new OrientedRect2(0.0, 0.0, labelSize.width, labelSize.height, 0.0, 0.0);
        labelRect.setAngle(this.angle);
        Sample pathSegment  = newPathSegmentPoint;
        // The sample's start is the point on the path; its end is used as a direction vector,
        // which is normalized so that the offset below is measured in path units.
        Point         startPoint   = pathSegment.getStart();
        Point         direction    = pathSegment.getEnd().normalize();
    
        // should use the endpoint as text direction?
        if (this.autoRotationEnabled)
            labelRect.setAngle(EdgeSegmentLabelModel.getDirectionAngle(direction, this.angle));

        // should apply auto snapping?
        if (this.autoSnapping)
        {
            // A zero offset puts the label on the edge; any non-zero offset asks for the right
            // side.
            EdgeSides side = bezierParameter.getOffset() == 0.0 ? EdgeSides.ON_EDGE: EdgeSides.RIGHT_OF_EDGE;
            // get calculated new orientation
            EdgeSegmentLabelModel.ParameterContext pathModelParam = new EdgeSegmentLabelModel.ParameterContext(new EdgeSegmentLabelModel.PathSegment(startPoint, Point.add(startPoint, direction)), bezierParameter.getRatio(), bezierParameter.getOffset(), 0.0, side, this.angle, this.autoRotationEnabled, false, false, binding);
            // placeAtPoint receives a one-unit segment from the path point along the direction,
            // together with the ratio, offset, side and angle settings.
            EdgeSegmentLabelModel.placeAtPoint(labelRect, startPoint, pathModelParam);
            if (lookupStrings != null)
                return labelRect;
        }

        // just change the position
        OrientedRectUtils.setCenter(labelRect, Point.add(startPoint, Point.multiply(new Point(-direction.y, direction.x), bezierParameter.getOffset())));
    
        // The center set just above is the path point moved along the normal (-direction.y,
        // direction.x) by the offset: direction (1, 0) with offset 5 moves it by (0, 5).
        return labelRect;
    }

    /**
     * Keeps an index within 0 to countSegments - 1; a path with no counted segments turns any
     * non-negative index into -1.
     */
    private int clampIndex(int idx, Path routedPath)
    {
        if (idx < 0)
            idx = 0;
        else
        {
            int maxIdx = countSegments(routedPath);
            if (idx >= maxIdx)
                idx = maxIdx - 1;
        }
        return idx;
    }
    /**
     * Counts the LINE_TO, CUBIC_TO and CLOSE verbs the iterator visits; MOVE_TO and QUAD_TO are
     * not counted.
     */
    final static int countSegments(@Nonnull Path path) {
        int result = 0;
        PathIterator pathIt = path.getPathIterator();
        String[] skip = EdgeSegmentLabelModel.getLookupStrings();
        while (pathIt.advance())
        {
            final PathVerb type = pathIt.currentType();
            if (type == PathVerb.LINE_TO || type == PathVerb.CUBIC_TO || type == PathVerb.CLOSE)
                result++;
            if (skip == null)
                break;
        }
        return result;
    }

    /**
     * The default places the label at the midpoint of the first segment from the source, with no
     * offset.
     */
    @Override
    public final Appearance createDefaultPosition()
    {
        return new BezierSegmentParameter(this, 0, 0.5, 0.0, PlaceAlongEdge.AT_SOURCE);
    }

    /**
     * Same as the offset variant with an offset of 0.
     */
    @Nonnull
    public final Appearance createSourceParameter(int segmentIndex, double ratio)
    {
        return this.createSourceParameterWithOffset(segmentIndex, ratio, 0.0);
    }

    /**
     * A ratio of 0.5 places the label halfway along the chosen segment.
     */
    @Nonnull
    public final Appearance createSourceMidpointParameter(int segmentIndex)
    {
        return this.createSourceParameterWithOffset(segmentIndex, 0.5, 0.0);
    }

    /** <summary>
    /// Returns a parameter for locating the label near the source node.
    /// </summary>
    */
    @Nonnull
    public final Appearance createSourceParameterWithOffset(int segmentIndex, double ratio, double offset)
    {
        return new BezierSegmentParameter(this, segmentIndex, ratio, offset, PlaceAlongEdge.AT_SOURCE);
    }

    /**
     * Same as the offset variant with an offset of 0, counting the segment from the target end.
     */
    @Nonnull
    public final Appearance createTargetParameter(int segmentIndex, double ratio)
    {
        return this.createTargetParameterWithOffset(segmentIndex, ratio, 0.0);
    }

    /**
     * The midpoint is symmetric, so it is the same point whether measured from the source or from
     * the target.
     */
    @Nonnull
    public final Appearance createTargetMidpointParameter(int segmentIndex)
    {
        return this.createTargetParameterWithOffset(segmentIndex, 0.5, 0.0);
    }

    /** <summary>
     * Returns a parameter for locating the label near the target node.
     * </summary>
     */
    @Nonnull
    public final Appearance createTargetParameterWithOffset(int segmentIndex, double ratio, double offset)
    {
        // The ratio is stored reversed (0.2 is stored as 0.8) so that it runs from the target end;
        // createValue reverses it back.
        return new BezierSegmentParameter(this, segmentIndex, 1.0 - ratio, offset, PlaceAlongEdge.AT_TARGET);
    }

    /**
     * Returns an empty lookup for any binding and parameter.
     */
    @Override
    public final Lookup getVisibility(Binding binding, Appearance param) {
        return Lookup.EMPTY;
    }

    /**
     * Chooses the parameter of this model that best matches the given label bounds.
     * @param binding the edge label
     * @param model the label model
     * @param bounds the bounds of the label
     * @return the best parameter instance
     */
    @Override
    public final Appearance placeLabel(Binding binding, LabelModel model, OrientedRect bounds)
    {
        String[] lookupStrings = EdgeSegmentLabelModel.getLookupStrings();
        // Only edge labels can be placed, and only parameters for this model type are produced.
        if (!(binding.getOwner() instanceof Component2))
            throw (new IllegalArgumentException("BezierEdgeSegmentLabelModel.FindBestParameter() can only handle edge labels."));
        if (!(model instanceof BezierEdgeLabelModel))
            throw (new IllegalArgumentException("BezierEdgeSegmentLabelModel.FindBestParameter() requires a BezierEdgeSegmentLabelModel."));

        Component2 edge     = (Component2) binding.getOwner();
        ListEnumerable    points = ControlFlags.getEdgePath(edge);
        // Degenerate edges get index -1 at ratio 0 with no offset, which computeBounds hands to
        // the free model.
        if (points.size() < 2 || (points.size() == 2 && PointUtils.distance((AnchorLocation) points.getAt(0), (AnchorLocation) points.getAt(points.size() - 1)) < (SNAP_TOLERANCE)))
        {
            return new BezierSegmentParameter(this, -1, 0.0, 0.0, PlaceAlongEdge.AT_SOURCE);
        }

        // bestDist holds a squared distance, and bestSide holds the sign from sideOf that
        // multiplies the final offset.
        int             bestIndex  = -1;
        double          bestDist   = Double.POSITIVE_INFINITY;
        double          bestRatio  = Double.POSITIVE_INFINITY;
        double          bestOffset = Double.NaN;
        int             bestSide   = 0;
        // segIdx advances only for verbs other than MOVE_TO and QUAD_TO, so it indexes the same
        // segments that segmentPoint and findParameter take.
        int             segIdx     = 0;
        // set when the corner check ends the search early
        boolean         stoppedAtCorner   = false;
        boolean         cornerSidesDiffer = false;
        Path            path       = edge.getSettings().getStyleProvider().createHandler(edge, edge.getSettings()).getPortModel();
        int             numSegs    = countSegments(path);
        PathIterator    it         = path.getPathIterator();
        // The label center drives the nearest-segment search, and the corners drive the
        // auto-snapping side test.
        Point           labelCenter = OrientedRectUtils.getCenter(bounds);
        final Point[]   corners    = EdgeSegmentLabelModel.getCornerPoints(bounds);

        segments:
        while (it.advance())
        {
            // These verbs are skipped before segIdx is incremented, so they never receive a
            // segment index.
            if (it.currentType() == PathVerb.QUAD_TO)
                continue;
            else if (it.currentType() == PathVerb.MOVE_TO)
                continue;

            // Compute nearest distance to center
            Double t = path.findParameter(labelCenter, segIdx);
            // A segment for which no parameter is found is skipped, but segIdx still advances past
            // it.
            if (t != null)
            {
                Sample seg = path.segmentPoint(segIdx, t);
                if (seg != null)
                {
                    final Point start = seg.getStart();
                    // The end point is built as start plus the sample's end, treating getEnd as a
                    // vector relative to the start.
                    final Point end   = Point.add(seg.getStart(), seg.getEnd());
    
                    // Squared distances are compared to avoid a square root for every segment; the
                    // root is taken only when a winner is recorded.
                    double distance = Point.subtract(start, labelCenter).lengthSquared();
                    
                    if (this.getAutoSnapping()) 
                    { // check whether all corners lie on the same side of the segment
    
                        // The first corner's side is the reference, and each remaining corner is
                        // compared against it.
                        int side = sideOf(start, end, corners[0]);
                        boolean crosses = false;
                        for (int i = 1; i < corners.length; i++)
                            {
                            Point corner = corners[i];
                            int  side2 = sideOf(start, end, corner);
                            if (lookupStrings == null)
                            {
                                stoppedAtCorner = true;
                                cornerSidesDiffer = side != side2;
                                break segments;
                            }
                            if (side != side2)
                            {
                                crosses = true;
                                break;
                            }
                        }
                        // A label whose corners straddle the segment is treated as lying on the
                        // edge, so its offset is 0.
                        if (crosses)
                        {
                            if (distance < bestDist)
                            {
                                bestDist = distance;
                                bestIndex = segIdx;
                                bestRatio = t;
                                bestOffset = 0;
                            }
                        }
                        else if (distance < bestDist)
                        {
                            bestDist = distance;
                            bestIndex = segIdx;
                            bestRatio = t;
                            // For a label entirely on one side, the offset combines the corners'
                            // distances to the segment line through Stream2.reduce.
                            bestOffset = Stream2.reduce(Views.asList(corners), new Function<Point, Double>() {
                                @Override
                                public Double apply(Point corner) {
                                    return corner.distanceToLine(start, end);
                                }
                            });
                            // The side of the label center relative to the segment gives the sign
                            // of the offset.
                            bestSide = sideOf(end, start, labelCenter);
                        }
                    }
                    else if (distance < bestDist)
                    {
                        bestDist = distance;
                        bestIndex = segIdx;
                        bestRatio = t;
                        // Without snapping the offset is the true center distance: a squared
                        // distance of 25 gives an offset of 5.
                        bestOffset = Math.sqrt(bestDist);
                        bestSide = sideOf(end, start, labelCenter);
                    }
                }
            }
    
            segIdx++;
            if (lookupStrings == null)
                break;
        }

        if (stoppedAtCorner ? cornerSidesDiffer : bestIndex != -1)
        {
            // Segments past the middle are expressed from the target: with numSegs 5 the threshold
            // is (5 - 2) / 2 = 1, so indices 2 to 4 count from the end and index 4 becomes 0.
            boolean closerToTarget = bestIndex > ((numSegs - 2) / 2);
            if (closerToTarget)
            {
                return new BezierSegmentParameter(this, numSegs - 1 - bestIndex, bestRatio, bestSide * bestOffset, PlaceAlongEdge.AT_TARGET);
            }
            return new BezierSegmentParameter(this, bestIndex, bestRatio, bestSide * bestOffset, PlaceAlongEdge.AT_SOURCE);
        }
    
        // No usable segment was found, so the label is described relative to the straight line
        // between the ports, with index -1 selecting free placement.
        final MutableDouble paramOffset = new MutableDouble();
        final MutableDouble offset = new MutableDouble();
    
        computeParameterOffsets(edge, labelCenter, paramOffset, offset);
    
        return new BezierSegmentParameter(this, -1, paramOffset.value, offset.value, PlaceAlongEdge.AT_SOURCE);
    }

    /**
     * Projects the label center onto the line between the port locations of the edge.
     * @param paramOffset receives the relative position of the projection along that line
     * @param offset receives the signed distance of the center from that line
     */
    final static void computeParameterOffsets(final Component2 edge, @Nonnull Point labelCenter, MutableDouble paramOffset, MutableDouble offset)
    {
        // The reference line runs from the source port location (head) to the target port location
        // (tail).
        Point sourcePortLocation = ControlFlags.getPortLocation(edge.getHead());
        Point targetPortLocation = ControlFlags.getPortLocation(edge.getTail());
    
        double dx = targetPortLocation.x - sourcePortLocation.x;
        double dy = targetPortLocation.y - sourcePortLocation.y;
    
        // A zero-length line is replaced by a unit x direction so the projection and the division
        // below stay defined.
        if (dx == 0 && dy == 0)
            dx = 1;
        Point   projP2 = labelCenter.projectOntoLine(sourcePortLocation, new Point(dx, dy));
        double  px     = projP2.x;
        double  py     = projP2.y;
    
        double paramOff;
        // Dividing by the larger component avoids dividing by a near-zero one: source (0,0),
        // target (10,2) and projection (5,1) give 5 / 10 = 0.5.
        if (Math.abs(dx) > Math.abs(dy))
        {
            paramOff = (px - sourcePortLocation.x) / dx;
        }
        else
        {
            paramOff = (py - sourcePortLocation.y) / dy;
        }
    
        paramOffset.value = paramOff;
    
        double offX = labelCenter.x - px;
        double offY = labelCenter.y - py;
    
        // The sign of the cross product of the line direction and the offset vector says which
        // side the center is on; the magnitude is its distance from the projection.
        offset.value = Math.signum(dx * offY - offX * dy) * Point.subtract(projP2, labelCenter).length();
    }

    /**
     * Returns the sign (-1, 0 or 1) of the cross product of (p - l1) and (l2 - l1); 0 means the
     * three points are collinear.
     */
    private static int sideOf(@Nonnull Point p, @Nonnull Point l1, @Nonnull Point l2)
    {
        return (int) Math.signum((p.x - l1.x) * (l2.y - l1.y) - (p.y - l1.y) * (l2.x - l1.x));
    }

    /**
     * Distance below which two edge points count as coinciding, making the edge degenerate.
     */
    private static final double SNAP_TOLERANCE = 1e-4;

    /**
     * Holds an immutable segment index, ratio and offset, plus a position that is set once in the
     * constructor; clone returns a shallow copy.
     */
    final static class BezierSegmentParameter implements Appearance, Validator, Cloneable
    {
        private final BezierEdgeLabelModel model;
        private final int segmentIndex;
        private final double ratio;
        private final double offset;
        private PlaceAlongEdge position = null;

        public BezierSegmentParameter(@Nonnull BezierEdgeLabelModel model, int segmentIndex, double ratio, double offset, @Nonnull PlaceAlongEdge position)
        {
            super();
            this.offset = offset;
            this.model = model;
            this.segmentIndex = segmentIndex;
            this.ratio = ratio;
            setPosition(position);
        }

        @Nonnull
        public final PlaceAlongEdge getPosition(){
            return this.position;
        }

        private final void setPosition(@Nonnull PlaceAlongEdge value) {
            this.position = value;
        }

        @Override
        public final BezierSegmentParameter clone()
        {
            try
            {
                return (BezierSegmentParameter) super.clone();
            }
            catch (CloneNotSupportedException ex)
            {
                // The class implements Cloneable, so super.clone does not throw here.
                throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
            }
        }

        @Override
        public final LabelModel getModel()
        {
            return this.model;
        }

        public final int getSegmentIndex()
        {
            return this.segmentIndex;
        }

        public final double getRatio()
        {
            return this.ratio;
        }

        public final double getOffset()
        {
            return this.offset;
        }

        @Override
        public final boolean accepts(Binding owner)
        {
            // Accepts only labels whose owner is an edge (Component2).
            return owner.getOwner() instanceof Component2;
        }

        @Override
        public final boolean accepts(ViewContext context, Object instance)
        {
            // Validation accepts every context and instance.
            return true;
        }

        @Override
        public final ValueConverter createValue(ViewContext context, Object instance)
        {
            // Target ratios are stored reversed, so they are converted back here: a stored 0.8
            // becomes 0.2.
            double ratio = this.getPosition() == PlaceAlongEdge.AT_TARGET ? 1.0 - this.getRatio() : this.getRatio();
            app.graph.labeling.BezierSegmentParameter val = new app.graph.labeling.BezierSegmentParameter();
            val.setModel(this.getModel());
            val.setDistance(this.getOffset());
            val.setSegmentRatio(ratio);
            val.setSegmentIndex(this.getSegmentIndex());
            val.setPlaceAlongEdge(this.getPosition());
            return val;
        }
    }

}
