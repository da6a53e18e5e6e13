package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Binding;
import app.geometry.OrientedRect;

/**
 * The snapping of a label that is dragged: the label model collects the lines and points its
 * label can snap to, then snaps the dragged bounds.
 */
public interface SnapEventHandler {

  /**
   * Collects the snap references of the label when a drag of it starts.
   */
  void handleSnap(@Nonnull SnapDispatcher owner, @Nonnull ToolContext context, @Nonnull Binding label);

  /**
   * Adds the snap candidates for the dragged label bounds to the host.
   */
  void handleSnapTo(@Nonnull SnapDispatcher owner, @Nonnull SnapHost host, @Nonnull OrientedRect bounds,
      @Nonnull Binding label);
}
