/*
 * Chooses between the inside and the outside placement of an InsideOutsidePortLabelModel. It
 * stores the model and a flag, and convert asks the model for the placement that matches the flag.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.binding.Lookup;
import app.graph.labels.InsideOutsidePortLabelModel;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;

/**
 * Parameter for port labels that contains a label model and a flag whether to use a parameter inside or outside the node.
 */
@Deprecated
@Binding(name = "InsideOutsidePortLabelModelParameter")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public class PortOutsideLabelModelParameter extends ValueConverter {

  private InsideOutsidePortLabelModel model;

  /**
   * The field initializer alone would leave this false, but the only constructor sets it to true,
   * which matches the Outside default annotation.
   */
  private boolean outside;

  @ConverterMarker
  public PortOutsideLabelModelParameter() {
    setOutside(true);
  }

  @Binding(name = "Model")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final InsideOutsidePortLabelModel getModel() {
    return model;
  }

  @Binding(name = "Model")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setModel(InsideOutsidePortLabelModel value) {
    this.model = value;
  }

  @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
  @Binding(name = "Outside")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final boolean isOutside() {
    return outside;
  }

  @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
  @Binding(name = "Outside")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setOutside(boolean value) {
    outside = value;
  }

  @Override
  @ConverterMarker
  public Object convert(Lookup lookup) {
    // Calls getModel() directly, so a model must be set first. A true flag gives
    // createOutsidePlacement and a false flag createInsidePlacement. The lookup argument is not
    // used.
    return isOutside() ? getModel().createOutsidePlacement() : getModel().createInsidePlacement();
  }
}
