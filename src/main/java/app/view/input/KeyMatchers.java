/*
 * Builds InputState2 predicates that test the key and modifier state carried by input event
 * arguments. Fixed-key matchers delegate to InputState2.mouseButton with a KeyEvent id and a key
 * code. eventOfType checks only the event id of a KeyInput. matchesModifier tests held modifiers
 * on KindHolder, ClickEvent or KeyInput arguments. keyEventMatching combines an event id, an
 * optional modifier and either a key code or a character.
 */
package app.view.input;

import java.awt.event.KeyEvent;

import app.util.EventArgs;
import app.view.Key;
import app.view.KeyInput;
import app.view.KindHolder;
import javax.annotation.Nonnull;

final class KeyMatchers {
    /**
     * Holds only static factories; the private constructor prevents instances.
     */
    private KeyMatchers() {
    }

    @Nonnull
    static final InputState2 escapeTyped() {
       return InputState2.mouseButton(KeyEvent.KEY_TYPED, 27);
    }

    @Nonnull
    static final InputState2 anyKeyPressed() {
        return eventOfType(KeyEvent.KEY_PRESSED);
    }


    @Nonnull
    static final InputState2 anyKeyTyped() {
        return eventOfType(KeyEvent.KEY_TYPED);
    }


    @Nonnull
    static final InputState2 anyKeyReleased() {
        return eventOfType(KeyEvent.KEY_RELEASED);
    }

    /**
     * Matches any key event with the given id, whatever the key; arguments that are not KeyInput,
     * such as click events, never match.
     */
    private static InputState2 eventOfType(final int t) {
        return new InputState2() {
            @Override
            public boolean matches(Object input, EventArgs args) {
                return args instanceof KeyInput && ((KeyInput) args).getEvent().getID() == t;
            }
        };
    }
    @Nonnull
    static final InputState2 escapePressed() {
       
        return InputState2.mouseButton(KeyEvent.KEY_PRESSED, 27);
    }

    @Nonnull
    static final InputState2 deletePressed() {
        return InputState2.mouseButton(KeyEvent.KEY_PRESSED, 127);
    }

    @Nonnull
    static final InputState2 escapeReleased() {
        return InputState2.mouseButton(KeyEvent.KEY_RELEASED, 27);
    }

    /**
     * keyMatchOne to keyMatchFour check that SHIFT, ALT, CONTROL or META is held while some event
     * arrives, unlike shiftPressed and its siblings, which match the press or release event of
     * that key itself.
     */
    @Nonnull
    static final InputState2 keyMatchOne() {
        return matchesModifier(Key.SHIFT);
    }

    @Nonnull
    static final InputState2 keyMatchTwo() {
        return matchesModifier(Key.ALT);
    }

    @Nonnull
    static final InputState2 keyMatchThree() {
        return matchesModifier(Key.CONTROL);
    }

    static final InputState2 keyMatchFour() {
        return matchesModifier(Key.META);
    }

    @Nonnull
    static final InputState2 shiftPressed() {
        return InputState2.mouseButton(KeyEvent.KEY_PRESSED, 16);
    }

    @Nonnull
    static final InputState2 shiftReleased() {
        return InputState2.mouseButton( KeyEvent.KEY_RELEASED, 16);
    }

    @Nonnull
    static final InputState2 controlPressed() {
        return InputState2.mouseButton(KeyEvent.KEY_PRESSED, 17);
    }

    static final InputState2 altPressed() {
        return InputState2.mouseButton(KeyEvent.KEY_PRESSED, KeyEvent.VK_ALT);
    }

    static final InputState2 altReleased() {
        return InputState2.mouseButton(KeyEvent.KEY_RELEASED, KeyEvent.VK_ALT);
    }

    @Nonnull
    static final InputState2 controlReleased() {
        return InputState2.mouseButton( KeyEvent.KEY_RELEASED, 17);
    }

    /**
     * Uses and(key).equals(key), so other held modifiers do not block a match. Argument types are
     * tried in the order KindHolder, ClickEvent, KeyInput, and any other type yields false.
     */
    private static InputState2 matchesModifier(@Nonnull final Key key) {

        return new InputState2() {
            @Override
            public boolean matches(final Object input, final EventArgs args) {
                 if (args instanceof KindHolder) {
                    return ((KindHolder) args).getModifiers().and(key).equals(key);
                }

                if (args instanceof ClickEvent) {
                    return ((ClickEvent) args).getModifiers().and(key).equals(key);
                }

                if (args instanceof KeyInput) {
                    return ((KeyInput)args).getKeyData().and(key).equals(key);
                }

                return false;
            }
        };
    }

    /**
     * Key.NONE makes keyEventMatching skip the modifier test; the blank character passed on is
     * ignored for press and release ids.
     */
    @Nonnull
    static final InputState2 keyEvent(int id, int keyCode) {
        return keyEventWithModifier(id, keyCode, Key.NONE);
    }

    @Nonnull
    static final InputState2 keyEventWithModifier(int id, int keyCode, Key modifier) {
        return keyEventMatching(id, keyCode, modifier, ' ');
    }

    
    /**
     * Key code 0 is passed but never read, because typed events compare only getKeyChar.
     */
    @Nonnull
    static final InputState2 typedCharacter(char keyChar) {
        return KeyMatchers.keyEventMatching(KeyEvent.KEY_TYPED, 0, Key.NONE, keyChar);
    }

    /**
     * Press and release events compare key codes; typed events compare characters. A non-NONE
     * modifier must be held.
     */
    static InputState2 keyEventMatching(
        int eventId, int keyCode, @Nonnull Key modifier, char keyChar) {
        return new InputState2() {
            @Override
            public boolean matches(final Object input, final EventArgs args) {
            // A non-KeyInput argument leaves both ki and event null, so it falls through to false.
            final KeyInput ki = args instanceof KeyInput ? (KeyInput) args : null;
            final KeyEvent event = ki != null ? ki.getEvent() : null;
            if (event != null && event.getID() == eventId) {
                // ki is non-null here because event was taken from it.
                if (!Key.NONE.equals( modifier) && !ki.getKeyData().and(modifier).equals(modifier)) {
                    return false;
                }

                if (eventId == KeyEvent.KEY_RELEASED || eventId == KeyEvent.KEY_PRESSED) {
                    return event.getKeyCode() == keyCode;
                }

                if (eventId == KeyEvent.KEY_TYPED) {
                    return event.getKeyChar() == keyChar;
                }
            }

            // Also reached when eventId is none of pressed, released or typed, so such a matcher
            // never matches anything.
            return false;
            }
        };
    }
}
