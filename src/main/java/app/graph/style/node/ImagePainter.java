package app.graph.style.node;

import app.geometry.Point;
import app.geometry.SizeD;
import app.view.Painter;
import app.view.RenderContext;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * {@link Painter} that draws an image scaled to a target size.
 *
 */
class ImagePainter implements Painter {

    private Image image;
    /**
     * Defaults draw at the origin with an empty target size.
     */
    private Point sourceRect = Point.ORIGIN;
    private SizeD targetSize = SizeD.EMPTY;
    /**
     * Reused and overwritten on every paint, so all paints of one instance share it.
     */
    private final AffineTransform transform = new AffineTransform();

    /**
     * Creates a new painter for the given image.
     *
     * @param image Image
     */
    public ImagePainter(Image image) {
        this.image = image;
    }

    /**
     * The image that should be displayed.
     *
     * @return the image that should be displayed
     */
    public Image getImage() {
        return image;
    }

    /**
     * Sets the image that should be displayed.
     *
     * @param image the image that should be displayed
     */
    public void setImage(@Nonnull Image image) {
        this.image = image;
    }

    /**
     * Gets the location at which the image is drawn.
     *
     * @return the location at which the image is drawn
     */
    public Point getSourceRect() {
        return sourceRect;
    }

    /**
     * Sets the location at which the image is drawn.
     *
     * @param sourceRect the location
     */
    public void setSourceRect(@Nonnull Point sourceRect) {
        this.sourceRect = sourceRect;
    }

    /**
     * Gets the size of the image on the target device.
     *
     * @return the size of the image on the target device.
     */
    @Nonnull
    public SizeD getTargetSize() {
        return targetSize;
    }

    /**
     * Sets the size of the image on the target device.
     *
     * @param targetSize the size
     */
    public void setTargetSize(@Nonnull SizeD targetSize) {
        this.targetSize = targetSize;
    }

    @Override
    public void paint(RenderContext context, Graphics2D gfx) {
        Image image = getImage();
        if (image == null) {
            return;
        }
        int iw = image.getWidth(null);
        int ih = image.getHeight(null);
        // A zero dimension is skipped because it would divide by zero in the scale below.
        if (iw == 0 || ih == 0) {
            return;
        }

        Object oldHint = gfx.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        try {
            gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            // Scale is target over image size, e.g. a 50×20 image with a 100×40 target gives 2.0
            // on both axes, translated to sourceRect.
            transform.setTransform(
                    targetSize.width / iw, 0d,
                    0d, targetSize.height / ih,
                    sourceRect.x, sourceRect.y);
            gfx.drawImage(image, transform, null);
        } finally {
            // With no earlier hint, the key is removed to restore the unset state, since there is
            // no value to put back.
            if (oldHint == null) {
                RenderingHints localHints = new RenderingHints((Map) gfx.getRenderingHints());
                localHints.remove(RenderingHints.KEY_INTERPOLATION);
                gfx.setRenderingHints(localHints);
            } else {
                gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldHint);
            }
        }
    }
}
