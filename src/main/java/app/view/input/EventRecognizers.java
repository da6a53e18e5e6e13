/*
 * Builds input-state predicates over a sender and event arguments: constant true and false
 * predicates selected by interned symbol, short-circuit conjunction and disjunction of other
 * predicates, and a key-stroke match. Each predicate is an anonymous class whose test runs anew on
 * every matches call.
 */
package app.view.input;

import app.util.EventArgs;
import app.util.Symbol;
import app.view.KeyInput;
import javax.annotation.Nonnull;
import javax.swing.KeyStroke;

@SuppressWarnings("rawtypes")
final class EventRecognizers {
  static final Symbol ALWAYS_TRUE = Symbol.intern( "com.yworks.yfiles.view.input.EventRecognizers#alwaysTrue(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");
  static final Symbol  ALWAYS_FALSE = Symbol.intern( "com.yworks.yfiles.view.input.EventRecognizers#alwaysFalse(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");

  private EventRecognizers() {
  }

  @Nonnull
  static final InputState2 alwaysTrue2() {
    return EventRecognizers.byName(ALWAYS_TRUE);
  }

  /**
   * The symbol is resolved on every match rather than at creation, so an unknown symbol only
   * throws IllegalArgumentException when the predicate is evaluated; comparison is by identity,
   * which relies on the constants being interned.
   */
  static InputState2 byName(Symbol sym) {
    return new InputState2() {
      @Override
      public boolean matches(Object sender, EventArgs args) {
        if (sym == ALWAYS_FALSE) {
          return EventRecognizers.returnFalse(sender, args);
        } else if (sym == ALWAYS_TRUE) {
          return EventRecognizers.returnTrue(sender, args);
        }
        throw new IllegalArgumentException();
      }
    };
  }

  @Nonnull
  static final InputState2 alwaysFalse2() {
    return EventRecognizers.byName(ALWAYS_FALSE);
  }

  @Nonnull
  static final InputState2 and(@Nonnull final InputState2... predicates) {
    return new InputState2() {
      @Override
      public boolean matches(Object sender, EventArgs args) {
        // Stops at the first predicate that fails; with no predicates the result is true.
        for (InputState2 p : predicates) {
          if (!p.matches(sender, args)) {
            return false;
          }
        }
        return true;
      }

    };
  }

  @Nonnull
  static final InputState2 or(@Nonnull final InputState2... predicates) {
    return new InputState2() {
      @Override
      public boolean matches(Object sender, EventArgs args) {
        // Stops at the first predicate that matches; with no predicates the result is false.
        for (InputState2 p : predicates) {
          if (p.matches(sender, args)) {
            return true;
          }
        }
        return false;
      }
    };
  }

  private static boolean returnTrue(Object sender, EventArgs args) {return true;}

  private static boolean returnFalse(Object sender, EventArgs args) {return false;}


  static final InputState2 keyStroke(KeyStroke stroke){
    return new InputState2() {
      @Override
      public boolean matches(Object sender, EventArgs args) {
        // Non-key events are let through, so this predicate only constrains key input; a key event
        // matches when the stroke derived from it equals the given one.
        if ( args instanceof KeyInput ) {
          KeyStroke fromEvent = KeyStroke.getKeyStrokeForEvent( ((KeyInput)  args).getEvent() );
          return fromEvent.equals(stroke);
        }else{
          return true;
        }
      }
    };
  }
}
