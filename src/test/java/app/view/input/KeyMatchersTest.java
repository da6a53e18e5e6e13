/*
 * Checks the InputState2 recognizers against key events from a shared source: single-key
 * recognizers, their combinations with anyOf, allOf, and, or and not, key-stroke recognizers, and
 * lookup by name. Presses are matched by key code and typed keys by character, with modifiers
 * counted where a recognizer names them.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.KeyStroke;

import app.util.Symbol;
import app.view.KeyInput;
import org.junit.jupiter.api.Test;

class KeyMatchersTest {
    /**
     * One panel serves as both the event source and the sender passed to matches.
     */
    private static final JPanel SOURCE = new JPanel();

    private static KeyInput key(int id, int modifiers, int code, char c) {
        return new KeyInput(new KeyEvent(SOURCE, id, 0L, modifiers, code, c));
    }

    @Test
    void keyRecognizersCompareCodesOfPressesAndCharactersOfTypedKeys() {
        final KeyInput escape = key(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
        assertTrue(InputState2.escapeKey.matches(SOURCE, escape));
        // Only the press of Escape matches escapeKey; its release does not.
        assertFalse(InputState2.escapeKey.matches(SOURCE, key(KeyEvent.KEY_RELEASED, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        assertFalse(InputState2.mouseExit.matches(SOURCE, escape));
        // An event that is not a key event does not match escapeKey.
        assertFalse(InputState2.escapeKey.matches(SOURCE, new SnapArgs()));

        final KeyInput typedA = key(KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, 'a');
        // A typed key matches keyChar by its character, since its key code is VK_UNDEFINED.
        assertTrue(InputState2.keyChar('a').matches(SOURCE, typedA));
        assertFalse(InputState2.keyChar('b').matches(SOURCE, typedA));

        final InputState2 shiftDelete = InputState2.mouseButtonWith(KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE, app.view.Key.SHIFT);
        // Delete pressed without Shift does not match a recognizer that requires Shift.
        assertFalse(shiftDelete.matches(SOURCE, key(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
        final KeyInput shiftedDelete = key(KeyEvent.KEY_PRESSED, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
        assertTrue(shiftDelete.matches(SOURCE, shiftedDelete));
        assertTrue(InputState2.keyUp.matches(SOURCE, shiftedDelete));
        assertFalse(InputState2.keyUp.matches(SOURCE, escape));
    }

    @Test
    void combinedAndStrokeRecognizers() {
        final KeyInput escape = key(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
        assertTrue(InputState2.anyOf(InputState2.noEvent, InputState2.escapeKey).matches(SOURCE, escape));
        // allOf fails as soon as one part fails, here noEvent.
        assertFalse(InputState2.allOf(InputState2.anyEvent, InputState2.noEvent).matches(SOURCE, escape));
        assertTrue(InputState2.escapeKey.and(InputState2.mouseMove).matches(SOURCE, escape));
        // Escape matches escapeKey, so the inner not fails and the or falls to mouseUp, which a
        // key press does not match; the outer not turns that into a match.
        assertTrue(InputState2.escapeKey.not().or(InputState2.mouseUp).not().matches(SOURCE, escape));

        final InputState2 stroke = InputState2.keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        assertTrue(stroke.matches(SOURCE, escape));
        // The stroke built with no modifiers rejects Escape pressed with Ctrl held.
        assertFalse(stroke.matches(SOURCE, key(KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        assertTrue(stroke.matches(SOURCE, new SnapArgs()));

        // An unknown name leads to IllegalArgumentException, which the lambda passes on whether
        // byName or matches raises it.
        assertThrows(IllegalArgumentException.class,
            () -> EventRecognizers.byName(Symbol.intern("unknown")).matches(SOURCE, escape));
    }
}
