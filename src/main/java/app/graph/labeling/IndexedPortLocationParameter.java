package app.graph.labeling;

import app.binding.Lookup;
import app.diagram.core.binding.ports.PortLocationModel;
import A.A.A.properties.Annotation2;
import A.A.A.properties.Annotation2.AttributeType;
import app.diagram.core.properties.Binding;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.util.Marker;
import app.diagram.core.util.PropertyFlags;

/**
 * Parameter that refers to a location of a port location model by its index.
 */
@Deprecated
@Binding(name = "GenericPortLocationParameter")
@Marker
@PropertyFlags(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class IndexedPortLocationParameter extends ValueConverter {

  /**
   * Defaults to 0, which is the declared default of the Index property.
   */
  private int index;

  private PortLocationModel model;

  @ConverterMarker
  public IndexedPortLocationParameter() {
  }

  @ConverterMarker
  public IndexedPortLocationParameter(int index, PortLocationModel model) {
    this.index = index;
    this.model = model;
  }

  @Annotation2(defaultInt = 0, type = AttributeType.INT_TYPE)
  @Binding(name = "Index")
  @PropertyFlags(nullable = false, required = true)
  @ConverterMarker
  public final int getIndex() {
    return index;
  }

  @Annotation2(defaultInt = 0, type = AttributeType.INT_TYPE)
  @Binding(name = "Index")
  @PropertyFlags(nullable = false, required = true)
  @ConverterMarker
  public final void setIndex(int value) {
    this.index = value;
  }

  @Binding(name = "Model")
  @PropertyFlags(nullable = false, required = true)
  @ConverterMarker
  public final PortLocationModel getModel() {
    return model;
  }

  @Binding(name = "Model")
  @PropertyFlags(nullable = false, required = true)
  @ConverterMarker
  public final void setModel(PortLocationModel value) {
    this.model = value;
  }

  @Override
  @ConverterMarker
  public Object convert(Lookup lookup) {
    // Requires a model; a null model throws a NullPointerException, and the range of valid indexes
    // is up to the model.
    return model.getLocation(index);
  }
}
