/*
 * Tests FeatureFlags as a parent input mode: once it is installed on a Canvas its children's
 * ConcurrencyControllers share one lock, a child that goes inactive frees that lock, tryBegin
 * succeeds only when both children's calls succeed, and addInputMode rejects null. The stub Child
 * records the context and controller it is attached with and enables the controller's mutex as it
 * attaches. A last test checks InputDeviceType.fromValue.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.view.Canvas;
import org.junit.jupiter.api.Test;

class FeatureFlagsTest {

    /** A child mode that enables its controller when attached, as the library's modes do. */
    static final class Child implements InputMode {
        ConcurrencyController controller;
        ToolContext context;
        /**
         * stops is what tryBegin returns, so a test can make one child refuse to stop.
         */
        boolean stops = true;

        @Override public void attach(ToolContext toolContext, ConcurrencyController handler) {
            context = toolContext;
            controller = handler;
            handler.setMutexEnabled(true);
        }
        @Override public boolean tryBegin() { return stops; }
        @Override public void restart() { }
        @Override public void detach(ToolContext toolContext) { context = null; }
        @Override public ToolContext getContext() { return context; }
        @Override public int getPriority() { return 0; }
    }

    @Test
    void childModesShareOneLockOnTheCanvas() {
        final FeatureFlags parent = new FeatureFlags();
        final Child first = new Child();
        final Child second = new Child();
        parent.addInputMode(first);
        parent.addInputMode(second);
        final Canvas canvas = new Canvas();
        // Installing the parent attaches both children, which is when their controller fields are
        // set; before this line they are null.
        canvas.setCurrentInputMode(parent);
        assertSame(canvas, parent.getCanvas());
        assertTrue(first.controller.isLockable() && second.controller.isLockable());

        // While first holds the lock, second's controller is not activated, locking it throws
        // IllegalStateException, and unlocking it leaves first's lock in place.
        first.controller.lock();
        assertTrue(first.controller.isLocked());
        assertFalse(second.controller.isActivated());
        assertThrows(IllegalStateException.class, second.controller::lock);
        second.controller.unlock();
        assertTrue(first.controller.isLocked());

        // Once first releases the lock, second can take it.
        first.controller.unlock();
        assertFalse(first.controller.isLocked());
        assertTrue(second.controller.isLockable());

        second.controller.lock();
        // restart on the parent releases the lock a child holds while the children's controllers
        // stay activated.
        parent.restart();
        assertFalse(second.controller.isLocked());
        assertTrue(first.controller.isActivated());
        // Clearing the canvas's mode detaches the parent: its context goes back to null and the
        // children's controllers are no longer activated.
        canvas.setCurrentInputMode(null);
        assertNull(parent.getContext());
        assertFalse(first.controller.isActivated());
    }

    @Test
    void aModeThatGoesInactiveFreesTheLockForTheOtherChildren() {
        final FeatureFlags parent = new FeatureFlags();
        final AbstractInputMode waiting = new AbstractInputMode();
        final Child other = new Child();
        parent.addInputMode(waiting);
        parent.addInputMode(other);
        new Canvas().setCurrentInputMode(parent);

        // Making an AbstractInputMode active takes the shared lock, so the other child cannot
        // lock; making it inactive gives the lock back.
        waiting.setActive(true);
        assertFalse(other.controller.isLockable());
        waiting.setActive(false);
        assertFalse(waiting.getController().isLocked());
        assertTrue(other.controller.isLockable());
    }

    @Test
    void theParentStopsOnlyWhenEveryChildStops() {
        final FeatureFlags parent = new FeatureFlags();
        final Child first = new Child();
        final Child second = new Child();
        parent.addInputMode(first);
        parent.addInputMode(second);
        // No canvas is needed here: with both children stopping tryBegin is true, and one refusing
        // child turns the parent's result false.
        assertTrue(parent.tryBegin());
        second.stops = false;
        assertFalse(parent.tryBegin());
        assertThrows(IllegalArgumentException.class, () -> parent.addInputMode(null));
    }

    @Test
    void aDeviceTypeIsFoundByItsCodePastTheFirstOne() {
        // Code 4 maps to STYLUS, while 5 matches no constant and throws IllegalArgumentException.
        assertSame(InputDeviceType.STYLUS, InputDeviceType.fromValue(4));
        assertThrows(IllegalArgumentException.class, () -> InputDeviceType.fromValue(5));
    }
}
