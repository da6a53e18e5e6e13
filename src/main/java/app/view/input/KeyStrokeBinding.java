package app.view.input;

import javax.swing.KeyStroke;

public final class KeyStrokeBinding extends BaseBinding {


  private final KeyBinding binding;

  /**
   * @param binding the key binding to manage.
   */
  KeyStrokeBinding(KeyBinding binding, KeyboardInputMode i) {
    super(i);
    this.binding = binding;
  }

  @Override
  public ContextUtil newBinding() {
    // Callers get the bare command: a GuardedCommand wrapper is stripped one level, and any other
    // cell is returned unchanged.
    ContextUtil cell = this.binding.getCell();
    // unwrap any enabler
    return ( (cell instanceof KeyboardInputMode.GuardedCommand) ? ( (KeyboardInputMode.GuardedCommand) cell ).command : cell );
  }

  @Override
  public void apply() {
    // Clearing the handle after removal makes a second call do nothing.
    if ( this.handle != null ) {
      handle.removeAction(this.binding);
      this.handle = null;
    }
  }

    /**
   * Returns the value associated with this key binding.
   */
  public final Object getValue() {
    return this.binding.getTag();
  }

  /** Returns the {@link KeyStroke key stroke} for this key binding. */
  public KeyStroke getKeyStroke() {
    return this.binding.getStroke();
  }
}
