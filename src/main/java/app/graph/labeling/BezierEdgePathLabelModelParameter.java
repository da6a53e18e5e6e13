package app.graph.labeling;

import app.binding.Lookup;
import app.graph.labels.BezierEdgePathLabelModel;
import app.graph.labels.LabelModel;
import app.properties.BLD;
import app.properties.BOMConverter;
import app.properties.DefaultValue;
import A.A.A.properties.ValueConverter;
import app.util.Constraints;
import app.util.Marker;

/**
 * Serializable form of a label position on a Bezier edge path: a ratio along the path, a distance,
 * and an absolute flag, passed to BezierEdgePathLabelModel.createParameter.
 */
@Deprecated
@BLD(
   id = "BezierEdgePathLabelModelParameter"
)
@Marker
@Constraints(
   nullable = false,
   required = true,
   fixedContent = false
)
@BOMConverter
public final class BezierEdgePathLabelModelParameter extends ValueConverter {
	@DefaultValue(
			type = DefaultValue.ValueType.NULL
	)
	@BLD( id = "Model" )
	@Constraints( nullable = false, required = true )
	@BOMConverter
	public final LabelModel getModel() {
		return this.model;
	}

	@DefaultValue(
			type = DefaultValue.ValueType.NULL
	)
	@BLD( id = "Model" )
	@Constraints( nullable = false, required = true )
	@BOMConverter
	public final void setModel( LabelModel model ) {
		this.model = model;
	}

	@DefaultValue(
			doubleValue = 0.5,
			type = DefaultValue.ValueType.DOUBLE_TYPE
	)
	@BLD( id = "Ratio" )
	@Constraints( nullable = false, required = true )
	@BOMConverter
	public final double getRatio() {
		return this.ratio;
	}

	@DefaultValue(
			doubleValue = 0.5,
			type = DefaultValue.ValueType.DOUBLE_TYPE
	)
	@BLD( id = "Ratio" )
	@Constraints( nullable = false, required = true )
	@BOMConverter
	public final void setRatio( double ratio ) {
		this.ratio = ratio;
	}

	/**
	 * The distance starts at 0.0, matching its declared default of 0.
	 */
	@DefaultValue(
			intValue = 0,
			type = DefaultValue.ValueType.INT_TYPE
	)
	@BLD( id = "Distance" )
	@Constraints( nullable = false, required = true )
	@BOMConverter
	public final double getDistance() {
		return this.distance;
	}

	@DefaultValue(
			intValue = 0,
			type = DefaultValue.ValueType.INT_TYPE
	)
	@BLD( id = "Distance" )
	@Constraints( nullable = false, required = true )
	@BOMConverter
	public final void setDistance( double distance ) {
		this.distance = distance;
	}

	@DefaultValue(
			booleanValue = false,
			type = DefaultValue.ValueType.BOOLEAN_TYPE
	)
	@BLD( id = "Absolute" )
	@Constraints( nullable = false, required = true )
	@BOMConverter
	public final boolean isAbsolute() {
		return this.absolute;
	}

	@DefaultValue(
			booleanValue = false,
			type = DefaultValue.ValueType.BOOLEAN_TYPE
	)
	@BLD( id = "Absolute" )
	@Constraints( nullable = false, required = true )
	@BOMConverter
	public final void setAbsolute( boolean absolute ) {
		this.absolute = absolute;
	}

	/**
	 * The field would start at 0.0, so the constructor sets 0.5 to match the declared Ratio
	 * default.
	 */
	@BOMConverter
	public BezierEdgePathLabelModelParameter() {
		setRatio( 0.5 );
	}

	@Override
	@BOMConverter
	public Object convert( Lookup context ) {
		LabelModel lm = getModel();
		// Without a matching model, each call creates a new BezierEdgePathLabelModel rather than
		// reusing one.
		BezierEdgePathLabelModel m = lm instanceof BezierEdgePathLabelModel ? ( BezierEdgePathLabelModel )lm : new BezierEdgePathLabelModel();
		// The argument order is ratio, distance, absolute.
		return m.createParameter( getRatio(), getDistance(), isAbsolute() );
	}

	private LabelModel model;
	private double ratio;
	private double distance;
	private boolean absolute;
}
