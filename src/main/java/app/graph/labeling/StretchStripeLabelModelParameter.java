/*
 * Holds a stretch side and an optional label model as bound properties and, in convert, asks a
 * StretchStripeLabelModel for the parameter at that side. When the model behind
 * StretchStripeLabelModel.northPosition is passed to the two-argument constructor, it is stored as
 * null. convert maps null back to that same model, so it stays the implied default.
 */
package app.graph.labeling;

import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.util.Marker;
import app.binding.Lookup;
import app.graph.labels.LabelModel;
import app.graph.labels.StretchStripeLabelModel;
import app.graph.labels.StretchStripeLabelModel.StretchSide;
import A.A.A.properties.ValueConverter;

import javax.annotation.Nonnull;

@Deprecated
@Binding(
   name = "StretchStripeLabelModelParameter"
)
@Marker
@Attributes(
   nullable = false,
   required = true)
public class StretchStripeLabelModelParameter extends ValueConverter {
	@Marker
	public StretchStripeLabelModelParameter() {
	}

	@Marker
	public StretchStripeLabelModelParameter(@Nonnull StretchStripeLabelModel.StretchSide side) {
		this.position = side;
	}

	@Marker
	public StretchStripeLabelModelParameter(@Nonnull StretchStripeLabelModel.StretchSide side, LabelModel model) {
		this.position = side;
		// This is an identity comparison: only that exact model instance becomes null, and any
		// other model, including an equal but distinct one, is stored.
		this.model = model == StretchStripeLabelModel.northPosition.getModel() ? null : model;
	}

	@Binding(name = "Position")
	@Attributes(nullable = false, required = true)
	@Marker
	public final @Nonnull StretchSide getPosition() {
		return this.position;
	}

	@Binding(name = "Position")
	@Attributes(nullable = false, required = true)
	@Marker
	public final void setPosition(@Nonnull StretchSide value) {
		this.position = value;
	}

	@DefaultValue(type = DefaultValue.AttributeType.NULL)
	@Binding(name = "Model")
	@Attributes(nullable = false, required = true)
	@Marker
	public final LabelModel getModel() {
		return this.model;
	}

	@DefaultValue(type = DefaultValue.AttributeType.NULL)
	@Binding(name = "Model")
	@Attributes(nullable = false, required = true)
	@Marker
	public final void setModel(LabelModel value) {
		this.model = value;
	}

   @Override
	@Marker
	public Object convert(Lookup context) {
      // A null model, or any model that is not a StretchStripeLabelModel, falls back to the model
      // of northPosition, cast to StretchStripeLabelModel. Example: new
      // StretchStripeLabelModelParameter(StretchSide.NORTH) converts to that model's
      // getPosition(NORTH).
      StretchStripeLabelModel m = this.model instanceof StretchStripeLabelModel ? (StretchStripeLabelModel)this.model : (StretchStripeLabelModel)StretchStripeLabelModel.northPosition.getModel();
		return m.getPosition(this.position);
	}

	/**
	 * position starts at NORTH, so a parameter built with the no-argument constructor still has a
	 * side for convert.
	 */
	private StretchSide position = StretchSide.NORTH;
	private LabelModel model;
}
