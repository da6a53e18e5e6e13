/*
 * Holds one candidate snap result for an edge label: the distance becomes the priority, the size
 * is the displacement to apply, and a label, offset, payload and user data travel with it. execute
 * moves a SnapLocation by that displacement on the axes the snap type selects, canExecute reports
 * whether a location already sits there, and create hands out one lazily made brush pointed at
 * this instance.
 */
package app.view.input;

import app.geometry.Point;
import app.view.Brush;
import app.view.RenderContext;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class EdgeLabelModelParameter extends PrioritizedOperation {
  private StatefulInputMode brush;
  private final SnapType snapType;
  private Candidate label;
  private Point offset = new Point();
  private Object userData;
  private Point size = new Point();

  public EdgeLabelModelParameter(
      double distance,
      @Nonnull Point size,
      @Nullable Object gp,
      @Nullable Candidate label,
      @Nonnull Point offset,
      @Nullable Object userData,
      @Nonnull SnapType snapType) {
    this.snapType = snapType;
    setPriority(distance);
    setSize(size);
    setPayload(gp);
    setLabel(label);
    setOffset(offset);
    setUserData(userData);
  }

  /**
   * Turns the baseline into a one-axis displacement: with a vertical label model, baseline 5 gives
   * size (5, 0), so only x moves; with a null or any other model it gives (0, 5), so only y moves.
   */
  EdgeLabelModelParameter(
      double distance,
      double baseline,
      @Nullable Object gp,
      @Nullable BaseItem labelModel,
      @Nonnull Point offset,
      @Nullable Object userData,
      @Nonnull SnapType snapType) {
    this.snapType = snapType;
    setPriority(distance);
    setSize(
        labelModel != null && labelModel.getOrientation() == Orientation.VERTICAL
            ? new Point(baseline, 0)
            : new Point(0, baseline));
    setPayload(gp);
    setLabel(labelModel);
    setOffset(offset);
    setUserData(userData);
  }

  /**
   * The suggested label.
   */
  @Nullable
  public final Candidate getLabel() {
    return label;
  }

  /**
   * The suggested label.
   */
  private final void setLabel(@Nullable Candidate value) {
    label = value;
  }

  @Nonnull
  public final Point getOffset() {
    return offset;
  }

  private final void setOffset(@Nonnull Point value) {
    offset = value;
  }

  /**
   * User data object.
   */
  @Nullable
  public final Object getUserData() {
    return userData;
  }

  /**
   * User data object.
   */
  private final void setUserData(@Nullable Object value) {
    userData = value;
  }

  @Nonnull
  public final Point getSize() {
    return size;
  }

  /**
   * The displacement that is added to a location when snapping.
   */
  protected final void setSize(@Nonnull Point value) {
    size = value;
  }

  @Override
  public Brush create(RenderContext context) {
    // The brush is built on the first call and reused afterwards; each call points it at this
    // instance again before returning it.
    if (brush == null) {
      brush = new ToolStateFactory();
    }
    brush.setState(this);
    return brush;
  }

  @Override
  public void execute(@Nonnull Point app, SnapLocation e) {
    if (getLabel() == null) {
      return;
    }
    // Snap type values 1, 2 and 3 shift x, y or both; 2 leaves the switch to reach the y
    // assignment below. For app (10, 20), size (0, 5) and type 2, y becomes 25.
    switch (snapType.getValue()) {
      case 0:
        return;
      case 1:
        e.setX(app.x + getSize().x);
        return;
      case 2:
        break;
      case 3:
        e.setLocation(Point.add(app, getSize()));
        return;
      default:
        return;
    }
    e.setY(app.y + getSize().y);
  }

  @Override
  public boolean canExecute(@Nonnull Point app, SnapLocation e) {
    if (getLabel() == null) {
      return false;
    }
    // Mirrors execute as a test: the snapped bit for the axis must be set and the coordinate must
    // equal app plus size exactly, so any rounding difference gives false; type 3 needs the snap
    // type to be exactly SNAPPED_XY.
    switch (snapType.getValue()) {
      case 0:
        return false;
      case 1:
        return !SnapType.NOT_SNAPPED
                .equals(e.getSnapType().and(SnapType.SNAPPED_X))
            && e.getLocation().x == app.x + getSize().x;
      case 2:
        return !SnapType.NOT_SNAPPED
                .equals(e.getSnapType().and(SnapType.SNAPPED_Y))
            && e.getLocation().y == app.y + getSize().y;
      case 3:
        return SnapType.SNAPPED_XY.equals(e.getSnapType())
            && Point.equalTo(e.getLocation(), Point.add(app, getSize()));
      default:
        return false;
    }
  }
}
