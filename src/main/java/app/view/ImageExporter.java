/*
 * Renders a Canvas through a Viewport2 projection into a BufferedImage and encodes it onto a
 * stream with an ImageIO writer. write picks the writer for a format name, writeWith adds that
 * writer's default parameters, and writeWithParam wraps the stream, renders and encodes.
 * renderImage sizes the image from the projection's pixel width and height, turns on antialiasing
 * and paints the scene. Unless ignoreBounds is set, it then copies the result into a second image
 * created without forced alpha. The background paint comes from the canvas or from this exporter,
 * depending on useComponentBackground.
 */
package app.view;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import app.geometry.Bounds;
import app.geometry.Insets;
import app.util.ImageFilters;

/**
 * Utility class for rendering images onto an output stream.
 */
public class ImageExporter {

	/**
	 * Read again on every render, so replacing it affects only later calls; it supplies the pixel
	 * size, offset, render context and clip outline.
	 */
	private Viewport2 projection;
	private Paint background;
	/**
	 * When true, the canvas background is used and the background field is ignored, even if it is
	 * set.
	 */
	private boolean useComponentBackground;
	private boolean ignoreBounds;

	/**
	 * Initializes a new instance of the ImageExporter class.
	 * @param bounds the bounds to render
	 */
	public ImageExporter(Bounds bounds) {
		this.projection = new Viewport2(bounds);
	}

	/**
	 * Initializes a new instance of the ImageExporter class.
	 * @param projection the projection to render
	 */
	public ImageExporter(Viewport2 projection) {
		this.projection = projection;
	}

	/**
	 * Gets a value indicating whether the specified format is supported.
	 * @param format the format to query
	 * @return true, if support is available, false if not
	 */
	public boolean canWrite (String format) {
		return this.findWriter(format) != null;
	}

	/**
	 * Writes an image to the given output stream.
	 * @param renderer the renderer to draw
	 * @param stream the output stream
	 * @param format the output format to use
	 * @throws IOException on io errors
	 */
	public void write(Canvas renderer, OutputStream stream, String format) throws IOException {
		// findWriter yields null when ImageIO knows no writer for the name, so an unsupported
		// format fails before anything reaches the stream.
		ImageWriter writer = this.findWriter(format);
		if (writer == null) {
			throw new IllegalArgumentException("Unsupported format: " + format);
		}
		else {
			this.writeWith(renderer, stream, writer);
		}
	}

	public void writeWith (Canvas renderer, OutputStream stream, ImageWriter writer) throws IOException {
		this.writeWithParam(renderer, stream, writer, writer.getDefaultWriteParam());
	}

	public void writeWithParam (Canvas renderer, OutputStream stream, ImageWriter writer, ImageWriteParam param) throws IOException {
		ImageOutputStream tempStream = ImageIO.createImageOutputStream(stream);

		try {
			writer.setOutput(tempStream);
			// Rendering runs after the output is set and inside the try, so the image stream is
			// closed in finally even when painting or encoding throws.
			writer.write(null, new IIOImage(this.renderImage(renderer), null, null), param);
		}
		finally {
			tempStream.close();
		}
	}

	public BufferedImage renderImage (Canvas renderer) {
		Viewport2 projection = this.getProjection();

		// Both images get the same size, so the copy below draws at 0,0 with no scaling.
		BufferedImage image = this.createImage(projection.getPixelWidth(), projection.getPixelHeight(), true);
		Graphics2D graphics = image.createGraphics();

		this.enableAntialiasing(graphics);
		this.paintScene(renderer, graphics);
		graphics.dispose();

		// With ignoreBounds false, the painted image is copied into one created with forceAlpha
		// false, and that copy is returned.
		if (!this.getIgnoreBounds()) {
			BufferedImage finalImage = this.createImage(projection.getPixelWidth(), projection.getPixelHeight(), false);
			finalImage.getGraphics().drawImage(image, 0, 0, null);
			image = finalImage;
		}

		return image;
	}

	protected BufferedImage createImage (int w, int h, boolean forceAlpha) {
		return ImageFilters.createImage(w, h, forceAlpha);
	}

	private static ImageWriter findWriter (String format) {
		// Only the first writer in ImageIO's iterator is used; any others for the same format are
		// never tried.
		Iterator<ImageWriter> iterator = ImageIO.getImageWritersByFormatName(format);
		if (iterator.hasNext()) {
			return iterator.next();
		}
		else {
			return null;
		}
	}

	protected void enableAntialiasing (Graphics2D graphics) {
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}

	private void paintScene (Canvas renderer, Graphics2D graphics) {
		Viewport2 projection = this.getProjection();
		// Painting goes to a copy of the graphics, so the translate, transform and clip below do
		// not leak out; the copy is disposed in finally.
		Graphics2D context = (Graphics2D) graphics.create();

		try {
			Paint bg = this.resolveBackground(renderer);
			if (bg != null) {
				Paint old = context.getPaint();
				context.setPaint(bg);
				// The fill covers the full pixel area, offset margins included, because it runs
				// before the translation; a 100 by 50 projection fills 0,0 to 100,50.
				context.fill(new Rectangle2D.Double(0, 0, projection.getPixelWidth(), projection.getPixelHeight()));
				context.setPaint(old);
			}

			Insets offset = projection.getOffset();
			// The pixel offset is applied first and the render context's paint transform second,
			// so the scene lands inside the left and top insets.
			context.translate(offset.getLeft(), offset.getTop());

			RenderContext r = projection.createRenderer(renderer);
			context.transform(r.getPaintTransform());
			Shape outline = projection.getOutline();
			if (outline != null) {
				// The clip is applied after the transform, so the outline is given in the scene's
				// own coordinates.
				context.clip(outline);
			}

			renderer.getPainter(r).paint(r, context);
		}
		finally {
			context.dispose();
		}
	}

	/**
	 * May return null, and paintScene then skips the background fill.
	 */
	private Paint resolveBackground (Canvas renderer) {
		if (this.getUseComponentBackground()) {
			return renderer.getBackground();
		}
		else {
			return this.getBackground();
		}
	}

	public Viewport2 getProjection() {
		return this.projection;
	}

	public void setProjection(Viewport2 value) {
		this.projection = value;
	}

	public Paint getBackground() {
		return this.background;
	}

	public void setBackground(Paint value) {
		this.background = value;
	}

	public boolean getUseComponentBackground() {
		return this.useComponentBackground;
	}

	public void setUseComponentBackground(boolean value) {
		this.useComponentBackground = value;
	}

	public boolean getIgnoreBounds() {
		return this.ignoreBounds;
	}

	public void setIgnoreBounds(boolean value) {
		this.ignoreBounds = value;
	}
}
