/*
 * Callbacks for a drag tool that exposes a PointView through getTool; each call gets the tool
 * context plus either nothing, a press location, previous and current move anchors, or a drag
 * offset and location.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Bounds;
import app.geometry.PointView;

public interface DragHandler {
  @Nonnull
  public PointView getTool();

  public void onAttach(@Nonnull ToolContext context);

  public void onMove(@Nonnull ToolContext context, @Nonnull Bounds previousAnchor, @Nonnull Bounds currentAnchor);

  public void onPress(@Nonnull ToolContext context, @Nonnull Bounds location);

  public void onDrag(@Nonnull ToolContext context, @Nonnull Bounds offset, @Nonnull Bounds location);
}
