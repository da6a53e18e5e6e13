/*
 * Points to one parameter of a multi-parameter port location model by its position in that model.
 * Convert resolves it by asking the model for the parameter at that index.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.binding.Lookup;
import app.diagram.ports.location.MultiParameterLocationModel;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;

/**
 * Parameter that refers to a location of a port location model by its index.
 */
@Deprecated
@Binding(name = "GenericPortLocationParameter")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class IndexedPortLocationParameter extends ValueConverter {

  /**
   * Starts at 0, which matches the Index default annotation; the index is not checked against the
   * model here.
   */
  private int index;

  /**
   * Has no default annotation and stays null after the no-argument constructor, so it must be set
   * before convert is called.
   */
  private MultiParameterLocationModel model;

  @ConverterMarker
  public IndexedPortLocationParameter() {
  }

  @ConverterMarker
  public IndexedPortLocationParameter(int index, MultiParameterLocationModel model) {
    this.index = index;
    this.model = model;
  }

  @DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
  @Binding(name = "Index")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final int getIndex() {
    return index;
  }

  @DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
  @Binding(name = "Index")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setIndex(int value) {
    this.index = value;
  }

  @Binding(name = "Model")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final MultiParameterLocationModel getModel() {
    return model;
  }

  @Binding(name = "Model")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setModel(MultiParameterLocationModel value) {
    this.model = value;
  }

  @Override
  @ConverterMarker
  public Object convert(Lookup lookup) {
    // Dereferences the model directly, so convert needs a model that is not null; the lookup
    // argument is not used.
    return model.getParameter(index);
  }
}
