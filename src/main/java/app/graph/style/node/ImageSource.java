/*
 * Holds an optional image, an optional clip path and a loaded flag for a node, together with an
 * ImageShape render state fixed at construction. Both shorter constructors chain to the
 * two-argument one, and clone yields a shallow copy.
 */
package app.graph.style.node;

import app.geometry.Path;
import app.properties.Binding;
import A.A.A.properties.AccessMode;
import app.properties.DefaultValue;
import app.util.Attributes;

import java.awt.Image;

import javax.annotation.Nullable;

@Binding(name = "BitmapSource")
@Attributes(deprecated = false, nullable = false, required = true)
public class ImageSource implements NodeStyle, Cloneable {

    private final ImageShape renderState;

    /** Initializes a new instance. */
    public ImageSource() { this(null, null); }

    public ImageSource(@Nullable Image image) { this(image, null); }

    public ImageSource(@Nullable final Image image, @Nullable final ImageShape state) {
        // A null state is replaced by a fresh ImageShape, so getViewState never returns null; a
        // state that is passed in is stored as is, so its creator still holds the same object.
        this.renderState = state != null ? state : new ImageShape();
        this.image = image;
    }

    @Override
    public final ImageShape getViewState() { return this.renderState; }

    /** Gets or sets an optional path. */
    private Path clipPath;
    @Nullable
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Attributes(required = true, nullable = false)
    public final Path getClipPath() { return this.clipPath; }
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Attributes(required = true, nullable = false)
    public final void setClipPath(@Nullable final Path value) { this.clipPath = value; }

    /** Gets or sets the image. */
    private Image image;

    @Nullable
    @Binding(access = AccessMode.HIDDEN)
    @Attributes(required = true, nullable = false)
    public Image getImage() { return this.image; }

    @Binding(access = AccessMode.HIDDEN)
    @Attributes(required = true, nullable = false)
    public void setImage(@Nullable final Image value) { this.image = value; }

    /** Gets or sets a value indicating whether this instance is loaded. */
    private boolean loaded;
    /**
     * Only stored here: no code in this class changes the flag apart from its setter, so it stays
     * false until a caller sets it.
     */
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    @Attributes(required = true, nullable = false)
    public final boolean isLoaded() { return this.loaded; }
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    @Attributes(required = true, nullable = false)
    public final void setLoaded(final boolean value) { this.loaded = value; }

    @Override
    public ImageSource clone() {
        try {
            // Object.clone copies field references, so the copy shares the same ImageShape, Image
            // and clip Path with the original.
            return (ImageSource) super.clone();
        } catch (final CloneNotSupportedException e) {
            // Not reached in practice, since the class implements Cloneable.
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }

}
