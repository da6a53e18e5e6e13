/*
 * Pairs an Appearance with a DescriptorWrapperLabelModel as two bound properties and, in convert,
 * wraps them into a DelegatingLabelModel. The two-argument constructor fills both fields at once,
 * the same as calling both setters.
 */
package app.graph.labeling;

import app.properties.Binding;
import app.util.Attributes;
import app.util.Marker;
import app.binding.Lookup;
import app.graph.labels.Appearance;
import app.graph.labels.DelegatingLabelModel;
import app.graph.labels.DescriptorWrapperLabelModel;
import A.A.A.properties.ValueConverter;

@Deprecated
@Binding(
   name = "DescriptorWrapperLabelModelParameter"
)
@Marker
@Attributes(
   nullable = false,
   required = true)
public final class DescriptorWrapperLabelModelParameter extends ValueConverter {
	@Binding(name = "Parameter")
	@Attributes(nullable = false, required = true)
	@Marker
	public final Appearance getParameter() {
		return this.parameter;
	}

	@Binding(name = "Parameter")
	@Attributes(nullable = false, required = true)
	@Marker
	public final void setParameter(Appearance parameter) {
		this.parameter = parameter;
	}

	@Binding(name = "Model")
	@Attributes(nullable = false, required = true)
	@Marker
	public final DescriptorWrapperLabelModel getModel() {
		return this.model;
	}

	@Binding(name = "Model")
	@Attributes(nullable = false, required = true)
	@Marker
	public final void setModel(DescriptorWrapperLabelModel model) {
		this.model = model;
	}

	@Marker
	public DescriptorWrapperLabelModelParameter() {
	}

	@Marker
	public DescriptorWrapperLabelModelParameter(Appearance parameter, DescriptorWrapperLabelModel model) {
		this.parameter = parameter;
		this.model = model;
	}

	@Override
	@Marker
	public Object convert(Lookup context) {
		// Only a null model yields null; a null parameter with a model set is still handed to
		// DelegatingLabelModel. Each call builds a new DelegatingLabelModel, so results are not
		// shared between calls.
		return this.model == null ? null : new DelegatingLabelModel(this.parameter, this.model);
	}

	private DescriptorWrapperLabelModel model;
	private Appearance parameter;
}
