/*
 * Single-method callback that receives the draw context, snap host, world location and dragged
 * anchor.
 */
package app.view.input;

import app.binding.Endpoint2;
import app.geometry.Point;

import javax.annotation.Nonnull;

public interface ResizeListener {

  void onResize(@Nonnull DrawContext context, @Nonnull SnapHost snapHost,
      @Nonnull Point worldLocation, @Nonnull Endpoint2 draggedAnchor);
}
