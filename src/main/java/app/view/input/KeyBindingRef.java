package app.view.input;

/**
 * The binding of a key stroke to a command that {@link KeyboardInputMode#bindKeyWithOwner} hands
 * out; removing it takes the key stroke and its action out of the mode.
 */
final class KeyBindingRef extends DebugFlags {

  private final KeyBinding binding;

  KeyBindingRef(KeyBinding binding, KeyboardInputMode host) {
    super(host);
    this.binding = binding;
  }

  @Override
  public ContextUtil getCommand() {
    return binding.getCell();
  }

  @Override
  public void execute() {
    // Executing the reference unbinds the key, so the mode drops both the key stroke and its
    // action.
    host.removeAction(binding);
  }
}
