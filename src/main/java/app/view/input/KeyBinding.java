/*
 * Pairs a ContextUtil cell with a Swing KeyStroke, both fixed at construction, plus an optional
 * tag the caller can set. The key code and the Key conversion both read the stored stroke.
 */
package app.view.input;

import app.view.Key;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.KeyStroke;

class KeyBinding {
  private ContextUtil cell;
  private KeyStroke stroke;
  private Object tag;

  KeyBinding(@Nonnull ContextUtil cell, @Nonnull KeyStroke stroke) {
    this.cell = cell;
    this.stroke = stroke;
  }

  @Nullable
  public final Object getTag() {
    return tag;
  }

  public final void setTag(@Nullable Object tag) {
    this.tag = tag;
  }

  public final ContextUtil getCell() {
    return cell;
  }

  KeyStroke getStroke() {
    return stroke;
  }

  public final int getKeyCode() {
    return getStroke().getKeyCode();
  }

  /**
   * Converts through Key.fromKeyStroke on every call; no Key is cached.
   */
  @Nonnull
  public final Key toKey() {
    return Key.fromKeyStroke(getStroke());
  }
}
