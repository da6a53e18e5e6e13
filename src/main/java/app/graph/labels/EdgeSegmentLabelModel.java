/*
 * Places edge labels on a single segment of an edge's polyline. It also enumerates candidate
 * placements, and it maps a given rectangle back to the closest placement. The edge path comes
 * from the style provider's handler and is flattened by pathToPoints into segment end points.
 * computeBounds resolves a SegmentParameter (segment index, fraction, side, anchor) to one segment
 * and builds a ParameterContext; buildPath then places label copies ("slots") at both segment ends
 * and interpolates between them. On the first and last segment a slot that overlaps the end node
 * is moved beside the node instead. getParameters enumerates fixed and evenly spaced candidates
 * per segment and side, and placeLabel uses findBestPlacement to rate every segment and side
 * against a layout. One mutable ParameterContext is shared across these steps, and placeInverted
 * and placeAtSide swap its segment temporarily, so every swap must be restored before the next
 * placement reads it.
 */
package app.graph.labels;

import app.util.Marker;
import app.binding.Binding;
import app.binding.Component2;
import app.binding.ItemCollectionProvider;
import app.binding.Node2;
import app.geometry.OrientedRect2;
import app.properties.DefaultValue;
import app.util.Obfuscation;
import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.OrientedRect;
import app.geometry.OrientedRectUtils;
import app.geometry.Path;
import app.geometry.PathVerb;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.binding.ControlFlags;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Lookup;
import app.binding.QuintConsumer;
import app.graph.labeling.EdgeSegmentLabelModelParameter2;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import app.util.Errors;
import app.util.Holder;
import app.util.IntHolder;
import app.util.MutableDouble;
import app.util.NumberUtils;
import app.util.QueryIterable;
import app.util.Symbol;
import app.util.Views;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Binding model that places edge labels on a segment of the edge path,
 * either on the segment or on one of its sides.
 */
@app.properties.Binding(name = "EdgeSegmentLabelModel")
@Obfuscation(strip = false, exclude = true, applyToMembers = false)
public class EdgeSegmentLabelModel implements LabelModel, LabelParameterProvider, LabelPlacer {

    /**
     * The distance that labels keep from the nodes at the ends of the edge.
     */
    private static final double LABEL_MARGIN = 5.0;
    /**
     * Distances below this value are treated as zero.
     */
    private static final double TOLERANCE = 0.0001;
    /**
     * A tiny step that gives a segment of length zero a direction.
     */
    private static final double MIN_STEP = 1e-06;

    /**
     * May hold a combination of side flags. getParameters and findBestPlacement expand it through
     * applicableSides, and createDefaultPosition reduces it with normalizeSide. computeBounds
     * ignores it and uses the single side stored in the parameter instead.
     */
    private EdgeSides side = null;
    /**
     * Passed to ParameterContext as its extraOffset argument. placeAtPoint and placeAtSide add it
     * to offset only for side placements, so it has no effect on ON_EDGE labels.
     */
    private double distance;
    /**
     * Becomes the context's offset. For ON_EDGE labels it alone shifts the label perpendicular to
     * the segment, and its sign picks the direction. For side labels it is summed with distance.
     */
    private double offset;
    /**
     * When true, buildPath and layoutLabelPathWithPolicies turn the label to
     * getDirectionAngle(segment direction, angle). When false, the label keeps angle unchanged.
     */
    private boolean autoRotation;
    /**
     * Radians. With auto rotation, getDirectionAngle subtracts this value from the segment's angle
     * to the x axis and then normalizes the result.
     */
    private double angle;

    /**
     * Creates an instance that places labels on the edge or on its left or right side.
     * @see #getSide()
     * @see #getDistance()
     * @see #getOffset()
     * @see #getAngle()
     */
    public EdgeSegmentLabelModel() {
        // Defaults are distance 0, offset 0, angle 0 and auto rotation on, with the side allowed
        // on, left of and right of the edge. normalizeSide turns that combination into ON_EDGE for
        // createDefaultPosition.
        this(0D, 0D, 0D, true, EdgeSides.ON_EDGE.combine(EdgeSides.LEFT_OF_EDGE).combine(EdgeSides.RIGHT_OF_EDGE));
    }

    /**
     * Creates an instance of this class using the given values.
     * @see #createDefaultPosition()
     */
    public EdgeSegmentLabelModel(double distance, double offset, double angle, boolean autoRotation, @Nonnull EdgeSides side) {
        // Values go through the public setters and are not checked. The side is stored as given,
        // so it may be a combination of flags.
        setDistance(distance);
        setOffset(offset);
        setAngle(angle);
        setAutoRotation(autoRotation);
        setSide(side);
    }

    /**
     * Reduces a combination of sides to the first single side it contains.
     */
    @Nonnull
    static final EdgeSides normalizeSide(@Nonnull EdgeSides s) {
        // The flags are tested in a fixed order: ON, RIGHT, LEFT, BELOW, ABOVE. The first flag
        // fully contained wins, so LEFT|RIGHT yields RIGHT_OF_EDGE, and a value with none of the
        // five flags falls back to ON_EDGE.
        if (EdgeSides.ON_EDGE.equals(s.and(EdgeSides.ON_EDGE))) return EdgeSides.ON_EDGE;
        if (EdgeSides.RIGHT_OF_EDGE.equals(s.and(EdgeSides.RIGHT_OF_EDGE))) return EdgeSides.RIGHT_OF_EDGE;
        if (EdgeSides.LEFT_OF_EDGE.equals(s.and(EdgeSides.LEFT_OF_EDGE))) return EdgeSides.LEFT_OF_EDGE;
        if (EdgeSides.BELOW_EDGE.equals(s.and(EdgeSides.BELOW_EDGE))) return EdgeSides.BELOW_EDGE;
        if (EdgeSides.ABOVE_EDGE.equals(s.and(EdgeSides.ABOVE_EDGE))) return EdgeSides.ABOVE_EDGE;
        return EdgeSides.ON_EDGE;
    }

    /**
     * Gets which sides of an edge segment the label may be placed on.
     * @return The sides the label may be placed on.
     * @see #setSide
     * @see #getDistance()
     */
    @DefaultValue(stringValue = "ON_EDGE, LEFT_OF_EDGE, RIGHT_OF_EDGE", classValue = EdgeSides.class)
    @app.properties.Binding(name = "SideOfEdge")
    @Nonnull
    @Obfuscation(strip = false, exclude = true)
    public final EdgeSides getSide() {
        return side;
    }

    /**
     * Sets which sides of an edge segment the label may be placed on.
     * @param value The sides the label may be placed on.
     * @see #getSide
     */
    @DefaultValue(stringValue = "ON_EDGE, LEFT_OF_EDGE, RIGHT_OF_EDGE", classValue = EdgeSides.class)
    @app.properties.Binding(name = "SideOfEdge")
    @Obfuscation(strip = false, exclude = true)
    public final void setSide(@Nonnull EdgeSides value) {
        side = value;
    }

    /**
     * Gets the distance of the label from the edge segment.
     * @return the distance from the edge segment
     * @see #getSide()
     * @see #setDistance
     */
    @DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "Distance")
    @Obfuscation(strip = false, exclude = true)
    public final double getDistance() {
        return distance;
    }

    /**
     * Sets the distance of the label from the edge segment.
     * @param value the distance from the edge segment
     * @see #getSide()
     * @see #getDistance
     */
    @DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "Distance")
    @Obfuscation(strip = false, exclude = true)
    public final void setDistance(double value) {
        distance = value;
    }

    /**
     * Gets the offset of the label from the edge segment.
     * @see #getSide()
     */
    @DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "Offset")
    @Obfuscation(strip = false, exclude = true)
    public final double getOffset() {
        return offset;
    }

    /**
     * Sets the offset of the label from the edge segment.
     * @see #setDistance
     */
    @DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "Offset")
    @Obfuscation(strip = false, exclude = true)
    public final void setOffset(double value) {
        offset = value;
    }

    /**
     * Gets whether the label should be rotated according to the edge segment slope.
     */
    @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    @app.properties.Binding(name = "AutoRotationEnabled")
    @Obfuscation(strip = false, exclude = true)
    public final boolean getAutoRotation() {
        return autoRotation;
    }

    /**
     * Sets whether the label should be rotated according to the edge segment slope.
     */
    @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    @app.properties.Binding(name = "AutoRotationEnabled")
    @Obfuscation(strip = false, exclude = true)
    public final void setAutoRotation(boolean value) {
        autoRotation = value;
    }

    /**
     * Gets the label angle in radians.
     * <p>
     * With {@link EdgeSegmentLabelModel#getAutoRotation() automatic rotation} the angle is added to the segment direction.
     * </p>
     */
    @DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "Angle")
    @Obfuscation(strip = false, exclude = true)
    public final double getAngle() {
        return angle;
    }

    /**
     * Sets the label angle in radians.
     * <p>
     * With {@link EdgeSegmentLabelModel#getAutoRotation() automatic rotation} the angle is added to the segment direction.
     * </p>
     */
    @DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "Angle")
    @Obfuscation(strip = false, exclude = true)
    public final void setAngle(double value) {
        angle = value;
    }

    private static String[] lookupStrings;

    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> type) {
        // Only the two service interfaces this class implements are handed out. Any other
        // requested type yields null.
        if (type == LabelParameterProvider.class) return (TLookup)(LabelParameterProvider)this;
        if (type == LabelPlacer.class) return (TLookup)(LabelPlacer)this;
        return null;
    }

    /**
     * Retrieves a label parameter that places the label at the middle of the first segment
     * of the edge path on the first side allowed by the model.
     */
    @Override
    public final Appearance createDefaultPosition() {
        // With the default constructor this is index 0, fraction 0.5, ON_EDGE, counted from the
        // source, which puts the label centered on the first segment.
        return new SegmentParameter(this, 0, 0.5, normalizeSide(getSide()), PlaceAlongEdge.AT_SOURCE);
    }

    @Override
    public final OrientedRect computeBounds(Binding label, Appearance layoutParameter) {
        // Parameters from other models are not rejected. They are replaced by the default
        // position, so such labels end up in the middle of the first segment.
        SegmentParameter param = layoutParameter instanceof SegmentParameter ?
                (SegmentParameter)layoutParameter :
                (SegmentParameter)createDefaultPosition();

        int segmentIndex = param.getIndex();
        double fraction = param.getFraction();
        EdgeSides sides = param.getSide();

        // The label's owner must be a Component2; any other owner makes this cast throw.
        Component2 edge = (Component2) label.getOwner();

        // The style's handler supplies the routed path. pathToPoints keeps one point per path
        // command, so a curve is reduced to its end point.
        Path path = edge.getSettings().getStyleProvider().createHandler(edge, edge.getSettings()).getPortModel();
        Point[] points = pathToPoints(path);

        // Geometry is unusable when there is no segment at all, or when a single segment is
        // shorter than TOLERANCE. Longer paths with zero-length segments are handled later in
        // buildPath.
        if (points.length < 2 || points.length == 2 && points[0].distance(points[points.length - 1]) < TOLERANCE) {
            // no usable geometry
            final OrientedRect2 parameter = new OrientedRect2(0, 0, label.getPreferredSize().width, label.getPreferredSize().height, 0, -1);
            // Auto rotation is not applied here because there is no segment direction to follow;
            // only the model angle is used.
            parameter.setAngle(getAngle());
            if (points.length < 2) {
                // align the label with the corner of the source node
                Bounds bounds = OrientedRectUtils.getBounds(parameter);
                // The label's bounding box is aligned to the head node's top-left corner. Example:
                // head box min (10, 20) and label bounds 40x10 give center (30, 25).
                Bounds headRect = getLabelRectangle(edge.getHead());
                OrientedRectUtils.setCenter(parameter, new Point(
                        headRect.minX + 0.5 * bounds.width,
                        headRect.minY + 0.5 * bounds.height));
            } else {
                // use the first path point
                OrientedRectUtils.setCenter(parameter, points[0]);
            }
            return parameter;
        }
        int bestIndex;
        // AT_CENTER ignores the stored index and takes the segment that contains half of the path
        // length. AT_TARGET counts from the end: with 4 points (3 segments), index 0 becomes
        // segment 2. The stored fraction is applied unchanged in every case.
        switch (param.getAnchor()) {
            case AT_CENTER:
                bestIndex = getSegmentAt(points, 0.5).getSegmentIndex();
                break;
            case AT_TARGET:
                bestIndex = points.length - 2 - segmentIndex;
                break;
            case AT_SOURCE:
            default:
                bestIndex = segmentIndex;
                break;
        }

        // getSegment clamps the index into the path, so an index of 7 on a 3-point path uses
        // segment 1. The result is never null here because at least two points exist.
        PathSegment segment = getSegment(points, bestIndex);
        double distance = getDistance();
        double extraOffset = getOffset();
        double angle = getAngle();
        boolean autoRotation = getAutoRotation();
        boolean isFirst = bestIndex == 0;
        // The check uses >=, so an index past the end, which getSegment clamps to the last
        // segment, is still treated as the last one and gets the target-node overlap check.
        boolean isLast = bestIndex >= points.length - 2;

        // Argument mapping matters: fraction becomes the context's baseLength, the model distance
        // becomes extraOffset, and the model offset becomes offset.
        return buildPath(new ParameterContext(
                segment,
                fraction,
                distance,
                extraOffset,
                sides,
                angle,
                autoRotation,
                isFirst,
                isLast,
                label
            ));
    }

    /**
     * Computes the label geometry for the given context.
     * Moves the label away from the end nodes if it overlaps them.
     */
    @Nonnull
    static final OrientedRect buildPath(ParameterContext context) {
        final PathSegment segment = context.getPathSegment();
        final Binding label = context.getLabel();

        final Bounds sourceBox = context.getSourceBox();
        final Bounds targetBox = context.getTargetBox();

        // A value in [0, 1] interpolates between the two end slots. Values outside that range are
        // read by interpolatePath as absolute distances beyond the start or the end.
        final double relativePosition = context.getBaseLength();

        final OrientedRect2 parameter = new OrientedRect2(0, 0, label.getPreferredSize().width, label.getPreferredSize().height, 0, -1);
        parameter.setAngle(context.getAngle());

        // This branch places the label at the source box's top-left corner, using the same
        // arithmetic as the point-less case in computeBounds.
        if (segment == null) {
            // no path
            Bounds bounds = OrientedRectUtils.getBounds(parameter);
            OrientedRectUtils.setCenter(parameter, new Point(
                    sourceBox.minX + 0.5 * bounds.width,
                    sourceBox.minY + 0.5 * bounds.height));
            return parameter;
        }

        Point start = segment.getStart();
        Point end = segment.getEnd();

        // The test is exact equality, so only coincident end points qualify. getSegment creates a
        // fresh PathSegment, so the setEnd below never alters the points array.
        if (segment.getLength() == 0) {
            Component2 edge = (Component2)label.getOwner();

            // start and end coincide:
            // derive a direction from the node centers and the port locations
            Point sourceAnchor = ControlFlags.getPortLocation(edge.getHead());
            Point targetAnchor = ControlFlags.getPortLocation(edge.getTail());

            // The vector points from the target side to the source side, each side taken as box
            // center plus port location. The end point is then moved MIN_STEP along it, which
            // gives placeAtPoint and getDirection a usable direction.
            double dx = (sourceBox.minX + 0.5 * sourceBox.width + sourceAnchor.x) -
                    (targetBox.minX + 0.5 * targetBox.width + targetAnchor.x);
            double dy = (sourceBox.minY + 0.5 * sourceBox.height + sourceAnchor.y) -
                    (targetBox.minY + 0.5 * targetBox.height + targetAnchor.y);

            if (dx == 0 && dy == 0) {
                // When both sides coincide, the end steps MIN_STEP along +x. Only the local end
                // changes here; the segment object is not updated.
                end = new Point(start.x + MIN_STEP, start.y);
            } else {
                double length = Math.sqrt(dx * dx + dy * dy);
                segment.setEnd(end = new Point(
                        start.x + MIN_STEP * dx / length,
                        start.y + MIN_STEP * dy / length));
            }
        }

        if (context.getAutoRotation()) {
            // rotate the label along the segment direction
            parameter.setAngle(getDirectionAngle(segment.getDirection(), context.getAngle()));
        }

        // The first pass places both slots at the segment's end points. buildAdjustedPath writes
        // into and returns the same parameter object, so layoutPath and parameter are one
        // instance.
        OrientedRect layoutPath = buildAdjustedPath(context, parameter, start, end, relativePosition, false, false);

        // on the first and last segment the label may overlap the end nodes
        boolean adjustAtSource = context.getFirstSegment() &&
                overlapsPath(context.getSourceBox(), layoutPath);
        boolean adjustAtTarget = context.getLastSegment() &&
                overlapsPath(context.getTargetBox(), layoutPath);

        if (adjustAtSource || adjustAtTarget) {
            // place the segment ends next to the overlapped nodes instead
            layoutPath = buildAdjustedPath(context, parameter, start, end, relativePosition, adjustAtSource, adjustAtTarget);
        }

        return layoutPath;
    }

    /**
     * Places copies of the label at both segment ends and interpolates between them.
     */
    private static OrientedRect buildAdjustedPath(
            ParameterContext context, OrientedRect2 parameter, @Nonnull Point start, @Nonnull Point end, double relativePosition,
            boolean adjustAtSource, boolean adjustAtTarget) {
        // Copying keeps the preferred size and the computed angle. placeNextToNode and
        // placeAtPoint then set only the position.
        final OrientedRect2 startSlot = new OrientedRect2(parameter);
        if (adjustAtSource) {
            placeNextToNode(startSlot, context);
        } else {
            placeAtPoint(startSlot, start, context);
        }

        final OrientedRect2 endSlot = new OrientedRect2(parameter);
        if (adjustAtTarget) {
            // placeInverted reverses the context's segment while placing and restores it
            // afterwards, so placeAtPoint for the other slot still sees the original direction.
            placeInverted(endSlot, context);
        } else {
            placeAtPoint(endSlot, end, context);
        }

        // interpolate between start and end
        interpolatePath(parameter, startSlot, endSlot, context, relativePosition);
        return parameter;
    }

    /**
     * Moves the label to the given relative position between the start and the end slot.
     */
    private static void interpolatePath(OrientedRect2 parameter, OrientedRect2 startSlot, OrientedRect2 endSlot, ParameterContext context,
                                        double relativePosition) {
        // positions outside of the segment are extrapolated by absolute distance
        if (relativePosition < 0 || 1 < relativePosition) {
            // Outside [0, 1] the value is a distance. Example: slots 50 apart along x with
            // relativePosition -10 put the anchor 10 units before the start slot, and 3 puts it 2
            // units past the end slot.
            double dx = endSlot.getAnchorX() - startSlot.getAnchorX();
            double dy = endSlot.getAnchorY() - startSlot.getAnchorY();
            double dist = Math.sqrt(dx * dx + dy * dy);

            // When the slots are less than one unit apart, the segment direction is used instead.
            // If that direction is zero too, the factor stays 0 and the anchor is placed on the
            // slot.
            if (dist < 1) {
                // slots (almost) coincide: use the segment direction
                Point direction = context.getPathSegment().getDirection();
                dx = direction.x;
                dy = direction.y;

                dist = Math.sqrt(dx * dx + dy * dy);
            }

            if (relativePosition < 0) {
                double factor = dist != 0 ? relativePosition / dist : 0;
                parameter.setAnchorX(startSlot.getAnchorX() + factor * dx);
                parameter.setAnchorY(startSlot.getAnchorY() + factor * dy);
            } else {
                double factor = dist != 0 ? (relativePosition - 1) / dist : 0;
                parameter.setAnchorX(endSlot.getAnchorX() + factor * dx);
                parameter.setAnchorY(endSlot.getAnchorY() + factor * dy);
            }
        } else {
            // Inside the segment the anchors are blended linearly. Example: start anchor x 0, end
            // anchor x 100 and ratio 0.25 give x 25.
            parameter.setAnchorX(startSlot.getAnchorX() * (1 - relativePosition) + endSlot.getAnchorX() * relativePosition);
            parameter.setAnchorY(startSlot.getAnchorY() * (1 - relativePosition) + endSlot.getAnchorY() * relativePosition);
        }
    }

    /**
     * Gets the segment and the ratio on it at the given ratio of the whole path length.
     */
    static final SegmentPosition getSegmentAt(Point[] points, double relativeLength) {
        // With fewer than two points or a negative ratio, the input ratio is returned unchanged on
        // segment 0.
        if (points.length < 2 || relativeLength < 0) {
            return new SegmentPosition(0, relativeLength);
        } else {
            double length = 0;
            // find the path length
            final double[] segmentLengths = new double[points.length - 1];

            Point last = points[0];
            for (int i = 1; i < points.length; i++) {
                length += last.distance(points[i]);
                segmentLengths[i - 1] = last.distance(points[i]);
                last = points[i];
            }

            // sl is the wanted arc length, consumed segment by segment. Example: points (0,0),
            // (10,0), (10,30) have lengths 10 and 30, so ratio 0.5 gives sl 20; segment 0 leaves
            // 10, and segment 1 returns (1, 1/3).
            double sl = length * relativeLength;
            for (int i = 0; i < segmentLengths.length; i++) {
                double s = segmentLengths[i];
                // Zero-length segments are skipped even when sl has dropped to 0, so the position
                // lands on the next segment that has a length.
                if (s > 0 && s >= sl) {
                    return new SegmentPosition(i, sl / s);
                } else {
                    sl -= s;
                }
            }
            // This is reached when rounding leaves a remainder after the last segment, or when
            // every segment has zero length. It returns the last segment with the raw input ratio.
            return new SegmentPosition(segmentLengths.length - 1, relativeLength);
        }
    }

    /**
     * Gets the list of possible parameters for a label.
     */
    @Override
    public final QueryIterable<Appearance> getParameters(Binding context, LabelModel model) {
        // The factory only accepts PARAMETER_SYMBOL, so every created parameter is a
        // SegmentParameter bound to this model. The current model values are passed in as a
        // snapshot.
        final ParameterFactory factory = createParameterFactory(this, PARAMETER_SYMBOL);
        return Views.asQuery(enumerateParameters(
                getDistance(),
                getOffset(),
                getSide(),
                getAngle(),
                getAutoRotation(),
                factory,
                context,
                model));
    }

    /**
     * Creates a parameter factory based on the given model with the given parameter symbol.
     */
    static ParameterFactory createParameterFactory(
            EdgeSegmentLabelModel model,
            Symbol symbol) {
        return new ParameterFactory() {
            @Override
            public Appearance createParameter(
                    int labelSegmentIndex,
                    double fraction,
                    double segmentRatio,
                    EdgeSides side,
                    PlaceAlongEdge anchor) {
                // Symbols are compared by reference. A factory built with any other symbol throws
                // on its first createParameter call, not when the factory is created.
                if (symbol == EdgeSegmentLabelModel.PARAMETER_SYMBOL) {
                    return model.newParameter(labelSegmentIndex, fraction, segmentRatio, side, anchor);
                }
                throw new IllegalArgumentException();
            }
        };
    }

    /**
     * Creates the parameters for all segments of the edge and all sides allowed by the model.
     */
    @Nonnull
    static final Iterable<Appearance> enumerateParameters(
            double distance,
            double offset,
            @Nonnull EdgeSides side,
            double angle,
            boolean autoRotation,
            ParameterFactory factory,
            Binding context,
            LabelModel model) {
        ArrayList<Appearance> parameters = new ArrayList<>();
        Component2 edge = (Component2) context.getOwner();
        Path path = edge.getSettings().getStyleProvider().createHandler(edge, edge.getSettings()).getPortModel();
        Point[] pathPoints = pathToPoints(path);

        // This uses the same degeneracy test as computeBounds. In that case the only candidate is
        // the default position of the model passed in.
        if (pathPoints.length < 2 || pathPoints.length == 2 && pathPoints[0].distance(pathPoints[1]) < TOLERANCE) {
            // no usable geometry
            // place the label based on the default parameter
            parameters.add(model.createDefaultPosition());
            return parameters;
        }

        // These two rectangles are reused as the start and end slots for every segment and side;
        // layoutLabelPath resets their size, angle and position on each pass.
        final OrientedRect2 parameterBounds = new OrientedRect2(0, 0, 0, 0, 0, -1);
        final OrientedRect2 paramLabelLayout = new OrientedRect2(0, 0, 0, 0, 0, -1);

        // One context serves the whole enumeration. Its node boxes are fixed at construction,
        // while the segment, first and last flags and side are overwritten per iteration. The
        // model distance goes in as extraOffset, as in computeBounds.
        final ParameterContext segmentContext = new ParameterContext(null, 0, distance, offset, EdgeSides.ON_EDGE, angle, autoRotation, false, false, context);

        double pathLength = 0;
        Point last = pathPoints[0];
        for (int i = 1; i < pathPoints.length; i++) {
            pathLength += last.distance(pathPoints[i]);
            last = pathPoints[i];
        }

        double sumLength = 0;
        for (int i = 0; i < pathPoints.length - 1; i++) {
            Point source = pathPoints[i];
            Point target = pathPoints[i + 1];

            final PathSegment pathSegment = new PathSegment(source, target);

            final double segmentLength = pathSegment.getLength();

            // These are path-length ratios where the segment begins and ends. Example: lengths 10
            // and 30 give segment 1 start 0.25 and end 1.0.
            double start = sumLength / pathLength;
            double end = (sumLength + segmentLength) / pathLength;

            segmentContext.setPathSegment(pathSegment);
            segmentContext.setFirstSegment(i == 0);
            segmentContext.setLastSegment(i == pathPoints.length - 2);

            for (EdgeSides sides : applicableSides(source, target, side)) {
                segmentContext.setSide(sides);

                // PLACE_DYNAMIC puts each slot at its segment point and moves it beside the node
                // only when it overlaps an end node.
                layoutLabelPath(parameterBounds, paramLabelLayout, segmentContext);

                // Segments past the middle index are expressed from the target. With 5 points (4
                // segments), (5 - 2) / 2 = 1 in integer division, so segments 2 and 3 become
                // target indices 1 and 0.
                final boolean atOppositeEnd = i > (pathPoints.length - 2) / 2;
                final PlaceAlongEdge anchor = atOppositeEnd
                    ? PlaceAlongEdge.AT_TARGET
                    : PlaceAlongEdge.AT_SOURCE;
                final int labelSegmentIndex = atOppositeEnd ? pathPoints.length - 2 - i : i;
                // A single-segment edge has only one segment, so its end candidate is stored as
                // target index 0 with fraction 1, which computeBounds resolves to the same segment
                // end.
                final boolean isLinear = pathPoints.length == 2;

                // Each side contributes a fraction-0 and a fraction-1 candidate, followed by the
                // evenly spaced ones from addParameters.
                parameters.add(factory.createParameter(labelSegmentIndex, 0, start, sides, anchor));
                if (isLinear) {
                    parameters.add(factory.createParameter(0, 1, end, sides, PlaceAlongEdge.AT_TARGET));
                } else {
                    parameters.add(factory.createParameter(labelSegmentIndex, 1, end, sides, anchor));
                }
                addParameters(
                    parameters,
                    parameterBounds,
                    paramLabelLayout,
                    labelSegmentIndex,
                    isLinear,
                    anchor,
                    pathLength,
                    sumLength,
                    segmentContext,
                    factory);
            }
            // The accumulated length is advanced only after all sides of the segment are done,
            // because every side of one segment shares the same start ratio.
            sumLength += segmentLength;
        }
        return Views.asQuery(parameters);
    }

    /**
     * Returns the sides of the given segment that a label can be placed on.
     */
    static final List<EdgeSides> applicableSides(@Nonnull Point source, @Nonnull Point target, @Nonnull EdgeSides side) {
        final ArrayList<EdgeSides> list = new ArrayList<>();

        // ON_EDGE comes first when allowed. At most one side is added by each of the two blocks
        // below, so the list has at most three entries.
        if (EdgeSides.ON_EDGE.equals(side.and(EdgeSides.ON_EDGE))) list.add(EdgeSides.ON_EDGE);

        final Point c = Point.subtract(target, source);
        final Point axis = new Point(1, 0);

        final double angle = angleBetween(c, axis);
        // This splits directions into rightward and leftward. Example: (1, 0) gives angle 2π and
        // counts as left-to-right; (-1, 0) gives π and does not; (0, -1) gives π/2 and does not.
        final boolean leftToRight = (angle < 0.5 * Math.PI || angle >= 1.5 * Math.PI);

        boolean above = EdgeSides.ABOVE_EDGE.equals(side.and(EdgeSides.ABOVE_EDGE));
        boolean below = EdgeSides.BELOW_EDGE.equals(side.and(EdgeSides.BELOW_EDGE));

        // An explicit LEFT flag takes precedence. Otherwise ABOVE or BELOW fills this slot
        // depending on direction, so for ABOVE|BELOW the order is [ABOVE, BELOW] on a rightward
        // segment and [BELOW, ABOVE] on a leftward one.
        if (EdgeSides.LEFT_OF_EDGE.equals(side.and(EdgeSides.LEFT_OF_EDGE))) {
            list.add(EdgeSides.LEFT_OF_EDGE);
        } else if (leftToRight && above) {
            list.add(EdgeSides.ABOVE_EDGE);
        } else if (!leftToRight && below) {
            list.add(EdgeSides.BELOW_EDGE);
        }

        // RIGHT takes precedence here in the same way. When LEFT and RIGHT are both set, ABOVE and
        // BELOW are never added.
        if (EdgeSides.RIGHT_OF_EDGE.equals(side.and(EdgeSides.RIGHT_OF_EDGE))) {
            list.add(EdgeSides.RIGHT_OF_EDGE);
        } else if (leftToRight && below) {
            list.add(EdgeSides.BELOW_EDGE);
        } else if (!leftToRight && above) {
            list.add(EdgeSides.ABOVE_EDGE);
        }

        return list;
    }

    /**
     * Converts the given path to an array of <code>Point</code>s.
     * @param path a path, possibly containing Bezier curves
     * @return the end points of the path's segments
     */
    @Deprecated
    @Marker
    public static final Point[] pathToPoints(Path path) {
        // A null path yields an empty array, which every caller treats as having no usable
        // geometry.
        if (path == null) return new Point[0];
        final ArrayList<Point> pointList = new ArrayList<>();
        final Path.PathIterator pi = path.getPathIterator();
        // One buffer is sized for the six coordinates a cubic segment reports. Each verb reads
        // only its end point from it.
        final double[] points = new double[6];
        double x = 0;
        double y = 0;

        // Every verb adds exactly one point, MOVE_TO and CLOSE included. A second MOVE_TO
        // therefore joins subpaths with a straight segment, and curve control points are dropped.
        while (pi.advance()) {
            double xcp;
            double ycp;
            PathVerb verb = pi.currentSegment(points);
            switch (verb) {
                case MOVE_TO:
                    // current point
                    xcp = x = points[0];
                    ycp = y = points[1];
                    break;
                case LINE_TO:
                    xcp = points[0];
                    ycp = points[1];
                    break;
                case QUAD_TO:
                    xcp = points[2];
                    ycp = points[3];
                    break;
                case CUBIC_TO:
                    xcp = points[4];
                    ycp = points[5];
                    break;
                case CLOSE:
                    // close to the last moved-to point
                    xcp = x;
                    ycp = y;
                    break;
                default:
                    throw new IllegalStateException("Unexpected path type: " + verb);
            }
            pointList.add(new Point(xcp, ycp));
        }

        return pointList.toArray(new Point[pointList.size()]);
    }

    @Override
    public final Lookup getVisibility(Binding label, Appearance layoutParameter){
        // This model exposes no visibility services; every label gets the empty lookup.
        return Lookup.EMPTY;
    }

    /**
     * Places the label at the given point of the segment, on the side given by the context.
     */
    static final void placeAtPoint(  OrientedRect2 parameter,
                                            @Nonnull Point anchor,
                                            ParameterContext context){
        PathSegment pathSegment = context.getPathSegment();
        EdgeSides side = context.getSide();
        Point direction = pathSegment.getDirection();

        // An ON_EDGE label is centered on the point. A non-zero offset moves it by |offset| along
        // the unit normal. Example: direction (1, 0) with offset 5 moves the center to y + 5; with
        // offset -5 it moves to y - 5.
        if (EdgeSides.ON_EDGE.equals(side)) {
            if (context.getOffset() == 0) {
                OrientedRectUtils.setCenter(parameter, anchor);
            } else {
                // shift the label perpendicular to the segment by the offset
                final Point v = Point.multiply(
                        offsetAnchor(
                                direction,
                                true, context.getOffset(), false),
                        Math.abs(context.getOffset()));

                OrientedRectUtils.setCenter(parameter, Point.add(anchor, v));
            }
            return;
        }

        // "left" selects the sign-based branch of offsetAnchor for LEFT and RIGHT sides.
        // offsetBelow is true for LEFT and BELOW and decides which normal a positive offset picks.
        boolean left = EdgeSides.LEFT_OF_EDGE.equals(side) || EdgeSides.RIGHT_OF_EDGE.equals(side);
        boolean offsetBelow = EdgeSides.LEFT_OF_EDGE.equals(side) || EdgeSides.BELOW_EDGE.equals(side);

        // Side labels keep the sum of the model distance and the offset from the segment.
        double offset = context.getExtraOffset() + context.getOffset();
        // first move the label far enough away, then back until it touches the distance
        final Point offsetPoint = Point.multiply(offsetAnchor(direction, left, offset, offsetBelow),
                Math.abs(offset) + parameter.getWidth() + parameter.getHeight());
        final Point p = Point.add(anchor, offsetPoint);
        OrientedRectUtils.setCenter(parameter, p);
        final Point[] cornerPoints = getCornerPoints(parameter);
        double bestLength = Double.MAX_VALUE;
        // The nearest corner's distance to the segment, measured to the segment and not to its
        // infinite line, tells how far to move back.
        for (int i = 0; i < cornerPoints.length; i++) {
            bestLength = Math.min(bestLength, cornerPoints[i].distanceToSegment(pathSegment.getStart(), pathSegment.getEnd()));
        }

        // invert the point
        final Point point = new Point(-offsetPoint.x, -offsetPoint.y);
        // Moving back by bestLength - |offset| leaves the nearest corner exactly |offset| from the
        // segment. Example: offset 0 with nearest corner 45 away moves it back 45 until it
        // touches.
        OrientedRectUtils.setCenter(parameter, Point.add(p, Point.multiply(point.normalize(), bestLength - Math.abs(offset))));
    }

    /**
     * Returns the unit normal of the segment direction that points to the side the label is moved to.
     */
    @Nonnull
    private static Point offsetAnchor(@Nonnull Point segmentStart, boolean left, double offset, boolean offsetLeft) {
        // The first argument is the segment direction as every caller passes it. The normal is
        // (-y, x) normalized, so (1, 0) yields (0, 1).
        Point perpendicular = perpendicular(segmentStart);
        if (left) {
            // The normal is kept when the offset's sign and offsetLeft agree. Example: direction
            // (1, 0) and positive offset give (0, -1) for LEFT (offsetLeft true) and (0, 1) for
            // RIGHT.
            if (!(isNegativeAngle(offset) ^ offsetLeft)) {
                return perpendicular;
            }
            perpendicular = new Point(-perpendicular.x, -perpendicular.y);
            return perpendicular;
        }

        // otherwise decide based on the angle of the normal
        double angle = angleBetween(unitXAxis(), perpendicular);
        // angleBetween returns 2π for a normal parallel to +x, so 2π is folded to 0 to land in the
        // lower half of the range.
        if (angle == 2 * Math.PI) {
            angle = 0;
        }

        // This picks the normal by its half plane rather than by travel direction. With a positive
        // offset, BELOW yields (0, 1) for both (1, 0) and (-1, 0), and ABOVE yields (0, -1). A
        // negative offset swaps them.
        if (angle >= Math.PI && (isNegativeAngle(offset) ^ offsetLeft)
                || angle < Math.PI && (isPositiveAngle(offset) ^ offsetLeft)) {
            perpendicular = new Point(-perpendicular.x, -perpendicular.y);
            return perpendicular;
        } else {
            return perpendicular;
        }
    }

    /**
     * Places the label next to the target node, using the reversed segment.
     */
    private static void placeInverted(OrientedRect2 parameter, ParameterContext context) {
        PathSegment pathSegment = context.getPathSegment();

        // The segment is reversed so placeWithDirection works outward from the target node. It
        // must be restored afterwards because the context is shared with later placements.
        context.setPathSegment(new PathSegment(pathSegment.getEnd(), pathSegment.getStart()));
        placeWithDirection(parameter, false, context);
        context.setPathSegment(pathSegment);
    }

    /**
     * Places the label next to the source node.
     */
    private static void placeNextToNode(OrientedRect2 parameter, ParameterContext context) {
        // The source node's box and the segment as stored are used, so no swap is needed.
        placeWithDirection(parameter, true, context);
    }

    /**
     * Places the label next to the source or target node, where the segment leaves the node.
     */
    private static void placeWithDirection(OrientedRect2 parameter, boolean forward, ParameterContext context) {
        // forward selects the source box, otherwise the target box. In the backward case the
        // context already holds the reversed segment from placeInverted.
        final Bounds nodeRect = forward ?
                context.getSourceBox() :
                context.getTargetBox();
        final Bounds labelPath = Geometry.toRect(nodeRect);
        final PathSegment pathSegment = context.getPathSegment();
        final Point start = pathSegment.getStart();
        final Point end = pathSegment.getEnd();
        // getDirection classifies the segment by its larger coordinate difference; placeAtSide
        // uses that class to pick the axis it clamps against the node.
        final byte direction = getDirection(start, end);

        placeAtSide(direction, parameter, labelPath, forward, context);

        // This anchor is captured after the first placement so that a worse alternative can be
        // undone.
        Point initialPos = PointUtils.toPoint(parameter.getAnchor()); // point to restore in the end
        double distance = distanceFromLabel(labelPath, parameter);

        final Bounds labelBounds = OrientedRectUtils.getBounds(parameter);

        // the label is too near or too far from the node and the segment end lies beside the node
        boolean needsAdjustment =
                (distance < 2.5 || distance > 6.0) &&
                        (
                                (direction == DIRECTION_BELOW || direction == DIRECTION_ABOVE)
                                        && Math.abs(start.x - end.x) > TOLERANCE
                                        && (end.x < labelPath.minX - LABEL_MARGIN - 0.5 * labelBounds.width
                                        || end.x > labelPath.minX + labelPath.width + LABEL_MARGIN + 0.5 * labelBounds.width)
                        || (direction == DIRECTION_LEFT || direction == DIRECTION_RIGHT)
                                        && Math.abs(start.y - end.y) > TOLERANCE
                                        && (end.y < labelPath.minY - LABEL_MARGIN - 0.5 * labelBounds.height
                                        || end.y > labelPath.minY + labelPath.height + LABEL_MARGIN + 0.5 * labelBounds.height)
                        );

        if (needsAdjustment) {
            // The alternate direction places the label against the node's other axis.
            final byte direction2 = getAlternateDirection(start, end);
            placeAtSide(direction2, parameter, labelPath, forward, context);

            double distance2 = distanceFromLabel(labelPath, parameter);

            // The alternative is rejected when it comes closer than 2.5, or when it is farther
            // than the first try while that try was at least 2.5 away.
            if (distance2 < 2.5 || (distance2 > distance && distance > 2.5)) {
                // the alternative is worse: restore the initial position
                OrientedRectUtils.setPosition(parameter, initialPos);
            }
        }
    }

    /**
     * Retrieves the distance between a rectangle and a label.
     */
    private static double distanceFromLabel(@Nonnull Bounds rect, OrientedRect parameter) {
        // Rectangles with one of the four axis-aligned up vectors are measured as plain boxes
        // through toAxisAlignedBox.
        if (OrientedRectUtils.isAxisAligned(parameter)) {
            return Geometry.distance(rect, toAxisAlignedBox(parameter));
        }

        // Any contact within TOLERANCE counts as distance 0.
        if (rect.intersectsLine(parameter, TOLERANCE)) return 0;

        // best holds a squared distance. The horizontal case fills it first; the vertical case
        // either replaces it (corner branch) or takes the minimum (straight branch), and the
        // square root is taken once at the end.
        double best = Double.MAX_VALUE;

        Point center = OrientedRectUtils.getCenter(parameter);
        final boolean centerLeftOfObstacle = center.x < rect.minX;
        final boolean centerRightOfObstacle = rect.getLength() < center.x;

        // label beside the rectangle
        if (centerLeftOfObstacle || centerRightOfObstacle) {
            final Point startPosition = selectAnchor(parameter, centerLeftOfObstacle, true);
            final boolean startAboveObstacle = startPosition.y < rect.minY;
            final boolean startBelowObstacle = rect.getAngle() < startPosition.y;

            if (startAboveObstacle || startBelowObstacle) {
                // distance between the nearest rectangle corner and a label side
                Point corner = centerLeftOfObstacle ?
                        (startAboveObstacle ?
                                rect.getPoint() :
                                rect.getRounded()) :
                        (startAboveObstacle ?
                                rect.getMidpoint() :
                                rect.getNegated());
                best = squaredDistanceToSegment(corner, startPosition, selectAnchor(parameter, startAboveObstacle, false));
            } else {
                // The label is beside the rectangle and its chosen corner is level with it, so the
                // gap is a plain horizontal difference.
                double distance = centerLeftOfObstacle ? rect.minX - startPosition.x :
                        (startPosition.x - rect.getLength());
                best = distance * distance;
            }
        }

        // label above or below the rectangle
        final boolean centerAboveObstacle = center.y < rect.minY;
        final boolean centerBelowObstacle = rect.getAngle() < center.y;
        if (centerAboveObstacle || centerBelowObstacle) {
            final Point a = selectAnchor(parameter, centerAboveObstacle, false);
            final boolean endLeftOfObstacle = a.x < rect.minX;
            final boolean endRightOfObstacle = rect.getLength() < a.x;
            if (endLeftOfObstacle || endRightOfObstacle) {
                Point corner = centerAboveObstacle ?
                        (endLeftOfObstacle ?
                                rect.getPoint() :
                                rect.getMidpoint()) :
                        (endLeftOfObstacle ?
                                rect.getRounded() :
                                rect.getNegated());
                best = squaredDistanceToSegment(corner, a, selectAnchor(parameter, endLeftOfObstacle, true));
            } else {
                // Here the chosen corner is within the horizontal extent, so the gap is a plain
                // vertical difference.
                double distance = centerAboveObstacle ? rect.minY - a.y :
                        (a.y - rect.getAngle());
                best = Math.min(best, distance * distance);
            }
        }

        return Math.sqrt(best);
    }

    /**
     * Selects a corner of the label depending on its orientation and the side of the obstacle.
     */
    @Nonnull
    private static Point selectAnchor(
            @Nonnull OrientedRect parameter, boolean startLeftOfObstacle, boolean test) {
        // This is a fixed lookup table. The sign of cos·sin and whether cos > 0 differs from the
        // flag pick the corner, and test selects one of two tables.
        if (test) {
            if (parameter.getCos() * parameter.getSin() < 0) {
                if (parameter.getCos() > 0 ^ startLeftOfObstacle) {
                    return topRightCorner(parameter);
                }
                return bottomRightCorner(parameter);
            }
            if (parameter.getCos() > 0 ^ startLeftOfObstacle) {
                return topLeftCorner(parameter);
            }
            return bottomLeftCorner(parameter);
        }

        if (parameter.getCos() * parameter.getSin() < 0) {
            if (parameter.getCos() > 0 ^ startLeftOfObstacle) {
                return bottomLeftCorner(parameter);
            }
            return topLeftCorner(parameter);
        }

        if (parameter.getCos() > 0 ^ startLeftOfObstacle) {
            return topRightCorner(parameter);
        }
        return bottomRightCorner(parameter);
    }

    @Nonnull
    private static Point topRightCorner(OrientedRect parameter) {
        // The four corner helpers return the same points as getCornerPoints at indexes 0, 1, 2 and
        // 3. Their names follow topRight, bottomLeft, bottomRight, topLeft in that order.
        return new Point(
                parameter.getAnchorX(),
                parameter.getAnchorY());
    }

    @Nonnull
    private static Point bottomLeftCorner(OrientedRect parameter) {
        return new Point(
                parameter.getAnchorX() + parameter.getCos() * parameter.getHeight(),
                parameter.getAnchorY() + parameter.getSin() * parameter.getHeight());
    }

    @Nonnull
    private static Point bottomRightCorner(OrientedRect parameter) {
        return new Point(
                parameter.getAnchorX() + parameter.getCos() * parameter.getHeight() - parameter.getSin() * parameter.getWidth(),
                parameter.getAnchorY() + parameter.getSin() * parameter.getHeight() + parameter.getCos() * parameter.getWidth());
    }

    @Nonnull
    private static Point topLeftCorner(OrientedRect parameter) {
        return new Point(
                parameter.getAnchorX() - parameter.getSin() * parameter.getWidth(),
                parameter.getAnchorY() + parameter.getCos() * parameter.getWidth());
    }

    @Nonnull
    private static Point halfOffsetPositive(OrientedRect parameter) {
        // This is the vector from the anchor to the rectangle's center: half of up·height plus
        // half of the width direction (-sin, cos)·width.
        return new Point(
                .5 * (parameter.getCos() * parameter.getHeight() - parameter.getSin() * parameter.getWidth()),
                .5 * (parameter.getSin() * parameter.getHeight() + parameter.getCos() * parameter.getWidth()));
    }

    @Nonnull
    private static Point halfOffsetNegative(OrientedRect parameter) {
        // This is the same construction with the up part negated. halfOffsetFlipped is the
        // negation of halfOffsetPositive, and halfOffsetMirrored is the negation of this one.
        return new Point(
                .5 * (-parameter.getCos() * parameter.getHeight() - parameter.getSin() * parameter.getWidth()),
                .5 * (-parameter.getSin() * parameter.getHeight() + parameter.getCos() * parameter.getWidth()));
    }

    @Nonnull
    private static Point halfOffsetFlipped(OrientedRect parameter) {
        return new Point(
                .5 * (-parameter.getCos() * parameter.getHeight() + parameter.getSin() * parameter.getWidth()),
                .5 * (-parameter.getSin() * parameter.getHeight() - parameter.getCos() * parameter.getWidth()));
    }

    @Nonnull
    private static Point halfOffsetMirrored(OrientedRect parameter) {
        return new Point(
                .5 * (parameter.getCos() * parameter.getHeight() + parameter.getSin() * parameter.getWidth()),
                .5 * (parameter.getSin() * parameter.getHeight() - parameter.getCos() * parameter.getWidth()));
    }

    /**
     * Retrieves the squared distance from a point to a line segment.
     */
    private static double squaredDistanceToSegment(@Nonnull Point corner, @Nonnull Point start, @Nonnull Point end) {
        // transform to origin
        double dx = end.x - start.x;
        // The segment is translated so that start sits at the origin. lambda is then the
        // projection parameter of the corner onto the segment.
        double dy = end.y - start.y;

        double testX = corner.x - start.x;
        double testY = corner.y - start.y;

        final double squaredDist = dx * dx + dy * dy;

        if (squaredDist > 0) {
            final double lambda = (testX * dx + testY * dy) / squaredDist;
            if (lambda > 0 && lambda < 1) {
                // Inside the segment, Pythagoras gives the squared perpendicular distance, clamped
                // at 0 against rounding. Example: corner (5,5) and segment (0,0)-(10,0) give
                // lambda 0.5 and 50 - 25 = 25.
                return Math.max(0, testX * testX + testY * testY - lambda * lambda * squaredDist);
            } else if (lambda <= 0) {
                return testX * testX + testY * testY;
            } else {
                dx = corner.x - end.x;
                dy = corner.y - end.y;
                return dx * dx + dy * dy;
            }
        } else {
            // A zero-length segment is measured as a point.
            return testX * testX + testY * testY;
        }
    }

    @Nonnull
    private static Bounds toAxisAlignedBox(OrientedRect parameter) {
        // Only exact up vectors match here. The default up (0, -1) makes the anchor the
        // bottom-left corner, so the box starts height above it. Any other angle, even one very
        // close to these, falls through to the bounding box.
        if (parameter.getCos() == 0 && parameter.getSin() == -1) {
            return new Bounds(
                    parameter.getAnchorX(), parameter.getAnchorY() - parameter.getHeight(), parameter.getWidth(), parameter.getHeight());
        } else if (parameter.getCos() == 0 && parameter.getSin() == 1) {
            return new Bounds(
                    parameter.getAnchorX() - parameter.getWidth(), parameter.getAnchorY(), parameter.getWidth(), parameter.getHeight());
        } else if (parameter.getCos() == 1 && parameter.getSin() == 0) {
            // With the up vector along +x, height runs horizontally and width vertically, so the
            // two are swapped in the box.
            return new Bounds(
                    parameter.getAnchorX(), parameter.getAnchorY(), parameter.getHeight(), parameter.getWidth());
        } else if (parameter.getCos() == -1 && parameter.getSin() == 0) {
            return new Bounds(
                    parameter.getAnchorX() - parameter.getHeight(), parameter.getAnchorY() - parameter.getWidth(), parameter.getHeight(), parameter.getWidth());
        } else {
            return OrientedRectUtils.getBounds(parameter);
        }
    }

    /**
     * Adds parameters for evenly spaced positions between the start and the end slot of the current segment.
     */
    private static void addParameters(ArrayList<Appearance> parameters, OrientedRect2 startSlot, OrientedRect2 endSlot,
                                      int labelSegmentIndex, boolean isLinear, @Nonnull PlaceAlongEdge anchor,
                                      double pathLength, double sumLength, ParameterContext context, ParameterFactory factory) {
        PathSegment segment = context.getPathSegment();
        double segmentLength = segment.getLength();
        Point[] corners = getCornerPoints(startSlot);
        // The start slot's corner nearest to the segment's line is taken; the two rectangle sides
        // meeting at that corner are the candidate stacking directions.
        int cornerIndex = segment.indexOfNearest(corners);
        Point previousCorner = cornerIndex > 0 ? corners[cornerIndex - 1] : corners[3];
        PathSegment firstSide = new PathSegment(corners[cornerIndex], previousCorner);
        Point nextCorner = cornerIndex < 3 ? corners[cornerIndex + 1] : corners[0];
        PathSegment secondSide = new PathSegment(corners[cornerIndex], nextCorner);
        Point[] endCorners = getCornerPoints(endSlot);

        // how many labels fit between the slots when stacked along the first side
        Point firstDirection = firstSide.getDirection();
        PathSegment firstStartRay = new PathSegment(corners[cornerIndex], Point.add(corners[cornerIndex], firstDirection));
        PathSegment firstEndRay = new PathSegment(endCorners[cornerIndex], Point.add(endCorners[cornerIndex], firstDirection));
        PathSegment firstCrossRay = new PathSegment(corners[cornerIndex], Point.add(corners[cornerIndex], perpendicular(firstDirection)));
        Holder<Point> firstStartHit = new Holder<>();
        // Both lines run through the same corner, so this hit is the corner itself. The end hit is
        // the end slot's corner projected onto the cross line, so firstSpan measures the
        // slot-to-slot distance across the first side.
        intersectSegments(firstStartRay, firstCrossRay, firstStartHit);
        Holder<Point> firstEndHit = new Holder<>();
        intersectSegments(firstEndRay, firstCrossRay, firstEndHit);
        double firstSpan = firstStartHit.value.distance(firstEndHit.value);
        // This counts how many further labels, each as long as the other side, fit after the first
        // one. Example: span 100 and side length 20 give floor(80 / 20) = 4.
        int firstCount = (int) Math.floor((firstSpan - secondSide.getLength()) / secondSide.getLength());

        // how many labels fit between the slots when stacked along the second side
        Point secondDirection = secondSide.getDirection();
        PathSegment secondStartRay = new PathSegment(corners[cornerIndex], Point.add(corners[cornerIndex], secondDirection));
        PathSegment secondEndRay = new PathSegment(endCorners[cornerIndex], Point.add(endCorners[cornerIndex], secondDirection));
        PathSegment secondCrossRay = new PathSegment(corners[cornerIndex], Point.add(corners[cornerIndex], perpendicular(secondDirection)));
        Holder<Point> secondStartHit = new Holder<>();
        intersectSegments(secondStartRay, secondCrossRay, secondStartHit);
        Holder<Point> secondEndHit = new Holder<>();
        intersectSegments(secondEndRay, secondCrossRay, secondEndHit);
        double secondSpan = secondStartHit.value.distance(secondEndHit.value);
        int secondCount = (int) Math.floor((secondSpan - firstSide.getLength()) / firstSide.getLength());

        // The stacking with more labels wins, and ties prefer the first side.
        boolean useFirst = firstCount >= secondCount;
        double span = useFirst ? firstSpan : secondSpan;
        PathSegment stepSide = useFirst ? firstSide : secondSide;
        PathSegment gapSide = useFirst ? secondSide : firstSide;
        int count = useFirst ? firstCount : secondCount;
        // Leftover space is shared evenly among count + 1 gaps. In the example above, (100 - 5·20)
        // / 5 = 0, so labels touch and each step is 20.
        double gap = (span - (count + 1) * gapSide.getLength()) / (count + 1);
        Point segmentDirection = segment.getDirection().normalize();
        Point step = Point.multiply(gapSide.getDirection().normalize(), gap + gapSide.getLength());
        AnchorLocation startAnchor = startSlot.getAnchor();
        Point origin = new Point(startAnchor);
        Point shifted = Point.add(origin, step);
        Holder<Point> hit = new Holder<>();
        PathSegment segmentRay = new PathSegment(origin, Point.add(origin, segment.getDirection()));
        // The stepped point is projected back along the stacking side onto the segment's line,
        // which turns a step across the labels into an advance along the segment. For parallel
        // lines the stepped point itself is used.
        boolean intersects = intersectSegments(new PathSegment(shifted, Point.add(shifted, stepSide.getDirection())), segmentRay, hit);
        if (!intersects) {
            hit.value = shifted;
        }
        // the step between two consecutive labels along the segment
        Point advance = Point.multiply(segmentDirection, origin.distance(hit.value));
        Point current = origin;
        double slotDistance = PointUtils.distance(startSlot.getAnchor(), endSlot.getAnchor());
        // Each candidate's ratio is its anchor's distance from the start anchor over the slot
        // distance. pathRatio turns it into a whole-path ratio.
        for (int i = 0; i < count; i++) {
            OrientedRect2 candidate = new OrientedRect2(startSlot);
            Point next = Point.add(current, advance);
            double travelled = PointUtils.distance(startSlot.getAnchor(), next);
            OrientedRectUtils.setPosition(candidate, next);
            double ratio = travelled / slotDistance;
            double pathRatio = (sumLength + ratio * segmentLength) / pathLength;
            // On a single-segment edge the latter half is expressed from the target. With count 4,
            // i = 3 is the only one past 4 · 0.5.
            if (isLinear && i > count * 0.5) {
                parameters.add(factory.createParameter(0, ratio, pathRatio, context.getSide(), PlaceAlongEdge.AT_TARGET));
            } else {
                parameters.add(factory.createParameter(labelSegmentIndex, ratio, pathRatio, context.getSide(), anchor));
            }
            current = next;
        }
    }

    /**
     * Intersects the line through the first segment with the line through the second segment.
     */
    private static boolean intersectSegments(PathSegment first, PathSegment second, @Nonnull Holder<Point> intersection) {
        // These are infinite lines. Only the second segment's direction matters, so the hit lies
        // on the line through second.start.
        return intersectLines(first.getStart(), first.getEnd(), second.getStart(),
                Point.subtract(second.getEnd(), second.getStart()), intersection);
    }

    /**
     * Intersects the line through two points with a line given by a point and a direction.
     * Stores the origin and returns false for parallel lines.
     */
    static final boolean intersectLines(@Nonnull Point first, @Nonnull Point second, @Nonnull Point origin, @Nonnull Point direction,
                                        @Nonnull Holder<Point> intersection) {
        double x1 = first.x;
        double y1 = first.y;
        double x2 = second.x;
        double y2 = second.y;
        double originX = origin.x;
        double originY = origin.y;
        double directionX = direction.x;
        double directionY = direction.y;
        double dx = x2 - x1;
        double dy = y2 - y1;
        // denominator is the cross product of the two directions and is zero for parallel lines or
        // a zero direction. Example: line (0,0)-(10,0), origin (5,5) and direction (0,-1) give t =
        // 5 and the hit (5, 0).
        double denominator = directionY * dx - directionX * dy;
        if (denominator != 0.0) {
            double t = (dx * (y1 - originY) - dy * (x1 - originX)) / denominator;
            intersection.value = new Point(originX + directionX * t, originY + directionY * t);
            return true;
        }
        intersection.value = Point.ORIGIN;
        return false;
    }

    /**
     * Returns the direction across the main axis of the segment.
     */
    private static byte getAlternateDirection(@Nonnull Point start, @Nonnull Point end) {
        Point delta = Point.subtract(end, start);
        // This mirrors getDirection on the other axis. Example: delta (10, 3) is RIGHT for
        // getDirection but ABOVE here; ties |dx| = |dy| give LEFT or RIGHT here and ABOVE or BELOW
        // there.
        if (Math.abs(delta.x) > Math.abs(delta.y)) {
            return delta.y > 0.0 ? DIRECTION_ABOVE : DIRECTION_BELOW;
        }
        return delta.x < 0.0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
    }

    /**
     * Places the label next to the given node box, on the side given by the direction.
     */
    private static void placeAtSide(byte direction, OrientedRect2 parameter, @Nonnull Bounds nodeBox, boolean forward, ParameterContext context) {
        EdgeSides side = context.getSide();
        PathSegment pathSegment = context.getPathSegment();
        Point start = pathSegment.getStart();
        Point end = pathSegment.getEnd();
        Point segmentDirection = pathSegment.getDirection();
        double segmentAngle = angleBetween(segmentDirection, unitXAxis());
        Bounds labelBounds = OrientedRectUtils.getBounds(parameter);
        // As in placeAtPoint, ON_EDGE uses the offset alone and other sides add the distance. Its
        // sign, with +0.0 counted as positive, chooses between the two normals.
        double totalOffset = EdgeSides.ON_EDGE.equals(side) ? context.getOffset() : context.getExtraOffset() + context.getOffset();
        boolean positive = isPositiveAngle(totalOffset);

        if (direction == DIRECTION_BELOW || direction == DIRECTION_ABOVE) {
            // flip folds the direction class and whether the source or the target node is handled
            // into one bit. toLeft below combines it, or forwardAngle, with the offset sign.
            boolean flip = forward ^ direction == DIRECTION_ABOVE;
            boolean forwardAngle = direction == DIRECTION_BELOW && segmentAngle <= 1.5708963267948965
                    || direction == DIRECTION_ABOVE && segmentAngle <= 4.712488980384689;
            boolean toLeft;
            // The switch uses the side's raw flag value. Values not listed take the default, which
            // computes the same as case 4.
            switch (side.getValue()) {
                case 2:
                    toLeft = flip ^ !positive;
                    break;
                case 4:
                    toLeft = flip ^ positive;
                    break;
                case 8:
                    toLeft = forwardAngle ^ !positive;
                    break;
                case 16:
                    toLeft = forwardAngle ^ positive;
                    break;
                default:
                    toLeft = flip ^ positive;
                    break;
            }
            double targetY;
            if (direction == DIRECTION_BELOW) {
                // The center is kept at least margin plus half the label height from the node's
                // edge, unless the segment end lies farther out. Example: minY 100 and height 20
                // give 85; an end at y 90 gives 90.
                targetY = Math.max(end.y, nodeBox.minY - LABEL_MARGIN - labelBounds.height * 0.5);
            } else {
                targetY = Math.min(end.y, nodeBox.minY + nodeBox.height + LABEL_MARGIN + labelBounds.height * 0.5);
            }
            Point labelOffset;
            if (EdgeSides.ON_EDGE.equals(side)) {
                labelOffset = Point.ORIGIN;
            } else {
                // offset from the anchor to the label center, depending on the label rotation
                double relativeAngle = normalizeAngle(parameter.getAngle() - segmentAngle);
                if (relativeAngle < Math.PI / 2) {
                    labelOffset = (direction == DIRECTION_BELOW) ^ !toLeft ? halfOffsetPositive(parameter) : halfOffsetFlipped(parameter);
                } else if (relativeAngle < Math.PI) {
                    labelOffset = (direction == DIRECTION_BELOW) ^ !toLeft ? halfOffsetNegative(parameter) : halfOffsetMirrored(parameter);
                } else if (relativeAngle < 1.5 * Math.PI) {
                    labelOffset = (direction == DIRECTION_BELOW) ^ !toLeft ? halfOffsetFlipped(parameter) : halfOffsetPositive(parameter);
                } else {
                    labelOffset = (direction == DIRECTION_BELOW) ^ !toLeft ? halfOffsetMirrored(parameter) : halfOffsetNegative(parameter);
                }
            }
            // The perpendicular shift is |totalOffset| along a normal of the segment. The y
            // component is negated because the angles come from angleBetween.
            double shiftAngle = (segmentAngle < Math.PI) ^ !toLeft ? segmentAngle + Math.PI / 2
                    : segmentAngle - Math.PI / 2;
            double abs = Math.abs(totalOffset);
            Point shifted = Point.add(labelOffset, new Point(abs * Math.cos(shiftAngle), -abs * Math.sin(shiftAngle)));
            double targetX;
            if (segmentDirection.y == 0.0) {
                targetX = start.x + shifted.x;
            } else {
                // The x on the shifted segment line at targetY keeps the label following the
                // segment. Example: start (0,0), direction (2,4), no shift and targetY 20 give x
                // 10. A horizontal direction cannot be solved for y, so it keeps start.x.
                targetX = start.x + shifted.x + segmentDirection.x / segmentDirection.y * (targetY - start.y - shifted.y);
            }
            OrientedRectUtils.setCenter(parameter, new Point(targetX, targetY));
        } else {
            boolean flip = forward ^ direction == DIRECTION_RIGHT;
            boolean toLeft;
            switch (side.getValue()) {
                case 2:
                    toLeft = flip ^ !positive;
                    break;
                case 4:
                    toLeft = flip ^ positive;
                    break;
                case 8:
                    toLeft = !positive;
                    break;
                case 16:
                    toLeft = positive;
                    break;
                default:
                    toLeft = flip ^ positive;
                    break;
            }
            double targetX;
            if (direction == DIRECTION_LEFT) {
                // This mirrors the vertical case with x and y exchanged: clamp x near the node,
                // then follow the segment line for y.
                targetX = Math.max(end.x, nodeBox.minX - LABEL_MARGIN - labelBounds.width * 0.5);
            } else {
                targetX = Math.min(end.x, nodeBox.minX + nodeBox.width + LABEL_MARGIN + labelBounds.width * 0.5);
            }
            Point labelOffset;
            if (EdgeSides.ON_EDGE.equals(side)) {
                labelOffset = Point.ORIGIN;
            } else {
                // offset from the anchor to the label center, depending on the label rotation
                double relativeAngle = normalizeAngle(parameter.getAngle() - segmentAngle);
                if (relativeAngle < Math.PI / 2) {
                    labelOffset = (direction == DIRECTION_LEFT) ^ !toLeft ? halfOffsetPositive(parameter) : halfOffsetFlipped(parameter);
                } else if (relativeAngle < Math.PI) {
                    labelOffset = (direction == DIRECTION_LEFT) ^ !toLeft ? halfOffsetNegative(parameter) : halfOffsetMirrored(parameter);
                } else if (relativeAngle < 1.5 * Math.PI) {
                    labelOffset = (direction == DIRECTION_LEFT) ^ !toLeft ? halfOffsetFlipped(parameter) : halfOffsetPositive(parameter);
                } else {
                    labelOffset = (direction == DIRECTION_LEFT) ^ !toLeft ? halfOffsetMirrored(parameter) : halfOffsetNegative(parameter);
                }
            }
            double shiftAngle = (Math.PI / 2 < segmentAngle && segmentAngle < 1.5 * Math.PI) ^ !toLeft
                    ? segmentAngle + Math.PI / 2 : segmentAngle - Math.PI / 2;
            double abs = Math.abs(totalOffset);
            Point shifted = Point.add(labelOffset, new Point(abs * Math.cos(shiftAngle), -abs * Math.sin(shiftAngle)));
            double targetY;
            if (segmentDirection.x == 0.0) {
                targetY = start.y + shifted.y;
            } else {
                // The y on the shifted segment line at targetX. A vertical direction keeps
                // start.y.
                targetY = start.y + shifted.y + segmentDirection.y / segmentDirection.x * (targetX - start.x - shifted.x);
            }
            OrientedRectUtils.setCenter(parameter, new Point(targetX, targetY));
        }

        // if the label ended up closer to the segment end, place it at the segment middle instead
        Point center = OrientedRectUtils.getCenter(parameter);
        // A label pushed nearer to the segment's far end than to its node end is placed at the
        // segment middle instead.
        if (center.distance(start) > center.distance(end)) {
            Point middle = new Point((start.x + end.x) / 2.0, (start.y + end.y) / 2.0);
            if (forward) {
                placeAtPoint(parameter, middle, context);
                return;
            }
            PathSegment original = context.getPathSegment();
            // Here the context holds the reversed segment from placeInverted. Reversing again lets
            // placeAtPoint see the original direction, and restoring keeps the reversal that
            // placeInverted later undoes.
            context.setPathSegment(new PathSegment(pathSegment.getEnd(), pathSegment.getStart()));
            placeAtPoint(parameter, middle, context);
            context.setPathSegment(original);
        }
    }

    /**
     * Returns the main direction of the segment from start to end.
     */
    private static byte getDirection(@Nonnull Point start, @Nonnull Point end) {
        Point delta = Point.subtract(end, start);
        // Ties |dx| = |dy| fall to the vertical constants. The sign convention is the code's own:
        // negative dy gives DIRECTION_BELOW.
        if (Math.abs(delta.x) > Math.abs(delta.y)) {
            return delta.x > 0.0 ? DIRECTION_RIGHT : DIRECTION_LEFT;
        }
        return delta.y < 0.0 ? DIRECTION_BELOW : DIRECTION_ABOVE;
    }

    private static boolean crossProductPositive(@Nonnull Point first, @Nonnull Point second) {
        // The test is strict, so parallel or antiparallel vectors give false, which makes
        // angleBetween return 2π for identical directions.
        return first.x * second.y - first.y * second.x > 0.0;
    }

    @Nonnull
    private static Point unitXAxis() {
        return new Point(1.0, 0.0);
    }

    /**
     * Returns the label angle for the given segment direction and additional angle.
     */
    static final double getDirectionAngle(@Nonnull Point direction, double angle) {
        // Example: direction (0, 1) with angle 0 gives 3π/2. Direction (0, -1) with angle π/4
        // gives π/4.
        return normalizeAngle(angleBetween(direction, unitXAxis()) - angle);
    }

    /**
     * Returns the angle between the two vectors in the range [0, 2 pi].
     */
    static final double angleBetween(@Nonnull Point first, @Nonnull Point second) {
        // The cosine is clamped against rounding. The cross-product sign then picks the half of
        // the circle: first (0,-1) against (1,0) gives π/2, first (0,1) gives 3π/2, and equal
        // vectors give 2π.
        double cos = first.dot(second) / (first.length() * second.length());
        double angle;
        if (cos > 1.0) {
            angle = 0.0;
        } else if (cos < -1.0) {
            angle = Math.PI;
        } else {
            angle = Math.acos(Math.min(1.0, cos));
        }
        if (!crossProductPositive(first, second)) {
            angle = 2 * Math.PI - angle;
        }
        return angle;
    }

    /**
     * Returns the normalized perpendicular of the given vector.
     */
    @Nonnull
    static final Point perpendicular(@Nonnull Point vector) {
        double length = vector.length();
        // This is a 90° rotation normalized to unit length. Example: (3, 4) gives (-0.8, 0.6).
        return new Point(-vector.y / length, vector.x / length);
    }

    /**
     * Returns the up vector perpendicular to the given direction that points to the same side as
     * the given up vector, so that a label's width runs along the direction. A zero direction
     * keeps the up vector.
     */
    @Nonnull
    static final Point alignUpVector(@Nonnull Point direction, @Nonnull Point up) {
        if (direction.length() == 0) {
            return up;
        }
        Point aligned = perpendicular(direction);
        // The perpendicular whose dot product with up is non-negative is kept. Example: direction
        // (1, 0) and up (0, -1) turn (0, 1) into (0, -1).
        return aligned.x * up.x + aligned.y * up.y < 0 ? Point.negate(aligned) : aligned;
    }

    static final Point[] getCornerPoints(OrientedRect parameter) {
        double width = parameter.getWidth();
        double height = parameter.getHeight();
        double anchorX = parameter.getAnchorX();
        double anchorY = parameter.getAnchorY();
        double upX = parameter.getCos();
        double upY = parameter.getSin();
        double topX = anchorX + upX * height;
        double topY = anchorY + upY * height;
        // The order is anchor, anchor + up·height, that point + width direction, and anchor +
        // width direction. With up (0,-1), anchor (0,10) and size 40x10, the corners are (0,10),
        // (0,0), (40,0), (40,10).
        return new Point[]{new Point(anchorX, anchorY), new Point(topX, topY), new Point(topX - upY * width, topY + upX * width),
                new Point(anchorX - upY * width, anchorY + upX * width)};
    }

    /**
     * Returns whether the value is positive, including positive zero.
     */
    private static boolean isPositiveAngle(double value) {
        // 1/+0.0 is +∞, so +0.0 counts as positive while -0.0 does not. NaN is neither positive
        // nor negative.
        boolean positiveZero = value == 0.0 && NumberUtils.isPositiveInfinity(1.0 / value);
        return value > 0.0 || positiveZero;
    }

    /**
     * Returns whether the value is negative, including negative zero.
     */
    private static boolean isNegativeAngle(double value) {
        boolean negativeZero = value == 0.0 && NumberUtils.isNegativeInfinity(1.0 / value);
        return value < 0.0 || negativeZero;
    }

    /**
     * Brings the angle into the range [0, 2 pi].
     */
    private static double normalizeAngle(double angle) {
        // The result lies in [0, 2π] with 2π kept. Example: -π/2 gives 3π/2, and 5π gives π.
        while (angle < 0.0) {
            angle += 2 * Math.PI;
        }
        while (angle > 2 * Math.PI) {
            angle -= 2 * Math.PI;
        }
        return angle;
    }

    /**
     * Returns the segment with the given index, clamped to the path.
     */
    @Nullable
    static final PathSegment getSegment(Point[] points, int index) {
        // Out-of-range indexes are clamped. Example: 3 points and index 5 give segment 1; index -3
        // gives segment 0. Callers check for at least two points first.
        if (index + 1 >= points.length) {
            index = points.length - 2;
        } else if (index < 0) {
            index = 0;
        }
        if (index + 1 < points.length) {
            return new PathSegment(points[index], points[index + 1]);
        }
        return null;
    }

    @Nonnull
    public final Appearance createParameterFromSource(int segmentIndex, double ratio) {
        return createSideParameterFromSource(segmentIndex, ratio, EdgeSides.ON_EDGE);
    }

    @Nonnull
    public final Appearance createMidSegmentParameterFromSource(int segmentIndex) {
        return createSideParameterFromSource(segmentIndex, 0.5, EdgeSides.ON_EDGE);
    }

    /**
     * Creates a parameter for the segment with the given index counted from the source.
     */
    @Nonnull
    public final Appearance createSideParameterFromSource(int segmentIndex, double ratio, @Nonnull EdgeSides side) {
        // Only one of the five single sides is accepted; combinations such as LEFT|RIGHT throw.
        if (!EdgeSides.ON_EDGE.equals(side) && !EdgeSides.LEFT_OF_EDGE.equals(side) && !EdgeSides.RIGHT_OF_EDGE.equals(side)
                && !EdgeSides.ABOVE_EDGE.equals(side) && !EdgeSides.BELOW_EDGE.equals(side)) {
            throw Errors.invalidArgument("Side of edge must be a single enum value", "sideOfEdge");
        }
        return new SegmentParameter(this, segmentIndex, ratio, side, PlaceAlongEdge.AT_SOURCE);
    }

    @Nonnull
    public final Appearance createParameterFromTarget(int segmentIndex, double ratio) {
        return createSideParameterFromTarget(segmentIndex, ratio, EdgeSides.ON_EDGE);
    }

    @Nonnull
    public final Appearance createMidSegmentParameterFromTarget(int segmentIndex) {
        return createSideParameterFromTarget(segmentIndex, 0.5, EdgeSides.ON_EDGE);
    }

    /**
     * Creates a parameter for the segment with the given index counted from the target.
     */
    @Nonnull
    public final Appearance createSideParameterFromTarget(int segmentIndex, double ratio, @Nonnull EdgeSides side) {
        if (!EdgeSides.ON_EDGE.equals(side) && !EdgeSides.LEFT_OF_EDGE.equals(side) && !EdgeSides.RIGHT_OF_EDGE.equals(side)
                && !EdgeSides.ABOVE_EDGE.equals(side) && !EdgeSides.BELOW_EDGE.equals(side)) {
            throw Errors.invalidArgument("Side of edge must be a single enum value", "sideOfEdge");
        }
        // The fraction is stored as 1 - ratio because computeBounds measures it from the segment
        // start. Ratio 0.2 on target index 0 therefore places the label 20 % of the last segment
        // before its end.
        return new SegmentParameter(this, segmentIndex, 1.0 - ratio, side, PlaceAlongEdge.AT_TARGET);
    }

    @Nonnull
    public final Appearance createParameterFromCenter(double ratio) {
        return createSideParameterFromCenter(ratio, EdgeSides.ON_EDGE);
    }

    @Nonnull
    public final Appearance createCenterParameter() {
        return createSideParameterFromCenter(0.5, EdgeSides.ON_EDGE);
    }

    /**
     * Creates a parameter for the segment at the middle of the edge path.
     */
    @Nonnull
    public final Appearance createSideParameterFromCenter(double ratio, @Nonnull EdgeSides side) {
        if (!EdgeSides.ON_EDGE.equals(side) && !EdgeSides.LEFT_OF_EDGE.equals(side) && !EdgeSides.RIGHT_OF_EDGE.equals(side)
                && !EdgeSides.ABOVE_EDGE.equals(side) && !EdgeSides.BELOW_EDGE.equals(side)) {
            throw Errors.invalidArgument("Side of edge must be a single enum value", "sideOfEdge");
        }
        // Index 0 is stored, but computeBounds ignores it for AT_CENTER and uses the segment
        // holding half the path length.
        return new SegmentParameter(this, 0, ratio, side, PlaceAlongEdge.AT_CENTER);
    }

    @Override
    public final Appearance placeLabel(Binding label, LabelModel model, OrientedRect layout) {
        if (!(label.getOwner() instanceof Component2)) {
            throw new IllegalArgumentException("EdgeSegmentLabelModel.findBestParameter() can only handle edge labels.");
        }
        if (!(model instanceof EdgeSegmentLabelModel)) {
            throw new IllegalArgumentException("EdgeSegmentLabelModel.findBestParameter() can only handle EdgeSegmentLabelModel.");
        }
        EdgeSegmentLabelModel segmentModel = (EdgeSegmentLabelModel) model;
        // The callback overwrites these holders each time a strictly better candidate appears, so
        // after the search they hold the best one.
        MutableDouble bestRatio = new MutableDouble(0.0);
        IntHolder bestIndex = new IntHolder(0);
        Holder<EdgeSides> bestSide = new Holder<>(EdgeSides.ON_EDGE);
        if (!findBestPlacement(label, layout, new QuintConsumer<PathSegment, Double, EdgeSides, Integer, Integer>() {
            @Override
            public void accept(PathSegment segment, Double ratio, EdgeSides side, Integer index, Integer pointCount) {
                bestRatio.value = ratio;
                bestSide.value = side;
                // segments in the second half are counted from the target, as negative values
                if (index.intValue() > (pointCount.intValue() - 2) / 2
                        || index.intValue() == 0 && ratio > 1.0) {
                    bestIndex.value = index.intValue() + 1 - pointCount.intValue();
                    return;
                }
                bestIndex.value = index;
            }
        }, new Consumer<PathSegment>() {
            @Override
            public void accept(PathSegment segment) {}
        })) {
            // Without usable geometry the passed model's default position is returned.
            return segmentModel.createDefaultPosition();
        }
        if (bestIndex.value >= 0) {
            return segmentModel.createSideParameterFromSource(bestIndex.value, bestRatio.value, bestSide.value);
        }
        // -index - 1 decodes the target index. The two 1 - ratio steps here and in
        // createSideParameterFromTarget cancel, so the stored fraction equals the ratio found.
        return segmentModel.createSideParameterFromTarget(-bestIndex.value - 1, 1.0 - bestRatio.value, bestSide.value);
    }

    /**
     * Finds the segment, side and ratio that bring the label closest to the given layout.
     * Returns false if the edge has no usable path.
     */
    final boolean findBestPlacement(Binding label, OrientedRect layout,
                                    QuintConsumer<PathSegment, Double, EdgeSides, Integer, Integer> callback,
                                    Consumer<PathSegment> segmentCallback) {
        ItemCollectionProvider owner = label.getOwner();
        Component2 edge = owner instanceof Component2 ? (Component2) owner : null;
        // The owner must be a Component2, otherwise edge is null here. The degeneracy test matches
        // computeBounds.
        Point[] points = pathToPoints(edge.getSettings().getStyleProvider().createHandler(edge, edge.getSettings()).getPortModel());
        if (points.length < 2 || points.length == 2 && points[0].distance(points[1]) < TOLERANCE) {
            return false;
        }
        Point center = OrientedRectUtils.getCenter(layout);
        double bestCost = Double.MAX_VALUE;
        OrientedRect2 startSlot = new OrientedRect2(0.0, 0.0, 0.0, 0.0, 0.0, -1.0);
        OrientedRect2 endSlot = new OrientedRect2(0.0, 0.0, 0.0, 0.0, 0.0, -1.0);
        OrientedRect2 interpolated = new OrientedRect2(layout);
        // One context is reused across all segments and sides. The layout copy is only a scratch
        // rectangle for the overlap test.
        ParameterContext context = new ParameterContext(null, 0.0, getDistance(), getOffset(), EdgeSides.ON_EDGE, getAngle(),
                getAutoRotation(), false, false, label);
        for (int i = 0; i < points.length - 1; i++) {
            context.setPathSegment(new PathSegment(points[i], points[i + 1]));
            context.setFirstSegment(i == 0);
            context.setLastSegment(i == points.length - 2);
            Iterator<EdgeSides> iterator = applicableSides(points[i], points[i + 1], getSide()).iterator();
            while (iterator.hasNext()) {
                EdgeSides side = iterator.next();
                context.setSide(side);
                // Both slots are first placed at the segment's points, and the layout center is
                // rated against that line.
                layoutLabelPathWithNodes(startSlot, endSlot, context, false, false);
                Point startCenter = OrientedRectUtils.getCenter(startSlot);
                Point endCenter = OrientedRectUtils.getCenter(endSlot);
                MutableDouble ratio = new MutableDouble();
                MutableDouble distanceToSegment = new MutableDouble();
                relativePosition(center, points, i, startCenter, endCenter, ratio, distanceToSegment);
                if (context.getFirstSegment() || context.getLastSegment()) {
                    // check whether the label overlaps an end node at this position
                    interpolatePath(interpolated, startSlot, endSlot, context, ratio.value);
                    boolean adjustAtSource = context.getFirstSegment() && overlapsPath(context.getSourceBox(), interpolated);
                    boolean adjustAtTarget = context.getLastSegment() && overlapsPath(context.getTargetBox(), interpolated);
                    if (adjustAtSource || adjustAtTarget) {
                        // layoutLabelPathWithPolicies may have given a zero-length segment a new
                        // end, so the original point is restored before the second layout.
                        context.getPathSegment().setEnd(points[i + 1]);
                        layoutLabelPathWithNodes(startSlot, endSlot, context, adjustAtSource, adjustAtTarget);
                        startCenter = OrientedRectUtils.getCenter(startSlot);
                        endCenter = OrientedRectUtils.getCenter(endSlot);
                        relativePosition(center, points, i, startCenter, endCenter, ratio, distanceToSegment);
                    }
                }
                double cost = rateCandidate(center, startCenter, endCenter, ratio.value, distanceToSegment.value);
                // Only strict improvements count: ties keep the earlier segment and side, and a
                // NaN cost is never taken.
                if (!(cost < bestCost)) {
                    continue;
                }
                bestCost = cost;
                // The callback fires for every new best candidate, so the last call carries the
                // overall best.
                callback.accept(context.getPathSegment(), ratio.value, side, i, points.length);
            }
            // The per-segment hook fires once for each segment, after all its sides are rated.
            segmentCallback.accept(context.getPathSegment());
        }
        return true;
    }

    /**
     * Returns the bounds of the node that owns the port, or a small box around the port location.
     */
    @Nonnull
    static final Bounds getLabelRectangle(Endpoint2 port) {
        Endpoint owner = port.getOwner();
        Node2 node = owner instanceof Node2 ? (Node2) owner : null;
        if (node != null) {
            // Node-owned ports use the node's box. For other owners the box starts half a unit
            // up-left of the port and spans 5 units: a port at (10,10) gives (9.5, 9.5, 5, 5).
            return Geometry.toRect(node.getPointView());
        }
        Point location = ControlFlags.getPortLocation(port);
        return new Bounds(location.x - 0.5, location.y - 0.5, 5.0, 5.0);
    }

    void relativePosition(@Nonnull Point center, Point[] points, int segmentIndex, @Nonnull Point startCenter, @Nonnull Point endCenter,
                          MutableDouble ratio, MutableDouble distanceToSegment) {
        // Instance hook that forwards unchanged to the static computation.
        computeRelativePosition(center, points, segmentIndex, startCenter, endCenter, ratio, distanceToSegment);
    }

    /**
     * Projects the point onto the line between the two slot centers and computes the ratio of the projection
     * and the distance of the point from that line.
     */
    static final void computeRelativePosition(@Nonnull Point center, Point[] points, int segmentIndex, @Nonnull Point startCenter,
                                              @Nonnull Point endCenter, MutableDouble ratio, MutableDouble distanceToSegment) {
        Point direction = Point.subtract(endCenter, startCenter);
        double projectedX;
        double projectedY;
        // Coincident slot centers give no line to measure along, so the unit segment direction is
        // used and the ratio becomes a signed distance from the start center.
        if (direction.length() == 0.0) {
            // the slots coincide: use the segment direction instead
            direction = Point.subtract(points[segmentIndex + 1], points[segmentIndex]).normalize();
            Point projection = center.projectOntoLine(startCenter, direction);
            projectedX = projection.x;
            projectedY = projection.y;
            distanceToSegment.value = Point.subtract(center, projection).length();
            double dx = projectedX - startCenter.x;
            double directionX = direction.x;
            double dy = projectedY - startCenter.y;
            double directionY = direction.y;
            if (directionX == 0.0 && directionY == 0.0) {
                directionX = 1.0;
                directionY = 0.0;
            }
            if (Math.abs(directionY) > Math.abs(directionX)) {
                ratio.value = dy / directionY;
            } else if (Math.abs(directionX) > 0.0) {
                ratio.value = dx / directionX;
            } else {
                ratio.value = (dx / directionX + dy / directionY) / 2.0;
            }
            // Positive distances are shifted past 1 so clampRatio treats them as beyond the end,
            // which coincides with the start. An exact 0 becomes a small negative value so that it
            // counts as before the start.
            if (ratio.value > 0.0) {
                ratio.value += 1.0;
            }
            if (ratio.value == 0.0) {
                ratio.value = -1e-05;
            }
        } else {
            // The layout center is projected onto the slot line. Example: slots (0,0) and (100,0)
            // with center (25,10) give projection (25,0), distance 10 and ratio 0.25.
            Point projection = center.projectOntoLine(startCenter, direction);
            projectedX = projection.x;
            projectedY = projection.y;
            distanceToSegment.value = Point.subtract(center, projection).length();
            double dx = projectedX - startCenter.x;
            double directionX = direction.x;
            double dy = projectedY - startCenter.y;
            double directionY = direction.y;
            if (directionX == 0.0 && directionY == 0.0) {
                directionX = 1.0;
                directionY = 0.0;
            }
            // Dividing by the larger direction component gives the parameter along the line with
            // the least rounding.
            if (Math.abs(directionY) > Math.abs(directionX)) {
                ratio.value = dy / directionY;
            } else if (Math.abs(directionX) > 0.0) {
                ratio.value = dx / directionX;
            } else {
                ratio.value = (dx / directionX + dy / directionY) / 2.0;
            }
        }
        // Ratios outside [0, 1] are turned into distances beyond the nearer slot center.
        ratio.value = clampRatio(projectedX, projectedY, startCenter, endCenter, ratio.value);
    }

    /**
     * Replaces ratios outside of [0, 1] by the distance beyond the start (negative) or the end (above 1).
     */
    static final double clampRatio(double x, double y, @Nonnull Point start, @Nonnull Point end, double ratio) {
        // Negative ratios become minus the distance to the start, capped at -1e-7 so they never
        // reach 0. Example: start (0,0), projection (-4,0) gives -4.
        if (ratio < 0.0) {
            double dx = start.x - x;
            double dy = start.y - y;
            ratio = Math.min(-Math.sqrt(dx * dx + dy * dy), -1e-07);
            return ratio;
        }
        if (!(ratio > 1.0)) {
            return ratio;
        }
        double dx = end.x - x;
        double dy = end.y - y;
        // Ratios above 1 become the distance to the end plus 1, at least just above 1. Example:
        // end (100,0), projection (130,0) gives 31. Values in [0, 1] and NaN pass through
        // unchanged.
        ratio = Math.max(Math.sqrt(dx * dx + dy * dy) + 1.0, 1.0000001);
        return ratio;
    }

    double rateCandidate(@Nonnull Point center, @Nonnull Point startCenter, @Nonnull Point endCenter, double ratio, double distanceToSegment) {
        // Instance hook that forwards unchanged to the static cost function.
        return computeCost(center, startCenter, endCenter, ratio, distanceToSegment);
    }

    /**
     * Rates a candidate position; lower values are better.
     */
    static final double computeCost(@Nonnull Point center, @Nonnull Point startCenter, @Nonnull Point endCenter, double ratio,
                                    double distanceToSegment) {
        // A distance d before the start maps to d + 1, the same scale as the distances past the
        // end.
        double position = ratio < 0.0 ? -ratio + 1.0 : ratio;
        if (position < 1.0) {
            // On the segment, the cost is the perpendicular distance plus up to 0.5 for being
            // off-center. Example: ratio 0.25 and distance 10 give 10.25.
            return distanceToSegment + Math.abs(position - 0.5);
        }
        // Off the segment, the cost is the Euclidean distance combining the perpendicular gap and
        // the overshoot. Example: ratio 31 (30 past the end) and distance 10 give √1000 ≈ 31.62.
        return Math.sqrt(distanceToSegment * distanceToSegment + (position - 1.0) * (position - 1.0));
    }

    /**
     * Places the start and the end slot of the current segment, moving them next to the nodes where needed.
     */
    static final void layoutLabelPath(OrientedRect2 startSlot, OrientedRect2 endSlot, ParameterContext context) {
        layoutLabelPathWithPolicies(startSlot, endSlot, context, PlacementPolicy.PLACE_DYNAMIC, PlacementPolicy.PLACE_DYNAMIC);
    }

    private static void layoutLabelPathWithNodes(OrientedRect2 startSlot, OrientedRect2 endSlot, ParameterContext context,
                                                 boolean atSourceNode, boolean atTargetNode) {
        // true means the slot is always placed beside its node; false means it always stays at its
        // segment point.
        PlacementPolicy startPolicy = atSourceNode ? PlacementPolicy.PLACE_AT_NODE : PlacementPolicy.PLACE_AT_POINT;
        PlacementPolicy endPolicy = atTargetNode ? PlacementPolicy.PLACE_AT_NODE : PlacementPolicy.PLACE_AT_POINT;
        layoutLabelPathWithPolicies(startSlot, endSlot, context, startPolicy, endPolicy);
    }

    private static void layoutLabelPathWithPolicies(OrientedRect2 startSlot, OrientedRect2 endSlot, ParameterContext context,
                                                    @Nonnull PlacementPolicy startPolicy, @Nonnull PlacementPolicy endPolicy) {
        PathSegment segment = context.getPathSegment();
        Point start = segment.getStart();
        Point end = segment.getEnd();
        ItemCollectionProvider owner = context.getLabel().getOwner();
        Component2 edge = owner instanceof Component2 ? (Component2) owner : null;
        // This differs from buildPath: the direction here comes from the port locations alone, and
        // the step is TOLERANCE rather than MIN_STEP. setEnd changes the segment shared through
        // the context.
        if (segment.getLength() == 0.0) {
            // the segment has no direction: derive one from the port locations
            Point sourceLocation = ControlFlags.getPortLocation(edge.getHead());
            Point targetLocation = ControlFlags.getPortLocation(edge.getTail());
            double dx = sourceLocation.x - targetLocation.x;
            double dy = sourceLocation.y - targetLocation.y;
            if (dx == 0.0 && dy == 0.0) {
                end = new Point(start.x + TOLERANCE, start.y);
            } else {
                double length = Math.sqrt(dx * dx + dy * dy);
                segment.setEnd(end = new Point(start.x + TOLERANCE * dx / length, start.y + TOLERANCE * dy / length));
            }
        }
        double labelAngle = context.getAngle();
        if (context.getAutoRotation()) {
            labelAngle = getDirectionAngle(segment.getDirection(), context.getAngle());
        }
        // The slots are reused across calls, so their size is reset from the label each time.
        startSlot.setSize(context.getLabel().getPreferredSize());
        endSlot.setSize(context.getLabel().getPreferredSize());
        if (labelAngle != 0.0) {
            startSlot.setAngle(labelAngle);
        }

        // The start slot is placed before the end slot. placeInverted for the end slot restores
        // the context segment, so the order only matters for the shared context.
        if (startPolicy == PlacementPolicy.PLACE_AT_POINT) {
            placeAtPoint(startSlot, start, context);
        } else if (startPolicy == PlacementPolicy.PLACE_AT_NODE) {
            placeNextToNode(startSlot, context);
        } else {
            placeAtPoint(startSlot, start, context);
            // A dynamic slot moves beside the source node only on the first segment and only when
            // it overlaps that node's box.
            if (context.getFirstSegment() && overlapsPath(context.getSourceBox(), startSlot)) {
                placeNextToNode(startSlot, context);
            }
        }

        endSlot.setAngle(labelAngle);
        if (endPolicy == PlacementPolicy.PLACE_AT_POINT) {
            placeAtPoint(endSlot, end, context);
        } else if (endPolicy == PlacementPolicy.PLACE_AT_NODE) {
            placeInverted(endSlot, context);
        } else {
            placeAtPoint(endSlot, end, context);
            if (context.getLastSegment() && overlapsPath(context.getTargetBox(), endSlot)) {
                placeInverted(endSlot, context);
            }
        }
    }

    private static boolean overlapsPath(@Nonnull Bounds nodeBox, OrientedRect label) {
        // A label within LABEL_MARGIN of the node box counts as overlapping.
        return nodeBox.intersectsLine(label, LABEL_MARGIN);
    }

    private Appearance newParameter(int labelSegmentIndex, double fraction, double segmentRatio, @Nonnull EdgeSides side,
                                    @Nonnull PlaceAlongEdge anchor) {
        // Binds the parameter to this model. fraction and anchor keep the meaning computeBounds
        // gives them.
        return new SegmentParameter(this, labelSegmentIndex, fraction, side, anchor);
    }

    public static void setLookupStrings(String[] strings) {
        lookupStrings = strings;
    }

    public static String[] getLookupStrings() {
        return lookupStrings;
    }

    /**
     * Main direction of a segment, see {@link #getDirection(Point, Point)}.
     */
    private static final byte DIRECTION_BELOW = 0;
    /**
     * Main direction of a segment, see {@link #getDirection(Point, Point)}.
     */
    private static final byte DIRECTION_ABOVE = 1;
    /**
     * Main direction of a segment, see {@link #getDirection(Point, Point)}.
     */
    private static final byte DIRECTION_LEFT = 2;
    /**
     * Main direction of a segment, see {@link #getDirection(Point, Point)}.
     */
    private static final byte DIRECTION_RIGHT = 3;

    /**
     * createParameterFactory compares against this exact instance with ==, so factories must be
     * created with this field.
     */
    static final Symbol PARAMETER_SYMBOL;

    static {
        // The string array is created before the symbol is interned, so getLookupStrings never
        // returns null after class initialization.
        if (getLookupStrings() == null) {
            setLookupStrings(new String[4]);
        }
        PARAMETER_SYMBOL = Symbol.intern("com.yworks.yfiles.graph.labelmodels.EdgeSegmentLabelModel#" +
                "CreateParameter(int,double,double,com.yworks.yfiles.graph.labelmodels.EdgeSides,com.yworks.yfiles.graph.labelmodels.PlaceAlongEdge)");
    }

    /**
     * How a slot at a segment end is placed.
     */
    private enum PlacementPolicy {
        /**
         * PLACE_DYNAMIC is the only policy that checks for node overlap before moving a slot.
         */
        PLACE_AT_POINT(0),
        PLACE_AT_NODE(1),
        PLACE_DYNAMIC(2);

        private final int value;

        PlacementPolicy(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static final PlacementPolicy fromValue(int value) {
            // The lookup is linear over the three values; any other number throws.
            for (PlacementPolicy policy : values()) {
                if (value == policy.value) {
                    return policy;
                }
            }
            throw new IllegalArgumentException("Enum has no value " + value);
        }
    }

    /**
     * Lets enumerateParameters and addParameters produce parameters without depending on which
     * model builds them.
     */
    interface ParameterFactory {
        Appearance createParameter(int labelSegmentIndex, double fraction, double segmentRatio, EdgeSides side, PlaceAlongEdge anchor);
    }

    /**
     * The settings used while placing a label on one segment.
     */
    static class ParameterContext {
        /**
         * The node boxes are computed once in the constructor and have no setters, so they stay
         * fixed while the segment, side and flags change.
         */
        private Bounds sourceBox;
        private Bounds targetBox;
        private PathSegment pathSegment;
        /**
         * Holds the fraction along the segment that buildPath interpolates or extrapolates with.
         */
        private double baseLength;
        /**
         * Holds the model's distance; placements add it to offset for non-ON_EDGE sides.
         */
        private double extraOffset;
        private double offset;
        private EdgeSides side = null;
        private double angle;
        private boolean autoRotation;
        private boolean firstSegment;
        private boolean lastSegment;
        private Binding label;

        public ParameterContext(PathSegment pathSegment, double baseLength, double extraOffset, double offset, @Nonnull EdgeSides side,
                                double angle, boolean autoRotation, boolean firstSegment, boolean lastSegment, Binding label) {
            setPathSegment(pathSegment);
            setBaseLength(baseLength);
            setExtraOffset(extraOffset);
            setOffset(offset);
            setSide(side);
            setAngle(angle);
            setAutoRotation(autoRotation);
            setFirstSegment(firstSegment);
            setLastSegment(lastSegment);
            setLabel(label);
            ItemCollectionProvider owner;
            Component2 edge = (owner = label.getOwner()) instanceof Component2 ? (Component2) owner : null;
            // The label's owner must be a Component2; otherwise edge is null and reading its head
            // fails here.
            sourceBox = EdgeSegmentLabelModel.getLabelRectangle(edge.getHead());
            targetBox = EdgeSegmentLabelModel.getLabelRectangle(edge.getTail());
        }

        public final PathSegment getPathSegment() {
            return pathSegment;
        }

        public final void setPathSegment(PathSegment value) {
            pathSegment = value;
        }

        public final double getBaseLength() {
            return baseLength;
        }

        public final void setBaseLength(double value) {
            baseLength = value;
        }

        public final double getExtraOffset() {
            return extraOffset;
        }

        public final void setExtraOffset(double value) {
            extraOffset = value;
        }

        public final double getOffset() {
            return offset;
        }

        public final void setOffset(double value) {
            offset = value;
        }

        @Nonnull
        public final EdgeSides getSide() {
            return side;
        }

        public final void setSide(@Nonnull EdgeSides value) {
            side = value;
        }

        public final double getAngle() {
            return angle;
        }

        public final void setAngle(double value) {
            angle = value;
        }

        public final boolean getAutoRotation() {
            return autoRotation;
        }

        public final void setAutoRotation(boolean value) {
            autoRotation = value;
        }

        public final boolean getFirstSegment() {
            return firstSegment;
        }

        public final void setFirstSegment(boolean value) {
            firstSegment = value;
        }

        public final boolean getLastSegment() {
            return lastSegment;
        }

        public final void setLastSegment(boolean value) {
            lastSegment = value;
        }

        public final Binding getLabel() {
            return label;
        }

        public final void setLabel(Binding value) {
            label = value;
        }

        @Nonnull
        public final Bounds getSourceBox() {
            return sourceBox;
        }

        @Nonnull
        public final Bounds getTargetBox() {
            return targetBox;
        }
    }

    /**
     * Result of getSegmentAt. The setters are private, so instances do not change after
     * construction.
     */
    static class SegmentPosition {
        private int segmentIndex;
        private double ratio;

        public SegmentPosition(int segmentIndex, double ratio) {
            setSegmentIndex(segmentIndex);
            setRatio(ratio);
        }

        public final int getSegmentIndex() {
            return segmentIndex;
        }

        private final void setSegmentIndex(int value) {
            segmentIndex = value;
        }

        public final double getRatio() {
            return ratio;
        }

        private final void setRatio(double value) {
            ratio = value;
        }
    }

    /**
     * Setters are private, so a parameter keeps its values. The index counts from the source or
     * the target depending on anchor, while fraction is always measured from the segment start.
     */
    static final class SegmentParameter implements Appearance, Validator, Cloneable {
        private int index;
        private double fraction;
        private EdgeSides side = null;
        private PlaceAlongEdge anchor = null;
        private LabelModel model;

        public SegmentParameter(EdgeSegmentLabelModel model, int index, double fraction, @Nonnull EdgeSides side, @Nonnull PlaceAlongEdge anchor) {
            setModel(model);
            setIndex(index);
            setFraction(fraction);
            setSide(side);
            setAnchor(anchor);
        }

        public final int getIndex() {
            return index;
        }

        private final void setIndex(int value) {
            index = value;
        }

        public final double getFraction() {
            return fraction;
        }

        private final void setFraction(double value) {
            fraction = value;
        }

        @Nonnull
        public final EdgeSides getSide() {
            return side;
        }

        private final void setSide(@Nonnull EdgeSides value) {
            side = value;
        }

        @Nonnull
        public final PlaceAlongEdge getAnchor() {
            return anchor;
        }

        private final void setAnchor(@Nonnull PlaceAlongEdge value) {
            anchor = value;
        }

        @Override
        public final LabelModel getModel() {
            return model;
        }

        private final void setModel(LabelModel value) {
            model = value;
        }

        @Override
        public final SegmentParameter clone() {
            try {
                // This is a field-by-field copy, and the model reference is shared with the
                // original.
                return (SegmentParameter) super.clone();
            } catch (CloneNotSupportedException e) {
                // The class implements Cloneable, so this catch exists only for the checked
                // exception.
                throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
            }
        }

        @Override
        public final boolean accepts(Binding label) {
            // Only labels owned by a Component2, the same owner type computeBounds casts to, are
            // accepted.
            return label.getOwner() instanceof Component2;
        }

        @Override
        public final boolean accepts(ViewContext context, Object value) {
            // Every value is accepted in a view context.
            return true;
        }

        @Override
        public final ValueConverter createValue(ViewContext context, Object value) {
            double ratio;
            // This undoes the 1 - ratio applied by createSideParameterFromTarget, so a label
            // created from the target with ratio 0.2 reports 0.2 again.
            if (getAnchor() == PlaceAlongEdge.AT_TARGET) {
                ratio = 1.0 - getFraction();
            } else {
                ratio = getFraction();
            }
            return new EdgeSegmentLabelModelParameter2(getSide(), getAnchor(), getIndex(), ratio, getModel());
        }
    }

    static final class PathSegment {
        /**
         * End points are mutable; setEnd gives zero-length segments a direction during placement.
         */
        private Point start = new Point();
        private Point end = new Point();

        public PathSegment(@Nonnull Point start, @Nonnull Point end) {
            setStart(start);
            setEnd(end);
        }

        @Nonnull
        final Point getStart() {
            return start;
        }

        final void setStart(@Nonnull Point value) {
            start = value;
        }

        @Nonnull
        final Point getEnd() {
            return end;
        }

        final void setEnd(@Nonnull Point value) {
            end = value;
        }

        /**
         * Recomputed on every call, so it reflects any setEnd.
         */
        public final double getLength() {
            return getStart().distance(getEnd());
        }

        @Nonnull
        public final Point getDirection() {
            // Not normalized; its length equals the segment length.
            return Point.subtract(getEnd(), getStart());
        }

        /**
         * Returns the index of the point closest to the line through this segment.
         */
        public final int indexOfNearest(Point[] points) {
            // The distance is measured to the infinite line, not to the segment. Ties keep the
            // earlier index, and an empty array returns -1.
            double best = Double.MAX_VALUE;
            int bestIndex = -1;
            for (int i = 0; i < points.length; i++) {
                double distance = points[i].distanceToLine(getStart(), getEnd());
                if (distance < best) {
                    bestIndex = i;
                    best = distance;
                }
            }
            return bestIndex;
        }
    }
}
