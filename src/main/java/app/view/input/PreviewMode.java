package app.view.input;

/**
 * The preview kind of a handle drag, as CompositeQuery and ShapeSelector set it on their handles.
 * No caller shows what either kind does, so the handles take it without acting on it.
 */
public enum PreviewMode {
  NONE,
  DUMMY
}
