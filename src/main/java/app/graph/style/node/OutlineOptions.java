package app.graph.style.node;

import A.A.A.properties.Annotation2;
import app.util.Requirements;
import app.view.Defaults;

import java.awt.Color;

import javax.annotation.Nonnull;

@Deprecated
@Requirements(required = false, exposed = true, inherited = false)
public class OutlineOptions implements NodeStyle, Cloneable {
	private final BoxFigure renderer;
	private boolean dashed;
	private double lineWidth, miterLimit;
	private Color color;

	public OutlineOptions() {
		this(new BoxFigure());
	}

	public OutlineOptions(@Nonnull BoxFigure renderer) {
		lineWidth = 3.0;
		color = Defaults.BLACK;
		miterLimit = 10.0;
		// The renderer is stored without a null check, so a null passed here is what getViewState
		// returns.
		this.renderer = renderer;
	}

	@Requirements(exposed = true, required = false)
	public final double getLineWidth() {
		return lineWidth;
	}

	@Requirements(exposed = true, required = false)
	public final void setLineWidth(double value) {
		lineWidth = value;
	}

	@Requirements(exposed = true, required = false)
	public final double getMiterLimit() {
		return miterLimit;
	}

	@Requirements(exposed = true, required = false)
	public final void setMiterLimit(double value) {
		miterLimit = value;
	}

	@Requirements(exposed = true, required = false)
	@Annotation2(label = "Black",
			type = Color.class)
	public final Color getColor() {
		return color;
	}

	@Requirements(exposed = true, required = false)
	@Annotation2(label = "Black",
			type = Color.class)
	public final void setColor(Color value) {
		color = value;
	}

	@Override
	public final BoxFigure getViewState() {
		return renderer;
	}

	@Requirements(exposed = true, required = false)
	@Annotation2(flag = false,
			valueType = Annotation2.AttributeType.BOOLEAN_TYPE)
	public final boolean isDashed() {
		return dashed;
	}

	@Requirements(exposed = true, required = false)
	@Annotation2(flag = false,
			valueType = Annotation2.AttributeType.BOOLEAN_TYPE)
	public final void setDashed(boolean value) {
		dashed = value;
	}

	@Override
	public OutlineOptions clone() {
		try {
			// The copy is shallow: the clone shares the renderer with the original.
			return (OutlineOptions) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
		}
	}
}
