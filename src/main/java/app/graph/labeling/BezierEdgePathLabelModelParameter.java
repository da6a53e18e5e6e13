/*
 * Holds the settings for placing a label along a Bezier edge path (a label model, a ratio, a
 * distance and an absolute flag) as bound properties, and turns them into a label parameter in
 * convert. Each getter and setter pair shares one binding name and one declared default. The
 * setters only store values, and convert reads the stored fields when it is called, so the order
 * of the setter calls does not matter.
 */
package app.graph.labeling;

import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.util.Marker;
import app.binding.Lookup;
import app.graph.labels.BezierEdgePathLabelModel;
import app.graph.labels.LabelModel;
import A.A.A.properties.ValueConverter;

@Deprecated
@Binding(
   name = "BezierEdgePathLabelModelParameter"
)
@Marker
@Attributes(
   nullable = false,
   required = true)
public final class BezierEdgePathLabelModelParameter extends ValueConverter {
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
	public final void setModel( LabelModel model ) {
		this.model = model;
	}

	@DefaultValue(
			doubleValue = 0.5,
			type = DefaultValue.AttributeType.DOUBLE_TYPE
	)
	@Binding( name = "Ratio" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final double getRatio() {
		return this.ratio;
	}

	@DefaultValue(
			doubleValue = 0.5,
			type = DefaultValue.AttributeType.DOUBLE_TYPE
	)
	@Binding( name = "Ratio" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final void setRatio( double ratio ) {
		this.ratio = ratio;
	}

	@DefaultValue(
			intValue = 0,
			type = DefaultValue.AttributeType.INT_TYPE
	)
	@Binding( name = "Distance" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final double getDistance() {
		return this.distance;
	}

	@DefaultValue(
			intValue = 0,
			type = DefaultValue.AttributeType.INT_TYPE
	)
	@Binding( name = "Distance" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final void setDistance( double distance ) {
		this.distance = distance;
	}

	@DefaultValue(
			booleanValue = false,
			type = DefaultValue.AttributeType.BOOLEAN_TYPE
	)
	@Binding( name = "Absolute" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final boolean isAbsolute() {
		return this.absolute;
	}

	@DefaultValue(
			booleanValue = false,
			type = DefaultValue.AttributeType.BOOLEAN_TYPE
	)
	@Binding( name = "Absolute" )
	@Attributes( nullable = false, required = true )
	@Marker
	public final void setAbsolute( boolean absolute ) {
		this.absolute = absolute;
	}

	@Marker
	public BezierEdgePathLabelModelParameter() {
		// Without this call ratio would start at the field default 0.0, not the 0.5 declared in
		// the Ratio default annotations; distance and absolute keep 0.0 and false, which match
		// their declared defaults.
		setRatio( 0.5 );
	}

	@Override
	@Marker
	public Object convert( Lookup context ) {
		// A model that is not a BezierEdgePathLabelModel, null included, is replaced by a fresh
		// BezierEdgePathLabelModel built on every call, so two calls then return parameters from
		// different model instances.
		LabelModel lm = getModel();
		BezierEdgePathLabelModel m = lm instanceof BezierEdgePathLabelModel ? ( BezierEdgePathLabelModel )lm : new BezierEdgePathLabelModel();
		// Example: with only the constructor run, this asks the fresh model for
		// createParameter(0.5, 0.0, false).
		return m.createParameter( getRatio(), getDistance(), isAbsolute() );
	}

	private LabelModel model;
	private double ratio;
	private double distance;
	private boolean absolute;
}
