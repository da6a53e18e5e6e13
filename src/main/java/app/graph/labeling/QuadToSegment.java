/*
 * A path command that stores a control point and an end point and, when applied, appends a
 * quadratic curve to a Path. GeneralPathModel creates these from QUAD_TO segments and replays them
 * in order on convert.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import A.A.A.properties.ConverterMarker;
import app.geometry.Path;
import app.geometry.Point;

import javax.annotation.Nonnull;

@Deprecated
@Marker
@Binding(name = "QuadTo")
@Attributes(deprecated = false, required = true, nullable = false)
@ConverterMarker
public final class QuadToSegment implements PathCommand {
  private Point point;
  private Point controlPoint;

  @ConverterMarker
  public QuadToSegment() {
    // Both points start as new Points, so applyTo has coordinates even when the setters are never
    // called.
    this.point = new Point();
    this.controlPoint = new Point();
  }

  @Nonnull
  @Binding(name = "Point")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final Point getPoint() {
    return this.point;
  }

  @Binding(name = "Point")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final void setPoint(@Nonnull Point point) {
    this.point = point;
  }

  @Nonnull
  @Binding(name = "ControlPoint")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final Point getControlPoint() {
    return this.controlPoint;
  }

  @Binding(name = "ControlPoint")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final void setControlPoint(@Nonnull Point point) {
    this.controlPoint = point;
  }

  @Override
  public final void applyTo(Path path) {
    // The control point goes first and the end point second, matching how GeneralPathModel fills
    // them: coords[0..1] become the control point and coords[2..3] the end point.
    path.quadTo(this.controlPoint.x, this.controlPoint.y, this.point.x, this.point.y);
  }
}
