/*
 * Base for node views that route rendering, bounds and hit-testing requests through one nested
 * handler object. getArrowHead hands out that handler. Its create methods record the binding and
 * view they receive, and its later calls forward to the protected methods here with the recorded
 * binding. Subclasses supply createNode and measure; the other methods default to tests against
 * the label position taken from the binding through ControlFlags. A clone shares the handler with
 * the original, because Object.clone copies the field reference.
 */
package app.graph.style.node;

import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.Lookup;
import app.geometry.Bounds;
import app.geometry.OrientedRect;
import app.geometry.OrientedRectUtils;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.SizeD;
import app.view.Brush;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.Viewport;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.geom.AffineTransform;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class AbstractShapeFactory implements NodeView, Cloneable {
	/**
	 * One handler per view; its placement and owner fields are overwritten by each create call, so
	 * later calls work on the binding from the most recent one.
	 */
	private final ShapeUIFactory dispatcher = new ShapeUIFactory();

	protected AbstractShapeFactory() {
	}

	/**
	 * Final so subclasses cannot swap the handler; the same instance comes back on every call.
	 */
	@Override
	public final VisualHandler getArrowHead() {
		return dispatcher;
	}

	/**
	 * Builds the render transform from the oriented local bounds, passing hasClip to TransformUtil
	 * unchanged.
	 */
	protected AffineTransform getTransform(@Nonnull RenderContext renderContext, OrientedRect localBounds, boolean hasClip) {
		return TransformUtil.createAffineTransform(renderContext, localBounds, hasClip);
	}

	/**
	 * Returns null when there is nothing to draw; the handler calls this with the binding recorded
	 * by its latest create call.
	 */
	@Nullable
	protected abstract Painter createNode(@Nonnull RenderContext renderContext, @Nonnull Binding labelPosition);

	@Nullable
	protected Painter updateNode(@Nonnull RenderContext renderContext, @Nonnull Painter oldNode, @Nonnull Binding labelPosition) {
		return createNode(renderContext, labelPosition);
	}

	@Nonnull
	protected abstract SizeD measure(@Nonnull Binding placement);

	@Nonnull
	protected Bounds getClipArea(@Nonnull Viewport viewport, @Nonnull Binding labelPosition) {
		return OrientedRectUtils.getBounds(ControlFlags.getLabelPosition(labelPosition));
	}

	/**
	 * True when the box from getClipArea overlaps the area, so overriding getClipArea also changes
	 * this test.
	 */
	protected boolean containsArea(@Nonnull Viewport viewport, @Nonnull Bounds area, @Nonnull Binding labelPosition) {
		return getClipArea(viewport, labelPosition).intersects(area);
	}

	protected boolean containsPoint(@Nonnull ToolContext context, @Nonnull Point point, @Nonnull Binding labelPosition) {
		// Tests the point against the oriented label rectangle, handing the tool context's scale
		// to OrientedRectUtils.
		return OrientedRectUtils.containsPoint(ControlFlags.getLabelPosition(labelPosition), point, context.getScale());
	}

	protected boolean intersectsArea(@Nonnull ToolContext context, @Nonnull Bounds bounds, @Nonnull Binding labelPosition) {
		return bounds.intersectsLine(ControlFlags.getLabelPosition(labelPosition), context.getScale());
	}

	protected boolean intersectsPath(@Nonnull ToolContext context, @Nonnull Path path, @Nonnull Binding labelPosition) {
		return path.intersects(ControlFlags.getLabelPosition(labelPosition), context.getScale());
	}

	@Nullable
	protected Object lookup(@Nonnull Binding labelPosition, @Nonnull Class hint) {
		if (hint.isInstance(dispatcher)) {
			return dispatcher;
		} else {
			return null;
		}
	}

	/**
	 * Each create method stores the binding and casts the view to AbstractShapeFactory, so any
	 * other NodeView throws ClassCastException; all of them return this same object under a
	 * different interface.
	 */
	private static final class ShapeUIFactory implements VisualHandler, Brush, Geometry2, Handler, HitTester2, PopupFilter, InputFilter, Lookup {
		private Binding placement;
		private AbstractShapeFactory owner;

		@Override
		public final Brush createEditor(Binding placement, NodeView node) {
			this.placement = placement;
			this.owner = (AbstractShapeFactory)node;

			return this;
		}

		@Override
		public final Geometry2 createHandle(Binding placement, NodeView node) {
			this.placement = placement;
			this.owner = (AbstractShapeFactory)node;

			return this;
		}

		@Override
		public final Handler createDrag(Binding placement, NodeView node) {
			this.placement = placement;
			this.owner = (AbstractShapeFactory)node;
			return this;
		}

		@Override
		public final HitTester2 createMove(Binding placement, NodeView node) {
			this.placement = placement;
			this.owner = (AbstractShapeFactory)node;
			return this;
		}

		@Override
		public final PopupFilter createResize(Binding placement, NodeView node) {
			this.placement = placement;
			this.owner = (AbstractShapeFactory)node;
			return this;
		}

		@Override
		public final Lookup createSelect(Binding placement, NodeView node) {
			this.placement = placement;
			this.owner = (AbstractShapeFactory)node;
			return this;
		}

		@Override
		@Nonnull
		public final SizeD measure(Binding placement, NodeView node) {
			// Uses the node argument rather than the stored owner, so measuring does not depend on
			// an earlier create call.
			AbstractShapeFactory inner = (AbstractShapeFactory)node;
			return inner.measure(placement);
		}

		@Override
		public final Painter createNode(RenderContext ctx) {
			return owner.createNode(ctx, placement);
		}

		@Override
		public final Painter updateNode(RenderContext ctx, Painter node) {
			return owner.updateNode(ctx, node, placement);
		}

		@Override
		@Nonnull
		public final Bounds resolve(Viewport viewport) {
			return owner.getClipArea(viewport, placement);
		}

		@Override
		public final boolean accepts(Viewport viewport, @Nonnull Bounds bounds) {
			return owner.containsArea(viewport, bounds, placement);
		}

		@Override
		public final boolean accepts(ToolContext context, @Nonnull Point point) {
			return owner.containsPoint(context, point, placement);
		}

		@Override
		public final boolean accepts(ToolContext context, @Nonnull Bounds bounds) {
			return owner.intersectsArea(context, bounds, placement);
		}

		@Override
		public final boolean accept(ToolContext context, Path path) {
			return owner.intersectsPath(context, path, placement);
		}

		@Override
		public final <TLookup> TLookup lookup(Class<TLookup> hint) {
			// If the owner's lookup gives null for InputFilter, the handler still returns itself,
			// so a lookup override that returns null cannot remove input filtering.
			Object result = owner.lookup(placement, hint);

			return result == null && hint == InputFilter.class ? (TLookup) this : (TLookup) result;
		}
	}

	@Override
	public AbstractShapeFactory clone() {
		try {
			return (AbstractShapeFactory) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
		}
	}
}
