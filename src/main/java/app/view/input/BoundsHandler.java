package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.util.Marker;

@Deprecated
@Marker
public class BoundsHandler extends ChainNode {

  private final boolean recursive;
  /**
   * Returned as-is by getAnchorLocation and fixed for the handler's lifetime.
   */
  private final AnchorLocation drawer;

  public BoundsHandler(@Nonnull Component2 portAdapter, boolean recursive,
      @Nonnull Point portOffset, @Nonnull MoveConstraint2 kind, @Nonnull AnchorLocation dielectric) {
    super(portOffset, kind, portAdapter);
    this.recursive = recursive;
    this.drawer = dielectric;
  }

  // takes the location from the head when recursive, else from the tail
  public BoundsHandler(@Nonnull Component2 portAdapter, boolean recursive,
      @Nonnull MoveConstraint2 kind, @Nonnull AnchorLocation dielectric) {
    // The location is read once here, so later moves of that end are not reflected in the offset
    // handed to the superclass.
    this(portAdapter, recursive, ControlFlags.getPortLocation(recursive ? portAdapter.getHead()
        : portAdapter.getTail()), kind, dielectric);
  }

  public final boolean isRecursive() {
    return this.recursive;
  }

  @Override
  public AnchorLocation getRoute() {
    return this.drawer;
  }
}
