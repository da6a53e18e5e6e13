package app.graph.labels;

import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.Endpoint2;
import app.binding.Lookup;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.Point;
import app.geometry.SizeD;
import app.graph.labeling.PortAnchoredLabelModelParameter;
import app.util.Attributes;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;

import javax.annotation.Nonnull;

/**
 * A label model for port labels: the label is placed relative to its port's location. A parameter
 * holds the offset of the port location from the label's reference point, the side of that point
 * on which the label lies along each of the label's own axes (a ratio: 0 puts the label before
 * the point, 1 after it, 0.5 centers it on the point), an offset that moves the label along its
 * own axes, and the label's rotation angle. So a ratio of (1, 0.5) with an offset of (-5, 0) puts
 * an unrotated label 5 to the right of the port, vertically centered, as the inside/outside port
 * label model places labels beside their port.
 */
@app.properties.Binding(name = "FreePortLabelModel")
@Attributes(nullable = false, required = true, deprecated = false)
public class FreePortLabelModel implements LabelModel {

  /**
   * The shared instance.
   */
  @Nonnull
  public static final FreePortLabelModel INSTANCE = new FreePortLabelModel();

  /**
   * Creates a parameter that puts the label on the side labelRatio of the point that lies
   * locationOffset before the port location, moved by labelOffset and rotated by angle.
   */
  @Nonnull
  public final Appearance createParameter(@Nonnull Point locationOffset, @Nonnull Point labelRatio,
      @Nonnull Point labelOffset, double angle) {
    return new PortLabelParameter(this, locationOffset, labelRatio, labelOffset, angle);
  }

  @Override
  @Nonnull
  public final OrientedRect computeBounds(@Nonnull Binding label, @Nonnull Appearance parameter) {
    PortLabelParameter p = (PortLabelParameter) parameter;
    SizeD size = label.getPreferredSize();
    // accepts admits only Endpoint2 owners, so this cast holds for accepted labels.
    Point location = ControlFlags.getPortLocation((Endpoint2) label.getOwner());
    // Angle 0 gives the up vector (0, -1), since y grows downward.
    double upX = Math.sin(p.angle);
    double upY = -Math.cos(p.angle);
    // the label's x axis points along (-upY, upX), its y axis against the up vector; lx and ly
    // reach from the upper left corner to the reference point, which lies at the port location
    // less the location offset
    double lx = (1 - p.labelRatio.x) * size.width - p.labelOffset.x;
    // With the default ratio (0.5, 0.5), no offsets, angle 0 and a 20 x 10 label, lx = 10 and ly =
    // 5, so the top left lies at (px - 10, py - 5) and the label is centered on the port.
    double ly = (1 - p.labelRatio.y) * size.height - p.labelOffset.y;
    double topLeftX = location.x - p.locationOffset.x + lx * upY + ly * upX;
    double topLeftY = location.y - p.locationOffset.y - lx * upX + ly * upY;
    // the anchor of an oriented rectangle is its lower left corner
    return new OrientedRect2(topLeftX - size.height * upX, topLeftY - size.height * upY, size.width, size.height, upX, upY);
  }

  @Override
  @Nonnull
  public Appearance createDefaultPosition() {
    return createParameter(Point.ORIGIN, new Point(0.5, 0.5), Point.ORIGIN, 0);
  }

  @Override
  @Nonnull
  public Lookup getVisibility(@Nonnull Binding label, @Nonnull Appearance parameter) {
    // No candidate descriptor is offered for port labels.
    return Lookup.EMPTY;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <TLookup> TLookup lookup(Class<TLookup> type) {
    // This answers only types the model implements. It offers no parameter provider or placer, so
    // those lookups give null.
    return type.isInstance(this) ? (TLookup) this : null;
  }

  private static final class PortLabelParameter implements Appearance, Validator {
    private final FreePortLabelModel model;
    private final Point locationOffset;
    private final Point labelRatio;
    private final Point labelOffset;
    private final double angle;

    PortLabelParameter(FreePortLabelModel model, Point locationOffset, Point labelRatio, Point labelOffset, double angle) {
      this.model = model;
      this.locationOffset = locationOffset;
      this.labelRatio = labelRatio;
      this.labelOffset = labelOffset;
      this.angle = angle;
    }

    @Override
    @Nonnull
    public LabelModel getModel() {
      return model;
    }

    @Override
    public boolean accepts(@Nonnull Binding label) {
      return label.getOwner() instanceof Endpoint2;
    }

    @Override
    public PortLabelParameter clone() {
      // all fields are final, so the instance is shared
      return this;
    }

    @Override
    public boolean accepts(@Nonnull ViewContext context, @Nonnull Object value) {
      return true;
    }

    @Override
    @Nonnull
    public ValueConverter createValue(@Nonnull ViewContext context, @Nonnull Object value) {
      // The shared instance is written without a model reference; any other instance is written
      // with its model.
      return new PortAnchoredLabelModelParameter(locationOffset, labelRatio, labelOffset, angle, model == INSTANCE ? null : model);
    }
  }
}
