/*
 * A path command that stores one end point and, when applied to a Path, appends a straight line to
 * that point; GeneralPathModel creates these from LINE_TO segments and replays them.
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
@Binding(name = "LineTo")
@Attributes(deprecated = false, required = true, nullable = false)
@ConverterMarker
public final class LineToSegment implements PathCommand {
  private Point point;

  @ConverterMarker
  public LineToSegment() {
    // Starts as a new Point, so applyTo always has coordinates even if setPoint is never called.
    this.point = new Point();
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

  @Override
  public final void applyTo(Path path) {
    // The point is read when applied, so a setPoint call after construction affects every later
    // replay.
    path.lineTo(this.point.x, this.point.y);
  }
}
