package app.view.input;

import app.geometry.Interactive;
import app.geometry.Point;
import app.util.Errors;
import app.view.PaddingSettings;
import javax.annotation.Nonnull;

/**
 * Snap constraint that moves locations onto the points of a grid
 * described by {@link PaddingSettings}.
 */
public class SnapPointHandler<T> implements MoveConstraint<T> {
  private PaddingSettings location;

  /**
   * Creates a new instance whose snap points are the given spacing apart.
   */
  public SnapPointHandler(double spacing) {
    this(new PaddingSettings(spacing));
  }

  /**
   * Creates a new instance from the given values, with the origin as grid offset.
   */
  public SnapPointHandler(double spacing, double offset) {
    this(new PaddingSettings(spacing, offset, Point.ORIGIN));
  }

  /**
   * Creates a new instance that snaps to the supplied grid.
   */
  public SnapPointHandler(@Nonnull PaddingSettings location) {
    this.location = location;
  }

  /**
   * Returns the point grid to which this instance will snap.
   */
  @Nonnull
  public final PaddingSettings getLocation() {
    return location;
  }

  /**
   * Sets the point grid to which this instance will snap.
   */
  public final void setLocation(@Nonnull PaddingSettings value) {
    // The annotation is not relied on; a null grid is rejected here.
    if (value == null) {
      throw Errors.nullArgument();
    }
    location = value;
  }

  /**
   * Returns the horizontal distance at which the snap points are located.
   */
  @Override
  public final double getMinimum() {
    return getLocation().getHorizontalSpacing();
  }

  /**
   * Returns the vertical distance at which the snap points are located.
   */
  @Override
  public final double getMaximum() {
    return getLocation().getVerticalSpacing();
  }

  /**
   * Returns the offset for which the snap points are shifted.
   */
  @Override
  @Nonnull
  public final Point getOffset() {
    return getLocation().getOffset();
  }

  /**
   * Moves the location onto the grid per axis as each policy asks and writes it back. Returns true
   * if either axis was snapped.
   */
  @Override
  public boolean isSatisfied(
    ToolContext context, 
    T subject, 
    Interactive location, 
    SnappingPolicy roundX, 
    SnappingPolicy roundY) {
    double spacingX = this.location.getHorizontalSpacing();
    final boolean forwardSign = FeatureFlags.enabled();
    double spacingY = this.location.getVerticalSpacing();
    final boolean nextClipped = forwardSign;
    double x = this.location.getOffset().x;
    double y = this.location.getOffset().y;
    double oldX = location.getX();
    double oldY = location.getY();
    double newX;
    boolean snappedX;
    if (roundX != SnappingPolicy.NO_SNAPPING) {
      // Rounding is relative to the grid offset, so snap points lie at offset + k * spacing. With
      // spacing 10, offset 3 and x 27: rel 24, round(2.4) = 2, grid 20, new x 23.
      double relX = oldX - x;
      double gridX;
      if (relX < 0.0) {
        // Math.round rounds halves toward positive infinity, so negative values are rounded by
        // magnitude. For rel -15 with spacing 10 this gives round(1.5) * -10 = -20, where
        // round(-1.5) * 10 would give -10.
        gridX = Math.round(-relX / spacingX) * -spacingX;
        if (!nextClipped) {
          gridX = Math.round(relX / spacingX) * spacingX;
        }
      } else {
        gridX = Math.round(relX / spacingX) * spacingX;
      }
      SnappingPolicy p = roundX;
      // TO_NEAREST keeps the nearest point. TO_GREATER moves a point below rel up one step. Other
      // policies move a point above rel down one step. With rel 26 and spacing 10 the nearest is
      // 30, and a downward policy turns it into 20.
      roundingX:
      if (p != SnappingPolicy.TO_NEAREST) {
        if (p == SnappingPolicy.TO_GREATER) {
          if (!(gridX < relX)) {
            break roundingX;
          }
          gridX = gridX + spacingX;
          if (nextClipped) {
            break roundingX;
          }
        }
        if (gridX > relX) {
          gridX = gridX - spacingX;
        }
      }
      newX = gridX + x;
      snappedX = true;
      if (!nextClipped) {
        snappedX = false;
        newX = oldX;
      }
    } else {
      snappedX = false;
      newX = oldX;
    }
    double newY;
    boolean snappedY;
    if (roundY != SnappingPolicy.NO_SNAPPING) {
      double relY = oldY - y;
      double gridY;
      if (relY < 0.0) {
        gridY = Math.round(-relY / spacingY) * -spacingY;
        if (!nextClipped) {
          gridY = Math.round(relY / spacingY) * spacingY;
        }
      } else {
        gridY = Math.round(relY / spacingY) * spacingY;
      }
      SnappingPolicy p1 = roundY;
      roundingY:
      if (p1 != SnappingPolicy.TO_NEAREST) {
        if (p1 == SnappingPolicy.TO_GREATER) {
          if (!(gridY < relY)) {
            break roundingY;
          }
          gridY = gridY + spacingY;
          if (nextClipped) {
            break roundingY;
          }
        }
        if (gridY > relY) {
          gridY = gridY - spacingY;
        }
      }
      newY = gridY + y;
      snappedY = true;
      if (!nextClipped) {
        snappedY = false;
        newY = oldY;
      }
    } else {
      snappedY = false;
      newY = oldY;
    }
    // The location is written only when a coordinate actually differs.
    if (oldX != newX || oldY != newY) {
      location.setX(newX);
      location.setY(newY);
    }
    return snappedX || snappedY;
  }
}
