/*
 * Holds a port location model and a ratio as bound properties and, in convert, asks an
 * EdgePathPortLocationModel for the location at that ratio. Both fields start at their declared
 * defaults: a null model and a ratio of 0.0.
 */
package app.graph.labeling;

import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.util.Marker;
import app.binding.Lookup;
import app.diagram.ports.location.EdgePathPortLocationModel;
import app.diagram.ports.location.OverlayFactory;
import A.A.A.properties.ValueConverter;

@Deprecated
@Binding(
   name = "PathRatioParameter"
)
@Marker
@Attributes(
   nullable = false,
   required = true)
public class PathRatioParameter extends ValueConverter {
	@DefaultValue(type = DefaultValue.AttributeType.NULL)
	@Binding(name = "Model")
	@Attributes(nullable = false, required = true)
	@Marker
	public final OverlayFactory getModel() {
		return this.model;
	}

	@DefaultValue(type = DefaultValue.AttributeType.NULL)
	@Binding(name = "Model")
	@Attributes(nullable = false, required = true)
	@Marker
	public final void setModel(OverlayFactory model) {
		this.model = model;
	}

	@Marker
	public PathRatioParameter() {
	}

	@DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
	@Binding(name = "Ratio")
	@Attributes(nullable = false, required = true)
	@Marker
	public final double getRatio() {
		return this.ratio;
	}

	@DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
	@Binding(name = "Ratio")
	@Attributes(nullable = false, required = true)
	@Marker
	public final void setRatio(double ratio) {
		this.ratio = ratio;
	}

	@Override
	@Marker
	public Object convert(Lookup context) {
		OverlayFactory f = this.getModel();
		// A model of any other type, or null, falls back to the shared
		// EdgePathPortLocationModel.INSTANCE, so an unset model still produces a location.
		// Example: with nothing set, convert returns INSTANCE.ratio(0.0).
		EdgePathPortLocationModel epplm = f instanceof EdgePathPortLocationModel ? ( EdgePathPortLocationModel )f : EdgePathPortLocationModel.INSTANCE;
		return epplm.ratio(this.getRatio());
	}

	private OverlayFactory model;
	private double ratio;
}
