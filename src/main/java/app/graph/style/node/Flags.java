package app.graph.style.node;

import app.binding.Binding;
import app.geometry.Insets;
import app.geometry.OrientedRect;
import app.geometry.Point;
import app.view.input.ToolContext;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Finds the link under a point of a label whose text is HTML, laid out as {@link TextLabelRenderer}
 * paints it: inside the label's layout, inset by the style's insets.
 */
final class Flags {

    private Flags() {
    }

    /**
     * The link under the point, or {@code null} when the text is no HTML or the point is not on a
     * link. The URL is {@code null} when the link's target is no valid URL; the text is the target.
     */
    @Nullable
    static LabelStyle.ResourceSource resolveSource(@Nullable ToolContext context, @Nonnull Binding label,
                                                   @Nonnull LabelStyle style, @Nonnull Point point) {
        String text = label.getName();
        // Only HTML text can hold links. Plain text ends the search before any layout work.
        if (!BasicHTML.isHTMLString(text)) {
            return null;
        }
        OrientedRect layout = label.getExtent();
        Point2D local;
        try {
            // Inverting the layout transform with autoFlip on brings the point into the label's
            // upright local system, with the origin at the upper left.
            local = Helper.createTransform(null, layout, true)
                    .inverseTransform(new Point2D.Double(point.x, point.y), null);
        } catch (NoninvertibleTransformException e) {
            return null;
        }
        Insets insets = style.getInsets();
        JLabel host = new JLabel(text);
        // The font must be the style's, so that line breaks and character positions match the
        // painted text.
        host.setFont(style.getFont());
        // Swing stores the HTML view under this key when the label's text is HTML. Without a view
        // there is nothing to hit-test.
        View view = (View) host.getClientProperty(BasicHTML.propertyKey);
        if (view == null) {
            return null;
        }
        // The casts truncate. When the insets exceed the layout, the width or height is negative
        // and no point is contained.
        Rectangle area = new Rectangle(0, 0,
                (int) (layout.getWidth() - insets.left - insets.right),
                (int) (layout.getHeight() - insets.top - insets.bottom));
        float x = (float) (local.getX() - insets.left);
        float y = (float) (local.getY() - insets.top);
        if (!area.contains(x, y)) {
            return null;
        }
        // The model offset of the character nearest the point.
        int offset = view.viewToModel(x, y, area, new Position.Bias[1]);
        Document document = view.getDocument();
        if (!(document instanceof HTMLDocument)) {
            return null;
        }
        Element element = ((HTMLDocument) document).getCharacterElement(offset);
        // Swing's HTML documents keep an anchor's attributes under the A tag as an attribute set.
        // Any other value means the character is not in a link.
        Object anchor = element.getAttributes().getAttribute(HTML.Tag.A);
        if (!(anchor instanceof AttributeSet)) {
            return null;
        }
        Object href = ((AttributeSet) anchor).getAttribute(HTML.Attribute.HREF);
        if (href == null) {
            return null;
        }
        URL url;
        try {
            url = new URL(href.toString());
        } catch (MalformedURLException e) {
            // A target that is no valid URL, such as a relative one, still yields a result, with
            // the text kept and the URL null.
            url = null;
        }
        return new LabelStyle.ResourceSource(url, href.toString(), element);
    }
}
