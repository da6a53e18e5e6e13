package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.diagram.ports.location.Overlay;
import app.geometry.Point;

/**
 * A candidate for one end of an edge that is created or reconnected: an existing port, or a place
 * where a port can be created, with its validity.
 */
public interface SnapPoint {

  /** The tag of the candidate, for the drawing of candidates and for filters. */
  @Nullable
  Object getCandidateTag();

  /**
   * This is never null: every candidate carries a validity, even one made by atLocation.
   */
  @Nonnull
  ValidityState getValidity();

  /** The location parameter of the port this candidate stands for. */
  @Nullable
  Overlay getParameter();

  /**
   * A candidate at the given location; for a dynamic candidate a new one, otherwise this one.
   */
  @Nonnull
  SnapPoint atLocation(@Nonnull ToolContext context, @Nonnull Point location);

  /** The owner of the port. */
  @Nullable
  Endpoint getOwner();

  /** The existing port, or null if the port is created on demand. */
  @Nullable
  Endpoint2 getPort();

  /** The existing port, or a new one created in the context's graph. */
  @Nonnull
  Endpoint2 createPort(@Nonnull ToolContext context);
}
