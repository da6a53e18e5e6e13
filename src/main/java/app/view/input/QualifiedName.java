package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Point;

/**
 * The question which handle lies at a location, told to the handle candidate listeners of a
 * {@link HandleInputMode} before it searches the nearest handle itself: a listener answers it with
 * {@link #setHandle(Handle)} (null: no handle there).
 */
public class QualifiedName extends ContextHolder {

  private final Point location;
  private Handle handle;
  /**
   * This flag is kept apart from handle because null is a valid answer meaning no handle. Only
   * this flag tells an answered question from an open one.
   */
  private boolean handled;

  public QualifiedName(@Nonnull ToolContext context, @Nonnull Point location) {
    super(context);
    this.location = location;
  }

  /** The location asked about, in world coordinates. */
  @Nonnull
  public final Point getLocation() {
    return location;
  }

  @Nullable
  public final Handle getHandle() {
    return handle;
  }

  /** Answers the question: the handle at the location, or null for none; marks it handled. */
  public final void setHandle(@Nullable Handle handle) {
    this.handle = handle;
    this.handled = true;
  }

  public final boolean isHandled() {
    return handled;
  }
}
