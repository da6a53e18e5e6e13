package app.view.input;

import javax.annotation.Nonnull;

import app.util.ArrayUtil;

/**
 * A node in the input-state graph. parent, child and the four SnapArgs are package fields and are
 * assigned directly, with no validation.
 */
final class InputState {

  SnapSource2 owner;

  InputState parent;

  InputState child;

  SnapArgs left;

  SnapArgs right;

  SnapArgs top;

  SnapArgs bottom;

  private Object value;

  private boolean enabled;

  private StatePairListener.StatePairListenerSet dragListeners;

  private PairListener.Multicast touchListeners;

  /**
   * Creates a new {@link InputState} for the given owner and optional drag listener.
   *
   * @param owner the input state owner.
   * @param dragListener the optional drag listener.
   */
  InputState(SnapSource2 owner, StatePairListener dragListener) {
    // States start enabled. The drag listener is optional, and a null one is skipped.
    enabled = true;
    this.owner = owner;

    if (dragListener != null) {
      addDragListener(dragListener);
    }
  }

  /**
   * Returns the object to be used as the state.
   *
   * @return the object to be used as the state.
   */
  public final Object getValue() {
    return value;
  }

  /**
   * Sets the object to be used as the state.
   *
   * @param state the new state.
   */
  public final void setValue(Object state) {
    value = state;
  }

  /**
   * Adds the specified listener to this state.
   *
   * @param listener the new listener for this state.
   */
  public final void addDragListener(@Nonnull StatePairListener listener) {
    // Listeners are kept in a multicast structure managed by ArrayUtil, which can be null when no
    // listener is registered. The field is replaced on each add and remove.
    dragListeners = ArrayUtil.add(dragListeners, StatePairListener.StatePairListenerSet.wrap(listener));
  }

  /**
   * Removes the specified listener from this state.
   *
   * @param listener the existing listener to be removed from this state.
   */
  public final void removeDragListener(@Nonnull StatePairListener listener) {
    dragListeners = ArrayUtil.remove(dragListeners, StatePairListener.StatePairListenerSet.wrap(listener));
  }

  /**
   * Adds the specified listener to this state.
   *
   * @param listener the new listener for this state.
   */
  public final void addTouchListener(@Nonnull PairListener listener) {
    touchListeners = ArrayUtil.add(touchListeners, PairListener.Multicast.of(listener));
  }

  /**
   * Removes the specified listener from this state.
   *
   * @param listener the existing listener to be removed from this state.
   */
  public final void removeTouchListener(@Nonnull PairListener listener) {
    touchListeners = ArrayUtil.remove(touchListeners, PairListener.Multicast.of(listener));
  }

  /**
   * Returns a description of this input state.
   */
  @Override
  public String toString() {
    return "State " + value;
  }

  /**
   * Returns whether the state is enabled.
   *
   * @return whether the state is enabled.
   */
  public final boolean isEnabled() {
    return enabled;
  }

  /**
   * Sets whether the state is enabled.
   *
   * @param state whether this input state is enabled.
   */
  public final void setEnabled(boolean state) {
    enabled = state;
  }

  /**
   * Passes on the notification to all drag listeners.
   *
   * @param target the new target state
   */
  final void notifyDrag(InputState target) {
    // Null means no listener has been added, so the notification is a no-op.
    if (dragListeners != null) {
      dragListeners.onPair(this, target);
    }
  }

  /**
   * Passes on the notification to all touch listeners.
   *
   * @param cend the other state.
   */
  final void notifyTouch(InputState cend) {
    if (touchListeners != null) {
      // The other state is passed first and this state second.
      touchListeners.accept(cend, this);
    }
  }
}
