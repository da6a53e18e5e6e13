/*
 * Holds the inputs of an angled free node label placement as bound properties: four points (layout
 * ratio, layout offset, label ratio, label offset), an angle and a label model. In convert it
 * passes the four points and the angle to a FreeNodeLabelModel. The fields are set one by one
 * through the setters or all at once through the six-argument constructor. convert only reads
 * them, so repeated calls with unchanged fields pass the same values each time.
 */
package app.graph.labeling;

import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.util.Marker;
import app.binding.Lookup;
import app.graph.labels.FreeNodeLabelModel;
import app.graph.labels.LabelModel;
import app.geometry.Point;
import A.A.A.properties.ValueConverter;

import javax.annotation.Nonnull;

@Deprecated
@Binding(
   name = "RatioAnchoredLabelModelParameter"
)
@Marker
@Attributes(
   nullable = false,
   required = true)
public final class RatioAnchoredLabelModelParameter extends ValueConverter {
	@DefaultValue(
			stringValue = "0,0",
			classValue = Point.class
	)
	@Binding( name = "LayoutRatio" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final @Nonnull Point getLayoutRatio() {
		return layoutRatio;
	}

	@DefaultValue(
			stringValue = "0,0",
			classValue = Point.class
	)
	@Binding( name = "LayoutRatio" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final void setLayoutRatio(@Nonnull Point layoutRatio) {
		this.layoutRatio = layoutRatio;
	}

	@DefaultValue(
			stringValue = "0,0",
			classValue = Point.class
	)
	@Binding( name = "LayoutOffset" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final @Nonnull Point getLayoutOffset() {
		return layoutOffset;
	}

	@DefaultValue(
			stringValue = "0,0",
			classValue = Point.class
	)
	@Binding( name = "LayoutOffset" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final void setLayoutOffset(@Nonnull Point layoutOffset) {
		this.layoutOffset = layoutOffset;
	}

	@DefaultValue(
			stringValue = "0,0",
			classValue = Point.class
	)
	@Binding( name = "LabelRatio" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final @Nonnull Point getLabelRatio() {
		return labelRatio;
	}

	@DefaultValue(
			stringValue = "0,0",
			classValue = Point.class
	)
	@Binding( name = "LabelRatio" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final void setLabelRatio(@Nonnull Point labelRatio) {
		this.labelRatio = labelRatio;
	}

	@DefaultValue(
			stringValue = "0,0",
			classValue = Point.class
	)
	@Binding( name = "LabelOffset" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final @Nonnull Point getLabelOffset() {
		return labelOffset;
	}

	@DefaultValue(
			stringValue = "0,0",
			classValue = Point.class
	)
	@Binding( name = "LabelOffset" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final void setLabelOffset(@Nonnull Point labelOffset) {
		this.labelOffset = labelOffset;
	}

	@DefaultValue(
			doubleValue = 0.0,
			type = DefaultValue.AttributeType.DOUBLE_TYPE
	)
	@Binding( name = "Angle" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final double getAngle() {
		return angle;
	}

	@DefaultValue(
			doubleValue = 0.0,
			type = DefaultValue.AttributeType.DOUBLE_TYPE
	)
	@Binding( name = "Angle" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final void setAngle(double angle) {
		this.angle = angle;
	}

	@DefaultValue(
			type = DefaultValue.AttributeType.NULL
	)
	@Binding( name = "Model" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final LabelModel getModel() {
		return this.model;
	}

	@DefaultValue(
			type = DefaultValue.AttributeType.NULL
	)
	@Binding( name = "Model" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final void setModel(LabelModel model) {
		this.model = model;
	}

	@Marker
	public RatioAnchoredLabelModelParameter() {
	}

	@Marker
	public RatioAnchoredLabelModelParameter( @Nonnull Point layoutRatio, @Nonnull Point layoutOffset, @Nonnull Point labelRatio, @Nonnull Point labelOffset, double angle, LabelModel model ) {
		this.layoutRatio = layoutRatio;
		this.layoutOffset = layoutOffset;
		this.labelRatio = labelRatio;
		this.labelOffset = labelOffset;
		this.angle = angle;
		this.model = model;
	}

	@Override
	@Marker
	public Object convert( Lookup context ) {
		// Any model that is not a FreeNodeLabelModel, including null, is dropped here and replaced
		// by the shared FreeNodeLabelModel.INSTANCE below, so a model of the wrong type is not
		// reported.
		FreeNodeLabelModel m = this.model instanceof FreeNodeLabelModel ? ( FreeNodeLabelModel )this.model : null;
		if( m == null ) {
			m = FreeNodeLabelModel.INSTANCE;
		}
		// The stored model is not passed on; it only chooses which FreeNodeLabelModel builds the
		// parameter. The arguments go in this order: layout ratio, layout offset, label ratio,
		// label offset, then angle.
		return m.createAngledParameter( this.layoutRatio, this.layoutOffset, this.labelRatio, this.labelOffset, this.angle );
	}

	private Point layoutRatio = new Point();
	private Point layoutOffset = new Point();
	private Point labelRatio = new Point();
	private Point labelOffset = new Point();
	/**
	 * angle starts at 0.0, matching its declared default; model starts null, which convert maps to
	 * the shared instance.
	 */
	private double angle;
	private LabelModel model;
}
