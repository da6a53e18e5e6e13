/*
 * Marquee painter that acts only on a port owned by a Node2 and passes two guides to addThird. One
 * is horizontal across the node's width and one vertical across its height, each widened by the
 * context's bar extent and anchored at the port location.
 */
package app.binding;

import app.geometry.Point;
import app.geometry.PointView;
import app.util.Span;
import app.view.input.BaseItem;
import app.view.input.DrawContext;
import app.view.input.GuideStyle;
import app.view.input.Candidate;
import app.view.input.Layer;
import app.view.input.MarqueePainter;
import app.view.input.Orientation;

final class ItemPredicate implements MarqueePainter {
	static final ItemPredicate INSTANCE = new ItemPredicate();

	@Override
	public final void apply(DrawContext context, Layer layer, EditableItem item) {
		Endpoint2 port = item instanceof Endpoint2 ? (Endpoint2) item : null;

		if (port != null) {
			Endpoint source;
			Node2 node;

			if ((node = (source = port.getOwner()) instanceof Node2 ? (Node2) source : null) != null) {
				PointView location = node.getPointView();
				double snapping = context.getBarExtent();
				BaseItem item1;
				BaseItem item2;
				// Each guide gets its own Span tag pairing the port with true for the horizontal
				// guide and false for the vertical one.
				Object text = Span.create(port, Boolean.valueOf(true));
				Object verticalText = Span.create(port, Boolean.valueOf(false));
				Point cell = ControlFlags.getPortLocation(port);
				// Example: a node at x 10 with width 50 and a bar extent of 4 gives a horizontal
				// range of 6 to 64; the vertical range comes from y and height the same way.
				item1 = new BaseItem(Orientation.HORIZONTAL, GuideStyle.DEFAULT_STYLE, Candidate.variableLineKey, cell,
						location.getX() - snapping, location.getX() + location.getWidth() + snapping, text,
						0.9d);
				item2 = new BaseItem(Orientation.VERTICAL, GuideStyle.DEFAULT_STYLE, Candidate.variableLineKey, cell, location.getY() - snapping,
						location.getY() + location.getHeight() + snapping, verticalText, 0.9d);
				layer.addThird(item1);
				layer.addThird(item2);
			}
		}
	}
}
