/*
 * Checks the SnapSource2 state machine. A dispatch takes the first transition whose event test
 * matches, then follows the unconditional links made by attachState, telling the leave and enter
 * listeners along the way, and returns false when no transition moves. A transition into a
 * disabled state is not taken, and an unconditional cycle makes the dispatch throw
 * IllegalStateException.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SnapSource2Test {

    @Test
    void aMatchingEventFiresTheFirstTransitionAndThenTheUnconditionalOnes() {
        final SnapSource2 machine = new SnapSource2(null, null);
        final InputState start = machine.getRoot();
        final InputState pressed = machine.createState();
        final InputState done = machine.createState();
        final List<String> log = new ArrayList<>();
        // noEvent never matches, so "never" must not appear in the log.
        machine.addTransition(start, done, InputState2.noEvent, e -> log.add("never"));
        machine.addTransition(start, pressed, InputState2.anyEvent, e -> log.add("handler"));
        // This transition also matches any event, but the earlier one from start is taken, so
        // "second" is never logged.
        machine.addTransition(start, done, InputState2.anyEvent, e -> log.add("second"));
        // The link from pressed to done is unconditional, so one dispatch passes through pressed
        // and stops in done.
        machine.attachState(pressed, done);
        start.addDragListener((left, entered) -> log.add("left start for " + (entered == pressed)));
        done.addTouchListener((previous, entered) -> log.add("entered done from " + (previous == pressed)));

        assertTrue(machine.dispatch(this, new SnapArgs()));
        assertSame(done, machine.getCurrent());
        // The transition handler runs first, then start's leave listener (about entering pressed),
        // then done's enter listener (about arriving from pressed).
        assertEquals(List.of("handler", "left start for true", "entered done from true"), log);
        // No transition leaves done, so the next dispatch moves nothing and returns false.
        assertFalse(machine.dispatch(this, new SnapArgs()));
        machine.reset();
        assertSame(start, machine.getCurrent());
    }

    @Test
    void disabledTargetsAreSkippedAndUnconditionalCyclesFail() {
        final SnapSource2 machine = new SnapSource2(null, null);
        final InputState start = machine.getRoot();
        final InputState a = machine.createState();
        final InputState b = machine.createState();
        machine.addTransition(start, a, InputState2.anyEvent);
        a.setEnabled(false);
        // The only transition leads into a disabled state, so the dispatch fails and the machine
        // stays at start.
        assertFalse(machine.dispatch(this, new SnapArgs()));
        assertSame(start, machine.getCurrent());

        a.setEnabled(true);
        machine.attachState(a, b);
        machine.attachState(b, a);
        // a and b link to each other unconditionally, so the dispatch would never settle and
        // throws instead.
        assertThrows(IllegalStateException.class, () -> machine.dispatch(this, new SnapArgs()));
    }
}
