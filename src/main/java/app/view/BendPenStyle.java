/*
 * Supplies the pen and bend template for a geometry style. Each lookup first reads a client
 * property of the canvas under its anchor key. When that property is missing or of another type,
 * it falls back to a static default that the class initializer builds once and shares.
 */
package app.view;

import app.util.Attributes;

import javax.annotation.Nonnull;

import app.binding.Component2;

/**
 * Style handler whose pen and bend template can be overridden
 * through client properties of the canvas
 */
@Attributes(nullable=false, required=true, deprecated=false)
public class BendPenStyle extends AbstractGeometryStyle {

    private static final Colour    defaultPen;
    private static final ViewportLimiter defaultBendTemplate;

    /**
     * Anchor key for the pen style
     */
    @Nonnull
    @Attributes(nullable=false, required=true)
    public static final Anchor PEN_KEY;
    /**
     * Anchor key for the bend template
     */
    @Nonnull
    @Attributes(nullable=false, required=true)
    public static final Anchor BEND_TEMPLATE_KEY;


    static {
        PEN_KEY = new Anchor(BendPenStyle.class, "Pen");
        BEND_TEMPLATE_KEY = new Anchor(BendPenStyle.class, "BendTemplateKey");
        defaultPen = new Colour(Defaults.LIGHT_GRAY, 3.0);
        defaultPen.setMiterLimit(1.6f);
        defaultPen.freeze();
        {
            // The default bend template comes from the shared visual templates under the
            // DefaultBendDrawing anchor; if that entry is absent or not a ViewportLimiter, the
            // default stays null and createFill may return null.
            Object item = VisualTemplates.getVisualTemplates().get(new Anchor("DefaultBendDrawing"));
            defaultBendTemplate = (item instanceof ViewportLimiter) ? (ViewportLimiter)item : null;
        }
    }


    @Override
    protected Colour createBackdrop (Canvas dev, Component2 context) {
       // The instanceof check means a property of any other type is ignored rather than causing a
       // cast failure.
       Object result = dev.getClientProperty(PEN_KEY);
       return (result instanceof Colour) ? (Colour)result : defaultPen;
    }

    @Override
    protected ViewportLimiter createFill (Canvas dev, Component2 context) {
        Object result = dev.getClientProperty(BEND_TEMPLATE_KEY);
        return (result instanceof ViewportLimiter) ? (ViewportLimiter)result : defaultBendTemplate;
    }

}
