package app.graph.labeling;

import app.binding.Lookup;
import app.graph.labels.Appearance;
import app.graph.labels.DelegatingLabelModel;
import app.graph.labels.DescriptorWrapperLabelModel;
import app.properties.BLD;
import app.properties.BOMConverter;
import A.A.A.properties.ValueConverter;
import app.util.Constraints;
import app.util.Marker;

/**
 * Serializable pair of an Appearance and a DescriptorWrapperLabelModel, which convert wraps in a
 * DelegatingLabelModel.
 */
@Deprecated
@BLD(
   id = "DescriptorWrapperLabelModelParameter"
)
@Marker
@Constraints(
   nullable = false,
   required = true,
   fixedContent = false
)
@BOMConverter
public final class DescriptorWrapperLabelModelParameter extends ValueConverter {
	@BLD(id = "Parameter")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final Appearance getParameter() {
		return this.parameter;
	}

	@BLD(id = "Parameter")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final void setParameter(Appearance parameter) {
		this.parameter = parameter;
	}

	@BLD(id = "Model")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final DescriptorWrapperLabelModel getModel() {
		return this.model;
	}

	@BLD(id = "Model")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final void setModel(DescriptorWrapperLabelModel model) {
		this.model = model;
	}

	@BOMConverter
	public DescriptorWrapperLabelModelParameter() {
	}

	/**
	 * Both values are stored as given, without checks.
	 */
	@BOMConverter
	public DescriptorWrapperLabelModelParameter(Appearance parameter, DescriptorWrapperLabelModel model) {
		this.parameter = parameter;
		this.model = model;
	}

	@Override
	@BOMConverter
	public Object convert(Lookup context) {
		// Without a model this returns null rather than a wrapper; the parameter is passed on as
		// is, even when it is null.
		return this.model == null ? null : new DelegatingLabelModel(this.parameter, this.model);
	}

	private DescriptorWrapperLabelModel model;
	private Appearance parameter;
}
