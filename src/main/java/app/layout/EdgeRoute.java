package app.layout;

import javax.annotation.Nonnull;

/**
 * A label whose placer builds node label boxes and values.
 */
public interface EdgeRoute extends LabelState {
  @Nonnull
  ElementFactory getLabelPlacer();
}
