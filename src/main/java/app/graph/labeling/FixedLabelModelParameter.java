/*
 * Holds an anchor point, an angle and an optional label model, and on convert turns them into an
 * offset placement created by a Painter. Values come from the constructors or the bound getters
 * and setters. Convert reads the fields at call time, so a setter call changes only conversions
 * made after it. Without a Painter model, the shared Painter.INSTANCE builds the placement.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.geometry.Point;
import app.graph.labels.LabelModel;
import app.graph.labels.Painter;

import javax.annotation.Nonnull;

/**
 * Converter for a label model parameter with a fixed anchor location and angle.
 *
 * @see #getAnchorLocation()
 * @see #getAngle()
 */
@Deprecated
@Marker
@Binding(name = "FixedLabelModelParameter")
@Attributes(deprecated = false, required = true, nullable = false)
@ConverterMarker
public final class FixedLabelModelParameter extends ValueConverter {

  /**
   * Starts as a fresh Point in every constructor, but the location constructors replace it with
   * the caller's object, so the stored anchor is that object itself.
   */
  private Point anchorLocation;
  /**
   * Stays 0 when the no-argument constructor is used, matching the declared default.
   */
  private double angle;
  /**
   * Null unless given to the three-argument constructor or setModel. Convert uses it only when it
   * is a Painter.
   */
  private LabelModel model;

  /**
   * Default constructor.
   */
  @ConverterMarker
  public FixedLabelModelParameter() {
    this.anchorLocation = new Point();
  }

  /**
   * Creates an instance with the given anchor location and angle.
   *
   * @param location the anchor location
   * @see #getAnchorLocation()
   */
  @ConverterMarker
  public FixedLabelModelParameter(@Nonnull Point location, double angle) {
    // After the next line, the field refers to the passed location, not to the Point created here.
    this.anchorLocation = new Point();
    this.anchorLocation = location;
    this.angle = angle;
  }

  /**
   * Same as the two-argument constructor, but also sets the model that convert consults.
   */
  @ConverterMarker
  public FixedLabelModelParameter(@Nonnull Point location, double angle, LabelModel model) {
    this.anchorLocation = new Point();
    this.anchorLocation = location;
    this.angle = angle;
    this.model = model;
  }

  @Nonnull
  @Binding(name = "AnchorLocation")
  @Attributes(deprecated = false, required = true)
  @DefaultValue(stringValue = "0,0", classValue = Point.class)
  @ConverterMarker
  public final Point getAnchorLocation() {
    return this.anchorLocation;
  }

  @Binding(name = "AnchorLocation")
  @Attributes(deprecated = false, required = true)
  @DefaultValue(stringValue = "0,0", classValue = Point.class)
  @ConverterMarker
  public final void setAnchorLocation(@Nonnull Point location) {
    this.anchorLocation = location;
  }

  @Binding(name = "Angle")
  @Attributes(deprecated = false, required = true)
  @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0)
  @ConverterMarker
  public final double getAngle() {
    return this.angle;
  }

  @Binding(name = "Angle")
  @Attributes(deprecated = false, required = true)
  @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0)
  @ConverterMarker
  public final void setAngle(double angle) {
    this.angle = angle;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "Model")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final LabelModel getModel() {
    return this.model;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "Model")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final void setModel(LabelModel model) {
    this.model = model;
  }

  @Override
  @ConverterMarker
  public Object convert(Lookup lookup) {
    // A null model or one that is not a Painter yields null here. Example: model null, anchor
    // (5,10), angle 0 gives Painter.INSTANCE.createOffsetPlacement((5,10), 0).
    Painter painter = this.model instanceof Painter ? (Painter) model : null;
    return (painter != null ? painter : Painter.INSTANCE).createOffsetPlacement(this.anchorLocation, this.angle);
  }
}
