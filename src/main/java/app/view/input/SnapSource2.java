package app.view.input;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.EventArgs;

/**
 * The state machine of an input mode: states ({@link InputState}) joined by transitions, each
 * taken when its condition ({@link InputState2}) matches an event that the machine
 * {@link #dispatch dispatches} in the transition's source state; the transition's handler
 * ({@link SequenceListener}) runs with the {@link SnapArgs} of the transition. A transition without
 * a condition ({@link #attachState}) is taken at once when its source state is entered. Leaving a
 * state tells its drag listeners, entering one its touch listeners. The transitions of a state are
 * tried in the order they were added; the first one whose condition matches is taken.
 */
public class SnapSource2 {
  /** How many unconditional transitions are followed in a row before the machine stops. */
  private static final int MAX_CHAIN = 1000;

  private final InputState root;
  private InputState current;
  /**
   * Insertion order is priority order: both dispatch and the unconditional chain take the first
   * match.
   */
  private final List<Transition> transitions = new ArrayList<>();

  /**
   * Creates a machine that starts in the given state and is now in the given current one; a null
   * start creates a new state, a null current one starts at the start state.
   */
  public SnapSource2(@Nullable InputState root, @Nullable InputState current) {
    this.root = root != null ? root : new InputState(this, null);
    this.current = current != null ? current : this.root;
  }

  /** The state the machine starts in and returns to on {@link #reset()}. */
  @Nonnull
  public final InputState getRoot() {
    return root;
  }

  /** The state the machine is in. */
  @Nonnull
  public final InputState getCurrent() {
    return current;
  }

  /**
   * Puts the machine into the given state without running any transition handler; the left and
   * entered listeners are told as for a transition.
   */
  public final void setCurrent(@Nonnull InputState state) {
    // Setting the state the machine is already in tells no listener.
    if (state != current) {
      enter(state);
    }
  }

  /** Creates a new state of this machine. */
  @Nonnull
  public final InputState createState() {
    return new InputState(this, null);
  }

  /** Adds a transition that runs the handler when the condition matches an event in {@code from}. */
  public final void addTransition(@Nonnull InputState from, @Nonnull InputState to, @Nonnull InputState2 condition,
      @Nullable SequenceListener handler) {
    transitions.add(new Transition(from, to, condition, handler));
  }

  /** Adds a transition without a handler. */
  public final void addTransition(@Nonnull InputState from, @Nonnull InputState to, @Nonnull InputState2 condition) {
    addTransition(from, to, condition, null);
  }

  /** Adds a transition that is taken at once whenever {@code from} is entered. */
  public final void attachState(@Nonnull InputState from, @Nonnull InputState to) {
    transitions.add(new Transition(from, to, null, null));
  }

  /** Returns to the start state without running any transition handler. */
  public final void reset() {
    if (current != root) {
      enter(root);
    }
  }

  /**
   * Takes the first transition of the current state whose condition matches the event, and then
   * the unconditional transitions of the states it reaches.
   * @return whether a transition was taken
   */
  public final boolean dispatch(@Nullable Object source, @Nonnull EventArgs event) {
    for (Transition transition : transitions) {
      // A transition into a disabled state is skipped and the search goes on with later ones. Only
      // one conditional transition is taken per event.
      if (transition.from == current && transition.condition != null && transition.to.isEnabled()
          && transition.condition.matches(source, event)) {
        take(transition);
        // The unconditional chain from the new state runs before dispatch returns, so getCurrent
        // afterwards is where the chain stopped.
        followUnconditional();
        return true;
      }
    }
    return false;
  }

  /** Takes the unconditional transitions of the current state, as after a dispatched event. */
  public final void update() {
    followUnconditional();
  }

  /** The first transition from one state to another, or null. */
  @Nullable
  final Transition getTransition(@Nonnull InputState from, @Nonnull InputState to) {
    // The condition is ignored here, so conditional and unconditional transitions are found alike,
    // the first added winning.
    for (Transition transition : transitions) {
      if (transition.from == from && transition.to == to) {
        return transition;
      }
    }
    return null;
  }

  /** Takes the transition (its handler runs) whatever its condition says, when the machine is in its source state. */
  final void runTransition(@Nullable Transition transition) {
    // From any other state this does nothing. Neither the condition nor whether the target is
    // enabled is checked.
    if (transition != null && transition.from == current) {
      take(transition);
      followUnconditional();
    }
  }

  private void followUnconditional() {
    // The chain is capped at 1000 steps. One still running after that is taken as a cycle and
    // throws, leaving the machine in the state it reached.
    for (int step = 0; step < MAX_CHAIN; step++) {
      Transition next = null;
      for (Transition transition : transitions) {
        // Only the first enabled unconditional transition of a state counts. Later ones run only
        // when the targets of earlier ones are disabled.
        if (transition.from == current && transition.condition == null && transition.to.isEnabled()) {
          next = transition;
          break;
        }
      }
      if (next == null) {
        return;
      }
      take(next);
    }
    throw new IllegalStateException("The unconditional transitions of the state machine form a cycle.");
  }

  private void take(Transition transition) {
    // The handler runs while the machine is still in the source state, before any listener hears
    // of the change.
    if (transition.handler != null) {
      transition.handler.onEvent(new SnapArgs());
    }
    enter(transition.to);
  }

  private void enter(InputState target) {
    final InputState previous = current;
    // Current still holds the old state while the drag listeners run, and already holds the new
    // one for the touch listeners.
    previous.notifyDrag(target);
    current = target;
    target.notifyTouch(previous);
  }

  /** A transition between two states of the machine. */
  static final class Transition {
    final InputState from;
    final InputState to;
    final InputState2 condition;
    final SequenceListener handler;

    /**
     * A null condition marks a transition that attachState added and that is taken on entry.
     */
    Transition(InputState from, InputState to, InputState2 condition, SequenceListener handler) {
      this.from = from;
      this.to = to;
      this.condition = condition;
      this.handler = handler;
    }
  }
}
