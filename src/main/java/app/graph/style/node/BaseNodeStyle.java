/*
 * Adapts an AbstractComponentVisualizer into a node brush that renders a Swing component for one
 * item. createGeometry and createRenderable bind the visualizer and the item into two shared
 * fields. createNode, updateNode, lookup and getLayout read those fields, so a successful bind
 * must come first. createNode wraps the render context with a shadow holder, builds a
 * TemplateStyleRenderer and registers a dispose callback. updateNode refreshes that renderer in
 * place when it can.
 */
package app.graph.style.node;

import app.binding.LabelNode;
import app.binding.Lookup;
import app.binding.StyleDescriptor;
import app.geometry.PointView;
import app.util.Attributes;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.Painter;
import app.view.RenderContext;
import app.view.Factory;

import javax.annotation.Nonnull;
import javax.swing.JComponent;

public class BaseNodeStyle
implements NodeStyleProvider, Lookup, Brush
{
	/**
	 * Both fields stay null until a bind method succeeds, so the render, layout and lookup methods
	 * need a prior bind.
	 */
	private AbstractComponentVisualizer style;
	private LabelNode context;

	@Nonnull
	protected final AbstractComponentVisualizer getStyle() {
		return this.style;
	}

	protected final void setStyle(@Nonnull AbstractComponentVisualizer value) {
		this.style = value;
	}

	@Nonnull
	protected final LabelNode getContext() {
		return this.context;
	}

	protected final void setContext(@Nonnull LabelNode value) {
		this.context = value;
	}

	/**
	 * Runs after createGeometry binds and each time lookup returns this instance; it is empty here
	 * and subclasses may override it.
	 */
	protected void onInstalled() {
	}

	@Override
	@Attributes(nullable = false, required = true)
	public Brush createGeometry(LabelNode forItem, TableOptions style) {
		// Any style that is not an AbstractComponentVisualizer, null included, yields the shared
		// empty renderer and leaves the bound fields unchanged.
		AbstractComponentVisualizer visualizer = style instanceof AbstractComponentVisualizer ? (AbstractComponentVisualizer) style : null;
		if (visualizer != null) {
			this.setStyle(visualizer);
			this.setContext(forItem);
			this.onInstalled();
			return this;
		}
		else {
			return EmptyRenderer.INSTANCE;
		}
	}

	@Override
	@Attributes(nullable = false, required = true)
	public Lookup createRenderable(LabelNode forItem, TableOptions style) {
		// Same binding as createGeometry but without calling onInstalled; a mismatching style
		// returns Lookup.EMPTY.
		AbstractComponentVisualizer visualizer = style instanceof AbstractComponentVisualizer ? (AbstractComponentVisualizer) style : null;
		if (visualizer != null) {
			this.setStyle(visualizer);
			this.setContext(forItem);
			return this;
		}

		return Lookup.EMPTY;
	}

	@Nonnull
	public final PointView getLayout() {
		return this.getContext().getInsets();
	}

	@Override
	public Painter createNode(RenderContext context) {
		// The same holder goes into the wrapped context given to the component factory and into
		// the renderer, so both refer to one shadow state.
		final Guard.ShadowHolder holder = new Guard.ShadowHolder();
		JComponent component = this.getStyle().createComponent(wrapContext(context, holder), this.getContext());
		final TemplateStyleRenderer renderer = new TemplateStyleRenderer(holder, component, this.getContext());
		renderer.updateFromPort(context, this.getContext().getInsets(), this.getStyle());
		// Registers a callback that lets the renderer dispose itself when the framework fires the
		// event; the callback returns the painter unchanged.
		Factory.fireValueEvent(context, renderer, (ctx, painter, isFromCanvas) -> {
			((TemplateStyleRenderer) painter).disposeFromCanvas(ctx, isFromCanvas);
			return painter;
		});
		return renderer;
	}

	@Override
	public Painter updateNode(RenderContext context, Painter current) {
		// A painter of another type cannot be refreshed, so it is passed to fireNodeEvent and a
		// new renderer is built.
		TemplateStyleRenderer castCurrent = current instanceof TemplateStyleRenderer ? (TemplateStyleRenderer) current : null;
		if (castCurrent != null) {
			castCurrent.updateFromPort(context, this.getContext().getInsets(), this.getStyle());
			return castCurrent;
		}
		else {
			Factory.fireNodeEvent(context, current);
			return this.createNode(context);
		}

	}

	@Nonnull
	protected StyleDescriptor createDescriptor(@Nonnull AbstractComponentVisualizer forItem) {
		return forItem.getDescriptor();
	}

	@Override
	public <TLookup> TLookup lookup(Class<TLookup> type) {
		// Brush requests get null rather than this instance, even though the class implements
		// Brush.
		if (type == Brush.class) {
			return null;
		}

		StyleDescriptor descriptor = this.createDescriptor(this.getStyle());
		// The descriptor answers first; only when it yields null does the instance itself serve,
		// with onInstalled run before it is returned.
		Object lookup = descriptor.resolve(this.getContext(), type);
		if (lookup != null) {
			return (TLookup) lookup;
		}
		else if (type.isInstance(this)) {
			this.onInstalled();
			return type.cast(this);
		}

		return null;
	}

	private static RenderContext wrapContext(@Nonnull RenderContext context, @Nonnull Guard.ShadowHolder holder) {
		return Guard.wrap(context, holder);
	}
}
