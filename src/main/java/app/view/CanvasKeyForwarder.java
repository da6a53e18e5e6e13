/*
 * Relays each typed, pressed and released key event unchanged to the matching handler on the
 * canvas it was built with, adding no filtering or translation of its own.
 */
package app.view;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

// Forwards key events to the canvas.
class CanvasKeyForwarder extends KeyAdapter {
    final Canvas canvas;

    CanvasKeyForwarder(Canvas canvas) {
        super();
        this.canvas = canvas;
    }

	@Override
	public void keyTyped(KeyEvent e) {
		canvas.handleKeyTyped(e);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		canvas.handleKeyPressed(e);
	}

	@Override
	public void keyReleased(KeyEvent e) {
		canvas.handleKeyReleased(e);
	}
}
