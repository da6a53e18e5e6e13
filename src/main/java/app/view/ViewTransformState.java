/*
 * Holds one snapshot of view state for rendering: the canvas, several affine transforms, a zoom
 * factor, view bounds and an optional viewport. All of it is fixed at construction, since every
 * setter is private. Point conversions apply the stored transforms, and getScale combines the
 * canvas's own render context with this zoom. lookup hands out the canvas, the viewport or a
 * lazily created per-state map by key.
 */
package app.view;

import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.Transform;

import java.awt.geom.AffineTransform;

import javax.annotation.Nonnull;

/**
 * Provides the current view state.
 */
final class ViewTransformState implements RenderContext {

	private AffineTransform _modelTransform;

	private AffineTransform _deviceTransform;

	private AffineTransform _viewport;

	private AffineTransform _paintTransform;
	private Bounds _viewBounds = new Bounds();
	private double _zoom;
	private Canvas _canvas;
	private WeakEntryMap _renderState;
	private final AffineTransform _viewTransform;
	private final Viewport2 context;

	/**
	 * Defaults: five separate identity transforms so none share an object, zoom 1.0, empty bounds
	 * and no viewport.
	 */
	public ViewTransformState(@Nonnull Canvas context) {
		this(context, new AffineTransform(), new AffineTransform(), new AffineTransform(), new AffineTransform(),
				new AffineTransform(), 1.0, Bounds.EMPTY, null);
	}

	public ViewTransformState(@Nonnull Canvas context, AffineTransform viewTransform, AffineTransform modelTransform,
							  AffineTransform paintTransform, AffineTransform viewport,
							  AffineTransform deviceTransform, double zoom,
							  @Nonnull Bounds viewBounds, Viewport2 context2) {
		// Transforms are stored as given, not copied, so a caller that later mutates one changes
		// this state too.
		setCanvas(context);
		_viewTransform = viewTransform;
		setPaintTransform(paintTransform);
		setModelTransform(modelTransform);
		setViewport(viewport);
		setDeviceTransform(deviceTransform);
		setZoom(zoom);
		setViewBounds(viewBounds);
		this.context = context2;
	}

	@Override
	public final AffineTransform getDeviceTransform() {
		return _deviceTransform;
	}

	private final void setDeviceTransform(AffineTransform deviceTransform) {
		_deviceTransform = deviceTransform;
	}

	@Override
	@Nonnull
	public final Point toModelPoint(@Nonnull Point point) {
		return Transform.transform(getPaintTransform(), point);
	}

	@Override
	@Nonnull
	public final Point toViewPoint(@Nonnull Point point) {
		return Transform.transform(_viewTransform, point);
	}

	@Override
	@Nonnull
	public final Point toDevicePoint(@Nonnull Point point) {
		return Transform.transform(getDeviceTransform(), point);
	}

	@Override
	public final AffineTransform getModelTransform() {
		return _modelTransform;
	}

	private final void setModelTransform(AffineTransform modelTransform) {
		_modelTransform = modelTransform;
	}

	@Override
	public final AffineTransform getViewTransform() {
		return _viewport;
	}

	private final void setViewport(AffineTransform viewport) {
		_viewport = viewport;
	}

	@Override
	public final AffineTransform getPaintTransform() {
		return _paintTransform;
	}

	private final void setPaintTransform(AffineTransform paintTransform) {
		_paintTransform = paintTransform;
	}

	@Override
	@Nonnull
	public final Bounds getViewBounds() {
		return _viewBounds;
	}

	private final void setViewBounds(@Nonnull Bounds viewBounds) {
		_viewBounds = viewBounds;
	}

	@Override
	public final double getZoom() {
		return _zoom;
	}

	private final void setZoom(double zoom) {
		_zoom = zoom;
	}

	@Override
	public final double getScale() {
		// Divides the canvas render context's scale by this zoom: a scale of 2.0 at zoom 4.0 gives
		// 0.5. A zoom of 0 yields infinity or NaN rather than an exception, since this is double
		// arithmetic.
		return getCanvas().getRenderContext().getScale() / getZoom();
	}

	@Override
	@Nonnull
	public final Canvas getCanvas() {
		return _canvas;
	}

	private final void setCanvas(@Nonnull Canvas canvas) {
		_canvas = canvas;
	}

	@Override
	public final <TLookup> TLookup lookup(Class<TLookup> key) {
		if (key == Canvas.class) {
			return (TLookup) getCanvas();
		}
		// Without a viewport this key falls through the remaining checks and returns null.
		if (key == Viewport2.class && this.context != null) {
			return (TLookup) this.context;
		}
		if (key == NodeAcceptor.class) {
			// Created on first request and cached, so every later NodeAcceptor or ChangeListener
			// lookup gets the same map.
			if (_renderState == null)
				_renderState = new WeakEntryMap();
			return (TLookup) _renderState;
		}
		if (key == ChangeListener.class) {
			// may still be null when no render state was requested yet
			return (TLookup) _renderState;
		}
		return null;
	}
}
