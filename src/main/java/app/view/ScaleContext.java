package app.view;

import javax.annotation.Nullable;

class ScaleContext implements Viewport {
	private final double resolution;
	private final double zoom;
	@Nullable
	private final Canvas canvas;



	public ScaleContext(double zoom, double resolution) {
		this(null, zoom, resolution);
	}

	public ScaleContext(@Nullable Canvas canvas, double zoom, double resolution) {
		// A negative resolution or a zero zoom means the value is taken from the canvas, which
		// must then be non-null.
		this.resolution = (resolution < .0)
				? canvas.getRenderContext().getScale()
						: resolution;
		this.zoom = (zoom == 0)
				? canvas.getZoom()
						: zoom;
		this.canvas = canvas;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final double getZoom() {
		return zoom;
	}

	/**
	 * Gets the scale of the device context
	 *
	 * @return Scale of the context
	 */
	@Override
	public final double getScale() {
		return resolution;
	}




	/**
	 * Gets the {@link Canvas} backing this context
	 * @return {@link Canvas} backing this context
	 */
	@Override
	public final Canvas getCanvas() {
		return canvas;
	}


	@Override
	public <TLookup> TLookup lookup(Class<TLookup> key) {
		TLookup value = null;
		// A Canvas key returns the wrapped canvas, which may be null; other keys return this
		// context when it is an instance of the key, else null.
		if (key == Canvas.class) {
			value = (TLookup)canvas;
		} else if (key.isInstance(this)) {
			value = (TLookup)this;
		}
		return value;
	}



}
