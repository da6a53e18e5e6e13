/*
 * Tells the canvas about every resize of the component it listens to, passing empty event
 * arguments rather than the AWT event itself.
 */
package app.view;

import app.util.EventArgs;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

// Notifies the canvas when its component was resized.
class CanvasResizeForwarder extends ComponentAdapter {
    final Canvas canvas;

    CanvasResizeForwarder(Canvas canvas) {
        super();
        this.canvas = canvas;
    }

	@Override
	public void componentResized(ComponentEvent e) {
		canvas.handleResize(EventArgs.EMPTY);
	}
}
