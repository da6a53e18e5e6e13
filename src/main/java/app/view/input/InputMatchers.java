package app.view.input;

import javax.annotation.Nonnull;

import app.util.EventArgs;
import app.view.Key;
import app.view.PointerEventType;
import app.view.KindHolder;

/**
 * Static factory for the InputState2 matchers used by the input modes. Every matcher treats
 * arguments that are not a KindHolder, null included, as a non-match and never throws for them.
 */
final class InputMatchers {

  /**
   * Private constructor prevents instantiation.
   */
  private InputMatchers() {}

  /**
   * Gets an input state matcher for moved input events.
   *
   * @return a matcher that matches moved input events.
   */
  @Nonnull
  static final InputState2 moved() {
    return ofType(PointerEventType.MOVED);
  }

  /**
   * Gets an input state matcher for hovering (dragged, moved or entered) input.
   *
   * @return a matcher that matches a drag, move or enter event.
   */
  @Nonnull
  static final InputState2 hovering() {
    // Matches any of three kinds, so one matcher covers pointer presence whether or not a button
    // is held.
    return new InputState2() {

      @Override
      public boolean matches(Object state, EventArgs args) {
        // A failed cast yields null rather than an exception, so foreign event types simply do not
        // match.
        KindHolder holder = args instanceof KindHolder ? (KindHolder) args : null;
        return holder != null &&
               (holder.getType() == PointerEventType.DRAGGED ||
                holder.getType() == PointerEventType.MOVED ||
                holder.getType() == PointerEventType.ENTERED);
      }
    };
  }

  /**
   * Gets an input state matcher for pressed input events.
   *
   * @return a matcher that matches pressed input events.
   */
  @Nonnull
  static final InputState2 pressed() {
    return ofType(PointerEventType.PRESSED);
  }

  /**
   * Gets an input state matcher for released input events.
   *
   * @return a matcher that matches released input events.
   */
  @Nonnull
  static final InputState2 released() {
    return ofType(PointerEventType.RELEASED);
  }

  /**
   * Gets an input state matcher for lost capture input events.
   *
   * @return a matcher that matches lost capture input events.
   */
  @Nonnull
  static final InputState2 lostCapture() {
    return ofType(PointerEventType.LOST_CAPTURE);
  }

  /**
   * Gets an input state matcher for lost capture input events that carry modifiers.
   *
   * @return a matcher that matches lost capture input events with any modifier set.
   */
  @Nonnull
  static final InputState2 lostCaptureOffTarget() {
    // The modifier test runs only after the kind check succeeds, so events of other kinds never
    // reach getModifiers.
    return new InputState2() {

      @Override
      public boolean matches(Object state, EventArgs args) {
        KindHolder holder = args instanceof KindHolder ? (KindHolder) args : null;
        // Any modifier at all is enough; only an event whose modifiers equal NONE is rejected.
        return holder != null && holder.getType() == PointerEventType.LOST_CAPTURE && !Key.NONE.equals(holder.getModifiers());
      }
    };
  }

  /**
   * Gets an input state matcher for clicks with the CTRL modifier.
   *
   * @return a matcher that matches clicks with the CTRL modifier.
   */
  @Nonnull
  static final InputState2 clicked() {
    // The CTRL requirement is a subset test, so CTRL+SHIFT clicks also match. Excluding NONE
    // removes nothing.
    return ofTypeAtLocation(PointerEventType.CLICKED, Key.CONTROL, Key.NONE);
  }

  /**
   * Gets an input state matcher for clicks with at least one click.
   *
   * @return a matcher that matches clicks.
   */
  @Nonnull
  static final InputState2 singleClick() {
    // This is a minimum, so with count 1 double and triple clicks match as well.
    return clickCount(1);
  }

  /**
   * Gets an input state matcher for multi-clicks.
   *
   * @return a matcher that matches multi-clicks.
   */
  @Nonnull
  static final InputState2 multiClick() {
    // Also matches three or more clicks, because clickCount compares with >=.
    return clickCount(2);
  }

  /**
   * Gets an input state matcher for clicks with the ALT modifier.
   *
   * @return a matcher that matches clicks with the ALT modifier.
   */
  @Nonnull
  static final InputState2 clickedWithAlt() {
    return ofTypeAtLocation(PointerEventType.CLICKED, Key.ALT, Key.NONE);
  }

  /**
   * Gets an input state matcher for clicks with the SHIFT modifier.
   *
   * @return a matcher that matches clicks with the SHIFT modifier.
   */
  @Nonnull
  static final InputState2 clickedWithShift() {
    return ofTypeAtLocation(PointerEventType.CLICKED, Key.SHIFT, Key.NONE);
  }

  /**
   * Gets an input state matcher for multi-clicks with exactly the CTRL modifier.
   *
   * @return a matcher that matches multi-clicks with exactly the CTRL modifier.
   */
  @Nonnull
  static final InputState2 clickedOnHandle() {
    // An exact modifier match: CTRL+ALT does not match, unlike clicked(). A single click never
    // matches.
    return clickedOn(Key.CONTROL);
  }

  /**
   * Gets an input state matcher for multi-clicks with exactly the ALT modifier.
   *
   * @return a matcher that matches multi-clicks with exactly the ALT modifier.
   */
  @Nonnull
  static final InputState2 clickedOnLabel() {
    return clickedOn(Key.ALT);
  }

  /**
   * Gets an input state matcher for multi-clicks with exactly the SHIFT modifier.
   *
   * @return a matcher that matches multi-clicks with exactly the SHIFT modifier.
   */
  @Nonnull
  static final InputState2 clickedOnPort() {
    return clickedOn(Key.SHIFT);
  }

  /**
   * Gets an input state matcher for pressed events with the CTRL modifier down.
   *
   * @return a matcher that matches pressed events with the CTRL modifier down.
   */
  @Nonnull
  static final InputState2 pressedWithCtrl() {
    return ofTypeAtLocation(PointerEventType.PRESSED, Key.CONTROL, Key.NONE);
  }

  /**
   * Gets an input state matcher for released events with the CTRL modifier down.
   *
   * @return a matcher that matches released events with the CTRL modifier down.
   */
  @Nonnull
  static final InputState2 releasedWithCtrl() {
    return ofTypeAtLocation(PointerEventType.RELEASED, Key.CONTROL, Key.NONE);
  }

  /**
   * Gets an input state matcher for pressed events with the ALT modifier down.
   *
   * @return a matcher that matches pressed events with the ALT modifier down.
   */
  @Nonnull
  static final InputState2 pressedWithAlt() {
    return ofTypeAtLocation(PointerEventType.PRESSED, Key.ALT, Key.NONE);
  }

  /**
   * Gets an input state matcher for released events with the ALT modifier down.
   *
   * @return a matcher that matches released events with the ALT modifier down.
   */
  @Nonnull
  static final InputState2 releasedWithAlt() {
    return ofTypeAtLocation(PointerEventType.RELEASED, Key.ALT, Key.NONE);
  }

  /**
   * Gets an input state matcher for dragged events.
   *
   * @return a matcher that matches dragged events.
   */
  @Nonnull
  static final InputState2 dragged() {
    return ofType(PointerEventType.DRAGGED);
  }

  /**
   * Gets an input state matcher for dragged events with the CTRL location modifier down.
   *
   * @return a matcher that matches dragged events with the CTRL location modifier down.
   */
  @Nonnull
  static final InputState2 draggedWithCtrl() {
    return ofTypeAtLocation2(PointerEventType.DRAGGED, Key.CONTROL, Key.NONE);
  }

  /**
   * Gets an input state matcher for exited events.
   *
   * @return a matcher that matches exited events.
   */
  @Nonnull
  static final InputState2 exited() {
    return ofType(PointerEventType.EXITED);
  }

  /**
   * Gets an input state matcher for entered events.
   *
   * @return a matcher that matches entered events.
   */
  @Nonnull
  static final InputState2 entered() {
    return ofType(PointerEventType.ENTERED);
  }

  /**
   * Gets an input state matcher for dragged events with the ALT location modifier down.
   *
   * @return a matcher that matches dragged events with the ALT location modifier down.
   */
  @Nonnull
  static final InputState2 draggedWithAlt() {
    return ofTypeAtLocation2(PointerEventType.DRAGGED, Key.ALT, Key.NONE);
  }

  /**
   * Gets an input state matcher for dragged events with the SHIFT location modifier down.
   *
   * @return a matcher that matches dragged events with the SHIFT location modifier down.
   */
  @Nonnull
  static final InputState2 draggedWithShift() {
    return ofTypeAtLocation2(PointerEventType.DRAGGED, Key.SHIFT, Key.NONE);
  }

  /**
   * Creates an input state matcher for input of the given type.
   *
   * @param type the type of input to match.
   * @return a matcher that matches input with the given kind.
   */
  private static InputState2 ofType(@Nonnull PointerEventType type) {
    // Holder-based matcher that accepts only one event kind.
    return new InputState2() {

      @Override
      public boolean matches(Object state, EventArgs args) {
        KindHolder holder = args instanceof KindHolder ? (KindHolder) args : null;
        // Passing NONE as the type gives a matcher that never matches, even for events whose kind
        // is NONE.
        return type != PointerEventType.NONE && holder != null && holder.getType() == type;
      }
    };
  }

  /**
   * Gets a {@link InputState2} for multi-clicks whose modifiers equal the given ones.
   *
   * @param kind the exact modifiers the click must have.
   * @return a matcher that matches multi-clicks with exactly the given modifiers.
   */
  private static InputState2 clickedOn(@Nonnull Key kind) {
    return new InputState2() {

      @Override
      public boolean matches(Object state, EventArgs args) {
        KindHolder holder = args instanceof KindHolder ? (KindHolder) args : null;
        // Requires a click count of strictly more than 1 and modifiers equal to kind, with no
        // subset allowance.
        return holder != null && holder.getType() == PointerEventType.CLICKED && holder.getClickCount() > 1 && holder.getModifiers().equals(kind);
      }
    };
  }

  /**
   * Creates a new {@link InputState2} that triggers on clicks with at least the given number of clicks.
   *
   * @param count the number of clicks that triggers the state.
   * @return an input state matcher for clicks with at least the given number of clicks.
   */
  private static InputState2 clickCount(int count) {
    return new InputState2() {

      @Override
      public boolean matches(Object state, EventArgs args) {
        KindHolder holder = args instanceof KindHolder ? (KindHolder) args : null;
        // For example, count 2 matches a click count of 2 or 3 but not 1.
        return holder != null && holder.getType() == PointerEventType.CLICKED && holder.getClickCount() >= count;
      }
    };
  }

  /**
   * Creates a new {@link InputState2} for the given input state kind and the given modifiers.
   * When testing the modifiers, the modifiers of the event will be used.
   *
   * @param kind the event kind to match against.
   * @param include the modifiers that must be set.
   * @param exclude the modifiers that the event must not have (any of these modifiers must not be set).
   * @return a new matcher that matches events against input kinds and modifiers.
   */
  private static InputState2 ofTypeAtLocation(@Nonnull PointerEventType kind, @Nonnull Key include, @Nonnull Key exclude) {
    return new InputState2() {

      @Override
      public boolean matches(Object state, EventArgs args) {
        KindHolder holder = args instanceof KindHolder ? (KindHolder) args : null;
        // Include is a subset test: for instance CTRL within CTRL|SHIFT passes. Exclude fails if
        // any of its modifiers is present, and an exclude of NONE always passes.
        return holder != null && holder.getType() == kind && holder.getModifiers().and(include).equals(include) &&
               Key.NONE.equals(holder.getModifiers().and(exclude));
      }
    };
  }

  /**
   * Creates a new {@link InputState2} for the given input state kind and the given modifiers.
   * When testing the modifiers, the location modifiers of the event will be used.
   *
   * @param kind the event kind to match against.
   * @param include the modifiers that must be set.
   * @param exclude the modifiers that the event must not have (any of these modifiers must not be set).
   * @return a new matcher that matches events against input kinds and location modifiers.
   */
  private static InputState2 ofTypeAtLocation2(@Nonnull PointerEventType kind, @Nonnull Key include, @Nonnull Key exclude) {
    return new InputState2() {

      @Override
      public boolean matches(Object state, EventArgs args) {
        KindHolder holder = args instanceof KindHolder ? (KindHolder) args : null;
        // Same rule as ofTypeAtLocation, on the modifiers held during the drag (getKeys() holds
        // only those that changed with this event, so a held CTRL would never match).
        return holder != null && holder.getType() == kind && holder.getModifiers().and(include).equals(include) &&
               Key.NONE.equals(holder.getModifiers().and(exclude));
      }
    };
  }
}
