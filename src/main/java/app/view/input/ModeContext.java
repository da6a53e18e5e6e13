package app.view.input;

import javax.annotation.Nullable;

import app.view.Canvas;

/**
 * The context a mode is installed in: set on attach, cleared on detach.
 */
final class ModeContext {

  @Nullable
  private ToolContext context;

  @Nullable
  ToolContext getContext() {
    return context;
  }

  /**
   * The context is null after detach; isInstalled and getCanvas both follow this field.
   */
  void setContext(@Nullable ToolContext value) {
    context = value;
  }

  /** Whether the mode is attached to a context. */
  boolean isInstalled() {
    return context != null;
  }

  /** The canvas of the context, or null. */
  @Nullable
  Canvas getCanvas() {
    return context != null ? context.getCanvas() : null;
  }
}
