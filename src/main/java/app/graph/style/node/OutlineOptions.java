/*
 * Holds outline stroke settings (line width, miter limit, colour and a dashed flag) alongside a
 * BoxFigure fixed at construction and returned as the view state. The properties are plain fields
 * without validation, exposed through @Attributes, and clone makes a shallow copy.
 */
package app.graph.style.node;

import app.properties.DefaultValue;
import app.util.Attributes;
import app.view.Defaults;

import java.awt.Color;

import javax.annotation.Nonnull;

@Deprecated
@Attributes(required = false, exposed = true, inherited = false)
public class OutlineOptions implements NodeStyle, Cloneable {
	/**
	 * Final and shared with clones; the no-argument constructor supplies a new BoxFigure.
	 */
	private final BoxFigure renderer;
	private boolean dashed;
	private double lineWidth, miterLimit;
	private Color color;

	public OutlineOptions() {
		this(new BoxFigure());
	}

	public OutlineOptions(@Nonnull BoxFigure renderer) {
		// Defaults are width 3.0, black and miter limit 10.0; dashed stays false from field
		// initialisation.
		lineWidth = 3.0;
		color = Defaults.BLACK;
		miterLimit = 10.0;
		this.renderer = renderer;
	}

	@Attributes(exposed = true, required = false)
	public final double getLineWidth() {
		return lineWidth;
	}

	@Attributes(exposed = true, required = false)
	public final void setLineWidth(double value) {
		lineWidth = value;
	}

	@Attributes(exposed = true, required = false)
	public final double getMiterLimit() {
		return miterLimit;
	}

	@Attributes(exposed = true, required = false)
	public final void setMiterLimit(double value) {
		miterLimit = value;
	}

	@Attributes(exposed = true, required = false)
	@DefaultValue(classValue = Color.class, stringValue = "Black")
	public final Color getColor() {
		return color;
	}

	@Attributes(exposed = true, required = false)
	@DefaultValue(classValue = Color.class, stringValue = "Black")
	public final void setColor(Color value) {
		color = value;
	}

	@Override
	public final BoxFigure getViewState() {
		return renderer;
	}

	@Attributes(exposed = true, required = false)
	@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
	public final boolean isDashed() {
		return dashed;
	}

	@Attributes(exposed = true, required = false)
	@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
	public final void setDashed(boolean value) {
		dashed = value;
	}

	@Override
	public OutlineOptions clone() {
		try {
			return (OutlineOptions) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
		}
	}
}
