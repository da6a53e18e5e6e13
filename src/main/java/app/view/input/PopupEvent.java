package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Point;

/**
 * Told to the popup listeners of a {@link PopupMenuInputMode} before its menu opens: they may fill
 * the menu, move where it opens, and decide whether it opens at all.
 */
public class PopupEvent extends ContextHolder {

  private final Object menu;
  private final PopupSource source;
  private Point location;
  private boolean handled;
  private boolean showMenu;

  /**
   * The event starts unhandled with showMenu false; listeners may replace the location.
   */
  public PopupEvent(@Nonnull ToolContext context, @Nonnull Point location, @Nullable Object menu, @Nonnull PopupSource source) {
    super(context);
    this.location = location;
    this.menu = menu;
    this.source = source;
  }

  /** The menu that is about to open. */
  @Nullable
  public final Object getMenu() {
    return menu;
  }

  @Nonnull
  public final PopupSource getSource() {
    return source;
  }

  /** Where the menu opens, in world coordinates. */
  @Nonnull
  public final Point getUpdatedLocation() {
    return location;
  }

  public final void setUpdatedLocation(@Nonnull Point location) {
    this.location = location;
  }

  /** Whether a listener decided whether the menu opens. */
  public final boolean isHandled() {
    // If this is false, getHandledResult says nothing and the mode decides by its own rules.
    return handled;
  }

  /** Whether the menu opens, as the listener that handled the event decided. */
  public final boolean getHandledResult() {
    return showMenu;
  }

  /** Decides whether the menu opens and marks the event handled. */
  public final void setHandledResult(boolean showMenu) {
    // Setting the result always marks the event handled, even when the result is false.
    this.showMenu = showMenu;
    this.handled = true;
  }
}
