/*
 * Represents a path step that moves the current position to a stored point; applyTo hands that
 * point's coordinates to the path.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.geometry.Path;
import app.geometry.Point;
import A.A.A.properties.ConverterMarker;

import javax.annotation.Nonnull;

/**
 * {@code MoveTo} path command that moves to the given {@link Point}.
 */
@Deprecated
@Binding(name = "MoveTo")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class MoveToCommand implements PathCommand {

  /**
   * Starts as a new Point, and setPoint replaces it with the object it is given.
   */
  private Point point = new Point();

  @ConverterMarker
  public MoveToCommand() {
  }

  @Binding(name = "Point")
  @Nonnull
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final Point getPoint() {
    return point;
  }

  @Binding(name = "Point")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setPoint(@Nonnull Point value) {
    this.point = value;
  }

  @Override
  public final void applyTo(Path path) {
    // Reads x and y when applyTo runs, so a later setPoint changes the result of every later
    // applyTo call.
    path.moveTo(point.x, point.y);
  }
}
