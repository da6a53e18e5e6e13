package app.graph.style.node;

import A.A.A.properties.Annotation2;
import app.util.Errors;
import app.util.Requirements;
import app.view.Colour;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Requirements(required = false, exposed = true, inherited = false)
public class ShapeOptions implements FillStyle, EndpointStyleable, Cloneable {
	private final StyleProvider renderer;
	private double smoothness, offset;
	private Colour fill;
	private Arrow startArrow, endArrow;
	private boolean enabled;

	public ShapeOptions() {
		this(new ArrowHandle());
	}

	public ShapeOptions(@Nonnull ArrowHandle renderer) {
		fill = Colour.black();
		smoothness = 0.2;
		startArrow =  Arrow.CIRCLE_ARROW;
		endArrow =  Arrow.CIRCLE_ARROW;
		enabled = true;

		// Checked after the defaults are set but before the final field is assigned. A null
		// renderer therefore never yields an instance.
		if (renderer == null) {
			throw Errors.nullNamed("renderer");
		}
		this.renderer = renderer;
	}

	@Requirements(exposed = true, required = false)
	@Annotation2(label = "Black",
			type = Colour.class)
	@Nullable
	public final Colour getFill() {
		return fill;
	}

	/**
	 * Null is accepted here, so getFill may return null. The arrow setters reject null.
	 */
	@Requirements(exposed = true, required = false)
	@Annotation2(label = "Black",
			type = Colour.class)
	public final void setFill(@Nullable Colour value) {
		fill = value;
	}

	@Requirements(exposed = true, required = false)
	@Annotation2(order = 0,
			valueType = Annotation2.AttributeType.INT_TYPE)
	public final double getOffset() {
		return offset;
	}

	@Requirements(exposed = true, required = false)
	@Annotation2(order = 0,
			valueType = Annotation2.AttributeType.INT_TYPE)
	public final void setOffset(double value) {
		offset = value;
	}

	@Requirements(exposed = true, required = false)
	@Annotation2(defaultValue = 0.2,
			valueType = Annotation2.AttributeType.DOUBLE_TYPE)
	public final double getSmoothness() {
		return smoothness;
	}

	/**
	 * Keep 0.2 in the annotation in step with the value set in the constructor.
	 */
	@Requirements(exposed = true, required = false)
	@Annotation2(defaultValue = 0.2,
			valueType = Annotation2.AttributeType.DOUBLE_TYPE)
	public final void setSmoothness(double value) {
		smoothness = value;
	}

	@Requirements(exposed = true, required = false)
	@Annotation2(flag = true,
			valueType = Annotation2.AttributeType.BOOLEAN_TYPE)
	public final boolean isEnabled() {
		return enabled;
	}

	@Requirements(exposed = true, required = false)
	@Annotation2(flag = true,
			valueType = Annotation2.AttributeType.BOOLEAN_TYPE)
	public final void setEnabled(boolean value) {
		enabled = value;
	}

	@Override
	@Nonnull
	@Requirements(required = false, exposed = true)
	@Annotation2(label = "None",
			type = NoArrowHead.class)
	public final Arrow getStartStyle() {
		return startArrow;
	}

	@Requirements(required = false, exposed = true)
	@Annotation2(label = "None",
			type = NoArrowHead.class)
	public final void setStartArrow(@Nonnull Arrow value) {
		// Rejecting null keeps the @Nonnull contract of getStartStyle.
		if (value == null) {
			throw Errors.nullNamed("value");
		}

		startArrow = value;
	}

	@Override
	@Nonnull
	@Requirements(required = false, exposed = true)
	@Annotation2(label = "None",
			type = NoArrowHead.class)
	public final Arrow getEndStyle() {
		return endArrow;
	}

	@Requirements(required = false, exposed = true)
	@Annotation2(label = "None",
			type = NoArrowHead.class)
	public final void setEndArrow(@Nonnull Arrow value) {
		if (value == null) {
			throw Errors.nullNamed("value");
		}

		endArrow = value;
	}

	@Override
	public final StyleProvider getRenderer() {
		return renderer;
	}

	@Override
	public ShapeOptions clone() {
		try {
			// The copy is shallow: the clone shares the renderer and the fill Colour reference
			// with the original.
			return (ShapeOptions) super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached while the class implements Cloneable.
			throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
		}
	}
}
