/*
 * Ties a fixed point to a tool context, with an optional FigureHandle and a flag that setting the
 * handle raises.
 */
package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Point;

public class HandleBinding extends ContextHolder {

  private final Point node;

  private boolean flagged;

  private FigureHandle label;

  public HandleBinding(@Nonnull ToolContext context, @Nonnull Point node) {
    super(context);
    this.node = node;
  }

  @Nonnull
  public final Point getNode() {
    return node;
  }

  public final boolean isFlagged() {
    return flagged;
  }

  public final void setFlagged(boolean value) {
    flagged = value;
  }

  @Nullable
  public final FigureHandle getLabel() {
    return label;
  }

  public final void setLabel(@Nullable FigureHandle value) {
    label = value;
    // Any assignment, null included, sets the flag; only setFlagged(false) clears it again.
    flagged = true;
  }

}
