/*
 * Turns AWT mouse and key callbacks into KindHolder pointer events in world coordinates and hands
 * them to the Canvas dispatch methods. State carries over between calls: the held buttons, the
 * modifiers, the last location, the press point and time that gate drag detection, and the last
 * click's time, place and button used to count multi-clicks. mousePressed primes a gesture.
 * mouseDragged reports a move, defers a drag to the PendingPress timer while inside the drag
 * delay, or dispatches it at once. mouseReleased always dispatches the release, then a click with
 * a counted clickCount unless a drag has started. Several branches depend on
 * Canvas.isDeferredMode() or Canvas.isReducedEvents().
 */
package app.view;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.annotation.Nullable;

import app.geometry.Point;
import app.geometry.SizeD;
import app.util.Combiner;
import app.util.EventArgs;
import app.util.MathUtil;

class MouseInputHandler
{
	private Canvas canvas;
	/**
	 * Buttons currently held, built up and reduced through Combiner as buttons go down and up.
	 */
	private MouseButton buttonState = MouseButton.NONE;
	/**
	 * Modifiers from the last event; every handler diffs the new ones with changedFrom to report
	 * what changed.
	 */
	private Key modifiers = Key.NONE;
	private Point location = Point.ORIGIN;
	/**
	 * Set by a press and cleared by moves, drags and hover handling; a release only produces a
	 * click while this is non-null.
	 */
	private KindHolder currentEvent;
	private java.time.Instant lastClickTime; // for double click detection
	private Point lastClickLocation; // for double click detection
	private int clickCount = 1; // for double click detection
	private MouseButton lastClickButton = MouseButton.NONE; // for double click detection
	private Point pressLocation = new Point(); // for the drag check
	/**
	 * Once set, by a dispatched drag or the pending timer, the next release produces no click;
	 * setSuppressed writes it directly.
	 */
	private boolean dragStarted;
	private java.time.Instant pressTime; // for the drag delay
	private final PendingPress pendingPress;
	/**
	 * Tracks whether the pointer is over the canvas; onDragInput only synthesizes events while it
	 * is true.
	 */
	private boolean inside;
	
	private final AutoDragScroller hoverTracker;

	// bound for the delay of the pending drag timer
	private static final java.time.Duration clickDelay = java.time.Duration.ofMillis(10);
	
	public MouseInputHandler(Canvas canvas)
	{
		this.canvas = canvas;

		this.pendingPress = new PendingPress();
		this.hoverTracker = new AutoDragScroller(canvas);
		
		// use this to prevent the first double click
		// event from coming unintentionally.
		lastClickLocation = new Point(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
		lastClickTime = java.time.Instant.MIN;
		
		pressTime = java.time.Instant.MIN;
	}
	
	final Canvas getComponent() {
		return canvas;
	}

	final void setComponent(Canvas canvas) {
		this.canvas = canvas;
	}	

	public final void mousePressed(java.awt.event.MouseEvent event)
	{
		// A deferred drag left over from an earlier gesture must not fire into the new one.
		this.pendingPress.cancel();

		if (getComponent().isEnabled())
		{
			getComponent().requestFocusInWindow();
		}

		this.location = new Point(event.getX(), event.getY());
		// Every handler converts the AWT location (view coordinates of the canvas component) to
		// world coordinates, so dispatched events carry model coordinates.
		Point modelLocation = this.canvas.toWorldCoordinates(this.location);
		// Holds only the button of this event, while buttonState collects all held buttons.
		MouseButton changedButtons = MouseButton.fromValue(MouseButton.toFlag(event.getButton()));
		this.buttonState = Combiner.combine(this.buttonState, changedButtons);
		Key modifiersChanged; 
		{
			Key newModifiers = getModifiers(event);
			modifiersChanged = this.modifiers.changedFrom(newModifiers);
			this.modifiers = newModifiers;
		}
		this.currentEvent = createEvent(PointerEventType.PRESSED, modelLocation, changedButtons, modifiersChanged, this.buttonState, this.modifiers, event.isPopupTrigger(), event);
		// Example: holding the left button and then pressing the right one leaves buttonState
		// unequal to the right button alone, so the left press point and time keep gating the
		// drag.
		if (this.buttonState.equals(changedButtons))
		{
			// This is the first button pressed, prime the drag.
			this.pressLocation = modelLocation;
			this.pressTime = java.time.Instant.now();
			this.dragStarted = false;
		}
		this.canvas.dispatchPressed(this.currentEvent);
	}

	public final void mouseDragged(java.awt.event.MouseEvent event)
	{
		this.location = new Point(event.getX(), event.getY());
		Point modelLocation = this.canvas.toWorldCoordinates(this.location);

		boolean isImmediate = Canvas.isDeferredMode();
		Key modifiersChanged; 
		{
			Key newModifiers = getModifiers(event);
			modifiersChanged = this.modifiers.changedFrom(newModifiers);
			this.modifiers = newModifiers;
		}
		if (MouseButton.NONE.equals(this.buttonState))
		{
			// no button pressed: report a move
			this.currentEvent = null;
			this.canvas.dispatchMoved(createEvent(PointerEventType.MOVED, modelLocation, MouseButton.NONE, modifiersChanged, this.buttonState, this.modifiers, false,  event));

			// Any running hover timer is stopped while the pointer moves with no buttons.
			this.clearHoverState();

			// In deferred mode a buttonless move ends here; otherwise it continues through the
			// drag checks below.
			if (isImmediate) {
				return;
			}
		}

		// When the auto-drag scroller handles the location, the pending press is dropped, so the
		// later release yields no click.
		if (this.hoverTracker.handleMouseDrag(this.location))
		{
			this.currentEvent = null;
		}

		java.time.Duration timePressed = MathUtil.between(java.time.Instant.now(), this.pressTime);

		java.time.Duration dragDelay = this.canvas.getDragDelay();

		// Within the drag delay a drag only starts once the pointer leaves the threshold box;
		// until then it is left to the timer.
		if (timePressed.compareTo(dragDelay) < 0)
		{
			this.pendingPress.canvas = this.canvas;

			// With an axis-aligned canvas in deferred mode the distance is the difference of
			// toModelDelta values; otherwise it is the world delta scaled by getDragScale().
			Point distance = (this.canvas.isAxisAligned()
				? (isImmediate
					? Point.subtract(this.canvas.toModelDelta(modelLocation), this.canvas.toModelDelta(this.pressLocation))
					: Point.multiply(Point.subtract(modelLocation, this.pressLocation), this.canvas.getDragScale()))
				: Point.multiply(Point.subtract(modelLocation, this.pressLocation), this.canvas.getDragScale())
				);

			SizeD dragThreshold = this.canvas.getDragThreshold();
			// Half the threshold is allowed per axis. Example: a threshold width of 8 starts the
			// drag once the x distance exceeds 4.
			if (Math.abs(distance.x) > dragThreshold.width * 0.5 ||
				Math.abs(distance.y) > dragThreshold.height * 0.5)
			{
				// Resetting pressTime and cancelling the timer marks the drag as started here
				// rather than by the timer.
				this.pressTime = java.time.Instant.MIN;
				this.pendingPress.cancel();

				this.dragStarted = true;

				this.currentEvent = null;
				this.canvas.dispatchDragged(createEvent(PointerEventType.DRAGGED, modelLocation, MouseButton.NONE, modifiersChanged, this.buttonState, this.modifiers, false, event));

				// Outside deferred mode execution continues, so the same gesture also reaches the
				// dispatch at the end of the method.
				if (isImmediate) {
					return;
				}
			}

			// within the drag delay the drag is deferred to the pending timer
			this.pendingPress.event = createEvent(PointerEventType.DRAGGED, modelLocation, MouseButton.NONE, modifiersChanged, this.buttonState, this.modifiers, false, event);

			// A running timer keeps its delay and only gets the newer event. A new timer waits
			// either dragDelay minus timePressed or clickDelay, whichever MathUtil.isAtMost
			// selects; e.g. dragDelay 150 ms and 100 ms held leaves 50 ms.
			if (!this.pendingPress.isRunning())
			{
				this.pendingPress.event = createEvent(PointerEventType.DRAGGED, modelLocation, MouseButton.NONE, modifiersChanged, this.buttonState, this.modifiers, false, event);

				// Execute drag if not released within dragDelay
				this.pendingPress.setDelay(MathUtil.isAtMost(clickDelay, dragDelay.minus(timePressed)) ? dragDelay.minus(timePressed) : clickDelay);
				this.pendingPress.restart();
			}

			// Within the delay, deferred mode waits for the timer; otherwise the drag is sent now
			// as well.
			if (isImmediate) {
				return;
			}
		}

		// Past the drag delay, drags are dispatched directly and any pending one is dropped.
		this.pendingPress.cancel();

		this.dragStarted = true;

		this.currentEvent = null;
		this.canvas.dispatchDragged(createEvent(PointerEventType.DRAGGED, modelLocation, MouseButton.NONE, modifiersChanged, this.buttonState, this.modifiers, false, event));
	}

	final void clearHoverState()
	{
		if (this.hoverTracker.isTimerRunning())
		{
			this.hoverTracker.stopTimer();
		}
	}

	public final void mouseReleased(java.awt.event.MouseEvent event)
	{
		// This path reads Canvas.isReducedEvents(), not isDeferredMode().
		boolean isImmediate = Canvas.isReducedEvents();
		MouseButton changedButtons = MouseButton.fromValue(MouseButton.toFlag(event.getButton()));
		// A release of a button not recorded as held, for example one pressed outside the canvas,
		// is ignored.
		if (this.buttonState.and(changedButtons).equals(MouseButton.NONE))
		{
			// not related to one of our buttons
			return;
		}

		this.buttonState = Combiner.remove(this.buttonState, changedButtons);
		this.pendingPress.cancel();

		this.location = new Point(event.getX(), event.getY());
		Point modelLocation = this.canvas.toWorldCoordinates(this.location);
		// The hover timer stops only once the last held button is released.
		if (MouseButton.NONE.equals(this.buttonState))
		{
			this.clearHoverState();
		}

		Key modifiersChanged; 
		{
			Key newModifiers = getModifiers(event);
			modifiersChanged = this.modifiers.changedFrom(newModifiers);
			this.modifiers = newModifiers;
		}
		SizeD clickThreshold = this.canvas.getClickThreshold();
		java.time.Duration timeElapsed;

		java.time.Duration doubleClickTime = this.canvas.getDoubleClickTime();

		// The release is dispatched before the click decision, so listeners always see it first.
		this.canvas.dispatchReleased(createEvent(PointerEventType.RELEASED, modelLocation, changedButtons, modifiersChanged, this.buttonState, this.modifiers, event.isPopupTrigger(), event));

		if (!this.dragStarted)
		{
			// currentEvent is set when a mouse was pressed on the canvas
			if (this.currentEvent != null)
			{
				// Offset between the previous click and this release, computed the same way as the
				// drag distance.
				Point offset = this.canvas.isAxisAligned()
					? (isImmediate
						? Point.multiply(Point.subtract(this.lastClickLocation, modelLocation), this.canvas.getDragScale())
						: Point.subtract(this.canvas.toModelDelta(this.lastClickLocation), this.canvas.toModelDelta(modelLocation)))
					: Point.multiply(Point.subtract(this.lastClickLocation, modelLocation), this.canvas.getDragScale())
					;

				double threshold = clickThreshold.width * 0.5;
				double verticalThreshold = clickThreshold.height * 0.5;

				// A click needs the released button to match the button of the press that started
				// it.
				if (this.currentEvent.getChangedButtons().equals(changedButtons))
				{
					java.time.Instant now = java.time.Instant.now();

					// Example: a second release 200 ms after the first, 1 unit away, with a click
					// threshold of 8 and a double-click time of 500 ms, raises clickCount to 2 for
					// the same button. In reduced-events mode the count is always reset to 1.
					if (Math.abs(offset.x) < threshold && Math.abs(offset.y) < verticalThreshold)
					{
						timeElapsed = MathUtil.between(now, this.lastClickTime);
						if (timeElapsed.compareTo(doubleClickTime) < 0 && this.lastClickButton.equals(changedButtons))
						{
							++this.clickCount;
							if (isImmediate)
							{
								this.clickCount = 1;
							}
						}
						else
						{
							this.clickCount = 1;
						}
						if (isImmediate)
						{
							this.clickCount = 1;
						}
					}
					else
					{
						this.clickCount = 1;
					}

					this.lastClickTime = now;
					this.lastClickButton = changedButtons;
					// The next comparison point is the press location of this click, not the
					// release location.
					this.lastClickLocation = this.currentEvent.getLocation();
					this.currentEvent = null;
					// The AWT event is copied as MOUSE_CLICKED carrying the counted clickCount.
					this.canvas.dispatchClicked(createEventDetailed(PointerEventType.CLICKED, this.lastClickLocation, changedButtons, modifiersChanged, this.buttonState, this.modifiers, 0, SnapUnit.UNIT, 0, this.clickCount, false, copyMouseEvent(event, MouseEvent.MOUSE_CLICKED, this.clickCount, false)));
				}
				this.currentEvent = null;
				// Without reduced events handling ends here. With them, a second click with count
				// 1 at the release point follows.
				if (!isImmediate)
				{
					return;
				}
			}
			else
			{
				// No press was recorded on the canvas, so no click is reported.
				return;
			}

			this.clickCount = 1;
			this.lastClickTime = java.time.Instant.now();
			this.lastClickButton = changedButtons;
			this.lastClickLocation = modelLocation;
			this.canvas.dispatchClicked(createEventDetailed(PointerEventType.CLICKED, modelLocation, changedButtons, modifiersChanged, this.buttonState, this.modifiers, 0, SnapUnit.UNIT, 0, this.clickCount, false, copyMouseEvent(event, MouseEvent.MOUSE_CLICKED, this.clickCount, false)));
		}
	}

	public final void mouseEntered(java.awt.event.MouseEvent event)
	{
		// Also cancels any pending drag, as does mouseExited.
		this.inside = true;
		this.pendingPress.cancel();

		this.location = new Point(event.getX(), event.getY());
		Point modelLocation = this.canvas.toWorldCoordinates(this.location);
		Key modifiersChanged; 
		{
			Key newModifiers = getModifiers(event);
			modifiersChanged = this.modifiers.changedFrom(newModifiers);
			this.modifiers = newModifiers;
		}

		this.canvas.dispatchEntered(createEvent(PointerEventType.ENTERED, modelLocation, MouseButton.NONE, modifiersChanged, this.buttonState, this.modifiers, false, event));
	}

	public final void mouseExited(java.awt.event.MouseEvent event)
	{
		this.inside = false;
		this.pendingPress.cancel();

		this.location = new Point(event.getX(), event.getY());
		Point modelLocation = this.canvas.toWorldCoordinates(this.location);
		Key modifiersChanged; 
		{
			Key newModifiers = getModifiers(event);
			modifiersChanged = this.modifiers.changedFrom(newModifiers);
			this.modifiers = newModifiers;
		}

		this.canvas.dispatchExited(createEvent(PointerEventType.EXITED, modelLocation, MouseButton.NONE, modifiersChanged, this.buttonState, this.modifiers, false, event));
	}

	public final void mouseWheelMoved(java.awt.event.MouseWheelEvent event)
	{
		this.location = new Point(event.getX(), event.getY());
		Point modelLocation = this.canvas.toWorldCoordinates(this.location);

		// AWT reports rotation away from the user as negative, so the sign flip makes that
		// direction positive.
		double wheelDelta = -event.getPreciseWheelRotation();

		SnapUnit scrollUnits = (event.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) ? SnapUnit.BLOCK : SnapUnit.UNIT;
		// Block scrolling counts as one step; unit scrolling uses the AWT scroll amount.
		int amount = scrollUnits == SnapUnit.UNIT ? event.getScrollAmount() : 1;

		Key modifiersChanged; 
		{
			Key newModifiers = getModifiers(event);
			modifiersChanged = this.modifiers.changedFrom(newModifiers);
			this.modifiers = newModifiers;
		}

		KindHolder args = createEventDetailed(PointerEventType.WHEEL_TURNED, modelLocation, MouseButton.NONE, modifiersChanged, this.buttonState, this.modifiers, wheelDelta, scrollUnits, amount, 0, false, event);

		this.canvas.dispatchWheel(args);
	}

	/**
	 * Clears every held button and reports them as the changed buttons at the last known location.
	 * No AWT event exists for this case, so null is passed.
	 */
	public final void onCaptureLost()
	{
		this.pendingPress.cancel();
		this.clearHoverState();

		Point modelLocation = this.canvas.toWorldCoordinates(this.location);
		MouseButton buttonsPreviouslyPressed = this.buttonState;
		this.buttonState = MouseButton.NONE;
		this.canvas.dispatchCaptureLost(createEvent(PointerEventType.LOST_CAPTURE, modelLocation, buttonsPreviouslyPressed, Key.NONE, this.buttonState, this.modifiers, false, null));
	}


	/**
	 * Key events only update the modifiers and notify the canvas of the difference; no pointer
	 * event is dispatched.
	 */
	public final void keyPressed(java.awt.event.KeyEvent event)
	{
		Key oldModifiers = this.modifiers;
		this.modifiers = getKeyModifiers(event);

		if (!oldModifiers.equals(this.modifiers))
		{
			this.getComponent().onModifiersChanged(this.modifiers.changedFrom(oldModifiers));
		}
	}

	public final void keyReleased(java.awt.event.KeyEvent event)
	{
		Key oldModifiers = this.modifiers;
		this.modifiers = getKeyModifiers(event);

		if (!oldModifiers.equals(this.modifiers))
		{
			this.getComponent().onModifiersChanged(this.modifiers.changedFrom(oldModifiers));
		}
	}

	public final void onViewportChanged(KeyInput event)
	{
	}

	/**
	 * Synthesizes an event at the last location while the pointer is inside, using the given
	 * modifiers as the changed ones, or none. With no button held a move is sent, and in
	 * reduced-events mode a drag follows it.
	 */
	public final void onDragInput(@Nullable Key isInput)
	{
		boolean isImmediate = Canvas.isReducedEvents();
		if (this.inside)
		{
			Point modelLocation = this.canvas.toWorldCoordinates(this.location);

			Key modifiersChanged = isInput != null ? isInput : Key.NONE;

			if (MouseButton.NONE.equals(this.buttonState))
			{
				this.canvas.dispatchMoved(new KindHolder(PointerEventType.MOVED, modelLocation, MouseButton.NONE, modifiersChanged, this.buttonState, this.modifiers, false));
				if (!isImmediate) {
					return;
				}
			}

			this.canvas.dispatchDragged(new KindHolder(PointerEventType.DRAGGED, modelLocation, MouseButton.NONE, modifiersChanged, this.buttonState, this.modifiers, false));
		}
	}

	private boolean canHandle(@javax.annotation.Nonnull WheelMode mode)
	{
		// All bits of mode must be set in the canvas wheel mode. Example: canvas mode 0b011
		// accepts mode 0b010 but not 0b100.
		return (this.canvas.getWheelMode().getValue() & mode.getValue())
					   == mode.getValue();
	}

	@javax.annotation.Nonnull
	private Key getModifiers(@javax.annotation.Nonnull java.awt.event.MouseEvent event)
	{
		return Key.fromInputEvent(event);
	}

	private Key getKeyModifiers(java.awt.event.KeyEvent event)
	{
		return Key.fromInputEvent(event);
	}

	void setSuppressed(boolean value)
	{
		this.dragStarted = value;
	}


	static KindHolder createEvent(PointerEventType id, Point modelLocation, MouseButton changedButtons, Key modifiersChanged, MouseButton buttonState, Key modifiers, boolean popupTrigger, MouseEvent event)
	{
		// Events without wheel or click data get delta 0, UNIT, amount 0 and click count 0.
		return createEventDetailed(id, modelLocation, changedButtons, modifiersChanged, buttonState, modifiers, 0, SnapUnit.UNIT, 0, 0, popupTrigger, event);
	}
	
	static KindHolder createEventDetailed(PointerEventType id, Point modelLocation, MouseButton changedButtons, Key modifiersChanged, MouseButton buttonState, Key modifiers, double wheelDelta, SnapUnit scrollUnits, int scrollAmount, int clickCount, boolean popupTrigger, MouseEvent event) {
		return MouseEventFactory.create(id, modelLocation, changedButtons, modifiersChanged, buttonState, modifiers, wheelDelta, scrollUnits, scrollAmount, clickCount, popupTrigger, event);
	}

	static MouseEvent copyMouseEvent(final MouseEvent event, int id, int clickCount, boolean popupTrigger) {
		// Keeps the component, time, extended modifiers, position and button, and replaces the id,
		// click count and popup flag.
		return new MouseEvent(event.getComponent(), id, event.getWhen(), event.getModifiersEx(), event.getX(), event.getY(), clickCount, popupTrigger, event.getButton());
    }
	
	// Timer that dispatches a deferred drag event once it fires
	class PendingPress extends Timer
	{
		/**
		 * The drag to dispatch when the timer fires; cleared after dispatch or by cancel.
		 */
		public KindHolder event;

		public Canvas canvas;

		/**
		 * Stopping before starting makes the delay count from now even if the timer was running.
		 */
		public final void restart()
		{
			super.setRunning(false);
			super.stop();
			super.setRunning(true);
			super.start();
		}


		@Override
		protected void fireEvent(Object sender, EventArgs eventArgs)
		{
			// Listeners receive the canvas as sender instead of the timer.
			super.fireEvent(this.canvas, eventArgs);
			if (this.canvas != null)
			{
				if (this.event != null)
				{
					this.setRunning(false);
					this.stop();
					// Marks the outer handler's gesture as a drag, so the coming release produces
					// no click.
					dragStarted = true;
					this.canvas.dispatchDragged(this.event);
					this.event = null;
				}
			}
		}


		/**
		 * Dropping the event makes a fire that arrives late dispatch nothing.
		 */
		public final void cancel()
		{
			this.stop();
			this.setRunning(false);
			this.event = null;
		}
	}
}
