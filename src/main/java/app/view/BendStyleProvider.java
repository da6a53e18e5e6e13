/*
 * Supplies the pen and the fill for a geometry style by reading two client properties off the
 * canvas, each keyed by its own Anchor. When a property is missing or holds the wrong type, it
 * falls back to a shared default: a frozen black pen, or a null template.
 */
package app.view;

import app.util.Attributes;

import app.binding.Component2;

import javax.annotation.Nonnull;

@Attributes(nullable = false, required = true, deprecated = false)
public class BendStyleProvider extends AbstractGeometryStyle {

    private static final Colour defaultPenStyle;
    private static final ViewportLimiter defaultBendTemplate;

    static {
        // The default pen is static and shared by every instance, so it is configured once here
        // and frozen only after its miter limit and dash style are set.
        defaultPenStyle = new Colour(Defaults.BLACK);
        defaultPenStyle.setMiterLimit(1.6f);
        defaultPenStyle.setDashStyle(NumberSeries.createDefault());
        defaultPenStyle.freeze();
        // Because the default template is null, createFill returns null whenever no usable
        // template is stored on the canvas.
        defaultBendTemplate = null;
    }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor penKey = new Anchor(BendStyleProvider.class, "PenKey");

    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final Anchor bendTemplateKey = new Anchor(BendStyleProvider.class, "BendTemplateKey");

    @Override
    protected Colour createBackdrop(Canvas canvas, Component2 owner) {
        final Object o = canvas.getClientProperty(penKey);
        // The instanceof test also covers a missing property, since a null value fails it and
        // yields the shared default pen.
        return o instanceof Colour ? (Colour) o : defaultPenStyle;
    }

    @Override
    protected ViewportLimiter createFill(Canvas canvas, Component2 owner) {
        final Object o = canvas.getClientProperty(bendTemplateKey);
        // Any value that is not a ViewportLimiter, null included, falls back to the null default.
        return o instanceof ViewportLimiter ? (ViewportLimiter) o : defaultBendTemplate;
    }
}
