/*
 * Stores a sandwich position and an optional exterior label model, and converts them into the
 * parameter that model gives for that position. When no ExteriorLabelModel is stored, convert
 * falls back to the model behind ExteriorLabelModel.NORTH. As a result, an instance only needs to
 * carry a model when it differs from that shared one.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.binding.Lookup;
import app.graph.labels.LabelModel;
import app.graph.labels.ExteriorLabelModel;
import app.graph.labels.ExteriorLabelModel.SandwichPosition;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;

import javax.annotation.Nonnull;

/**
 * Parameter for an exterior label model that contains the position and optionally the label model
 * that creates the parameter.
 */
@Deprecated
@Binding(name = "ExteriorLabelModelParameter")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public class ExteriorLabelModelParameter extends ValueConverter {

  /**
   * Starts at NORTH; unlike Model, the Position getter and setter have no default annotation.
   */
  private SandwichPosition position = SandwichPosition.NORTH;

  private LabelModel model;

  @ConverterMarker
  public ExteriorLabelModelParameter() {
  }

  @ConverterMarker
  public ExteriorLabelModelParameter(@Nonnull SandwichPosition position) {
    this.position = position;
  }

  @ConverterMarker
  public ExteriorLabelModelParameter(@Nonnull SandwichPosition position, LabelModel model) {
    this.position = position;
    // Stores null in place of the model that owns ExteriorLabelModel.NORTH, so that shared model
    // is never held as an explicit value, and convert brings it back. Any other model, null
    // included, is kept as given.
    this.model = model != ExteriorLabelModel.NORTH.getModel() ? model : null;
  }

  @Binding(name = "Position")
  @Nonnull
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final SandwichPosition getPosition() {
    return position;
  }

  @Binding(name = "Position")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setPosition(@Nonnull SandwichPosition value) {
    this.position = value;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "Model")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final LabelModel getModel() {
    return model;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "Model")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setModel(LabelModel value) {
    this.model = value;
  }

  @Override
  @ConverterMarker
  public Object convert(Lookup lookup) {
    // Any model that is not a ExteriorLabelModel, including null, is replaced by the shared
    // default.
    ExteriorLabelModel exterior = model instanceof ExteriorLabelModel ? (ExteriorLabelModel) model : null;
    if (exterior == null) {
      exterior = (ExteriorLabelModel) ExteriorLabelModel.NORTH.getModel();
    }
    // The chosen model alone decides which parameter is returned for the stored position.
    return exterior.getPosition(position);
  }
}
