/*
 * Checks that a keyboard mode's command bindings and key-stroke bindings act on a canvas only
 * while the mode is the canvas' current input mode, and that an action adapter for a command
 * follows its execute and query callbacks. The press helper does not dispatch a real key event: it
 * looks the stroke up in the component's input map and runs the mapped action from its action map,
 * so no window or keyboard focus is needed.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.view.Canvas;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class KeyboardInputModeTest {

    /** What Swing does with a key stroke that reaches the focused canvas component. */
    static void press(JComponent c, KeyStroke stroke) {
        // The event carries the stroke's modifiers and key code but no character, because lookups
        // here go by key stroke only.
        final KeyEvent event = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, stroke.getModifiers(), stroke.getKeyCode(), KeyEvent.CHAR_UNDEFINED);
        final Object binding = c.getInputMap().get(stroke);
        // A stroke with no entry in the input map runs nothing, so a press after its binding is
        // gone adds no record.
        if (binding != null) {
            SwingUtilities.notifyAction(c.getActionMap().get(binding), stroke, event, c, stroke.getModifiers());
        }
    }

    @Test
    void boundCommandsAndKeysRunOnTheCanvasWhileTheModeIsInstalled() {
        final Canvas canvas = new Canvas();
        final KeyboardInputMode mode = new KeyboardInputMode();
        final List<Object> ran = new ArrayList<>();
        mode.bindCommand(ContextUtil.SELECT_ALL, (command, source, parameter) -> ran.add(parameter));
        final KeyStroke ctrlK = KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK);
        final DebugFlags key = mode.bindKeyExecutor(ctrlK, (command, source, parameter) -> ran.add("key"));
        // With the mode not yet installed, the bound command is refused on this canvas.
        assertFalse(ContextUtil.SELECT_ALL.canExecute(null, canvas));

        canvas.setCurrentInputMode(mode);
        assertTrue(ContextUtil.SELECT_ALL.canExecute(null, canvas));
        ContextUtil.SELECT_ALL.execute("all", canvas);
        final JComponent c = canvas.getCanvasComponent();
        press(c, ctrlK);
        assertEquals(List.of("all", "key"), ran);

        // Running the handle returned by bindKeyExecutor takes the key binding away: the press
        // that follows adds nothing, as the final count of 2 shows.
        key.execute();
        press(c, ctrlK);
        canvas.setCurrentInputMode(null);
        assertFalse(ContextUtil.SELECT_ALL.canExecute(null, canvas));
        ContextUtil.SELECT_ALL.execute("again", canvas);
        // Only "all" and "key" are recorded: the press after the handle ran and the command run
        // after the mode was removed both did nothing.
        assertEquals(2, ran.size());
    }

    @Test
    void anActionForACommandBindingRunsItsCallbackAndIsEnabledAsItsQuerySays() {
        final List<Object> ran = new ArrayList<>();
        final ActionModeAdapter action = new ActionModeAdapter(ContextUtil.empty(),
            (command, source, parameter) -> ran.add(command), (command, source, parameter) -> true);
        // isEnabled follows the query callback, which answers true here; actionPerformed, even
        // with a null event, runs the execute callback with the adapter's own command.
        assertTrue(action.isEnabled());
        action.actionPerformed(null);
        assertEquals(List.of(action.getCommand()), ran);
        final ActionModeAdapter refused = new ActionModeAdapter(ContextUtil.empty(),
            (command, source, parameter) -> ran.add(command), (command, source, parameter) -> false);
        assertFalse(refused.isEnabled());
    }
}
