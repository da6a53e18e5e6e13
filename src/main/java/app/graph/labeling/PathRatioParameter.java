package app.graph.labeling;

import app.binding.Lookup;
import app.diagram.ports.location.EdgePathPortLocationModel;
import app.diagram.ports.location.OverlayFactory;
import app.properties.BLD;
import app.properties.BOMConverter;
import app.properties.DefaultValue;
import A.A.A.properties.ValueConverter;
import app.util.Constraints;
import app.util.Marker;

/**
 * Serializable ratio along an edge path, which convert turns into a port location through
 * EdgePathPortLocationModel.ratio.
 */
@Deprecated
@BLD(
   id = "PathRatioParameter"
)
@Marker
@Constraints(
   nullable = false,
   required = true,
   fixedContent = false
)
@BOMConverter
public class PathRatioParameter extends ValueConverter {
	@DefaultValue(type = DefaultValue.ValueType.NULL)
	@BLD(id = "Model")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final OverlayFactory getModel() {
		return this.model;
	}

	@DefaultValue(type = DefaultValue.ValueType.NULL)
	@BLD(id = "Model")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final void setModel(OverlayFactory model) {
		this.model = model;
	}

	@BOMConverter
	public PathRatioParameter() {
	}

	/**
	 * The ratio starts at 0.0, matching its declared default of 0.
	 */
	@DefaultValue(intValue = 0, type = DefaultValue.ValueType.INT_TYPE)
	@BLD(id = "Ratio")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final double getRatio() {
		return this.ratio;
	}

	@DefaultValue(intValue = 0, type = DefaultValue.ValueType.INT_TYPE)
	@BLD(id = "Ratio")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final void setRatio(double ratio) {
		this.ratio = ratio;
	}

	@Override
	@BOMConverter
	public Object convert(Lookup context) {
		OverlayFactory f = this.getModel();
		// A model of any other type, or null, falls back to EdgePathPortLocationModel.INSTANCE.
		EdgePathPortLocationModel epplm = f instanceof EdgePathPortLocationModel ? ( EdgePathPortLocationModel )f : EdgePathPortLocationModel.INSTANCE;
		return epplm.ratio(this.getRatio());
	}

	private OverlayFactory model;
	private double ratio;
}
