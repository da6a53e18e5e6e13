package app.graph.labeling;

import app.binding.Lookup;
import app.graph.labels.LabelModel;
import app.graph.labels.StretchStripeLabelModel;
import app.graph.labels.StretchStripeLabelModel.StretchSide;
import app.properties.BLD;
import app.properties.BOMConverter;
import app.properties.DefaultValue;
import A.A.A.properties.ValueConverter;
import app.util.Constraints;
import app.util.Marker;

import javax.annotation.Nonnull;

/**
 * Serializable form of a stretch stripe label position: a side plus an optional model, which
 * convert turns into a live parameter of that model.
 */
@Deprecated
@BLD(
   id = "StretchStripeLabelModelParameter"
)
@Marker
@Constraints(
   nullable = false,
   required = true,
   fixedContent = false
)
@BOMConverter
public class StretchStripeLabelModelParameter extends ValueConverter {
	@BOMConverter
	public StretchStripeLabelModelParameter() {
	}

	@BOMConverter
	public StretchStripeLabelModelParameter(@Nonnull StretchStripeLabelModel.StretchSide side) {
		this.position = side;
	}

	@BOMConverter
	public StretchStripeLabelModelParameter(@Nonnull StretchStripeLabelModel.StretchSide side, LabelModel model) {
		this.position = side;
		// The default north model is stored as null, so passing it and passing no model leave the
		// same state; convert falls back to it.
		this.model = model == StretchStripeLabelModel.northPosition.getDefault() ? null : model;
	}

	@BLD(id = "Position")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final @Nonnull StretchSide getPosition() {
		return this.position;
	}

	@BLD(id = "Position")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final void setPosition(@Nonnull StretchSide value) {
		this.position = value;
	}

	@DefaultValue(type = DefaultValue.ValueType.NULL)
	@BLD(id = "Model")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final LabelModel getModel() {
		return this.model;
	}

	@DefaultValue(type = DefaultValue.ValueType.NULL)
	@BLD(id = "Model")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final void setModel(LabelModel value) {
		this.model = value;
	}

   @Override
	@BOMConverter
	public Object convert(Lookup context) {
      // Any model that is not a StretchStripeLabelModel, including null, becomes the default model
      // of northPosition.
      StretchStripeLabelModel m = this.model instanceof StretchStripeLabelModel ? (StretchStripeLabelModel)this.model : (StretchStripeLabelModel)StretchStripeLabelModel.northPosition.getDefault();
		return m.getPosition(this.position);
	}

	/**
	 * NORTH is the side used when no position is set.
	 */
	private StretchSide position = StretchSide.NORTH;
	private LabelModel model;
}
