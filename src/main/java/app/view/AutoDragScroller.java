package app.view;

import java.time.Duration;

import javax.annotation.Nonnull;

import app.geometry.Insets;
import app.geometry.Point;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.Marker;
import app.util.Symbol;

/**
 * Scrolls the view automatically while the mouse is dragged near its border.
 */
@Deprecated
@Marker
public final class AutoDragScroller {
	private Timer timer;
	private final Canvas view;
    private Point mousePos = new Point();
    /**
     * Identifies the tick handler; a listener built with any other key throws when it fires.
     */
    static final Symbol autoDragTickKey = Symbol.intern("com.yworks.yfiles.view.AutoDragTimer#autoDragTimer_Tick(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");


    public AutoDragScroller(Canvas view) {
        this.view = view;
    }

	final void startTimer() {
		if (timer == null) {
			timer = new Timer();
			// Ticks every 100 ms; the listener is added only once, when the timer is first
			// created.
			timer.setDelay(Duration.ofMillis(100));

			ChangeListener.ListenerChain<EventArgs> chain = createTickListener(this, autoDragTickKey);
			timer.addListener(chain);
		}
		timer.setRunning(true);
	}

    static ChangeListener.ListenerChain<EventArgs> createTickListener(AutoDragScroller scroller, Symbol key) {
        return new ChangeListener.ListenerChain<EventArgs>(scroller, key, new ChangeListener<EventArgs>() {
            @Override
            public void onChanged(Object sender, EventArgs e) {
                try {
                    if (key == autoDragTickKey) {
                        scroller.autoScroll(sender, e);
                        return;
                    }
                } catch (IllegalArgumentException orig) {
                    throw unwrap(orig);
                }
                // Reached only when the key is not autoDragTickKey.
                throw new IllegalArgumentException();
            }

            private static IllegalArgumentException unwrap(IllegalArgumentException e) {
                return e;
            }
        });
    }

    /**
	 * Stops the timer.
	 */
    @Deprecated
    @Marker
    public final void stopTimer() {
		if (timer != null) {
			timer.setRunning(false);
			// Dropping the timer means the next start creates a fresh timer with a new listener.
			timer = null;
		}
	}

	private Canvas getView() {
		return view;
	}

    @Deprecated
    @Marker
    public final boolean isTimerRunning() {
		return (timer != null) && timer.isRunning();
	}

	/**
	 * Gets the view width.
	 */
	private double getViewWidth() {
		return view.getWidth();
	}

	/**
	 * Gets the view height.
	 */
	private double getViewHeight() {
		return view.getHeight();
	}

	/**
	 * Checks if the mouse position is located in the scroll region.
	 * If so, the view scrolls automatically. The larger the distance
	 * between the mouse position and the view border, the larger the
	 * scroll distance.
	 */
	private void autoScroll(Object sender, EventArgs e) {
		// check if view still exists
		Canvas canvas = getView();
		if (canvas == null) {
			stopTimer();
			return;
		}

        Insets insets = canvas.getAutoDragInsets();
        double width = getViewWidth();
        double height = getViewHeight();
		// Distance past the inset border, negative at the left or top, positive at the right or
		// bottom, zero inside.
		double dx = (mousePos.x < insets.left) ? mousePos.x - insets.left
				: (mousePos.x >= (width - insets.right) ? mousePos.x - width + insets.right
						: 0.0);
		double dy = (mousePos.y < insets.top) ? mousePos.y - insets.top
				: (mousePos.y >= (height - insets.bottom) ? mousePos.y - height + insets.bottom
						: 0.0);
		// cap at 60 per tick
		if (Math.abs(dx) > 60.0) {
			dx = (dx > 0) ? 60.0 : -60.0;
		}
		if (Math.abs(dx) < 5.0 && Math.abs(dx) > 0) {
			dx = (dx > 0) ? 5.0 : -5.0;
		}
		if (Math.abs(dy) < 5.0 && Math.abs(dy) > 0) {
			dy = (dy > 0) ? 5.0 : -5.0;
		}
		if (Math.abs(dy) > 60.0) {
			dy = (dy > 0) ? 60.0 : -60.0;
		}
		if (dx != 0 || dy != 0) {
            // Animated only when the canvas animates auto drag scrolling.
            boolean oldAnimated = canvas.isAnimated(Alignment2.AUTO_DRAG);
			canvas.scrollSupport.scrollBy(dx, dy, oldAnimated, Alignment2.AUTO_DRAG);
		}
	}

    /**
	 * Checks if the mouse is near the scroll region and starts a timer that calls the
	 * method {@link #autoScroll} in this case.
	 *
	 * @param point the position of the mouse in the view
	 */
    public final boolean handleMouseDrag(@Nonnull Point point) {
        // The position is stored before the check, so ticks already running use the latest drag
        // point.
        mousePos = point;
		Canvas canvas = getView();
        Insets insets = canvas.getAutoDragInsets();
		// Scrolling runs only while the view is enabled, auto-drag is on and the point lies inside
		// an inset band.
		if (canvas.isEnabled() && canvas.isAutoDragEnabled() &&
				(point.x < insets.left || point.y < insets.top ||
						point.x >= getViewWidth() - insets.right ||
						point.y >= getViewHeight() - insets.bottom)) {
			if (!isTimerRunning()) {
				startTimer();
			}
            return true;
		} else if (isTimerRunning()) {
			stopTimer();
		}
        return false;
	}
}
