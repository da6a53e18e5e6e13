package app.graph.style.node;

import app.binding.Binding;
import app.geometry.Insets;
import app.geometry.Point;
import app.properties.DefaultValue;

import app.util.Errors;
import app.util.Attributes;
import app.view.Colour;
import app.view.input.ToolContext;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.net.URL;

import javax.swing.text.Element;

/**
 * Label style holding the {@link TextLabelRenderer}, font, colors and insets used for labels.
 */
@Attributes(required = true, deprecated = true, nullable = false)
public class LabelStyle implements Cloneable, NodeView {
    private TextLabelRenderer renderer;
    private Color color;
    private boolean visible = true;
    private Paint fill;
    private Colour outline;
    /**
     * Shared by the no-argument constructor and the field default.
     */
    static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);
    /**
     * Label text font
     */
    private Font font = DEFAULT_FONT;

    /**
     * Matches the defaultValue "2" declared on getInsets and setInsets.
     */
    private Insets insets = new Insets(2d);
    private boolean wrapping = false;
    private boolean autoSize = true;

    public LabelStyle() {
        this(new TextLabelRenderer(), DEFAULT_FONT, Color.BLACK);
    }

    public LabelStyle(Font font) {
        this(new TextLabelRenderer(), font, Color.BLACK);
    }

    public LabelStyle(Font font, Color color) {
        this(new TextLabelRenderer(), font, color);
    }

    /**
     * Assigns font and color without the null checks that setFont and setColor apply.
     */
    public LabelStyle(TextLabelRenderer labelPart, Font font, Color color) {
        this.renderer = labelPart;
        this.font = font;
        this.color = color;
    }

    /**
     * Fill and outline have no default and may be null.
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    public final Paint getFill() {
        return fill;
    }

    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    public final void setFill(Paint value) {
        fill = value;
    }

    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    public final Colour getOutline() {
        return this.outline;
    }

    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    public final void setOutline(Colour value) {
        outline = value;
    }

    /**
     * Returns the renderer passed to the constructor.
     */
    @Override
    public final TextLabelRenderer getArrowHead() {
        return this.renderer;

    }

    public final Font getFont() {
        return font;
    }

    public final void setFont(Font value) {
        if (value == null)
            throw Errors.invalidArgument("value cannot be null!", "value");
        this.font = value;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public final boolean isVisible() {
        return this.visible;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public final void setVisible(boolean value) {
        this.visible = value;
    }

    /**
     * The declared default "Black" matches Color.BLACK used by the constructors.
     */
    @DefaultValue(classValue = Color.class, stringValue = "Black")
    public final Color getColor() {
        return this.color;
    }

    @DefaultValue(classValue = Color.class, stringValue = "Black")
    public final void setColor(Color value) {
        if (value == null)
            throw Errors.invalidArgument("value cannot be null!", "value");
        this.color = value;
    }

    @Override
    public LabelStyle clone() {
        // The copy is shallow, so renderer, font, insets and paints are shared with the original.
        // The catch cannot run, because this class implements Cloneable.
        try {
            return (LabelStyle) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }

    @DefaultValue(classValue = Insets.class, stringValue = "2")
    public Insets getInsets() {
        return insets;
    }

    @DefaultValue(classValue = Insets.class, stringValue = "2")
    public void setInsets(Insets insets) {
        if (insets == null)
            throw Errors.invalidArgument("value cannot be null!", "insets");
        this.insets = insets;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public boolean isWrapping() {
        return wrapping;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    /**
     * <p>
     * Default value is {@code true}.
     * </p>
     *
     * @return whether auto sizing is enabled
     */
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public boolean isAutoSize() {
        return autoSize;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    private boolean htmlEnabled = true;
    private boolean fractionalMetrics;
    private boolean gradientTransform;

    /**
     * Whether text in HTML markup is drawn as HTML.
     */
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public boolean isHtmlEnabled() {
        return htmlEnabled;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public void setHtmlEnabled(boolean htmlEnabled) {
        this.htmlEnabled = htmlEnabled;
    }

    /**
     * Whether the text is measured and drawn with fractional font metrics.
     */
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public boolean isFractionalMetrics() {
        return fractionalMetrics;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public void setFractionalMetrics(boolean fractionalMetrics) {
        this.fractionalMetrics = fractionalMetrics;
    }

    /**
     * Whether a gradient fill is stretched onto the label's box.
     */
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public boolean isGradientTransform() {
        return gradientTransform;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public void setGradientTransform(boolean gradientTransform) {
        this.gradientTransform = gradientTransform;
    }

    /**
     * Resolves the resource source for the given context, item and point.
     *
     * @param context the ToolContext
     * @return the resource source
     */
    public ResourceSource resolveSource(ToolContext context, Binding binding, Point point) {
        return Flags.resolveSource(context, binding, this, point);
    }

    /**
     * A resource source given by a URL and/or a text, together with the element it was determined from.
     */
    public static class ResourceSource {
        private final URL url;
        private final String text;
        private final Element element;

        /**
         * Creates a new instance indicating a resource source with the given URL and text.
         *
         * @param url  the URL of the resource, or {@code null}
         * @param text the additional text for the resource, or {@code null}
         */
        public ResourceSource(URL url, String text, Element element) {
            this.url = url;
            this.text = text;
            this.element = element;
        }

        /**
         * Returns the additional text for the resource, or {@code null}.
         *
         * @return the additional text for the resource, or {@code null}
         */
        public String getText() {
            return text;
        }

        /**
         * Returns the URL to the resource, or {@code null}.
         *
         * @return the URL to the resource, or {@code null}
         */
        public URL getUrl() {
            return url;
        }

        /**
         * Returns the element that determined the ResourceSource.
         *
         * @return the element that determined the ResourceSource
         */
        public Element getElement() {
            return element;
        }

        /**
         * Returns the URL in external form, or the text if there is no URL.
         *
         * @return a string representation
         */
        @Override
        public String toString() {
            // Returns null when both url and text are null.
            return url == null ? text : url.toExternalForm();
        }

        /**
         * Returns whether this resource source and the given one indicate accessing the same resource.<br/>
         * <p>
         * Use this method instead of {@code equals}, which checks for object identity.
         * </p>
         *
         * @param other the other resource source to compare to
         * @return whether this resource source and the given one indicate accessing the same resource
         */
        public boolean sameAs(ResourceSource other) {
            // other must not be null unless it is this object, since other.text is read directly.
            // The element is not compared.
            if (this == other) {
                return true;
            }
            if (text != null ? !text.equals(other.text) : other.text != null) {
                return false;
            }
            return url != null ? other.url != null && sameUrl(url, other.url) : other.url == null;
        }

        private static boolean sameUrl(URL u1, URL u2) {
            // Compares external forms instead of using URL.equals, which may resolve host names.
            return u1.toExternalForm().equals(u2.toExternalForm());
        }
    }
}
