/*
 * A deprecated chain node that adds a recursive flag and a fixed anchor location to the offset,
 * move constraint and port adapter it hands to ChainNode; getRoute reports that anchor location.
 */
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
   * Returned as-is by getRoute and fixed for the handler's lifetime.
   */
  private final AnchorLocation anchorLocation;

  public BoundsHandler(@Nonnull Component2 portAdapter, boolean recursive,
      @Nonnull Point portOffset, @Nonnull MoveConstraint2 kind, @Nonnull AnchorLocation anchorLocation) {
    // ChainNode takes the offset first, then the constraint, then the adapter, which differs from
    // the order of this constructor's parameters.
    super(portOffset, kind, portAdapter);
    this.recursive = recursive;
    this.anchorLocation = anchorLocation;
  }

  // takes the location from the head when recursive, else from the tail
  public BoundsHandler(@Nonnull Component2 portAdapter, boolean recursive,
      @Nonnull MoveConstraint2 kind, @Nonnull AnchorLocation anchorLocation) {
    this(portAdapter, recursive, ControlFlags.getPortLocation(recursive ? portAdapter.getHead()
        : portAdapter.getTail()), kind, anchorLocation);
  }

  public final boolean isRecursive() {
    return this.recursive;
  }

  @Override
  public AnchorLocation getRoute() {
    return this.anchorLocation;
  }
}
