/*
 * Static helpers that build a Viewport, either for a canvas with a given zoom and angle or a
 * default without a canvas.
 */
package app.view;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class ContextFactory {

  private ContextFactory() {
  }

  @Nonnull
  static final Viewport createContext(@Nullable Canvas model, double zoom, double angle) {
    return new ScaleContext(model, zoom, angle);
  }

  static final Viewport createDefaultContext() {
    return Viewport.withZoomAndAngle(null, 1.0, 3.0);
  }
}
