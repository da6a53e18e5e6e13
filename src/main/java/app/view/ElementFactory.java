package app.view;

import app.binding.Node2;
import app.graph.style.node.NodeStyle;
import app.view.input.HitTester2;

/**
 * An implementation of {@link BrushFactory} that delegates to the
 * style of the node.
 *
 */
class ElementFactory implements BrushFactory {
	/**
	 * Obtains the {@link Brush} via
	 * {@link NodeStyle#getViewState()}.
	 */
	@Override
	public final Brush wrapBrush(Object item) {
		// Every method of this factory casts to Node2, so any other item type throws
		// ClassCastException.
		Node2 node = (Node2) item;
		NodeStyle style = node.getNodeStyle();
		// The node's current style is handed to its own view state together with the node.
		return style.getViewState().createBrush(node, style);
	}

	/**
	 * Always returns true.
	 */
	@Override
	public boolean accepts(Viewport context, CanvasObject per) {
		// Accepts every viewport and bounds, so this factory filters out nothing.
		return true;
	}

	/**
	 * Obtains the {@link Geometry2} via
	 * {@link NodeStyle#getViewState()}.
	 */
	@Override
	public final Geometry2 createGradient(Object item) {
		Node2 node = (Node2) item;
		NodeStyle style = node.getNodeStyle();
		return style.getViewState().createGeometry(node, style);
	}

	/**
	 * Obtains the {@link Handler} via
	 * {@link NodeStyle#getViewState()}.
	 */
	@Override
	public final Handler createPattern(Object item) {
		Node2 node = (Node2) item;
		NodeStyle style = node.getNodeStyle();
		return style.getViewState().createHandler(node, style);
	}

	/**
	 * Obtains the {@link HitTester2} via
	 * {@link NodeStyle#getViewState()}.
	 */
	@Override
	public final HitTester2 createTexture(Object item) {
		Node2 node = (Node2) item;
		NodeStyle style = node.getNodeStyle();
		return style.getViewState().createHitTester(node, style);
	}
}
