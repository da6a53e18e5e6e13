package app.view.input;

/**
 * A handle that the of factories can build from several handles.
 */
public interface FigureHandle extends DragListener {
  /**
   * Creates a single instance from the given handles.
   */
  static FigureHandle of(Iterable<FigureHandle> c) {
    return NodeMaps.fromIterable(c);
  }

  /**
   * Creates a single instance from the given handles.
   */
  static FigureHandle of(FigureHandle... nbs) {
    return NodeMaps.fromArray(nbs);
  }
}
