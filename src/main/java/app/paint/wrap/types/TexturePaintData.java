/*
 * Stores a TexturePaint as its tile image and anchor rectangle and builds a new TexturePaint from
 * them in convert.
 */
package app.paint.wrap.types;

import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.geometry.Bounds;
import app.util.Marker;
import app.util.Attributes;

import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

@Deprecated
@Marker
@ConverterMarker
@Attributes(deprecated=true, nullable=false, required=true)
public class TexturePaintData extends ValueConverter {

    private BufferedImage image;
    private Bounds anchorRect;

    public TexturePaintData() {
        
    }
    
    public TexturePaintData(TexturePaint value) {
        this.image=value.getImage();
        Rectangle2D anchor=value.getAnchorRect();
        // The anchor is copied into the project's Bounds type; the image object is kept as
        // returned by the paint.
        this.anchorRect=new Bounds(anchor.getX(), anchor.getY(), anchor.getWidth(),anchor.getHeight());
    }

    @Override
    public Object convert(Lookup resolver) {
        // Both image and anchorRect must be set. TexturePaint scales one copy of the image to fill
        // the anchor rectangle and repeats it from there in every direction.
        return new TexturePaint(this.image, new Rectangle2D.Double(anchorRect.getX(), anchorRect.getY(), anchorRect.getWidth(), anchorRect.getHeight()));
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public Bounds getAnchorRect() {
        return anchorRect;
    }

    public void setAnchorRect(Bounds anchorRect) {
        this.anchorRect = anchorRect;
    }
    
}
