package app.graph.labeling;

import app.diagram.core.geometry.Path;
import app.geometry.Point;
import app.diagram.core.properties.Binding;
import A.A.A.properties.ConverterMarker;
import app.util.Marker;
import app.diagram.core.util.PropertyFlags;

import javax.annotation.Nonnull;

/**
 * {@code MoveTo} path command that moves to the given {@link Point}.
 */
@Deprecated
@Binding(name = "MoveTo")
@Marker
@PropertyFlags(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class MoveToCommand implements PathCommand {

  /**
   * Starts as a new Point, so apply works before setPoint is called.
   */
  private Point point = new Point();

  @ConverterMarker
  public MoveToCommand() {
  }

  @Binding(name = "Point")
  @Nonnull
  @PropertyFlags(nullable = false, required = true)
  @ConverterMarker
  public final Point getPoint() {
    return point;
  }

  @Binding(name = "Point")
  @PropertyFlags(nullable = false, required = true)
  @ConverterMarker
  public final void setPoint(@Nonnull Point value) {
    this.point = value;
  }

  @Override
  public final void apply(Path path) {
    path.moveTo(point.x, point.y);
  }
}
