/*
 * Places edge labels relative to one segment of the edge through a shared SideRestrictedSolver. A
 * parameter stores a signed segment index, a distance and a ratio. computeBounds turns that
 * parameter into the solver's segment parameter with a source or target anchor. placeLabel goes
 * the other way: SegmentSearcher picks the segment nearest the wanted layout, computeOffset turns
 * its signed distance into a label offset, and the solver is run restricted to that segment. The
 * solver's distance and fixed index are mutable state shared by both paths, so each call leaves
 * its distance in the solver for the next.
 */
package app.graph.labels;

import app.util.Marker;
import app.binding.Binding;
import app.binding.Component2;
import app.geometry.OrientedRect2;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.geometry.OrientedRect;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;
import app.binding.Lookup;
import app.graph.labeling.EdgeSegmentLabelModelParameter;
import app.graph.labeling.LabelLocation;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import app.util.MutableDouble;
import app.view.input.SnapDirection;
import app.view.input.SnapEventHandler;

import javax.annotation.Nonnull;

/**
 * Binding model that places a label relative to one edge segment, addressed by an index whose sign
 * picks the counting end: index i >= 0 counts from the source, index -1-i counts segment i from
 * the target. The ratio and distance are stored relative to whichever end the index counts from.
 */
@app.properties.Binding(name="SmartEdgeLabelModel")
@Attributes(nullable=false, required=true, deprecated=false)
public class SmartEdgeLabelModel implements LabelModel, LabelPlacer
{
  /**
   * This one solver instance backs every placement and also holds the AutoRotation and Angle
   * properties. It is limited to the ON, LEFT and RIGHT sides, starting at angle 0, distance 0 and
   * auto-rotation on.
   */
  private final SideRestrictedSolver solver = new SideRestrictedSolver(0.0, 0.0, true, EdgeSides.ON_EDGE.combine(EdgeSides.LEFT_OF_EDGE).combine(EdgeSides.RIGHT_OF_EDGE));

  private final SegmentSearcher segmentSearcher;

  private final SmartEdgeModelParameter defaultParameter;

  private static final double EPSILON = 0.0001;
  /**
   * SegmentSearcher subtracts this amount from the score of a segment lying along the label's
   * perpendicular, so such a segment wins over one up to 3 units nearer.
   */
  private static final double SIDE_PENALTY = 3.0;

  public SmartEdgeLabelModel()
  {
    // The default sits on the edge (distance 0) at the middle (ratio 0.5) of the first segment
    // counted from the source. This single instance is what createDefaultPosition returns.
    defaultParameter = new SmartEdgeModelParameter(this, 0, 0.0, 0.5);
    segmentSearcher = new SegmentSearcher(SIDE_PENALTY);
  }

  /**
   * Whether the label is rotated automatically along the edge.
   */
  @app.properties.Binding(name="AutoRotation")
  @Attributes(nullable=false, required=true)
  @DefaultValue(type=DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue=true)
  public boolean getAutoRotation()
  {
    return solver.getAutoRotation();
  }

  /**
   * @see #getAutoRotation
   */
  @app.properties.Binding(name="AutoRotation")
  @Attributes(nullable=false, required=true)
  @DefaultValue(type=DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue=true)
  public void setAutoRotation(boolean value)
  {
    solver.setAutoRotation(value);
  }

  /**
   * The angle the label text should be rotated at.
   */
  @app.properties.Binding(name="Angle")
  @Attributes(nullable=false, required=true)
  @DefaultValue(type=DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue=0.0)
  public double getAngle()
  {
    return solver.getAngle();
  }

  /**
   * @see #getAngle
   */
  @app.properties.Binding(name="Angle")
  @Attributes(nullable=false, required=true)
  @DefaultValue(type=DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue=0.0)
  public void setAngle(double angle)
  {
    solver.setAngle(angle);
  }

  @Nonnull
  final Appearance createSideParameter(int directionIndex, int sideIndex, double distance, double ratio)
  {
    if(sideIndex <= (directionIndex - 2) / 2
      && (directionIndex % 2 != 0 || sideIndex != (directionIndex - 2) / 2 || !(ratio > 0.5)))
    {
      return createParameter(sideIndex, distance, ratio);
    }
    return createReversedParameter(-sideIndex - 1, distance, 1.0 - ratio);
  }

  @Nonnull
  public final Appearance createParameterAtDistance(int segmentIndex, double distance)
  {
    return createParameter(segmentIndex, distance, 0.5);
  }

  @Nonnull
  public final Appearance createParameterAtIndex(int segmentIndex)
  {
    // A distance of 0.0 makes computeBounds choose ON_EDGE, so the label sits on the segment
    // itself.
    return createParameter(segmentIndex, 0.0, 0.5);
  }

  @Nonnull
  public final Appearance createParameter(int segmentIndex, double distance, double ratio)
  {
    return new SmartEdgeModelParameter(this, segmentIndex, distance, ratio);
  }

  @Nonnull
  public final Appearance createReversedParameterAtDistance(int segmentIndex, double distance)
  {
    return createReversedParameter(segmentIndex, distance, 0.5);
  }

  @Nonnull
  public final Appearance createReversedParameterAtIndex(int segmentIndex)
  {
    return createReversedParameter(segmentIndex, 0.0, 0.5);
  }

  /**
   * Index and ratio are both mirrored. For example, segment 0 at ratio 0.25 from the target is
   * stored as index -1 with ratio 0.75.
   */
  @Nonnull
  public final Appearance createReversedParameter(int segmentIndex, double distance, double ratio)
  {
    return new SmartEdgeModelParameter(this, -1-segmentIndex, distance, 1.0 - ratio);
  }

  @Override
  public final Appearance createDefaultPosition()
  {
    return defaultParameter;
  }

  @Override
  public final OrientedRect computeBounds(Binding dataSource, Appearance modelParameter)
  {
    // A parameter of any other type is quietly replaced by the default one instead of being
    // rejected.
    SmartEdgeModelParameter smartEdgeApplicator = (modelParameter instanceof SmartEdgeModelParameter)
      ? (SmartEdgeModelParameter) modelParameter
      : (SmartEdgeModelParameter) createDefaultPosition();
    solver.setDistance(smartEdgeApplicator.getDistance());

    // negative indices count the segments from the target end
    boolean toTarget = (smartEdgeApplicator.getIndex() >= 0) == false;
    // For example, stored index -1 gives segment 0 from the target, and -3 gives segment 2.
    int index = (toTarget) ? -(smartEdgeApplicator.getIndex() + 1) : smartEdgeApplicator.getIndex();

    PlaceAlongEdge direction = (toTarget) ? PlaceAlongEdge.AT_TARGET : PlaceAlongEdge.AT_SOURCE;
    // Any nonzero distance, positive or negative, selects RIGHT_OF_EDGE. Only exactly 0.0 selects
    // ON_EDGE.
    EdgeSides edgeSides = (smartEdgeApplicator.getDistance() == 0.0) ? EdgeSides.ON_EDGE : EdgeSides.RIGHT_OF_EDGE;

    EdgeSegmentLabelModel.SegmentParameter placement = new EdgeSegmentLabelModel.SegmentParameter(solver, index, smartEdgeApplicator.getRatio(), edgeSides, direction);
    return solver.computeBounds(dataSource, placement);
  }

  @Override
  public final Lookup getVisibility(Binding dataSource, Appearance modelParameter)
  {
    return Lookup.EMPTY;
  }

  @Override
  public final <TLookup> TLookup lookup(Class<TLookup> queryType)
  {
    // Only LabelPlacer and SnapEventHandler are answered; every other query yields null.
    return (queryType == LabelPlacer.class) ? (TLookup) this :
      ((queryType == SnapEventHandler.class) ? (TLookup) SnapDirection.INSTANCE : null);
  }

  @Override
  public final Appearance placeLabel(Binding label, LabelModel preferredModel,
                                            OrientedRect layout
  )
  {
    // SegmentSearcher reads the edge geometry from the owner, so only edge-owned labels can be
    // handled.
    if(label.getOwner() instanceof Component2 == false)
    {
      throw new IllegalArgumentException("SmartEdgeLabelModel.findBestParameter() can only handle edge labels.");
    }
    if(preferredModel instanceof SmartEdgeLabelModel == false)
    {
      throw new IllegalArgumentException("SmartEdgeLabelModel.findBestParameter() requires a SmartEdgeLabelModel.");
    }

    EdgeSegmentCandidate bestSegment = segmentSearcher.findBestSegment(label, layout);
    // The offset computed here stays in the solver and is read back as the parameter's distance
    // below.
    solver.setDistance(computeOffset(bestSegment, layout));

    // While the fixed index is set, SideRestrictedSolver evaluates only this segment. Resetting it
    // to -1 afterwards restores unrestricted behaviour for later computeBounds calls.
    solver.setFixedIndex(bestSegment.getIndex());
    EdgeSegmentLabelModel.SegmentParameter placement = (EdgeSegmentLabelModel.SegmentParameter) solver.placeLabel(label, solver, layout);
    solver.setFixedIndex(-1);

    boolean atTarget = placement.getAnchor() == PlaceAlongEdge.AT_TARGET;
    // Maps the solver's result back to the signed scheme. For example, segment 2 anchored at the
    // target becomes index -3.
    int index = (atTarget) ? -1 - placement.getIndex() : placement.getIndex();
    return new SmartEdgeModelParameter(this, index, solver.getDistance(), placement.getFraction());
  }

  @Deprecated
  @Marker
  public final void applyLabelPlacement(double extent,
                           @Nonnull Point edgeDir,
                           @Nonnull Point normalizedEdgeDir,
                           boolean isReversedLabelBetweenEdgeAndAxis,
                           boolean isReversedReverseLabelBetweenEdgeAndAxis,
                           Binding dataSourceItem,
                           OrientedRect2 labelLayout,
                           OrientedRect2 labelLayoutAtPreDropPosition
  )
  {
    // The sign of extent picks the side and its magnitude becomes the distance. For example, 5
    // gives RIGHT at 5, -5 gives LEFT at 5, and 0 gives ON.
    EdgeSides edgeSides = (extent > 0.0)
      ? EdgeSides.RIGHT_OF_EDGE
      : ((extent < 0.0) ? EdgeSides.LEFT_OF_EDGE : EdgeSides.ON_EDGE);

    EdgeSegmentLabelModel.PathSegment segment = new EdgeSegmentLabelModel.PathSegment(edgeDir, normalizedEdgeDir);
    EdgeSegmentLabelModel.ParameterContext layout = new EdgeSegmentLabelModel.ParameterContext(segment,  0.0, Math.abs(extent), 0.0, edgeSides,
                                                  getAngle(), getAutoRotation(),
                                                  isReversedLabelBetweenEdgeAndAxis, isReversedReverseLabelBetweenEdgeAndAxis, dataSourceItem);

    EdgeSegmentLabelModel.layoutLabelPath(labelLayout, labelLayoutAtPreDropPosition, layout);
  }

  /**
   * Works on a copy of the layout aligned with the segment direction, and takes half its size
   * width as dLabel. Example with width 40, so dLabel is 20: a distance of 8 is within 10 and
   * gives 0. A distance of -30 gives -10. A distance of 15 gives the 1e-3 floor, keeping the label
   * off the edge.
   */
  private static double computeOffset(EdgeSegmentCandidate segment, OrientedRect labelLayout)
  {
    OrientedRect2 rect = new OrientedRect2(labelLayout);

    Point upVector = EdgeSegmentLabelModel.alignUpVector(segment.getDirection(), new Point(rect.getCos(), rect.getSin()));
    rect.setDimensions(upVector.x, upVector.y);

    double dLabel = 0.5 * OrientedRectUtils.getSize(rect).width;

    return (Math.abs(segment.getDistance()) <= 0.5 * dLabel)
      ? 0.0
      : Math.max(Math.abs(segment.getDistance()) - dLabel, 1e-3) * Math.signum(segment.getDistance());
  }

  /**
   * Throws for any parameter type this model did not create.
   */
  public final double getDistance(@Nonnull Appearance parameter)
  {
    SmartEdgeModelParameter smartEdgeParameter = (parameter instanceof SmartEdgeModelParameter)
      ? (SmartEdgeModelParameter) parameter
      : null;

    if(smartEdgeParameter == null)
    {
      throw new IllegalArgumentException("SmartEdgeLabelModel can't handle " + parameter);
    }

    return smartEdgeParameter.getDistance();
  }

  private final static class SideRestrictedSolver extends EdgeSegmentLabelModel
  {
    /**
     * -1 means no restriction. A value of 0 or more limits placement to that control point index.
     */
    private int fixedIndex;

    public SideRestrictedSolver(double angle, double distance, boolean autoRotation, @Nonnull EdgeSides onEdge)
    {
      super(distance, 0.0, angle, autoRotation, onEdge);
      setFixedIndex(-1);
    }

    public final int getFixedIndex()
    {
      return fixedIndex;
    }

    public final void setFixedIndex(int value)
    {
      fixedIndex = value;
    }

    @Override
    void relativePosition(@Nonnull Point positionOnInfiniteLine,
                                Point[] controlPoints,
                                int controlPointIndex,
                                @Nonnull Point edgeControlPoint1,
                                @Nonnull Point edgeControlPoint2,
                                MutableDouble l,
                                MutableDouble u)
    {
      // Segments other than the fixed one report l = 0 and u = positive infinity instead of their
      // computed position.
      if(getFixedIndex() < 0 || controlPointIndex == getFixedIndex())
      {
        super.relativePosition(positionOnInfiniteLine, controlPoints, controlPointIndex, edgeControlPoint1,
                                     edgeControlPoint2, l, u);
      }
      else
      {
        u.value = Double.POSITIVE_INFINITY;
        l.value = 0.0;
      }
    }

    @Override
    double rateCandidate(@Nonnull Point segmentNormalized,
                       @Nonnull Point label1,
                       @Nonnull Point label2,
                       double angle,
                       double preferredDistance)
    {
      // With a fixed segment, every candidate is rated simply by the preferred distance instead of
      // the inherited geometric rating.
      if (getFixedIndex() < 0)
      {
        return super.rateCandidate(segmentNormalized, label1, label2, angle, preferredDistance);
      }

      return preferredDistance;
    }
  }

  /**
   * All fields are final, so instances cannot change after construction, and clone returns a
   * field-by-field copy.
   */
  private final static class SmartEdgeModelParameter implements Appearance, Validator, Cloneable {
    private final double distance;
    private final double ratio;

    private final SmartEdgeLabelModel model;

    private final int index;

    public SmartEdgeModelParameter(SmartEdgeLabelModel model, int index, double distance, double ratio)
    {
      this.distance = distance;

      this.model = model;
      this.ratio = ratio;
      this.index = index;
    }

    public final double getDistance()
    {
      return distance;
    }

    @Override
    public final LabelModel getModel()
    {
      return model;
    }

    public final double getRatio()
    {
      return ratio;
    }

    public final int getIndex()
    {
      return index;
    }

    @Override
    public final SmartEdgeModelParameter clone()
    {
      try
      {
        return (SmartEdgeModelParameter) super.clone();
      }
      catch(CloneNotSupportedException ex)
      {
        throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
      }
    }

    @Override
    public final boolean accepts(Binding owner)
    {
      return owner.getOwner() instanceof Component2;
    }

    @Override
    public String toString()
    {
      return "SmartEdgeModelParameter (No.:" + getIndex() + ", Dist:" + getDistance() + ", Ratio:" + ratio + ")";
    }

    @Override
    public final boolean accepts(ViewContext context, Object validationContext)
    {
      return true;
    }

    /**
     * Converts back to a source- or target-relative parameter. For example, index -2 with ratio
     * 0.75 becomes FROM_TARGET, segment 1, ratio 0.25.
     */
    @Override
    public final ValueConverter createValue(ViewContext context, Object validationContext)
    {
      return (getIndex() >= 0)
        ? new EdgeSegmentLabelModelParameter(LabelLocation.FROM_SOURCE, getIndex(), getDistance(), ratio, model)
        : new EdgeSegmentLabelModelParameter(LabelLocation.FROM_TARGET, -1 - getIndex(), getDistance(), 1.0 - ratio, model);
    }
  }

  private final static class SegmentSearcher {
    private final double penalty;

    public SegmentSearcher(double sidePenalty)
    {
      // Negative penalties are clamped to 0 so they cannot push aligned segments away.
      penalty = Math.max(0.0, sidePenalty);
    }

    public final EdgeSegmentCandidate findBestSegment(Binding label, OrientedRect layout)
    {
      Component2 edge = (label.getOwner() instanceof Component2) ? (Component2) label.getOwner() : null;

      // The direction perpendicular to the label's orientation vector, against which segments are
      // tested for the penalty.
      Point anchorPoint = EdgeSegmentLabelModel.perpendicular(new Point(layout.getCos(), layout.getSin()));
      // Assumes the owner is an Component2; a label on another owner fails here with a
      // NullPointerException.
      Point[] edgePoints = EdgeSegmentLabelModel.pathToPoints(edge.getSettings().getStyleProvider().createHandler(edge, edge.getSettings()).getPortModel());

      // An edge with fewer than two points, or with two coinciding points, yields segment 0 at
      // distance 0 with direction (1, 0).
      if(edgePoints.length < 2 || edgePoints.length == 2 && edgePoints[0].distanceTo(edgePoints[1]) < EPSILON)
      {
        EdgeSegmentCandidate candidate = new EdgeSegmentCandidate();

        candidate.setIndex(0);
        candidate.setDistance(0.0);
        candidate.setRatio(0.0);
        candidate.setDirection(new Point(1.0, 0.0));

        return candidate;
      }
      else
      {
        Point anchorCenter = OrientedRectUtils.getCenter(layout);

        int bestIndex = 0;
        // Every segment's score is finite, and the tie branch needs an earlier best, so segment 0
        // always becomes the first best.
        double bestDistance = Double.MAX_VALUE;
        double bestRatio = 0.0;
        double bestSigned = Double.MAX_VALUE;

        for(int i = 0; i < edgePoints.length - 1; ++i)
        {
          Point p0 = edgePoints[i];
          Point p1 = edgePoints[i + 1];

          double currentSigned = 0.0;
          double currentDistance;
          double currentRatio = 0.0;
          if(p0.isNear(p1, EPSILON))
          {
            // Zero-length segments get a large fixed distance so they lose to almost any real
            // segment. Their signed distance carries no orientation sign.
            currentDistance = 100000.0;
            currentSigned = anchorCenter.distanceTo(p0);
          }
          else
          {
            Point segmentDirection = Point.subtract(p1, p0);
            Point projectedAnchor = anchorCenter.projectOntoLine(p0, segmentDirection);
            currentRatio = projectRatio(projectedAnchor, p0, segmentDirection);

            // Before p0, the ratio is turned into a signed length past the start. For example, a
            // ratio of -0.3 on a segment of length 10 gives -3.
            if(currentRatio < 0.0)
            {
              currentDistance = anchorCenter.distanceTo(p0);
              currentSigned = anchorCenter.distanceTo(projectedAnchor);
              currentRatio *= segmentDirection.length();
            }
            else if(currentRatio > 1.0)
            {
              currentDistance = anchorCenter.distanceTo(p1);
              currentSigned = anchorCenter.distanceTo(projectedAnchor);
              // Past p1 it becomes the overshoot length. For example, a ratio of 1.4 on length 10
              // gives 4.
              currentRatio = (currentRatio - 1.0) * segmentDirection.length();
            }
            else
            {
              currentDistance = anchorCenter.distanceTo(projectedAnchor);
              currentSigned = currentDistance;
            }

            // Distances under EPSILON snap to 0. Others take the side sign from orientation.
            currentSigned = (currentSigned < EPSILON) ? 0.0 : currentSigned * orientation(p0, p1, anchorCenter);
          }

          // Handles an equal distance at a corner, where the anchor lies past the end of the
          // previous best segment and before the start of this one. The smaller overshoot wins.
          // For example, with bestRatio 4 and currentRatio -2, 2 is less than 4, so this segment
          // is chosen.
          if(Math.abs(currentDistance - bestDistance) < EPSILON
            && bestIndex == i - 1
            && bestRatio > 1.0
            && currentRatio < 0.0)
          {
            double selectionRatio = -currentRatio;
            if(isSameDirection(anchorPoint, Point.subtract(p1, p0).normalize()))
            {
              selectionRatio -= penalty;
            }

            if(selectionRatio < bestRatio)
            {
              bestDistance = currentDistance;
              bestSigned = currentSigned;

              bestIndex = i;
              bestRatio = currentRatio;
            }
          }
          else
          {
            // Nearest segment wins, with aligned segments scored 3 units closer. For example, 7
            // for an aligned segment becomes 4 and beats 5. The stored best distance stays
            // unpenalized.
            double selectionDistance = currentDistance;
            if(isSameDirection(anchorPoint, Point.subtract(p1, p0).normalize()))
            {
              selectionDistance -= penalty;
            }

            if(selectionDistance < bestDistance)
            {
              bestDistance = currentDistance;
              bestSigned = currentSigned;

              bestIndex = i;
              bestRatio = currentRatio;
            }
          }
        }

        EdgeSegmentCandidate candidate = new EdgeSegmentCandidate();

        candidate.setIndex(bestIndex);
        candidate.setDistance(bestSigned);
        candidate.setRatio(bestRatio);
        // The direction is left unnormalized. computeOffset uses it only to align the label
        // rectangle.
        candidate.setDirection(Point.subtract(edgePoints[bestIndex + 1], edgePoints[bestIndex]));

        return candidate;
      }
    }

    /**
     * Divides by the larger-magnitude direction component to avoid dividing by a tiny one. For
     * example, direction (10, 2) and offset (5, 1) give 5/10 = 0.5.
     */
    private static double projectRatio(@Nonnull Point point, @Nonnull Point origin, @Nonnull Point direction)
    {
      final double vx = direction.x;
      final double vy = direction.y;
      if (vx == 0 && vy == 0)
      {
        return 0;
      }

      final double px = point.x - origin.x;
      final double py = point.y - origin.y;

      // use the larger direction component to compute the ratio
      if(Math.abs(vy) > Math.abs(vx)) return py / vy;
      if(Math.abs(vx) > 0) return px / vx;
      return (px / vx + py / vy) / 2d;
    }

    private static int orientation(@Nonnull Point a, @Nonnull Point b, @Nonnull Point c)
    {
      return crossProductSign(a.x, a.y, b.x, b.y, c.x, c.y);
    }

    /**
     * The sign is inverted relative to the raw cross product. For example, a(0,0), b(1,0), c(0,1)
     * give cross = -1, which returns 1, so points at positive y of a rightward segment count as 1.
     */
    private static int crossProductSign(double ax, double ay, double bx, double by, double cx, double cy)
    {
      double cross = (cx - ax) * (by - ay) - (cy - ay) * (bx - ax);

      return cross < 0.0 ? 1 : (cross > 0.0 ? -1 : 0);
    }

    /**
     * Treats parallel and antiparallel as the same, each within EPSILON per component pair as
     * judged by isNear.
     */
    private static boolean isSameDirection(@Nonnull Point a, @Nonnull Point b)
    {
      return a.isNear(b, EPSILON) || a.isNear(Point.negate(b), EPSILON);
    }
  }

  /**
   * Mutable result holder. distance is signed by side. ratio is a fraction inside the segment but
   * a length when the anchor lies beyond either end.
   */
  private final static class EdgeSegmentCandidate
  {
    public EdgeSegmentCandidate() { }
    private int index;

    public final int getIndex()
    {
      return index;
    }

    public final void setIndex(int value)
    {
      index = value;
    }

    private double distance;

    public final double getDistance()
    {
      return distance;
    }

    public final void setDistance(double value)
    {
      distance = value;
    }

    private double ratio;

    public final double getRatio()
    {
      return ratio;
    }

    public final void setRatio(double value)
    {
      ratio = value;
    }

    private Point direction = new Point();

    @Nonnull
    public final Point getDirection()
    {
      return direction;
    }

    public final void setDirection(@Nonnull Point value)
    {
      direction = value;
    }
  }
}
