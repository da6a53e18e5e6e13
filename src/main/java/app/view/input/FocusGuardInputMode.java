package app.view.input;

import app.view.PointerEventType;

import app.util.Attributes;

import java.awt.Cursor;
import java.time.Duration;

import javax.annotation.Nullable;

import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;
import app.util.EventArgs;
import app.util.Symbol;
import app.view.Canvas;
import app.view.KindHolder;
import app.view.Timer;

/**
 * Guards the canvas when it is entered: the concurrency controller is locked and the configured cursor is shown until
 * the enter timer elapses or a mouse button is pressed on the canvas.
 */
public class FocusGuardInputMode implements InputMode {
	/**
	 * Set by attach and cleared by detach; getCanvas returns null while it is null.
	 */
	private ToolContext context;
	private ConcurrencyController controller;
	private int state;
	private boolean enabled = true;

	/**
	 * An arbitrary state number, the value of which the InputMode does not change.
	 */
	@Override
	public final int getPriority() {
		return state;
	}

	/**
	 * An arbitrary state number, the value of which the InputMode does not change.
	 *
	 * @param value the new state number
	 */
	public final void setState(int value) {
		// Listeners are notified only on a real change, and only once a controller is attached.
		if (this.state != value) {
			this.state = value;
			if (getController() != null) {
				getController().fireChange();
			}
		}
	}

	/**
	 * Gets whether this mode is enabled.
	 */
	@Attributes(nullable = false, required = true)
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets whether this mode is enabled. The value is passed on to the mutex of the concurrency controller.
	 *
	 * @param value whether this mode is enabled
	 */
	@Attributes(nullable = false, required = true)
	public void setEnabled(boolean value) {
		// Before attach there is no controller, so the value is only stored; setController applies
		// isEnabled() to the mutex when a controller arrives, so the setting is not lost.
		if (this.enabled != value) {
			this.enabled = value;
			if (controller != null) {
				controller.setMutexEnabled(value);
			}
		}
	}

	@Override
	public final ToolContext getContext() {
		return context;
	}

	/**
	 * Gets the canvas this tool operates on.
	 * @return The canvas this tool operates on.
	 */
	@Nullable
	final Canvas getCanvas() {
		return context != null ? context.getCanvas() : null;
	}

	/**
	 * Creates a listener that dispatches the given event to the matching handler of the mode.
	 */
	static ListenerChain<EventArgs> createEventListener(FocusGuardInputMode mode, final Symbol event) {
		// Each call builds a new chain. detach and setController remove listeners by passing a
		// fresh chain built from the same mode and event, so keep both arguments identical between
		// add and remove.
		return new ListenerChain<>(mode, event, new ChangeListener<EventArgs>() {
			@Override
			public void onChanged(Object sender, EventArgs args) {
				if (event == canvasLeaveEvent) {
					mode.onCanvasLeave(sender, args);
				} else if (event == canvasEnterEvent) {
					mode.onCanvasEnter(sender, args);
				} else if (event == enterTimerTickEvent) {
					mode.onEnterTimerTick(sender, args);
				} else if (event == concurrencyControllerActiveChangedEvent) {
					mode.onConcurrencyActiveChanged(sender, args);
				} else {
					// Only the four symbols declared below are routed; any other symbol is
					// rejected.
					throw new IllegalArgumentException();
				}
			}
		});
	}

	@Nullable
	protected final ConcurrencyController getController() {
		return controller;
	}

	/**
	 * The old controller has its mutex disabled and its activation listener removed before the
	 * field changes. The new one gets the listener, shared mode and the current enabled state.
	 */
	private final void setController(@Nullable ConcurrencyController value) {
		if (this.controller != value) {
			if (this.controller != null) {
				this.controller.setMutexEnabled(false);
				this.controller.removeActivationListener(createEventListener(this, concurrencyControllerActiveChangedEvent));
			}

			this.controller = value;
			if (this.controller != null) {
				this.controller.addActivationListener(createEventListener(this, concurrencyControllerActiveChangedEvent));
				this.controller.setSharedMode(true);
				this.controller.setMutexEnabled(isEnabled());
			}
		}
	}

	private void onConcurrencyActiveChanged(Object sender, EventArgs args) {
		// Deactivation always cancels the gesture; activation also cancels when
		// FeatureFlags.isGuardSet() returns true.
		boolean flag = FeatureFlags.isGuardSet();
		if (controller.isActivated()) {
			onActivated();
			if (!flag) {
				return;
			}
		}

		cancelGesture();
	}

	protected void onActivated() {
		// No default implementation
	}

	protected void cancelGesture() {
		// Reuses the press handler with null arguments to stop the enter timer and release the
		// lock.
		onMouse2DPressed(null, null);

		if (getController() != null) {
			getController().unlock();
			getController().setCursor(null);
		}
	}

	protected void onDeactivated() {
		// No default implementation
	}

	protected void onReset() {
		// No default implementation
	}

	/**
	 * timer that releases the lock shortly after the canvas was entered
	 */
	private final Timer enterTimer;
	/**
	 * cursor to apply during timer
	 */
	private Cursor cursor = Cursor.getDefaultCursor();

	/**
	 * Initializes a new instance of the {@link FocusGuardInputMode} class.
	 */
	public FocusGuardInputMode() {
		// One tick 100 ms after entering ends the guard, unless a mouse press ends it first.
		enterTimer = new Timer();
		enterTimer.setDelay(Duration.ofMillis(100));
		enterTimer.addListener(createEventListener(this, enterTimerTickEvent));
	}

	/**
	 * Gets the cursor to display while the canvas is guarded.
	 *
	 * @return The cursor to display while the canvas is guarded.
	 */

	@Nullable
	public final Cursor getCursor() {
		return cursor;
	}
	/**
	 * Sets the cursor to display while the canvas is guarded.
	 *
	 * @param value The cursor to display while the canvas is guarded.
	 */

	public final void setCursor(@Nullable Cursor value) {
		// The cursor is pushed to the controller only while the guard holds the lock; otherwise it
		// is stored and applied on the next canvas enter.
		ConcurrencyController cc = getController();
		if (cc != null && cc.isLocked()) {
			cc.setCursor(value);
		}
		cursor = value;
	}

	private void onEnterTimerTick(Object sender, EventArgs args) {
		// Stopping first makes the timer fire once per enter. The lock is checked because a press
		// may already have released it.
		enterTimer.stop();
		if (controller != null && controller.isLocked()) {
			controller.unlock();
		}

		getController().setCursor(null);
	}

	/**
	 * Registers with the {@link ToolContext#getCanvas()} .
	 */
	@Override
	public void attach(ToolContext context, ConcurrencyController controller) {
		// The context is stored before the canvas listeners are added. The controller is set last,
		// after the canvas is wired.
		this.context = context;

		// Register with the canvas
		context.getCanvas().addPointerListener(PointerEventType.ENTERED, createMouse2DListener(this, canvasEnterEvent));
		context.getCanvas().addPointerListener(PointerEventType.EXITED, createMouse2DListener(this, canvasLeaveEvent));
		context.getCanvas().addPointerListener(PointerEventType.PRESSED, createMouse2DListener(this, FocusGuardInputMode.canvasMouse2DPressedEvent));

		setController(controller);
	}

	/**
	 * Same routing as createEventListener, for the canvas pointer events (press, enter, leave) that
	 * carry KindHolder arguments.
	 */
	static ListenerChain<KindHolder> createMouse2DListener(FocusGuardInputMode mode, Symbol event) {
		return new ListenerChain<>(mode, event, new ChangeListener<KindHolder>() {
			@Override
			public void onChanged(Object sender, KindHolder args) {
				if (event == canvasMouse2DPressedEvent) {
					mode.onMouse2DPressed(sender, args);
				} else if (event == canvasEnterEvent || event == canvasLeaveEvent) {
					createEventListener(mode, event).onChanged(sender, args);
				} else {
					throw new IllegalArgumentException();
				}
			}
		});
	}

	/**
	 * A press inside the guard period ends it early. The arguments are unused, so cancelGesture
	 * and tryBegin pass null.
	 */
	private void onMouse2DPressed(Object sender, KindHolder args) {
		enterTimer.stop();
		getController().setCursor(null);

		if (controller != null && controller.isLocked()) {
			controller.unlock();
		}
	}

	/**
	 * Resets the mode by toggling the mutex of the concurrency controller.
	 */
	@Override
	public void restart() {
		// Turning the mutex off and on again resets it. A disabled mode is left disabled, and
		// onReset is not called for it.
		if (controller.isMutexEnabled()) {
			controller.setMutexEnabled(false);
			controller.setMutexEnabled(true);

			onReset();
		}
	}

	/**
	 * @return Always <code>true</code>
	 */
	@Override
	public boolean tryBegin() {
		// Ends any running guard before reporting deactivation. Always claims the gesture.
		onMouse2DPressed(null, null);
		onDeactivated();

		return true;
	}

	/**
	 * Invoked when the mouse leaves the canvas.
	 */

	private void onCanvasLeave(Object sender, EventArgs args) {
		// No default implementation
	}

	/**
	 * Invoked when the mouse enters the canvas.
	 */

	private void onCanvasEnter(Object sender, EventArgs args) {
		// The cursor is set before locking, and the timer starts only after the lock is taken, so
		// each tick finds a lock unless a press released it.
		if (controller != null) {
			if (controller.isLockable()) {
				getController().setCursor(getCursor());
				controller.lock();

				enterTimer.start();
			}
		}
	}

	@Override
	public void detach(ToolContext formerContext) {
		// The timer is stopped before the controller is cleared so no tick runs without a
		// controller. The context is nulled only after the listeners are removed from its canvas.
		enterTimer.stop();
		setController(null);

		formerContext.getCanvas().removePointerListener(PointerEventType.ENTERED, createMouse2DListener(this, canvasEnterEvent));
		formerContext.getCanvas().removePointerListener(PointerEventType.EXITED, createMouse2DListener(this, canvasLeaveEvent));
		formerContext.getCanvas().removePointerListener(PointerEventType.PRESSED, createMouse2DListener(this, canvasMouse2DPressedEvent));

		context = null;
	}

	/**
	 * Each symbol selects exactly one branch in createEventListener or createMouse2DListener, and
	 * it is compared by reference.
	 */
	static final Symbol concurrencyControllerActiveChangedEvent = Symbol.intern("com.yworks.yfiles.view.input.FocusGuardInputMode#OnConcurrencyControllerActiveChanged(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");
	static final Symbol enterTimerTickEvent = Symbol.intern("com.yworks.yfiles.view.input.FocusGuardInputMode#enterTimer_Tick(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");
	static final Symbol canvasEnterEvent = Symbol.intern("com.yworks.yfiles.view.input.FocusGuardInputMode#CanvasControl_Enter(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");
	static final Symbol canvasLeaveEvent = Symbol.intern("com.yworks.yfiles.view.input.FocusGuardInputMode#CanvasControl_Leave(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");
	static final Symbol canvasMouse2DPressedEvent = Symbol.intern("com.yworks.yfiles.view.input.FocusGuardInputMode#CanvasControl_Mouse2DPressed(java.lang.Object,com.yworks.yfiles.view.Mouse2DEventArgs)yWorks.Controls.Mouse2DEventArgs");
}
