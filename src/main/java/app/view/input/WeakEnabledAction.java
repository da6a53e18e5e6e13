package app.view.input;

import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import app.util.ChangeListener;
import app.util.EventArgs;

/**
 * An action that is only enabled while it is both requested to be enabled and active.
 */
abstract class WeakEnabledAction extends AbstractAction {

  /**
   * The component is not final: setComponent replaces it and then re-evaluates the active state.
   */
  private JComponent component;

  private boolean enabledRequested;

  private boolean active;

  /**
   * Creates a new instance of this class for the given component.
   *
   * @param component the component the action is bound to.
   */
  WeakEnabledAction(JComponent component) {
    this.component = component;
    // Keeps the enabled state the superclass reports at construction as the requested value, while
    // active starts false.
    enabledRequested = isEnabled();
    active = false;
  }

  public abstract ContextUtil getCommand();

  /**
   * Gets the component that this action is bound to.
   *
   * @return the component.
   */
  public JComponent getComponent() {
    return component;
  }

  /**
   * Sets the component that this action is bound to and re-evaluates the active state.
   *
   * @param value the component.
   */
  public void setComponent(JComponent value) {
    component = value;
    // Re-evaluates against getBinding(), so a new component can change the active state
    // immediately.
    bindTo(getCommand());
  }

  @Override
  public void setEnabled(boolean value) {
    enabledRequested = value;
    // The effective enabled state is the logical AND of the caller's request and the
    // binding-derived active flag.
    super.setEnabled(enabledRequested && active);
  }

  abstract Object getParameter();

  /**
   * Updates the active state from the given binding.
   *
   * @param key the binding to evaluate.
   */
  void bindTo(ContextUtil key) {
    setActive(key.canExecute(getParameter(), getComponent()));
  }

  /**
   * Sets the active-state of the action.
   *
   * @param flag whether the action is active.
   */
  void setActive(boolean flag) {
    active = flag;
    super.setEnabled(enabledRequested && active);
  }

  /**
   * Registers a weakly referencing listener on the given binding.
   *
   * @param key the binding to listen to.
   */
  void listenTo(ContextUtil key) {
    // The listener holds this action only weakly, so registering it does not keep the action
    // alive.
    key.addListener(new WeakStateListener(this, key));
  }

  /**
   * Listener that holds the action only weakly and unregisters itself once the action is gone.
   */
  private static final class WeakStateListener implements ChangeListener {

    private final WeakReference<WeakEnabledAction> actionRef;

    private final ContextUtil binding;

    WeakStateListener(WeakEnabledAction action, ContextUtil binding) {
      actionRef = new WeakReference<>(action);
      this.binding = binding;
    }

    @Override
    public void onChanged(Object eventSource, EventArgs eventArgs) {
      boolean traceEnabled = FeatureFlags.isTraceEnabled();
      WeakEnabledAction action = actionRef.get();

      // Once the action has been collected, the listener removes itself from the binding.
      if (action == null) {
        binding.removeListener(this);

        // The listener returns early only when tracing is enabled. Otherwise apply runs with a
        // null action.
        if (traceEnabled) {
          return;
        }
      }

      apply(action);
    }

    /**
     * Applies this listener on the action.
     *
     * @param action the action to apply the weak listener on.
     */
    void apply(WeakEnabledAction action) {
      action.bindTo(binding);
    }
  }
}
