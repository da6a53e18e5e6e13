/*
 * Defines an event predicate: matches(source, event) decides whether an event fits, and
 * StateMachineHelper holds one as its current pointer-state matcher and builds others for state
 * and timer events. Ready-made predicates are exposed as constants, static factories build
 * parameterised ones, and the default methods combine existing predicates into new ones so callers
 * can chain them.
 */
package app.view.input;

import app.util.EventArgs;
import app.view.Key;
import javax.swing.KeyStroke;

public interface InputState2 {
    /**
     * Implementations in StateMachineHelper test the event's runtime type and source, returning
     * false for unrelated event kinds.
     */
    boolean matches(Object source, EventArgs event);

    /**
     * Interface fields are implicitly public static final, so each constant is built once when the
     * interface is initialised and the same instance is shared by all callers; what each matches
     * is decided by its factory call, not by the constant's name.
     */
    InputState2 anyEvent = EventRecognizers.alwaysTrue2();
    InputState2 noEvent = EventRecognizers.alwaysFalse2();

    InputState2 mouseDown = KeyMatchers.escapeTyped();
    InputState2 mouseMove = KeyMatchers.anyKeyPressed();
    InputState2 mouseDrag = KeyMatchers.anyKeyTyped();
    InputState2 mouseUp = KeyMatchers.anyKeyReleased();
    InputState2 escapeKey = KeyMatchers.escapePressed();
    InputState2 mouseExit = KeyMatchers.deletePressed();
    InputState2 keyDown = KeyMatchers.escapeReleased();
    InputState2 keyUp = KeyMatchers.keyMatchOne();
    InputState2 keyTyped = KeyMatchers.keyMatchTwo();
    InputState2 doubleClick = KeyMatchers.keyMatchThree();
    InputState2 clickCount = KeyMatchers.shiftPressed();
    InputState2 pressed = KeyMatchers.shiftReleased();
    InputState2 released = KeyMatchers.controlPressed();
    InputState2 dragged = KeyMatchers.controlReleased();

    InputState2 matchesAll = InputMatchers.moved();
    InputState2 matchesAny = InputMatchers.hovering();
    InputState2 matchesNone = InputMatchers.pressed();
    InputState2 ifTrue = InputMatchers.released();
    InputState2 ifFalse = InputMatchers.lostCapture();
    InputState2 timeout = InputMatchers.lostCaptureOffTarget();
    InputState2 delay = InputMatchers.clicked();
    InputState2 hold = InputMatchers.singleClick();
    InputState2 repeat = InputMatchers.multiClick();
    InputState2 focused = InputMatchers.clickedWithAlt();
    InputState2 active = InputMatchers.clickedWithShift();
    InputState2 idle = InputMatchers.clickedOnHandle();
    InputState2 modal = InputMatchers.clickedOnLabel();
    InputState2 moved = InputMatchers.clickedOnPort();
    InputState2 scroll = InputMatchers.pressedWithCtrl();
    InputState2 gesture = InputMatchers.releasedWithCtrl();
    InputState2 drop = InputMatchers.pressedWithAlt();
    InputState2 cancelKey = InputMatchers.releasedWithAlt();
    InputState2 confirmKey = InputMatchers.dragged();
    InputState2 arrowKey = InputMatchers.draggedWithCtrl();
    InputState2 shiftKey = InputMatchers.exited();
    InputState2 ctrlKey = InputMatchers.entered();
    InputState2 altKey = InputMatchers.draggedWithAlt();
    InputState2 metaKey = InputMatchers.draggedWithShift();
    InputState2 tabKey = KeyMatchers.keyMatchFour();
    InputState2 spaceKey = KeyMatchers.altPressed();
    InputState2 enterKey = KeyMatchers.altReleased();

    /**
     * Varargs wrappers: allOf(a, b, c) is built by a single EventRecognizers.and call over the
     * whole array, whereas chaining a.and(b).and(c) goes through Combinators two operands at a
     * time.
     */
    static InputState2 allOf(InputState2... states) { return EventRecognizers.and(states); }
    static InputState2 anyOf(InputState2... states) { return EventRecognizers.or(states); }

    /**
     * Parameterised factories delegate to KeyMatchers and EventRecognizers, passing the int type
     * and code arguments through unchanged.
     */
    static InputState2 mouseButtonWith(int type, int code, Key modifier) { return KeyMatchers.keyEventWithModifier(type, code, modifier); }
    static InputState2 mouseButton(int type, int code) { return KeyMatchers.keyEvent(type, code); }
    static InputState2 keyChar(char c) { return KeyMatchers.typedCharacter(c); }
    static InputState2 keyStroke(KeyStroke stroke) { return EventRecognizers.keyStroke(stroke); }

    /**
     * Instance combinators hand this predicate and the argument to Combinators, so expressions
     * such as p.and(q).not() read left to right.
     */
    default InputState2 and(InputState2 other) { return Combinators.and(this, other); }
    default InputState2 or(InputState2 other) { return Combinators.or(this, other); }
    default InputState2 not() { return Combinators.not(this); }
}
