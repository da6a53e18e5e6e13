package app.view.input;

import java.awt.Component;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import app.view.Canvas;
import app.view.TemplateComponentHost;

/**
 * The repaint manager that {@link ComponentMouseForwarder} installs for its canvas: the Swing
 * components that render graph items stand in the canvas' {@link TemplateComponentHost}, which is
 * never shown, so a repaint that one of them asks for (after a forwarded pointer event) repaints
 * the canvas instead. Other repaints take the usual way; the manager it replaced comes back when
 * the last canvas is uninstalled.
 */
final class OverlayRepaintManager extends RepaintManager
{
	private static OverlayRepaintManager current;

	private final RepaintManager previous;

	/**
	 * Keyed by identity. The owner value must match on uninstall, so another owner cannot remove a
	 * canvas it did not install.
	 */
	private final Map<Canvas, Object> canvases = new IdentityHashMap<>();

	private OverlayRepaintManager(RepaintManager previous)
	{
		this.previous = previous;
	}

	static void install(Canvas canvas, Object owner)
	{
		if (current == null)
		{
			// The manager in place before the first install is kept and restored only when the set
			// becomes empty. A second install reuses the current manager.
			current = new OverlayRepaintManager(RepaintManager.currentManager(canvas));
			RepaintManager.setCurrentManager(current);
		}
		current.canvases.put(canvas, owner);
	}

	static void uninstall(Canvas canvas, Object owner)
	{
		// An uninstall by the wrong owner, or of an unknown canvas, leaves everything in place.
		if (current != null && current.canvases.remove(canvas, owner) && current.canvases.isEmpty())
		{
			RepaintManager.setCurrentManager(current.previous);
			current = null;
		}
	}

	@Override
	public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
	{
		Canvas canvas = findCanvas(c);
		if (canvas != null)
		{
			// The whole canvas repaints; the dirty rectangle is dropped because its coordinates
			// belong to the hidden host.
			canvas.repaint();
		}
		else
		{
			super.addDirtyRegion(c, x, y, w, h);
		}
	}

	private Canvas findCanvas(Component c)
	{
		for (Canvas canvas : canvases.keySet())
		{
			TemplateComponentHost host = canvas.lookup(TemplateComponentHost.class);
			// Only components inside the host count. The host itself takes the usual way.
			if (host != null && c != host && SwingUtilities.isDescendingFrom(c, host))
			{
				return canvas;
			}
		}
		return null;
	}
}
