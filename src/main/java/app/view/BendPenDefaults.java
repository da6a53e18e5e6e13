package app.view;

import app.util.Attributes;

import javax.annotation.Nonnull;

import app.binding.Component2;

/**
 * Style handler with a dashed default pen whose pen and bend template
 * can be overridden through client properties of the canvas
 */
@Attributes(nullable=false, required=true, deprecated=false)
public class BendPenDefaults extends AbstractGeometryStyle {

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
		PEN_KEY = new Anchor(BendPenDefaults.class, "PenKey");
		BEND_TEMPLATE_KEY = new Anchor(BendPenDefaults.class, "BendTemplateKey");

		// The default pen is 5 wide and dashed, and is frozen before it is shared.
		defaultPen = new Colour(Defaults.LIGHT_GRAY, 5.0);
		defaultPen.setMiterLimit(1.6f);            
		defaultPen.setDashStyle(NumberSeries.createSpaced());
		BendPenDefaults.defaultPen.freeze();
		// There is no default bend template, so createFill returns null unless the canvas sets
		// one.
		defaultBendTemplate = null;
	}

	/**
	 * Gets the pen from the canvas client property or the default pen.
	 *
	 * @param dev Canvas whose client property is checked
	 * @param context Current context the visual state is representing
	 * @return Pen to use
	 */
	@Override
	protected Colour createBackdrop (Canvas dev, Component2 context) {
		Object result = dev.getClientProperty(PEN_KEY);
		// A client property wins only when it is a Colour; any other value falls back to the
		// default pen.
		return (result instanceof Colour) ? (Colour)result : defaultPen;
	}

	/**
	 * Gets the bend template from the canvas client property or the default one.
	 *
	 * @param dev Canvas whose client property is checked
	 * @param context Current context the visual state is representing
	 * @return Bend template to use
	 */
	@Override
	protected ViewportLimiter createFill (Canvas dev, Component2 context) {
		Object result = dev.getClientProperty(BEND_TEMPLATE_KEY);
		// Any value that is not a ViewportLimiter, or none, yields the null default.
		return (result instanceof ViewportLimiter) ? (ViewportLimiter)result : defaultBendTemplate;
	}

	





}
