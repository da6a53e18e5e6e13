package app.layout;

import app.graph2.Shape2;

import javax.annotation.Nonnull;

/**
 * A label whose placer builds node label boxes and values.
 */
public interface EdgeRoute extends LabelState {
  @Nonnull
  ElementFactory getLabelPlacer();

  /** The label's box, which gives its size. */
  @Nonnull
  default Shape2 getSpan() {
    return getBox();
  }

  /** The label's model parameter (same as getValue). */
  default Object getOffset() {
    return getValue();
  }
}
