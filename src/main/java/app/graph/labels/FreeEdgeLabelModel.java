/*
 * Places edge labels on the straight line from the tail port to the head port, using a ratio along
 * that line, a perpendicular offset and an angle. createParameter builds immutable
 * FreeEdgeLabelParameter values, and computeBounds passes a scratch rectangle to the parameter's
 * apply, which fills in centre, size and orientation. placeLabel runs the inverse, recovering
 * ratio, offset and angle from a given rectangle. SHARED_INSTANCE rejects changes to the
 * edge-relative-angle flag.
 */
package app.graph.labels;

import app.binding.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.Validator;
import A.A.A.properties.ViewContext;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.ItemCollectionProvider;
import app.binding.Lookup;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;
import app.geometry.Transformable;
import app.graph2.SlotNode;
import app.util.Errors;
import app.view.input.SnapDirection;
import app.view.input.SnapEventHandler;

import javax.annotation.Nonnull;

/**
 * Placement strategy for edge labels that allows setting a ratio along the edge, an offset value, and an angle.
 */
@app.properties.Binding(name = "FreeEdgeLabelModel")
@Attributes(required = true, nullable = false, deprecated = false)
public class FreeEdgeLabelModel implements LabelPlacer, LabelModel {
  /**
   * Contains an instance of the unmodifiable free edge label model.
   */
  @app.properties.Binding(name = "Instance")
  @Nonnull
  @Attributes(required = true, nullable = false)
  public static final FreeEdgeLabelModel SHARED_INSTANCE = new UnmodifiableFreeEdgeLabelModel();

  /**
   * Keeps the value of the edge relative angle property.
   */
  private boolean edgeRelativeAngle;

  /**
   * Gets a value indicating that the angle of the label is rotated along the edge.
   *
   * @see #setEdgeRelativeAngle(boolean)
   */
  @DefaultValue(booleanValue = false, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
  @app.properties.Binding(name = "EdgeRelativeAngle")
  @Attributes(required = true, nullable = false)
  public boolean isEdgeRelativeAngle() {
    return this.edgeRelativeAngle;
  }

  /**
   * Sets a value indicating that the angle of the label is rotated along the edge.
   *
   * @param value A value indicating that the angle of the label is rotated along the edge.
   * @see #isEdgeRelativeAngle()
   */
  @DefaultValue(booleanValue = false, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
  @app.properties.Binding(name = "EdgeRelativeAngle")
  @Attributes(required = true, nullable = false)
  public void setEdgeRelativeAngle(boolean value) {
    this.edgeRelativeAngle = value;
  }

  @Override
  public final OrientedRect computeBounds(Binding owner, Appearance parameter) {
    // The 10x10 size and up vector (0, -1) are only starting values: apply overwrites them, or
    // sets width and height to -1 when the label's owner is not an edge. The cast fails for
    // parameters that are not AbstractLabelParameter.
    OrientedRect2 r = new OrientedRect2(0, 0, 10, 10, 0, -1);
    ((AbstractLabelParameter) parameter).apply(this, owner, r);
    return r;
  }

  @Override
  public final Appearance createDefaultPosition() {
    // Same result as withMidpoint: ratio 0.5, zero offset, zero angle.
    return createParameter(0.5, 0.0, 0.0);
  }

  @Override
  public Lookup getVisibility(Binding owner, Appearance parameter) {
    return Lookup.EMPTY;
  }

  @Nonnull
  public final Appearance withRatioAndOffset(double ratio, double offset) {
    return createParameter(ratio, offset, 0.0);
  }

  @Nonnull
  public final Appearance withRatio(double value) {
    return createParameter(value, 0.0, 0.0);
  }

  @Nonnull
  public final Appearance withMidpoint() {
    return createParameter(0.5, 0.0, 0.0);
  }

  @Nonnull
  public final Appearance createParameter(double ratio, double offset, double angle) {
    return new FreeEdgeLabelParameter(this, ratio, offset, angle);
  }

  @Override
  public <TLookup> TLookup lookup(Class<TLookup> type) {
    // Only LabelPlacer and SnapEventHandler are offered. The snap handler is the shared
    // SnapDirection.EDGE_LABELS, and every other type yields null.
    if (type == LabelPlacer.class) return (TLookup) this;

    if (type == SnapEventHandler.class) {
      return (TLookup) SnapDirection.EDGE_LABELS;
    }

    return null;
  }

  @Override
  public final Appearance placeLabel(Binding label, LabelModel model, OrientedRect labelBounds) {
    // Throws when the owner is not a Component2, which is the same condition the parameter's
    // accepts checks.
    boolean supportsY = EdgeSegmentLabelModel.getLookupStrings() != null;
    
    ItemCollectionProvider owner = label.getOwner();
    Component2 edge;
    if ((edge = (owner instanceof Component2) ? (Component2) owner : null) == null) {
      throw Errors.invalidArgument("The owner of the label needs to be an edge.", "label");
    }

    Point p = ControlFlags.getPortLocation(edge.getTail());
    Point q = ControlFlags.getPortLocation(edge.getHead());

    double n1 = p.x;
    double dx = q.x - n1;
    double n2 = p.y;
    double dy = q.y - n2;
    
    double ratio;
    double offset;
    double angle;

    // The result is built by the passed model, not by this instance, so the model argument must be
    // a FreeEdgeLabelModel.
    FreeEdgeLabelModel free = (FreeEdgeLabelModel) model;
    // With coinciding ports the line direction becomes (1, 0), which matches apply's fallback to
    // the x axis, so the ratio comes out as an x distance from the tail.
    if ((dx == 0.0) && (dy == 0.0)) dx = 1;

    
    Point pos = OrientedRectUtils.getCenter(labelBounds);
    q = pos.projectOntoLine(p, new Point(dx, dy));
    
    // Dividing by the larger component keeps a zero or tiny divisor away. For example, tail (0,0),
    // edge (100,20) and a projection at (50,10) give ratio 50/100 = 0.5.
    if (Math.abs(dx) > Math.abs(dy)) {
      ratio = (q.x - p.x) / dx;
    } else {
      ratio = (q.y - p.y) / dy;
    }

    // atan2(upX, -upY) inverts the up vector (sin a, -cos a) written by apply (getCos is the up
    // vector's x, getSin its y). Subtracting the edge angle mirrors the addition there.
    angle = Math.atan2(labelBounds.getCos(), -labelBounds.getSin());
    if (isEdgeRelativeAngle()) {
      angle -= Math.atan2(dy, dx);
    }

    // The sign follows apply, where a positive offset moves along (-dy, dx). For an edge (100,0),
    // a centre at (50,5) and a projection at (50,0), the test gives -500, so the offset stays +5.
    offset = Point.subtract(q, pos).length();
    if ((pos.x - q.x) * dy - dx * (pos.y - q.y) > 0) {
      offset = -offset;
    }

    Appearance ret = free.createParameter(ratio, offset, angle);
    if (!supportsY) SlotNode.setEnabled(SlotNode.isDisabled());
    return ret;
  }

  /**
   * Immutable because all fields are final, which is why clone can return the same instance.
   */
  private static class FreeEdgeLabelParameter extends AbstractLabelParameter<FreeEdgeLabelModel> implements Validator {
    private final double offset;
    private final double angle;
    private final double ratio;

    public FreeEdgeLabelParameter(FreeEdgeLabelModel owner, double ratio, double offset, double angle) {
      super(owner);
      this.offset = offset;
      this.angle = angle;
      this.ratio = ratio;
    }

    @Override
    public void apply(FreeEdgeLabelModel model, Binding label, Transformable result) {
      // Computes the centre as tail + ratio*(head - tail) + offset*(-uy, ux). For example, tail
      // (0,0), head (100,0), ratio 0.25 and offset 10 give a centre of (25,10).
      boolean supportsY = EdgeSegmentLabelModel.getLookupStrings() != null;
      
      ItemCollectionProvider owner = label.getOwner();
      Component2 edge;
      if ((edge = (owner instanceof Component2) ? (Component2) owner : null) == null) {
        result.setWidth(-1);
        result.setHeight(-1);
        return;
      }

      Point p = ControlFlags.getPortLocation(edge.getTail());
      Point q = ControlFlags.getPortLocation(edge.getHead());

      double n1 = p.x;
      double dx = q.x - n1;
      double n2 = p.y;
      double dy = q.y - n2;

      double dist = Math.sqrt(dx * dx + dy * dy);
      double ux = dx;
      double uy = dy;
      double px = n1 + this.ratio * dx;
      double py = n2 + this.ratio * dy;
      if (dist > 0) {
        ux /= dist;
        uy /= dist;
        // When the flag is null, the direction becomes the x axis and px becomes n1 + ratio, as in
        // the zero-length case, while py keeps ratio*dy.
        if (!supportsY){
          ux = 1;
          uy = 0;
          px = n1 + this.ratio;
        }
      } else {
        // A zero-length edge has no direction, so the ratio is applied as an absolute x distance
        // from the tail port.
        ux = 1;
        uy = 0;
        
        px = n1 + this.ratio;
      }

      double vx = -uy;
      double vy = ux;
      px += vx * this.offset;
      py += vy * this.offset;

      double angle = this.angle;
      if (model.isEdgeRelativeAngle()) {
        angle += Math.atan2(uy, ux);
      }
      
      // The up vector is (sin a, -cos a). Angle 0 gives (0, -1), the upright default used by
      // computeBounds.
      result.setDimensions(Math.sin(angle), -Math.cos(angle));
      result.setWidth(label.getPreferredSize().width);
      result.setHeight(label.getPreferredSize().height);
      
      OrientedRectUtils.setCenter(result, new Point(px, py));
    }

    @Override
    public boolean accepts(Binding context) {
      return context.getOwner() instanceof Component2;
    }

    @Override
    public final boolean accepts(ViewContext context, Object value) {
      return true;
    }

    @Override
    public final ValueConverter createValue(ViewContext context, Object object) {
      // The shared instance is written with a null model, and any other model is written as
      // itself.
      return new app.graph.labeling.FreeEdgeLabelParameter(this.ratio, this.offset, this.angle, this.getModel() == FreeEdgeLabelModel.SHARED_INSTANCE ? null : this.getModel());
    }

    @Override
    public FreeEdgeLabelParameter clone() {
      return this;
    }
  }

  /**
   * The setter always throws and the field starts false, so SHARED_INSTANCE always reports false.
   */
  @app.properties.Binding(name = "FreeEdgeLabelModel")
  private static class UnmodifiableFreeEdgeLabelModel extends FreeEdgeLabelModel {
    @Override
    public boolean isEdgeRelativeAngle() {
      return super.isEdgeRelativeAngle();
    }

    @Override
    public void setEdgeRelativeAngle(boolean value) {
      throw new UnsupportedOperationException("Cannot change the value for the unmodifiable shared instance.");
    }
  }
}
