/*
 * Carries an image as one string property and turns it back into an Image in convert. encodeImage
 * draws the image into a buffer when needed, writes it as PNG and MIME-Base64 encodes the bytes;
 * decodeImage reverses those steps.
 */
package app.paint.wrap.types;

import app.properties.Binding;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.util.ImageFilters;
import app.util.Marker;
import app.util.Attributes;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Holds an image as a Base64 encoded PNG string.
 *
 */
@Binding(name = "ImageData")
@Deprecated
@Marker
@ConverterMarker
@Attributes(deprecated=false, nullable=false, required=true)
public class ImageData extends ValueConverter {

    /**
     * null means no image was set; convert then returns a 1x1 image.
     */
    private String encoded=null;

    public ImageData() {
    }

    public ImageData(Image data) {
        this.encoded = encodeImage(data);
    }

    @Binding
    @Attributes(nullable=false, required=true)
    public String getEncoded() {
        return encoded;
    }
    @Binding
    @Attributes(nullable=false, required=true)
    public void setEncoded(String encoded) {
        this.encoded=encoded;
    }
	@Override
	public Object convert(Lookup resolver) {
        try {
            if (encoded != null) {
                return decodeImage(encoded);
            }
        } catch (IllegalArgumentException itex) {
            // The IllegalArgumentException from decodeImage reaches the caller unchanged.
            throw itex;
        }
        // Fallback used only when encoded is null.
        return ImageFilters.createImage(1, 1, true);
	}
    private Image decodeImage( String encoded ) {
        try {
            // The MIME decoder ignores line separators, which matches the line-wrapped output of
            // the MIME encoder used in encodeImage.
            byte[] data=Base64.getMimeDecoder().decode(encoded);
            // ImageIO.read returns null when no installed reader recognises the bytes.
            return ImageIO.read(new ByteArrayInputStream(data));
        }  catch (IOException ioex) {
            throw new IllegalArgumentException("Unable to convert " + encoded + " to pixel stream");
        }
    }
        
    public String encodeImage( Image img ) {
        int[] markers = FontData.getMarkers();
        RenderedImage ri = null;
        // A RenderedImage is written directly only while the shared markers array is non-null;
        // otherwise it goes through the copy below like any other Image.
        if (img instanceof RenderedImage && markers != null) {
            ri = (RenderedImage) img;
        } else {
            // Draws the image into a new buffer sized from its reported width and height, so
            // ImageIO has a RenderedImage to write.
            final BufferedImage bi = ImageFilters.createImage(img.getWidth(null), img.getHeight(null), true);
            final Graphics g = bi.createGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
            ri = bi;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(ri, ("PNG"), baos);
            baos.close();
            final byte[] dt = baos.toByteArray();
            return Base64.getMimeEncoder().encodeToString(dt);
        } catch (IOException ioex) {
            // An IOException is rethrown as IllegalArgumentException, the same type decodeImage
            // uses.
            throw new IllegalArgumentException("Image not writable or unable to convert image to PNG encoded string.");
        }
    }

}
