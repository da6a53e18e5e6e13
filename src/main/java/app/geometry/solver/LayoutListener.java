package app.geometry.solver;

import app.core.engine.layout.view.ImageState;

/**
 * Forwards only the index of each layout result to the image state.
 */
class LayoutListener implements LayoutCallback {
  private final ImageState target;

  LayoutListener(ImageState target) {
    this.target = target;
  }

  @Override public void apply(IndexedValue result) {
    target.accept(result.getIndex());
  }
}
