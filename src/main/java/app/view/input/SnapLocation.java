package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Point;

/**
 * The result of snapping a location: where it ends up and on which axes it snapped. Setting a
 * coordinate snaps that axis; setting the location snaps both.
 */
public class SnapLocation {

  private double x;
  private double y;
  @Nonnull
  private SnapType snapType;

  public SnapLocation(@Nonnull Point location, @Nonnull SnapType snapType) {
    this.x = location.x;
    this.y = location.y;
    this.snapType = snapType;
  }

  @Nonnull
  public final Point getLocation() {
    // A new Point is made on each call, so changing it does not move this location.
    return new Point(x, y);
  }

  @Nonnull
  public final SnapType getSnapType() {
    return snapType;
  }

  public final void setX(double value) {
    x = value;
    // The axes snapped before are kept, so setting X after Y reports both snapped.
    snapType = snapType.combine(SnapType.SNAPPED_X);
  }

  public final void setY(double value) {
    y = value;
    snapType = snapType.combine(SnapType.SNAPPED_Y);
  }

  public final void setLocation(@Nonnull Point location) {
    x = location.x;
    y = location.y;
    // The type is overwritten, not combined, because both axes are snapped in any case.
    snapType = SnapType.SNAPPED_XY;
  }
}
