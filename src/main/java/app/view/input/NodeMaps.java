package app.view.input;

import javax.annotation.Nonnull;

final class NodeMaps {

  private NodeMaps() {}

  /**
   * Builds up a lookup based on a collection.
   * @param handles the instances
   * @return a composite lookup based on the handles
   */
  @Nonnull
  static final FigureHandle fromIterable(@Nonnull Iterable<FigureHandle> handles) {
    // Each handle is registered as both its own key and its delegate; an empty input gives an
    // empty composite. fromArray repeats this logic and must stay in step with it.
    KeyedComposite a = new KeyedComposite<>();
    for ( FigureHandle handle : handles) {
      a.addDelegating(handle, handle);
    }
    return a;
  }

  /**
   * Builds up a lookup based on varargs.
   * @param handles the handles
   * @return a composite lookup based on the handles
   */
  @Nonnull
  static final FigureHandle fromArray(@Nonnull FigureHandle ... handles) {

    KeyedComposite a = new KeyedComposite<>();
    for ( FigureHandle handle : handles) {
      a.addDelegating(handle, handle);
    }
    return a;
  }
}
