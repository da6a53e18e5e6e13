package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Point;
import app.view.Key;
import app.view.MouseButton;

/**
 * A click, press or release that a click mode reports: where it happened, with which button and
 * modifier keys, and how often in a row. A listener marks it consumed to keep it from the others.
 */
public class ClickEvent extends ContextHolder {

  @Nonnull
  private final Point location;
  @Nonnull
  private final Key modifiers;
  @Nonnull
  private final MouseButton button;
  /**
   * The number of clicks in a row, as reported by the click mode.
   */
  private final int clickCount;
  /**
   * The only mutable field: it starts false and only listeners change it.
   */
  private boolean consumed;

  public ClickEvent(@Nonnull ToolContext context, @Nonnull Point location, @Nonnull Key modifiers,
      @Nonnull MouseButton button, int clickCount) {
    super(context);
    this.location = location;
    this.modifiers = modifiers;
    this.button = button;
    this.clickCount = clickCount;
  }

  @Nonnull
  public final Point getLocation() {
    return location;
  }

  @Nonnull
  public final Key getModifiers() {
    return modifiers;
  }

  @Nonnull
  public final MouseButton getButton() {
    return button;
  }

  public final int getClickCount() {
    return clickCount;
  }

  public final boolean isConsumed() {
    return consumed;
  }

  public final void setConsumed(boolean value) {
    consumed = value;
  }
}
