package app.graph.labels;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.Lookup;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.Path;
import app.geometry.Sample;
import app.geometry.SizeD;
import app.graph.labeling.BezierEdgePathLabelModelParameter;
import app.util.Attributes;
import app.util.QueryIterable;
import app.util.Views;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * An edge label model that places labels along the whole (curved) edge path: a parameter gives the
 * position along the path, as a ratio of its length or, when absolute, as a distance from the
 * source end (a negative one from the target end), and the label's distance from the path to its
 * left (negative: to its right). The label's center sits there, rotated along the path when auto
 * rotation is on.
 */
@app.properties.Binding(name = "BezierEdgePathLabelModel")
@Attributes(nullable = false, required = true, deprecated = false)
public class BezierEdgePathLabelModel implements LabelModel, LabelParameterProvider {

  private double angle;
  private boolean autoRotationEnabled = true;

  public final double getAngle() {
    return angle;
  }

  public final void setAngle(double value) {
    this.angle = value;
  }

  public final boolean isAutoRotationEnabled() {
    return autoRotationEnabled;
  }

  public final void setAutoRotationEnabled(boolean value) {
    this.autoRotationEnabled = value;
  }

  @Nonnull
  public final Appearance createParameter(double ratio, double distance, boolean absolute) {
    return new PathParameter(this, ratio, distance, absolute);
  }

  @Override
  @Nonnull
  public final OrientedRect computeBounds(@Nonnull Binding label, @Nonnull Appearance parameter) {
    PathParameter p = (PathParameter) parameter;
    SizeD size = label.getPreferredSize();
    Component2 edge = (Component2) label.getOwner();
    Path path = edge.getSettings().getStyleProvider().createHandler(edge, edge.getSettings()).getPortModel();
    // The path is flattened with tolerance 1.0, so length and position are measured on line
    // segments.
    Path flat = path == null ? null : path.flatten(1.0);
    double length = flat == null ? 0 : flat.getLength();
    // On a path of length 100: absolute 20 gives 20, absolute −20 gives 80, and relative 0.25
    // gives 25.
    double at = p.absolute ? (p.ratio >= 0 ? p.ratio : length + p.ratio) : p.ratio * length;
    // Positions beyond either end are clamped to that end of the path.
    at = Math.max(0, Math.min(length, at));

    // the point at that length and the direction of the line it lies on
    Sample sample = length > 0 ? flat.splitAt(at / length) : null;
    // A missing or zero-length path yields no sample; the label gets an unrotated box at the
    // origin with its up vector (0, −1).
    if (sample == null) {
      // no drawn segment: nothing to place
      return new OrientedRect2(0.0, 0.0, size.width, size.height, 0.0, -1.0);
    }
    double px = sample.getStart().x, py = sample.getStart().y;
    double dx = sample.getEnd().x, dy = sample.getEnd().y;
    // left of the path is (dy, -dx) for y pointing down
    double centerX = px + dy * p.distance;
    double centerY = py - dx * p.distance;
    // The fixed angle is added even when auto rotation is off.
    double rotation = (autoRotationEnabled ? Math.atan2(dy, dx) : 0) + angle;
    double upX = Math.sin(rotation);
    // Rotation 0 gives the up vector (0, −1), which points up when y points down; π/2 gives (1,
    // 0).
    double upY = -Math.cos(rotation);
    // the anchor is the lower left corner: center minus half the width along the label's x axis
    // (-upY, upX) and half the height along the up vector
    double anchorX = centerX - (-upY) * size.width * 0.5 - upX * size.height * 0.5;
    double anchorY = centerY - upX * size.width * 0.5 - upY * size.height * 0.5;
    return new OrientedRect2(anchorX, anchorY, size.width, size.height, upX, upY);
  }

  @Override
  @Nonnull
  public Appearance createDefaultPosition() {
    // By default the label sits at the middle of the path, right on it.
    return createParameter(0.5, 0, false);
  }

  @Override
  @Nonnull
  public Lookup getVisibility(@Nonnull Binding label, @Nonnull Appearance parameter) {
    return LabelCandidateDescriptor.externalLookup;
  }

  @Override
  @Nonnull
  public QueryIterable<Appearance> getParameters(@Nonnull Binding label, @Nonnull LabelModel model) {
    BezierEdgePathLabelModel m = (BezierEdgePathLabelModel) model;
    ArrayList<Appearance> result = new ArrayList<>();
    // This gives nine candidates at 10% to 90% of the path, all on the path; the ends themselves
    // are left out.
    for (int i = 1; i < 10; i++) {
      result.add(m.createParameter(i / 10.0, 0, false));
    }
    return Views.asQuery(result);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <TLookup> TLookup lookup(Class<TLookup> type) {
    if (type == LabelParameterProvider.class) {
      return (TLookup) this;
    }
    if (type == LabelPlacer.class) {
      return (TLookup) LabelBuilder.INSTANCE;
    }
    // Any other type yields null.
    return null;
  }

  private static final class PathParameter implements Appearance, Validator {
    private final BezierEdgePathLabelModel model;
    final double ratio;
    final double distance;
    final boolean absolute;

    PathParameter(BezierEdgePathLabelModel model, double ratio, double distance, boolean absolute) {
      this.model = model;
      this.ratio = ratio;
      this.distance = distance;
      this.absolute = absolute;
    }

    @Override
    @Nonnull
    public LabelModel getModel() {
      return model;
    }

    @Override
    public boolean accepts(@Nonnull Binding label) {
      // Only labels owned by a Component2 are accepted, matching the cast in computeBounds.
      return label.getOwner() instanceof Component2;
    }

    @Override
    public PathParameter clone() {
      // All fields are final, so a parameter never changes and clone can return itself.
      return this;
    }

    @Override
    public boolean accepts(@Nonnull ViewContext context, @Nonnull Object value) {
      // Every value is accepted.
      return true;
    }

    @Override
    @Nonnull
    public ValueConverter createValue(@Nonnull ViewContext context, @Nonnull Object value) {
      BezierEdgePathLabelModelParameter result = new BezierEdgePathLabelModelParameter();
      result.setModel(model);
      result.setRatio(ratio);
      result.setDistance(distance);
      result.setAbsolute(absolute);
      return result;
    }
  }
}
