/*
 * Stores fill, smoothness, offset, start and end arrows and an enabled flag, together with a style
 * provider fixed at construction. The constructor sets defaults and rejects a null provider. The
 * arrow setters reject null, and the other setters store values as given, including a null fill.
 * clone makes a shallow copy, so copies share the provider, fill colour and arrow objects.
 */
package app.graph.style.node;

import app.properties.DefaultValue;
import app.util.Errors;
import app.util.Attributes;
import app.view.Colour;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Attributes(required = false, exposed = true, inherited = false)
public class ShapeOptions implements FillStyle, EndpointStyleable, Cloneable {
	/**
	 * Final, so clones keep the original's provider; the no-argument constructor creates an
	 * ArrowHandle.
	 */
	private final StyleProvider renderer;
	private double smoothness, offset;
	private Colour fill;
	private Arrow startArrow, endArrow;
	private boolean enabled;

	public ShapeOptions() {
		this(new ArrowHandle());
	}

	public ShapeOptions(@Nonnull ArrowHandle renderer) {
		// Defaults are a preset fill colour, smoothness 0.2, no arrows at either end and enabled;
		// offset stays 0.
		fill = Colour.preset08();
		smoothness = 0.2;
		startArrow =  Arrow.NONE;
		endArrow =  Arrow.NONE;
		enabled = true;

		// Checked after the defaults are set, but a null here still aborts construction with the
		// error from Errors.nullNamed.
		if (renderer == null) {
			throw Errors.nullNamed("renderer");
		}
		this.renderer = renderer;
	}

	@Attributes(exposed = true, required = false)
	@DefaultValue(classValue = Colour.class, stringValue = "Black")
	@Nullable
	public final Colour getFill() {
		return fill;
	}

	@Attributes(exposed = true, required = false)
	@DefaultValue(classValue = Colour.class, stringValue = "Black")
	public final void setFill(@Nullable Colour value) {
		// Null is accepted here, unlike in the arrow setters.
		fill = value;
	}

	@Attributes(exposed = true, required = false)
	@DefaultValue(type = DefaultValue.AttributeType.INT_TYPE, intValue = 0)
	public final double getOffset() {
		return offset;
	}

	@Attributes(exposed = true, required = false)
	@DefaultValue(type = DefaultValue.AttributeType.INT_TYPE, intValue = 0)
	public final void setOffset(double value) {
		// No range check; any double is stored.
		offset = value;
	}

	@Attributes(exposed = true, required = false)
	@DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.2)
	public final double getSmoothness() {
		return smoothness;
	}

	@Attributes(exposed = true, required = false)
	@DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.2)
	public final void setSmoothness(double value) {
		smoothness = value;
	}

	@Attributes(exposed = true, required = false)
	@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
	public final boolean isEnabled() {
		return enabled;
	}

	@Attributes(exposed = true, required = false)
	@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
	public final void setEnabled(boolean value) {
		enabled = value;
	}

	@Override
	@Nonnull
	@Attributes(required = false, exposed = true)
	@DefaultValue(classValue = NoArrowHead.class, stringValue = "None")
	public final Arrow getStartStyle() {
		return startArrow;
	}

	@Attributes(required = false, exposed = true)
	@DefaultValue(classValue = NoArrowHead.class, stringValue = "None")
	public final void setStartArrow(@Nonnull Arrow value) {
		// Rejects null so that getStartStyle keeps returning a non-null arrow, as its annotation
		// promises.
		if (value == null) {
			throw Errors.nullNamed("value");
		}

		startArrow = value;
	}

	@Override
	@Nonnull
	@Attributes(required = false, exposed = true)
	@DefaultValue(classValue = NoArrowHead.class, stringValue = "None")
	public final Arrow getEndStyle() {
		return endArrow;
	}

	@Attributes(required = false, exposed = true)
	@DefaultValue(classValue = NoArrowHead.class, stringValue = "None")
	public final void setEndArrow(@Nonnull Arrow value) {
		// Follows the same null rule as setStartArrow, keeping getEndStyle non-null.
		if (value == null) {
			throw Errors.nullNamed("value");
		}

		endArrow = value;
	}

	@Override
	public final StyleProvider getStyleProvider() {
		return renderer;
	}

	@Override
	public ShapeOptions clone() {
		try {
			return (ShapeOptions) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
		}
	}
}
